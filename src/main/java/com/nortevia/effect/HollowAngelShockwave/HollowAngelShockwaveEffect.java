/*
 * Runs a client-side particle effect in three timed stages around a point. spawnShockwave queues
 * an instance in a shared static list, and onClientTick advances every queued instance once per
 * client tick, dropping it once its age reaches the 80-tick total of the three stages. Each
 * instance picks its stage from its own age counter and emits that stage's particles. Its progress
 * and alpha getters expose the same timing to the renderer, which reads the same list through
 * getActiveShockwaves.
 */
package com.nortevia.effect.HollowAngelShockwave;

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
 * Hollow Angel's Shockwave VFX - 3-phase shockwave.
 * Phase 1 (Flare): Holy white energy accumulates, expanding
 * Phase 2 (Blast): Shockwave with void corruption
 * Phase 3 (Aftermath): Void residue lingers at ground level
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HollowAngelShockwaveEffect {

    // Active shockwaves
    private static final List<ShockwaveInstance> ACTIVE_SHOCKWAVES = new ArrayList<>();

    // Phase durations (in ticks)
    public static final int FLARE_DURATION = 20;    // 1s flare accumulation
    /**
     * Stages run back to back: flare covers ages 1 to 20, blast 21 to 40, and aftermath 41 to 80.
     */
    public static final int BLAST_DURATION = 20;    // 1s explosive expansion
    public static final int AFTERMATH_DURATION = 40; // 2s void residue

    // Blast radius constants
    public static final double BLAST_RADIUS = 10.0;

    // Particle colors
    private static final DustParticleOptions HOLY_WHITE = new DustParticleOptions(
        new Vector3f(1.0F, 1.0F, 1.0F), 2.0F
    );
    private static final DustParticleOptions HOLY_GOLD = new DustParticleOptions(
        new Vector3f(1.0F, 0.85F, 0.2F), 1.5F
    );
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(
        new Vector3f(0.02F, 0.0F, 0.05F), 1.8F
    );
    private static final DustParticleOptions VOID_PURPLE = new DustParticleOptions(
        new Vector3f(0.4F, 0.0F, 0.6F), 1.5F
    );
    private static final DustParticleOptions CORRUPT_FEATHER = new DustParticleOptions(
        new Vector3f(0.2F, 0.2F, 0.25F), 1.2F
    );

    /**
     * Nothing is queued when no client level is loaded; otherwise the instance keeps that level
     * for all its particle spawning.
     */
    public static void spawnShockwave(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_SHOCKWAVES.add(new ShockwaveInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire in both a START and an END phase, and keeping only END advances
        // each shockwave exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator so dead instances can be dropped mid-loop without a
        // ConcurrentModificationException.
        Iterator<ShockwaveInstance> it = ACTIVE_SHOCKWAVES.iterator();
        while (it.hasNext()) {
            ShockwaveInstance sw = it.next();
            sw.tick();
            // An instance is removed on the tick its age reaches 80, after that tick's aftermath
            // particles are spawned.
            if (sw.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list itself rather than a copy, so a caller that changes it changes what
     * gets ticked and drawn.
     */
    public static List<ShockwaveInstance> getActiveShockwaves() {
        return ACTIVE_SHOCKWAVES;
    }

    public static class ShockwaveInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public ShockwaveInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // Incrementing before the stage checks makes the first tick age 1, so the flare starts
            // at progress 0.05 rather than 0.
            age++;

            if (age <= FLARE_DURATION) {
                // Phase 1: Flare - holy energy accumulates
                spawnFlare();
            } else if (age <= FLARE_DURATION + BLAST_DURATION) {
                // Phase 2: Blast - shockwave expands
                spawnBlast();
            } else if (age <= FLARE_DURATION + BLAST_DURATION + AFTERMATH_DURATION) {
                // Phase 3: Aftermath - void residue
                spawnAftermath();
            }
        }

        private void spawnFlare() {
            // Radius grows linearly with age: age 5 gives progress 0.25 and a 0.75-block scatter
            // radius, and age 20 gives the full 3 blocks.
            float progress = (float) age / FLARE_DURATION;
            double radius = 3.0 * progress; // Expands to 3 blocks

            // Holy energy gathering around the center
            for (int i = 0; i < 25; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking r uniformly, without a square root, packs the particles toward the
                // centre.
                double r = random.nextDouble() * radius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 1.0 + random.nextDouble() * 2.0;

                level.m_7106_(HOLY_WHITE, x, y, z, 0, 0, 0);

                // Gold sparks
                if (random.nextFloat() < 0.4f) {
                    // About 40% of points also get a gold spark at the same spot, drifting slowly
                    // upward.
                    level.m_7106_(HOLY_GOLD, x, y, z, 0, 0.05, 0);
                }
            }

            // Central flash
            if (age % 2 == 0) {
                // Only even ages trigger the central flash, so it fires ten times across the
                // 20-tick flare.
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 2, pos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnBlast() {
            // blastAge runs from 1 to 20; for example, age 30 gives blastAge 10, progress 0.5 and
            // a 5-block ring.
            int blastAge = age - FLARE_DURATION;
            float progress = (float) blastAge / BLAST_DURATION;
            double currentRadius = BLAST_RADIUS * progress;

            // Main shockwave ring - void corruption style
            for (int i = 0; i < 40; i++) {
                // Angles are evenly spaced in 9-degree steps, while the radius is jittered by up
                // to one block either way so the ring looks ragged.
                double angle = (double) i / 40 * Math.PI * 2;
                double r = currentRadius + (random.nextDouble() - 0.5) * 2;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 1.0 + random.nextDouble() * 2.0;

                // Velocity points straight outward, and the purple copy moves at 80% of that speed
                // horizontally so it trails the black one.
                double vx = Math.cos(angle) * 1.2;
                double vz = Math.sin(angle) * 1.2;
                double vy = (random.nextDouble() - 0.5) * 0.3;

                level.m_7106_(VOID_BLACK, x, y, z, vx, vy, vz);
                level.m_7106_(VOID_PURPLE, x, y, z, vx * 0.8, vy, vz * 0.8);
            }

            // Corrupted feathers
            for (int i = 0; i < 15; i++) {
                // Feathers sit exactly on the current radius at random angles and drift outward
                // more slowly than the ring particles.
                double angle = random.nextDouble() * Math.PI * 2;
                double r = currentRadius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double vx = Math.cos(angle) * 0.8;
                double vz = Math.sin(angle) * 0.8;
                level.m_7106_(CORRUPT_FEATHER, x, pos.f_82480_ + 1.5, z, vx, 0.1, vz);
            }

            // Center explosion
            if (blastAge <= 2) {
                // Only blastAge 1 and 2, which are ages 21 and 22, spawn the central burst.
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 2, pos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnAftermath() {
            // Void residue lingering at ground level
            for (int i = 0; i < 20; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The square root spreads the residue evenly by area across the full 10-block disc
                // instead of clustering it at the centre.
                double r = Math.sqrt(random.nextDouble()) * BLAST_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * 2.0;

                // Slowly drifting corrupted feathers
                level.m_7106_(CORRUPT_FEATHER, x, y, z, 0, -0.05, 0);

                // Void embers
                if (random.nextFloat() < 0.3f) {
                    // About 30% of points also add an ember just above base height, whatever the
                    // feather's height.
                    level.m_7106_(VOID_PURPLE, x, pos.f_82480_ + 0.2, z, 0, 0.02, 0);
                }
            }
        }

        public boolean isDead() {
            // True from age 80 on, and 80 is also the last age at which tick runs the aftermath
            // branch.
            return age >= FLARE_DURATION + BLAST_DURATION + AFTERMATH_DURATION;
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        public float getFlareProgress() {
            return age <= FLARE_DURATION ? (float) age / FLARE_DURATION : 1.0f;
        }

        public float getBlastProgress() {
            // Stays 0 through the flare and 1 after the blast; in between, age 30 gives 10 / 20 =
            // 0.5.
            if (age <= FLARE_DURATION) return 0;
            if (age > FLARE_DURATION + BLAST_DURATION) return 1.0f;
            return (float) (age - FLARE_DURATION) / BLAST_DURATION;
        }

        public float getAftermathAlpha() {
            // Fades linearly from 0.975 at age 41 to 0 at age 80.
            if (age <= FLARE_DURATION + BLAST_DURATION) return 0;
            int afterAge = age - FLARE_DURATION - BLAST_DURATION;
            return 1.0f - (float) afterAge / AFTERMATH_DURATION;
        }
    }
}
