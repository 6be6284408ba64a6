/*
 * Drives a client-side, three-phase particle effect for each requested dragon: a charge-up ring at
 * bossPos, a body of particles travelling from bossPos to targetPos, then a burst at targetPos.
 * spawnDragon adds a DragonInstance to the shared static ACTIVE_DRAGONS list. onClientTick
 * advances every instance once per client tick and removes it when isDead reports that its 100
 * ticks are over. Each tick picks the phase from the age alone, so the phase boundaries come from
 * the three duration constants. SamuraiDragonRenderer reads the same list through getActiveDragons
 * and uses the age-based getters to draw its geometry.
 */
package com.nortevia.effect.SamuraiDragon;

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
 * 【神之阿修罗】太刀龙客户端特效系统
 * 
 * 1. Phase 1 (蓄能): 地面金色粒子 + 光柱
 * 2. Phase 2 (飞行): 赤晶烈焰龙 (一条完整龙，身体包含头尾)
 * 3. Phase 3 (爆炸): 鬼纹冲击波
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiDragonEffect {
    
    // ==================== 数据结构 ====================
    
    public static class DragonInstance {
        /**
         * The level is captured when spawnDragon runs and is used for every particle this instance
         * emits, even if the client level changes later.
         */
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * Incremented before the phase is chosen, so the first tick sees 1. With the current
         * durations the phases cover ages 1–20, 21–80 and 81–100.
         */
        private int age = 0;
        /**
         * Each instance owns its own Random, so scatter patterns are not shared between dragons.
         */
        private final Random random = new Random();
        
        public DragonInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }
        
        /**
         * Ages past 100 fall through and emit nothing. onClientTick removes the instance at age
         * 100 right after this call, so that case is not reached from the list.
         */
        public void tick() {
            age++;
            if (age <= SamuraiDragonEffect.WINDUP_DURATION) {
                spawnWindup();
            } else if (age <= SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION) {
                spawnFlight();
            } else if (age <= SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION + SamuraiDragonEffect.DETONATION_DURATION) {
                spawnDetonation();
            }
        }
        
        /**
         * Phase 1: 蓄能 (纯粒子，无纹理)
         */
        private void spawnWindup() {
            // 地面金色漩涡 (Gold Dust)
            for (int i = 0; i < 10; i++) {
                // Ten points per tick on a ring 2 to 4 blocks from bossPos. Each point emits a
                // gold dust particle and a second, faster-rising particle just above it.
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 2.0 + random.nextDouble() * 2.0;
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                
                level.m_7106_(GOLD_TRIM, x, bossPos.f_82480_ + 0.1, z, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123809_, x, bossPos.f_82480_ + 0.2, z, 0, 0.1, 0);
            }
            
            // 头顶光柱 (End Rod)
            if (age % 4 == 0) {
                // Only on multiples of 4, so with a 20-tick windup the column particle appears
                // five times (ages 4, 8, 12, 16, 20), two blocks above bossPos.
                level.m_7106_(ParticleTypes.f_123747_, bossPos.f_82479_, bossPos.f_82480_ + 2.0, bossPos.f_82481_, 0, 0, 0);
            }
        }
        
        /**
         * Phase 2: 飞行 (一条完整的龙，身体包含一切)
         */
        private void spawnFlight() {
            // flightAge runs 1..60, so progress goes from 1/60 to exactly 1.0, and the last flight
            // tick places the head at targetPos.
            int flightAge = age - SamuraiDragonEffect.WINDUP_DURATION;
            float progress = (float) flightAge / SamuraiDragonEffect.FLIGHT_DURATION;
            
            // 龙头位置
            Vec3 currentPos = bossPos.m_165921_(targetPos, progress);
            
            // 1. 龙的躯干 (赤晶烈焰) - 密集粒子
            for (int i = 0; i < 25; i++) {
                // Offsets fill a 3-block cube (±1.5) centred two blocks above the head point, the
                // same +2.0 height the renderer uses for the ribbon. Each sample emits two
                // particles at one spot, plus gold on about 40% of samples.
                double offsetX = (random.nextDouble() - 0.5) * 3.0;
                double offsetY = (random.nextDouble() - 0.5) * 3.0;
                double offsetZ = (random.nextDouble() - 0.5) * 3.0;
                
                // 赤晶核心
                level.m_7106_(CRIMSON_FIRE, 
                    currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 2.0 + offsetY, currentPos.f_82481_ + offsetZ, 
                    0, 0.1, 0);
                // 上升烈焰
                level.m_7106_(ParticleTypes.f_123744_, 
                    currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 2.0 + offsetY, currentPos.f_82481_ + offsetZ, 
                    0, 0.15, 0);
                // 金色闪光点缀
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(GOLD_TRIM,
                        currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 2.0 + offsetY, currentPos.f_82481_ + offsetZ,
                        0, 0.05, 0);
                }
            }
            
            // 2. 尾巴拖尾 (燃烧的花瓣落向地面)
            for (int i = 0; i < 10; i++) {
                // Trail samples spread over a 4x4 horizontal square and ±1 vertically around the
                // same centre height. They get small negative vertical speeds so they sink.
                double offsetX = (random.nextDouble() - 0.5) * 4.0;
                double offsetZ = (random.nextDouble() - 0.5) * 4.0;
                double y = currentPos.f_82480_ + 2.0 + (random.nextDouble() - 0.5) * 2.0;
                
                // 樱花花瓣 (掉落效果)
                level.m_7106_(ParticleTypes.f_276452_, 
                    currentPos.f_82479_ + offsetX, y, currentPos.f_82481_ + offsetZ, 
                    0, -0.05, 0);
                // 燃烧的花瓣
                level.m_7106_(BURNING_PETAL, 
                    currentPos.f_82479_ + offsetX, y, currentPos.f_82481_ + offsetZ, 
                    0, -0.02, 0);
            }
        }
        
        /**
         * Phase 3: 爆炸 (冲击波)
         */
        private void spawnDetonation() {
            // detAge runs 1..20 over the detonation phase. Particles are emitted only for 1..15,
            // so the last five ticks leave only the renderer's shockwave.
            int detAge = age - SamuraiDragonEffect.WINDUP_DURATION - SamuraiDragonEffect.FLIGHT_DURATION;
            
            // 爆炸粒子 (只在前 15 tick 发射)
            if (detAge <= 15) {
                // 冲击波烈焰 (向四周爆炸)
                for (int i = 0; i < 40; i++) {
                    // Forty spawn points per tick on a fixed 5-block circle around targetPos.
                    // Velocity points outward along the same angle at a speed of 0.5 to 1.5, and
                    // the third particle starts a block higher at half that outward speed.
                    double angle = random.nextDouble() * Math.PI * 2;
                    double speed = 0.5 + random.nextDouble() * 1.0;
                    double x = targetPos.f_82479_ + Math.cos(angle) * 5.0;
                    double z = targetPos.f_82481_ + Math.sin(angle) * 5.0;
                    
                    level.m_7106_(CRIMSON_FIRE, x, targetPos.f_82480_ + 2.0, z, 
                        Math.cos(angle) * speed, 0.3, Math.sin(angle) * speed);
                    level.m_7106_(ParticleTypes.f_123744_, x, targetPos.f_82480_ + 2.0, z, 
                        Math.cos(angle) * speed, 0.4, Math.sin(angle) * speed);
                    level.m_7106_(ParticleTypes.f_276452_, x, targetPos.f_82480_ + 3.0, z, 
                        Math.cos(angle) * speed * 0.5, 0.5, Math.sin(angle) * speed * 0.5);
                }
            }
            
            // 爆炸闪光
            if (detAge == 1) {
                // The flash pair is emitted once, on the first detonation tick.
                level.m_7106_(ParticleTypes.f_123747_, 
                    targetPos.f_82479_, targetPos.f_82480_ + 5, targetPos.f_82481_,
                    0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, 
                    targetPos.f_82479_, targetPos.f_82480_ + 2, targetPos.f_82481_,
                    0, 0, 0);
            }
        }
        
        /**
         * Checked right after tick(), so the instance is removed in the same tick that age reaches
         * 100, and the renderer never sees an age above 99.
         */
        public boolean isDead() {
            return age >= SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION + SamuraiDragonEffect.DETONATION_DURATION;
        }
        
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        
        /**
         * Same fraction that spawnFlight uses, clamped to 0 during windup and 1 after flight; e.g.
         * age 50 gives (50-20)/60 = 0.5.
         */
        public float getFlightProgress() {
            if (age <= SamuraiDragonEffect.WINDUP_DURATION) return 0;
            if (age > SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION) return 1.0f;
            return (float)(age - SamuraiDragonEffect.WINDUP_DURATION) / SamuraiDragonEffect.FLIGHT_DURATION;
        }
        
        /**
         * Returns 0 up to the end of flight, then falls linearly: age 81 gives 1 - 1/20 = 0.95,
         * and age 99 gives 0.05.
         */
        public float getDetonationAlpha() {
            if (age <= SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION) return 0;
            return 1.0f - (float)(age - SamuraiDragonEffect.WINDUP_DURATION - SamuraiDragonEffect.FLIGHT_DURATION) / SamuraiDragonEffect.DETONATION_DURATION;
        }
    }
    
    // ==================== 常量 ====================
    
    // 粒子颜色
    private static final DustParticleOptions CRIMSON_FIRE = new DustParticleOptions(new Vector3f(0.9f, 0.1f, 0.15f), 2.0f);
    /**
     * Dust options take RGB components in 0..1 plus a size. Crimson is the largest at 2.0, gold is
     * 1.5 and petal is 1.0.
     */
    private static final DustParticleOptions GOLD_TRIM = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.5f);
    private static final DustParticleOptions BURNING_PETAL = new DustParticleOptions(new Vector3f(0.95f, 0.4f, 0.5f), 1.0f);
    
    /**
     * Durations are in client ticks. DragonInstance and the renderer both derive their phase
     * boundaries from these three values, so changing one shifts every phase check together.
     */
    public static final int WINDUP_DURATION = 20;
    public static final int FLIGHT_DURATION = 60;
    public static final int DETONATION_DURATION = 20;
    
    /**
     * Live list shared with the renderer. It changes only through spawnDragon and through removal
     * inside onClientTick.
     */
    private static final List<DragonInstance> ACTIVE_DRAGONS = new ArrayList<>();
    
    public static void spawnDragon(Vec3 bossPos, Vec3 targetPos) {
        // No instance is created when there is no client level, so a request made at that point is
        // dropped.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_DRAGONS.add(new DragonInstance(level, bossPos, targetPos));
        }
    }
    
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client tick events fire for both START and END. Filtering to END advances each dragon
        // exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        
        // Removal goes through the iterator so the list can shrink while it is being walked.
        Iterator<DragonInstance> it = ACTIVE_DRAGONS.iterator();
        while (it.hasNext()) {
            DragonInstance dragon = it.next();
            dragon.tick();
            if (dragon.isDead()) {
                it.remove();
            }
        }
    }
    
    /**
     * Returns the live list, not a copy, so callers see additions and removals at once, and any
     * change made through it alters the running effects.
     */
    public static List<DragonInstance> getActiveDragons() {
        return ACTIVE_DRAGONS;
    }
}
