/*
 * Implements the Daylight rite: SIGNATURE defines the yellow shapes, the clock and ash trays and
 * two fires. INSTABILITY takes its mana cost and power tier from RitualManaCosts under the same
 * ID, plus light and weather tags and the two brazier preferences. tryStart matches the layout
 * through match, refuses during day and runs preflight. It then consumes the north and south trays
 * and sets the day time to tick 1000 of the current 24000-tick day before setting the cooldown.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

/**
 * Daylight ritual.
 *
 * Needs a clock on the north tray, Ritual Ash on the south tray and two normally burning
 * braziers west and east. At night it rewinds the current day to morning.
 */
public final class DaylightRitual implements Ritual {
    private static final String ID = "daylight";
    private static final int SCAN_RADIUS = 32;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Daylight")
            .bookEntry("Rite Book II")
            .priority(300)
            .shape("yellow", RitualShape.CIRCLE, 3)
            .shape("yellow", RitualShape.CIRCLE, 5)
            .shape("yellow", RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(Items.f_42524_), "Clock north")
            .offering(RitualLayoutPoint.SOUTH, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash south")
            .normalFire(RitualLayoutPoint.WEST)
            .normalFire(RitualLayoutPoint.EAST)
            .build();
    private static final RitualInstabilityProfile INSTABILITY = RitualInstabilityProfile.builder()
            .requiredMana(RitualManaCosts.requiredMana(ID))
            .powerTier(RitualManaCosts.powerTier(ID))
            .tag(RitualInstabilityTag.LIGHT)
            .tag(RitualInstabilityTag.WEATHER)
            .brazierPreference(RitualBrazierPreference.normal(RitualLayoutPoint.WEST))
            .brazierPreference(RitualBrazierPreference.normal(RitualLayoutPoint.EAST))
            .build();

    @Override
    public String getName() {
        return "Daylight";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public RitualInstabilityProfile instabilityProfile() {
        return INSTABILITY;
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Returns false only when no layout matches; the daytime refusal and a failed preflight
        // still return true.
        Optional<Match> maybe = match(level, focus);
        if (maybe.isEmpty()) return false;

        Match m = maybe.get();
        // The daytime check comes before preflight and tray consumption, so nothing is used up
        // when it refuses.
        if (isDaytime(level)) {
            RitualFeedback.rejected(player);
            RitualFeedback.action(player, "The sun is already awake.", ChatFormatting.YELLOW);
            return true;
        }
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) return true;

        // Only the two offering trays are consumed; the west and east fires stay.
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.SOUTH);

        // Rewind to morning (tick 1000) of the current day.
        long day = level.m_46468_();
        // Rounds down to the start of the current day: a day time of 37500 gives base 24000 and a
        // new time of 25000. Negative times keep their sign under %, so -500 gives base 0 and a
        // new time of 1000.
        long base = day - (day % 24000L);
        level.m_8615_(base + 1000L);

        level.m_8767_(ParticleTypes.f_123747_,
                focus.m_123341_() + 0.5, focus.m_123342_() + 1.2, focus.m_123343_() + 0.5,
                8, 2.0, 1.0, 2.0, 0.0);
        RitualSupport.setCooldown(level, focus, ID, m.context);

        RitualFeedback.succeeded(player, "The sun is pulled back to morning.");
        return true;
    }

    /**
     * True exactly when match finds a layout, with no other checks.
     */
    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    /**
     * Keeps only the context and the detected layout shape from the signature result.
     */
    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(result.context(), result.layoutShape()));
    }

    /**
     * Ticks 0 to 11999 of each 24000-tick cycle count as day and 12000 to 23999 as night. A
     * negative day time leaves a negative remainder, which fails the lower bound, so it counts as
     * night.
     */
    private static boolean isDaytime(ServerLevel level) {
        long time = level.m_46468_() % 24000L;
        return time >= 0L && time < 12000L;
    }

    /**
     * context goes to preflight, consumeTray and setCooldown; outer is passed only to consumeTray.
     */
    public record Match(RitualContext context, DetectedRitualShape outer) {}
}
