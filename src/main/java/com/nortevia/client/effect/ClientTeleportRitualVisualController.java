/*
 * Drives a client-side particle and sound display around a focus block, counted in calls to tick
 * and split into three back-to-back phases totalling TOTAL_VISUAL_TICKS (200). A caller builds the
 * controller with a level, focus position and shape size, which fix a center point and four
 * anchors on the x and z axes, then calls tick once per game tick until isFinished reports true.
 * Phase one sends four rays from the east and west anchors toward the north and south anchors;
 * phase two draws a ring of twisting columns whose spin, count and height grow; phase three flings
 * shrinking fragment clusters outward and upward. The timer and spin angle are the state carried
 * between calls, and particles and sounds go out through small helpers.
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

public class ClientTeleportRitualVisualController {

    /**
     * Phase lengths in tick calls; tick compares the timer against their running sums, so phase
     * one covers timer 1–80, phase two 81–160 and phase three 161–200.
     */
    private static final int PHASE_RAYS_TO_BRAZIERS_TICKS = 80;
    private static final int PHASE_SPINNING_COLUMNS_TICKS = 80;
    private static final int PHASE_DISSIPATION_TICKS = 40;
    
    public static final int TOTAL_VISUAL_TICKS = PHASE_RAYS_TO_BRAZIERS_TICKS + PHASE_SPINNING_COLUMNS_TICKS + PHASE_DISSIPATION_TICKS;

    private final ClientLevel level;
    private final BlockPos focusPos;
    private final Vec3 center;
    private final Vec3 eastTray;
    private final Vec3 westTray;
    private final Vec3 northBrazier;
    private final Vec3 southBrazier;
    private final double outerRadius;

    /**
     * spinAngle is shared by phases two and three, so the ring keeps its rotation instead of
     * jumping when dissipation begins.
     */
    private int timer;
    private boolean finished;
    private double spinAngle;

    // Paleta púrpura oscura del vacío
    private static final DustParticleOptions VOID_PURPLE = new DustParticleOptions(new Vector3f(0.45F, 0.05F, 0.85F), 2.5F);
    private static final DustParticleOptions VOID_VIOLET = new DustParticleOptions(new Vector3f(0.80F, 0.30F, 1.0F), 1.5F);
    private static final DustParticleOptions VOID_CORE = new DustParticleOptions(new Vector3f(0.95F, 0.90F, 1.0F), 1.0F);

    public ClientTeleportRitualVisualController(ClientLevel level, BlockPos focusPos, int shapeSize) {
        this.level = level;
        this.focusPos = focusPos.m_7949_();

        this.center = Vec3.m_82512_(focusPos).m_82520_(0.0D, 0.8D, 0.0D);

        // A shapeSize below 1 is clamped to 1, so legPixels is at least 3; shapeSize 4 gives 6,
        // which becomes outerRadius and the distance passed as the x or z argument for all four
        // anchors.
        int legPixels = Math.max(1, shapeSize) + 2;
        this.outerRadius = (double) legPixels;

        // Bandejas este y oeste, a la distancia exterior del centro
        this.eastTray = this.center.m_82520_(legPixels, 0.0D, 0.0D); 
        
        this.westTray = this.center.m_82520_(-legPixels, 0.0D, 0.0D);
                
        // Braseros norte y sur, simétricos respecto al centro
        this.northBrazier = this.center.m_82520_(0.0D, 0.0D, -legPixels);
        this.southBrazier = this.center.m_82520_(0.0D, 0.0D, legPixels);
    }

    /**
     * Returns the position produced by calling m_7949_ on the constructor argument.
     */
    public BlockPos getFocusPos() {
        return this.focusPos;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Each call advances the timer by one and runs a single phase branch that ends with return;
     * only the 201st call falls through and sets finished, after which every call returns at once.
     */
    public void tick() {
        if (this.finished) {
            return;
        }

        this.timer++;

        // =========================================================================
        // FASE 1: RAYOS LANZADOS DESDE LAS BANDEJAS A LOS BRASEROS (80 ticks)
        // =========================================================================
        if (this.timer <= PHASE_RAYS_TO_BRAZIERS_TICKS) {
            // The opening sound plays on the first call only.
            if (this.timer == 1) {
                playLocalSound(SoundEvents.f_11736_, 1.2F, 0.55F);
            }
            
            // Hum vibrante creciendo ligeramente en pitch
            if (this.timer % 4 == 0) {
                // Pitch rises linearly with the timer: timer 4 gives 0.8 + 0.05 × 0.8 = 0.84,
                // timer 80 gives 1.6.
                float pitch = 0.8F + (this.timer / (float) PHASE_RAYS_TO_BRAZIERS_TICKS) * 0.8F;
                playLocalSound(SoundEvents.f_11739_, 0.40F, pitch);
            }

            // progress runs from 0.0125 on the first call to exactly 1.0 at timer 80; all four
            // rays share it, so they advance in step.
            float progress = (float) this.timer / PHASE_RAYS_TO_BRAZIERS_TICKS;

            spawnTravelingRay(this.westTray, this.northBrazier, progress);
            spawnTravelingRay(this.westTray, this.southBrazier, progress);
            spawnTravelingRay(this.eastTray, this.northBrazier, progress);
            spawnTravelingRay(this.eastTray, this.southBrazier, progress);
            
            // Humo ambiental en las bandejas
            if (this.timer % 5 == 0) {
                // Fires on timers 5, 10, …, 80, so 16 times per tray, three particles each.
                spawnVoidMist(this.eastTray);
                spawnVoidMist(this.westTray);
            }
            
            return;
        }

        // =========================================================================
        // FASE 2: COLUMNAS TORCIÉNDOSE Y SUBIENDO (80 ticks)
        // =========================================================================
        if (this.timer <= PHASE_RAYS_TO_BRAZIERS_TICKS + PHASE_SPINNING_COLUMNS_TICKS) {
            // phaseProgress restarts near zero: timer 81 gives 1/80 = 0.0125 and timer 160 gives
            // 1.0.
            float phaseProgress = (this.timer - PHASE_RAYS_TO_BRAZIERS_TICKS) / (float) PHASE_SPINNING_COLUMNS_TICKS;

            if (this.timer % 5 == 0) {
                playLocalSound(SoundEvents.f_11739_, 0.30F, 1.40F + (phaseProgress * 0.6F));
            }

            if (this.timer % 14 == 0) {
                playLocalSound(SoundEvents.f_12377_.get(), 0.6F, 1.5F);
            }
            
            // Timer 155 is also a multiple of 5, so the regular hum plays alongside these two
            // sounds.
            if (this.timer == PHASE_RAYS_TO_BRAZIERS_TICKS + PHASE_SPINNING_COLUMNS_TICKS - 5) {
                playLocalSound(SoundEvents.f_11913_, 2.0F, 0.40F);
                playLocalSound(SoundEvents.f_12377_.get(), 1.5F, 0.70F);
            }

            double currentRadius = this.outerRadius;
            double speedMultiplier = 1.0D + (phaseProgress * phaseProgress * 15.0D);
            // The angle advances each tick by a step multiplied by a speed that grows with the
            // square of phase progress, 1x at the start and 16x at the end, so the ring spins
            // faster and faster instead of at a steady rate.
            this.spinAngle += 0.15D * speedMultiplier;
            double angleOffset = this.spinAngle;
            
            // Columns grow from 12 to 20, half-height from 0 to 6 blocks and points per column
            // from 10 to 25; since points per column is at least 10, the divisor
            // particlesPerColumn - 1 is never zero.
            int columnCount = 12 + (int) (phaseProgress * 8.0F);
            double columnHeight = phaseProgress * 6.0D;
            int particlesPerColumn = 10 + (int) (phaseProgress * 15.0F);

            for (int index = 0; index < columnCount; index++) {
                // Columns are spaced evenly around the ring and all shifted by the shared spin
                // angle.
                double angle = angleOffset + ((Math.PI * 2.0D * index) / columnCount);

                double baseX = this.center.f_82479_ + Math.cos(angle) * currentRadius;
                double baseZ = this.center.f_82481_ + Math.sin(angle) * currentRadius;

                for (int j = 0; j < particlesPerColumn; j++) {
                    // yProgress maps j from -1 at the bottom point to +1 at the top.
                    double yProgress = ((double) j / (particlesPerColumn - 1)) * 2.0D - 1.0D;
                    double y = this.center.f_82480_ + yProgress * columnHeight;
                    
                    double twistAngle = angle + yProgress * 2.0D * phaseProgress;
                    // The twist offset peaks at mid-height at 0.12 of the radius (0.6 blocks for
                    // outerRadius 5) and falls to zero at both ends, while the twist angle turns
                    // further with height as phaseProgress grows.
                    double twistRadius = currentRadius * 0.12D * (1.0D - Math.abs(yProgress));

                    double finalX = baseX + Math.cos(twistAngle) * twistRadius;
                    double finalZ = baseZ + Math.sin(twistAngle) * twistRadius;

                    // At full progress this emits 20 columns × (25 × 2 + 13 core) = 1260 particles
                    // in one tick.
                    addParticle(VOID_PURPLE, finalX, y, finalZ, 0.0D, 0.05D, 0.0D);
                    addParticle(VOID_VIOLET, finalX, y, finalZ, 0.0D, 0.08D, 0.0D);
                    
                    if (j % 2 == 0) {
                        addParticle(VOID_CORE, finalX, y, finalZ, 0.0D, 0.10D, 0.0D);
                    }
                }
            }
            return;
        }

        // =========================================================================
        // FASE 3: DISIPACIÓN DE FRAGMENTOS VOLANDO HACIA ARRIBA (40 ticks)
        // =========================================================================
        if (this.timer <= PHASE_RAYS_TO_BRAZIERS_TICKS + PHASE_SPINNING_COLUMNS_TICKS + PHASE_DISSIPATION_TICKS) {
            if (this.timer == PHASE_RAYS_TO_BRAZIERS_TICKS + PHASE_SPINNING_COLUMNS_TICKS + 1) {
                playLocalSound(SoundEvents.f_12018_, 1.2F, 0.90F);
                playLocalSound(SoundEvents.f_11937_, 1.0F, 0.60F);
            }

            // dissipationProgress goes from 1/40 = 0.025 at timer 161 to 1.0 at timer 200.
            float dissipationProgress = (this.timer - (PHASE_RAYS_TO_BRAZIERS_TICKS + PHASE_SPINNING_COLUMNS_TICKS)) / (float) PHASE_DISSIPATION_TICKS;
            
            // The ring widens by up to 12 blocks while the per-tick spin multiplier falls from 15
            // to 7.5.
            double currentRadius = this.outerRadius + (dissipationProgress * 12.0D);
            double speedMultiplier = 15.0D * (1.0D - (dissipationProgress * 0.5D));
            this.spinAngle += 0.15D * speedMultiplier;
            double angleOffset = this.spinAngle;
            
            // Fragments fall from 15 at the start toward 0 but are held at 3 or more; points per
            // fragment fall from 9 to 5, floored at 2.
            int fragmentCount = Math.max(3, (int) (16.0F * (1.0F - dissipationProgress)));

            for (int index = 0; index < fragmentCount; index++) {
                double angle = angleOffset + ((Math.PI * 2.0D * index) / fragmentCount);
                double baseX = this.center.f_82479_ + Math.cos(angle) * currentRadius;
                double baseZ = this.center.f_82481_ + Math.sin(angle) * currentRadius;

                double vx = Math.cos(angle) * (0.1D + dissipationProgress * 0.2D);
                double vz = Math.sin(angle) * (0.1D + dissipationProgress * 0.2D);
                // Each fragment is pushed outward along its own angle and upward, both speeds
                // growing with progress.
                double vy = 0.15D + (dissipationProgress * 0.3D);

                int particlesPerFragment = Math.max(2, (int) (10.0F * (1.0F - dissipationProgress * 0.5F)));
                for (int j = 0; j < particlesPerFragment; j++) {
                    // Points stack in 0.6 steps starting 1.5 below the center, so nine points span
                    // -1.5 to +3.3.
                    double y = this.center.f_82480_ + (j * 0.6D) - 1.5D;
                    
                    double chaos = dissipationProgress * 1.5D;
                    // Jitter is centred on zero by subtracting 0.5 and scaled by chaos, which
                    // grows from 0.0375 to 1.5.
                    double cx = (level.f_46441_.m_188500_() - 0.5D) * chaos;
                    double cz = (level.f_46441_.m_188500_() - 0.5D) * chaos;

                    addParticle(VOID_PURPLE, baseX + cx, y, baseZ + cz, vx, vy, vz);
                    if (j % 2 == 0) {
                        // Core particles on even points move 1.3 times faster than the purple
                        // ones.
                        addParticle(VOID_CORE, baseX + cx, y, baseZ + cz, vx * 1.3D, vy * 1.3D, vz * 1.3D);
                    }
                }
            }

            // One extra particle marks the last visual tick, one block above the center.
            if (this.timer == TOTAL_VISUAL_TICKS) {
                addParticle(ParticleTypes.f_123777_, this.center.f_82479_, this.center.f_82480_ + 1.0D, this.center.f_82481_, 0.0D, 0.05D, 0.0D);
            }
            return;
        }

        // The timer is never reset, so a controller runs its sequence only once.
        this.finished = true;
    }

    private void playLocalSound(SoundEvent sound, float volume, float pitch) {
        // Every sound is placed at the center with the BLOCKS source and false as the last
        // argument, whatever the phase.
        level.m_7785_(this.center.f_82479_, this.center.f_82480_, this.center.f_82481_, sound, SoundSource.BLOCKS, volume, pitch, false);
    }

    /**
     * Emits a stacked head of the three palette particles, lifted 0, 0.05 and 0.10, plus four
     * purple trail points computed with progress reduced by 0.08, 0.16, 0.24 and 0.32.
     */
    private void spawnTravelingRay(Vec3 start, Vec3 end, float progress) {
        Vec3 currentPosition = start.m_165921_(end, progress);
        
        addParticle(VOID_PURPLE, currentPosition.f_82479_, currentPosition.f_82480_, currentPosition.f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(VOID_VIOLET, currentPosition.f_82479_, currentPosition.f_82480_ + 0.05D, currentPosition.f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(VOID_CORE, currentPosition.f_82479_, currentPosition.f_82480_ + 0.10D, currentPosition.f_82481_, 0.0D, 0.0D, 0.0D);
        
        // Estela de humo empujando el rayo de vacío
        float tail1 = Math.max(0.0F, progress - 0.08F);
        // Reductions are clamped at 0: with progress 0.1 the tails use 0.02, 0, 0 and 0, so the
        // last three share one value and coincide.
        float tail2 = Math.max(0.0F, progress - 0.16F);
        float tail3 = Math.max(0.0F, progress - 0.24F);
        float tail4 = Math.max(0.0F, progress - 0.32F);
        
        // Each trail point is recomputed once per coordinate from start, end and the tail value.
        addParticle(VOID_PURPLE, start.m_165921_(end, tail1).f_82479_, start.m_165921_(end, tail1).f_82480_, start.m_165921_(end, tail1).f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(VOID_PURPLE, start.m_165921_(end, tail2).f_82479_, start.m_165921_(end, tail2).f_82480_, start.m_165921_(end, tail2).f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(VOID_PURPLE, start.m_165921_(end, tail3).f_82479_, start.m_165921_(end, tail3).f_82480_, start.m_165921_(end, tail3).f_82481_, 0.0D, 0.0D, 0.0D);
        addParticle(VOID_PURPLE, start.m_165921_(end, tail4).f_82479_, start.m_165921_(end, tail4).f_82480_, start.m_165921_(end, tail4).f_82481_, 0.0D, 0.0D, 0.0D);
    }

    private void spawnVoidMist(Vec3 position) {
        // Three puffs with only a slow 0.02 upward drift, each offset on x and z by (value - 0.5)
        // × 0.8.
        for (int index = 0; index < 3; index++) {
            double offsetX = (level.f_46441_.m_188500_() - 0.5D) * 0.8D;
            double offsetZ = (level.f_46441_.m_188500_() - 0.5D) * 0.8D;
            addParticle(VOID_PURPLE, position.f_82479_ + offsetX, position.f_82480_, position.f_82481_ + offsetZ, 0.0D, 0.02D, 0.0D);
        }
    }

    private void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Every particle in this class passes through here, with position and motion handed on
        // unchanged.
        this.level.m_7106_(particle, x, y, z, dx, dy, dz);
    }
}
