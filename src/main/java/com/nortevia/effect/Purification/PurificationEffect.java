/*
 * Runs client-side particle rituals. spawnPurification queues an instance at a position in the
 * current client level, and onClientTick advances every queued instance once per tick, dropping it
 * once isDead reports true. Each instance counts its age up and picks a stage from three 40-tick
 * windows, feeding dust and other particle options to level.m_7106_ around its position.
 * PurificationRenderer reads the same list through getActiveRituals, using each instance's
 * position, age and getShapeAlpha to draw shapes alongside the particles.
 */
package com.nortevia.effect.Purification;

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
public class PurificationEffect {

    /**
     * Entries are added only by spawnPurification and removed only in onClientTick; the renderer
     * just iterates it.
     */
    private static final List<PurificationInstance> ACTIVE_RITUALS = new ArrayList<>();

    /**
     * Stage lengths in ticks. With all three at 40, a ritual covers ages 1–40 cleanse, 41–80
     * ascension and 81–120 blessing, and the renderer reads the first two to time its pillar.
     */
    public static final int CLEANSE_DURATION = 40;
    public static final int ASCENSION_DURATION = 40;
    public static final int BLESSING_DURATION = 40;

    private static final DustParticleOptions HOLY_GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.9f, 0.5f), 1.5f);
    private static final DustParticleOptions PURE_WHITE = new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), 1.2f);
    private static final DustParticleOptions CURSE_BLACK = new DustParticleOptions(new Vector3f(0.1f, 0.0f, 0.1f), 1.0f);

    public static void spawnPurification(Vec3 pos) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no loaded level the request is dropped rather than queued, since each instance
        // keeps the level it spawns into.
        if (level != null) {
            ACTIVE_RITUALS.add(new PurificationInstance(level, pos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so each ritual ages exactly one step per client tick rather
        // than two.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<PurificationInstance> it = ACTIVE_RITUALS.iterator();
        while (it.hasNext()) {
            PurificationInstance ritual = it.next();
            ritual.tick();
            // Removal goes through the iterator so the list can shrink mid-loop without a
            // ConcurrentModificationException. A ritual reaching age 120 still runs its last
            // blessing tick before being dropped.
            if (ritual.isDead()) {
                it.remove();
            }
        }
    }

    public static List<PurificationInstance> getActiveRituals() {
        return ACTIVE_RITUALS;
    }

    public static class PurificationInstance {
        private final net.minecraft.client.multiplayer.ClientLevel level;
        private final Vec3 pos;
        /**
         * Starts at 0 and is incremented before any stage check, so the first tick runs as age 1.
         */
        private int age = 0;
        private final Random random = new Random();

        public PurificationInstance(net.minecraft.client.multiplayer.ClientLevel level, Vec3 pos) {
            this.level = level;
            this.pos = pos;
        }

        public void tick() {
            age++;
            // Upper bounds are inclusive: age 40 is still cleanse and 41 is the first ascension
            // tick. No branch matches above 120.
            if (age <= CLEANSE_DURATION) {
                spawnCleanse();
            } else if (age <= CLEANSE_DURATION + ASCENSION_DURATION) {
                spawnAscension();
            } else if (age <= CLEANSE_DURATION + ASCENSION_DURATION + BLESSING_DURATION) {
                spawnBlessing();
            }
        }

        // 第一阶段：黑气消散
        private void spawnCleanse() {
            for (int i = 0; i < 15; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // A radius between 0.5 and 1.0 puts the dark ring around the position. The outward
                // velocity along the same angle makes it burst away from the centre.
                double r = 0.5 + random.nextDouble() * 0.5;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 0.5 + random.nextDouble() * 1.5;

                double vx = Math.cos(angle) * 0.3;
                double vz = Math.sin(angle) * 0.3;

                level.m_7106_(CURSE_BLACK, x, y, z, vx, 0.15, vz);
                level.m_7106_(ParticleTypes.f_123762_, x, y, z, vx * 0.5, 0.1, vz * 0.5);
            }
            // Fires on age 1 and every tenth age, giving 1, 10, 20, 30 and 40 within this stage.
            if (age == 1 || age % 10 == 0) {
                level.m_7106_(ParticleTypes.f_123747_, pos.f_82479_, pos.f_82480_ + 1, pos.f_82481_, 0, 0, 0);
            }
        }

        // 第二阶段：光芒升发
        private void spawnAscension() {
            // 1. 能量流
            for (int i = 0; i < 25; i++) {
                // The 25 points are evenly spaced about 0.251 rad apart, and the whole ring turns
                // 0.2 rad per tick, so it spins rather than scattering.
                double angle = age * 0.2 + i * (Math.PI * 2 / 25);
                double r = 0.6 + random.nextDouble() * 0.2;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + random.nextDouble() * 2.5;

                // The vector (-sin, cos) is tangent to the circle, which pushes each point
                // sideways along the ring as it rises.
                double vx = -Math.sin(angle) * 0.1;
                double vz = Math.cos(angle) * 0.1;

                level.m_7106_(HOLY_GOLD, x, y, z, vx, 0.2, vz);
                level.m_7106_(PURE_WHITE, x, y, z, vx * 0.8, 0.15, vz * 0.8);
            }

            // 2. 神圣标记
            if (age % 2 == 0) {
                for (int i = 0; i < 5; i++) {
                    double offsetX = (random.nextDouble() - 0.5) * 0.8;
                    double offsetZ = (random.nextDouble() - 0.5) * 0.8;
                    level.m_7106_(ParticleTypes.f_175827_, pos.f_82479_ + offsetX, pos.f_82480_ + 0.5, pos.f_82481_ + offsetZ, 0, 0.4, 0);
                    level.m_7106_(ParticleTypes.f_123809_, pos.f_82479_ + offsetX, pos.f_82480_ + 1.0, pos.f_82481_ + offsetZ, 0, 0.3, 0);
                }
            }
        }

        // 第三阶段：天堂洗礼
        private void spawnBlessing() {
            for (int i = 0; i < 10; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Taking the square root of the uniform draw spreads points evenly over the disc
                // of radius 2.5 instead of bunching them near the centre.
                double r = Math.sqrt(random.nextDouble()) * 2.5;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 1.0 + random.nextDouble() * 2.0;
                level.m_7106_(ParticleTypes.f_123748_, x, y, z, 0, 0.02, 0);
                level.m_7106_(HOLY_GOLD, x, y, z, 0, 0.01, 0);
            }

            // On every third age, eight pairs fall from 4 to 6 blocks above the position, inside a
            // 5 by 5 square, with negative vertical velocity.
            if (age % 3 == 0) {
                for (int i = 0; i < 8; i++) {
                    double x = pos.f_82479_ + (random.nextDouble() - 0.5) * 5.0;
                    double z = pos.f_82481_ + (random.nextDouble() - 0.5) * 5.0;
                    double y = pos.f_82480_ + 4.0 + random.nextDouble() * 2.0;
                    level.m_7106_(ParticleTypes.f_276452_, x, y, z, 0, -0.05, 0);
                    level.m_7106_(ParticleTypes.f_175821_, x, y, z, 0, -0.03, 0);
                }
            }
        }

        public boolean isDead() {
            // Uses >= so the instance counts as dead right after its 120th tick, the last age that
            // tick handles.
            return age >= CLEANSE_DURATION + ASCENSION_DURATION + BLESSING_DURATION;
        }

        public Vec3 getPos() { return pos; }
        public int getAge() { return age; }

        /**
         * Fades in across cleanse (age 20 gives 0.5), holds 1.0 through ascension, and fades out
         * across blessing (age 100 gives 1 - 20/40 = 0.5, age 120 gives 0). Before the first tick,
         * age 0 gives 0.
         */
        public float getShapeAlpha() {
            if (age <= CLEANSE_DURATION) return (float) age / CLEANSE_DURATION;
            if (age > CLEANSE_DURATION + ASCENSION_DURATION) {
                return 1.0f - (float)(age - CLEANSE_DURATION - ASCENSION_DURATION) / BLESSING_DURATION;
            }
            return 1.0f;
        }
    }
}
