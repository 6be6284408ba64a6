/*
 * Runs a client-only, three-phase slash effect between two positions. spawnFlash queues an
 * instance into a shared static list. onClientTick advances every queued instance once per tick
 * and drops it once it reports dead, and each instance emits particles for its current phase.
 * getActiveFlashes hands the same live list to the renderer, which reads each instance's
 * positions, age and alpha getters every frame. Both the particle timing and the renderer's alpha
 * curves derive from the three public duration constants, so changing one shifts both.
 */
package com.nortevia.effect.SamuraiFlash;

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
public class SamuraiFlashEffect {
    /**
     * Only spawnFlash adds to this list and only onClientTick prunes it. getActiveFlashes returns
     * this same object, not a copy.
     */
    private static final List<FlashInstance> ACTIVE_FLASHES = new ArrayList<>();

    // 动画总时长配置
    // 1. 拔刀: 10 tick
    // 2. 瞬间闪烁/斩击: 4 tick
    // 3. 花瓣消散: 60 tick (3秒)
    public static final int DRAW_DURATION = 10;
    /**
     * Age is incremented before the phase test, so the phases cover ages 1–10, 11–14 and 15–74,
     * giving a 74-tick lifetime.
     */
    public static final int FLASH_DURATION = 4;
    public static final int PETAL_DURATION = 60;

    // 颜色定义
    private static final DustParticleOptions CRIMSON_RED = new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.15f), 1.5f);
    private static final DustParticleOptions GOLD_TRIM = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.2f);
    private static final DustParticleOptions BURNING_PETAL = new DustParticleOptions(new Vector3f(0.95f, 0.4f, 0.5f), 1.0f);

    /**
     * The client level is captured at call time. When no level is loaded, the request is dropped
     * silently and nothing is queued or rendered.
     */
    public static void spawnFlash(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_FLASHES.add(new FlashInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires for both START and END, so filtering to END advances each instance
        // exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Removal goes through the iterator, because removing from the list directly inside this
        // loop would throw ConcurrentModificationException.
        Iterator<FlashInstance> it = ACTIVE_FLASHES.iterator();
        while (it.hasNext()) {
            FlashInstance flash = it.next();
            // tick runs before the death check, so an instance still spawns its last petals at age
            // 74 and is removed in that same pass.
            flash.tick();
            if (flash.isDead()) {
                it.remove();
            }
        }
    }

    public static List<FlashInstance> getActiveFlashes() {
        return ACTIVE_FLASHES;
    }

    public static class FlashInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;

        private final Vec3 slashDir;

        private int age = 0;
        private final Random random = new Random();

        public FlashInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            // The direction is computed once from both positions and reused by every phase and by
            // the renderer.
            this.slashDir = targetPos.m_82546_(bossPos).m_82541_();
        }

        public void tick() {
            age++;

            // 阶段 1: 拔刀 (0 ~ 10 tick)
            // 在腰间/刀鞘位置生成颤抖粒子
            if (age <= DRAW_DURATION) {
                spawnDraw();
            }
            // 阶段 2: 斩出 (11 ~ 14 tick)
            // 瞬间出现血色斩击路径
            else if (age <= DRAW_DURATION + FLASH_DURATION) {
                spawnFlash();
            }
            // 阶段 3: 花瓣飞舞 (15 ~ 74 tick)
            // 路径变成燃烧的花瓣飘落/燃灰
            else if (age <= DRAW_DURATION + FLASH_DURATION + PETAL_DURATION) {
                spawnPetals();
            }
        }

        private void spawnDraw() {
            // 刀鞘位置：腰间
            Vec3 scabbardPos = bossPos.m_82520_(0, 1.1, 0);

            // 生成 8 个颤抖粒子
            for (int i = 0; i < 8; i++) {
                // offset spans ±0.3 along slashDir, and the extra ±0.1 terms blur each axis, so
                // the eight particles form a jittering cluster rather than a line.
                double offset = (random.nextDouble() - 0.5) * 0.6; // 沿斩击方向抖动
                double sx = scabbardPos.f_82479_ + slashDir.f_82479_ * offset + (random.nextDouble() - 0.5) * 0.2;
                double sz = scabbardPos.f_82481_ + slashDir.f_82481_ * offset + (random.nextDouble() - 0.5) * 0.2;
                double sy = scabbardPos.f_82480_ + (random.nextDouble() - 0.5) * 0.2;

                level.m_7106_(CRIMSON_RED, sx, sy, sz, 0, 0, 0);
                if (random.nextFloat() < 0.5f) {
                    level.m_7106_(GOLD_TRIM, sx, sy, sz, 0, 0, 0);
                }
            }
        }

        private void spawnFlash() {
            Vec3 start = bossPos.m_82520_(0, 1.2, 0);
            // The path overshoots the target by 15 units along slashDir. spawnPetals and the
            // renderer rebuild this same start and end.
            Vec3 end = targetPos.m_82549_(slashDir.m_82490_(15.0));

            // 每 tick 沿整条路径生成密集粒子
            for (int i=0; i<40; i++) {
                // The 40 fractions per tick are random rather than evenly stepped, so the path
                // flickers across the four flash ticks.
                double t = random.nextDouble();
                Vec3 point = start.m_165921_(end, t);
                // 路径宽容度
                double perpOffset = (random.nextDouble() - 0.5) * 0.5;
                // Swapping two components of slashDir, negating one and zeroing the middle gives a
                // horizontal vector at right angles to it. Scaled by ±0.25, it spreads points
                // across the path's width.
                Vec3 perp = new Vec3(-slashDir.f_82481_, 0, slashDir.f_82479_);
                point = point.m_82549_(perp.m_82490_(perpOffset));

                level.m_7106_(ParticleTypes.f_123747_, point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0);
                level.m_7106_(CRIMSON_RED, point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0);
                level.m_7106_(GOLD_TRIM, point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0);
            }

            // 斩击瞬间，在目标处生成特效
            if (age == DRAW_DURATION + 1) {
                // Age equals 11 only on the first flash tick, so this particle, one unit above the
                // target, fires once per slash.
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnPetals() {
            // 此阶段路径变成燃烧的花瓣，从高处飘落
            Vec3 start = bossPos.m_82520_(0, 1.2, 0);
            Vec3 end = targetPos.m_82549_(slashDir.m_82490_(15.0));

            // 粒子密度降低
            for (int i = 0; i < 6; i++) {
                double t = random.nextDouble();
                Vec3 point = start.m_165921_(end, t);
                // 花瓣飘得很宽
                double perpOffset = (random.nextDouble() - 0.5) * 4.0;
                Vec3 perp = new Vec3(-slashDir.f_82481_, 0, slashDir.f_82479_);
                point = point.m_82549_(perp.m_82490_(perpOffset));
                point = point.m_82520_(0, 2.0 + random.nextDouble() * 3.0, 0); // 初始位置升高

                double vx = (random.nextDouble() - 0.5) * 0.05;
                // vy always lies between -0.05 and -0.1 while horizontal drift stays within
                // ±0.025, so every petal falls.
                double vy = -0.05 - random.nextDouble() * 0.05;
                double vz = (random.nextDouble() - 0.5) * 0.05;

                level.m_7106_(ParticleTypes.f_276452_, point.f_82479_, point.f_82480_, point.f_82481_, vx, vy, vz);
                level.m_7106_(BURNING_PETAL, point.f_82479_, point.f_82480_, point.f_82481_, vx, vy, vz);

                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123744_, point.f_82479_, point.f_82480_, point.f_82481_, vx*0.5, vy*0.5, vz*0.5);
                }
            }
        }

        public boolean isDead() {
            // The threshold equals the last petal age of 74, which is why no tick ever falls
            // through all three phase branches.
            return age >= (DRAW_DURATION + FLASH_DURATION + PETAL_DURATION);
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public Vec3 getSlashDir() { return slashDir; }
        public int getAge() { return age; }

        /** 拔刀 Alpha：0 -> 1 -> 0 (由 Renderer 控制刀鞘显隐) */
        public float getDrawAlpha() {
            if (age <= DRAW_DURATION) {
                // Alpha rises linearly: age 5 gives 0.5 and age 10 gives 1.0. From age 11 it drops
                // straight to 0, and age 0, before the first tick, also gives 0.
                return (float) age / DRAW_DURATION;
            }
            return 0f;
        }

        /** 斩击 Alpha：0 -> 1 -> 渐隐 */
        public float getFlashAlpha() {
            if (age <= DRAW_DURATION) return 0f;
            // Alpha is 1 for ages 11–14, then falls 0.1 per tick: age 15 gives 0.9 and age 24
            // gives 0. Later ages go negative, which the renderer's 0.01 threshold treats as
            // hidden.
            if (age > DRAW_DURATION + FLASH_DURATION) {
                // 阶段 2 结束后在 10 tick 内逐渐消失
                return 1.0f - (float) (age - DRAW_DURATION - FLASH_DURATION) / 10.0f;
            }
            return 1.0f;
        }

        /** 花瓣进度：0 -> 1 */
        public float getPetalProgress() {
            if (age <= DRAW_DURATION + FLASH_DURATION) return 0f;
            // Progress is linear over the petal phase: age 44 gives (44 − 14) / 60 = 0.5 and age
            // 74 gives 1.0.
            return (float) (age - DRAW_DURATION - FLASH_DURATION) / PETAL_DURATION;
        }
    }
}
