package com.nortevia.effect.shrapnelbomb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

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
 * Shrapnel Bomb - When activated, spawns an explosive device that explodes after a short fuse,
 * bursting particles in all directions and leaving lingering smoke and debris.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShrapnelBombEffect {

    /**
     * This is a shared list, changed by the spawn, stop and tick methods. getActiveBombs returns
     * the same list, not a copy.
     */
    private static final List<ShrapnelBombInstance> ACTIVE_BOMBS = new ArrayList<>();
    /**
     * The fuse covers ticks 1 to 15. Detonation happens on tick 16, and the renderer's timing also
     * starts from this value.
     */
    public static final int FUSE_DURATION = 15;  // ~0.75 seconds fuse time
    /**
     * The lingering phase runs on ticks 17 to 75. isDead turns true at 75, so the bomb is removed
     * on that tick.
     */
    private static final int MAX_AGE = 75;  // Total bomb lifetime

    // Custom dust particle for shrapnel shards (dark red/crimson color)
    private static final DustParticleOptions SHRAPNEL_DUST = 
        new DustParticleOptions(new Vector3f(0.4f, 0.05f, 0.05f), 1.2f);

    /**
     * Spawn a shrapnel bomb at the given position, replacing any bomb with the same id.
     */
    public static void spawnShrapnelBomb(UUID effectId, Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // Without a client level there is nowhere to spawn particles, so the call does nothing.
        if (level == null) return;

        if (effectId == null) return;

        // Removing first keeps at most one bomb per id.
        stopShrapnelBomb(effectId);
        ACTIVE_BOMBS.add(new ShrapnelBombInstance(effectId, level, pos));
    }

    /**
     * Stop and remove an active shrapnel bomb.
     */
    public static void stopShrapnelBomb(UUID effectId) {
        if (effectId == null) return;

        ACTIVE_BOMBS.removeIf(bomb -> effectId.equals(bomb.effectId));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticking only in the END phase advances each bomb exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<ShrapnelBombInstance> iter = ACTIVE_BOMBS.iterator();
        while (iter.hasNext()) {
            ShrapnelBombInstance bomb = iter.next();
            bomb.tick();
            if (bomb.isDead()) {
                // Removing through the iterator avoids ConcurrentModificationException while the
                // list is being walked.
                iter.remove();
            }
        }
    }

    /**
     * Get all active shrapnel bombs for rendering
     */
    public static List<ShrapnelBombInstance> getActiveBombs() {
        return ACTIVE_BOMBS;
    }

    public static class ShrapnelBombInstance {
        private final UUID effectId;
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        private boolean hasDetonated = false;

        public ShrapnelBombInstance(UUID effectId, ClientLevel level, Vec3 pos) {
            this.effectId = effectId;
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // age is incremented before the checks, so the first tick sees age 1.
            age++;

            // Fuse phase - crackling energy buildup
            if (age <= FUSE_DURATION) {
                spawnUnstableFuse();
                return;
            }

            // Detonation phase - violent explosion
            if (!hasDetonated) {
                // The flag is set before spawning, so detonation happens exactly once, on the
                // first tick after the fuse.
                hasDetonated = true;
                spawnViolentDetonation();
                return;
            }

            // Lingering smoke/debris phase
            if (age <= MAX_AGE) {
                spawnLingeringAftermath();
            }
        }

        /**
         * Unstable fuse burning - crackling sparks and smoke building until it explodes
         */
        private void spawnUnstableFuse() {
            // Progress runs from 1/15 to 1. The count of crackling particles grows from 5 at age 1
            // to 15 at age 15.
            float buildupProgress = (float) age / FUSE_DURATION;
            
            // Crackling energy particles that grow more intense
            for (int i = 0; i < 5 + (int)(buildupProgress * 10); i++) {
                double vx = (random.nextDouble() - 0.5) * 0.3;
                double vy = random.nextDouble() * 0.3;
                double vz = (random.nextDouble() - 0.5) * 0.3;
                
                level.m_7106_(ParticleTypes.f_123756_, 
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx, vy, vz);
            }

            // Smoke building up
            level.m_7106_(ParticleTypes.f_123755_, 
                pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0.0, 0.1, 0.0);

            // Occasional bursts once the fuse is past 40%
            if (age % 3 == 0 && buildupProgress > 0.4f) {
                level.m_7106_(ParticleTypes.f_123747_, 
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0.0, 0.0, 0.0);
            }
        }

        /**
         * Explosion - sphere of particles with dark shards bursting out
         */
        private void spawnViolentDetonation() {
            // Main explosion
            level.m_7106_(ParticleTypes.f_123813_, 
                pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0.0, 0.0, 0.0);

            level.m_7106_(ParticleTypes.f_123747_, 
                pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0.0, 0.0, 0.0);

            // Particles bursting outward (100 shards)
            for (int i = 0; i < 100; i++) {
                // Full spherical spread - shockwave expanding out
                double angle = random.nextDouble() * Math.PI * 2;
                // Elevation lies between -π/2 and π/2. Together with the full circle of angle,
                // this covers every direction.
                double elevation = (random.nextDouble() - 0.5) * Math.PI;

                // Speed lies between 0.5 and 2.0.
                double speed = 0.5 + random.nextDouble() * 1.5;

                double vx = Math.cos(angle) * Math.cos(elevation) * speed;
                // The extra 0.2 gives the burst a slight upward lean.
                double vy = Math.sin(elevation) * speed + 0.2;
                double vz = Math.sin(angle) * Math.cos(elevation) * speed;

                level.m_7106_(ParticleTypes.f_123744_, 
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx, vy, vz);

                // Slower trailing smoke
                level.m_7106_(ParticleTypes.f_123755_, 
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx * 0.5, vy * 0.5, vz * 0.5);
            }

            // Dark shrapnel spray everywhere
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double elevation = (random.nextDouble() - 0.5) * Math.PI;
                // Shards are faster than the main burst, with speed between 1.0 and 3.0, so they
                // fly beyond it.
                double speed = 1.0 + random.nextDouble() * 2.0;

                double vx = Math.cos(angle) * Math.cos(elevation) * speed;
                double vy = Math.sin(elevation) * speed;
                double vz = Math.sin(angle) * Math.cos(elevation) * speed;

                level.m_7106_(SHRAPNEL_DUST, 
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx, vy, vz);

                // Sparks following the shrapnel
                level.m_7106_(ParticleTypes.f_123797_, 
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx * 0.8, vy * 0.8, vz * 0.8);
            }
        }

        /**
         * Post-explosion aftermath - smoke, lingering embers, ground debris
         */
        private void spawnLingeringAftermath() {
            // Trailing smoke with embers
            if (age % 4 == 0) {
                // Offsets fall within ±1.5 blocks horizontally. Smoke and embers share one spot
                // per puff.
                double smokeOffsetX = (random.nextDouble() - 0.5) * 3;
                double smokeOffsetZ = (random.nextDouble() - 0.5) * 3;
                
                level.m_7106_(ParticleTypes.f_123755_, 
                    pos.f_82479_ + smokeOffsetX, pos.f_82480_ + 1.0, pos.f_82481_ + smokeOffsetZ, 
                    0.0, 0.15, 0.0);

                level.m_7106_(ParticleTypes.f_123783_, 
                    pos.f_82479_ + smokeOffsetX, pos.f_82480_ + 1.0, pos.f_82481_ + smokeOffsetZ, 
                    0.0, 0.1, 0.0);
            }

            // Scattered debris particles
            if (random.nextFloat() < 0.2f) {
                double debrisX = (random.nextDouble() - 0.5) * 4;
                double debrisZ = (random.nextDouble() - 0.5) * 4;
                
                level.m_7106_(ParticleTypes.f_123756_, 
                    pos.f_82479_ + debrisX, pos.f_82480_ + 0.1, pos.f_82481_ + debrisZ, 
                    0.0, 0.05, 0.0);
            }
        }

        public boolean isDead() {
            return age >= MAX_AGE;
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        public boolean hasDetonated() {
            return hasDetonated;
        }
    }
}
