/*
 * Runs a timed client-side coal mining particle effect in four phases: a widening ring scan,
 * staggered drilling at random ground points, dust pulled toward the center, and a fading finish.
 * spawnCoalMining creates a CoalMiningInstance at a position, and the instance picks its mining
 * points once. onClientTick then ticks every instance on the shared list once per client tick and
 * drops those whose age has reached the summed durations. On each tick an instance picks one spawn
 * method by its age. CoalMiningRenderer reads the same list, the timing constants and the instance
 * getters to draw geometry that matches the particles.
 */
package com.nortevia.effect.CoalMining;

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
 * Coal Mining (煤炭开采)
 * <p>
 * Phase 1 (Scan, 3s): 青色扩散环 + 地面微光
 * Phase 2 (Excavate, 7s): 地面随机凿孔 + 煤炭/石块喷溅
 * Phase 3 (Collect, 3s): 资源汇聚
 * Phase 4 (Finish, 2s): 结束
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CoalMiningEffect {

    /**
     * Live list of running effects: spawnCoalMining appends to it, onClientTick removes finished
     * entries, and the renderer reads the same list through getActiveRituals.
     */
    private static final List<CoalMiningInstance> ACTIVE_RITUALS = new ArrayList<>();

    // Timing constants (ticks)
    public static final int SCAN_DURATION = 60;
    /**
     * The four durations chain back to back, so scan covers ages 1 to 60, excavate 61 to 200,
     * collect 201 to 260 and finish 261 to 300, and an instance is removed once its age reaches
     * the sum of 300.
     */
    public static final int EXCAVATE_DURATION = 140; // 7秒
    public static final int COLLECT_DURATION = 60;
    public static final int FINISH_DURATION = 40; // 2秒
    
    /**
     * Sets both the final radius of the scan ring and, minus 3, the spread of the mining points.
     */
    public static final double MINING_RADIUS = 12.0; // 采掘范围
    public static final int MINING_POINTS_COUNT = 12; // 挖矿点数量

    private static final DustParticleOptions CYAN_MAGIC = new DustParticleOptions(new Vector3f(0.0F, 0.9F, 0.9F), 1.5F);
    private static final DustParticleOptions COAL_DUST = new DustParticleOptions(new Vector3f(0.1F, 0.1F, 0.1F), 1.2F);

    /**
     * If m_91087_().f_91073_ yields null, nothing is added and the call has no effect.
     */
    public static void spawnCoalMining(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new CoalMiningInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase makes each instance advance once per client tick, which
        // keeps the tick-based durations true.
        if (event.phase != TickEvent.Phase.END) return;
        // The iterator's remove drops dead instances while the list is being walked. An instance
        // is ticked on the tick it dies, so its last finish tick still runs.
        Iterator<CoalMiningInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            CoalMiningInstance ritual = it.next();
            ritual.tick();
            if (ritual.isDead()) it.remove();
        }
    }

    public static List<CoalMiningInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    public static class CoalMiningInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        
        // 预生成挖矿位置
        private final List<Vec3> miningPoints = new ArrayList<>();

        /**
         * Mining points are fixed here, so the particles and the renderer's beams use the same
         * positions for the whole lifetime.
         */
        public CoalMiningInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
            generateRandomMiningPoints();
        }
        
        private void generateRandomMiningPoints() {
            for (int i = 0; i < MINING_POINTS_COUNT; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // 距中心 2.0 到 11.0，留出中心 2 格给汇聚效果。
                double r = 2.0 + random.nextDouble() * (MINING_RADIUS - 3.0); 
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                miningPoints.add(new Vec3(x, pos.f_82480_, z));
            }
        }

        public void tick() {
            // age is incremented before the branch, so the first tick has age 1 and each phase's
            // last tick equals its running sum; age 60 is still scan.
            age++;
            if (age <= SCAN_DURATION) {
                spawnSeismicScan();
            } else if (age <= SCAN_DURATION + EXCAVATE_DURATION) {
                spawnExcavation();
            } else if (age <= SCAN_DURATION + EXCAVATE_DURATION + COLLECT_DURATION) {
                spawnCollection();
            } else if (age <= SCAN_DURATION + EXCAVATE_DURATION + COLLECT_DURATION + FINISH_DURATION) {
                spawnFinish();
            }
        }

        private void spawnSeismicScan() {
            // progress runs from 1/60 to 1, so at age 30 the ring radius is 6.0, and it reaches
            // MINING_RADIUS on the last scan tick.
            float progress = (float) age / SCAN_DURATION;
            double scanRadius = MINING_RADIUS * progress;
            
            // 青色扩散环
            for (int i = 0; i < 20; i++) {
                // Twenty evenly spaced angles, 18 degrees apart, form the ring.
                double angle = (i / 20.0) * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * scanRadius;
                double z = pos.f_82481_ + Math.sin(angle) * scanRadius;
                level.m_7106_(CYAN_MAGIC, x, pos.f_82480_ + 0.2, z, 0, 0.05, 0);
            }
            
            // 挖矿点上方的微弱能量波纹
            if (age % 4 == 0) {
                for (Vec3 point : miningPoints) {
                    // Every fourth tick, each point emits with a chance equal to progress, so the
                    // effect over the points grows denser as the scan goes on.
                    if (random.nextFloat() < progress) {
                        level.m_7106_(ParticleTypes.f_123809_, 
                            point.f_82479_, pos.f_82480_ + 2.0, point.f_82481_, 0, -0.5, 0);
                    }
                }
            }
        }

        private void spawnExcavation() {
            // 从 SCAN_DURATION 结束后开始算
            int excAge = age - SCAN_DURATION;
            
            // 各挖矿点错开周期进行挖掘
            for (int i = 0; i < miningPoints.size(); i++) {
                Vec3 point = miningPoints.get(i);
                // 周期性的挖掘动画
                int activeTick = (excAge + i * 10) % 40; 
                
                // Each point drills for 15 ticks out of every 40. The offsets of 10 per index
                // repeat every 4 points, so points 0, 4 and 8 drill together. Example at excAge 1:
                // point 0 has activeTick 1 and drills, while point 2 has 21 and rests.
                if (activeTick < 15) {
                    float drillProgress = (float)activeTick / 15.0f;
                    
                    // 1. 向地下打入一些青色粒子的光束 (不要太粗)
                    for (int h = 0; h < 5; h++) {
                        // y falls from pos height + 3.0 at activeTick 0 to + 0.2 at activeTick 14,
                        // because drillProgress never reaches 1.
                        double y = pos.f_82480_ + 3.0 - (drillProgress * 3.0); 
                        level.m_7106_(CYAN_MAGIC, 
                                point.f_82479_ + (random.nextDouble() - 0.5) * 0.2, 
                                y, 
                                point.f_82481_ + (random.nextDouble() - 0.5) * 0.2, 0, -0.5, 0);
                    }
                    
                    // 2. 地面钻出石块和煤矿
                    if (activeTick % 3 == 0) {
                        // Bursts fire at activeTick 0, 3, 6, 9 and 12, five per cycle. Each of the
                        // 8 draws emits three particles that share one velocity, scaled by 1, 0.5
                        // and 0.8.
                        for(int d = 0; d < 8; d++) {
                            double vx = (random.nextDouble() - 0.5) * 0.6;
                            double vy = random.nextDouble() * 0.5 + 0.2;
                            double vz = (random.nextDouble() - 0.5) * 0.6;
                            
                            level.m_7106_(ParticleTypes.f_123797_, point.f_82479_, pos.f_82480_ + 0.2, point.f_82481_, vx, vy, vz);
                            level.m_7106_(ParticleTypes.f_123755_, point.f_82479_, pos.f_82480_ + 0.1, point.f_82481_, vx*0.5, vy*0.5, vz*0.5);
                            level.m_7106_(COAL_DUST, point.f_82479_, pos.f_82480_ + 0.3, point.f_82481_, vx*0.8, vy*0.8, vz*0.8);
                        }
                    }
                }
            }
        }

        private void spawnCollection() {
            for (Vec3 point : miningPoints) {
                // 粒子从挖矿点飞回中心
                Vec3 dir = pos.m_82546_(point).m_82541_();
                double dist = pos.m_82554_(point);
                // Speed grows with dist: a point 10 away gives 0.3 + 0.5 = 0.8, and one 2 away
                // gives 0.4. vy stays a fixed 0.4 and is not taken from dir.
                double speed = 0.3 + (dist * 0.05); // 距离越远飞回来越快
                
                double vx = dir.f_82479_ * speed;
                double vy = 0.4; 
                double vz = dir.f_82481_ * speed;
                
                // 用煤矿粉末和亮点汇聚
                level.m_7106_(COAL_DUST, point.f_82479_, pos.f_82480_ + 0.5, point.f_82481_, vx, vy, vz);
                level.m_7106_(ParticleTypes.f_123783_, point.f_82479_, pos.f_82480_ + 0.5, point.f_82481_, vx * 0.8, vy*1.2, vz*0.8);
            }
            
            // 中央环绕的粉尘粒子
            for (int i = 0; i < 15; i++) {
                // Angles advance 0.5 radians per tick, and the 15 points span 7 radians, a little
                // over one turn, so the dust swirls in a band of radius 1.5 to 2.5.
                double angle = age * 0.5 + i * 0.5;
                double r = 1.5 + random.nextDouble(); // 靠近中心缠绕
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(COAL_DUST, x, pos.f_82480_ + 1.0 + random.nextDouble(), z, 0, 0.1, 0);
            }
        }

        private void spawnFinish() {
            // 能量熄灭，产生消散的粉尘
            for (int i = 0; i < 20; i++) {
                // Twenty random points within 1.5 of the center each emit two particles on every
                // finish tick.
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * 1.5;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(COAL_DUST, x, pos.f_82480_ + 1.5, z, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_123809_, x, pos.f_82480_ + 1.0, z, 0, 0.05, 0);
            }
            // True only on the first finish tick, age 261, so these two center particles appear
            // once.
            if (age == SCAN_DURATION + EXCAVATE_DURATION + COLLECT_DURATION + 1) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1.5, pos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0, 0, 0);
            }
        }

        public boolean isDead() {
            // True from age 300 on. tick still runs spawnFinish at age 300 before onClientTick
            // removes the instance.
            return age >= SCAN_DURATION + EXCAVATE_DURATION + COLLECT_DURATION + FINISH_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }
        public double getMiningRadius() { return MINING_RADIUS; }
        /**
         * Returns the stored list itself, so any change a caller makes alters the points used for
         * later particles and beams.
         */
        public List<Vec3> getMiningPoints() { return miningPoints; }
        
        /**
         * Alpha ramps from 0 to 1 over the scan (age 30 gives 0.5) and holds at 1 through excavate
         * and collect. It then falls linearly to 0 at age 300, so age 280 gives 0.5.
         */
        public float getCircleAlpha() {
            if (age <= SCAN_DURATION) return (float)age / SCAN_DURATION;
            if (age > SCAN_DURATION + EXCAVATE_DURATION + COLLECT_DURATION) {
                return 1.0f - (float)(age - SCAN_DURATION - EXCAVATE_DURATION - COLLECT_DURATION) / FINISH_DURATION;
            }
            return 1.0f;
        }
    }
}
