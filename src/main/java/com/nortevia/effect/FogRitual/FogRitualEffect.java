/*
 * Runs fog-ritual particle effects on the client: spawnFogRitual adds an instance at a position,
 * and onClientTick advances each instance once per client tick and removes finished ones. Each
 * instance moves through three phases by its age. It expands the fog for EXPAND_DURATION ticks,
 * holds it dense for DENSE_DURATION, then shrinks it for FADE_DURATION, 600 ticks in all, emitting
 * particles into the level captured at spawn.
 */
package com.nortevia.effect.FogRitual;

import java.util.ArrayList;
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
public class FogRitualEffect {

    private static final List<FogRitualInstance> ACTIVE_FOGS = new ArrayList<>();

    public static final int EXPAND_DURATION = 40;

    public static final int DENSE_DURATION = 520;

    public static final int FADE_DURATION = 40;

    /**
     * Horizontal radius of the fog disc around the spawn position; FOG_HEIGHT is the vertical span
     * above that position.
     */
    public static final double AREA_RADIUS = 25.0;

    public static final double FOG_HEIGHT = 8.0;

    /**
     * Dust options take a colour and a scale; these large scales make each particle a wide puff,
     * with DARK_FOG greyer and smaller.
     */
    private static final DustParticleOptions COLORED_FOG = new DustParticleOptions(
            new Vector3f(0.85f, 0.9f, 0.95f),
            18.0f
    );

    private static final DustParticleOptions DARK_FOG = new DustParticleOptions(
            new Vector3f(0.5f, 0.55f, 0.6f),
            12.0f
    );

    public static void spawnFogRitual(Vec3 pos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // No instance is created while no client level is loaded.
        if (level != null) {
            ACTIVE_FOGS.add(new FogRitualInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        // Removing through the iterator lets finished instances be dropped while the list is being
        // walked.
        var it = ACTIVE_FOGS.iterator();
        while (it.hasNext()) {
            FogRitualInstance fog = it.next();
            fog.tick();
            if (fog.isDead()) {
                it.remove();
            }
        }
    }

    public static List<FogRitualInstance> getActiveFogs() {
        // Returns the live list rather than a copy, so callers see the removals made in
        // onClientTick.
        return ACTIVE_FOGS;
    }

    public static class FogRitualInstance {
        private final ClientLevel level;
        private final Vec3 pos;
        private int age = 0;
        private final Random random = new Random();

        public FogRitualInstance(ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            this.age++;

            // age is incremented first, so ages 1 to 40 expand, 41 to 560 stay dense and 561 to
            // 600 fade. At age 600 the instance still emits fading particles before isDead has it
            // removed.
            if (age <= EXPAND_DURATION) {
                spawnExpandingFog();
            } else if (age <= EXPAND_DURATION + DENSE_DURATION) {
                spawnDenseFog();
            } else if (age <= EXPAND_DURATION + DENSE_DURATION + FADE_DURATION) {
                spawnFadingFog();
            }
        }

        private void spawnExpandingFog() {
            // The radius grows linearly, reaching 12.5 at age 20 and 25 at age 40. Because r is
            // uniform, more particles fall per unit of area near the centre than at the rim.
            float progress = (float) age / EXPAND_DURATION;
            double currentRadius = AREA_RADIUS * progress;

            for (int i = 0; i < 50; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * currentRadius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + random.nextDouble() * FOG_HEIGHT;

                level.m_7106_(COLORED_FOG, x, y, z, 0, 0, 0);
                level.m_7106_(ParticleTypes.f_123755_, x, y, z, 0, 0, 0);
            }
        }

        private void spawnDenseFog() {
            for (int i = 0; i < 80; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of a uniform value spreads the points evenly over the
                // disc's area instead of bunching them at the centre.
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                // This first layer stays 1 to 2.5 above the base with slight horizontal drift,
                // while the second loop fills the full FOG_HEIGHT.
                double y = pos.f_82480_ + 1 + random.nextDouble() * 1.5;

                double vx = (random.nextDouble() - 0.5) * 0.01;
                double vz = (random.nextDouble() - 0.5) * 0.01;

                level.m_7106_(ParticleTypes.f_123755_, x, y, z, vx, 0, vz);
                level.m_7106_(ParticleTypes.f_123796_, x, y, z, vx, 0, vz);
            }

            for (int i = 0; i < 100; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = Math.sqrt(random.nextDouble()) * AREA_RADIUS;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + random.nextDouble() * FOG_HEIGHT;

                double vx = (random.nextDouble() - 0.5) * 0.02;
                double vz = (random.nextDouble() - 0.5) * 0.02;

                level.m_7106_(COLORED_FOG, x, y, z, vx, 0, vz);

                // Roughly 30% of the coloured puffs get a darker companion drifting at half their
                // speed.
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(DARK_FOG, x, y, z, vx * 0.5, 0, vz * 0.5);
                }
            }
        }

        private void spawnFadingFog() {
            // progress runs from 0.025 at age 561 to 1 at age 600, so the radius shrinks to 12.5
            // at age 580 and to 0 at the end. These particles are given an upward velocity of
            // 0.05.
            float progress = (float) (age - EXPAND_DURATION - DENSE_DURATION) / FADE_DURATION;
            double currentRadius = AREA_RADIUS * (1 - progress);

            for (int i = 0; i < 40; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = random.nextDouble() * currentRadius;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + random.nextDouble() * FOG_HEIGHT;

                level.m_7106_(ParticleTypes.f_123755_, x, y, z, 0, 0.05, 0);
                level.m_7106_(COLORED_FOG, x, y, z, 0, 0.05, 0);
            }
        }

        public boolean isDead() {
            return age >= EXPAND_DURATION + DENSE_DURATION + FADE_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }
    }
}
