/*
 * Plays a timed, client-only forest ritual made of particles. spawnForesting adds an instance to a
 * shared static list. onClientTick advances each instance once per tick and removes it when isDead
 * reports true. Each instance picks its particle pattern from its age across five back-to-back
 * phases, 320 ticks in total. Tree spots are either supplied by the caller or scattered at random
 * around the centre. ForestingRenderer reads the same list through getActiveRituals, along with
 * each instance's age, shape alpha and tree list.
 */
package com.nortevia.effect.Foresting;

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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ForestingEffect {

    /**
     * The one list shared by spawnForesting, the tick loop and the renderer; getActiveRituals
     * hands out this same list rather than a copy.
     */
    private static final java.util.List<ForestingInstance> ACTIVE_RITUALS = new java.util.ArrayList<>();

    /**
     * Phase lengths in ticks. Summed boundaries: activation covers ages 1–60, roots 61–100, growth
     * 101–180, canopy 181–260 and settle 261–320.
     */
    public static final int ACTIVATION_DURATION = 60;
    public static final int ROOTS_DURATION = 40;
    public static final int GROWTH_DURATION = 80;
    public static final int CANOPY_DURATION = 80;
    public static final int SETTLE_DURATION = 60;

    /**
     * The radius bounds both the generated tree spots and the settle-phase spread; TREE_COUNT
     * applies only when the caller gives no spots.
     */
    public static final double AREA_RADIUS = 25.0;
    public static final int TREE_COUNT = 80;

    /**
     * Each dust colour is RGB in the 0–1 range followed by a size.
     */
    private static final DustParticleOptions BARK_BROWN  = new DustParticleOptions(new org.joml.Vector3f(0.35f, 0.25f, 0.15f), 1.2f);
    private static final DustParticleOptions LEAF_GREEN  = new DustParticleOptions(new org.joml.Vector3f(0.20f, 0.60f, 0.20f), 1.5f);
    private static final DustParticleOptions LIGHT_LEAF  = new DustParticleOptions(new org.joml.Vector3f(0.50f, 0.90f, 0.40f), 1.0f);
    private static final DustParticleOptions MAGIC_GREEN = new DustParticleOptions(new org.joml.Vector3f(0.40f, 1.00f, 0.60f), 1.0f);

    /**
     * Passes an empty list, so the instance generates its own TREE_COUNT spots.
     */
    public static void spawnForesting(Vec3 pos) {
        spawnForesting(pos, java.util.List.of());
    }

    public static void spawnForesting(Vec3 pos, java.util.List<Vec3> treeLocations) {
        // With no client level loaded, the request is dropped and nothing is recorded.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new ForestingInstance(level, pos, treeLocations));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to the END phase makes each instance age exactly once per client tick instead
        // of once per phase.
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished rituals leave the list during the loop
        // without a concurrent-modification error.
        Iterator<ForestingInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            ForestingInstance ritual = it.next();
            ritual.tick();
            if (ritual.isDead()) it.remove();
        }
    }

    public static List<ForestingInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    public static class ForestingInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        private final List<Vec3> treeLocations = new java.util.ArrayList<>();

        /**
         * A null or empty list falls back to generateForest. Otherwise the given spots are added
         * to this instance's own list, so later add or remove calls on the caller's list do not
         * change it. As a result the tree list is never empty, which the renderer's modulo
         * arithmetic relies on.
         */
        public ForestingInstance(ClientLevel level, Vec3 pos, List<Vec3> providedTreeLocations) {
            this.level = level;
            this.pos = pos;

            if (providedTreeLocations != null && !providedTreeLocations.isEmpty()) {
                treeLocations.addAll(providedTreeLocations);
            } else {
                generateForest();
            }
        }

        private void generateForest() {
            for (int i = 0; i < TREE_COUNT; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads trees evenly by area across a
                // ring from 3 to 25 blocks. For example, nextDouble 0.25 gives sqrt 0.5, so r = 3
                // + 0.5 * 22 = 14. Every spot takes the centre's y.
                double r = 3 + Math.sqrt(random.nextDouble()) * (AREA_RADIUS - 3);
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                treeLocations.add(new Vec3(x, pos.f_82480_, z));
            }
        }

        public void tick() {
            // Age is incremented before the branch, so the first tick runs at age 1. At age 320
            // the settle phase still runs once; isDead then turns true and the instance is removed
            // that same tick.
            age++;

            // Phases run back to back: activation, roots, trunk growth, canopy, settle
            if (age <= ACTIVATION_DURATION) {
                spawnActivation();
            } else if (age <= ACTIVATION_DURATION + ROOTS_DURATION) {
                spawnRoots();
            } else if (age <= ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION) {
                spawnTrunks();
            } else if (age <= ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION + CANOPY_DURATION) {
                spawnCanopy();
            } else if (age <= ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION + CANOPY_DURATION + SETTLE_DURATION) {
                spawnSettle();
            }
        }

        private void spawnActivation() {
            for (int i = 0; i < 15; i++) {
                // Fifteen points sit evenly on a radius-2 ring, and age * 0.1 turns the ring 0.1
                // radians per tick.
                double angle = age * 0.1 + i * (Math.PI * 2 / 15);
                double r = 2.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(MAGIC_GREEN, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_123748_, x, pos.f_82480_ + 1.0, z, 0, 0.05, 0);
            }
        }

        private void spawnRoots() {
            for (Vec3 tree : treeLocations) {
                // Each tree has a 30% chance per tick to emit five pairs of particles. They start
                // at the tree's x and z but at the ritual centre's y.
                if (random.nextFloat() < 0.3f) {
                    for (int i = 0; i < 5; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.3;
                        double vz = (random.nextDouble() - 0.5) * 0.3;
                        level.m_7106_(BARK_BROWN, tree.f_82479_, pos.f_82480_ + 0.1, tree.f_82481_,
                                vx, 0.1, vz);
                        level.m_7106_(ParticleTypes.f_123749_, tree.f_82479_, pos.f_82480_ + 0.1, tree.f_82481_,
                                vx, 0.2, vz);
                    }
                }
            }
        }

        private void spawnTrunks() {
            // growthAge runs 1–80, so progress goes from 0.0125 to 1 and trunk height grows to 7
            // blocks.
            int growthAge = age - ACTIVATION_DURATION - ROOTS_DURATION;
            float progress = growthAge / (float) GROWTH_DURATION;
            double trunkHeight = 7.0 * progress;

            for (Vec3 tree : treeLocations) {
                // The threshold is redrawn every tick, so early on trees show up by chance. At
                // growthAge 8 (progress 0.1) a tree emits only if its roll falls below 0.1, about
                // half the time. From progress 0.2 on, every tree emits.
                double stagger = random.nextDouble() * 0.2;
                if (progress > stagger) {
                    for (int h = 0; h < 3; h++) {
                        double y = pos.f_82480_ + random.nextDouble() * trunkHeight;
                        double offsetX = (random.nextDouble() - 0.5) * 0.4;
                        double offsetZ = (random.nextDouble() - 0.5) * 0.4;
                        level.m_7106_(BARK_BROWN,
                                tree.f_82479_ + offsetX, y, tree.f_82481_ + offsetZ,
                                0, 0.15, 0);

                        if (random.nextFloat() < 0.2f) {
                            level.m_7106_(MAGIC_GREEN,
                                    tree.f_82479_ + offsetX, y, tree.f_82481_ + offsetZ,
                                    0, 0.1, 0);
                        }
                    }
                }
            }
        }

        private void spawnCanopy() {
            int canopyAge = age - ACTIVATION_DURATION - ROOTS_DURATION - GROWTH_DURATION;
            // The canopy radius grows from 0 to 3 blocks over 80 ticks.
            float progress = canopyAge / (float) CANOPY_DURATION;
            double canopyRadius = 3.0 * progress;

            for (Vec3 tree : treeLocations) {
                // The canopy centres 7 blocks above the ritual centre, the height the trunks reach
                // at full growth, with y jitter of ±1.
                double topY = pos.f_82480_ + 7.0;
                for (int i = 0; i < 8; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = Math.sqrt(random.nextDouble()) * canopyRadius;
                    double x = tree.f_82479_ + Math.cos(angle) * r;
                    double z = tree.f_82481_ + Math.sin(angle) * r;
                    double y = topY + (random.nextDouble() - 0.5) * 2.0;

                    // The velocity points outward along the same angle, so leaves drift away from
                    // the trunk.
                    double vx = Math.cos(angle) * 0.1;
                    double vz = Math.sin(angle) * 0.1;

                    level.m_7106_(LEAF_GREEN, x, y, z, vx, 0.05, vz);
                    if (random.nextFloat() < 0.4f) {
                        level.m_7106_(LIGHT_LEAF, x, y, z, vx * 0.8, 0.02, vz * 0.8);
                    }
                }
            }
        }

        private void spawnSettle() {
            // Forty points per tick spread evenly across the whole radius-25 disc, 2 to 8 blocks
            // above the centre.
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 2 + random.nextDouble() * 6;

                level.m_7106_(ParticleTypes.f_175833_, x, y, z, 0, -0.02, 0);

                level.m_7106_(ParticleTypes.f_123748_, x, y, z, 0, 0.01, 0);
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(LEAF_GREEN, x, y, z,
                            (random.nextDouble() - 0.5) * 0.05, -0.05,
                            (random.nextDouble() - 0.5) * 0.05);
                }
            }
        }

        /**
         * True from age 320, the sum of all five phase lengths.
         */
        public boolean isDead() {
            return age >= ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION +
                    CANOPY_DURATION + SETTLE_DURATION;
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        /**
         * Returns the shared constant; the instance keeps no radius of its own.
         */
        public double getAreaRadius() {
            return AREA_RADIUS;
        }

        /**
         * Returns the live list, which the renderer indexes directly.
         */
        public List<Vec3> getTreeLocations() {
            return treeLocations;
        }

        /**
         * Ramps up over activation (age 30 gives 0.5), holds at 1 through roots, growth and
         * canopy, then falls during settle. Age 290 gives fadeAge 30 and alpha 0.5; age 320 gives
         * 0.
         */
        public float getShapeAlpha() {
            if (age <= ACTIVATION_DURATION) {
                return age / (float) ACTIVATION_DURATION;
            } else if (age > ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION + CANOPY_DURATION) {
                int fadeAge = age - (ACTIVATION_DURATION + ROOTS_DURATION + GROWTH_DURATION + CANOPY_DURATION);
                return 1.0f - (fadeAge / (float) SETTLE_DURATION);
            }
            return 1.0f;
        }
    }
}
