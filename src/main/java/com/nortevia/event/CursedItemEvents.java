/*
 * Makes cursed items show and act as cursed, with all decisions about what counts as cursed left
 * to CursedItemData. Every tooltip is passed to CursedItemData.appendTooltip. On the server, at
 * the END phase of one player tick in 20, ensureFoil runs over two inventory lists and both hands,
 * and each cursed held stack applies its effect. The effect lasts 60 ticks and is reapplied every
 * 20, so it stays on without a gap while the item is held.
 */
package com.nortevia.event;

import com.nortevia.item.CursedItemData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedItemEvents {

    private CursedItemEvents() {
    }

    @SubscribeEvent
    public static void onTooltip(ItemTooltipEvent event) {
        CursedItemData.appendTooltip(event.getItemStack(), event.getToolTip());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        // f_19797_ % 20 limits this work to one tick in 20.
        if (player.f_19797_ % 20 != 0) {
            return;
        }

        // Ensure enchanted visuals for cursed items in the main inventory and armor slots.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            CursedItemData.ensureFoil(stack);
        }

        for (ItemStack stack : player.m_150109_().f_35975_) {
            CursedItemData.ensureFoil(stack);
        }

        // Each hand is checked on its own, so a cursed item in either hand applies its effect.
        applyHeldCurse(player, player.m_21205_());
        applyHeldCurse(player, player.m_21206_());
    }

    private static void applyHeldCurse(ServerPlayer player, ItemStack stack) {
        if (!CursedItemData.isCursed(stack)) {
            return;
        }

        CursedItemData.ensureFoil(stack);
        // Duration 60 ticks, amplifier from CursedItemData.level (0 is the first level), not
        // ambient, particles shown and icon shown.
        player.m_7292_(new MobEffectInstance(
                CursedItemData.effect(stack),
                60,
                CursedItemData.level(stack),
                false,
                true,
                true
        ));
    }
}
