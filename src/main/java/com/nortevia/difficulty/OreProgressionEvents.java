/*
 * Enforces ore zone locks in one dimension by intercepting two ways a block is removed there: a
 * block-break event and an explosion. Both handlers classify the block with OreProgression and
 * compute the zone at that exact position through DifficultyZoneManager. When the ore is still
 * locked, they swap it in place for OreProgression's replacement block. Blocks that are not gated
 * ores, or ores already unlocked, are left to normal handling.
 */
package com.nortevia.difficulty;

import java.util.Iterator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class OreProgressionEvents {
    private OreProgressionEvents() {
    }

    @SubscribeEvent
    public static void onBlockBreak(BlockEvent.BreakEvent event) {
        // Client-side levels and every other dimension return at once, so locks apply only in this
        // one server dimension.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }

        BlockState state = event.getState();
        OreProgression ore = OreProgression.classify(state);
        if (ore == null) {
            return;
        }

        int zone = DifficultyZoneManager.getZone(level, event.getPos());
        if (ore.isUnlocked(zone)) {
            return;
        }

        // Cancelling stops the normal break, and the block is then swapped in place, so the locked
        // ore is removed without yielding anything.
        event.setCanceled(true);
        level.m_7731_(event.getPos(), OreProgression.replacementFor(state), 50);
        Player player = event.getPlayer();
        // The event may carry no player, so the zone message is only sent when one is present.
        if (player != null) {
            player.m_5661_(Component.m_237113_(ore.displayName() + " ore unlocks in danger zone " + ore.unlockZone() + ".")
                    .m_130940_(ChatFormatting.DARK_RED), true);
        }
    }

    /**
     * Runs at highest priority so locked ores are pruned from the affected list before
     * lower-priority listeners see it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }

        // An explicit iterator lets entries be removed during the loop without a
        // concurrent-modification failure.
        Iterator<BlockPos> iterator = event.getAffectedBlocks().iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();
            BlockState state = level.m_8055_(pos);
            OreProgression ore = OreProgression.classify(state);
            if (ore == null) {
                continue;
            }

            // The zone is computed per block, so an explosion crossing a zone boundary can remove
            // an ore on one side and swap it on the other.
            int zone = DifficultyZoneManager.getZone(level, pos);
            if (!ore.isUnlocked(zone)) {
                // Dropping the position from the list keeps the explosion from destroying it, and
                // the ore is then replaced directly.
                iterator.remove();
                level.m_7731_(pos, OreProgression.replacementFor(state), 50);
            }
        }
    }
}
