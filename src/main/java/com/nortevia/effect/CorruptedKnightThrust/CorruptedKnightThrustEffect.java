/*
 * Drives a client-side boss thrust visual: spawnThrust records a ThrustInstance for the current
 * client level, and onClientTick advances every recorded instance once per client tick, dropping
 * it as soon as isDead reports the end. Each instance walks four back-to-back phases by its age
 * counter (a windup around the boss, a lunge from boss toward target, a puncture burst at the
 * target, then a lingering rift) and emits particles for whichever phase it is in. The renderer
 * reads the same ACTIVE_THRUSTS list through getActiveThrusts and uses the age, lunge progress and
 * rift alpha accessors to draw geometry that matches the particles.
 */
package com.nortevia.effect.CorruptedKnightThrust;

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
public class CorruptedKnightThrustEffect {

    /**
     * Shared and mutable, and handed out directly by getActiveThrusts; entries are added only by
     * spawnThrust and removed only by onClientTick.
     */
    private static final List<ThrustInstance> ACTIVE_THRUSTS = new ArrayList<>();

    /**
     * Phase lengths in ticks; the phases run back to back, so with these values the windup covers
     * ages 1–20, the lunge 21–35, the puncture 36–50 and the rift 51–130.
     */
    public static final int WINDUP_DURATION = 20;   // 1s
    public static final int LUNGE_DURATION = 15;    // 0.75s
    public static final int PUNCTURE_DURATION = 15; // 0.75s

    public static final int RIFT_DURATION = 80;     // 4s

    // Paleta de colores RGB Corrupta (Neón vs Vacío Oscuro)
    private static final DustParticleOptions NEON_PINK = new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.8f), 1.5f);
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(new Vector3f(0.02f, 0.00f, 0.05f), 1.8f);
    private static final DustParticleOptions ELECTRIC_PURPLE = new DustParticleOptions(new Vector3f(0.7f, 0.1f, 1.0f), 1.0f);

    // Estado de cada estocada activa, avanzado tick a tick
    public static class ThrustInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * Starts at 0 and is incremented before any phase check, so the first tick already sees
         * age 1.
         */
        private int age = 0;
        private final Random random = new Random();

        public ThrustInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        /**
         * Picks exactly one phase by cumulative thresholds; onClientTick removes the instance at
         * age 130, right after its last rift tick.
         */
        public void tick() {
            age++;
            if (age <= WINDUP_DURATION) {
                spawnWindup();
            } else if (age <= WINDUP_DURATION + LUNGE_DURATION) {
                spawnLunge();
            } else if (age <= WINDUP_DURATION + LUNGE_DURATION + PUNCTURE_DURATION) {
                spawnPuncture();
            } else if (age <= WINDUP_DURATION + LUNGE_DURATION + PUNCTURE_DURATION + RIFT_DURATION) {
                spawnRift();
            }
        }

        private void spawnWindup() {
            // El aura de glitch rosa alrededor del jefe que converge en su punta de lanza
            for (int i = 0; i < 8; i++) {
                // Eight points 45° apart, with the whole ring turning 0.5 radians per tick; the
                // radius varies 0.65–0.95 and the height swings ±0.5 around 1.2 above bossPos.
                double angle = age * 0.5 + (i * Math.PI / 4.0);
                double r = 0.8 + (random.nextDouble() - 0.5) * 0.3;
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                double y = bossPos.f_82480_ + 1.2 + Math.sin(angle) * 0.5;
                
                level.m_7106_(NEON_PINK, x, y, z, 0.0f, 0.0f, 0.0f);
                
                // About 40% of the points also get a purple particle with a small upward velocity
                // of 0.05.
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(ELECTRIC_PURPLE, x, y, z, 0.0, 0.05, 0.0);
                }
            }
        }

        private void spawnLunge() {
            // Fraction of the lunge done: age 21 gives 1/15, age 28 gives 8/15 and age 35 gives
            // exactly 1, so the last lunge tick reaches the target end.
            float progress = (float) (age - WINDUP_DURATION) / LUNGE_DURATION;
            Vec3 currentPos = bossPos.m_165921_(targetPos, progress);
            
            // Rastro de onda neón y sombras
            for (int i = 0; i < 6; i++) {
                // Scatters each particle by up to ±0.4 on both horizontal axes around the moving
                // point.
                double offsetX = (random.nextDouble() - 0.5) * 0.8;
                double offsetZ = (random.nextDouble() - 0.5) * 0.8;
                level.m_7106_(NEON_PINK, currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 1.2, currentPos.f_82481_ + offsetZ, 0.0, 0.0, 0.0);
            }
            
            // The dark particle appears on even ages only, which halves its rate.
            if (age % 2 == 0) {
                level.m_7106_(VOID_BLACK, currentPos.f_82479_, currentPos.f_82480_ + 1.0, currentPos.f_82481_, 0.0, 0.05, 0.0);
            }
        }

        private void spawnPuncture() {
            // Runs from 1 to 15 during this phase.
            int punctureAge = age - WINDUP_DURATION - LUNGE_DURATION;
            // Onda sonora / grieta durante los primeros 2 ticks
            if (punctureAge <= 2) {
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0.0, 0.0, 0.0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 0.0, 0.0, 0.0);
            }

            // Explosion expansiva de fragmentos brillantes y negros
            if (punctureAge < 10) {
                // For punctureAge 1–9, each of 15 random directions gets a dark particle at speed
                // 0.4–0.7 and a second particle 1.2 times faster with more lift (0.2 instead of
                // 0.1).
                for (int i = 0; i < 15; i++) {
                    double angle = random.nextDouble() * Math.PI * 2.0;
                    double speed = 0.4 + random.nextDouble() * 0.3;
                    level.m_7106_(VOID_BLACK, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, Math.cos(angle) * speed, 0.1, Math.sin(angle) * speed);
                    level.m_7106_(ParticleTypes.f_123797_, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, Math.cos(angle) * speed * 1.2, 0.2, Math.sin(angle) * speed * 1.2);
                }
            }
        }

        private void spawnRift() {
            // Vórtice neón que arrastra partículas de energía hacia el centro
            for (int i = 0; i < 12; i++) {
                // Points land on a ring 1.5–2.5 from targetPos and 0.5–3.0 above it.
                double angle = random.nextDouble() * Math.PI * 2.0;
                double r = 1.5 + random.nextDouble() * 1.0;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                double y = targetPos.f_82480_ + 0.5 + random.nextDouble() * 2.5;

                // Partículas arrastradas hacia el centro (Vacío Oscuro)
                double vx = -Math.cos(angle) * 0.25;
                double vz = -Math.sin(angle) * 0.25;
                // Downward drift added to the inward pull, which is the negated radial direction
                // times 0.25.
                double vy = -0.1;

                level.m_7106_(VOID_BLACK, x, y, z, vx, vy, vz);

                // Roughly 30% of points also spawn a pink particle moving at 0.8 of the inward
                // speed and 0.5 of the falling speed.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(NEON_PINK, x, y, z, vx * 0.8, vy * 0.5, vz * 0.8);
                }
            }
            
            // Relámpagos morados de plasma
            if (random.nextFloat() < 0.1f) {
                // Happens on about one rift tick in ten, rising at 0.2 from 1.5 above targetPos.
                level.m_7106_(ELECTRIC_PURPLE, targetPos.f_82479_, targetPos.f_82480_ + 1.5, targetPos.f_82481_, 0.0, 0.2, 0.0);
            }
        }

        public boolean isDead() {
            // True from age 130 on, so the instance lives exactly 130 ticks after creation.
            return age >= WINDUP_DURATION + LUNGE_DURATION + PUNCTURE_DURATION + RIFT_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        
        /**
         * Same ratio as spawnLunge but clamped to 0 during the windup and 1 after the lunge, so
         * the renderer gets a valid fraction at any age.
         */
        public float getLungeProgress() {
            if (age <= WINDUP_DURATION) return 0.0f;
            if (age > WINDUP_DURATION + LUNGE_DURATION) return 1.0f;
            return (float) (age - WINDUP_DURATION) / LUNGE_DURATION;
        }

        /**
         * Stays 0 until the rift begins, then progress is (age − 50) / 80 and the fade starts
         * after age 114; e.g. age 122 gives progress 0.9, so alpha = 1 − (0.1 / 0.2) = 0.5, and
         * age 130 gives 0.
         */
        public float getRiftAlpha() {
            if (age <= WINDUP_DURATION + LUNGE_DURATION + PUNCTURE_DURATION) return 0.0f;
            float progress = (float) (age - WINDUP_DURATION - LUNGE_DURATION - PUNCTURE_DURATION) / RIFT_DURATION;
            // Se mantiene visible y se desvanece en el último 20%
            return 1.0f - Math.max(0.0f, (progress - 0.8f) / 0.2f);
        }
    }

    /**
     * Does nothing when no client level is loaded; the instance keeps the level it was created
     * with for its whole life.
     */
    public static void spawnThrust(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_THRUSTS.add(new ThrustInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ages advance only in the END phase, so each instance ticks once per client tick rather
        // than twice.
        if (event.phase != TickEvent.Phase.END) return;

        // An explicit iterator lets dead instances be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<ThrustInstance> it = ACTIVE_THRUSTS.iterator();
        while (it.hasNext()) {
            ThrustInstance thrust = it.next();
            thrust.tick();
            if (thrust.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list itself, so callers see additions and removals as they happen.
     */
    public static List<ThrustInstance> getActiveThrusts() {
        return ACTIVE_THRUSTS;
    }
}
