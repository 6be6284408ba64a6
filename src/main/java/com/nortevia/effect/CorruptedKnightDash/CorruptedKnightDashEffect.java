/*
 * Runs a client-side, three-phase particle effect for a dash from a boss position to a target
 * position. spawnDash queues an instance in a shared static list. onClientTick then ages every
 * instance once per client tick, so each one emits dash, slash or shatter particles according to
 * its age, and drops it once its age reaches the 60-tick total of the phases. The renderer reads
 * the same list and draws geometry from each instance's age-derived getters.
 */
package com.nortevia.effect.CorruptedKnightDash;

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
 * 腐化骑士闪现攻击特效管理器
 * 动画放完后移除实例
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightDashEffect {

    /**
     * Written by spawnDash and the tick handler, read by the renderer; equal positions may be
     * added twice and then run as two independent effects.
     */
    private static final List<DashInstance> ACTIVE_DASHES = new ArrayList<>();
    
    // 特效时长 (game ticks)
    public static final int DASH_DURATION = 15;
    /**
     * Phases run back to back: ages 1 to 15 dash, 16 to 35 slash, 36 to 60 shatter.
     */
    public static final int SLASH_DURATION = 20;
    public static final int SHATTER_DURATION = 25;
    
    // 颜色定义
    private static final DustParticleOptions NEON_PINK = new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.8f), 1.5f);
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(new Vector3f(0.05f, 0.0f, 0.1f), 1.2f);
    private static final DustParticleOptions ELECTRIC_PURPLE = new DustParticleOptions(new Vector3f(0.7f, 0.1f, 1.0f), 1.0f);

    /**
     * 触发闪现效果
     */
    public static void spawnDash(Vec3 bossPos, Vec3 targetPos) {
        // With no level here nothing is queued and the call has no effect.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_DASHES.add(new DashInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each instance ages once per client tick, not twice.
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished entries drop out mid-loop without a
        // ConcurrentModificationException.
        Iterator<DashInstance> it = ACTIVE_DASHES.iterator();
        while (it.hasNext()) {
            DashInstance dash = it.next();
            dash.tick();
            // Age 60 is ticked before this check; its shatter step emits nothing, since shatterAge
            // 25 is past both limits there.
            if (dash.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<DashInstance> getActiveDashes() {
        return ACTIVE_DASHES;
    }

    /**
     * 单个闪现特效实例
     * 仅保存状态数据，不保存粒子
     */
    public static class DashInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * tick increments before branching, so phase code first sees age 1.
         */
        private int age = 0;
        private final Random random = new Random();

        public DashInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        /**
         * Exactly one phase runs per call, chosen by the cumulative bounds 15, 35 and 60; later
         * ages emit nothing.
         */
        public void tick() {
            age++;

            // 闪现阶段
            if (age <= DASH_DURATION) {
                spawnDash();
            } 
            // 斩击阶段是几何渲染为主，外加余烬粒子
            else if (age <= DASH_DURATION + SLASH_DURATION) {
                spawnSlash(); 
            }
            // 爆炸阶段
            else if (age <= DASH_DURATION + SLASH_DURATION + SHATTER_DURATION) {
                spawnShatter();
            }
        }

        private void spawnDash() {
            // 生成黑色重影拖尾和粉色闪现粒子
            float progress = age / (float) DASH_DURATION;
            // Age 3 gives progress 3/15 = 0.2 and age 15 gives 1.0; m_165921_ derives the head
            // position from bossPos, targetPos and that value.
            Vec3 currentPos = bossPos.m_165921_(targetPos, progress);
            
            // Five dark particles per tick, scattered up to 0.75 either side on X and Z, one block
            // up, drifting upward.
            for (int i = 0; i < 5; i++) {
                double offsetX = (random.nextDouble() - 0.5) * 1.5;
                double offsetZ = (random.nextDouble() - 0.5) * 1.5;
                
                // 黑色重影
                level.m_7106_(VOID_BLACK, 
                    currentPos.f_82479_ + offsetX, 
                    currentPos.f_82480_ + 1.0, 
                    currentPos.f_82481_ + offsetZ, 
                    0, 0.1, 0);
            }
                
            // 粉色拖尾
            if (age % 2 == 0) {
                // Even ages only, so this pair appears 7 times (ages 2 to 14).
                level.m_7106_(NEON_PINK, 
                    currentPos.f_82479_, 
                    currentPos.f_82480_ + 1.2, 
                    currentPos.f_82481_, 
                    0, 0.05, 0);
                    
                level.m_7106_(ParticleTypes.f_123809_, 
                    currentPos.f_82479_, 
                    currentPos.f_82480_ + 1.5, 
                    currentPos.f_82481_, 
                    0, 0.1, 0);
            }
        }

        private void spawnSlash() {
            // 穿刺斩击：在目标点爆发余烬
            for (int i = 0; i < 15; i++) {
                // Angle spans ±0.4π (±72°) and radius 2.25 to 2.75.
                double angle = (random.nextDouble() - 0.5) * Math.PI * 0.8;
                double radius = 2.5 + (random.nextDouble() - 0.5) * 0.5;
                
                Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
                // (-dz, 0, dx) has zero dot product with dir, so right is horizontal and
                // perpendicular to the dash; cos along right and sin on Y stand the arc in the
                // vertical plane across the dash line.
                Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                
                double x = targetPos.f_82479_ + right.f_82479_ * Math.cos(angle) * radius;
                double z = targetPos.f_82481_ + right.f_82481_ * Math.cos(angle) * radius;
                double y = targetPos.f_82480_ + 1.2 + Math.sin(angle) * radius;
                
                // 粉色余烬
                level.m_7106_(NEON_PINK, x, y, z, 0, 0, 0);
                
                // 偶尔生成火花
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0, 0, 0);
                }
            }
        }

        private void spawnShatter() {
            // 爆炸：开始的前几帧生成爆炸粒子，前 15 帧持续喷出碎片
            
            int shatterAge = age - DASH_DURATION - SLASH_DURATION;
            
            // shatterAge runs 1 to 25 over the phase (age 40 gives 5); this branch fires only at
            // shatterAge 1 and 2, ages 36 and 37.
            if (shatterAge <= 2) {
                // 爆炸粒子
                level.m_7106_(ParticleTypes.f_123747_, 
                    targetPos.f_82479_, 
                    targetPos.f_82480_ + 1.5, 
                    targetPos.f_82481_, 
                    0, 0, 0);
            }
                    
            // Bursts cover shatterAge 1 to 14; the last 11 ticks emit nothing and leave the fade
            // to the renderer.
            if (shatterAge < 15) {
                for (int i = 0; i < 12; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Horizontal speed 0.3 to 0.7 in a random direction, vertical ±0.15.
                    double speed = 0.3 + random.nextDouble() * 0.4;
                    double vx = Math.cos(angle) * speed;
                    double vz = Math.sin(angle) * speed;
                    double vy = (random.nextDouble() - 0.5) * 0.3;
                    
                    // 黑色碎片
                    level.m_7106_(VOID_BLACK,
                        targetPos.f_82479_,
                        targetPos.f_82480_ + 1.2,
                        targetPos.f_82481_,
                        vx, vy, vz);
                        
                    // 紫色能量碎片
                    if (random.nextFloat() < 0.5f) {
                        level.m_7106_(ELECTRIC_PURPLE,
                            targetPos.f_82479_,
                            targetPos.f_82480_ + 1.2,
                            targetPos.f_82481_,
                            vx * 1.2, vy * 1.2, vz * 1.2);
                            
                        level.m_7106_(ParticleTypes.f_123797_,
                            targetPos.f_82479_,
                            targetPos.f_82480_ + 1.2,
                            targetPos.f_82481_,
                            vx, vy, vz);
                    }
                }
            }
        }

        /**
         * True from age 60, after 15 + 20 + 25 ticks.
         */
        public boolean isDead() {
            return age >= DASH_DURATION + SLASH_DURATION + SHATTER_DURATION;
        }

        // Getters for Renderer
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        public float getDashProgress() { 
            if (age <= DASH_DURATION) return age / (float) DASH_DURATION;
            return 1.0f;
        }
        /**
         * Zero in the dash phase, 1 through the slash, then linear: age 40 gives 1 - 5/25 = 0.8,
         * age 60 gives 0.
         */
        public float getSlashAlpha() {
            if (age <= DASH_DURATION) return 0.0f;
            // 斩击在 SLASH 阶段保持不变，之后逐渐消散
            if (age > DASH_DURATION + SLASH_DURATION) {
                return 1.0f - ((age - DASH_DURATION - SLASH_DURATION) / (float)SHATTER_DURATION); 
            }
            return 1.0f;
        }
        /**
         * (age - 35) / 25 after the slash, e.g. age 45 gives 0.4.
         */
        public float getShatterProgress() {
            if (age <= DASH_DURATION + SLASH_DURATION) return 0.0f;
            return (age - DASH_DURATION - SLASH_DURATION) / (float) SHATTER_DURATION;
        }
    }
}
