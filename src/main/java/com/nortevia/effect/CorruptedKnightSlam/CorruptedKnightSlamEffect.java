/*
 * Plays a three-phase slam effect on the client with particles, and shares its timing with a
 * renderer. spawnSlam records a SlamInstance when a client level exists. onClientTick advances
 * every live instance once per client tick and drops it once isDead holds. Each instance's age
 * alone picks the phase: windup particles around the boss, then a burst at the target, then a
 * fissure along the boss-to-target line. CorruptedKnightSlamRenderer reads the same list through
 * getActiveSlams and turns that age into progress and alpha values for its geometry.
 */
package com.nortevia.effect.CorruptedKnightSlam;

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
public class CorruptedKnightSlamEffect
{
    // ─── 状态管理 ───
    private static final List<SlamInstance> ACTIVE_SLAMS = new ArrayList<>();

    // ─── 阶段时长 ───
    public static final int WINDUP_DURATION = 30;
    /**
     * The phase windows are cumulative sums of these durations, for 110 ticks in all, so changing
     * one duration shifts every later window, isDead and the renderer's age checks.
     */
    public static final int IMPACT_DURATION = 20;
    public static final int FISSURE_DURATION = 60;
    /**
     * Reach in blocks from bossPos along direction, used by both the particle scatter and the
     * renderer's strip so the two line up.
     */
    public static final double FISSURE_LENGTH = 10.0;

    // ─── 颜色定义（vanilla Particles 颜色用 RGB [0,1]）───
    private static final DustParticleOptions VOID_BLACK =
            new DustParticleOptions(new Vector3f(0.02F, 0.0F, 0.05F), 1.8F);
    private static final DustParticleOptions NEON_PINK =
            new DustParticleOptions(new Vector3f(1.0F, 0.2F, 0.8F), 1.5F);
    private static final DustParticleOptions ELECTRIC_PURPLE =
            new DustParticleOptions(new Vector3f(0.7F, 0.1F, 1.0F), 1.2F);

    // ─── 粒子控制 ───
    public static void spawnSlam(Vec3 bossPos, Vec3 targetPos)
    {
        // With no level loaded the request is dropped, not queued.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null)
            ACTIVE_SLAMS.add(new SlamInstance(level, bossPos, targetPos));
    }

    // ─── Tick 粒子生成 ───
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event)
    {
        // Ticks only on END so each instance ages exactly once per client tick; without the check
        // it would age twice as fast.
        if (event.phase != TickEvent.Phase.END) return;

        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<SlamInstance> it = ACTIVE_SLAMS.iterator();
        while (it.hasNext())
        {
            SlamInstance slam = it.next();
            slam.tick();
            // Checked after tick, so the final tick at age 110 still spawns fissure particles
            // before the instance is removed.
            if (slam.isDead()) it.remove();
        }
    }

    // ─── Getter（供渲染器使用）───
    public static List<SlamInstance> getActiveSlams() { return ACTIVE_SLAMS; }

    // ══════════════════════════════════════════════
    //  SlamInstance 内部类
    // ══════════════════════════════════════════════

    public static class SlamInstance
    {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private final Vec3 direction;
        private int age = 0;
        private final Random random = new Random();

        public SlamInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos)
        {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            // direction is the unit vector from boss to target, computed once and reused by the
            // fissure particles and the renderer's fissure strip.
            this.direction = targetPos.m_82546_(bossPos).m_82541_();
            // 渲染状态由 age 驱动，getter 会自动计算
        }

        public void tick()
        {
            // age starts at 0, so a frame rendered before the first tick sees windup progress 0
            // and a zero-size sphere.
            age++;

            // 阶段一：蓄力粒子（age 1~30）
            if (age <= WINDUP_DURATION)
            {
                spawnWindup();

            // 阶段二：冲击粒子（age 31~50）
            } else if (age <= WINDUP_DURATION + IMPACT_DURATION)
            {
                spawnImpact();

            // 阶段三：裂痕粒子（age 51~110）
            } else if (age <= WINDUP_DURATION + IMPACT_DURATION + FISSURE_DURATION)
            {
                spawnFissure();
            }
        }

        // ─── 阶段一：虚空能量球体粒子 ───
        private void spawnWindup()
        {
            // progress rises from 1/30 to 1; at age 15 it is 0.5, so the spawn ring radius below
            // is 3.0 × 0.5 = 1.5, and at age 30 it reaches 0.
            float progress = (float) age / WINDUP_DURATION;

            // 虚空黑色粒子
            for (int i = 0; i < 15; i++)
            {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 3.0 * (1 - progress);
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                double y = bossPos.f_82480_ + 2.5 + (random.nextDouble() - 0.5) * 1.5;

                // Each velocity is 15% of the offset back to the point 2.5 above bossPos, so
                // particles drift inward; y spawns within ±0.75 of that height.
                double vx = (bossPos.f_82479_ - x) * 0.15;
                double vz = (bossPos.f_82481_ - z) * 0.15;
                double vy = (bossPos.f_82480_ + 2.5 - y) * 0.15;

                level.m_7106_(VOID_BLACK, x, y, z, vx, vy, vz);
            }

            // 霓虹粉点缀
            if (age % 2 == 0)
            {
                double sparkX = bossPos.f_82479_ + (random.nextDouble() - 0.5) * 0.5;
                double sparkZ = bossPos.f_82481_ + (random.nextDouble() - 0.5) * 0.5;
                level.m_7106_(NEON_PINK, sparkX, bossPos.f_82480_ + 2.5, sparkZ,
                        0, 0.2, 0);
                level.m_7106_(ParticleTypes.f_123809_, sparkX, bossPos.f_82480_ + 2.5, sparkZ,
                        0, 0.1, 0);
            }
        }

        // ─── 阶段二：冲击粒子（地面冲击扩散）───
        private void spawnImpact()
        {
            // impactAge runs 1–20 here: ages 31–33 add the two one-off particles at the target,
            // and ages 31–41 add the 20-per-tick radial burst.
            int impactAge = age - WINDUP_DURATION;

            if (impactAge <= 3)
            {
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_, 0, 0, 0);
            }

            if (impactAge < 12)
            {
                for (int i = 0; i < 20; i++)
                {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // Horizontal speed is 0.3–0.7 in a random direction; the dark dust reuses it
                    // at 80% and so trails behind.
                    double speed = 0.3 + random.nextDouble() * 0.4;
                    double vx = Math.cos(angle) * speed;
                    double vz = Math.sin(angle) * speed;

                    level.m_7106_(ParticleTypes.f_123755_, targetPos.f_82479_, targetPos.f_82480_ + 0.2, targetPos.f_82481_,
                            vx, 0.2, vz);
                    level.m_7106_(VOID_BLACK, targetPos.f_82479_, targetPos.f_82480_ + 0.5, targetPos.f_82481_,
                            vx * 0.8, 0.1, vz * 0.8);
                }
            }
        }

        // ─── 阶段三：核裂痕熔岩粒子（贯穿战场的粉紫光）───
        private void spawnFissure()
        {
            // 在裂痕上散播粒子——霓虹粉为主
            for (int i = 0; i < 15; i++)
            {
                double dist = random.nextDouble() * FISSURE_LENGTH;
                // Points fall uniformly between 0 and FISSURE_LENGTH blocks from the boss along
                // direction.
                Vec3 fissurePoint = bossPos.m_82549_(direction.m_82490_(dist));

                // direction turned 90° in the horizontal plane; its length equals direction's
                // horizontal length, which is 1 when boss and target are level.
                Vec3 perp = new Vec3(-direction.f_82481_, 0, direction.f_82479_);
                double widthOffset = (random.nextDouble() - 0.5) * 1.5;
                // The heights below come from targetPos, not spawnPos, so the whole crack lies at
                // the target's height plus 0.1 to 0.5.
                Vec3 spawnPos = fissurePoint.m_82549_(perp.m_82490_(widthOffset));

                // 霓虹粉地面粒子
                level.m_7106_(NEON_PINK,
                        spawnPos.f_82479_, targetPos.f_82480_ + 0.1, spawnPos.f_82481_,
                        0, 0.05, 0);

                // 电光紫向上飞溅
                if (random.nextFloat() < 0.3f)
                {
                    // About 30% of points also get a purple particle with sideways drift within
                    // ±0.1 and an upward 0.15–0.25.
                    level.m_7106_(ELECTRIC_PURPLE,
                            spawnPos.f_82479_, targetPos.f_82480_ + 0.2, spawnPos.f_82481_,
                            (random.nextDouble() - 0.5) * 0.2,
                            0.15 + random.nextDouble() * 0.1,
                            (random.nextDouble() - 0.5) * 0.2);
                }

                // 偶尔向上飘散粒子
                if (random.nextFloat() < 0.4f)
                {
                    level.m_7106_(ParticleTypes.f_123755_, spawnPos.f_82479_, targetPos.f_82480_ + 0.5, spawnPos.f_82481_,
                            0, 0.08, 0);
                }
            }
        }

        // ─── Getter / 状态判断 ───

        public boolean isDead() { return age >= WINDUP_DURATION + IMPACT_DURATION + FISSURE_DURATION; }
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public Vec3 getDirection() { return direction; }
        public int getAge() { return age; }

        /** 渲染器直接查询，不需要同步 */
        public float getWindupProgress()
        {
            // Clamped to 1 after windup so the renderer can call it at any age.
            return age <= WINDUP_DURATION ? (float) age / WINDUP_DURATION : 1.0f;
        }

        public float getImpactProgress()
        {
            // 0 during windup, linear over the impact window, 1 afterward; age 40 gives (40 − 30)
            // / 20 = 0.5.
            if (age <= WINDUP_DURATION) return 0.0f;
            if (age > WINDUP_DURATION + IMPACT_DURATION) return 1.0f;
            return (float) (age - WINDUP_DURATION) / IMPACT_DURATION;
        }

        public float getFissureAlpha()
        {
            if (age <= WINDUP_DURATION + IMPACT_DURATION) return 0.0f;
            // Being a float makes the division below floating-point; integer division would hold
            // progress at 0 until the window's end.
            float fadeStart = WINDUP_DURATION + IMPACT_DURATION;
            float progress = (age - fadeStart) / FISSURE_DURATION;
            // Alpha stays 1 for the first 70% of the window, then falls linearly: age 92 gives 0.7
            // → 1, age 101 gives 0.85 → 0.5, and age 110 gives 1.0 → 0.
            return 1.0f - Math.max(0, (progress - 0.7f) / 0.3f);
        }
    }
}
