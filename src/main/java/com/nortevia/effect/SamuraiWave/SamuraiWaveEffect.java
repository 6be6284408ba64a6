/*
 * Drives a client-side, timed particle effect. spawnWave records a WaveInstance in a shared static
 * list, the end phase of every client tick advances each instance one step and drops it once it is
 * dead, and the renderer reads the same list through getActiveWaves. Each instance lives 60 ticks
 * in three phases chosen from its age: ages 1–15 move a particle disc from the start point to the
 * target, 16–30 light eight fixed rune points every other tick, and 31–60 raise flames from those
 * points. The progress and alpha methods expose that age to the renderer so its shapes stay in
 * step with the particles.
 */
package com.nortevia.effect.SamuraiWave;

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
 * Classe centralizada para gerenciar o efeito visual
 * do Samurai Wave (ataque listrado de ouro e carmesim).
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiWaveEffect {

    /**
     * Shared by spawnWave, the tick handler and the renderer; getActiveWaves hands out this very
     * list, so a removal here also ends that wave's drawing.
     */
    private static final List<WaveInstance> ACTIVE_WAVES = new ArrayList<>();

    // Timings em ticks (20 ticks = 1s)
    public static final int WAVE_DURATION = 15;   // Onda viaja (0.75s)
    public static final int RUNE_DURATION = 15;   // Runas aparecem no chão (0.75s)
    /**
     * The three durations add up to 60 ticks; tick, isDead, the fraction methods and the
     * renderer's phase tests all use these sums, so changing one shifts every later phase.
     */
    public static final int PILLAR_DURATION = 30; // Pilares se desfazem (1.5s)

    // Partículas base
    private static final DustParticleOptions CRIMSON_FIRE =
        new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.15f), 2.0f);
    /**
     * Same two colours as the renderer's crimson and gold vertices; the second argument is the
     * dust size, so gold specks come out smaller than the crimson ones.
     */
    private static final DustParticleOptions GOLD_TRIM =
        new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.2f);

    /**
     * Inicia o efeito visual em uma direção específica.
     * @param bossPos Posição do boss (início da onda)
     * @param targetPos Posição de destino da onda
     */
    public static void spawnWave(Vec3 bossPos, Vec3 targetPos) {
        // With no client level loaded the request is dropped, since a WaveInstance needs a level
        // to spawn its particles into.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_WAVES.add(new WaveInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire in a start and an end phase; handling only the end keeps each wave at
        // exactly one age step per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator so the list can shrink while it is walked; each wave
        // is ticked before the death check, so at age 60 it is removed in the same pass.
        Iterator<WaveInstance> it = ACTIVE_WAVES.iterator();
        while (it.hasNext()) {
            WaveInstance wave = it.next();
            wave.tick();
            if (wave.isDead()) {
                it.remove();
            }
        }
    }

    public static List<WaveInstance> getActiveWaves() {
        return ACTIVE_WAVES;
    }

    /**
     * Representa uma instância de onda em progressão.
     * O ciclo total é: Viajar -> Runas -> Pilares.
     */
    public static class WaveInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private final Vec3 direction;
        private final double totalDistance;
        private int age = 0;
        private final Random random = new Random();

        // Lista de posições das runas no chão para renderização
        private final List<Vec3> runePositions = new ArrayList<>();

        public WaveInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            this.direction = targetPos.m_82546_(bossPos).m_82541_();
            this.totalDistance = bossPos.m_82554_(targetPos);

            // Pré-calcula 8 posições de runas igualmente espaçadas entre o boss e o alvo
            for (int i = 1; i <= 8; i++) {
                // t runs from 1/9 to 8/9, so the eight runes sit strictly between the endpoints:
                // with a distance of 9 blocks they land 1, 2, … 8 blocks out.
                double t = (double) i / 9.0; 
                runePositions.add(bossPos.m_82549_(direction.m_82490_(totalDistance * t)));
            }
        }

        /**
         * Age is raised before the phase test, so the first tick already runs at age 1; past age
         * 60 no branch is taken.
         */
        public void tick() {
            age++;

            if (age <= WAVE_DURATION) {
                spawnWave();
            } else if (age <= WAVE_DURATION + RUNE_DURATION) {
                spawnRunes();
            } else if (age <= WAVE_DURATION + RUNE_DURATION + PILLAR_DURATION) {
                spawnPillars();
            }
        }

        private void spawnWave() {
            // At age 15 progress reaches 1 and the disc sits on the target; age 5 puts it a third
            // of the way.
            float progress = (float) age / WAVE_DURATION;
            Vec3 currentPos = bossPos.m_82549_(direction.m_82490_(progress * totalDistance));

            // Partículas espalhadas em volta da posição atual da onda
            for (int i = 0; i < 20; i++) {
                // Twenty random points per tick inside a disc of radius up to 2.5; drawing the
                // radius uniformly bunches the points toward the centre.
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * 2.5;
                double x = currentPos.f_82479_ + Math.cos(angle) * r;
                double z = currentPos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(CRIMSON_FIRE, x, currentPos.f_82480_ + 0.5, z, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_123744_, x, currentPos.f_82480_ + 0.5, z, 0, 0.15, 0);
                
                // Only about 40% of the points also get a gold speck, keeping gold sparser than
                // crimson.
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(GOLD_TRIM, x, currentPos.f_82480_ + 0.5, z, 0, 0.05, 0);
                }
            }
        }

        private void spawnRunes() {
            // Runes emit only on even ages, so eight of the fifteen rune-phase ticks fire: 16, 18,
            // … 30.
            if (age % 2 == 0) {
                for (Vec3 rune : runePositions) {
                    // Brilho dourado constante das runas
                    level.m_7106_(GOLD_TRIM, rune.f_82479_, rune.f_82480_ + 0.1, rune.f_82481_, 0, 0.02, 0);
                    
                    if (random.nextFloat() < 0.3f) {
                        level.m_7106_(ParticleTypes.f_123809_, rune.f_82479_, rune.f_82480_ + 0.2, rune.f_82481_, 0, 0.05, 0);
                    }
                }
            }
        }

        private void spawnPillars() {
            // pillarAge counts from 1 at age 31 up to 30 at age 60.
            int pillarAge = age - WAVE_DURATION - RUNE_DURATION;

            // Efeito de eclosão de chamas
            if (pillarAge < 20) {
                // Flames burst only while pillarAge is 1–19, ten points per rune in a disc of
                // radius up to 1.5, leaving the last ticks to the renderer's fading columns.
                for (Vec3 rune : runePositions) {
                    for (int i = 0; i < 10; i++) {
                        double angle = random.nextDouble() * Math.PI * 2;
                        double r = random.nextDouble() * 1.5;
                        double x = rune.f_82479_ + Math.cos(angle) * r;
                        double z = rune.f_82481_ + Math.sin(angle) * r;
                        // Random rising speed between 0.4 and 1.0; the second particle gets 80% of
                        // it and gold 50%, so the layers separate as they climb.
                        double vy = 0.4 + random.nextDouble() * 0.6;

                        level.m_7106_(CRIMSON_FIRE, x, rune.f_82480_ + 0.5, z, 0, vy, 0);
                        level.m_7106_(ParticleTypes.f_123744_, x, rune.f_82480_ + 0.5, z, 0, vy * 0.8, 0);
                        if (random.nextFloat() < 0.5f) {
                            level.m_7106_(GOLD_TRIM, x, rune.f_82480_ + 0.5, z, 0, vy * 0.5, 0);
                        }
                    }
                }
            }

            // Explosão de partículas no topo, nos primeiros ticks dos pilares
            if (pillarAge <= 2) {
                // Only pillarAge 1 and 2 reach here, so the burst two blocks above each rune fires
                // twice.
                for (Vec3 rune : runePositions) {
                    level.m_7106_(ParticleTypes.f_123747_, rune.f_82479_, rune.f_82480_ + 2.0, rune.f_82481_, 0, 0, 0);
                }
            }
        }

        public boolean isDead() {
            // True from age 60; the tick handler checks it right after tick, so a wave never
            // reaches age 61.
            return age >= WAVE_DURATION + RUNE_DURATION + PILLAR_DURATION;
        }

        // Getters para o renderer
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public Vec3 getDirection() { return direction; }
        public int getAge() { return age; }
        public List<Vec3> getRunePositions() { return runePositions; }
        public double getTotalDistance() { return totalDistance; }

        /**
         * Fração do progresso da onda (0 -> 1).
         */
        public float getWaveProgress() {
            // Linear in age, e.g. age 6 gives 0.4; after the travel phase it stays at 1, holding
            // the wave at the target.
            if (age <= WAVE_DURATION) {
                return (float) age / WAVE_DURATION;
            }
            return 1.0f;
        }

        /**
         * Alpha das runas (aparecem e desaparecem depois).
         */
        public float getRuneAlpha() {
            if (age <= WAVE_DURATION) return 0f; // Ainda invisível
            // In the pillar phase alpha drops by 1/30 per tick: age 45 gives 1 - 15/30 = 0.5, and
            // it would reach 0 at age 60, where isDead removes the wave.
            if (age > WAVE_DURATION + RUNE_DURATION) {
                // Desaparecendo
                return 1f - (float)(age - WAVE_DURATION - RUNE_DURATION) / PILLAR_DURATION;
            }
            return 1f; // Totalmente visível
        }

        /**
         * Progresso dos pilares (começa após a fase das runas).
         */
        public float getPillarProgress() {
            // Grows by 1/30 per tick from 1/30 at age 31, e.g. age 45 gives 0.5; it would hit 1 at
            // age 60, the age at which isDead removes the wave.
            if (age <= WAVE_DURATION + RUNE_DURATION) return 0f;
            
            float duration = PILLAR_DURATION;
            float progress = (float)(age - WAVE_DURATION - RUNE_DURATION);
            
            return progress / duration;
        }
    }
}
