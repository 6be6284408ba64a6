package com.nortevia.effect.Deforesting;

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
 * Deforesting ritual - client-side particle effect.
 * Offerings: Axe, Ash, 2 Braziers.
 *
 * Timeline (11 seconds total):
 * - 0-2s: Activation (ground ring, offering particles)
 * - 2-4s: Targeting (cyan magic particles towards the trees)
 * - 4-8s: Chopping (bark bursts, leaves fall)
 * - 8-11s: Aftermath (sawdust settles)
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DeforestingEffect {

    /**
     * Shared with DeforestingRenderer through getActiveRituals; entries are added by
     * spawnDeforesting and removed only by onClientTick once they report isDead.
     */
    private static final List<DeforestingInstance> ACTIVE_RITUALS = new ArrayList<>();

    // Duration constants (in ticks)
    public static final int ACTIVATION_DURATION = 40;   // 2 seconds
    /**
     * Phase ends are cumulative: activation ends at age 40, targeting at 80, chopping at 160 and
     * aftermath at 220. tick, isDead, getShapeAlpha and the renderer all rely on these sums.
     */
    public static final int TARGETING_DURATION = 40;    // 2 seconds
    public static final int CHOPPING_DURATION = 80;     // 4 seconds
    public static final int AFTERMATH_DURATION = 60;    // 3 seconds

    // Visual constants
    public static final double AREA_RADIUS = 25.0;      // Large clearing area
    /**
     * Used only when no tree locations are supplied. Each tree is also rolled once per tick in
     * targeting and chopping, so particle volume grows with this count.
     */
    public static final int TREE_COUNT = 80;            // Dense forest to clear
    private static final DustParticleOptions BARK_BROWN = new DustParticleOptions(
        new Vector3f(0.35f, 0.25f, 0.15f), 1.2f); // Bark brown
    private static final DustParticleOptions LEAF_GREEN = new DustParticleOptions(
        new Vector3f(0.2f, 0.6f, 0.2f), 1.5f); // Leaf green
    private static final DustParticleOptions SAWDUST = new DustParticleOptions(
        new Vector3f(0.6f, 0.5f, 0.3f), 0.8f); // Tan sawdust
    private static final DustParticleOptions CYAN_MAGIC = new DustParticleOptions(
        new Vector3f(0f, 0.9f, 0.9f), 1.0f); // Cyan magic

    /**
     * Spawns a Deforesting ritual at the given position with random trees.
     */
    public static void spawnDeforesting(Vec3 pos) {
        // An empty list makes the instance generate TREE_COUNT random trees.
        spawnDeforesting(pos, List.of());
    }

    /**
     * Spawns a Deforesting ritual with specific tree locations.
     */
    public static void spawnDeforesting(Vec3 pos, List<Vec3> treeLocations) {
        // Without a loaded client level the ritual is dropped rather than queued.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new DeforestingInstance(level, pos, treeLocations));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per tick, at END only, so age advances exactly one step per game tick.
        if (event.phase != TickEvent.Phase.END) return;

        // The iterator is needed so finished rituals can be removed while looping without a
        // ConcurrentModificationException.
        Iterator<DeforestingInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            DeforestingInstance ritual = it.next();
            ritual.tick();
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * This returns the live list, not a copy, so the renderer sees additions and removals right
     * away.
     */
    public static List<DeforestingInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    /**
     * Individual Deforesting ritual instance.
     */
    public static class DeforestingInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        private final List<Vec3> treeLocations = new ArrayList<>();

        // Pre-calculated offering positions (compass points around summon)
        private final Vec3 northAsh;      // North: Ash pile
        private final Vec3 southAxe;      // South: Axe
        private final Vec3 westBrazier;   // West: Brazier
        private final Vec3 eastBrazier;   // East: Brazier

        public DeforestingInstance(ClientLevel level, Vec3 pos) {
            this(level, pos, List.of());
        }

        /**
         * A null or empty list falls back to a generated forest. A supplied list is copied into
         * the instance's own list.
         */
        public DeforestingInstance(ClientLevel level, Vec3 pos, List<Vec3> providedTreeLocations) {
            this.level = level;
            this.pos = pos;

            // Use provided locations or generate randomly
            if (providedTreeLocations != null && !providedTreeLocations.isEmpty()) {
                this.treeLocations.addAll(providedTreeLocations);
            } else {
                generateForest();
            }

            // Calculate offering positions (4 blocks away in compass directions at ground level)
            double offset = 4.0;
            // The offerings sit 4 blocks from the center at its height: north is -Z, south +Z,
            // west -X and east +X.
            northAsh = new Vec3(pos.f_82479_, pos.f_82480_, pos.f_82481_ - offset);
            southAxe = new Vec3(pos.f_82479_, pos.f_82480_, pos.f_82481_ + offset);
            westBrazier = new Vec3(pos.f_82479_ - offset, pos.f_82480_, pos.f_82481_);
            eastBrazier = new Vec3(pos.f_82479_ + offset, pos.f_82480_, pos.f_82481_);
        }

        /**
         * Generate tree locations spread evenly over a disc around the center,
         * between 3 blocks and the area radius.
         */
        private void generateForest() {
            // Distance runs from 3 to 25 blocks, and 3 + 22 equals AREA_RADIUS. For example, a
            // roll of 0.25 gives sqrt 0.5, so 3 + 11 = 14 blocks.
            for (int t = 0; t < TREE_COUNT; t++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // sqrt keeps the density uniform across the disc
                double dist = 3.0 + Math.sqrt(random.nextDouble()) * 22.0;

                double tx = pos.f_82479_ + Math.cos(angle) * dist;
                double tz = pos.f_82481_ + Math.sin(angle) * dist;
                treeLocations.add(new Vec3(tx, pos.f_82480_, tz));
            }
        }

        public void tick() {
            // age is incremented before the phase checks, so the first tick runs at age 1 and
            // activation covers ages 1 to 40.
            age++;

            // Upper bounds are inclusive. Ages 41–80 are targeting, 81–160 chopping and 161–220
            // aftermath.
            if (age <= ACTIVATION_DURATION) {
                // Phase 1: Activation (0-2 seconds)
                spawnActivation();
            } else if (age <= ACTIVATION_DURATION + TARGETING_DURATION) {
                // Phase 2: Targeting (2-4 seconds)
                spawnTargeting();
            } else if (age <= ACTIVATION_DURATION + TARGETING_DURATION + CHOPPING_DURATION) {
                // Phase 3: Chopping (4-8 seconds)
                spawnChopping();
            } else if (age <= ACTIVATION_DURATION + TARGETING_DURATION + CHOPPING_DURATION + AFTERMATH_DURATION) {
                // Phase 4: Aftermath (8-11 seconds)
                spawnAftermath();
            }
        }

        /**
         * PHASE 1: ACTIVATION (0-2s)
         * - Cyan ground rune ring rotates around the center
         * - Offering particles at compass points
         */
        private void spawnActivation() {
            // Ground rune ring (rotating cyan circle)
            double radius = 2.0;
            // Ten points spaced 2π/10 (about 0.63 rad) apart. Adding 0.15 rad per tick turns the
            // ring once in about 42 ticks.
            for (int i = 0; i < 10; i++) {
                double angle = (age * 0.15) + (i * (Math.PI * 2 / 10));
                double x = pos.f_82479_ + Math.cos(angle) * radius;
                double z = pos.f_82481_ + Math.sin(angle) * radius;
                level.m_7106_(CYAN_MAGIC, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }

            // Spawn offering particles at compass points

            // North: Ash pile
            level.m_7106_(ParticleTypes.f_123783_, northAsh.f_82479_, northAsh.f_82480_ + 0.5, northAsh.f_82481_, 0, 0.1, 0);
            // South: Axe
            level.m_7106_(ParticleTypes.f_123809_, southAxe.f_82479_, southAxe.f_82480_ + 0.5, southAxe.f_82481_, 0, 0.15, 0);

            // Western & Eastern Braziers - Spawn fire effects
            Vec3[] braziers = { westBrazier, eastBrazier };
            for (Vec3 brazier : braziers) {
                level.m_7106_(ParticleTypes.f_123744_, brazier.f_82479_, brazier.f_82480_ + 0.5, brazier.f_82481_, 0, 0.2, 0);
                level.m_7106_(ParticleTypes.f_123777_, brazier.f_82479_, brazier.f_82480_ + 1.0, brazier.f_82481_, 0, 0.1, 0);
            }
        }

        /**
         * PHASE 2: TARGETING (2-4s)
         * - Cyan magic particles shoot towards the trees
         */
        private void spawnTargeting() {
            // Persist offerings
            level.m_7106_(ParticleTypes.f_123783_, northAsh.f_82479_, northAsh.f_82480_ + 0.5, northAsh.f_82481_, 0, 0.1, 0);
            // The offering particles keep spawning through targeting. The braziers are not
            // repeated in this phase.
            level.m_7106_(ParticleTypes.f_123809_, southAxe.f_82479_, southAxe.f_82480_ + 0.5, southAxe.f_82481_, 0, 0.15, 0);
            // Spawn magic particles towards random trees
            if (age % 2 == 0) {
                // This only runs on even ages, so there are 20 rolls over the 40-tick phase. With
                // 80 trees at 20%, about 16 bolts fire per roll.
                for (Vec3 tree : treeLocations) {
                    if (random.nextFloat() < 0.2f) {
                        // The direction is normalized, so every bolt moves 0.5 horizontally per
                        // tick regardless of tree distance. Any vertical part of the direction is
                        // discarded.
                        Vec3 dir = tree.m_82546_(pos).m_82541_();
                        level.m_7106_(CYAN_MAGIC, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                            dir.f_82479_ * 0.5, 0.1, dir.f_82481_ * 0.5);
                    }
                }
            }
        }

        /**
         * PHASE 3: CHOPPING (4-8s)
         * - Random trees are hit, throwing bark and dropping leaves
         */
        private void spawnChopping() {
            // Tree impact effects
            for (Vec3 tree : treeLocations) {
                // Each tree is rolled independently every tick. With 80 trees at 8%, about 6 trees
                // burst per tick, and each burst is 30 bark particles plus 20 leaves.
                if (random.nextFloat() < 0.08f) {
                    // Explosion of bark particles
                    for (int i = 0; i < 15; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.8;
                        double vy = random.nextDouble() * 0.5;
                        double vz = (random.nextDouble() - 0.5) * 0.8;
                        // Height comes from the ritual center rather than from the tree, so all
                        // bursts share one plane.
                        level.m_7106_(BARK_BROWN, tree.f_82479_, pos.f_82480_ + 1.0, tree.f_82481_, vx, vy, vz);
                        level.m_7106_(ParticleTypes.f_123797_, tree.f_82479_, pos.f_82480_ + 1.0, tree.f_82481_, vx * 0.5, vy * 0.5, vz * 0.5);
                    }

                    // Leaves falling effect for that tree
                    for (int i = 0; i < 20; i++) {
                        // Leaves start 5 to 8 blocks above the center and fall at 0.2 per tick.
                        double startY = pos.f_82480_ + 5 + random.nextDouble() * 3;
                        double vx = (random.nextDouble() - 0.5) * 0.3;
                        double vz = (random.nextDouble() - 0.5) * 0.3;
                        level.m_7106_(LEAF_GREEN, tree.f_82479_ + vx, startY, tree.f_82481_ + vz, vx, -0.2, vz);
                        if (random.nextFloat() < 0.3f) {
                            level.m_7106_(ParticleTypes.f_123749_, tree.f_82479_, startY, tree.f_82481_, vx, -0.15, vz);
                        }
                    }
                }
            }
        }

        /**
         * PHASE 4: AFTERMATH (8-11s)
         * - Sawdust settles across clearing
         */
        private void spawnAftermath() {
            // Settling sawdust particles
            for (int i = 0; i < 30; i++) {
                // The same sqrt trick as generateForest spreads sawdust uniformly over the whole
                // AREA_RADIUS disc, including the inner 3 blocks.
                double angle = random.nextDouble() * Math.PI * 2;
                double dist = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * dist;
                double z = pos.f_82481_ + Math.sin(angle) * dist;
                double y = pos.f_82480_ + random.nextDouble() * 2;
                level.m_7106_(SAWDUST, x, y, z, (random.nextDouble() - 0.5) * 0.05, -0.02, (random.nextDouble() - 0.5) * 0.05);

                // Occasional leaf
                if (random.nextFloat() < 0.2f) {
                    level.m_7106_(LEAF_GREEN, x, y + 1, z, 0, -0.05, 0);
                }
            }
        }

        /**
         * At age 220 the last aftermath tick has already run in tick(), so the instance is removed
         * in that same client tick.
         */
        public boolean isDead() {
            return age >= ACTIVATION_DURATION + TARGETING_DURATION + CHOPPING_DURATION + AFTERMATH_DURATION;
        }

        // Getters for renderer
        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }
        public double getAreaRadius() { return AREA_RADIUS; }
        /**
         * This returns the internal mutable list. Callers read it without copying.
         */
        public List<Vec3> getTreeLocations() { return treeLocations; }
        public Vec3 getNorthAsh() { return northAsh; }
        public Vec3 getSouthAxe() { return southAxe; }
        public Vec3 getWestBrazier() { return westBrazier; }
        public Vec3 getEastBrazier() { return eastBrazier; }

        /**
         * Get shape opacity for rendering based on phase.
         */
        public float getShapeAlpha() {
            // The shape fades in over activation: at age 20 alpha is 20/40 = 0.5.
            if (age <= ACTIVATION_DURATION) {
                return (float) age / ACTIVATION_DURATION;
            } else if (age > ACTIVATION_DURATION + TARGETING_DURATION + CHOPPING_DURATION) {
                // The shape fades out over aftermath: age 190 gives 30 ticks in, so alpha = 1 -
                // 30/60 = 0.5, reaching 0 at age 220.
                int aftermathAge = age - ACTIVATION_DURATION - TARGETING_DURATION - CHOPPING_DURATION;
                return 1.0f - (float) aftermathAge / AFTERMATH_DURATION;
            }
            return 1.0f;
        }
    }
}
