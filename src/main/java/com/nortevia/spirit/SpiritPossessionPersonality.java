/*
 * Decides how a possessed host behaves from a vote over the spirits inside it and from the host's
 * natural alignment, then uses that behavior to choose which targets it may attack on its own. A
 * hostile possession overrides everything as FULL_EVIL. Otherwise wisp and witchy-ghost
 * possessions count as evil votes, each wandering spirit's identity adds a good vote, an evil vote
 * or none, and the body's alignment selects the thresholds. The protector helpers flag mobs whose
 * target or last victim is a good or neutral creature.
 */
package com.nortevia.spirit;

import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.MobAlignment;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class SpiritPossessionPersonality {
    public enum Behavior {
        FULL_EVIL,
        LEAN_EVIL,
        NEUTRAL,
        LEAN_GOOD,
        FULL_GOOD
    }

    private record Votes(int good, int evil) {
    }

    private SpiritPossessionPersonality() {
    }

    public static Behavior behavior(LivingEntity host) {
        if (host == null) {
            return Behavior.NEUTRAL;
        }
        if (EvilSpiritPossessionHooks.hasHostilePossession(host)) {
            return Behavior.FULL_EVIL;
        }

        Votes votes = votes(host);
        return switch (MobAlignment.getNaturalAlignment(host)) {
            case GOOD -> goodBodyBehavior(votes);
            case EVIL -> evilBodyBehavior(votes);
            case NEUTRAL -> neutralBodyBehavior(votes);
        };
    }

    /**
     * A good body needs three good votes for FULL_GOOD and never turns evil. It drops to NEUTRAL
     * only when at least two evil votes outnumber the good ones: good 1 with evil 2 gives NEUTRAL,
     * and good 2 with evil 2 gives LEAN_GOOD.
     */
    private static Behavior goodBodyBehavior(Votes votes) {
        if (votes.good() >= 3) {
            return Behavior.FULL_GOOD;
        }
        if (votes.evil() >= 2 && votes.evil() > votes.good()) {
            return Behavior.NEUTRAL;
        }
        return Behavior.LEAN_GOOD;
    }

    /**
     * Mirror of the good case: good 2 with evil 1 gives NEUTRAL, and good 2 with evil 2 stays
     * LEAN_EVIL.
     */
    private static Behavior evilBodyBehavior(Votes votes) {
        if (votes.evil() >= 3) {
            return Behavior.FULL_EVIL;
        }
        if (votes.good() >= 2 && votes.good() > votes.evil()) {
            return Behavior.NEUTRAL;
        }
        return Behavior.LEAN_EVIL;
    }

    /**
     * Evil is checked first, so three votes of each kind give FULL_EVIL.
     */
    private static Behavior neutralBodyBehavior(Votes votes) {
        if (votes.evil() >= 3) {
            return Behavior.FULL_EVIL;
        }
        if (votes.good() >= 3) {
            return Behavior.FULL_GOOD;
        }
        if (votes.evil() >= 2 && votes.evil() > votes.good()) {
            return Behavior.LEAN_EVIL;
        }
        if (votes.good() >= 2 && votes.good() > votes.evil()) {
            return Behavior.LEAN_GOOD;
        }
        return Behavior.NEUTRAL;
    }

    /**
     * hostIdentities pads with GENERIC up to the wandering count and also trims the host's stored
     * list to that count. Identities whose vote is neither good nor evil add nothing.
     */
    private static Votes votes(LivingEntity host) {
        int good = 0;
        int evil = EvilSpiritPossessionHooks.wispPossessionCount(host)
                + EvilSpiritPossessionHooks.witchyGhostPossessionCount(host);
        int wandering = EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host);
        for (SpiritIdentity identity : SpiritPossessionData.hostIdentities(host, wandering)) {
            switch (identity.dispositionVote()) {
                case GOOD -> good++;
                case EVIL -> evil++;
            }
        }
        return new Votes(good, evil);
    }

    /**
     * A null target, the host itself, or a target failing the m_6084_ check is never picked.
     * FULL_EVIL attacks anything not permanently evil, LEAN_EVIL attacks only good targets, both
     * good behaviors attack only evil ones, and NEUTRAL attacks none.
     */
    public static boolean canProactivelyTarget(LivingEntity host, LivingEntity target) {
        if (host == null || target == null || target == host || !target.m_6084_()) {
            return false;
        }
        MobAlignment.Alignment targetAlignment = MobAlignment.getPermanentAlignment(target);
        return switch (behavior(host)) {
            case FULL_EVIL -> targetAlignment != MobAlignment.Alignment.EVIL;
            case LEAN_EVIL -> targetAlignment == MobAlignment.Alignment.GOOD;
            case LEAN_GOOD, FULL_GOOD -> targetAlignment == MobAlignment.Alignment.EVIL;
            case NEUTRAL -> false;
        };
    }

    public static boolean isProtectedCreature(LivingEntity entity) {
        if (entity == null || !entity.m_6084_()) {
            return false;
        }
        MobAlignment.Alignment alignment = MobAlignment.getPermanentAlignment(entity);
        return alignment == MobAlignment.Alignment.GOOD || alignment == MobAlignment.Alignment.NEUTRAL;
    }

    /**
     * Only Mob instances that pass the m_6084_ check qualify. A candidate counts as a threat when
     * its target or, failing that, its lastVictim is a protected creature.
     */
    public static boolean isProtectorThreat(LivingEntity candidate) {
        if (!(candidate instanceof Mob mob) || !candidate.m_6084_()) {
            return false;
        }
        LivingEntity target = mob.m_5448_();
        if (isProtectedCreature(target)) {
            return true;
        }
        LivingEntity lastVictim = candidate.m_21214_();
        return isProtectedCreature(lastVictim);
    }
}
