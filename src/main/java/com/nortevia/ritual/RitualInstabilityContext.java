/*
 * Bundles everything the instability rules read into one record, so every rule in a calculation
 * sees the same world state. of() replaces a null profile with RitualInstabilityProfile.disabled()
 * and a null mana transaction with a freshly captured one sized by the profile's required mana. It
 * then derives the day flag from the level time, the zone from DifficultyZoneManager, and the two
 * weather flags. capture() always captures a new mana transaction and delegates to of().
 */
package com.nortevia.ritual;

import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.ritual.matching.RitualMatchResult;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Snapshot used while resolving ritual instability.
 */
public record RitualInstabilityContext(
    ServerLevel level,
    BlockPos focusPos,
    Player player,
    String ritualId,
    RitualMatchResult match,
    RitualInstabilityProfile profile,
    RitualManaTransaction manaTransaction,
    int zone,
    boolean day,
    boolean raining,
    boolean thundering
) {
    public static RitualInstabilityContext of(
        ServerLevel level,
        BlockPos focusPos,
        Player player,
        String ritualId,
        RitualMatchResult match,
        RitualInstabilityProfile profile,
        RitualManaTransaction manaTransaction
    ) {
        RitualInstabilityProfile safeProfile = profile == null ? RitualInstabilityProfile.disabled() : profile;
        // The transaction is captured after the profile substitution, so a null profile still gets
        // a transaction for the disabled profile's required mana.
        RitualManaTransaction safeMana = manaTransaction == null
            ? RitualManaTransaction.capture(level, focusPos, player, safeProfile.requiredMana())
            : manaTransaction;

        // Day is the first half of each 24000-tick cycle. A time of 30000 becomes 6000 and counts
        // as day, while 18000 counts as night. A negative remainder fails the >= 0 test and counts
        // as night.
        long dayTime = level.m_46468_() % 24000L;
        boolean isDay = dayTime >= 0L && dayTime < 12000L;

        return new RitualInstabilityContext(
            level,
            focusPos,
            player,
            ritualId,
            match,
            safeProfile,
            safeMana,
            DifficultyZoneManager.getZone(level, focusPos),
            isDay,
            level.m_46471_(),
            level.m_46470_()
        );
    }

    public static RitualInstabilityContext capture(
        ServerLevel level,
        BlockPos focusPos,
        Player player,
        String ritualId,
        RitualMatchResult match,
        RitualInstabilityProfile profile
    ) {
        // The profile is substituted before the mana capture, because requiredMana() is read from
        // it here, ahead of the same check in of().
        RitualInstabilityProfile safeProfile = profile == null ? RitualInstabilityProfile.disabled() : profile;

        return of(
            level,
            focusPos,
            player,
            ritualId,
            match,
            safeProfile,
            RitualManaTransaction.capture(level, focusPos, player, safeProfile.requiredMana())
        );
    }
}
