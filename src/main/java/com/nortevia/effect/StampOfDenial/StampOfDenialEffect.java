package com.nortevia.effect.StampOfDenial;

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
 * Client-only tick subscriber for the contract collector's Stamp of Denial: a seal gathers above
 * the target during the wind-up, falls, and leaves a ring of ink where it lands.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class StampOfDenialEffect {

    /**
     * getActiveStamps hands out this list itself, not a copy.
     */
    private static final List<StampInstance> ACTIVE_STAMPS = new ArrayList<>();

    /** Matches the collector's 15-tick wind-up, so the seal lands when the server deals damage. */
    public static final int WINDUP_DURATION = 15;
    public static final int IMPACT_DURATION = 25;
    /** The damage radius the collector uses. */
    public static final double RADIUS = 5.0;
    private static final double DROP_HEIGHT = 6.0;

    private static final DustParticleOptions SEAL_RED = new DustParticleOptions(new Vector3f(0.75f, 0.05f, 0.08f), 1.6f);
    private static final DustParticleOptions INK_BLACK = new DustParticleOptions(new Vector3f(0.05f, 0.02f, 0.05f), 1.2f);
    private static final DustParticleOptions GOLD_EDGE = new DustParticleOptions(new Vector3f(0.8f, 0.6f, 0.1f), 0.9f);

    /**
     * Drops the request when no client level is loaded.
     */
    public static void spawnStamp(Vec3 bossPos, Vec3 targetPos) {
        // The stamp keeps the level it was spawned in.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_STAMPS.add(new StampInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only END counts, so each stamp ages one step per game tick.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<StampInstance> it = ACTIVE_STAMPS.iterator();
        while (it.hasNext()) {
            StampInstance stamp = it.next();
            stamp.tick();
            // Removing through the iterator lets the list shrink mid-loop; a stamp is dropped on
            // the tick it reaches age 40.
            if (stamp.isDead()) it.remove();
        }
    }

    public static List<StampInstance> getActiveStamps() {
        return ACTIVE_STAMPS;
    }

    public static class StampInstance {
        private final ClientLevel level;
        private final Vec3 bossPos, targetPos;
        private final Random random = new Random();
        private int age = 0;

        public StampInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        /**
         * Ages 1 to 15 are the wind-up, with the seal falling from 6 blocks above the target;
         * ages 16 to 40 are the impact. isDead turns true at 40.
         */
        public void tick() {
            // Incrementing first makes the first tick age 1, so the wind-up covers exactly 15
            // ticks.
            age++;
            if (age <= WINDUP_DURATION) {
                spawnWindup();
            } else if (age <= WINDUP_DURATION + IMPACT_DURATION) {
                spawnImpact(age - WINDUP_DURATION);
            }
        }

        /** Where the seal is now: it falls from DROP_HEIGHT to the target over the wind-up. */
        public Vec3 getSealPosition() {
            float progress = Math.min(1.0f, age / (float) WINDUP_DURATION);
            // Height is 6 * (1 - p²) with p = age / 15: age 5 gives 5.33, age 15 gives 0. The seal
            // starts slowly and speeds up as it falls.
            return targetPos.m_82520_(0.0, DROP_HEIGHT * (1.0 - progress * progress), 0.0);
        }

        private void spawnWindup() {
            Vec3 seal = getSealPosition();
            // The seal face: a small disc of red dust.
            for (int i = 0; i < 12; i++) {
                double angle = (Math.PI * 2.0 * i) / 12.0;
                level.m_7106_(SEAL_RED, seal.f_82479_ + Math.cos(angle) * 0.9, seal.f_82480_, seal.f_82481_ + Math.sin(angle) * 0.9, 0, 0, 0);
            }
            // A faint line of ink from the boss to the seal marks who cast it.
            Vec3 step = seal.m_82546_(bossPos).m_82490_(1.0 / 8.0);
            // i runs 1 to 7, so the points sit between boss and seal and leave out both ends.
            for (int i = 1; i < 8; i++) {
                Vec3 p = bossPos.m_82549_(step.m_82490_(i));
                level.m_7106_(INK_BLACK, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
            }
            // The landing ring shows where the stamp will fall.
            if (age % 3 == 0) {
                // At ages 3, 6, 9, 12 and 15, five rings in all.
                spawnRing(RADIUS, GOLD_EDGE, 24);
            }
        }

        private void spawnImpact(int impactAge) {
            // The burst plays once, on the first impact tick.
            if (impactAge == 1) {
                spawnRing(RADIUS, SEAL_RED, 48);
                for (int i = 0; i < 20; i++) {
                    // Sideways spread of ±0.4, upward 0 to 0.4.
                    double vx = (random.nextDouble() - 0.5) * 0.8;
                    double vy = random.nextDouble() * 0.4;
                    double vz = (random.nextDouble() - 0.5) * 0.8;
                    level.m_7106_(ParticleTypes.f_123797_, targetPos.f_82479_, targetPos.f_82480_ + 0.3, targetPos.f_82481_, vx, vy, vz);
                }
            }
            // The ink mark lingers, drawn in a little less each tick.
            double radius = RADIUS * (1.0 - impactAge / (double) (IMPACT_DURATION + 1));
            spawnRing(radius, INK_BLACK, 16);
        }

        private void spawnRing(double radius, DustParticleOptions dust, int points) {
            for (int i = 0; i < points; i++) {
                double angle = (Math.PI * 2.0 * i) / points;
                // Rings sit 0.1 above the target and drift slowly upward.
                level.m_7106_(dust, targetPos.f_82479_ + Math.cos(angle) * radius, targetPos.f_82480_ + 0.1, targetPos.f_82481_ + Math.sin(angle) * radius, 0, 0.02, 0);
            }
        }

        public boolean isDead() {
            return age >= WINDUP_DURATION + IMPACT_DURATION;
        }

        public int getAge() { return age; }
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
    }
}
