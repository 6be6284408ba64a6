/*
 * Drives a client-side, four-phase particle spectacle anchored at a world position. spawnSupernova
 * queues an instance in the shared ACTIVE_SUPERNOVAS list. onClientTick advances every queued
 * instance once per client tick and drops it once it is dead. The renderer reads the same list
 * through getActiveSupernovas to draw matching geometry. Each instance picks its phase from its
 * age alone (summon, collapse, detonation, then aftermath, 240 ticks in total) and emits particles
 * around its position on each tick.
 */
package com.nortevia.effect.HollowAngelSupernova;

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
public class HollowAngelSupernovaEffect {

    /**
     * Mutated only by spawnSupernova and the tick handler, and iterated by the renderer;
     * getActiveSupernovas returns this same list, not a copy.
     */
    private static final List<SupernovaInstance> ACTIVE_SUPERNOVAS = new ArrayList<>();

    // 阶段持续时间 (ticks)
    public static final int SUMMON_DURATION = 60;     // 3秒 - 天空出现光环并扩大
    /**
     * Phase boundaries are cumulative: with these values summon covers ages 1–60, collapse 61–100,
     * detonation 101–160 and aftermath 161–240.
     */
    public static final int COLLAPSE_DURATION = 40;   // 2秒 - 光环坍缩
    public static final int DETONATION_DURATION = 60; // 3秒 - 爆炸扩散
    public static final int AFTERMATH_DURATION = 80;  // 4秒 - 弹坑和残留能量消散

    public static final double AREA_RADIUS = 40.0;     // 爆炸/残留区域半径
    public static final double HALO_HEIGHT = 50.0;     // 光环高度
    public static final double HALO_RADIUS = 30.0;     // 光环半径

    // 粒子类型
    private static final DustParticleOptions GOLD_LIGHT = new DustParticleOptions(new Vector3f(1.0f, 0.95f, 0.5f), 1.5f);
    /**
     * Each dust option is an RGB colour in 0..1 plus a particle size; VOID_BLACK is slightly
     * larger, at 1.8.
     */
    private static final DustParticleOptions VOID_PURPLE = new DustParticleOptions(new Vector3f(0.4f, 0.0f, 0.6f), 1.5f);
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(new Vector3f(0.02f, 0.0f, 0.05f), 1.8f);
    private static final DustParticleOptions SUPERNOVA_WHITE = new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), 1.5f);

    /**
     * Binds the new instance to whatever client level is current; with no level loaded the request
     * is dropped and nothing is queued.
     */
    public static void spawnSupernova(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_SUPERNOVAS.add(new SupernovaInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in both START and END phases, so filtering to END advances each
        // instance exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator so dead instances can be dropped mid-loop without a
        // ConcurrentModificationException. An instance is ticked on the same pass that removes it,
        // so its last aftermath tick still runs.
        Iterator<SupernovaInstance> it = ACTIVE_SUPERNOVAS.iterator();
        while (it.hasNext()) {
            SupernovaInstance sn = it.next();
            sn.tick();
            if (sn.isDead()) {
                it.remove();
            }
        }
    }

    public static List<SupernovaInstance> getActiveSupernovas() {
        return ACTIVE_SUPERNOVAS;
    }

    /**
     * Holds one effect's level, position and age counter; every phase decision and the renderer's
     * progress values derive from age.
     */
    public static class SupernovaInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public SupernovaInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // Age is incremented before the phase test, so the first tick sees age 1 and summon
            // runs for ages 1 to 60 inclusive. Past age 240 no branch matches and nothing is
            // emitted.
            age++;
            if (age <= SUMMON_DURATION) {
                spawnSummon();
            } else if (age <= SUMMON_DURATION + COLLAPSE_DURATION) {
                spawnCollapse();
            } else if (age <= SUMMON_DURATION + COLLAPSE_DURATION + DETONATION_DURATION) {
                spawnDetonation();
            } else if (age <= SUMMON_DURATION + COLLAPSE_DURATION + DETONATION_DURATION + AFTERMATH_DURATION) {
                spawnAftermath();
            }
        }

        // 阶段1：光环扩张
        private void spawnSummon() {
            // Progress climbs from 1/60 to 1, so the ring grows from 0.5 to HALO_RADIUS; for
            // example, age 30 gives progress 0.5 and radius 15.
            float progress = age / (float) SUMMON_DURATION;

            // 1. 金色能量逐渐汇聚成光环（越来越大）
            double currentRadius = HALO_RADIUS * progress;

            // 光环粒子：在指定高度沿圆周分布
            for (int i = 0; i < 1500; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // A ±0.4 random jitter in radius and height thickens the ring into a band rather
                // than a thin circle.
                double r = currentRadius + (random.nextDouble() - 0.5) * 0.8;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + HALO_HEIGHT + (random.nextDouble() - 0.5) * 0.8;
                level.m_7106_(GOLD_LIGHT, x, y, z, 0, 0, 0);
            }

            // 沿光环分布的缓慢下落粒子
            for (int i = 0; i < 500; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = currentRadius + (random.nextDouble() - 0.5) * 1.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + HALO_HEIGHT + (random.nextDouble() - 0.5) * 1.0;
                // Unlike the static gold ring particles above, these are given a small downward
                // velocity.
                level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0, -0.1, 0);
            }

            // 每 10 tick 在光环中心生成一个粒子
            if (age % 10 == 0) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + HALO_HEIGHT, pos.f_82481_, 0, 0, 0);
            }
        }

        // 阶段2：光环坍缩
        private void spawnCollapse() {
            // collapseAge runs from 1 to 40, so progress goes from 0.025 to 1 and the base radius
            // shrinks from 29.25 to 0.
            int collapseAge = age - SUMMON_DURATION;
            float progress = collapseAge / (float) COLLAPSE_DURATION;

            // 1. 光环逐渐缩小（紫色与黑色）
            double currentRadius = HALO_RADIUS * (1 - progress);

            // 粒子在光环高度生成，向中心并向下运动
            for (int i = 0; i < 1000; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The offset is only outward (0 to 2), so particles start on or just outside the
                // shrinking ring.
                double r = currentRadius + random.nextDouble() * 2.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + HALO_HEIGHT + (random.nextDouble() - 0.5) * 2.0;

                // Velocity points opposite to the radial direction, pulling each particle toward
                // the vertical axis; the purple copy moves at 80% speed, so it trails the black
                // one.
                double vx = -Math.cos(angle) * 1.2;
                double vz = -Math.sin(angle) * 1.2;
                double vy = -0.3; // 向下坠落

                level.m_7106_(VOID_BLACK, x, y, z, vx, vy, vz);
                level.m_7106_(VOID_PURPLE, x, y, z, vx * 0.8, vy * 0.8, vz * 0.8);
            }

            // 后半段：在光环高度散落下坠粒子
            if (progress > 0.5) {
                for (int i = 0; i < 50; i++) {
                    double x = pos.f_82479_ + (random.nextDouble() - 0.5) * HALO_RADIUS;
                    double z = pos.f_82481_ + (random.nextDouble() - 0.5) * HALO_RADIUS;
                    level.m_7106_(ParticleTypes.f_123755_, x, pos.f_82480_ + HALO_HEIGHT, z, 0, -0.2, 0);
                }
            }
        }

        // 阶段3：超新星爆发
        private void spawnDetonation() {
            // detonationAge runs from 1 to 60, and the shockwave radius grows linearly to
            // AREA_RADIUS, reaching 20 at detonationAge 30.
            int detonationAge = age - SUMMON_DURATION - COLLAPSE_DURATION;
            float progress = detonationAge / (float) DETONATION_DURATION;

            double shockwaveRadius = AREA_RADIUS * progress;

            // 核心爆发点
            if (detonationAge <= 5) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 25.0, pos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0, 0, 0);
            }

            // 冲击波（地面波）
            for (int i = 0; i < 200; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // A ±2 spread around the wavefront gives the ground wave a visible width.
                double r = shockwaveRadius + (random.nextDouble() - 0.5) * 4.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(SUPERNOVA_WHITE, x, pos.f_82480_ + 1.0, z, 0, 0.15, 0);
                level.m_7106_(VOID_PURPLE, x, pos.f_82480_ + 1.5, z, 0, 0.2, 0);
            }

            // 天柱效应（放射到天空）
            if (detonationAge < 30) {
                for (int i = 0; i < 150; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Pitch lies in [-π/2, π/2), so cos(pitch) is never negative and abs(sin)
                    // keeps vy upward. Speed is 1.5 to 4.0, with the vertical part boosted by 1.2.
                    double pitch = (random.nextDouble() - 0.5) * Math.PI;
                    double speed = 1.5 + random.nextDouble() * 2.5;

                    double vx = Math.cos(angle) * Math.cos(pitch) * speed;
                    double vy = Math.abs(Math.sin(pitch)) * speed * 1.2;
                    double vz = Math.sin(angle) * Math.cos(pitch) * speed;

                    level.m_7106_(ParticleTypes.f_123755_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_,
                            vx, vy, vz);
                    level.m_7106_(ParticleTypes.f_123800_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_,
                            vx * 0.8, vy * 0.8, vz * 0.8);
                    level.m_7106_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_,
                            vx, vy, vz);
                }
            }
        }

        // 阶段4：弹坑和残留
        private void spawnAftermath() {
            for (int i = 0; i < 100; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area; a plain uniform radius would crowd them near the centre.
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(ParticleTypes.f_123755_, x, pos.f_82480_ + 0.5, z, 0, 0.25, 0);

                // About 30% of the points also get a low, slow purple particle.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(VOID_PURPLE, x, pos.f_82480_ + 0.2, z, 0, 0.05, 0);
                }
            }
        }

        /**
         * Becomes true at age 240; the tick handler checks it right after each tick, so removal
         * happens on the tick the aftermath ends.
         */
        public boolean isDead() {
            return age >= SUMMON_DURATION + COLLAPSE_DURATION + DETONATION_DURATION + AFTERMATH_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }
        /**
         * Rises from 0 to 1 across summon and stays at 1 afterwards.
         */
        public float getSummonProgress() {
            if (age <= SUMMON_DURATION) return age / (float) SUMMON_DURATION;
            return 1.0f;
        }
        /**
         * Stays at zero through age 60, so the renderer's collapseProgress <= 0 test selects the
         * summon halo up to and including that age; at age 61 it is 1/40.
         */
        public float getCollapseProgress() {
            if (age <= SUMMON_DURATION) return 0;
            if (age > SUMMON_DURATION + COLLAPSE_DURATION) return 1.0f;
            return (age - SUMMON_DURATION) / (float) COLLAPSE_DURATION;
        }
        public float getDetonationProgress() {
            if (age <= SUMMON_DURATION + COLLAPSE_DURATION) return 0;
            if (age > SUMMON_DURATION + COLLAPSE_DURATION + DETONATION_DURATION) return 1.0f;
            return (age - SUMMON_DURATION - COLLAPSE_DURATION) / (float) DETONATION_DURATION;
        }
        /**
         * Falls from 0.9875 at age 161 to 0 at age 240, when the instance is removed.
         */
        public float getAftermathAlpha() {
            if (age <= SUMMON_DURATION + COLLAPSE_DURATION + DETONATION_DURATION) return 0;
            return 1.0f - (age - SUMMON_DURATION - COLLAPSE_DURATION - DETONATION_DURATION) / (float) AFTERMATH_DURATION;
        }
    }
}
