/*
 * Keeps a short client-side list of flux visual effects that the renderer reads each frame. start
 * clamps the caller's parameters, works out a lifetime in ticks and appends an entry, dropping the
 * oldest entries once 12 are active. tick runs at the end of each client tick: it ages every entry
 * by one and removes entries whose age reaches their duration. activeFrames copies the list into
 * immutable SelfFrame values, so readers never hold the mutable ActiveSelf entries. All three
 * methods share the static ACTIVE list and do no locking.
 */
package com.nortevia.effect.FluxSelf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FluxSelfEffect {
    private static final int MAX_ACTIVE = 12;
    private static final List<ActiveSelf> ACTIVE = new ArrayList<>();

    private FluxSelfEffect() {
    }

    public static void start(Vec3 origin, Vec3 direction, int size, int thickness, boolean unlimited, double radius, String spellId) {
        if (origin == null) return;
        // A null direction, or one whose m_82556_ result is below 1.0E-8, falls back to straight
        // up (0, 1, 0).
        Vec3 dir = direction == null || direction.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : direction.m_82541_();
        int safeSize = Math.max(1, Math.min(7, size));
        int safeThickness = Math.max(1, Math.min(9, thickness));
        double safeRadius = Math.max(0.75, Math.min(9.0D, radius));
        // Sphere example: radius 2.0 gives ceil(2.8) + 4 = 7 ticks, kept within 6..12. Directional
        // example: size 3 gives 7 ticks, and size 7 (the clamp ceiling) gives 11.
        int duration = unlimited
                ? Math.max(6, Math.min(12, (int) Math.ceil(safeRadius * 1.4D) + 4))
                : Math.max(5, Math.min(11, safeSize + 4));
        // New entries are appended, so index 0 is always the oldest one evicted.
        while (ACTIVE.size() >= MAX_ACTIVE) {
            ACTIVE.remove(0);
        }
        ACTIVE.add(new ActiveSelf(origin, dir, safeSize, safeThickness, unlimited, safeRadius, spellId == null ? "" : spellId, duration));
    }

    public static List<SelfFrame> activeFrames() {
        ArrayList<SelfFrame> out = new ArrayList<>(ACTIVE.size());
        for (ActiveSelf effect : ACTIVE) {
            out.add(new SelfFrame(effect.origin, effect.direction, effect.size, effect.thickness, effect.unlimited, effect.radius,
                    effect.spellId, effect.age, effect.duration));
        }
        return List.copyOf(out);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || Minecraft.m_91087_().m_91104_()) {
            return;
        }
        for (Iterator<ActiveSelf> iterator = ACTIVE.iterator(); iterator.hasNext(); ) {
            ActiveSelf effect = iterator.next();
            // A new entry skips aging on its first end-of-tick pass, so it is visible for duration
            // + 1 ticks before removal.
            if (effect.firstTick) {
                effect.firstTick = false;
                continue;
            }
            effect.age++;
            if (effect.age >= effect.duration) {
                iterator.remove();
            }
        }
    }

    private static final class ActiveSelf {
        private final Vec3 origin;
        private final Vec3 direction;
        private final int size;
        private final int thickness;
        private final boolean unlimited;
        private final double radius;
        private final String spellId;
        private final int duration;
        private int age;
        private boolean firstTick = true;

        private ActiveSelf(Vec3 origin, Vec3 direction, int size, int thickness, boolean unlimited, double radius, String spellId, int duration) {
            this.origin = origin;
            this.direction = direction;
            this.size = size;
            this.thickness = thickness;
            this.unlimited = unlimited;
            this.radius = radius;
            this.spellId = spellId;
            this.duration = duration;
        }
    }

    /**
     * Renames fields for the renderer: size becomes length, thickness becomes width, unlimited
     * becomes sphere and duration becomes durationTicks.
     */
    public record SelfFrame(Vec3 origin, Vec3 direction, int length, int width, boolean sphere, double radius,
                           String spellId, int age, int durationTicks) {
    }
}
