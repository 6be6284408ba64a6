/*
 * Runs a client-side particle show for each requested bloom ritual, keeping every running ritual
 * in one shared static list. spawnBloomRitual appends an instance, onClientTick advances each
 * instance once per client tick and drops it after its last phase, and the renderer reads the same
 * list through getActiveRituals to draw matching lines. An instance's age alone picks the phase:
 * 30 ticks of a growing square and circle, 60 ticks of an expanding ring, then 100 ticks of
 * scattered lingering particles, 190 ticks in all.
 */
package com.nortevia.effect.FlowerRitual;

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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FlowerRitualEffect {
    private static final List<FlowerRitualInstance> ACTIVE_RITUALS = new ArrayList<>();

    /**
     * Phase lengths in ticks; their sum, 190, is both the last age that emits particles and the
     * age at which isDead turns true.
     */
    public static final int SYMBOL_DURATION = 30;
    public static final int WAVE_DURATION = 60;
    public static final int LINGER_DURATION = 100;

    private static final DustParticleOptions PURE_WHITE = new DustParticleOptions(new Vector3f(0.95f, 1.0f, 0.95f), 2.0f);
    private static final DustParticleOptions SOFT_GREEN = new DustParticleOptions(new Vector3f(0.6f, 0.9f, 0.6f), 1.5f);

    public static void spawnBloomRitual(Vec3 pos) {
        // If the level read here is null the request is dropped and nothing is recorded; otherwise
        // the instance keeps this level for all its later particle calls.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new FlowerRitualInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick event arrives once per phase, so filtering to END advances each ritual
        // exactly one age step per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // An explicit iterator is needed because dead rituals are removed while walking the list;
        // removing through the list inside a for-each would throw ConcurrentModificationException.
        // Since tick runs before isDead, a ritual reaching 190 still emits its final step in the
        // pass that removes it.
        Iterator<FlowerRitualInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            FlowerRitualInstance ritual = it.next();
            ritual.tick();
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so anything the caller does to it changes the set of
     * running rituals.
     */
    public static List<FlowerRitualInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    /** 花之结界的独立实例 */
    public static class FlowerRitualInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public FlowerRitualInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // Age is raised before the phase test, so phase 1 covers ages 1 to 30, phase 2 ages 31
            // to 90 and phase 3 ages 91 to 190, after which the instance is removed.
            age++;

            if (age <= SYMBOL_DURATION) {
                // 阶段1：几何结界成型 (0-30)
                spawnGeometricSymbol();
            } else if (age <= SYMBOL_DURATION + WAVE_DURATION) {
                // 阶段2：绿荫波扩散 (30-90)
                spawnBloomWave();
            } else if (age <= SYMBOL_DURATION + WAVE_DURATION + LINGER_DURATION) {
                // 阶段3：生机常驻 (90-190)
                spawnLingeringFertility();
            }
        }

        private void spawnGeometricSymbol() {
            // progress runs from 1/30 to 1 and shrinks both shapes toward the centre; at age 10 it
            // is 1/3, giving a square half-width of about 1.33 blocks and a circle radius of about
            // 0.93.
            float progress = age / (float) SYMBOL_DURATION;
            int segments = 32;
            double maxRadius = 4.0;

            // Only even ages emit. Each edge is sampled at 11 points including both ends, so
            // corners get two particles and one pass gives 44.
            if (age % 2 == 0) {
                double[] squareX = {-maxRadius, maxRadius, maxRadius, -maxRadius};
                double[] squareZ = {-maxRadius, -maxRadius, maxRadius, maxRadius};
                for (int i = 0; i < 4; i++) {
                    double p1x = pos.f_82479_ + squareX[i] * progress;
                    double p1z = pos.f_82481_ + squareZ[i] * progress;
                    double p2x = pos.f_82479_ + squareX[(i + 1) % 4] * progress;
                    double p2z = pos.f_82481_ + squareZ[(i + 1) % 4] * progress;
                    int steps = 10;
                    for (int s = 0; s <= steps; s++) {
                        double t = s / (double) steps;
                        double px = p1x + (p2x - p1x) * t;
                        double pz = p1z + (p2z - p1z) * t;
                        level.m_7106_(PURE_WHITE, px, pos.f_82480_ + 0.1, pz, 0, 0.02, 0);
                    }
                }
            }

            if (age % 2 == 0) {
                double circleRadius = maxRadius * 0.7 * progress;
                for (int i = 0; i < segments; i++) {
                    double angle = (i / (double)segments) * Math.PI * 2;
                    double px = pos.f_82479_ + Math.cos(angle) * circleRadius;
                    double pz = pos.f_82481_ + Math.sin(angle) * circleRadius;
                    level.m_7106_(PURE_WHITE, px, pos.f_82480_ + 0.1, pz, 0, 0.02, 0);
                    if (random.nextFloat() < 0.1f) {
                        level.m_7106_(ParticleTypes.f_123748_, px, pos.f_82480_ + 0.3, pz, 0, 0.05, 0);
                    }
                }
            }
        }

        private void spawnBloomWave() {
            // waveAge runs 1 to 60 here and the radius grows linearly to 16 blocks; at waveAge 30
            // it is 8.
            int waveAge = age - SYMBOL_DURATION;
            float progress = waveAge / (float) WAVE_DURATION;
            double currentRadius = progress * 16.0;

            int density = 40;
            for (int i = 0; i < density; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Each point is jittered up to 0.75 blocks either side of the radius, so at radius
                // 8 the 40 points fall between 7.25 and 8.75.
                double r = currentRadius + (random.nextDouble() - 0.5) * 1.5;
                double px = pos.f_82479_ + Math.cos(angle) * r;
                double pz = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(PURE_WHITE, px, pos.f_82480_ + 0.2, pz, 0, 0.05, 0);
            }

            // Every third wave tick adds 15 particles in a wider ±1.5 band, moving outward at 0.1
            // along their angle plus up to ±0.05 jitter per axis, and upward at 0.15.
            if (waveAge % 3 == 0) {
                for (int i = 0; i < 15; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = currentRadius + (random.nextDouble() - 0.5) * 3.0;
                    double px = pos.f_82479_ + Math.cos(angle) * r;
                    double pz = pos.f_82481_ + Math.sin(angle) * r;
                    double vx = Math.cos(angle) * 0.1 + (random.nextDouble() - 0.5) * 0.1;
                    double vz = Math.sin(angle) * 0.1 + (random.nextDouble() - 0.5) * 0.1;
                    level.m_7106_(ParticleTypes.f_276452_, px, pos.f_82480_ + 0.5, pz, vx, 0.15, vz);
                }
            }

            if (waveAge % 5 == 0) {
                for (int i = 0; i < 10; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = currentRadius + (random.nextDouble() - 0.5) * 2.0;
                    double px = pos.f_82479_ + Math.cos(angle) * r;
                    double pz = pos.f_82481_ + Math.sin(angle) * r;
                    level.m_7106_(ParticleTypes.f_175833_, px, pos.f_82480_ + 0.1, pz, 0, 0.2, 0);
                    level.m_7106_(ParticleTypes.f_175827_, px, pos.f_82480_ + 0.1, pz, 0, 0.1, 0);
                }
            }
        }

        private void spawnLingeringFertility() {
            // Emits only on ages divisible by 4, which in this phase are 92 to 188, so 25 ticks at
            // most.
            if (age % 4 == 0) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Radius is uniform in [0, 16) rather than by area, so points gather more densely
                // near the centre; height is spread up to 2 blocks above the base.
                double r = random.nextDouble() * 16.0;
                double px = pos.f_82479_ + Math.cos(angle) * r;
                double pz = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(SOFT_GREEN, px, pos.f_82480_ + random.nextDouble() * 2, pz, 0, 0.02, 0);
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123748_, px, pos.f_82480_ + 0.5, pz, 0, 0.05, 0);
                }
            }
        }

        public boolean isDead() {
            return age >= SYMBOL_DURATION + WAVE_DURATION + LINGER_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        public float getSymbolAlpha() {
            return age / (float)SYMBOL_DURATION;
        }

        public double getWaveRadius() {
            int waveAge = age - SYMBOL_DURATION;
            // Zero before phase 2; at age 45 waveAge is 15, giving 15/60 × 16 = 4 blocks.
            if (waveAge <= 0) return 0;
            return (waveAge / (double)WAVE_DURATION) * 16.0;
        }

        public float getWaveAlpha() {
            int waveAge = age - SYMBOL_DURATION;
            if (waveAge <= 0) return 0;
            // Falls from 1 to 0 across phase 2 (0.75 at waveAge 15) and goes negative after it,
            // which the renderer uses to skip finished waves.
            return 1.0f - (waveAge / (float)WAVE_DURATION);
        }
    }
}
