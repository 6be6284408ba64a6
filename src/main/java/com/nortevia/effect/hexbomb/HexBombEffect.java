/*
 * Runs client-side hex bomb effects, each keyed by a UUID and kept in one shared static list.
 * spawnHexBomb replaces any existing bomb with the same id, and stopHexBomb ends and removes
 * matching bombs early. The END phase of every client tick advances each bomb and removes it once
 * it is dead. A bomb's 130-step life has a 30-step charge, a five-step burst, a pillar phase, and
 * a lingering pool with a looping sound, while getters report shockwave and pool sizes and fades.
 * Stopping always goes through finish, which also ends the sound, whether triggered by id, by age
 * or by a level change.
 */
package com.nortevia.effect.hexbomb;

import com.nortevia.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HexBombEffect {
    /**
     * Touched by spawnHexBomb, stopHexBomb, the tick handler and getActiveBombs; spawnHexBomb
     * keeps at most one entry per effect id.
     */
    private static final List<HexBombInstance> ACTIVE_BOMBS = new ArrayList<>();
    /**
     * Ages 1–30 are the charge, 31–35 the burst, 36–90 the pillar, and 31–130 the pool and sound.
     */
    public static final int CHARGE_DURATION = 30;
    private static final int MAX_AGE = 130; 
    private static final double SHOCKWAVE_MAX_RADIUS = 8.0;
    private static final double PILLAR_HEIGHT = 12.0;
    private static final double POOL_RADIUS = 6.0;

    private static final DustParticleOptions CURSE_DUST = new DustParticleOptions(
            new Vector3f(0.5f, 0.1f, 0.8f), 2.5f);

    public static void spawnHexBomb(UUID effectId, Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no client level or no id the request is ignored.
        if (level == null || effectId == null) return;
        // Clearing first means a repeated spawn with the same id restarts the bomb instead of
        // stacking a second one.
        stopHexBomb(effectId);
        ACTIVE_BOMBS.add(new HexBombInstance(effectId, level, pos));
    }

    public static void stopHexBomb(UUID effectId) {
        if (effectId == null) return;

        Iterator<HexBombInstance> iterator = ACTIVE_BOMBS.iterator();
        while (iterator.hasNext()) {
            HexBombInstance bomb = iterator.next();
            if (effectId.equals(bomb.effectId)) {
                // finish stops the sound before the entry is dropped, and removal goes through the
                // iterator so the loop does not hit a concurrent modification.
                bomb.finish();
                iterator.remove();
            }
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Handling only END advances each bomb once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<HexBombInstance> it = ACTIVE_BOMBS.iterator();
        while (it.hasNext()) {
            HexBombInstance bomb = it.next();
            bomb.tick();
            // Dead means stopped or aged to 130, so the last full step is age 130. finish does
            // nothing more for a bomb already stopped.
            if (bomb.isDead()) {
                bomb.finish();
                it.remove();
            }
        }
    }

    public static List<HexBombInstance> getActiveBombs() {
        // The live list, not a copy.
        return ACTIVE_BOMBS;
    }

    public static class HexBombInstance {
        private final UUID effectId;
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        /**
         * Created on the first step after the charge and cleared by finish.
         */
        private HexFieldLoopSound fieldSound;
        /**
         * Set once by finish and never reset; both tick and isDead check it.
         */
        private boolean stopped;

        public HexBombInstance(UUID effectId, ClientLevel level, Vec3 pos) {
            this.effectId = effectId;
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // If the client's current level is no longer the one captured at spawn, the bomb ends
            // without advancing its age. isDead then reports it, so the tick loop removes it.
            if (stopped || Minecraft.m_91087_().f_91073_ != level) {
                finish();
                return;
            }
            // Incremented first, so the first step sees age 1.
            age++;

            if (age <= CHARGE_DURATION) {
                spawnChargingEffect();
            } else if (age <= CHARGE_DURATION + 5) {
                spawnDetonationBurst();
            }

            if (age > CHARGE_DURATION && age <= MAX_AGE) {
                // The null check makes the sound start only once, at age 31, handed over through
                // m_91106_().m_120367_.
                if (fieldSound == null) {
                    fieldSound = new HexFieldLoopSound(level, pos);
                    Minecraft.m_91087_().m_91106_().m_120367_(fieldSound);
                }
                spawnLingeringPool();
            }

            if (age > CHARGE_DURATION + 5 && age <= CHARGE_DURATION + 60) {
                spawnDarkPillar();
            }

        }

        private void spawnChargingEffect() {
            // progress climbs by 1/30 per step to 1.0 at age 30. At age 15 (0.5) this emits 22
            // inward particles starting 2.75 blocks out with speed factor 0.175. At age 30 it
            // emits 35 particles from 2.0 blocks with factor 0.25.
            float progress = (float) age / CHARGE_DURATION;
            int particleCount = 10 + (int)(progress * 25);

            for (int i = 0; i < particleCount; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double distance = 3.5 - progress * 1.5;
                double startX = pos.f_82479_ + Math.cos(angle) * distance;
                double startZ = pos.f_82481_ + Math.sin(angle) * distance;
                double startY = pos.f_82480_ + 0.8 + (random.nextDouble() - 0.5) * 2.5;

                double speed = 0.1 + progress * 0.15;
                // Velocity is the offset back to the point 0.8 above pos, scaled by the speed
                // factor, so particles converge on the core; the vertical pull is damped to 60%.
                double vx = (pos.f_82479_ - startX) * speed;
                double vz = (pos.f_82481_ - startZ) * speed;
                double vy = (pos.f_82480_ + 0.8 - startY) * speed * 0.6;

                level.m_7106_(CURSE_DUST, startX, startY, startZ, vx, vy, vz);

                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(ParticleTypes.f_123771_, startX, startY, startZ, vx * 0.8, vy * 0.8, vz * 0.8);
                }
            }

            // The core thickens and tightens: at progress 0.5 it has 15 points within a 0.5-block
            // cube, and at 1.0 it has 25 points within 0.2 blocks.
            int coreDensity = 5 + (int)(progress * 20);
            float coreSize = 0.8f - progress * 0.6f;

            for (int i = 0; i < coreDensity; i++) {
                double offsetX = (random.nextDouble() - 0.5) * coreSize;
                double offsetY = (random.nextDouble() - 0.5) * coreSize;
                double offsetZ = (random.nextDouble() - 0.5) * coreSize;

                level.m_7106_(ParticleTypes.f_175827_,
                        pos.f_82479_ + offsetX, pos.f_82480_ + 0.8 + offsetY, pos.f_82481_ + offsetZ, 0, 0.01, 0);

                level.m_7106_(CURSE_DUST,
                        pos.f_82479_ + offsetX, pos.f_82480_ + 0.8 + offsetY, pos.f_82481_ + offsetZ, 0, 0, 0);
            }

            // A ring of 30 evenly spaced points widens from 1.1 blocks at age 1 to 4.0 at age 30.
            double groundRadius = 1.0 + progress * 3.0;
            int groundParticles = 30;
            for (int i = 0; i < groundParticles; i++) {
                double angle = (double) i / groundParticles * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * groundRadius;
                double z = pos.f_82481_ + Math.sin(angle) * groundRadius;

                level.m_7106_(ParticleTypes.f_123799_, x, pos.f_82480_ + 0.1, z, 0, 0.05, 0);

                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123746_, x, pos.f_82480_ + 0.2, z, 0, 0.1, 0);
                }
            }

            // Only ages 18, 24 and 30 pass both tests.
            if (age % 6 == 0 && progress > 0.5f) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 0.8, pos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnDetonationBurst() {
            level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1.0, pos.f_82481_, 0, 0, 0);

            // 80 particles fly out from one point at horizontal speed 0.2–0.8. The vertical factor
            // (r − 0.3) × 1.5 × 0.2 ranges from −0.09 to 0.21, biased upward.
            for (int i = 0; i < 80; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double speed = 0.2 + random.nextDouble() * 0.6;
                double yOffset = (random.nextDouble() - 0.3) * 1.5;

                level.m_7106_(CURSE_DUST,
                        pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                        Math.cos(angle) * speed, yOffset * 0.2, Math.sin(angle) * speed);

                if (random.nextBoolean()) {
                    level.m_7106_(ParticleTypes.f_123746_,
                            pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_,
                            Math.cos(angle) * speed * 0.5, 0.1, Math.sin(angle) * speed * 0.5);
                }
            }
        }

        private void spawnLingeringPool() {
            int density = 15;
            for (int i = 0; i < density; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads the 15 points evenly over the 6-block
                // disc.
                double r = Math.sqrt(random.nextDouble()) * POOL_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(CURSE_DUST, x, pos.f_82480_ + 0.1, z, 0, 0.02, 0);

                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123799_, x, pos.f_82480_ + 0.2, z, 0, 0.05, 0);
                }
            }
        }

        private void spawnDarkPillar() {
            int segments = 10;
            for (int i = 0; i < segments; i++) {
                // Ten layers rise from the base to 10.8 blocks (i = 9 gives 9/10 × 12), widening
                // from 1.5 to 3.3 blocks.
                double y = pos.f_82480_ + (double)i / segments * PILLAR_HEIGHT;
                double radius = 1.5 + i * 0.2; 

                for (int j = 0; j < 8; j++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // The radius is taken linearly rather than by square root, so points crowd
                    // toward the pillar's axis.
                    double r = random.nextDouble() * radius;
                    double x = pos.f_82479_ + Math.cos(angle) * r;
                    double z = pos.f_82481_ + Math.sin(angle) * r;

                    level.m_7106_(ParticleTypes.f_123755_, x, y, z, 0, 0.15, 0);
                    level.m_7106_(ParticleTypes.f_123783_, x, y, z, 0, 0.1, 0);

                    if (random.nextFloat() < 0.4f) {
                        level.m_7106_(CURSE_DUST, x, y, z, 0, 0.1, 0);
                    }
                }
            }
        }

        private void finish() {
            // Only the first call acts, so stopHexBomb, tick and the tick loop may each call this
            // without stopping the sound twice.
            if (stopped) {
                return;
            }
            stopped = true;
            if (fieldSound != null) {
                fieldSound.finish();
                fieldSound = null;
            }
        }

        public boolean isDead() { return stopped || age >= MAX_AGE; }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        public double getShockwaveRadius() {
            // Measured from detonation: age 40 gives 10/20 × 8 = 4 blocks, reaching the full 8 at
            // age 50.
            int explosionAge = age - CHARGE_DURATION;
            if (explosionAge <= 0) return 0;
            if (explosionAge > 20) return SHOCKWAVE_MAX_RADIUS;
            return (explosionAge / 20.0) * SHOCKWAVE_MAX_RADIUS;
        }

        public float getShockwaveAlpha() {
            int explosionAge = age - CHARGE_DURATION;
            if (explosionAge <= 0) return 0;
            // Full opacity through explosionAge 20, then a fade over 20 more: explosionAge 30 (age
            // 60) gives 0.5, and age 70 onward gives 0.
            if (explosionAge > 20) return Math.max(0, 1.0f - (explosionAge - 20) / 20.0f);
            return 1.0f;
        }

        public double getPoolRadius() { return POOL_RADIUS; }

        public float getPoolAlpha() {
            int poolAge = age - CHARGE_DURATION;
            if (poolAge <= 0) return 0;
            // Fades linearly over the 100 post-charge steps: age 80 gives 1 − 50/100 = 0.5, and
            // age 130 gives 0.
            return Math.max(0, 1.0f - poolAge / (float)(MAX_AGE - CHARGE_DURATION));
        }
    }

    private static final class HexFieldLoopSound extends AbstractTickableSoundInstance {
        private final ClientLevel level;

        private HexFieldLoopSound(ClientLevel level, Vec3 position) {
            // Uses linear attenuation and copies in the bomb position's three components once;
            // nothing here updates them later, so the source stays put.
            super(ModSounds.WITCH_GNOME_HEX_LOOP.get(), SoundSource.HOSTILE, RandomSource.m_216327_());
            this.level = level;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 1.0F;
            this.f_119574_ = 1.0F;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119582_ = false;
            this.f_119575_ = position.f_82479_;
            this.f_119576_ = position.f_82480_;
            this.f_119577_ = position.f_82481_;
        }

        /**
         * The same stop call the per-tick check uses, invoked from HexBombInstance.finish.
         */
        private void finish() {
            this.m_119609_();
        }

        @Override
        public void m_7788_() {
            // Ends the sound on its own when the client level changes, even if no bomb tick runs
            // to call finish.
            if (Minecraft.m_91087_().f_91073_ != level) {
                this.m_119609_();
            }
        }
    }
}
