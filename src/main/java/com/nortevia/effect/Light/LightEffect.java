/*
 * Runs a client-side light ritual as timed particle phases. spawnLight adds a LightInstance to a
 * static list, and the END phase of each client tick advances every instance by one tick, removing
 * those whose age has reached 200. Each instance picks 120 torch points once, when it is built. By
 * age, it then spawns a rotating ring of dots, then an outward wave that bursts particles at the
 * torches it passes, then scattered glow across the area. LightRenderer reads the same list, ages
 * and torch points to draw matching lines, with getShapeAlpha supplying its fade.
 */
package com.nortevia.effect.Light;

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
public class LightEffect {

    /**
     * Shared with LightRenderer through getActiveRituals, which hands out this live list rather
     * than a copy.
     */
    private static final List<LightInstance> ACTIVE_RITUALS = new ArrayList<>();

    // 光明之召仪式阶段参数
    public static final int ACTIVATION_DURATION = 40;   // 默认初始化：凝聚金色圆点
    /**
     * The three durations add up to 200 ticks, the age at which isDead becomes true.
     */
    public static final int EXPANSION_DURATION = 80;    // 舒张期：圆环外扩并点燃火把
    public static final int ILLUMINATION_DURATION = 80; // 常亮期：火把保持光芒

    // 光明圆形参数
    public static final double CIRCLE_RADIUS = 3.0;      // 黄色圆环半径
    /**
     * Torch points and illumination particles fall within this distance of pos, and the expansion
     * wave reaches it on the last tick of its phase.
     */
    public static final double AREA_RADIUS = 25.0;       // 施法范围半径
    public static final int TORCH_COUNT = 120;           // 随机火把数量

    /**
     * Each dust option carries an RGB colour and a size; the glow variant is paler and larger.
     */
    private static final DustParticleOptions YELLOW_MAGIC = new DustParticleOptions(new Vector3f(1.0F, 0.9F, 0.2F), 1.5F);
    private static final DustParticleOptions BRIGHT_GLOW = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 0.8F), 2.0F);

    /**
     * Nothing is added when f_91073_ is null, so an instance always has a level to spawn particles
     * into.
     */
    public static void spawnLight(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new LightInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase advances the rituals, so each instance ages exactly once per client
        // tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator, so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<LightInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            LightInstance ritual = it.next();
            ritual.tick();
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    public static List<LightInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    /**
     * Holds one ritual's fixed centre, its age in ticks and its precomputed torch points. A single
     * Random per instance drives both the torch placement and the particle jitter.
     */
    public static class LightInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        private final List<Vec3> torchLocations = new ArrayList<>();

        public LightInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;

            // 预计算随机火把位置
            generateTorchLocations();
        }

        private void generateTorchLocations() {
            for (int i = 0; i < TORCH_COUNT; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // r = 2 + 23·sqrt(u), which lies in [2, 25). The square root pushes samples
                // outward (u = 0.25 gives 13.5), so the wide outer band is not left sparse. Every
                // torch keeps pos's f_82480_.
                double r = CIRCLE_RADIUS - 1.0 + Math.sqrt(random.nextDouble()) * (AREA_RADIUS - CIRCLE_RADIUS + 1.0);
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                torchLocations.add(new Vec3(x, pos.f_82480_, z));
            }
        }

        public void tick() {
            // age is raised before the phase test, so the first tick runs at age 1. Ages 1–40,
            // 41–120 and 121–200 select the three phases, and any later age spawns nothing.
            age++;

            // Phase 1: 初始化戒备 (0 - 40 ticks)
            if (age <= ACTIVATION_DURATION) {
                spawnActivation();
            } 
            // Phase 2: 光环舒张 (40 - 120 ticks)
            else if (age <= ACTIVATION_DURATION + EXPANSION_DURATION) {
                spawnExpansion();
            }
            // Phase 3: 光环常亮 (120 - 200 ticks)
            else if (age <= ACTIVATION_DURATION + EXPANSION_DURATION + ILLUMINATION_DURATION) {
                spawnIllumination();
            }
        }

        // Phase 1: 金色圆圈初始化（黄色圆点旋转闪烁）
        private void spawnActivation() {
            int points = 15;
            for (int i = 0; i < points; i++) {
                // The 15 points are 2π/15 apart, and the whole ring turns 0.1 radian per tick.
                double angle = (age * 0.1) + (i * (Math.PI * 2 / points));
                double x = pos.f_82479_ + Math.cos(angle) * CIRCLE_RADIUS;
                double z = pos.f_82481_ + Math.sin(angle) * CIRCLE_RADIUS;

                level.m_7106_(YELLOW_MAGIC, x, pos.f_82480_ + 0.2, z, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_175827_, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }
        }

        // Phase 2: 黄色圆环外扩并点燃火把
        private void spawnExpansion() {
            int expandAge = age - ACTIVATION_DURATION;
            // expandAge runs from 1 to 80, so the wave grows by 0.3125 per tick; at age 80 it is
            // 12.5 from pos.
            float progress = expandAge / (float) EXPANSION_DURATION;
            double waveRadius = AREA_RADIUS * progress;

            // 扩散圆环粒子
            int segments = 30;
            for (int i = 0; i < segments; i++) {
                double angle = (i / (double) segments) * Math.PI * 2;
                double x = pos.f_82479_ + Math.cos(angle) * waveRadius;
                double z = pos.f_82481_ + Math.sin(angle) * waveRadius;
                
                level.m_7106_(BRIGHT_GLOW, x, pos.f_82480_ + 0.3, z, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123809_, x, pos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }

            // 检查是否有火把需要点燃
            for (Vec3 torch : torchLocations) {
                // A torch lights while the wave is within 1.5 of its distance. The wave takes
                // about 9–10 ticks to cross that 3-wide band, so each torch bursts on several
                // ticks in a row.
                double dist = pos.m_82554_(torch);
                
                // 如果波阵面刚好经过火把位置
                if (Math.abs(dist - waveRadius) < 1.5) {
                    // 点燃火把效果
                    for (int j = 0; j < 8; j++) {
                        double vx = (random.nextDouble() - 0.5) * 0.2;
                        double vz = (random.nextDouble() - 0.5) * 0.2;
                        level.m_7106_(ParticleTypes.f_123744_, torch.f_82479_, pos.f_82480_ + 0.8, torch.f_82481_, vx, 0.15, vz);
                        level.m_7106_(ParticleTypes.f_175827_, torch.f_82479_, pos.f_82480_ + 1.0, torch.f_82481_, vx * 0.5, 0.1, vz * 0.5);
                        // Roughly 30% of the eight bursts add an extra, higher flame.
                        if (random.nextFloat() < 0.3f) {
                            level.m_7106_(ParticleTypes.f_123744_, torch.f_82479_, pos.f_82480_ + 1.2, torch.f_82481_, 0, 0.2, 0);
                        }
                    }
                }
            }
        }

        // Phase 3: 范围内持续光效
        private void spawnIllumination() {
            // 持续添加环境光效粒子
            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads points evenly over the disc's
                // area instead of crowding the centre.
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                // Heights fall between 0.5 and 2.5 above pos.
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * 2.0;

                // 在范围内随机位置添加火光粒子
                level.m_7106_(ParticleTypes.f_123744_, x, y, z, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0, 0.03, 0);
                
                // 偶尔添加金色粒子点缀
                if (random.nextFloat() < 0.2f) {
                    level.m_7106_(YELLOW_MAGIC, x, y + 1.0, z, 0, 0.02, 0);
                }
            }
        }

        public boolean isDead() {
            // Becomes true at age 200, after that tick's illumination spawn has already run, so
            // the tick handler removes the instance on that same tick.
            return age >= ACTIVATION_DURATION + EXPANSION_DURATION + ILLUMINATION_DURATION;
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        public double getCircleRadius() {
            return CIRCLE_RADIUS;
        }

        public double getAreaRadius() {
            return AREA_RADIUS;
        }

        public List<Vec3> getTorchLocations() {
            return torchLocations;
        }

        /**
         * Rises from 0 to 1 during activation (age 20 gives 0.5), holds at 1 through expansion,
         * then falls to 0 by age 200 (age 160 gives 0.5).
         */
        public float getShapeAlpha() {
            if (age <= ACTIVATION_DURATION) {
                return age / (float) ACTIVATION_DURATION;
            }
            if (age > ACTIVATION_DURATION + EXPANSION_DURATION) {
                return 1.0f - (age - ACTIVATION_DURATION - EXPANSION_DURATION) / (float) ILLUMINATION_DURATION;
            }
            return 1.0f;
        }
    }
}
