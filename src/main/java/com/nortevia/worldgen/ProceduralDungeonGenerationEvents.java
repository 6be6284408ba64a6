/*
 * Picks sites for natural underground dungeons and hands them to ProceduralDungeonPlanner. Chunks
 * are grouped into 32-by-32-chunk cells, and mixCell hashes each cell. Only cells with an even
 * hash get an anchor, and such a cell has exactly one anchor chunk, at an offset taken from the
 * hash. A site is checked in order for difficulty zone, planner approval, distance from tracked
 * dungeon areas, probes at the m_5736_ height and a depth window. The pending queue, its key sets
 * and the tick counter are static and are reset together on server stop.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ProceduralDungeonGenerationEvents {
    /** Natural dungeon spawning is retired. **/
    private static final boolean ENABLE_NATURAL_DUNGEONS = false;

    private static final int MIN_DUNGEON_ZONE = 4;
    private static final int ANCHOR_CELL_SIZE_CHUNKS = 32;
    /**
     * A cell is eligible only when its hash is divisible by this value, so 2 keeps the cells whose
     * hash is even.
     */
    private static final int CELL_CHANCE_DENOMINATOR = 2;
    private static final int PROCESS_INTERVAL_TICKS = 60;
    private static final int MAX_READY_RETRIES = 160;
    /** Minimum distance between a new natural dungeon and existing dungeon areas. **/
    private static final int MIN_DISTANCE_FROM_EXISTING_DUNGEON_BLOCKS = 480;
    /** Radius probed for water at sea level to reject ocean placements. **/
    private static final int OCEAN_REJECT_RADIUS_BLOCKS = 24;

    private static final Queue<PendingDungeonChunk> PENDING = new ArrayDeque<>();
    private static final Set<Long> QUEUED = new HashSet<>();
    private static final Set<Long> PROCESSED_THIS_SESSION = new HashSet<>();
    private static int tickCounter;

    private ProceduralDungeonGenerationEvents() {
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!IModeFeatures.dungeonsEnabled() || !IModeFeatures.worldGenerationEnabled()) return;
        if (!ENABLE_NATURAL_DUNGEONS) return;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.dungeonsEnabled() || !IModeFeatures.worldGenerationEnabled()) return;
        if (!ENABLE_NATURAL_DUNGEONS) return;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static collections outlive a single server run in the same JVM, so they are cleared here
        // to keep pending entries and keys from one world out of the next.
        PENDING.clear();
        QUEUED.clear();
        PROCESSED_THIS_SESSION.clear();
        tickCounter = 0;
    }

    public static int minDungeonZone() {
        return MIN_DUNGEON_ZONE;
    }

    /**
     * Depends only on the chunk coordinates and a fixed seed, so it needs no level. For example,
     * f_45578_ = -5 gives cellX = floorDiv(-5, 32) = -1 and a local offset of floorMod(-5, 32) =
     * 27. The chunk is an anchor only if the cell hash is even, its low 32 bits mod 32 equal 27,
     * and its high 32 bits match the Z offset in the same way.
     */
    public static boolean isDungeonAnchorChunk(ChunkPos chunkPos) {
        int cellX = Math.floorDiv(chunkPos.f_45578_, ANCHOR_CELL_SIZE_CHUNKS);
        int cellZ = Math.floorDiv(chunkPos.f_45579_, ANCHOR_CELL_SIZE_CHUNKS);
        long hash = mixCell(cellX, cellZ, 511096288270865L);

        if (Math.floorMod(hash, CELL_CHANCE_DENOMINATOR) != 0) {
            return false;
        }

        // floorMod keeps offsets in 0..31 even when the truncated hash is negative.
        int anchorOffsetX = Math.floorMod((int) hash, ANCHOR_CELL_SIZE_CHUNKS);
        int anchorOffsetZ = Math.floorMod((int) (hash >>> 32), ANCHOR_CELL_SIZE_CHUNKS);
        return Math.floorMod(chunkPos.f_45578_, ANCHOR_CELL_SIZE_CHUNKS) == anchorOffsetX
                && Math.floorMod(chunkPos.f_45579_, ANCHOR_CELL_SIZE_CHUNKS) == anchorOffsetZ;
    }

    private static boolean isDungeonAnchorChunk(ServerLevel level, ChunkPos chunkPos) {
        int cellX = Math.floorDiv(chunkPos.f_45578_, ANCHOR_CELL_SIZE_CHUNKS);
        int cellZ = Math.floorDiv(chunkPos.f_45579_, ANCHOR_CELL_SIZE_CHUNKS);
        // Seeded with level.m_7328_() instead of the fixed constant, so the anchor layout follows
        // the level.
        long hash = mixCell(cellX, cellZ, level.m_7328_());

        if (Math.floorMod(hash, CELL_CHANCE_DENOMINATOR) != 0) {
            return false;
        }

        int anchorOffsetX = Math.floorMod((int) hash, ANCHOR_CELL_SIZE_CHUNKS);
        int anchorOffsetZ = Math.floorMod((int) (hash >>> 32), ANCHOR_CELL_SIZE_CHUNKS);
        return Math.floorMod(chunkPos.f_45578_, ANCHOR_CELL_SIZE_CHUNKS) == anchorOffsetX
                && Math.floorMod(chunkPos.f_45579_, ANCHOR_CELL_SIZE_CHUNKS) == anchorOffsetZ;
    }

    /**
     * Each check returns silently on rejection, and only a build that the planner reports as
     * generated is logged.
     */
    private static void tryGenerateDungeon(ServerLevel level, ChunkPos chunkPos) {
        BlockPos centerColumn = new BlockPos(chunkPos.m_45604_() + 8, level.m_5736_(), chunkPos.m_45605_() + 8);
        int zone = DifficultyZoneManager.getZone(level, centerColumn);
        if (!ProceduralDungeonPlanner.shouldTryDungeon(level, centerColumn, zone)) {
            return;
        }

        if (DungeonAreaTracker.hasAreaNear(level, centerColumn, MIN_DISTANCE_FROM_EXISTING_DUNGEON_BLOCKS)) {
            return;
        }

        if (hasWaterAtSeaLevelNear(level, centerColumn, OCEAN_REJECT_RADIUS_BLOCKS)) {
            // Ocean guard: skip sites with water at sea level nearby.
            return;
        }

        int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, centerColumn.m_123341_(), centerColumn.m_123343_());
        int dungeonY = chooseUndergroundDungeonY(level, centerColumn, surfaceY);
        // Integer.MIN_VALUE is the sentinel that chooseUndergroundDungeonY returns when the depth
        // window is empty.
        if (dungeonY == Integer.MIN_VALUE) {
            return;
        }

        BlockPos feetPos = new BlockPos(centerColumn.m_123341_(), dungeonY, centerColumn.m_123343_());
        if (!level.m_46805_(feetPos)) {
            return;
        }

        boolean generated = ProceduralDungeonPlanner.generateDungeon(level, feetPos, zone);
        if (generated) {
            IMode.LOGGER.info("Generated natural iMode dungeon at {} in Zone {}", feetPos, zone);
        }
    }


    /**
     * The window runs from 28 above m_141937_() to whichever is lower: 96 below the surface or 42
     * below m_5736_(). For example, -64, 70 and 63 give minY = -36 and maxY = min(-26, 21) = -26,
     * so a Y in -36..-26.
     */
    private static int chooseUndergroundDungeonY(ServerLevel level, BlockPos centerColumn, int surfaceY) {
        int minY = level.m_141937_() + 28;
        int maxY = Math.min(surfaceY - 96, level.m_5736_() - 42);
        if (maxY < minY) return Integer.MIN_VALUE;

        // Seeded from the column's 16-block grid position and the level seed, so a given column
        // always yields the same depth.
        RandomSource random = RandomSource.m_216335_(mixCell(
                Math.floorDiv(centerColumn.m_123341_(), 16),
                Math.floorDiv(centerColumn.m_123343_(), 16),
                level.m_7328_() ^ 0x5A71CAFE5A71L
        ));

        int range = Math.max(1, maxY - minY + 1);
        return minY + random.m_188503_(range);
    }

    /**
     * Probes a square grid every 8 blocks. A radius of 24 gives offsets -24..24, which is 7 by 7 =
     * 49 probes. It returns true at the first m_6425_ state whose m_76178_() is false.
     */
    private static boolean hasWaterAtSeaLevelNear(ServerLevel level, BlockPos centerColumn, int radius) {
        int step = 8;
        for (int dx = -radius; dx <= radius; dx += step) {
            for (int dz = -radius; dz <= radius; dz += step) {
                BlockPos probe = new BlockPos(centerColumn.m_123341_() + dx, level.m_5736_(), centerColumn.m_123343_() + dz);
                if (!level.m_6425_(probe).m_76178_()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * XORs the cell coordinates into the seed, then applies three xor-shift-by-33 steps separated
     * by two 64-bit multiplies, so neighbouring cells get unrelated bits. The int coordinates are
     * widened to long before multiplying, so the products do not wrap at 32 bits.
     */
    private static long mixCell(int cellX, int cellZ, long seed) {
        long value = seed;
        value ^= cellX * 341873128712L;
        value ^= cellZ * 132897987541L;
        value ^= value >>> 33;
        value *= 0xFF51AFD7ED558CCDL;
        value ^= value >>> 33;
        value *= 0xC4CEB9FE1A85EC53L;
        value ^= value >>> 33;
        return value;
    }


    private record PendingDungeonChunk(ChunkPos chunkPos, int attempts) {
    }
}
