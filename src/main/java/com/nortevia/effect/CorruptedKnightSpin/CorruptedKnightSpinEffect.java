/*
 * Emits client-side particles for knight spin effects that are tracked at world positions, running
 * each through three timed phases: windup, spin and shockwave. spawnSpin queues an instance in the
 * shared static list. onClientTick advances every instance once per client tick and removes
 * finished ones. The renderer reads the same list through getActiveSpins. An instance lives 75
 * ticks: windup at ages 1–15, spin at 16–40 and shockwave at 41–75.
 */
package com.nortevia.effect.CorruptedKnightSpin;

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
public class CorruptedKnightSpinEffect {

    /**
     * Shared by spawnSpin, onClientTick and the renderer, and holds instances until isDead reports
     * true.
     */
    private static final List<SpinInstance> ACTIVE_SPINS = new ArrayList<>();

    /**
     * Phase lengths in ticks; their running sums set the age thresholds in tick, isDead, the
     * progress getters and the renderer.
     */
    public static final int WINDUP_DURATION = 15;
    public static final int SPIN_DURATION = 25;
    public static final int SHOCKWAVE_DURATION = 35;
    public static final double MAX_RADIUS = 6.0;

    // Color palette: neon pink, void black and electric purple
    private static final DustParticleOptions NEON_PINK = new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.8f), 1.5f);
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(new Vector3f(0.02f, 0.0f, 0.05f), 1.8f);
    private static final DustParticleOptions ELECTRIC_PURPLE = new DustParticleOptions(new Vector3f(0.7f, 0.1f, 1.0f), 1.0f);

    public static void spawnSpin(Vec3 pos) {
        // If the client level is null, nothing is queued; otherwise the level is captured once and
        // used for every particle of this instance.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_SPINS.add(new SpinInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticking only in the END phase makes each instance age by exactly one per client tick,
        // not two.
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished instances be dropped mid-walk without a
        // ConcurrentModificationException.
        Iterator<SpinInstance> it = ACTIVE_SPINS.iterator();
        while (it.hasNext()) {
            SpinInstance spin = it.next();
            spin.tick();
            if (spin.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so callers see every addition and removal.
     */
    public static List<SpinInstance> getActiveSpins() {
        return ACTIVE_SPINS;
    }

    public static class SpinInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        /**
         * Incremented before use in tick, so the first tick runs at age 1.
         */
        private int age = 0;
        private final Random random = new Random();

        public SpinInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            age++;

            // Bounds are inclusive: age 15 is still windup, 16 is the first spin tick, 41 is the
            // first shockwave tick and 75 is the last.
            if (age <= WINDUP_DURATION) {
                spawnWindup();
            } else if (age <= WINDUP_DURATION + SPIN_DURATION) {
                spawnSpin();
            } else if (age <= WINDUP_DURATION + SPIN_DURATION + SHOCKWAVE_DURATION) {
                spawnShockwave();
            }
        }

        private void spawnWindup() {
            for (int i = 0; i < 6; i++) {
                // Six pairs per tick land at random angles on a ring of radius 1.0–1.5 around pos
                // and drift slowly upward.
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 1.0 + random.nextDouble() * 0.5;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(VOID_BLACK, x, pos.f_82480_ + 0.1, z, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123755_, x, pos.f_82480_ + 0.2, z, 0, 0.08, 0);
            }
            // On even ages only (2, 4, … 14), one pink particle within ±0.5 of the centre rises at
            // 0.2.
            if (age % 2 == 0) {
                level.m_7106_(NEON_PINK, pos.f_82479_ + (random.nextDouble() - 0.5), pos.f_82480_ + 0.5, pos.f_82481_ + (random.nextDouble() - 0.5), 0, 0.2, 0);
            }
        }

        private void spawnSpin() {
            // spinAge runs 1..25, so the radius grows linearly to 2.5; for example, age 28 gives
            // spinAge 13, progress 0.52 and radius 1.3.
            int spinAge = age - WINDUP_DURATION;
            float progress = (float) spinAge / SPIN_DURATION;
            double currentRadius = 2.5 * progress;
            for (int i = 0; i < 15; i++) {
                // The 15 points are 2π/15 apart, and the whole pattern advances 0.6 rad per tick.
                double angle = (spinAge * 0.6) + (i * (Math.PI * 2 / 15.0));
                double x = pos.f_82479_ + Math.cos(angle) * currentRadius;
                double z = pos.f_82481_ + Math.sin(angle) * currentRadius;
                // Height swings ±0.5 around 1.0 above pos at twice the angular rate, which tilts
                // and waves the ring.
                double y = pos.f_82480_ + 1.0 + Math.sin(angle * 2) * 0.5;
                level.m_7106_(NEON_PINK, x, y, z, 0, 0, 0);
                // Roughly 30% of the points also get a slowly rising black particle.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(VOID_BLACK, x, y, z, 0, 0.02, 0);
                }
            }
        }

        private void spawnShockwave() {
            // shockAge runs 1..35, so the radius reaches MAX_RADIUS; for example, shockAge 14
            // gives progress 0.4 and radius 2.4.
            int shockAge = age - WINDUP_DURATION - SPIN_DURATION;
            float progress = (float) shockAge / SHOCKWAVE_DURATION;
            double currentRadius = MAX_RADIUS * progress;

            // Each of the 20 particles sits at a random point on the current ring, 0.5–2.0 above
            // pos, and moves outward at 0.4 along its angle.
            for (int i = 0; i < 20; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * currentRadius;
                double z = pos.f_82481_ + Math.sin(angle) * currentRadius;
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * 1.5;

                double vx = Math.cos(angle) * 0.4;
                double vz = Math.sin(angle) * 0.4;

                level.m_7106_(VOID_BLACK, x, y, z, vx, 0.05, vz);
                // About half of the points also get a purple particle that moves 1.2× faster, plus
                // one more particle.
                if (random.nextFloat() < 0.5f) {
                    level.m_7106_(ELECTRIC_PURPLE, x, y, z, vx * 1.2, 0.1, vz * 1.2);
                    level.m_7106_(ParticleTypes.f_123797_, x, y, z, vx, 0.1, vz);
                }
            }
            
            // Fires only on the first two shockwave ticks (ages 41 and 42).
            if (shockAge <= 2) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 0, 0, 0);
            }
        }

        /**
         * True from age 75, the same tick that spawns the final shockwave burst, so onClientTick
         * removes the instance right after it.
         */
        public boolean isDead() {
            return age >= WINDUP_DURATION + SPIN_DURATION + SHOCKWAVE_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }
        /**
         * Returns 0 through windup, then (age − 15) / 25, reaching 1.0 at age 40, and 1
         * afterwards.
         */
        public float getSpinProgress() {
            if (age <= WINDUP_DURATION) return 0;
            if (age > WINDUP_DURATION + SPIN_DURATION) return 1;
            return (float)(age - WINDUP_DURATION) / SPIN_DURATION;
        }
        /**
         * Not clamped above; it reaches 1.0 at age 75, the age at which isDead turns true.
         */
        public float getShockwaveProgress() {
            if (age <= WINDUP_DURATION + SPIN_DURATION) return 0;
            return (float)(age - WINDUP_DURATION - SPIN_DURATION) / SHOCKWAVE_DURATION;
        }
    }
}
