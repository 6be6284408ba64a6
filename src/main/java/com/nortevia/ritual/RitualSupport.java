/*
 * Shared helpers for ritual classes: they find offering trays and burning braziers near layout
 * points, gate a ritual start on zone access, cooldown and instability, and report mana and
 * failure outcomes to the player. preflight runs zone, cooldown and instability checks in that
 * order and stops at the first one that fails. The instability path captures mana, checks minimum
 * funding, computes instability, commits mana and then rolls. A failed roll consumes the matched
 * offerings, sets the cooldown and raises a failure whose severity comes from the final
 * instability. Tray, fire and severity helpers are also called directly by individual rituals.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.ritual.matching.RitualMatchResult;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Common preflight, consumption, altar lookup, and diagnostic plumbing for rituals. */
final class RitualSupport {
    private RitualSupport() {}

    /**
     * Tries each size in the order the Iterable gives and returns the first exact match at the
     * focus. Later sizes are not tried once one matches, and an empty size list yields empty.
     */
    static Optional<DetectedRitualShape> exactAtAnySize(RitualContext context, String color, RitualShape shape, Iterable<Integer> sizes) {
        for (int size : sizes) {
            Optional<DetectedRitualShape> found = RitualExactShapeMatcher.atFocus(context, color, shape, size);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    /**
     * The target position is derived from the detected shape and layout point. The probes cover
     * the offsets (0,-1,0) through (0,1,0) of that target, and the first probe that passes
     * m_46805_ and holds an OfferingTrayBlockEntity is returned.
     */
    static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockPos focus = RitualLayoutValidator.getTargetPosition(context, shape, point);
        for (BlockPos probe : BlockPos.m_121940_(focus.m_7918_(0, -1, 0), focus.m_7918_(0, 1, 0))) {
            if (level.m_46805_(probe) && level.m_7702_(probe) instanceof OfferingTrayBlockEntity tray) {
                return Optional.of(tray);
            }
        }
        return Optional.empty();
    }

    /**
     * A missing tray counts as false, so the predicate only ever sees the stored item of a tray
     * that was found.
     */
    static boolean trayHas(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point, Predicate<ItemStack> predicate) {
        return trayAt(level, context, shape, point).map(tray -> predicate.test(tray.getStoredItem())).orElse(false);
    }

    /**
     * The result reports whether a tray was found, not whether it held an item; the stored item is
     * removed only when a tray exists.
     */
    static boolean consumeTray(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        Optional<OfferingTrayBlockEntity> tray = trayAt(level, context, shape, point);
        tray.ifPresent(OfferingTrayBlockEntity::removeStoredItem);
        return tray.isPresent();
    }

    /**
     * Probes the same positions as trayAt. A brazier passes only when it is both burning and in
     * normal-fire mode, so an unlit brazier or one in another mode does not count.
     */
    static boolean hasNormalFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockPos focus = RitualLayoutValidator.getTargetPosition(context, shape, point);
        for (BlockPos probe : BlockPos.m_121940_(focus.m_7918_(0, -1, 0), focus.m_7918_(0, 1, 0))) {
            if (level.m_46805_(probe)
                    && level.m_7702_(probe) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()
                    && brazier.isNormalFire()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same probe as hasNormalFireAt, but it requires soul-fire mode instead.
     */
    static boolean hasSoulFireAt(ServerLevel level, RitualContext context, DetectedRitualShape shape, RitualLayoutPoint point) {
        BlockPos focus = RitualLayoutValidator.getTargetPosition(context, shape, point);
        for (BlockPos probe : BlockPos.m_121940_(focus.m_7918_(0, -1, 0), focus.m_7918_(0, 1, 0))) {
            if (level.m_46805_(probe)
                    && level.m_7702_(probe) instanceof RitualBrazierBlockEntity brazier
                    && brazier.isBurning()
                    && brazier.isSoulFire()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A post-green execution of this id skips every check. Otherwise the zone check runs first and
     * sends its own rejection, then the cooldown check traces and reports the remaining seconds.
     * Only a passing instability check calls pauseUntilAfterGreen, so rejected attempts leave the
     * invocation system untouched.
     */
    static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        if (RitualInvocationSystem.isPostGreenExecution(id)) {
            return true;
        }
        if (!RitualZoneRequirement.checkRitualAccess(player, id, true)) return false;
        if (RitualCooldownManager.isOnCooldown(level, id, focus)) {
            RitualInstabilityDebugTrace.completeInvalid(player, id, "ritual cooldown is still active");
            RitualFeedback.cooldown(player, RitualCooldownManager.getRemainingSeconds(level, id, focus));
            return false;
        }
        boolean valid = checkInstability(level, focus, player, id);
        if (valid) RitualInvocationSystem.pauseUntilAfterGreen(id);
        return valid;
    }

    /**
     * Resolves the ritual by id and treats a missing ritual, a missing signature, an absent or
     * disabled profile, or no match candidate as passing. Only a real match reaches the full
     * check, which then consumes matched offerings on failure.
     */
    static boolean checkInstability(ServerLevel level, BlockPos focus, Player player, String id) {
        if (RitualInvocationSystem.isPostGreenExecution(id)) return true;
        Optional<Ritual> ritual = RitualRegistry.ritualById(id);
        if (ritual.isEmpty() || ritual.get().signature().isEmpty()) return true;
        RitualInstabilityProfile profile = ritual.get().instabilityProfile();
        if (profile == null || !profile.enabled()) return true;
        Optional<RitualMatchResult> match = ritual.get().matchCandidate(level, focus);
        return match.isEmpty() || checkInstability(level, focus, player, id, match.get(), profile);
    }

    static boolean checkInstability(ServerLevel level, BlockPos focus, Player player, String id, RitualMatchResult match, RitualInstabilityProfile profile) {
        return checkInstability(level, focus, player, id, match, profile, () -> RitualOfferingConsumer.consumeMatchedOfferings(level, match));
    }

    /**
     * The order matters. Mana is captured and funding checked before instability is computed, and
     * mana is committed before the roll. A failed roll therefore still spends the mana, while a
     * failed commit returns before any roll, offering consumption or cooldown. A null match or an
     * absent or disabled profile passes without touching mana.
     */
    static boolean checkInstability(ServerLevel level, BlockPos focus, Player player, String id, RitualMatchResult match, RitualInstabilityProfile profile, Runnable consumeOfferingsOnFailure) {
        if (RitualInvocationSystem.isPostGreenExecution(id)) return true;
        if (profile == null || !profile.enabled() || match == null) return true;
        RitualManaTransaction mana = RitualManaTransaction.capture(level, focus, player, profile.requiredMana());
        if (!requireMinimumFunding(player, id, mana)) return false;
        RitualInstabilityContext instabilityContext = RitualInstabilityContext.of(level, focus, player, id, match, profile, mana);
        RitualInstabilityResult result = RitualInstabilityCalculator.calculate(instabilityContext);
        // The summary is shown only when instability is enabled and positive, so a zero result
        // stays silent.
        if (result.enabled() && result.finalInstability() > 0) {
            RitualFeedback.action(player, result.playerSummary(), ChatFormatting.DARK_PURPLE);
        }

        RitualManaPayment payment = mana.commit(level, player);
        if (!payment.paid()) {
            reject(player, "Ritual mana changed before the rite could commit: " + payment.failureReason() + ".");
            RitualInstabilityDebugTrace.complete(player, id, true, result, null, null, null, payment);
            return false;
        }
        describeManaPayment(player, mana, payment);

        RitualInstabilityRoll roll = result.roll(level.f_46441_);
        if (roll.failed()) {
            // The failure side effects are bundled so they can either run now or be deferred until
            // the current attempt's verdict.
            Runnable failureCommit = () -> {
                if (consumeOfferingsOnFailure != null) consumeOfferingsOnFailure.run();
                RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
            };
            if (RitualInvocationSystem.isResolvingCurrentAttempt()) {
                RitualInvocationSystem.markRejected();
                // When deferAfterVerdict refuses the work, it runs immediately so the offerings
                // and cooldown are never skipped.
                if (!RitualInvocationSystem.deferAfterVerdict(failureCommit)) failureCommit.run();
            } else {
                failureCommit.run();
            }
            RitualFailureSeverity severity = severityFor(result.finalInstability());
            // RitualFailureSystem.fail may return a severity other than the computed one, and both
            // are passed to the trace.
            RitualFailureSeverity effectiveSeverity = RitualFailureSystem.fail(new RitualFailureContext(level, focus, player, id, failureTypeFor(result), severity, result.debugSummary()));
            RitualInstabilityDebugTrace.complete(player, id, true, result, roll, severity, effectiveSeverity, payment);
            return false;
        }
        RitualInstabilityDebugTrace.complete(player, id, true, result, roll, null, null, payment);
        return true;
    }

    /**
     * A null transaction means no mana requirement and passes. The rejection text reports
     * minimumManaToBegin, requiredMana and totalAvailableMana, as the transaction returns them.
     */
    static boolean requireMinimumFunding(Player player, String ritualId, RitualManaTransaction transaction) {
        if (transaction == null || transaction.canBegin()) return true;
        String reason = "Ritual cannot begin: at least " + transaction.minimumManaToBegin()
                + " mana (25% of " + transaction.requiredMana() + ") is required, but only "
                + transaction.totalAvailableMana() + " is available.";
        reject(player, reason);
        RitualInstabilityDebugTrace.completeInvalid(player, ritualId, reason);
        return false;
    }

    /**
     * Without a transaction the payment is RitualManaPayment.free() and nothing is described; a
     * description follows only a successful commit.
     */
    static RitualManaPayment commitMana(ServerLevel level, Player player, RitualManaTransaction transaction) {
        RitualManaPayment payment = transaction == null ? RitualManaPayment.free() : transaction.commit(level, player);
        if (transaction != null && payment.paid()) describeManaPayment(player, transaction, payment);
        return payment;
    }

    /**
     * Stays silent when no mana was required or payment was not required. For example, altar 30
     * and player 10 consumed 40 in total gives "Rite committed 40 mana (altar 30 + player 10)."
     */
    private static void describeManaPayment(Player player, RitualManaTransaction transaction, RitualManaPayment payment) {
        if (transaction.requiredMana() <= 0 || !transaction.paymentRequired()) return;
        int consumed = payment.totalConsumed();
        if (consumed <= 0) {
            RitualFeedback.action(player, "Rite had no mana to consume; instability carried the shortage.", ChatFormatting.DARK_PURPLE);
            return;
        }
        String source = payment.altarManaConsumed() > 0 && payment.playerManaConsumed() > 0
                ? "altar " + payment.altarManaConsumed() + " + player " + payment.playerManaConsumed()
                : payment.altarManaConsumed() > 0 ? "altar " + payment.altarManaConsumed()
                : "player " + payment.playerManaConsumed();
        RitualFeedback.action(player, "Rite committed " + consumed + " mana (" + source + ").", ChatFormatting.AQUA);
    }

    /**
     * Checks are ordered, and the first positive subtotal decides. For example, a brazier fire
     * subtotal of 5 with a mana subtotal of 10 yields WRONG_FIRE_MODE. Weather, day/night and zone
     * share OVERLOAD with the censer, and no positive subtotal gives INSTABILITY_BACKLASH.
     */
    private static RitualFailureType failureTypeFor(RitualInstabilityResult result) {
        if (result.modifierSubtotal("brazier fire") > 0) return RitualFailureType.WRONG_FIRE_MODE;
        if (result.modifierSubtotal("censer") > 0) return RitualFailureType.OVERLOAD;
        if (result.modifierSubtotal("mana") > 0) return RitualFailureType.MANA_COLLAPSE;
        if (result.modifierSubtotal("weather") > 0 || result.modifierSubtotal("day/night") > 0 || result.modifierSubtotal("zone") > 0) {
            return RitualFailureType.OVERLOAD;
        }
        return RitualFailureType.INSTABILITY_BACKLASH;
    }


    /**
     * Lower bounds are inclusive: 50 gives MAJOR, 49.9 gives MEDIUM, 20 gives MEDIUM, and 19.9 or
     * any negative value gives MINOR.
     */
    static RitualFailureSeverity severityFor(double instability) {
        if (instability >= 50) return RitualFailureSeverity.MAJOR;
        if (instability >= 20) return RitualFailureSeverity.MEDIUM;
        return RitualFailureSeverity.MINOR;
    }

    /**
     * Uses the same RitualBalance.cooldownTicks(id) duration as the failure path in
     * checkInstability.
     */
    static void setCooldown(ServerLevel level, BlockPos focus, String id, RitualContext context) {
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
    }

    /**
     * Sends the rejection signal before the red explanatory message.
     */
    static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }
}
