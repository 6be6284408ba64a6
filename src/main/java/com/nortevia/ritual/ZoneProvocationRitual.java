/*
 * Defines a ritual whose signature needs red circles given sizes 3, 5 and 7, layoutShape(2), and
 * four tray offerings at east, west, north and south. tryStart first matches that signature around
 * the focus, then runs the shared preflight check. Only after both pass does it consume the four
 * trays, spawn the provocation wave, set the cooldown and report success. hasPattern, match and
 * signature all reuse the one static SIGNATURE, so an edit to the builder changes detection and
 * starting together.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ZoneProvocationRitual implements Ritual {
    private static final String ID = "zone_provocation";
    private static final int SCAN_RADIUS = 32;

    /**
     * Built once when the class loads. North and south use choiceOffering while east and west use
     * offering. The south predicate accepts either of two items, the second taken from m_5456_ of
     * the WITCH_BELL block.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Zone Provocation")
            .bookEntry("Rite Book II")
            .priority(330)
            .shape("red", RitualShape.CIRCLE, 3)
            .shape("red", RitualShape.CIRCLE, 5)
            .shape("red", RitualShape.CIRCLE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(Items.f_42583_), "Rotten Flesh east")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(Items.f_42583_), "Rotten Flesh west")
            .choiceOffering(RitualLayoutPoint.NORTH, ZoneProvocationRitual::isBlood, "Blood north")
            .choiceOffering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(Items.f_42777_)
                    || stack.m_150930_(ModBlocks.WITCH_BELL.get().m_5456_()), "Bell south")
            .build();

    @Override
    public String getName() {
        return "Zone Provocation";
    }


    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        Optional<Match> match = match(level, focus);
        // An empty match returns false so the caller can treat the focus as not this ritual; every
        // later path returns true.
        if (match.isEmpty()) {
            return false;
        }
        Match m = match.get();
        // A failed preflight still returns true because the pattern did match; in that case
        // nothing is consumed and no cooldown is set.
        if (!RitualSupport.preflight(level, focus, player, ID, m.context())) {
            return true;
        }
        // Trays are emptied only after preflight passes and before the wave and cooldown, so a
        // start that fails preflight leaves all four offerings in place.
        RitualSupport.consumeTray(level, m.context(), m.outer(), RitualLayoutPoint.EAST);
        RitualSupport.consumeTray(level, m.context(), m.outer(), RitualLayoutPoint.WEST);
        RitualSupport.consumeTray(level, m.context(), m.outer(), RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context(), m.outer(), RitualLayoutPoint.SOUTH);
        RitualWorldEffectManager.spawnProvocationWave(level, focus);
        RitualSupport.setCooldown(level, focus, ID, m.context());
        RitualFeedback.succeeded(player, "The zone answers with ten escalating hostile waves.");
        return true;
    }


    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        // Keeps the detected layout shape as outer so tryStart empties trays at positions relative
        // to the same shape that matched.
        return SIGNATURE.find(level, focus).map(result -> new Match(result.context(), result.layoutShape()));
    }

    /**
     * Accepts any of the three blood items and serves as the north offering predicate.
     */
    private static boolean isBlood(ItemStack stack) {
        return stack.m_150930_(ModItems.PLAYER_BLOOD.get())
                || stack.m_150930_(ModItems.CURSED_BLOOD.get())
                || stack.m_150930_(ModItems.HOLY_BLOOD.get());
    }

    /**
     * Pairs the context with the detected layout shape; tryStart passes both to
     * RitualSupport.consumeTray.
     */
    public record Match(RitualContext context, DetectedRitualShape outer) {
    }
}
