/*
 * Plays a client-side particle effect in which tears fall over a wide disc, implode and leave void
 * craters. spawnTears adds an instance for a position to a static list, and onClientTick advances
 * every instance once per client tick and drops those whose 200-tick run has ended. Each instance
 * picks 350 spots once, at construction, then walks them through three phases that share a
 * shuffled queue. The live list and each instance's age, spots and alpha are exposed through
 * getters.
 */
package com.nortevia.effect.HollowAngelTears;

import java.util.ArrayList;
import java.util.Collections;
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
public class HollowAngelTearsEffect {

    /**
     * Shared by spawnTears, which appends, and onClientTick, which advances and removes;
     * getActiveTears returns this same list, not a copy, so callers see entries appear and vanish.
     */
    private static final List<TearsInstance> ACTIVE_TEARS = new ArrayList<>();

    /**
     * Phase lengths in ticks, run back to back: feathers on ages 1–120, implosion on 121–160, void
     * on 161–200.
     */
    public static final int FEATHER_DURATION = 120;
    public static final int IMPLOSION_DURATION = 40;
    public static final int VOID_DURATION = 60;

    public static final double AREA_RADIUS = 40.0D;
    public static final int TEAR_COUNT = 350;

    private static final DustParticleOptions VOID_BLACK = new DustParticleOptions(new Vector3f(0.05F, 0.0F, 0.1F), 1.2F);
    private static final DustParticleOptions VOID_PURPLE = new DustParticleOptions(new Vector3f(0.3F, 0.0F, 0.5F), 1.0F);

    public static void spawnTears(Vec3 pos) {
        // The level can be null, for example when no world is loaded, and then the request is
        // dropped rather than queued.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_TEARS.add(new TearsInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The event fires at both START and END of each tick, so filtering on END advances each
        // instance once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<TearsInstance> it = ACTIVE_TEARS.iterator();
        while (it.hasNext()) {
            TearsInstance tear = it.next();
            tear.tick();
            if (tear.isDead()) {
                // Removing through the iterator is what lets finished instances leave the list
                // during the loop without a ConcurrentModificationException.
                it.remove();
            }
        }
    }

    public static List<TearsInstance> getActiveTears() {
        return ACTIVE_TEARS;
    }

    public static class TearsInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();
        private final List<Vec3> landingSpots = new ArrayList<>();
        private final List<Vec3> tearQueue = new ArrayList<>();
        private int spawnIndex = 0;
        private int implosionIndex = 0;

        public TearsInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
            generateLandingSpots();
        }

        private void generateLandingSpots() {
            for (int i = 0; i < TEAR_COUNT; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                // Taking the square root spreads spots evenly by area; without it they would crowd
                // the center. Example: a draw of 0.25 gives r = 0.5 × 40 = 20.
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                // Every spot keeps the center's height, so all spots lie on one flat plane.
                Vec3 spot = new Vec3(x, pos.f_82480_, z);
                landingSpots.add(spot);
            }
            // Feathers and implosion both read tearQueue by index, so spots implode in the same
            // shuffled order in which feathers reached them.
            tearQueue.addAll(landingSpots);
            Collections.shuffle(tearQueue, random);
        }

        public void tick() {
            // Age is raised before the checks, so the first tick is age 1 and the ranges below are
            // inclusive at their ends.
            age++;

            spawnAmbientSkyParticles();

            if (age <= FEATHER_DURATION) {
                spawnFeathers();
            } else if (age <= FEATHER_DURATION + IMPLOSION_DURATION) {
                spawnImplosion();
            } else if (age <= FEATHER_DURATION + IMPLOSION_DURATION + VOID_DURATION) {
                spawnVoidCraters();
            }
        }

        private void spawnAmbientSkyParticles() {
            for (int i = 0; i < 6; i++) {
                double angle = random.nextDouble() * Math.PI * 2.0D;
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                // Sky particles start 25 to 30 blocks above the center and drift down at 0.08 per
                // tick with a small random sideways drift.
                double startY = pos.f_82480_ + 25.0D + random.nextDouble() * 5.0D;

                double vy = -0.08D;
                double vx = (random.nextDouble() - 0.5D) * 0.03D;
                double vz = (random.nextDouble() - 0.5D) * 0.03D;

                level.m_7106_(ParticleTypes.f_123783_, x, startY, z, vx, vy, vz);
                if (random.nextFloat() < 0.3F) {
                    level.m_7106_(ParticleTypes.f_123746_, x, startY - 2.0D, z, vx * 0.5D, vy * 0.8D, vz * 0.5D);
                }
            }
        }

        private void spawnFeathers() {
            // 2 to 4 tears per tick over 120 ticks is 240 to 480 in all, so the 350 spots can run
            // out before the phase ends; the check below then spawns nothing.
            int tearsThisTick = 2 + random.nextInt(3);
            for (int i = 0; i < tearsThisTick; i++) {
                if (spawnIndex < landingSpots.size()) {
                    Vec3 spot = tearQueue.get(spawnIndex);
                    spawnIndex++;

                    double startY = pos.f_82480_ + 20.0D + random.nextDouble() * 5.0D;

                    double vy = -0.12D;
                    // The sway phase mixes the age with the spot's own coordinate, so neighboring
                    // tears sway out of step.
                    double vx = Math.sin(age * 0.05D + spot.f_82479_) * 0.03D;
                    double vz = Math.cos(age * 0.05D + spot.f_82481_) * 0.03D;

                    level.m_7106_(ParticleTypes.f_175821_, spot.f_82479_, startY, spot.f_82481_, vx, vy, vz);
                    if (random.nextFloat() < 0.4F) {
                        level.m_7106_(ParticleTypes.f_276452_, spot.f_82479_ + 0.2D, startY, spot.f_82481_ + 0.2D, vx, vy, vz);
                    }
                }
            }
        }

        private void spawnImplosion() {
            // 9 per tick over the 40 implosion ticks reaches 360, which is at least 350, so every
            // spot implodes and the last ticks skip through the guard.
            int implosionsPerTick = 9;
            for (int i = 0; i < implosionsPerTick; i++) {
                if (implosionIndex < landingSpots.size()) {
                    Vec3 spot = tearQueue.get(implosionIndex);
                    implosionIndex++;

                    level.m_7106_(ParticleTypes.f_123747_, spot.f_82479_, spot.f_82480_ + 0.5D, spot.f_82481_, 0.0D, 0.0D, 0.0D);

                    for (int j = 0; j < 6; j++) {
                        double angle = random.nextDouble() * Math.PI * 2.0D;
                        double r = 1.5D + random.nextDouble() * 0.5D;
                        double x = spot.f_82479_ + Math.cos(angle) * r;
                        double z = spot.f_82481_ + Math.sin(angle) * r;

                        // The velocity is the negated radial direction, so dust starting 1.5 to
                        // 2.0 blocks out moves in toward the spot.
                        double vx = -Math.cos(angle) * 0.4D;
                        double vz = -Math.sin(angle) * 0.4D;

                        level.m_7106_(VOID_BLACK, x, spot.f_82480_ + 0.5D, z, vx, 0.05D, vz);
                        level.m_7106_(VOID_PURPLE, x, spot.f_82480_ + 0.8D, z, vx * 0.8D, 0.1D, vz * 0.8D);
                    }
                }
            }
        }

        private void spawnVoidCraters() {
            for (Vec3 spot : landingSpots) {
                // Each spot rolls 15% per tick, so about 52 of the 350 spots emit on a given tick.
                if (random.nextFloat() < 0.15F) {
                    level.m_7106_(ParticleTypes.f_123755_, spot.f_82479_, spot.f_82480_ + 0.2D, spot.f_82481_, 0.0D, 0.05D, 0.0D);

                    for (int i = 0; i < 3; i++) {
                        // Three points 120 degrees apart turn 0.1 rad per tick, and the velocity
                        // below is tangent to the circle, so the purple dust swirls around the
                        // crater.
                        double angle = age * 0.1D + i * (Math.PI * 2.0D / 3.0D);
                        double r = 0.8D;
                        double x = spot.f_82479_ + Math.cos(angle) * r;
                        double z = spot.f_82481_ + Math.sin(angle) * r;

                        double vx = -Math.sin(angle) * 0.05D;
                        double vz = Math.cos(angle) * 0.05D;

                        level.m_7106_(VOID_PURPLE, x, spot.f_82480_ + 0.5D, z, vx, 0.02D, vz);
                    }

                    if (random.nextFloat() < 0.1F) {
                        level.m_7106_(ParticleTypes.f_123746_, spot.f_82479_, spot.f_82480_ + 1.0D, spot.f_82481_, 0.0D, 0.1D, 0.0D);
                    }
                }
            }
        }

        public boolean isDead() {
            // Becomes true at age 200, after that tick's crater step has run, so the instance is
            // removed before any later age.
            return age >= (FEATHER_DURATION + IMPLOSION_DURATION + VOID_DURATION);
        }

        public Vec3 getPos() {
            return pos;
        }

        public int getAge() {
            return age;
        }

        public List<Vec3> getLandingSpots() {
            return landingSpots;
        }

        /**
         * Rises linearly through the feather phase, stays at 1 during implosion and falls through
         * the void phase. Example: age 60 gives 0.5, and age 190 gives voidAge 30, so 1 − 30/60 =
         * 0.5.
         */
        public float getShapeAlpha() {
            if (age <= FEATHER_DURATION) {
                return (float) age / FEATHER_DURATION;
            } else if (age > FEATHER_DURATION + IMPLOSION_DURATION) {
                int voidAge = age - FEATHER_DURATION - IMPLOSION_DURATION;
                return 1.0F - (float) voidAge / VOID_DURATION;
            }
            return 1.0F;
        }
    }
}
