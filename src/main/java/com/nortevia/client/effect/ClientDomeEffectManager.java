/*
 * Holds client-side state for dome visuals: domes keyed by core position with their radius, and
 * short-lived lightning bolts stamped with the client game time. All of this state is static.
 * Every public method except clearAll first checks whether the client level object has changed and
 * wipes both collections when it has, so data never carries over from one level to another. The
 * two getters return copies rather than the live collections.
 */
package com.nortevia.client.effect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public final class ClientDomeEffectManager {
    public record DomeRenderData(BlockPos corePos, int radius) {
        /**
         * Inclusive sphere test measured from the core block's center. For core (0,64,0), radius
         * 10 and point (10.5,64.5,0.5), dx is 10 and 100 <= 100, so the point counts as inside.
         */
        private boolean contains(Vec3 point) {
            double dx = point.f_82479_ - (corePos.m_123341_() + 0.5D);
            double dy = point.f_82480_ - (corePos.m_123342_() + 0.5D);
            double dz = point.f_82481_ - (corePos.m_123343_() + 0.5D);
            return dx * dx + dy * dy + dz * dz <= (double) radius * radius;
        }
    }

    public record LightningData(Vec3 start, Vec3 end, long seed, long creationTime) {}

    private static final Map<BlockPos, DomeRenderData> ACTIVE_DOMES = new HashMap<>();
    private static final List<LightningData> ACTIVE_LIGHTNINGS = new ArrayList<>();
    private static ClientLevel trackedLevel;

    private ClientDomeEffectManager() {
    }

    public static void updateDome(BlockPos corePos, int radius) {
        ensureCurrentLevel();
        // A radius of 0 or less removes the dome instead of storing it; a null position changes
        // nothing.
        if (corePos != null && radius > 0) {
            ACTIVE_DOMES.put(corePos.m_7949_(), new DomeRenderData(corePos.m_7949_(), radius));
        } else if (corePos != null) {
            ACTIVE_DOMES.remove(corePos);
        }
    }

    public static void removeDome(BlockPos corePos) {
        ensureCurrentLevel();
        if (corePos != null) {
            ACTIVE_DOMES.remove(corePos);
        }
    }

    public static Collection<DomeRenderData> getActiveDomes() {
        ensureCurrentLevel();
        return List.copyOf(ACTIVE_DOMES.values());
    }

    /**
     * Returns true when, for any dome, exactly one endpoint is inside. Only the endpoints are
     * tested, so a segment with both ends outside a dome returns false even if it passes through
     * it. With no domes the result is false.
     */
    public static boolean crossesActiveDomeBoundary(Vec3 from, Vec3 to) {
        ensureCurrentLevel();
        for (DomeRenderData dome : ACTIVE_DOMES.values()) {
            if (dome.contains(from) != dome.contains(to)) {
                return true;
            }
        }
        return false;
    }

    public static void clearAll() {
        ACTIVE_DOMES.clear();
        ACTIVE_LIGHTNINGS.clear();
    }

    public static void addLightning(Vec3 start, Vec3 end, long seed) {
        ensureCurrentLevel();
        ACTIVE_LIGHTNINGS.add(new LightningData(start, end, seed, getClientGameTime()));
    }

    public static List<LightningData> getActiveLightnings() {
        ensureCurrentLevel();
        long gameTime = getClientGameTime();
        // Expired bolts are pruned only here, when the list is read: a bolt created at time 100 is
        // still returned at 112 and dropped at 113.
        ACTIVE_LIGHTNINGS.removeIf(lightning -> gameTime - lightning.creationTime() > 12L); // Bolt life is 12 ticks
        return List.copyOf(ACTIVE_LIGHTNINGS);
    }

    private static void ensureCurrentLevel() {
        ClientLevel currentLevel = Minecraft.m_91087_().f_91073_;
        // Levels are compared by reference, so switching to another level or to no level at all
        // clears everything.
        if (currentLevel == trackedLevel) {
            return;
        }
        trackedLevel = currentLevel;
        clearAll();
    }

    private static long getClientGameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // With no level loaded, the time reads as 0.
        return level == null ? 0L : level.m_46467_();
    }
}
