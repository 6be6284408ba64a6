/*
 * Drives a client-side ritual animation around a block. start records an instance in a shared
 * static list, and the END phase of each client tick advances every instance by one step, dropping
 * it after step 800. Each step recomputes a growing sphere radius and a star-drawing progress,
 * emits particle bursts along a five-pointed star on the ground, and queues short-lived lightning
 * records. In the final 100 steps it also reports a dissolve progress. Getters expose the live
 * list and these per-instance values for other code to read.
 */
package com.nortevia.effect.bloodritual;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BloodRitualEffect {
    /**
     * Shared by start, onClientTick and getActiveRituals; instances are appended by start and
     * removed only through the tick loop's iterator.
     */
    private static final List<BloodRitualEffect> ACTIVE_RITUALS = new ArrayList<>();

    private final ClientLevel level;
    private final Vec3 center;
    /**
     * Step counter, incremented at the top of tick, so the first step sees 1 and the instance is
     * removed once it reaches 801.
     */
    private int tick = 0;

    private final Random random = new Random();

    private double sphereRadius = 0;
    private final List<LightningData> lightnings = new ArrayList<>();

    /**
     * Timeline in client ticks: the radius grows over steps 1–60, the star drawing completes at
     * 300, a single burst fires at 301, ground particles run 311–699, and the dissolve covers
     * 700–800.
     */
    private static final int TOTAL_DURATION = 800;
    private static final int EXPANSION_END = 60;
    private static final int DRAWING_END = 300;
    
    private static final int BOOM_DURATION = 10;
    private static final int PARTICLE_START = DRAWING_END + BOOM_DURATION; // 310

    private static final int DESPAWN_DURATION = 100;
    /**
     * Evaluates to 700; from this step on, the ground, lightning and mist emitters stop and the
     * dissolve takes over.
     */
    private static final int DESPAWN_START = TOTAL_DURATION - DESPAWN_DURATION;
    
    private static final double MAX_RADIUS = 28.0;
    /**
     * Lifts every ground-level effect slightly above the block's base; getGroundY applies the same
     * offset.
     */
    private static final double GROUND_Y_OFFSET = 0.72;

    private static final DustParticleOptions BLOOD_DUST = new DustParticleOptions(new Vector3f(0.8f, 0.0f, 0.0f), 2.5f);
    private static final DustParticleOptions BLOOD_MIST = new DustParticleOptions(new Vector3f(0.6f, 0.0f, 0.0f), 1.5f);

    /**
     * Fraction 0..1 of the star drawn, rising linearly to 1 at step 300 and held there.
     */
    private double pentagramProgress = 0.0;
    private boolean hasBoomed = false;

    private double despawnProgress = 0.0;

    private BloodRitualEffect(ClientLevel level, BlockPos center) {
        this.level = level;
        // Adds 0.5 on the two horizontal components so the effect is centred on the block, keeping
        // the base height unchanged.
        this.center = new Vec3(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
    }

    public static void start(BlockPos center) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level loaded nothing is queued, so a call made outside a world is
        // dropped.
        if (level == null) return;
        ACTIVE_RITUALS.add(new BloodRitualEffect(level, center));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires in two phases; handling only END advances each ritual once per
        // client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<BloodRitualEffect> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            BloodRitualEffect ritual = it.next();
            ritual.tick();
            // The check follows tick(), so step 801 still runs, clamping the despawn progress to
            // 1.0, before the instance is removed.
            if (ritual.tick > TOTAL_DURATION) {
                it.remove();
            }
        }
    }

    private void tick() {
        tick++;

        double groundY = center.f_82480_ + GROUND_Y_OFFSET;

        if (tick <= EXPANSION_END) {
            // Linear growth: at step 30 the radius is 28 × 30/60 = 14, reaching 28 at step 60.
            sphereRadius = MAX_RADIUS * (tick / (double) EXPANSION_END);
        } else {
            sphereRadius = MAX_RADIUS;
        }

        if (tick <= DRAWING_END) {
            pentagramProgress = tick / (double) DRAWING_END;
        } else {
            pentagramProgress = 1.0;
        }

        // Step 301 is reached once per instance, and the flag keeps the burst to a single firing.
        if (tick == DRAWING_END + 1 && !hasBoomed) {
            triggerBoomEffect(groundY);
            hasBoomed = true;
        }

        if (tick >= DESPAWN_START) {
            // Step 750 gives (750 − 700)/100 = 0.5; step 801 would give 1.01, hence the clamp.
            despawnProgress = (tick - DESPAWN_START) / (double) DESPAWN_DURATION;
            if (despawnProgress > 1.0) despawnProgress = 1.0;
            spawnDespawnDissolve(groundY);
        }

        if (tick < DESPAWN_START) {
            if (tick > PARTICLE_START) {
                spawnGroundPentagramParticles(groundY);
            }

            // Fires every fourth step from 64 to 696, adding one lightning record each time.
            if (tick > EXPANSION_END && tick % 4 == 0) {
                spawnExternalLightning();
            }

            if (tick > EXPANSION_END) {
                spawnBloodMist();
            }
        }

        // Lightning records are pruned by the level's game time, not the ritual's own counter;
        // each survives while it is at most 15 game ticks old.
        long gameTime = level.m_46467_();
        lightnings.removeIf(l -> gameTime - l.creationTime > 15);
    }

    private void spawnBloodMist() {
        for (int i = 0; i < 60; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // Taking the square root of a uniform value spreads points evenly over the disc's area
            // instead of bunching them at the centre. The disc is 85% of the current radius.
            double r = sphereRadius * 0.85 * Math.sqrt(random.nextDouble());

            double x = center.f_82479_ + Math.cos(angle) * r;
            double z = center.f_82481_ + Math.sin(angle) * r;
            // Heights span from the base up to 80% of the radius, and each particle gets a small
            // downward velocity.
            double y = center.f_82480_ + random.nextDouble() * sphereRadius * 0.8;

            level.m_7106_(BLOOD_MIST, x, y, z, 0, -0.02, 0);
        }
    }

    private void spawnDespawnDissolve(double groundY) {
        double radius = MAX_RADIUS;

        // Runs on even steps only, so the span 700–800 emits on 51 steps. Each of those steps
        // emits 5 chords × 15 random points × 3 particles = 225 particles.
        if (tick % 2 == 0) { 
             double[] baseAngles = {0, 72, 144, 216, 288};
             for (int i = 0; i < 5; i++) {
                double startAngle = Math.toRadians(baseAngles[i]);
                // Joining each point to the one two places further round (0→144°, 72→216°,
                // 144→288°, 216→0°, 288→72°) yields the five chords of a star rather than a
                // pentagon.
                double endAngle = Math.toRadians(baseAngles[(i + 2) % 5]);

                Vec3 startPoint = new Vec3(
                        center.f_82479_ + Math.cos(startAngle) * radius,
                        groundY,
                        center.f_82481_ + Math.sin(startAngle) * radius
                );
                Vec3 endPoint = new Vec3(
                        center.f_82479_ + Math.cos(endAngle) * radius,
                        groundY,
                        center.f_82481_ + Math.sin(endAngle) * radius
                );

                for (int s = 0; s < 15; s++) {
                    // A fresh random position along the chord each time, so the star breaks up
                    // into scattered points instead of a steady line.
                    double t = random.nextDouble(); 
                    double px = startPoint.f_82479_ + (endPoint.f_82479_ - startPoint.f_82479_) * t;
                    double pz = startPoint.f_82481_ + (endPoint.f_82481_ - startPoint.f_82481_) * t;
                        
                    double offsetX = (random.nextDouble() - 0.5) * 0.8;
                    double offsetZ = (random.nextDouble() - 0.5) * 0.8;
                        
                    level.m_7106_(ParticleTypes.f_123783_, px + offsetX, groundY + 0.2, pz + offsetZ, 0, 0.05, 0);
                    level.m_7106_(ParticleTypes.f_123745_, px + offsetX, groundY + 0.3, pz + offsetZ, 0, 0.12, 0);
                    level.m_7106_(ParticleTypes.f_123745_, px + offsetX, groundY + 0.4, pz + offsetZ, 0, 0.1, 0);
                }
             }
        }
    }

    private void triggerBoomEffect(double groundY) {
        // One particle above the centre, then particles along every chord of the star.
        level.m_7106_(ParticleTypes.f_123747_, center.f_82479_, groundY + 2.0, center.f_82481_, 0, 0, 0);

        double[] baseAngles = {0, 72, 144, 216, 288};
        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double angle = Math.toRadians(baseAngles[i]);
            points[i] = new Vec3(
                    center.f_82479_ + Math.cos(angle) * MAX_RADIUS,
                    groundY,
                    center.f_82481_ + Math.sin(angle) * MAX_RADIUS
            );
        }

        for (int i = 0; i < 5; i++) {
            Vec3 start = points[i];
            Vec3 end = points[(i + 2) % 5];

            // s runs from 0 to 60 inclusive, giving 61 evenly spaced samples per chord including
            // both ends. Each sample gets four particles, so one step emits 5 × 61 × 4 = 1220.
            for (int s = 0; s <= 60; s++) {
                double t = s / 60.0;
                double px = start.f_82479_ + (end.f_82479_ - start.f_82479_) * t;
                double pz = start.f_82481_ + (end.f_82481_ - start.f_82481_) * t;

                level.m_7106_(ParticleTypes.f_123809_, px, groundY + 0.5, pz, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_123746_, px, groundY + 1.0, pz, 0, 0.2, 0);
                
                level.m_7106_(ParticleTypes.f_123810_, px, groundY + 0.2, pz, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123771_, px, groundY + 0.8, pz, 0, 0.15, 0);
            }
        }
    }

    private void spawnGroundPentagramParticles(double groundY) {
        // Always drawn at the full radius; it only starts at step 311, long after the sphere has
        // reached that size.
        double radius = MAX_RADIUS;

        double[] baseAngles = {0, 72, 144, 216, 288};
        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double angle = Math.toRadians(baseAngles[i]);
            points[i] = new Vec3(
                    center.f_82479_ + Math.cos(angle) * radius,
                    groundY,
                    center.f_82481_ + Math.sin(angle) * radius
            );
        }

        for (int i = 0; i < 5; i++) {
            Vec3 start = points[i];
            Vec3 end = points[(i + 2) % 5];

            int steps = 60;
            for (int s = 0; s <= steps; s++) {
                double t = (double) s / steps;
                double px = start.f_82479_ + (end.f_82479_ - start.f_82479_) * t;
                double pz = start.f_82481_ + (end.f_82481_ - start.f_82481_) * t;

                // Five jittered copies per sample within ±0.6 blocks, and the even d values (0, 2,
                // 4) add two more particles. Each call therefore emits 5 × 61 × (5 × 3 + 3 × 2) =
                // 6405 particles.
                for (int d = 0; d < 5; d++) {
                    double offsetX = (random.nextDouble() - 0.5) * 1.2;
                    double offsetZ = (random.nextDouble() - 0.5) * 1.2;

                    level.m_7106_(BLOOD_DUST, px + offsetX, groundY + 0.1, pz + offsetZ, 0, 0.02, 0);
                    level.m_7106_(ParticleTypes.f_123744_, px + offsetX, groundY + 0.2, pz + offsetZ, 0, 0.1, 0);
                    level.m_7106_(ParticleTypes.f_123744_, px + offsetX, groundY + 0.3, pz + offsetZ, 0, 0.12, 0);
                    
                    if (d % 2 == 0) {
                        level.m_7106_(ParticleTypes.f_123784_, px + offsetX, groundY + 0.4, pz + offsetZ, 0, 0.05, 0);
                        level.m_7106_(ParticleTypes.f_123799_, px + offsetX, groundY + 0.05, pz + offsetZ, 0, 0.03, 0);
                    }
                }
            }
        }
    }

    private void spawnExternalLightning() {
        // The start lies on a shell 35 to 45 blocks from the centre, at any heading and a pitch
        // between −90° and +90°, then raised by 10 blocks.
        double startAngle = random.nextDouble() * Math.PI * 2;
        double startPitch = (random.nextDouble() - 0.5) * Math.PI; 
        double startDist = 35.0 + random.nextDouble() * 10.0;
        Vec3 start = new Vec3(
                center.f_82479_ + Math.cos(startAngle) * Math.cos(startPitch) * startDist,
                center.f_82480_ + Math.sin(startPitch) * startDist + 10.0,
                center.f_82481_ + Math.sin(startAngle) * Math.cos(startPitch) * startDist
        );

        double endAngle = random.nextDouble() * Math.PI * 2;
        double endPitch = (random.nextDouble() - 0.5) * Math.PI;
        
        // The end lies on the surface of the current sphere around the centre, so early bolts end
        // closer in.
        Vec3 end = new Vec3(
                center.f_82479_ + Math.cos(endAngle) * Math.cos(endPitch) * sphereRadius,
                center.f_82480_ + Math.sin(endPitch) * sphereRadius,
                center.f_82481_ + Math.sin(endAngle) * Math.cos(endPitch) * sphereRadius
        );

        // The seed is a fresh random long stored with the record. creationTime is the level's game
        // time, which drives the 15-tick pruning in tick.
        lightnings.add(new LightningData(start, end, random.nextLong(), level.m_46467_()));
    }

    /**
     * Immutable description of one bolt, from its outer start to a point on the sphere.
     */
    public record LightningData(Vec3 start, Vec3 end, long seed, long creationTime) {}

    public static List<BloodRitualEffect> getActiveRituals() {
        // Returns the live list itself, so readers see additions and removals made by the tick
        // loop.
        return ACTIVE_RITUALS;
    }

    public Vec3 getCenter() { return center; }
    public double getSphereRadius() { return sphereRadius; }
    public double getGroundY() { return center.f_82480_ + GROUND_Y_OFFSET; }
    public List<LightningData> getLightnings() { return lightnings; }
    public double getPentagramProgress() { return pentagramProgress; }
    
    /**
     * True for steps 301 through 310, the window after the burst and before ground particles
     * begin.
     */
    public boolean isBooming() { return tick > DRAWING_END && tick <= PARTICLE_START; }
    /**
     * Already clamped to 0..1 in tick; it stays 0 before step 700.
     */
    public float getDespawnProgress() { return (float) despawnProgress; }
}
