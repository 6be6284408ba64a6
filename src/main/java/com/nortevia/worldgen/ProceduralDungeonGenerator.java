/*
 * Builds dungeons by placing structure-template room pieces so that their connectors meet face to
 * face. The generateAtFeet path plans a whole chain in memory: an entrance, a backtracked run of
 * normal rooms, a boss room, then a few dead-end branches. It can reject the chain if it is not
 * deep enough underground, then carves a pocket, places every template, runs
 * DungeonWoolMarkerProcessor on each placed piece and registers the area with DungeonAreaTracker.
 * The dungeon-dimension entry points instead place one tile, an entry tile, or one piece grown
 * from an existing frontier connector, and skip any piece whose box already holds loaded non-air
 * blocks. Every random choice comes from a RandomSource seeded by seedFor, so the same seed inputs
 * give the same layout.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.registry.ModDimensions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class ProceduralDungeonGenerator {
    /**
     * Passed unchanged to every template placement and to the block writes in clearDungeonVolume.
     */
    private static final int FLAGS = 50;
    /**
     * isPieceSafelyUnderground requires a piece's top Y to stay below the sampled surface height
     * minus this many blocks.
     */
    private static final int NATURAL_SURFACE_CLEARANCE_BLOCKS = 12;
    /**
     * The entrance origin sits this far inside its cell along X, and CELL_MARGIN_Z along Z;
     * buildRandomPlan and buildRoute both apply these.
     */
    private static final int CELL_MARGIN_X = 2;
    private static final int CELL_MARGIN_Z = 1;
    /**
     * Room counts exclude the entrance and include the boss room; the ordinary planner tries every
     * count from 4 to 8 in shuffled order.
     */
    private static final int MIN_REAL_ROOM_COUNT = 4;
    private static final int MAX_REAL_ROOM_COUNT = 8;
    /**
     * Dungeon-dimension mode has equal minimum and maximum, so randomRoomCounts yields only 20;
     * isValidPlan accepts up to the larger of the two maxima, which is 20.
     */
    private static final int MIN_DUNGEON_DIMENSION_ROOM_COUNT = 20;
    private static final int MAX_DUNGEON_DIMENSION_ROOM_COUNT = 20;
    /**
     * Each attempt draws a fresh target boss and a fresh shuffled list of room counts before it
     * retries the full backtracking search.
     */
    private static final int RANDOM_PLAN_ATTEMPTS = 90;
    /**
     * Caps the options tried per step, counting rejected options too, which also limits how wide
     * each level of the backtracking in extendRandomPlan can fan out.
     */
    private static final int STEP_PICK_ATTEMPTS = 420;
    private static final int PARKOUR_MAX_PER_DUNGEON = 1;
    /**
     * addRandomDeadEndBranches aims for 1 plus random.m_188503_ of this value branches.
     */
    private static final int MAX_EXTRA_DEAD_ENDS = 3;
    private static final int DEAD_END_BRANCH_ATTEMPTS = 260;
    /**
     * A rare room option survives only when its deterministic hash is divisible by the matching
     * divisor, so sculk and puzzle pass for about one in 9 hashes and treasure for about one in
     * 27.
     */
    private static final int SCULK_RARITY_DIVISOR = 9;
    private static final int TREASURE_RARITY_DIVISOR = 27;
    private static final int PUZZLE_RARITY_DIVISOR = 9;
    /**
     * The upper steppes template is placed this many blocks above the lower one, and
     * wouldOverwriteDungeonDimensionBlocks checks a second box of the piece's size at this height.
     */
    private static final int STEPPES_UPPER_OFFSET_Y = 22;

    private ProceduralDungeonGenerator() {
    }

    public static boolean debugSkyDungeons() {
        return false;
    }


    /**
     * Drops the feet at the height level.m_6924_ gives for the WORLD_SURFACE_WG heightmap at the
     * column 8 blocks into the chunk on X and Z. The zone argument is not passed on; the
     * two-argument overload looks the zone up again from the feet position.
     */
    public static boolean generate(ServerLevel level, BlockPos chunkOrigin, int zone) {
        int y = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, chunkOrigin.m_123341_() + 8, chunkOrigin.m_123343_() + 8);
        return generateAtFeet(level, new BlockPos(chunkOrigin.m_123341_() + 8, y, chunkOrigin.m_123343_() + 8));
    }

    /**
     * Takes the zone from DifficultyZoneManager for the feet position and skips the underground
     * safety check.
     */
    public static boolean generateAtFeet(ServerLevel level, BlockPos feetPos) {
        return generateAtFeet(level, feetPos, DifficultyZoneManager.getZone(level, feetPos));
    }

    /**
     * Plans with enforceUndergroundSafety false, so surface and water are never checked.
     */
    public static boolean generateAtFeet(ServerLevel level, BlockPos feetPos, int dungeonZone) {
        return generateAtFeet(level, feetPos, dungeonZone, false);
    }


    /**
     * Like {@link #generateAtFeet(ServerLevel, BlockPos, int)}, but the whole dungeon is rejected if any
     * planned room comes within NATURAL_SURFACE_CLEARANCE_BLOCKS of the terrain surface or has fluid
     * at sea level above it.
     */
    public static boolean generateNaturalUnderground(ServerLevel level, BlockPos feetPos, int dungeonZone) {
        return generateAtFeet(level, feetPos, dungeonZone, true);
    }

    /**
     * The seed depends only on the world seed, feet position and seedSalt, so the same inputs
     * always choose and place the same tile; returns true when at least one piece was placed.
     */
    public static boolean generateDungeonDimensionCluster(ServerLevel level, BlockPos feetPos, int dungeonZone, long seedSalt) {
        RandomSource random = RandomSource.m_216335_(seedFor(level, feetPos, seedSalt));
        return !generateDungeonDimensionTilePieces(level, feetPos, dungeonZone, random, seedSalt).isEmpty();
    }

    /**
     * Returns true when the entrance, with or without its hub, was placed.
     */
    public static boolean generateDungeonDimensionEntryCluster(ServerLevel level, BlockPos feetPos, int dungeonZone, long seedSalt) {
        return !generateDungeonDimensionEntryPieces(level, feetPos, dungeonZone, seedSalt).isEmpty();
    }

    /**
     * Seeded like generateDungeonDimensionCluster, so a given feet position and salt reproduce the
     * same entry tile.
     */
    public static List<DungeonPlacedPiece> generateDungeonDimensionEntryPieces(ServerLevel level, BlockPos feetPos, int dungeonZone, long seedSalt) {
        RandomSource random = RandomSource.m_216335_(seedFor(level, feetPos, seedSalt));
        return generateDungeonDimensionEntryTile(level, feetPos, dungeonZone, random);
    }

    /**
     * Uses the source doorway as the anchor and Integer.MAX_VALUE as the distance, which makes
     * isWithinDungeonDimensionGenerationRange accept every position.
     */
    public static List<DungeonPlacedPiece> generateDungeonDimensionConnectorStep(ServerLevel level, List<DungeonPlacedPiece> existingPieces, DungeonPlacedPiece source, DungeonConnector sourceConnector, int dungeonZone, long seedSalt) {
        return generateDungeonDimensionConnectorStep(level, existingPieces, source, sourceConnector, source.origin().m_121955_(sourceConnector.center()), Integer.MAX_VALUE, dungeonZone, seedSalt);
    }

    public static List<DungeonPlacedPiece> generateDungeonDimensionConnectorStep(ServerLevel level, List<DungeonPlacedPiece> existingPieces, DungeonPlacedPiece source, DungeonConnector sourceConnector, BlockPos playerAnchor, int maxDistanceFromPlayer, int dungeonZone, long seedSalt) {
        // Entrances, boss rooms and connectors that are not usable exits can never grow new
        // pieces, so nothing is generated for them.
        if (!isUsableDungeonDimensionFrontier(source.piece(), sourceConnector)) return List.of();
        BlockPos sourceDoorway = source.origin().m_121955_(sourceConnector.center());
        // Seeding from the doorway rather than the player keeps the result for a given frontier
        // connector and salt fixed, whoever triggers it.
        RandomSource random = RandomSource.m_216335_(seedFor(level, sourceDoorway, seedSalt));
        int minAllowedY = level.m_141937_() + 1;

        // Salts that are multiples of 28, negative ones included because of floorMod, try a boss
        // room first; for example 56 goes here and 57 does not. weightedBossRooms gives ten
        // shuffled candidates, seven of them bossRoom1South, and the first that fits, stays in
        // range and overwrites nothing is placed.
        if (Math.floorMod(seedSalt, 28L) == 0L) {
            for (DungeonPiece boss : weightedBossRooms(random)) {
                Optional<DungeonPlacedPiece> bossPlacement = placeBossRoom(existingPieces, source, sourceConnector, boss, random, minAllowedY);
                if (bossPlacement.isEmpty()
                        || !isWithinDungeonDimensionGenerationRange(bossPlacement.get(), playerAnchor, maxDistanceFromPlayer)
                        || wouldOverwriteDungeonDimensionBlocks(level, bossPlacement.get())) continue;
                List<DungeonPlacedPiece> generated = placeDungeonDimensionPlanAndReturn(level, List.of(bossPlacement.get()), random, dungeonZone, false);
                if (!generated.isEmpty()) {
                    // placeBossRoom activates only the connector it entered through, so this opens
                    // the doorway back toward the source piece.
                    for (DungeonConnector bossIn : generated.get(0).piece().connectors()) {
                        if (generated.get(0).isConnectorActive(bossIn)) DungeonWoolMarkerProcessor.openConnectorNow(level, generated.get(0), bossIn);
                    }
                    return generated;
                }
            }
        }

        // remainingNormalSlots 20 keeps the rarity gates open (they reject at one slot or fewer)
        // and parkourCount 0 allows a parkour room on every step. The boss argument only matters
        // when mustEndWithBossCompatibleOut is true, so its value is unused here, but drawing it
        // still advances random.
        List<StepOption> options = collectStepOptions(source, sourceConnector, false, pickWeightedBossRoom(random), false, 20, 0, random);
        for (StepOption option : options) {
            DungeonConnector in = option.inConnector();
            DungeonPiece piece = option.piece();
            // Skips options that would repeat the source's own structure right next to it.
            if (isSameDungeonStructure(source.piece(), piece)) continue;
            BlockPos origin = faceKissingOrigin(piece, in, source.piece(), sourceConnector, source.origin());
            // The logical cell moves 40 blocks toward the source connector's side, and its Y is
            // the new piece's floor.
            BlockPos cell = adjacentCell(source.cellOrigin(), sourceConnector.side(), origin.m_123342_() + piece.localFloorY());
            // Only the entry connector is active; the new piece's other exits stay inactive.
            DungeonPlacedPiece placed = new DungeonPlacedPiece(piece, origin, cell, Set.of(in.id()));
            // Order of checks: no overlap with existing pieces and above the minimum Y, inside the
            // range square around the player anchor, then exact connector contact.
            if (!isPlacementValid(existingPieces, placed, minAllowedY) || !isWithinDungeonDimensionGenerationRange(placed, playerAnchor, maxDistanceFromPlayer) || !connectorsKiss(source, sourceConnector, placed, in)) continue;
            // In the dungeon dimension, any loaded non-air block in the target box rejects the
            // option, so existing rooms are never overwritten.
            if (wouldOverwriteDungeonDimensionBlocks(level, placed)) continue;
            // carveBeforePlace is false because the box was just checked to be free.
            List<DungeonPlacedPiece> generated = placeDungeonDimensionPlanAndReturn(level, List.of(placed), random, dungeonZone, false);
            if (!generated.isEmpty()) {
                // Opens the new piece's entry right away so the passage from the source is
                // walkable.
                DungeonWoolMarkerProcessor.openConnectorNow(level, generated.get(0), in);
                return generated;
            }
        }
        // Empty when no boss attempt and no option fit.
        return List.of();
    }

    /**
     * The entrance is centred in its 38-block dungeon-dimension cell. A sculkWest hub is attached
     * to its east_down_start exit through above_west when it fits, and the entrance alone is
     * placed otherwise.
     */
    private static List<DungeonPlacedPiece> generateDungeonDimensionEntryTile(ServerLevel level, BlockPos feetPos, int dungeonZone, RandomSource random) {
        DungeonPiece entrance = DungeonPieceRegistry.entrance();
        DungeonConnector entranceOut = entrance.connector("east_down_start").orElse(null);
        // Without its exit connector the entrance cannot be chained, so nothing is placed.
        if (entranceOut == null) return List.of();

        BlockPos entranceOrigin = centeredDungeonDimensionOrigin(entrance, feetPos);
        List<DungeonPlacedPiece> plan = new ArrayList<>();
        plan.add(new DungeonPlacedPiece(entrance, entranceOrigin, dungeonDimensionCellOrigin(feetPos), Set.of(entranceOut.id())));

        DungeonPiece hub = DungeonPieceRegistry.sculkWest();
        DungeonConnector hubIn = hub.connector("above_west").orElse(null);
        if (hubIn != null) {
            BlockPos hubOrigin = faceKissingOrigin(hub, hubIn, entrance, entranceOut, entranceOrigin);
            // The hub's cell comes from its own centre snapped to the 38-block grid, not from
            // adjacentCell.
            DungeonPlacedPiece hubPlacement = new DungeonPlacedPiece(hub, hubOrigin, dungeonDimensionCellOrigin(new BlockPos(hubOrigin.m_123341_() + hub.sizeX() / 2, hubOrigin.m_123342_() + hub.localFloorY(), hubOrigin.m_123343_() + hub.sizeZ() / 2)), Set.of(hubIn.id()));
            // The hub must fit above the minimum Y, touch the entrance connector exactly, and not
            // overwrite existing blocks.
            if (isPlacementValid(plan, hubPlacement, level.m_141937_() + 1)
                    && connectorsKiss(plan.get(0), entranceOut, hubPlacement, hubIn)
                    && !wouldOverwriteDungeonDimensionBlocks(level, hubPlacement)) {
                plan.add(hubPlacement);
            }
        }
        // No carving; placeDungeonDimensionPlanAndReturn also skips any piece whose box already
        // holds blocks.
        return placeDungeonDimensionPlanAndReturn(level, plan, random, dungeonZone, false);
    }

    /**
     * One standalone tile centred in the feet position's cell, with no active connectors.
     */
    private static List<DungeonPlacedPiece> generateDungeonDimensionTilePieces(ServerLevel level, BlockPos feetPos, int dungeonZone, RandomSource random, long seedSalt) {
        DungeonPiece piece = pickDungeonDimensionTilePiece(feetPos, random, seedSalt);
        BlockPos origin = centeredDungeonDimensionOrigin(piece, feetPos);
        DungeonPlacedPiece placement = new DungeonPlacedPiece(piece, origin, dungeonDimensionCellOrigin(feetPos), Set.of());
        return placeDungeonDimensionPlanAndReturn(level, List.of(placement), random, dungeonZone, false);
    }

    /**
     * True when every planned piece lies inside the range square; an empty plan counts as near.
     */
    private static boolean isDungeonDimensionPlanNearAnchor(List<DungeonPlacedPiece> plan, BlockPos anchor, int maxDistanceFromAnchor) {
        for (DungeonPlacedPiece placed : plan) {
            if (!isWithinDungeonDimensionGenerationRange(placed, anchor, maxDistanceFromAnchor)) return false;
        }
        return true;
    }

    /**
     * This overload always carves the plan's pocket before placing.
     */
    private static List<DungeonPlacedPiece> placeDungeonDimensionPlanAndReturn(ServerLevel level, List<DungeonPlacedPiece> plan, RandomSource random, int dungeonZone) {
        return placeDungeonDimensionPlanAndReturn(level, plan, random, dungeonZone, true);
    }

    /**
     * Places each piece in order and returns the pieces actually placed, in that order. An empty
     * plan returns at once, before any carving or tracker registration.
     */
    private static List<DungeonPlacedPiece> placeDungeonDimensionPlanAndReturn(ServerLevel level, List<DungeonPlacedPiece> plan, RandomSource random, int dungeonZone, boolean carveBeforePlace) {
        if (plan.isEmpty()) return List.of();
        // Once carved, the overwrite check below is skipped, because carving has already turned
        // the volume to air.
        if (carveBeforePlace) clearDungeonVolume(level, plan);
        List<DungeonPlacedPiece> placedPieces = new ArrayList<>();
        for (DungeonPlacedPiece placement : plan) {
            if (!carveBeforePlace && wouldOverwriteDungeonDimensionBlocks(level, placement)) {
                IMode.LOGGER.debug("Skipped dungeon-dimension room {} at {} because its target volume already contains blocks.", placement.piece().structureId(), placement.origin());
                continue;
            }
            // A piece counts as placed only when placeDungeonPiece reports success, for example
            // not when its template is missing.
            if (placeDungeonPiece(level, placement, random)) placedPieces.add(placement);
        }
        // Markers get the piece's index in the placed list, not in the plan, so skipped pieces
        // shift later indices down.
        for (int i = 0; i < placedPieces.size(); i++) DungeonWoolMarkerProcessor.process(level, placedPieces.get(i), random, i, dungeonZone);
        if (!placedPieces.isEmpty()) registerDungeonArea(level, placedPieces);
        // Returns an immutable copy so callers cannot change the list.
        return List.copyOf(placedPieces);
    }

    /**
     * The category comes from a hash of seedSalt and the feet X and Z only, so the same column and
     * salt always give the same category, while random picks within it. Marker 0 of 32 gives a
     * boss room, 1 a treasure room, and the other 30 an equal choice among 17 ordinary rooms.
     */
    private static DungeonPiece pickDungeonDimensionTilePiece(BlockPos feetPos, RandomSource random, long seedSalt) {
        long hash = seedSalt ^ ((long) feetPos.m_123341_() * 341873128712L) ^ ((long) feetPos.m_123343_() * 132897987541L);
        hash ^= hash >>> 33;
        hash *= -49064778989728563L;
        hash ^= hash >>> 33;
        int marker = (int) Math.floorMod(hash, 32L);
        if (marker == 0) return random.m_188499_() ? DungeonPieceRegistry.bossRoom1South() : DungeonPieceRegistry.bossRoom2North();
        if (marker == 1) return random.m_188499_() ? DungeonPieceRegistry.treasureRoomBlackNswe() : DungeonPieceRegistry.treasureRoomWhiteNswe();
        List<DungeonPiece> safeRooms = List.of(
                DungeonPieceRegistry.room2Nswe(),
                DungeonPieceRegistry.room3Nswe(),
                DungeonPieceRegistry.gardenNs(),
                DungeonPieceRegistry.gardenEw(),
                DungeonPieceRegistry.room1West(),
                DungeonPieceRegistry.room1North(),
                DungeonPieceRegistry.room1East(),
                DungeonPieceRegistry.room1South(),
                DungeonPieceRegistry.mazeWestSouth(),
                DungeonPieceRegistry.mazeNorthWest(),
                DungeonPieceRegistry.mazeNorthEast(),
                DungeonPieceRegistry.mazeEastNorth(),
                DungeonPieceRegistry.mazeSouthEast(),
                DungeonPieceRegistry.sculkSouth(),
                DungeonPieceRegistry.sculkWest(),
                DungeonPieceRegistry.sculkNorth(),
                DungeonPieceRegistry.sculkEast()
        );
        return safeRooms.get(random.m_188503_(safeRooms.size()));
    }

    /**
     * Like pickDungeonDimensionTilePiece but hashed from the salt alone and over 64 values: marker
     * 0 puts a boss room first and 1 a treasure room, followed in every case by all normal rooms
     * shuffled.
     */
    private static List<DungeonPiece> dungeonDimensionExpansionPieces(RandomSource random, long seedSalt) {
        List<DungeonPiece> pieces = new ArrayList<>();
        long hash = seedSalt;
        hash ^= hash >>> 33;
        hash *= -49064778989728563L;
        hash ^= hash >>> 33;
        int marker = (int) Math.floorMod(hash, 64L);
        if (marker == 0) pieces.add(random.m_188499_() ? DungeonPieceRegistry.bossRoom1South() : DungeonPieceRegistry.bossRoom2North());
        else if (marker == 1) pieces.add(random.m_188499_() ? DungeonPieceRegistry.treasureRoomBlackNswe() : DungeonPieceRegistry.treasureRoomWhiteNswe());
        List<DungeonPiece> normal = new ArrayList<>(DungeonPieceRegistry.normalRooms());
        shuffle(normal, random);
        pieces.addAll(normal);
        return pieces;
    }

    /**
     * Two pieces count as the same structure when their structure ids are equal.
     */
    private static boolean isSameDungeonStructure(DungeonPiece first, DungeonPiece second) {
        return first.structureId().equals(second.structureId());
    }

    /**
     * Outside the dungeon dimension this always returns false. Inside it, any loaded non-air block
     * in the piece box counts, and for steppes also in the box of the same size
     * STEPPES_UPPER_OFFSET_Y blocks higher, where the upper template goes.
     */
    private static boolean wouldOverwriteDungeonDimensionBlocks(ServerLevel level, DungeonPlacedPiece placement) {
        if (!ModDimensions.isDungeon(level)) return false;
        if (boxContainsLoadedBlocks(level, placement.min(), placement.max())) return true;
        if (isSteppes(placement.piece())) {
            BlockPos upperMin = placement.origin().m_7918_(0, STEPPES_UPPER_OFFSET_Y, 0);
            BlockPos upperMax = upperMin.m_7918_(placement.piece().sizeX() - 1, placement.piece().sizeY() - 1, placement.piece().sizeZ() - 1);
            return boxContainsLoadedBlocks(level, upperMin, upperMax);
        }
        return false;
    }

    /**
     * Positions that fail level.m_46749_ are skipped, so unloaded parts of the box count as empty;
     * the first loaded state failing m_60795_ ends the scan with true.
     */
    private static boolean boxContainsLoadedBlocks(ServerLevel level, BlockPos min, BlockPos max) {
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            if (!level.m_46749_(pos)) continue;
            if (!level.m_8055_(pos).m_60795_()) return true;
        }
        return false;
    }

    /**
     * Returns a new mutable set of every connector id of the piece.
     */
    private static Set<String> allConnectorIds(DungeonPiece piece) {
        Set<String> ids = new HashSet<>();
        for (DungeonConnector connector : piece.connectors()) ids.add(connector.id());
        return ids;
    }

    /**
     * floorDiv rounds toward negative infinity, so X 75 snaps to 38 and X -1 snaps to -38; Y is
     * kept as given.
     */
    private static BlockPos dungeonDimensionCellOrigin(BlockPos feetPos) {
        int tileSize = 38;
        int cellX = Math.floorDiv(feetPos.m_123341_(), tileSize) * tileSize;
        int cellZ = Math.floorDiv(feetPos.m_123343_(), tileSize) * tileSize;
        return new BlockPos(cellX, feetPos.m_123342_(), cellZ);
    }

    /**
     * Centres the piece in its 38-block cell; for example sizeX 24 gives an X offset of 7, and
     * pieces 38 or wider get 0. Y is shifted so the piece's local floor sits at the feet Y.
     */
    private static BlockPos centeredDungeonDimensionOrigin(DungeonPiece piece, BlockPos feetPos) {
        BlockPos cell = dungeonDimensionCellOrigin(feetPos);
        int offsetX = Math.max(0, (38 - piece.sizeX()) / 2);
        int offsetZ = Math.max(0, (38 - piece.sizeZ()) / 2);
        return new BlockPos(cell.m_123341_() + offsetX, feetPos.m_123342_() - piece.localFloorY(), cell.m_123343_() + offsetZ);
    }

    private static boolean generateAtFeet(ServerLevel level, BlockPos feetPos, int dungeonZone, boolean enforceUndergroundSafety) {
        // Game time and nanoTime are mixed into the seed so repeated calls at the same spot get different layouts.
        RandomSource random = RandomSource.m_216335_(seedFor(level, feetPos, 0x600dd06eL ^ level.m_46467_() ^ System.nanoTime()));
        return generateAtFeet(level, feetPos, dungeonZone, enforceUndergroundSafety, random);
    }

    private static boolean generateAtFeet(ServerLevel level, BlockPos feetPos, int dungeonZone, boolean enforceUndergroundSafety, RandomSource random) {
        return generateAtFeet(level, feetPos, dungeonZone, enforceUndergroundSafety, random, false);
    }

    private static boolean generateAtFeet(ServerLevel level, BlockPos feetPos, int dungeonZone, boolean enforceUndergroundSafety, RandomSource random, boolean dungeonDimensionMode) {
        // Every piece must stay above the world's minimum build height.
        int minAllowedY = level.m_141937_() + 1;
        // An empty plan means no valid chain was found in any attempt.
        List<DungeonPlacedPiece> plan = buildRandomPlan(feetPos, random, minAllowedY, dungeonDimensionMode);
        if (plan.isEmpty()) {
            IMode.LOGGER.warn("Could not build a valid procedural dungeon plan at {}", feetPos);
            return false;
        }

        // Both validations only log warnings; generation goes on whatever they find.
        validateNoOverlappingPieceVolumes(plan);
        validateActiveConnectorPairing(plan);
        // The safety check runs before any block is changed, so a rejected dungeon leaves the
        // world untouched.
        if (enforceUndergroundSafety && !isPlanSafelyUnderground(level, plan)) {
            IMode.LOGGER.warn("Rejected natural iMode dungeon at {} because the room chain would reach the surface or water.", feetPos);
            return false;
        }
        // The whole pocket is carved before any template is placed, so one piece's carving cannot
        // erase another piece's blocks.
        clearDungeonVolume(level, plan);

        List<DungeonPlacedPiece> placedPieces = new ArrayList<>();
        for (DungeonPlacedPiece placement : plan) {
            if (placeDungeonPiece(level, placement, random)) {
                placedPieces.add(placement);
            }
        }

        for (int i = 0; i < placedPieces.size(); i++) {
            DungeonWoolMarkerProcessor.process(level, placedPieces.get(i), random, i, dungeonZone);
        }
        // registerDungeonArea reads the first element, so it needs at least one placed piece.
        if (!placedPieces.isEmpty()) {
            registerDungeonArea(level, placedPieces);
        }

        return !placedPieces.isEmpty();
    }

    /**
     * Looks the template up by structure id and places it at the piece origin with
     * BlockIgnoreProcessor.f_74048_ added to the settings. A missing template logs a warning and
     * returns false.
     */
    private static boolean placeDungeonPiece(ServerLevel level, DungeonPlacedPiece placement, RandomSource random) {
        StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74383_(BlockIgnoreProcessor.f_74048_);
        Optional<StructureTemplate> lower = level.m_215082_().m_230407_(placement.piece().structureId());
        if (lower.isEmpty()) {
            IMode.LOGGER.warn("Missing dungeon template {}", placement.piece().structureId());
            return false;
        }

        // Steppes need both templates: both lookups happen before placing anything, then the upper
        // half goes STEPPES_UPPER_OFFSET_Y above the lower. The result is true only when both
        // placements succeed, but a lower half already placed stays in the world if the upper one
        // fails.
        if (isSteppes(placement.piece())) {
            Optional<StructureTemplate> upper = level.m_215082_().m_230407_(DungeonPieceRegistry.steppesUpperStructureId());
            if (upper.isEmpty()) {
                IMode.LOGGER.warn("Missing dungeon template {}", DungeonPieceRegistry.steppesUpperStructureId());
                return false;
            }
            boolean lowerPlaced = lower.get().m_230328_(level, placement.origin(), placement.origin(), settings, random, FLAGS);
            BlockPos upperOrigin = placement.origin().m_7918_(0, STEPPES_UPPER_OFFSET_Y, 0);
            boolean upperPlaced = upper.get().m_230328_(level, upperOrigin, upperOrigin, settings, random, FLAGS);
            return lowerPlaced && upperPlaced;
        }

        return lower.get().m_230328_(level, placement.origin(), placement.origin(), settings, random, FLAGS);
    }

    // -------------------------------------------------------------------------
    // Randomized plan generation
    // -------------------------------------------------------------------------

    private static List<DungeonPlacedPiece> buildRandomPlan(BlockPos feetPos, RandomSource random, int minAllowedY) {
        // Uses the ordinary 4 to 8 room counts.
        return buildRandomPlan(feetPos, random, minAllowedY, false);
    }

    /**
     * Places the entrance cell 20 blocks back on X and Z from the feet and the origin inside it by
     * the margins. For feet (100, 64, 200) and a local floor of 3, the cell is (80, 64, 180) and
     * the origin (82, 61, 181). Each attempt then tries every room count until one builds.
     */
    private static List<DungeonPlacedPiece> buildRandomPlan(BlockPos feetPos, RandomSource random, int minAllowedY, boolean dungeonDimensionMode) {
        DungeonPiece entrance = DungeonPieceRegistry.entrance();
        DungeonConnector entranceOut = entrance.connector("east_down_start").orElse(null);
        if (entranceOut == null) return List.of();

        BlockPos entranceCell = new BlockPos(feetPos.m_123341_() - 20,
                feetPos.m_123342_(),
                feetPos.m_123343_() - 20);
        BlockPos entranceOrigin = new BlockPos(entranceCell.m_123341_() + CELL_MARGIN_X,
                feetPos.m_123342_() - entrance.localFloorY(),
                entranceCell.m_123343_() + CELL_MARGIN_Z);
        // An entrance below the minimum build Y can never be valid, so no attempt is made.
        if (entranceOrigin.m_123342_() < minAllowedY) return List.of();

        for (int attempt = 0; attempt < RANDOM_PLAN_ATTEMPTS; attempt++) {
            // Always false here, so no chain is forced to contain a room1 piece.
            boolean requireRoom1 = false;
            DungeonPiece targetBoss = pickWeightedBossRoom(random);
            List<Integer> roomCounts = randomRoomCounts(random, dungeonDimensionMode);

            for (int targetRealRooms : roomCounts) {
                Optional<List<DungeonPlacedPiece>> exact = buildPlanWithRoomCount(entrance, entranceOrigin, entranceCell, entranceOut,
                        targetRealRooms, targetBoss, random, requireRoom1, minAllowedY);
                if (exact.isPresent()) return exact.get();
            }
        }

        IMode.LOGGER.warn("Procedural dungeon random planner failed all attempts at {}. Need a legal chain of BELOW exits, ABOVE entrances, and flat maze turns; inspect connector metadata and available room exits.", feetPos);
        return List.of();
    }

    /**
     * Fixed fallback routes, tried in random order; returns the first one that forms a valid plan.
     */
    private static List<DungeonPlacedPiece> buildRandomizedSafetyPlan(BlockPos feetPos, RandomSource random) {
        // Each step names a piece, the connector the chain enters through and the one it leaves
        // by; a null exit marks the final boss room.
        DungeonRoomStep[][] routes = new DungeonRoomStep[][]{
                new DungeonRoomStep[]{
                        new DungeonRoomStep(DungeonPieceRegistry.mazeWestSouth(), "west_in", "south_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.room2Nswe(), "above_north", "below_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.mazeEastNorth(), "east_in", "north_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.room3Nswe(), "above_south", "below_north"),
                        new DungeonRoomStep(DungeonPieceRegistry.bossRoom1South(), "south_in", null)
                },
                new DungeonRoomStep[]{
                        new DungeonRoomStep(DungeonPieceRegistry.mazeNorthWest(), "west_out", "north_in"),
                        new DungeonRoomStep(DungeonPieceRegistry.room2Nswe(), "above_south", "below_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.mazeNorthEast(), "east_out", "north_in"),
                        new DungeonRoomStep(DungeonPieceRegistry.bossRoom1South(), "south_in", null)
                },
                new DungeonRoomStep[]{
                        new DungeonRoomStep(DungeonPieceRegistry.mazeWestSouth(), "west_in", "south_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.room2Nswe(), "above_north", "below_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.mazeNorthEast(), "east_out", "north_in"),
                        new DungeonRoomStep(DungeonPieceRegistry.bossRoom1South(), "south_in", null)
                },
                new DungeonRoomStep[]{
                        new DungeonRoomStep(DungeonPieceRegistry.room1West(), "above_in", "below_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.room2Nswe(), "above_east", "below_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.mazeEastNorth(), "east_in", "north_out"),
                        new DungeonRoomStep(DungeonPieceRegistry.bossRoom1South(), "south_in", null)
                }
        };
        // In-place shuffle so the routes are tried in random order.
        for (int i = routes.length - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            DungeonRoomStep[] tmp = routes[i];
            routes[i] = routes[j];
            routes[j] = tmp;
        }
        for (DungeonRoomStep[] route : routes) {
            List<DungeonPlacedPiece> plan = buildRoute(feetPos, route);
            // A route is accepted only if it both builds and passes isValidPlan.
            if (!plan.isEmpty() && isValidPlan(plan)) return List.copyOf(plan);
        }
        return List.of();
    }

    /**
     * Lays a fixed route out from the same entrance position as buildRandomPlan, giving up with an
     * empty list at the first step that breaks a rule.
     */
    private static List<DungeonPlacedPiece> buildRoute(BlockPos feetPos, DungeonRoomStep[] route) {
        DungeonPiece entrance = DungeonPieceRegistry.entrance();
        DungeonConnector entranceOut = entrance.connector("east_down_start").orElse(null);
        if (entranceOut == null) return List.of();
        BlockPos entranceCell = new BlockPos(feetPos.m_123341_() - 20,
                feetPos.m_123342_(),
                feetPos.m_123343_() - 20);
        BlockPos entranceOrigin = new BlockPos(entranceCell.m_123341_() + CELL_MARGIN_X,
                feetPos.m_123342_() - entrance.localFloorY(),
                entranceCell.m_123343_() + CELL_MARGIN_Z);

        List<DungeonPlacedPiece> plan = new ArrayList<>();
        plan.add(new DungeonPlacedPiece(entrance, entranceOrigin, entranceCell, Set.of(entranceOut.id())));
        DungeonPlacedPiece previous = plan.get(0);
        DungeonConnector previousOut = entranceOut;

        for (DungeonRoomStep step : route) {
            DungeonConnector in = step.piece().connector(step.inConnectorId()).orElse(null);
            // The step's entry must exist and face the opposite way to the previous exit.
            if (in == null || in.side() != previousOut.side().m_122424_()) return List.of();
            // Each link must leave the previous piece through a connector below its main floor.
            if (!isBelowConnector(previous.piece(), previousOut)) return List.of();
            // Rooms in the middle of a route must be entered above their main floor; only the
            // final step is exempt.
            if (step.outConnectorId() != null && !isAboveConnector(step.piece(), in)) return List.of();
            // A step without an exit must be a boss room.
            if (step.outConnectorId() == null && !isBossRoom(step.piece())) return List.of();

            BlockPos origin = faceKissingOrigin(step.piece(), in, previous.piece(), previousOut, previous.origin());
            BlockPos cell = adjacentCell(previous.cellOrigin(), previousOut.side(), origin.m_123342_() + step.piece().localFloorY());
            // The boss room keeps only its entry active; other rooms keep entry and exit.
            Set<String> active = step.outConnectorId() == null ? Set.of(step.inConnectorId()) : Set.of(step.inConnectorId(), step.outConnectorId());
            DungeonPlacedPiece placed = new DungeonPlacedPiece(step.piece(), origin, cell, active);
            // This overload applies no minimum Y, so only overlap and exact contact are checked.
            if (!isPlacementValid(plan, placed) || !connectorsKiss(previous, previousOut, placed, in)) return List.of();
            plan.add(placed);
            // Steps after the boss room are ignored.
            if (step.outConnectorId() == null) break;
            previous = placed;
            previousOut = step.piece().connector(step.outConnectorId()).orElse(null);
            if (previousOut == null || !isBelowConnector(step.piece(), previousOut)) return List.of();
        }
        return List.copyOf(plan);
    }

    /**
     * targetRealRooms counts the boss but not the entrance, so 5 means four normal rooms and a
     * boss, a six-piece plan that isValidPlan counts as five rooms.
     */
    private static Optional<List<DungeonPlacedPiece>> buildPlanWithRoomCount(DungeonPiece entrance,
                                                                              BlockPos entranceOrigin,
                                                                              BlockPos entranceCell,
                                                                              DungeonConnector entranceOut,
                                                                              int targetRealRooms,
                                                                              DungeonPiece targetBoss,
                                                                              RandomSource random,
                                                                              boolean requireRoom1,
                                                                              int minAllowedY) {
        int normalRoomCount = targetRealRooms - 1;
        List<DungeonPlacedPiece> plan = new ArrayList<>();
        plan.add(new DungeonPlacedPiece(entrance, entranceOrigin, entranceCell, Set.of(entranceOut.id())));
        if (extendRandomPlan(plan, plan.get(0), entranceOut, 0, normalRoomCount, targetBoss, false, requireRoom1, 0, random, minAllowedY)) {
            // Dead ends are appended only after the main chain has passed isValidPlan, so they
            // come after the boss in the list.
            addRandomDeadEndBranches(plan, random, minAllowedY);
            return Optional.of(List.copyOf(plan));
        }
        return Optional.empty();
    }

    /**
     * Depth-first search with backtracking. plan is shared and changed in place: each level
     * appends one piece, recurses, and removes it again on failure, so the caller's list is
     * unchanged whenever false is returned.
     */
    private static boolean extendRandomPlan(List<DungeonPlacedPiece> plan,
                                            DungeonPlacedPiece previous,
                                            DungeonConnector previousOut,
                                            int stepIndex,
                                            int normalRoomCount,
                                            DungeonPiece targetBoss,
                                            boolean usedRoom1,
                                            boolean requireRoom1,
                                            int parkourCount,
                                            RandomSource random,
                                            int minAllowedY) {
        // Once all normal rooms are placed, only the boss room is left, and the completed chain
        // must pass isValidPlan.
        if (stepIndex >= normalRoomCount) {
            if (requireRoom1 && !usedRoom1) return false;
            Optional<DungeonPlacedPiece> boss = placeBossRoom(plan, previous, previousOut, targetBoss, random, minAllowedY);
            if (boss.isEmpty()) return false;
            plan.add(boss.get());
            if (isValidPlan(plan)) return true;
            // Undoing the boss lets the caller try its next option on a clean plan.
            plan.remove(plan.size() - 1);
            return false;
        }

        // The last normal room must leave on a side that one of targetBoss's connectors faces, or
        // the boss could never attach.
        boolean mustEndWithBossCompatibleOut = stepIndex == normalRoomCount - 1;
        // Only true when requireRoom1 is set and no room1 has been used yet; collectStepOptions
        // then forces a room1 into the last slot.
        boolean needsRoom1 = requireRoom1 && !usedRoom1;
        int remainingNormalSlots = normalRoomCount - stepIndex;
        List<StepOption> options = collectStepOptions(previous, previousOut, mustEndWithBossCompatibleOut, targetBoss, needsRoom1, remainingNormalSlots, parkourCount, random);
        int tries = 0;
        for (StepOption option : options) {
            // Counts rejected options too, so at most STEP_PICK_ATTEMPTS options are looked at per
            // level.
            if (++tries > STEP_PICK_ATTEMPTS) break;
            DungeonPlacedPiece placed = placeStep(option.piece(), option.inConnector(), option.outConnector(), previous, previousOut);
            if (!isPlacementValid(plan, placed, minAllowedY) || !connectorsKiss(previous, previousOut, placed, option.inConnector())) continue;
            plan.add(placed);
            // Parkour use is counted down the recursion, so PARKOUR_MAX_PER_DUNGEON holds for the
            // whole chain.
            if (extendRandomPlan(plan, placed, option.outConnector(), stepIndex + 1, normalRoomCount, targetBoss,
                    usedRoom1 || isRoom1(option.piece()), requireRoom1,
                    parkourCount + (isParkour(option.piece()) ? 1 : 0), random, minAllowedY)) {
                return true;
            }
            plan.remove(plan.size() - 1);
        }
        return false;
    }

    /**
     * Aims for 1 plus random.m_188503_(MAX_EXTRA_DEAD_ENDS) branches and places at most one per
     * attempt, recollecting sources each time because the plan and its active connectors change.
     */
    private static void addRandomDeadEndBranches(List<DungeonPlacedPiece> plan, RandomSource random, int minAllowedY) {
        int targetDeadEnds = 1 + random.m_188503_(MAX_EXTRA_DEAD_ENDS);
        int placedDeadEnds = 0;
        for (int attempt = 0; attempt < DEAD_END_BRANCH_ATTEMPTS && placedDeadEnds < targetDeadEnds; attempt++) {
            List<BranchSource> sources = collectDeadEndSources(plan);
            // With no free exits left there is nothing to branch from.
            if (sources.isEmpty()) return;
            shuffle(sources, random);
            boolean placedThisAttempt = false;
            for (BranchSource source : sources) {
                DungeonPlacedPiece sourcePiece = plan.get(source.pieceIndex());
                List<StepOption> options = collectDeadEndOptions(sourcePiece, source.connector(), random);
                for (StepOption option : options) {
                    DungeonPlacedPiece branch = placeDeadEnd(option.piece(), option.inConnector(), sourcePiece, source.connector());
                    if (!isPlacementValid(plan, branch, minAllowedY) || !connectorsKiss(sourcePiece, source.connector(), branch, option.inConnector())) continue;
                    // Marks the source exit as used so later attempts and the validators see it as
                    // active.
                    activateConnector(plan, source.pieceIndex(), source.connector().id());
                    plan.add(branch);
                    placedDeadEnds++;
                    placedThisAttempt = true;
                    break;
                }
                if (placedThisAttempt || placedDeadEnds >= targetDeadEnds) break;
            }
            // Every option of every source was tried, so a second try would find nothing new and
            // the loop stops.
            if (!placedThisAttempt) return;
        }
    }

    /**
     * Collects every inactive, usable exit of pieces that may branch; boss, parkour, puzzle and
     * steppes pieces never grow dead ends. Each source keeps its plan index so it can be activated
     * later.
     */
    private static List<BranchSource> collectDeadEndSources(List<DungeonPlacedPiece> plan) {
        List<BranchSource> sources = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            DungeonPlacedPiece placement = plan.get(i);
            if (isBossRoom(placement.piece()) || isParkour(placement.piece()) || isPuzzleRoom(placement.piece()) || isSteppes(placement.piece())) continue;
            for (DungeonConnector connector : placement.piece().connectors()) {
                if (placement.isConnectorActive(connector) || !isUsableExit(placement.piece(), connector)) continue;
                sources.add(new BranchSource(i, connector));
            }
        }
        return sources;
    }

    /**
     * Dead ends use only plain normal rooms and need just an entry, so the exit is null. Options
     * are grouped per piece, the groups shuffled, then taken round-robin: with piece A holding A1,
     * A2, A3 and piece B holding B1, the list becomes A1, B1, A2, A3 when A's group comes first.
     */
    private static List<StepOption> collectDeadEndOptions(DungeonPlacedPiece source, DungeonConnector sourceConnector, RandomSource random) {
        List<List<StepOption>> perPieceBuckets = new ArrayList<>();
        for (DungeonPiece piece : DungeonPieceRegistry.normalRooms()) {
            if (isParkour(piece) || isSculkRoom(piece) || isTreasureRoom(piece) || isPuzzleRoom(piece) || isSteppes(piece)) continue;
            List<StepOption> pieceOptions = new ArrayList<>();
            for (DungeonConnector in : piece.connectors()) {
                if (in.side() != sourceConnector.side().m_122424_()) continue;
                if (!canEnterFrom(source.piece(), sourceConnector, piece, in)) continue;
                pieceOptions.add(new StepOption(piece, in, null));
            }
            if (!pieceOptions.isEmpty()) {
                shuffle(pieceOptions, random);
                perPieceBuckets.add(pieceOptions);
            }
        }
        shuffle(perPieceBuckets, random);
        List<StepOption> options = new ArrayList<>();
        boolean added;
        do {
            added = false;
            for (List<StepOption> bucket : perPieceBuckets) {
                if (bucket.isEmpty()) continue;
                options.add(bucket.remove(0));
                added = true;
            }
        } while (added);
        return options;
    }

    /**
     * Places the branch face to face with the source exit and activates only its entry.
     */
    private static DungeonPlacedPiece placeDeadEnd(DungeonPiece piece,
                                                   DungeonConnector inConnector,
                                                   DungeonPlacedPiece source,
                                                   DungeonConnector sourceConnector) {
        BlockPos origin = faceKissingOrigin(piece, inConnector, source.piece(), sourceConnector, source.origin());
        BlockPos cell = adjacentCell(source.cellOrigin(), sourceConnector.side(), origin.m_123342_() + piece.localFloorY());
        return new DungeonPlacedPiece(piece, origin, cell, Set.of(inConnector.id()));
    }

    /**
     * Replaces the record at index with a copy whose active set also holds connectorId, keeping
     * the list position so stored indices stay valid.
     */
    private static void activateConnector(List<DungeonPlacedPiece> plan, int index, String connectorId) {
        DungeonPlacedPiece old = plan.get(index);
        Set<String> active = new HashSet<>(old.activeConnectorIds());
        active.add(connectorId);
        plan.set(index, new DungeonPlacedPiece(old.piece(), old.origin(), old.cellOrigin(), active));
    }

    /**
     * Fixes bossRoom1South as the boss and passes 999 slots and no parkour count, then returns the
     * first option that fits with its exit connector. No minimum Y is checked.
     */
    private static Optional<StepPlacement> pickRandomNormalStep(List<DungeonPlacedPiece> plan,
                                                                DungeonPlacedPiece previous,
                                                                DungeonConnector previousOut,
                                                                RandomSource random,
                                                                boolean mustEndWithBossCompatibleOut) {
        List<StepOption> options = collectStepOptions(previous, previousOut, mustEndWithBossCompatibleOut, DungeonPieceRegistry.bossRoom1South(), false, 999, 0, random);
        return tryStepOptions(plan, previous, previousOut, options);
    }

    /**
     * Builds the ordered candidate list for one step: each normal room, entered on the side facing
     * previousOut and left by a different usable exit, subject to the boss, parkour and rarity
     * rules. Candidates are interleaved round-robin across shuffled per-piece groups.
     */
    private static List<StepOption> collectStepOptions(DungeonPlacedPiece previous,
                                                       DungeonConnector previousOut,
                                                       boolean mustEndWithBossCompatibleOut,
                                                       DungeonPiece targetBoss,
                                                       boolean needsRoom1,
                                                       int remainingNormalSlots,
                                                       int parkourCount,
                                                       RandomSource random) {
        // If the previous connector cannot be left through, no step can follow it.
        if (!isUsableExit(previous.piece(), previousOut)) return List.of();
        List<List<StepOption>> perPieceBuckets = new ArrayList<>();
        for (DungeonPiece piece : DungeonPieceRegistry.normalRooms()) {
            // With room1 still required and only one slot left, every other piece is dropped.
            if (needsRoom1 && remainingNormalSlots <= 1 && !isRoom1(piece)) continue;
            List<StepOption> pieceOptions = new ArrayList<>();
            for (DungeonConnector in : piece.connectors()) {
                if (in.side() != previousOut.side().m_122424_()) continue;
                if (!canEnterFrom(previous.piece(), previousOut, piece, in)) continue;
                for (DungeonConnector out : piece.connectors()) {
                    if (out.id().equals(in.id()) || !isUsableExit(piece, out)) continue;
                    // Only checked on the last normal room; see mustEndWithBossCompatibleOut in
                    // extendRandomPlan.
                    if (mustEndWithBossCompatibleOut && !canConnectToBoss(out.side(), targetBoss)) continue;
                    // A parkour room is allowed only while under the per-dungeon cap, and only
                    // when it climbs from entry to exit.
                    if (isParkour(piece) && (parkourCount >= PARKOUR_MAX_PER_DUNGEON || !isParkourGoingUp(piece, in, out))) continue;
                    // The rarity gates get this piece's count of options accepted so far, so
                    // whether an option passes also depends on how many earlier options of the
                    // same piece passed.
                    if (isSculkRoom(piece) && !shouldIncludeRareSculkOption(previous, previousOut, in, out, remainingNormalSlots, pieceOptions.size())) continue;
                    if (isTreasureRoom(piece) && !shouldIncludeVeryRareTreasureOption(previous, previousOut, in, out, remainingNormalSlots, pieceOptions.size())) continue;
                    if (isPuzzleRoom(piece) && !shouldIncludeRarePuzzleOption(previous, previousOut, in, out, remainingNormalSlots, pieceOptions.size())) continue;
                    pieceOptions.add(new StepOption(piece, in, out));
                }
            }
            if (!pieceOptions.isEmpty()) {
                shuffle(pieceOptions, random);
                perPieceBuckets.add(pieceOptions);
            }
        }
        shuffle(perPieceBuckets, random);
        List<StepOption> options = new ArrayList<>();
        boolean added;
        do {
            added = false;
            for (List<StepOption> bucket : perPieceBuckets) {
                if (bucket.isEmpty()) continue;
                options.add(bucket.remove(0));
                added = true;
            }
        } while (added);
        return options;
    }

    /**
     * Adds the same option weight times; zero or negative weights still add it once.
     */
    private static void addWeightedOption(List<StepOption> options, StepOption option, int weight) {
        int safeWeight = Math.max(1, weight);
        for (int i = 0; i < safeWeight; i++) options.add(option);
    }

    /**
     * Returns the first of at most STEP_PICK_ATTEMPTS options that fits without overlap and
     * touches previousOut exactly, paired with its exit for the next step.
     */
    private static Optional<StepPlacement> tryStepOptions(List<DungeonPlacedPiece> plan,
                                                          DungeonPlacedPiece previous,
                                                          DungeonConnector previousOut,
                                                          List<StepOption> options) {
        int tries = 0;
        for (StepOption option : options) {
            if (++tries > STEP_PICK_ATTEMPTS) break;
            DungeonPlacedPiece placed = placeStep(option.piece(), option.inConnector(), option.outConnector(), previous, previousOut);
            if (isPlacementValid(plan, placed) && connectorsKiss(previous, previousOut, placed, option.inConnector())) {
                return Optional.of(new StepPlacement(placed, option.outConnector()));
            }
        }

        return Optional.empty();
    }

    /**
     * Both the entry and the exit become active connectors of the placed piece.
     */
    private static DungeonPlacedPiece placeStep(DungeonPiece piece,
                                                DungeonConnector inConnector,
                                                DungeonConnector outConnector,
                                                DungeonPlacedPiece previous,
                                                DungeonConnector previousOut) {
        BlockPos origin = faceKissingOrigin(piece, inConnector, previous.piece(), previousOut, previous.origin());
        BlockPos cell = adjacentCell(previous.cellOrigin(), previousOut.side(), origin.m_123342_() + piece.localFloorY());
        return new DungeonPlacedPiece(piece, origin, cell, Set.of(inConnector.id(), outConnector.id()));
    }

    /**
     * Tries targetBoss's connectors in shuffled order and returns the first placement whose entry
     * faces previousOut, clears minAllowedY, overlaps nothing and touches exactly; only that entry
     * is active.
     */
    private static Optional<DungeonPlacedPiece> placeBossRoom(List<DungeonPlacedPiece> plan,
                                                              DungeonPlacedPiece previous,
                                                              DungeonConnector previousOut,
                                                              DungeonPiece targetBoss,
                                                              RandomSource random,
                                                              int minAllowedY) {
        if (!isUsableExit(previous.piece(), previousOut)) return Optional.empty();
        List<DungeonPiece> bosses = List.of(targetBoss);
        for (DungeonPiece boss : bosses) {
            List<DungeonConnector> connectors = new ArrayList<>(boss.connectors());
            shuffle(connectors, random);
            for (DungeonConnector bossIn : connectors) {
                if (previousOut.side() != bossIn.side().m_122424_()) continue;
                BlockPos origin = faceKissingOrigin(boss, bossIn, previous.piece(), previousOut, previous.origin());
                BlockPos cell = adjacentCell(previous.cellOrigin(), previousOut.side(), origin.m_123342_() + boss.localFloorY());
                DungeonPlacedPiece placed = new DungeonPlacedPiece(boss, origin, cell, Set.of(bossIn.id()));
                if (isPlacementValid(plan, placed, minAllowedY) && connectorsKiss(previous, previousOut, placed, bossIn)) return Optional.of(placed);
            }
        }
        return Optional.empty();
    }

    /**
     * Counts consecutive links whose connectors are below the main floor on both sides, that is
     * flat turns instead of descents.
     */
    private static int countTurnOnlyConnections(List<DungeonPlacedPiece> plan) {
        int count = 0;
        for (int i = 0; i < plan.size() - 1; i++) {
            DungeonConnector[] pair = findSequentialBridgePair(plan.get(i), plan.get(i + 1));
            if (pair != null && isBelowConnector(plan.get(i).piece(), pair[0]) && isBelowConnector(plan.get(i + 1).piece(), pair[1])) count++;
        }
        return count;
    }

    /**
     * Same test as countTurnOnlyConnections, applied only to the final link.
     */
    private static boolean lastLinkWasTurnOnly(List<DungeonPlacedPiece> plan) {
        if (plan.size() < 2) return false;
        DungeonPlacedPiece first = plan.get(plan.size() - 2);
        DungeonPlacedPiece second = plan.get(plan.size() - 1);
        DungeonConnector[] pair = findSequentialBridgePair(first, second);
        return pair != null && isBelowConnector(first.piece(), pair[0]) && isBelowConnector(second.piece(), pair[1]);
    }

    private static boolean isAboveConnector(DungeonPiece piece, DungeonConnector connector) {
        return piece.isAboveMainFloor(connector);
    }

    private static boolean isBelowConnector(DungeonPiece piece, DungeonConnector connector) {
        return piece.isBelowMainFloor(connector);
    }

    /**
     * Decides whether candidateIn may follow previousOut. Puzzle rooms are checked first so the
     * steppes and parkour exemptions cannot bypass them: they need a below exit into west_in from
     * a piece that is neither a maze turn nor a lower-exit hub. Steppes and parkour links are
     * always allowed, a below exit may lead into an above entry, and a below-to-below flat turn is
     * allowed only into a maze-turn piece from a piece that is neither.
     */
    private static boolean canEnterFrom(DungeonPiece previousPiece,
                                        DungeonConnector previousOut,
                                        DungeonPiece candidatePiece,
                                        DungeonConnector candidateIn) {
        if (!isUsableExit(previousPiece, previousOut)) return false;
        if (isPuzzleRoom(candidatePiece)) {
            return isBelowConnector(previousPiece, previousOut)
                    && "west_in".equals(candidateIn.id())
                    && !isMazeTurn(previousPiece)
                    && !isLowerExitHub(previousPiece);
        }
        if (isSteppes(previousPiece) || isSteppes(candidatePiece)) return true;
        if (isParkour(previousPiece) || isParkour(candidatePiece)) return true;
        if (isBelowConnector(previousPiece, previousOut) && isAboveConnector(candidatePiece, candidateIn)) return true;
        return isBelowConnector(previousPiece, previousOut) && isMazeTurn(candidatePiece) && !isMazeTurn(previousPiece) && !isLowerExitHub(previousPiece) && isBelowConnector(candidatePiece, candidateIn);
    }

    /**
     * Sums 7 for each bossroom1_s connector facing outSide, 3 for bossroom2_n and 1 for any other
     * boss, with a floor of 1. For example one facing bossroom1_s connector and none elsewhere
     * gives 7, and no facing connector gives 1.
     */
    private static int bossWeightForOutSide(Direction outSide) {
        int weight = 0;
        for (DungeonPiece boss : DungeonPieceRegistry.bossRooms()) {
            for (DungeonConnector connector : boss.connectors()) {
                if (outSide != connector.side().m_122424_()) continue;
                String path = boss.structureId().m_135815_();
                if (path.endsWith("dg_bossroom1_s")) weight += 7;
                else if (path.endsWith("dg_bossroom2_n")) weight += 3;
                else weight += 1;
            }
        }
        return Math.max(1, weight);
    }

    /**
     * Chooses bossRoom1South when random.m_188503_(10) is below 7, the same 7-to-3 split as
     * weightedBossRooms.
     */
    private static DungeonPiece pickWeightedBossRoom(RandomSource random) {
        return random.m_188503_(10) < 7 ? DungeonPieceRegistry.bossRoom1South() : DungeonPieceRegistry.bossRoom2North();
    }

    /**
     * Ten entries, seven bossRoom1South and three bossRoom2North, shuffled so callers try them in
     * weighted random order.
     */
    private static List<DungeonPiece> weightedBossRooms(RandomSource random) {
        List<DungeonPiece> bosses = new ArrayList<>();
        for (int i = 0; i < 7; i++) bosses.add(DungeonPieceRegistry.bossRoom1South());
        for (int i = 0; i < 3; i++) bosses.add(DungeonPieceRegistry.bossRoom2North());
        shuffle(bosses, random);
        return bosses;
    }

    /**
     * True if some connector of boss faces back toward outSide, so the boss could be entered from
     * that exit.
     */
    private static boolean canConnectToBoss(Direction outSide, DungeonPiece boss) {
        for (DungeonConnector connector : boss.connectors()) {
            if (outSide == connector.side().m_122424_()) return true;
        }
        return false;
    }

    private static boolean canConnectToAnyBoss(Direction outSide) {
        for (DungeonPiece boss : DungeonPieceRegistry.bossRooms()) {
            for (DungeonConnector connector : boss.connectors()) {
                if (outSide == connector.side().m_122424_()) return true;
            }
        }
        return false;
    }

    /**
     * Gardens, treasure rooms and puzzle rooms count as maze turns too, so canEnterFrom treats
     * them all as flat-turn pieces.
     */
    private static boolean isMazeTurn(DungeonPiece piece) {
        String path = piece.structureId().m_135815_();
        return path.contains("dg_maze_") || path.contains("dg_garden_") || path.contains("dg_treasure_room_") || isPuzzleRoom(piece);
    }

    /**
     * A frontier must be a usable exit on a piece that is neither the entrance nor a boss room.
     */
    public static boolean isUsableDungeonDimensionFrontier(DungeonPiece piece, DungeonConnector connector) {
        if (piece.kind() == DungeonPiece.Kind.ENTRANCE || isBossRoom(piece)) return false;
        return isUsableExit(piece, connector);
    }

    /**
     * Bounds are normalised with min and max because a connector's min and max corners may be
     * given in either order. The connector is exterior when it reaches the piece face on its own
     * side; for example an EAST connector on a piece with sizeX 24 needs a max X of at least 23.
     */
    private static boolean isExteriorConnector(DungeonPiece piece, DungeonConnector connector) {
        int minX = Math.min(connector.min().m_123341_(), connector.max().m_123341_());
        int maxX = Math.max(connector.min().m_123341_(), connector.max().m_123341_());
        int minY = Math.min(connector.min().m_123342_(), connector.max().m_123342_());
        int maxY = Math.max(connector.min().m_123342_(), connector.max().m_123342_());
        int minZ = Math.min(connector.min().m_123343_(), connector.max().m_123343_());
        int maxZ = Math.max(connector.min().m_123343_(), connector.max().m_123343_());
        return switch (connector.side()) {
            case EAST -> maxX >= piece.sizeX() - 1;
            case WEST -> minX <= 0;
            case SOUTH -> maxZ >= piece.sizeZ() - 1;
            case NORTH -> minZ <= 0;
            case UP -> maxY >= piece.sizeY() - 1;
            case DOWN -> minY <= 0;
        };
    }

    /**
     * Each existing box is grown by 2 blocks in every direction before the overlap test, and
     * source is exempt because the new piece is meant to touch it. For example an existing max X
     * of 50 grows to 52, so a new piece starting at X 52 is rejected.
     */
    private static boolean isDungeonDimensionPlacementSafe(List<DungeonPlacedPiece> existingPieces, DungeonPlacedPiece source, DungeonPlacedPiece placed) {
        final int buffer = 2;
        for (DungeonPlacedPiece existing : existingPieces) {
            if (existing == source) continue;
            if (boxesOverlap(expandedMin(existing.min(), buffer), expandedMax(existing.max(), buffer), placed.min(), placed.max())) return false;
        }
        return true;
    }

    private static BlockPos expandedMin(BlockPos min, int amount) {
        return min.m_7918_(-amount, -amount, -amount);
    }

    private static BlockPos expandedMax(BlockPos max, int amount) {
        return max.m_7918_(amount, amount, amount);
    }

    /**
     * Only X and Z are checked, with strict bounds: for anchor X 0 and distance 64 the piece's min
     * X must exceed -64 and its max X must be below 64. Y is ignored.
     */
    private static boolean isWithinDungeonDimensionGenerationRange(DungeonPlacedPiece placed, BlockPos playerAnchor, int maxDistanceFromPlayer) {
        if (maxDistanceFromPlayer == Integer.MAX_VALUE) return true;
        int minX = playerAnchor.m_123341_() - maxDistanceFromPlayer;
        int maxX = playerAnchor.m_123341_() + maxDistanceFromPlayer;
        int minZ = playerAnchor.m_123343_() - maxDistanceFromPlayer;
        int maxZ = playerAnchor.m_123343_() + maxDistanceFromPlayer;
        return placed.min().m_123341_() > minX && placed.max().m_123341_() < maxX
                && placed.min().m_123343_() > minZ && placed.max().m_123343_() < maxZ;
    }

    private static boolean isUsableExit(DungeonPiece piece, DungeonConnector connector) {
        if (isPuzzleRoom(piece)) {
            // Puzzle rooms are entered through west_in only; it is never an exit.
            return !"west_in".equals(connector.id()) && isBelowConnector(piece, connector);
        }
        // Outside puzzle rooms an exit is any connector below the main floor, or any connector at
        // all of a parkour or steppes piece.
        return isBelowConnector(piece, connector) || isParkour(piece) || isSteppes(piece);
    }

    /**
     * Not random: the hash mixes the previous piece's path, previousOut, in, out and the option
     * index with the multiply-by-31 scheme of String.hashCode, so the same arrangement always
     * gives the same verdict. Rejecting at one slot or fewer keeps sculk out of the final normal
     * room.
     */
    private static boolean shouldIncludeRareSculkOption(DungeonPlacedPiece previous,
                                                        DungeonConnector previousOut,
                                                        DungeonConnector in,
                                                        DungeonConnector out,
                                                        int remainingNormalSlots,
                                                        int optionIndex) {
        if (remainingNormalSlots <= 1) return false;
        long hash = 17L;
        hash = hash * 31L + previous.piece().structureId().m_135815_().hashCode();
        hash = hash * 31L + previousOut.id().hashCode();
        hash = hash * 31L + in.id().hashCode();
        hash = hash * 31L + out.id().hashCode();
        hash = hash * 31L + optionIndex;
        return Math.floorMod(hash, SCULK_RARITY_DIVISOR) == 0;
    }

    private static boolean shouldIncludeVeryRareTreasureOption(DungeonPlacedPiece previous,
                                                               DungeonConnector previousOut,
                                                               DungeonConnector in,
                                                               DungeonConnector out,
                                                               int remainingNormalSlots,
                                                               int optionIndex) {
        // Treasure rooms are rarer than sculk rooms.
        if (remainingNormalSlots <= 1) return false;
        // Same scheme as the sculk gate with a different starting value and the larger
        // TREASURE_RARITY_DIVISOR.
        long hash = 29L;
        hash = hash * 31L + previous.piece().structureId().m_135815_().hashCode();
        hash = hash * 31L + previousOut.id().hashCode();
        hash = hash * 31L + in.id().hashCode();
        hash = hash * 31L + out.id().hashCode();
        hash = hash * 31L + optionIndex;
        return Math.floorMod(hash, TREASURE_RARITY_DIVISOR) == 0;
    }

    private static boolean shouldIncludeRarePuzzleOption(DungeonPlacedPiece previous,
                                                         DungeonConnector previousOut,
                                                         DungeonConnector in,
                                                         DungeonConnector out,
                                                         int remainingNormalSlots,
                                                         int optionIndex) {
        // Same deterministic scheme as the sculk gate with its own starting value; with one slot
        // or fewer left, puzzle rooms are never offered.
        if (remainingNormalSlots <= 1) return false;
        long hash = 43L;
        hash = hash * 31L + previous.piece().structureId().m_135815_().hashCode();
        hash = hash * 31L + previousOut.id().hashCode();
        hash = hash * 31L + in.id().hashCode();
        hash = hash * 31L + out.id().hashCode();
        hash = hash * 31L + optionIndex;
        return Math.floorMod(hash, PUZZLE_RARITY_DIVISOR) == 0;
    }

    private static boolean isParkour(DungeonPiece piece) {
        return piece.structureId().m_135815_().contains("dg_parkour_");
    }


    private static boolean isSteppes(DungeonPiece piece) {
        String path = piece.structureId().m_135815_();
        return path.contains("dg_lowersteppes") || path.contains("dg_uppersteppes");
    }

    private static boolean isParkourGoingUp(DungeonPiece piece, DungeonConnector in, DungeonConnector out) {
        if (!isParkour(piece)) return false;
        // Compares the Y of the two connector centres; an exit exactly two blocks higher does not
        // count.
        return out.center().m_123342_() > in.center().m_123342_() + 2; // exit must sit more than two blocks above the entrance
    }

    private static boolean isRoom3(DungeonPiece piece) {
        return piece.structureId().m_135815_().endsWith("dg_room3_nswe");
    }

    private static boolean isSculkRoom(DungeonPiece piece) {
        return piece.structureId().m_135815_().contains("dg_sculk_");
    }


    private static boolean isTreasureRoom(DungeonPiece piece) {
        return piece.structureId().m_135815_().contains("dg_treasure_room_");
    }

    private static boolean isPuzzleRoom(DungeonPiece piece) {
        return piece.structureId().m_135815_().contains("dg_puzzle1_");
    }

    /**
     * Room3 and sculk pieces cannot start a below-to-below flat turn, and cannot lead into a
     * puzzle room.
     */
    private static boolean isLowerExitHub(DungeonPiece piece) {
        return isRoom3(piece) || isSculkRoom(piece);
    }

    private static boolean isRoom1(DungeonPiece piece) {
        String path = piece.structureId().m_135815_();
        return path.contains("dg_room1_") || path.endsWith("dg_room1_ww");
    }

    /**
     * A plan is valid when it holds 4 to 20 rooms not counting the entrance, no two piece boxes
     * overlap, and each consecutive pair is joined by its closest opposite active connectors,
     * which must touch exactly and follow the exit and entry rules.
     */
    private static boolean isValidPlan(List<DungeonPlacedPiece> plan) {
        int realRooms = Math.max(0, plan.size() - 1);
        int maxAllowedRooms = Math.max(MAX_REAL_ROOM_COUNT, MAX_DUNGEON_DIMENSION_ROOM_COUNT);
        if (realRooms < MIN_REAL_ROOM_COUNT || realRooms > maxAllowedRooms) return false;

        for (int i = 0; i < plan.size(); i++) {
            DungeonPlacedPiece current = plan.get(i);
            for (int j = 0; j < i; j++) {
                DungeonPlacedPiece other = plan.get(j);
                if (boxesOverlap(current.min(), current.max(), other.min(), other.max())) return false;
            }
        }
        for (int i = 0; i < plan.size() - 1; i++) {
            DungeonConnector[] pair = findSequentialBridgePair(plan.get(i), plan.get(i + 1));
            if (pair == null || !connectorsKiss(plan.get(i), pair[0], plan.get(i + 1), pair[1])) return false;
            if (!isAllowedSequentialConnectorPair(i, plan, pair[0], pair[1])) return false;
        }
        // The chain must end in a boss room.
        return isBossRoom(plan.get(plan.size() - 1).piece());
    }

    /**
     * A boss room may only be the last piece; any other second piece must be enterable from the
     * first piece's connector.
     */
    private static boolean isAllowedSequentialConnectorPair(int index, List<DungeonPlacedPiece> plan, DungeonConnector firstConnector, DungeonConnector secondConnector) {
        DungeonPlacedPiece first = plan.get(index);
        DungeonPlacedPiece second = plan.get(index + 1);
        if (!isUsableExit(first.piece(), firstConnector)) return false;
        if (isBossRoom(second.piece())) return index == plan.size() - 2;
        return canEnterFrom(first.piece(), firstConnector, second.piece(), secondConnector);
    }

    private static boolean isBossRoom(DungeonPiece piece) {
        String path = piece.structureId().m_135815_();
        return path.contains("dg_bossroom");
    }



    /**
     * Integer.MIN_VALUE turns the minimum-Y check off, leaving only the overlap test.
     */
    private static boolean isPlacementValid(List<DungeonPlacedPiece> plan, DungeonPlacedPiece placed) {
        return isPlacementValid(plan, placed, Integer.MIN_VALUE);
    }

    /**
     * Boxes are inclusive, so pieces sharing even one block column overlap, while face-adjacent
     * pieces (one ending at X 10, the next starting at X 11) do not.
     */
    private static boolean isPlacementValid(List<DungeonPlacedPiece> plan, DungeonPlacedPiece placed, int minAllowedY) {
        if (placed.min().m_123342_() < minAllowedY) return false;
        for (DungeonPlacedPiece existing : plan) {
            if (boxesOverlap(existing.min(), existing.max(), placed.min(), placed.max())) return false;
        }
        return true;
    }

    /**
     * Two pieces stack when their Y ranges are disjoint and they share a cell on X and Z, or their
     * footprints overlap by at least 90% of the smaller one. Two 20 by 20 footprints offset by one
     * block on X overlap 380 blocks, at least 360, so they count.
     */
    private static boolean isDirectlyAboveOrBelow(DungeonPlacedPiece a, DungeonPlacedPiece b) {
        boolean verticallySeparated = a.max().m_123342_() < b.min().m_123342_() || b.max().m_123342_() < a.min().m_123342_();
        if (!verticallySeparated) return false;
        if (a.cellOrigin().m_123341_() == b.cellOrigin().m_123341_() && a.cellOrigin().m_123343_() == b.cellOrigin().m_123343_()) return true;

        // Also count rooms whose footprints overlap by at least 90% of the smaller one.
        int overlapX = Math.max(0, Math.min(a.max().m_123341_(), b.max().m_123341_()) - Math.max(a.min().m_123341_(), b.min().m_123341_()) + 1);
        int overlapZ = Math.max(0, Math.min(a.max().m_123343_(), b.max().m_123343_()) - Math.max(a.min().m_123343_(), b.min().m_123343_()) + 1);
        if (overlapX == 0 || overlapZ == 0) return false;
        int overlapArea = overlapX * overlapZ;
        int aArea = (a.max().m_123341_() - a.min().m_123341_() + 1) * (a.max().m_123343_() - a.min().m_123343_() + 1);
        int bArea = (b.max().m_123341_() - b.min().m_123341_() + 1) * (b.max().m_123343_() - b.min().m_123343_() + 1);
        return overlapArea >= Math.min(aArea, bArea) * 0.90;
    }

    /**
     * Each block of the first connector, moved one block toward its side, must land on a block of
     * the second connector, and both need exactly four distinct blocks. For example an EAST
     * connector at X 10 touches a WEST connector at X 11 on the same Y and Z.
     */
    private static boolean connectorsKiss(DungeonPlacedPiece first,
                                          DungeonConnector firstConnector,
                                          DungeonPlacedPiece second,
                                          DungeonConnector secondConnector) {
        if (firstConnector.side().m_122424_() != secondConnector.side()) return false;
        Set<BlockPos> secondBlocks = new HashSet<>();
        for (BlockPos local : secondConnector.localBlocks()) {
            secondBlocks.add(second.origin().m_121955_(local));
        }
        int firstCount = 0;
        int matchingCount = 0;
        for (BlockPos local : firstConnector.localBlocks()) {
            firstCount++;
            BlockPos world = first.origin().m_121955_(local);
            if (secondBlocks.contains(world.m_121945_(firstConnector.side()))) matchingCount++;
        }
        // Each connector must have exactly four blocks, all touching the other connector's four blocks.
        return firstCount == 4
                && secondBlocks.size() == 4
                && matchingCount == 4;
    }

    /**
     * Reports every overlapping pair of pieces in the log but never rejects the plan.
     */
    private static void validateNoOverlappingPieceVolumes(List<DungeonPlacedPiece> plan) {
        for (int i = 0; i < plan.size(); i++) {
            DungeonPlacedPiece a = plan.get(i);
            for (int j = i + 1; j < plan.size(); j++) {
                DungeonPlacedPiece b = plan.get(j);
                if (!boxesOverlap(a.min(), a.max(), b.min(), b.max())) continue;
                IMode.LOGGER.warn("Dungeon plan overlap: {} at {}..{} overlaps {} at {}..{}",
                        a.piece().structureId(), a.min(), a.max(), b.piece().structureId(), b.min(), b.max());
            }
        }
    }

    /**
     * Logs each pair of pieces that isDirectlyAboveOrBelow reports as stacked; nothing is
     * rejected.
     */
    private static void validateNoRoomDirectlyBelowAnother(List<DungeonPlacedPiece> plan) {
        for (int i = 0; i < plan.size(); i++) {
            DungeonPlacedPiece a = plan.get(i);
            for (int j = i + 1; j < plan.size(); j++) {
                DungeonPlacedPiece b = plan.get(j);
                if (!isDirectlyAboveOrBelow(a, b)) continue;
                IMode.LOGGER.warn("Dungeon plan stacks rooms directly above/below each other: {} at {}..{} and {} at {}..{}.",
                        a.piece().structureId(), a.min(), a.max(), b.piece().structureId(), b.min(), b.max());
            }
        }
    }

    /**
     * Every active connector should touch an active connector on another piece, in an allowed
     * direction. Keys of the form index:id mark both ends of a checked pair, so each link is
     * reported once; problems are only logged.
     */
    private static void validateActiveConnectorPairing(List<DungeonPlacedPiece> plan) {
        Set<String> reported = new HashSet<>();
        for (int i = 0; i < plan.size(); i++) {
            DungeonPlacedPiece first = plan.get(i);
            for (DungeonConnector firstConnector : first.piece().connectors()) {
                if (!first.isConnectorActive(firstConnector)) continue;
                String firstKey = i + ":" + firstConnector.id();
                if (reported.contains(firstKey)) continue;

                ActivePair match = findMatchingActiveConnector(plan, i, firstConnector);
                if (match == null) {
                    IMode.LOGGER.warn("Dungeon active connector has no matching face-kissing pair: {}:{} at {}",
                            first.piece().structureId(), firstConnector.id(), first.origin().m_121955_(firstConnector.center()));
                    reported.add(firstKey);
                    continue;
                }

                DungeonPlacedPiece second = plan.get(match.pieceIndex());
                if (!isAllowedActiveConnectorPair(first, firstConnector, second, match.connector())) {
                    IMode.LOGGER.warn("Dungeon active connector role mismatch between {}:{} and {}:{}.",
                            first.piece().structureId(), firstConnector.id(),
                            second.piece().structureId(), match.connector().id());
                }
                reported.add(firstKey);
                reported.add(match.pieceIndex() + ":" + match.connector().id());
            }
        }
    }

    /**
     * Returns the first active connector, in plan order, on another piece that faces the opposite
     * way and touches sourceConnector exactly, or null.
     */
    private static ActivePair findMatchingActiveConnector(List<DungeonPlacedPiece> plan, int sourceIndex, DungeonConnector sourceConnector) {
        DungeonPlacedPiece source = plan.get(sourceIndex);
        for (int j = 0; j < plan.size(); j++) {
            if (j == sourceIndex) continue;
            DungeonPlacedPiece candidate = plan.get(j);
            for (DungeonConnector candidateConnector : candidate.piece().connectors()) {
                if (!candidate.isConnectorActive(candidateConnector)) continue;
                if (sourceConnector.side().m_122424_() != candidateConnector.side()) continue;
                if (!connectorsKiss(source, sourceConnector, candidate, candidateConnector)) continue;
                return new ActivePair(j, candidateConnector);
            }
        }
        return null;
    }

    /**
     * Links may run either way. When a boss room is involved, only the other side has to be a
     * usable exit; otherwise one side must be a usable exit that canEnterFrom accepts into the
     * other.
     */
    private static boolean isAllowedActiveConnectorPair(DungeonPlacedPiece first,
                                                        DungeonConnector firstConnector,
                                                        DungeonPlacedPiece second,
                                                        DungeonConnector secondConnector) {
        if (isBossRoom(first.piece())) return isUsableExit(second.piece(), secondConnector);
        if (isBossRoom(second.piece())) return isUsableExit(first.piece(), firstConnector);
        return (isUsableExit(first.piece(), firstConnector) && canEnterFrom(first.piece(), firstConnector, second.piece(), secondConnector))
                || (isUsableExit(second.piece(), secondConnector) && canEnterFrom(second.piece(), secondConnector, first.piece(), firstConnector));
    }

    /**
     * Logs links between consecutive pieces that lack a pair, do not touch, or break the role
     * rules; nothing is rejected.
     */
    private static void validateSequentialConnectorKissing(List<DungeonPlacedPiece> plan) {
        for (int i = 0; i < plan.size() - 1; i++) {
            DungeonPlacedPiece first = plan.get(i);
            DungeonPlacedPiece second = plan.get(i + 1);
            DungeonConnector[] pair = findSequentialBridgePair(first, second);
            if (pair == null) {
                IMode.LOGGER.warn("Dungeon plan has no opposite active connector pair between {} and {}", first.piece().structureId(), second.piece().structureId());
                continue;
            }
            if (!connectorsKiss(first, pair[0], second, pair[1])) {
                IMode.LOGGER.warn("Dungeon connector mismatch between {}:{} and {}:{}: expected four red wool blocks kissing at the same Y levels.",
                        first.piece().structureId(), pair[0].id(), second.piece().structureId(), pair[1].id());
            } else if (!isAllowedSequentialConnectorPair(i, plan, pair[0], pair[1])) {
                IMode.LOGGER.warn("Dungeon connector role mismatch between {}:{} and {}:{}. Vertical rooms usually connect BELOW exit -> ABOVE entrance. Flat maze turns may connect BELOW -> BELOW. Parkour rooms are bidirectional special transitions and may connect upper/lower/floor levels.",
                        first.piece().structureId(), pair[0].id(), second.piece().structureId(), pair[1].id());
            }
        }
    }

    /**
     * Among all pairs of active connectors on opposite sides, picks the one whose world centres
     * are closest by squared distance, or null if no pair faces. Coordinates are widened to long
     * before squaring so large differences cannot overflow.
     */
    private static DungeonConnector[] findSequentialBridgePair(DungeonPlacedPiece first, DungeonPlacedPiece second) {
        DungeonConnector[] best = null;
        long bestDistance = Long.MAX_VALUE;
        for (DungeonConnector firstConnector : first.piece().connectors()) {
            if (!first.isConnectorActive(firstConnector)) continue;
            for (DungeonConnector secondConnector : second.piece().connectors()) {
                if (!second.isConnectorActive(secondConnector)) continue;
                if (firstConnector.side().m_122424_() != secondConnector.side()) continue;
                BlockPos firstCenter = first.origin().m_121955_(firstConnector.center());
                BlockPos secondCenter = second.origin().m_121955_(secondConnector.center());
                long dx = firstCenter.m_123341_() - secondCenter.m_123341_();
                long dy = firstCenter.m_123342_() - secondCenter.m_123342_();
                long dz = firstCenter.m_123343_() - secondCenter.m_123343_();
                long distance = dx * dx + dy * dy + dz * dz;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new DungeonConnector[]{firstConnector, secondConnector};
                }
            }
        }
        return best;
    }

    /**
     * Inclusive on every axis, so boxes sharing a boundary block overlap.
     */
    private static boolean boxesOverlap(BlockPos aMin, BlockPos aMax, BlockPos bMin, BlockPos bMax) {
        return aMin.m_123341_() <= bMax.m_123341_() && aMax.m_123341_() >= bMin.m_123341_()
                && aMin.m_123342_() <= bMax.m_123342_() && aMax.m_123342_() >= bMin.m_123342_()
                && aMin.m_123343_() <= bMax.m_123343_() && aMax.m_123343_() >= bMin.m_123343_();
    }

    /**
     * Moves the cell 40 blocks per unit of the direction's X and Z offsets and uses floorY as the
     * new Y.
     */
    private static BlockPos adjacentCell(BlockPos currentCell, Direction direction, int floorY) {
        return new BlockPos(currentCell.m_123341_() + direction.m_122429_() * 40, floorY,
                currentCell.m_123343_() + direction.m_122431_() * 40);
    }

    /**
     * The result depends only on the two connectors and the target origin; ownPiece and
     * targetPiece are not consulted.
     */
    private static BlockPos faceKissingOrigin(DungeonPiece ownPiece,
                                              DungeonConnector ownConnector,
                                              DungeonPiece targetPiece,
                                              DungeonConnector targetConnector,
                                              BlockPos targetOrigin) {
        return ownConnector.kissingOriginFor(targetConnector, targetOrigin);
    }

    /**
     * One unsafe piece rejects the whole plan.
     */
    private static boolean isPlanSafelyUnderground(ServerLevel level, List<DungeonPlacedPiece> plan) {
        for (DungeonPlacedPiece placement : plan) {
            if (!isPieceSafelyUnderground(level, placement)) return false;
        }
        return true;
    }

    /**
     * Samples the four corners and the centre of the piece footprint. At each, the piece's top Y
     * must stay below the WORLD_SURFACE_WG height minus NATURAL_SURFACE_CLEARANCE_BLOCKS, so a
     * surface of 70 allows a top Y of 57 at most. The fluid state at the height level.m_5736_
     * gives must pass m_76178_.
     */
    private static boolean isPieceSafelyUnderground(ServerLevel level, DungeonPlacedPiece placement) {
        BlockPos min = placement.min();
        BlockPos max = placement.max();
        int[][] samples = new int[][]{
                {min.m_123341_(), min.m_123343_()},
                {max.m_123341_(), min.m_123343_()},
                {min.m_123341_(), max.m_123343_()},
                {max.m_123341_(), max.m_123343_()},
                {(min.m_123341_() + max.m_123341_()) / 2, (min.m_123343_() + max.m_123343_()) / 2}
        };
        for (int[] sample : samples) {
            int surfaceY = level.m_6924_(Heightmap.Types.WORLD_SURFACE_WG, sample[0], sample[1]);
            if (max.m_123342_() >= surfaceY - NATURAL_SURFACE_CLEARANCE_BLOCKS) return false;
            BlockPos waterProbe = new BlockPos(sample[0], level.m_5736_(), sample[1]);
            if (!level.m_6425_(waterProbe).m_76178_()) return false;
        }
        return true;
    }

    /**
     * Runs before any template is placed, so every piece's pocket is carved out of the existing
     * terrain first.
     */
    private static void clearDungeonVolume(ServerLevel level, List<DungeonPlacedPiece> plan) {
        if (plan.isEmpty()) return;
        int minAllowedY = level.m_141937_() + 1;
        for (DungeonPlacedPiece placement : plan) {
            // Scan the piece's box grown by one block (two above) and carve only the pocket shape inside it.
            BlockPos min = placement.min().m_7918_(-1, -1, -1);
            BlockPos max = placement.max().m_7918_(1, 2, 1);
            for (BlockPos pos : BlockPos.m_121940_(min, max)) {
                // Never writes below the minimum build Y, even though the scan box reaches one
                // block under the piece.
                if (pos.m_123342_() < minAllowedY) continue;
                if (!shouldCarveDungeonPocket(placement, pos)) continue;
            BlockState state = level.m_8055_(pos);
                // Positions matching Blocks.f_50752_ are left unchanged.
                if (state.m_60713_(Blocks.f_50752_)) continue;
                // Every other position in the pocket is set to the default state of
                // Blocks.f_50016_, using FLAGS.
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
            }
        }
    }

    private static boolean shouldCarveDungeonPocket(DungeonPlacedPiece placement, BlockPos worldPos) {
        DungeonPiece piece = placement.piece();
        BlockPos origin = placement.origin();
        // Local coordinates are shifted by 0.5 so tests are made at block centres.
        double localX = worldPos.m_123341_() - origin.m_123341_() + 0.5;
        double localY = worldPos.m_123342_() - origin.m_123342_() + 0.5;
        double localZ = worldPos.m_123343_() - origin.m_123343_() + 0.5;

        // Always carve a central cross through the room.
        double centerX = piece.sizeX() * 0.5;
        double centerZ = piece.sizeZ() * 0.5;
        // The cross ignores Y and spans the full scan height. For sizeX 24 the band is within 8.64
        // of local X 12, so local blocks 3 to 20 on X are always carved.
        boolean centralMass = Math.abs(localX - centerX) <= piece.sizeX() * 0.36 || Math.abs(localZ - centerZ) <= piece.sizeZ() * 0.36;
        if (centralMass) return true;

        // Keep the space around connectors open.
        for (DungeonConnector connector : piece.connectors()) {
            if (isNearConnectorPocket(connector, localX, localY, localZ)) return true;
        }

        // Elsewhere, carve an ellipse whose edge is widened by up to 8% of deterministic noise.
        double rx = Math.max(1.0, piece.sizeX() * 0.5);
        double rz = Math.max(1.0, piece.sizeZ() * 0.5);
        double nx = (localX - centerX) / rx;
        double nz = (localZ - centerZ) / rz;
        double roughness = 0.08 * pseudoNoise(worldPos);
        return nx * nx + nz * nz <= 0.92 + roughness;
    }

    /**
     * True inside the connector box grown by 4 blocks below its min and 5 above its max on every
     * axis, in the piece's local coordinates.
     */
    private static boolean isNearConnectorPocket(DungeonConnector connector, double localX, double localY, double localZ) {
        BlockPos min = connector.min();
        BlockPos max = connector.max();
        return localX >= min.m_123341_() - 4 && localX <= max.m_123341_() + 5
                && localY >= min.m_123342_() - 4 && localY <= max.m_123342_() + 5
                && localZ >= min.m_123343_() - 4 && localZ <= max.m_123343_() + 5;
    }

    /**
     * Deterministic per world position: the hash is reduced to 0..999 and divided by 999, giving a
     * value from 0 to 1 inclusive.
     */
    private static double pseudoNoise(BlockPos pos) {
        long h = (long) pos.m_123341_() * 73428767L ^ (long) pos.m_123342_() * 91227153L ^ (long) pos.m_123343_() * 42317861L;
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        return Math.floorMod(h, 1000) / 999.0;
    }

    /**
     * Registers one box covering every piece's cell bounds and block bounds, plus separate boxes
     * for each boss, treasure and puzzle room. Reads plan.get(0) first, so the plan must not be
     * empty.
     */
    private static void registerDungeonArea(ServerLevel level, List<DungeonPlacedPiece> plan) {
        BlockPos min = plan.get(0).cellMin();
        BlockPos max = plan.get(0).cellMax();
        for (DungeonPlacedPiece placement : plan) {
            min = minOf(min, placement.cellMin(), placement.min());
            max = maxOf(max, placement.cellMax(), placement.max());
            if (isBossRoom(placement.piece())) {
                DungeonAreaTracker.registerBossRoom(level, placement.min(), placement.max());
            }
            if (isTreasureRoom(placement.piece())) {
                DungeonAreaTracker.registerTreasureRoom(level, placement.min(), placement.max());
            }
            if (isPuzzleRoom(placement.piece())) {
                DungeonAreaTracker.registerPuzzleRoom(level, placement.min(), placement.max());
            }
        }
        DungeonAreaTracker.register(level, min, max);
    }

    private static BlockPos minOf(BlockPos a, BlockPos b, BlockPos c) {
        return new BlockPos(Math.min(a.m_123341_(), Math.min(b.m_123341_(), c.m_123341_())),
                Math.min(a.m_123342_(), Math.min(b.m_123342_(), c.m_123342_())),
                Math.min(a.m_123343_(), Math.min(b.m_123343_(), c.m_123343_())));
    }

    private static BlockPos maxOf(BlockPos a, BlockPos b, BlockPos c) {
        return new BlockPos(Math.max(a.m_123341_(), Math.max(b.m_123341_(), c.m_123341_())),
                Math.max(a.m_123342_(), Math.max(b.m_123342_(), c.m_123342_())),
                Math.max(a.m_123343_(), Math.max(b.m_123343_(), c.m_123343_())));
    }

    private static List<Integer> randomRoomCounts(RandomSource random) {
        return randomRoomCounts(random, false);
    }

    /**
     * Every count from min to max inclusive, shuffled; dungeon-dimension mode gives the single
     * count 20.
     */
    private static List<Integer> randomRoomCounts(RandomSource random, boolean dungeonDimensionMode) {
        List<Integer> counts = new ArrayList<>();
        int min = dungeonDimensionMode ? MIN_DUNGEON_DIMENSION_ROOM_COUNT : MIN_REAL_ROOM_COUNT;
        int max = dungeonDimensionMode ? MAX_DUNGEON_DIMENSION_ROOM_COUNT : MAX_REAL_ROOM_COUNT;
        for (int count = min; count <= max; count++) counts.add(count);
        shuffle(counts, random);
        return counts;
    }

    /**
     * Each coordinate is scaled by its own multiplier before the XOR, so swapping two coordinates
     * gives a different seed.
     */
    private static long seedFor(ServerLevel level, BlockPos pos, long salt) {
        // Mix the world seed with a caller salt and block coordinates.
        return level.m_7328_()
                ^ salt
                ^ ((long) pos.m_123341_() * 341873128712L)
                ^ ((long) pos.m_123342_() * 42317861L)
                ^ ((long) pos.m_123343_() * 132897987541L);
    }

    /**
     * In-place Fisher–Yates shuffle: each index from the end is swapped with an index drawn from 0
     * to itself. The list must allow set, so immutable lists such as List.of results cannot be
     * passed.
     */
    private static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size() - 1; i > 0; i--) {
            int j = random.m_188503_(i + 1);
            T tmp = list.get(i);
            list.set(i, list.get(j));
            list.set(j, tmp);
        }
    }

    /**
     * outConnector is null for dead-end branch options, which only need an entry.
     */
    private record StepOption(DungeonPiece piece, DungeonConnector inConnector, DungeonConnector outConnector) {
    }

    /**
     * The placed piece together with the exit the next step continues from.
     */
    private record StepPlacement(DungeonPlacedPiece placed, DungeonConnector outConnector) {
    }

    /**
     * pieceIndex stays valid because branching only appends to the plan, and activateConnector
     * replaces elements in place.
     */
    private record BranchSource(int pieceIndex, DungeonConnector connector) {
    }

    /**
     * A matching connector and the plan index of the piece that owns it.
     */
    private record ActivePair(int pieceIndex, DungeonConnector connector) {
    }

    /**
     * A null outConnectorId marks the route's final step, which buildRoute requires to be a boss
     * room.
     */
    private record DungeonRoomStep(DungeonPiece piece, String inConnectorId, String outConnectorId) {
    }
}
