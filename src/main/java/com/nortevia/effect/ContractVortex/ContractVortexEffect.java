/*
 * Keeps a static list of client-side vortex instances, each added by spawnVortex at a given
 * position and advanced once per client tick until its age reaches 180 ticks. Each tick increments
 * an instance's age and emits dust and ParticleTypes particles. The age window picks what is
 * emitted: 1–40 unroll, 41–140 spin, 141–180 collapse. ContractVortexRenderer reads the same list
 * and the progress getters every frame, so the list and each instance's age are shared between
 * tick and render code.
 */
package com.nortevia.effect.ContractVortex;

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
 * {@code ContractVortexEffect} 是契约旋涡的客户端粒子特效控制器。
 * <p>
 * 旋涡经历 展开 → 旋转 → 收束 三个阶段；本类负责粒子生成与生命周期管理，
 * 线框与面片由 {@link ContractVortexRenderer} 绘制。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ContractVortexEffect {

    /** 旋涡实例列表 */
    private static final List<VortexInstance> ACTIVE_VORTEXES = new ArrayList<>();

    /** 展开动画时长（tick） */
    public static final int UNROLL_DURATION = 40;    // 2s
    /** 持续旋转时长（tick） */
    public static final int VORTEX_DURATION = 100;   // 5s
    /** 收束动画时长（tick） */
    public static final int COLLAPSE_DURATION = 40;  // 2s

    /** 旋涡最大半径 */
    public static final double VORTEX_RADIUS = 12.0;
    /** 旋涡高度 */
    public static final double VORTEX_HEIGHT = 6.0;

    // ========== 粒子样式 ==========
    private static final DustParticleOptions PAPER_WHITE = new DustParticleOptions(new Vector3f(0.95f, 0.90f, 0.80f), 1.5f);
    /**
     * The four dust styles are shared by every instance; the Vector3f is the colour and the last
     * float the size passed to DustParticleOptions.
     */
    private static final DustParticleOptions INK_BLACK = new DustParticleOptions(new Vector3f(0.02f, 0.00f, 0.05f), 2.0f);
    private static final DustParticleOptions SEAL_GOLD = new DustParticleOptions(new Vector3f(0.90f, 0.70f, 0.10f), 1.2f);
    private static final DustParticleOptions AUDIT_RED = new DustParticleOptions(new Vector3f(0.90f, 0.10f, 0.10f), 2.0f);

    /** 在指定位置触发旋涡特效 */
    public static void spawnVortex(Vec3 pos) {
        // When the level read from Minecraft is null nothing is queued, so every instance holds a
        // non-null level.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        ACTIVE_VORTEXES.add(new VortexInstance(level, pos));
    }

    /** 客户端 Tick 驱动 */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases; filtering to END makes age advance
        // once per game tick, so the 40/100/40 durations are counted in ticks.
        if (event.phase != TickEvent.Phase.END) return;

        // An explicit iterator lets finished instances be removed mid-loop without a
        // ConcurrentModificationException. An instance is ticked before the death check, so its
        // last tick at age 180 still emits collapse particles before removal.
        Iterator<VortexInstance> it = ACTIVE_VORTEXES.iterator();
        while (it.hasNext()) {
            VortexInstance v = it.next();
            v.tick();
            if (v.isDead()) {
                it.remove();
            }
        }
    }

    /** 获取活跃旋涡列表（供渲染器使用） */
    public static List<VortexInstance> getActiveVortexes() {
        // Returns the live list itself, so the renderer iterates the same list that onClientTick
        // adds to and removes from.
        return ACTIVE_VORTEXES;
    }

    // ========== 内部类：单个旋涡实例 ==========

    /**
     * 旋涡实例：代表场上一个活跃的契约旋涡。
     * <p>
     * 包含展开 → 中期 → 收束三阶段的粒子生成逻辑。
     * </p>
     */
    public static class VortexInstance {
        /**
         * Both fields are final: the level and position captured at spawn stay fixed for the
         * instance's whole life.
         */
        private final ClientLevel level;
        private final Vec3 pos;
        /**
         * Starts at 0 and is incremented before the phase is chosen, so the first tick runs at age
         * 1; a frame drawn before that first tick sees age 0.
         */
        private int age = 0;

        /**
         * Each instance owns its own Random, so vortices spawned together still scatter
         * differently.
         */
        private final Random random = new Random();

        public VortexInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            age++;
            // Windows are inclusive at the top: ages 1–40 unroll, 41–140 spin, 141–180 collapse.
            // isDead turns true at 180, so no tick runs past the last window.
            if (age <= UNROLL_DURATION) {
                spawnUnroll();
            } else if (age <= UNROLL_DURATION + VORTEX_DURATION) {
                spawnVortex();
            } else if (age <= UNROLL_DURATION + VORTEX_DURATION + COLLAPSE_DURATION) {
                spawnCollapse();
            }
        }

        /** 阶段一：契约展开 + 生成 */
        private void spawnUnroll() {
            // progress runs from 1/40 to 1.0; at age 20 it is 0.5, giving a ring radius of 6 whose
            // dust is scattered up to 1 either side (r in 5..7).
            float progress = age / (float) UNROLL_DURATION;

            // 展开半径逐渐扩大
            double currentRadius = VORTEX_RADIUS * progress;

            // 地面展开的纸面粒子
            for (int i = 0; i < 30; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = currentRadius + (random.nextDouble() - 0.5) * 2;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                // Each sampled point gets both styles with only an upward velocity, the dark one
                // slightly higher and slower.
                level.m_7106_(PAPER_WHITE, x, pos.f_82480_ + 0.1, z, 0, 0.05, 0);
                level.m_7106_(INK_BLACK, x, pos.f_82480_ + 0.2, z, 0, 0.02, 0);
            }

            // 边框高亮
            if (age % 3 == 0) {
                for (int i = 0; i < 5; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double x = pos.f_82479_ + Math.cos(angle) * currentRadius;
                    double z = pos.f_82481_ + Math.sin(angle) * currentRadius;
                    level.m_7106_(SEAL_GOLD, x, pos.f_82480_ + 0.3, z, 0, 0.1, 0);
                }
            }
        }

        /** 阶段二：旋涡持续旋转 */
        private void spawnVortex() {
            // progress is 0 at age 40 and 1.0 at age 140; at age 90 it is 0.5, giving spinSpeed
            // 0.4, pullStrength 0.45 and spinStrength 0.9.
            float progress = (age - UNROLL_DURATION) / (float) VORTEX_DURATION;
            float spinSpeed = 0.2f + progress * 0.4f; // 旋转加速

            // 核心旋涡粒子：在外圈随机生成，径向内卷
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Spawn radius falls in (10, 12], an outer band, at a height 0.5 to 2.5 above the
                // centre.
                double r = VORTEX_RADIUS - random.nextDouble() * 2;

                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * 2;

                // 粒子向中心内卷 + 切向旋转
                Vec3 dirToCenter = pos.m_82546_(new Vec3(x, y, z)).m_82541_();
                // Swapping the two horizontal components and negating one gives a vector
                // perpendicular to the inward direction, so every point swirls the same way round.
                Vec3 tangent = new Vec3(-dirToCenter.f_82481_, 0, dirToCenter.f_82479_);

                double pullStrength = 0.3 + progress * 0.3;
                double spinStrength = 0.5 + spinSpeed;

                double vx = dirToCenter.f_82479_ * pullStrength + tangent.f_82479_ * spinStrength;
                double vz = dirToCenter.f_82481_ * pullStrength + tangent.f_82481_ * spinStrength;
                double vy = -0.05; // 轻微下沉，被吸入

                level.m_7106_(INK_BLACK, x, y, z, vx, vy, vz);

                // 纸片碎片
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(PAPER_WHITE, x, y, z, vx * 0.8, vy, vz * 0.8);
                }
            }

            // 中心黑洞核心
            for (int i = 0; i < 8; i++) {
                // Eight gold points sit π/4 apart on a radius-2 ring; their phase is
                // age*spinSpeed, so the ring jumps further each tick as spinSpeed rises from 0.2
                // to 0.6.
                double angle = age * spinSpeed + i * Math.PI / 4;
                double r = 2.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(SEAL_GOLD, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }

            // 偶尔喷发审计红
            if (progress > 0.7f && random.nextFloat() < 0.2f) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * 3;
                level.m_7106_(AUDIT_RED,
                        pos.f_82479_ + Math.cos(angle) * r,
                        pos.f_82480_ + 1.0,
                        pos.f_82481_ + Math.sin(angle) * r,
                        0, 0.2, 0);
            }
        }

        /** 阶段三：收束 → 喷发 */
        private void spawnCollapse() {
            // collapseAge runs 1–40. At 10, progress is 0.25 and the inward ring radius is
            // 4*(1-0.5) = 2, shrinking linearly to 0 at collapseAge 20.
            int collapseAge = age - UNROLL_DURATION - VORTEX_DURATION;
            float progress = collapseAge / (float) COLLAPSE_DURATION;

            // 收束：粒子快速向中心吸入
            if (progress < 0.5f) {
                for (int i = 0; i < 50; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = 4.0 * (1.0f - progress * 2.0f);
                    double x = pos.f_82479_ + Math.cos(angle) * r;
                    double z = pos.f_82481_ + Math.sin(angle) * r;

                    // dir is taken from a point at the centre's own height, so the inward velocity
                    // is purely horizontal before scaling by 0.8; the 0.2 lift is added
                    // separately.
                    Vec3 dir = pos.m_82546_(new Vec3(x, pos.f_82480_, z)).m_82541_();
                    level.m_7106_(INK_BLACK, x, pos.f_82480_ + 1.0, z, dir.f_82479_ * 0.8, 0.2, dir.f_82481_ * 0.8);
                    level.m_7106_(SEAL_GOLD, x, pos.f_82480_ + 1.0, z, dir.f_82479_ * 0.8, 0.2, dir.f_82481_ * 0.8);
                }
            }

            // 喷发：中心炸开
            if (collapseAge == 20) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 2.0, pos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0, 0, 0);
            }

            // From collapseAge 21 to 40, forty points within radius 1.5 shoot upward at 0.8–1.4
            // with at most ±0.15 sideways drift. About 30% also emit a red particle at half that
            // velocity.
            if (progress > 0.5f) {
                for (int i = 0; i < 40; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * 1.5;
                    double x = pos.f_82479_ + Math.cos(angle) * r;
                    double z = pos.f_82481_ + Math.sin(angle) * r;

                    double vx = (random.nextDouble() - 0.5) * 0.3;
                    double vy = 0.8 + random.nextDouble() * 0.6;
                    double vz = (random.nextDouble() - 0.5) * 0.3;

                    level.m_7106_(ParticleTypes.f_123765_, x, pos.f_82480_ + 0.5, z, vx, vy, vz);
                    level.m_7106_(INK_BLACK, x, pos.f_82480_ + 0.5, z, vx, vy, vz);

                    if (random.nextFloat() < 0.3f) {
                        level.m_7106_(AUDIT_RED, x, pos.f_82480_ + 0.5, z, vx * 0.5, vy * 0.5, vz * 0.5);
                    }
                }
            }
        }

        public boolean isDead() {
            // The >= against 180 matches the last collapse tick, so an instance is removed in the
            // same tick it emits its final particles.
            return age >= UNROLL_DURATION + VORTEX_DURATION + COLLAPSE_DURATION;
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        /**
         * The renderer uses this for the border radius; at age 0, before the first tick, it
         * returns 0.
         */
        public float getUnrollProgress() {
            if (age <= UNROLL_DURATION) {
                return age / (float) UNROLL_DURATION;
            }
            return 1.0f;
        }

        /**
         * Clamped to 0 before the spin phase and to 1 after it, so shapes that use it keep their
         * end values through the collapse.
         */
        public float getVortexProgress() {
            if (age <= UNROLL_DURATION) return 0.0f;
            if (age > UNROLL_DURATION + VORTEX_DURATION) return 1.0f;
            return (age - UNROLL_DURATION) / (float) VORTEX_DURATION;
        }

        /**
         * Zero up to age 140, then rises by 1/40 per tick to 1.0 at age 180; there is no upper
         * clamp, so it exceeds 1 only if age passes 180.
         */
        public float getCollapseProgress() {
            if (age <= UNROLL_DURATION + VORTEX_DURATION) return 0.0f;
            return (age - UNROLL_DURATION - VORTEX_DURATION) / (float) COLLAPSE_DURATION;
        }
    }
}
