/*
 * Client-side boss attack effect: spawnLight records one LightInstance per request in a shared
 * static list, and the end phase of each client tick advances every instance and drops it once
 * finished. Each instance lives 30 ticks. The first SLASH_DURATION ticks spray pink dust along an
 * arc in front of the boss, and the next SHARD_DURATION ticks emit dark and then purple bursts at
 * three shard points fixed at construction. getActiveLights exposes the same list so a renderer
 * can draw geometry from each instance's positions, age, alpha and progress.
 */
package com.nortevia.effect.CorruptedKnightLight;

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
public class CorruptedKnightLightEffect {

    /**
     * The tick handler removes finished entries from this list, and callers of getActiveLights
     * read it; entries are added only through spawnLight.
     */
    private static final List<LightInstance> ACTIVE_LIGHTS = new ArrayList<>();

    /**
     * The shard phase follows for SHARD_DURATION ticks, so an instance lives 10 + 20 = 30 ticks in
     * total.
     */
    public static final int SLASH_DURATION = 10;
    public static final int SHARD_DURATION = 20;

    // Particle datas
    private static final DustParticleOptions NEON_PINK = new DustParticleOptions(
            new Vector3f(1.0f, 0.2f, 0.8f), 1.2f);
    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(
            new Vector3f(0.02f, 0.0f, 0.05f), 1.0f);
    private static final DustParticleOptions ELECTRIC_PURPLE = new DustParticleOptions(
            new Vector3f(0.7f, 0.1f, 1.0f), 0.8f);

    public static void spawnLight(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // If the client has no level loaded, the request is dropped and nothing is recorded.
        if (level != null) {
            ACTIVE_LIGHTS.add(new LightInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Filtering to the END phase makes the handler run once per tick, so each instance ages by
        // exactly one per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished instances leave the list during the same
        // pass without a ConcurrentModificationException.
        Iterator<LightInstance> it = ACTIVE_LIGHTS.iterator();
        while (it.hasNext()) {
            LightInstance light = it.next();
            // Each instance ticks before its death check, so at age 30 it still emits its last
            // shard particles and is then removed.
            light.tick();
            if (light.isDead()) {
                it.remove();
            }
        }
    }

    public static List<LightInstance> getActiveLights() {
        return ACTIVE_LIGHTS;
    }

    /**
     * Holds one attack's state: positions are fixed at construction, and only age changes
     * afterwards.
     */
    public static class LightInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();
        private final List<Vec3> shardPositions = new ArrayList<>();

        public LightInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
            generateShards();
        }

        private void generateShards() {
            Vec3 dir = horizontalDirection(bossPos, targetPos);
            // slashAxis swaps dir's two non-vertical components and negates one, which gives a
            // direction perpendicular to dir; the arc lies in the plane of that axis and the
            // vertical.
            Vec3 slashAxis = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
            Vec3 center = bossPos.m_82549_(dir.m_82490_(2.25)).m_82520_(0.0, 1.25, 0.0);

            for (int i = 0; i < 3; i++) {
                // t runs 0.25, 0.5, 0.75, so angle is -0.4, 0 and 0.4 radians. The three shards
                // sit in the middle of the slash's -0.8 to 0.8 range, all at radius 2.5.
                double t = 0.25 + (i * 0.25);
                double angle = -0.8 + t * 1.6;
                double radius = 2.5;
                double x = center.f_82479_ + slashAxis.f_82479_ * Math.cos(angle) * radius;
                double y = center.f_82480_ + Math.sin(angle) * radius;
                double z = center.f_82481_ + slashAxis.f_82481_ * Math.cos(angle) * radius;
                shardPositions.add(new Vec3(x, y, z));
            }
        }

        public void tick() {
            age++;

            // Ages 1 to 10 run the slash and ages 11 to 30 run the shards; any later tick would
            // emit nothing.
            if (age <= SLASH_DURATION) {
                spawnSlash();
            } else if (age <= SLASH_DURATION + SHARD_DURATION) {
                spawnShards();
            }
        }

        private void spawnSlash() {
            for (int i = 0; i < 5; i++) {
                Vec3 dir = horizontalDirection(bossPos, targetPos);
                Vec3 slashAxis = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);
                // The slash particles are centred 1.65 along dir, nearer the boss than the 2.25
                // used for the shards, and their radius is randomized between 2.0 and 3.0.
                Vec3 center = bossPos.m_82549_(dir.m_82490_(1.65)).m_82520_(0.0, 1.25, 0.0);
                double angle = -0.8 + random.nextDouble() * 1.6;
                double radius = 2.0 + random.nextDouble() * 1.0;
                double x = center.f_82479_ + slashAxis.f_82479_ * Math.cos(angle) * radius;
                double y = center.f_82480_ + Math.sin(angle) * radius;
                double z = center.f_82481_ + slashAxis.f_82481_ * Math.cos(angle) * radius;

                level.m_7106_(NEON_PINK, x, y, z, 0, 0, 0);
            }
        }

        private void spawnShards() {
            // shardAge runs 1 to 20, so progress runs 0.05 to 1.0; for example, age 15 gives 5 /
            // 20 = 0.25.
            int shardAge = age - SLASH_DURATION;
            float progress = (float) shardAge / SHARD_DURATION;

            for (Vec3 shard : shardPositions) {
                // During roughly the first 13 shard ticks, dark particles are jittered up to 0.15
                // sideways and drift downward.
                if (progress < 0.7f) {
                    // Fazer o efeito de slash em black void
                    level.m_7106_(VOID_BLACK,
                            shard.f_82479_ + (random.nextDouble() - 0.5) * 0.3,
                            shard.f_82480_,
                            shard.f_82481_ + (random.nextDouble() - 0.5) * 0.3,
                            0, -0.05, 0);
                }

                // Progress 0.75, 0.8 and 0.85 (shard ticks 15 to 17) emit four purple dust and
                // four ParticleTypes.f_123797_ particles per shard; the latter move at half speed
                // along the same random velocity.
                if (progress > 0.7f && progress < 0.9f) {
                    for (int i = 0; i < 4; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.4;
                        double vy = (random.nextDouble() - 0.5) * 0.4;
                        double vz = (random.nextDouble() - 0.5) * 0.4;

                        level.m_7106_(ELECTRIC_PURPLE,
                                shard.f_82479_, shard.f_82480_, shard.f_82481_, vx, vy, vz);
                        level.m_7106_(ParticleTypes.f_123797_,
                                shard.f_82479_, shard.f_82480_, shard.f_82481_, vx * 0.5, vy * 0.5, vz * 0.5);
                    }
                }
            }
        }

        public boolean isDead() {
            // The threshold is 30, reached on the same tick that emits the last shard particles.
            return age >= SLASH_DURATION + SHARD_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        public List<Vec3> getShardPositions() { return shardPositions; }

        /**
         * Alpha stays at 1 through the slash and then falls by a fifth per tick. Age 11 gives 1 -
         * 1/5 = 0.8, and age 15 gives 0, which is held at zero by the max.
         */
        public float getSlashAlpha() {
            if (age <= SLASH_DURATION) return 1.0f;
            return Math.max(0.0f, 1.0f - (float)(age - SLASH_DURATION) / (SHARD_DURATION / 4.0f));
        }

        public float getShardProgress() {
            if (age <= SLASH_DURATION) return 0.0f;
            // For example, age 24 gives 14 / 20 = 0.7.
            return (float)(age - SLASH_DURATION) / SHARD_DURATION;
        }

        private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
            Vec3 direction = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
            // A flattened difference near zero, as when the target is straight above the boss,
            // gets a fixed (0, 0, 1) direction instead of being passed to m_82541_.
            if (direction.m_82556_() < 0.001) {
                return new Vec3(0.0, 0.0, 1.0);
            }
            return direction.m_82541_();
        }
    }
}
