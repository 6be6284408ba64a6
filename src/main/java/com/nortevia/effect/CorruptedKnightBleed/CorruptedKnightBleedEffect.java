package com.nortevia.effect.CorruptedKnightBleed;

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
 * Corrupted Knight Bleed Effect
 * 
 * Dark void bleed mechanic:
 * 1. Tear (TEAR_DURATION ticks) - pink particles appear along a line 1.5 blocks above the boss
 * 2. Bleed (BLEED_DURATION ticks) - pool at the target grows from 0 to MAX_POOL_RADIUS
 * 3. Fade (FADE_DURATION ticks) - smoke rises over the pool area
 * Color: very dark purple/black (near-black void)
 * 
 * Pool dimensions:
 * - Radius: Starts at 0, grows to 12 blocks
 * - Height: Grows to max 0.8 blocks
 * - Floor: Always 0.05 blocks above the target position
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightBleedEffect {
    
    /**
     * Shared by the tick handler, which removes finished entries, and the renderer, which reads
     * the same list directly. Both run on the client thread.
     */
    private static final List<BleedInstance> ACTIVE_BLEEDS = new ArrayList<>();
    
    // ============================================
    // CONFIGURATION
    // ============================================
    
    public static final int TEAR_DURATION = 20;        // 1s - gestation time
    /**
     * Phase boundaries are cumulative. The tear runs for ages 1..20, the bleed for 21..140, and
     * the fade for 141..160.
     */
    public static final int BLEED_DURATION = 120;      // 6s - pool grows
    public static final int FADE_DURATION = 20;        // 1s - fade out
    
    // Pool dimensions
    public static final double MAX_POOL_RADIUS = 12.0; // 12 blocks max (24 diameter)
    
    // ============================================
    // PARTICLE COLORS
    // ============================================
    
    // Void liquid color
    private static final DustParticleOptions VOID_LIQUID = 
        new DustParticleOptions(new Vector3f(0.02F, 0.0F, 0.05F), 2.5F);
    // Pink color
    private static final DustParticleOptions NEON_PINK = 
        new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.8F), 1.0F);
    
    // ============================================
    // PUBLIC API
    // ============================================
    
    /**
     * Spawns a new bleed effect at the specified location.
     * @param bossPos The position of the boss (source)
     * @param targetPos The position where the pool grows
     */
    public static void spawnBleed(Vec3 bossPos, Vec3 targetPos) {
        // Without a loaded client level, the call does nothing and no instance is queued.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_BLEEDS.add(new BleedInstance(level, bossPos, targetPos));
        }
    }
    
    // ============================================
    // CLIENT TICK HANDLER
    // ============================================
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each instance ages exactly once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        // The iterator's remove is used so entries can be dropped during traversal without a
        // ConcurrentModificationException.
        Iterator<BleedInstance> it = ACTIVE_BLEEDS.iterator();
        while (it.hasNext()) {
            BleedInstance bleed = it.next();
            bleed.tick();
            if (bleed.isDead()) {
                it.remove();
            }
        }
    }
    
    // ============================================
    // BLEED INSTANCE
    // ============================================
    
    public static class BleedInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();
        
        public BleedInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos; 
        }
        
        public void tick() {
            // Age is incremented before the phase checks, so the first tick sees age 1 and the
            // tear phase covers exactly TEAR_DURATION ticks.
            age++;
            
            if (age <= TEAR_DURATION) {
                spawnTear();
            }
            else if (age <= TEAR_DURATION + BLEED_DURATION) {
                spawnBleed();
            }
            else if (age <= TEAR_DURATION + BLEED_DURATION + FADE_DURATION) {
                spawnFade();
            }
        }
        
        // --- Phase 1: Air Gestation ---
        private void spawnTear() {
            // Spawn particles along a line perpendicular to the target direction
            Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
            // Rotating the horizontal part of dir by 90 degrees gives a sideways axis. The
            // vertical part is dropped, so the tear line stays level.
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            
            for (int i = 0; i < 8; i++) {
                // Offsets fall in [-2, 2), which spreads particles over a line 4 blocks wide
                // centred above the boss.
                double offset = (random.nextDouble() - 0.5) * 4.0;
                // Spawn 1.5 blocks above the boss
                Vec3 spawnPos = bossPos.m_82549_(right.m_82490_(offset))
                                       .m_82520_(0, 1.5, 0);
                level.m_7106_(NEON_PINK, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, 0, 0);
            }
        }
        
        // --- Phase 2: Bleed (Pool Growth) ---
        private void spawnBleed() {
            // This is 1 on the first bleed tick and BLEED_DURATION on the last, so progress runs
            // from 1/120 up to exactly 1.0.
            int bleedAge = age - TEAR_DURATION;
            float progress = (float) bleedAge / BLEED_DURATION;
            
            // Pool grows: 0 -> 12 blocks radius over BLEED_DURATION ticks
            double currentPoolRadius = MAX_POOL_RADIUS * progress;
            
            // Continuous drip from tear
            Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            
            for (int i = 0; i < 6; i++) {
                double offset = (random.nextDouble() - 0.5) * 4.0;
                Vec3 spawnPos = bossPos.m_82549_(right.m_82490_(offset))
                                     .m_82520_(0, 1.5, 0);
                // Particles travel downward
                level.m_7106_(VOID_LIQUID, spawnPos.f_82479_, spawnPos.f_82480_, spawnPos.f_82481_, 0, -0.3, 0);
            }
            
            // Particles scattered over the pool area
            for (int i = 0; i < 15; i++) {
                // Spawn in radius
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform sample gives an even spread over the disc's
                // area. Without it, particles would bunch near the centre.
                double r = Math.sqrt(random.nextDouble()) * currentPoolRadius;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                
                level.m_7106_(VOID_LIQUID, x, targetPos.f_82480_ + 0.2, z, 0, 0.01, 0);
                // Roughly one in ten pool particles also gets a pink spark.
                if (random.nextFloat() < 0.1f) {
                    level.m_7106_(NEON_PINK, x, targetPos.f_82480_ + 0.1, z, 0, 0.02, 0);
                }
            }
        }
        
        // --- Phase 3: Fade ---
        private void spawnFade() {
             for (int i = 0; i < 10; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The fade always uses the full radius, because the pool has finished growing by
                // this phase.
                double r = Math.sqrt(random.nextDouble()) * MAX_POOL_RADIUS;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                
                level.m_7106_(ParticleTypes.f_123755_, x, targetPos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }
        }
        
        public boolean isDead() {
            // This matches the last fade tick, 160, so an instance is removed in the same tick
            // that it spawns its final fade particles.
            return age >= TEAR_DURATION + BLEED_DURATION + FADE_DURATION;
        }
        
        // --- Getters for Renderer ---
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        
        public float getPoolProgress() {
            // The pool stays at 0 throughout the tear phase.
            if (age <= TEAR_DURATION) return 0;
            // The pool is held at full size once the bleed phase ends.
            if (age > TEAR_DURATION + BLEED_DURATION) return 1.0f;
            return (float)(age - TEAR_DURATION) / BLEED_DURATION;
        }
        
        public float getTearAlpha() {
             // The alpha ramps up over the tear, e.g. age 10 gives 0.5 and age 20 gives 1.0.
             if (age <= TEAR_DURATION) return (float) age / TEAR_DURATION;
             if (age > TEAR_DURATION + BLEED_DURATION) {
                 // The alpha falls linearly over the fade, e.g. age 150 gives 0.5 and age 160
                 // gives 0.
                 return 1.0f - (float)(age - TEAR_DURATION - BLEED_DURATION) / FADE_DURATION;
             }
             return 1.0f;
        }
    }
    
    /**
     * This returns the live list, not a copy. Callers must not modify it or hold it across ticks.
     */
    public static List<BleedInstance> getActiveBleeds() {
        return ACTIVE_BLEEDS;
    }
}
