/*
 * Drives a client-side ritual animation that plays in three 40-tick stages at a fixed world
 * position. spawnMirrorExchange queues a MirrorInstance in a shared list, and the END phase of
 * each client tick advances every instance. Each tick() picks its stage from the current age and
 * emits that stage's particles. Instances that reach 120 ticks are removed. The same list, with
 * each instance's age and shape alpha, is read by the renderer to draw the circles and the mirror
 * plane.
 */
package com.nortevia.effect.MirrorExchange;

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
public class MirrorExchangeEffect {

    /**
     * Live list shared with the renderer through getActiveRituals; entries are added by
     * spawnMirrorExchange and removed only inside onClientTick.
     */
    private static final List<MirrorInstance> ACTIVE_RITUALS = new ArrayList<>();

    // ========== 效果常量 ==========
    public static final int MIRROR_DURATION = 40;
    public static final int SWAP_DURATION = 40;
    public static final int MATERIALIZE_DURATION = 40;

    /**
     * Only RADIUS_INNER drives particle placement; all three radii set the circles the renderer
     * draws.
     */
    public static final double RADIUS_OUTER = 6.0;
    public static final double RADIUS_MID = 4.0;
    public static final double RADIUS_INNER = 2.0;

    // ========== 科幻魔法粒子 ==========
    private static final DustParticleOptions CYAN_MAGIC = new DustParticleOptions(new Vector3f(0.0f, 0.9f, 0.9f), 1.5f);
    private static final DustParticleOptions PURPLE_MAGIC = new DustParticleOptions(new Vector3f(0.6f, 0.0f, 0.9f), 1.5f);
    private static final DustParticleOptions MIRROR_SHARD = new DustParticleOptions(new Vector3f(0.8f, 0.9f, 1.0f), 1.0f);

    /**
     * Does nothing when no client level is loaded, so a ritual is never created without a level to
     * emit particles into.
     */
    public static void spawnMirrorExchange(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new MirrorInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks only in the END phase, so each ritual advances exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<MirrorInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            MirrorInstance ritual = it.next();
            ritual.tick();
            // Removing through the iterator lets finished rituals leave the list while it is being
            // walked, without a ConcurrentModificationException.
            if (ritual.isDead()) it.remove();
        }
    }

    /**
     * Hands out the list itself, not a copy, so the renderer sees instances as they are added and
     * removed.
     */
    public static List<MirrorInstance> getActiveRituals() { return ACTIVE_RITUALS; }

    public static class MirrorInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public MirrorInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        /**
         * age is incremented before the stage checks, so the first tick runs with age 1. The final
         * tick (age 120) still emits materialization particles, and isDead then reports true in
         * the same tick.
         */
        public void tick() {
            age++;
            if (age <= MIRROR_DURATION) {
                spawnMirrorFormation();
            } else if (age <= MIRROR_DURATION + SWAP_DURATION) {
                spawnTransmutation();
            } else if (age <= MIRROR_DURATION + SWAP_DURATION + MATERIALIZE_DURATION) {
                spawnMaterialization();
            }
        }

        // ---------- 第一阶段：镜面形成 ----------
        private void spawnMirrorFormation() {
            // Growth is linear: at age 10 the progress is 0.25 and the height 1.0, so shards spawn
            // between 0.5 and 1.5 above pos. They are spread ±1 along x but only ±0.1 along z,
            // which forms a thin vertical sheet.
            float progress = (float) age / MIRROR_DURATION;
            // 镜面从下往上生长
            double mirrorHeight = 4.0 * progress;

            // 镜面粒子
            for (int i = 0; i < 15; i++) {
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * mirrorHeight;
                double x = pos.f_82479_ + (random.nextDouble() - 0.5) * 2.0;
                double z = pos.f_82481_ + (random.nextDouble() - 0.5) * 0.2;
                level.m_7106_(MIRROR_SHARD, x, y, z, 0, 0.02, 0);
                // 随机冒出魔法光点
                if (random.nextBoolean()) {
                    level.m_7106_(CYAN_MAGIC, x, y, z, 0, 0.01, 0);
                }
            }

            // 内圈边缘向中心汇聚的紫色粒子
            if (age % 3 == 0) {
                // Every third tick, five particles start at a random angle on the inner radius
                // with a horizontal velocity of 0.2 pointing back toward the centre.
                for (int i = 0; i < 5; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double r = RADIUS_INNER;
                    double x = pos.f_82479_ + Math.cos(angle) * r;
                    double z = pos.f_82481_ + Math.sin(angle) * r;
                    level.m_7106_(PURPLE_MAGIC, x, pos.f_82480_ + 1.0, z,
                            -Math.cos(angle) * 0.2, 0.05, -Math.sin(angle) * 0.2);
                }
            }
        }

        // ---------- 第二阶段：镜中转化 ----------
        private void spawnTransmutation() {
            // 绕中心旋转上升的青紫粒子环
            for (int i = 0; i < 25; i++) {
                // The 25 particles are evenly spaced around the ring, and the whole ring turns 0.3
                // rad per tick. The velocity (-sin, cos) is tangent to the circle, so particles
                // drift around it as they rise. The flash below fires at ages 50, 60, 70 and 80.
                double angle = (age * 0.3) + (i * (Math.PI * 2.0 / 25.0));
                double r = 1.5 + random.nextDouble() * 0.5;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 1.0 + random.nextDouble() * 2.0;
                double vx = -Math.sin(angle) * 0.2;
                double vz = Math.cos(angle) * 0.2;
                if (random.nextBoolean()) {
                    level.m_7106_(CYAN_MAGIC, x, y, z, vx, 0.1, vz);
                } else {
                    level.m_7106_(PURPLE_MAGIC, x, y, z, vx, 0.1, vz);
                }
            }

            // 每 10 tick 一次闪光
            if (age % 10 == 0) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 2.0, pos.f_82481_, 0, 0, 0);
            }
        }

        // ---------- 第三阶段：实体化 ----------
        private void spawnMaterialization() {
            // 镜面破碎时的闪光
            if (age == MIRROR_DURATION + SWAP_DURATION + 1) {
                // The age check matches only age 81, the first materialization tick, so these two
                // particles appear once.
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1.5, pos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123813_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 0, 0, 0);
            }

            // 镜面碎片下落
            for (int i = 0; i < 10; i++) {
                // Ten shards per tick spawn in a 3×3 area 2 to 4 blocks above pos and move
                // downward.
                double x = pos.f_82479_ + (random.nextDouble() - 0.5) * 3.0;
                double z = pos.f_82481_ + (random.nextDouble() - 0.5) * 3.0;
                double y = pos.f_82480_ + 2.0 + random.nextDouble() * 2.0;
                level.m_7106_(MIRROR_SHARD, x, y, z, 0, -0.05, 0);
                level.m_7106_(ParticleTypes.f_123797_, x, y, z, 0, -0.03, 0);
            }

            // 内圈范围内上升的光点
            if (age % 4 == 0) {
                double angle = random.nextDouble() * Math.PI * 2.0;
                // The radius is drawn uniformly rather than by area, so these points cluster
                // toward the centre of the inner circle.
                double r = random.nextDouble() * RADIUS_INNER;
                level.m_7106_(CYAN_MAGIC, pos.f_82479_ + Math.cos(angle) * r, pos.f_82480_ + 1.0, pos.f_82481_ + Math.sin(angle) * r,
                        0, 0.05, 0);
            }
        }

        /**
         * Uses >= on the full 120-tick span, so the instance is removed at the end of its last
         * stage tick.
         */
        public boolean isDead() { return age >= MIRROR_DURATION + SWAP_DURATION + MATERIALIZE_DURATION; }
        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        // 用于渲染的参数
        public float getShapeAlpha() {
            // Fades in across the first stage (age 20 gives 0.5), holds at 1 through the second,
            // then fades out: at age 100, t is 20 and the result is 0.5. At age 120 it reaches 0.
            if (age <= MIRROR_DURATION) {
                return (float) age / MIRROR_DURATION;
            } else if (age <= MIRROR_DURATION + SWAP_DURATION) {
                return 1.0f;
            } else {
                int t = age - MIRROR_DURATION - SWAP_DURATION;
                return 1.0f - (float) t / MATERIALIZE_DURATION;
            }
        }
    }
}
