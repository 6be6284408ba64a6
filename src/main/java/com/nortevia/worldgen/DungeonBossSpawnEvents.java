/*
 * Spawns dungeon bosses from pending markers held by DungeonAreaTracker once a player comes close,
 * and places an exit mirror when one of the boss types dies in a dungeon level. At the end of each
 * server level tick, onLevelTick walks the pending markers. Most bosses spawn on the first check
 * tick (every 20th) that finds a player within 18 blocks. The samurai instead starts a 60-tick
 * particle countdown, tracked in SAMURAI_INTROS, and spawns when it ends. A marker leaves the
 * tracker only when spawnBoss returns true, so a false result keeps it pending for a later retry.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.block.DirectionalGeoBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModDimensions;
import com.nortevia.registry.ModEntities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DungeonBossSpawnEvents {
    /**
     * Proximity is polled only when the level's tick counter is a multiple of this value, so
     * approach checks run once every 20 ticks instead of every tick.
     */
    private static final int CHECK_INTERVAL_TICKS = 20;
    /**
     * Length of the samurai countdown, and also the reference that tickSamuraiIntro subtracts from
     * to get the animation age.
     */
    private static final int SAMURAI_INTRO_TICKS = 60;
    /**
     * Compared as a squared distance in hasPlayerNear, so the real threshold is 18 × 18 = 324.
     */
    private static final double BOSS_ACTIVATION_RADIUS = 18.0;
    /**
     * Remaining intro ticks for each samurai marker, found again on each tick through PendingBoss
     * equality and hashing. The map is static and shared by every level. An entry is dropped when
     * its countdown ends, whether or not the spawn succeeds.
     */
    private static final Map<DungeonAreaTracker.PendingBoss, Integer> SAMURAI_INTROS = new HashMap<>();

    private DungeonBossSpawnEvents() {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        // Computed once per tick, so every marker in this pass shares the same check decision.
        boolean slowCheckTick = level.m_46467_() % CHECK_INTERVAL_TICKS == 0L;
        for (DungeonAreaTracker.PendingBoss marker : DungeonAreaTracker.pendingBosses(level)) {
            if (isSamuraiBoss(marker)) {
                // The samurai gets a particle intro countdown before it actually spawns.
                Integer introTicksLeft = SAMURAI_INTROS.get(marker);
                // Once a countdown has started, it advances every tick without rechecking
                // slowCheckTick or player distance.
                if (introTicksLeft != null) {
                    tickSamuraiIntro(level, marker, introTicksLeft);
                    // Trace: the start tick stores 60 and draws age 0. The next tick reads 60,
                    // draws age 0 again and stores 59, and so on down to 1. At 1 the entry is
                    // removed and a spawn is tried. If the spawn fails, the marker stays pending,
                    // and the full intro restarts on a later check tick with a player near.
                    if (introTicksLeft <= 1) {
                        SAMURAI_INTROS.remove(marker);
                        if (spawnBoss(level, marker)) {
                            DungeonAreaTracker.removePendingBoss(level, marker);
                        }
                    } else {
                        SAMURAI_INTROS.put(marker, introTicksLeft - 1);
                    }
                    continue;
                }

                // A samurai with no countdown yet starts one only on a check tick with a player
                // near, and its first frame is drawn at once.
                if (slowCheckTick && hasPlayerNear(level, marker)) {
                    SAMURAI_INTROS.put(marker, SAMURAI_INTRO_TICKS);
                    tickSamuraiIntro(level, marker, SAMURAI_INTRO_TICKS);
                }
                continue;
            }

            // Non-samurai bosses skip any intro and spawn on the first check tick that finds a
            // player near.
            if (!slowCheckTick || !hasPlayerNear(level, marker)) {
                continue;
            }
            if (spawnBoss(level, marker)) {
                DungeonAreaTracker.removePendingBoss(level, marker);
            }
        }
    }

    @SubscribeEvent
    public static void onDungeonBossDeath(LivingDeathEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Any of the three boss types dying in a dungeon level places a mirror, whether or not it
        // came from a marker.
        if (!ModDimensions.isDungeon(level) || !isDungeonBoss(dead)) {
            return;
        }

        spawnExitMirror(level, dead.m_20183_());
    }

    private static boolean isDungeonBoss(LivingEntity entity) {
        // Matches by entity type identity against the three registered boss types.
        return entity.m_6095_() == ModEntities.CORRUPTED_KNIGHT.get()
                || entity.m_6095_() == ModEntities.SAMURAI.get()
                || entity.m_6095_() == ModEntities.GOLDEN_TREE.get();
    }

    private static void spawnExitMirror(ServerLevel level, BlockPos origin) {
        BlockPos pos = findMirrorSpot(level, origin);
        BlockState mirror = ModBlocks.MAGIC_MIRROR.get().m_49966_();
        // FACING is set to NORTH only when the default state carries that property; otherwise the
        // default state is placed unchanged.
        if (mirror.m_61138_(DirectionalGeoBlock.FACING)) {
            mirror = mirror.m_61124_(DirectionalGeoBlock.FACING, Direction.NORTH);
        }
        level.m_7731_(pos, mirror, 3);
        level.m_8767_(
                ParticleTypes.f_123789_,
                pos.m_123341_() + 0.5,
                pos.m_123342_() + 1.0,
                pos.m_123343_() + 0.5,
                80,
                0.45,
                0.9,
                0.45,
                0.08
        );
    }

    /**
     * Scans cubes of growing radius, 0 to 4, around origin, each spanning from one block below to
     * two above. Radius 0 is a 1×4×1 column and radius 4 is a 9×4×9 box, so inner positions are
     * rescanned. The first position wins when it and the block above pass m_247087_ and the block
     * below passes m_60783_ on its upward face. If none qualifies, origin is returned unchanged.
     */
    private static BlockPos findMirrorSpot(ServerLevel level, BlockPos origin) {
        for (int radius = 0; radius <= 4; radius++) {
            for (BlockPos scan : BlockPos.m_121940_(
                    origin.m_7918_(-radius, -1, -radius),
                    origin.m_7918_(radius, 2, radius)
            )) {
                BlockPos pos = scan.m_7949_();
                if (level.m_8055_(pos).m_247087_()
                        && level.m_8055_(pos.m_7494_()).m_247087_()
                        && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                    return pos;
                }
            }
        }
        return origin;
    }

    private static boolean isSamuraiBoss(DungeonAreaTracker.PendingBoss marker) {
        // The marker's stored string must equal the samurai registry id's full string form,
        // namespace included.
        return marker.entityId().equals(ModEntities.SAMURAI.getId().toString());
    }

    /**
     * Draws one frame of 20 points spaced π/10 apart on a circle. The circle rotates 0.28 rad per
     * age tick, and its radius shrinks from 6 by 0.05 per tick until it reaches 4 at age 40. Point
     * heights repeat in a cycle of six steps of 0.75. Example: age 10 gives a radius of 5.5 and a
     * starting angle of 2.8 rad.
     */
    private static void tickSamuraiIntro(ServerLevel level, DungeonAreaTracker.PendingBoss marker, int ticksLeft) {
        int age = Math.max(0, SAMURAI_INTRO_TICKS - ticksLeft);
        BlockPos center = marker.pos();
        double baseX = center.m_123341_() + 0.5;
        double baseY = center.m_123342_() + 1.0;
        double baseZ = center.m_123343_() + 0.5;
        double radius = 6.0 - Math.min(2.0, age * 0.05);

        for (int i = 0; i < 20; i++) {
            double angle = age * 0.28 + i * (Math.PI / 10.0);
            double x = baseX + Math.cos(angle) * radius;
            double z = baseZ + Math.sin(angle) * radius;
            double y = baseY + (i % 6) * 0.75;
            level.m_8767_(ParticleTypes.f_276452_, x, y, z, 4, 0.35, 1.2, 0.35, 0.025);
            // Points 0, 4, 8, 12 and 16 also emit one extra particle.
            if (i % 4 == 0) {
                level.m_8767_(ParticleTypes.f_123744_, x, y, z, 1, 0.08, 0.18, 0.08, 0.01);
            }
        }

        // The centre particle appears at ages 0, 20 and 40, and on each of the last ten countdown
        // ticks (ages 50 to 59).
        if (ticksLeft <= 10 || age % 20 == 0) {
            level.m_8767_(ParticleTypes.f_123747_, baseX, baseY + 2.0, baseZ, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    private static boolean hasPlayerNear(ServerLevel level, DungeonAreaTracker.PendingBoss marker) {
        double maxDistanceSq = BOSS_ACTIVATION_RADIUS * BOSS_ACTIVATION_RADIUS;
        double x = marker.x() + 0.5;
        double y = marker.y() + 0.5;
        double z = marker.z() + 0.5;
        // Returns on the first player that passes the m_5833_ check and lies within the squared
        // radius of the marker block's centre.
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20275_(x, y, z) <= maxDistanceSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * The return value tells the caller whether to drop the marker. It is true when the boss
     * spawned, and also for markers that can never succeed: an unparseable id or a type that is
     * not a Mob. It is false only when the id parses but is absent from the entity registry, so
     * that marker is retried.
     */
    private static boolean spawnBoss(ServerLevel level, DungeonAreaTracker.PendingBoss marker) {
        ResourceLocation entityId = ResourceLocation.m_135820_(marker.entityId());
        if (entityId == null) {
            IMode.LOGGER.warn("Invalid pending dungeon boss entity id {} at {}", marker.entityId(), marker.pos());
            return true;
        }

        EntityType<?> entityType = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        if (entityType == null) {
            IMode.LOGGER.warn("Missing pending dungeon boss entity type {} at {}", entityId, marker.pos());
            return false;
        }

        Entity entity = entityType.m_20615_(level);
        if (!(entity instanceof Mob boss)) {
            IMode.LOGGER.warn("Pending dungeon boss entity type {} is not a mob at {}", entityId, marker.pos());
            return true;
        }

        // The boss is centred on the marker block, one block above its y, with a random yaw from 0
        // to 360 degrees.
        boss.m_7678_(marker.x() + 0.5, marker.y() + 1.0, marker.z() + 0.5, level.f_46441_.m_188501_() * 360.0f, 0.0f);
        // The boss is tagged through DungeonMobSpawnEvents before m_6518_ runs and before it is
        // added to the level.
        DungeonMobSpawnEvents.markExplicitDungeonMob(boss);
        boss.m_6518_(level, level.m_6436_(marker.pos()), MobSpawnType.COMMAND, null, null);
        boss.m_21530_();
        level.m_47205_(boss);
        IMode.LOGGER.info("Spawned dungeon boss {} at {} after player approach", entityId, marker.pos());
        return true;
    }
}
