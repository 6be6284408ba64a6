/*
 * Runs a client-side particle effect on a timer. spawnRainRitual records a RainRitualInstance at a
 * position. The END phase of each client tick ages every recorded instance and drops it once it
 * reaches age 180. The renderer reads the same list through getActiveRituals. By age, each
 * instance emits one of three particle phases: two streams converging on a point 1 block above the
 * centre (ages 1–40), a spiral that grows and then fades while a cloud forms above it (41–120),
 * and a cloud with falling drops (121–180). The phase lengths and sizes are public so the renderer
 * can draw shapes that match the particles.
 */
package com.nortevia.effect.RainRitual;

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
 * Registers the static handlers on the Forge bus for the client side only, so onClientTick needs
 * no manual wiring.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class RainRitualEffect {

    /**
     * Shared by the tick handler and the renderer, which get this same list object, so additions
     * and removals show up in rendering straight away.
     */
    private static final List<RainRitualInstance> ACTIVE_RITUALS = new ArrayList<>();

    // --- 参数配置 ---
    public static final int CONVERGE_DURATION = 40;   // 0-2秒 (从远方汇聚)
    /**
     * Phase lengths in ticks, laid back to back from age 1: the cyclone covers ages 41–120 and the
     * rain 121–180. Their sum, 180, is the lifetime isDead checks.
     */
    public static final int CYCLONE_DURATION = 80;    // 2-6秒 (原地螺旋生成)
    public static final int RAIN_DURATION = 60;       // 6-9秒 (雨落与领域)

    /**
     * Distance in blocks along Z, on each side of the centre, where the two converging streams
     * start.
     */
    public static final double STREAM_LENGTH = 7.0;
    /**
     * The cloud plane sits at centre Y + BASE_Y_OFFSET + CYCLONE_HEIGHT, 11 blocks above the
     * position, with radius CYCLONE_MAX_RADIUS + 1 = 6.
     */
    public static final double CYCLONE_HEIGHT = 10.0;
    public static final double CYCLONE_MAX_RADIUS = 5.0;
    public static final double BASE_Y_OFFSET = 1.0;

    /**
     * Does nothing while no client level is loaded. Otherwise the instance keeps this level for
     * its whole life and starts at age 0.
     */
    public static void spawnRainRitual(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new RainRitualInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acting only in the END phase makes each instance age by exactly one per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished rituals leave the list during the walk
        // without a concurrent-modification failure.
        Iterator<RainRitualInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            RainRitualInstance ritual = it.next();
            // tick runs before the check, so the tick that reaches age 180 still spawns its rain
            // before the instance is removed.
            ritual.tick();
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    public static List<RainRitualInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    /**
     * Blue dust shared by all instances for the water stream; 1.5 is the particle scale.
     */
    private static final DustParticleOptions WATER_MAGIC = new DustParticleOptions(new Vector3f(0.4f, 0.7f, 1f), 1.5f);
    /**
     * 实例逻辑类
     */
    public static class RainRitualInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public RainRitualInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            // Age rises before the phase test, so the branches cover ages 1–40, 41–120 and
            // 121–180. No later ages occur, because the instance is removed at 180.
            age++;
            // 分段粒子生成逻辑
            if (age <= CONVERGE_DURATION) {
                spawnConvergenceStreams();
            } else if (age <= CONVERGE_DURATION + CYCLONE_DURATION) {
                spawnCycloneAndCloud();
            } else if (age <= CONVERGE_DURATION + CYCLONE_DURATION + RAIN_DURATION) {
                spawnRain(); // 降雨阶段
            }
        }

        // 降雨阶段：云团变实，激烈落雨
        private void spawnRain() {
            // Same plane and radius as the cloud in spawnCycloneAndCloud, so the cloud does not
            // jump when the rain starts.
            double cloudY = pos.f_82480_ + BASE_Y_OFFSET + CYCLONE_HEIGHT;
            double cloudRadius = CYCLONE_MAX_RADIUS + 1.0;

            // 1. 维持云层（纯白加厚）
            int cloudDensity = 15;
            for (int i = 0; i < cloudDensity; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The square root spreads points evenly over the disc's area; a plain random
                // radius would crowd them near the centre.
                double r = Math.sqrt(random.nextDouble()) * cloudRadius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = cloudY + (random.nextDouble() - 0.5) * 1.5;
                level.m_7106_(ParticleTypes.f_123796_, x, y, z, 0, 0.02, 0);
                level.m_7106_(PURE_WHITE, x, y, z, 0, 0.01, 0); // 少量亮粒子
            }

            // 2. 在云团底部剧烈生成雨滴
            int rainDensity = 40; // 高密度
            // Each drop point gets two particles at the cloud plane, falling at speeds 0.8 and
            // 0.6.
            for (int i = 0; i < rainDensity; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * cloudRadius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                // 从很高的云层高度掉下去，确保能落到地面
                level.m_7106_(ParticleTypes.f_123761_, x, cloudY, z, 0, -0.8, 0);
                level.m_7106_(ParticleTypes.f_123803_, x, cloudY, z, 0, -0.6, 0);
            }
        }

        // 阶段1：两条溪流汇聚
        private void spawnConvergenceStreams() {
            // Runs from 1/40 at age 1 to 1 at age 40 and moves each stream head from its start
            // toward the target. For example, at age 20 the ash head is at z + 3.5 and 0.5 above
            // the centre's Y.
            float progress = (float) age / CONVERGE_DURATION;

            // 灰烬流汇聚点
            Vec3 ashStart = new Vec3(pos.f_82479_, pos.f_82480_, pos.f_82481_ + STREAM_LENGTH);
            // Both streams end at this point, 1 block above the centre, which is also where the
            // spiral base is placed.
            Vec3 target = new Vec3(pos.f_82479_, pos.f_82480_ + BASE_Y_OFFSET, pos.f_82481_);
            Vec3 currentAshPos = ashStart.m_82549_(target.m_82546_(ashStart).m_82490_(progress));

            // 水流汇聚点
            Vec3 waterStart = new Vec3(pos.f_82479_, pos.f_82480_, pos.f_82481_ - STREAM_LENGTH);
            Vec3 currentWaterPos = waterStart.m_82549_(target.m_82546_(waterStart).m_82490_(progress));

            // 灰烬：生成较为稀疏的混合样式
            for (int i = 0; i < 8; i++) {
                // The same offset goes to X, Y and Z, so particles scatter along a diagonal within
                // ±0.3 of the head rather than in a box.
                double offset = (random.nextDouble() - 0.5) * 0.6;
                // 核心灰烬：缓慢上升
                level.m_7106_(ParticleTypes.f_123783_,
                        currentAshPos.f_82479_ + offset, currentAshPos.f_82480_ + offset, currentAshPos.f_82481_ + offset, 0, 0.05, 0);
                // 点缀：漂浮
                level.m_7106_(ParticleTypes.f_123755_,
                        currentAshPos.f_82479_ + offset * 0.5, currentAshPos.f_82480_, currentAshPos.f_82481_ + offset * 0.5, 0, 0.02, 0);
            }

            // 水流：生成稀疏的水滴和蓝色魔法灰
            for (int i = 0; i < 5; i++) {
                // Jitter of ±0.25 applies only to the drop; the dust uses the exact head position.
                double offset = (random.nextDouble() - 0.5) * 0.5;
                // 稀疏水滴
                level.m_7106_(ParticleTypes.f_123803_, currentWaterPos.f_82479_ + offset, currentWaterPos.f_82480_ + offset, currentWaterPos.f_82481_ + offset, 0, 0.05, 0);
                // 蓝色魔法灰：代表带有能量的湿润气息
                level.m_7106_(WATER_MAGIC, currentWaterPos.f_82479_, currentWaterPos.f_82480_, currentWaterPos.f_82481_, 0, 0.02, 0);
            }
        }

        // 阶段2：螺旋生成与云层显现 (淡出消失)
        private void spawnCycloneAndCloud() {
            // Age within this phase: 1 at age 41 and 80 at age 120, so progress runs from 0.0125
            // to 1.
            int cycloneAge = age - CONVERGE_DURATION;
            float progress = (float) cycloneAge / CYCLONE_DURATION;

            // 计算淡出系数：在螺旋阶段的最后 25% 时间内快速消失
            float fadeMultiplier = 1.0f;
            // The fade stays 1 until progress passes 0.75 (age 100), then falls linearly to 0 at
            // age 120. For example, age 110 gives progress 0.875 and fade 0.5.
            if (progress > 0.75f) {
                fadeMultiplier = 1.0f - (progress - 0.75f) / 0.25f;
            }

            // The 1.2 factor lets the spiral reach its full 10-block height and 5-block radius at
            // about age 107 and hold them while it fades.
            double currentHeight = CYCLONE_HEIGHT * Math.min(progress * 1.2f, 1.0);
            double currentRadius = CYCLONE_MAX_RADIUS * Math.min(progress * 1.2f, 1.0);
            // Turns the whole spiral by 0.3 radians per tick of age.
            double spinSpeed = age * 0.3;

            // 螺旋旋转核心
            int particlesPerLayer = (int)(20 * fadeMultiplier);
            // particlesPerLayer falls from 20 at fade 1 to 10 at fade 0.5 and 0 at age 120, which
            // leaves the inner loop empty.
            int layers = 8;
            // Built anew each tick so its scale shrinks with the fade (1.5 × fade).
            DustParticleOptions fadingCycloneDust = new DustParticleOptions(new org.joml.Vector3f(0.8f, 0.9f, 1.0f), 1.5f * fadeMultiplier);

            for (int l = 0; l < layers; l++) {
                // Height and radius both scale with l/8, so layer 0 sits at the base with radius 0
                // and layer 7 at 7/8 of each. Together the layers form a cone that widens upward.
                double layerHeight = ((double)l / layers) * currentHeight;
                double layerRadius = currentRadius * ((double)l / layers);

                for (int i = 0; i < particlesPerLayer; i++) {
                    double angle = spinSpeed + i * (Math.PI * 2 / particlesPerLayer);
                    double x = pos.f_82479_ + Math.cos(angle) * layerRadius;
                    double z = pos.f_82481_ + Math.sin(angle) * layerRadius;
                    double y = pos.f_82480_ + BASE_Y_OFFSET + layerHeight;

                    // The velocity is tangent to the circle in the direction of increasing angle,
                    // plus 0.3 upward, so particles swirl with the rotation while rising.
                    double vx = -Math.sin(angle) * 0.2;
                    double vz = Math.cos(angle) * 0.2;
                    double vy = 0.3;

                    level.m_7106_(fadingCycloneDust, x, y, z, vx, vy, vz);
                    // The chance of the extra particle drops from 30% together with the fade.
                    if (random.nextFloat() < 0.3f * fadeMultiplier) {
                        level.m_7106_(ParticleTypes.f_123796_, x, y, z, vx, vy, vz);
                    }
                }
            }

            // 云层：也随进度淡入
            double cloudY = pos.f_82480_ + BASE_Y_OFFSET + CYCLONE_HEIGHT;
            double cloudRadius = CYCLONE_MAX_RADIUS + 1.0;
            // Grows from 0 at age 41 to 15 at age 120 (progress 0.5 gives 7), meeting the fixed 15
            // of the rain phase.
            int cloudDensity = (int)(15 * progress);
            for (int i = 0; i < cloudDensity; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * cloudRadius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = cloudY + (random.nextDouble() - 0.5) * 1.5;
                level.m_7106_(ParticleTypes.f_123796_, x, y, z, 0, 0.02, 0);
                level.m_7106_(PURE_WHITE, x, y, z, 0, 0.01, 0);
            }
        }

        /**
         * True from age 180; the tick handler removes the instance right after that tick.
         */
        public boolean isDead() {
            return age >= (CONVERGE_DURATION + CYCLONE_DURATION + RAIN_DURATION);
        }

        // 供渲染器使用的getter
        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        /**
         * Alpha for the ground circles: age/40 during convergence (0 before the first tick), 1
         * through the spiral, then falling during rain. For example, age 150 gives 1 − 30/60 =
         * 0.5.
         */
        public float getGroundAlpha() {
            if (age <= CONVERGE_DURATION) return (float) age / CONVERGE_DURATION;
            if (age > CONVERGE_DURATION + CYCLONE_DURATION) {
                float fade = (float) (age - CONVERGE_DURATION - CYCLONE_DURATION) / RAIN_DURATION;
                return 1.0f - fade;
            }
            return 1.0f;
        }
    }

    /**
     * Static fields are set during class initialisation, before any instance runs, so this holds
     * its value whenever the nested class uses it.
     */
    private static final DustParticleOptions PURE_WHITE = new DustParticleOptions(new org.joml.Vector3f(0.95f, 0.98f, 1.0f), 1.5f);

}
