/*
 * Plans and then carries out the mana payment for a ritual. capture reads the nearest altar's
 * stored mana and the player's mana. fromSnapshot turns those amounts into a shortfall, a counted
 * overflow, an instability modifier and a split of what to draw from each source. commit later
 * rechecks both sources, drains them and returns a RitualManaPayment, refusing to pay if either
 * source now holds less than was committed.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;
import com.nortevia.mana.AltarManaManager;
import com.nortevia.mana.ManaData;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public record RitualManaTransaction(
        int requiredMana,
        BlockPos altarPosition,
        int availableAltarMana,
        int availablePlayerMana,
        int missingMana,
        int countedOverflowMana,
        int committedAltarMana,
        int committedPlayerMana,
        double manaInstabilityModifier,
        boolean paymentRequired
) {
    /**
     * Clamps every mana count to zero or more; the instability modifier is left as given and can
     * be negative.
     */
    public RitualManaTransaction {
        requiredMana = Math.max(0, requiredMana);
        altarPosition = altarPosition == null ? null : altarPosition.m_7949_();
        availableAltarMana = Math.max(0, availableAltarMana);
        availablePlayerMana = Math.max(0, availablePlayerMana);
        missingMana = Math.max(0, missingMana);
        countedOverflowMana = Math.max(0, countedOverflowMana);
        committedAltarMana = Math.max(0, committedAltarMana);
        committedPlayerMana = Math.max(0, committedPlayerMana);
    }

    public static RitualManaTransaction capture(
            ServerLevel level,
            BlockPos focus,
            Player player,
            int requiredMana
    ) {
        int required = Math.max(0, requiredMana);
        // A zero cost yields an empty transaction that needs no payment, before any altar or
        // player is read.
        if (required <= 0) {
            return fromSnapshot(0, null, 0, 0, false);
        }

        // When mana features are off or the player's m_7500_ check is true, the cost is kept but
        // paymentRequired is false, so canBegin passes and commit is free.
        if (!IModeFeatures.manaEnabled() || player != null && player.m_7500_()) {
            return new RitualManaTransaction(required, null, 0, 0, 0, 0, 0, 0, 0.0D, false);
        }

        Optional<AltarManaManager.AltarManaSnapshot> altar =
                AltarManaManager.nearestAltarSnapshot(level, focus);

        BlockPos altarPos = altar.map(AltarManaManager.AltarManaSnapshot::position).orElse(null);
        int altarMana = altar.map(AltarManaManager.AltarManaSnapshot::storedMana).orElse(0);

        // A player that is not a ServerPlayer contributes no mana.
        int playerMana = player instanceof ServerPlayer serverPlayer
                ? Math.max(0, ManaData.get(serverPlayer))
                : 0;

        return fromSnapshot(required, altarPos, altarMana, playerMana, true);
    }

    public static RitualManaTransaction fromSnapshot(
            int requiredMana,
            BlockPos altarPosition,
            int availableAltarMana,
            int availablePlayerMana,
            boolean paymentRequired
    ) {
        int required = Math.max(0, requiredMana);
        int altar = Math.max(0, availableAltarMana);
        int player = Math.max(0, availablePlayerMana);

        if (required <= 0) {
            return new RitualManaTransaction(0, altarPosition, altar, player, 0, 0, 0, 0, 0.0D, paymentRequired);
        }

        // Summing as a long avoids int overflow; the total is then capped at Integer.MAX_VALUE.
        long availableLong = (long) altar + player;
        int available = (int) Math.min(Integer.MAX_VALUE, availableLong);
        int missing = Math.max(0, required - available);
        // Overflow is the surplus, capped at the required amount: required 300 with 700 available
        // counts 300.
        int overflow = available > required
                ? Math.min(available - required, required)
                : 0;

        double modifier;
        // A shortfall raises the modifier up to 80 and a surplus lowers it down to -30. For
        // example, required 400 with 100 available gives missing 300 and 60, while required 300
        // with 700 available gives -30.
        if (available < required) {
            modifier = ((double) missing / (double) required) * 80.0D;
        } else if (available > required) {
            modifier = -(((double) overflow / (double) required) * 30.0D);
        } else {
            modifier = 0.0D;
        }

        // Commit up to twice the required mana, drawing from the altar first
        // and from the player for the remainder.
        int committedTotal = Math.min(available, safeDouble(required));
        // Example: required 300, altar 500, player 200 gives a committed total of min(700, 600) =
        // 600, taken as 500 from the altar and 100 from the player.
        int committedAltar = Math.min(altar, committedTotal);
        int committedPlayer = Math.min(player, committedTotal - committedAltar);

        return new RitualManaTransaction(
                required,
                altarPosition,
                altar,
                player,
                missing,
                overflow,
                committedAltar,
                committedPlayer,
                modifier,
                paymentRequired
        );
    }

    /**
     * Doubling is capped at Integer.MAX_VALUE instead of wrapping negative.
     */
    private static int safeDouble(int value) {
        return value > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : value * 2;
    }

    public int totalAvailableMana() {
        return (int) Math.min(Integer.MAX_VALUE, (long) availableAltarMana + availablePlayerMana);
    }

    public int totalCommittedMana() {
        return committedAltarMana + committedPlayerMana;
    }

    /**
     * A ritual can start from one quarter of the required mana.
     */
    public boolean canBegin() {
        // Required 900 needs at least 225 available; the long multiplication keeps large totals
        // from overflowing.
        return !paymentRequired || requiredMana <= 0 || ((long) totalAvailableMana() * 4L) >= requiredMana;
    }

    public int minimumManaToBegin() {
        // Rounds up to agree with canBegin: 901 gives 226, since 4 × 225 = 900 falls short.
        return requiredMana <= 0 ? 0 : (requiredMana + 3) / 4;
    }

    public RitualManaPayment commit(ServerLevel level, Player player) {
        // When nothing was committed, for instance with no mana available, the payment counts as
        // free.
        if (!paymentRequired || totalCommittedMana() <= 0) {
            return RitualManaPayment.free();
        }

        // Both sources are rechecked before anything is drained, so neither is touched when the
        // other has fallen short since capture.
        if (committedAltarMana > 0 && (altarPosition == null
                || AltarManaManager.storedManaAt(level, altarPosition) < committedAltarMana)) {
            return RitualManaPayment.failed("the selected altar no longer has the committed mana");
        }

        ServerPlayer serverPlayer = player instanceof ServerPlayer sp ? sp : null;
        if (committedPlayerMana > 0 && (serverPlayer == null || ManaData.get(serverPlayer) < committedPlayerMana)) {
            return RitualManaPayment.failed("the player no longer has the committed mana");
        }

        int altarUsed = committedAltarMana <= 0
                ? 0
                : AltarManaManager.drainAltarAt(level, altarPosition, committedAltarMana);
        // drainAltarAt must report exactly the committed amount; any difference stops here before
        // player mana is touched.
        if (altarUsed != committedAltarMana) {
            return RitualManaPayment.failed("the selected altar changed before payment");
        }

        int playerUsed = 0;
        if (committedPlayerMana > 0 && serverPlayer != null) {
            int current = ManaData.get(serverPlayer);
            // The check before the altar drain already ensured the current mana was at least the
            // committed amount.
            ManaData.set(serverPlayer, current - committedPlayerMana);
            playerUsed = committedPlayerMana;
        }

        return new RitualManaPayment(true, altarUsed, playerUsed, "");
    }
}
