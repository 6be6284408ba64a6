/*
 * Registers the imodecdr command on the Forge event bus. Running it clears every entry in
 * RitualCooldownManager only when the command source yields a ServerPlayer for which m_7500_() is
 * true; otherwise it sends an error message and returns 0.
 */
package com.nortevia.ritual;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RitualCooldownResetCommand {
    private RitualCooldownResetCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The command takes no arguments, so the executes callback runs for the bare literal and
        // its int becomes the command result.
        event.getDispatcher().register(Commands.m_82127_("imodecdr")
                .executes(context -> resetCooldowns(context.getSource())));
    }

    private static int resetCooldowns(CommandSourceStack source) {
        // The pattern binds player only when m_81373_() returns a ServerPlayer; any other result,
        // null included, fails here with 0.
        if (!(source.m_81373_() instanceof ServerPlayer player)) {
            source.m_81352_(Component.m_237113_("Only a creative player can reset ritual cooldowns."));
            return 0;
        }

        if (!player.m_7500_()) {
            source.m_81352_(Component.m_237113_("Only creative players can reset ritual cooldowns."));
            return 0;
        }

        // Clearing happens only after both checks pass, and the 1 returned below marks success.
        RitualCooldownManager.clearAll();
        source.m_288197_(() -> Component.m_237113_("Ritual cooldowns reset.").m_130940_(ChatFormatting.AQUA), false);
        return 1;
    }
}
