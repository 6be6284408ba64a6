/*
 * Places closed mystical witch doors on the overworld surface, trying for one per 512-block cell.
 * When a player walks through an open door, it sends them to a safe surface spot in the next
 * difficulty zone, farther out from spawn. Server player ticks drive all of it. Every END tick
 * clears an expired cooldown and checks the player's body against nearby open doors. Every 20
 * ticks it re-activates portal effects for open doors within 48 blocks, and every 40 ticks, when
 * world generation is enabled, it fills the 3×3 cells around the player. Candidate spots come from
 * the world seed, so they are the same on every run. Only the per-dimension sets in memory are
 * cleared on stop.
 */
package com.nortevia.worldgen;

import com.nortevia.block.DirectionalGeoBlock;
import com.nortevia.block.MysticalWitchDoorBlock;
import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.ritual.RitualWorldEffectManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MysticalWitchDoorWorldEvents {
    /**
     * Width in blocks of the square generation cells; cell indices use floorDiv, so x = -1 falls
     * in cell -1 and x = 511 in cell 0.
     */
    private static final int CELL_SIZE = 512;
    /**
     * Persistent-data key holding the absolute game time before which a player cannot cross.
     * getLong returns 0 when the key is absent, which reads as no cooldown.
     */
    private static final String COOLDOWN = "iModeWitchDoorTeleportCooldown";
    /**
     * Both maps live only in memory and are cleared on server stop; after a restart a cell's
     * existing door is found again at its seeded candidate spots.
     */
    private static final Map<LevelKey, Set<Long>> KNOWN_DOORS = new HashMap<>();
    /**
     * Packed cell keys, per dimension, of cells that are settled, either because a door was placed
     * or because one was found. A cell whose candidate chunks were all unloaded is not added, so
     * it is retried later.
     */
    private static final Map<LevelKey, Set<Long>> GENERATED_CELLS = new HashMap<>();
    /**
     * Both placement and lookup walk this many seeded spots in the same order, so a door placed at
     * any candidate is found again.
     */
    private static final int CANDIDATES_PER_CELL = 32;

    private MysticalWitchDoorWorldEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Handles only the END phase on server-side players; client copies of the event are
        // ignored.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        long until = player.getPersistentData().getLong(COOLDOWN);
        // Removing the key is housekeeping: the cooldown checks compare with > gameTime, so a past
        // value already counts as expired.
        if (until > 0 && player.level().getGameTime() >= until) {
            player.getPersistentData().remove(COOLDOWN);
        }

        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
            return;
        }

        // Runs on every tick, ahead of the throttled steps below.
        tryCrossOpenDoorPortalNearPlayer(level, player);
        // Adding the entity id staggers players. A player with id 7 refreshes when gameTime % 20
        // == 13.
        if ((level.getGameTime() + player.getId()) % 20L == 0L) {
            refreshOpenDoorPortalsNearPlayer(level, player.blockPosition());
        }

        if (!IModeFeatures.worldGenerationEnabled()) {
            return;
        }

        // Generation is staggered the same way but on a 40-tick period, and only after the feature
        // flag passed.
        if ((level.getGameTime() + player.getId()) % 40L != 0L) {
            return;
        }

        tryGenerateNearPlayer(level, player.blockPosition());
    }

    /**
     * Stores the packed position under the level's dimension id; the set ignores duplicates, so
     * repeated calls from the refresh scan are harmless.
     */
    public static void registerDoor(ServerLevel level, BlockPos pos) {
        KNOWN_DOORS.computeIfAbsent(LevelKey.of(level), ignored -> new HashSet<>()).add(pos.asLong());
    }

    /**
     * Only server players can cross. The door is closed only after a teleport succeeds, so a
     * failed attempt leaves it open.
     */
    public static boolean tryTeleportFromDoor(ServerLevel level, BlockPos source, Entity entity) {
        if (entity instanceof ServerPlayer player) {
            if (!teleportPlayerToNextZone(level, source, player)) {
                return false;
            }

            closeDoorAfterCrossing(level, source);
            return true;
        }
        return false;
    }

    /**
     * Steps run in order: cooldown check, register the door, find a target, load the target chunk,
     * set a 40-tick cooldown, then teleport. The player lands centred on the block, 0.05 above its
     * floor. If no target is found, the door is still registered and false is returned.
     */
    public static boolean teleportPlayerToNextZone(ServerLevel level, BlockPos source, ServerPlayer player) {
        if (player.getPersistentData().getLong(COOLDOWN) > level.getGameTime()) {
            return false;
        }

        registerDoor(level, source);
        BlockPos target = findNextZoneTarget(level, source);
        if (target == null) {
            return false;
        }

        level.getChunk(target.getX() >> 4, target.getZ() >> 4);
        player.getPersistentData().putLong(COOLDOWN, level.getGameTime() + 40L);
        player.teleportTo(level, target.getX() + 0.5, target.getY() + 0.05, target.getZ() + 0.5, player.getYRot(), player.getXRot());
        return true;
    }

    /**
     * Flag 3 on setBlock both updates neighbours and sends the change to clients. The portal
     * effect is deactivated in both branches, so it is cleared even when the block is no longer an
     * open-capable door.
     */
    public static void closeDoorAfterCrossing(ServerLevel level, BlockPos doorPos) {
        BlockState state = level.getBlockState(doorPos);
        if (state.is(ModBlocks.MYSTICAL_WITCH_DOOR.get()) && state.hasProperty(MysticalWitchDoorBlock.OPEN)) {
            level.setBlock(doorPos, state
                    .setValue(MysticalWitchDoorBlock.OPEN, false)
                    .setValue(MysticalWitchDoorBlock.POWERED, false), 3);
            if (level.getBlockEntity(doorPos) instanceof IModeGeoBlockEntity geo) {
                geo.triggerAnim("main", "door_close");
            }
            RitualWorldEffectManager.deactivateWitchDoorPortal(level, doorPos);
            return;
        }

        RitualWorldEffectManager.deactivateWitchDoorPortal(level, doorPos);
    }

    /**
     * Walks outward along the ray from spawn through the source, using the unit vector (ux, uz),
     * and sideways along the perpendicular (px, pz). Example with the next zone spanning
     * 1000..1999 and the source 800 blocks out: width 1000; minimum = max(1280, 800 + 420) = 1280;
     * preferred = max(1620, 1280) = 1620, which the clamp to [1032, 1967] keeps.
     */
    public static BlockPos findNextZoneTarget(ServerLevel level, BlockPos source) {
        int sourceZone = DifficultyZoneManager.getZone(level, source);
        int nextZone = sourceZone + 1;
        BlockPos spawn = level.getSharedSpawnPos();
        double sourceDistance = DifficultyZoneManager.getHorizontalDistanceFromSpawn(level, source);
        double dx = source.getX() - spawn.getX();
        double dz = source.getZ() - spawn.getZ();
        // A source standing on spawn has no direction, so +X is used to avoid dividing by a zero
        // length.
        if (Math.abs(dx) < 0.01 && Math.abs(dz) < 0.01) {
            dx = 1.0D;
            dz = 0.0D;
        }
        double length = Math.sqrt(dx * dx + dz * dz);
        double ux = dx / length;
        double uz = dz / length;
        double px = -uz;
        double pz = ux;

        int nextStart = DifficultyZoneManager.zoneStartDistance(nextZone);
        int nextEnd = DifficultyZoneManager.zoneEndDistance(nextZone);
        // The +1 treats the zone end as inclusive, and the floor of 1 keeps the width positive.
        double nextWidth = Math.max(1.0D, nextEnd - nextStart + 1.0D);
        double minimumRadius = Math.max(nextStart + nextWidth * 0.28D, sourceDistance + Math.max(160.0D, nextWidth * 0.42D));
        double preferredRadius = Math.max(nextStart + nextWidth * 0.62D, minimumRadius);
        preferredRadius = Mth.clamp(preferredRadius, nextStart + 32.0D, nextEnd - 32.0D);

        // There are 44 radial offsets 16 apart, reaching about ±350 blocks, and 61 lateral offsets
        // 6 apart, reaching ±180. That is at most 2684 columns, and each one loads its chunk
        // through findSafeSurfaceTarget.
        double[] radiusOffsets = deterministicOffsets(44, 16.0D);
        double[] lateralOffsets = deterministicOffsets(61, 6.0D);

        for (double radialOffset : radiusOffsets) {
            double radius = Mth.clamp(preferredRadius + radialOffset, nextStart + 24.0D, nextEnd - 24.0D);
            // Guarantees every jump lands more than 128 blocks beyond the source's distance.
            if (radius <= sourceDistance + 128.0D) {
                continue;
            }

            for (double lateral : lateralOffsets) {
                int x = Mth.floor(spawn.getX() + ux * radius + px * lateral);
                int z = Mth.floor(spawn.getZ() + uz * radius + pz * lateral);
                BlockPos target = findSafeSurfaceTarget(level, x, z, nextZone);
                if (target == null) {
                    continue;
                }

                double targetDistance = DifficultyZoneManager.getHorizontalDistanceFromSpawn(level, target);
                // Flooring and the lateral shift can move a spot, so its zone and distance are
                // measured again before it is accepted.
                if (DifficultyZoneManager.getZone(level, target) == nextZone
                        && targetDistance > sourceDistance + 128.0D
                        && targetDistance >= nextStart
                        && targetDistance <= nextEnd) {
                    return target;
                }
            }
        }

        // The fallback has no lateral shift and can still be null if that column falls outside the
        // next zone.
        int fallbackX = Mth.floor(spawn.getX() + ux * preferredRadius);
        int fallbackZ = Mth.floor(spawn.getZ() + uz * preferredRadius);
        return prepareEmergencyNextZoneLanding(level, fallbackX, fallbackZ, nextZone);
    }

    // Offsets alternating around zero: 0, -s, +s, -2s, +2s, ...
    private static double[] deterministicOffsets(int count, double spacing) {
        // count must be at least 1. With count 5 and spacing 16 this gives [0, -16, 16, -32, 32].
        double[] values = new double[count];
        values[0] = 0.0D;
        for (int step = 1; step < count; step++) {
            int ring = (step + 1) / 2;
            values[step] = ring * spacing * (step % 2 == 0 ? 1.0D : -1.0D);
        }
        return values;
    }

    private static BlockPos findSafeSurfaceTarget(ServerLevel level, int x, int z, int expectedZone) {
        // Loading, and if needed generating, the chunk first makes the heightmaps valid.
        level.getChunk(x >> 4, z >> 4);

        // Taking the higher of the two heightmaps puts the target above anything either map
        // counts.
        int y = Math.max(
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z));
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockPos target = ground.above();

        if (DifficultyZoneManager.getZone(level, target) != expectedZone) {
            return null;
        }

        BlockState groundState = level.getBlockState(ground);
        if (!groundState.isFaceSturdy(level, ground, Direction.UP)
                || groundState.is(Blocks.WATER)
                || groundState.is(Blocks.LAVA)) {
            return null;
        }

        BlockState targetState = level.getBlockState(target);
        BlockState aboveState = level.getBlockState(target.above());
        // Both the target and the block above it must be free of fluid and have no collision
        // shape, so a two-block-tall player fits.
        if (!targetState.getFluidState().isEmpty() || !aboveState.getFluidState().isEmpty()) {
            return null;
        }

        if (!targetState.getCollisionShape(level, target).isEmpty()) {
            return null;
        }

        if (!aboveState.getCollisionShape(level, target.above()).isEmpty()) {
            return null;
        }

        return target;
    }

    /**
     * Forces a landing in the given column. Lava or a non-sturdy ground block becomes stone, and
     * the two blocks of standing room are cleared. Water there is cleared too, since it is not air
     * and has a non-negative destroy speed.
     */
    private static BlockPos prepareEmergencyNextZoneLanding(ServerLevel level, int x, int z, int expectedZone) {
        level.getChunk(x >> 4, z >> 4);

        int y = Math.max(
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z),
                level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z));
        BlockPos ground = new BlockPos(x, y - 1, z);
        BlockPos target = ground.above();
        if (DifficultyZoneManager.getZone(level, target) != expectedZone) {
            return null;
        }

        BlockState groundState = level.getBlockState(ground);
        if (groundState.is(Blocks.LAVA)
                || !groundState.isFaceSturdy(level, ground, Direction.UP)) {
            level.setBlock(ground, Blocks.STONE.defaultBlockState(), 3);
        }

        for (BlockPos clear : BlockPos.betweenClosed(target, target.above())) {
            BlockState state = level.getBlockState(clear);
            // Negative destroy speed marks unbreakable blocks such as bedrock, which are left in
            // place.
            if (!state.isAir() && state.getDestroySpeed(level, clear) >= 0.0F) {
                level.setBlock(clear, Blocks.AIR.defaultBlockState(), 3);
            }
        }

        return target;
    }

    private static void tryCrossOpenDoorPortalNearPlayer(ServerLevel level, ServerPlayer player) {
        if (player.getPersistentData().getLong(COOLDOWN) > level.getGameTime()) {
            return;
        }

        BlockPos center = player.blockPosition();
        // Scans a 5×4×5 box, 100 positions, from one block below the feet to two above.
        // betweenClosed reuses one mutable cursor, hence immutable() before a position is kept.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-2, -1, -2), center.offset(2, 2, 2))) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (!state.is(ModBlocks.MYSTICAL_WITCH_DOOR.get()) || !state.hasProperty(MysticalWitchDoorBlock.OPEN) || !state.getValue(MysticalWitchDoorBlock.OPEN)) {
                continue;
            }

            // The first open door whose portal box touches the player and whose teleport succeeds
            // is closed, and the scan stops.
            AABB portalArea = portalAreaForDoor(pos, state);
            if (player.getBoundingBox().intersects(portalArea) && teleportPlayerToNextZone(level, pos.immutable(), player)) {
                closeDoorAfterCrossing(level, pos.immutable());
                return;
            }
        }
    }

    /**
     * Builds a slab 0.8 thick and 1.4 wide, centred on the door block and 2.4 high to cover a
     * two-block opening. A missing FACING falls back to NORTH. Example: a door at (10, 64, 5)
     * facing east gives x 10.1–10.9, y 63.95–66.35, z 4.8–6.2.
     */
    private static AABB portalAreaForDoor(BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(MysticalWitchDoorBlock.FACING)
                ? state.getValue(MysticalWitchDoorBlock.FACING)
                : Direction.NORTH;
        double y0 = pos.getY() - 0.05D;
        double y1 = pos.getY() + 2.35D;
        if (facing.getAxis() == Direction.Axis.X) {
            return new AABB(pos.getX() + 0.10D, y0, pos.getZ() - 0.20D,
                    pos.getX() + 0.90D, y1, pos.getZ() + 1.20D);
        }
        return new AABB(pos.getX() - 0.20D, y0, pos.getZ() + 0.10D,
                pos.getX() + 1.20D, y1, pos.getZ() + 0.90D);
    }

    private static void refreshOpenDoorPortalsNearPlayer(ServerLevel level, BlockPos center) {
        int radius = 48;
        // Covers 97×17×97 positions around the player and skips unloaded chunks.
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -8, -radius), center.offset(radius, 8, radius))) {
            if (!level.hasChunkAt(pos)) {
                continue;
            }

            BlockState state = level.getBlockState(pos);
            if (state.is(ModBlocks.MYSTICAL_WITCH_DOOR.get())
                    && state.hasProperty(MysticalWitchDoorBlock.OPEN)
                    && state.getValue(MysticalWitchDoorBlock.OPEN)) {
                registerDoor(level, pos);
                RitualWorldEffectManager.activateWitchDoorPortal(level, pos.immutable());
            }
        }
    }

    private static void tryGenerateNearPlayer(ServerLevel level, BlockPos playerPos) {
        // floorDiv keeps negative coordinates in the right cell, so x = -1 maps to cell -1, not 0.
        int playerCellX = Math.floorDiv(playerPos.getX(), CELL_SIZE);
        int playerCellZ = Math.floorDiv(playerPos.getZ(), CELL_SIZE);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                tryGenerateCellDoor(level, playerCellX + dx, playerCellZ + dz);
            }
        }
    }

    /**
     * Settled cells return at once. Otherwise existing doors are searched first, which covers a
     * restart, and then candidates are tried in order. hasChunk only reports chunks that are
     * already loaded, so generation never loads chunks itself.
     */
    private static void tryGenerateCellDoor(ServerLevel level, int cellX, int cellZ) {
        LevelKey key = LevelKey.of(level);
        Set<Long> generated = GENERATED_CELLS.computeIfAbsent(key, ignored -> new HashSet<>());
        long cellKey = packCell(cellX, cellZ);
        if (generated.contains(cellKey)) {
            return;
        }

        long baseSeed = mix(level.getSeed(), cellX, cellZ);
        if (cellHasGeneratedDoor(level, cellX, cellZ, baseSeed)) {
            generated.add(cellKey);
            return;
        }
        for (int i = 0; i < CANDIDATES_PER_CELL; i++) {
            // Each candidate index feeds two distinct coordinates into mix, giving every candidate
            // its own seed.
            long seed = mix(baseSeed, i, (i * 31) + 17);
            // floorMod keeps offsets in 0..511. Cell (1, -1) yields x in 512..1023 and z in
            // -512..-1.
            int targetX = cellX * CELL_SIZE + Math.floorMod(seed, CELL_SIZE);
            int targetZ = cellZ * CELL_SIZE + Math.floorMod(seed >>> 16, CELL_SIZE);

            int chunkX = targetX >> 4;
            int chunkZ = targetZ >> 4;
            if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                continue;
            }

            if (tryPlaceDoorAt(level, targetX, targetZ, seed)) {
                generated.add(cellKey);
                return;
            }
        }
    }

    /**
     * Must use the same seed sequence and coordinate formula as tryGenerateCellDoor, or a placed
     * door would not be found.
     */
    private static boolean cellHasGeneratedDoor(ServerLevel level, int cellX, int cellZ, long baseSeed) {
        for (int i = 0; i < CANDIDATES_PER_CELL; i++) {
            long seed = mix(baseSeed, i, (i * 31) + 17);
            int x = cellX * CELL_SIZE + Math.floorMod(seed, CELL_SIZE);
            int z = cellZ * CELL_SIZE + Math.floorMod(seed >>> 16, CELL_SIZE);
            if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                continue;
            }
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Checks the heightmap value and the two blocks below it.
            for (int dy = -2; dy <= 0; dy++) {
                if (level.getBlockState(new BlockPos(x, y + dy, z)).is(ModBlocks.MYSTICAL_WITCH_DOOR.get())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean tryPlaceDoorAt(ServerLevel level, int targetX, int targetZ, long seed) {
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetX, targetZ);
        // Rejects columns within 3 blocks above sea level or within 3 blocks of the build limit.
        if (y <= level.getSeaLevel() + 3 || y >= level.getMaxBuildHeight() - 3) {
            return false;
        }

        BlockPos ground = new BlockPos(targetX, y - 1, targetZ);
        BlockPos door = ground.above();
        BlockState below = level.getBlockState(ground);
        if (!below.isFaceSturdy(level, ground, Direction.UP)
                || below.is(Blocks.WATER)
                || below.is(Blocks.LAVA)) {
            return false;
        }

        if (!level.isEmptyBlock(door) || !level.isEmptyBlock(door.above())) {
            return false;
        }

        if (level.getBlockState(door.below()).is(Blocks.WATER) || level.getBlockState(door.below()).is(Blocks.LAVA)) {
            return false;
        }

        // Bits 32 and up of the seed choose one of the four horizontal directions, so a cell's
        // door always faces the same way.
        Direction facing = Direction.from2DDataValue(Math.floorMod(seed >>> 32, 4));
        BlockState state = ModBlocks.MYSTICAL_WITCH_DOOR.get().defaultBlockState()
                .setValue(DirectionalGeoBlock.FACING, facing)
                .setValue(MysticalWitchDoorBlock.OPEN, false)
                .setValue(MysticalWitchDoorBlock.POWERED, false);
        level.setBlock(door, state, 3);
        registerDoor(level, door);
        return true;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both sets start empty when the next server starts.
        KNOWN_DOORS.clear();
        GENERATED_CELLS.clear();
    }

    private static long packCell(int cellX, int cellZ) {
        // Puts cellX in the high 32 bits. The mask stops a negative cellZ from sign-extending over
        // it, so (1, -1) packs to 0x1FFFFFFFF.
        return ((long) cellX << 32) ^ (cellZ & 0xFFFFFFFFL);
    }

    // SplitMix64-style hash of the seed combined with two coordinates.
    private static long mix(long seed, int cellX, int cellZ) {
        // The casts to long make the products wrap in 64 bits instead of 32.
        long x = seed ^ ((long) cellX * 0x9E3779B97F4A7C15L) ^ ((long) cellZ * 0xC2B2AE3D27D4EB4FL);
        x ^= x >>> 30;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 27;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 31;
        return x;
    }

    /**
     * Keys on the dimension id string, such as minecraft:overworld, so each dimension has one
     * entry.
     */
    private record LevelKey(String id) {
        static LevelKey of(ServerLevel level) {
            return new LevelKey(level.dimension().location().toString());
        }
    }
}
