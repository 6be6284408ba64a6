/*
 * Plays a fixed five-phase client-side particle timeline between a boss position and a target
 * position. spawnCombo queues a ComboInstance into one shared static list. onClientTick advances
 * every queued instance once per client tick and drops it after its last phase. Each instance
 * picks the spawner for its current phase from its age. With the durations below a combo lives 60
 * ticks: strikes one to three take ticks 1–10, 11–20 and 21–30, the vortex burst takes 31–45 and
 * the fade 46–60. The renderer reads the same list through getActiveCombos and the instance
 * getters, so its arcs and vortex follow the same clock as the particles.
 */
package com.nortevia.effect.SamuraiCombo;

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
 * 武士连斩特效。
 * 在目标身上依次叠加——
 *   第一刀：赤墨/金边笔锋
 *   第二刀：烈焰冲击
 *   第三刀：锋刃压制
 *   第四刀：樱花漩涡爆发
 * 之后进入花瓣飘散的渐隐阶段。
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiComboEffect {

    // 存储所有活跃的连斩动画实例
    private static final List<ComboInstance> ACTIVE_COMBOS = new ArrayList<>();

    // 动画时长配置 (ticks)
    public static final int STRIKE_1_DURATION = 10;
    public static final int STRIKE_2_DURATION = 10;
    public static final int STRIKE_3_DURATION = 10;
    public static final int STRIKE_4_DURATION = 15;  // 樱花漩涡
    /**
     * Phase boundaries are running sums of these durations. tick, isDead, getCurrentStrike,
     * getStrikeAlpha, getVortexAlpha and the renderer's vortex age each recompute those sums, so
     * changing one value moves every later phase in all of them.
     */
    public static final int FADE_DURATION = 15;

    // 颜色配置
    private static final DustParticleOptions CRIMSON_INK = new DustParticleOptions(new Vector3f(0.85f, 0.05f, 0.1f), 1.8f);
    /**
     * Dust options take an RGB colour in 0–1 and a scale. The renderer hard-codes the same
     * crimson, gold and pink for its arcs and vortex, so keep the two in step when changing a
     * colour.
     */
    private static final DustParticleOptions GOLD_TRIM = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.2f);
    private static final DustParticleOptions BURNING_PETAL = new DustParticleOptions(new Vector3f(0.95f, 0.4f, 0.5f), 1.0f);

    /**
     * 触发武士连斩特效
     * @param bossPos Boss 位置
     * @param targetPos 目标位置
     */
    public static void spawnCombo(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Instances are queued only when the level read above is non-null, so every ComboInstance
        // holds a level it can spawn into; a call made with no level is silently dropped.
        if (level != null) {
            ACTIVE_COMBOS.add(new ComboInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in a start phase and an end phase; filtering to END makes each
        // instance advance exactly once per tick, so the durations count real ticks.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator because removing from ACTIVE_COMBOS inside a for-each
        // loop would throw ConcurrentModificationException.
        Iterator<ComboInstance> it = ACTIVE_COMBOS.iterator();
        while (it.hasNext()) {
            ComboInstance combo = it.next();
            combo.tick();
            // The instance is ticked before the death check, so the tick where age reaches 60
            // still spawns its last fade particles before the instance is removed.
            if (combo.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy; the renderer iterates it every frame, so nothing may add
     * or remove entries while that loop runs.
     */
    public static List<ComboInstance> getActiveCombos() {
        return ACTIVE_COMBOS;
    }

    /**
     * 单个连斩特效实例
     */
    public static class ComboInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * Starts at 0 and is incremented before any phase test, so the phase checks compare it
         * with <= against the running sums.
         */
        private int age = 0;
        private final Random random = new Random();

        public ComboInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            // The first tick runs at age 1. Ages 1–10 hit strike 1, 11–20 strike 2, 21–30 strike
            // 3, 31–45 strike 4 and 46–60 the fade, and the early returns keep it to one spawner
            // per tick.
            age++;

            // 每段只在自己的时序内生成粒子。
            if (age <= STRIKE_1_DURATION) {
                spawnStrike1();
                return;
            }
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION) {
                spawnStrike2();
                return;
            }
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION) {
                spawnStrike3();
                return;
            }
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + STRIKE_4_DURATION) {
                spawnStrike4();
                return;
            }
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + STRIKE_4_DURATION + FADE_DURATION) {
                spawnFade();
                return;
            }
        }

        private void spawnStrike1() {
            // 第一刀：赤墨/金边笔锋刀光
            Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
            // Each tick scatters 8 points along right, at an offset in [-1.5, 1.5) from bossPos
            // and raised by 1.2, the same height the renderer centres its strokes at.
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            // 刀光粒子
            for (int i = 0; i < 8; i++) {
                double offset = (random.nextDouble() - 0.5) * 3.0;
                Vec3 spawnPos = bossPos.m_82549_(right.m_82490_(offset)).m_82520_(0, 1.2, 0);

                level.m_7106_(CRIMSON_INK, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0, 0);

                // About 40% of the points also get a gold dust on top of the crimson one.
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(GOLD_TRIM, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0, 0);
                }
            }
        }

        private void spawnStrike2() {
            // 第二刀：烈焰冲击
            Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            // 烈焰冲击粒子
            for (int i = 0; i < 10; i++) {
                // The spread widens to [-1.75, 1.75) and the height rises to 1.5. Unlike strike 1,
                // only the middle of the last three arguments is nonzero here (0.05, 0.1 and
                // 0.08), so the burst drifts rather than hangs.
                double offset = (random.nextDouble() - 0.5) * 3.5;
                Vec3 spawnPos = bossPos.m_82549_(right.m_82490_(offset)).m_82520_(0, 1.5, 0);

                level.m_7106_(CRIMSON_INK, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123744_, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.1, 0);

                if (random.nextFloat() < 0.5f) {
                    level.m_7106_(GOLD_TRIM, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.08, 0);
                }
            }
        }

        private void spawnStrike3() {
            // 第三刀：锋刃压制
            Vec3 center = targetPos;

            // 锋刃下落粒子（从上方压下）
            for (int i = 0; i < 12; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // angle is uniform over a full turn and r is uniform in [0, 2.5), so points fill a
                // disc of radius 2.5 but bunch toward its middle. Unlike spawnFade, r is not
                // square-rooted. All points start 1.8 up with negative middle velocity values.
                double r = random.nextDouble() * 2.5;
                double x = center.f_82479_ + Math.cos(angle) * r;
                double z = center.f_82481_ + Math.sin(angle) * r;
                double y = center.f_82480_ + 1.8;

                level.m_7106_(CRIMSON_INK, x, y, z, 0, -0.15, 0);
                level.m_7106_(ParticleTypes.f_123744_, x, y, z, 0, -0.1, 0);

                if (random.nextFloat() < 0.6f) {
                    level.m_7106_(GOLD_TRIM, x, y, z, 0, -0.05, 0);
                }
            }
        }

        private void spawnStrike4() {
            // 第四刀：樱花漩涡爆发
            int s4Age = age - STRIKE_1_DURATION - STRIKE_2_DURATION - STRIKE_3_DURATION;

            // 花瓣旋转上升
            if (s4Age <= 8) {
                for (int i = 0; i < 20; i++) {
                    // The 20 petals step by π/10, covering one full turn, and the whole ring turns
                    // 0.5 rad per tick. The radius grows 0.5 per tick: s4Age 1 gives 1.5 and s4Age
                    // 8 gives 5.0.
                    double angle = s4Age * 0.5 + i * (Math.PI / 10);
                    double r = 1.0 + s4Age * 0.5;
                    double x = targetPos.f_82479_ + Math.cos(angle) * r;
                    double z = targetPos.f_82481_ + Math.sin(angle) * r;
                    double y = targetPos.f_82480_ + 1.0 + random.nextDouble() * 2.0;

                    // (-sin, cos) is perpendicular to the (cos, sin) offset, so the side velocity
                    // is tangent to the ring at 0.15 and the petals swirl; the middle value adds
                    // 0.1–0.25 of lift.
                    double vx = -Math.sin(angle) * 0.15;
                    double vy = 0.1 + random.nextDouble() * 0.15;
                    double vz = Math.cos(angle) * 0.15;

                    level.m_7106_(BURNING_PETAL, x, y, z, vx, vy, vz);
                    level.m_7106_(ParticleTypes.f_276452_, x, y, z, vx, vy, vz);
                    level.m_7106_(ParticleTypes.f_123744_, x, y, z, vx * 0.5, vy * 0.5, vz * 0.5);

                    if (random.nextFloat() < 0.5f) {
                        level.m_7106_(GOLD_TRIM, x, y, z, vx * 0.8, vy * 0.8, vz * 0.8);
                    }
                }
            }

            // 中心爆炸效果
            if (s4Age == 5) {
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 2.0, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnFade() {
            // 渐隐阶段：花瓣飘散
            for (int i = 0; i < 6; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Square-rooting the uniform sample spreads points evenly over the area of a
                // radius-4 disc instead of bunching them at the centre; petals start 3–5 above the
                // target.
                double r = Math.sqrt(random.nextDouble()) * 4.0;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                double y = targetPos.f_82480_ + 3.0 + random.nextDouble() * 2.0;

                double vx = (random.nextDouble() - 0.5) * 0.05;
                // The middle value lies between -0.08 and -0.04 and the side values within ±0.025,
                // so petals sink slowly with a slight drift.
                double vy = -0.04 - random.nextDouble() * 0.04;
                double vz = (random.nextDouble() - 0.5) * 0.05;

                level.m_7106_(ParticleTypes.f_276452_, x, y, z, vx, vy, vz);
                level.m_7106_(BURNING_PETAL, x, y, z, vx, vy, vz);
            }
        }

        public boolean isDead() {
            // True from age 60, the sum of all five durations. onClientTick removes the instance
            // in that same tick, so the renderer only sees ages 0–59 (0 when a combo is queued
            // between ticks).
            return age >= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + STRIKE_4_DURATION + FADE_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        /**
         * Maps age to 1–4 for the strikes and 5 for the fade, using the same sums as tick; age 0
         * counts as strike 1.
         */
        public int getCurrentStrike() {
            if (age <= STRIKE_1_DURATION) return 1;
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION) return 2;
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION) return 3;
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + STRIKE_4_DURATION) return 4;
            return 5; // 渐隐
        }

        /**
         * 获取当前刀的透明度 (0-1)，用于渲染
         */
        public float getStrikeAlpha(int strikeNum) {
            int startTick = 0;
            int duration = 0;

            // startTick is the total length of the earlier strikes (0, 10, 20 or 30) and duration
            // is this strike's own length; any number outside 1–4 gives 0.
            switch (strikeNum) {
                case 1: startTick = 0; duration = STRIKE_1_DURATION; break;
                case 2: startTick = STRIKE_1_DURATION; duration = STRIKE_2_DURATION; break;
                case 3: startTick = STRIKE_1_DURATION + STRIKE_2_DURATION; duration = STRIKE_3_DURATION; break;
                case 4: startTick = STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION; duration = STRIKE_4_DURATION; break;
                default: return 0;
            }

            // Alpha is 1 from startTick through startTick + duration inclusive, so at age 10 both
            // strike 1 and strike 2 report 1. After that it falls linearly over 8 ticks: strike 1
            // at age 14 gives 1 - (14-0-10)/8 = 0.5, and from age 18 Math.max holds it at 0.
            if (age < startTick) return 0;
            if (age > startTick + duration) {
                // 淡出
                float fadeProgress = (age - startTick - duration) / 8.0f;
                return Math.max(0, 1.0f - fadeProgress);
            }
            return 1.0f;
        }

        /**
         * 获取漩涡阶段的透明度
         */
        public float getVortexAlpha() {
            // Stays 0 through age 45, so during strike 4 the renderer's vortex gets alpha 0 and
            // skips drawing; the vortex appears only in the fade.
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + STRIKE_4_DURATION) {
                return 0;
            }
            // 最终淡出
            float fadeProgress = (age - STRIKE_1_DURATION - STRIKE_2_DURATION - STRIKE_3_DURATION - STRIKE_4_DURATION) / (float) FADE_DURATION;
            return 1.0f - fadeProgress;
        }
    }
}
