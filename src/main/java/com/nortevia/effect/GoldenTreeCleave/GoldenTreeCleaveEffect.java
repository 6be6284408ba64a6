/*
 * Runs a client-side particle effect for one cleave from a boss position to a target position, in
 * three phases. spawnCleave queues a CleaveInstance in the shared ACTIVE_CLEAVES list.
 * onClientTick advances every queued instance once per tick. It drops an instance when its level
 * is gone, when its tick throws or when it is dead. Each instance passes through windup (ages
 * 1–40), cleave (41–60) and trench (61–130), and its age picks the particle routine.
 * getActiveCleaves hands the same list to the renderer, which reads each instance's age, progress
 * and alpha to draw the arc and trench.
 */
package com.nortevia.effect.GoldenTreeCleave;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenTreeCleaveEffect {

    /**
     * True only while the given level is still the client's current level object and a player
     * exists. The comparison is by identity, so an instance created in an earlier level counts as
     * dead once the client holds a different level object.
     */
    private static boolean clientLevelAlive(ClientLevel level) {
        Minecraft mc = Minecraft.m_91087_();
        return level != null && mc.f_91073_ == level && mc.f_91074_ != null;
    }

    /**
     * Shared by onClientTick, which adds and removes entries, and the renderer, which walks this
     * same list object through getActiveCleaves.
     */
    private static final List<CleaveInstance> ACTIVE_CLEAVES = new ArrayList<>();

    /**
     * Phase lengths in ticks. The phases run back to back, so the cleave ends at age 60 and the
     * trench at age 130, the age at which isDead turns true.
     */
    public static final int WINDUP_DURATION = 40;
    public static final int CLEAVE_DURATION = 20;
    public static final int TRENCH_DURATION = 70;
    public static final double TRENCH_LENGTH = 44.0;
    public static final double TRENCH_WIDTH = 8.0;

    /**
     * The vector holds RGB in the 0–1 range and the second argument is the particle scale.
     */
    private static final DustParticleOptions MOLTEN_GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.1f), 2.0f);
    private static final DustParticleOptions WOOD_SHARD =
            new DustParticleOptions(new Vector3f(0.45f, 0.25f, 0.1f), 1.5f);
    private static final DustParticleOptions GOLD_LEAF =
            new DustParticleOptions(new Vector3f(0.9f, 0.75f, 0.0f), 1.2f);
    private static final DustParticleOptions PURE_LIGHT =
            new DustParticleOptions(new Vector3f(1.0f, 1.0f, 0.8f), 2.5f);

    /**
     * Captures the client level at call time. With no level loaded the request is dropped, so
     * nothing is queued before a world exists.
     */
    public static void spawnCleave(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_CLEAVES.add(new CleaveInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work happens only in the END phase; without this check each instance would age twice per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        // With no level or no player every instance is stale, so the whole list is emptied at once
        // instead of being checked one by one.
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) {
            ACTIVE_CLEAVES.clear();
            return;
        }

        // Removal goes through the iterator so the list can shrink while it is walked without a
        // ConcurrentModificationException.
        Iterator<CleaveInstance> it = ACTIVE_CLEAVES.iterator();
        while (it.hasNext()) {
            CleaveInstance c = it.next();
            if (!c.isLevelAlive()) {
                it.remove();
                continue;
            }
            // A RuntimeException from one instance removes only that instance and lets the others
            // keep ticking.
            try {
                c.tick();
            } catch (RuntimeException ignored) {
                it.remove();
                continue;
            }
            // Checked after tick, so an instance still gets its last trench tick at age 130 before
            // it is removed.
            if (c.isDead()) {
                it.remove();
            }
        }
    }

    public static List<CleaveInstance> getActiveCleaves() {
        return ACTIVE_CLEAVES;
    }

    /**
     * Holds one cleave's geometry and timeline. The constructor fixes the geometry, and only age
     * changes afterwards.
     */
    public static class CleaveInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;

        private final Vec3 direction;
        private final Vec3 perpendicular;
        private final Vec3 trenchStart;
        private final Vec3 trenchEnd;

        private int age = 0;
        private final Random random = new Random();

        public CleaveInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;

            // direction is the unit vector from boss to target. Example: boss (0,64,0) and target
            // (30,64,0) give direction (1,0,0), perpendicular (0,0,1), trenchStart (4,64,0) and
            // trenchEnd (35,64,0).
            Vec3 dir = targetPos.m_82546_(bossPos);
            this.direction = dir.m_82541_();

            // Horizontal vector at right angles to the cleave direction
            this.perpendicular = new Vec3(-direction.f_82481_, 0, direction.f_82479_);

            // The trench starts 4 blocks in front of the boss and runs 5 blocks past the target.
            // perpendicular uses only direction's x and z, so its length equals direction's
            // horizontal length. A target above or below the boss therefore gives a shorter
            // perpendicular and a narrower trench.
            this.trenchStart = bossPos.m_82549_(direction.m_82490_(4.0));
            this.trenchEnd = targetPos.m_82549_(direction.m_82490_(5.0));
        }

        public void tick() {
            // onClientTick checks isLevelAlive before calling tick, so this branch matters only
            // for other callers.
            if (!isLevelAlive()) {
                // Push the age past the end so the instance counts as dead
                age = 1073741823;
                return;
            }
            // age is incremented first, so the first tick runs with age 1 and the windup covers
            // ages 1–40 inclusive.
            age++;
            if (age <= WINDUP_DURATION) {
                spawnWindup();
            } else if (age <= WINDUP_DURATION + CLEAVE_DURATION) {
                spawnCleave();
            } else if (age <= WINDUP_DURATION + CLEAVE_DURATION + TRENCH_DURATION) {
                spawnTrench();
            }
        }

        private void spawnWindup() {
            // progress runs from 0.025 at age 1 to 1.0 at age 40, so the ring radius grows from
            // 0.075 to 3 blocks. Particles start 20–30 blocks above the boss with a downward
            // velocity.
            float progress = (float) age / WINDUP_DURATION;

            for (int i = 0; i < 4; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 3.0 * progress;
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                double y = bossPos.f_82480_ + 20 + random.nextDouble() * 10;

                level.m_7106_(PURE_LIGHT, x, y, z, 0, -0.2, 0);
                level.m_7106_(GOLD_LEAF, x, y, z, 0, -0.1, 0);
            }

            // Every third tick one particle marks the point 25 blocks above the boss, the same
            // height the renderer's arc starts from.
            if (age % 3 == 0) {
                level.m_7106_(ParticleTypes.f_123747_,
                        bossPos.f_82479_, bossPos.f_82480_ + 25, bossPos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnCleave() {
            // cleaveAge runs 1–20 in this phase. The burst at the target fires on cleaveAge 1–3,
            // and debris fires on 1–11.
            int cleaveAge = age - WINDUP_DURATION;

            if (cleaveAge <= 3) {
                level.m_7106_(ParticleTypes.f_123747_,
                        targetPos.f_82479_, targetPos.f_82480_ + 5, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_,
                        targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 0, 0, 0);
            }

            if (cleaveAge < 12) {
                for (int i = 0; i < 8; i++) {
                    double t = random.nextDouble();
                    Vec3 trenchPoint = trenchStart.m_165921_(trenchEnd, t);

                    // widthOffset is uniform in [-4, 4) blocks across the trench. Its sign sets
                    // which way the debris moves along perpendicular, so shards on each side move
                    // away from the centerline. An offset of exactly 0 goes to the negative side.
                    double widthOffset = (random.nextDouble() - 0.5) * TRENCH_WIDTH;
                    Vec3 spawnPos = trenchPoint.m_82549_(perpendicular.m_82490_(widthOffset));

                    double vx = perpendicular.f_82479_ * (widthOffset > 0 ? 1 : -1) * (0.5 + random.nextDouble() * 0.5);
                    double vy = 0.5 + random.nextDouble() * 0.8;
                    double vz = perpendicular.f_82481_ * (widthOffset > 0 ? 1 : -1) * (0.5 + random.nextDouble() * 0.5);

                    level.m_7106_(WOOD_SHARD,
                            spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_,
                            vx, vy, vz);

                    // About 32% of shards also get a slower molten particle, with 30% of the
                    // sideways speed and half the upward speed.
                    if (random.nextFloat() < 0.32f) {
                        level.m_7106_(MOLTEN_GOLD,
                                spawnPos.f_82479_, spawnPos.f_82480_ + 0.2, spawnPos.f_82481_,
                                vx * 0.3, vy * 0.5, vz * 0.3);
                    }
                }
            }
        }

        private void spawnTrench() {
            for (int i = 0; i < 4; i++) {
                double t = random.nextDouble();
                Vec3 trenchPoint = trenchStart.m_165921_(trenchEnd, t);
                // Scaled by 0.8, the offset stays within ±3.2 blocks. That is inside the 4-block
                // half-width of the renderer's quad, so these particles sit over the drawn trench.
                double widthOffset = (random.nextDouble() - 0.5) * TRENCH_WIDTH * 0.8;
                Vec3 spawnPos = trenchPoint.m_82549_(perpendicular.m_82490_(widthOffset));
                level.m_7106_(MOLTEN_GOLD,
                        spawnPos.f_82479_, spawnPos.f_82480_ + 0.2, spawnPos.f_82481_,
                        0, 0.05, 0);

                if (random.nextFloat() < 0.08f) {
                    level.m_7106_(GOLD_LEAF,
                            spawnPos.f_82479_, spawnPos.f_82480_ + 0.5, spawnPos.f_82481_,
                            0, 0.1, 0);
                }
            }
        }

        public boolean isLevelAlive() {
            return clientLevelAlive(level);
        }

        /**
         * True from age 130 on, and also after tick pushes age to its large sentinel value.
         */
        public boolean isDead() {
            return age >= WINDUP_DURATION + CLEAVE_DURATION + TRENCH_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public Vec3 getTrenchStart() { return trenchStart; }
        public Vec3 getTrenchEnd() { return trenchEnd; }
        public Vec3 getPerpendicular() { return perpendicular; }
        public int getAge() { return age; }

        /**
         * Linear over the cleave phase: age 50 gives (50 − 40) / 20 = 0.5. It is 0 before the
         * phase and 1 after it.
         */
        public float getCleaveProgress() {
            if (age <= WINDUP_DURATION) return 0;
            if (age > WINDUP_DURATION + CLEAVE_DURATION) return 1;
            return (float) (age - WINDUP_DURATION) / CLEAVE_DURATION;
        }

        /**
         * Returns 0 through windup and cleave. Example: age 120 gives progress 60/70 ≈ 0.857, so
         * alpha = 1 − 0.157 / 0.3 ≈ 0.48. At age 130 alpha reaches 0.
         */
        public float getTrenchAlpha() {
            if (age <= WINDUP_DURATION + CLEAVE_DURATION) return 0;
            float progress = (float) (age - WINDUP_DURATION - CLEAVE_DURATION) / TRENCH_DURATION;
            // Fully opaque for the first 70% of the trench phase, then fades out
            return 1.0f - Math.max(0, (progress - 0.7f) / 0.3f);
        }
    }
}
