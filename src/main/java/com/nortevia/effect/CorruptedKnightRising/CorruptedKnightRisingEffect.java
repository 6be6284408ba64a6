/*
 * Drives a client-side boss attack effect in three phases, built from particles. spawnRising
 * queues an instance for a boss position and a target position, and onClientTick advances every
 * queued instance once per client tick, dropping each one when its run ends. Each RisingInstance
 * counts its own age and picks a phase from it: it scatters a ring at the boss's feet, then throws
 * a band of particles upward, then fills a tall vertical band across the boss-to-target line. The
 * renderer draws from the same list, and the progress getters turn age into the 0–1 values it
 * uses.
 */
package com.nortevia.effect.CorruptedKnightRising;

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
 * 腐化骑士上挑特效：
 * - 下蹲聚气（0-20 ticks）
 * - 弧形刀光快速向上粉色刀刃（20-40 ticks）
 * - 天裂垂直黑暗裂痕升起（41-115 ticks，总持续75 ticks）
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightRisingEffect {

    /**
     * Live instances: spawnRising appends, onClientTick removes finished ones, and the renderer
     * walks the same list through getActiveRisings.
     */
    private static final List<RisingInstance> ACTIVE_RISINGS = new ArrayList<>();

    // 时间配置（ticks）
    public static final int CROUCH_DURATION = 20;
    /**
     * The phases are chained, so crouch ends at age 20, slash at age 40 and the rift at age 115.
     * tick, isDead, the getters and the renderer all compare age against these sums.
     */
    public static final int SLASH_DURATION = 20;
    public static final int RIFT_DURATION = 75;   // 天裂持续75 ticks
    /**
     * This is the vertical spread of the rift particles; the renderer hard-codes the same 10-block
     * height for its rift quad.
     */
    public static final double RIFT_HEIGHT = 10.0; // 黑暗裂痕升起高度（格）

    /**
     * Each colour is RGB in the 0–1 range plus a particle scale. This pink matches the one the
     * renderer uses for the crouch ring, the crescent and the rift edge.
     */
    private static final DustParticleOptions NEON_PINK =
        new DustParticleOptions(new Vector3f(1.0f, 0.2f, 0.8f), 1.5f);
    private static final DustParticleOptions VOID_BLACK =
        new DustParticleOptions(new Vector3f(0.02f, 0.0f, 0.05f), 1.8f);
    private static final DustParticleOptions ELECTRIC_PURPLE =
        new DustParticleOptions(new Vector3f(0.7f, 0.1f, 1.0f), 1.0f);

    /**
     * Without a loaded client level the request is silently dropped. Only the difference between
     * the two positions is used, to orient the slash and the rift.
     */
    public static void spawnRising(Vec3 bossPos, Vec3 targetPos) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_RISINGS.add(new RisingInstance(level, bossPos, targetPos));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // The tick event fires at both the start and the end of a tick. Acting on END alone
        // advances each instance once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<RisingInstance> it = ACTIVE_RISINGS.iterator();
        while (it.hasNext()) {
            RisingInstance rising = it.next();
            rising.tick();
            // isDead is checked after tick, so the final age-115 rift frame is still emitted
            // before the instance is removed.
            if (rising.isDead()) it.remove();
        }
    }

    /**
     * Returns the live list itself, not a snapshot.
     */
    public static List<RisingInstance> getActiveRisings() {
        return ACTIVE_RISINGS;
    }

    public static class RisingInstance {
        private final ClientLevel level;
        private final Vec3 bossPos;
        private final Vec3 targetPos;
        /**
         * Age is 0 until the first tick. tick increments it before choosing a phase, so the phases
         * run on ages 1–20, 21–40 and 41–115.
         */
        private int age = 0;
        private final Random random = new Random();

        public RisingInstance(ClientLevel level, Vec3 bossPos, Vec3 targetPos) {
            this.level = level;
            this.bossPos = bossPos;
            this.targetPos = targetPos;
        }

        public void tick() {
            age++;
            if (age <= CROUCH_DURATION) {
                spawnCrouch();
            } else if (age <= CROUCH_DURATION + SLASH_DURATION) {
                spawnSlash();
            } else if (age <= CROUCH_DURATION + SLASH_DURATION + RIFT_DURATION) {
                spawnRift();
            }
        }

        /**
         * Eight random points per tick on a ring of radius 1.2–1.7 around the boss. Each point
         * gets a slow dark dust just above the ground and a second, faster-rising particle
         * slightly higher.
         */
        private void spawnCrouch() {
            for (int i = 0; i < 8; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                double r = 1.2 + random.nextDouble() * 0.5;
                double x = bossPos.f_82479_ + Math.cos(angle) * r;
                double z = bossPos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(VOID_BLACK, x, bossPos.f_82480_ + 0.1, z, 0, 0.02, 0);
                level.m_7106_(ParticleTypes.f_123755_, x, bossPos.f_82480_ + 0.2, z, 0, 0.05, 0);
            }
            // On ages 3, 6, …, 18 one pink spark appears within ±0.4 of the boss centre, 0.8 up,
            // moving downward.
            if (age % 3 == 0) {
                double sparkX = bossPos.f_82479_ + (random.nextDouble() - 0.5) * 0.8;
                double sparkZ = bossPos.f_82481_ + (random.nextDouble() - 0.5) * 0.8;
                level.m_7106_(NEON_PINK, sparkX, bossPos.f_82480_ + 0.8, sparkZ, 0, -0.15, 0);
            }
        }

        private void spawnSlash() {
            // slashAge runs from 1 to 20, so progress runs from 0.05 to 1.0. For example, age 30
            // gives slashAge 10, progress 0.5 and a height of 1 + 0.5·4 = 3 above the boss.
            int slashAge = age - CROUCH_DURATION;
            float progress = slashAge / (float) SLASH_DURATION;
            // 刀光垂直向上
            double currentY = bossPos.f_82480_ + 1.0 + progress * 4.0;
            for (int i = 0; i < 15; i++) {
                // Each of the 15 particles is jittered ±1 vertically and ±0.5 horizontally around
                // that height. About 40% also get a second particle type.
                double offsetY = (random.nextDouble() - 0.5) * 2.0;
                double offsetX = (random.nextDouble() - 0.5) * 1.0;
                double offsetZ = (random.nextDouble() - 0.5) * 1.0;
                level.m_7106_(NEON_PINK, bossPos.f_82479_ + offsetX, currentY + offsetY, bossPos.f_82481_ + offsetZ, 0, 0.3, 0);
                if (random.nextFloat() < 0.4f) {
                    level.m_7106_(ParticleTypes.f_175827_, bossPos.f_82479_ + offsetX, currentY + offsetY, bossPos.f_82481_ + offsetZ, 0, 0.2, 0);
                }
            }
            // Only ages 21 and 22 add a single burst particle, 1 block above the boss.
            if (slashAge <= 2) {
                level.m_7106_(ParticleTypes.f_123747_, bossPos.f_82479_, bossPos.f_82480_ + 1.0, bossPos.f_82481_, 0, 0, 0);
            }
        }

        private void spawnRift() {
            // 在垂直裂痕范围内随机生成粒子
            for (int i = 0; i < 15; i++) {
                double heightOffset = random.nextDouble() * RIFT_HEIGHT;
                double widthOffset = (random.nextDouble() - 0.5) * 1.5;
                // right is dir turned 90° in the horizontal plane, so the band lies across the
                // boss-to-target line, matching the renderer's rift quad. dir is normalised in 3D,
                // so a height difference makes right shorter than 1 and the band narrower.
                Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
                Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
                double x = bossPos.f_82479_ + right.f_82479_ * widthOffset;
                double z = bossPos.f_82481_ + right.f_82481_ * widthOffset;
                double y = bossPos.f_82480_ + 0.5 + heightOffset;
                // Every point gets a sinking dark dust; about 30% also get a drifting pink one and
                // about 10% a rising purple one.
                level.m_7106_(VOID_BLACK, x, y, z, 0, -0.05, 0);
                if (random.nextFloat() < 0.3f) {
                    level.m_7106_(NEON_PINK, x, y, z, (random.nextDouble() - 0.5) * 0.1, 0.05, (random.nextDouble() - 0.5) * 0.1);
                }
                if (random.nextFloat() < 0.1f) {
                    level.m_7106_(ELECTRIC_PURPLE, x, y, z, 0, 0.1, 0);
                }
            }
        }

        public boolean isDead() {
            return age >= CROUCH_DURATION + SLASH_DURATION + RIFT_DURATION;
        }

        // Getters
        public Vec3 getBossPos() { return bossPos; }
        public Vec3 getTargetPos() { return targetPos; }
        public int getAge() { return age; }
        /**
         * Age 10 gives 0.5; from age 20 on the value stays at 1.
         */
        public float getCrouchProgress() {
            if (age <= CROUCH_DURATION) return age / (float) CROUCH_DURATION;
            return 1.0f;
        }
        /**
         * Age 30 gives 0.5.
         */
        public float getSlashProgress() {
            if (age <= CROUCH_DURATION) return 0f;
            if (age > CROUCH_DURATION + SLASH_DURATION) return 1f;
            return (age - CROUCH_DURATION) / (float) SLASH_DURATION;
        }
        public float getRiftAlpha() {
            if (age <= CROUCH_DURATION + SLASH_DURATION) return 0f;
            // Alpha stays at 1 until age 100, where progress is 60/75 = 0.8. It then falls
            // linearly: at age 107.5 progress is 0.9 and alpha 0.5, and at age 115 alpha reaches
            // 0.
            float progress = (age - CROUCH_DURATION - SLASH_DURATION) / (float) RIFT_DURATION;
            return 1.0f - Math.max(0f, (progress - 0.8f) / 0.2f); // 最后20%淡出
        }
    }
}
