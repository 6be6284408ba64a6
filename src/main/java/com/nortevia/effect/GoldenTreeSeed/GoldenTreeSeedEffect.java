/*
 * Drives a three-phase client-side particle effect. spawnSeed queues a SeedInstance in the shared
 * static ACTIVE_SEEDS list, and onClientTick advances the queued instances once per client tick,
 * at the END phase. Each instance counts its age in ticks and, by age, emits falling-light
 * particles (ages 1–60), then growing root particles along eight pre-generated RootPath node
 * chains (61–140), then rising leaf particles from every node (141–200). An instance is dropped
 * once isDead reports age 200, when its level stops being the live one, or when its tick throws.
 * GoldenTreeSeedRenderer reads the same list through getActiveSeeds, so both classes see the same
 * ages.
 */
package com.nortevia.effect.GoldenTreeSeed;

import com.nortevia.client.sound.GoldenTreeMovingAbilitySound;
import com.nortevia.registry.ModSounds;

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
 * 天光黄金树种子粒子特效
 *
 * 第一阶段 (0-60 ticks): 群星坠落 (Falling Stars)
 *   光之种子从天空坠落。
 *
 * 第二阶段 (60-140 ticks): 生根 (Rooting)
 *   根系从落点向外延伸。
 *
 * 第三阶段 (140-200 ticks): 治愈爆炸 (Healing Burst)
 *   金叶从根系节点向上飘散，特效结束后自动移除。
 *
 * 使用方式: GoldenTreeSeedEffect.spawnSeed(targetPos);
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class GoldenTreeSeedEffect {

    /**
     * getActiveSeeds returns this list itself, so the renderer iterates exactly the entries that
     * onClientTick prunes.
     */
    private static final List<SeedInstance> ACTIVE_SEEDS = new ArrayList<>();
    /**
     * True only while the given level is non-null, is the same object as the client's f_91073_,
     * and f_91074_ is set. A seed created in one level therefore stops counting as alive after a
     * level change, even though a new level exists.
     */
    private static boolean clientLevelAlive(ClientLevel level) {
        var mc = Minecraft.m_91087_();
        return level != null && mc.f_91073_ == level && mc.f_91074_ != null;
    }

    // ===== 阶段时长（tick）=====
    public static final int DESCENT_DURATION = 60;     // 阶段 1: 群星坠落
    /**
     * Phase boundaries are cumulative: descent ends at age 60, rooting at 140 and detonation at
     * 200, which is the age at which isDead turns true.
     */
    public static final int ROOTING_DURATION = 80;     // 阶段 2: 生根
    public static final int DETONATION_DURATION = 60;  // 阶段 3: 治愈爆炸

    // ===== 视觉参数 =====
    public static final double MAZE_RADIUS = 52.0;
    /**
     * Number of RootPath chains per seed, spaced evenly around the circle (360/8 = 45° apart).
     * MAZE_RADIUS above also sizes the renderer's expanding rings.
     */
    public static final int ROOT_COUNT = 8;

    // ===== 粒子实例 =====
    private static final DustParticleOptions PURE_LIGHT = new DustParticleOptions(new Vector3f(1.0f, 1.0f, 0.8f), 2.5f);
    private static final DustParticleOptions MOLTEN_WOOD = new DustParticleOptions(new Vector3f(0.8f, 0.5f, 0.1f), 2.0f);
    /**
     * GOLD_LEAF is emitted only during detonation, each time paired with a PURE_LIGHT particle at
     * half velocity.
     */
    private static final DustParticleOptions GOLD_LEAF = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.5f);

    /**
     * Does nothing when no client level is loaded. Otherwise the new instance captures that level,
     * builds its roots and starts its sound at once, and it begins ticking on the next client
     * tick.
     */
    public static void spawnSeed(Vec3 pos) {
        ClientLevel world = Minecraft.m_91087_().f_91073_;
        if (world != null) {
            ACTIVE_SEEDS.add(new SeedInstance(world, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so seeds advance once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // With no level or no f_91074_, every seed is dropped without cancel(); their sound
        // conditions still turn false, because isLevelAlive is false in that state too.
        if (Minecraft.m_91087_().f_91073_ == null
                || Minecraft.m_91087_().f_91074_ == null) {
            ACTIVE_SEEDS.clear();
            return;
        }

        // An explicit Iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<SeedInstance> it = ACTIVE_SEEDS.iterator();
        while (it.hasNext()) {
            SeedInstance s = it.next();
            if (!s.isLevelAlive()) {
                // cancel() sets the flag that the sound's keep-playing condition checks, before
                // the instance is dropped.
                s.cancel();
                it.remove();
                continue;
            }

            // A RuntimeException from one seed's particle calls discards just that seed, so it
            // cannot stop the rest of the list from ticking.
            try {
                s.tick();
            } catch (RuntimeException ignored) {
                s.cancel();
                it.remove();
                continue;
            }
            // Checked after tick, so the final tick at age 200 still emits its detonation
            // particles before removal.
            if (s.isDead()) it.remove();
        }
    }

    public static List<SeedInstance> getActiveSeeds() { return ACTIVE_SEEDS; }

    /**
     * 种子实例
     */
    public static class SeedInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        /**
         * Ticks elapsed. It is 0 before the first tick and is incremented before the phase checks,
         * so phase one sees ages 1–60.
         */
        private int age = 0;
        /**
         * Set by cancel() and read only by the sound's keep-playing condition.
         */
        private boolean cancelled;
        /**
         * A per-instance Random serves both the root layout and the per-tick particle jitter, so
         * each seed's maze differs.
         */
        private final Random random = new Random();
        private final List<RootPath> roots = new ArrayList<>();

        /**
         * roots is filled here once and never changed afterwards; both the particle phases and the
         * renderer read it.
         */
        public SeedInstance(ClientLevel world, Vec3 pos) {
            this.level = world;
            this.pos = pos;
            generateMaze();
            // The sound gets a position supplier and a keep-playing condition; the condition turns
            // false once the seed is cancelled, dead, or its level is replaced.
            GoldenTreeMovingAbilitySound.play(ModSounds.GOLDEN_TREE_SEED.get(), world, this::getSoundPosition,
                    () -> !cancelled && !isDead() && isLevelAlive(), 6.0f, 1.0f);
        }

        /**
         * Root i starts at angle i/8 of a full turn; for example, i = 2 gives π/2.
         */
        private void generateMaze() {
            for (int i = 0; i < ROOT_COUNT; i++) {
                roots.add(new RootPath(pos, i, ROOT_COUNT, MAZE_RADIUS, random));
            }
        }

        public void tick() {
            // If the level died after onClientTick's check, age jumps to Integer.MAX_VALUE / 2.
            // isDead is then true at once, and this tick emits no particles.
            if (!isLevelAlive()) {
                age = Integer.MAX_VALUE / 2;
                return;
            }
            age++;

            // Upper bounds are inclusive: age 60 is still descent, 61 starts rooting and 141
            // starts detonation. Ages above 200 emit nothing.
            if (age <= DESCENT_DURATION) {
                spawnDescent();
            } else if (age <= DESCENT_DURATION + ROOTING_DURATION) {
                spawnRooting();
            } else if (age <= DESCENT_DURATION + ROOTING_DURATION + DETONATION_DURATION) {
                spawnDetonation();
            }
        }

        /**
         * 第一阶段：群星坠落 — 光之种子从天空坠落
         */
        private void spawnDescent() {
            // progress runs from 1/60 to 1, so the seed starts 59 units above pos and reaches
            // pos.y at age 60; age 30 gives pos.y + 30.
            float progress = (float) age / DESCENT_DURATION;
            double seedY = pos.f_82480_ + 60.0 - (progress * 60.0);

            // 种子核心 — 密集的纯光粒子
            for (int i = 0; i < 4; i++) {
                // Four particles per tick, spread within ±1 on X and Z around the seed column,
                // each moving down at 0.2.
                double offsetX = (random.nextDouble() - 0.5) * 2.0;
                double offsetZ = (random.nextDouble() - 0.5) * 2.0;
                level.m_7106_(PURE_LIGHT,
                    pos.f_82479_ + offsetX, seedY, pos.f_82481_ + offsetZ, 0, -0.2, 0);
            }

            // 核心光效
            if (age % 5 == 0) {
                // Fires on ages 5, 10, …, 60, twelve times in the phase.
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, seedY, pos.f_82481_, 0, 0, 0);
            }
        }

        /**
         * 第二阶段：生根 — 根系向外生长
         */
        private void spawnRooting() {
            // rootAge runs from 1 to 80 in this phase.
            int rootAge = age - DESCENT_DURATION;

            // This burst fires on rootAge 1 through 5 only.
            if (rootAge <= 5) {
                // 初始爆发
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 5, pos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0, 0, 0);
            }

            // 树根缓慢向外延伸
            float growthProgress = (float) rootAge / ROOTING_DURATION;

            // Each chain shows the share of its 7 nodes matching growth progress. At rootAge 40
            // progress is 0.5, and (int)(7 × 0.5) = 3, so the emitter sits on the third node.
            // Below rootAge 12 the count is 0 and the chain is skipped.
            for (RootPath root : roots) {
                // 根据进度显示部分根系
                int segmentsToGrow = (int) (root.nodes.size() * growthProgress);
                if (segmentsToGrow <= 0 || segmentsToGrow > root.nodes.size()) continue;

                Vec3 currentNode = root.nodes.get(segmentsToGrow - 1);

                // 生根处的粒子特效，每 2 tick 一次
                if (rootAge % 2 == 0) {
                    // The loop body runs once, and both particles share one random velocity, the
                    // second at half speed.
                    for (int i = 0; i < 1; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.5;
                        double vy = random.nextDouble() * 0.5;
                        double vz = (random.nextDouble() - 0.5) * 0.5;
                        level.m_7106_(ParticleTypes.f_123797_,
                            currentNode.f_82479_, currentNode.f_82480_, currentNode.f_82481_, vx, vy, vz);
                        level.m_7106_(ParticleTypes.f_123755_,
                            currentNode.f_82479_, currentNode.f_82480_, currentNode.f_82481_, vx * 0.5, vy * 0.5, vz * 0.5);
                    }
                }
            }
        }

        /**
         * 第三阶段：治愈爆炸 — 金叶盛放
         */
        private void spawnDetonation() {
            int detAge = age - DESCENT_DURATION - ROOTING_DURATION;
            float progress = (float) detAge / DETONATION_DURATION;

            // 首次爆发
            if (detAge <= 3) {
                // Emitted on detAge 1–3 only, 10 units above the landing point.
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 10, pos.f_82481_, 0, 0, 0);
            }

            // 金叶从根系节点向上飘散
            for (RootPath root : roots) {
                for (Vec3 node : root.nodes) {
                    // Each of the 56 nodes has a 2.5% chance per tick. That gives about 1.4 bursts
                    // per tick per seed, or roughly 84 over the 60-tick phase.
                    if (random.nextFloat() < 0.025f) {
                        double vx = (random.nextDouble() - 0.5) * 0.3;
                        double vy = 0.5 + random.nextDouble() * 0.8; // 向上飞
                        double vz = (random.nextDouble() - 0.5) * 0.3;
                        level.m_7106_(GOLD_LEAF, node.f_82479_, node.f_82480_ + 1, node.f_82481_, vx, vy, vz);
                        level.m_7106_(PURE_LIGHT, node.f_82479_, node.f_82480_ + 1, node.f_82481_, vx * 0.5, vy * 0.5, vz * 0.5);

                        // Within a burst, a further 5% chance adds a third particle, about 0.07
                        // per tick overall.
                        if (random.nextFloat() < 0.05f) {
                            level.m_7106_(ParticleTypes.f_175827_, node.f_82479_, node.f_82480_ + 1, node.f_82481_, vx, vy, vz);
                        }
                    }
                }
            }
        }

        /**
         * 获取声音播放位置（随种子下落）
         */
        public Vec3 getSoundPosition() {
            // Matches the height used in spawnDescent, but clamped. At age 0, when the constructor
            // starts the sound, it yields pos.y + 60; from age 60 on it stays at pos.
            if (age >= DESCENT_DURATION) {
                return pos;
            }
            double progress = Math.max(0.0d, Math.min(1.0d, age / (double) DESCENT_DURATION));
            return new Vec3(pos.f_82479_, pos.f_82480_ + 60.0d - progress * 60.0d, pos.f_82481_);
        }

        public void cancel() {
            this.cancelled = true;
        }

        public boolean isLevelAlive() {
            return GoldenTreeSeedEffect.clientLevelAlive(level);
        }

        /**
         * Also true after tick sets the level-loss age.
         */
        public boolean isDead() {
            return age >= DESCENT_DURATION + ROOTING_DURATION + DETONATION_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }
        public List<RootPath> getRoots() { return roots; }

        /**
         * Drives the falling octahedron in the renderer; the ratio matches the one spawnDescent
         * uses.
         */
        public float getDescentProgress() {
            if (age <= DESCENT_DURATION) return (float) age / DESCENT_DURATION;
            return 1.0f;
        }

        /**
         * Stays 0 through age 60, then equals (age − 60) / 80 (age 100 gives 0.5), capped at 1
         * after age 140.
         */
        public float getRootingProgress() {
            if (age <= DESCENT_DURATION) return 0f;
            if (age > DESCENT_DURATION + ROOTING_DURATION) return 1f;
            return (float) (age - DESCENT_DURATION) / ROOTING_DURATION;
        }

        /**
         * Not capped: ages above 200 would exceed 1, but onClientTick removes a seed when it
         * reaches 200.
         */
        public float getDetonationProgress() {
            if (age <= DESCENT_DURATION + ROOTING_DURATION) return 0f;
            return (float) (age - DESCENT_DURATION - ROOTING_DURATION) / DETONATION_DURATION;
        }
    }

    /**
     * 根系路径
     */
    public static class RootPath {
        public List<Vec3> nodes = new ArrayList<>();

        /**
         * Builds 7 nodes walking outward. Each step adds 52/12 ≈ 4.33 ± 1 to the radius and up to
         * ±0.15 rad to the angle, so from radius 2 the last node lands about 2 + 7 × 4.33 ≈ 32.3
         * units out.
         */
        public RootPath(Vec3 center, int index, int total, double maxRadius, Random random) {
            double baseAngle = (index / (double) total) * Math.PI * 2;
            double currentRadius = 2.0;
            double currentAngle = baseAngle;
            double groundY = center.f_82480_;

            // 生成7节根系
            for (int i = 0; i < 7; i++) {
                // 向外延伸：半径递增 + 角度随机偏转
                currentRadius += (maxRadius / 12) + (random.nextDouble() - 0.5) * 2.0;
                currentAngle += (random.nextDouble() - 0.5) * 0.3;

                double x = center.f_82479_ + Math.cos(currentAngle) * currentRadius;
                double z = center.f_82481_ + Math.sin(currentAngle) * currentRadius;
                // The node sits 1–4 units above center.y; the renderer drops walls from these
                // heights down to that Y.
                double y = groundY + 1.0 + random.nextDouble() * 3.0; // 根系稍微拱起

                nodes.add(new Vec3(x, y, z));
            }
        }
    }
}
