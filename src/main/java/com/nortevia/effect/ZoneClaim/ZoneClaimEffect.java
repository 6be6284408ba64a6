/*
 * Runs a client-side, particle-only claim effect through three timed phases, and keeps the list of
 * live instances that ZoneClaimRenderer reads for its line and wall geometry. spawnZoneClaim
 * appends an instance tied to the current client level. Each END client tick advances every
 * instance by one age step, spawns that phase's particles, and removes instances once they reach
 * the sum of the three durations. The phase boundaries come only from those constants, so changing
 * one shifts the later phases here and also in the renderer's age checks and fade curves.
 */
package com.nortevia.effect.ZoneClaim;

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
 * 讨伐领域展开特效。
 * <p>
 * 分为三个阶段：
 * <ol>
 *   <li>金色纹章与光尘在地面展开</li>
 *   <li>黄色冲击波向外扩散</li>
 *   <li>金色圣洁领域覆盖</li>
 * </ol>
 * </p>
 * <p>
 * 客户端 Forge 事件总线订阅器，粒子完全在客户端生成。
 * 每个 ZoneClaimInstance 的生命周期为 200 ticks。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ZoneClaimEffect {

    // ═══════════════════════════════════════════════
    //  常量定义
    // ═══════════════════════════════════════════════

    /** 金色粒子尘（多用于边界金框 + 圣洁领域） */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.2f), 1.5f);

    /** 明黄粒子尘（多用于冲击波扩散环） */
    private static final DustParticleOptions HOLY_YELLOW =
            new DustParticleOptions(new Vector3f(1.0f, 1.0f, 0.6f), 1.2f);

    // ═══════════════════════════════════════════════
    //  特效参数
    // ═══════════════════════════════════════════════

    /** 当前激活的特效实例（同一时间可同时存在多个） */
    private static final List<ZoneClaimInstance> ACTIVE_ZONES = new ArrayList<>();

    /** 领域展开阶段时长（ticks） */
    public static final int INSCRIPTION_DURATION = 40;
    /** 冲击波扩散阶段时长（ticks） */
    public static final int WAVE_DURATION = 60;
    /** 圣洁领域覆盖阶段时长（ticks） */
    public static final int WARD_DURATION = 100;
    /** 领域半径（格） */
    public static final double AREA_RADIUS = 30.0;

    // ═══════════════════════════════════════════════
    //  公开 API
    // ═══════════════════════════════════════════════

    /**
     * 在指定位置生成一次讨伐领域展开特效。
     *
     * @param pos 领域中心世界坐标
     */
    public static void spawnZoneClaim(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // While no client level exists, no instance is created, so calls made before a world loads
        // are dropped rather than queued.
        if (level == null) return;
        // There is no limit and no de-duplication; two calls at the same position run two
        // independent, overlapping effects.
        ACTIVE_ZONES.add(new ZoneClaimInstance(level, pos));
    }

    // ═══════════════════════════════════════════════
    //  Forge 事件总线
    // ═══════════════════════════════════════════════

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Walking with an explicit iterator lets finished instances be removed during the walk.
        Iterator<ZoneClaimInstance> it = ACTIVE_ZONES.iterator();
        while (it.hasNext()) {
            ZoneClaimInstance zone = it.next();
            // tick runs before the death check, so an instance spawns its last ward particles at
            // age 200 in the same tick it is removed.
            zone.tick();
            if (zone.isDead()) {
                it.remove();
            }
        }
    }

    // ═══════════════════════════════════════════════
    //  运行时状态与辅助方法
    // ═══════════════════════════════════════════════

    /**
     * 单个讨伐领域展开实例的运行时状态。
     * <p>
     * 负责粒子生成与领域阶段管理：
     * <ul>
     *   <li>age   1─40   — 领域展开（金色光尘环）</li>
     *   <li>41─100  — 冲击波扩散（环形扩散）</li>
     *   <li>101─200 — 圣洁领域覆盖（金色围墙 + 漂浮粒子）</li>
     * </ul>
     * </p>
     */
    public static class ZoneClaimInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        /**
         * Age is 0 until the first tick and 1 during it, because tick increments before choosing a
         * phase.
         */
        private int age = 0;
        /**
         * Each instance has its own unseeded Random, so particle layouts differ between instances.
         */
        private final Random random = new Random();

        public ZoneClaimInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        // ── 每 Tick 更新 ─────────────────────────────

        public void tick() {
            // Incrementing first makes age 40 the last inscription tick and age 41 the first wave
            // tick.
            age++;
            if (age <= INSCRIPTION_DURATION) {
                spawnInscription();
            } else if (age <= INSCRIPTION_DURATION + WAVE_DURATION) {
                spawnSanctificationWave();
            } else if (age <= INSCRIPTION_DURATION + WAVE_DURATION + WARD_DURATION) {
                spawnGoldenWard();
            }
        }

        /** 第一阶段：领域展开 — 金色圣洁粒子在地面轻柔展开 */
        private void spawnInscription() {
            // 环形金色光尘涌现
            for (int i = 0; i < 10; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // With a random draw of 0.5, a point lands 7 blocks from center, inside the 6 to 8
                // block band just outside the renderer's 6-block circle.
                double r = 6.0 + random.nextDouble() * 2.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(GOLD_DUST, x, pos.f_82480_ + 0.2, z, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123809_, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }
        }

        /** 第二阶段：冲击波扩散 — 黄色荣耀领域向外扩张 */
        private void spawnSanctificationWave() {
            // waveAge runs from 1 to 60, so progress goes from 1/60 to exactly 1 and the radius
            // from 0.5 to 30 blocks. At age 70, waveAge is 30 and the radius is 15.
            int waveAge = age - INSCRIPTION_DURATION;
            float progress = (float) waveAge / WAVE_DURATION;
            double currentRadius = AREA_RADIUS * progress;

            // 领域边缘圣洁环
            for (int i = 0; i < 40; i++) {
                // These 40 points are evenly spaced 9 degrees apart rather than random, so the
                // front reads as a full circle.
                double angle = (i / 40.0) * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * currentRadius;
                double z = pos.f_82481_ + Math.sin(angle) * currentRadius;
                level.m_7106_(HOLY_YELLOW, x, pos.f_82480_ + 0.3, z, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_175827_, x, pos.f_82480_ + 0.5, z, 0, 0.05, 0);
            }

            // 内部光尘，每 3 tick 一次
            if (waveAge % 3 == 0) {
                for (int i = 0; i < 15; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // The square root of the uniform draw spreads points evenly over the disc's
                    // area; without it they would crowd the center.
                    double r = Math.sqrt(random.nextDouble()) * currentRadius;
                    double x = pos.f_82479_ + Math.cos(angle) * r;
                    double z = pos.f_82481_ + Math.sin(angle) * r;
                    level.m_7106_(ParticleTypes.f_123748_, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
                }
            }
        }

        /** 第三阶段：圣洁领域覆盖 — 金色圣障 + 光尘弥漫 */
        private void spawnGoldenWard() {
            // 领域边界金色光尘
            for (int i = 0; i < 30; i++) {
                // Each tick places thirty random points on the 30-block boundary at heights 0 to 4
                // above center, the same height as the renderer's ward wall.
                double angle = random.nextDouble() * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * AREA_RADIUS;
                double z = pos.f_82481_ + Math.sin(angle) * AREA_RADIUS;
                double y = pos.f_82480_ + random.nextDouble() * 4.0;
                level.m_7106_(GOLD_DUST, x, y, z, 0, 0.05, 0);
            }

            // 稀疏的发光粒子
            for (int i = 0; i < 10; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 1.0 + random.nextDouble() * 3.0;
                level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0, 0.02, 0);
                // About 30% of the floating points get a second particle at the same spot.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123748_, x, y, z, 0, 0.05, 0);
                }
            }
        }

        // ── 查询 ─────────────────────────────────────

        public boolean isDead() {
            // Becomes true at age 200, so each instance gets exactly 200 ticks of particles before
            // the tick handler removes it.
            return age >= INSCRIPTION_DURATION + WAVE_DURATION + WARD_DURATION;
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        /**
         * Returns the shared constant, so every instance has the same 30-block radius.
         */
        public double getAreaRadius() {
            return AREA_RADIUS;
        }

        /**
         * Gives the renderer's ground shapes their fade: a ramp up over the first phase (age 20
         * gives 0.5), 1 during the wave, then a linear fade over the ward. Age 150 gives 0.5 and
         * age 200 gives 0.
         */
        public float getShapeAlpha() {
            if (age <= INSCRIPTION_DURATION) {
                return (float) age / INSCRIPTION_DURATION;
            }
            if (age > INSCRIPTION_DURATION + WAVE_DURATION) {
                return 1.0f - (float) (age - INSCRIPTION_DURATION - WAVE_DURATION) / WARD_DURATION;
            }
            return 1.0f;
        }

        /**
         * Returns 0 before the wave, 1 after it, and a linear value between; age 70 gives 30/60 =
         * 0.5. The same ratio drives the particle ring, so the drawn ring and the particle ring
         * share one radius.
         */
        public float getWaveProgress() {
            if (age <= INSCRIPTION_DURATION) return 0.0f;
            if (age > INSCRIPTION_DURATION + WAVE_DURATION) return 1.0f;
            return (float) (age - INSCRIPTION_DURATION) / WAVE_DURATION;
        }
    }

    // ═══════════════════════════════════════════════
    //  工具方法 — 渲染器使用
    // ═══════════════════════════════════════════════

    public static List<ZoneClaimInstance> getActiveZones() {
        // Returns the live list itself, not a copy. The renderer iterates it every frame, and any
        // change made through it changes the effect's state directly.
        return ACTIVE_ZONES;
    }
}
