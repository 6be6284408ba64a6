/*
 * Drives a client-side meteor strike effect built only from particle calls: spawnMeteor queues a
 * MeteorInstance for the loaded client level, and onClientTick advances every queued instance once
 * per client tick, removing it once it reports dead. Each instance counts its own age and, by that
 * count, runs one of four back-to-back phases: an omen around the ritual point with a growing
 * marked zone at the target, a falling core with a spreading ground ring, the impact spray and
 * cloud column, and falling debris with an outer ring. The static list is the only shared state,
 * and getters expose positions, age and a fade-in alpha to other callers.
 */
package com.nortevia.effect.Meteor;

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
 * Registered on the Forge event bus for the client dist only, so the static tick handler is called
 * without any manual registration.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class MeteorEffect {

    /**
     * Holds every meteor still playing; spawnMeteor adds to it, only onClientTick removes from it,
     * and getActiveMeteors returns this same live list rather than a copy.
     */
    private static final List<MeteorInstance> ACTIVE_METEORS = new ArrayList<>();

    // ==========================================
    // 1. 时间轴 (单位: tick)
    // ==========================================
    public static final int OMEN_DURATION = 60;      // 预兆期：3秒 (酝酿、聚能、扩散范围)
    /**
     * The durations run back to back: omen covers ages 1–60, fall 61–100, impact 101–180 and
     * aftermath 181–300, and the 300 total is also the age at which isDead turns true.
     */
    public static final int FALL_DURATION = 40;      // 坠落期：2秒 (加速下坠)
    public static final int IMPACT_DURATION = 80;    // 爆炸期：4秒 (碎片喷发、云柱升起)
    public static final int AFTERMATH_DURATION = 120;// 余波期：6秒 (飘落粒子、外缘环)

    // ==========================================
    // 2. 范围设定
    // ==========================================
    public static final double CRATER_VISUAL_RADIUS = 36.0; // 坑洞视觉半径
    /**
     * Sets the growth rate of the ground ring during the fall, which reaches 0.7 × 42 = 29.4
     * blocks on its last tick; the crater radius sets the half-width of the aftermath debris
     * square.
     */
    public static final double IMPACT_VISUAL_RADIUS = 42.0; // 冲击波视觉半径

    // ================= 调色板 =================
    private static final DustParticleOptions BLACK_VOID = new DustParticleOptions(new Vector3f(0.02f, 0.02f, 0.05f), 1.5f); // 极深海蓝的黑暗包裹
    /**
     * Each dust option takes an RGB colour with components from 0 to 1 plus a size scale, and the
     * core is the largest at 3.0.
     */
    private static final DustParticleOptions SOUL_FIRE = new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 2.0f);      // 骇人的幽蓝聚能
    private static final DustParticleOptions METEOR_CORE = new DustParticleOptions(new Vector3f(1.0f, 0.9f, 0.8f), 3.0f);     // 核心熔岩白金光
    private static final DustParticleOptions GEODETIC_SHARD = new DustParticleOptions(new Vector3f(0.05f, 0.0f, 0.1f), 2.0f); // 大物质湮灭碎屑
    private static final DustParticleOptions GLOWING_RED = new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.0f), 1.5f);    // 目标危险锁定的鲜明标红

    /**
     * Drops the request without notice when no client level is loaded; otherwise the instance
     * keeps the level current at this call for its whole life.
     */
    public static void spawnMeteor(Vec3 ritualPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_METEORS.add(new MeteorInstance(level, ritualPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires for both phases, so filtering to END keeps each meteor aging once per
        // client tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<MeteorInstance> it = ACTIVE_METEORS.iterator();
        while (it.hasNext()) {
            MeteorInstance m = it.next();
            m.tick();
            // Removing through the iterator keeps the loop valid while the list shrinks, where
            // removing from the list directly would throw ConcurrentModificationException.
            if (m.isDead()) it.remove();
        }
    }

    public static List<MeteorInstance> getActiveMeteors() {
        return ACTIVE_METEORS;
    }

    public static class MeteorInstance {
        private final ClientLevel level;
        private final Vec3 ritualPos;
        private final Vec3 targetPos;
        private int age = 0;
        /**
         * Unseeded per instance, so two meteors at the same spot still scatter their particles
         * differently.
         */
        private final Random random = new Random();

        public MeteorInstance(ClientLevel level, Vec3 ritualPos, Vec3 targetPos) {
            this.level = level;
            this.ritualPos = ritualPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            // Age rises before the phase check, so the first call runs at age 1 and the omen gets
            // exactly 60 calls; at age 300 the aftermath still runs once before onClientTick
            // removes the instance.
            age++;
            if (age <= OMEN_DURATION) {
                spawnOmen();
            } else if (age <= OMEN_DURATION + FALL_DURATION) {
                spawnMeteorFall();
            } else if (age <= OMEN_DURATION + FALL_DURATION + IMPACT_DURATION) {
                spawnImpact();
            } else if (age <= OMEN_DURATION + FALL_DURATION + IMPACT_DURATION + AFTERMATH_DURATION) {
                spawnAftermath();
            }
        }

        // ==========================================
        // 第一阶段：预兆期 (Omen)
        // ==========================================
        private void spawnOmen() {
            // Runs from 1/60 at age 1 to 1.0 at age 60, and scales the ring jitter, the spread of
            // the forward soul fire and the radius of the red zone.
            float progress = (float) age / OMEN_DURATION; // 0.0 到 1.0

            // 1. 仪式点周围的黑雾环
            if (age % 2 == 0) {
                for(int i=0; i<20; i++) {
                    // Twenty evenly spaced points on a 3-block circle, rotated by 0.1 radians per
                    // tick of age, with jitter growing toward ±0.25 blocks as progress nears 1;
                    // the ring only emits on even ages.
                    double angle = (i / 20.0) * Math.PI * 2 + age * 0.1; // 随时间缓慢旋转
                    double jitter = (random.nextDouble() - 0.5) * 0.5 * progress; // 抖动随进度增大
                    // 围绕仪式点飘动 (半径3米)
                    double x = ritualPos.f_82479_ + Math.cos(angle) * (3.0 + jitter);
                    double z = ritualPos.f_82481_ + Math.sin(angle) * (3.0 + jitter);
                    level.m_7106_(BLACK_VOID, x, ritualPos.f_82480_ + 0.1, z, 0, 0.1, 0);
                }
            }

            // 2. 仪式点后方上升的魂火
            for(int i=0; i<3; i++) {
                // The fixed offsets of −5 and +5 on z place these two columns in world
                // coordinates, whatever direction the target lies in.
                level.m_7106_(SOUL_FIRE, ritualPos.f_82479_ + (random.nextDouble()-0.5), ritualPos.f_82480_ + 0.5, ritualPos.f_82481_ - 5.0, 0, 0.3, 0);
            }
            // 仪式点前方持续上升的粒子
            for(int i=0; i<3; i++) {
                level.m_7106_(ParticleTypes.f_123756_, ritualPos.f_82479_ + (random.nextDouble()-0.5), ritualPos.f_82480_ + 0.3, ritualPos.f_82481_ + 5.0, 0, 0.1, 0);
            }

            // 仪式点两侧
            level.m_7106_(ParticleTypes.f_123745_, ritualPos.f_82479_ - 5.0, ritualPos.f_82480_ + 1.0, ritualPos.f_82481_, 0, 0.5, 0);
            level.m_7106_(ParticleTypes.f_123745_, ritualPos.f_82479_ + 5.0, ritualPos.f_82480_ + 1.0, ritualPos.f_82481_, 0, 0.5, 0);

            // 3. 朝目标方向发射的魂火
            if (age % 3 == 0) {
                // Only the x and z parts of dir, scaled by 0.8, feed the sideways velocity, and
                // the upward velocity is a fixed 0.2; the burst fires on every third tick.
                Vec3 dir = targetPos.m_82546_(ritualPos).m_82541_();
                for(int i=0; i<5; i++) {
                    double ox = (random.nextDouble() - 0.5) * 2.0 * progress;
                    double oz = (random.nextDouble() - 0.5) * 2.0 * progress;
                    level.m_7106_(SOUL_FIRE, ritualPos.f_82479_ + ox, ritualPos.f_82480_ + 1.0, ritualPos.f_82481_ + oz, dir.f_82479_ * 0.8, 0.2, dir.f_82481_ * 0.8);
                }
            }

            // 4. 目标点：随进度扩大的标红危险区域
            for(int i=0; i<15; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The radius is drawn uniformly in [0, 8·progress), so the zone reaches 4 blocks
                // at age 30 and 8 at age 60, and a uniform radius crowds points toward the centre.
                double r = random.nextDouble() * 8.0 * progress;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(ParticleTypes.f_123755_, x, targetPos.f_82480_ + 0.1, z, 0, 0.15, 0);
                level.m_7106_(GLOWING_RED, x, targetPos.f_82480_ + 0.2, z, 0, 0.05, 0);
            }
        }

        // ==========================================
        // 第二阶段：坠落期
        // ==========================================
        private void spawnMeteorFall() {
            // 仪式点两侧持续生成粒子
            level.m_7106_(ParticleTypes.f_123745_, ritualPos.f_82479_ - 5.0, ritualPos.f_82480_ + 1.0, ritualPos.f_82481_, 0, 0.5, 0);
            level.m_7106_(ParticleTypes.f_123745_, ritualPos.f_82479_ + 5.0, ritualPos.f_82480_ + 1.0, ritualPos.f_82481_, 0, 0.5, 0);

            // Runs from 1/40 at age 61 to 1.0 at age 100, and squaring it makes the drop slow
            // early and fast late: at age 80 it is 0.5, eased to 0.25, which puts the core 45
            // blocks above the target.
            float fallProgress = (float) (age - OMEN_DURATION) / FALL_DURATION; // 0.0 到 1.0
            // 二次方加速度：一开始很慢，落到地面时是暴力突跳
            double easedProgress = fallProgress * fallProgress;
            double currentY = targetPos.f_82480_ + 60.0 - (easedProgress * 60.0); // 60米高空坠下

            // 核心流星本体
            level.m_7106_(METEOR_CORE, targetPos.f_82479_, currentY, targetPos.f_82481_, 0, -1.0, 0);
            level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, currentY, targetPos.f_82481_, 0, 0, 0);

            // 流星周围的尾迹粒子
            for(int i=0; i<40; i++) {
                // Forty trail points per tick spread over a 4×4 square around the core's column,
                // with the first of each pair lifted up to 3 blocks above the core.
                double offsetX = (random.nextDouble() - 0.5) * 4.0;
                double offsetZ = (random.nextDouble() - 0.5) * 4.0;
                level.m_7106_(ParticleTypes.f_123756_, targetPos.f_82479_ + offsetX, currentY + random.nextDouble() * 3.0, targetPos.f_82481_ + offsetZ, 0, -0.8, 0);
                level.m_7106_(ParticleTypes.f_123755_, targetPos.f_82479_ + offsetX, currentY, targetPos.f_82481_ + offsetZ, 0, -0.5, 0);
            }

            // 坠落后段地面扩散的环形冲击波
            if (fallProgress > 0.3f) {
                // 半径随进度向冲击波范围扩大
                double ringRadius = (fallProgress - 0.3f) * IMPACT_VISUAL_RADIUS;
                // The ring starts once fallProgress passes 0.3 (age 73) with radius (fallProgress
                // − 0.3) × 42, so 0.5 gives 8.4 blocks, and its 20 points are evenly spaced rather
                // than random.
                for(int i=0; i<20; i++) {
                    double angle = (i / 20.0) * Math.PI * 2;
                    level.m_7106_(ParticleTypes.f_123797_, targetPos.f_82479_ + Math.cos(angle)*ringRadius, targetPos.f_82480_ + 0.2, targetPos.f_82481_ + Math.sin(angle)*ringRadius, 0, 0, 0);
                    level.m_7106_(ParticleTypes.f_123755_, targetPos.f_82479_ + Math.cos(angle)*ringRadius, targetPos.f_82480_ + 0.5, targetPos.f_82481_ + Math.sin(angle)*ringRadius, 0, 0.1, 0);
                }
            }
        }

        // ==========================================
        // 第三阶段：撞击期
        // ==========================================
        private void spawnImpact() {
            // Runs from 1 to 80 over this phase.
            int impactAge = age - OMEN_DURATION - FALL_DURATION;

            // 撞击最初 10 刻的中心粒子
            if (impactAge <= 10) {
                // Only impact ticks 1 to 10 emit these two centre particles, one 20 blocks up and
                // one just above the ground.
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 20.0, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 0, 0, 0);
            }

            // 撞击前 40 刻向四周喷溅的碎片
            if (impactAge < 40) {
                // Impact ticks 1 to 39 each emit 120 shards with three particle calls per shard,
                // all starting 1 block above the target.
                for (int i = 0; i < 120; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // 随机喷射倾角
                    double pitch = (random.nextDouble() - 0.5) * Math.PI;
                    double speed = 2.5 + random.nextDouble() * 3.5;

                    // Pitch lies in (−π/2, π/2) and speed in [2.5, 6), so steep shards travel
                    // mostly upward; the absolute sine keeps every vertical speed non-negative,
                    // and the 1.5 boost lifts it up to 9.
                    double vx = Math.cos(angle) * Math.cos(pitch) * speed;
                    double vy = Math.abs(Math.sin(pitch)) * speed * 1.5; // 向上暴冲
                    double vz = Math.sin(angle) * Math.cos(pitch) * speed;

                    level.m_7106_(GEODETIC_SHARD, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, vx, vy, vz);
                    level.m_7106_(ParticleTypes.f_123800_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, vx * 0.8, vy * 0.8, vz * 0.8);
                    level.m_7106_(ParticleTypes.f_123797_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, vx, vy, vz);
                }
            }

            // 云柱：高度约 45
            for (int i = 0; i < 50; i++) {
                // 生成高度在目标点上方 0 到 45 之间
                double y = targetPos.f_82480_ + random.nextDouble() * 45.0;
                // 高度越高，半径越宽
                double spread = ((y - targetPos.f_82480_) / 45.0) * 8.0;
                // The spread grows linearly with height, from 0 at the target to 8 at 45 blocks
                // up, and the offsets span ±spread/2, so a point at 22.5 blocks lands within ±2.
                double offsetX = (random.nextDouble() - 0.5) * spread;
                double offsetZ = (random.nextDouble() - 0.5) * spread;

                level.m_7106_(ParticleTypes.f_123755_, targetPos.f_82479_ + offsetX, y, targetPos.f_82481_ + offsetZ, 0, 0.8, 0);
                level.m_7106_(ParticleTypes.f_123745_, targetPos.f_82479_ + offsetX, y, targetPos.f_82481_ + offsetZ, 0, 0.6, 0);

                // 云柱中随机夹杂的粒子
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(ParticleTypes.f_123756_, targetPos.f_82479_ + offsetX, y, targetPos.f_82481_ + offsetZ, 0, 0.5, 0);
                }
            }
        }

        // ==========================================
        // 第四阶段：余波期
        // ==========================================
        private void spawnAftermath() {
            // 坑洞视觉半径范围内从高空向下飘落的粒子
            for (int i = 0; i < 35; i++) {
                // x and z are drawn independently within ±36 blocks, so the debris falls over a
                // 72×72 square at heights 15 to 30 above the target.
                double x = targetPos.f_82479_ + (random.nextDouble() - 0.5) * CRATER_VISUAL_RADIUS * 2.0;
                double z = targetPos.f_82481_ + (random.nextDouble() - 0.5) * CRATER_VISUAL_RADIUS * 2.0;
                double y = targetPos.f_82480_ + 15.0 + random.nextDouble() * 15.0; // 目标点上方 15 到 30

                level.m_7106_(ParticleTypes.f_123756_, x, y, z, 0, -0.4, 0);
                // About 30% of the 35 falling points per tick also get a second, slower particle.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123744_, x, y, z, 0, -0.3, 0);
                }
            }

            // 外缘环 (半径 30 到 36)
            for (int i = 0; i < 20; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Twenty random points per tick fill an annulus between 30 and 36 blocks, whose
                // outer edge equals the crater radius.
                double r = 30.0 + random.nextDouble() * 6.0;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(ParticleTypes.f_123745_, x, targetPos.f_82480_ + 0.2, z, 0, 0.2, 0);
                level.m_7106_(ParticleTypes.f_123755_, x, targetPos.f_82480_ + 1.0, z, 0, 0.15, 0);
            }
        }

        public boolean isDead() {
            // Because the check uses >= and tick increments first, the last emitting call happens
            // at age 300 and the instance is removed in that same client tick.
            int total = OMEN_DURATION + FALL_DURATION + IMPACT_DURATION + AFTERMATH_DURATION;
            return age >= total;
        }

        public Vec3 getRitualPos() { return ritualPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }

        /**
         * A linear fade-in over the omen, so age 30 gives 0.5, followed by 1.0 for the rest of the
         * meteor's life; before the first tick, age 0 returns 0.
         */
        public float getShapeAlpha() {
            if (age <= OMEN_DURATION) return (float)age / OMEN_DURATION;
            return 1.0f;
        }
    }
}
