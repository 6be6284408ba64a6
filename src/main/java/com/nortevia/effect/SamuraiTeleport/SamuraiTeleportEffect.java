/*
 * Drives a client-only, particle-based teleport strike effect. spawnTeleport queues a
 * TeleportInstance for the current client level. onClientTick then advances every queued instance
 * once per client tick and drops it when isDead reports true. Each instance runs three consecutive
 * phases keyed off its age: particles converging on the start point, a particle cloud moving along
 * the line to the target, then a burst at the target. The instances also expose positions, age,
 * travel progress and a fading alpha, so the renderer in the same package can draw matching
 * geometry from the same list.
 */
package com.nortevia.effect.SamuraiTeleport;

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
public class SamuraiTeleportEffect {
    /**
     * The tick handler adds and removes entries in this list, and the renderer only reads it
     * through getActiveTeleports. Several teleports can be active at once.
     */
    private static final List<TeleportInstance> ACTIVE_TELEPORTS = new ArrayList<>();

    /**
     * Phase lengths are in ticks. With 10/10/20 the phases cover ages 1–10, 11–20 and 21–40, and
     * isDead, getTravelProgress, getStrikeAlpha and the renderer all take their boundaries from
     * sums of these values.
     */
    public static final int VANISH_DURATION = 10;
    public static final int TRAVEL_DURATION = 10;
    public static final int STRIKE_DURATION = 20;

    private static final DustParticleOptions CRIMSON_FIRE = new DustParticleOptions(new Vector3f(0.90f, 0.10f, 0.15f), 2.0f);
    private static final DustParticleOptions GOLD_TRIM = new DustParticleOptions(new Vector3f(1.0f, 0.85f, 0.0f), 1.2f);
    private static final DustParticleOptions BURNING_PETAL = new DustParticleOptions(new Vector3f(0.95f, 0.40f, 0.50f), 1.0f);

    public static void spawnTeleport(Vec3 bossPos, Vec3 targetPos) {
        // If no level is loaded, the request is dropped, so a call made before a world is joined
        // has no effect.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_TELEPORTS.add(new TeleportInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Running only in the END phase means each instance ages by exactly one step per client
        // tick rather than once per phase.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<TeleportInstance> it = ACTIVE_TELEPORTS.iterator();
        while (it.hasNext()) {
            TeleportInstance tp = it.next();
            tp.tick();
            // Removal goes through the iterator so the list can shrink during the loop. An
            // instance that reaches age 40 still emits its last strike particles on that tick
            // before it is removed.
            if (tp.isDead()) it.remove();
        }
    }

    public static List<TeleportInstance> getActiveTeleports() {
        return ACTIVE_TELEPORTS;
    }

    public static class TeleportInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();

        public TeleportInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        /**
         * age is incremented before the phase check, so the first tick sees age 1 and the vanish
         * phase runs for ages 1 through 10.
         */
        public void tick() {
            age++;
            if (age <= VANISH_DURATION) {
                spawnVanish();
            } else if (age <= VANISH_DURATION + TRAVEL_DURATION) {
                spawnTravel();
            } else if (age <= VANISH_DURATION + TRAVEL_DURATION + STRIKE_DURATION) {
                spawnStrike();
            }
        }

        private void spawnVanish() {
            for (int i = 0; i < 15; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The radius shrinks by 0.1 per tick, from 1.4 at age 1 to 0.5 at age 10, so the
                // ring closes toward the start point.
                double r = 1.5 - (age * 0.1); // 向内收缩
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                double y = bossPos.f_82480_ + 1.0 + (random.nextDouble() - 0.5) * 2.0;

                // Velocity is 20% of the offset back to the point one block above bossPos, so
                // every particle drifts inward. The crimson dust moves at half that speed.
                double vx = (bossPos.f_82479_ - x) * 0.2;
                double vz = (bossPos.f_82481_ - z) * 0.2;
                double vy = (bossPos.f_82480_ + 1.0 - y) * 0.2;

                level.m_7106_(ParticleTypes.f_276452_, x, y, z, vx, vy, vz);
                level.m_7106_(BURNING_PETAL, x, y, z, vx, vy, vz);
                level.m_7106_(CRIMSON_FIRE, x, y, z, vx * 0.5, vy * 0.5, vz * 0.5);
            }
        }

        private void spawnTravel() {
            // This uses the same formula as getTravelProgress: age 11 gives 0.1 and age 20 gives
            // 1.0, so the cloud reaches targetPos on the last travel tick.
            float progress = (age - VANISH_DURATION) / (float) TRAVEL_DURATION;
            Vec3 currentPos = bossPos.m_165921_(targetPos, progress);

            for (int i = 0; i < 12; i++) {
                double offsetX = (random.nextDouble() - 0.5) * 1.5;
                double offsetZ = (random.nextDouble() - 0.5) * 1.5;
                double offsetY = (random.nextDouble() - 0.5) * 1.5;
                level.m_7106_(ParticleTypes.f_276452_, currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 1.0 + offsetY, currentPos.f_82481_ + offsetZ, 0, 0, 0);
                level.m_7106_(BURNING_PETAL, currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 1.0 + offsetY, currentPos.f_82481_ + offsetZ, 0, 0, 0);
                // About half of the samples also get a gold particle with a slight upward drift.
                if (random.nextFloat() < 0.5f) level.m_7106_(GOLD_TRIM, currentPos.f_82479_ + offsetX, currentPos.f_82480_ + 1.0 + offsetY, currentPos.f_82481_ + offsetZ, 0, 0.05, 0);
            }
        }

        private void spawnStrike() {
            // strikeAge runs from 1 to 20 here. The radial burst fires only for the first 10
            // values, and the centre particles fire only once, at strikeAge 1.
            int strikeAge = age - VANISH_DURATION - TRAVEL_DURATION;
            if (strikeAge <= 10) {
                for (int i = 0; i < 25; i++) {
                    double angle = random.nextDouble() * Math.PI * 2;
                    double speed = 0.3 + random.nextDouble() * 0.5;
                    // Particles start on a 2-block ring around the target and move outward along
                    // the same angle, at a horizontal speed between 0.3 and 0.8.
                    double x = targetPos.f_82479_ + Math.cos(angle) * 2.0;
                    double z = targetPos.f_82481_ + Math.sin(angle) * 2.0;
                    level.m_7106_(CRIMSON_FIRE, x, targetPos.f_82480_ + 1.0, z, Math.cos(angle) * speed, 0.2, Math.sin(angle) * speed);
                    level.m_7106_(ParticleTypes.f_123744_, x, targetPos.f_82480_ + 1.0, z, Math.cos(angle) * speed, 0.3, Math.sin(angle) * speed);
                    level.m_7106_(ParticleTypes.f_276452_, x, targetPos.f_82480_ + 1.5, z, Math.cos(angle) * speed * 0.5, 0.4, Math.sin(angle) * speed * 0.5);
                }
            }
            if (strikeAge == 1) {
                level.m_7106_(ParticleTypes.f_123747_, targetPos.f_82479_, targetPos.f_82480_ + 2.0, targetPos.f_82481_, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123812_, targetPos.f_82479_, targetPos.f_82480_ + 1.0, targetPos.f_82481_, 0, 0, 0);
            }
        }

        public boolean isDead() {
            // This becomes true on the tick where age reaches 40 (10+10+20).
            return age >= VANISH_DURATION + TRAVEL_DURATION + STRIKE_DURATION;
        }

        public Vec3 getBossPos() {
            return bossPos;
        }

        public Vec3 getTargetPos() {
            return targetPos;
        }

        public int getAge() {
            return age;
        }

        /**
         * The result is clamped to 0 before travel and to 1 after it, so the renderer can call
         * this at any age.
         */
        public float getTravelProgress() {
            if (age <= VANISH_DURATION) return 0;
            if (age > VANISH_DURATION + TRAVEL_DURATION) return 1;
            return (age - VANISH_DURATION) / (float) TRAVEL_DURATION;
        }

        public float getStrikeAlpha() {
            // The fade is linear: age 21 gives 0.95, age 30 gives 0.5 and age 40 gives 0. Before
            // the strike phase the method returns 0, since strikeAge would be zero or negative
            // there.
            int strikeAge = age - VANISH_DURATION - TRAVEL_DURATION;
            if (age <= VANISH_DURATION + TRAVEL_DURATION) return 0;
            return 1.0f - (float) strikeAge / STRIKE_DURATION;
        }
    }
}
