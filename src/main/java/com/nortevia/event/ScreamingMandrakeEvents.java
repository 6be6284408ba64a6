/*
 * Once a second, a non-creative server player carrying a screaming mandrake root in the main
 * inventory, offhand or armor slots takes 1.0 damage. There is also a 35 percent chance of a
 * quiet, high-pitched sound at the player's position.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModItems;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScreamingMandrakeEvents {
    private ScreamingMandrakeEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!IModeFeatures.herbologyEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.m_7500_()) {
            return;
        }

        // The player's tick count modulo 20 gives one check per second at 20 ticks per second, and
        // the inventory is only scanned on those ticks.
        if (player.f_19797_ % 20 != 0 || !hasScreamingMandrake(player)) {
            return;
        }

        player.m_6469_(player.m_269291_().m_269425_(), 1.0F);
        if (player.m_9236_().f_46441_.m_188501_() < 0.35F) {
            // Passing null as the player means the carrying player hears the sound too.
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_144171_, SoundSource.PLAYERS, 0.28F, 1.55F);
        }
    }

    private static boolean hasScreamingMandrake(ServerPlayer player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.SCREAMING_MANDRAKE_ROOT.get())) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35976_) {
            if (stack.m_150930_(ModItems.SCREAMING_MANDRAKE_ROOT.get())) {
                return true;
            }
        }
        for (ItemStack stack : player.m_150109_().f_35975_) {
            if (stack.m_150930_(ModItems.SCREAMING_MANDRAKE_ROOT.get())) {
                return true;
            }
        }
        return false;
    }
}
