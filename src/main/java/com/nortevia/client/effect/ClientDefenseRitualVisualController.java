/*
 * Drives a client-only, multi-phase particle and sound show around a focus block, advanced one
 * step per tick() call until isFinished() reports true. The constructor fixes a set of anchor
 * points once: a center, two points on the z axis, four diagonal corners and a point high above
 * center, all taken from the focus position and shape size. tick() then walks phases 1 to 6, each
 * animating between those anchors with helper spawners that all end in addParticle and
 * playLocalSound. The state lives in timer, phase and finished, which only tick() changes. The
 * caller must call tick() once per game tick and can drop the object once it is finished.
 */
package com.nortevia.client.effect;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class ClientDefenseRitualVisualController {
    /**
     * Phase lengths in ticks. A phase keeps drawing while timer is at most its value. Phase 1
     * starts at timer 0, so it draws for 61 ticks; each later phase starts at timer 1 and draws
     * for exactly its value. Each phase also adds one transition tick, so finished becomes true on
     * the 447th tick() call (62+61+81+61+101+81).
     */
    public static final int PHASE_BRAZIERS_TO_CENTER_TICKS = 60;
    public static final int PHASE_CENTER_TO_CORNERS_TICKS = 60;
    public static final int PHASE_CORNERS_TO_SKY_TICKS = 80;
    public static final int PHASE_SKY_SPHERE_TICKS = 60;
    public static final int PHASE_EXPANDING_WAVE_TICKS = 100;
    public static final int PHASE_DOME_BIRTH_TICKS = 80;

    private final ClientLevel level;
    private final BlockPos focusPos;

    /**
     * These anchors are computed once in the constructor and never change; every phase reads only
     * these.
     */
    private final Vec3 center;
    private final Vec3 northBrazier;
    private final Vec3 southBrazier;
    private final Vec3 diagNW;
    private final Vec3 diagNE;
    private final Vec3 diagSW;
    private final Vec3 diagSE;
    private final Vec3 skyConvergence;

    /**
     * timer counts ticks inside the current phase and is reset to 0 at each phase change; phase 0
     * lasts only until the first tick.
     */
    private int timer = 0;
    private int phase = 0;
    private boolean finished = false;

    /**
     * Each dust option pairs an RGB color with a particle scale. The AURA variants are large and
     * the CORE variants small, so stacking one of each on the same spot gives a glow with a bright
     * middle.
     */
    private static final DustParticleOptions FIRE_AURA = new DustParticleOptions(
            new Vector3f(1.0F, 0.35F, 0.03F),
            3.0F
    );
    private static final DustParticleOptions FIRE_CORE = new DustParticleOptions(
            new Vector3f(1.0F, 0.85F, 0.22F),
            1.6F
    );
    private static final DustParticleOptions PURPLE_AURA = new DustParticleOptions(
            new Vector3f(0.55F, 0.0F, 1.0F),
            3.0F
    );
    private static final DustParticleOptions PURPLE_CORE = new DustParticleOptions(
            new Vector3f(0.9F, 0.65F, 1.0F),
            1.6F
    );
    private static final DustParticleOptions CYAN_AURA = new DustParticleOptions(
            new Vector3f(0.0F, 0.85F, 1.0F),
            3.0F
    );
    private static final DustParticleOptions CYAN_CORE = new DustParticleOptions(
            new Vector3f(0.65F, 1.0F, 1.0F),
            1.8F
    );
    private static final DustParticleOptions WHITE_CORE = new DustParticleOptions(
            new Vector3f(1.0F, 1.0F, 1.0F),
            1.0F
    );
    private static final DustParticleOptions DOME_GOLD = new DustParticleOptions(
            new Vector3f(1.0F, 0.9F, 0.3F),
            2.5F
    );
    private static final DustParticleOptions DOME_AURA = new DustParticleOptions(
            new Vector3f(0.3F, 0.7F, 1.0F),
            4.0F
    );

    public ClientDefenseRitualVisualController(ClientLevel level, BlockPos focusPos, int shapeSize) {
        this.level = level;
        this.focusPos = focusPos.m_7949_();

        // outer is the horizontal reach of the anchors from center: shapeSize 4 gives 6, and any
        // shapeSize below 1 is raised to 1, giving 3.
        int outer = Math.max(1, shapeSize) + 2;
        // center is derived from the focus block with 0.55 on y. The other anchors take outer on x
        // and/or z, and skyConvergence takes 15 on y.
        this.center = Vec3.m_82512_(focusPos).m_82520_(0.0D, 0.55D, 0.0D);
        this.northBrazier = center.m_82520_(0.0D, 0.0D, -outer);
        this.southBrazier = center.m_82520_(0.0D, 0.0D, outer);
        this.diagNW = center.m_82520_(-outer, 0.0D, -outer);
        this.diagNE = center.m_82520_(outer, 0.0D, -outer);
        this.diagSW = center.m_82520_(-outer, 0.0D, outer);
        this.diagSE = center.m_82520_(outer, 0.0D, outer);
        this.skyConvergence = center.m_82520_(0.0D, 15.0D, 0.0D);
    }

    public BlockPos getFocusPos() {
        return focusPos;
    }

    public void tick() {
        if (finished) {
            return;
        }

        timer++;

        // On the very first call, phase 0 switches to 1 and resets timer to 0. The phase 1 branch
        // follows without an else, so that same call also draws the first frame at progress 0.
        if (phase == 0) {
            phase = 1;
            timer = 0;
            playLocalSound(SoundEvents.f_11736_, 0.75F, 1.45F);
        }

        if (phase == 1) {
            // progress is timer / 60, so timer 30 gives 0.5. Center sparks come at timer 0, 10,
            // ..., 60, seven in all.
            if (timer <= PHASE_BRAZIERS_TO_CENTER_TICKS) {
                float progress = timer / (float) PHASE_BRAZIERS_TO_CENTER_TICKS;

                spawnMovingRay(northBrazier, center, progress, 6, FIRE_AURA, FIRE_CORE);
                spawnMovingRay(southBrazier, center, progress, 6, FIRE_AURA, FIRE_CORE);

                if (timer % 10 == 0) {
                    spawnLayeredSpark(center, FIRE_AURA, FIRE_CORE);
                }
            } else {
                // A transition tick draws no phase animation. The next phase starts drawing only
                // on the following call, after timer has become 1.
                phase = 2;
                timer = 0;
                playLocalSound(SoundEvents.f_144243_, 0.8F, 1.2F);
            }
        } else if (phase == 2) {
            if (timer <= PHASE_CENTER_TO_CORNERS_TICKS) {
                float progress = timer / (float) PHASE_CENTER_TO_CORNERS_TICKS;

                spawnMovingRay(center, diagNW, progress, 5, PURPLE_AURA, PURPLE_CORE);
                spawnMovingRay(center, diagNE, progress, 5, PURPLE_AURA, PURPLE_CORE);
                spawnMovingRay(center, diagSW, progress, 5, PURPLE_AURA, PURPLE_CORE);
                spawnMovingRay(center, diagSE, progress, 5, PURPLE_AURA, PURPLE_CORE);

                // Because timer starts at 1 here, the ring appears at timer 12, 24, 36, 48 and 60.
                if (timer % 12 == 0) {
                    spawnPurpleRingAtCenter();
                }
            } else {
                // The corner bursts are drawn once, on the transition tick, after the rays have
                // finished their run.
                spawnCornerHit(diagNW);
                spawnCornerHit(diagNE);
                spawnCornerHit(diagSW);
                spawnCornerHit(diagSE);

                phase = 3;
                timer = 0;
                playLocalSound(SoundEvents.f_11739_, 0.85F, 1.6F);
            }
        } else if (phase == 3) {
            if (timer <= PHASE_CORNERS_TO_SKY_TICKS) {
                float progress = timer / (float) PHASE_CORNERS_TO_SKY_TICKS;

                spawnMovingRay(diagNW, skyConvergence, progress, 7, CYAN_AURA, CYAN_CORE);
                spawnMovingRay(diagNE, skyConvergence, progress, 7, CYAN_AURA, CYAN_CORE);
                spawnMovingRay(diagSW, skyConvergence, progress, 7, CYAN_AURA, CYAN_CORE);
                spawnMovingRay(diagSE, skyConvergence, progress, 7, CYAN_AURA, CYAN_CORE);

                if (timer % 8 == 0) {
                    spawnLayeredSpark(skyConvergence, CYAN_AURA, CYAN_CORE);
                }
            } else {
                phase = 4;
                timer = 0;
                playLocalSound(SoundEvents.f_12376_, 0.9F, 1.4F);
            }
        } else if (phase == 4) {
            if (timer <= PHASE_SKY_SPHERE_TICKS) {
                // The sphere is redrawn every tick for 60 ticks; spawnEnergySphere explains its
                // point count.
                spawnEnergySphere(skyConvergence, 2.5F);

                if (timer % 12 == 0) {
                    spawnVerticalSparkColumn(skyConvergence);
                }
            } else {
                phase = 5;
                timer = 0;
                playLocalSound(SoundEvents.f_11738_, 0.9F, 1.7F);
                addParticle(ParticleTypes.f_123747_, skyConvergence.f_82479_, skyConvergence.f_82480_, skyConvergence.f_82481_, 0.0D, 0.0D, 0.0D);
            }
        } else if (phase == 5) {
            if (timer <= PHASE_EXPANDING_WAVE_TICKS) {
                // expansion grows by 0.4 per tick, from 0.4 at timer 1 to 40 at timer 100.
                float expansion = timer * 0.4F;
                spawnExpandingWave(skyConvergence.f_82480_, expansion);

                if (timer % 10 == 0) {
                    spawnLayeredSpark(skyConvergence, CYAN_AURA, CYAN_CORE);
                }
            } else {
                phase = 6;
                timer = 0;
                spawnDomeActivationBurst();
            }
        } else if (phase == 6) {
            if (timer <= PHASE_DOME_BIRTH_TICKS) {
                spawnDomeExpansionEffect();
                // With timer running from 1 to 80, this sound plays at timer 15, 30, 45, 60 and
                // 75.
                if (timer % 15 == 0) {
                    playLocalSound(SoundEvents.f_144243_, 1.2F, 1.0F);
                }
            } else {
                // Once this is set, every later call returns at the top, so the object stays
                // inert.
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * One-off burst when the dome phase begins. It places 120 points evenly spaced in angle around
     * center, each at a random radius between 3 and 5 and up to 0.5 above center. It then stacks
     * 60 points 0.5 apart straight up from center, reaching 29.5 above it, scattered within a
     * 1.5-wide random square and given upward speeds of 0.08 and 0.12. It ends with two sounds.
     */
    private void spawnDomeActivationBurst() {
        double x = center.f_82479_;
        double y = center.f_82480_;
        double z = center.f_82481_;

        for (int i = 0; i < 120; i++) {
            double angle = (i * Math.PI * 2.0D) / 120.0D;
            double radius = 3.0D + level.f_46441_.m_188500_() * 2.0D;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            double py = y + level.f_46441_.m_188500_() * 0.5D;

            addParticle(DOME_GOLD, px, py, pz, 0.0D, 0.0D, 0.0D);
            addParticle(WHITE_CORE, px, py + 0.05D, pz, 0.0D, 0.0D, 0.0D);
        }

        for (int i = 0; i < 60; i++) {
            double px = x + (level.f_46441_.m_188500_() - 0.5D) * 1.5D;
            double pz = z + (level.f_46441_.m_188500_() - 0.5D) * 1.5D;
            double py = y + i * 0.5D;
            addParticle(DOME_GOLD, px, py, pz, 0.0D, 0.08D, 0.0D);
            addParticle(WHITE_CORE, px, py, pz, 0.0D, 0.12D, 0.0D);
        }

        playLocalSound(SoundEvents.f_11736_, 2.0F, 0.8F);
        playLocalSound(SoundEvents.f_11739_, 1.5F, 1.2F);
    }

    /**
     * Reads the shared timer, so it only fits phase 6. radius is timer / 80 * 20, so timer 40
     * gives 10 and timer 80 gives 20.
     */
    private void spawnDomeExpansionEffect() {
        double x = center.f_82479_;
        double y = center.f_82480_;
        double z = center.f_82481_;

        float progress = timer / (float) PHASE_DOME_BIRTH_TICKS;
        float radius = progress * 20.0F;

        // Draws 40 random points on a flattened upper half-sphere. phi stays below pi/2, which
        // keeps cos(phi) positive, and the 0.3 factor squashes the height, so at radius 20 the top
        // is 6 above center.
        for (int i = 0; i < 40; i++) {
            double theta = level.f_46441_.m_188500_() * Math.PI * 2.0D;
            double phi = level.f_46441_.m_188500_() * Math.PI * 0.5D;
            double px = x + radius * Math.sin(phi) * Math.cos(theta);
            double py = y + radius * Math.cos(phi) * 0.3D;
            double pz = z + radius * Math.sin(phi) * Math.sin(theta);

            addParticle(DOME_AURA, px, py, pz, 0.0D, 0.0D, 0.0D);
            addParticle(CYAN_CORE, px, py, pz, 0.0D, 0.0D, 0.0D);
            if (i % 3 == 0) {
                addParticle(WHITE_CORE, px, py, pz, 0.0D, 0.0D, 0.0D);
            }
        }

        // Adds a ring of 32 evenly spaced points at the same radius, level with center.
        for (int i = 0; i < 32; i++) {
            double angle = (i * Math.PI * 2.0D) / 32.0D;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            addParticle(DOME_GOLD, px, y, pz, 0.0D, 0.0D, 0.0D);
            addParticle(WHITE_CORE, px, y + 0.1D, pz, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Draws a head at progress and a trail of trailLength points behind it, each 0.05 further back
     * in progress. With progress 0.2 and trailLength 6, the trail sits at 0.15, 0.10 and 0.05, and
     * the last three clamp to 0, so early in a phase the tail bunches at start. Every second trail
     * point also gets a white core.
     */
    private void spawnMovingRay(Vec3 start, Vec3 end, float progress, int trailLength, DustParticleOptions aura, DustParticleOptions core) {
        Vec3 currentPos = start.m_165921_(end, progress);
        spawnLayeredSpark(currentPos, aura, core);

        for (int i = 1; i <= trailLength; i++) {
            float trailProgress = Math.max(0.0F, progress - (i * 0.05F));
            Vec3 trailPos = start.m_165921_(end, trailProgress);

            addParticle(aura, trailPos.f_82479_, trailPos.f_82480_, trailPos.f_82481_, 0.0D, 0.0D, 0.0D);
            if (i % 2 == 0) {
                addParticle(WHITE_CORE, trailPos.f_82479_, trailPos.f_82480_, trailPos.f_82481_, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Basic building block of most effects: an aura, a core, and a white core 0.03 higher on the
     * same spot. An extra particle with a small velocity is added only when the level's random
     * draw is below 0.25.
     */
    private void spawnLayeredSpark(Vec3 pos, DustParticleOptions aura, DustParticleOptions core) {
        addParticle(aura, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(core, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(WHITE_CORE, pos.f_82479_, pos.f_82480_ + 0.03D, pos.f_82481_, 0.0D, 0.0D, 0.0D);
        if (level.f_46441_.m_188501_() < 0.25F) {
            addParticle(ParticleTypes.f_123810_, pos.f_82479_, pos.f_82480_, pos.f_82481_, 0.03D, 0.03D, 0.03D);
        }
    }

    /**
     * Places 16 points evenly spaced on a circle of radius 0.8 around center, 0.1 above it.
     */
    private void spawnPurpleRingAtCenter() {
        double radius = 0.8D;
        for (int i = 0; i < 16; i++) {
            double angle = Math.PI * 2.0D * i / 16.0D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            addParticle(PURPLE_AURA, x, center.f_82480_ + 0.1D, z, 0.0D, 0.0D, 0.0D);
            addParticle(WHITE_CORE, x, center.f_82480_ + 0.1D, z, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Scatters 24 random points within a 0.5-wide square around pos and up to 0.35 above it.
     */
    private void spawnCornerHit(Vec3 pos) {
        for (int i = 0; i < 24; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5D) * 0.5D;
            double oy = level.f_46441_.m_188500_() * 0.35D;
            double oz = (level.f_46441_.m_188500_() - 0.5D) * 0.5D;
            addParticle(PURPLE_AURA, pos.f_82479_ + ox, pos.f_82480_ + oy, pos.f_82481_ + oz, 0.0D, 0.0D, 0.0D);
            addParticle(WHITE_CORE, pos.f_82479_ + ox, pos.f_82480_ + oy, pos.f_82481_ + oz, 0.0D, 0.0D, 0.0D);
        }
    }

    /**
     * Walks integer offsets in a 5x5x5 cube and keeps those within radius; the parameter center
     * hides the field of the same name. With radius 2.5 the limit is 6.25, so offsets with two or
     * more coordinates at ±2 are dropped, leaving 81 sparks per call, each jittered by up to 0.1
     * per axis. Because range is fixed at 2, any radius of about 3.47 or more fills the whole cube
     * of 125.
     */
    private void spawnEnergySphere(Vec3 center, float radius) {
        int range = 2;

        for (int x = -range; x <= range; x++) {
            for (int y = -range; y <= range; y++) {
                for (int z = -range; z <= range; z++) {
                    if (x * x + y * y + z * z <= radius * radius) {
                        double jitterX = (level.f_46441_.m_188500_() - 0.5D) * 0.2D;
                        double jitterY = (level.f_46441_.m_188500_() - 0.5D) * 0.2D;
                        double jitterZ = (level.f_46441_.m_188500_() - 0.5D) * 0.2D;
                        spawnLayeredSpark(
                                new Vec3(center.f_82479_ + x + jitterX, center.f_82480_ + y + jitterY, center.f_82481_ + z + jitterZ),
                                CYAN_AURA,
                                CYAN_CORE
                        );
                    }
                }
            }
        }
    }

    /**
     * Draws up to three square outlines in a horizontal plane at yLevel, centered on
     * skyConvergence's x and z, with half-widths size-1, size and size+1; any negative half-width
     * is skipped. Each edge sits at the exact half-width, while points along it step by whole
     * blocks up to the truncated value, so size 2.4 puts edges at ±2.4 with points from -2 to 2.
     * The count grows linearly: at size 40 the outer square has sides 83 points long.
     */
    private void spawnExpandingWave(double yLevel, float size) {
        for (int i = -1; i <= 1; i++) {
            float currentSize = size + i;
            if (currentSize < 0.0F) {
                continue;
            }

            int intSize = (int) currentSize;
            for (int x = -intSize; x <= intSize; x++) {
                spawnLayeredSpark(new Vec3(skyConvergence.f_82479_ + x, yLevel, skyConvergence.f_82481_ - currentSize), CYAN_AURA, CYAN_CORE);
                spawnLayeredSpark(new Vec3(skyConvergence.f_82479_ + x, yLevel, skyConvergence.f_82481_ + currentSize), CYAN_AURA, CYAN_CORE);
            }
            for (int z = -intSize; z <= intSize; z++) {
                spawnLayeredSpark(new Vec3(skyConvergence.f_82479_ - currentSize, yLevel, skyConvergence.f_82481_ + z), CYAN_AURA, CYAN_CORE);
                spawnLayeredSpark(new Vec3(skyConvergence.f_82479_ + currentSize, yLevel, skyConvergence.f_82481_ + z), CYAN_AURA, CYAN_CORE);
            }
        }
    }

    /**
     * Builds eight levels from 2.5 below pos, 0.7 apart, with the top at 2.4 above pos. Each level
     * gets two randomly offset particles drifting up at 0.02.
     */
    private void spawnVerticalSparkColumn(Vec3 pos) {
        for (int i = 0; i < 8; i++) {
            double y = pos.f_82480_ - 2.5D + (i * 0.7D);

            for (int j = 0; j < 2; j++) {
                double ox = (level.f_46441_.m_188500_() - 0.5D) * 0.36D;
                double oz = (level.f_46441_.m_188500_() - 0.5D) * 0.36D;
                addParticle(ParticleTypes.f_123810_, pos.f_82479_ + ox, y, pos.f_82481_ + oz, 0.0D, 0.02D, 0.0D);
            }
        }
    }

    /**
     * Every sound plays at center in the BLOCKS category, whatever phase is running.
     */
    private void playLocalSound(SoundEvent sound, float volume, float pitch) {
        level.m_7785_(center.f_82479_, center.f_82480_, center.f_82481_, sound, SoundSource.BLOCKS, volume, pitch, false);
    }

    private void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        level.m_7106_(particle, x, y, z, dx, dy, dz);
    }

}
