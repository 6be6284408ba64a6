/*
 * Scales necromancy servants to their owner's progression level and keeps that scaling current
 * while they live. initializeNewServant tags a servant with the scaling version, saves its
 * unscaled attribute bases once, snapshots the owner level, may flag it elite, applies the scaled
 * bases and may equip generated gear. tick re-resolves the owner level on ticks divisible by 40
 * and handles out-of-combat regeneration, while recordCombat, scaleOutgoingDamage and
 * capIncomingDamage serve damage events. All state lives in the servant's persistent data, and
 * every scaled attribute is recomputed from the saved originals, so reapplying never compounds.
 */
package com.nortevia.necromancy;

import com.nortevia.difficulty.ProgressionDifficulty;
import com.nortevia.progression.PlayerProgressionApi;
import com.nortevia.registry.ModItems;
import com.nortevia.spirit.SpiritLevelData;

import java.util.UUID;
import java.util.function.IntToDoubleFunction;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;

public final class NecromancyServantScaling {
    /**
     * Only servants whose stored version equals this value are ticked, regenerated or
     * damage-adjusted; any other stored number turns those hooks into no-ops.
     */
    public static final int CURRENT_VERSION = 1;

    /**
     * Rolled once at creation: 0.05 makes about one servant in twenty elite.
     */
    private static final double SERVANT_ELITE_CHANCE = 0.05D;
    private static final int OWNER_LEVEL_REFRESH_INTERVAL_TICKS = 40;
    private static final int REGEN_INTERVAL_TICKS = 20;
    /**
     * Regeneration waits this many ticks after the last recorded combat, which is 8 seconds at 20
     * ticks per second.
     */
    private static final int REGEN_DELAY_TICKS = 160;

    private NecromancyServantScaling() {}

    /**
     * The order matters: the version tag comes first so later checks accept the servant, originals
     * are captured before any scaling so they stay unscaled, and the elite flag is set before
     * applyScaling and gear rolling because both read it. Storing the current game time as the
     * last combat tick makes a fresh servant wait the full regeneration delay. Health is not
     * rescaled here, since keepHealthRatio is false.
     */
    public static void initializeNewServant(ServerLevel level, LivingEntity servant, UUID ownerUuid, NecromancyBodyType bodyType) {
        CompoundTag data = servant.getPersistentData();
        data.m_128405_("iModeNecromancyScalingVersion", CURRENT_VERSION);
        captureOriginalAttributes(servant);

        // With fallback 0, an owner not found in the server's player list gives level 0, the
        // weakest scaling.
        int ownerLevel = resolveOwnerLevel(level, ownerUuid, 0);
        data.m_128405_("iModeNecromancyOwnerLevelSnapshot", ownerLevel);
        data.m_128356_("iModeNecromancyLastCombatTick", level.m_46467_());

        if (level.f_46441_.m_188500_() < SERVANT_ELITE_CHANCE) {
            data.m_128379_("iModeNecromancyElite", true);
        }

        applyScaling(servant, bodyType, ownerLevel, false);

        if (servant instanceof Mob mob) {
            rollGeneratedEquipment(mob, ownerLevel, level.f_46441_);
        }
    }

    /**
     * Null entities, non-servants and servants tagged with another version all return false.
     */
    public static boolean usesCurrentScaling(LivingEntity entity) {
        return entity != null
            && NecromancyServantData.isServant(entity)
            && entity.getPersistentData().m_128451_("iModeNecromancyScalingVersion") == CURRENT_VERSION;
    }

    public static boolean isElite(LivingEntity entity) {
        return entity != null && entity.getPersistentData().m_128471_("iModeNecromancyElite");
    }

    public static void tick(ServerLevel level, LivingEntity servant) {
        if (!usesCurrentScaling(servant)) return;

        CompoundTag data = servant.getPersistentData();
        // An owner who is not found keeps the previous snapshot as the fallback, so the servant's
        // scaling does not drop while the owner is absent.
        if (servant.f_19797_ % OWNER_LEVEL_REFRESH_INTERVAL_TICKS == 0
            && data.m_128403_("iModeNecromancyOwner")) {
            int previousLevel = Math.max(0, data.m_128451_("iModeNecromancyOwnerLevelSnapshot"));
            int resolvedLevel = resolveOwnerLevel(level, data.m_128342_("iModeNecromancyOwner"), previousLevel);
            NecromancyBodyType bodyType = NecromancyBodyType.byId(data.m_128461_("iModeNecromancyBodyType"));
            // Scaling is reapplied only when the level changed, except for the possessed sword,
            // which is reapplied on every refresh because applyScaling rewrites its base values;
            // passing true keeps the current health fraction.
            if (resolvedLevel != previousLevel || bodyType == NecromancyBodyType.POSSESSED_SWORD) {
                data.m_128405_("iModeNecromancyOwnerLevelSnapshot", resolvedLevel);
                applyScaling(servant, bodyType, resolvedLevel, true);
            }
        }

        if (servant.f_19797_ % REGEN_INTERVAL_TICKS != 0
            || servant.m_21223_() >= servant.m_21233_()
            || servant.m_21224_()) {
            return;
        }
        // No regeneration while the servant still has a living target.
        if (servant instanceof Mob mob && mob.m_5448_() != null && mob.m_5448_().m_6084_()) {
            return;
        }

        // Example: last combat at tick 1000 and now 1100 gives 100, below 160, so nothing heals;
        // from tick 1160 regeneration resumes.
        long sinceCombat = level.m_46467_() - data.m_128454_("iModeNecromancyLastCombatTick");
        if (sinceCombat < REGEN_DELAY_TICKS) return;

        // Uses the stored snapshot, not a fresh lookup. Example: level 20 gives about 0.0117 of
        // max health per second, so a 30-health servant gains about 0.35 per 20-tick pass before
        // the identity multiplier.
        int ownerLevel = Math.max(0, data.m_128451_("iModeNecromancyOwnerLevelSnapshot"));
        double fractionPerSecond = regenerationFractionPerSecond(ownerLevel);
        float regeneration = (float) (servant.m_21233_() * fractionPerSecond
            * NecromancyServantIdentity.regenerationMultiplier(servant));
        // A zero or negative multiplier from the identity skips healing entirely.
        if (regeneration > 0.0F) {
            servant.m_5634_(regeneration);
        }
    }

    /**
     * Refreshing the last combat tick pushes regeneration back; nothing happens when the servant's
     * level is not a ServerLevel.
     */
    public static void recordCombat(LivingEntity servant) {
        if (!usesCurrentScaling(servant) || !(servant.m_9236_() instanceof ServerLevel level)) return;
        servant.getPersistentData().m_128356_("iModeNecromancyLastCombatTick", level.m_46467_());
    }

    public static float scaleOutgoingDamage(LivingEntity attacker, float amount) {
        // Non-positive amounts and servants not on the current version pass through unchanged;
        // scaled results are never negative.
        if (!usesCurrentScaling(attacker) || amount <= 0.0F) return amount;
        return (float) Math.max(0.0D, amount * outgoingDamageMultiplier(attacker));
    }

    /**
     * Limits a single hit to a fraction of max health that shrinks as the owner levels. Example:
     * level 12 gives 0.54, so a 20-health servant takes at most 10.8 from one hit; level 0 gives
     * 1.0 and the hit is never capped.
     */
    public static float capIncomingDamage(LivingEntity target, DamageSource source, float amount) {
        if (!usesCurrentScaling(target) || amount <= 0.0F) return amount;
        // Sources carrying this damage type tag skip the cap completely.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return amount;
        }
        int ownerLevel = Math.max(0, target.getPersistentData().m_128451_("iModeNecromancyOwnerLevelSnapshot"));
        double capFraction = incomingDamageCapFraction(ownerLevel);
        if (capFraction >= 0.999D) return amount;
        // The floor of 1 means even a very low max health still lets each hit deal at least 1.
        float cap = (float) Math.max(1.0D, target.m_21233_() * capFraction);
        return Math.min(amount, cap);
    }

    /**
     * Gives the same multiplier scaleOutgoingDamage applies, or 1.0 for entities not on the
     * current version.
     */
    public static double fallbackDamageMultiplier(LivingEntity servant) {
        return usesCurrentScaling(servant) ? outgoingDamageMultiplier(servant) : 1.0D;
    }

    /**
     * Runs at most once per servant because of the captured flag, so a later call cannot overwrite
     * originals with already scaled values. Attributes the entity lacks leave no key, and
     * setScaledBase then skips them.
     */
    private static void captureOriginalAttributes(LivingEntity servant) {
        CompoundTag data = servant.getPersistentData();
        if (data.m_128471_("iModeNecromancyBaseAttributesCaptured")) return;

        storeBase(data, "iModeNecromancyBaseMaxHealth", servant.m_21051_(Attributes.f_22276_));
        storeBase(data, "iModeNecromancyBaseAttackDamage", servant.m_21051_(Attributes.f_22281_));
        storeBase(data, "iModeNecromancyBaseMovementSpeed", servant.m_21051_(Attributes.f_22279_));
        storeBase(data, "iModeNecromancyBaseFlyingSpeed", servant.m_21051_(Attributes.f_22280_));
        storeBase(data, "iModeNecromancyBaseArmor", servant.m_21051_(Attributes.f_22284_));
        storeBase(data, "iModeNecromancyBaseArmorToughness", servant.m_21051_(Attributes.f_22285_));
        storeBase(data, "iModeNecromancyBaseKnockbackResistance", servant.m_21051_(Attributes.f_22278_));
        data.m_128379_("iModeNecromancyBaseAttributesCaptured", true);
    }

    private static void storeBase(CompoundTag data, String key, AttributeInstance attribute) {
        if (attribute != null) data.m_128347_(key, attribute.m_22115_());
    }

    /**
     * Each base is set from its captured original times a multiplier plus a flat bonus, never from
     * the current value, so repeated calls with the same level give the same result. The ratio is
     * taken before max health changes: 15 of 20 gives 0.75, and if max becomes 30 with
     * keepHealthRatio the servant is set to 22.5, never below 1.
     */
    private static void applyScaling(LivingEntity servant, NecromancyBodyType bodyType, int ownerLevel, boolean keepHealthRatio) {
        CompoundTag data = servant.getPersistentData();
        float previousMax = servant.m_21233_();
        float ratio = previousMax <= 0.0F ? 1.0F : Mth.m_14036_(servant.m_21223_() / previousMax, 0.0F, 1.0F);

        // The possessed sword ignores its captured originals and gets fixed bases on every call;
        // toughness and knockback resistance keep what was captured.
        if (bodyType == NecromancyBodyType.POSSESSED_SWORD) {
            data.m_128347_("iModeNecromancyBaseMaxHealth", 14.0D);
            data.m_128347_("iModeNecromancyBaseAttackDamage", 11.0D);
            data.m_128347_("iModeNecromancyBaseMovementSpeed", 0.42D);
            data.m_128347_("iModeNecromancyBaseFlyingSpeed", 0.56D);
            data.m_128347_("iModeNecromancyBaseArmor", 0.0D);
            data.m_128379_("iModeNecromancyBaseAttributesCaptured", true);
        }

        double bodyHealth = switch (bodyType) {
            case PIGLIN_BRUTE -> 1.25D;
            case POSSESSED_SWORD -> 0.75D;
            default -> 1.0D;
        };
        double bodySpeed = bodyType == NecromancyBodyType.POSSESSED_SWORD ? 1.20D : 1.0D;
        double defenseFactor = bodyType == NecromancyBodyType.POSSESSED_SWORD ? 0.25D : 1.0D;

        double eliteHealth = isElite(servant) ? ProgressionDifficulty.eliteHealthMultiplier(eliteBalanceZone(ownerLevel)) : 1.0D;
        double soulHealth = soulHealthMultiplier(data);
        // Example: a MOB_SOUL piglin brute that is not elite gets 1.35 × 1.25 = 1.6875 times the
        // level multiplier.
        double healthInterpolated = soulHealth
            * interpolatedHealthMultiplier(ownerLevel)
            * bodyHealth
            * eliteHealth;
        // Max health never goes below 1.0 and speeds never below 0; flying speed is scaled only
        // for the sword.
        setScaledBase(servant.m_21051_(Attributes.f_22276_), data, "iModeNecromancyBaseMaxHealth", healthInterpolated, 0.0D, 1.0D);
        setScaledBase(servant.m_21051_(Attributes.f_22279_), data, "iModeNecromancyBaseMovementSpeed", interpolatedSpeedMultiplier(ownerLevel) * bodySpeed, 0.0D, 0.0D);
        if (bodyType == NecromancyBodyType.POSSESSED_SWORD) {
            setScaledBase(servant.m_21051_(Attributes.f_22280_), data, "iModeNecromancyBaseFlyingSpeed", interpolatedSpeedMultiplier(ownerLevel) * bodySpeed, 0.0D, 0.0D);
        }

        int eliteBalanceZone = eliteBalanceZone(ownerLevel);
        // These three use multiplier 1.0 and add flat bonuses: the level bonus (cut to a quarter
        // for the sword, except knockback resistance) plus the elite bonus for the elite zone.
        setScaledBase(servant.m_21051_(Attributes.f_22284_), data, "iModeNecromancyBaseArmor", 1.0D, interpolatedArmorBonus(ownerLevel) * defenseFactor + (isElite(servant) ? ProgressionDifficulty.eliteArmorBonus(eliteBalanceZone) : 0.0D), 0.0D);
        setScaledBase(servant.m_21051_(Attributes.f_22285_), data, "iModeNecromancyBaseArmorToughness", 1.0D, interpolatedArmorToughnessBonus(ownerLevel) * defenseFactor + (isElite(servant) ? ProgressionDifficulty.eliteToughnessBonus(eliteBalanceZone) : 0.0D), 0.0D);
        setScaledBase(servant.m_21051_(Attributes.f_22278_), data, "iModeNecromancyBaseKnockbackResistance", 1.0D, interpolatedKnockbackResistanceBonus(ownerLevel) + (isElite(servant) ? ProgressionDifficulty.eliteKnockbackResistanceBonus(eliteBalanceZone) : 0.0D), 0.0D);

        if (isElite(servant)) {
            double targetSize = ProgressionDifficulty.eliteSizeScale(eliteBalanceZone);
            // The stored size is rewritten, and m_6210_ called, only when it differs from the
            // target by more than 0.001, so unchanged refreshes do nothing.
            if (Math.abs(data.m_128459_("iModeEliteSizeScale") - targetSize) > 0.001D) {
                data.m_128347_("iModeEliteSizeScale", targetSize);
                servant.m_6210_();
            }
        }

        if (keepHealthRatio) {
            servant.m_21153_(Math.max(1.0F, servant.m_21233_() * ratio));
        }
    }

    /**
     * Example: captured armor 2.0, multiplier 1.0, flat bonus 1.5 and minimum 0 give 3.5. A
     * missing attribute or missing captured key leaves the attribute untouched.
     */
    private static void setScaledBase(AttributeInstance attribute, CompoundTag data, String key, double multiplier, double flatBonus, double minimum) {
        if (attribute == null || !data.m_128441_(key)) return;
        attribute.m_22100_(Math.max(minimum, data.m_128459_(key) * multiplier + flatBonus));
    }

    /**
     * Multiplies soul, level, body and elite factors from the stored snapshot; a MOB_SOUL piglin
     * brute that is not elite gets 1.20 × 1.20 = 1.44 times the level multiplier.
     */
    private static double outgoingDamageMultiplier(LivingEntity attacker) {
        CompoundTag data = attacker.getPersistentData();
        int ownerLevel = Math.max(0, data.m_128451_("iModeNecromancyOwnerLevelSnapshot"));
        NecromancyBodyType bodyType = NecromancyBodyType.byId(data.m_128461_("iModeNecromancyBodyType"));
        double bodyDamage = switch (bodyType) {
            case PIGLIN_BRUTE -> 1.20D;
            case POSSESSED_SWORD -> 1.30D;
            default -> 1.0D;
        };
        double eliteDamage = isElite(attacker) ? ProgressionDifficulty.eliteDamageMultiplier(eliteBalanceZone(ownerLevel)) : 1.0D;
        return soulDamageMultiplier(data)
            * interpolatedDamageMultiplier(ownerLevel)
            * bodyDamage
            * eliteDamage;
    }

    /**
     * MOB_SOUL servants get a fixed 1.35; other sources start at 0.80 and add 0.04 per clamped
     * spirit level.
     */
    private static double soulHealthMultiplier(CompoundTag data) {
        NecromancyServantData.SoulSource source = soulSource(data);
        if (source == NecromancyServantData.SoulSource.MOB_SOUL) return 1.35D;
        return 0.80D + 0.04D * SpiritLevelData.clamp(data.m_128451_("iModeNecromancySpiritLevel"));
    }

    /**
     * Same shape as the health factor: MOB_SOUL is fixed at 1.20, others start at 0.70 and add
     * 0.03 per clamped spirit level.
     */
    private static double soulDamageMultiplier(CompoundTag data) {
        NecromancyServantData.SoulSource source = soulSource(data);
        if (source == NecromancyServantData.SoulSource.MOB_SOUL) return 1.20D;
        return 0.70D + 0.03D * SpiritLevelData.clamp(data.m_128451_("iModeNecromancySpiritLevel"));
    }

    /**
     * Any stored name that is not a SoulSource constant falls back to MOB_SOUL.
     */
    private static NecromancyServantData.SoulSource soulSource(CompoundTag data) {
        try {
            return NecromancyServantData.SoulSource.valueOf(data.m_128461_("iModeNecromancySoulSource"));
        } catch (IllegalArgumentException ignored) {
            return NecromancyServantData.SoulSource.MOB_SOUL;
        }
    }

    private static int resolveOwnerLevel(ServerLevel level, UUID ownerUuid, int fallback) {
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerUuid);
        return owner == null ? Math.max(0, fallback) : Math.max(0, PlayerProgressionApi.getLevel(owner));
    }

    /**
     * Five levels make one zone: level 12 gives 2.4.
     */
    private static double effectiveZone(int ownerLevel) {
        return Math.max(0, ownerLevel) / 5.0D;
    }

    /**
     * Example: level 12 gives floor 2.4 = 2, raised to 4; level 27 gives 5.
     */
    private static int eliteBalanceZone(int ownerLevel) {
        // Elite bonuses never use a zone below 4.
        return Math.max(4, (int) Math.floor(effectiveZone(ownerLevel)));
    }

    /**
     * Level 12 gives zone 2.4, so the result is f(2) + 0.4 × (f(3) − f(2)); level 10 gives exactly
     * f(2).
     */
    private static double interpolateByLevel(int ownerLevel, IntToDoubleFunction values) {
        double zone = effectiveZone(ownerLevel);
        int lowerZone = (int) Math.floor(zone);
        int upperZone = lowerZone + 1;
        double progress = zone - lowerZone;
        return Mth.m_14139_(progress, values.applyAsDouble(lowerZone), values.applyAsDouble(upperZone));
    }

    // Linear interpolation between the per-zone legacy values, so whole zones
    // keep the old integer-zone results.
    private static double interpolatedHealthMultiplier(int ownerLevel) {
        return interpolateByLevel(ownerLevel, NecromancyServantScaling::legacyHealthMultiplier);
    }

    private static double interpolatedDamageMultiplier(int ownerLevel) {
        return interpolateByLevel(ownerLevel, NecromancyServantScaling::legacyDamageMultiplier);
    }

    private static double interpolatedSpeedMultiplier(int ownerLevel) {
        return interpolateByLevel(ownerLevel, NecromancyServantScaling::legacySpeedMultiplier);
    }

    private static double interpolatedArmorBonus(int ownerLevel) {
        return interpolateByLevel(ownerLevel, NecromancyServantScaling::legacyArmorBonus);
    }

    private static double interpolatedArmorToughnessBonus(int ownerLevel) {
        return interpolateByLevel(ownerLevel, NecromancyServantScaling::legacyArmorToughnessBonus);
    }

    private static double interpolatedKnockbackResistanceBonus(int ownerLevel) {
        return interpolateByLevel(ownerLevel, NecromancyServantScaling::legacyKnockbackResistanceBonus);
    }

    /**
     * Used only for the gear chance in rollGeneratedEquipment.
     */
    private static double interpolatedPower(int ownerLevel) {
        return interpolateByLevel(ownerLevel, ProgressionDifficulty::zonePowerMultiplier);
    }

    /**
     * Power at or below 1 is returned as is; above 1 only 65% of the excess counts, so power 2.0
     * gives 1.65.
     */
    private static double legacyHealthMultiplier(int zone) {
        double power = ProgressionDifficulty.zonePowerMultiplier(zone);
        return power <= 1.0D ? power : 1.0D + (power - 1.0D) * 0.65D;
    }

    /**
     * Same shape with 45% of the excess: power 2.0 gives 1.45.
     */
    private static double legacyDamageMultiplier(int zone) {
        double power = ProgressionDifficulty.zonePowerMultiplier(zone);
        return power <= 1.0D ? power : 1.0D + (power - 1.0D) * 0.45D;
    }

    /**
     * Weaker zones slow by a tenth of the shortfall (power 0.5 gives 0.95); stronger zones gain 4%
     * of the excess, capped at 1.25, reached at power 7.25.
     */
    private static double legacySpeedMultiplier(int zone) {
        double power = ProgressionDifficulty.zonePowerMultiplier(zone);
        if (power < 1.0D) return 1.0D - (1.0D - power) * 0.10D;
        return Math.min(1.25D, 1.0D + (power - 1.0D) * 0.04D);
    }

    /**
     * Four armor per unit of power above 1, and 0 at or below 1: power 1.5 gives 2.0.
     */
    private static double legacyArmorBonus(int zone) {
        return Math.max(0.0D, (ProgressionDifficulty.zonePowerMultiplier(zone) - 1.0D) * 4.0D);
    }

    /**
     * Power 1.5 gives 0.625; zones at or below power 1 add nothing.
     */
    private static double legacyArmorToughnessBonus(int zone) {
        return Math.max(0.0D, (ProgressionDifficulty.zonePowerMultiplier(zone) - 1.0D) * 1.25D);
    }

    /**
     * Power 1.5 gives 0.06; the result stays within 0 to 0.90.
     */
    private static double legacyKnockbackResistanceBonus(int zone) {
        return Math.min(0.90D, Math.max(0.0D, (ProgressionDifficulty.zonePowerMultiplier(zone) - 1.0D) * 0.12D));
    }

    /**
     * Piecewise linear in steps of five levels up to 40, then 0.0025 less per level, never below
     * 0.25. Examples: level 12 gives 0.54, level 50 gives 0.275, level 60 and up give 0.25.
     */
    private static double incomingDamageCapFraction(int ownerLevel) {
        int level = Math.max(0, ownerLevel);
        if (level >= 40) return Math.max(0.25D, 0.30D - (level - 40) * 0.0025D);
        int[] keys = {0, 5, 10, 15, 20, 25, 30, 35, 40};
        double[] values = {1.0D, 0.75D, 0.60D, 0.45D, 0.40D, 0.375D, 0.35D, 0.325D, 0.30D};
        for (int i = 0; i < keys.length - 1; i++) {
            if (level <= keys[i + 1]) {
                double t = (level - keys[i]) / (double) (keys[i + 1] - keys[i]);
                return Mth.m_14139_(t, values[i], values[i + 1]);
            }
        }
        return 0.30D;
    }

    /**
     * Examples: level 0 gives 0.005, 15 gives 0.010, 30 gives 0.015, 35 gives 0.0175, and 40 or
     * more gives 0.020 of max health per second.
     */
    private static double regenerationFractionPerSecond(int ownerLevel) {
        int level = Math.max(0, ownerLevel);
        if (level >= 40) return 0.020D;
        if (level <= 15) return Mth.m_14139_(level / 15.0D, 0.005D, 0.010D);
        if (level <= 30) return Mth.m_14139_((level - 15) / 15.0D, 0.010D, 0.015D);
        return Mth.m_14139_((level - 30) / 10.0D, 0.015D, 0.020D);
    }

    /**
     * The rolled flag is set before the type check, so each servant rolls at most once, even one
     * that gets no gear.
     */
    private static void rollGeneratedEquipment(Mob servant, int ownerLevel, RandomSource random) {
        CompoundTag data = servant.getPersistentData();
        if (data.m_128471_("iModeNecromancyGeneratedGearRolled")) return;
        data.m_128379_("iModeNecromancyGeneratedGearRolled", true);

        if (!(servant instanceof Zombie) && !(servant instanceof AbstractSkeleton)) return;

        int generatedZone = Math.max(0, (int) Math.floor(effectiveZone(ownerLevel)));
        double gearChance = Math.min(0.95D, 0.10D + interpolatedPower(ownerLevel) * 0.10D);
        // A single roll decides whether any armor is generated.
        if (random.m_188500_() >= gearChance) return;

        ArmorSet set = ArmorSet.forZone(generatedZone, random);
        boolean elite = isElite(servant);
        // Pieces fill feet, legs, chest, head in that order: zones 0 and 1 give boots only, zone 3
        // gives two pieces, zone 6 and up give all four.
        int pieceCount = Math.min(4, 1 + generatedZone / 2);
        EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
        for (int i = 0; i < pieceCount; i++) {
            EquipmentSlot slot = slots[i];
            // Only empty slots are filled, so equipment the servant already wears is kept.
            if (servant.m_6844_(slot).m_41619_()) {
                ItemStack stack = new ItemStack(set.itemFor(slot));
                if (elite) enchantEliteArmor(stack, generatedZone);
                servant.m_8061_(slot, stack);
                servant.m_21409_(slot, 0.0F);
            }
        }

        // Only zombies with an empty main hand get a weapon, on a second roll at the same chance;
        // with chance 0.3 that is 0.09 overall.
        if (servant instanceof Zombie && servant.m_21205_().m_41619_() && random.m_188500_() < gearChance) {
            ItemStack weapon = new ItemStack(set.weapon());
            if (elite) enchantEliteWeapon(weapon, generatedZone);
            servant.m_8061_(EquipmentSlot.MAINHAND, weapon);
            servant.m_21409_(EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    /**
     * First enchantment level: zones 0 and 1 give 1, zone 4 gives 3, zone 6 and up give 4. From
     * zone 7 a second one is added: 1 at zones 7–8, 2 at 9–10, 3 from 11.
     */
    private static void enchantEliteArmor(ItemStack stack, int zone) {
        int protection = Math.max(1, Math.min(4, 1 + zone / 2));
        stack.m_41663_(Enchantments.f_44965_, protection);
        if (zone >= 7) stack.m_41663_(Enchantments.f_44972_, Math.min(3, 1 + (zone - 7) / 2));
    }

    /**
     * First enchantment level: zones 0 to 3 give 1, zone 6 gives 3, zone 10 and up give 5. From
     * zone 8 a second one is added: 1 at zones 8–10, 2 from 11.
     */
    private static void enchantEliteWeapon(ItemStack stack, int zone) {
        int sharpness = Math.max(1, Math.min(5, Math.max(1, zone / 2)));
        stack.m_41663_(Enchantments.f_44977_, sharpness);
        if (zone >= 8) stack.m_41663_(Enchantments.f_44981_, Math.min(2, 1 + (zone - 8) / 3));
    }

    /**
     * One item per armor slot plus a weapon, picked by zone in forZone.
     */
    private record ArmorSet(Item boots, Item leggings, Item chestplate, Item helmet, Item weapon) {
        static ArmorSet forZone(int zone, RandomSource random) {
            // Mod armor sets can only appear from zone 6 upwards.
            if (zone >= 6 && random.m_188500_() < moddedGearChance(zone)) {
                // Mod sets split 65 to 35 between the two, and both carry the same weapon.
                if (random.m_188500_() < 0.65D) {
                    return new ArmorSet(ModItems.CORRUPTED_BOOTS.get(), ModItems.CORRUPTED_LEGGINGS.get(), ModItems.CORRUPTED_CHESTPLATE.get(), ModItems.CORRUPTED_HELMET.get(), ModItems.WITCH_SWORD.get());
                }
                return new ArmorSet(ModItems.HOLY_BOOTS.get(), ModItems.HOLY_LEGGINGS.get(), ModItems.HOLY_CHESTPLATE.get(), ModItems.HOLY_HELMET.get(), ModItems.WITCH_SWORD.get());
            }
            // Zones that fail the mod roll and all lower zones use item tiers by thresholds 8, 7,
            // 4, 3 and 2; zones 5 and 6 share the zone-4 tier.
            if (zone >= 8) return new ArmorSet(Items.f_42483_, Items.f_42482_, Items.f_42481_, Items.f_42480_, Items.f_42393_);
            if (zone >= 7) return new ArmorSet(Items.f_42475_, Items.f_42474_, Items.f_42473_, Items.f_42472_, Items.f_42388_);
            if (zone >= 4) return new ArmorSet(Items.f_42471_, Items.f_42470_, Items.f_42469_, Items.f_42468_, Items.f_42383_);
            if (zone >= 3) return new ArmorSet(Items.f_42467_, Items.f_42466_, Items.f_42465_, Items.f_42464_, Items.f_42425_);
            if (zone >= 2) return new ArmorSet(Items.f_42479_, Items.f_42478_, Items.f_42477_, Items.f_42476_, Items.f_42430_);
            return new ArmorSet(Items.f_42463_, Items.f_42462_, Items.f_42408_, Items.f_42407_, Items.f_42420_);
        }

        /**
         * Zone 6 gives 0.12, zone 8 gives 0.28, and zone 12 and up reach the 0.60 cap.
         */
        private static double moddedGearChance(int zone) {
            return Math.min(0.60D, 0.12D + Math.max(0, zone - 6) * 0.08D);
        }

        /**
         * Non-armor slots get a fixed default item; rollGeneratedEquipment asks only for the four
         * armor slots.
         */
        Item itemFor(EquipmentSlot slot) {
            return switch (slot) {
                case FEET -> boots;
                case LEGS -> leggings;
                case CHEST -> chestplate;
                case HEAD -> helmet;
                default -> Items.f_41852_;
            };
        }
    }
}
