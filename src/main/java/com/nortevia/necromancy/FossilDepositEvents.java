/*
 * Handles Forge events for fossil deposit blocks. A server-side break is cancelled and redone by
 * hand: the block is removed, level event 2001 fires, and a custom item drops. Explosions get
 * fossil deposits stripped from their affected-block list. With necromancy disabled, a break
 * removes the block with no drop and explosions are left as they are. Both handlers read the
 * feature flag on every event.
 */
package com.nortevia.necromancy;

import com.nortevia.block.FossilDepositBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.item.FossilDepositBlockItem;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FossilDepositEvents {
    private FossilDepositEvents() {
    }

    @SubscribeEvent
    public static void onBreak(final BlockEvent.BreakEvent event) {
        // Only server levels, fossil deposit states and non-null players for whom m_7500_ is false
        // are handled; anything else breaks normally.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getState().m_60734_() instanceof FossilDepositBlock) || event.getPlayer() == null || event.getPlayer().m_7500_()) {
            return;
        }
        final var player = event.getPlayer();
        final BlockPos pos = event.getPos();
        final var state = event.getState();

        // The block is still removed here, but nothing drops and no experience is given.
        if (!IModeFeatures.necromancyEnabled()) {
            event.setCanceled(true);
            event.setExpToDrop(0);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
            level.m_46796_(2001, pos, Block.m_49956_(state));
            return;
        }

        // If the state reports m_60834_ and the player's m_36298_ check fails, the event is left
        // alone and vanilla handling applies.
        if (state.m_60834_() && !player.m_36298_(state)) {
            return;
        }

        final NecromancyBodyType bodyType = state.m_61143_(FossilDepositBlock.BODY_TYPE);
        final NecromancyPreservationTier tier = state.m_61143_(FossilDepositBlock.PRESERVATION_TIER);
        final ItemStack tool = player.m_21205_();
        // A non-empty main-hand item whose Enchantments.f_44985_ value is above zero drops the
        // deposit itself, keeping body type and tier; otherwise unidentified ancient remains drop.
        final ItemStack drop = !tool.m_41619_() && EnchantmentHelper.m_44843_(Enchantments.f_44985_, tool) > 0
                ? FossilDepositBlockItem.withState(new FossilDepositBlockItem.BlockStateAccess(state.m_60734_(), bodyType, tier))
                : new ItemStack(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get());
        // Cancelling stops vanilla breaking, so the removal, effect and drop below stand in for
        // it.
        event.setCanceled(true);
        event.setExpToDrop(0);
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
        level.m_46796_(2001, pos, Block.m_49956_(state));
        // The drop spawns at the block centre, for example pos (10, 64, -3) gives (10.5, 64.5,
        // -2.5).
        final ItemEntity item = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, drop);
        item.m_32060_();
        level.m_7967_(item);
        if (!tool.m_41619_()) {
            // The main-hand tool takes 1 damage, and the callback runs if it breaks.
            tool.m_41622_(1, player, broken -> broken.m_21190_(InteractionHand.MAIN_HAND));
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(final ExplosionEvent.Detonate event) {
        if (!IModeFeatures.necromancyEnabled()) {
            return;
        }
        // HIGHEST priority runs this before lower-priority listeners, which then see the list
        // without deposits; each position is checked against its current block.
        event.getAffectedBlocks().removeIf(pos -> event.getLevel().m_8055_(pos).m_60734_() instanceof FossilDepositBlock);
    }
}
