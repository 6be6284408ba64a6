/*
 * Defines a ritual that matches a purple square of any allowed size around a focus, with four
 * offerings at the compass points, and fails when a size-3 white circle sits at the focus.
 * tryStart matches, runs preflight checks, consumes the four trays, creates the door effect, sets
 * a cooldown and reports success. match and hasPattern use the same static SIGNATURE, so detection
 * and starting apply identical rules.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;

public final class BabasDoorRitual implements Ritual {
    private static final String ID = "babas_door";
    private static final int SCAN_RADIUS = 32;

    /**
     * Built once at class load; layout shape 0 is the purple square, the only shape declared, and
     * its layout points locate the four offerings.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
        .debugName("Baba's Door")
        .bookEntry("Rite Book II")
        .priority(360)
        .shapeAnySize("purple", RitualShape.SQUARE, RitualSquarePattern.allowedSizes())
        .layoutShape(0)
        // Only matches when there is no white circle of size 3 at the focus.
        .customComponent((level, context, layoutShape) -> RitualExactShapeMatcher.atFocus(context,
            "white",
            RitualShape.CIRCLE,
            3).isEmpty())
        .offering(
            RitualLayoutPoint.NORTH,
            stack -> stack.m_150930_(ModBlocks.MYSTICAL_WITCH_DOOR.get().m_5456_()),
            "Witch Door north")
        .offering(
            RitualLayoutPoint.SOUTH,
            stack -> stack.m_150930_(Items.f_42584_),
            "Ender Pearl south")
        .offering(
            RitualLayoutPoint.WEST,
            stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()),
            "Ritual Ash west")
        .offering(
            RitualLayoutPoint.EAST,
            stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()),
            "Ritual Ash east")
        .build();

    @Override
    public String getName() {
        return "Baba's Door";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        Optional<Match> match = match(level, focus);
        // Returning false means the pattern did not match here at all.
        if (match.isEmpty()) {
            return false;
        }
        Match m = match.get();
        // A refused preflight still returns true: the pattern matched, so the attempt counts as
        // handled, with nothing consumed or created.
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
            return true;
        }

        // Tray positions come from the matched square, so they follow whichever allowed size was
        // detected.
        RitualSupport.consumeTray(level, m.context, m.square, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.square, RitualLayoutPoint.SOUTH);
        RitualSupport.consumeTray(level, m.context, m.square, RitualLayoutPoint.WEST);
        RitualSupport.consumeTray(level, m.context, m.square, RitualLayoutPoint.EAST);

        RitualWorldEffectManager.createBabasDoor(level, focus);
        // The cooldown is set only after the effect is created.
        RitualSupport.setCooldown(level, focus, ID, m.context);
        RitualFeedback.succeeded(player, "A haunted door opens to somewhere nearby.");
        return true;
    }

    public record Match(RitualContext context, DetectedRitualShape square) {
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        // Keeps the found context and layout shape; empty whenever the signature finds no match.
        return SIGNATURE.find(level, focus).map(result -> new Match(result.context(), result.layoutShape()));
    }
}
