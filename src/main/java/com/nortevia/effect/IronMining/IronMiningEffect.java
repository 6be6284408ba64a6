/*
 * Plays a client-side particle ritual over 300 ticks: a scan circle, staggered lifts of iron dust
 * from ten points, a forging swirl and a final drop. spawnIronMining adds an instance to a static
 * list, and onClientTick advances each instance once per client tick and removes it when its last
 * phase ends. Each instance fixes its ten points at construction, and the extraction and forging
 * phases reuse them. The list, ages, radii, points and a fade value are exposed through getters.
 */
package com.nortevia.effect.IronMining;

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
public class IronMiningEffect {

    /**
     * Shared by spawnIronMining and onClientTick; getActiveRituals returns this same list, not a
     * copy.
     */
    private static final List<IronMiningInstance> ACTIVE_RITUALS = new ArrayList<>();

    /**
     * Phases in ticks: scan 1–60, extract 61–200, forge 201–260, drop 261–300.
     */
    public static final int SCAN_DURATION = 60;
    public static final int EXTRACT_DURATION = 140;
    public static final int FORGE_DURATION = 60;
    public static final int DROP_DURATION = 40;

    public static final double OUTER_CIRCLE_RADIUS = 5.0D;
    public static final double INNER_CIRCLE_RADIUS = 3.0D;
    public static final int MINING_POINTS_COUNT = 10;

    private static final DustParticleOptions PURPLE_MAGIC = new DustParticleOptions(new Vector3f(0.6F, 0.0F, 0.9F), 1.5F);
    private static final DustParticleOptions CYAN_MAGIC = new DustParticleOptions(new Vector3f(0.0F, 0.9F, 0.9F), 1.5F);
    private static final DustParticleOptions IRON_DUST = new DustParticleOptions(new Vector3f(0.7F, 0.75F, 0.8F), 1.2F);

    public static void spawnIronMining(Vec3 pos) {
        // With no level loaded, nothing is queued.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RITUALS.add(new IronMiningInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each ritual advances once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<IronMiningInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            IronMiningInstance ritual = it.next();
            ritual.tick();
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    public static List<IronMiningInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    public static class IronMiningInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        private final List<Vec3> miningPoints = new ArrayList<>();

        public IronMiningInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
            generateRandomMiningPoints();
        }

        private void generateRandomMiningPoints() {
            for (int i = 0; i < MINING_POINTS_COUNT; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                // Math.max(0.5, 2.0) is 2.0, so r falls in [0.5, 2.5) and every point sits inside
                // the inner circle's radius of 3.
                double r = 0.5D + random.nextDouble() * Math.max(0.5D, 2.0D);
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                // Points keep the center's height; later phases use pos's height directly anyway.
                miningPoints.add(new Vec3(x, pos.f_82480_, z));
            }
        }

        public void tick() {
            age++;

            // Age is raised first, so the first tick is 1 and each range is inclusive at its top.
            if (age <= SCAN_DURATION) {
                spawnContainmentField();
            } else if (age <= SCAN_DURATION + EXTRACT_DURATION) {
                spawnMagneticExtraction();
            } else if (age <= SCAN_DURATION + EXTRACT_DURATION + FORGE_DURATION) {
                spawnForging();
            } else if (age <= SCAN_DURATION + EXTRACT_DURATION + FORGE_DURATION + DROP_DURATION) {
                spawnDrop();
            }
        }

        private void spawnContainmentField() {
            // Progress runs from 1/60 up to 1, so the inner purple ring grows from near the center
            // out to radius 3 over the scan.
            float progress = (float) age / SCAN_DURATION;

            // The outer ring has a fixed radius of 5 and is drawn only on even ages, in 40 points
            // spaced 9 degrees apart.
            if (age % 2 == 0) {
                for (int i = 0; i < 40; i++) {
                    double angle = (i / 40.0D) * Math.PI * 2.0D;
                    double x = pos.f_82479_ + Math.cos(angle) * OUTER_CIRCLE_RADIUS;
                    double z = pos.f_82481_ + Math.sin(angle) * OUTER_CIRCLE_RADIUS;
                    level.m_7106_(CYAN_MAGIC, x, pos.f_82480_ + 0.2D, z, 0.0D, 0.05D, 0.0D);
                }
            }

            for (int i = 0; i < 20; i++) {
                double angle = (i / 20.0D) * Math.PI * 2.0D;
                double x = pos.f_82479_ + Math.cos(angle) * INNER_CIRCLE_RADIUS * progress;
                double z = pos.f_82481_ + Math.sin(angle) * INNER_CIRCLE_RADIUS * progress;
                level.m_7106_(PURPLE_MAGIC, x, pos.f_82480_ + 0.3D, z, 0.0D, 0.1D, 0.0D);
            }
        }

        private void spawnMagneticExtraction() {
            // extAge runs from 1 to 140 across the extraction phase.
            int extAge = age - SCAN_DURATION;

            for (int i = 0; i < miningPoints.size(); i++) {
                Vec3 point = miningPoints.get(i);

                // Each point runs a staggered 50-tick cycle and only lifts during its first 20 ticks
                int activeTick = (extAge + (i * 12)) % 50;

                if (activeTick < 20) {
                    float liftProgress = (float) activeTick / 20.0F;
                    double liftHeight = 3.0D * liftProgress;

                    // The checks on 2, 3 and 4 thin the emission to every other, every third or
                    // every fourth active tick.
                    if (activeTick % 2 == 0) {
                        level.m_7106_(IRON_DUST, point.f_82479_, pos.f_82480_ + liftHeight, point.f_82481_, (random.nextDouble() - 0.5D) * 0.1D, 0.1D, (random.nextDouble() - 0.5D) * 0.1D);
                        level.m_7106_(IRON_DUST, point.f_82479_ + 0.2D, pos.f_82480_ + liftHeight, point.f_82481_, (random.nextDouble() - 0.5D) * 0.1D, 0.1D, (random.nextDouble() - 0.5D) * 0.1D);
                    }

                    if (activeTick % 3 == 0) {
                        level.m_7106_(ParticleTypes.f_123756_, point.f_82479_, pos.f_82480_ + liftHeight, point.f_82481_, 0.0D, 0.05D, 0.0D);
                        level.m_7106_(ParticleTypes.f_123745_, point.f_82479_, pos.f_82480_ + liftHeight + 0.2D, point.f_82481_, 0.0D, 0.15D, 0.0D);
                        level.m_7106_(ParticleTypes.f_123744_, point.f_82479_ + 0.1D, pos.f_82480_ + liftHeight, point.f_82481_, 0.0D, 0.1D, 0.0D);
                    }

                    if (activeTick % 4 == 0) {
                        level.m_7106_(ParticleTypes.f_123797_, point.f_82479_, pos.f_82480_ + 0.1D, point.f_82481_, (random.nextDouble() - 0.5D) * 0.4D, 0.4D, (random.nextDouble() - 0.5D) * 0.4D);
                    }
                }
            }
        }

        private void spawnForging() {
            for (Vec3 point : miningPoints) {
                Vec3 dir = pos.m_82546_(point).m_82541_();
                double dist = pos.m_82554_(point);
                // Speed grows with the point's distance from the center: a distance of 2 gives 0.4
                // + 0.1 = 0.5. The vertical speed stays fixed at 0.5.
                double speed = 0.4D + (dist * 0.05D);

                double vx = dir.f_82479_ * speed;
                double vy = 0.5D;
                double vz = dir.f_82481_ * speed;

                level.m_7106_(IRON_DUST, point.f_82479_, pos.f_82480_ + 1.5D, point.f_82481_, vx, vy, vz);
                level.m_7106_(ParticleTypes.f_123756_, point.f_82479_, pos.f_82480_ + 1.5D, point.f_82481_, vx * 0.8D, vy * 0.8D, vz * 0.8D);
            }

            for (int i = 0; i < 20; i++) {
                // The angle advances 0.6 rad per tick, and the 20 particles are spaced 0.4 rad
                // apart, so they span about 8 rad, more than one full turn.
                double angle = age * 0.6D + i * 0.4D;
                double r = 1.0D + random.nextDouble() * 0.5D;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(ParticleTypes.f_123745_, x, pos.f_82480_ + 1.5D + random.nextDouble(), z, 0.0D, 0.2D, 0.0D);
            }
        }

        private void spawnDrop() {
            for (int i = 0; i < 25; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                // r is not square-rooted, so drop particles crowd toward the center of the
                // 1.2-block disc.
                double r = random.nextDouble() * 1.2D;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;

                level.m_7106_(IRON_DUST, x, pos.f_82480_ + 1.5D, z, 0.0D, 0.05D, 0.0D);
                level.m_7106_(ParticleTypes.f_123809_, x, pos.f_82480_ + 1.0D, z, 0.0D, 0.05D, 0.0D);
            }

            // Age 261 is the first drop tick, so these two particles fire only once.
            if (age == SCAN_DURATION + EXTRACT_DURATION + FORGE_DURATION + 1) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1.5D, pos.f_82481_, 0.0D, 0.0D, 0.0D);
                level.m_7106_(ParticleTypes.f_123812_, pos.f_82479_, pos.f_82480_ + 0.5D, pos.f_82481_, 0.0D, 0.0D, 0.0D);
            }
        }

        public boolean isDead() {
            // Becomes true at age 300, after that tick's drop step has run.
            return age >= (SCAN_DURATION + EXTRACT_DURATION + FORGE_DURATION + DROP_DURATION);
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        public double getOuterCircleRadius() {
            return OUTER_CIRCLE_RADIUS;
        }

        public double getInnerCircleRadius() {
            return INNER_CIRCLE_RADIUS;
        }

        public List<Vec3> getMiningPoints() {
            return miningPoints;
        }

        /**
         * Fades in over the scan and out over the drop. Example: age 30 gives 0.5, and age 280
         * gives dropAge 20, so 1 − 20/40 = 0.5.
         */
        public float getShapeAlpha() {
            if (age <= SCAN_DURATION) {
                return (float) age / SCAN_DURATION;
            } else if (age > SCAN_DURATION + EXTRACT_DURATION + FORGE_DURATION) {
                int dropAge = age - SCAN_DURATION - EXTRACT_DURATION - FORGE_DURATION;
                return 1.0F - (float) dropAge / DROP_DURATION;
            }
            return 1.0F;
        }
    }
}
