/*
 * Keeps the client's list of corrupted shockwaves for drawing. spawnShockwave adds a wave with a
 * unit horizontal direction, and onClientTick moves every wave at the end of each client tick and
 * removes finished ones. Each wave records a trail of its recent positions. A wave stops early
 * when its next step would cross an active dome boundary as reported by ClientDomeEffectManager.
 * Drawing code reads the list through getActiveShockwaves, along with the fixed arc and ribbon
 * sizes.
 */
package com.nortevia.effect.shockwave;

import com.nortevia.client.effect.ClientDomeEffectManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShockwaveEffect {
    private static final List<ShockwaveInstance> ACTIVE_SHOCKWAVES = new ArrayList<>();

    private static final double SPEED = 0.75;
    private static final int TRAIL_DURATION = 10;
    private static final double ARC_HEIGHT = 5.0;
    private static final double ARC_WIDTH = 6.0;
    private static final double RIBBON_THICKNESS = 1.8;

    private ShockwaveEffect() {}

    public static void spawnShockwave(Vec3 pos, Vec3 direction) {
        Minecraft mc = Minecraft.m_91087_();
        // No wave is added while f_91073_ is null, and the tick handler also clears the list in
        // that state.
        if (mc.f_91073_ == null) return;

        Vec3 normalized = horizontalDirection(direction);
        ACTIVE_SHOCKWAVES.add(new ShockwaveInstance(pos, normalized));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            ACTIVE_SHOCKWAVES.clear();
            return;
        }

        Iterator<ShockwaveInstance> iterator = ACTIVE_SHOCKWAVES.iterator();
        while (iterator.hasNext()) {
            ShockwaveInstance shockwave = iterator.next();
            shockwave.tick();
            if (shockwave.isDead()) iterator.remove();
        }
    }

    /**
     * Returns the live list itself, not a copy, so callers see the waves that the tick adds and
     * removes.
     */
    public static List<ShockwaveInstance> getActiveShockwaves() {
        return ACTIVE_SHOCKWAVES;
    }

    private static Vec3 horizontalDirection(Vec3 direction) {
        Vec3 horizontal = new Vec3(direction.f_82479_, 0.0, direction.f_82481_);
        // A near-zero horizontal part falls back to (0, 0, 1) so that the wave always has a unit
        // direction.
        if (horizontal.m_82556_() < 1.0E-6) return new Vec3(0.0, 0.0, 1.0);
        return horizontal.m_82541_();
    }

    public static final class ShockwaveInstance {
        private Vec3 currentPos;
        private final Vec3 direction;
        private int age;
        private final LinkedList<Vec3> trailHistory = new LinkedList<>();
        private boolean dead;

        private ShockwaveInstance(Vec3 pos, Vec3 direction) {
            this.currentPos = pos;
            this.direction = direction;
        }

        private void tick() {
            age++;
            // The position is stored before the move, so the trail lags the current position by
            // one step. Once the trail exceeds 10 entries the oldest is dropped, so it covers
            // about 7.5 units behind the wave at speed 0.75.
            trailHistory.addLast(currentPos);
            if (trailHistory.size() > TRAIL_DURATION) trailHistory.removeFirst();

            Vec3 next = currentPos.m_82549_(direction.m_82490_(SPEED));
            // A wave that would cross a dome boundary is marked dead without moving. This matches
            // the server, where corrupted waves also stop at domes.
            if (ClientDomeEffectManager.crossesActiveDomeBoundary(currentPos, next)) {
                dead = true;
                return;
            }

            currentPos = next;
            // Age is raised before this test, so the wave is marked dead on its 41st tick, after
            // that tick's move.
            if (age > 40) dead = true;
        }

        public boolean isDead() {
            return dead;
        }

        public Vec3 getCurrentPos() {
            return currentPos;
        }

        public Vec3 getDirection() {
            return direction;
        }

        public LinkedList<Vec3> getTrailHistory() {
            return trailHistory;
        }

        public double getArcHeight() {
            return ARC_HEIGHT;
        }

        public double getArcWidth() {
            return ARC_WIDTH;
        }

        public double getRibbonThickness() {
            return RIBBON_THICKNESS;
        }
    }
}
