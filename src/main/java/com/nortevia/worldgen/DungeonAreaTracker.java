/*
 * Keeps dungeon layout records for a level and answers position queries against them. Each public
 * static method first checks tracksDungeonAreas, then fetches the tracker through get(level),
 * changes or reads one list, and calls m_77762_ only when a list really changed. The lists are
 * turned into a compound tag by m_7176_ and rebuilt by load, with the same key strings on both
 * sides. Area holds an inclusive box and answers containment and horizontal center distance;
 * PendingBoss holds a block position and an entity id string.
 */
package com.nortevia.worldgen;

import com.nortevia.registry.ModDimensions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Saved dungeon state for one level: dungeon bounds, boss, treasure and puzzle rooms, which
 * treasure rooms are cleansed, which puzzles are solved, bosses still to be placed, and the index of
 * the last dungeon instance begun. Each list holds no duplicates, because every add checks contains
 * first.
 */
public final class DungeonAreaTracker extends SavedData {
    /**
     * The string get passes along with load and the constructor; data saved under one value is
     * found again only under that same value.
     */
    private static final String DATA_NAME = "imode_procedural_dungeon_areas";
    /**
     * These keys are shared by load and m_7176_; a key changed on only one side makes that list
     * come back empty after a reload.
     */
    private static final String AREAS = "Areas";
    private static final String BOSS_ROOMS = "BossRooms";
    private static final String TREASURE_ROOMS = "TreasureRooms";
    private static final String CLEANSED_TREASURE_ROOMS = "CleansedTreasureRooms";
    private static final String PUZZLE_ROOMS = "PuzzleRooms";
    private static final String SOLVED_PUZZLE_ROOMS = "SolvedPuzzleRooms";
    private static final String PENDING_BOSSES = "PendingBosses";
    private static final String INSTANCE_INDEX = "InstanceIndex";

    /**
     * Insertion order matters: lookups scan from the front, so with overlapping boxes the earliest
     * registered one is the one reported, and nearest keeps the earlier area on a tie.
     */
    private final List<Area> areas = new ArrayList<>();
    private final List<Area> bossRooms = new ArrayList<>();
    private final List<Area> treasureRooms = new ArrayList<>();
    /**
     * Matched against treasureRooms entries by record equality on all six coordinates, so only an
     * Area with exactly the same bounds counts as cleansed.
     */
    private final List<Area> cleansedTreasureRooms = new ArrayList<>();
    private final List<Area> puzzleRooms = new ArrayList<>();
    private final List<Area> solvedPuzzleRooms = new ArrayList<>();
    /**
     * Each entry is a position plus an entity id string; registerPendingBoss adds entries, and
     * removePendingBoss drops one matching entry.
     */
    private final List<PendingBoss> pendingBosses = new ArrayList<>();
    /**
     * Starts at 0 for a new tracker, so the first nextInstanceIndex call returns 1.
     */
    private int instanceIndex;

    /**
     * Always resolves the level for Level.f_46428_, so every caller of this overload shares that
     * single level's tracker, whichever level they are working in.
     */
    public static DungeonAreaTracker get(MinecraftServer server) {
        ServerLevel storageLevel = server.m_129880_(Level.f_46428_);
        if (storageLevel == null) {
            throw new IllegalStateException("Cannot access overworld SavedData for dungeon areas");
        }
        return get(storageLevel);
    }

    /**
     * Each ServerLevel has its own tracker under DATA_NAME; the static methods call this again on
     * every use instead of holding on to a tracker.
     */
    public static DungeonAreaTracker get(ServerLevel level) {
        return level.m_8895_().m_164861_(DungeonAreaTracker::load, DungeonAreaTracker::new, DATA_NAME);
    }

    /**
     * Builds a fresh tracker and fills each list in the order the tag stores it. No contains check
     * runs here, so duplicates already present in the tag are kept, and list entries that are not
     * compound tags are skipped.
     */
    public static DungeonAreaTracker load(CompoundTag tag) {
        DungeonAreaTracker data = new DungeonAreaTracker();
        // 10 is the compound tag type id
        ListTag list = tag.m_128437_(AREAS, 10);
        for (Tag raw : list) {
            if (raw instanceof CompoundTag areaTag) {
                data.areas.add(new Area(
                        areaTag.m_128451_("MinX"), areaTag.m_128451_("MinY"), areaTag.m_128451_("MinZ"),
                        areaTag.m_128451_("MaxX"), areaTag.m_128451_("MaxY"), areaTag.m_128451_("MaxZ")));
            }
        }
        ListTag bossRoomList = tag.m_128437_(BOSS_ROOMS, 10);
        for (Tag raw : bossRoomList) {
            if (raw instanceof CompoundTag areaTag) {
                data.bossRooms.add(new Area(
                        areaTag.m_128451_("MinX"), areaTag.m_128451_("MinY"), areaTag.m_128451_("MinZ"),
                        areaTag.m_128451_("MaxX"), areaTag.m_128451_("MaxY"), areaTag.m_128451_("MaxZ")));
            }
        }
        ListTag treasureRoomList = tag.m_128437_(TREASURE_ROOMS, 10);
        for (Tag raw : treasureRoomList) {
            if (raw instanceof CompoundTag areaTag) {
                data.treasureRooms.add(new Area(
                        areaTag.m_128451_("MinX"), areaTag.m_128451_("MinY"), areaTag.m_128451_("MinZ"),
                        areaTag.m_128451_("MaxX"), areaTag.m_128451_("MaxY"), areaTag.m_128451_("MaxZ")));
            }
        }
        ListTag cleansedTreasureRoomList = tag.m_128437_(CLEANSED_TREASURE_ROOMS, 10);
        for (Tag raw : cleansedTreasureRoomList) {
            if (raw instanceof CompoundTag areaTag) {
                data.cleansedTreasureRooms.add(new Area(
                        areaTag.m_128451_("MinX"), areaTag.m_128451_("MinY"), areaTag.m_128451_("MinZ"),
                        areaTag.m_128451_("MaxX"), areaTag.m_128451_("MaxY"), areaTag.m_128451_("MaxZ")));
            }
        }
        ListTag puzzleRoomList = tag.m_128437_(PUZZLE_ROOMS, 10);
        for (Tag raw : puzzleRoomList) {
            if (raw instanceof CompoundTag areaTag) {
                data.puzzleRooms.add(new Area(
                        areaTag.m_128451_("MinX"), areaTag.m_128451_("MinY"), areaTag.m_128451_("MinZ"),
                        areaTag.m_128451_("MaxX"), areaTag.m_128451_("MaxY"), areaTag.m_128451_("MaxZ")));
            }
        }
        ListTag solvedPuzzleRoomList = tag.m_128437_(SOLVED_PUZZLE_ROOMS, 10);
        for (Tag raw : solvedPuzzleRoomList) {
            if (raw instanceof CompoundTag areaTag) {
                data.solvedPuzzleRooms.add(new Area(
                        areaTag.m_128451_("MinX"), areaTag.m_128451_("MinY"), areaTag.m_128451_("MinZ"),
                        areaTag.m_128451_("MaxX"), areaTag.m_128451_("MaxY"), areaTag.m_128451_("MaxZ")));
            }
        }
        // Pending bosses use the keys X, Y, Z and EntityId rather than the six Min/Max keys the
        // room lists use.
        ListTag bossList = tag.m_128437_(PENDING_BOSSES, 10);
        for (Tag raw : bossList) {
            if (raw instanceof CompoundTag bossTag) {
                data.pendingBosses.add(new PendingBoss(
                        bossTag.m_128451_("X"), bossTag.m_128451_("Y"), bossTag.m_128451_("Z"), bossTag.m_128461_("EntityId")));
            }
        }
        // Read last and independently of the lists, so the counter survives even when every list
        // is empty.
        data.instanceIndex = tag.m_128451_(INSTANCE_INDEX);
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Area area : areas) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128405_("MinX", area.minX());
            areaTag.m_128405_("MinY", area.minY());
            areaTag.m_128405_("MinZ", area.minZ());
            areaTag.m_128405_("MaxX", area.maxX());
            areaTag.m_128405_("MaxY", area.maxY());
            areaTag.m_128405_("MaxZ", area.maxZ());
            list.add(areaTag);
        }
        tag.m_128365_(AREAS, list);

        ListTag bossRoomList = new ListTag();
        for (Area area : bossRooms) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128405_("MinX", area.minX());
            areaTag.m_128405_("MinY", area.minY());
            areaTag.m_128405_("MinZ", area.minZ());
            areaTag.m_128405_("MaxX", area.maxX());
            areaTag.m_128405_("MaxY", area.maxY());
            areaTag.m_128405_("MaxZ", area.maxZ());
            bossRoomList.add(areaTag);
        }
        tag.m_128365_(BOSS_ROOMS, bossRoomList);

        ListTag treasureRoomList = new ListTag();
        for (Area area : treasureRooms) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128405_("MinX", area.minX());
            areaTag.m_128405_("MinY", area.minY());
            areaTag.m_128405_("MinZ", area.minZ());
            areaTag.m_128405_("MaxX", area.maxX());
            areaTag.m_128405_("MaxY", area.maxY());
            areaTag.m_128405_("MaxZ", area.maxZ());
            treasureRoomList.add(areaTag);
        }
        tag.m_128365_(TREASURE_ROOMS, treasureRoomList);

        ListTag cleansedTreasureRoomList = new ListTag();
        for (Area area : cleansedTreasureRooms) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128405_("MinX", area.minX());
            areaTag.m_128405_("MinY", area.minY());
            areaTag.m_128405_("MinZ", area.minZ());
            areaTag.m_128405_("MaxX", area.maxX());
            areaTag.m_128405_("MaxY", area.maxY());
            areaTag.m_128405_("MaxZ", area.maxZ());
            cleansedTreasureRoomList.add(areaTag);
        }
        tag.m_128365_(CLEANSED_TREASURE_ROOMS, cleansedTreasureRoomList);

        ListTag puzzleRoomList = new ListTag();
        for (Area area : puzzleRooms) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128405_("MinX", area.minX());
            areaTag.m_128405_("MinY", area.minY());
            areaTag.m_128405_("MinZ", area.minZ());
            areaTag.m_128405_("MaxX", area.maxX());
            areaTag.m_128405_("MaxY", area.maxY());
            areaTag.m_128405_("MaxZ", area.maxZ());
            puzzleRoomList.add(areaTag);
        }
        tag.m_128365_(PUZZLE_ROOMS, puzzleRoomList);

        ListTag solvedPuzzleRoomList = new ListTag();
        for (Area area : solvedPuzzleRooms) {
            CompoundTag areaTag = new CompoundTag();
            areaTag.m_128405_("MinX", area.minX());
            areaTag.m_128405_("MinY", area.minY());
            areaTag.m_128405_("MinZ", area.minZ());
            areaTag.m_128405_("MaxX", area.maxX());
            areaTag.m_128405_("MaxY", area.maxY());
            areaTag.m_128405_("MaxZ", area.maxZ());
            solvedPuzzleRoomList.add(areaTag);
        }
        tag.m_128365_(SOLVED_PUZZLE_ROOMS, solvedPuzzleRoomList);

        ListTag bossList = new ListTag();
        for (PendingBoss boss : pendingBosses) {
            CompoundTag bossTag = new CompoundTag();
            bossTag.m_128405_("X", boss.x());
            bossTag.m_128405_("Y", boss.y());
            bossTag.m_128405_("Z", boss.z());
            // Stored as the plain string registerPendingBoss made with toString, so load rebuilds
            // it without parsing.
            bossTag.m_128359_("EntityId", boss.entityId());
            bossList.add(bossTag);
        }
        tag.m_128365_(PENDING_BOSSES, bossList);
        tag.m_128405_(INSTANCE_INDEX, instanceIndex);
        return tag;
    }

    public static void register(ServerLevel level, BlockPos min, BlockPos max) {
        // Levels outside the tracked set are ignored silently. Every public method here but
        // nextInstanceIndex follows the same rule: writes do nothing and reads return empty, false
        // or an empty Optional.
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        // Sorts each axis so the box is valid whichever corner comes first: min (10,5,-3) and max
        // (2,8,-7) give Area(2,5,-7,10,8,-3). The same box passed with its corners swapped
        // therefore equals the stored one, and the contains check below rejects it.
        Area area = new Area(
                Math.min(min.m_123341_(), max.m_123341_()), Math.min(min.m_123342_(), max.m_123342_()), Math.min(min.m_123343_(), max.m_123343_()),
                Math.max(min.m_123341_(), max.m_123341_()), Math.max(min.m_123342_(), max.m_123342_()), Math.max(min.m_123343_(), max.m_123343_()));
        // Duplicates are found by record equality, and m_77762_ runs only when the list grew.
        if (!tracker.areas.contains(area)) {
            tracker.areas.add(area);
            tracker.m_77762_();
        }
    }

    /**
     * Same corner sorting and duplicate rule as register; isInsideBossRoom is the only reader of
     * these boxes.
     */
    public static void registerBossRoom(ServerLevel level, BlockPos min, BlockPos max) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        Area area = new Area(
                Math.min(min.m_123341_(), max.m_123341_()), Math.min(min.m_123342_(), max.m_123342_()), Math.min(min.m_123343_(), max.m_123343_()),
                Math.max(min.m_123341_(), max.m_123341_()), Math.max(min.m_123342_(), max.m_123342_()), Math.max(min.m_123343_(), max.m_123343_()));
        if (!tracker.bossRooms.contains(area)) {
            tracker.bossRooms.add(area);
            tracker.m_77762_();
        }
    }

    public static void registerTreasureRoom(ServerLevel level, BlockPos min, BlockPos max) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        Area area = new Area(
                Math.min(min.m_123341_(), max.m_123341_()), Math.min(min.m_123342_(), max.m_123342_()), Math.min(min.m_123343_(), max.m_123343_()),
                Math.max(min.m_123341_(), max.m_123341_()), Math.max(min.m_123342_(), max.m_123342_()), Math.max(min.m_123343_(), max.m_123343_()));
        if (!tracker.treasureRooms.contains(area)) {
            tracker.treasureRooms.add(area);
            tracker.m_77762_();
        }
    }

    /**
     * Returns the first treasure room in registration order whose inclusive box holds pos; later
     * overlapping rooms are never reported.
     */
    public static Optional<Area> treasureRoomContaining(ServerLevel level, BlockPos pos) {
        if (!tracksDungeonAreas(level)) return Optional.empty();
        DungeonAreaTracker tracker = get(level);
        for (Area area : tracker.treasureRooms) {
            if (area.contains(pos)) return Optional.of(area);
        }
        return Optional.empty();
    }

    /**
     * List.copyOf gives an unmodifiable snapshot, so callers cannot change the tracker through it,
     * and later registrations do not show up in a list already returned.
     */
    public static List<Area> treasureRooms(ServerLevel level) {
        if (!tracksDungeonAreas(level)) return List.of();
        return List.copyOf(get(level).treasureRooms);
    }

    /**
     * Exact-bounds lookup: an Area that overlaps a cleansed room but differs in any coordinate
     * gives false.
     */
    public static boolean isTreasureRoomCleansed(ServerLevel level, Area area) {
        if (!tracksDungeonAreas(level)) return false;
        return get(level).cleansedTreasureRooms.contains(area);
    }

    /**
     * Finds the room holding pos first, then checks that room; where rooms overlap, only the first
     * match is tested.
     */
    public static boolean isTreasureRoomCleansed(ServerLevel level, BlockPos pos) {
        Optional<Area> area = treasureRoomContaining(level, pos);
        return area.isPresent() && isTreasureRoomCleansed(level, area.get());
    }

    public static boolean isInsideTreasureRoom(ServerLevel level, BlockPos pos) {
        return treasureRoomContaining(level, pos).isPresent();
    }

    /**
     * Does not check that the area was registered as a treasure room, so any Area can be recorded
     * here.
     */
    public static void markTreasureRoomCleansed(ServerLevel level, Area area) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        if (!tracker.cleansedTreasureRooms.contains(area)) {
            tracker.cleansedTreasureRooms.add(area);
            tracker.m_77762_();
        }
    }

    /**
     * Same corner sorting and duplicate rule as the other register methods; these boxes feed
     * puzzleRoomContaining and puzzleRooms.
     */
    public static void registerPuzzleRoom(ServerLevel level, BlockPos min, BlockPos max) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        Area area = new Area(
                Math.min(min.m_123341_(), max.m_123341_()), Math.min(min.m_123342_(), max.m_123342_()), Math.min(min.m_123343_(), max.m_123343_()),
                Math.max(min.m_123341_(), max.m_123341_()), Math.max(min.m_123342_(), max.m_123342_()), Math.max(min.m_123343_(), max.m_123343_()));
        if (!tracker.puzzleRooms.contains(area)) {
            tracker.puzzleRooms.add(area);
            tracker.m_77762_();
        }
    }

    /**
     * First match in registration order, as with treasureRoomContaining.
     */
    public static Optional<Area> puzzleRoomContaining(ServerLevel level, BlockPos pos) {
        if (!tracksDungeonAreas(level)) return Optional.empty();
        DungeonAreaTracker tracker = get(level);
        for (Area area : tracker.puzzleRooms) {
            if (area.contains(pos)) return Optional.of(area);
        }
        return Optional.empty();
    }

    public static List<Area> puzzleRooms(ServerLevel level) {
        if (!tracksDungeonAreas(level)) return List.of();
        return List.copyOf(get(level).puzzleRooms);
    }

    /**
     * Exact-bounds equality against solvedPuzzleRooms, so the Area should come from
     * puzzleRoomContaining or puzzleRooms.
     */
    public static boolean isPuzzleRoomSolved(ServerLevel level, Area area) {
        if (!tracksDungeonAreas(level)) return false;
        return get(level).solvedPuzzleRooms.contains(area);
    }

    public static boolean isInsidePuzzleRoom(ServerLevel level, BlockPos pos) {
        return puzzleRoomContaining(level, pos).isPresent();
    }

    /**
     * Like markTreasureRoomCleansed, accepts any Area without checking that it is a registered
     * puzzle room.
     */
    public static void markPuzzleRoomSolved(ServerLevel level, Area area) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        if (!tracker.solvedPuzzleRooms.contains(area)) {
            tracker.solvedPuzzleRooms.add(area);
            tracker.m_77762_();
        }
    }

    /**
     * Two markers are equal only when position and id string both match, so one position can hold
     * markers for different entity ids.
     */
    public static void registerPendingBoss(ServerLevel level, BlockPos pos, ResourceLocation entityId) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        PendingBoss marker = new PendingBoss(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), entityId.toString());
        if (!tracker.pendingBosses.contains(marker)) {
            tracker.pendingBosses.add(marker);
            tracker.m_77762_();
        }
    }

    public static List<PendingBoss> pendingBosses(ServerLevel level) {
        if (!tracksDungeonAreas(level)) return List.of();
        return List.copyOf(get(level).pendingBosses);
    }

    /**
     * ArrayList.remove takes out the first equal element; the add-side contains check keeps that
     * to at most one, and m_77762_ runs only if something was removed.
     */
    public static void removePendingBoss(ServerLevel level, PendingBoss boss) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        if (tracker.pendingBosses.remove(boss)) {
            tracker.m_77762_();
        }
    }

    /**
     * Full three-axis inclusive box test, unlike hasAreaNear and nearest, which compare horizontal
     * distance from box centers only.
     */
    public static boolean isInsideDungeon(ServerLevel level, BlockPos pos) {
        if (!tracksDungeonAreas(level)) return false;
        DungeonAreaTracker tracker = get(level);
        for (Area area : tracker.areas) {
            if (area.contains(pos)) return true;
        }
        return false;
    }

    public static boolean isInsideBossRoom(ServerLevel level, BlockPos pos) {
        if (!tracksDungeonAreas(level)) return false;
        DungeonAreaTracker tracker = get(level);
        for (Area area : tracker.bossRooms) {
            if (area.contains(pos)) return true;
        }
        return false;
    }

    /**
     * Measures to each area's center, not its edge. With radius 16 the limit is 256; a center at
     * x=0, z=0 and pos at x=10, z=12 gives 100+144=244, so it returns true. A negative radius
     * squares to the same limit, and a radius above 46340 overflows int.
     */
    public static boolean hasAreaNear(ServerLevel level, BlockPos pos, int radius) {
        if (!tracksDungeonAreas(level)) return false;
        int radiusSq = radius * radius;
        DungeonAreaTracker tracker = get(level);
        for (Area area : tracker.areas) {
            if (area.distanceSquaredTo(pos) <= radiusSq) return true;
        }
        return false;
    }

    public static List<Area> areas(ServerLevel level) {
        if (!tracksDungeonAreas(level)) return List.of();
        return List.copyOf(get(level).areas);
    }

    /**
     * Empties all seven lists and calls m_77762_ once, even when they were already empty.
     */
    public static void clearAll(ServerLevel level) {
        if (!tracksDungeonAreas(level)) return;
        DungeonAreaTracker tracker = get(level);
        tracker.areas.clear();
        tracker.bossRooms.clear();
        tracker.treasureRooms.clear();
        tracker.cleansedTreasureRooms.clear();
        tracker.puzzleRooms.clear();
        tracker.solvedPuzzleRooms.clear();
        tracker.pendingBosses.clear();
        tracker.m_77762_();
    }

    /**
     * Counts one more dungeon instance begun in this level and returns its index. The count is
     * saved and clearAll leaves it, so after a restart no index is given out again.
     */
    public static int nextInstanceIndex(ServerLevel level) {
        // The only public method without the tracksDungeonAreas check, so it counts in any level,
        // and each level keeps its own counter through get(level).
        DungeonAreaTracker tracker = get(level);
        tracker.instanceIndex++;
        tracker.m_77762_();
        return tracker.instanceIndex;
    }

    /**
     * Keeps the area with the smallest squared center distance within maxRadius squared. The
     * strict less-than keeps the earlier area on a tie: distances 100 and 100 return the first
     * one. An empty list or no area in range gives an empty Optional.
     */
    public static Optional<Area> nearest(ServerLevel level, BlockPos pos, int maxRadius) {
        if (!tracksDungeonAreas(level)) return Optional.empty();
        int maxRadiusSq = maxRadius * maxRadius;
        DungeonAreaTracker tracker = get(level);
        Area best = null;
        int bestDistance = Integer.MAX_VALUE;
        for (Area area : tracker.areas) {
            int distance = area.distanceSquaredTo(pos);
            if (distance <= maxRadiusSq && distance < bestDistance) {
                best = area;
                bestDistance = distance;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Bounds are inclusive on both ends, and equality compares all six ints, which the duplicate
     * checks and the cleansed and solved lookups rely on.
     */
    public record Area(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        /**
         * Inclusive on every axis, so a box with min equal to max holds exactly one block.
         */
        public boolean contains(BlockPos pos) {
            return pos.m_123341_() >= this.minX && pos.m_123341_() <= this.maxX
                    && pos.m_123342_() >= this.minY && pos.m_123342_() <= this.maxY
                    && pos.m_123343_() >= this.minZ && pos.m_123343_() <= this.maxZ;
        }

        /**
         * Integer division truncates toward zero: minX -5 and maxX 0 give -5/2 = -2, not -3. For
         * boxes with an even span, the center rounds toward the lower corner on positive
         * coordinates and toward the upper corner on negative ones.
         */
        public BlockPos center() {
            return new BlockPos((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2, (this.minZ + this.maxZ) / 2);
        }

        // Horizontal distance only; Y is ignored.
        public int distanceSquaredTo(BlockPos pos) {
            BlockPos center = center();
            int dx = center.m_123341_() - pos.m_123341_();
            int dz = center.m_123343_() - pos.m_123343_();
            // Each squared term overflows int once an axis difference passes 46340.
            return dx * dx + dz * dz;
        }
    }

    /**
     * The id is kept as a string exactly as registerPendingBoss wrote it; pos() rebuilds the block
     * position from the three stored ints.
     */
    public record PendingBoss(int x, int y, int z, String entityId) {
        public BlockPos pos() {
            return new BlockPos(this.x, this.y, this.z);
        }
    }

    /**
     * The key is compared with ==, so this is true only for the same key object as Level.f_46428_,
     * or when ModDimensions.isDungeon returns true for the level.
     */
    private static boolean tracksDungeonAreas(ServerLevel level) {
        return level.m_46472_() == Level.f_46428_ || ModDimensions.isDungeon(level);
    }
}
