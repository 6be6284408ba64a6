/*
 * Plays a fixed five-phase particle and sound show around a ritual focus, one step per tick()
 * call, until it marks itself finished. Fire rays run from two brazier points into the centre,
 * purple rays spread to four corner points, and cyan rays climb from the corners to a point 15
 * above the centre. A sphere then pulses at that point, and square outlines expand around it at
 * that height. Each phase draws while its timer is at most its length; on the next call it plays
 * the next phase's sound and any transition burst, then resets the timer. All particles go out
 * through sendParticle on the server level.
 */
package com.nortevia.effect;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class DefenseRitualVisualController {

    // Timings do ritual visual.
    public static final int PHASE_BRAZIERS_TO_CENTER_TICKS = 60;
    public static final int PHASE_CENTER_TO_CORNERS_TICKS = 60;
    public static final int PHASE_CORNERS_TO_SKY_TICKS = 80;
    public static final int PHASE_SKY_SPHERE_TICKS = 60;
    /**
     * At 0.40 blocks per tick, the middle wave outline reaches 40 blocks by the end of this phase.
     */
    public static final int PHASE_EXPANDING_WAVE_TICKS = 100;

    /**
     * Sum of the first two phase lengths, 60 + 60 = 120. This class does not read it, and its own
     * timer restarts at each phase.
     */
    public static final int DIAMOND_CONSUME_TICK =
            PHASE_BRAZIERS_TO_CENTER_TICKS
                    + PHASE_CENTER_TO_CORNERS_TICKS;

    /**
     * Sum of all five phase lengths: 60 + 60 + 80 + 60 + 100 = 360.
     */
    public static final int DOME_ACTIVATION_TICK =
            PHASE_BRAZIERS_TO_CENTER_TICKS
                    + PHASE_CENTER_TO_CORNERS_TICKS
                    + PHASE_CORNERS_TO_SKY_TICKS
                    + PHASE_SKY_SPHERE_TICKS
                    + PHASE_EXPANDING_WAVE_TICKS;

    private final ServerLevel level;

    // Centro real do ritual.
    private final Vec3 center;

    // Pontos externos baseados no tamanho real do ritual.
    private final Vec3 northBrazier;
    private final Vec3 southBrazier;

    private final Vec3 diagNW;
    private final Vec3 diagNE;
    private final Vec3 diagSW;
    private final Vec3 diagSE;

    // Ponto acima do centro onde as linhas cyan convergem.
    private final Vec3 skyConvergence;

    /**
     * Counts ticks within the current phase and is reset to 0 at each transition.
     */
    private int timer = 0;
    /**
     * 0 only before the first tick; 1 to 5 mark the phases in order.
     */
    private int phase = 0;

    private boolean finished = false;

    // Laranja → roxo → ciano.
    private static final DustParticleOptions FIRE_AURA =
            new DustParticleOptions(new Vector3f(1.00F, 0.35F, 0.03F), 3.0F);

    private static final DustParticleOptions FIRE_CORE =
            new DustParticleOptions(new Vector3f(1.00F, 0.85F, 0.22F), 1.6F);

    private static final DustParticleOptions PURPLE_AURA =
            new DustParticleOptions(new Vector3f(0.55F, 0.00F, 1.00F), 3.0F);

    private static final DustParticleOptions PURPLE_CORE =
            new DustParticleOptions(new Vector3f(0.90F, 0.65F, 1.00F), 1.6F);

    private static final DustParticleOptions CYAN_AURA =
            new DustParticleOptions(new Vector3f(0.00F, 0.85F, 1.00F), 3.0F);

    private static final DustParticleOptions CYAN_CORE =
            new DustParticleOptions(new Vector3f(0.65F, 1.00F, 1.00F), 1.8F);

    /**
     * A small white highlight laid over sparks, trails, rings and corner hits in every phase.
     */
    private static final DustParticleOptions WHITE_CORE =
            new DustParticleOptions(new Vector3f(1.00F, 1.00F, 1.00F), 1.0F);

    public DefenseRitualVisualController(ServerLevel level, BlockPos focusPos, int shapeSize) {
        this.level = level;

        // A shapeSize below 1 is treated as 1, so outer is at least 3; a shapeSize of 5 places the
        // outer points 7 blocks out.
        int outer = Math.max(1, shapeSize) + 2;

        // Lifted 0.55 above the point derived from focusPos, so the effects start above the focus
        // rather than at it.
        this.center = Vec3.m_82512_(focusPos).m_82520_(0, 0.55, 0);

        this.northBrazier = center.m_82520_(0, 0, -outer);
        this.southBrazier = center.m_82520_(0, 0, outer);

        // The corners lie outer blocks out along both x and z, about outer × 1.41 from the centre.
        this.diagNW = center.m_82520_(-outer, 0, -outer);
        this.diagNE = center.m_82520_(outer, 0, -outer);
        this.diagSW = center.m_82520_(-outer, 0, outer);
        this.diagSE = center.m_82520_(outer, 0, outer);

        this.skyConvergence = center.m_82520_(0, 15, 0);
    }

    /**
     * Worked trace: the first call moves from phase 0 to 1, and because phase 1 is a separate if,
     * it also draws with timer 0. Calls 2 to 61 draw timer 1 to 60, and call 62 sees timer 61,
     * switches to phase 2 and draws nothing. Later phases use else-if, so each transition call
     * plays only its sound and burst, and the first drawing call of a phase sees timer 1. The
     * corner hits fire on call 123, and finished is set on call 366.
     */
    public void tick() {
        // Once finished, later calls draw nothing and leave the timer alone.
        if (finished) {
            return;
        }

        timer++;

        if (phase == 0) {
            phase = 1;
            timer = 0;

            playPhaseSound(SoundEvents.f_11736_, 0.75F, 1.45F);
        }

        if (phase == 1) {
            if (timer <= PHASE_BRAZIERS_TO_CENTER_TICKS) {
                // progress runs from 0 to 1 across the phase, so the ray heads reach the centre at
                // timer 60.
                float progress = timer / (float) PHASE_BRAZIERS_TO_CENTER_TICKS;

                spawnMovingRay(northBrazier, center, progress, 6, FIRE_AURA, FIRE_CORE);
                spawnMovingRay(southBrazier, center, progress, 6, FIRE_AURA, FIRE_CORE);

                // True at timer 0 and every tenth tick, marking the centre where the fire rays
                // meet.
                if (timer % 10 == 0) {
                    spawnLayeredSpark(center, FIRE_AURA, FIRE_CORE);
                }

            } else {
                phase = 2;
                timer = 0;

                playPhaseSound(SoundEvents.f_144243_, 0.80F, 1.20F);
            }
        }

        else if (phase == 2) {
            if (timer <= PHASE_CENTER_TO_CORNERS_TICKS) {
                float progress = timer / (float) PHASE_CENTER_TO_CORNERS_TICKS;

                spawnMovingRay(center, diagNW, progress, 5, PURPLE_AURA, PURPLE_CORE);
                spawnMovingRay(center, diagNE, progress, 5, PURPLE_AURA, PURPLE_CORE);
                spawnMovingRay(center, diagSW, progress, 5, PURPLE_AURA, PURPLE_CORE);
                spawnMovingRay(center, diagSE, progress, 5, PURPLE_AURA, PURPLE_CORE);

                if (timer % 12 == 0) {
                    spawnPurpleRingAtCenter();
                }

            } else {
                // Fires only on the transition call, after the purple rays have finished their run
                // to the corners.
                spawnCornerHit(diagNW);
                spawnCornerHit(diagNE);
                spawnCornerHit(diagSW);
                spawnCornerHit(diagSE);

                phase = 3;
                timer = 0;

                playPhaseSound(SoundEvents.f_11739_, 0.85F, 1.60F);
            }
        }

        else if (phase == 3) {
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

                playPhaseSound(SoundEvents.f_12376_, 0.90F, 1.40F);
            }
        }

        else if (phase == 4) {
            if (timer <= PHASE_SKY_SPHERE_TICKS) {
                // The sphere is redrawn on every call of this phase, with fresh jitter each time.
                spawnEnergySphere(skyConvergence, 2.5F);

                if (timer % 12 == 0) {
                    spawnVerticalSparkColumn(skyConvergence);
                }

            } else {
                phase = 5;
                timer = 0;

                playPhaseSound(SoundEvents.f_11738_, 0.90F, 1.70F);

                // One particle of a fixed type marks the start of the wave phase at the
                // convergence point.
                sendParticle(
                        ParticleTypes.f_123747_,
                        skyConvergence.f_82479_,
                        skyConvergence.f_82480_,
                        skyConvergence.f_82481_,
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D
                );
            }
        }

        else if (phase == 5) {
            if (timer <= PHASE_EXPANDING_WAVE_TICKS) {
                // timer 10 gives a middle outline of 4 blocks, and timer 100 gives 40.
                float expansion = timer * 0.40F;

                spawnExpandingWave(skyConvergence.f_82480_, expansion);

                if (timer % 10 == 0) {
                    spawnLayeredSpark(skyConvergence, CYAN_AURA, CYAN_CORE);
                }

            } else {
                // The manager removes this controller on the same pass in which it sees the flag.
                finished = true;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Draws the head as a layered spark at progress along start→end. It then draws trailLength
     * trail points, each 0.05 further back in progress and clamped at 0, so early trail points
     * pile up on start. At progress 0.1 with a trail of 6, point 1 sits at 0.05 and points 2 to 6
     * all sit on start. Even-numbered trail points also get a white highlight.
     */
    private void spawnMovingRay(
            Vec3 start,
            Vec3 end,
            float progress,
            int trailLength,
            DustParticleOptions aura,
            DustParticleOptions core
    ) {
        Vec3 currentPos = start.m_165921_(end, progress);

        spawnLayeredSpark(currentPos, aura, core);

        for (int i = 1; i <= trailLength; i++) {
            float trailProgress = Math.max(0.0F, progress - (i * 0.05F));
            Vec3 trailPos = start.m_165921_(end, trailProgress);

            sendParticle(
                    aura,
                    trailPos.f_82479_,
                    trailPos.f_82480_,
                    trailPos.f_82481_,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );

            if (i % 2 == 0) {
                sendParticle(
                        WHITE_CORE,
                        trailPos.f_82479_,
                        trailPos.f_82480_,
                        trailPos.f_82481_,
                        1,
                        0.0D,
                        0.0D,
                        0.0D,
                        0.0D
                );
            }
        }
    }

    /**
     * Stacks the aura, the core and a white particle 0.03 higher at one point, all with zero
     * spread and speed. A fourth, slightly spread particle is added when the level's random float
     * is below 0.25.
     */
    private void spawnLayeredSpark(Vec3 pos, DustParticleOptions aura, DustParticleOptions core) {
        sendParticle(
                aura,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        sendParticle(
                core,
                pos.f_82479_,
                pos.f_82480_,
                pos.f_82481_,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        sendParticle(
                WHITE_CORE,
                pos.f_82479_,
                pos.f_82480_ + 0.03D,
                pos.f_82481_,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
        );

        if (level.f_46441_.m_188501_() < 0.25F) {
            sendParticle(
                    ParticleTypes.f_123810_,
                    pos.f_82479_,
                    pos.f_82480_,
                    pos.f_82481_,
                    1,
                    0.03D,
                    0.03D,
                    0.03D,
                    0.01D
            );
        }
    }

    /**
     * Places 16 points, 22.5 degrees apart, on a circle of radius 0.8 around the centre and 0.10
     * above it; each point gets a purple and a white particle.
     */
    private void spawnPurpleRingAtCenter() {
        double radius = 0.8D;

        for (int i = 0; i < 16; i++) {
            double angle = 2.0D * Math.PI * i / 16.0D;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            sendParticle(
                    PURPLE_AURA,
                    x,
                    center.f_82480_ + 0.10D,
                    z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );

            sendParticle(
                    WHITE_CORE,
                    x,
                    center.f_82480_ + 0.10D,
                    z,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    /**
     * Twelve random points around a corner. Each draw d gives a sideways offset of (d − 0.5) ×
     * 0.35 and a lift of d × 0.25, so a draw of 0.9 moves 0.14 sideways or 0.225 up.
     */
    private void spawnCornerHit(Vec3 pos) {
        for (int i = 0; i < 12; i++) {
            double ox = (level.f_46441_.m_188500_() - 0.5D) * 0.35D;
            double oy = level.f_46441_.m_188500_() * 0.25D;
            double oz = (level.f_46441_.m_188500_() - 0.5D) * 0.35D;

            sendParticle(
                    PURPLE_AURA,
                    pos.f_82479_ + ox,
                    pos.f_82480_ + oy,
                    pos.f_82481_ + oz,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );

            sendParticle(
                    WHITE_CORE,
                    pos.f_82479_ + ox,
                    pos.f_82480_ + oy,
                    pos.f_82481_ + oz,
                    1,
                    0.0D,
                    0.0D,
                    0.0D,
                    0.0D
            );
        }
    }

    /**
     * Walks a fixed 5 × 5 × 5 grid of whole-block offsets and sparks those within radius, each
     * jittered by (draw − 0.5) × 0.2 per axis. With radius 2.5 the test is x² + y² + z² ≤ 6.25,
     * which keeps 81 of the 125 offsets. The grid never extends past ±2, so a larger radius can
     * only add cube corners. The parameter center hides the field of the same name.
     */
    private void spawnEnergySphere(Vec3 center, float radius) {
        int range = 2;

        for (int x = -range; x <= range; x++) {
            for (int y = -range; y <= range; y++) {
                for (int z = -range; z <= range; z++) {
                    if ((x * x) + (y * y) + (z * z) <= radius * radius) {
                        double jitterX = (level.f_46441_.m_188500_() - 0.5D) * 0.20D;
                        double jitterY = (level.f_46441_.m_188500_() - 0.5D) * 0.20D;
                        double jitterZ = (level.f_46441_.m_188500_() - 0.5D) * 0.20D;

                        Vec3 p = new Vec3(
                                center.f_82479_ + x + jitterX,
                                center.f_82480_ + y + jitterY,
                                center.f_82481_ + z + jitterZ
                        );

                        spawnLayeredSpark(p, CYAN_AURA, CYAN_CORE);
                    }
                }
            }
        }
    }

    /**
     * Draws three concentric square outlines, at size − 1, size and size + 1, at height yLevel
     * around the convergence point, skipping any negative size. Edges sit at ±currentSize, but the
     * steps run only over whole numbers up to its integer part: at size 2.4 the edges are at ±2.4
     * while the points span −2 to 2. An outline of whole size n takes 4 × (2n + 1) sparks, so at
     * size 40 the three outlines use 972.
     */
    private void spawnExpandingWave(double yLevel, float size) {
        for (int i = -1; i <= 1; i++) {
            float currentSize = size + i;

            if (currentSize < 0) {
                continue;
            }

            int intSize = (int) currentSize;

            for (int x = -intSize; x <= intSize; x++) {
                spawnLayeredSpark(
                        new Vec3(
                                skyConvergence.f_82479_ + x,
                                yLevel,
                                skyConvergence.f_82481_ - currentSize
                        ),
                        CYAN_AURA,
                        CYAN_CORE
                );

                spawnLayeredSpark(
                        new Vec3(
                                skyConvergence.f_82479_ + x,
                                yLevel,
                                skyConvergence.f_82481_ + currentSize
                        ),
                        CYAN_AURA,
                        CYAN_CORE
                );
            }

            for (int z = -intSize; z <= intSize; z++) {
                spawnLayeredSpark(
                        new Vec3(
                                skyConvergence.f_82479_ - currentSize,
                                yLevel,
                                skyConvergence.f_82481_ + z
                        ),
                        CYAN_AURA,
                        CYAN_CORE
                );

                spawnLayeredSpark(
                        new Vec3(
                                skyConvergence.f_82479_ + currentSize,
                                yLevel,
                                skyConvergence.f_82481_ + z
                        ),
                        CYAN_AURA,
                        CYAN_CORE
                );
            }
        }
    }

    /**
     * Eight points start 2.5 below pos and rise by 0.70 each, so the top one is 2.4 above it; each
     * point sends two particles with a small spread.
     */
    private void spawnVerticalSparkColumn(Vec3 pos) {
        for (int i = 0; i < 8; i++) {
            double y = pos.f_82480_ - 2.5D + i * 0.70D;

            sendParticle(
                    ParticleTypes.f_123810_,
                    pos.f_82479_,
                    y,
                    pos.f_82481_,
                    2,
                    0.18D,
                    0.05D,
                    0.18D,
                    0.02D
            );
        }
    }

    /**
     * Every phase sound plays at the centre block, in the blocks category.
     */
    private void playPhaseSound(SoundEvent sound, float volume, float pitch) {
        level.m_5594_(
                null,
                BlockPos.m_274446_(center),
                sound,
                SoundSource.BLOCKS,
                volume,
                pitch
        );
    }

    /**
     * The single path to the level's particle send; count, offsets and speed pass through
     * unchanged.
     */
    private void sendParticle(
            ParticleOptions particle,
            double x,
            double y,
            double z,
            int count,
            double offsetX,
            double offsetY,
            double offsetZ,
            double speed
    ) {
        level.m_8767_(particle, x, y, z, count, offsetX, offsetY, offsetZ, speed);
    }
}
