/*
 * Lets a player send their own doubled clone to a spot on the server. A main-hand right click on a
 * block counts only when the player passes m_6144_ and the item from m_21205_() passes m_41619_.
 * Such a click finds the player's nearest living doubled clone, sets its stay position next to the
 * clicked face and starts its navigation there. It then cancels the normal interaction.
 */
package com.nortevia.event;

import com.nortevia.entity.PlayerCloneEntity;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DoubledCloneControlEvents {
    private DoubledCloneControlEvents() {
    }

    @SubscribeEvent
    public static void onShiftRightClickGround(PlayerInteractEvent.RightClickBlock event) {
        Player player = event.getEntity();
        // Off-hand firings of the same click are skipped, so each click is handled once and not
        // once per hand.
        if (event.getHand() != InteractionHand.MAIN_HAND || !player.m_6144_() || !player.m_21205_().m_41619_()) {
            return;
        }
        // Only the server side acts, so the clone's stay position and navigation are changed in
        // one place.
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Nearest living doubled clone owned by this player
        PlayerCloneEntity clone = level.m_6443_(
                PlayerCloneEntity.class,
                new AABB(player.m_20183_()).m_82400_(64.0D),
                entity -> entity.m_6084_() && entity.isDoubledClone() && entity.getOwnerId().map(player.m_20148_()::equals).orElse(false))
            .stream()
            .min(Comparator.comparingDouble(player::m_20280_))
            .orElse(null);
        // With no owned doubled clone in the search box, the event is left alone and the click
        // goes on as usual.
        if (clone == null) {
            return;
        }

        // The stay block comes from the clicked position and the clicked face, passed through
        // m_121945_.
        BlockPos stayPos = event.getPos().m_121945_(event.getFace());
        clone.setStayPosition(stayPos);
        // Adds 0.5 to the first and third coordinates and keeps the second, so block components
        // 10, 65, 5 give the target 10.5, 65, 5.5 at speed 1.15.
        clone.m_21573_().m_26519_(stayPos.m_123341_() + 0.5D, stayPos.m_123342_(), stayPos.m_123343_() + 0.5D, 1.15D);
        player.m_5661_(Component.m_237113_("Your doubled clone will stay there.").m_130940_(ChatFormatting.DARK_PURPLE), true);
        // Setting SUCCESS and then canceling stops the normal block use, so the click does not
        // also act on the block.
        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }
}
