/*
 * Adds salt piles to newly generated overworld chunks. Loading a new overworld chunk queues it in
 * the saved generation data. Every tenth server tick, up to four queued chunks are taken: any
 * chunk not loaded is put back with a higher attempt count, and each loaded chunk gets one roll
 * for a deep cave pile and, if that places nothing, one roll for a deep ocean pile. Rolls are
 * seeded from the chunk coordinates and the world seed, so a chunk's result does not depend on
 * when it is processed.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SaltPileGenerationEvents {
    private static final boolean ENABLE_NATURAL_SALT_PILES = true;
    private static final int PROCESS_INTERVAL_TICKS = 10;
    private static final int CHUNKS_PER_PROCESS_TICK = 4;
    private static final int DEEP_CAVE_CHANCE_PERCENT = 35;
    private static final int DEEP_CAVE_SAMPLES = 10;
    private static final int DEEP_OCEAN_CHANCE_DIVISOR = 4;
    private static final int DEEP_OCEAN_SAMPLES = 8;
    /**
     * Bits 2, 16 and 32: the change is sent to clients, but neighbour updates, shape updates and
     * drops are skipped.
     */
    private static final int SALT_SET_FLAGS = 50;

    /**
     * Counts end-of-tick phases for the whole server and is not saved, so after a restart the
     * ten-tick cycle starts again from zero.
     */
    private static int tickCounter;

    private SaltPileGenerationEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!IModeFeatures.worldGenerationEnabled()) {
            return;
        }
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }

        // Only chunks generated for the first time in the overworld are queued; reloading an
        // existing chunk does nothing.
        if (level.m_46472_() != Level.f_46428_ || !event.isNewChunk()) {
            return;
        }

        ChunkPos chunkPos = chunk.m_7697_();
        SaltPileGenerationData.get(level).enqueueIfNeeded(chunkPos);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.worldGenerationEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        tickCounter++;
        if (tickCounter % PROCESS_INTERVAL_TICKS != 0) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        ServerLevel level = server.m_129880_(Level.f_46428_);
        if (level == null) {
            return;
        }

        SaltPileGenerationData data = SaltPileGenerationData.get(level);

        // At most four chunks per pass; with one pass every ten ticks, that is eight chunks per
        // second at 20 ticks per second.
        for (int i = 0; i < CHUNKS_PER_PROCESS_TICK && data.hasPending(); i++) {
            SaltPileGenerationData.PendingSaltChunk pending = data.poll();
            if (pending == null) {
                return;
            }

            ChunkPos chunkPos = pending.chunkPos();
            // Only looks up chunks that are already loaded, so processing never forces a chunk to
            // load or generate.
            LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);

            // Chunk is not loaded right now; put it back for a later pass.
            if (chunk == null) {
                data.requeue(new SaltPileGenerationData.PendingSaltChunk(chunkPos, pending.attempts() + 1));
                continue;
            }

            tryPlaceSalt(level, chunkPos);
            // Marked after the attempt whether or not a pile was placed, so each loaded chunk is
            // tried once.
            data.markProcessed(chunkPos);
        }
    }

    private static void tryPlaceSalt(ServerLevel level, ChunkPos chunkPos) {
        RandomSource random = RandomSource.m_216335_(
                ((long) chunkPos.f_45578_ * 341873128712L)
                        ^ ((long) chunkPos.f_45579_ * 132897987541L)
                        ^ level.m_7328_()
        );

        // About 35 percent of chunks try a cave pile. The one-in-four ocean roll runs only when
        // that try placed nothing, so this adds at most one pile per chunk.
        if (random.m_188503_(100) < DEEP_CAVE_CHANCE_PERCENT && tryPlaceDeepCavePile(level, chunkPos, random)) {
            return;
        }

        if (random.m_188503_(DEEP_OCEAN_CHANCE_DIVISOR) == 0) {
            tryPlaceDeepOceanPile(level, chunkPos, random);
        }
    }

    private static boolean tryPlaceDeepCavePile(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        for (int attempt = 0; attempt < DEEP_CAVE_SAMPLES; attempt++) {
            int x = chunkPos.m_45604_() + random.m_188503_(16);
            int z = chunkPos.m_45605_() + random.m_188503_(16);
            // y runs from -56 to -17; the spot and the block above it must be empty, with a sturdy
            // top face below.
            int y = -56 + random.m_188503_(40);
            BlockPos pos = new BlockPos(x, y, z);

            if (!level.m_46859_(pos) || !level.m_46859_(pos.m_7494_())) {
                continue;
            }

            if (!level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                continue;
            }

            level.m_7731_(pos, ModBlocks.SALT_PILE.get().m_49966_(), SALT_SET_FLAGS);
            return true;
        }

        return false;
    }

    private static boolean tryPlaceDeepOceanPile(ServerLevel level, ChunkPos chunkPos, RandomSource random) {
        for (int attempt = 0; attempt < DEEP_OCEAN_SAMPLES; attempt++) {
            int x = chunkPos.m_45604_() + random.m_188503_(16);
            int z = chunkPos.m_45605_() + random.m_188503_(16);
            BlockPos column = new BlockPos(x, 0, z);
            if (!level.m_46805_(column)) {
                continue;
            }

            // surface is the topmost block under the ocean-floor heightmap, and pos is the block
            // above it. pos must be at y 50 or lower, in a biome with the checked tag, and hold
            // water, and surface must have a sturdy top face.
            BlockPos surface = level.m_5452_(Heightmap.Types.OCEAN_FLOOR, column).m_7495_();
            BlockPos pos = surface.m_7494_();
            if (pos.m_123342_() > 50) {
                continue;
            }

            if (!level.m_204166_(pos).m_203656_(BiomeTags.f_207603_)) {
                continue;
            }

            if (!level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                continue;
            }

            if (!level.m_8055_(surface).m_60783_(level, surface, Direction.UP)) {
                continue;
            }

            level.m_7731_(pos, ModBlocks.SALT_PILE.get().m_49966_(), SALT_SET_FLAGS);
            return true;
        }

        return false;
    }
}
