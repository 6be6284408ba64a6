/*
 * Runs a client-side, three-phase particle effect for a backhand attack between a boss position
 * and a target position. spawnBackhand adds a BackhandInstance to a shared static list, and
 * onClientTick advances each instance once per client tick, dropping it when its age reaches the
 * total duration. Each instance picks its phase from its age alone. It also exposes its positions,
 * its age, and an alpha and progress derived from the phase, so the companion renderer, which
 * reads the same list, can draw lines in step with the particles.
 */
package com.nortevia.effect.CorruptedKnightBackhand;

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

/**
 * 腐化骑士背手攻击特效
 * 三个阶段：喷火手 → 放电手 → 退场
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightBackhandEffect {

    /**
     * Live list shared with the renderer through getActiveBackhands. Entries are added only by
     * spawnBackhand and removed only by the iterator in onClientTick.
     */
    private static final List<BackhandInstance> ACTIVE_BACKHANDS = new ArrayList<>();

    // 阶段时长（tick）
    public static final int SNAP_DURATION = 10;     // 喷火手：0.5秒
    /**
     * Phase bounds are cumulative and total 40 ticks. tick, isDead, the alpha and progress getters
     * and the renderer all derive their boundaries from these sums, so changing one duration
     * shifts every later phase.
     */
    public static final int TRAIL_DURATION = 15;    // 放电手：0.75秒
    public static final int STATIC_DURATION = 15;   // 退场：0.75秒

    // 粒子类型
    private static final DustParticleOptions NEON_PINK = new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.8f), 1.2f);
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(new Vector3f(0.02f, 0.0f, 0.05f), 1.0f);
    private static final DustParticleOptions GLITCH_PURPLE = new DustParticleOptions(new Vector3f(0.6f, 0.1f, 0.9f), 0.8f);

    /**
     * 触发背手攻击特效
     * @param bossPos Boss位置
     * @param targetPos 玩家位置
     */
    public static void spawnBackhand(Vec3 bossPos, Vec3 targetPos) {
        // Skip when no client level is loaded, because each instance keeps this level to spawn its
        // particles into.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        ACTIVE_BACKHANDS.add(new BackhandInstance(level, bossPos, targetPos));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each instance ages exactly once per client tick rather
        // than twice.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<BackhandInstance> it = ACTIVE_BACKHANDS.iterator();
        while (it.hasNext()) {
            BackhandInstance backhand = it.next();
            backhand.tick();
            // Death is checked after ticking, so at age 40 the last static burst is spawned and
            // the instance is removed in the same pass; the renderer therefore never sees age 40.
            if (backhand.isDead()) {
                it.remove();
            }
        }
    }

    public static List<BackhandInstance> getActiveBackhands() {
        return ACTIVE_BACKHANDS;
    }

    public static class BackhandInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();

        public BackhandInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            // Age is incremented before the phase test, so the first tick is age 1: ages 1–10 are
            // snap, 11–25 are trail and 26–40 are static.
            age++;

            if (age <= SNAP_DURATION) {
                spawnSnap();
            } else if (age <= SNAP_DURATION + TRAIL_DURATION) {
                spawnTrail();
            } else if (age <= SNAP_DURATION + TRAIL_DURATION + STATIC_DURATION) {
                spawnStatic();
            }
        }

        // ==================== 阶段1: 喷火手 ====================
        private void spawnSnap() {
            // Unit direction from the boss to the target. backward points away from the target and
            // sets the horizontal velocity of the flame particles.
            Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
            Vec3 backward = dir.m_82490_(-1.0);

            // 火焰喷射
            for (int i = 0; i < 8; i++) {
                double offset = (random.nextDouble() - 0.5) * 1.5;
                // perp is a horizontal vector at right angles to dir, scaled by a random offset in
                // [-0.75, 0.75). The eight particles per tick therefore spread across a
                // 1.5-block-wide line, 1.2 above the boss.
                Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(offset);
                Vec3 spawnPos = bossPos.m_82549_(perp).m_82520_(0, 1.2, 0);

                level.m_7106_(NEON_PINK, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                        backward.f_82479_ * 0.5, 0.1, backward.f_82481_ * 0.5);
            }
        }

        // ==================== 阶段2: 放电手 ====================
        private void spawnTrail() {
            // 电弧效果（沿手臂路径）
            if (age % 3 == 0) {
                // Bursts fire only when age is a multiple of 3, which is at ages 12, 15, 18, 21
                // and 24. That gives five bursts of four motionless particles over the trail
                // phase.
                for (int i = 0; i < 4; i++) {
                    double offset = (random.nextDouble() - 0.5) * 2.0;
                    Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
                    Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(offset);
                    Vec3 spawnPos = bossPos.m_82549_(perp).m_82520_(0, 1.2 + (random.nextDouble() - 0.5) * 0.5, 0);

                    level.m_7106_(NEON_PINK, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0, 0);
                }
            }
        }

        // ==================== 阶段3: 退场 ====================
        private void spawnStatic() {
            // 静态消散
            for (int i = 0; i < 10; i++) {
                // Ten particles per tick are spread over a 2.5-wide band with ±0.5 of vertical
                // jitter. Each one drifts with a random velocity of up to ±0.15 on each axis.
                double offset = (random.nextDouble() - 0.5) * 2.5;
                Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
                Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(offset);
                Vec3 spawnPos = bossPos.m_82549_(perp).m_82520_(0, 1.2 + (random.nextDouble() - 0.5) * 1.0, 0);

                double vx = (random.nextDouble() - 0.5) * 0.3;
                double vy = (random.nextDouble() - 0.5) * 0.3;
                double vz = (random.nextDouble() - 0.5) * 0.3;

                level.m_7106_(GLITCH_PURPLE, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, vx, vy, vz);

                // About 30% of the points also get a second, vanilla particle that moves at half
                // the same velocity.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123797_,
                            spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_,
                            vx * 0.5, vy * 0.5, vz * 0.5);
                }
            }
        }

        public boolean isDead() {
            // True once age reaches 40, which is also the last age at which tick still spawns
            // particles.
            return age >= SNAP_DURATION + TRAIL_DURATION + STATIC_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }

        /**
         * 获取当前阶段的透明度（1.0→0.0）
         */
        public float getTrailAlpha() {
            if (age <= SNAP_DURATION) return 0f; // 喷火手阶段隐藏
            // Example: age 30 gives 1 - 5/15 ≈ 0.67. Alpha would reach 0 at age 40, but the
            // instance is removed at that age.
            if (age > SNAP_DURATION + TRAIL_DURATION) {
                // 退场阶段透明度递减
                return 1.0f - (age - SNAP_DURATION - TRAIL_DURATION) / (float) STATIC_DURATION;
            }
            return 1.0f;
        }

        /**
         * 获取静态程度（0.0→1.0）
         */
        public float getStaticProgress() {
            // Mirrors the alpha fade. Age 26 gives 1/15, and 39, the highest age the renderer can
            // see, gives 14/15.
            if (age <= SNAP_DURATION + TRAIL_DURATION) return 0f;
            return (age - SNAP_DURATION - TRAIL_DURATION) / (float) STATIC_DURATION;
        }
    }
}
