/*
 * Drives a client-side boss attack effect as timed particle bursts. spawnPrism records a
 * PrismInstance against the current client level in a shared list. At the END phase of each client
 * tick, every instance advances and emits particles chosen by its age. Instances are removed once
 * they finish, throw, or belong to a level that is no longer current. Each instance passes through
 * a charge phase above the boss, a sweep phase where a beam swings around the boss-to-target
 * heading, and a fade phase around the target. The renderer reads the same list and each
 * instance's accessors to draw geometry that matches the phase.
 */
package com.nortevia.effect.GoldenTreeSolarPrism;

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
public class GoldenTreeSolarPrismEffect {
    /**
     * spawnPrism adds entries and onClientTick removes them, either through its iterator or by
     * clearing the whole list; getActivePrisms hands out this same list.
     */
    private static final List<PrismInstance> ACTIVE_PRISMS = new ArrayList<>();

    /**
     * Phase lengths count client ticks, since age rises by one per END tick: charge covers ages 1
     * to 40, sweep 41 to 160 and fade 161 to 200.
     */
    public static final int CHARGE_DURATION = 40;
    public static final int SWEEP_DURATION = 120;
    public static final int FADE_DURATION = 40;
    /**
     * Measured in world units from the boss position; the width is split evenly across the centre
     * line, 8 each way.
     */
    public static final double BEAM_LENGTH = 132.0;
    public static final double BEAM_WIDTH = 16.0;

    /**
     * True only while the given level is still the client's current level and a player exists, so
     * an instance created in a level the client has since left reads as not alive.
     */
    private static boolean clientLevelAlive(ClientLevel level) {
        Minecraft mc = Minecraft.m_91087_();
        return level != null && mc.f_91073_ == level && mc.f_91074_ != null;
    }

    /**
     * Dust colour and scale for the beam core, the beam edge and the ground marks.
     */
    private static final DustParticleOptions BEAM_CORE = new DustParticleOptions(
            new Vector3f(1.0f, 1.0f, 0.9f), 2.5f);
    private static final DustParticleOptions BEAM_EDGE = new DustParticleOptions(
            new Vector3f(1.0f, 0.7f, 0.0f), 1.8f);
    private static final DustParticleOptions SCORCHED = new DustParticleOptions(
            new Vector3f(0.2f, 0.1f, 0.0f), 1.5f);

    /**
     * Does nothing when there is no client level, so a call made before a level loads is dropped
     * rather than queued.
     */
    public static void spawnPrism(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_PRISMS.add(new PrismInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each prism advances once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;
        // Leaving the world discards every prism at once, so none carries over into the next
        // level.
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) {
            ACTIVE_PRISMS.clear();
            return;
        }

        // Removal goes through the iterator so the list can shrink while it is being walked.
        Iterator<PrismInstance> it = ACTIVE_PRISMS.iterator();
        while (it.hasNext()) {
            PrismInstance p = it.next();
            if (!p.isLevelAlive()) {
                it.remove();
                continue;
            }

            // A prism whose tick throws is dropped on its own, and the others keep running.
            try {
                p.tick();
            } catch (RuntimeException ignored) {
                it.remove();
                continue;
            }

            // Checked after tick, so a prism reaching age 200 still emits its last fade burst
            // before removal.
            if (p.isDead()) it.remove();
        }
    }

    /**
     * Returns the live list itself rather than a copy, so the renderer sees every addition and
     * removal.
     */
    public static List<PrismInstance> getActivePrisms() {
        return ACTIVE_PRISMS;
    }

    /**
     * Holds one attack's fixed boss and target positions plus its age; every visual value is
     * derived from age, which keeps the particle and render paths in step.
     */
    public static class PrismInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        private int age = 0;
        private final Random random = new Random();

        public PrismInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            if (!isLevelAlive()) {
                // Forces isDead to report true so onClientTick drops the instance; half the int
                // maximum keeps the value far from wrap-around.
                age = Integer.MAX_VALUE / 2;
                return;
            }

            // Incremented before the phase checks, so the first tick runs at age 1 and charge
            // spans exactly 40 ticks.
            age++;

            if (age <= CHARGE_DURATION) {
                spawnCharge();
            } else if (age <= CHARGE_DURATION + SWEEP_DURATION) {
                spawnSweep();
            } else if (age <= CHARGE_DURATION + SWEEP_DURATION + FADE_DURATION) {
                spawnFade();
            }
        }

        private void spawnCharge() {
            float progress = age / (float) CHARGE_DURATION;

            // Three dust particles per tick start 30 to 60 above the boss, within one unit either
            // side horizontally, and move down at 0.5.
            for (int i = 0; i < 3; i++) {
                double y = bossPos.f_82480_ + 30.0 + random.nextDouble() * 30.0;
                level.m_7106_(BEAM_CORE,
                        bossPos.f_82479_ + (random.nextDouble() - 0.5) * 2.0,
                        y,
                        bossPos.f_82481_ + (random.nextDouble() - 0.5) * 2.0,
                        0, -0.5, 0);
            }

            // Fires on ages 4, 8 and so on up to 40, ten particles in all, each 25 above the boss.
            if (age % 4 == 0) {
                level.m_7106_(ParticleTypes.f_123747_,
                        bossPos.f_82479_, bossPos.f_82480_ + 25.0, bossPos.f_82481_,
                        0, 0, 0);
            }
        }

        private void spawnSweep() {
            int sweepAge = age - CHARGE_DURATION;
            float progress = sweepAge / (float) SWEEP_DURATION;

            // One full sine period over the sweep swings the beam to +1.2 radians at progress
            // 0.25, back through the base heading at 0.5, and to -1.2 at 0.75.
            double sweepAngle = Math.sin(progress * Math.PI * 2) * 1.2;
            // atan2 of the z and x differences gives the heading from boss to target in the
            // horizontal plane; height is ignored.
            double baseAngle = Math.atan2(targetPos.f_82481_ - bossPos.f_82481_, targetPos.f_82479_ - bossPos.f_82479_);
            double currentAngle = baseAngle + sweepAngle;

            for (int i = 0; i < 3; i++) {
                double dist = random.nextDouble() * BEAM_LENGTH;
                double widthOffset = (random.nextDouble() - 0.5) * BEAM_WIDTH;

                // Rotates the local point (dist along the beam, widthOffset across it) by
                // currentAngle; at angle 0 this gives x = boss x + dist and z = boss z +
                // widthOffset.
                double x = bossPos.f_82479_ + Math.cos(currentAngle) * dist - Math.sin(currentAngle) * widthOffset;
                double z = bossPos.f_82481_ + Math.sin(currentAngle) * dist + Math.cos(currentAngle) * widthOffset;
                double y = bossPos.f_82480_ + 3.0 + (random.nextDouble() - 0.5) * 2.0;

                level.m_7106_(BEAM_CORE, x, y, z, 0, 0, 0);

                // About 12 percent of core points also get an edge particle at the same spot.
                if (random.nextFloat() < 0.12f) {
                    level.m_7106_(BEAM_EDGE, x, y, z, 0, 0, 0);
                }
            }

            // A second, independent set of three random beam points marks the ground at boss
            // height, drifting slowly upward.
            for (int i = 0; i < 3; i++) {
                double dist = random.nextDouble() * BEAM_LENGTH;
                double widthOffset = (random.nextDouble() - 0.5) * BEAM_WIDTH;

                double x = bossPos.f_82479_ + Math.cos(currentAngle) * dist - Math.sin(currentAngle) * widthOffset;
                double z = bossPos.f_82481_ + Math.sin(currentAngle) * dist + Math.cos(currentAngle) * widthOffset;

                level.m_7106_(SCORCHED, x, bossPos.f_82480_ + 0.1, z, 0, 0.05, 0);

                level.m_7106_(ParticleTypes.f_123755_, x, bossPos.f_82480_ + 0.2, z, 0, 0.1, 0);

                if (random.nextFloat() < 0.03f) {
                    level.m_7106_(ParticleTypes.f_123783_, x, bossPos.f_82480_ + 0.5, z, 0, 0.2, 0);
                }
            }
        }

        private void spawnFade() {
            for (int i = 0; i < 3; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads points evenly over the area of a
                // 20-unit disc around the target instead of bunching them at its centre.
                double r = Math.sqrt(random.nextDouble()) * 20;
                double x = targetPos.f_82479_ + Math.cos(angle) * r;
                double z = targetPos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(ParticleTypes.f_123755_, x, targetPos.f_82480_ + 0.5, z, 0, 0.1, 0);
            }
        }

        public boolean isLevelAlive() {
            return clientLevelAlive(level);
        }

        /**
         * Becomes true at age 200, the last fade tick, and also for the forced age set when the
         * level is gone.
         */
        public boolean isDead() {
            return age >= CHARGE_DURATION + SWEEP_DURATION + FADE_DURATION;
        }

        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }

        /**
         * Repeats the spawnSweep formula so the drawn beam points where the particles fall;
         * outside the sweep window it returns 0, not the target heading.
         */
        public float getSweepAngle() {
            if (age <= CHARGE_DURATION || age > CHARGE_DURATION + SWEEP_DURATION) return 0;
            float progress = (age - CHARGE_DURATION) / (float) SWEEP_DURATION;
            float baseAngle = (float) Math.atan2(targetPos.f_82481_ - bossPos.f_82481_, targetPos.f_82479_ - bossPos.f_82479_);
            return baseAngle + (float) (Math.sin(progress * Math.PI * 2.0) * 1.2);
        }

        /**
         * Rises linearly through the charge, for example age 10 gives 0.25, then holds at 1.
         */
        public float getChargeProgress() {
            return age <= CHARGE_DURATION ? age / (float) CHARGE_DURATION : 1.0f;
        }

        /**
         * Stays 1 through charge and sweep, then drops linearly over the fade: age 180 gives 1 -
         * 20/40 = 0.5 and age 200 gives 0.
         */
        public float getFadeAlpha() {
            if (age <= CHARGE_DURATION + SWEEP_DURATION) return 1.0f;
            return 1.0f - (age - CHARGE_DURATION - SWEEP_DURATION) / (float) FADE_DURATION;
        }
    }
}
