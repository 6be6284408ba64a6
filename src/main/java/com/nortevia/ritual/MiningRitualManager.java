/*
 * Runs the mining rite as a server-side job that clears chosen ore from a fixed 4x4-chunk column
 * and pays out the count as items. start sends the visual packet and queues a Job in the shared
 * static JOBS list. The Forge tick handler then advances every job of the ticking level by a
 * bounded slice of positions. It fails the job when its integrity snapshot breaks, and finishes it
 * once the scan is done and the start delay has passed. Chunk unloads fail jobs whose registry
 * entry touches the chunk, while level unload and server stop drop jobs without any failure
 * report.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.difficulty.OreProgression;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.CoalMiningEffectS2CPacket;
import com.nortevia.network.packet.IronMiningEffectS2CPacket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MiningRitualManager {
    public enum OreKind { COAL, IRON, DIAMOND }
    /**
     * Jobs from every dimension share this list; it is changed only through iterator.remove inside
     * the loops below, removeIf or clear.
     */
    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Budget of positions per job per tick; positions where m_46805_ is false still use up budget.
     */
    private static final int CHECKS_PER_TICK = 65536;
    private static final int ORE_REMOVE_FLAGS = 50;
    private MiningRitualManager() {}

    /**
     * Legacy entry point: true maps to IRON and false to COAL, so DIAMOND can only be started
     * through the other overload.
     */
    public static void start(ServerLevel level, String key, BlockPos focus, UUID owner, int radius, boolean iron, RitualIntegritySnapshot integrity) {
        start(level, key, focus, owner, radius, iron ? OreKind.IRON : OreKind.COAL, integrity);
    }

    public static void start(ServerLevel level, String key, BlockPos focus, UUID owner, int radius, OreKind oreKind, RitualIntegritySnapshot integrity) {
        // Only COAL gets the coal packet; IRON and DIAMOND both send the iron packet.
        if (oreKind == OreKind.COAL) {
            IModeNetworking.sendToAllNear(level, focus, 96.0D, new CoalMiningEffectS2CPacket(focus));
        } else {
            IModeNetworking.sendToAllNear(level, focus, 96.0D, new IronMiningEffectS2CPacket(focus));
        }
        // The radius is passed on but Job ignores it, so the area is always 4x4 chunks. The
        // earliest drop time is 300 past the m_46467_ value at start, and tick compares against
        // that same clock.
        JOBS.add(new Job(key, level.m_46472_(), focus.m_7949_(), owner, radius, oreKind, level.m_141937_(), level.m_151558_(), integrity, level.m_46467_() + (oreKind == OreKind.COAL ? 300L : 300L)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.ritualsEnabled()) return;
        // Works only in the END phase on server levels, so each level's jobs advance once per
        // tick.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        Iterator<Job> iterator = JOBS.iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            // Jobs belonging to other levels wait for their own level's tick.
            if (!job.dimension.equals(level.m_46472_())) continue;
            // Integrity is checked before any blocks are changed this tick, so a broken rite stops
            // without mining further.
            if (!job.integrity.isIntact(level)) {
                fail(level, job, RitualFailureType.MISSING_COMPONENT);
                iterator.remove();
                continue;
            }
            // Once the cursor reaches the total, process does nothing, so a finished job just
            // waits here until the drop time arrives.
            job.process(level, CHECKS_PER_TICK);
            // Both conditions are needed: a small scan can finish well before the 300 delay, and
            // the payout holds until then.
            if (job.done() && level.m_46467_() >= job.earliestDropGameTime) {
                int toDrop = job.mined;
                if (toDrop > 0) drop(level, job.focus, job.dropItem(), toDrop);
                ActiveRitualRegistry.complete(job.key);
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.owner);
                RitualFeedback.succeeded(player, job.displayName() + " answers the focus. " + job.mined + " ore mined across 4x4 chunks / all Y. Scanned " + job.scanned + " loaded blocks.");
                iterator.remove();
            }
        }
    }

    /**
     * Splits the payout into stacks capped by the item's m_41459_ value; with a cap of 64, 150
     * items drop as 64, 64 and 22, all at the same spot by the focus.
     */
    private static void drop(ServerLevel level, BlockPos focus, Item item, int amount) {
        int remaining = amount;
        while (remaining > 0) {
            int stackSize = Math.min(remaining, item.m_41459_());
            Block.m_49840_(level, focus.m_7494_(), new ItemStack(item, stackSize));
            remaining -= stackSize;
        }
    }

    /**
     * Uses the registry's record of claimed chunks, not the job's scan area, to decide which jobs
     * an unloaded chunk breaks.
     */
    public static void failForChunkUnload(ServerLevel level, ChunkPos chunk) {
        Iterator<Job> iterator = JOBS.iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            if (!job.dimension.equals(level.m_46472_())) continue;
            if (ActiveRitualRegistry.touchesChunk(job.key, level.m_46472_(), chunk)) {
                fail(level, job, RitualFailureType.MISSING_COMPONENT);
                iterator.remove();
            }
        }
    }

    /**
     * The report goes through ActiveRitualRegistry.failOnce under the job key, and the callback is
     * what reports the failure at the focus to the owner.
     */
    private static void fail(ServerLevel level, Job job, RitualFailureType type) {
        ActiveRitualRegistry.failOnce(job.key, () -> {
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(job.owner);
            RitualFailureSystem.fail(level, job.focus, player, job.ritualId(), type, RitualFailureSeverity.MEDIUM, "The mining rite lost one of its claimed components.");
        });
    }

    /**
     * Drops the jobs silently: no failure is reported and nothing is paid out.
     */
    public static void clearDimension(ResourceKey<Level> dimension) {
        JOBS.removeIf(job -> job.dimension.equals(dimension));
    }

    public static void clearAll() {
        JOBS.clear();
    }

    @SubscribeEvent
    public static void chunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) failForChunkUnload(level, event.getChunk().m_7697_());
    }

    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) clearDimension(level.m_46472_());
    }

    @SubscribeEvent
    public static void serverStop(ServerStoppedEvent event) { clearAll(); }

    private static final class Job {
        final String key;
        final ResourceKey<Level> dimension;
        final BlockPos focus;
        final UUID owner;
        final OreKind oreKind;
        final RitualIntegritySnapshot integrity;
        final long earliestDropGameTime;
        final int minY;
        final int maxY;
        final int minX;
        final int minZ;
        final int widthX;
        final int widthZ;
        final long total;
        long cursor;
        int mined;
        long scanned;

        /**
         * The area begins one chunk before the focus chunk on X and Z and spans 64 blocks, giving
         * four chunks per axis. For focus x = 37, chunk 2 gives minX = 16 and covers x 16 to 79.
         * For x = -5, the arithmetic shift gives chunk -1 and minX = -32. Y runs from maxY - 1
         * down to minY, so total is 4096 per layer; with minY -64 and maxY 320 that is 1,572,864
         * positions, about 24 ticks at 65536 per tick.
         */
        Job(String key, ResourceKey<Level> dimension, BlockPos focus, UUID owner, int ignoredRadius, OreKind oreKind, int minY, int maxY, RitualIntegritySnapshot integrity, long earliestDropGameTime) {
            this.key = key;
            this.dimension = dimension;
            this.focus = focus;
            this.owner = owner;
            this.oreKind = oreKind;
            this.minY = minY;
            this.maxY = maxY;
            this.integrity = integrity;
            this.earliestDropGameTime = earliestDropGameTime;
            int focusChunkX = focus.m_123341_() >> 4;
            int focusChunkZ = focus.m_123343_() >> 4;
            this.minX = (focusChunkX - 1) << 4;
            this.minZ = (focusChunkZ - 1) << 4;
            this.widthX = 64;
            this.widthZ = 64;
            // The max(0, ...) keeps total at zero when maxY is not above minY, so the job is done
            // at once.
            this.total = (long) widthX * (long) widthZ * Math.max(0, maxY - minY);
        }

        int process(ServerLevel level, int limit) {
            int found = 0;
            long layerSize = (long) widthX * (long) widthZ;
            // Walks the area top-down, one horizontal layer at a time, resuming from the cursor each tick.
            for (int checked = 0; checked < limit && cursor < total; checked++, cursor++) {
                // The cursor splits into layer, then row, then column. For cursor 4100: layer 1 (y
                // = maxY - 2), offset 4 in the layer, giving z = 0 and x = 4.
                int layer = (int) (cursor / layerSize);
                int y = (maxY - 1) - layer;
                long inLayer = cursor % layerSize;
                int z = (int) (inLayer / widthX);
                int x = (int) (inLayer % widthX);
                BlockPos pos = new BlockPos(minX + x, y, minZ + z);
                // Skipped positions still advance the cursor, so they are never revisited and are
                // not counted in scanned.
                if (!level.m_46805_(pos)) {
                    continue;
                }
                scanned++;
                BlockState state = level.m_8055_(pos);
                boolean match = switch (oreKind) {
                    case COAL -> state.m_204336_(BlockTags.f_144262_);
                    case IRON -> state.m_204336_(BlockTags.f_144258_);
                    case DIAMOND -> state.m_204336_(BlockTags.f_144259_);
                };
                if (match) {
                    OreProgression progression = OreProgression.classify(state);
                    int zone = DifficultyZoneManager.getZone(level, pos);
                    // An ore with no progression entry, or one unlocked in this position's zone,
                    // is cleared and counted toward the payout. A locked ore is swapped for its
                    // replacement block and earns nothing.
                    if (progression == null || progression.isUnlocked(zone)) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), ORE_REMOVE_FLAGS);
                        found++;
                        mined++;
                    } else {
                        level.m_7731_(pos, OreProgression.replacementFor(state), ORE_REMOVE_FLAGS);
                    }
                }
            }
            // tick ignores this per-call count and pays out from the running mined total.
            return found;
        }

        Item dropItem() {
            return switch (oreKind) {
                case COAL -> Items.f_42413_;
                case IRON -> Items.f_151050_;
                case DIAMOND -> Items.f_42415_;
            };
        }

        String displayName() {
            return switch (oreKind) {
                case COAL -> "Coal";
                case IRON -> "Iron";
                case DIAMOND -> "Diamond";
            };
        }

        String ritualId() {
            return switch (oreKind) {
                case COAL -> "coal_mining";
                case IRON -> "iron_mining";
                case DIAMOND -> "diamond_mining";
            };
        }

        /**
         * Also true from the start when total is zero.
         */
        boolean done() { return cursor >= total; }
    }
}
