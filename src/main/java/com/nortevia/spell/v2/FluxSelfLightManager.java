/*
 * Places temporary full-strength light blocks in cells around a spell and later puts back whatever
 * those cells held. illuminate builds either a sphere or a directional beam of cells, and
 * illuminateProjectile builds a point plus a backward wake. Both pass their cells to
 * borrowLightCell, which records the replaced state in ACTIVE before placing the light. tickLevel
 * restores cells whose expiry has passed, and the unload and server-stopping handlers restore
 * every cell of the affected levels at once. ACTIVE is one static, unsynchronized HashMap read and
 * written by all of these methods.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluxSelfLightManager {
    /**
     * Caps how many cells one call may light or refresh, and also how many cells spherePositions
     * generates.
     */
    private static final int MAX_LIGHTS_PER_CAST = 36;
    /**
     * Holds one entry per borrowed cell, keyed by dimension and position, so a cell is never
     * recorded twice and a second cast only extends the existing entry.
     */
    private static final Map<LightKey, ActiveLight> ACTIVE = new HashMap<>();

    private FluxSelfLightManager() {
    }

    public static void illuminate(ServerLevel level, Vec3 origin, Vec3 direction, int length, int width, boolean sphere, double radius, int durationTicks) {
        if (level == null || origin == null) {
            return;
        }
        // The expiry is measured on the same level clock that tickLevel compares against, and the
        // duration is clamped to 4..40 ticks. For example, a duration of 100 at tick 1000 expires
        // at 1040, and a duration of 0 expires at 1004.
        long expiresAt = level.m_46467_() + Math.max(4, Math.min(40, durationTicks));
        Set<BlockPos> positions = sphere ? spherePositions(origin, radius) : directionalPositions(origin, direction, length, width);
        int placed = 0;
        for (BlockPos pos : positions) {
            // placed counts only cells that borrowLightCell accepted, so rejected cells do not use
            // up the 36-cell budget.
            if (placed >= MAX_LIGHTS_PER_CAST) {
                break;
            }
            if (borrowLightCell(level, pos, expiresAt)) {
                placed++;
            }
        }
    }

    public static void illuminateProjectile(ServerLevel level, Vec3 position, Vec3 motion, boolean light, boolean trail) {
        if (level == null || position == null || (!light && !trail)) {
            return;
        }
        // A four-tick life means the light disappears soon after the projectile stops calling this
        // method, while a call every tick keeps extending the expiry.
        long expiresAt = level.m_46467_() + 4L;
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        if (light) {
            positions.add(BlockPos.m_274446_(position));
        }
        if (trail) {
            Vec3 velocity = motion == null ? Vec3.f_82478_ : motion;
            // If the motion is missing or nearly zero there is no direction to trail behind, so
            // the wake points toward negative Z.
            Vec3 backward = velocity.m_82556_() > 1.0E-8 ? velocity.m_82541_().m_82490_(-1.0) : new Vec3(0.0, 0.0, -1.0);
            // The wake is eight times the speed, clamped to 0.75..4 blocks. At speed 0.25 it is
            // 2.0, so samples fall at 0, 0.55, 1.1 and 1.65, since 2.2 is past 2.01. At speed 0 it
            // is 0.75, giving samples at 0 and 0.55.
            double wakeLength = Math.max(0.75, Math.min(4.0, velocity.m_82553_() * 8.0));
            for (double distance = 0.0; distance <= wakeLength + 0.01; distance += 0.55) {
                positions.add(BlockPos.m_274446_(position.m_82549_(backward.m_82490_(distance))));
                // The set already holds the projectile's own cell, so at most ten cells in total
                // are gathered, matching the cap of ten placements below.
                if (positions.size() >= 10) {
                    break;
                }
            }
        }
        int placed = 0;
        for (BlockPos pos : positions) {
            if (placed >= 10) {
                break;
            }
            if (borrowLightCell(level, pos, expiresAt)) {
                placed++;
            }
        }
    }

    private static Set<BlockPos> spherePositions(Vec3 origin, double requestedRadius) {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        BlockPos center = BlockPos.m_274446_(origin);
        positions.add(center);
        // The radius is clamped to 1..9, and a larger radius uses a spacing of 1.75 instead of
        // 1.0. For radius 5 the samples fall at 1.75 and 3.5 along each of the 12 rays, giving at
        // most 25 cells including the centre; fewer remain where points round to the same block.
        double radius = Math.max(1.0, Math.min(9.0, requestedRadius));
        Vec3[] rays = {
                new Vec3(1, 0, 0), new Vec3(-1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, -1, 0), new Vec3(0, 0, 1), new Vec3(0, 0, -1),
                new Vec3(1, 0, 1).m_82541_(), new Vec3(1, 0, -1).m_82541_(), new Vec3(-1, 0, 1).m_82541_(), new Vec3(-1, 0, -1).m_82541_(),
                new Vec3(1, 1, 0).m_82541_(), new Vec3(-1, 1, 0).m_82541_()
        };
        double spacing = radius <= 2.25 ? 1.0 : 1.75;
        for (double distance = spacing; distance <= radius + 0.01; distance += spacing) {
            for (Vec3 ray : rays) {
                positions.add(BlockPos.m_274446_(origin.m_82549_(ray.m_82490_(distance))));
                // The return happens as soon as the set reaches 36 cells, so later rays at that
                // distance and farther distances are never sampled.
                if (positions.size() >= MAX_LIGHTS_PER_CAST) {
                    return positions;
                }
            }
        }
        return positions;
    }

    private static Set<BlockPos> directionalPositions(Vec3 origin, Vec3 requestedDirection, int requestedLength, int requestedWidth) {
        LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        // A null or near-zero direction makes the beam point straight up.
        Vec3 forward = requestedDirection == null || requestedDirection.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : requestedDirection.m_82541_();
        int length = Math.max(1, Math.min(7, requestedLength));
        int width = Math.max(1, Math.min(9, requestedWidth));
        // When forward is close to vertical, crossing it with the up vector would give a near-zero
        // result, so X is used as the reference instead. axisA and axisB then form a plane
        // perpendicular to forward.
        Vec3 reference = Math.abs(forward.f_82480_) > 0.92 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 axisA = forward.m_82537_(reference).m_82541_();
        if (axisA.m_82556_() < 1.0E-8) {
            axisA = new Vec3(1, 0, 0);
        }
        Vec3 axisB = axisA.m_82537_(forward).m_82541_();
        // Cells are sampled every 1.25 blocks along the beam. For length 7 the samples fall at 0,
        // 1.25, 2.5, 3.75, 5 and 6.25, since 7.5 is past 7.01.
        for (double distance = 0.0; distance <= length + 0.01; distance += 1.25) {
            positions.add(BlockPos.m_274446_(origin.m_82549_(forward.m_82490_(distance))));
        }
        Vec3 end = origin.m_82549_(forward.m_82490_(length));
        // The width sets a plate at the far end of the beam. Width 1 gives half 0 and no plate.
        // Width 2 gives offsets of ±0.5, which is a 2×2 grid of four points. Width 9 gives half 4
        // and offsets of -4, 0 and 4, which is a 3×3 grid of nine points.
        double half = Math.max(0.0, (width - 1) * 0.5);
        if (half > 0.0) {
            double[] offsets = half <= 1.0 ? new double[]{-half, half} : new double[]{-half, 0.0, half};
            for (double a : offsets) {
                for (double b : offsets) {
                    positions.add(BlockPos.m_274446_(end.m_82549_(axisA.m_82490_(a)).m_82549_(axisB.m_82490_(b))));
                }
            }
        }
        return positions;
    }

    // Temporarily swaps an empty or replaceable cell for a light block, remembering the previous state.
    private static boolean borrowLightCell(ServerLevel level, BlockPos mutablePos, long expiresAt) {
        BlockPos pos = mutablePos.m_7949_();
        LightKey key = new LightKey(level.m_46472_(), pos);
        ActiveLight active = ACTIVE.get(key);
        // A cell this class already holds only gets its expiry extended. If something replaced the
        // light, the cell is forgotten and judged below like any other, so a placed block stays.
        if (active != null) {
            if (level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
                active.expiresAt = Math.max(active.expiresAt, expiresAt);
                return true;
            }
            ACTIVE.remove(key);
        }

        BlockState current = level.m_8055_(pos);
        // A light block that this class does not hold is left as it is. This keeps another light
        // from being recorded as the state to restore.
        if (current.m_60713_(Blocks.f_152480_)) {
            return false;
        }
        // A cell is skipped if it fails both state checks or if m_7702_ returns an object for it.
        if (!(current.m_60795_() || current.m_247087_()) || level.m_7702_(pos) != null) {
            return false;
        }
        // The replaced state is recorded before the light is placed, so restore has the original
        // state to write back.
        ACTIVE.put(key, new ActiveLight(current, expiresAt));
        level.m_7731_(pos, lightState(), 3);
        return true;
    }

    private static BlockState lightState() {
        return Blocks.f_152480_.m_49966_().m_61124_(LightBlock.f_153657_, 15);
    }

    @SubscribeEvent
    public static void tickLevel(TickEvent.LevelTickEvent event) {
        // The event fires once per level, so each call checks only the entries of that level's
        // dimension, and it does so only in the END phase.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        long now = level.m_46467_();
        ArrayList<LightKey> expired = new ArrayList<>();
        for (Map.Entry<LightKey, ActiveLight> entry : ACTIVE.entrySet()) {
            if (!entry.getKey().dimension.equals(level.m_46472_()) || entry.getValue().expiresAt > now) {
                continue;
            }
            restore(level, entry.getKey().position, entry.getValue());
            expired.add(entry.getKey());
        }
        // Keys are collected first and removed after the loop, because removing them while
        // iterating the HashMap's entry set would throw ConcurrentModificationException.
        expired.forEach(ACTIVE::remove);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        clearLevel(level);
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().m_129785_()) {
            clearLevel(level);
        }
        // Clearing after the per-level restore also drops entries whose dimension is not among the
        // server's levels, because those could never be restored.
        ACTIVE.clear();
    }

    private static void clearLevel(ServerLevel level) {
        ArrayList<LightKey> removed = new ArrayList<>();
        for (Map.Entry<LightKey, ActiveLight> entry : ACTIVE.entrySet()) {
            if (!entry.getKey().dimension.equals(level.m_46472_())) {
                continue;
            }
            restore(level, entry.getKey().position, entry.getValue());
            removed.add(entry.getKey());
        }
        removed.forEach(ACTIVE::remove);
    }

    private static void restore(ServerLevel level, BlockPos pos, ActiveLight active) {
        // The old state is written back only while the cell still holds a light. If something else
        // has replaced the light, that block stays and only the map entry is dropped.
        if (level.m_8055_(pos).m_60713_(Blocks.f_152480_)) {
            level.m_7731_(pos, active.replacedState, 3);
        }
    }

    /**
     * Record equality over dimension and position lets this serve as a map key, so the same
     * coordinates in two dimensions are separate entries.
     */
    private record LightKey(ResourceKey<Level> dimension, BlockPos position) {
    }

    private static final class ActiveLight {
        private final BlockState replacedState;
        /**
         * The expiry is mutable because a repeat borrow of the same cell only pushes it later,
         * never earlier.
         */
        private long expiresAt;

        private ActiveLight(BlockState replacedState, long expiresAt) {
            this.replacedState = replacedState;
            this.expiresAt = expiresAt;
        }
    }
}
