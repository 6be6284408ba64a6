/*
 * Runs a client-side, timed spell sequence. Each startPunishment call queues an instance in a
 * shared static list, and every client tick advances each instance by one age step, spawns
 * particles around the ritual center and the target, and removes it once its age reaches 150.
 * Every tick, each instance looks up its target by UUID in the client level; while the target is
 * absent nothing is spawned, but the age still advances. Each strike stores two bolts with
 * endpoints, a random seed and a game-time stamp, and the renderer reads these, together with age
 * and alpha, through getActivePunishments and the instance getters.
 */
package com.nortevia.effect.LightningPunishment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

/**
 * Client-side effect for Lightning Punishment (天罚).
 * Manages visual particle effects and lightning animation
 * for the three-strike punishment sequence.
 * Rendering is handled by LightningPunishmentRenderer.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LightningPunishmentEffect {

    /**
     * Shared between the tick handler, which advances and removes instances, and the renderer,
     * which reads it every frame.
     */
    private static final List<PunishmentInstance> ACTIVE_PUNISHMENTS = new ArrayList<>();

    // Duration constants
    public static final int MARK_DURATION = 40;
    /**
     * Ticks between strikes. The removal age (150) and the fade start (130) assume these values,
     * so change them together.
     */
    public static final int STRIKE_INTERVAL = 30;
    /**
     * Caps the strike counter, so the striking phase ends at the third interval even though the
     * instance lives on until age 150.
     */
    public static final int TOTAL_STRIKES = 3;

    // Dusts
    private static final DustParticleOptions CURSE_DUST =
            new DustParticleOptions(new Vector3f(0.8f, 0.0f, 0.2f), 1.5f);
    /**
     * Colours are RGB components from 0 to 1 and the float is the particle scale; this dust
     * appears only in the sparks around the target during gathering.
     */
    private static final DustParticleOptions ELECTRIC_DUST =
            new DustParticleOptions(new Vector3f(0.5f, 0.8f, 1.0f), 1.2f);

    /**
     * Start a new punishment sequence.
     */
    public static void startPunishment(Vec3 ritualPos, UUID targetUUID) {
        // With no client level loaded the request is dropped. Nothing limits how many instances
        // are queued, even for the same target.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_PUNISHMENTS.add(
                    new PunishmentInstance(level, ritualPos, targetUUID));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so filtering on END advances each
        // instance exactly once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        // An explicit iterator lets finished instances be removed during the pass without a
        // ConcurrentModificationException.
        Iterator<PunishmentInstance> it = ACTIVE_PUNISHMENTS.iterator();
        while (it.hasNext()) {
            PunishmentInstance p = it.next();
            p.tick();
            // Removal follows tick directly, so an instance that reaches age 150 is gone before
            // any frame could draw it at that age.
            if (p.isDead()) it.remove();
        }
    }

    public static List<PunishmentInstance> getActivePunishments() {
        // Returns the live list rather than a copy, so the renderer sees additions and removals at
        // once and must not modify it.
        return ACTIVE_PUNISHMENTS;
    }

    /**
     * Internal instance representing a single lightning punishment sequence.
     */
    public static class PunishmentInstance {
        private final ClientLevel level;
        private final Vec3 ritualPos;
        private final UUID targetUUID;
        private int age = 0;
        /**
         * Each instance has its own unseeded generator, so particle scatter and bolt seeds differ
         * between instances.
         */
        private final Random random = new Random();

        // Strike tracking
        private int strikesLanded = 0;

        // Lightning bolts for rendering
        private final List<LightningBoltData> activeBolts = new ArrayList<>();

        public PunishmentInstance(ClientLevel level, Vec3 ritualPos, UUID targetUUID) {
            this.level = level;
            this.ritualPos = ritualPos;
            this.targetUUID = targetUUID;
        }

        /**
         * Linear scan over the client level's entities on every call. Returns null when the target
         * is not present on this client.
         */
        private Entity findTarget() {
            for (Entity e : level.m_104735_()) {
                if (e.m_20148_().equals(targetUUID)) return e;
            }
            return null;
        }

        public void tick() {
            age++;
            Entity target = findTarget();
            if (target == null) return;
            // The aim point is the feet position raised by half the entity height. For example, a
            // 1.8-tall entity gives a point 0.9 above its feet.
            Vec3 targetPos = target.m_20182_().m_82520_(0,
                    target.m_20206_() * 0.5, 0);

            // === RITUAL APEX & ENERGY ACCUMULATION ===
            spawnRitualParticles();

            // === PHASE 1: Magic Gathering (Storm) & Waiting ===
            if (age <= MARK_DURATION || (age > MARK_DURATION && (age - MARK_DURATION) % STRIKE_INTERVAL < 15)) {
                // Runs through age 40, then for the first 15 ticks of each 30-tick interval: ages
                // 41–54, 70–84, 100–114 and 130–144. It therefore restarts on each strike tick.
                spawnGatheringStorm(targetPos);
            }

            // === PHASE 2: STRIKES ===
            // Strike 1 @ 70, Strike 2 @ 100, Strike 3 @ 130.
            if (age > MARK_DURATION && (age - MARK_DURATION) % STRIKE_INTERVAL == 0 && strikesLanded < TOTAL_STRIKES) {
                 // The modulo test alone would match every 30 ticks. strikesLanded stops it after
                 // three, and removal at 150 also comes before a fourth match at 160.
                 triggerLightningStrike(targetPos);
                 strikesLanded++;
            }

            // === PHASE 3: Curse Aura on Target ===
            spawnCurseAura(targetPos);
        }

        // ==================== Ritual Particles ====================

        private void spawnRitualParticles() {
            // Rises from 0 to 1 over the first 40 ticks and then stays at 1. Only the pillar below
            // uses it.
            float progress = Math.min(1.0f, age / (float) MARK_DURATION);

            // Outer ring particles — dense
            for (int i = 0; i < 12; i++) {
                // Twelve particles 30 degrees apart on a 4-block circle, rotating 0.05 radians per
                // tick.
                double angle = age * 0.05 + i * (Math.PI / 6);
                double x = ritualPos.f_82479_ + Math.cos(angle) * 4.0;
                double z = ritualPos.f_82481_ + Math.sin(angle) * 4.0;
                level.m_7106_(ParticleTypes.f_123809_,
                        x, ritualPos.f_82480_ + 0.2, z,
                        0, 0.05, 0);
            }

            // Inner ring — faster
            for (int i = 0; i < 10; i++) {
                // The negated age term turns this ring the opposite way at 0.08 radians per tick,
                // with ten particles 36 degrees apart at radius 3.
                double angle = -(age * 0.08) + i * (Math.PI / 5);
                double x = ritualPos.f_82479_ + Math.cos(angle) * 3.0;
                double z = ritualPos.f_82481_ + Math.sin(angle) * 3.0;
                level.m_7106_(CURSE_DUST,
                        x, ritualPos.f_82480_ + 0.3, z,
                        0, 0.05, 0);
            }

            // Rising motes from center pillar
            if (age % 2 == 0) {
                // Only on even ages, halving the spawn rate.
                level.m_7106_(ParticleTypes.f_123783_,
                        ritualPos.f_82479_, ritualPos.f_82480_ + 0.5, ritualPos.f_82481_,
                        (random.nextDouble() - 0.5) * 0.2, 0.2,
                        (random.nextDouble() - 0.5) * 0.2);
            }

            // Bottom glow
            if (age % 2 == 0) {
                level.m_7106_(ParticleTypes.f_123744_,
                        ritualPos.f_82479_ + 0.5, ritualPos.f_82480_ + 0.2, ritualPos.f_82481_, 0, 0.1, 0);
                level.m_7106_(ParticleTypes.f_123744_,
                        ritualPos.f_82479_ - 0.5, ritualPos.f_82480_ + 0.2, ritualPos.f_82481_, 0, 0.1, 0);
            }

            // Midway growing pillar of magic
            if (progress > 0.5f) {
                // The pillar appears once progress passes 0.5 (age 21) and reaches 3 blocks at age
                // 40. For example, age 30 gives progress 0.75 and height 2.25, placing its five
                // points at 0, 0.45, 0.9, 1.35 and 1.8 above the center.
                double pillarHeight = 3.0 * progress;
                for (int h = 0; h < 5; h++) {
                    double y = ritualPos.f_82480_ + (h / 5.0) * pillarHeight;
                    level.m_7106_(CURSE_DUST,
                            ritualPos.f_82479_ + (random.nextDouble() - 0.5) * 0.3,
                            y,
                            ritualPos.f_82481_ + (random.nextDouble() - 0.5) * 0.3,
                            0, 0.2, 0);
                }
            }
        }

        // ==================== 魔法汇聚风暴 (Gathering) ====================

        private void spawnGatheringStorm(Vec3 pos) {
            // Converging Magic - particles move towards target
            for (int i = 0; i < 15; i++) {
                double angle = random.nextDouble() * Math.PI * 2;
                // Spawn points lie 1 to 3 blocks out horizontally and 15 to 20 blocks above the
                // aim point.
                double r = 1.0 + random.nextDouble() * 2.0;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                double y = pos.f_82480_ + 15.0 + random.nextDouble() * 5.0;

                // Velocity towards target
                double vx = (pos.f_82479_ - x) * 0.05;
                // Horizontal velocity is 5% of the offset back toward the target. A point spawned
                // 2 blocks east gets vx of -0.1.
                double vz = (pos.f_82481_ - z) * 0.05;
                
                // Both particles share a position and drift, but the dust falls more slowly (-0.3
                // against -0.5).
                level.m_7106_(ParticleTypes.f_123755_, x, y, z, vx, -0.5, vz);
                level.m_7106_(CURSE_DUST, x, y, z, vx, -0.3, vz);
            }
            
            // Sparks around target
            if (age % 3 == 0) {
                // On every third tick, five sparks land within ±0.75 blocks horizontally and 0 to
                // 2 blocks above the aim point.
                for(int i=0; i<5; i++) {
                    double offsetX = (random.nextDouble() - 0.5) * 1.5;
                    double offsetZ = (random.nextDouble() - 0.5) * 1.5;
                    level.m_7106_(ELECTRIC_DUST, pos.f_82479_ + offsetX, pos.f_82480_ + random.nextDouble() * 2.0, pos.f_82481_ + offsetZ, 0, 0.1, 0);
                }
            }
        }

        // ==================== Lightning Strike ====================

        private void triggerLightningStrike(Vec3 pos) {
            // Burst high above the target
            level.m_7106_(ParticleTypes.f_123747_,
                    pos.f_82479_, pos.f_82480_ + 10.0, pos.f_82481_, 0, 0, 0);

            // Flash at the target
            level.m_7106_(ParticleTypes.f_123812_,
                    pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, 0, 0, 0);

            // Radial sparks
            for (int i = 0; i < 30; i++) {
                // Spread is ±0.75 horizontally and 0 to 1 upward. The second particle gets half
                // that velocity, so it stays closer to the impact.
                double vx = (random.nextDouble() - 0.5) * 1.5;
                double vy = random.nextDouble() * 1.0;
                double vz = (random.nextDouble() - 0.5) * 1.5;
                level.m_7106_(ParticleTypes.f_123755_,
                        pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx, vy, vz);
                level.m_7106_(ParticleTypes.f_123745_,
                        pos.f_82479_, pos.f_82480_ + 0.5, pos.f_82481_, vx * 0.5, vy * 0.5, vz * 0.5);
            }

            // Add detailed lightning bolt data for rendering
            activeBolts.add(new LightningBoltData(
                    new Vec3(pos.f_82479_ + (random.nextDouble()-0.5)*2, pos.f_82480_ + 25.0, pos.f_82481_ + (random.nextDouble()-0.5)*2),
                    pos.m_82520_(0, 0.5, 0),
                    random.nextLong(),
                    level.m_46467_()
            ));
            
            // Secondary bolt from ritual center
            activeBolts.add(new LightningBoltData(
                    ritualPos.m_82520_(0, 1.5, 0),
                    pos.m_82520_(0, 1.0, 0),
                    random.nextLong() + 999,
                    level.m_46467_()
            ));
        }

        // ==================== Curse Aura ====================

        private void spawnCurseAura(Vec3 pos) {
            // Four points 90 degrees apart on a 0.8-block circle, 1 block above the aim point,
            // turning 0.1 radians per tick. Like the ritual particles, this runs every tick the
            // target is found.
            for (int i = 0; i < 4; i++) {
                double angle = age * 0.1 + i * (Math.PI / 2);
                double r = 0.8;
                double x = pos.f_82479_ + Math.cos(angle) * r;
                double z = pos.f_82481_ + Math.sin(angle) * r;
                level.m_7106_(CURSE_DUST, x, pos.f_82480_ + 1.0, z, 0, 0.05, 0);
            }
        }

        /**
         * Age counts every tick even while the target is missing, so each instance ends 150 ticks
         * after it started.
         */
        public boolean isDead() {
            // 150 ticks total, leaving time after the last strike for the circle to fade
            return age >= 150;
        }

        public Vec3 getRitualPos() {
            return ritualPos;
        }

        public UUID getTargetUUID() {
            return targetUUID;
        }

        public int getAge() {
            return age;
        }

        /**
         * Get the ritual circle alpha value (for fade in/out).
         */
        public float getShapeAlpha() {
            // Fade-in runs over the mark phase. For example, age 20 gives 0.5.
            if (age <= MARK_DURATION) {
                return age / (float) MARK_DURATION;
            } else if (age > 130) {
                // The expression reduces to 1 - (age - 130) / 20, so age 140 gives 0.5 and age 150
                // would give 0.
                return 1.0f - (age - MARK_DURATION - 90) / 20.0f;  // fade out over the last 20 ticks
            }
            return 1.0f;
        }

        public List<LightningBoltData> getActiveBolts() {
            // Pruning happens only when this getter is called, against the same game-time clock
            // stamped on each bolt. Each strike adds two bolts.
            activeBolts.removeIf(b -> level.m_46467_() - b.creationTime() > 10); // bolts live for 10 ticks
            return activeBolts;
        }

        /**
         * Data class for a lightning bolt to be rendered.
         */
        public record LightningBoltData(Vec3 start, Vec3 end, long seed, long creationTime) {}
    }
}
