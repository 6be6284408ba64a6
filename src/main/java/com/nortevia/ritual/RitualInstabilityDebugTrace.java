/*
 * Keeps a one-shot, per-player activation transcript. arm stores a server player's UUID, and the
 * next complete or completeInvalid call for that player removes the mark, logs a multi-line body
 * through IMode.LOGGER and passes the player a gold header component followed by one gray
 * component per non-blank body line. The mark is removed before anything is formatted, so each arm
 * yields at most one transcript, and players who were never armed get no output from either
 * method. format builds the valid-path body from its arguments alone and touches no shared state.
 */
package com.nortevia.ritual;

import com.nortevia.IMode;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** Debug-only activation transcript. Production behaviour is unchanged while
 * no player has explicitly armed a transcript. */
public final class RitualInstabilityDebugTrace {
    /**
     * Holds the UUIDs of armed players in a ConcurrentHashMap key set, so each add, contains and
     * remove is atomic even when callers race.
     */
    private static final Set<UUID> ARMED = ConcurrentHashMap.newKeySet();
    private RitualInstabilityDebugTrace() {}

    /**
     * Null players are ignored, and arming an already armed player changes nothing because the set
     * holds each UUID only once.
     */
    public static void arm(ServerPlayer player) { if (player != null) ARMED.add(player.m_20148_()); }
    /**
     * Only checks the mark without consuming it. Any Player that is not a ServerPlayer always
     * reports false.
     */
    public static boolean isArmed(Player player) { return player instanceof ServerPlayer s && ARMED.contains(s.m_20148_()); }

    public static void completeInvalid(Player player, String ritualId, String reason) {
        // remove both tests and clears the mark in one step, so two completions for the same armed
        // player produce a single transcript. Non-server or unarmed players return here with no
        // effect.
        if (!(player instanceof ServerPlayer s && ARMED.remove(s.m_20148_()))) return;
        // This body is fixed apart from its two fields. A null or blank ritualId or reason gets
        // fallback text, and the roll and mana lines always read NOT_PERFORMED and 0.
        String body = "Ritual activation trace\n"
                + "ritualId=" + (ritualId == null || ritualId.isBlank() ? "unresolved" : ritualId) + "\n"
                + "structuralValidation=INVALID\n"
                + "reason=" + (reason == null || reason.isBlank() ? "structural requirements did not match" : reason) + "\n"
                + "instabilityRoll=NOT_PERFORMED\n"
                + "manaConsumed=0\n";
        IMode.LOGGER.info("\n{}", body);
        s.m_213846_(Component.m_237113_("[iMode Ritual Debug] Invalid activation trace written to latest.log.")
                .m_130940_(ChatFormatting.GOLD));
        // Splitting on \R turns each key=value line into its own gray component. Blank segments
        // are skipped so no empty entries appear.
        for (String line : body.split("\\R")) if (!line.isBlank()) s.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
    }

    public static void complete(Player player, String ritualId, boolean structurallyValid,
                                RitualInstabilityResult instability, RitualInstabilityRoll roll,
                                RitualFailureSeverity originalSeverity, RitualFailureSeverity effectiveSeverity,
                                RitualManaPayment payment) {
        // Uses the same consume-once guard as completeInvalid, so format runs only for an armed
        // server player.
        if (!(player instanceof ServerPlayer s && ARMED.remove(s.m_20148_()))) return;
        String body = format(ritualId, structurallyValid, instability, roll, originalSeverity, effectiveSeverity, payment);
        IMode.LOGGER.info("\n{}", body);
        s.m_213846_(Component.m_237113_("[iMode Ritual Debug] Activation trace written to latest.log.")
                .m_130940_(ChatFormatting.GOLD));
        for (String line : body.split("\\R")) if (!line.isBlank()) s.m_213846_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * instability must be non-null because it is dereferenced at once, while roll, both severities
     * and payment may be null and print as fallbacks. Each modifier line sums every modifier whose
     * source contains the given fragment, ignoring case. For example, weatherTimeModifier adds the
     * "weather" and "day/night" subtotals, so -2 and +5 print as "+3.0%".
     */
    public static String format(String ritualId, boolean structurallyValid, RitualInstabilityResult instability,
                                RitualInstabilityRoll roll, RitualFailureSeverity originalSeverity,
                                RitualFailureSeverity effectiveSeverity, RitualManaPayment payment) {
        RitualOfferingInstability offerings = instability.offeringInstability();
        RitualManaTransaction mana = instability.manaTransaction();
        StringBuilder out = new StringBuilder("Ritual activation trace\n")
                .append("ritualId=").append(ritualId).append('\n')
                .append("structuralValidation=").append(structurallyValid ? "VALID" : "INVALID").append('\n')
                .append("baseInstability=").append(RitualInstabilityResult.format(instability.baseInstability())).append("%\n")
                .append("offering.exactRequired=").append(RitualInstabilityResult.format(offerings.exactRequiredModifier())).append("%\n")
                .append("offering.choiceRequired=").append(RitualInstabilityResult.format(offerings.choiceRequiredModifier())).append("%\n")
                .append("offering.optional=").append(RitualInstabilityResult.format(offerings.optionalModifier())).append("%\n")
                .append("offering.rawSubtotal=").append(RitualInstabilityResult.format(offerings.rawSubtotal())).append("%\n")
                .append("offering.clampedSubtotal=").append(RitualInstabilityResult.format(offerings.clampedSubtotal())).append("%\n")
                .append("brazierFireModifier=").append(fmt(instability.modifierSubtotal("brazier fire"))).append('\n')
                .append("censerModifier=").append(fmt(instability.modifierSubtotal("censer"))).append('\n')
                .append("toolModifier=").append(fmt(instability.modifierSubtotal("tool grade"))).append('\n')
                .append("weatherTimeModifier=").append(fmt(instability.modifierSubtotal("weather") + instability.modifierSubtotal("day/night"))).append('\n')
                .append("zoneModifier=").append(fmt(instability.modifierSubtotal("zone"))).append('\n')
                .append("mana.required=").append(mana.requiredMana()).append('\n')
                .append("mana.availableAltar=").append(mana.availableAltarMana()).append('\n')
                .append("mana.availablePlayer=").append(mana.availablePlayerMana()).append('\n')
                .append("mana.missing=").append(mana.missingMana()).append('\n')
                .append("mana.countedOverflow=").append(mana.countedOverflowMana()).append('\n')
                .append("mana.committedAltar=").append(mana.committedAltarMana()).append('\n')
                .append("mana.committedPlayer=").append(mana.committedPlayerMana()).append('\n')
                .append("mana.modifier=").append(fmt(mana.manaInstabilityModifier())).append('\n')
                .append("final.beforeClamp=").append(fmt(instability.finalBeforeClamp())).append('\n')
                .append("final.afterClamp=").append(fmt(instability.finalInstability())).append('\n');
        // The ritual-specific clamp line is written only when the stored range is narrower than
        // 0..100, the same test debugSummary uses.
        if (instability.minimumClamp() > 0.0 || instability.maximumClamp() < 100.0) {
            out.append("ritualSpecificClamp=").append(fmt(instability.minimumClamp())).append("..")
                    .append(fmt(instability.maximumClamp())).append('\n');
        }
        // A rejected payment takes priority over any roll: an unpaid payment with a failed roll
        // still reports PAYMENT_REJECTED. Otherwise a null roll means a preview, and the roll's
        // failed flag picks FAILURE or SUCCESS.
        String outcome = payment != null && !payment.paid() ? "PAYMENT_REJECTED"
                : roll == null ? "preview" : roll.failed() ? "FAILURE" : "SUCCESS";
        out.append("rolledValue=").append(roll == null ? "not rolled" : RitualInstabilityResult.format(roll.rolledValue())).append('\n')
                .append("outcome=").append(outcome).append('\n')
                .append("failureSeverity=").append(originalSeverity == null ? "none" : (Object) originalSeverity).append('\n')
                .append("saltSeverityReduction=").append(originalSeverity == null ? "none"
                        : effectiveSeverity == originalSeverity ? "none" : originalSeverity + " -> " + effectiveSeverity).append('\n')
                .append("manaConsumed=").append(payment == null ? 0 : payment.totalConsumed())
                .append(" (altar=").append(payment == null ? 0 : payment.altarManaConsumed())
                .append(", player=").append(payment == null ? 0 : payment.playerManaConsumed()).append(")\n");
        // The failure reason is added only for an unpaid payment, the same case that produced
        // PAYMENT_REJECTED.
        if (payment != null && !payment.paid()) out.append("paymentFailure=").append(payment.failureReason()).append('\n');
        return out.toString();
    }

    /**
     * An explicit plus sign is added for zero and positive values, so 0.0 becomes "+0.0%". A small
     * negative such as -0.04 keeps its sign and prints "-0.0%".
     */
    private static String fmt(double value) { return (value >= 0 ? "+" : "") + RitualInstabilityResult.format(value) + "%"; }
}
