/*
 * Keeps a client-side table of flux waves keyed by id, which callers refresh through update and
 * FluxWaveRenderer reads every frame through active() and clientTick(). update clamps its inputs
 * and stamps the wave with the current client tick. tick advances that counter once per client
 * tick and evicts waves whose stamp has fallen behind, so a wave lasts only while update keeps
 * being called for its id.
 */
package com.nortevia.effect.FluxWave;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluxWaveEffect {
    /**
     * Insertion-ordered; putting an existing id again replaces its wave without moving it, so the
     * order waves are drawn in stays stable.
     */
    private static final Map<Long, Wave> ACTIVE = new LinkedHashMap<>();
    private static long clientTick;

    private FluxWaveEffect() {
    }

    public static void update(long id, Vec3 origin, Vec3 direction, double amplitude, double maxDistance,
                              double startDistance, double endDistance, int frequency, int periodTicks) {
        if (origin == null || direction == null || direction.m_82556_() < 1.0E-6) {
            return;
        }
        double clampedEnd = Math.max(0.0, endDistance);
        // Start is held within [0, end]: a start of 5 with an end of 3 becomes 3, which leaves no
        // visible length, and the renderer then skips that wave.
        double clampedStart = Math.max(0.0, Math.min(startDistance, clampedEnd));
        ACTIVE.put(id, new Wave(
                id,
                origin,
                direction.m_82541_(),
                Math.max(0.25, amplitude),
                Math.max(1.0, maxDistance),
                clampedStart,
                clampedEnd,
                Math.max(1, frequency),
                Math.max(2, periodTicks),
                clientTick
        ));
    }

    public static List<Wave> active() {
        return List.copyOf(ACTIVE.values());
    }

    public static long clientTick() {
        return clientTick;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        // A wave stamped at tick 10 survives through tick 15 and is dropped once the counter
        // reaches 16.
        clientTick++;
        // Drop waves that have not been refreshed for more than 5 ticks
        ACTIVE.entrySet().removeIf(entry -> clientTick - entry.getValue().lastUpdateTick() > 5);
    }

    public record Wave(
            long id,
            Vec3 origin,
            Vec3 direction,
            double amplitude,
            double maxDistance,
            double startDistance,
            double currentDistance,
            int frequency,
            int periodTicks,
            long lastUpdateTick
    ) {
    }
}
