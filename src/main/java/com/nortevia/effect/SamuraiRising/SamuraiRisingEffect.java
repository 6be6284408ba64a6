/*
 * Runs a client-side sword effect animation. spawnRising captures the current client level and
 * queues a RisingInstance, and onClientTick advances each queued instance once per client tick and
 * drops it once it is finished. Each instance steps through five timed stages keyed off its age: a
 * shrinking spiral of particles around the boss, three slash bursts stacked higher and further
 * toward the target, then an upward particle burst above the target. The shared ACTIVE_RISINGS
 * list is also read by the renderer, which turns the alpha and progress getters into drawn shapes
 * for the same stages.
 */
package com.nortevia.effect.SamuraiRising;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * 樱花剑主效果：地面扫砍 + 三段上挑 + 头顶月牙
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiRisingEffect {
    /**
     * Filled by spawnRising, pruned in onClientTick and read each frame by the renderer through
     * getActiveRisings.
     */
    private static final List<RisingInstance> ACTIVE_RISINGS = new ArrayList<>();

    // 动画阶段时长
    public static final int GROUND_DURATION = 15;   // 地面扫砍
    /**
     * Stages run back to back, counted in ticks: ground 1–15, rise one 16–25, rise two 26–35, rise
     * three 36–45 and apex 46–70, for 70 ticks in all.
     */
    public static final int RISE_1_DURATION = 10;   // 上挑1
    public static final int RISE_2_DURATION = 10;   // 上挑2
    public static final int RISE_3_DURATION = 10;   // 上挑3
    public static final int APEX_DURATION = 25;     // 头顶爆炸月牙

    // 粒子效果（使用黄色装饰点缀）
    private static final DustParticleOptions CRIMSON_FIRE =
            new DustParticleOptions(new org.joml.Vector3f(0.9f, 0.1f, 0.15f), 1.8f);
    private static final DustParticleOptions GOLD_TRIM =
            new DustParticleOptions(new org.joml.Vector3f(1.0f, 0.85f, 0.0f), 1.2f);
    private static final DustParticleOptions BURNING_PETAL =
            new DustParticleOptions(new org.joml.Vector3f(0.95f, 0.4f, 0.5f), 1.0f);

    /**
     * Does nothing when no client level is loaded. Both positions are stored as given and never
     * updated, so the effect stays where it was spawned.
     */
    public static void spawnRising(Vec3 bossPos, Vec3 targetPos) {
        net.minecraft.client.multiplayer.ClientLevel level =
                net.minecraft.client.Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RISINGS.add(new RisingInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase makes each instance advance once per client tick rather
        // than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<RisingInstance> it = ACTIVE_RISINGS.iterator();
        while (it.hasNext()) {
            RisingInstance rising = it.next();
            rising.tick();
            if (rising.isDead()) {
                // Removing through the iterator lets the list shrink while it is being walked. The
                // instance is ticked before the check, so its final tick still spawns particles.
                it.remove();
            }
        }
    }

    public static List<RisingInstance> getActiveRisings() {
        return ACTIVE_RISINGS;
    }

    public static class RisingInstance {
        private final net.minecraft.client.multiplayer.ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * Incremented at the start of tick(), so the first tick sees age 1 and every stage bound
         * is inclusive.
         */
        private int age = 0;
        private final Random random = new Random();

        public RisingInstance(net.minecraft.client.multiplayer.ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            age++;

            if (age <= GROUND_DURATION) {
                spawnGround();
            } else if (age <= GROUND_DURATION + RISE_1_DURATION) {
                spawnRise(1);
            } else if (age <= GROUND_DURATION + RISE_1_DURATION + RISE_2_DURATION) {
                spawnRise(2);
            } else if (age <= GROUND_DURATION + RISE_1_DURATION + RISE_2_DURATION + RISE_3_DURATION) {
                spawnRise(3);
            } else if (age <= GROUND_DURATION + RISE_1_DURATION + RISE_2_DURATION + RISE_3_DURATION + APEX_DURATION) {
                spawnApex();
            }
        }

        // 地面扫砍：360度扇形扫过
        private void spawnGround() {
            for (int i = 0; i < 12; i++) {
                // Twelve spokes 30 degrees apart turn by 0.2 radians per tick, while the radius
                // shrinks from 2.4 at age 1 to 1.0 at age 15.
                double angle = age * 0.2 + i * (Math.PI * 2 / 12);
                double r = 2.5 - age * 0.1;  // 逐渐缩小
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(BURNING_PETAL, x, bossPos.f_82480_ + 0.2, z, 0, 0.05, 0);
                level.m_7106_(CRIMSON_FIRE, x, bossPos.f_82480_ + 0.1, z, 0, 0.02, 0);
            }
        }

        // 上挑阶段：横向上挑粒子
        private void spawnRise(int hitNum) {
            // Ticks into the current slash, from 1 to 10. For example, hit 2 at age 26 gives
            // 26-15-10 = 1 and progress 0.1, and progress reaches 1.0 at age 35. Every hit uses
            // RISE_1_DURATION here, which matches tick()'s ranges only while the three rise
            // durations are equal.
            int hitAge = age - GROUND_DURATION - (hitNum - 1) * RISE_1_DURATION;
            float progress = hitAge / (float) RISE_1_DURATION;

            // 上挑逐渐升高
            double yOffset = 1.0 + hitNum * 1.5;
            // Each hit sits higher and further forward: heights 2.5, 4.0 and 5.5 with forward
            // distances 0.5, 1.0 and 1.5 for hits 1 to 3. The renderer recomputes the same center.
            double forwardOffset = hitNum * 0.5;

            // Boss→玩家方向；right为水平侧向，总是横切穿过Boss体侧
            Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
            Vec3 center = bossPos.m_82549_(dir.m_82490_(forwardOffset)).m_82520_(0, yOffset, 0);
            // Turning dir's horizontal part by 90 degrees about the vertical gives the sideways
            // axis that the slash spreads along.
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            // 生成月牙粒子（横向上挑）
            for (int i = 0; i < 10; i++) {
                // Scatters each particle up to 1.5 blocks to either side of center. All three
                // emits share that position and are lifted by up to 2 blocks as progress grows.
                double offset = (random.nextDouble() - 0.5) * 3.0;
                Vec3 spawnPos = center.m_82549_(right.m_82490_(offset));

                level.m_7106_(CRIMSON_FIRE, spawnPos.f_82479_, spawnPos.f_82480_ + progress * 2, spawnPos.f_82481_, 0, 0.2, 0);
                level.m_7106_(ParticleTypes.f_123744_, spawnPos.f_82479_, spawnPos.f_82480_ + progress * 2, spawnPos.f_82481_, 0, 0.25, 0);

                if (random.nextFloat() < 0.5f) {
                    level.m_7106_(GOLD_TRIM, spawnPos.f_82479_, spawnPos.f_82480_ + progress * 2, spawnPos.f_82481_, 0, 0.15, 0);
                }
            }
        }

        // 头顶爆炸月牙
        private void spawnApex() {
            // Ticks into the apex stage, from 1 to 25.
            int apexAge = age - GROUND_DURATION - RISE_1_DURATION - RISE_2_DURATION - RISE_3_DURATION;

            // 向上散开的粒子
            if (apexAge < 20) {
                // For apexAge 1 to 19, 30 particles a tick start inside a 2-block disc around the
                // target with an upward speed of 0.6 to 1.4. The second particle type gets 80% of
                // that speed.
                for (int i = 0; i < 30; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * 2.0;
                    double x = targetPos.f_82479_ + Math.cos(angle) * r;
                    double z = targetPos.f_82481_ + Math.sin(angle) * r;

                    double vy = 0.6 + random.nextDouble() * 0.8;  // 向上

                    level.m_7106_(CRIMSON_FIRE, x, targetPos.f_82480_ + 1.0, z, 0, vy, 0);
                    level.m_7106_(ParticleTypes.f_276452_, x, targetPos.f_82480_ + 1.5, z, 0, vy * 0.8, 0);

                    if (random.nextFloat() < 0.4f) {
                        level.m_7106_(GOLD_TRIM, x, targetPos.f_82480_ + 1.0, z, 0, vy * 0.5, 0);
                    }
                }
            }

            // 爆炸中心
            if (apexAge == 1) {
                // apexAge equals 1 on exactly one tick, so this pair fires once per instance.
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 4.0, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 2.0, targetPos.f_82481_, 0, 0, 0);
            }
        }

        public boolean isDead() {
            // True from age 70, the last apex tick, so onClientTick removes the instance right
            // after that tick's particles.
            return age >= GROUND_DURATION + RISE_1_DURATION + RISE_2_DURATION + RISE_3_DURATION + APEX_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }

        // 地面扫砍透明度
        public float getGroundAlpha() {
            if (age <= GROUND_DURATION) return 1.0f;
            // Full until age 15, then fades over five ticks: age 16 gives 0.8 and age 20 gives 0.
            return Math.max(0, 1.0f - (age - GROUND_DURATION) / 5.0f);
        }

        // 上挑透明度
        public float getRiseAlpha(int hitNum) {
            // Starts at 15 for hit 1, 25 for hit 2 and 35 for hit 3, and reaches zero 14 ticks
            // later. The value is above 1 for the first two ticks (1.17 at the start), and
            // consecutive slashes overlap while fading.
            int startTick = GROUND_DURATION + (hitNum - 1) * RISE_1_DURATION;
            if (age < startTick) return 0;

            return Math.max(0, 1.0f - (age - startTick - 2) / 12.0f);
        }

        // 头顶月牙进度
        public float getApexProgress() {
            int startTick = GROUND_DURATION + RISE_1_DURATION + RISE_2_DURATION + RISE_3_DURATION;
            // Zero through age 45, then rises by 1/25 per tick: 0.04 at age 46, capped at 1.
            if (age <= startTick) return 0;
            return Math.min(1.0f, (age - startTick) / (float) APEX_DURATION);
        }
    }
}
