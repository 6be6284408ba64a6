/*
 * Builds one dungeon instance at a time in the dungeon dimension, grows it room by room from open
 * connectors while players are inside, and wipes it gradually once they leave. beginFreshDungeon
 * or ensureEntryDungeon place the entry pieces, and each piece's unopened connectors become
 * frontier entries in a queue. Every eighth server tick, connectors of pieces near players are
 * queued and a batch of rooms is grown from them, aimed at the player farthest from the entry. The
 * placed pieces, frontier key sets and live flag are static state shared by all handlers. That
 * state is reset on server stop, when the dimension is absent, or when the last player leaves, and
 * the old areas are then cleared over several ticks.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.ProgressionDifficulty;
import com.nortevia.registry.ModDimensions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DungeonDimensionRoomGenerator {
    /**
     * Width of one grid cell in blocks; cell coordinates scale by this for feet positions and zone
     * depth.
     */
    private static final int CELL_SIZE_BLOCKS = 38;
    private static final int BASE_FEET_Y = 72;
    private static final int EXISTING_DUNGEON_RADIUS_BLOCKS = 20;
    /**
     * Frontier work runs only on ticks whose counter is a multiple of this.
     */
    private static final int PROCESS_INTERVAL_TICKS = 8;
    /**
     * Soft cap on pieces per batch; a successful step adds all of its pieces, so a batch can end
     * above 20.
     */
    private static final int ROOMS_PER_BATCH = 20;
    private static final int PLAYER_FRONTIER_RADIUS_BLOCKS = 180;
    private static final int MAX_ROOM_DISTANCE_FROM_PLAYER_BLOCKS = 190;
    private static final int GENERATION_ATTEMPTS = 5;
    private static final int CLEAR_BLOCKS_PER_TICK = 4096;
    /**
     * Each new instance's entry cell is this many cells along the first axis per instance index.
     */
    private static final int INSTANCE_CELL_SPACING = 128;
    private static final int CLEAR_FLAGS = 50;
    private static final long SEED_SALT = 0x1d0dd1a5e0b5L;

    private static final Queue<PendingDungeonCell> PENDING = new ArrayDeque<>();
    private static final Queue<PendingDungeonFrontier> FRONTIER = new ArrayDeque<>();
    private static final Queue<PendingClearArea> CLEARING = new ArrayDeque<>();
    /**
     * Every piece placed in the live instance; the generator gets it to test new rooms against,
     * and it is empty exactly when no entry exists yet.
     */
    private static final List<DungeonPlacedPiece> DUNGEON_PIECES = new ArrayList<>();
    private static final Set<Long> QUEUED = new HashSet<>();
    /**
     * Keys now sitting in FRONTIER, so the same connector is never queued twice at once.
     */
    private static final Set<String> QUEUED_FRONTIERS = new HashSet<>();
    /**
     * Keys already expanded or given up on; these are never queued again until the instance is
     * reset.
     */
    private static final Set<String> USED_FRONTIERS = new HashSet<>();
    private static final Set<Long> PROCESSED_THIS_SESSION = new HashSet<>();

    /**
     * Counts END-phase ticks while the features are enabled, even when no server is found.
     */
    private static int tickCounter;
    private static int activeInstanceIndex;
    private static int activeEntryCellX;
    /**
     * Anchor of the last batch that produced rooms; null means the next batch may run anywhere.
     */
    private static BlockPos lastBatchAnchor;
    /**
     * Gates frontier work and the teardown that runs once when the dimension empties.
     */
    private static boolean activeDungeonLive;

    private DungeonDimensionRoomGenerator() {}

    public static BlockPos entryFeetPos() {
        return feetPosForCell(activeEntryCellX, 0);
    }

    /**
     * Returns whether the instance has entry pieces; false when the features are off, the level is
     * not the dungeon dimension, or entry generation fails.
     */
    public static boolean beginFreshDungeon(ServerLevel level) {
        if (!IModeFeatures.dungeonsEnabled() || !IModeFeatures.worldGenerationEnabled()) return false;
        if (!ModDimensions.isDungeon(level)) return false;
        // An empty dimension means no one is inside, so the old instance is torn down and a new
        // one starts 128 cells past the last one begun in this level, whose count is saved across
        // restarts, away from blocks still being cleared.
        if (level.m_6907_().isEmpty()) {
            clearDungeonInstance(level);
            activeInstanceIndex = DungeonAreaTracker.nextInstanceIndex(level);
            // For example, index 3 gives entry cell 384, whose feet position is x = 384 * 38 + 19
            // = 14611, y = 72, z = 19.
            activeEntryCellX = activeInstanceIndex * INSTANCE_CELL_SPACING;
            activeDungeonLive = true;
        } else if (!activeDungeonLive) {
            activeDungeonLive = true;
        }
        return ensureEntryDungeonCell(level);
    }

    /**
     * Unlike beginFreshDungeon, this does not check the dimension and never starts a new instance;
     * it only builds entry pieces if none exist.
     */
    public static boolean ensureEntryDungeon(ServerLevel level) {
        if (!IModeFeatures.dungeonsEnabled() || !IModeFeatures.worldGenerationEnabled()) return false;
        if (!activeDungeonLive) activeDungeonLive = true;
        return ensureEntryDungeonCell(level);
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!IModeFeatures.dungeonsEnabled() || !IModeFeatures.worldGenerationEnabled()) return;
        if (!(event.getLevel() instanceof ServerLevel level) || !ModDimensions.isDungeon(level)) return;
        if (!(event.getChunk() instanceof LevelChunk)) return;

        // Dungeon contents are generated procedurally; loaded chunks are left unchanged.
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.dungeonsEnabled() || !IModeFeatures.worldGenerationEnabled()) return;
        if (event.phase != TickEvent.Phase.END) return;
        // Incremented before the server lookup so the modulo schedule keeps counting.
        tickCounter++;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.m_129880_(ModDimensions.DUNGEON);
        // Without the dungeon level all in-memory state is dropped, including blocks still waiting
        // to be cleared.
        if (level == null) {
            PENDING.clear();
            FRONTIER.clear();
            CLEARING.clear();
            DUNGEON_PIECES.clear();
            QUEUED.clear();
            QUEUED_FRONTIERS.clear();
            USED_FRONTIERS.clear();
            PROCESSED_THIS_SESSION.clear();
            lastBatchAnchor = null;
            activeDungeonLive = false;
            return;
        }

        // Runs before the empty check so old areas keep clearing while nobody is inside.
        processPendingClears(level);

        // Teardown happens once per instance; after it the flag stays false until
        // beginFreshDungeon or ensureEntryDungeon sets it again.
        if (activeDungeonLive && level.m_6907_().isEmpty()) {
            clearDungeonInstance(level);
            activeDungeonLive = false;
            return;
        }

        if (activeDungeonLive && tickCounter % PROCESS_INTERVAL_TICKS == 0) {
            queueFrontiersAroundPlayers(level);
            processFrontiers(level);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        FRONTIER.clear();
        CLEARING.clear();
        DUNGEON_PIECES.clear();
        QUEUED.clear();
        QUEUED_FRONTIERS.clear();
        USED_FRONTIERS.clear();
        PROCESSED_THIS_SESSION.clear();
        lastBatchAnchor = null;
        tickCounter = 0;
        activeDungeonLive = false;
    }

    /**
     * Queues connectors of pieces whose centre lies within 180 blocks of a player, comparing
     * squared distances (32400).
     */
    private static void queueFrontiersAroundPlayers(ServerLevel level) {
        if (DUNGEON_PIECES.isEmpty()) return;
        boolean queuedNearPlayer = false;
        int radiusSq = PLAYER_FRONTIER_RADIUS_BLOCKS * PLAYER_FRONTIER_RADIUS_BLOCKS;

        for (ServerPlayer player : level.m_6907_()) {
            // Players for which m_5833_ is true are skipped.
            if (player.m_5833_()) continue;
            BlockPos playerPos = player.m_20183_();
            for (DungeonPlacedPiece placement : DUNGEON_PIECES) {
                BlockPos center = new BlockPos(
                        (placement.min().m_123341_() + placement.max().m_123341_()) / 2,
                        (placement.min().m_123342_() + placement.max().m_123342_()) / 2,
                        (placement.min().m_123343_() + placement.max().m_123343_()) / 2
                );
                if (center.m_123331_(playerPos) <= radiusSq) {
                    queuedNearPlayer |= queueFrontiersForPiece(placement);
                }
            }
        }

        // If no nearby piece gave new connectors and nothing is waiting, the first piece in
        // placement order that yields any connector is queued, so growth can still continue.
        if (!queuedNearPlayer && FRONTIER.isEmpty()) {
            for (DungeonPlacedPiece placement : DUNGEON_PIECES) {
                if (queueFrontiersForPiece(placement)) break;
            }
        }
    }

    /**
     * Returns true only if at least one new key was added. Entrance pieces, connectors already
     * active, connectors the generator rejects and used keys are all skipped.
     */
    private static boolean queueFrontiersForPiece(DungeonPlacedPiece placement) {
        if (placement.piece().kind() == DungeonPiece.Kind.ENTRANCE) return false;
        boolean queuedAny = false;
        for (DungeonConnector connector : placement.piece().connectors()) {
            if (placement.isConnectorActive(connector)) continue;
            if (!ProceduralDungeonGenerator.isUsableDungeonDimensionFrontier(placement.piece(), connector)) continue;

            String key = frontierKey(placement, connector);
            if (USED_FRONTIERS.contains(key)) continue;
            // The add result blocks a second copy of a key already waiting in the queue.
            if (QUEUED_FRONTIERS.add(key)) {
                FRONTIER.add(new PendingDungeonFrontier(placement, connector.id(), key));
                queuedAny = true;
            }
        }
        return queuedAny;
    }

    private static void processFrontiers(ServerLevel level) {
        if (FRONTIER.isEmpty()) return;
        BlockPos anchor = bestGenerationAnchor(level);
        // A batch is skipped until the anchor has moved at least 80 blocks horizontally from the
        // last productive one; for example, a move of 60 on x and 50 on z gives 6100, below 6400,
        // so nothing runs.
        if (lastBatchAnchor != null && horizontalDistanceSqr(anchor, lastBatchAnchor) < 80L * 80L) return;

        int generatedRooms = 0;
        // Caps polls per batch, because re-queued frontiers would otherwise let the loop cycle
        // without end; with 300 queued it allows 320 polls.
        int safety = Math.max(120, FRONTIER.size() + ROOMS_PER_BATCH);
        while (generatedRooms < ROOMS_PER_BATCH && safety-- > 0 && !FRONTIER.isEmpty()) {
            PendingDungeonFrontier pending = FRONTIER.poll();
            // Removed from the waiting set on poll; branches that put the entry back re-add it.
            QUEUED_FRONTIERS.remove(pending.key());
            if (USED_FRONTIERS.contains(pending.key())) continue;

            DungeonConnector connector = pending.source().piece().connector(pending.connectorId()).orElse(null);
            // A connector id the piece no longer has is marked used so it is never polled again.
            if (connector == null) {
                USED_FRONTIERS.add(pending.key());
                continue;
            }

            // Frontiers too far from the anchor go back to the tail to wait for a player to come
            // closer, without being marked used.
            if (isTooCloseToGenerationLimit(anchor, pending.source(), connector)) {
                QUEUED_FRONTIERS.add(pending.key());
                FRONTIER.add(pending);
                continue;
            }

            // Zone is judged at the connector's world position, so rooms deeper from the entry get
            // harder zones.
            int dungeonZone = zoneForBlock(pending.source().origin().m_121955_(connector.center()));
            // The base seed depends on the source piece's origin, the level seed, the salt, the
            // level value m_46467_ and the instance index; each attempt then varies it by attempt
            // number and connector id.
            long baseSeed = mixCell(
                    pending.source().origin().m_123341_(),
                    pending.source().origin().m_123343_(),
                    level.m_7328_() ^ SEED_SALT ^ level.m_46467_() ^ activeInstanceIndex * 0x9E3779B97F4A7C15L
            );

            boolean generated = false;
            for (int attempt = 0; attempt < GENERATION_ATTEMPTS; attempt++) {
                long seed = baseSeed ^ (attempt * 0x9E3779B97F4A7C15L) ^ pending.connectorId().hashCode();
                List<DungeonPlacedPiece> pieces = ProceduralDungeonGenerator.generateDungeonDimensionConnectorStep(
                        level,
                        DUNGEON_PIECES,
                        pending.source(),
                        connector,
                        anchor,
                        MAX_ROOM_DISTANCE_FROM_PLAYER_BLOCKS,
                        dungeonZone,
                        seed
                );
                if (pieces.isEmpty()) continue;

                // Open the source connector's wall in the world.
                DungeonWoolMarkerProcessor.openConnectorNow(level, pending.source(), connector);

                DUNGEON_PIECES.addAll(pieces);
                // New pieces feed their own open connectors back into the queue, so the dungeon
                // keeps branching.
                for (DungeonPlacedPiece piece : pieces) queueFrontiersForPiece(piece);
                generatedRooms += pieces.size();
                generated = true;
                break;
            }

            // Marked used whether or not a room was placed, so a frontier that fails all five
            // attempts is not retried in this instance.
            USED_FRONTIERS.add(pending.key());
            if (!generated) {
                IMode.LOGGER.debug("Could not expand dungeon frontier {} at {}", pending.connectorId(), pending.source().origin().m_121955_(connector.center()));
            }
        }

        // The anchor is remembered only when rooms were placed, so a batch that produced nothing
        // does not delay the next one.
        if (generatedRooms > 0) lastBatchAnchor = anchor;
    }

    private static long horizontalDistanceSqr(BlockPos a, BlockPos b) {
        // Long arithmetic keeps the squares from overflowing for distant coordinates.
        long dx = (long) a.m_123341_() - b.m_123341_();
        long dz = (long) a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Picks the player farthest horizontally from the entry feet position, so growth follows the
     * deepest explorer; the entry is used when every player is skipped or none are present.
     */
    private static BlockPos bestGenerationAnchor(ServerLevel level) {
        BlockPos fallback = entryFeetPos();
        if (level.m_6907_().isEmpty()) return fallback;
        ServerPlayer best = null;
        double bestDepth = Double.NEGATIVE_INFINITY;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_5833_()) continue;
            double dx = player.m_20185_() - fallback.m_123341_();
            double dz = player.m_20189_() - fallback.m_123343_();
            double depth = dx * dx + dz * dz;
            if (depth > bestDepth) {
                bestDepth = depth;
                best = player;
            }
        }
        return best == null ? fallback : best.m_20183_();
    }

    private static boolean isTooCloseToGenerationLimit(BlockPos anchor, DungeonPlacedPiece source, DungeonConnector connector) {
        BlockPos connectorPos = source.origin().m_121955_(connector.center());
        // With the 190-block limit this is 150; a connector 150 or more blocks away on either axis
        // counts as too close to the limit.
        int softLimit = Math.max(16, MAX_ROOM_DISTANCE_FROM_PLAYER_BLOCKS - 40);
        return Math.abs(connectorPos.m_123341_() - anchor.m_123341_()) >= softLimit
                || Math.abs(connectorPos.m_123343_() - anchor.m_123343_()) >= softLimit;
    }

    /**
     * Entry pieces are generated in a single attempt; a non-empty piece list means the entry
     * already exists and nothing is generated.
     */
    private static boolean ensureEntryDungeonCell(ServerLevel level) {
        if (!DUNGEON_PIECES.isEmpty()) return true;

        BlockPos feetPos = feetPosForCell(activeEntryCellX, 0);
        int dungeonZone = zoneForCell(activeEntryCellX, 0);
        long seed = mixCell(activeEntryCellX, 0, level.m_7328_() ^ SEED_SALT ^ activeInstanceIndex * 0x9E3779B97F4A7C15L);
        List<DungeonPlacedPiece> pieces = ProceduralDungeonGenerator.generateDungeonDimensionEntryPieces(level, feetPos, dungeonZone, seed);
        if (pieces.isEmpty()) {
            IMode.LOGGER.warn("Failed to generate iMode dungeon-dimension entry at cell {}, 0", activeEntryCellX);
            return false;
        }

        DUNGEON_PIECES.addAll(pieces);
        for (DungeonPlacedPiece piece : pieces) queueFrontiersForPiece(piece);
        // lastBatchAnchor is null after a reset, so this first batch runs at once from the entry's
        // frontiers.
        processFrontiers(level);
        IMode.LOGGER.info("Generated iMode connector-driven dungeon-dimension entry at cell {}, 0", activeEntryCellX);
        return true;
    }

    private static boolean ensureDungeonCell(ServerLevel level, int cellX, int cellZ) {
        return ensureDungeonCell(level, cellX, cellZ, false);
    }

    /**
     * Marks the cell processed in every outcome, so a failed cell is not tried again during the
     * session. A dungeon area already tracked within 20 blocks of the feet position counts as
     * success without generating anything.
     */
    private static boolean ensureDungeonCell(ServerLevel level, int cellX, int cellZ, boolean entryCell) {
        long key = cellKey(cellX, cellZ);
        BlockPos feetPos = feetPosForCell(cellX, cellZ);
        if (DungeonAreaTracker.hasAreaNear(level, feetPos, EXISTING_DUNGEON_RADIUS_BLOCKS)) {
            PROCESSED_THIS_SESSION.add(key);
            return true;
        }

        int dungeonZone = zoneForCell(cellX, cellZ);
        long baseSeed = mixCell(cellX, cellZ, level.m_7328_() ^ SEED_SALT ^ activeInstanceIndex * 0x9E3779B97F4A7C15L);
        for (int attempt = 0; attempt < GENERATION_ATTEMPTS; attempt++) {
            // Each attempt varies the base seed, giving up to five different layouts before the
            // method gives up.
            long seed = baseSeed ^ (attempt * 0x9E3779B97F4A7C15L);
            boolean generated = entryCell
                    ? ProceduralDungeonGenerator.generateDungeonDimensionEntryCluster(level, feetPos, dungeonZone, seed)
                    : ProceduralDungeonGenerator.generateDungeonDimensionCluster(level, feetPos, dungeonZone, seed);
            if (generated) {
                PROCESSED_THIS_SESSION.add(key);
                IMode.LOGGER.info("Generated iMode dungeon-dimension room chain at cell {}, {}{}", cellX, cellZ, entryCell ? " (entry)" : "");
                return true;
            }
        }

        PROCESSED_THIS_SESSION.add(key);
        IMode.LOGGER.warn("Failed to generate iMode dungeon-dimension room chain at cell {}, {}{}", cellX, cellZ, entryCell ? " (entry)" : "");
        return false;
    }

    private static void clearDungeonInstance(ServerLevel level) {
        List<DungeonAreaTracker.Area> areas = DungeonAreaTracker.areas(level);
        // With no tracked areas there is nothing new to wipe in the world, so only in-memory state
        // is reset; areas already queued keep clearing.
        if (areas.isEmpty()) {
            PENDING.clear();
            FRONTIER.clear();
            DUNGEON_PIECES.clear();
            QUEUED.clear();
            QUEUED_FRONTIERS.clear();
            USED_FRONTIERS.clear();
            PROCESSED_THIS_SESSION.clear();
            lastBatchAnchor = null;
            DungeonAreaTracker.clearAll(level);
            return;
        }

        // Adds the current tracked areas after any unfinished clearing; the tracker then forgets
        // them.
        for (DungeonAreaTracker.Area area : areas) {
            queueClearArea(level, area);
        }

        // The area list was read above, before the tracker forgets its areas.
        DungeonAreaTracker.clearAll(level);
        PENDING.clear();
        FRONTIER.clear();
        DUNGEON_PIECES.clear();
        QUEUED.clear();
        QUEUED_FRONTIERS.clear();
        USED_FRONTIERS.clear();
        PROCESSED_THIS_SESSION.clear();
        lastBatchAnchor = null;
        IMode.LOGGER.info("Queued old iMode dungeon-dimension instance for gradual cleanup after all players left");
    }

    private static void queueClearArea(ServerLevel level, DungeonAreaTracker.Area area) {
        // Pads the area by four blocks horizontally and vertically, limiting y between m_141937_
        // and one below m_151558_.
        BlockPos min = new BlockPos(area.minX() - 4, Math.max(level.m_141937_(), area.minY() - 4), area.minZ() - 4);
        BlockPos max = new BlockPos(area.maxX() + 4, Math.min(level.m_151558_() - 1, area.maxY() + 4), area.maxZ() + 4);

        // The box reaches max + 1 so entities standing in the last block row are included; mobs
        // and item entities are removed at once, before any block is cleared.
        level.m_6443_(Entity.class, new AABB(min.m_123341_(), min.m_123342_(), min.m_123343_(), max.m_123341_() + 1.0, max.m_123342_() + 1.0, max.m_123343_() + 1.0),
                entity -> entity instanceof Mob || entity instanceof ItemEntity
        ).forEach(Entity::m_146870_);

        CLEARING.add(new PendingClearArea(min, max));
    }

    /**
     * Shares a budget of 4096 block positions per tick across areas in queue order, so one tick
     * can finish one area and move on to the next.
     */
    private static void processPendingClears(ServerLevel level) {
        int remaining = CLEAR_BLOCKS_PER_TICK;
        while (remaining > 0 && !CLEARING.isEmpty()) {
            PendingClearArea area = CLEARING.peek();
            remaining = area.clearStep(level, remaining);
            if (area.done()) CLEARING.poll();
        }
    }

    private static BlockPos feetPosForCell(int cellX, int cellZ) {
        // Returns the middle of the cell at feet height; cell 3 gives 3 * 38 + 19 = 133.
        int x = cellX * CELL_SIZE_BLOCKS + CELL_SIZE_BLOCKS / 2;
        int z = cellZ * CELL_SIZE_BLOCKS + CELL_SIZE_BLOCKS / 2;
        return new BlockPos(x, BASE_FEET_Y, z);
    }

    private static int cellForChunk(int chunk) {
        return cellForBlock(chunk * 16);
    }

    private static int cellForBlock(int block) {
        // Floor division puts negative blocks in negative cells: -1 maps to cell -1, 37 to cell 0
        // and 38 to cell 1.
        return Math.floorDiv(block, CELL_SIZE_BLOCKS);
    }

    private static int zoneForCell(int cellX, int cellZ) {
        // Depth is the larger axis distance in cells from the entry cell (activeEntryCellX, 0);
        // cell (259, -2) with entry 256 gives 3 cells, or 114 blocks.
        int depthCells = Math.max(Math.abs(cellX - activeEntryCellX), Math.abs(cellZ));
        return ProgressionDifficulty.dungeonZone(depthCells * (double) CELL_SIZE_BLOCKS);
    }

    public static int zoneForPosition(BlockPos pos) {
        int cellX = cellForBlock(pos.m_123341_());
        int cellZ = cellForBlock(pos.m_123343_());
        return zoneForCell(cellX, cellZ);
    }

    private static int zoneForBlock(BlockPos pos) {
        return zoneForPosition(pos);
    }

    private static String frontierKey(DungeonPlacedPiece placement, DungeonConnector connector) {
        BlockPos world = placement.origin().m_121955_(connector.center());
        // Keyed by the connector's world position plus its id, so the same connector reached
        // through two pieces maps to one key.
        return world.m_123341_() + ":" + world.m_123342_() + ":" + world.m_123343_() + ":" + connector.id();
    }

    private static long cellKey(int cellX, int cellZ) {
        // The mask keeps a negative z from setting the high bits that hold x.
        return ((long) cellX << 32) ^ (cellZ & 0xffffffffL);
    }

    /**
     * Multiplies each coordinate by its own constant, XORs both into the seed, then applies three
     * shift-XOR steps and two multiplies so nearby cells get very different seeds.
     */
    private static long mixCell(int cellX, int cellZ, long seed) {
        long value = seed;
        value ^= cellX * 341873128712L;
        value ^= cellZ * 132897987541L;
        value ^= (value >>> 33);
        value *= 0xff51afd7ed558ccdL;
        value ^= (value >>> 33);
        value *= 0xc4ceb9fe1a85ec53L;
        value ^= (value >>> 33);
        return value;
    }

    private record PendingDungeonCell(int cellX, int cellZ) {}

    private record PendingDungeonFrontier(DungeonPlacedPiece source, String connectorId, String key) {}

    /**
     * A resumable cursor over a box that sets blocks to air a budgeted amount at a time; only the
     * queue head is advanced.
     */
    private static final class PendingClearArea {
        private final BlockPos min;
        private final BlockPos max;
        private int x;
        private int y;
        private int z;

        private PendingClearArea(BlockPos min, BlockPos max) {
            this.min = min;
            this.max = max;
            this.x = min.m_123341_();
            this.y = min.m_123342_();
            this.z = min.m_123343_();
        }

        /**
         * Returns the unspent budget. The loop decrements before checking done, so +1 restores the
         * step spent on the final check. With 4096 and 100 positions left, it returns 3996; when
         * the budget runs out first, the result is 0.
         */
        private int clearStep(ServerLevel level, int budget) {
            while (budget-- > 0 && !done()) {
                BlockPos pos = new BlockPos(x, y, z);
                // Only loaded positions that are not already m_60795_ are written; every other
                // position is just stepped past.
                if (level.m_46749_(pos) && !level.m_8055_(pos).m_60795_()) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), CLEAR_FLAGS);
                }
                advance();
            }
            return Math.max(0, budget + 1);
        }

        /**
         * Steps x fastest, then z, then y, so the box is cleared one full horizontal layer at a
         * time from the bottom up.
         */
        private void advance() {
            x++;
            if (x <= max.m_123341_()) return;
            x = min.m_123341_();
            z++;
            if (z <= max.m_123343_()) return;
            z = min.m_123343_();
            y++;
        }

        /**
         * The cursor moves past the top layer only after the last x and z of that layer, so this
         * marks the end.
         */
        private boolean done() {
            return y > max.m_123342_();
        }
    }
}
