/*
 * Drives a client-side, timed particle effect: spawnPollen records a PollenInstance for the
 * current client level in the shared static ACTIVE_POLLEN list, and onClientTick advances each
 * entry once per client tick. An entry is removed when its level is gone, when its tick throws, or
 * when it reaches the end of its life. Each instance counts its age upward and picks a phase from
 * it: ticks 1–30 emit particles high above bossPos, 31–130 emit a disc-shaped cloud moving from
 * bossPos toward targetPos, and 131–170 emit a rising spiral around targetPos. getActivePollen
 * hands out the same list object, and the getters expose positions and progress so the renderer
 * can follow the same timing.
 */
package com.nortevia.effect.GoldenTreePollen;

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
public class GoldenTreePollenEffect {

    /**
     * True only while the captured level is still the very same object as
     * Minecraft.m_91087_().f_91073_ and f_91074_ is non-null; the comparison is by reference, so
     * an instance created for an earlier level fails once that level is replaced.
     */
    private static boolean clientLevelAlive(ClientLevel level) {
        Minecraft mc = Minecraft.m_91087_();
        return level != null && mc.f_91073_ == level && mc.f_91074_ != null;
    }

    /**
     * Shared by spawnPollen, onClientTick and, through getActivePollen, the renderer; a plain
     * ArrayList with no synchronization, changed here only by add, clear and iterator removal.
     */
    private static final List<PollenInstance> ACTIVE_POLLEN = new ArrayList<>();

    /**
     * Phase lengths in ticks; their running sums set the phase boundaries 30, 130 and 170, and 170
     * is also the age at which isDead turns true.
     */
    public static final int RELEASE_DURATION = 30; // 释放花粉的时间
    public static final int DRIFT_DURATION = 100; // 花粉飘动的时间
    public static final int OVERGROWTH_DURATION = 40; // 枯萎树化的时间
    public static final double CLOUD_RADIUS = 18.0;  // 花粉云半径（格）

    private static final DustParticleOptions POLLEN_GOLD =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.2f), 1.5f);
    private static final DustParticleOptions POLLEN_GREEN =
            new DustParticleOptions(new Vector3f(0.6f, 0.9f, 0.3f), 1.2f);
    private static final DustParticleOptions VINE_WRAP =
            new DustParticleOptions(new Vector3f(0.2f, 0.7f, 0.1f), 1.0f);

    /**
     * Drops the request when there is no client level, so nothing is queued before a world exists;
     * both positions are stored as given.
     */
    public static void spawnPollen(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_POLLEN.add(new PollenInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only on the END phase makes age advance exactly one step per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Without a level or f_91074_, every pending effect is discarded rather than kept for a
        // later level.
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) {
            ACTIVE_POLLEN.clear();
            return;
        }

        // Uses an explicit iterator so entries can be removed during the pass without a
        // ConcurrentModificationException.
        Iterator<PollenInstance> it = ACTIVE_POLLEN.iterator();
        while (it.hasNext()) {
            PollenInstance p = it.next();
            if (!p.isLevelAlive()) {
                it.remove();
                continue;
            }
            // A RuntimeException from one instance removes only that instance; the others keep
            // ticking.
            try {
                p.tick();
            } catch (RuntimeException ignored) {
                it.remove();
                continue;
            }
            // Checked after tick, so the last overgrowth frame at age 170 still spawns before the
            // entry is removed.
            if (p.isDead()) {
                it.remove();
            }
        }
    }

    public static List<PollenInstance> getActivePollen() {
        return ACTIVE_POLLEN;
    }

    /**
     * Holds one effect's state: fixed endpoints, the level it was created for, its own Random, and
     * an age that starts at 0 and rises by one per tick.
     */
    public static class PollenInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();

        public PollenInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            if (!isLevelAlive()) {
                // This large sentinel is far past 170, so isDead reports true even though no phase
                // ran.
                age = 1073741823; // 标记为死亡
                return;
            }
            age++;
            // The phase is chosen from the incremented age. For example, age 30 still releases, 31
            // starts drift, 131 starts overgrowth, and ages above 170 spawn nothing.
            if (age <= RELEASE_DURATION) {
                spawnRelease();
            } else if (age <= RELEASE_DURATION + DRIFT_DURATION) {
                spawnDrift();
            } else if (age <= RELEASE_DURATION + DRIFT_DURATION + OVERGROWTH_DURATION) {
                spawnOvergrowth();
            }
        }

        private void spawnRelease() {
            // 从树冠处释放花粉
            for (int i = 0; i < 2; i++) {
                // Two points per tick, uniform in angle, within 4 blocks horizontally of bossPos
                // and 15 to 20 blocks above it; about 18% of them also get a green particle.
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * 4.0;
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                double y = bossPos.f_82480_ + 15.0 + random.nextDouble() * 5.0;

                level.m_7106_(POLLEN_GOLD, x, y, z, 0, -0.05, 0);
                if (random.nextFloat() < 0.18f) {
                    level.m_7106_(POLLEN_GREEN, x, y, z, 0, -0.02, 0);
                }
            }
        }

        private void spawnDrift() {
            // 飘向玩家 - 形成稠密云团
            int driftAge = age - RELEASE_DURATION;
            // driftAge runs from 1 to 100, so progress goes from 0.01 to 1.0 and the cloud centre
            // reaches targetPos on the last drift tick.
            float progress = driftAge / (float)DRIFT_DURATION;

            // 当前云中心位置（从树冠飘向玩家头部）
            Vec3 cloudCenter = bossPos.m_165921_(targetPos, progress);
            cloudCenter = cloudCenter.m_82520_(0, 2.0, 0);

            // 每tick生成多个粒子形成云团
            for (int i = 0; i < 5; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root spreads points evenly over the disc area instead of
                // bunching them at the centre; r ranges from 0 to 18.
                double r = Math.sqrt(random.nextDouble()) * CLOUD_RADIUS;
                double x = cloudCenter.f_82479_ + Math.cos(angle) * r;
                double z = cloudCenter.f_82481_ + Math.sin(angle) * r;
                double y = cloudCenter.f_82480_ + (random.nextDouble() - 0.5) * 4.0;

                // 沿切线方向飘动（让云团翻滚起来）
                double vx = -Math.sin(angle) * 0.05;
                double vz = Math.cos(angle) * 0.05;

                // (vx, vz) = (-sin, cos) × 0.05 is perpendicular to the radial direction (cos,
                // sin), so each particle moves around the centre; at angle 0 that is (0, 0.05).
                level.m_7106_(POLLEN_GOLD, x, y, z, vx, 0.01, vz);
                if (random.nextFloat() < 0.18f) {
                    level.m_7106_(POLLEN_GREEN, x, y, z, vx * 0.5, 0.02, vz * 0.5);
                }
            }

            // 偶尔生成辉光粒子
            if (random.nextFloat() < 0.05f) {
                // About one tick in twenty adds a single f_123748_ particle within 3 blocks
                // horizontally of the centre and up to 2 blocks above it.
                level.m_7106_(ParticleTypes.f_123748_,
                        cloudCenter.f_82479_ + (random.nextDouble() - 0.5) * 6.0,
                        cloudCenter.f_82480_ + random.nextDouble() * 2.0,
                        cloudCenter.f_82481_ + (random.nextDouble() - 0.5) * 6.0,
                        0, 0.05, 0);
            }
        }

        private void spawnOvergrowth() {
            // overAge runs from 1 to 40, giving progress from 0.025 to 1.0.
            int overAge = age - RELEASE_DURATION - DRIFT_DURATION;
            float progress = overAge / (float)OVERGROWTH_DURATION; // 0.0 ~ 1.0

            // 只在玩家位置生成缠绕粒子（初始在脚下，后升腾缠住身体）
            for (int i = 0; i < 3; i++) {
                // Three points 24 degrees apart (2π/15), whose angle advances 0.3 radians per
                // tick; the radius grows from 0.8 to 1.2 and the height from 0 to 2.5 above
                // targetPos, tracing a rising spiral.
                double angle = overAge * 0.3 + i * (Math.PI * 2 / 15); // 螺旋缠绕
                double r = 0.8 + progress * 0.4;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                double y = targetPos.f_82480_ + progress * 2.5; // 从脚到头

                level.m_7106_(VINE_WRAP, x, y, z, 0, 0.05, 0);
                level.m_7106_(POLLEN_GOLD, x, y, z, 0, 0.02, 0);
            }

            // 后期：生成落叶与辉光粒子形成枯枝落叶效果
            if (overAge > OVERGROWTH_DURATION * 0.8f) {
                // This scatter runs only while overAge exceeds 32 (0.8 × 40), that is, the last 8
                // ticks: two points per tick within 1.5 blocks of targetPos and 1 to 2.5 blocks
                // above it.
                for (int i = 0; i < 2; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * 1.5;
                    double x = targetPos.f_82479_ + Math.cos(angle) * r;
                    double z = targetPos.f_82481_ + Math.sin(angle) * r;
                    double y = targetPos.f_82480_ + 1.0 + random.nextDouble() * 1.5;

                    level.m_7106_(ParticleTypes.f_276452_, x, y, z, 0, 0.1, 0);
                    level.m_7106_(ParticleTypes.f_123748_, x, y, z, 0, 0.15, 0);
                }
            }
        }

        public boolean isLevelAlive() {
            return clientLevelAlive(level);
        }
        /**
         * Both age 170 and the 1073741823 sentinel count as dead.
         */
        public boolean isDead() { return age >= RELEASE_DURATION + DRIFT_DURATION + OVERGROWTH_DURATION; }
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }

        /**
         * During drift this gives the same centre as spawnDrift, using the same progress formula
         * and the same m_165921_ and m_82520_ calls; the ends are fixed at 15 above bossPos during
         * release and 2 above targetPos after drift.
         */
        public Vec3 getCloudCenter() {
            if (age <= RELEASE_DURATION) {
                return bossPos.m_82520_(0, 15.0, 0);
            } else if (age > RELEASE_DURATION + DRIFT_DURATION) {
                return targetPos.m_82520_(0, 2.0, 0);
            } else {
                float progress = (age - RELEASE_DURATION) / (float)DRIFT_DURATION;
                return bossPos.m_165921_(targetPos, progress).m_82520_(0, 2.0, 0);
            }
        }

        // 枯萎程度：0 = 未开始，1 = 完全枯萎（在OVERGROWTH阶段才有效）
        public float getOvergrowthProgress() {
            // Returns 0 through the end of drift, then overAge / 40; for example, age 150 gives
            // 0.5.
            if (age <= RELEASE_DURATION + DRIFT_DURATION) return 0.0f;
            return (age - RELEASE_DURATION - DRIFT_DURATION) / (float)OVERGROWTH_DURATION;
        }
    }
}
