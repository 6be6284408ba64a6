/*
 * Drives a client-side, particle-only boss combo. spawnCombo queues a ComboInstance that holds the
 * boss and target positions. Each END-phase client tick then advances every queued instance by one
 * tick and drops it once its 56-tick lifetime is over. Each instance passes through three strike
 * phases and a lingering mark phase, emitting a different particle pattern in each. The renderer
 * also reads the shared list and each instance's age and alpha getters, so the phase timing
 * defined here drives both the particles and the drawn geometry.
 */
package com.nortevia.effect.CorruptedKnightCombo;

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
public class CorruptedKnightComboEffect {

    // 存储所有活跃的连招实例
    private static final List<ComboInstance> ACTIVE_COMBOS = new ArrayList<>();

    // 连招各阶段持续时间 (ticks)
    public static final int STRIKE_1_DURATION = 8;
    /**
     * Phases run back to back: 8 + 8 + 15 ticks of strikes, then 25 of mark, 56 in total. Changing
     * any value shifts every later phase boundary, both here and in the alpha curves the renderer
     * uses.
     */
    public static final int STRIKE_2_DURATION = 8;
    public static final int STRIKE_3_DURATION = 15;
    public static final int MARK_DURATION = 25; // 腐蚀印记残留时间

    // 颜色定义
    private static final DustParticleOptions VOID_SMOKE = new DustParticleOptions(new Vector3f(0.05f, 0.0f, 0.1f), 1.5f); // 虚空烟
    /**
     * Dust options take RGB in 0..1 plus a particle scale; the pink uses the largest scale, 1.8.
     */
    private static final DustParticleOptions ELECTRIC_PURPLE = new DustParticleOptions(new Vector3f(0.7f, 0.1f, 1.0f), 1.0f); // 电紫
    private static final DustParticleOptions NEON_PINK = new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.8f), 1.8f); // 霓虹粉

    public static void spawnCombo(Vec3 bossPos, Vec3 targetPos) {
        // Without a loaded client level the request is dropped, so calling this outside a world
        // has no effect.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_COMBOS.add(new ComboInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances combos, so each instance ages once per client tick rather
        // than twice.
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished combos be dropped during the pass without a
        // ConcurrentModificationException.
        Iterator<ComboInstance> it = ACTIVE_COMBOS.iterator();
        while (it.hasNext()) {
            ComboInstance combo = it.next();
            combo.tick();
            if (combo.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy; the renderer only iterates it, and removal happens in the
     * tick handler.
     */
    public static List<ComboInstance> getActiveCombos() {
        return ACTIVE_COMBOS;
    }

    // --- 内部类：连招实例 ---
    public static class ComboInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();

        public ComboInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            // age is incremented before the phase test, so the first tick already runs at age 1
            // and strike 1 covers ages 1 to 8. At age 56 the mark is emitted once more, and isDead
            // then removes the instance.
            age++;

            // 第一击：虚空撕裂 (0-8 ticks)
            if (age <= STRIKE_1_DURATION) {
                spawnStrike1();
            }
            // 第二击：式神反噬 (9-16 ticks)
            else if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION) {
                spawnStrike2();
            }
            // 第三击：向心引爆 (17-31 ticks)
            else if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION) {
                spawnStrike3();
            }
            // 腐蚀印记残留 (32-56 ticks)
            else if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + MARK_DURATION) {
                spawnMark();
            }
        }

        private void spawnStrike1() {
            // 虚空撕裂：从Boss身前生成虚空烟尘
            for (int i = 0; i < 6; i++) {
                double offset = (random.nextDouble() - 0.5) * 2.0;
                Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
                Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                Vec3 spawnPos = bossPos.m_82549_(right.m_82490_(offset)).m_82520_(0, 1.2, 0);
                
                level.m_7106_(VOID_SMOKE, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0.05, 0);
            }
        }

        private void spawnStrike2() {
            // 式神反噬：电紫符文
            for (int i = 0; i < 8; i++) {
                // Strike two widens the offset to [-1.25, 1.25), raises the line to 1.5 and gives
                // each of the 8 sparks a random velocity of up to ±0.1 on each axis.
                double offset = (random.nextDouble() - 0.5) * 2.5;
                Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
                Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                Vec3 spawnPos = bossPos.m_82549_(right.m_82490_(offset)).m_82520_(0, 1.5, 0);
                
                level.m_7106_(ELECTRIC_PURPLE, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 
                    (random.nextDouble() - 0.5) * 0.2, 
                    (random.nextDouble() - 0.5) * 0.2, 
                    (random.nextDouble() - 0.5) * 0.2);
            }
        }

        private void spawnStrike3() {
            // 向心引爆：霓虹粉爆炸
            int s3Age = age - STRIKE_1_DURATION - STRIKE_2_DURATION;
            if (s3Age <= 3) {
                // 初始极亮
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0, 0, 0);
            }

            // 爆炸碎片
            for (int i = 0; i < 15; i++) {
                // The 15 fragments per tick burst radially, each with a random heading, a
                // horizontal speed of 0.3 to 0.7 and a fixed upward 0.1. For example, angle 0 with
                // speed 0.5 gives velocity (0.5, 0.1, 0).
                double angle = random.nextDouble() * Math.PI * 2;
                double speed = 0.3 + random.nextDouble() * 0.4;
                level.m_7106_(NEON_PINK, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_,
                    Math.cos(angle) * speed, 0.1, Math.sin(angle) * speed);
            }
        }

        private void spawnMark() {
            // 腐蚀印记残留：地面缓慢逸散的虚空烟
            for (int i = 0; i < 8; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Points lie on a ring 1.5 to 2.5 blocks around the target, 0.1 above its height;
                // about 30% of them also get a pink mote slightly higher.
                double r = 1.5 + random.nextDouble() * 1.0;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                
                level.m_7106_(VOID_SMOKE, x, targetPos.f_82480_ + 0.1, z, 0, 0.02, 0);
                
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(NEON_PINK, x, targetPos.f_82480_ + 0.2, z, 0, 0.05, 0);
                }
            }
        }

        public boolean isDead() {
            // The >= against the total of 56 pairs with the tick handler calling this right after
            // tick, so an instance lives exactly 56 ticks.
            return age >= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION + MARK_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }

        // 获取当前处于第几击 (1-3: 对应阶段, 4: 印记残留)
        public int getCurrentStrike() {
            // Unlike tick, age 0 (before the first tick) already counts as strike 1, and every age
            // past 31 returns 4.
            if (age <= STRIKE_1_DURATION) return 1;
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION) return 2;
            if (age <= STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION) return 3;
            return 4;
        }

        /**
         * Each strike is fully opaque from its start tick through start plus duration, then fades
         * linearly over 10 ticks. For example, strike 1 gives 1.0 up to age 8, 0.9 at 9 and 0 from
         * 18, so a fading strike overlaps the next one. Any strikeNum other than 1 to 3 yields 0.
         */
        public float getStrikeAlpha(int strikeNum) {
            int startTick = 0;
            int duration = 0;
            if (strikeNum == 1) { startTick = 0; duration = STRIKE_1_DURATION; }
            else if (strikeNum == 2) { startTick = STRIKE_1_DURATION; duration = STRIKE_2_DURATION; }
            else if (strikeNum == 3) { startTick = STRIKE_1_DURATION + STRIKE_2_DURATION; duration = STRIKE_3_DURATION; }
            else return 0.0f;

            if (age < startTick) return 0.0f;
            if (age > startTick + duration) return Math.max(0.0f, 1.0f - (float)(age - startTick - duration) / 10.0f);
            
            return 1.0f;
        }

        public float getMarkAlpha() {
            int markStart = STRIKE_1_DURATION + STRIKE_2_DURATION + STRIKE_3_DURATION;
            if (age <= markStart) return 0.0f;
            
            // Fades linearly across the mark phase: age 32 gives 1 - 1/25 = 0.96 and age 55 gives
            // 0.04. Age 56 would reach 0, but the instance is removed on that tick.
            float progress = (float)(age - markStart) / MARK_DURATION;
            return 1.0f - progress;
        }
    }
}
