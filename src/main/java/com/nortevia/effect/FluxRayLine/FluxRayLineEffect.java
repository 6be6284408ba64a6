/*
 * Keeps client-side ray segments for drawing in two stores: unkeyed segments in a list, and keyed
 * segments in a map where a later add with the same ray id and index replaces the earlier one.
 * Every add overload ends in the seven-argument form. active hands the renderer a snapshot of both
 * stores, and the client tick counts each segment's remaining life down and drops the ones that
 * run out.
 */
package com.nortevia.effect.FluxRayLine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FluxRayLineEffect {
    /**
     * Holds segments added with a ray id of zero or below; these pile up and are never replaced,
     * only aged out.
     */
    private static final List<Segment> EPHEMERAL = new ArrayList<>();
    /**
     * Insertion order is kept, so active lists keyed segments in the order their keys first
     * appeared, and replacing a value keeps its place.
     */
    private static final Map<SegmentKey, Segment> PERSISTENT = new LinkedHashMap<>();

    private FluxRayLineEffect() {}

    /**
     * Defaults to ray id 0 (unkeyed), 4 ticks, width 1.0 and an empty spell id.
     */
    public static void add(Vec3 start, Vec3 end) {
        add(0L, 0, start, end, 4, 1.0D, "");
    }

    public static void add(Vec3 start, Vec3 end, int ticks) {
        add(0L, 0, start, end, ticks, 1.0D, "");
    }

    public static void add(long rayId, int segmentIndex, Vec3 start, Vec3 end, int ticks) {
        add(rayId, segmentIndex, start, end, ticks, 1.0D, "");
    }

    public static void add(long rayId, int segmentIndex, Vec3 start, Vec3 end, int ticks, double width) {
        add(rayId, segmentIndex, start, end, ticks, width, "");
    }

    public static void add(long rayId, int segmentIndex, Vec3 start, Vec3 end, int ticks, double width, String spellId) {
        // A null endpoint, or an m_82557_ result of 1.0e-6 or less, stores nothing.
        if (start == null || end == null || start.m_82557_(end) <= 1.0e-6D) {
            return;
        }
        // Ticks below 1 become 1, and widths below 1.0 become 1.0, so a width of 0.3 is stored as
        // 1.0; a null spell id becomes "".
        Segment segment = new Segment(start, end, Math.max(1, ticks), Math.max(1.0D, width), spellId == null ? "" : spellId);
        if (rayId > 0L) {
            PERSISTENT.put(new SegmentKey(rayId, segmentIndex), segment);
            return;
        }
        EPHEMERAL.add(segment);
    }

    public static List<Segment> active() {
        List<Segment> result = new ArrayList<>(EPHEMERAL.size() + PERSISTENT.size());
        result.addAll(EPHEMERAL);
        result.addAll(PERSISTENT.values());
        return List.copyOf(result);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Records are immutable, so each segment is removed and rebuilt with one tick fewer; one
        // added with 3 ticks is rebuilt at 2, then at 1, and dropped on the third tick because 1
        // is not above 1.
        Iterator<Segment> transientIterator = EPHEMERAL.iterator();
        List<Segment> refreshed = new ArrayList<>(EPHEMERAL.size());
        while (transientIterator.hasNext()) {
            Segment segment = transientIterator.next();
            transientIterator.remove();
            if (segment.ticks() > 1) {
                refreshed.add(new Segment(segment.start(), segment.end(), segment.ticks() - 1, segment.width(), segment.spellId()));
            }
        }
        EPHEMERAL.addAll(refreshed);

        // Keyed segments lose a tick and are removed once they reach 0, giving the same lifetime
        // as unkeyed ones; re-adding the same key before then restores its ticks.
        PERSISTENT.replaceAll((key, old) -> new Segment(old.start(), old.end(), old.ticks() - 1, old.width(), old.spellId()));
        PERSISTENT.entrySet().removeIf(entry -> entry.getValue().ticks() <= 0);
    }

    private record SegmentKey(long rayId, int index) {}

    public record Segment(Vec3 start, Vec3 end, int ticks, double width, String spellId) {}
}
