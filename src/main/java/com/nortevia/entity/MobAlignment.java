/*
 * Sorts living entities into GOOD, NEUTRAL or EVIL and decides targeting, damage, healing and
 * alliance between pairs of them. An entity's alignment comes from a hostile possession first,
 * then from the "imode" entity-type tags, then from the NeutralMob and Enemy interfaces. canTarget
 * applies an ordered chain of special cases: gnome rivalries, hidden werewolves, settlement and
 * holy alliances, current aggression, possession personality and a player contract flag. Only
 * after those does it fall back to an alignment table. The canDamage and canEvilAttack style
 * methods are thin aliases over canTarget.
 */
package com.nortevia.entity;

import com.nortevia.event.WerewolfVillageEvents;
import com.nortevia.spirit.SpiritPossessionPersonality;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public final class MobAlignment {
    public enum Alignment { GOOD, NEUTRAL, EVIL }

    public static final TagKey<EntityType<?>> GOOD = tag("good");
    public static final TagKey<EntityType<?>> NEUTRAL = tag("neutral");
    public static final TagKey<EntityType<?>> EVIL = tag("evil");
    public static final TagKey<EntityType<?>> SALT_BLOCKED = tag("salt_blocked");

    private MobAlignment() { }

    private static TagKey<EntityType<?>> tag(String path) {
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("imode", path));
    }

    public static Alignment getPermanentAlignment(LivingEntity entity) {
        // A hostile possession overrides the natural alignment, so a tagged GOOD type that is
        // hostile-possessed reads as EVIL.
        if (EvilSpiritPossessionHooks.hasHostilePossession(entity)) return Alignment.EVIL;
        return getNaturalAlignment(entity);
    }

    public static Alignment getNaturalAlignment(LivingEntity entity) {
        // Tag order decides ties: a type in both the good and evil tags is GOOD, and one in the
        // evil and neutral tags is EVIL.
        if (entity.m_6095_().m_204039_(GOOD)) return Alignment.GOOD;
        if (entity.m_6095_().m_204039_(EVIL)) return Alignment.EVIL;
        if (entity.m_6095_().m_204039_(NEUTRAL)) return Alignment.NEUTRAL;
        // NeutralMob is checked before Enemy, so a type implementing both is NEUTRAL; anything
        // untagged that matches neither also defaults to NEUTRAL.
        if (entity instanceof NeutralMob) return Alignment.NEUTRAL;
        if (entity instanceof Enemy) return Alignment.EVIL;
        return Alignment.NEUTRAL;
    }

    public static boolean isGood(LivingEntity entity) { return getPermanentAlignment(entity) == Alignment.GOOD; }
    public static boolean isHoly(LivingEntity entity) { return isGood(entity); }
    public static boolean isNeutral(LivingEntity entity) { return getPermanentAlignment(entity) == Alignment.NEUTRAL; }
    public static boolean isEvil(LivingEntity entity) { return getPermanentAlignment(entity) == Alignment.EVIL; }

    public static boolean isTemporarilyAggressiveToward(LivingEntity attacker, LivingEntity target) {
        // Counts as aggressive if the target is the mob's m_5448_, the NeutralMob's m_6120_ id, or
        // either the m_21188_ or m_21214_ entity; a null m_6120_ simply fails the equals check.
        if (attacker instanceof Mob mob && mob.m_5448_() == target) return true;
        if (attacker instanceof NeutralMob neutral && target.m_20148_().equals(neutral.m_6120_())) return true;
        return attacker.m_21188_() == target || attacker.m_21214_() == target;
    }

    public static boolean isUntargetableUtilityEntity(LivingEntity entity) {
        return entity instanceof ArmorStand || entity instanceof MysteriousMerchantEntity;
    }

    /**
     * Rejects self, entities where m_6084_ is false, armor stands and the mysterious merchant.
     */
    public static boolean isValidCombatTarget(LivingEntity attacker, LivingEntity target) {
        return target != attacker && target.m_6084_() && !isUntargetableUtilityEntity(target);
    }

    public static boolean canTarget(LivingEntity attacker, LivingEntity target) {
        return canTarget(attacker, target, false);
    }

    public static boolean canTarget(LivingEntity attacker, LivingEntity target, boolean explicitHostility) {
        if (!isValidCombatTarget(attacker, target)) return false;
        // Alchemist versus warrior gnome is always allowed, ahead of the settlement-ally check;
        // kings extend warrior gnomes, so an alchemist may target a king.
        if (areEvilWarriorGnomeOpponents(attacker, target)) return true;
        // An evil attacker or either knight type leaves a hidden werewolf in day form alone unless
        // already aggressive toward it.
        if (WerewolfVillageEvents.isHiddenWerewolfDayForm(target)
                && (isEvil(attacker) || attacker instanceof SacredHolyKnightEntity
                || attacker instanceof CelestialKnightEntity)
                && !isTemporarilyAggressiveToward(attacker, target)) {
            return false;
        }
        // Alliance checks come before current aggression, so settlement or holy allies never
        // target each other even after one hurts the other.
        if (areWitchSettlementAllies(attacker, target)) return false;
        if (areHolyAllies(attacker, target)) return false;
        Alignment attackerAlignment = getPermanentAlignment(attacker);
        Alignment targetAlignment = getPermanentAlignment(target);
        // Current aggression beats alignment, so an EVIL attacker may still go after an EVIL
        // target it is already fighting.
        if (isTemporarilyAggressiveToward(attacker, target)) return true;
        // A non-hostile possession hands the decision to the possession personality and skips the
        // alignment rules below.
        if (EvilSpiritPossessionHooks.hasPossession(attacker)
                && !EvilSpiritPossessionHooks.hasHostilePossession(attacker)) {
            return SpiritPossessionPersonality.canProactivelyTarget(attacker, target);
        }
        // For a player holding the contract flag, EVIL attackers hold off and NEUTRAL ones attack;
        // GOOD attackers fall through to the normal rules.
        if (target instanceof Player player
                && player.getPersistentData().m_128471_("iModeFactionSwapContract")) {
            if (attackerAlignment == Alignment.EVIL) return false;
            if (attackerAlignment == Alignment.NEUTRAL) return true;
        }
        if (attackerAlignment == Alignment.EVIL && targetAlignment == Alignment.EVIL) return false;
        // Non-evil witch, warrior and king gnomes always attack evil targets, even without
        // explicit hostility.
        if (isProtectiveCombatGnome(attacker)
                && attackerAlignment != Alignment.EVIL && targetAlignment == Alignment.EVIL) {
            return true;
        }
        // With explicit hostility, any pair with an evil side may fight; for example, GOOD against
        // NEUTRAL is refused.
        if (explicitHostility) return attackerAlignment == Alignment.EVIL || targetAlignment == Alignment.EVIL;
        // Default table: EVIL attacks any non-evil target; GOOD attacks only EVIL; NEUTRAL returns
        // false here, since current aggression was already handled above.
        return switch (attackerAlignment) {
            case EVIL -> targetAlignment != Alignment.EVIL;
            case GOOD -> targetAlignment == Alignment.EVIL || isTemporarilyAggressiveToward(attacker, target);
            case NEUTRAL -> isTemporarilyAggressiveToward(attacker, target);
        };
    }

    public static boolean canDamage(LivingEntity attacker, LivingEntity target) { return canTarget(attacker, target); }
    public static boolean canDamage(LivingEntity attacker, LivingEntity target, boolean explicitHostility) { return canTarget(attacker, target, explicitHostility); }

    /**
     * A healer must be GOOD, and the target must be another entity with m_6084_ true, not EVIL and
     * not a utility entity; a NEUTRAL target qualifies.
     */
    public static boolean canHeal(LivingEntity healer, LivingEntity target) {
        return getPermanentAlignment(healer) == Alignment.GOOD
                && target != healer && target.m_6084_() && getPermanentAlignment(target) != Alignment.EVIL
                && !isUntargetableUtilityEntity(target);
    }

    public static boolean isBlockedBySalt(LivingEntity entity) { return SpiritInteractionHelper.isBlockedBySalt(entity); }
    public static boolean shouldDomeReject(LivingEntity entity) { return getPermanentAlignment(entity) == Alignment.EVIL; }

    public static boolean isDomeBlockedSpellOrProjectile(DamageSource source) {
        // True when the direct m_7640_ entity is a Projectile or the source matches any of the
        // listed damage-type tags or keys.
        return source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile
                || source.m_269533_(DamageTypeTags.f_268731_) || source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_) || source.m_276093_(DamageTypes.f_268482_)
                || source.m_276093_(DamageTypes.f_268679_);
    }

    public static boolean arePermanentAllies(LivingEntity first, LivingEntity second) {
        // Alchemist and warrior gnome pairs are never allies, checked before the holy and
        // settlement groupings.
        if (areEvilWarriorGnomeOpponents(first, second)) return false;
        if (areHolyAllies(first, second)) return true;
        if (areWitchSettlementAllies(first, second)) return true;
        // A barbarian on either side is never a permanent ally, unless an earlier grouping already
        // returned true.
        if (first instanceof BarbarianEntity || second instanceof BarbarianEntity) return false;
        Alignment firstAlignment = getPermanentAlignment(first);
        // Same alignment is needed, and two NEUTRAL entities are never allies, so only GOOD-GOOD
        // and EVIL-EVIL pairs qualify.
        return firstAlignment == getPermanentAlignment(second) && firstAlignment != Alignment.NEUTRAL;
    }

    public static boolean areEvilWarriorGnomeOpponents(LivingEntity first, LivingEntity second) {
        return (first instanceof AlchemistGnomeEntity && second instanceof WarriorGnomeEntity)
                || (first instanceof WarriorGnomeEntity && second instanceof AlchemistGnomeEntity);
    }

    private static boolean isProtectiveCombatGnome(LivingEntity entity) {
        return entity instanceof WitchGnomeEntity || entity instanceof WarriorGnomeEntity
                || entity instanceof KingGnomeEntity;
    }

    public static boolean areHolyAllies(LivingEntity first, LivingEntity second) {
        return isHolyAlly(first) && isHolyAlly(second);
    }

    private static boolean isHolyAlly(LivingEntity entity) {
        return entity instanceof SacredHolyKnightEntity || entity instanceof AngelEntity
                || entity instanceof CelestialKnightEntity || entity instanceof CelestialHealerEntity;
    }

    private static boolean areWitchSettlementAllies(LivingEntity first, LivingEntity second) {
        return isWitchSettlementAlly(first) && isWitchSettlementAlly(second);
    }

    private static boolean isWitchSettlementAlly(LivingEntity entity) {
        return entity instanceof WitchGolemEntity || entity instanceof WitchGnomeEntity
                || entity instanceof WarriorGnomeEntity || entity instanceof KingGnomeEntity
                || entity instanceof HealerGnomeEntity;
    }

    public static boolean isValidRitualSacrifice(LivingEntity victim) {
        // Needs a positive m_21233_ value and excludes armor stands and the mysterious merchant;
        // unlike combat targets, it ignores m_6084_.
        return victim.m_21233_() > 0 && !(victim instanceof ArmorStand)
                && !(victim instanceof MysteriousMerchantEntity);
    }

    public static boolean canEvilAttack(LivingEntity attacker, LivingEntity target) { return canTarget(attacker, target); }
    public static boolean canHolyDamage(LivingEntity attacker, LivingEntity target) { return canDamage(attacker, target); }
}
