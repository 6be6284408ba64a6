/*
 * Drives a client-side particle and lightning show around a block through a fixed tick timeline: a
 * spinning blue disk shrinks inward, collapses, bursts, grows into a sky star of radius 28, and
 * then draws a blood-red star on the ground below it. Every effect lives in the shared
 * ACTIVE_VORTICES list, and the Forge client tick handler advances each one by one tick per frame
 * end. Persistent effects are also indexed by UUID so that they can be replaced or stopped. Once
 * past the expansion stage they stay in the stable stage forever. Each tick queues LightningData
 * entries in the effect's own list, and callers read them through getActiveVortices and
 * getLightnings.
 */
package com.nortevia.effect.vortex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(
        modid = "imode",
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public class VortexEffect {

    // ================================================================
    // 全局活动旋涡
    // ================================================================
    private static final List<VortexEffect> ACTIVE_VORTICES = new ArrayList<>();

    // 按 id 管理的常驻旋涡：startPersistent 启动，stopPersistent 停止
    private static final Map<UUID, VortexEffect> PERSISTENT_VORTICES = new HashMap<>();

    // ================================================================
    // 状态
    // ================================================================
    private final ClientLevel level;
    /**
     * Centred on the middle of the block in X and Z, but kept at the block's own Y, so most
     * effects add 1.0 to lift themselves above it.
     */
    private final Vec3 center;
    /**
     * Is null for effects created by start; only startPersistent supplies an id.
     */
    private final UUID persistentId;
    /**
     * When true, the effect ignores both END and SHOCKWAVE_STABLE_END. It stays in phase 6 until
     * stopPersistent removes it.
     */
    private final boolean persistent;

    /**
     * Counts completed ticks. It is incremented before any phase check, so the first tick
     * processed is 1, not 0.
     */
    private int tick = 0;
    private final Random random = new Random();
    /**
     * Grows with every lightning spawn and is never trimmed inside this class.
     */
    private final List<LightningData> lightnings = new ArrayList<>();

    /**
     * Radius of the disk in phases 1 to 3. The starting value of 25 matches phase 1's formula at
     * tick 0.
     */
    private double currentRadius = 25.0;
    /**
     * Angular step in radians per tick. It is multiplied by the tick count, so a speed change also
     * makes the current angle jump.
     */
    private double rotationSpeed = 0.2;

    /**
     * Guards explode() so that it runs once, on tick 211, even though phase 4 covers ticks 211 to
     * 230.
     */
    private boolean exploded = false;
    /**
     * Stays 0 until phase 5. After that, spawnSkyPentagram uses it as the star radius.
     */
    private double shockwaveRadius = 0.0;

    // 0.0(蓝) -> 1.0(红)
    private float colorProgress = 0.0f;

    // 地面血色成型进度
    private double groundFormProgress = 0.0;

    // ================================================================
    // 启动时间轴（Tick）
    // ================================================================
    private static final int BUILD_END = 120;       // 0-6s 蓝色能量盘集结
    /**
     * Ticks 121-180 hold the radius at 2.5 and slow the rotation to 0.02.
     */
    private static final int SLOWMO_END = 180;      // 6-9s 回收减速
    /**
     * Ticks 181-210 shrink the radius linearly from 2.5 to 0.
     */
    private static final int DEGRADE_END = 210;     // 9-10.5s 血色渐消
    /**
     * Ticks 211-230 contain only the single explosion on the first of them.
     */
    private static final int EXPLOSION_END = 230;   // ~11.5s

    // 魂环膨胀：从 230 到 350，共 120 ticks
    private static final int SHOCKWAVE_EXPAND_END = 350;

    // 魂环稳定持续 15s (300 ticks)，从 350 到 650
    private static final int SHOCKWAVE_STABLE_END = 650;

    // 从 650 再停留 100 ticks (5s) 后结束
    private static final int END = 750;

    // 数值固定为 28
    private static final double MAX_PENTAGRAM_RADIUS = 28.0;

    // 血色样式
    private static final DustParticleOptions BLOOD_DUST = new DustParticleOptions(new Vector3f(0.6f, 0.0f, 0.0f), 1.5f);

    // ================================================================
    // 构造 / 注册
    // ================================================================
    private VortexEffect(ClientLevel level, BlockPos center) {
        // A non-persistent effect has no id, so it is removed once tick passes END.
        this(level, center, null, false);
    }

    private VortexEffect(ClientLevel level, BlockPos center, UUID persistentId, boolean persistent) {
        this.level = level;
        // Example: the block (10, 64, -3) gives the centre (10.5, 64, -2.5).
        this.center = new Vec3(center.m_123341_() + 0.5, center.m_123342_(), center.m_123343_() + 0.5);
        this.persistentId = persistentId;
        this.persistent = persistent;
    }

    /**
     * Does nothing when no client level is loaded. Repeated calls on the same block stack
     * independent effects.
     */
    public static void start(BlockPos center) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level != null) {
            ACTIVE_VORTICES.add(new VortexEffect(level, center));
        }
    }

    /**
     * 常驻旋涡：
     * - 同一个 id 只有一个旋涡
     * - 从头走完 BUILD→块消失→炸裂→魂环扩张→稳定
     * - 进入稳定后不会自动移除，只能 stopPersistent
     */
    public static void startPersistent(UUID id, BlockPos center) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A null id would make the effect impossible to stop, so it is rejected outright.
        if (level == null || id == null) return;

        // 如果已有同一个持久旋涡，先停掉
        stopPersistent(id);

        // The new effect restarts from tick 0, so it plays the whole build, collapse and burst
        // sequence again.
        VortexEffect effect = new VortexEffect(level, center, id, true);

        PERSISTENT_VORTICES.put(id, effect);
        ACTIVE_VORTICES.add(effect);
    }

    /**
     * Removes the effect from both the id map and the active list. Unknown or already stopped ids
     * are ignored.
     */
    public static void stopPersistent(UUID id) {
        if (id == null) return;
        VortexEffect old = PERSISTENT_VORTICES.remove(id);
        if (old != null) {
            ACTIVE_VORTICES.remove(old);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Ticks only on the END phase, so each effect advances exactly once per client tick and
        // not twice.
        if (event.phase != TickEvent.Phase.END) return;

        Iterator<VortexEffect> it = ACTIVE_VORTICES.iterator();
        while (it.hasNext()) {
            VortexEffect v = it.next();
            // Advances the effect before the age check, so a non-persistent effect is removed
            // right after its 751st tick. During ticks 651-750 no phase branch matches, so the
            // effect sits idle.
            v.tick();

            if (!v.persistent && v.tick > END) {
                it.remove();
            }
        }
    }

    // ================================================================
    // 对外闪电
    // ================================================================

    /**
     * 真正的魂环阶段：只在 shockwaveRadius 达到 28 后显示
     */
    public boolean isPentagramPhase() {
        // Persistent effects report true from tick 351 for as long as they live. Other effects
        // report true only for ticks 351-650.
        if (persistent) {
            return tick > SHOCKWAVE_EXPAND_END;
        }
        return tick > SHOCKWAVE_EXPAND_END && tick <= SHOCKWAVE_STABLE_END;
    }

    public Vec3 getCenter() {
        return center;
    }

    private void tick() {
        tick++;

        // 0 到 SLOWMO_END 期间，颜色从 0 → 1 过渡
        colorProgress = Math.min(1.0f, (float) tick / SLOWMO_END);

        // ===============================
        // Phase 1: 能量盘形成
        // ===============================
        if (tick <= BUILD_END) {
            // Example: at tick 60, progress is 0.5, giving radius 25*0.5+2.5 = 15 and speed
            // 0.2+0.15 = 0.35. At tick 120 the radius reaches 2.5 and the speed 0.5.
            double progress = tick / (double) BUILD_END;
            currentRadius = 25.0 * (1 - progress) + 2.5;
            rotationSpeed = 0.2 + progress * 0.3;

            spawnBuildParticles();
            spawnLightning();
        }
        // ===============================
        // Phase 2: 集缩 + 回收减速
        // ===============================
        else if (tick <= SLOWMO_END) {
            currentRadius = 2.5;
            rotationSpeed = 0.02;

            spawnBuildParticles();
            spawnLightning();

            // Adds a burst at the centre on every eighth tick, which is 8 times over ticks
            // 121-180.
            if (tick % 8 == 0) {
                level.m_7106_(
                        ParticleTypes.f_123747_,
                        center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                        0, 0, 0
                );
            }
        }
        // ===============================
        // Phase 3: 块体消失
        // ===============================
        else if (tick <= DEGRADE_END) {
            // Example: at tick 195 the radius is 2.5*(1-15/30) = 1.25, and at tick 210 it is 0.
            // The spread of the degrading particles shrinks with it.
            currentRadius = 2.5 * (1.0 - (tick - SLOWMO_END) / 30.0);
            spawnDegradingParticles();

            spawnLightning();
        }
        // ===============================
        // Phase 4: 绝对炸裂
        // ===============================
        else if (tick <= EXPLOSION_END) {
            // Without this flag, each of the 20 phase-4 ticks would fire the 600-particle burst
            // again.
            if (!exploded) {
                explode();
                exploded = true;
            }
        }
        // ===============================
        // Phase 5: 魂环膨胀（6s）
        // ===============================
        else if (tick <= SHOCKWAVE_EXPAND_END) {
            // 从 230 到 350，共 120 ticks
            double shockProgress = (tick - EXPLOSION_END) / 120.0;

            // 确保物理半径最终固定为 28
            shockwaveRadius = shockProgress * MAX_PENTAGRAM_RADIUS;

            // shockwaveRadius rises by 28/120 per tick. Example: tick 290 gives 60/120*28 = 14,
            // and tick 350 reaches 28.
            spawnSkyPentagram();
        }
        // ===============================
        // Phase 6: 魂环稳定 + 血色成型（15s）
        // ===============================
        else if (tick <= SHOCKWAVE_STABLE_END || persistent) {
            // 确保在这个阶段直接固定在 28
            shockwaveRadius = MAX_PENTAGRAM_RADIUS;

            // The `|| persistent` condition above keeps persistent effects in this branch forever,
            // redrawing the star every tick.
            spawnSkyPentagram();

            // At 0.008 per tick, the tracing animation runs for about 125 ticks before switching
            // to the static drawing.
            if (groundFormProgress < 1.0) {
                // 每 tick 推进 0.008
                groundFormProgress += 0.008;
                // Clamps to exactly 1.0 so that the formation call receives at most 1.0 and the
                // next tick takes the static path.
                if (groundFormProgress > 1.0) groundFormProgress = 1.0;
                spawnGroundPentagramFormation(groundFormProgress);
            } else {
                spawnGroundPentagramStatic();
            }

            // Adds lightning only on every third tick (see the check inside).
            spawnLightningCircle();
        }
        // ===============================
        // Phase 7: 结束（非持久才会到这里）
        // ===============================
    }

    // ================================================================
    // 颜色插值
    // ================================================================
    private Vector3f getCurrentColor() {
        // Interpolates linearly by colorProgress. Example: tick 90 gives 0.5 and therefore the
        // colour (0.5, 0.2, 0.5). From tick 180 onward it is pure red.
        Vector3f blue = new Vector3f(0.1f, 0.4f, 1.0f);
        Vector3f red  = new Vector3f(0.9f, 0.0f, 0.0f);
        return new Vector3f(
                blue.x() + (red.x() - blue.x()) * colorProgress,
                blue.y() + (red.y() - blue.y()) * colorProgress,
                blue.z() + (red.z() - blue.z()) * colorProgress
        );
    }

    // ================================================================
    // 粒子：能量盘集结
    // ================================================================
    private void spawnBuildParticles() {
        // This is the absolute angle, not an increment, so a change in rotationSpeed between
        // phases shifts every arm at once.
        double angle = tick * rotationSpeed;
        Vector3f color = getCurrentColor();
        DustParticleOptions vortexParticle = new DustParticleOptions(color, 2.5f);
        DustParticleOptions coreParticle   = new DustParticleOptions(new Vector3f(1.0f, 0.8f, 0.8f), 1.5f);

        // Six arms spaced 60 degrees apart. Each arm trails 35 points that curl backwards (-0.03
        // rad per step), spread outward (+0.5 radius per step), and drop 0.1 per step.
        for (int i = 0; i < 6; i++) {
            double a = angle + i * Math.PI / 3.0;
            double x = center.f_82479_ + Math.cos(a) * currentRadius;
            double z = center.f_82481_ + Math.sin(a) * currentRadius;
            double y = center.f_82480_ + 1.0 + Math.sin(tick * 0.1 + i) * 2.5;

            for (int t = 1; t <= 35; t++) {
                double ta = a - t * 0.03;
                double tr = currentRadius + t * 0.5;
                double tx = center.f_82479_ + Math.cos(ta) * tr;
                double tz = center.f_82481_ + Math.sin(ta) * tr;
                double ty = y - t * 0.1;

                level.m_7106_(vortexParticle, tx, ty, tz, 0, 0.02, 0);
                // Adds a pale core particle at t = 3, 6, ..., 33, which is 11 per arm.
                if (t % 3 == 0) {
                    level.m_7106_(coreParticle, tx, ty, tz, 0, 0.04, 0);
                }
            }

            level.m_7106_(ParticleTypes.f_175827_, x, y, z, 0, 0.05, 0);
        }

        // Scatters 50 particles in a cube of side 0.8*currentRadius around a point 1 above the
        // centre. The cube shrinks along with the disk.
        int density = 50;
        for (int i = 0; i < density; i++) {
            double cx = center.f_82479_ + (random.nextDouble() - 0.5) * currentRadius * 0.8;
            double cz = center.f_82481_ + (random.nextDouble() - 0.5) * currentRadius * 0.8;
            double cy = center.f_82480_ + 1.0 + (random.nextDouble() - 0.5) * currentRadius * 0.8;
            level.m_7106_(vortexParticle, cx, cy, cz, 0, 0.01, 0);
        }
    }

    // ================================================================
    // 粒子：块体消失
    // ================================================================
    private void spawnDegradingParticles() {
        Vector3f color = getCurrentColor();
        DustParticleOptions redParticle = new DustParticleOptions(color, 2.0f);

        // Emits 30 particles per tick with random horizontal velocity of 0.2 to 0.7. Once
        // currentRadius reaches 0 at tick 210, every particle starts exactly at the centre.
        for (int i = 0; i < 30; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 0.2 + random.nextDouble() * 0.5;

            double cx = center.f_82479_ + (random.nextDouble() - 0.5) * currentRadius;
            double cz = center.f_82481_ + (random.nextDouble() - 0.5) * currentRadius;
            double cy = center.f_82480_ + 1.0 + (random.nextDouble() - 0.5) * currentRadius;

            level.m_7106_(
                    redParticle,
                    cx, cy, cz,
                    Math.cos(angle) * speed,
                    0.1,
                    Math.sin(angle) * speed
            );
        }
    }

    // ================================================================
    // 粒子：绝对炸裂
    // ================================================================
    private void explode() {
        level.m_7106_(ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_, 0, 0, 0);

        // Fires 300 particles of each type. Both types in an iteration share one heading.
        // Horizontal speed is 1 to 5, and the second type moves at 0.8 of that.
        for (int i = 0; i < 300; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double speed = 1.0 + random.nextDouble() * 4.0;

            level.m_7106_(
                    ParticleTypes.f_123799_,
                    center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                    Math.cos(angle) * speed,
                    (random.nextDouble() - 0.5) * 1.5,
                    Math.sin(angle) * speed
            );

            level.m_7106_(
                    ParticleTypes.f_235898_,
                    center.f_82479_, center.f_82480_ + 1.0, center.f_82481_,
                    Math.cos(angle) * speed * 0.8,
                    0.1,
                    Math.sin(angle) * speed * 0.8
            );
        }
    }

    // ================================================================
    // 粒子：魂环（空中五角星轮廓）
    // ================================================================
    private void spawnSkyPentagram() {
        // The vertices sit 72 degrees apart, starting on the +X axis. All three star drawings use
        // this same layout.
        double[] baseAngles = {0, 72, 144, 216, 288};
        // The min keeps the radius at 28 or less, even if shockwaveRadius were ever set higher.
        double r = Math.min(MAX_PENTAGRAM_RADIUS, shockwaveRadius);

        Vector3f color = getCurrentColor();
        DustParticleOptions skySparkle = new DustParticleOptions(color, 2.5f);

        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(baseAngles[i]);
            points[i] = new Vec3(
                    center.f_82479_ + Math.cos(a) * r,
                    center.f_82480_ + 1.0,
                    center.f_82481_ + Math.sin(a) * r
            );
        }

        for (int i = 0; i < 5; i++) {
            Vec3 p1 = points[i];
            // Joining each vertex to the one two steps ahead (0-2, 1-3, 2-4, 3-0, 4-1) traces a
            // five-pointed star rather than a pentagon.
            Vec3 p2 = points[(i + 2) % 5];
            int steps = 60;

            // Uses steps+1 samples, so both endpoints are drawn: 61 per line and 305 per tick,
            // each doubled by a jittered second particle.
            for (int s = 0; s <= steps; s++) {
                double t = s / (double) steps;
                double px = p1.f_82479_ + (p2.f_82479_ - p1.f_82479_) * t;
                double pz = p1.f_82481_ + (p2.f_82481_ - p1.f_82481_) * t;

                level.m_7106_(skySparkle, px, center.f_82480_ + 1.0, pz, 0, 0, 0);
                level.m_7106_(
                        ParticleTypes.f_123799_,
                        px + (random.nextDouble() - 0.5) * 0.3,
                        center.f_82480_ + 1.0,
                        pz + (random.nextDouble() - 0.5) * 0.3,
                        0, 0, 0
                );
            }
        }
    }

    // ================================================================
    // 粒子：地面血色成型
    // ================================================================
    private void spawnGroundPentagramFormation(double progress) {
        double[] baseAngles = {0, 72, 144, 216, 288};
        // 这里的 r 始终为 28
        double r = MAX_PENTAGRAM_RADIUS;
        // The ground star is drawn 15 blocks below the centre's Y at the same radius of 28,
        // directly beneath the sky star.
        double groundY = center.f_82480_ - 15.0; // 降低 15 格

        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(baseAngles[i]);
            points[i] = new Vec3(center.f_82479_ + Math.cos(a) * r, groundY, center.f_82481_ + Math.sin(a) * r);
        }

        // Visiting the vertices in the order 0, 2, 4, 1, 3 and back to 0 walks the star's five
        // lines as one continuous path.
        int[] pathOrder = {0, 2, 4, 1, 3};
        int totalSegments = 5;

        for (int h = 0; h < 3; h++) {
            // Three heads move along the path a third apart. The modulo keeps headProgress below
            // 1, so the segment index stays within 0..4.
            double headProgress = (progress + (double) h / 3.0) % 1.0;

            double totalDist = headProgress * totalSegments;
            // Example: progress 0.5 puts head 0 at totalDist 2.5, which is segment 2, halfway from
            // vertex 4 to vertex 1. Head 1 sits at 0.8333, which gives segment 4, from vertex 3 to
            // vertex 0.
            int segment = (int) totalDist;
            double segProgress = totalDist - segment;

            int startIdx = pathOrder[segment];
            int endIdx = pathOrder[(segment + 1) % 5];

            Vec3 p1 = points[startIdx];
            Vec3 p2 = points[endIdx];

            double px = p1.f_82479_ + (p2.f_82479_ - p1.f_82479_) * segProgress;
            double pz = p1.f_82481_ + (p2.f_82481_ - p1.f_82481_) * segProgress;

            // Each head emits four jittered clusters of four particle types, stacked at slightly
            // different heights.
            for (int i = 0; i < 4; i++) {
                double offsetX = (random.nextDouble() - 0.5) * 0.4;
                double offsetZ = (random.nextDouble() - 0.5) * 0.4;

                level.m_7106_(BLOOD_DUST, px + offsetX, groundY + 0.1, pz + offsetZ, 0, 0.03, 0);
                level.m_7106_(ParticleTypes.f_123744_, px + offsetX, groundY + 0.15, pz + offsetZ, 0, 0.08, 0);
                level.m_7106_(ParticleTypes.f_123784_, px + offsetX, groundY + 0.25, pz + offsetZ, 0, 0.05, 0);
                level.m_7106_(ParticleTypes.f_123799_, px + offsetX, groundY + 0.05, pz + offsetZ, 0, 0.02, 0);
            }
        }
    }

    // ================================================================
    // 粒子：血色稳定显示
    // ================================================================
    private void spawnGroundPentagramStatic() {
        double[] baseAngles = {0, 72, 144, 216, 288};
        // 这里的 r 始终为 28
        double r = MAX_PENTAGRAM_RADIUS;
        double groundY = center.f_82480_ - 15.0;

        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(baseAngles[i]);
            points[i] = new Vec3(center.f_82479_ + Math.cos(a) * r, groundY, center.f_82481_ + Math.sin(a) * r);
        }

        // Uses the same star connectivity as the sky star, but with 51 samples per line. Each
        // sample is drawn only half the time, and its upper particle only 40% of that, so the
        // outline flickers.
        for (int i = 0; i < 5; i++) {
            Vec3 p1 = points[i];
            Vec3 p2 = points[(i + 2) % 5];
            int steps = 50;

            for (int s = 0; s <= steps; s++) {
                double t = s / (double) steps;
                double px = p1.f_82479_ + (p2.f_82479_ - p1.f_82479_) * t;
                double pz = p1.f_82481_ + (p2.f_82481_ - p1.f_82481_) * t;

                if (random.nextFloat() < 0.5) {
                    double offsetX = (random.nextDouble() - 0.5) * 0.5;
                    double offsetZ = (random.nextDouble() - 0.5) * 0.5;

                    level.m_7106_(BLOOD_DUST, px + offsetX, groundY + 0.1, pz + offsetZ, 0, 0.02, 0);
                    level.m_7106_(ParticleTypes.f_123744_, px + offsetX, groundY + 0.15, pz + offsetZ, 0, 0.06, 0);

                    if (random.nextFloat() < 0.4) {
                        level.m_7106_(ParticleTypes.f_123784_, px + offsetX, groundY + 0.3, pz + offsetZ, 0, 0.04, 0);
                    }
                }
            }
        }
    }

    // ================================================================
    // 闪电：五角星线条 + 天空垂直柱
    // ================================================================
    private void spawnLightningCircle() {
        // Runs on one tick in three. Each run adds ten LightningData entries.
        if (tick % 3 != 0) return;

        double[] baseAngles = {0, 72, 144, 216, 288};
        // 这里的 maxR 始终为 28
        double maxR = MAX_PENTAGRAM_RADIUS;

        Vec3[] points = new Vec3[5];
        for (int i = 0; i < 5; i++) {
            double a = Math.toRadians(baseAngles[i]);
            points[i] = new Vec3(center.f_82479_ + Math.cos(a) * maxR, center.f_82480_ + 1.0, center.f_82481_ + Math.sin(a) * maxR);
        }

        for (int i = 0; i < 5; i++) {
            Vec3 p1 = points[i];
            // Unlike the stars, this joins neighbouring vertices, so the bolts outline the
            // pentagon around the star. Each endpoint is jittered by up to 1 block in X and Z.
            Vec3 p2 = points[(i + 1) % 5];

            Vec3 start = p1.m_82549_(new Vec3((random.nextDouble() - 0.5) * 2.0, 0, (random.nextDouble() - 0.5) * 2.0));
            Vec3 end   = p2.m_82549_(new Vec3((random.nextDouble() - 0.5) * 2.0, 0, (random.nextDouble() - 0.5) * 2.0));

            lightnings.add(new LightningData(start, end, random.nextLong(), level.m_46467_(), colorProgress));
        }

        for (int i = 0; i < 5; i++) {
            // A vertical bolt falls from 100 blocks above the centre onto each vertex.
            Vec3 skyStart = new Vec3(points[i].f_82479_, center.f_82480_ + 100.0, points[i].f_82481_);
            lightnings.add(new LightningData(skyStart, points[i], random.nextLong(), level.m_46467_(), colorProgress));
        }
    }

    // ================================================================
    // 普通闪电
    // ================================================================
    private void spawnLightning() {
        // Spawns a bolt every fourth tick up to tick 120, then every second tick. Only phases 1 to
        // 3 call this method, so no bolts spawn after tick 210.
        int frequency = (tick > BUILD_END) ? 2 : 4;
        if (tick % frequency != 0) return;

        // The bolt starts at a random point within 30 blocks in X and Z, 120 above the centre, and
        // always ends 1 above the centre.
        double lx = center.f_82479_ + (random.nextDouble() - 0.5) * 60.0;
        double lz = center.f_82481_ + (random.nextDouble() - 0.5) * 60.0;

        Vec3 start = new Vec3(lx, center.f_82480_ + 120.0, lz);
        Vec3 end   = new Vec3(center.f_82479_, center.f_82480_ + 1.0, center.f_82481_);

        lightnings.add(new LightningData(start, end, random.nextLong(), level.m_46467_(), colorProgress));
    }

    // ================================================================
    // 对外闪电接口（渲染用）
    // ================================================================
    public record LightningData(
            Vec3 start,
            Vec3 end,
            long seed,
            long creationTime,
            float colorProgress
    ) {}

    /**
     * Returns the live internal list rather than a copy. Changing it affects which effects get
     * ticked.
     */
    public static List<VortexEffect> getActiveVortices() {
        return ACTIVE_VORTICES;
    }

    /**
     * Also returns the live list. Each entry records the colorProgress at the moment it was
     * created, so older bolts keep their original colour.
     */
    public List<LightningData> getLightnings() {
        return lightnings;
    }
}
