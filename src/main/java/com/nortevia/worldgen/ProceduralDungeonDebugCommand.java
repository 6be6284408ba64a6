/*
 * Registers an /imodedungeon command, gated by m_6761_(2), with a generate branch and a locate
 * branch, each run for the calling player. Both branches refuse outside Level.f_46428_. They then
 * go through ProceduralDungeonGenerator or DungeonAreaTracker and report back in chat, with
 * coordinates that can be clicked to copy a /tp command. Handlers return 1 on success and 0
 * otherwise, and Brigadier passes that on as the command result.
 */
package com.nortevia.worldgen;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ProceduralDungeonDebugCommand {
    /**
     * Used when locate has no radius argument. An explicit radius must lie in 128..8192, so
     * /imodedungeon locate 100 is rejected by the parser before locate runs.
     */
    private static final int DEFAULT_LOCATE_RADIUS = 4096;

    private ProceduralDungeonDebugCommand() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Each executes lambda resolves the player through m_81375_ on the source before calling
        // its handler.
        event.getDispatcher().register(Commands.m_82127_("imodedungeon")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("generate")
                        .executes(context -> generateHere(context.getSource().m_81375_())))
                .then(Commands.m_82127_("locate")
                        .executes(context -> locate(context.getSource().m_81375_(), DEFAULT_LOCATE_RADIUS))
                        .then(Commands.m_82129_("radius", IntegerArgumentType.integer(128, 8192))
                                .executes(context -> locate(context.getSource().m_81375_(), IntegerArgumentType.getInteger(context, "radius"))))));
    }

    private static int generateHere(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237113_("Procedural dungeons only generate in the Overworld.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        BlockPos feet = player.m_20183_();
        boolean generated = ProceduralDungeonGenerator.generateAtFeet(level, feet);
        if (generated) {
            // The generator reports only success or failure, so the position is recovered by
            // asking the tracker for the nearest area within 512 blocks of the feet. If none is
            // found, a plain message without coordinates is sent instead.
            Optional<DungeonAreaTracker.Area> area = DungeonAreaTracker.nearest(level, feet, 512);
            if (area.isPresent()) {
                sendLocation(player, "Generated vertical dungeon", area.get().center());
            } else {
                player.m_213846_(Component.m_237113_("Generated vertical dungeon at your feet.").m_130940_(ChatFormatting.GOLD));
            }
            // This follow-up line is sent on every success, whichever message came before it.
            player.m_213846_(Component.m_237113_("Generated random vertical dungeon. Terrain in the dungeon footprint was cleared first.")
                    .m_130940_(ChatFormatting.GRAY));
            return 1;
        }
        player.m_213846_(Component.m_237113_("Dungeon generation failed here. Check latest.log for the failed room/connector plan.")
                .m_130940_(ChatFormatting.RED));
        return 0;
    }

    private static int locate(ServerPlayer player, int radius) {
        ServerLevel level = player.m_284548_();
        if (level.m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237113_("Procedural dungeons only generate in the Overworld.")
                    .m_130940_(ChatFormatting.RED));
            return 0;
        }
        // Only areas the tracker already knows are found; locate never generates anything.
        Optional<DungeonAreaTracker.Area> existing = DungeonAreaTracker.nearest(level, player.m_20183_(), radius);
        if (existing.isPresent()) {
            sendLocation(player, "Nearest generated vertical dungeon", existing.get().center());
            return 1;
        }
        player.m_213846_(Component.m_237113_("No generated vertical dungeon tracked within " + radius + " blocks. Use /imodedungeon generate.")
                .m_130940_(ChatFormatting.YELLOW));
        return 0;
    }

    private static void sendLocation(ServerPlayer player, String label, BlockPos pos) {
        // Three pieces are appended in order: the gold label, the clickable coordinates, then a
        // dark-gray hint.
        player.m_213846_(Component.m_237113_(label + ": ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(clickableCoords(pos))
                .m_7220_(Component.m_237113_("  Click to copy /tp command.").m_130940_(ChatFormatting.DARK_GRAY)));
    }

    private static Component clickableCoords(BlockPos pos) {
        // The same x y z text is shown, copied and used as hover text. A centre at 120 64 -300
        // copies /tp @s 120 64 -300, which targets whoever runs the pasted command.
        String tp = "/tp @s " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
        return Component.m_237113_(pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_())
                .m_130938_(style -> style
                        .m_131140_(ChatFormatting.AQUA)
                        .m_131162_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.COPY_TO_CLIPBOARD, tp))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(tp))));
    }
}
