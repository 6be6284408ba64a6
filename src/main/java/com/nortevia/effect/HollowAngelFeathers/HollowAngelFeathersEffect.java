package com.nortevia.effect.HollowAngelFeathers;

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
 * Client-only subscriber on the Forge bus. All volley state lives in a static list touched only
 * from client tick and render events.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HollowAngelFeathersEffect {

    // Track active feather volleys
    private static final List<FeatherVolleyInstance> ACTIVE_VOLLEYS = new ArrayList<>();

    // Timings
    public static final int FLIGHT_DURATION = 30;  // ticks for feathers to reach target
    /**
     * A volley lives FLIGHT_DURATION + IMPACT_DURATION = 50 ticks, then onClientTick removes it.
     */
    public static final int IMPACT_DURATION = 20;  // ticks for impact circles to expand and fade

    // Colors
    private static final DustParticleOptions FEATHER_WHITE = new DustParticleOptions(new Vector3f(0.9f, 0.95f, 1.0f), 1.5f);
    private static final DustParticleOptions VOID_TRAIL = new DustParticleOptions(new Vector3f(0.3f, 0.0f, 0.5f), 1.0f);
    private static final DustParticleOptions SHARD_BLACK = new DustParticleOptions(new Vector3f(0.05f, 0.0f, 0.1f), 1.2f);

    /**
     * Trigger a feather volley. Spawns white feathers that fly from bossPos to targetPos
     * and creates expanding circles of destruction at impact.
     */
    public static void spawnFeathers(Vec3 bossPos, Vec3 targetPos) {
        // With no level loaded (menu screens), the request is dropped and no volley is made.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_VOLLEYS.add(new FeatherVolleyInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks only in the END phase, so each volley ages exactly one step per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        // Iterator removal allows dead volleys to be dropped during the loop without a
        // ConcurrentModificationException.
        Iterator<FeatherVolleyInstance> it = ACTIVE_VOLLEYS.iterator();
        while (it.hasNext()) {
            FeatherVolleyInstance v = it.next();
            v.tick();
            if (v.isDead()) it.remove();
        }
    }

    /**
     * The live list is returned, not a copy. The renderer reads it each frame and must not change
     * it.
     */
    public static List<FeatherVolleyInstance> getActiveVolleys() { return ACTIVE_VOLLEYS; }

    // ─── Feather Volley Instance ──────────────────────────────────────────────

    public static class FeatherVolleyInstance {
        private final ClientLevel level;
        private final net.minecraft.world.phys.Vec3 bossPos;
        private final net.minecraft.world.phys.Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();

        private final List<FeatherProjectile> feathers = new ArrayList<>();

        public FeatherVolleyInstance(ClientLevel level, net.minecraft.world.phys.Vec3 bossPos, net.minecraft.world.phys.Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;

            // Generate 5 feathers flying toward the target
            generateVolley();
        }

        /**
         * Each feather lands within ±1.5 blocks of the target on X and Z, at the target's height.
         * Its velocity is the straight-line step that covers the distance in 30 ticks. For
         * example, a 15-block displacement gives 0.5 blocks per tick.
         */
        private void generateVolley() {
            // Create 5 feather projectiles landing around the target
            for (int i = 0; i < 5; i++) {
                // Spread each impact point randomly around the target
                double spreadX = (random.nextDouble() - 0.5) * 3;
                double spreadZ = (random.nextDouble() - 0.5) * 3;
                net.minecraft.world.phys.Vec3 impactPos = targetPos.m_82520_(spreadX, 0, spreadZ);

                // Calculate launch velocity toward this impact point
                net.minecraft.world.phys.Vec3 displacement = impactPos.m_82546_(bossPos);
                net.minecraft.world.phys.Vec3 velocity = displacement.m_82490_(1.0 / FLIGHT_DURATION);

                // Add slight arc height
                double arcHeight = 2.0 + random.nextDouble() * 2.0;

                // The arcHeight value is stored and sets the peak lift of the flight path.
                feathers.add(new FeatherProjectile(bossPos, impactPos, velocity, arcHeight));
            }
        }

        /**
         * Age is incremented first, so the flight phase covers ages 1 to 30 and the impact phase
         * covers ages 31 to 50. The volley is reported dead at age 50, after that tick's impact
         * particles have spawned.
         */
        public void tick() {
            age++;

            if (age <= FLIGHT_DURATION) {
                spawnFlight();
            } else if (age <= FLIGHT_DURATION + IMPACT_DURATION) {
                spawnImpact();
            }
        }

        private void spawnFlight() {
            for (FeatherProjectile f : feathers) {
                // Move feather along velocity
                f.currentPos = f.currentPos.m_82549_(f.velocity);

                // Add arc (feathers rise slightly then lower as they approach target)
                double progress = (double) age / FLIGHT_DURATION;
                // The lift is the change in sin(progress·π)·arcHeight since the previous tick and
                // is added on top of the velocity step. Over the flight it sums back to zero, so
                // feathers end on impactPos.
                double prevProgress = (double) (age - 1) / FLIGHT_DURATION;
                f.currentPos = f.currentPos.m_82520_(0, (Math.sin(progress * Math.PI) - Math.sin(prevProgress * Math.PI)) * f.arcHeight, 0);

                // Trail behind feather
                level.m_7106_(FEATHER_WHITE, f.currentPos.f_82479_, f.currentPos.f_82480_, f.currentPos.f_82481_, 0, 0, 0);
                level.m_7106_(FEATHER_WHITE, f.currentPos.f_82479_, f.currentPos.f_82480_, f.currentPos.f_82481_, 0, 0, 0);

                // Void dust in trail
                level.m_7106_(VOID_TRAIL, f.currentPos.f_82479_, f.currentPos.f_82480_, f.currentPos.f_82481_, 0, 0.05, 0);

                // Occasional sparkle
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(ParticleTypes.f_123746_, f.currentPos.f_82479_, f.currentPos.f_82480_, f.currentPos.f_82481_, 0, 0.02, 0);
                }
            }
        }

        private void spawnImpact() {
            // Runs from 1 to 20 during the impact phase. Shards appear while it is below 10 (ages
            // 1–9), the flash appears once at 1, and smoke appears at 3, 6, 9 and so on.
            int impactAge = age - FLIGHT_DURATION;

            for (FeatherProjectile f : feathers) {
                // Expanding circle of destruction
                if (impactAge < IMPACT_DURATION / 2) {
                    // Rapidly expanding black shards
                    for (int i = 0; i < 8; i++) {
                        double vx = (random.nextDouble() - 0.5) * 0.5;
                        double vy = random.nextDouble() * 0.4;
                        double vz = (random.nextDouble() - 0.5) * 0.5;
                        // Shards spawn half a block above the impact point and scatter upward and
                        // outward. The second particle reuses the same direction at 80% speed.
                        level.m_7106_(SHARD_BLACK, f.impactPos.f_82479_, f.impactPos.f_82480_ + 0.5, f.impactPos.f_82481_, vx, vy, vz);
                        level.m_7106_(ParticleTypes.f_123797_, f.impactPos.f_82479_, f.impactPos.f_82480_ + 0.5, f.impactPos.f_82481_, vx * 0.8, vy * 0.8, vz * 0.8);
                    }
                }

                // Center flash
                if (impactAge == 1) {
                    level.m_7106_(ParticleTypes.f_123747_, f.impactPos.f_82479_, f.impactPos.f_82480_ + 0.5, f.impactPos.f_82481_, 0, 0, 0);
                }

                // Ground crack / lingering smoke
                if (impactAge % 3 == 0) {
                    level.m_7106_(ParticleTypes.f_123755_, f.impactPos.f_82479_, f.impactPos.f_82480_ + 0.2, f.impactPos.f_82481_, 0, 0.05, 0);
                }
            }
        }

        public boolean isDead() {
            // This uses >=, so the final tick (age 50) still spawns impact particles before the
            // volley is removed.
            return age >= FLIGHT_DURATION + IMPACT_DURATION;
        }

        // Getters for renderer
        public List<FeatherProjectile> getFeathers() { return feathers; }
        /**
         * The renderer uses age to choose between drawing streaks and drawing rings, so its phase
         * bounds must match those in tick().
         */
        public int getAge() { return age; }

        public static class FeatherProjectile {
            public net.minecraft.world.phys.Vec3 startPos;
            public net.minecraft.world.phys.Vec3 impactPos;
            public net.minecraft.world.phys.Vec3 currentPos;
            public net.minecraft.world.phys.Vec3 velocity;
            public double arcHeight;

            public FeatherProjectile(Vec3 startPos, Vec3 impactPos, Vec3 velocity, double arcHeight) {
                this.startPos = startPos;
                this.impactPos = impactPos;
                // currentPos starts at startPos and is then advanced in place by spawnFlight.
                // startPos itself never changes.
                this.currentPos = startPos;
                this.velocity = velocity;
                this.arcHeight = arcHeight;
            }
        }
    }
}
