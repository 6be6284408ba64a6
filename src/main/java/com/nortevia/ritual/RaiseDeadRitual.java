/*
 * Defines the Raise Dead rite, whose layout is a black cross of size 3 at the focus in any
 * rotation, a black circle of size 7 and a red circle of size 9, scanned within radius 40. One
 * private matcher backs the signature's custom matcher, matchCandidate and tryStart, so the rite
 * is detected and started by the same rules. tryStart checks the world's necromancy flag, matches
 * again, then hands the match to validateAndStart. That method checks the Witch Coffin and the
 * four soul-fire braziers, runs preflight, and only then starts the necromancy field and sets the
 * cooldown.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Ritualstart Raise Dead.
 */
public final class RaiseDeadRitual implements Ritual {
    public static final String ID = "raise_dead";
    private static final String DEBUG_NAME = "Raise Dead";
    private static final String BOOK_ENTRY = "Rite Book II";
    private static final int PRIORITY = 469;
    private static final int SCAN_RADIUS = 40;

    /**
     * The custom matcher reduces the full match to a yes/no test, so the signature and
     * matchCandidate cannot disagree on layout.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName(DEBUG_NAME)
            .bookEntry(BOOK_ENTRY)
            .priority(PRIORITY)
            .customMatcher((level, focus) -> matchRaiseDead(level, focus).isPresent())
            .build();

    @Override
    public String getName() {
        return DEBUG_NAME;
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public Optional<RitualMatchResult> matchCandidate(ServerLevel level, BlockPos focusPos) {
        return matchRaiseDead(level, focusPos);
    }

    /**
     * Returns true once the layout matches, even when validateAndStart then rejects the coffin,
     * braziers or preflight; false means the feature is off or the shapes are absent.
     */
    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // The feature gate runs before any scan, and marks the invocation rejected so the caller
        // does not treat it as a plain no-match.
        if (!IModeFeatures.canRaiseDead()) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "Necromancy is disabled in this world.", net.minecraft.ChatFormatting.RED);
            return false;
        }

        Optional<RitualMatchResult> result = matchRaiseDead(level, focus);
        if (result.isEmpty()) {
            return false;
        }

        validateAndStart(level, focus, player, result.get());
        return true;
    }

    /**
     * All three shapes must be present or the result is empty; the red circle doubles as the
     * primary shape passed to the result, and its positions anchor componentPosition lookups.
     */
    private static Optional<RitualMatchResult> matchRaiseDead(ServerLevel level, net.minecraft.core.BlockPos focus) {
        RitualContext context = RitualScanner.scan(level, focus, SCAN_RADIUS);
        Optional<DetectedRitualShape> blackCross = RitualExactShapeMatcher.atFocusAnyRotation(context, "black", RitualShape.CROSS, 3);
        Optional<DetectedRitualShape> blackCircle = RitualExactShapeMatcher.atFocus(context, "black", RitualShape.CIRCLE, 7);
        Optional<DetectedRitualShape> redCircle = RitualExactShapeMatcher.atFocus(context, "red", RitualShape.CIRCLE, 9);
        if (blackCross.isEmpty() || blackCircle.isEmpty() || redCircle.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new RitualMatchResult(ID, context,
                List.of(blackCross.get(), blackCircle.get(), redCircle.get()),
                redCircle.get(), PRIORITY, DEBUG_NAME, BOOK_ENTRY, 3, 6, List.of()));
    }

    private static void validateAndStart(ServerLevel level, BlockPos focus, Player player, RitualMatchResult match) {
        // The coffin is checked first, so a missing coffin is reported even when braziers are also
        // wrong.
        BlockPos coffin = match.componentPosition(RitualLayoutPoint.NORTH);
        if (!level.m_8055_(coffin).m_60713_(ModBlocks.WITCH_COFFIN.get())) {
            RitualSupport.reject(player, "A Witch Coffin is required at the north position.");
            return;
        }
        // Stops at the first corner lacking a lit soul-fire brazier and sends a single shared
        // message for any of the four.
        for (RitualLayoutPoint point : List.of(RitualLayoutPoint.NORTH_WEST, RitualLayoutPoint.NORTH_EAST, RitualLayoutPoint.SOUTH_WEST, RitualLayoutPoint.SOUTH_EAST)) {
            if (!hasSoulFireBrazierAt(level, match, point)) {
                RitualSupport.reject(player, "All four corner braziers must burn with soul fire.");
                return;
            }
        }

        // Preflight sends its own feedback on failure, so nothing more is said here.
        if (!RitualSupport.preflight(level, focus, player, ID, match.context())) {
            return;
        }

        // The field starts before the cooldown is set; a failed preflight returns earlier and
        // leaves no cooldown.
        NecromancyRitualManager.startField(level, focus, player);
        RitualSupport.setCooldown(level, focus, ID, match.context());
        RitualFeedback.action(player, "Feed Ancient Remains and souls into the active Rite Anchor.", net.minecraft.ChatFormatting.DARK_PURPLE);
    }

    /**
     * Accepts a corner if any position in the range built from the component point with y offsets
     * -1 and +1 passes m_46805_ and holds a ritual brazier that is both burning and on soul fire.
     */
    private static boolean hasSoulFireBrazierAt(ServerLevel level, RitualMatchResult match, RitualLayoutPoint point) {
        BlockPos pos = match.componentPosition(point);
        for (BlockPos check : BlockPos.m_121940_(pos.m_7918_(0, -1, 0), pos.m_7918_(0, 1, 0))) {
            if (level.m_46805_(check) && level.m_7702_(check) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()
                    && brazier.isSoulFire()) {
                return true;
            }
        }
        return false;
    }
}
