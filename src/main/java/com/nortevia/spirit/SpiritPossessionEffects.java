/*
 * Turns the spirits recorded on a possessed host into attribute modifiers, per-tick trait
 * behavior, damage adjustments and a chase-and-attack routine for mob hosts. The living-tick
 * handler passes each host with a wandering-spirit possession to tickHost. tickHost rebuilds
 * modifiers when the tick counter is a multiple of 80 or the signature tag is missing, applies
 * movement traits on every call, timed effects every 20 ticks and auras every 40. The hurt handler
 * runs the incoming path when the victim is possessed and the outgoing path when the resolved
 * attacker is, so one hit can be scaled by both. Shield, dodge and pulse state lives in tags in
 * the host's persistent data, and modifiers use fixed UUIDs so a rebuild replaces them instead of
 * stacking them.
 */
package com.nortevia.spirit;

import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.registry.ModBlocks;
import com.nortevia.spell.SpellDamageScaling;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the attribute bonuses and traits of wandering spirits possessing a host.
 *
 * Attribute modifiers are rebuilt periodically, timed effects pulse every second,
 * area/AI traits pulse at a lower cadence, and some interactions use per-host cooldowns.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SpiritPossessionEffects {

    /**
     * Persistent-data key for the "id@level;" string written by the last rebuild. tickHost treats
     * a missing key as a request to rebuild at once, and removeHostModifiers clears it.
     */
    private static final String MODIFIER_SIGNATURE_TAG = "iModeSpiritIdentityModifierSignature";
    /**
     * Set when the SHIELD trait absorbs a hit. While it is set, the shield cannot absorb again;
     * tickHost clears it together with the last-hurt tag.
     */
    private static final String SHEEP_SHIELD_USED_TAG = "iModeSpiritSheepShieldUsed";
    /**
     * Game time of the shield's use, or of the latest hit taken since then. tickHost measures the
     * 100-tick reset window from this value.
     */
    private static final String SHEEP_SHIELD_LAST_HURT_TAG = "iModeSpiritSheepShieldLastHurt";
    /**
     * Game time until which the teleport dodge stays unavailable; shouldBlinkAway writes now +
     * 1200.
     */
    private static final String ENDER_DODGE_COOLDOWN_TAG = "iModeSpiritEnderDodgeCooldown";
    /**
     * Game time until which the danger pulse cannot push again; it is written as now + 160 after
     * each pulse.
     */
    private static final String DANGER_PULSE_COOLDOWN_TAG = "iModeSpiritDangerPulseCooldown";

    /**
     * Base search radius for chooseTarget. The follow-range bonus added to it is capped at 12, so
     * the widest search is 30.
     */
    private static final double TARGET_RANGE = 18.0D;

    /**
     * Derived from fixed names by uuid(), so each suffix always yields the same UUID and
     * removeHostModifiers can find a modifier added by any earlier rebuild. Identity and ancestral
     * modifiers on the same attribute get distinct UUIDs, so both can be present at once.
     */
    private static final UUID DAMAGE_UUID = uuid("damage");
    private static final UUID SPEED_UUID = uuid("speed");
    private static final UUID MAX_HEALTH_UUID = uuid("max_health");
    private static final UUID ARMOR_UUID = uuid("armor");
    private static final UUID TOUGHNESS_UUID = uuid("toughness");
    private static final UUID KNOCKBACK_RESISTANCE_UUID = uuid("knockback_resistance");
    private static final UUID ATTACK_KNOCKBACK_UUID = uuid("attack_knockback");
    private static final UUID FOLLOW_RANGE_UUID = uuid("follow_range");
    /**
     * The ancestral set covers six of the eight identity attributes; speed and follow range get no
     * ancestral bonus.
     */
    private static final UUID ANCESTRAL_DAMAGE_UUID = uuid("ancestral_damage");
    private static final UUID ANCESTRAL_HEALTH_UUID = uuid("ancestral_health");
    private static final UUID ANCESTRAL_ARMOR_UUID = uuid("ancestral_armor");
    private static final UUID ANCESTRAL_TOUGHNESS_UUID = uuid("ancestral_toughness");
    private static final UUID ANCESTRAL_KNOCKBACK_RESISTANCE_UUID = uuid("ancestral_knockback_resistance");
    private static final UUID ANCESTRAL_ATTACK_KNOCKBACK_UUID = uuid("ancestral_attack_knockback");

    /**
     * Holds only static helpers and event handlers, so no instance is ever created.
     */
    private SpiritPossessionEffects() {
    }

    /**
     * Rebuilds attribute modifiers for one host from its current identity stack,
     * keeping the host's health ratio. The stored signature marks the host as
     * already refreshed so it is not rebuilt every server tick.
     */
    public static void refreshHostModifiers(LivingEntity host) {
        // Health is captured as a fraction of the old maximum before the modifiers are removed,
        // because removal can change the maximum. A non-positive maximum counts as full health.
        // Example: 15 of 30 gives 0.5, and if the rebuild raises the maximum to 40 the host is set
        // to 20.
        float oldMax = host.m_21233_();
        float healthRatio = oldMax <= 0.0F ? 1.0F : host.m_21223_() / oldMax;

        // Clearing every modifier first means identities that have left the host keep no bonus,
        // and each addModifier call below starts from an empty slot.
        removeHostModifiers(host);
        int possessionCount = EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host);
        // With no wandering spirits the host keeps no modifiers and no signature, and the saved
        // health ratio is not reapplied.
        if (possessionCount <= 0) {
            host.getPersistentData().m_128473_(MODIFIER_SIGNATURE_TAG);
            return;
        }

        // There can be fewer stored records than the possession count. Missing slots use the
        // fallback record, so the count, not the list size, decides how many spirits contribute.
        List<CompoundTag> records = SpiritPossessionData.hostRecords(host);
        // Running sums over all spirits; each term is scaled by that spirit's level multiplier
        // before it is added.
        double damage = 0.0D;
        double speed = 0.0D;
        double maxHealth = 0.0D;
        double armor = 0.0D;
        double toughness = 0.0D;
        double knockbackResistance = 0.0D;
        double attackKnockback = 0.0D;
        double followRange = 0.0D;
        int ancestralCount = 0;
        // Gets one "id@level;" entry per spirit plus an optional ancestry suffix, and is stored on
        // the host at the end.
        StringBuilder signature = new StringBuilder();

        for (int i = 0; i < possessionCount; i++) {
            CompoundTag record = i < records.size() ? records.get(i) : SpiritPossessionData.fallbackRecord();
            SpiritIdentity identity = SpiritPossessionData.resolveRecordIdentity(record);
            int level = SpiritPossessionData.recordLevel(record);
            double scale = SpiritLevelData.multiplier(level);

            signature.append(identity.id()).append('@').append(level).append(';');
            // Example: damage multipliers 0.2 and 0.1 with level factors 1.5 and 1.0 sum to 0.3 +
            // 0.1 = 0.4, which is then applied as a total multiplier of 1.4.
            damage += identity.damageMultiplier() * scale;
            speed += identity.speedMultiplier() * scale;
            maxHealth += identity.maxHealthBonus() * scale;
            armor += identity.armorBonus() * scale;
            toughness += identity.toughnessBonus() * scale;
            knockbackResistance += identity.knockbackResistanceBonus() * scale;
            attackKnockback += identity.attackKnockbackBonus() * scale;
            followRange += identity.followRangeBonus() * scale;
            // Counts the spirits whose identity matches the host's ancestry; ancestryMultiplier
            // turns that count into one shared rate below.
            if (SpiritIdentityRegistry.matchesAncestry(host, identity)) {
                ancestralCount++;
            }
        }

        // Damage and speed sums are fractional multipliers on the final value, while the other six
        // are flat additions. addModifier adds nothing for a sum within 0.0001 of zero, so an
        // attribute with no bonus carries no modifier.
        addModifier(host, Attributes.f_22281_, DAMAGE_UUID, "Spirit identity damage", damage, AttributeModifier.Operation.MULTIPLY_TOTAL);
        addModifier(host, Attributes.f_22279_, SPEED_UUID, "Spirit identity speed", speed, AttributeModifier.Operation.MULTIPLY_TOTAL);
        addModifier(host, Attributes.f_22276_, MAX_HEALTH_UUID, "Spirit identity health", maxHealth, AttributeModifier.Operation.ADDITION);
        addModifier(host, Attributes.f_22284_, ARMOR_UUID, "Spirit identity armor", armor, AttributeModifier.Operation.ADDITION);
        addModifier(host, Attributes.f_22285_, TOUGHNESS_UUID, "Spirit identity toughness", toughness, AttributeModifier.Operation.ADDITION);
        addModifier(host, Attributes.f_22278_, KNOCKBACK_RESISTANCE_UUID, "Spirit identity knockback resistance", knockbackResistance, AttributeModifier.Operation.ADDITION);
        addModifier(host, Attributes.f_22282_, ATTACK_KNOCKBACK_UUID, "Spirit identity knockback", attackKnockback, AttributeModifier.Operation.ADDITION);
        addModifier(host, Attributes.f_22277_, FOLLOW_RANGE_UUID, "Spirit identity awareness", followRange, AttributeModifier.Operation.ADDITION);

        // Spirits matching the host's own ancestry add a fixed multiplier, chosen
        // by how many of them match, to damage, health, defenses and knockback.
        double ancestralMultiplier = ancestryMultiplier(ancestralCount);
        // The same rate is added as a base multiplier on six attributes. Example: with two matches
        // the rate is 0.55, so a value of 20 at the base-multiplier stage becomes 31.
        addModifier(host, Attributes.f_22281_, ANCESTRAL_DAMAGE_UUID, "Spirit ancestrality damage", ancestralMultiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        addModifier(host, Attributes.f_22276_, ANCESTRAL_HEALTH_UUID, "Spirit ancestrality health", ancestralMultiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        addModifier(host, Attributes.f_22284_, ANCESTRAL_ARMOR_UUID, "Spirit ancestrality armor", ancestralMultiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        addModifier(host, Attributes.f_22285_, ANCESTRAL_TOUGHNESS_UUID, "Spirit ancestrality toughness", ancestralMultiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        addModifier(host, Attributes.f_22278_, ANCESTRAL_KNOCKBACK_RESISTANCE_UUID, "Spirit ancestrality knockback resistance", ancestralMultiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        addModifier(host, Attributes.f_22282_, ANCESTRAL_ATTACK_KNOCKBACK_UUID, "Spirit ancestrality attack knockback", ancestralMultiplier, AttributeModifier.Operation.MULTIPLY_BASE);
        // The suffix is written only when at least one spirit matches, so a host with no matches
        // stores the identity entries alone.
        if (ancestralCount > 0) signature.append("ancestry=").append(ancestralCount).append(';');

        // Reapplies the saved ratio to the new maximum. The result is at least 0.1, so a rebuild
        // never leaves a living host at zero, and at most the new maximum.
        if (host.m_21233_() > 0.0F) {
            host.m_21153_(Math.min(host.m_21233_(), Math.max(0.1F, host.m_21233_() * healthRatio)));
        }
        // Written last, so the stored signature describes the modifiers that were actually
        // applied.
        host.getPersistentData().m_128359_(MODIFIER_SIGNATURE_TAG, signature.toString());
    }

    /**
     * Applies a multiplicative boost to spells cast by possessed bodies.
     * Ancestry contributes fixed rates rather than stacking quadratically:
     * +25% for one match, +55% for two, and +100% for three.
     */
    public static double spellDamageMultiplier(LivingEntity host) {
        // A null or unpossessed host gets the neutral factor 1.
        if (host == null) return 1.0D;
        int possessionCount = EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host);
        if (possessionCount <= 0) return 1.0D;

        List<CompoundTag> records = SpiritPossessionData.hostRecords(host);
        double aggregateSpiritBonus = 0.0D;
        int ancestralMatches = 0;
        // Uses the same per-spirit damage sum as refreshHostModifiers, so the spell bonus follows
        // the melee damage modifier for the same spirits.
        for (int i = 0; i < possessionCount; i++) {
            CompoundTag record = i < records.size() ? records.get(i) : SpiritPossessionData.fallbackRecord();
            SpiritIdentity identity = SpiritPossessionData.resolveRecordIdentity(record);
            double levelScale = SpiritLevelData.multiplier(SpiritPossessionData.recordLevel(record));
            aggregateSpiritBonus += identity.damageMultiplier() * levelScale;
            if (SpiritIdentityRegistry.matchesAncestry(host, identity)) ancestralMatches++;
        }
        // A negative sum is floored at zero, so spirits never shrink a spell below the ancestry
        // factor. Example: a sum of 0.4 with two ancestral matches gives 1.4 × 1.55 = 2.17.
        double base = 1.0D + Math.max(0.0D, aggregateSpiritBonus);
        return base * (1.0D + ancestryMultiplier(ancestralMatches));
    }

    /**
     * Fixed rates for ancestral spirits. Damage, health, defenses, and melee
     * knockback each receive the same amplification. Counts above three are clamped.
     */
    private static double ancestryMultiplier(int matches) {
        // A negative count is clamped to 0 and falls through to the default rate of 0.
        return switch (Math.max(0, Math.min(3, matches))) {
            case 1 -> 0.25D;
            case 2 -> 0.55D;
            case 3 -> 1.0D;
            default -> 0.0D;
        };
    }

    /**
     * Removes all fourteen modifiers by UUID and clears the signature, so the next tickHost call
     * rebuilds. Attributes the host does not have are skipped.
     */
    public static void removeHostModifiers(LivingEntity host) {
        removeModifier(host, Attributes.f_22281_, DAMAGE_UUID);
        removeModifier(host, Attributes.f_22279_, SPEED_UUID);
        removeModifier(host, Attributes.f_22276_, MAX_HEALTH_UUID);
        removeModifier(host, Attributes.f_22284_, ARMOR_UUID);
        removeModifier(host, Attributes.f_22285_, TOUGHNESS_UUID);
        removeModifier(host, Attributes.f_22278_, KNOCKBACK_RESISTANCE_UUID);
        removeModifier(host, Attributes.f_22282_, ATTACK_KNOCKBACK_UUID);
        removeModifier(host, Attributes.f_22277_, FOLLOW_RANGE_UUID);
        removeModifier(host, Attributes.f_22281_, ANCESTRAL_DAMAGE_UUID);
        removeModifier(host, Attributes.f_22276_, ANCESTRAL_HEALTH_UUID);
        removeModifier(host, Attributes.f_22284_, ANCESTRAL_ARMOR_UUID);
        removeModifier(host, Attributes.f_22285_, ANCESTRAL_TOUGHNESS_UUID);
        removeModifier(host, Attributes.f_22278_, ANCESTRAL_KNOCKBACK_RESISTANCE_UUID);
        removeModifier(host, Attributes.f_22282_, ANCESTRAL_ATTACK_KNOCKBACK_UUID);
        host.getPersistentData().m_128473_(MODIFIER_SIGNATURE_TAG);
    }

    /**
     * Per-tick driver for one host on the server. A host that has lost its last wandering spirit
     * has its modifiers stripped here on each call.
     */
    public static void tickHost(ServerLevel level, LivingEntity host) {
        int possessionCount = EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host);
        if (possessionCount <= 0) {
            removeHostModifiers(host);
            return;
        }

        // Rebuilds every 80 ticks, or at once when the signature is missing, for example after
        // removeHostModifiers has cleared it.
        if (host.f_19797_ % 80 == 0 || !host.getPersistentData().m_128441_(MODIFIER_SIGNATURE_TAG)) {
            refreshHostModifiers(host);
        }

        List<SpiritIdentity> identities = SpiritPossessionData.hostIdentities(host, possessionCount);
        // An empty identity list ends the tick here, after the modifier rebuild above has already
        // run.
        if (identities.isEmpty()) return;

        if (hasTrait(identities, SpiritPossessionTrait.NO_FALL)
                || hasTrait(identities, SpiritPossessionTrait.FLOATY)
                || hasTrait(identities, SpiritPossessionTrait.BOUNCE)) {
            // Fall distance is zeroed on every tick for these traits, so no fall height builds up
            // before landing.
            host.f_19789_ = 0.0F;
        }
        if (hasTrait(identities, SpiritPossessionTrait.FLOATY)) {
            Vec3 move = host.m_20184_();
            // Caps downward speed at 0.08 per tick. Faster falls are slowed, while upward or
            // slower motion is left unchanged.
            if (move.f_82480_ < -0.08D) host.m_20334_(move.f_82479_, -0.08D, move.f_82481_);
        }
        if (hasTrait(identities, SpiritPossessionTrait.WALL_CLIMB)) climbLikeSpider(host);

        // Timed effects run every 20 ticks and auras every 40; the effect durations given below
        // are longer than these intervals.
        if (host.f_19797_ % 20 == 0) applyTimedEffects(level, host, identities);
        if (host.f_19797_ % 40 == 0) applyAuras(level, host, identities);

        // Sheep Shield resets after the hosted body has avoided damage
        // for 100 ticks.
        if (host.getPersistentData().m_128471_(SHEEP_SHIELD_USED_TAG)
                && host.f_19797_ % 20 == 0
                && level.m_46467_() - host.getPersistentData().m_128454_(SHEEP_SHIELD_LAST_HURT_TAG) >= 100L) {
            // Both tags are cleared together, so the next shielded hit opens a fresh window.
            host.getPersistentData().m_128473_(SHEEP_SHIELD_USED_TAG);
            host.getPersistentData().m_128473_(SHEEP_SHIELD_LAST_HURT_TAG);
        }
    }

    /**
     * Runs target selection, pursuit and attacks for a mob host. Returns false when the host is
     * null, has a hostile possession, has no possessions or no target can be found, and true once
     * a target is pursued.
     */
    public static boolean drivePossessedHost(Mob host) {
        if (host == null || EvilSpiritPossessionHooks.hasHostilePossession(host)) return false;
        if (EvilSpiritPossessionHooks.totalPossessionCount(host) <= 0) return false;

        int possessionCount = EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host);
        List<SpiritIdentity> identities = SpiritPossessionData.hostIdentities(host, possessionCount);
        List<CompoundTag> records = SpiritPossessionData.hostRecords(host);

        LivingEntity current = host.m_5448_();
        // The current target is kept unless it fails validation or an identity ignores it.
        // Otherwise a new target is chosen and set, and it may be null.
        if (!isValidIdentityTarget(host, current) || shouldIgnoreTargetForIdentities(identities, current)) {
            current = chooseTarget(host, identities, records);
            host.m_6710_(current);
        }
        if (current == null) return false;

        double speed = identityMoveSpeed(identities);
        // The trait speed goes through the helper before it reaches navigation.
        host.m_21573_().m_5624_(current, SpiritInteractionHelper.possessedMoveSpeed(host, speed));

        // Reach is compared in squared form with m_20280_. Example: an m_20205_ value of 0.6 gives
        // 0.36 + 2 = 2.36, raised to 4 by the floor, square root 2, plus 1 = 3 blocks. Any value
        // below about 1.41 also gives 3.
        double reach = Math.sqrt(Math.max(4.0D, host.m_20205_() * host.m_20205_() + 2.0D)) + 1.0D;
        // Attacks happen only when the tick counter is a multiple of the interval, so DASH hosts
        // strike at most every 12 ticks and others every 18.
        int attackInterval = hasTrait(identities, SpiritPossessionTrait.DASH) ? 12 : 18;
        if (host.m_20280_(current) <= reach * reach && host.f_19797_ % attackInterval == 0) {
            performIdentityAttack(host, current, identities);
        }
        return true;
    }

    /**
     * Skips client-side ticks and hosts without a wandering spirit, so tickHost only runs on the
     * server.
     */
    @SubscribeEvent
    public static void tickPossessedHost(LivingEvent.LivingTickEvent event) {
        LivingEntity host = event.getEntity();
        if (!(host.m_9236_() instanceof ServerLevel level)) return;
        if (!EvilSpiritPossessionHooks.hasWanderingSpiritPossession(host)) return;
        tickHost(level, host);
    }

    /**
     * High priority runs these amount changes before normal-priority listeners. The incoming path
     * may cancel the event, and the outgoing path still runs afterwards and scales the amount.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPossessedHostHurt(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        Entity attackerEntity = event.getSource().m_7639_();

        if (EvilSpiritPossessionHooks.hasWanderingSpiritPossession(victim)) {
            applyIncomingDamageEffects(event, victim, attackerEntity);
        }

        // A player spell resolves to its caster first; otherwise the source entity counts when it
        // is living.
        LivingEntity attacker = SpellDamageScaling.playerSpellCaster(event.getSource());
        if (attacker == null && attackerEntity instanceof LivingEntity living) attacker = living;
        if (attacker != null && EvilSpiritPossessionHooks.hasWanderingSpiritPossession(attacker)) {
            applyOutgoingDamageEffects(event, attacker, victim);
        }
    }

    /**
     * Low priority runs after the other listeners. DEATH_EXPLODE causes an explosion of power 2.2
     * with interaction NONE at the host's position, at the height given by m_20227_(0.3).
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPossessedHostDeath(LivingDeathEvent event) {
        LivingEntity host = event.getEntity();
        if (!(host.m_9236_() instanceof ServerLevel level)) return;
        if (!EvilSpiritPossessionHooks.hasWanderingSpiritPossession(host)) return;

        int possessionCount = EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host);
        List<SpiritIdentity> identities = SpiritPossessionData.hostIdentities(host, possessionCount);
        if (hasTrait(identities, SpiritPossessionTrait.DEATH_EXPLODE)) {
            level.m_254849_(host, host.m_20185_(), host.m_20227_(0.3D), host.m_20189_(), 2.2F, Level.ExplosionInteraction.NONE);
        }
    }

    /**
     * Called every 20 ticks. Each trait check scans all identities, so one spirit carrying a trait
     * is enough and duplicate spirits do not stack.
     */
    private static void applyTimedEffects(ServerLevel level, LivingEntity host, List<SpiritIdentity> identities) {
        if (hasTrait(identities, SpiritPossessionTrait.POISON_IMMUNE)) {
            host.m_21195_(MobEffects.f_19614_);
        }
        if (hasTrait(identities, SpiritPossessionTrait.FIRE)) {
            addEffect(host, MobEffects.f_19607_, 60, 0);
        }
        // FROST acts only while m_6060_ is true, running m_20095_ and then giving an 80-tick
        // effect.
        if (hasTrait(identities, SpiritPossessionTrait.FROST) && host.m_6060_()) {
            host.m_20095_();
            addEffect(host, MobEffects.f_19607_, 80, 0);
        }
        if (hasTrait(identities, SpiritPossessionTrait.COLD)) {
            host.m_146917_(0);
        }
        if (hasTrait(identities, SpiritPossessionTrait.WATER)) {
            host.m_20301_(host.m_6062_());
            addEffect(host, MobEffects.f_19608_, 80, 0);
            if (host.m_20069_()) addEffect(host, MobEffects.f_19593_, 45, 0);
        }
        if (hasTrait(identities, SpiritPossessionTrait.JUMPY)) {
            addEffect(host, MobEffects.f_19603_, 45, 1);
        }
        // Looks at the block directly below the host's position.
        if (hasTrait(identities, SpiritPossessionTrait.SAND) && isSandLike(level, host.m_20183_().m_7495_())) {
            addEffect(host, MobEffects.f_19596_, 45, 0);
        }
        if (hasTrait(identities, SpiritPossessionTrait.SLOW_IMMUNE)) {
            host.m_21195_(MobEffects.f_19597_);
        }
        // Requires squared horizontal speed below 0.0025, meaning less than 0.05 blocks per tick
        // sideways.
        if (hasTrait(identities, SpiritPossessionTrait.CALM_REGEN) && horizontalSpeedSqr(host) < 0.0025D) {
            addEffect(host, MobEffects.f_19605_, 45, 0);
        }
        if (hasTrait(identities, SpiritPossessionTrait.MINING_FATIGUE)) {
            // Affects every entity within 7 blocks that isValidIdentityTarget accepts, so spirits,
            // ghosts and entities that alignment forbids are left alone.
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, host.m_20191_().m_82400_(7.0D),
                    candidate -> isValidIdentityTarget(host, candidate))) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 60, 0, false, true, true));
            }
        }
        // isNearAltar can check up to 9,801 positions, and it runs only on this 20-tick pulse.
        if (hasTrait(identities, SpiritPossessionTrait.ALTAR) && isNearAltar(level, host.m_20183_(), 16)) {
            addEffect(host, MobEffects.f_19606_, 45, 0);
        }
    }

    /**
     * Called every 40 ticks; like the timed effects, each trait fires once however many spirits
     * carry it.
     */
    private static void applyAuras(ServerLevel level, LivingEntity host, List<SpiritIdentity> identities) {
        if (hasTrait(identities, SpiritPossessionTrait.POISON_AURA)) {
            for (LivingEntity victim : level.m_6443_(LivingEntity.class, host.m_20191_().m_82400_(3.5D),
                    candidate -> isValidIdentityTarget(host, candidate))) {
                victim.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 60, 0, false, true, true));
            }
        }

        // SCOUT alone only reveals spirits within 12 blocks, while REVEAL also gives them a
        // 45-tick effect. The reveal lasts until 60 ticks past now, longer than the 40-tick gap
        // between pulses.
        if (hasTrait(identities, SpiritPossessionTrait.REVEAL) || hasTrait(identities, SpiritPossessionTrait.SCOUT)) {
            for (LivingEntity spirit : level.m_6443_(LivingEntity.class, host.m_20191_().m_82400_(12.0D),
                    SpiritInteractionHelper::isSpiritOrGhost)) {
                SpiritInteractionHelper.revealSpirit(spirit, level.m_46467_() + 60L);
                if (hasTrait(identities, SpiritPossessionTrait.REVEAL)) {
                    spirit.m_7292_(new MobEffectInstance(MobEffects.f_19619_, 45, 0, false, false, true));
                }
            }
        }

        if (hasTrait(identities, SpiritPossessionTrait.SCARE_SPIRITS)) {
            // Each spirit mob within 8 blocks is sent toward a point 5 blocks farther away from
            // the host, at speed 0.85.
            for (Mob spirit : level.m_6443_(Mob.class, host.m_20191_().m_82400_(8.0D),
                    SpiritInteractionHelper::isSpiritOrGhost)) {
                moveAwayFrom(spirit, host.m_20182_(), 0.85D);
            }
        }

        // Auras only run on multiples of 40, so this passes only when the tick counter is a
        // multiple of 280. The host then heals 4, and so does each injured permanent ally within 7
        // blocks.
        if (hasTrait(identities, SpiritPossessionTrait.HEAL_AURA) && host.f_19797_ % 140 == 0) {
            host.m_5634_(4.0F);
            for (LivingEntity ally : level.m_6443_(LivingEntity.class, host.m_20191_().m_82400_(7.0D),
                    other -> other != host && other.m_6084_() && MobAlignment.arePermanentAllies(host, other))) {
                if (ally.m_21223_() < ally.m_21233_()) ally.m_5634_(4.0F);
            }
        }

        if (hasTrait(identities, SpiritPossessionTrait.GREED)) {
            pullItems(level, host);
        }

        // Allies within 12 blocks that have no target adopt the host's target; allies that already
        // have one keep it.
        if (hasTrait(identities, SpiritPossessionTrait.COMMANDER) && host instanceof Mob hostMob && hostMob.m_5448_() != null) {
            for (Mob ally : level.m_6443_(Mob.class, host.m_20191_().m_82400_(12.0D),
                    other -> other != host && other.m_6084_() && MobAlignment.arePermanentAllies(host, other))) {
                if (ally.m_5448_() == null) ally.m_6710_(hostMob.m_5448_());
            }
        }
    }

    /**
     * Order matters: fall, poison and shield cases return early, so a cancelled hit triggers no
     * thorns, dodge or pulse. Resistances cut the amount before the dodge check, so a fire hit
     * that is also dodged keeps 0.25 × 0.35 = 0.0875 of its damage.
     */
    private static void applyIncomingDamageEffects(LivingHurtEvent event, LivingEntity host, Entity attacker) {
        List<SpiritIdentity> identities = SpiritPossessionData.hostIdentities(host,
                EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(host));
        // Matching uses substrings of the lowercased damage id, so any id containing "poison",
        // "fire" and so on counts.
        String damageId = event.getSource().m_19385_().toLowerCase(Locale.ROOT);

        // For these traits, fall damage is cancelled outright and fall distance is reset.
        if (hasTrait(identities, SpiritPossessionTrait.NO_FALL) || hasTrait(identities, SpiritPossessionTrait.FLOATY) || hasTrait(identities, SpiritPossessionTrait.BOUNCE)) {
            if (event.getSource().m_276093_(DamageTypes.f_268671_)) {
                event.setCanceled(true);
                event.setAmount(0.0F);
                host.f_19789_ = 0.0F;
                return;
            }
        }

        if (hasTrait(identities, SpiritPossessionTrait.POISON_IMMUNE) && damageId.contains("poison")) {
            event.setCanceled(true);
            event.setAmount(0.0F);
            return;
        }

        if (hasTrait(identities, SpiritPossessionTrait.FIRE)
                && (damageId.contains("fire") || damageId.contains("lava") || damageId.contains("hot_floor"))) {
            event.setAmount(event.getAmount() * 0.25F);
        }
        if (hasTrait(identities, SpiritPossessionTrait.COLD)
                && (damageId.contains("freeze") || damageId.contains("cold"))) {
            event.setAmount(event.getAmount() * 0.25F);
        }

        // The shield absorbs one whole hit, then stays spent until 100 ticks pass without damage;
        // the stored time opens that window.
        if (hasTrait(identities, SpiritPossessionTrait.SHIELD) && !host.getPersistentData().m_128471_(SHEEP_SHIELD_USED_TAG)) {
            host.getPersistentData().m_128379_(SHEEP_SHIELD_USED_TAG, true);
            host.getPersistentData().m_128356_(SHEEP_SHIELD_LAST_HURT_TAG, host.m_9236_().m_46467_());
            event.setCanceled(true);
            event.setAmount(0.0F);
            host.m_9236_().m_5594_(null, host.m_20183_(), SoundEvents.f_12642_, host.m_5720_(), 0.9F, 0.75F);
            return;
        }

        // While the shield is spent, every later hit restarts the 100-tick window, including
        // reduced ones.
        if (host.getPersistentData().m_128471_(SHEEP_SHIELD_USED_TAG)) {
            host.getPersistentData().m_128356_(SHEEP_SHIELD_LAST_HURT_TAG, host.m_9236_().m_46467_());
        }

        if (attacker instanceof LivingEntity living) {
            if (hasTrait(identities, SpiritPossessionTrait.POISON_THORNS)) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 100, 0, false, true, true));
            }
            if (hasTrait(identities, SpiritPossessionTrait.RETALIATE) || hasTrait(identities, SpiritPossessionTrait.THORNS)) {
                // When both traits are present RETALIATE takes precedence, pushing with 1.15
                // instead of 0.75.
                pushAway(living, host, hasTrait(identities, SpiritPossessionTrait.RETALIATE) ? 1.15D : 0.75D);
            }
            if (hasTrait(identities, SpiritPossessionTrait.INK)) {
                living.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 55, 0, false, true, true));
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 55, 0, false, true, true));
            }
        }

        // Checked after the resistances, so the dodge threshold sees the reduced amount. A dodge
        // cuts the hit to 35% and then tries to teleport.
        if (hasTrait(identities, SpiritPossessionTrait.TELEPORT) && shouldBlinkAway(host, event)) {
            event.setAmount(event.getAmount() * 0.35F);
            tryTeleportHost(host);
        }

        if (hasTrait(identities, SpiritPossessionTrait.DANGER_PULSE) && attacker instanceof LivingEntity living) {
            long now = host.m_9236_().m_46467_();
            // Pulses only when the stored time is not in the future, then blocks further pulses
            // for 160 ticks.
            if (host.getPersistentData().m_128454_(DANGER_PULSE_COOLDOWN_TAG) <= now) {
                pushAway(living, host, 1.6D);
                host.getPersistentData().m_128356_(DANGER_PULSE_COOLDOWN_TAG, now + 160L);
            }
        }
    }

    /**
     * Bonuses add into one multiplier instead of compounding. Example: HEAVY_MELEE,
     * LOW_HEALTH_HUNTER and DEATH_OMEN against a target at 30% health give 1 + 0.18 + 0.22 + 0.15
     * = 1.55.
     */
    private static void applyOutgoingDamageEffects(LivingHurtEvent event, LivingEntity attacker, LivingEntity target) {
        List<SpiritIdentity> identities = SpiritPossessionData.hostIdentities(attacker,
                EvilSpiritPossessionHooks.wanderingSpiritPossessionCount(attacker));
        float multiplier = 1.0F;

        if (hasTrait(identities, SpiritPossessionTrait.HEAVY_MELEE)) multiplier += 0.18F;
        if (hasTrait(identities, SpiritPossessionTrait.LOW_HEALTH_HUNTER)
                && target.m_21223_() <= target.m_21233_() * 0.35F) multiplier += 0.22F;
        if (hasTrait(identities, SpiritPossessionTrait.HOLY)
                && (target.m_6336_() == MobType.f_21641_ || MobAlignment.isEvil(target))) multiplier += 0.25F;
        if (hasTrait(identities, SpiritPossessionTrait.DARK) && MobAlignment.isGood(target)) multiplier += 0.18F;
        if (hasTrait(identities, SpiritPossessionTrait.DEATH_OMEN) && target.m_21223_() <= target.m_21233_() * 0.45F) {
            multiplier += 0.15F;
        }
        if (hasTrait(identities, SpiritPossessionTrait.AXE)) multiplier += 0.15F;

        // These side effects happen on every hit, even when the multiplier stays at 1.
        if (hasTrait(identities, SpiritPossessionTrait.FIRE_ATTACK)) {
            target.m_20254_(4);
        }
        if (hasTrait(identities, SpiritPossessionTrait.POISON_ATTACK)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 90, 0, false, true, true));
        }
        if (hasTrait(identities, SpiritPossessionTrait.CONFUSE) || hasTrait(identities, SpiritPossessionTrait.CORRUPTION)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 0, false, true, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, true, true));
        }
        if (hasTrait(identities, SpiritPossessionTrait.DASH)) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 35, 0, false, true, true));
            multiplier += 0.10F;
        }

        // Applied once, to whatever amount earlier listeners and the incoming path have left.
        event.setAmount(event.getAmount() * multiplier);
    }

    /**
     * Returns the candidate with the lowest score, or null when none qualify. Score is m_20280_ to
     * the host, lowered by the traits below. Without SCOUT or REVEAL, a candidate must also pass
     * the m_21574_ check. Example: with LOW_HEALTH_HUNTER, a target at 100 and 10% health scores
     * 100 × 0.25 = 25 and beats a healthy one at 36.
     */
    private static LivingEntity chooseTarget(Mob host, List<SpiritIdentity> identities, List<CompoundTag> records) {
        double range = TARGET_RANGE + totalFollowRangeBonus(identities, records);
        boolean canScoutAnywhere = hasTrait(identities, SpiritPossessionTrait.SCOUT)
                || hasTrait(identities, SpiritPossessionTrait.REVEAL);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        SpiritPossessionPersonality.Behavior behavior = SpiritPossessionPersonality.behavior(host);

        for (LivingEntity candidate : host.m_9236_().m_6443_(LivingEntity.class,
                host.m_20191_().m_82400_(range),
                other -> isValidProactiveIdentityTarget(host, other)
                        && !shouldIgnoreTargetForIdentities(identities, other))) {
            if (!canScoutAnywhere && !host.m_21574_().m_148306_(candidate)) continue;

            double score = host.m_20280_(candidate);
            if (hasTrait(identities, SpiritPossessionTrait.LOW_HEALTH_HUNTER)) {
                // The health fraction is floored at 0.25, and the maximum is floored at 1 so the
                // division never uses zero.
                score *= Math.max(0.25D, candidate.m_21223_() / Math.max(1.0F, candidate.m_21233_()));
            }
            // Fully good hosts strongly prefer candidates that threaten protectors.
            if (behavior == SpiritPossessionPersonality.Behavior.FULL_GOOD && SpiritPossessionPersonality.isProtectorThreat(candidate)) {
                score *= 0.20D;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Rejects null, self, dead, spirit or ghost targets and players for whom m_7500_ or m_5833_ is
     * true, then leaves the decision to MobAlignment.canTarget. Used to keep a current target and
     * to pick aura victims.
     */
    private static boolean isValidIdentityTarget(LivingEntity host, LivingEntity target) {
        if (target == null || target == host || !target.m_6084_() || SpiritInteractionHelper.isSpiritOrGhost(target)) {
            return false;
        }
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        return MobAlignment.canTarget(host, target);
    }

    /**
     * Stricter check for choosing a new target: permanent allies are also excluded, and the
     * personality has the final say.
     */
    private static boolean isValidProactiveIdentityTarget(LivingEntity host, LivingEntity target) {
        if (target == null || target == host || !target.m_6084_() || SpiritInteractionHelper.isSpiritOrGhost(target)) {
            return false;
        }
        if (target instanceof Player player && (player.m_7500_() || player.m_5833_())) {
            return false;
        }
        if (MobAlignment.arePermanentAllies(host, target)) return false;
        return SpiritPossessionPersonality.canProactivelyTarget(host, target);
    }

    /**
     * Only the BAT identity has an ignore rule. It ignores Bat entities and any type whose
     * registry path contains "bat".
     */
    private static boolean shouldIgnoreTargetForIdentities(List<SpiritIdentity> identities, LivingEntity target) {
        if (target == null) return false;
        if (hasIdentity(identities, SpiritIdentity.BAT)) {
            if (target instanceof Bat) return true;
            var key = BuiltInRegistries.f_256780_.m_7981_(target.m_6095_());
            // A type with no registry key gets an empty path, which does not contain "bat".
            String id = key == null ? "" : key.m_135815_();
            return id.contains("bat");
        }
        return false;
    }

    /**
     * Returning true uses up the dodge: the 1200-tick cooldown is written before the teleport is
     * tried. A hit qualifies when it is at least max(6, 20% of max health) or would leave health
     * at or below zero. Example: with max 40 the threshold is 8, so a hit of 7 on a host at 20
     * health does not qualify.
     */
    private static boolean shouldBlinkAway(LivingEntity host, LivingHurtEvent event) {
        long now = host.m_9236_().m_46467_();
        if (host.getPersistentData().m_128454_(ENDER_DODGE_COOLDOWN_TAG) > now) return false;
        if (event.getAmount() < Math.max(6.0F, host.m_21233_() * 0.20F) && host.m_21223_() - event.getAmount() > 0.0F) {
            return false;
        }
        host.getPersistentData().m_128356_(ENDER_DODGE_COOLDOWN_TAG, now + 1200L);
        return true;
    }

    /**
     * A host with the attack-damage attribute that the identity modifier targets uses its own
     * attack. Otherwise synthetic damage is dealt, and knockback follows only if that damage
     * lands.
     */
    private static void performIdentityAttack(Mob host, LivingEntity target, List<SpiritIdentity> identities) {
        if (host.m_21051_(Attributes.f_22281_) != null) {
            host.m_7327_(target);
            return;
        }
        float damage = syntheticPossessionDamage(identities);
        if (target.m_6469_(host.m_269291_().m_269333_(host), damage)) {
            if (hasTrait(identities, SpiritPossessionTrait.CHARGE)
                    || hasTrait(identities, SpiritPossessionTrait.RAVAGE)
                    || hasTrait(identities, SpiritPossessionTrait.HEAVY_MELEE)) {
                pushAway(target, host, hasTrait(identities, SpiritPossessionTrait.RAVAGE) ? 1.1D : 0.65D);
            }
        }
    }

    /**
     * Each grouped condition adds once however many of its traits are present. Example:
     * HEAVY_MELEE with RAVAGE gives 2 + 3 + 4 = 9.
     */
    private static float syntheticPossessionDamage(List<SpiritIdentity> identities) {
        float damage = 2.0F;
        if (hasTrait(identities, SpiritPossessionTrait.HEAVY_MELEE)) damage += 3.0F;
        if (hasTrait(identities, SpiritPossessionTrait.AGGRESSIVE)
                || hasTrait(identities, SpiritPossessionTrait.CHARGE)
                || hasTrait(identities, SpiritPossessionTrait.DASH)) damage += 1.5F;
        if (hasTrait(identities, SpiritPossessionTrait.RAVAGE)) damage += 4.0F;
        if (hasTrait(identities, SpiritPossessionTrait.HOLY)
                || hasTrait(identities, SpiritPossessionTrait.DARK)
                || hasTrait(identities, SpiritPossessionTrait.MAGIC)) damage += 1.0F;
        return damage;
    }

    /**
     * Tries up to 16 random positions within 8 blocks horizontally and a few blocks vertically.
     * The first position passing all four checks on it and the blocks below and above receives the
     * host, centered on the block; if none passes, the host stays put.
     */
    private static void tryTeleportHost(LivingEntity host) {
        if (!(host.m_9236_() instanceof ServerLevel level)) return;
        for (int i = 0; i < 16; i++) {
            double x = host.m_20185_() + (host.m_217043_().m_188500_() - 0.5D) * 16.0D;
            double y = host.m_20186_() + host.m_217043_().m_188503_(7) - 3.0D;
            double z = host.m_20189_() + (host.m_217043_().m_188500_() - 0.5D) * 16.0D;
            BlockPos pos = BlockPos.m_274561_(x, y, z);
            if (level.m_46805_(pos) && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                    && level.m_8055_(pos).m_247087_() && level.m_8055_(pos.m_7494_()).m_247087_()) {
                host.m_6021_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                host.f_19789_ = 0.0F;
                level.m_5594_(null, pos, SoundEvents.f_11852_, host.m_5720_(), 0.8F, 1.0F);
                return;
            }
        }
    }

    /**
     * Acts only while f_19862_ is set and the other three checks are false. Upward speed becomes
     * at least 0.15, for example a fall at -0.3 gives max(0.15, -0.2) = 0.15.
     */
    private static void climbLikeSpider(LivingEntity host) {
        if (!host.f_19862_ || host.m_20072_() || host.m_21255_() || host.m_20159_()) return;
        Vec3 move = host.m_20184_();
        host.m_20334_(move.f_82479_, Math.max(0.15D, move.f_82480_ + 0.1D), move.f_82481_);
        host.f_19789_ = 0.0F;
    }

    /**
     * Matching items within 6 blocks are nudged 0.08 toward a point 0.5 above the host. Once one
     * is closer than 1 block, a copy of its stack is dropped at the host's position and the
     * original is discarded.
     */
    private static void pullItems(ServerLevel level, LivingEntity host) {
        for (ItemEntity item : level.m_6443_(ItemEntity.class, host.m_20191_().m_82400_(6.0D),
                candidate -> candidate.m_6084_() && candidate.m_20096_() && !candidate.m_20077_() && !candidate.m_6060_())) {
            Vec3 pull = host.m_20182_().m_82520_(0.0D, 0.5D, 0.0D).m_82546_(item.m_20182_());
            if (pull.m_82556_() < 1.0D) {
                ItemStack stack = item.m_32055_().m_41777_();
                if (!stack.m_41619_()) Containers.m_18992_(level, host.m_20185_(), host.m_20186_(), host.m_20189_(), stack);
                item.m_146870_();
            } else {
                pull = pull.m_82541_().m_82490_(0.08D);
                item.m_20256_(item.m_20184_().m_82549_(pull));
                item.f_19812_ = true;
            }
        }
    }

    /**
     * Scans ±radius horizontally and ±4 vertically, which is 33 × 33 × 9 = 9,801 positions for
     * radius 16, and returns at the first altar found.
     */
    private static boolean isNearAltar(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -4, -radius), center.m_7918_(radius, 4, radius))) {
            if (level.m_46805_(pos) && level.m_8055_(pos).m_60713_(ModBlocks.ALTAR.get())) return true;
        }
        return false;
    }

    private static boolean isSandLike(ServerLevel level, BlockPos pos) {
        return level.m_8055_(pos).m_60713_(Blocks.f_49992_) || level.m_8055_(pos).m_60713_(Blocks.f_49993_);
    }

    /**
     * Base 0.84, and each trait group adds once, capped at 1.35. Example: both groups give 0.84 +
     * 0.22 + 0.12 = 1.18.
     */
    private static double identityMoveSpeed(List<SpiritIdentity> identities) {
        double speed = 0.84D;
        if (hasTrait(identities, SpiritPossessionTrait.FAST_GROUND) || hasTrait(identities, SpiritPossessionTrait.SPRINT)
                || hasTrait(identities, SpiritPossessionTrait.DASH)) speed += 0.22D;
        if (hasTrait(identities, SpiritPossessionTrait.CHARGE) || hasTrait(identities, SpiritPossessionTrait.RAVAGE)) {
            speed += 0.12D;
        }
        return Math.min(1.35D, speed);
    }

    /**
     * Pairs identities with records by index, treating missing records as level 1. The total is
     * capped at 12.
     */
    private static double totalFollowRangeBonus(List<SpiritIdentity> identities, List<CompoundTag> records) {
        double bonus = 0.0D;
        for (int i = 0; i < identities.size(); i++) {
            int level = i < records.size() ? SpiritPossessionData.recordLevel(records.get(i)) : 1;
            bonus += identities.get(i).followRangeBonus() * SpiritLevelData.multiplier(level);
        }
        return Math.min(12.0D, bonus);
    }

    /**
     * Reapplies only when the effect is absent, has less than half its duration left, or is
     * weaker. Example: duration 45 halves to 22 by integer division, so the effect is refreshed
     * below 22 ticks instead of on every pulse.
     */
    private static void addEffect(LivingEntity host, MobEffect effect, int duration, int amplifier) {
        MobEffectInstance current = host.m_21124_(effect);
        if (current == null || current.m_19557_() < duration / 2 || current.m_19564_() < amplifier) {
            host.m_7292_(new MobEffectInstance(effect, duration, amplifier, false, true, true));
        }
    }

    private static boolean hasTrait(List<SpiritIdentity> identities, SpiritPossessionTrait trait) {
        for (SpiritIdentity identity : identities) if (identity.has(trait)) return true;
        return false;
    }

    private static boolean hasIdentity(List<SpiritIdentity> identities, SpiritIdentity wanted) {
        for (SpiritIdentity identity : identities) if (identity == wanted) return true;
        return false;
    }

    /**
     * Removal comes before adding, so repeated calls never stack. Amounts within 0.0001 of zero
     * add nothing, and hosts without the attribute are skipped.
     */
    private static void addModifier(LivingEntity host, net.minecraft.world.entity.ai.attributes.Attribute attribute,
                                    UUID uuid, String name, double amount, AttributeModifier.Operation operation) {
        var instance = host.m_21051_(attribute);
        if (instance == null) return;
        instance.m_22120_(uuid);
        if (Math.abs(amount) > 0.0001D) {
            instance.m_22118_(new AttributeModifier(uuid, name, amount, operation));
        }
    }

    private static void removeModifier(LivingEntity host, net.minecraft.world.entity.ai.attributes.Attribute attribute, UUID uuid) {
        var instance = host.m_21051_(attribute);
        if (instance != null) instance.m_22120_(uuid);
    }

    /**
     * If the mob is within 0.1 blocks of the source, a random horizontal direction is used
     * instead. The destination is 5 blocks along that direction.
     */
    private static void moveAwayFrom(Mob mob, Vec3 source, double speed) {
        Vec3 away = mob.m_20182_().m_82546_(source);
        if (away.m_82556_() < 0.01D) away = new Vec3(mob.m_217043_().m_188500_() - 0.5D, 0.0D, mob.m_217043_().m_188500_() - 0.5D);
        away = away.m_82541_().m_82490_(5.0D);
        Vec3 target = mob.m_20182_().m_82549_(away);
        mob.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /**
     * Uses only the horizontal direction from source to target, with a random one when they nearly
     * coincide, and passes its negated components to m_147240_.
     */
    private static void pushAway(LivingEntity target, LivingEntity source, double strength) {
        Vec3 away = target.m_20182_().m_82546_(source.m_20182_()).m_82542_(1.0D, 0.0D, 1.0D);
        if (away.m_82556_() < 0.001D) away = new Vec3(source.m_217043_().m_188500_() - 0.5D, 0.0D, source.m_217043_().m_188500_() - 0.5D);
        away = away.m_82541_();
        target.m_147240_(strength, -away.f_82479_, -away.f_82481_);
    }

    /**
     * Vertical motion is ignored, so falling or jumping does not affect the CALM_REGEN check.
     */
    private static double horizontalSpeedSqr(LivingEntity entity) {
        Vec3 move = entity.m_20184_();
        return move.f_82479_ * move.f_82479_ + move.f_82481_ * move.f_82481_;
    }

    /**
     * Hashes the fixed prefix plus the suffix into a name-based UUID, so the same suffix always
     * gives the same value.
     */
    private static UUID uuid(String suffix) {
        return UUID.nameUUIDFromBytes(("imode:spirit_identity:" + suffix).getBytes(StandardCharsets.UTF_8));
    }
}
