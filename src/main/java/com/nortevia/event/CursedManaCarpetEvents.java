/*
 * Lets players draw mana from cursed carpets tracked per level in CursedManaCarpetData, at the
 * cost of food exhaustion. On the server, at the END phase of one player tick in 20, the player's
 * block position is checked and then the position from m_7495_; a tracked position that still
 * holds a CarpetBlock grants 2 mana. findCursedCarpet prunes tracked positions whose block is no
 * longer a carpet. Breaking a tracked carpet removes its entry, cancels the normal break, clears
 * the block and drops one cursed carpet of the stored colour.
 */
package com.nortevia.event;

import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.CursedManaCarpetData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CursedManaCarpetEvents {

    /**
     * Added once per handler pass, and the pass runs once every 20 ticks, so this is exhaustion
     * per second of standing on the carpet.
     */
    private static final float EXHAUSTION_PER_SECOND = 0.4F;

    private CursedManaCarpetEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Skips the START phase, client levels, the 19 ticks in 20 that are off-cycle, and
        // non-server players.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().f_46443_
                || event.player.f_19797_ % 20 != 0
                || !(event.player instanceof ServerPlayer player)
                || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        BlockPos feet = player.m_20183_();
        BlockPos carpetPos = findCursedCarpet(level, feet);
        if (carpetPos == null) {
            // The second lookup covers a player whose block position is not the carpet's own
            // position.
            carpetPos = findCursedCarpet(level, feet.m_7495_());
        }
        if (carpetPos == null) {
            return;
        }

        // Cursed carpet pays for mana by making the player eat their own energy.
        ManaData.add(player, 2);

        // Players with the f_35937_ ability flag set gain mana without paying exhaustion.
        if (!player.m_150110_().f_35937_) {
            player.m_36399_(EXHAUSTION_PER_SECOND);
        }
    }

    private static BlockPos findCursedCarpet(ServerLevel level, BlockPos pos) {
        CursedManaCarpetData data = CursedManaCarpetData.get(level);
        // Untracked positions return null without reading the block.
        if (!data.contains(pos)) {
            return null;
        }

        // If another mod or command replaced the carpet, remove stale cursed data.
        if (!(level.m_8055_(pos).m_60734_() instanceof CarpetBlock)) {
            data.remove(pos);
            return null;
        }

        return pos;
    }

    @SubscribeEvent
    public static void onCarpetBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        BlockPos pos = event.getPos();
        CursedManaCarpetData data = CursedManaCarpetData.get(level);
        if (!data.contains(pos)) {
            return;
        }

        // remove returns the stored colour; a null result leaves the event untouched and the break
        // proceeds normally.
        DyeColor color = data.remove(pos);
        if (color == null) {
            return;
        }

        // Disable the generic vanilla drop and return exactly one cursed carpet ourselves.
        event.setCanceled(true);
        // The event is cancelled, so the block is removed here instead.
        level.m_7471_(pos, false);

        // The drop is skipped for players with the f_35937_ ability flag, and otherwise spawned at
        // the block's horizontal centre, 0.25 above its base.
        if (!event.getPlayer().m_150110_().f_35937_) {
            ItemStack drop = new ItemStack(ModItems.cursedManaCarpet(color).get());
            ItemEntity entity = new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.25, pos.m_123343_() + 0.5, drop);
            entity.m_32060_();
            level.m_7967_(entity);
        }
    }
}
