/*
 * Shared persistent-data keys and helpers that mark entities as necromantic servants or their
 * minions and decide ownership and alliance. All state lives in each entity's persistent data
 * compound, read and written under the key constants, so the class itself holds nothing. Ownership
 * and alliance checks compare owner UUIDs stored under OWNER_UUID_TAG. Minions inherit that owner
 * from their summoner. They get a parent link only if the summoner already carries a servant id,
 * so ensureServantId must run on the summoner before markServantMinion for that link to be
 * written.
 */
package com.nortevia.necromancy;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class NecromancyServantData {

    /**
     * These key strings are the on-entity storage names; renaming one makes values already stored
     * under the old name unreadable by this code.
     */
    public static final String NECROMANCY_SERVANT_TAG = "iModeNecromancyServant";
    public static final String OWNER_UUID_TAG = "iModeNecromancyOwner";
    public static final String BODY_TYPE_TAG = "iModeNecromancyBodyType";
    public static final String PRESERVATION_TIER_TAG = "iModeNecromancyPreservationTier";
    public static final String ORIGINAL_DURATION_TAG = "iModeNecromancyOriginalDurationTicks";
    public static final String DEADLINE_TAG = "iModeNecromancyDeadline";
    public static final String SOUL_SOURCE_TAG = "iModeNecromancySoulSource";
    public static final String SPIRIT_IDENTITY_TAG = "iModeNecromancySpiritIdentity";
    public static final String SPIRIT_LEVEL_TAG = "iModeNecromancySpiritLevel";
    public static final String PERSONALITY_TAG = "iModeNecromancyPersonality";
    public static final String BRUTE_ORIGIN_TAG = "iModeNecromancyPiglinBruteOrigin";
    public static final String NO_LOOT_TAG = "iModeNecromancyNoLoot";
    public static final String RESURRECTION_ENABLED_TAG = "iModeNecromancyResurrectionEnabled";
    public static final String FINAL_MARCH_UNTIL_TAG = "iModeNecromancyFinalMarchUntil";
    public static final String FERAL_TAG = "iModeNecromancyFeral";
    public static final String FERAL_NO_REWARD_TAG = "iModeNecromancyFeralNoReward";
    public static final String SAFE_DISMISS_TAG = "iModeNecromancySafeDismiss";
    public static final String SERVANT_ID_TAG = "iModeNecromancyServantId";
    public static final String RAISED_NAME_APPLIED_TAG = "iModeNecromancyRaisedNameApplied";
    public static final String ORIGINAL_CUSTOM_NAME_TAG = "iModeNecromancyOriginalCustomName";
    public static final String EXPIRATION_ROLL_TAG = "iModeNecromancyExpirationRoll";
    public static final String OWNER_DEATH_SERIAL_TAG = "iModeNecromancyOwnerDeathSerial";
    public static final String SERVANT_MINION_TAG = "iModeNecromancyServantMinion";
    public static final String SERVANT_MINION_PARENT_TAG = "iModeNecromancyServantMinionParent";
    public static final String SERVANT_MINION_EXPIRES_AT_TAG = "iModeNecromancyServantMinionExpiresAt";
    public static final String SCALING_VERSION_TAG = "iModeNecromancyScalingVersion";
    public static final String OWNER_LEVEL_SNAPSHOT_TAG = "iModeNecromancyOwnerLevelSnapshot";
    public static final String BASE_ATTRIBUTES_CAPTURED_TAG = "iModeNecromancyBaseAttributesCaptured";
    public static final String BASE_MAX_HEALTH_TAG = "iModeNecromancyBaseMaxHealth";
    public static final String BASE_ATTACK_DAMAGE_TAG = "iModeNecromancyBaseAttackDamage";
    public static final String BASE_MOVEMENT_SPEED_TAG = "iModeNecromancyBaseMovementSpeed";
    public static final String BASE_FLYING_SPEED_TAG = "iModeNecromancyBaseFlyingSpeed";
    public static final String BASE_ARMOR_TAG = "iModeNecromancyBaseArmor";
    public static final String BASE_ARMOR_TOUGHNESS_TAG = "iModeNecromancyBaseArmorToughness";
    public static final String BASE_KNOCKBACK_RESISTANCE_TAG = "iModeNecromancyBaseKnockbackResistance";
    public static final String SERVANT_ELITE_TAG = "iModeNecromancyElite";
    public static final String ELITE_SIZE_SCALE_TAG = "iModeEliteSizeScale";
    public static final String GENERATED_GEAR_ROLLED_TAG = "iModeNecromancyGeneratedGearRolled";
    public static final String LAST_COMBAT_TICK_TAG = "iModeNecromancyLastCombatTick";

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private NecromancyServantData() {
    }

    public enum SoulSource {
        MOB_SOUL,
        SPIRIT_JAR
    }

    public enum Personality {
        DISCIPLINED,
        TIMID,
        CUNNING,
        BLOODTHIRSTY,
        NEUTRAL;

        /**
         * Matching ignores case by upper-casing first, so "timid" gives TIMID. Null, empty or
         * unknown ids, including ones with stray spaces such as "cunning ", fall back to NEUTRAL.
         */
        public static Personality byId(String id) {
            String safe = id == null ? "" : id.toUpperCase(Locale.ROOT);
            for (Personality personality : values()) {
                if (personality.name().equals(safe)) {
                    return personality;
                }
            }
            return NEUTRAL;
        }
    }

    /**
     * Null-safe: a null entity is never a servant.
     */
    public static boolean isServant(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(NECROMANCY_SERVANT_TAG);
    }

    public static boolean isServantMinion(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_(SERVANT_MINION_TAG);
    }

    /**
     * An entity counts as a combatant if either the servant flag or the minion flag is set.
     */
    public static boolean isServantCombatant(LivingEntity entity) {
        return isServant(entity) || isServantMinion(entity);
    }

    /**
     * Wider than isServantCombatant: feral bodies count too, even when neither servant nor minion
     * flag is set.
     */
    public static boolean isNecromanticBody(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        return isServantCombatant(entity) || data.m_128471_(FERAL_TAG) || data.m_128471_(FERAL_NO_REWARD_TAG);
    }

    /**
     * Unlike the other checks this does not guard against a null servant. It is false when no
     * owner UUID is stored, and a null owner never matches.
     */
    public static boolean isOwnedBy(LivingEntity servant, UUID owner) {
        CompoundTag data = servant.getPersistentData();
        return data.m_128403_(OWNER_UUID_TAG) && data.m_128342_(OWNER_UUID_TAG).equals(owner);
    }

    /**
     * Null-safe wrapper that compares the candidate's own UUID against the stored owner.
     */
    public static boolean isOwner(LivingEntity servant, LivingEntity candidate) {
        return servant != null && candidate != null && isOwnedBy(servant, candidate.m_20148_());
    }

    public static boolean haveSameOwner(LivingEntity first, LivingEntity second) {
        if (first == null || second == null) {
            return false;
        }
        CompoundTag firstData = first.getPersistentData();
        CompoundTag secondData = second.getPersistentData();
        // Both entities must have a stored owner, so two unowned entities are not treated as
        // sharing an owner.
        return firstData.m_128403_(OWNER_UUID_TAG)
                && secondData.m_128403_(OWNER_UUID_TAG)
                && firstData.m_128342_(OWNER_UUID_TAG).equals(secondData.m_128342_(OWNER_UUID_TAG));
    }

    /**
     * Lazily assigns a random id on first call. Later calls return that same id for as long as the
     * entity's data persists.
     */
    public static UUID ensureServantId(LivingEntity servant) {
        CompoundTag data = servant.getPersistentData();
        if (!data.m_128403_(SERVANT_ID_TAG)) {
            data.m_128362_(SERVANT_ID_TAG, UUID.randomUUID());
        }
        return data.m_128342_(SERVANT_ID_TAG);
    }

    public static void markServantMinion(LivingEntity minion, LivingEntity summoner, long expiresAt) {
        // Does nothing unless the summoner is itself a servant or a minion, so a minion can summon
        // further minions.
        if (minion == null || summoner == null || !isServantCombatant(summoner)) {
            return;
        }
        CompoundTag source = summoner.getPersistentData();
        CompoundTag target = minion.getPersistentData();
        target.m_128379_(SERVANT_MINION_TAG, true);
        target.m_128379_(NO_LOOT_TAG, true);
        // This key is written as a literal rather than one of the class constants.
        target.m_128379_("iModeNoWanderingSpiritSpawn", true);
        // The expiry is clamped to at least 1, so an expiresAt of 0 or -5 is stored as 1.
        target.m_128356_(SERVANT_MINION_EXPIRES_AT_TAG, Math.max(1L, expiresAt));
        if (source.m_128403_(OWNER_UUID_TAG)) {
            target.m_128362_(OWNER_UUID_TAG, source.m_128342_(OWNER_UUID_TAG));
        }
        // A minion that summons gets no parent link here unless ensureServantId was called on it,
        // since marking a minion never sets SERVANT_ID_TAG.
        if (source.m_128403_(SERVANT_ID_TAG)) {
            target.m_128362_(SERVANT_MINION_PARENT_TAG, source.m_128342_(SERVANT_ID_TAG));
        }
        // Keep the minion from despawning and from picking up items.
        if (minion instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
        }
    }

    /**
     * Returns false whenever the first argument is not a servant combatant, so the argument order
     * matters.
     */
    public static boolean isNecromancyAlly(LivingEntity servant, Entity candidate) {
        if (!isServantCombatant(servant) || candidate == null) {
            return false;
        }
        if (candidate == servant) {
            return true;
        }
        if (!(candidate instanceof LivingEntity living)) {
            return false;
        }
        // An owner is an ally of its servant. Another entity counts only if it is also a servant
        // combatant with the same stored owner, so a feral body or plain mob sharing nothing else
        // is excluded.
        return isOwner(servant, living) || (isServantCombatant(living) && haveSameOwner(servant, living));
    }

    /**
     * Only sets the flag and does not guard against a null entity.
     */
    public static void markNoLoot(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.m_128379_(NO_LOOT_TAG, true);
    }
}
