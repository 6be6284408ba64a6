/*
 * Tracks timed ritual effects in the world and advances them from the server level tick. Starter
 * methods such as createBoneDome, addZoneClaim, addZoneBeacon, createBabasDoor and
 * spawnProvocationWave produce an immediate block, particle or sound effect and append an entry to
 * one of five static lists. At the END phase of each server level, tick hands that level to one
 * method per list; each of these skips entries of other dimensions, counts its own entries down
 * and removes them when they are done. Soul mills keep their state in the per-level
 * SoulMillSavedData instead of a list. Two event handlers also read this state: zone claims cancel
 * most monster spawns inside their radius, and mobs tagged by a provocation wave get a bonus drop.
 */
package com.nortevia.ritual;

import com.nortevia.block.MysticalWitchDoorBlock;
import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.block.entity.WitchCageBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.CaveWhisperXrayS2CPacket;
import com.nortevia.network.packet.WitchDoorPortalS2CPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.worldgen.MysticalWitchDoorWorldEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RitualWorldEffectManager {
    /**
     * Active domes, claims, doors, beacons and waves, held only in memory and shared by every
     * dimension; each entry stores its dimension key so the per-level tick methods can skip
     * entries that belong to other levels.
     */
    private static final List<BoneDome> BONE_DOMES = new ArrayList<>();
    private static final List<ZoneClaim> ZONE_CLAIMS = new ArrayList<>();
    private static final List<BabasDoor> BABAS_DOORS = new ArrayList<>();
    private static final List<ZoneBeacon> ZONE_BEACONS = new ArrayList<>();
    private static final List<ProvocationWave> PROVOCATION_WAVES = new ArrayList<>();
    /**
     * Boolean key written into the persistent data of each mob spawned by a provocation wave;
     * onDrops checks it to decide on bonus loot.
     */
    private static final String PROVOKED_WAVE_TAG = "iModeProvokedWave";

    private RitualWorldEffectManager() {
    }

    /**
     * Empties all five lists and, given a non-null server, also clears the SoulMillSavedData of
     * each of its levels; with a null server only the in-memory lists are reset.
     */
    public static void clearAllRuntimeEffects(MinecraftServer server) {
        BONE_DOMES.clear();
        ZONE_CLAIMS.clear();
        BABAS_DOORS.clear();
        ZONE_BEACONS.clear();
        PROVOCATION_WAVES.clear();
        if (server != null) {
            for (ServerLevel level : server.m_129785_()) {
                SoulMillSavedData.get(level).clear();
            }
        }
    }

    public static void clearAll(MinecraftServer server) {
        clearAllRuntimeEffects(server);
    }

    /**
     * Builds five hollow concentric shells around focus and records each block it writes, so
     * tickBoneDomes can undo them after 3600 ticks (180 seconds at 20 ticks per second).
     */
    public static void createBoneDome(ServerLevel level, BlockPos focus) {
        List<BlockPos> placed = new ArrayList<>();
        int[] radii = {5, 10, 15, 20, 25};
        for (int radius : radii) {
            int r2 = radius * radius;
            // Scans the full cube of side 2*radius+1 around focus for each radius; a position
            // qualifies when its squared distance lies within radius of radius squared, which
            // keeps only a thin shell.
            for (BlockPos pos : BlockPos.m_121940_(focus.m_7918_(-radius, -radius, -radius), focus.m_7918_(radius, radius, radius))) {
                int dx = pos.m_123341_() - focus.m_123341_();
                int dy = pos.m_123342_() - focus.m_123342_();
                int dz = pos.m_123343_() - focus.m_123343_();
                int d2 = dx * dx + dy * dy + dz * dz;
                // For radius 5 the accepted squared distances are 20 to 30: offset (3,4,0) gives
                // 25 and (5,1,0) gives 26, both kept, while (5,3,0) gives 34 and is skipped.
                if (Math.abs(d2 - r2) > radius) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                // Only positions whose state passes m_60795_ or m_247087_ are replaced, so other
                // existing blocks stay as they are and are never recorded for removal.
                if (!state.m_60795_() && !state.m_247087_()) {
                    continue;
                }
                level.m_7731_(pos, Blocks.f_50453_.m_49966_(), 3);
                placed.add(pos.m_7949_());
            }
        }
        // One entry holds all five shells, so every block of this dome is removed in the same
        // tick.
        BONE_DOMES.add(new BoneDome(level.m_46472_(), placed, 20 * 180));
        level.m_8767_(ParticleTypes.f_123745_, focus.m_123341_() + 0.5D, focus.m_123342_() + 1.0D, focus.m_123343_() + 0.5D, 120, 8.0D, 4.0D, 8.0D, 0.08D);
    }

    public static void addZoneClaim(ServerLevel level, BlockPos focus) {
        // A claim covers a 75-block radius around focus for 72000 ticks (one hour);
        // onMobFinalizeSpawn uses the center and radius, tickZoneClaims the countdown.
        ZONE_CLAIMS.add(new ZoneClaim(level.m_46472_(), focus.m_7949_(), 75, 20 * 60 * 60));
        level.m_8767_(ParticleTypes.f_123748_, focus.m_123341_() + 0.5D, focus.m_123342_() + 1.0D, focus.m_123343_() + 0.5D, 160, 6.0D, 1.2D, 6.0D, 0.08D);
    }


    public static void addZoneBeacon(ServerLevel level, BlockPos focus) {
        // Beacons last 12000 ticks (ten minutes); the particle column itself is drawn later by
        // tickZoneBeacons, not here.
        ZONE_BEACONS.add(new ZoneBeacon(level.m_46472_(), focus.m_7949_(), 20 * 60 * 10));
        level.m_5594_(null, focus, SoundEvents.f_11736_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    public static void startSoulMill(ServerLevel level, BlockPos cagePos) {
        // Soul mill state goes to the level's saved data rather than a static list, passing the
        // value of m_46467_ (which tickSoulMills also reads as now) and the tick values 1200 and
        // 100.
        SoulMillSavedData.get(level).add(cagePos, level.m_46467_(), 20 * 60, 100);
        level.m_8767_(ParticleTypes.f_123745_, cagePos.m_123341_() + 0.5D, cagePos.m_123342_() + 1.0D, cagePos.m_123343_() + 0.5D, 80, 0.6D, 1.0D, 0.6D, 0.06D);
    }

    /**
     * Returns the number of marks, built up in three stages that share budgets: cave air samples,
     * entrance marks up to a running total of 72, and monster marks until the total reaches 96.
     */
    public static int revealCaves(ServerLevel level, BlockPos focus) {
        int marks = 0;
        List<BlockPos> xrayPositions = new ArrayList<>();
        // At most 620 samples and 360 collected positions; x and z fall within 64 blocks of focus,
        // y from 56 below to 32 above, clamped to stay 4 blocks inside the range from m_141937_
        // and m_151558_.
        for (int i = 0; i < 620 && xrayPositions.size() < 360; i++) {
            int x = focus.m_123341_() + level.f_46441_.m_188503_(129) - 64;
            int z = focus.m_123343_() + level.f_46441_.m_188503_(129) - 64;
            int y = Mth.m_14045_(focus.m_123342_() + level.f_46441_.m_188503_(89) - 56, level.m_141937_() + 4, level.m_151558_() - 4);
            BlockPos pos = new BlockPos(x, y, z);
            if (level.m_46805_(pos) && isDarkCaveAir(level, pos)) {
                xrayPositions.add(pos.m_7949_());
                // Every qualifying sample is counted and goes into the packet, but only the first
                // 64 get particles, so marks can exceed 64 here.
                if (marks < 64) {
                    level.m_8767_(ParticleTypes.f_175827_, x + 0.5D, y + 0.5D, z + 0.5D, 6, 0.8D, 0.35D, 0.8D, 0.02D);
                }
                marks++;
            }
        }

        // The entrance budget shrinks as cave marks grow: with 50 marks it may add 22 more, and
        // with 72 or more Math.max gives it 0.
        marks += revealCaveEntrances(level, focus, Math.max(0, 72 - marks));

        // The packet carries a lifetime of 1200 ticks and is only sent to players of this level
        // whose squared distance from the focus center is at most 9216, that is within 96 blocks.
        if (!xrayPositions.isEmpty()) {
            CaveWhisperXrayS2CPacket packet = new CaveWhisperXrayS2CPacket(xrayPositions, 20 * 60);
            for (ServerPlayer player : level.m_6907_()) {
                if (player.m_20275_(focus.m_123341_() + 0.5D, focus.m_123342_() + 0.5D, focus.m_123343_() + 0.5D) <= 96.0D * 96.0D) {
                    IModeNetworking.sendToPlayer(player, packet);
                }
            }
        }

        // Monsters within 55 blocks that pass m_6084_ get one marker each until marks reaches 96;
        // if earlier stages already reached 96, none are marked, but the sound below still plays.
        for (Monster monster : level.m_6443_(Monster.class, new AABB(focus).m_82400_(55.0D), LivingEntity::m_6084_)) {
            if (marks >= 96) {
                break;
            }
            level.m_8767_(ParticleTypes.f_123746_, monster.m_20185_(), monster.m_20186_() + 1.0D, monster.m_20189_(), 6, 0.4D, 0.5D, 0.4D, 0.02D);
            marks++;
        }

        level.m_5594_(null, focus, SoundEvents.f_144243_, SoundSource.BLOCKS, 1.2F, 0.55F + level.f_46441_.m_188501_() * 0.20F);
        return marks;
    }

    /**
     * Tries up to 220 random columns within 70 blocks of focus, scanning down from the
     * MOTION_BLOCKING_NO_LEAVES height for at most 28 blocks and not below 4 above m_141937_; the
     * first qualifying block in a column is highlighted and the scan moves on, so each column
     * gives at most one mark and the total never exceeds limit.
     */
    private static int revealCaveEntrances(ServerLevel level, BlockPos focus, int limit) {
        int marks = 0;
        for (int attempt = 0; attempt < 220 && marks < limit; attempt++) {
            int x = focus.m_123341_() + level.f_46441_.m_188503_(141) - 70;
            int z = focus.m_123343_() + level.f_46441_.m_188503_(141) - 70;
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            for (int y = surfaceY; y >= Math.max(level.m_141937_() + 4, surfaceY - 28) && marks < limit; y--) {
                BlockPos air = new BlockPos(x, y, z);
                if (!level.m_46805_(air) || !isDarkCaveAir(level, air) || !touchesOutsideAir(level, air)) {
                    continue;
                }
                highlightEntranceRim(level, air);
                marks++;
                break;
            }
        }
        return marks;
    }

    /**
     * True only when the block state passes m_60795_, m_45527_ is false and m_46803_ is 8 or less;
     * both cave reveal passes require it.
     */
    private static boolean isDarkCaveAir(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60795_() && !level.m_45527_(pos) && level.m_46803_(pos) <= 8;
    }

    /**
     * Looks at the four horizontal neighbours; a loaded neighbour passing m_60795_ counts when it
     * has m_45527_ or an m_46803_ above 11, a looser light limit than the 8 in isDarkCaveAir.
     * Without such a neighbour the result falls back to m_45527_ at the positions from m_7494_ and
     * m_6630_(2).
     */
    private static boolean touchesOutsideAir(ServerLevel level, BlockPos pos) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.m_121945_(direction);
            if (!level.m_46805_(side) || !level.m_8055_(side).m_60795_()) {
                continue;
            }
            if (level.m_45527_(side) || level.m_46803_(side) > 11) {
                return true;
            }
        }
        return level.m_45527_(pos.m_7494_()) || level.m_45527_(pos.m_6630_(2));
    }

    /**
     * Puts particles on the face each neighbour shares with caveAir, skipping neighbours that pass
     * m_60795_ or whose m_60819_ passes m_76170_. Subtracting half of each direction component
     * from the neighbour's center moves the point onto that face: a component of 1 shifts the
     * coordinate from 0.5 to 0 within the block.
     */
    private static void highlightCaveBlockBorders(ServerLevel level, BlockPos caveAir) {
        for (Direction direction : Direction.values()) {
            BlockPos solid = caveAir.m_121945_(direction);
            if (!level.m_46805_(solid)) {
                continue;
            }
            BlockState state = level.m_8055_(solid);
            if (state.m_60795_() || state.m_60819_().m_76170_()) {
                continue;
            }
            double x = solid.m_123341_() + 0.5D - direction.m_122429_() * 0.5D;
            double y = solid.m_123342_() + 0.5D - direction.m_122430_() * 0.5D;
            double z = solid.m_123343_() + 0.5D - direction.m_122431_() * 0.5D;
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, 2, 0.22D, 0.22D, 0.22D, 0.01D);
            level.m_8767_(ParticleTypes.f_175830_, x, y, z, 2, 0.18D, 0.18D, 0.18D, 0.01D);
        }
    }

    /**
     * Marks an entrance with a burst of 18 particles at caveAir and 4 more on each loaded
     * neighbour that does not pass m_60795_, outlining the blocks around the opening.
     */
    private static void highlightEntranceRim(ServerLevel level, BlockPos caveAir) {
        level.m_8767_(ParticleTypes.f_175827_, caveAir.m_123341_() + 0.5D, caveAir.m_123342_() + 0.5D, caveAir.m_123343_() + 0.5D, 18, 0.75D, 0.55D, 0.75D, 0.02D);
        for (Direction direction : Direction.values()) {
            BlockPos rim = caveAir.m_121945_(direction);
            if (!level.m_46805_(rim) || level.m_8055_(rim).m_60795_()) {
                continue;
            }
            level.m_8767_(ParticleTypes.f_123810_, rim.m_123341_() + 0.5D, rim.m_123342_() + 0.5D, rim.m_123343_() + 0.5D, 4, 0.18D, 0.18D, 0.18D, 0.01D);
        }
    }

    /**
     * Only registers the wave with the zone DifficultyZoneManager reports for focus; the mobs come
     * from tickProvocationWaves, starting at the first following END-phase tick of this level
     * because ticksUntilNext starts at 0.
     */
    public static void spawnProvocationWave(ServerLevel level, BlockPos focus) {
        int zone = DifficultyZoneManager.getZone(level, focus);
        PROVOCATION_WAVES.add(new ProvocationWave(level.m_46472_(), focus.m_7949_(), zone));
        level.m_8767_(ParticleTypes.f_123792_, focus.m_123341_() + 0.5D, focus.m_123342_() + 1.0D, focus.m_123343_() + 0.5D, 120, 5.0D, 1.0D, 5.0D, 0.08D);
        level.m_5594_(null, focus, SoundEvents.f_12563_, SoundSource.HOSTILE, 0.75F, 0.65F);
    }

    /**
     * Spreads count mobs around focus: mob i sits at angle 2πi/count plus up to 0.4 radians of
     * jitter, 16 to 33 blocks plus waveIndex away, at the MOTION_BLOCKING_NO_LEAVES height of that
     * column. With count 10 the base angles are 36 degrees apart.
     */
    private static void spawnProvocationWaveBatch(ServerLevel level, BlockPos focus, int zone, int waveIndex, int count) {
        for (int i = 0; i < count; i++) {
            Mob mob = createProvokedMob(level, zone);
            // A null from createProvokedMob skips that slot, so fewer than count mobs may appear.
            if (mob == null) {
                continue;
            }
            double angle = Math.PI * 2.0D * i / Math.max(1, count) + level.f_46441_.m_188500_() * 0.4D;
            int radius = 16 + level.f_46441_.m_188503_(18) + waveIndex;
            int x = focus.m_123341_() + Mth.m_14107_(Math.cos(angle) * radius);
            int z = focus.m_123343_() + Mth.m_14107_(Math.sin(angle) * radius);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            mob.m_7678_(x + 0.5D, y, z + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
            mob.getPersistentData().m_128379_(PROVOKED_WAVE_TAG, true);
            // The stored index is one-based, so the first batch writes 1.
            mob.getPersistentData().m_128405_("iModeProvokedWaveIndex", waveIndex + 1);
            mob.m_6518_(level, level.m_6436_(mob.m_20183_()), MobSpawnType.EVENT, null, null);
            // The mob is added only when m_45786_ passes; otherwise it is dropped along with its
            // tags.
            if (level.m_45786_(mob)) {
                level.m_7967_(mob);
            }
        }
        level.m_8767_(ParticleTypes.f_123792_, focus.m_123341_() + 0.5D, focus.m_123342_() + 1.0D, focus.m_123343_() + 0.5D, 30 + waveIndex * 8, 6.0D, 1.2D, 6.0D, 0.08D);
        // Pitch falls by 0.04 per wave with a floor of 0.55; at the last index 9 it is 1.10 - 0.36
        // = 0.74, so the floor is not reached within ten waves.
        level.m_5594_(null, focus, SoundEvents.f_12355_.m_203334_(), SoundSource.HOSTILE, 0.90F, Math.max(0.55F, 1.10F - waveIndex * 0.04F));
    }

    /**
     * Wave size grows by about 3.33 per index, floored: index 0 gives 10, index 1 gives 10 + 3 =
     * 13, index 2 gives 10 + 6 = 16.
     */
    private static int provocationWaveCount(int waveIndex) {
        return 10 + Mth.m_14143_(waveIndex * 3.3333333F);
    }

    /**
     * Places an open temporary door one block above focus, or above the block north of focus when
     * that spot or the one over it fails m_247087_; the fallback only checks its lower block, and
     * if that fails too nothing happens.
     */
    public static void createBabasDoor(ServerLevel level, BlockPos focus) {
        BlockPos doorPos = focus.m_7494_();
        if (!level.m_8055_(doorPos).m_247087_() || !level.m_8055_(doorPos.m_7494_()).m_247087_()) {
            doorPos = focus.m_121945_(Direction.NORTH).m_7494_();
        }
        if (!level.m_8055_(doorPos).m_247087_()) {
            return;
        }

        // The replaced state is kept so restoreDoor can put it back when the 1200-tick lifetime
        // ends or the door stops being open.
        BlockState old = level.m_8055_(doorPos);
        level.m_7731_(doorPos, ModBlocks.MYSTICAL_WITCH_DOOR.get().m_49966_().m_61124_(MysticalWitchDoorBlock.OPEN, true), 3);
        BABAS_DOORS.add(new BabasDoor(level.m_46472_(), doorPos.m_7949_(), null, old, 20 * 60, true));
        // The portal effect is first sent with a 160-tick lifetime; tickBabasDoors then resends it
        // every 5 game ticks while the door lives.
        sendDoorPortalCardboard(level, doorPos, level.m_8055_(doorPos), 20 * 8);
    }

    /**
     * Turns an open MYSTICAL_WITCH_DOOR into a permanent portal entry; a closed door or any other
     * block instead clears whatever entry sits at doorPos.
     */
    public static void activateWitchDoorPortal(ServerLevel level, BlockPos doorPos) {
        BlockState state = level.m_8055_(doorPos);
        if (!state.m_60713_(ModBlocks.MYSTICAL_WITCH_DOOR.get()) || !state.m_61138_(MysticalWitchDoorBlock.OPEN) || !state.m_61143_(MysticalWitchDoorBlock.OPEN)) {
            deactivateWitchDoorPortal(level, doorPos);
            return;
        }
        // A Baba's Door keeps its entry and the time it has left.
        if (BABAS_DOORS.stream().anyMatch(door -> door.temporary && door.dimension.equals(level.m_46472_()) && door.pos.equals(doorPos))) return;

        // Removing first means repeated activation replaces the entry rather than stacking a
        // second one at the same position.
        deactivateWitchDoorPortal(level, doorPos);
        // Permanent entries carry Integer.MAX_VALUE as ticks and are not counted down; they end
        // only when the door stops being open or a player passes through.
        BABAS_DOORS.add(new BabasDoor(level.m_46472_(), doorPos.m_7949_(), null, state, Integer.MAX_VALUE, false));
        sendDoorPortalCardboard(level, doorPos, state, 20 * 12);
    }

    /**
     * Drops every entry at this position in this dimension, temporary ones included, and tells
     * clients within 160 blocks to clear the portal with a lifetime of 0; facing defaults to NORTH
     * when the state has no FACING.
     */
    public static void deactivateWitchDoorPortal(ServerLevel level, BlockPos doorPos) {
        BABAS_DOORS.removeIf(door -> door.dimension.equals(level.m_46472_()) && door.pos.equals(doorPos));
        Direction facing = Direction.NORTH;
        BlockState state = level.m_8055_(doorPos);
        if (state.m_61138_(MysticalWitchDoorBlock.FACING)) {
            facing = state.m_61143_(MysticalWitchDoorBlock.FACING);
        }
        IModeNetworking.sendToAllNear(level, doorPos, 160.0D, new WitchDoorPortalS2CPacket(doorPos, facing, 0));
    }

    /**
     * Both target helpers pass their position to MysticalWitchDoorWorldEvents.findNextZoneTarget
     * and return its result unchanged.
     */
    private static BlockPos chooseRitualTarget(ServerLevel level, BlockPos origin) {
        return MysticalWitchDoorWorldEvents.findNextZoneTarget(level, origin);
    }

    private static BlockPos chooseDoorTarget(ServerLevel level, BlockPos focus) {
        return MysticalWitchDoorWorldEvents.findNextZoneTarget(level, focus);
    }

    /**
     * Zones below 4 pick uniformly among five vanilla EntityType constants, zone 4 and above among
     * six mod entities; the mob is only created here, not placed or added to the level, and the
     * caller handles a null result.
     */
    private static Mob createProvokedMob(ServerLevel level, int zone) {
        EntityType<? extends Mob> type;
        if (zone < 4) {
            type = switch (level.f_46441_.m_188503_(5)) {
                case 0 -> EntityType.f_20501_;
                case 1 -> EntityType.f_20524_;
                case 2 -> EntityType.f_20479_;
                case 3 -> EntityType.f_20458_;
                default -> EntityType.f_20481_;
            };
        } else {
            type = switch (level.f_46441_.m_188503_(6)) {
                case 0 -> ModEntities.ALCHEMIST_GNOME.get();
                case 1 -> ModEntities.WITCHY_GHOST.get();
                case 2 -> ModEntities.BARBARIAN.get();
                case 3 -> ModEntities.DARK_KNIGHT_SHIELD.get();
                case 4 -> ModEntities.CORRUPTED_HOLY_KNIGHT.get();
                default -> ModEntities.EVIL_SPIRIT.get();
            };
        }
        return type.m_20615_(level);
    }

    /**
     * Cancels a finalizing Monster spawn in a server level with 80% chance for each claim of the
     * same dimension whose radius covers the mob; with radius 75 the squared distance must be at
     * most 5625. Each overlapping claim rolls with its own seed, so two claims cancel about 96% of
     * spawns.
     */
    @SubscribeEvent
    public static void onMobFinalizeSpawn(MobSpawnEvent.FinalizeSpawn event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof Monster mob) || !(mob.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        for (ZoneClaim claim : ZONE_CLAIMS) {
            // A claim whose counter has reached 0 stays in the list until its next tick in
            // tickZoneClaims and is ignored here meanwhile.
            if (!claim.dimension.equals(level.m_46472_()) || claim.ticks <= 0) continue;
            if (mob.m_20183_().m_123331_(claim.center) > claim.radius * claim.radius) continue;
            if (spawnEventRandom(level, mob, claim.center).m_188501_() < 0.80F) {
                event.setSpawnCancelled(true);
                return;
            }
        }
    }

    /**
     * Mixes m_7328_, the mob's block position, the salt position and both UUID halves into one
     * seed; rotating the salt by 17 bits keeps it from cancelling out when the salt equals the
     * mob's own position, since equal values XOR to 0.
     */
    private static RandomSource spawnEventRandom(ServerLevel level, Mob mob, BlockPos saltPos) {
        long seed = level.m_7328_()
            ^ mob.m_20183_().m_121878_()
            ^ Long.rotateLeft(saltPos.m_121878_(), 17)
            ^ mob.m_20148_().getMostSignificantBits()
            ^ Long.rotateLeft(mob.m_20148_().getLeastSignificantBits(), 29)
            ^ 0x70b0d0efL;
        return RandomSource.m_216335_(seed);
    }

    /**
     * Adds one bonus drop for wave-tagged mobs on the server side only: m_188499_ chooses between
     * one WEIRD_COIN and 2 to 4 of Items.f_42500_, since m_188503_(3) gives 0 to 2.
     */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        if (!event.getEntity().getPersistentData().m_128471_(PROVOKED_WAVE_TAG)) {
            return;
        }
        net.minecraft.world.level.Level level = event.getEntity().m_9236_();
        if (level.m_5776_()) {
            return;
        }
        ItemStack bonus = level.f_46441_.m_188499_()
            ? new ItemStack(ModItems.WEIRD_COIN.get(), 1)
            : new ItemStack(Items.f_42500_, 2 + level.f_46441_.m_188503_(3));
        event.getDrops().add(new ItemEntity(level, event.getEntity().m_20185_(), event.getEntity().m_20186_(), event.getEntity().m_20189_(), bonus));
    }

    /**
     * Runs only in the END phase on server levels; the list tick methods filter entries by this
     * level's dimension key, so an entry counts down once per tick of its own level and not of
     * others.
     */
    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        tickBoneDomes(level);
        tickZoneClaims(level);
        tickBabasDoors(level);
        tickZoneBeacons(level);
        tickSoulMills(level, SoulMillSavedData.get(level));
        tickProvocationWaves(level);
    }

    /**
     * A wave fires when its counter is 0 before the decrement, so after the reset to 160 the next
     * batch comes 161 ticks later. Batches with indices 0 to 9 are spawned; at the eleventh firing
     * waveIndex is 10 and the entry is removed without spawning.
     */
    private static void tickProvocationWaves(ServerLevel level) {
        Iterator<ProvocationWave> it = PROVOCATION_WAVES.iterator();
        while (it.hasNext()) {
            ProvocationWave wave = it.next();
            if (!wave.dimension.equals(level.m_46472_()) || wave.ticksUntilNext-- > 0) {
                continue;
            }
            if (wave.waveIndex >= 10) {
                it.remove();
                continue;
            }
            int count = provocationWaveCount(wave.waveIndex);
            spawnProvocationWaveBatch(level, wave.focus, wave.zone, wave.waveIndex, count);
            wave.waveIndex++;
            wave.ticksUntilNext = 160;
        }
    }

    /**
     * A dome is removed on the tick its counter is already 0, which for 3600 is the 3601st tick of
     * its level. Only recorded positions still holding Blocks.f_50453_ are set to Blocks.f_50016_,
     * so blocks changed in the meantime are left alone.
     */
    private static void tickBoneDomes(ServerLevel level) {
        Iterator<BoneDome> it = BONE_DOMES.iterator();
        while (it.hasNext()) {
            BoneDome dome = it.next();
            if (!dome.dimension.equals(level.m_46472_()) || dome.ticks-- > 0) {
                continue;
            }
            for (BlockPos pos : dome.placed) {
                if (level.m_8055_(pos).m_60713_(Blocks.f_50453_)) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                }
            }
            it.remove();
        }
    }

    /**
     * Uses the same countdown as the domes: the claim leaves the list on the tick its counter is
     * found at 0, with no block or sound change.
     */
    private static void tickZoneClaims(ServerLevel level) {
        Iterator<ZoneClaim> it = ZONE_CLAIMS.iterator();
        while (it.hasNext()) {
            ZoneClaim claim = it.next();
            if (!claim.dimension.equals(level.m_46472_()) || claim.ticks-- > 0) {
                continue;
            }
            it.remove();
        }
    }

    /**
     * Removal happens on the tick the counter is 0 before the decrement, and the column is drawn
     * only while it stays positive. Whenever the decremented value is divisible by 5, 32 pairs of
     * particles are stacked at heights 1, 4, up to 94 above the beacon.
     */
    private static void tickZoneBeacons(ServerLevel level) {
        Iterator<ZoneBeacon> it = ZONE_BEACONS.iterator();
        while (it.hasNext()) {
            ZoneBeacon beacon = it.next();
            if (!beacon.dimension.equals(level.m_46472_())) {
                continue;
            }
            if (beacon.ticks-- <= 0) {
                it.remove();
                continue;
            }
            if (beacon.ticks % 5 == 0) {
                for (int y = 0; y < 96; y += 3) {
                    level.m_8767_(ParticleTypes.f_123810_, beacon.pos.m_123341_() + 0.5D, beacon.pos.m_123342_() + 1.0D + y, beacon.pos.m_123343_() + 0.5D, 1, 0.05D, 0.05D, 0.05D, 0.0D);
                    level.m_8767_(ParticleTypes.f_175827_, beacon.pos.m_123341_() + 0.5D, beacon.pos.m_123342_() + 1.0D + y, beacon.pos.m_123343_() + 0.5D, 1, 0.03D, 0.03D, 0.03D, 0.0D);
                }
            }
        }
    }

    /**
     * Driven by saved data and game time rather than a countdown: an entry expires once now
     * reaches expiresAt, waits while now is before nextProcessAt or its cage is not loaded, and
     * otherwise is processed once and removed.
     */
    private static void tickSoulMills(ServerLevel level, SoulMillSavedData data) {
        Iterator<SoulMillSavedData.SoulMillState> it = data.iterator();
        long now = level.m_46467_();
        boolean dirty = false;
        while (it.hasNext()) {
            SoulMillSavedData.SoulMillState mill = it.next();
            if (now >= mill.expiresAt) {
                it.remove();
                dirty = true;
                continue;
            }
            if (now < mill.nextProcessAt || !level.m_46805_(mill.cagePos)) {
                continue;
            }
            // When the cage holds an entity it is taken out, one MOB_SOUL item appears 1.2 blocks
            // above the cage center and particles burst; with or without a captured entity the
            // entry leaves the data here.
            if (level.m_7702_(mill.cagePos) instanceof WitchCageBlockEntity cage && cage.hasCapturedEntity()) {
                cage.removeCapturedEntity();
                ItemEntity soul = new ItemEntity(level, mill.cagePos.m_123341_() + 0.5D, mill.cagePos.m_123342_() + 1.2D, mill.cagePos.m_123343_() + 0.5D, new ItemStack(ModItems.MOB_SOUL.get()));
                level.m_7967_(soul);
                level.m_8767_(ParticleTypes.f_123745_, mill.cagePos.m_123341_() + 0.5D, mill.cagePos.m_123342_() + 1.0D, mill.cagePos.m_123343_() + 0.5D, 55, 0.5D, 0.8D, 0.5D, 0.08D);
                it.remove();
                dirty = true;
            } else {
                it.remove();
                dirty = true;
            }
        }
        // m_77762_ is called once after the loop, and only when at least one entry was removed.
        if (dirty) {
            data.m_77762_();
        }
    }

    /**
     * Checks each door of this level every tick; a door ends when its block is no longer an open
     * MYSTICAL_WITCH_DOOR, when a temporary door's time runs out, or when teleportPlayerToNextZone
     * accepts a player inside its portal area.
     */
    private static void tickBabasDoors(ServerLevel level) {
        Iterator<BabasDoor> it = BABAS_DOORS.iterator();
        while (it.hasNext()) {
            BabasDoor door = it.next();
            if (!door.dimension.equals(level.m_46472_())) {
                continue;
            }

            BlockState doorState = level.m_8055_(door.pos);
            boolean openDoor = doorState.m_60713_(ModBlocks.MYSTICAL_WITCH_DOOR.get())
                && doorState.m_61138_(MysticalWitchDoorBlock.OPEN)
                && doorState.m_61143_(MysticalWitchDoorBlock.OPEN);
            if (!openDoor) {
                it.remove();
                restoreDoor(level, door);
                continue;
            }

            if (door.temporary && door.ticks-- <= 0) {
                it.remove();
                restoreDoor(level, door);
                continue;
            }
            // Permanent doors skip the countdown, and their ticks are pinned back to
            // Integer.MAX_VALUE if the value ever differs.
            if (!door.temporary && door.ticks != Integer.MAX_VALUE) {
                door.ticks = Integer.MAX_VALUE;
            }

            // Resends the portal effect with a 240-tick lifetime every 5 game ticks, so clients
            // get a fresh copy long before the previous one runs out.
            if (level.m_46467_() % 5L == 0L) {
                sendDoorPortalCardboard(level, door.pos, doorState, 20 * 12);
            }

            AABB area = portalAreaForDoor(door.pos, doorState);
            // Only the first player that teleportPlayerToNextZone accepts is handled; the break is
            // needed because the entry was just removed through the iterator, and a second
            // it.remove() in this pass would throw IllegalStateException.
            for (net.minecraft.server.level.ServerPlayer player : level.m_6443_(net.minecraft.server.level.ServerPlayer.class, area, LivingEntity::m_6084_)) {
                if (!MysticalWitchDoorWorldEvents.teleportPlayerToNextZone(level, door.pos, player)) continue;
                level.m_5594_(null, door.pos, SoundEvents.f_12287_, SoundSource.BLOCKS, 0.55F, 1.45F);
                it.remove();
                restoreDoor(level, door);
                break;
            }
        }
    }

    /**
     * For a FACING on the X axis the box spans 0.8 in x and 1.4 in z; otherwise the two extents
     * are swapped. Height runs from 0.05 below the block to 2.35 above its bottom, and a state
     * without FACING is treated as NORTH.
     */
    private static AABB portalAreaForDoor(BlockPos pos, BlockState state) {
        Direction facing = state.m_61138_(MysticalWitchDoorBlock.FACING) ? state.m_61143_(MysticalWitchDoorBlock.FACING) : Direction.NORTH;
        double y0 = pos.m_123342_() - 0.05D;
        double y1 = pos.m_123342_() + 2.35D;
        if (facing.m_122434_() == Direction.Axis.X) {
            return new AABB(pos.m_123341_() + 0.10D, y0, pos.m_123343_() - 0.20D, pos.m_123341_() + 0.90D, y1, pos.m_123343_() + 1.20D);
        }
        return new AABB(pos.m_123341_() - 0.20D, y0, pos.m_123343_() + 0.10D, pos.m_123341_() + 1.20D, y1, pos.m_123343_() + 0.90D);
    }

    /**
     * Sends the portal effect to clients within 160 blocks using the door's FACING, or NORTH when
     * the state lacks it; the clear paths in this class send a lifetime of 0 instead.
     */
    private static void sendDoorPortalCardboard(ServerLevel level, BlockPos doorPos, BlockState state, int lifetimeTicks) {
        Direction facing = state.m_61138_(MysticalWitchDoorBlock.FACING) ? state.m_61143_(MysticalWitchDoorBlock.FACING) : Direction.NORTH;
        IModeNetworking.sendToAllNear(level, doorPos, 160.0D, new WitchDoorPortalS2CPacket(doorPos, facing, lifetimeTicks));
    }

    /**
     * Does nothing when the block is no longer the door, so a broken door is neither replaced nor
     * announced to clients. A temporary door gets its saved state back; a permanent one stays but
     * is set to OPEN false and POWERED false and plays door_close.
     */
    private static void restoreDoor(ServerLevel level, BabasDoor door) {
        if (!level.m_8055_(door.pos).m_60713_(ModBlocks.MYSTICAL_WITCH_DOOR.get())) return;
        if (door.temporary) {
            level.m_7731_(door.pos, door.replaced, 3);
        } else {
            BlockState current = level.m_8055_(door.pos);
            if (current.m_61138_(MysticalWitchDoorBlock.OPEN)) {
                level.m_7731_(door.pos, current.m_61124_(MysticalWitchDoorBlock.OPEN, false).m_61124_(MysticalWitchDoorBlock.POWERED, false), 3);
                if (level.m_7702_(door.pos) instanceof IModeGeoBlockEntity geo) {
                    geo.triggerAnim("main", "door_close");
                }
            }
        }
        // The clearing packet uses NORTH and a lifetime of 0 whatever the door's facing was.
        IModeNetworking.sendToAllNear(level, door.pos, 160.0D, new WitchDoorPortalS2CPacket(door.pos, Direction.NORTH, 0));
    }

    /**
     * Holds the exact positions written for one dome, so only those are cleared when its ticks run
     * out.
     */
    private static final class BoneDome {
        final ResourceKey<Level> dimension;
        final List<BlockPos> placed;
        int ticks;

        BoneDome(ResourceKey<Level> dimension, List<BlockPos> placed, int ticks) {
            this.dimension = dimension;
            this.placed = placed;
            this.ticks = ticks;
        }
    }

    /**
     * Spawn-suppression area: center and radius in blocks for onMobFinalizeSpawn, plus the ticks
     * left before tickZoneClaims removes it.
     */
    private static final class ZoneClaim {
        final ResourceKey<Level> dimension;
        final BlockPos center;
        final int radius;
        int ticks;

        ZoneClaim(ResourceKey<Level> dimension, BlockPos center, int radius, int ticks) {
            this.dimension = dimension;
            this.center = center;
            this.radius = radius;
            this.ticks = ticks;
        }
    }

    private static final class ZoneBeacon {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        int ticks;

        ZoneBeacon(ResourceKey<Level> dimension, BlockPos pos, int ticks) {
            this.dimension = dimension;
            this.pos = pos;
            this.ticks = ticks;
        }
    }

    /**
     * temporary decides whether restoreDoor puts replaced back or just closes the door, and
     * whether ticks is counted down at all.
     */
    private static final class BabasDoor {
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final BlockPos target;
        final BlockState replaced;
        int ticks;
        final boolean temporary;

        BabasDoor(ResourceKey<Level> dimension, BlockPos pos, BlockPos target, BlockState replaced, int ticks, boolean temporary) {
            this.dimension = dimension;
            this.pos = pos;
            this.target = target;
            this.replaced = replaced;
            this.ticks = ticks;
            this.temporary = temporary;
        }
    }

    /**
     * waveIndex is the next batch to spawn and ticksUntilNext the wait before it; zone is fixed at
     * creation, so later zone lookups do not change this wave's mob pool.
     */
    private static final class ProvocationWave {
        private final ResourceKey<Level> dimension;
        private final BlockPos focus;
        private final int zone;
        private int waveIndex = 0;
        private int ticksUntilNext = 0;

        private ProvocationWave(ResourceKey<Level> dimension, BlockPos focus, int zone) {
            this.dimension = dimension;
            this.focus = focus;
            this.zone = zone;
        }
    }

}
