/*
 * Drives a client-side particle effect in four phases. spawnLotus queues an instance that holds
 * the boss and target positions, and onClientTick advances every queued instance once per client
 * tick, dropping it after its last phase. Each instance counts its own age and uses it to pick a
 * particle pattern: a rotating ring around the boss, then a burst at the target, then fire near
 * the target, then falling petals over a wider disk. The renderer reads the same list through
 * getActiveLotuses and uses getBloomProgress and getLingerAlpha to shape and fade the drawn lotus.
 */
package com.nortevia.effect.SamuraiLotus;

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
 * 狂骨第五式：武士莲 - 客户端生命周期管理
 * 实现分阶段视觉逻辑：点燃 → 冲击 → 绽放 → 残影
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiLotusEffect {

    // 存储所有活跃的莲花实例
    private static final List<LotusInstance> ACTIVE_LOTUSES = new ArrayList<>();

    // 阶段时间常量（Tick）
    public static final int IGNITE_DURATION = 20;      // 1秒：点燃蓄力
    /**
     * Phases run back to back, so ignite covers ages 1-20, impact 21-30, bloom 31-60 and linger
     * 61-120; the 120-tick total is the lifetime that isDead checks.
     */
    public static final int IMPACT_DURATION = 10;       // 0.5秒：冲击
    public static final int BLOOM_DURATION = 30;          // 1.5秒：花瓣绽放
    public static final int LINGER_DURATION = 60;         // 3秒：残影停留与淡出

    // 莲花半径
    public static final double LOTUS_RADIUS = 5.0;

    // 粒子材质
    private static final DustParticleOptions CRIMSON_FIRE = new DustParticleOptions(
        new Vector3f(0.9f, 0.1f, 0.15f), 2.0f);  // 血红色
    private static final DustParticleOptions GOLD_EMBER = new DustParticleOptions(
        new Vector3f(1.0f, 0.85f, 0.0f), 1.2f);  // 金色余烬
    private static final DustParticleOptions BURNING_PETAL = new DustParticleOptions(
        new Vector3f(0.95f, 0.4f, 0.5f), 1.0f);  // 燃烧的血色花瓣

    /**
     * 开始播放莲花特效
     * @param bossPos Boss位置（用于点燃阶段的环绕火焰）
     * @param targetPos 目标位置（莲花爆炸中心）
     */
    public static void spawnLotus(Vec3 bossPos, Vec3 targetPos) {
        // Nothing is queued when there is no client level, so a call with no loaded world does
        // nothing.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_LOTUSES.add(new LotusInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each instance ages once per client tick rather than
        // once per phase.
        if (event.phase != TickEvent.Phase.END) return;

        // An explicit iterator is used because finished instances are removed during the walk;
        // removing from a for-each loop would throw ConcurrentModificationException.
        Iterator<LotusInstance> it = ACTIVE_LOTUSES.iterator();
        while (it.hasNext()) {
            LotusInstance lotus = it.next();
            lotus.tick();
            // Death is checked after tick, so the tick that reaches age 120 still emits its last
            // linger particles before the instance is removed.
            if (lotus.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list itself, not a copy, and the renderer iterates it directly.
     */
    public static List<LotusInstance> getActiveLotuses() {
        return ACTIVE_LOTUSES;
    }

    /**
     * 单个莲花实例，管理自己的生命周期
     */
    public static class LotusInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * Incremented before the phase is chosen, so the first tick runs at age 1.
         */
        private int age = 0;
        private final Random random = new Random();


        public LotusInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            age++;

            // Each bound is an inclusive cumulative limit; for example, age 25 fails age <= 20 but
            // passes age <= 30, so it runs the impact phase.
            if (age <= IGNITE_DURATION) {
                // 阶段 1: 点燃（环绕旋转）
                spawnIgnite();
            } else if (age <= IGNITE_DURATION + IMPACT_DURATION) {
                // 阶段 2: 冲击（爆炸）
                spawnImpact();
            } else if (age <= IGNITE_DURATION + IMPACT_DURATION + BLOOM_DURATION) {
                // 阶段 3: 绽放
                spawnBloom();
            } else if (age <= IGNITE_DURATION + IMPACT_DURATION + BLOOM_DURATION + LINGER_DURATION) {
                // 阶段 4: 飘落与渐隐
                spawnLinger();
            }
        }

        private void spawnIgnite() {
            // 在Boss身边环绕旋转
            for (int i = 0; i < 12; i++) {
                // Twelve points sit 30 degrees apart, and the whole ring turns 0.3 radians per
                // tick, completing a full turn roughly every 21 ticks.
                double angle = age * 0.3 + i * (Math.PI * 2 / 12);
                double r = 1.5;
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                // Height is 2.5 above the boss, with random jitter in [-0.5, 0.5).
                double y = bossPos.f_82480_ + 2.5 + (random.nextDouble() - 0.5);  // 稍微随机

                level.m_7106_(ParticleTypes.f_123744_, x, y, z, 0, 0.1, 0);
                level.m_7106_(CRIMSON_FIRE, x, y, z, 0, 0.05, 0);
                // About 40% of ring points also get a gold ember with a faster upward motion.
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(GOLD_EMBER, x, y, z, 0, 0.15, 0);
                }
            }
        }

        private void spawnImpact() {
            // impactAge runs from 1 to 10 during this phase.
            int impactAge = age - IGNITE_DURATION;

            // 初始爆炸与闪光（前2tick）
            if (impactAge <= 2) {
                // Flash particles appear only for impactAge 1 and 2, which are ages 21 and 22.
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 0, 0, 0);
            }

            // 爆炸效果（前8tick快速消散）
            if (impactAge < 8) {
                // The burst runs for impactAge 1-7, so ages 28-30 emit nothing. Each of the 20
                // particles gets a random direction, a horizontal speed of 0.4 to 0.8 and a fixed
                // upward motion of 0.2.
                for (int i = 0; i < 20; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double speed = 0.4 + random.nextDouble() * 0.4;
                    level.m_7106_(GOLD_EMBER, targetPos.f_82479_, targetPos.f_82480_ + 0.2, targetPos.f_82481_,
                        Math.cos(angle) * speed, 0.2, Math.sin(angle) * speed);
                    level.m_7106_(ParticleTypes.f_123755_, targetPos.f_82479_, targetPos.f_82480_ + 0.2, targetPos.f_82481_,
                        0, 0.1, 0);
                }
            }
        }

        private void spawnBloom() {
            // 花瓣绽放在RenderLevelStageEvent中完成，这里只生成额外的燃烧粒子
            for (int i = 0; i < 15; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Radius is linear in a uniform random value, so points cluster toward the centre
                // of the 2-block disk.
                double r = random.nextDouble() * 2.0;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(ParticleTypes.f_123744_, x, targetPos.f_82480_ + 1.0, z, 0, 0.3, 0);
                level.m_7106_(CRIMSON_FIRE, x, targetPos.f_82480_ + 1.5, z, 0, 0.2, 0);
            }
        }

        private void spawnLinger() {
            // 残影 - 花瓣凋零飘落和烧尽的余烬
            for (int i = 0; i < 8; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The square root of the random value spreads points evenly over the area of the
                // radius-5 disk instead of clustering them at the centre.
                double r = Math.sqrt(random.nextDouble()) * LOTUS_RADIUS;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                // Petals start 2 to 4 blocks above the target.
                double y = targetPos.f_82480_ + 2.0 + random.nextDouble() * 2.0;

                // 花瓣飘落
                double vx = (random.nextDouble() - 0.5) * 0.05;
                // Downward speed is 0.03 to 0.06, with horizontal drift of at most ±0.025 on each
                // axis.
                double vy = -0.03 - random.nextDouble() * 0.03;
                double vz = (random.nextDouble() - 0.5) * 0.05;

                level.m_7106_(ParticleTypes.f_276452_, x, y, z, vx, vy, vz);
                level.m_7106_(BURNING_PETAL, x, y, z, vx, vy, vz);

                // 偶尔出现余烬
                if (random.nextFloat() < 0.2f) {
                    // About 20% of petals add an ember that moves at half the petal's velocity.
                    level.m_7106_(ParticleTypes.f_123744_, x, y, z, vx * 0.5, vy * 0.5, vz * 0.5);
                }
            }
        }

        public boolean isDead() {
            // True from age 120, which is the end of the linger window.
            return age >= IGNITE_DURATION + IMPACT_DURATION + BLOOM_DURATION + LINGER_DURATION;
        }

        public Vec3 getTargetPos() {
            return targetPos;
        }

        public int getAge() {
            return age;
        }

        public float getBloomProgress() {
            // Returns 0 before bloom, 1 after it, and otherwise the fraction of bloom elapsed; for
            // example, age 45 gives 15 / 30 = 0.5.
            if (age <= IGNITE_DURATION + IMPACT_DURATION) return 0f;
            if (age > IGNITE_DURATION + IMPACT_DURATION + BLOOM_DURATION) return 1f;
            int bloomAge = age - IGNITE_DURATION - IMPACT_DURATION;
            return (float) bloomAge / BLOOM_DURATION;
        }

        public float getLingerAlpha() {
            // Stays at 1 through bloom, then falls linearly; age 90 gives 1 - 30/60 = 0.5, and age
            // 120 gives 0.
            if (age <= IGNITE_DURATION + IMPACT_DURATION + BLOOM_DURATION) return 1f;
            int lingerAge = age - IGNITE_DURATION - IMPACT_DURATION - BLOOM_DURATION;
            float progress = (float) lingerAge / LINGER_DURATION;
            return 1f - progress;
        }
    }
}
