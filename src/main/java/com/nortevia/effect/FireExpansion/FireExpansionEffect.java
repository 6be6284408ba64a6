/*
 * Drives a client-side particle show that runs in timed stages. spawnFireExpansion records a
 * FireExpansionInstance for the current client level. onClientTick advances every recorded
 * instance once per client tick and drops it when it is finished. Each instance counts its own age
 * and picks one of four emitters by age band (1–40, 41–140, 141–240, 241–280), scattering m_7106_
 * calls around a centre and four offering points 4 blocks out. The same ACTIVE_RITUALS list is
 * handed out by getActiveRituals, so the renderer can read each instance's position, offering
 * points and circle alpha.
 */
package com.nortevia.effect.FireExpansion;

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
 * 客户端火焰扩张仪式特效效果管理器
 * 四个阶段：
 * 1. 点燃阶段：北方灰烬生成白色光屑和粒子，三座篝火喷出粒子
 * 2. 扩张阶段：火焰波从法阵中心向外扩张
 * 3. 烈焰阶段：三座篝火，大火铺满法阵全部空间
 * 4. 消散阶段：火焰逐渐熄灭
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FireExpansionEffect {
    /**
     * Live instances in creation order. spawnFireExpansion adds to it, onClientTick removes from
     * it, and getActiveRituals returns the field itself, so callers iterate this very list.
     */
    private static final List<FireExpansionInstance> ACTIVE_RITUALS = new ArrayList<>();

    // 阶段时长（tick）
    public static final int IGNITE_DURATION = 40;    // 点燃阶段
    /**
     * Phases run back to back, and their sum of 280 ticks is the lifetime checked by isDead. The
     * bounds in tick and getCircleAlpha are running sums of these values, so changing one duration
     * shifts every later phase.
     */
    public static final int EXPAND_DURATION = 100;   // 扩张阶段
    public static final int INFERNO_DURATION = 100;  // 烈焰阶段
    public static final int FADE_DURATION = 40;      // 消散阶段

    // 三个圆的半径（方块）
    public static final double CIRCLE_1_RADIUS = 4.0;   // 中心圆
    public static final double CIRCLE_2_RADIUS = 8.0;   // 中圆
    /**
     * CIRCLE_3_RADIUS bounds both the expanding wave and the disc scattered during the inferno and
     * fade. All three radii are also drawn as rings by the renderer.
     */
    public static final double CIRCLE_3_RADIUS = 12.0;  // 外圆

    // 颜色常量
    private static final DustParticleOptions WHITE_ASH = new DustParticleOptions(
            new Vector3f(0.95f, 0.95f, 0.95f), 1.0f);
    /**
     * Orange dust at scale 2.0, used only by spawnExpansion at each wave point.
     */
    private static final DustParticleOptions HEAT_DISTORTION = new DustParticleOptions(
            new Vector3f(1.0f, 0.4f, 0.0f), 2.0f);  // 火焰热扭曲

    /**
     * 在指定位置生成火焰扩张仪式
     */
    public static void spawnFireExpansion(Vec3 pos) {
        var level = Minecraft.m_91087_().f_91073_;
        // Without a client level the call returns and no instance is recorded.
        if (level == null) return;
        ACTIVE_RITUALS.add(new FireExpansionInstance(level, pos));
    }

    /**
     * 客户端每 tick 更新所有活跃仪式
     */
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each ritual advances exactly once per client tick
        // instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        // An explicit iterator lets finished instances be removed inside the loop; calling
        // list.remove from a for-each would throw ConcurrentModificationException.
        Iterator<FireExpansionInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            FireExpansionInstance ritual = it.next();
            ritual.tick();
            // The check comes after tick, so the final tick (age 280) still emits its fade calls
            // before the instance is removed.
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    public static List<FireExpansionInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    /**
     * 单个火焰扩张仪式实例
     */
    public static class FireExpansionInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        // 祭品位置（白色圆上）
        private final Vec3 northAsh;      // 北方：玛拉卡什的灰烬
        private final Vec3 westBrazier;   // 西方：篝火1
        private final Vec3 southBrazier;  // 南方：篝火2
        private final Vec3 eastBrazier;   // 东方：篝火3

        /**
         * The 4.0 offsets are literal, so the offering points match CIRCLE_1_RADIUS only while
         * that constant stays 4.0. North subtracts from the third coordinate, south adds to it,
         * and west and east shift the first coordinate.
         */
        public FireExpansionInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;

            // 祭品位置在中心圆上（半径4格）
            this.northAsh = new Vec3(pos.f_82479_, pos.f_82480_, pos.f_82481_ - 4.0);
            this.westBrazier = new Vec3(pos.f_82479_ - 4.0, pos.f_82480_, pos.f_82481_);
            this.southBrazier = new Vec3(pos.f_82479_, pos.f_82480_, pos.f_82481_ + 4.0);
            this.eastBrazier = new Vec3(pos.f_82479_ + 4.0, pos.f_82480_, pos.f_82481_);
        }

        public void tick() {
            // Age is raised before the band checks, so the first tick runs with age 1. Ignite
            // covers ages 1–40, expand 41–140, inferno 141–240 and fade 241–280.
            age++;

            if (age <= IGNITE_DURATION) {
                spawnIgnition();
            } else if (age <= IGNITE_DURATION + EXPAND_DURATION) {
                spawnExpansion();
            } else if (age <= IGNITE_DURATION + EXPAND_DURATION + INFERNO_DURATION) {
                spawnInferno();
            } else if (age <= IGNITE_DURATION + EXPAND_DURATION + INFERNO_DURATION + FADE_DURATION) {
                spawnFade();
            }
        }

        /**
         * 点燃阶段
         * - 北方灰烬生成白色光屑和上升粒子
         * - 三座篝火喷出火焰和其他粒子
         */
        private void spawnIgnition() {
            // 1. 北方灰烬：白色光屑 + 上升粒子
            for (int i = 0; i < 5; i++) {
                // Each of the 5 ash points per tick is jittered within ±0.4 on the first and third
                // coordinates. Both calls share that offset, so each pair stacks at heights +0.2
                // and +0.5.
                double offsetX = (random.nextDouble() - 0.5) * 0.8;
                double offsetZ = (random.nextDouble() - 0.5) * 0.8;

                // 白色光屑
                level.m_7106_(WHITE_ASH,
                        northAsh.f_82479_ + offsetX,
                        northAsh.f_82480_ + 0.2,
                        northAsh.f_82481_ + offsetZ,
                        0, 0.05, 0);

                // 从灰烬升起的粒子
                level.m_7106_(ParticleTypes.f_123809_,
                        northAsh.f_82479_ + offsetX,
                        northAsh.f_82480_ + 0.5,
                        northAsh.f_82481_ + offsetZ,
                        0, 0.1, 0);
            }

            // 2. 三座篝火
            Vec3[] braziers = {westBrazier, southBrazier, eastBrazier};
            for (Vec3 brazier : braziers) {
                // Ten iterations for each of 3 braziers gives 30 of each of the three calls below
                // per tick, 90 in all, plus 10 from the ash.
                for (int i = 0; i < 10; i++) {
                    double offsetX = (random.nextDouble() - 0.5) * 0.6;
                    double offsetZ = (random.nextDouble() - 0.5) * 0.6;

                    // 火焰
                    level.m_7106_(ParticleTypes.f_123744_,
                            brazier.f_82479_ + offsetX,
                            brazier.f_82480_ + 0.5,
                            brazier.f_82481_ + offsetZ,
                            0, 0.2, 0);

                    level.m_7106_(ParticleTypes.f_123756_,
                            brazier.f_82479_ + offsetX,
                            brazier.f_82480_ + 0.2,
                            brazier.f_82481_ + offsetZ,
                            0, 0.05, 0);

                    // Unlike the two calls above, this one ignores the jitter and always uses the
                    // brazier centre, 1.0 above it.
                    level.m_7106_(ParticleTypes.f_123777_,
                            brazier.f_82479_, brazier.f_82480_ + 1.0, brazier.f_82481_,
                            0, 0.1, 0);
                }
            }
        }

        /**
         * 扩张阶段
         * - 篝火火焰持续燃烧
         * - 火焰波从中心向外移动
         * - 火焰半径变大直到充满整个法阵
         */
        private void spawnExpansion() {
            // Here expandAge runs from 1 to 100, so progress goes from 0.01 to 1.0 and the wave
            // radius from 0.12 to 12. For example, age 90 gives expandAge 50, progress 0.5 and
            // radius 6.
            int expandAge = age - IGNITE_DURATION;
            float progress = (float) expandAge / EXPAND_DURATION;

            // 火焰波半径逐渐扩大到法阵边缘
            double waveRadius = CIRCLE_3_RADIUS * progress;  // 从0扩展到12

            // 篝火火焰始终旺盛
            Vec3[] braziers = {westBrazier, southBrazier, eastBrazier};
            for (Vec3 brazier : braziers) {
                // Each brazier has a 30% chance per tick, so brazier output drops to about one
                // tick in three during expansion.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123744_,
                            brazier.f_82479_, brazier.f_82480_ + 0.5, brazier.f_82481_,
                            0, 0.2, 0);

                    level.m_7106_(ParticleTypes.f_123777_,
                            brazier.f_82479_, brazier.f_82480_ + 1.5, brazier.f_82481_,
                            0, 0.15, 0);
                }
            }

            // 火焰环 - 从中心向法阵边缘扩张
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Jitter of ±0.75 gives the ring a band 1.5 wide. Early on r can be negative (0.12
                // − 0.75), which puts the point on the opposite side of the centre.
                double r = waveRadius + (random.nextDouble() - 0.5) * 1.5;

                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                // 火焰向外移动
                double vx = Math.cos(angle) * 0.15;
                double vz = Math.sin(angle) * 0.15;

                // 火焰
                level.m_7106_(ParticleTypes.f_123744_,
                        x, pos.f_82480_ + 0.5, z,
                        vx, 0.1, vz);

                level.m_7106_(ParticleTypes.f_123756_,
                        x, pos.f_82480_ + 0.2, z,
                        vx * 0.8, 0.05, vz * 0.8);

                // 热扭曲（发光火焰核心）
                level.m_7106_(HEAT_DISTORTION,
                        x, pos.f_82480_ + 1.0, z,
                        vx * 0.5, 0.05, vz * 0.5);
            }
        }

        /**
         * 烈焰阶段
         * - 三座篝火在场中
         * - 大火焰铺满整个法阵全部空间
         */
        private void spawnInferno() {
            // 三座篝火的火焰（高频率）
            Vec3[] braziers = {westBrazier, southBrazier, eastBrazier};
            for (Vec3 brazier : braziers) {
                // There are 5 points per brazier, each jittered within ±0.4 and each sending two
                // calls, the second 1.0 higher.
                for (int i = 0; i < 5; i++) {
                    double offsetX = (random.nextDouble() - 0.5) * 0.8;
                    double offsetZ = (random.nextDouble() - 0.5) * 0.8;

                    level.m_7106_(ParticleTypes.f_123744_,
                            brazier.f_82479_ + offsetX,
                            brazier.f_82480_ + 0.5,
                            brazier.f_82481_ + offsetZ,
                            0, 0.3, 0);

                    level.m_7106_(ParticleTypes.f_123745_,
                            brazier.f_82479_ + offsetX,
                            brazier.f_82480_ + 1.0,
                            brazier.f_82481_ + offsetZ,
                            0, 0.2, 0);
                }
            }

            // 全区域烈焰（铺满法阵）
            for (int i = 0; i < 60; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform draw spreads points evenly by area over the
                // radius-12 disc; without it they would crowd the centre. For example, a draw of
                // 0.25 gives r = 0.5 × 12 = 6.
                double r = Math.sqrt(random.nextDouble()) * CIRCLE_3_RADIUS;

                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                // 全区域火焰柱
                level.m_7106_(ParticleTypes.f_123744_,
                        x, pos.f_82480_ + random.nextDouble() * 2,
                        z,
                        0, 0.15, 0);

                // Of the 60 points per tick, about 24 (40%) also get a call 1.5 above. About 12
                // (20%) get a call with a small random sideways velocity. The base call above uses
                // a random height from 0 to 2.
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(ParticleTypes.f_123755_,
                            x, pos.f_82480_ + 1.5,
                            z,
                            0, 0.1, 0);
                }

                // 飞溅的粒子
                if (random.nextFloat() < 0.2f) {
                    level.m_7106_(ParticleTypes.f_123783_,
                            x, pos.f_82480_ + 0.5,
                            z,
                            (random.nextDouble() - 0.5) * 0.1,
                            0.2,
                            (random.nextDouble() - 0.5) * 0.1);
                }
            }
        }

        /**
         * 消散阶段 - 火焰逐渐熄灭
         */
        private void spawnFade() {
            // Uses the same even-by-area disc as the inferno, with 30 points per tick. The count
            // does not drop with age during the fade.
            for (int i = 0; i < 30; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * CIRCLE_3_RADIUS;

                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(ParticleTypes.f_123756_,
                        x, pos.f_82480_ + 0.2,
                        z,
                        0, 0.05, 0);

                level.m_7106_(ParticleTypes.f_123777_,
                        x, pos.f_82480_ + 1.0,
                        z,
                        0, 0.1, 0);
            }
        }

        public boolean isDead() {
            // Becomes true at age 280, the last age at which tick still emits. onClientTick
            // removes the instance on that same tick.
            return age >= IGNITE_DURATION + EXPAND_DURATION + INFERNO_DURATION + FADE_DURATION;
        }

        /**
         * The renderer reads these accessors; each returns the stored object itself.
         */
        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        public Vec3 getNorthAsh() { return northAsh; }
        public Vec3 getWestBrazier() { return westBrazier; }
        public Vec3 getSouthBrazier() { return southBrazier; }
        public Vec3 getEastBrazier() { return eastBrazier; }

        // 获取圆圈渐变的alpha值
        public float getCircleAlpha() {
            // Ramps from 0 to 1 over ignition, so age 20 gives 0.5. It holds 1.0 for ages 41–240,
            // then falls linearly over the fade: age 260 gives fadeAge 20 and 0.5, and age 280
            // gives 0. Age 0 only occurs before the first tick.
            if (age <= IGNITE_DURATION) {
                // 点燃阶段：圆圈逐渐亮起
                return (float) age / IGNITE_DURATION;
            } else if (age <= IGNITE_DURATION + EXPAND_DURATION + INFERNO_DURATION) {
                // 主要阶段：圆圈完全亮起
                return 1.0f;
            } else {
                // 消散阶段：圆圈逐渐熄灭
                int fadeAge = age - (IGNITE_DURATION + EXPAND_DURATION + INFERNO_DURATION);
                return 1.0f - (float) fadeAge / FADE_DURATION;
            }
        }
    }
}
