/*
 * Turns marker blocks inside a placed dungeon piece into final content: doorways are cut open or
 * sealed, markers are replaced, spawners, chests, decorations, rite anchors and boss spawn points
 * are placed, and in the dungeon dimension one spawner-kind marker may become a magic mirror.
 * process scans the piece's box once, then hands the room to DungeonTreasureRoomEvents and removes
 * wisp and barbarian mobs near the box. Several branches match substrings of the piece's structure
 * id path, so renaming structures changes which rooms get spawners, which loot tables apply and
 * which boss is queued. openConnectorNow reuses the doorway carving for connectors opened after
 * placement.
 */
package com.nortevia.worldgen;

import com.nortevia.block.DirectionalGeoBlock;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModDimensions;
import com.nortevia.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.registries.ForgeRegistries;

public final class DungeonWoolMarkerProcessor {
    // Update clients, known shape, suppress drops.
    private static final int FLAGS = 50;
    private static final ResourceLocation BASIC_LOOT = new ResourceLocation("imode", "chests/dungeon_basic");
    /**
     * Ordered so the index rises with room depth plus zone bonus; lootTableFor caps at the last
     * entry, which treasure and boss rooms always take.
     */
    private static final ResourceLocation[] ROOM_LOOT = new ResourceLocation[] {
            new ResourceLocation("imode", "chests/dungeon_room_1"),
            new ResourceLocation("imode", "chests/dungeon_room_2"),
            new ResourceLocation("imode", "chests/dungeon_room_3"),
            new ResourceLocation("imode", "chests/dungeon_room_4"),
            new ResourceLocation("imode", "chests/dungeon_room_5"),
            new ResourceLocation("imode", "chests/dungeon_room_6"),
            new ResourceLocation("imode", "chests/dungeon_room_7"),
            new ResourceLocation("imode", "chests/dungeon_room_8")
    };
    /**
     * Uniform random facing for mirrors and chests; vertical directions are excluded so chests get
     * a valid facing.
     */
    private static final Direction[] HORIZONTAL = {Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
    /**
     * Half-width of the spawner spacing box in X and Z; the vertical reach is fixed at 3 in
     * hasNearbyDungeonSpawner.
     */
    private static final int MIN_SPAWNER_DISTANCE_BLOCKS = 6;
    /**
     * A piece gets a mirror candidate only when nextInt of this value is 0, a 1 in 4 chance.
     */
    private static final int DUNGEON_MIRROR_CHANCE_DENOMINATOR = 4;

    private DungeonWoolMarkerProcessor() {
    }

    /**
     * Depth 0 and zone 0 make lootTableFor start at the first room table.
     */
    public static void process(ServerLevel level, DungeonPlacedPiece placement, RandomSource random) {
        process(level, placement, random, 0, 0);
    }

    public static void process(ServerLevel level, DungeonPlacedPiece placement, RandomSource random, int roomDepth) {
        process(level, placement, random, roomDepth, 0);
    }

    /**
     * The mirror marker is chosen before the scan because the scan replaces every spawner-kind
     * marker; choosing later would find none.
     */
    public static void process(ServerLevel level, DungeonPlacedPiece placement, RandomSource random, int roomDepth, int dungeonZone) {
        BlockPos min = placement.min();
        BlockPos max = placement.max();
        BlockPos mirrorMarker = chooseDungeonMirrorMarker(level, placement, random);
        // Each position is copied with m_7949_ before use, matching the copies
        // chooseDungeonMirrorMarker stored, so the equals check on the spawner branch compares
        // like values.
        for (BlockPos pos : BlockPos.m_121940_(min, max)) {
            BlockPos immutable = pos.m_7949_();
            BlockState state = level.m_8055_(immutable);
            // Each state matches at most one branch; blocks that match none are left as they are.
            if (state.m_60713_(Blocks.f_50108_)) {
                processDoorway(level, placement, immutable);
            } else if (state.m_60713_(Blocks.f_50100_)) {
                level.m_7731_(immutable, Blocks.f_50016_.m_49966_(), FLAGS);
            } else if (state.m_60713_(Blocks.f_50105_)) {
                if (immutable.equals(mirrorMarker)) {
                    processDungeonMirror(level, immutable, random);
                } else {
                    processMobSpawner(level, placement, immutable, random);
                }
            } else if (state.m_60713_(Blocks.f_50107_)) {
                processLootChest(level, placement, immutable, random, roomDepth, dungeonZone);
            } else if (state.m_60713_(Blocks.f_50098_)) {
                processDecoration(level, immutable, random);
            } else if (state.m_60713_(Blocks.f_50104_)) {
                // On steppes pieces this marker is only removed; elsewhere it becomes a rite
                // anchor.
                if (isSteppesOrientationMarker(placement)) {
                    level.m_7731_(immutable, Blocks.f_50016_.m_49966_(), FLAGS);
                } else {
                    processRitualAnchor(level, immutable);
                }
            } else if (state.m_60713_(Blocks.f_50109_)) {
                processBossSpawn(level, placement, immutable, random);
            } else if (state.m_60713_(Blocks.f_50041_)) {
                level.m_7731_(immutable, Blocks.f_50016_.m_49966_(), FLAGS);
            }
        }
        // Runs after the scan so the room setup and the mob purge see the finished blocks.
        DungeonTreasureRoomEvents.initializePlacedRoom(level, placement);
        removeBannedDungeonMobs(level, min, max);
    }

    /**
     * Short-circuit order matters: outside the dungeon dimension no random value is drawn, so
     * later draws are not shifted. Inside, a second pass collects every spawner-kind marker and
     * one is picked uniformly; with 3 markers each has a 1/4 × 1/3 = 1/12 chance. Null means no
     * mirror, including when the piece has no such marker.
     */
    private static BlockPos chooseDungeonMirrorMarker(ServerLevel level, DungeonPlacedPiece placement, RandomSource random) {
        if (!ModDimensions.isDungeon(level) || random.m_188503_(DUNGEON_MIRROR_CHANCE_DENOMINATOR) != 0) {
            return null;
        }
        List<BlockPos> markers = new ArrayList<>();
        for (BlockPos pos : BlockPos.m_121940_(placement.min(), placement.max())) {
            BlockPos immutable = pos.m_7949_();
            if (level.m_8055_(immutable).m_60713_(Blocks.f_50105_)) {
                markers.add(immutable);
            }
        }
        return markers.isEmpty() ? null : markers.get(random.m_188503_(markers.size()));
    }

    /**
     * The facing is drawn even when the mirror's state has no FACING property, in which case the
     * default state is placed.
     */
    private static void processDungeonMirror(ServerLevel level, BlockPos pos, RandomSource random) {
        Direction facing = HORIZONTAL[random.m_188503_(HORIZONTAL.length)];
        BlockState state = ModBlocks.MAGIC_MIRROR.get().m_49966_();
        if (state.m_61138_(DirectionalGeoBlock.FACING)) {
            state = state.m_61124_(DirectionalGeoBlock.FACING, facing);
        }
        level.m_7731_(pos, state, FLAGS);
    }

    /**
     * The world position is made piece-local by subtracting the origin: origin (100,64,200) and
     * marker (103,65,200) give local (3,1,0). The first connector containing that cell decides;
     * with no connector or an inactive one the marker is replaced by the f_50735_ state.
     */
    private static void processDoorway(ServerLevel level, DungeonPlacedPiece placement, BlockPos pos) {
        BlockPos origin = placement.origin();
        BlockPos local = new BlockPos(pos.m_123341_() - origin.m_123341_(), pos.m_123342_() - origin.m_123342_(), pos.m_123343_() - origin.m_123343_());
        Optional<DungeonConnector> connector = placement.piece().connectors().stream()
                .filter(candidate -> candidate.containsLocal(local))
                .findFirst();
        if (connector.isPresent() && placement.isConnectorActive(connector.get())) {
            openActiveDoorway(level, placement, connector.get());
        } else {
            level.m_7731_(pos, Blocks.f_50735_.m_49966_(), FLAGS);
        }
    }

    /**
     * Same carving as the scan path, for a connector activated after the piece was processed.
     */
    public static void openConnectorNow(ServerLevel level, DungeonPlacedPiece placement, DungeonConnector connector) {
        openActiveDoorway(level, placement, connector);
    }

    /**
     * From each connector cell it walks toward the connector's side, replacing cells until it
     * reaches that side's outer face or leaves the piece. With side NORTH and a cell at z=2, cells
     * z=2, 1 and 0 are replaced and the walk stops after z=0. Origin plus local reverses
     * processDoorway's subtraction.
     */
    private static void openActiveDoorway(ServerLevel level, DungeonPlacedPiece placement, DungeonConnector connector) {
        BlockPos origin = placement.origin();
        for (BlockPos localMarker : connector.localBlocks()) {
            BlockPos local = localMarker.m_7949_();
            while (isInsidePiece(placement.piece(), local)) {
                level.m_7731_(origin.m_121955_(local), Blocks.f_50016_.m_49966_(), FLAGS);
                if (isOnExteriorFace(placement.piece(), connector.side(), local)) {
                    break;
                }
                local = local.m_121945_(connector.side());
            }
        }
    }

    /**
     * Sizes are exclusive upper bounds, so valid local coordinates run from 0 to size minus 1.
     */
    private static boolean isInsidePiece(DungeonPiece piece, BlockPos local) {
        return local.m_123341_() >= 0 && local.m_123341_() < piece.sizeX()
                && local.m_123342_() >= 0 && local.m_123342_() < piece.sizeY()
                && local.m_123343_() >= 0 && local.m_123343_() < piece.sizeZ();
    }

    /**
     * The switch covers all six Direction values; the inequalities also treat cells past the face
     * as on it.
     */
    private static boolean isOnExteriorFace(DungeonPiece piece, Direction side, BlockPos local) {
        return switch (side) {
            case NORTH -> local.m_123343_() <= 0;
            case SOUTH -> local.m_123343_() >= piece.sizeZ() - 1;
            case WEST -> local.m_123341_() <= 0;
            case EAST -> local.m_123341_() >= piece.sizeX() - 1;
            case DOWN -> local.m_123342_() <= 0;
            case UP -> local.m_123342_() >= piece.sizeY() - 1;
        };
    }

    /**
     * Max gets +1 because each block spans a unit cube, then the box grows 24 blocks each way: min
     * (0,0,0) and max (9,5,9) give -24 to 34 on every axis. Only wisp and barbarian mob types are
     * matched, and m_146870_ is called on each.
     */
    private static void removeBannedDungeonMobs(ServerLevel level, BlockPos min, BlockPos max) {
        AABB box = new AABB(
                min.m_123341_(), min.m_123342_(), min.m_123343_(),
                max.m_123341_() + 1.0D, max.m_123342_() + 1.0D, max.m_123343_() + 1.0D
        ).m_82400_(24.0D);
        level.m_6443_(Mob.class, box, mob ->
                mob.m_6095_() == ModEntities.WISP.get()
                        || mob.m_6095_() == ModEntities.BARBARIAN.get())
                .forEach(Entity::m_146870_);
    }

    /**
     * Spacing depends on scan order: the first spawner placed wins and later markers within range
     * are replaced instead. Suppressed pieces never get spawners.
     */
    private static void processMobSpawner(ServerLevel level, DungeonPlacedPiece placement, BlockPos pos, RandomSource random) {
        if (shouldSuppressMobSpawner(placement) || hasNearbyDungeonSpawner(level, pos, MIN_SPAWNER_DISTANCE_BLOCKS)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
            return;
        }
        EntityType<? extends Mob> type = randomDungeonMob(random);
        level.m_7731_(pos, Blocks.f_50085_.m_49966_(), FLAGS);
        if (level.m_7702_(pos) instanceof SpawnerBlockEntity spawner) {
            configureDungeonSpawner(level, pos, random, spawner, type);
        }
    }

    /**
     * For radius 6 the box spans -6..6 in X and Z and -3..3 in Y, 13×7×13 cells, skipping the
     * centre. It looks for the same block processMobSpawner places, so spawners from this piece
     * and from neighbouring pieces both count.
     */
    private static boolean hasNearbyDungeonSpawner(ServerLevel level, BlockPos pos, int radius) {
        for (BlockPos nearby : BlockPos.m_121940_(pos.m_7918_(-radius, -3, -radius), pos.m_7918_(radius, 3, radius))) {
            if (!nearby.equals(pos) && level.m_8055_(nearby).m_60713_(Blocks.f_50085_)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The saved tag is read after the entity type is set, then its timing fields are overwritten:
     * the first Delay is 80 + nextInt(80), so 80 to 159. SpawnData is replaced with the entity id
     * plus spawn rules accepting every light level. The tag is loaded back, the entity marked
     * changed and a block update sent with the unchanged state so clients receive the new data.
     */
    private static void configureDungeonSpawner(ServerLevel level, BlockPos pos, RandomSource random, SpawnerBlockEntity spawner, EntityType<? extends Mob> type) {
        spawner.m_59801_().m_253197_(type, level, random, pos);
        CompoundTag tag = spawner.m_187480_();
        tag.m_128376_("Delay", (short) (80 + random.m_188503_(80)));
        tag.m_128376_("MinSpawnDelay", (short) 180);
        tag.m_128376_("MaxSpawnDelay", (short) 420);
        tag.m_128376_("SpawnCount", (short) 1);
        tag.m_128376_("MaxNearbyEntities", (short) 3);
        tag.m_128376_("RequiredPlayerRange", (short) 10);
        tag.m_128376_("SpawnRange", (short) 5);
        CompoundTag entityTag = new CompoundTag();
        entityTag.m_128359_("id", ForgeRegistries.ENTITY_TYPES.getKey(type).toString());
        CompoundTag spawnData = new CompoundTag();
        spawnData.m_128365_("entity", entityTag);
        spawnData.m_128365_("custom_spawn_rules", fullLightSpawnRules());
        tag.m_128365_("SpawnData", spawnData);
        spawner.m_142466_(tag);
        spawner.m_6596_();
        level.m_7260_(pos, level.m_8055_(pos), level.m_8055_(pos), FLAGS);
    }

    /**
     * Both limits span 0 to 15 inclusive, so light level never stops a spawn.
     */
    private static CompoundTag fullLightSpawnRules() {
        CompoundTag rules = new CompoundTag();
        rules.m_128365_("block_light_limit", inclusiveLightRange(0, 15));
        rules.m_128365_("sky_light_limit", inclusiveLightRange(0, 15));
        return rules;
    }

    private static CompoundTag inclusiveLightRange(int min, int max) {
        CompoundTag range = new CompoundTag();
        range.m_128405_("min_inclusive", min);
        range.m_128405_("max_inclusive", max);
        return range;
    }

    /**
     * Plain substring checks: any path containing one of these fragments anywhere suppresses
     * spawners.
     */
    private static boolean shouldSuppressMobSpawner(DungeonPlacedPiece placement) {
        String path = placement.piece().structureId().m_135815_();
        return path.contains("dg_sculk_")
                || path.contains("dg_bossroom")
                || path.contains("dg_treasure_room_")
                || path.contains("dg_puzzle1_");
    }

    private static boolean isSteppesOrientationMarker(DungeonPlacedPiece placement) {
        String path = placement.piece().structureId().m_135815_();
        return path.contains("dg_lowersteppes") || path.contains("dg_uppersteppes");
    }

    /**
     * nextInt(5) yields 0 to 4, so each of the five mobs has a 1 in 5 chance; default covers 4.
     */
    private static EntityType<? extends Mob> randomDungeonMob(RandomSource random) {
        return switch (random.m_188503_(5)) {
            case 0 -> ModEntities.ALCHEMIST_GNOME.get();
            case 1 -> ModEntities.POSSESSED_SWORD.get();
            case 2 -> ModEntities.DARK_KNIGHT_SHIELD.get();
            case 3 -> ModEntities.EVIL_SPIRIT.get();
            default -> ModEntities.CORRUPTED_HOLY_KNIGHT.get();
        };
    }

    /**
     * The chest gets a loot table and a seed drawn from the same random source, not fixed
     * contents.
     */
    private static void processLootChest(ServerLevel level, DungeonPlacedPiece placement, BlockPos pos, RandomSource random, int roomDepth, int dungeonZone) {
        Direction facing = HORIZONTAL[random.m_188503_(HORIZONTAL.length)];
        level.m_7731_(pos, Blocks.f_50087_.m_49966_().m_61124_(ChestBlock.f_51478_, facing), FLAGS);
        if (level.m_7702_(pos) instanceof ChestBlockEntity chest) {
            chest.m_59626_(lootTableFor(placement, roomDepth, dungeonZone), random.m_188505_());
        }
    }

    /**
     * Treasure and boss rooms take the last table. Otherwise zones above 4 add a bonus: depth 2 in
     * zone 6 gives bonus 2, index 4, dungeon_room_5. The index is clamped to 0..7, so depth -1
     * gives 0 and depth 10 gives 7.
     */
    private static ResourceLocation lootTableFor(DungeonPlacedPiece placement, int roomDepth, int dungeonZone) {
        String path = placement.piece().structureId().m_135815_();
        if (path.contains("dg_treasure_room_")) {
            return ROOM_LOOT[ROOM_LOOT.length - 1];
        }
        if (path.contains("dg_bossroom")) {
            return ROOM_LOOT[Math.max(0, ROOM_LOOT.length - 1)];
        }
        int zoneBonus = Math.max(0, dungeonZone - 4);
        int index = Math.max(0, Math.min(ROOM_LOOT.length - 1, roomDepth + zoneBonus));
        return ROOM_LOOT.length == 0 ? BASIC_LOOT : ROOM_LOOT[index];
    }

    /**
     * nextInt(8) picks one of seven blocks for 0 to 6; 7 places the f_50016_ state, the same one
     * used to replace removed markers, so one decoration in eight is left empty.
     */
    private static void processDecoration(ServerLevel level, BlockPos pos, RandomSource random) {
        BlockState state = switch (random.m_188503_(8)) {
            case 0 -> Blocks.f_50033_.m_49966_();
            case 1 -> Blocks.f_50184_.m_49966_();
            case 2 -> Blocks.f_50682_.m_49966_();
            case 3 -> Blocks.f_152519_.m_49966_();
            case 4 -> Blocks.f_152524_.m_49966_();
            case 5 -> Blocks.f_50453_.m_49966_();
            case 6 -> Blocks.f_50079_.m_49966_();
            default -> Blocks.f_50016_.m_49966_();
        };
        level.m_7731_(pos, state, FLAGS);
    }

    private static void processRitualAnchor(ServerLevel level, BlockPos pos) {
        level.m_7731_(pos, ModBlocks.RITE_ANCHOR.get().m_49966_(), FLAGS);
    }

    /**
     * The marker is replaced first; the boss is chosen by exact path suffix, and any other piece
     * with this marker queues GOLDEN_TREE. DungeonAreaTracker receives the position and id rather
     * than the spawn happening here.
     */
    private static void processBossSpawn(ServerLevel level, DungeonPlacedPiece placement, BlockPos pos, RandomSource random) {
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
        String path = placement.piece().structureId().m_135815_();
        ResourceLocation bossId;
        if (path.endsWith("dg_bossroom1_s")) {
            bossId = ModEntities.CORRUPTED_KNIGHT.getId();
        } else if (path.endsWith("dg_bossroom2_n")) {
            bossId = ModEntities.SAMURAI.getId();
        } else {
            bossId = ModEntities.GOLDEN_TREE.getId();
        }
        DungeonAreaTracker.registerPendingBoss(level, pos, bossId);
    }
}
