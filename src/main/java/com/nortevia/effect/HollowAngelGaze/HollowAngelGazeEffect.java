/*
 * Drives a client-side timed particle effect at chosen world positions. spawnGaze queues a
 * GazeInstance in a shared static list. onClientTick advances every queued instance once per tick
 * and drops it when its lifetime ends. The renderer reads the same list each frame through
 * getActiveGazes. Each instance moves by age through three back-to-back phases: a growing ring
 * (charge), a tall column of particles (beam) and a low grey cloud (aftermath), while the progress
 * getters turn that same age into 0-to-1 values for drawing.
 */
package com.nortevia.effect.HollowAngelGaze;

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
public class HollowAngelGazeEffect {
    /**
     * Shared between the tick handler, which adds and removes entries, and the renderer, which
     * iterates it through getActiveGazes.
     */
    private static final List<GazeInstance> ACTIVE_GAZES = new ArrayList<>();

    /**
     * Phase lengths in ticks; the phases run back to back, so a gaze lives 40 + 140 + 40 = 220
     * ticks in total.
     */
    public static final int CHARGE_DURATION = 40;
    public static final int BEAM_DURATION = 140;
    public static final int AFTERMATH_DURATION = 40;

    /**
     * White at scale 2.5 fills the ring and beam, black at 1.5 marks the beam rim, and grey at 1.0
     * is used in the aftermath.
     */
    private static final DustParticleOptions HOLY_WHITE =
            new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), 2.5f);
    private static final DustParticleOptions VOID_EDGE =
            new DustParticleOptions(new Vector3f(0.0f, 0.0f, 0.0f), 1.5f);
    private static final DustParticleOptions DEAD_GREY =
            new DustParticleOptions(new Vector3f(0.3f, 0.3f, 0.3f), 1.0f);

    public static void spawnGaze(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // When the level read from the client is null, nothing is queued and the request is
        // silently dropped.
        if (level != null) {
            ACTIVE_GAZES.add(new GazeInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick event fires for both START and END; filtering to END advances each gaze
        // once per tick instead of twice.
        if (event.phase != TickEvent.Phase.END) return;
        // An explicit iterator lets finished gazes be removed mid-loop without a
        // ConcurrentModificationException.
        Iterator<GazeInstance> it = ACTIVE_GAZES.iterator();
        while (it.hasNext()) {
            GazeInstance gaze = it.next();
            gaze.tick();
            // A gaze is removed on the same tick its age reaches 220, after that tick's aftermath
            // particles were already spawned.
            if (gaze.isDead()) it.remove();
        }
    }

    /**
     * Returns the live list itself, so callers see additions and removals as they happen.
     */
    public static List<GazeInstance> getActiveGazes() {
        return ACTIVE_GAZES;
    }

    /**
     * One occurrence of the effect: a fixed level and position, plus an age that starts at 0 and
     * rises by one per tick().
     */
    public static class GazeInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public GazeInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // age is incremented before the phase checks, so charge covers ages 1 to 40, beam 41
            // to 180 and aftermath 181 to 220; past 220 nothing spawns.
            age++;
            if (age <= CHARGE_DURATION) {
                spawnCharge();
            } else if (age <= CHARGE_DURATION + BEAM_DURATION) {
                spawnBeam();
            } else if (age <= CHARGE_DURATION + BEAM_DURATION + AFTERMATH_DURATION) {
                spawnAftermath();
            }
        }

        private void spawnCharge() {
            // progress runs from 0.025 at age 1 to 1.0 at age 40, so the ring grows to a 10-block
            // radius; at age 20 it is 0.5 and the radius is 5.
            float progress = age / (float) CHARGE_DURATION;
            double reticleRadius = 10.0 * progress;

            // 40 evenly spaced points, 9 degrees apart, each emitting two rising particles at
            // different heights.
            for (int i = 0; i < 40; i++) {
                double angle = (i / 40.0) * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * reticleRadius;
                double z = pos.f_82481_ + Math.sin(angle) * reticleRadius;
                level.m_7106_(HOLY_WHITE, x, pos.f_82480_ + 0.2, z, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_123809_, x, pos.f_82480_ + 0.5, z, 0, 0.15, 0);
            }

            // On every other tick, four markers at 90-degree steps sit at 80% of the ring radius.
            if (age % 2 == 0) {
                for (int i = 0; i < 4; i++) {
                    double angle = (i / 4.0) * Math.PI * 2;
                    double x = pos.f_82479_ + Math.cos(angle) * reticleRadius * 0.8;
                    double z = pos.f_82481_ + Math.sin(angle) * reticleRadius * 0.8;
                    level.m_7106_(ParticleTypes.f_175827_, x, pos.f_82480_ + 0.3, z, 0, 0.05, 0);
                }
            }

            // On ages 10, 20, 30 and 40 a single particle appears 10 blocks above the centre.
            if (age % 10 == 0) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 10, pos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnBeam() {
            // beamAge is 1 on the first beam tick, so the checks below fire on beam ticks 3, 6, 9
            // and so on, and 5, 10, 15 and so on.
            int beamAge = age - CHARGE_DURATION;

            // Fill: angle and radius are both uniform, so points cluster toward the axis rather
            // than spreading evenly over the 8-block disc; heights span 60 blocks.
            for (int i = 0; i < 60; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * 8.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + random.nextDouble() * 60;
                level.m_7106_(HOLY_WHITE, x, y, z, 0, 0, 0);
            }

            // Rim: radius in [8, 10), forming a dark shell just outside the fill.
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 8.0 + random.nextDouble() * 2.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + random.nextDouble() * 60;
                level.m_7106_(VOID_EDGE, x, y, z, 0, 0, 0);
            }

            if (beamAge % 3 == 0) {
                // Shards start in the 9-to-10 ring within the lower 30 blocks and are given
                // horizontal values of 0.8 along their own angle, pointing away from the centre.
                for (int i = 0; i < 20; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double r = 9.0 + random.nextDouble() * 1.0;
                    double x = pos.f_82479_ + Math.cos(angle) * r;
                    double z = pos.f_82481_ + Math.sin(angle) * r;
                    double y = pos.f_82480_ + random.nextDouble() * 30;
                    double vx = Math.cos(angle) * 0.8;
                    double vz = Math.sin(angle) * 0.8;
                    level.m_7106_(ParticleTypes.f_123797_, x, y, z, vx, 0, vz);
                }
            }

            if (beamAge % 5 == 0) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 30, pos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnAftermath() {
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads points evenly by area over the
                // 10-block disc instead of bunching them at the centre.
                double r = Math.sqrt(random.nextDouble()) * 10.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * 3.0;
                // Both particles share the spot, with small negative vertical values of 0.05 and
                // 0.02.
                level.m_7106_(DEAD_GREY, x, y, z, 0, -0.05, 0);
                level.m_7106_(ParticleTypes.f_123783_, x, y, z, 0, -0.02, 0);
            }

            // On about one tick in ten, one extra particle rises from a random point in the disc.
            if (random.nextFloat() < 0.1f) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * 10.0;
                level.m_7106_(ParticleTypes.f_123746_,
                        pos.f_82479_ + Math.cos(angle) * r, pos.f_82480_ + 0.5, pos.f_82481_ + Math.sin(angle) * r, 0, 0.1, 0);
            }
        }

        public boolean isDead() {
            // tick() still spawns at age 220, so the last aftermath tick runs before this returns
            // true.
            return age >= CHARGE_DURATION + BEAM_DURATION + AFTERMATH_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        /**
         * Linear from 0 to 1 across the charge phase, then held at 1; at age 0, before the first
         * tick, it gives 0.
         */
        public float getChargeProgress() {
            if (age <= CHARGE_DURATION) {
                return age / (float) CHARGE_DURATION;
            }
            return 1.0f;
        }

        /**
         * 0 through charge, then linear over the beam: age 110 gives 70 / 140 = 0.5; 1 after the
         * beam ends.
         */
        public float getBeamProgress() {
            if (age <= CHARGE_DURATION) return 0.0f;
            if (age > CHARGE_DURATION + BEAM_DURATION) return 1.0f;
            return (age - CHARGE_DURATION) / (float) BEAM_DURATION;
        }

        /**
         * Falls from 1 toward 0 across the aftermath: age 200 gives 1 - 20/40 = 0.5, age 220 gives
         * 0. Before the aftermath it returns 0, not 1.
         */
        public float getAftermathAlpha() {
            if (age <= CHARGE_DURATION + BEAM_DURATION) return 0.0f;
            return 1.0f - (age - CHARGE_DURATION - BEAM_DURATION) / (float) AFTERMATH_DURATION;
        }
    }
}
