/*
 * Draws client-side particle effects for a failed ritual around a focus block, choosing a pattern
 * from the failure type and, for types with no pattern of their own, from the severity.
 * spawnFailureEffect is the only public entry point; it anchors each effect with center and then
 * composes it from shared building blocks such as rings, bursts, smoke, inward pulls and square
 * shockwaves. Every particle goes through add, and every random offset or velocity comes from the
 * level's f_46441_ source, so each call gives a different scatter. The class keeps no mutable
 * state; it holds only constant dust styles.
 */
package com.nortevia.client.effect;

import com.nortevia.ritual.RitualFailureSeverity;
import com.nortevia.ritual.RitualFailureType;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class RitualFailureVisuals {
    /**
     * Each dust style pairs an RGB color vector with a size; the effects below stack several of
     * them on the same point, usually a colored particle plus WHITE_CORE, to give a bright center.
     */
    private static final DustParticleOptions FAILURE_PURPLE =
            new DustParticleOptions(new Vector3f(0.45F, 0.0F, 0.85F), 2.8F);

    private static final DustParticleOptions FAILURE_RED =
            new DustParticleOptions(new Vector3f(1.0F, 0.05F, 0.02F), 2.4F);

    private static final DustParticleOptions WHITE_CORE =
            new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 1.0F);

    private static final DustParticleOptions DARK_RED_FLAME_AURA =
            new DustParticleOptions(new Vector3f(0.35F, 0.0F, 0.0F), 2.8F);

    private static final DustParticleOptions DARK_RED_FLAME_CORE =
            new DustParticleOptions(new Vector3f(0.9F, 0.15F, 0.05F), 1.4F);

    private static final DustParticleOptions VOID_BLACK =
            new DustParticleOptions(new Vector3f(0.05F, 0.0F, 0.10F), 3.5F);

    private static final DustParticleOptions YELLOW_WARN =
            new DustParticleOptions(new Vector3f(1.0F, 0.8F, 0.0F), 2.0F);

    private static final DustParticleOptions GREEN_FAIL =
            new DustParticleOptions(new Vector3f(0.0F, 0.8F, 0.2F), 2.0F);

    private RitualFailureVisuals() {
    }

    /**
     * The failure type alone chooses the pattern; severity is read only on the default branch, so
     * for every named type it has no effect on what is drawn.
     */
    public static void spawnFailureEffect(
            ClientLevel level,
            BlockPos focusPos,
            RitualFailureType type,
            RitualFailureSeverity severity
    ) {
        // Several types share one effect, and any failure type not listed here, including one
        // added later, falls to the generic effect. A null type makes this switch throw
        // NullPointerException before anything is drawn.
        switch (type) {
            case WRONG_CHALK, WRONG_LAYOUT -> spawnWrongChalkFailure(level, focusPos);
            case WRONG_FIRE_MODE, BRAZIER_EXTINGUISHED -> spawnBrazierFailure(level, focusPos);
            case MISSING_OFFERING, OFFERING_REMOVED -> spawnOfferingFailure(level, focusPos);
            case LOW_MANA -> spawnLowManaFailure(level, focusPos);

            case SHAPE_BROKEN -> spawnShapeBrokenFailure(level, focusPos);
            case CORE_REMOVED -> spawnCoreRemovedFailure(level, focusPos);

            case CHANNEL_COLLAPSE, MANA_COLLAPSE, INSTABILITY_BACKLASH ->
                    spawnInstabilityCollapseFailure(level, focusPos);

            case OVERLOAD -> spawnOverloadFailure(level, focusPos);

            default -> spawnGenericFailure(level, focusPos, severity);
        }
    }

    /**
     * Composed from a yellow ring between radius 2 and 5, a red and white X with seven points per
     * diagonal, and a light smoke layer.
     */
    private static void spawnWrongChalkFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        spawnWarningRing(level, c, 60, 2.0, 5.0);
        spawnRedX(level, c, 7, 0.3);
        spawnSmoke(level, c, 20, 0.8);
    }

    private static void spawnBrazierFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        spawnSmoke(level, c, 80, 1.6);
        spawnDarkSpread(level, c, 70, 6.0);
        spawnCursedGlyphFlame(level, c, 32, 3.0);
    }

    private static void spawnOfferingFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        // Four diagonal corners, each pulling particles toward the center
        for (int corner = 0; corner < 4; corner++) {
            // The quarter turns are shifted by π/4, so the four sources sit on the diagonals at
            // angles π/4, 3π/4, 5π/4 and 7π/4, each 5 blocks from the center, about 3.54 along
            // each horizontal axis.
            double angle = corner * Math.PI * 2.0 / 4.0 + Math.PI / 4.0;
            Vec3 cornerCenter = c.m_82520_(Math.cos(angle) * 5.0, 0.0, Math.sin(angle) * 5.0);

            // Thirty spawn points per corner gives 120 points, each emitting one black and one
            // purple particle.
            for (int i = 0; i < 30; i++) {
                double ox = (level.f_46441_.m_188500_() - 0.5) * 2.0;
                double oy = level.f_46441_.m_188500_() * 1.0;
                double oz = (level.f_46441_.m_188500_() - 0.5) * 2.0;

                Vec3 p = cornerCenter.m_82520_(ox, oy, oz);
                // The velocity is built from c and p and scaled to 0.08; since p varies per
                // particle, so does the direction of travel.
                Vec3 v = c.m_82546_(p).m_82541_().m_82490_(0.08);

                add(level, VOID_BLACK, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
                // The purple copy moves at 0.7 of the black one's speed, so the two colors pull
                // apart along the same path.
                add(level, FAILURE_PURPLE, p.f_82479_, p.f_82480_, p.f_82481_,
                        v.f_82479_ * 0.7, v.f_82480_ * 0.7, v.f_82481_ * 0.7);
            }
        }

        // An extra inward pull from all directions follows the four corner streams.
        spawnVoidInward(level, c, 70, 6.0);
    }

    private static void spawnLowManaFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        // Purple particles are scattered near the center and given only a slow upward speed of
        // 0.025, with no sideways drift.
        for (int i = 0; i < 45; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 2.0;
            double oy = level.f_46441_.m_188500_() * 0.5;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 2.0;
            add(level, FAILURE_PURPLE, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz, 0.0, 0.025, 0.0);
        }

        // The white particles all start from one point 0.3 above the anchor and spread only
        // through their small random sideways velocity.
        for (int i = 0; i < 18; i++) {
            add(level, WHITE_CORE, c.f_82479_, c.f_82480_ + 0.3, c.f_82481_, randomSmall(level), 0.03, randomSmall(level));
        }
    }

    private static void spawnShapeBrokenFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        // Angles are evenly spaced by 2π/100, 3.6 degrees apart, while the radius is 4.0 plus
        // twice the random draw, so the ring is jagged rather than a clean circle.
        for (int i = 0; i < 100; i++) {
            double angle = i * Math.PI * 2.0 / 100.0;
            double radius = 4.0 + level.f_46441_.m_188500_() * 2.0;

            double px = c.f_82479_ + Math.cos(angle) * radius;
            double pz = c.f_82481_ + Math.sin(angle) * radius;

            add(level, FAILURE_RED, px, c.f_82480_, pz, 0.0, 0.02, 0.0);
            add(level, WHITE_CORE, px, c.f_82480_ + 0.1, pz, 0.0, 0.02, 0.0);
        }

        // The broken ring is followed by a burst, a shockwave of 8 rings and a flash.
        spawnBurst(level, c, 80, 2.0);
        spawnShockwave(level, c, 8);
        flash(level, c);
    }

    private static void spawnCoreRemovedFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        // The widest inward pull here (maxRadius 8.0, 120 points) comes before the burst and
        // shockwave.
        spawnVoidInward(level, c, 120, 8.0);
        spawnBurst(level, c, 90, 2.4);
        spawnShockwave(level, c, 10);
        flash(level, c);
    }

    private static void spawnInstabilityCollapseFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        // Each point gets a purple and a red particle at the same position; offsets scale by 8
        // horizontally and 4 vertically, and the red one gets smaller random velocities, so the
        // purple spreads faster.
        for (int i = 0; i < 130; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * 8.0;
            double oy = (level.f_46441_.m_188500_() - 0.5) * 4.0;
            double oz = (level.f_46441_.m_188500_() - 0.5) * 8.0;

            add(level, FAILURE_PURPLE, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz,
                    randomSpread(level, 0.16), randomSpread(level, 0.10), randomSpread(level, 0.16));
            add(level, FAILURE_RED, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz,
                    randomSpread(level, 0.12), randomSpread(level, 0.08), randomSpread(level, 0.12));
        }

        spawnShockwave(level, c, 9);
        flash(level, c);
    }

    private static void spawnOverloadFailure(ClientLevel level, BlockPos focusPos) {
        Vec3 c = center(focusPos);

        // With 170 points, a radius factor of 10 and a height factor of 5, this is the largest
        // scatter here.
        for (int i = 0; i < 170; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double radius = level.f_46441_.m_188500_() * 10.0;

            double px = c.f_82479_ + Math.cos(angle) * radius;
            double py = c.f_82480_ + level.f_46441_.m_188500_() * 5.0;
            double pz = c.f_82481_ + Math.sin(angle) * radius;

            // The direction runs from the anchor out to the point, scaled to 0.18, so particles
            // fly outward, the reverse of spawnVoidInward.
            Vec3 direction = new Vec3(px - c.f_82479_, py - c.f_82480_, pz - c.f_82481_).m_82541_().m_82490_(0.18);

            add(level, FAILURE_RED, px, py, pz, direction.f_82479_, direction.f_82480_, direction.f_82481_);
            // White moves 1.4 times faster than red along the same direction, so it leads the
            // outward spray.
            add(level, WHITE_CORE, px, py, pz,
                    direction.f_82479_ * 1.4, direction.f_82480_ * 1.4, direction.f_82481_ * 1.4);
        }

        // Radius 13 is the largest shockwave used: 4 × (2·13+1) = 108 grid positions in its
        // outermost ring alone.
        spawnShockwave(level, c, 13);
        flash(level, c);
    }

    private static void spawnGenericFailure(ClientLevel level, BlockPos focusPos, RitualFailureSeverity severity) {
        Vec3 c = center(focusPos);

        // Particle counts, spread and shockwave size grow from MINOR to MAJOR, and only MAJOR adds
        // a flash.
        switch (severity) {
            case MINOR -> {
                spawnBurst(level, c, 35, 1.0);
                spawnSmoke(level, c, 20, 0.7);
            }

            case MEDIUM -> {
                spawnBurst(level, c, 80, 1.6);
                spawnSmoke(level, c, 50, 1.0);
                spawnShockwave(level, c, 6);
            }

            case MAJOR -> {
                spawnBurst(level, c, 150, 2.4);
                spawnSmoke(level, c, 90, 1.4);
                spawnShockwave(level, c, 10);
                flash(level, c);
            }

            // Any other severity draws nothing at all.
            default -> {
            }
        }
    }

    private static void spawnWarningRing(ClientLevel level, Vec3 c, int count, double minRadius, double maxRadius) {
        for (int i = 0; i < count; i++) {
            // Angles are evenly spaced by count, so 60 points are 6 degrees apart; only the radius
            // is random, between minRadius and maxRadius.
            double angle = i * Math.PI * 2.0 / count;
            double radius = minRadius + level.f_46441_.m_188500_() * (maxRadius - minRadius);

            double px = c.f_82479_ + Math.cos(angle) * radius;
            double pz = c.f_82481_ + Math.sin(angle) * radius;

            add(level, YELLOW_WARN, px, c.f_82480_, pz, 0.0, 0.02, 0.0);
        }
    }

    private static void spawnRedX(ClientLevel level, Vec3 c, int width, double spacing) {
        // Integer division: width 7 gives half 3, so i runs from -3 to 3, seven points per
        // diagonal. With spacing 0.3 the arms reach ±0.9 on both horizontal axes.
        int half = width / 2;

        // Two diagonals crossing at the center
        for (int i = -half; i <= half; i++) {
            // Adding i*spacing to both x and z gives one diagonal, while subtracting it from z
            // gives the other; both pass through the center at i = 0.
            add(level, FAILURE_RED, c.f_82479_ + i * spacing, c.f_82480_, c.f_82481_ + i * spacing, 0.0, 0.02, 0.0);
            add(level, FAILURE_RED, c.f_82479_ + i * spacing, c.f_82480_, c.f_82481_ - i * spacing, 0.0, 0.02, 0.0);

            add(level, WHITE_CORE, c.f_82479_ + i * spacing, c.f_82480_ + 0.05, c.f_82481_ + i * spacing, 0.0, 0.02, 0.0);
            add(level, WHITE_CORE, c.f_82479_ + i * spacing, c.f_82480_ + 0.05, c.f_82481_ - i * spacing, 0.0, 0.02, 0.0);
        }
    }

    private static void spawnVoidInward(ClientLevel level, Vec3 c, int count, double maxRadius) {
        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // maxRadius is added to a fixed 2.0 rather than capping it: for 8.0 the offset is 2.0
            // plus 8.0 times the draw.
            double radius = 2.0 + level.f_46441_.m_188500_() * maxRadius;

            double px = c.f_82479_ + Math.cos(angle) * radius;
            double py = c.f_82480_ + level.f_46441_.m_188500_() * 2.0;
            double pz = c.f_82481_ + Math.sin(angle) * radius;

            Vec3 p = new Vec3(px, py, pz);
            // Same scheme as the offering corners, at speed 0.09, with purple at 0.75 of it.
            Vec3 v = c.m_82546_(p).m_82541_().m_82490_(0.09);

            add(level, VOID_BLACK, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
            add(level, FAILURE_PURPLE, p.f_82479_, p.f_82480_, p.f_82481_,
                    v.f_82479_ * 0.75, v.f_82480_ * 0.75, v.f_82481_ * 0.75);
        }
    }

    /**
     * Black particles spread with the given horizontal width and a fixed height factor of 1.5,
     * drifting upward at 0.03.
     */
    private static void spawnDarkSpread(ClientLevel level, Vec3 c, int count, double spread) {
        for (int i = 0; i < count; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * spread;
            double oy = level.f_46441_.m_188500_() * 1.5;
            double oz = (level.f_46441_.m_188500_() - 0.5) * spread;

            add(level, VOID_BLACK, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz,
                    randomSmall(level), 0.03, randomSmall(level));
        }
    }

    /**
     * The distance from the center is the draw times radius, and each point stacks three particles
     * in layers.
     */
    private static void spawnCursedGlyphFlame(ClientLevel level, Vec3 c, int count, double radius) {
        for (int i = 0; i < count; i++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = level.f_46441_.m_188500_() * radius;

            double px = c.f_82479_ + Math.cos(angle) * dist;
            double pz = c.f_82481_ + Math.sin(angle) * dist;

            // The aura, core and f_123762_ layers sit at -0.65, -0.55 and -0.45 below the anchor,
            // with the core rising fastest at 0.05.
            add(level, DARK_RED_FLAME_AURA, px, c.f_82480_ - 0.65, pz, 0.0, 0.03, 0.0);
            add(level, DARK_RED_FLAME_CORE, px, c.f_82480_ - 0.55, pz, 0.0, 0.05, 0.0);
            add(level, ParticleTypes.f_123762_, px, c.f_82480_ - 0.45, pz, 0.0, 0.02, 0.0);
        }
    }

    private static void spawnSmoke(ClientLevel level, Vec3 c, int count, double spread) {
        for (int i = 0; i < count; i++) {
            // Offsets are centered on the anchor horizontally and only raised vertically, scaled
            // by 0.4, so spread changes width alone.
            double ox = (level.f_46441_.m_188500_() - 0.5) * spread;
            double oy = level.f_46441_.m_188500_() * 0.4;
            double oz = (level.f_46441_.m_188500_() - 0.5) * spread;

            add(level, ParticleTypes.f_123762_, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz, 0.0, 0.03, 0.0);
        }
    }

    private static void spawnBurst(ClientLevel level, Vec3 c, int count, double spread) {
        for (int i = 0; i < count; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5) * spread;
            double oy = level.f_46441_.m_188500_() * 0.65;
            double oz = (level.f_46441_.m_188500_() - 0.5) * spread;

            add(level, FAILURE_PURPLE, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz,
                    randomSmall(level), 0.05, randomSmall(level));
            add(level, FAILURE_RED, c.f_82479_ + ox, c.f_82480_ + oy, c.f_82481_ + oz,
                    randomSmall(level), 0.03, randomSmall(level));
            // The white particle sits 0.03 above the colored pair and gets no sideways velocity.
            add(level, WHITE_CORE, c.f_82479_ + ox, c.f_82480_ + oy + 0.03, c.f_82481_ + oz, 0.0, 0.04, 0.0);
        }
    }

    // Square rings of growing size on the ground below the center
    private static void spawnShockwave(ClientLevel level, Vec3 c, int radius) {
        // All rings share one height, 0.7 below the anchor, on a one-block integer grid.
        double y = c.f_82480_ - 0.7;

        // Ring r visits 4 × (2r+1) grid positions, and the four corners are visited by both loops,
        // so they get doubled particles. For radius 8 that totals 4 × 80 = 320 positions, each
        // emitting two particles.
        for (int r = 1; r <= radius; r++) {
            for (int x = -r; x <= r; x++) {
                spawnShockwaveParticle(level, c, x, -r, y);
                spawnShockwaveParticle(level, c, x, r, y);
            }

            for (int z = -r; z <= r; z++) {
                spawnShockwaveParticle(level, c, -r, z, y);
                spawnShockwaveParticle(level, c, r, z, y);
            }
        }
    }

    /**
     * dx and dz are whole-block offsets from the anchor; the white particle sits 0.03 above the
     * purple one.
     */
    private static void spawnShockwaveParticle(ClientLevel level, Vec3 c, int dx, int dz, double y) {
        double x = c.f_82479_ + dx;
        double z = c.f_82481_ + dz;

        add(level, FAILURE_PURPLE, x, y, z, 0.0, 0.02, 0.0);
        add(level, WHITE_CORE, x, y + 0.03, z, 0.0, 0.02, 0.0);
    }

    private static void flash(ClientLevel level, Vec3 c) {
        // A single f_123747_ particle 0.4 above the anchor, with zero velocity.
        add(level, ParticleTypes.f_123747_, c.f_82479_, c.f_82480_ + 0.4, c.f_82481_, 0.0, 0.0, 0.0);
    }

    private static Vec3 center(BlockPos focusPos) {
        // Every effect is anchored at this value, so changing the 0.35 shifts all of them at once.
        return Vec3.m_82512_(focusPos).m_82520_(0.0, 0.35, 0.0);
    }

    private static double randomSmall(ClientLevel level) {
        // Equivalent to randomSpread(level, 0.08).
        return (level.f_46441_.m_188500_() - 0.5) * 0.08;
    }

    private static double randomSpread(ClientLevel level, double amount) {
        return (level.f_46441_.m_188500_() - 0.5) * amount;
    }

    private static void add(
            ClientLevel level,
            ParticleOptions particle,
            double x,
            double y,
            double z,
            double dx,
            double dy,
            double dz
    ) {
        // Every particle in this class is emitted through this one call, so a change to how
        // particles are spawned only needs to be made here.
        level.m_7106_(particle, x, y, z, dx, dy, dz);
    }
}
