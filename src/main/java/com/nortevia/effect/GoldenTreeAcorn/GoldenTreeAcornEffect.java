/*
 * Drives a client-side golden acorn bombardment made only of particles and state. spawnBombardment
 * queues an instance for the ClientLevel held in Minecraft.m_91087_().f_91073_. Each END client
 * tick then moves every instance through four timed phases (shoot, arcing flight, detonation,
 * lingering sap) and removes it once its age reaches the sum of the durations, 140 ticks. Each
 * instance builds four AcornProjectile objects in its constructor and moves them only during
 * flight. GoldenTreeAcornRenderer reads their flags and counters through getActiveBombardments.
 * Instances are also dropped early when their level goes stale or their tick throws.
 */
package com.nortevia.effect.GoldenTreeAcorn;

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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenTreeAcornEffect {

    /**
     * The renderer gets this same list object; spawnBombardment appends to it and only
     * onClientTick removes from it.
     */
    private static final List<BombardmentInstance> ACTIVE_BOMBARDMENTS = new ArrayList<>();

    // Tempos da Skill
    public static final int SHOOT_DURATION = 15;   // Disparo inicial
    /**
     * Phase limits in tick are cumulative: shooting covers ages 1–15, flight 16–80, detonation
     * 81–110 and sap 111–140. BOUNCE_DURATION is also the divisor of each acorn's flight progress,
     * so every acorn lands on the last flight tick.
     */
    public static final int BOUNCE_DURATION = 65;  // Voo em arco até o impacto
    public static final int DETONATION_DURATION = 30; // ✨ Explosão do Impacto Grande
    public static final int SAP_DURATION = 30;     // ✨ Caos da Seiva no Chão
    /**
     * generateAcorns centres its side offsets on index 1.5, which balances the row only when this
     * is 4.
     */
    public static final int ACORN_COUNT = 4;       // Quantidade de bolotas

    /**
     * True only while level is non-null, is the very object in mc.f_91073_, and f_91074_ is set;
     * an instance whose captured level was replaced therefore reports dead.
     */
    private static boolean clientLevelAlive(ClientLevel level) {
        final Minecraft mc = Minecraft.m_91087_();
        return level != null && mc.f_91073_ == level && mc.f_91074_ != null;
    }

    /**
     * Dust options given as an RGB float colour plus a size; used by the impact burst, the geysers
     * and sap bubbles, and the geyser splashes.
     */
    private static final DustParticleOptions GOLDEN_SPARK = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.1f), 1.5f);
    private static final DustParticleOptions SAP_GEYSER = new DustParticleOptions(new Vector3f(1.0f, 0.6f, 0.0f), 2.5f);
    private static final DustParticleOptions MOLTEN_CORE = new DustParticleOptions(new Vector3f(1.0f, 0.95f, 0.7f), 2.0f);

    /**
     * With no level, the request is dropped, not deferred.
     */
    public static void spawnBombardment(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_BOMBARDMENTS.add(new BombardmentInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts on END only, so ages advance exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        // Instances are discarded here without cancel, but their sound condition still turns false
        // because isLevelAlive also needs f_91074_.
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) {
            ACTIVE_BOMBARDMENTS.clear();
            return;
        }

        // An explicit Iterator lets entries be removed mid-loop without a
        // ConcurrentModificationException.
        Iterator<BombardmentInstance> it = ACTIVE_BOMBARDMENTS.iterator();
        while (it.hasNext()) {
            BombardmentInstance bombardment = it.next();
            // cancel comes before removal so the sound condition given in the constructor reports
            // false.
            if (!bombardment.isLevelAlive()) {
                bombardment.cancel();
                it.remove();
                continue;
            }
            // A RuntimeException from one instance drops only that instance; the others keep
            // ticking.
            try {
                bombardment.tick();
            } catch (RuntimeException ex) {
                bombardment.cancel();
                it.remove();
                continue;
            }
            // Normal end, reached after age hits 140 or the sentinel set when the level died.
            if (bombardment.isDead()) {
                it.remove();
            }
        }
    }

    /**
     * Returns the live list, not a copy, so any change made through it alters what gets ticked.
     */
    public static List<BombardmentInstance> getActiveBombardments() { return ACTIVE_BOMBARDMENTS; }

    /**
     * One bombardment: a fixed origin and target, an age that picks the phase, and its four
     * acorns.
     */
    public static class BombardmentInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private boolean cancelled;
        private final Random random = new Random();
        private final List<AcornProjectile> acorns = new ArrayList<>();

        public BombardmentInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            // Acorns must exist before the sound starts, because getSoundPosition averages their
            // positions.
            generateAcorns();

            // The condition lambda turns false once the instance is cancelled, reaches 140 ticks
            // or loses its level.
            GoldenTreeMovingAbilitySound.play(ModSounds.GOLDEN_TREE_ACCORD.get(), level, this::getSoundPosition,
                    () -> !cancelled && !isDead() && isLevelAlive(), 6F, 1.0F);
        }

        /**
         * Lays the acorns in a row across the horizontal boss-to-target direction. If the
         * flattened direction measures under 0.001, as with a target straight above the boss,
         * (1,0,0) replaces it so right stays defined. right is dir turned a quarter turn about the
         * vertical axis.
         */
        private void generateAcorns() {
            Vec3 bossTop = bossPos.m_82520_(0, 20, 0);

            Vec3 dir = targetPos.m_82546_(bossPos);
            dir = new Vec3(dir.f_82479_, 0, dir.f_82481_);
            if (dir.m_82556_() < 0.001) {
                dir = new Vec3(1, 0, 0);
            } else {
                dir = dir.m_82541_();
            }

            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            for (int i = 0; i < ACORN_COUNT; i++) {
                // For i = 0..3 this gives -2.025, -0.675, 0.675 and 2.025.
                double sideOffset = (i - 1.5) * 1.35;
                // Random jitter in [-0.6, 0.6) along dir, skipped for the first acorn.
                double forwardOffset = i == 0 ? 0.0 : (random.nextDouble() - 0.5) * 1.2;
                Vec3 landingPos = targetPos.m_82549_(right.m_82490_(sideOffset)).m_82549_(dir.m_82490_(forwardOffset));
                // The first acorn always lands exactly on targetPos, overriding its -2.025 side
                // offset.
                if (i == 0) landingPos = targetPos;

                // Starts spread at 0.35 of the side offset (±0.709 at the ends) and are staggered
                // -2, -1, 0, 1 along dir.
                Vec3 startPos = bossTop.m_82549_(right.m_82490_(sideOffset * 0.35)).m_82549_(dir.m_82490_(-2.0 + i));

                acorns.add(new AcornProjectile(startPos, landingPos));
            }
        }

        /**
         * Exactly one particle phase runs per call, then every acorn's counters step. At age 80
         * each acorn lands, so bounceAge goes 0→1 and detonationAge 0→1 within this same call.
         */
        public void tick() {
            if (!isLevelAlive()) {
                // Any age at or above 140 makes isDead true, so onClientTick removes the instance.
                age = 1073741823;
                return;
            }

            age++;

            if (age <= SHOOT_DURATION) spawnShoot();
            else if (age <= SHOOT_DURATION + BOUNCE_DURATION) spawnBounce();
            else if (age <= SHOOT_DURATION + BOUNCE_DURATION + DETONATION_DURATION) spawnDetonation();
            else if (age <= SHOOT_DURATION + BOUNCE_DURATION + DETONATION_DURATION + SAP_DURATION) spawnLingeringSap();

            for (AcornProjectile acorn : acorns) {
                // After landing, bounceAge counts up to 15 and then becomes -1, which ends the
                // ring.
                if (acorn.bounceAge >= 0) {
                    acorn.bounceAge++;
                    if (acorn.bounceAge > 15) acorn.bounceAge = -1;
                }
                // Rises every tick until removal, reaching 61 at age 140; the renderer fades
                // puddles by it.
                if (acorn.hasDetonated) {
                    acorn.detonationAge++;
                }
            }
        }

        /**
         * Three ParticleTypes.f_175827_ particles per tick on a radius-5 circle 20 above bossPos,
         * each with velocity (0, -0.3, 0).
         */
        private void spawnShoot() {
            for (int i = 0; i < 3; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 5.0;
                level.m_7106_(ParticleTypes.f_175827_, bossPos.f_82479_ + Math.cos(angle)*r, bossPos.f_82480_ + 20, bossPos.f_82481_ + Math.sin(angle)*r, 0, -0.3, 0);
            }
        }

        /**
         * Only flight-phase ticks move acorns, so flightAge equals the number of flight ticks
         * elapsed.
         */
        private void spawnBounce() {
            for (AcornProjectile acorn : acorns) {
                if (!acorn.hasDetonated) {
                    acorn.tick(level, random);
                }
            }
        }

        /**
         * Flags any acorn still flying as detonated. Geyser particles come while detonationAge <
         * 20 (ages 81–99), the two burst particles while it is at most 2 (ages 81–82).
         */
        private void spawnDetonation() {
            for (AcornProjectile acorn : acorns) {
                if (!acorn.hasDetonated) {
                    acorn.hasDetonated = true;
                }

                // ✨ EFEITO DE GEYSER DE SEIVA NA POSIÇÃO DE CADA BOLOTA
                if (acorn.detonationAge < 20) {
                    for (int i = 0; i < 3; i++) {
                        // Partículas subindo verticalmente da poça de ouro
                        double vx = (random.nextDouble() - 0.5) * 0.3;
                        double vy = 0.6 + random.nextDouble() * 0.8; // Sobe com força
                        double vz = (random.nextDouble() - 0.5) * 0.3;

                        // Spawn principal do Geyser
                        level.m_7106_(SAP_GEYSER, acorn.pos.f_82479_, acorn.pos.f_82480_ + 0.5, acorn.pos.f_82481_, vx, vy, vz);

                        // Respingos grandes e ardentes
                        if (random.nextFloat() < 0.16f) {
                            level.m_7106_(MOLTEN_CORE, acorn.pos.f_82479_, acorn.pos.f_82480_ + 0.5, acorn.pos.f_82481_, vx * 0.5, vy * 0.8, vz * 0.5);
                        }
                    }
                }

                if (acorn.detonationAge <= 2) {
                    level.m_7106_(ParticleTypes.f_123747_, acorn.pos.f_82479_, acorn.pos.f_82480_ + 2.0, acorn.pos.f_82481_, 0, 0, 0);
                    level.m_7106_(ParticleTypes.f_123812_, acorn.pos.f_82479_, acorn.pos.f_82480_ + 0.5, acorn.pos.f_82481_, 0, 0, 0);
                }
            }
        }

        /**
         * Each detonated acorn has an 18% chance per tick of one slowly rising particle within ±1
         * block of its landing point.
         */
        private void spawnLingeringSap() {
            for (AcornProjectile acorn : acorns) {
                if (!acorn.hasDetonated) continue;

                // ✨ Fervura e borbulhamento dourado no chão (Poças estáticas)
                if (random.nextFloat() < 0.18f) {
                    level.m_7106_(SAP_GEYSER,
                            acorn.pos.f_82479_ + (random.nextDouble() - 0.5) * 2.0,
                            acorn.pos.f_82480_ + 0.2,
                            acorn.pos.f_82481_ + (random.nextDouble() - 0.5) * 2.0,
                            0, 0.05, 0);
                }
            }
        }

        /**
         * Mean of the acorn positions, recomputed each time it is called. The bossPos fallback is
         * unreachable after generateAcorns adds four.
         */
        public Vec3 getSoundPosition() {
            if (acorns.isEmpty()) return bossPos.m_82520_(0.0, 20.0, 0.0);
            double x = 0.0;
            double y = 0.0;
            double z = 0.0;
            for (AcornProjectile acorn : acorns) {
                x += acorn.pos.f_82479_;
                y += acorn.pos.f_82480_;
                z += acorn.pos.f_82481_;
            }
            double count = acorns.size();
            return new Vec3(x / count, y / count, z / count);
        }

        /**
         * Only sets the flag read by the sound condition; ticking and removal go on as before.
         */
        public void cancel() { this.cancelled = true; }

        public boolean isLevelAlive() { return clientLevelAlive(level); }

        /**
         * True from age 140 onward.
         */
        public boolean isDead() { return age >= SHOOT_DURATION + BOUNCE_DURATION + DETONATION_DURATION + SAP_DURATION; }

        public List<AcornProjectile> getAcorns() { return acorns; }
        public int getAge() { return age; }

        /**
         * One acorn: it flies from startPos to landingPos over BOUNCE_DURATION flight ticks, then
         * stays a detonated marker whose counters the bombardment steps and the renderer reads.
         */
        public static class AcornProjectile {
            public Vec3 pos;
            private final Vec3 startPos;
            private final Vec3 landingPos;
            private int flightAge = 0;

            public boolean hasDetonated = false;
            public int detonationAge = 0;

            public Vec3 lastBouncePos = null;
            /**
             * -1 means no impact ring is shown.
             */
            public int bounceAge = -1;

            public AcornProjectile(Vec3 startPos, Vec3 landingPos) {
                this.startPos = startPos;
                this.landingPos = landingPos;
                this.pos = startPos;
            }

            /**
             * progress is flightAge / 65, capped at 1, and the lift 10·sin(progress·π) is 0 at
             * both ends and 10 midway. For example, flightAge 13 gives progress 0.2 and about 5.88
             * added to the y of the point built from startPos, landingPos and progress.
             */
            public void tick(ClientLevel level, Random random) {
                flightAge++;
                // Math.max keeps the divisor at least 1 even if BOUNCE_DURATION were 0.
                double progress = Math.min(1.0, (double) flightAge / Math.max(1, BOUNCE_DURATION));

                // ✨ Arco de ~10 blocos de altura
                double arc = 10.0 * Math.sin(progress * Math.PI);

                Vec3 base = startPos.m_165921_(landingPos, progress);
                pos = new Vec3(base.f_82479_, base.f_82480_ + arc, base.f_82481_);

                // Reached at flightAge 65. pos is pinned to landingPos, the ring is anchored at
                // lastBouncePos, eight spark pairs burst out, and hasDetonated stops further
                // flight ticks.
                if (progress >= 1.0) {
                    pos = landingPos;
                    lastBouncePos = landingPos;
                    bounceAge = 0;

                    // ✨ ONDA DE IMPACTO
                    for (int i = 0; i < 8; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.7;
                        double vy = random.nextDouble() * 0.45;
                        double vz = (random.nextDouble() - 0.5) * 0.7;

                        level.m_7106_(GOLDEN_SPARK, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, vx, vy, vz);
                        level.m_7106_(ParticleTypes.f_123797_, pos.f_82479_, pos.f_82480_ + 0.2, pos.f_82481_, vx * 0.8, vy * 0.8, vz * 0.8);
                    }

                    hasDetonated = true; // Explode logo após o impacto
                }
            }
        }
    }
}
