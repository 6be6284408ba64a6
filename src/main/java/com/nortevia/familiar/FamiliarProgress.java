/*
 * Tracks each familiar's rarity, level and XP and turns them into combat stats. The three values
 * live in two places kept in step: the NBT of a charm item, with a mirrored copy inside the
 * charm's stored entity data, and the persistent data of the spawned familiar entity. The copy
 * methods move values between charm, entity and tag, and the ensure methods repair missing or
 * out-of-range values before most reads. Rarity is rolled when a charm is bound or a contract is
 * set up, weighted by available mana. Level and rarity then drive attribute modifiers, incoming
 * damage reduction and a per-hit damage cap, and each level-up from XP re-applies that scaling.
 */
package com.nortevia.familiar;

import com.nortevia.mana.ManaData;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

public final class FamiliarProgress {
    public static final String RARITY_TAG = "iModeFamiliarRarity";
    public static final String LEVEL_TAG = "iModeFamiliarLevel";
    public static final String XP_TAG = "iModeFamiliarXP";

    private static final String ENTITY_FORGE_DATA_TAG = "ForgeData";
    /**
     * At this level XP is pinned to 0, xpNeeded returns 0 and addXp stops granting XP.
     */
    private static final int MAX_LEVEL = 50;

    /**
     * Fixed UUIDs mark the modifiers this class adds, so later calls can replace or remove exactly
     * these without touching other modifiers on the same attributes.
     */
    private static final UUID HEALTH_UUID = UUID.fromString("4dc4c1e8-8de5-4ab9-821f-6d7e66119135");
    private static final UUID DAMAGE_UUID = UUID.fromString("13fd38a4-9274-4cb7-83fb-889c227fb901");
    private static final UUID ARMOR_UUID = UUID.fromString("53b55677-5fb0-4539-9e99-1bb8f858d1bd");
    private static final UUID TOUGHNESS_UUID = UUID.fromString("e61aa2dd-8ba1-479a-befe-034333224bd7");
    private static final UUID SPEED_UUID = UUID.fromString("f23fc6ea-1c17-4e30-b590-8ab99ef6fbda");

    private FamiliarProgress() {
    }

    /**
     * The multiplier feeds passive power, stat bonuses and speed; damageReduction is added to the
     * level-based reduction in reduceIncomingDamage.
     */
    public enum Rarity {
        COMMON("common", "Common", ChatFormatting.GRAY, 1.0D, 0.0D),
        UNCOMMON("uncommon", "Uncommon", ChatFormatting.GREEN, 1.10D, 0.05D),
        RARE("rare", "Rare", ChatFormatting.BLUE, 1.25D, 0.10D),
        EPIC("epic", "Epic", ChatFormatting.DARK_PURPLE, 1.45D, 0.15D),
        LEGENDARY("legendary", "Legendary", ChatFormatting.GOLD, 1.70D, 0.20D),
        MYTHIC("mythic", "Mythic", ChatFormatting.LIGHT_PURPLE, 2.00D, 0.25D);

        private final String id;
        private final String displayName;
        private final ChatFormatting color;
        private final double multiplier;
        private final double damageReduction;

        Rarity(String id, String displayName, ChatFormatting color, double multiplier, double damageReduction) {
            this.id = id;
            this.displayName = displayName;
            this.color = color;
            this.multiplier = multiplier;
            this.damageReduction = damageReduction;
        }

        public String id() {
            return this.id;
        }

        public String displayName() {
            return this.displayName;
        }

        public ChatFormatting color() {
            return this.color;
        }

        public double multiplier() {
            return this.multiplier;
        }

        public double damageReduction() {
            return this.damageReduction;
        }
    }

    public static Rarity rollRarity(RandomSource random) {
        return rollRarity(random, 0);
    }

    /**
     * Mana raises every non-common chance, with its effect capped once mana reaches 540. With 300
     * mana the bonus is 0.1, giving mythic 0.008, legendary 0.037, epic 0.095, rare 0.185 and
     * uncommon 0.275, which leaves COMMON at 0.4. With 0 mana COMMON gets 0.45; at the cap it gets
     * 0.36.
     */
    public static Rarity rollRarity(RandomSource random, int availableMana) {
        double manaBonus = Math.min(0.18D, Math.max(0, availableMana) / 3000.0D);
        double uncommon = 0.30D - (manaBonus * 0.25D);
        double rare = 0.15D + (manaBonus * 0.35D);
        double epic = 0.07D + (manaBonus * 0.25D);
        double legendary = 0.025D + (manaBonus * 0.12D);
        double mythic = 0.005D + (manaBonus * 0.03D);

        // One roll is checked against stacked bands: each failed band's width is subtracted, so
        // the roll is compared against the next band on its own. A roll that gets past all five
        // bands falls through to COMMON.
        double roll = random.m_188500_();
        if (roll < mythic) {
            return Rarity.MYTHIC;
        }
        roll -= mythic;
        if (roll < legendary) {
            return Rarity.LEGENDARY;
        }
        roll -= legendary;
        if (roll < epic) {
            return Rarity.EPIC;
        }
        roll -= epic;
        if (roll < rare) {
            return Rarity.RARE;
        }
        roll -= rare;
        if (roll < uncommon) {
            return Rarity.UNCOMMON;
        }
        return Rarity.COMMON;
    }

    public static void initializeNewBoundCharm(ItemStack charm, RandomSource random) {
        initializeBindingProgress(charm, random, 0);
    }

    /**
     * Always rolls a fresh rarity and resets to level 1 with 0 XP, overwriting any earlier
     * progress on the charm.
     */
    public static void initializeBindingProgress(ItemStack charm, RandomSource random, int availableMana) {
        CompoundTag tag = charm.m_41784_();
        Rarity rarity = rollRarity(random, availableMana);
        tag.m_128359_(RARITY_TAG, rarity.id());
        tag.m_128405_(LEVEL_TAG, 1);
        tag.m_128405_(XP_TAG, 0);
        copyCharmProgressIntoStoredEntity(tag);
    }

    /**
     * Existing complete progress is kept, so this can be called again on the same charm without
     * re-rolling.
     */
    public static void initializePendingContractProgress(ItemStack charm, RandomSource random, int availableMana) {
        CompoundTag tag = charm.m_41784_();
        if (hasValidProgress(tag)) {
            copyCharmProgressIntoStoredEntity(tag);
            return;
        }

        initializeBindingProgress(charm, random, availableMana);
        // The mana is saved so ensurePendingContractProgress can re-roll with the same weighting
        // if the progress tags are later lost.
        tag.m_128405_("iModeFamiliarRarityMana", Math.max(0, availableMana));
    }

    /**
     * Only charms carrying a pending contract are touched. Missing progress is rebuilt from a seed
     * derived from the tag itself, so the same contract gets the same rarity each time.
     */
    public static void ensurePendingContractProgress(ItemStack charm) {
        if (!FamiliarData.hasPendingFamiliarContract(charm)) {
            return;
        }

        CompoundTag tag = charm.m_41784_();
        if (!hasValidProgress(tag)) {
            RandomSource random = RandomSource.m_216335_(stableSeed(tag));
            initializeBindingProgress(charm, random, tag.m_128451_("iModeFamiliarRarityMana"));
        } else {
            ensureProgressTag(tag);
            copyCharmProgressIntoStoredEntity(tag);
        }
    }

    /**
     * The source is normalized first so the target never receives missing or out-of-range values.
     * The target also gets the values mirrored into its own stored entity data.
     */
    public static void copyProgress(ItemStack source, ItemStack target) {
        if (FamiliarData.hasPendingFamiliarContract(source)) {
            ensurePendingContractProgress(source);
        } else {
            ensureCharmProgress(source);
        }

        CompoundTag sourceTag = source.m_41784_();
        CompoundTag targetTag = target.m_41784_();
        targetTag.m_128359_(RARITY_TAG, rarity(sourceTag).id());
        targetTag.m_128405_(LEVEL_TAG, clampLevel(sourceTag.m_128451_(LEVEL_TAG)));
        targetTag.m_128405_(XP_TAG, Math.max(0, sourceTag.m_128451_(XP_TAG)));
        copyCharmProgressIntoStoredEntity(targetTag);
    }

    /**
     * Blank charms and non-charms are left unchanged, so reads on them go straight to whatever
     * their tag holds.
     */
    public static void ensureCharmProgress(ItemStack charm) {
        if (!FamiliarData.isCharm(charm) || FamiliarData.isBlankCharm(charm)) {
            return;
        }

        CompoundTag tag = charm.m_41784_();
        ensureProgressTag(tag);
        copyCharmProgressIntoStoredEntity(tag);
    }

    public static void copyCharmProgressToEntity(ItemStack charm, LivingEntity familiar) {
        ensureCharmProgress(charm);
        CompoundTag charmTag = charm.m_41784_();
        CompoundTag data = familiar.getPersistentData();
        data.m_128359_(RARITY_TAG, charmTag.m_128461_(RARITY_TAG));
        data.m_128405_(LEVEL_TAG, clampLevel(charmTag.m_128451_(LEVEL_TAG)));
        data.m_128405_(XP_TAG, Math.max(0, charmTag.m_128451_(XP_TAG)));
    }

    /**
     * Non-charm stacks are ignored. The entity's progress is repaired before copying, and the
     * charm's stored entity data is updated too.
     */
    public static void copyEntityProgressToCharm(ItemStack charm, LivingEntity familiar) {
        if (!FamiliarData.isCharm(charm)) {
            return;
        }

        CompoundTag tag = charm.m_41784_();
        copyEntityProgressToTag(tag, familiar);
        copyCharmProgressIntoStoredEntity(tag);
    }

    public static void copyEntityProgressToTag(CompoundTag tag, LivingEntity familiar) {
        ensureEntityProgress(familiar);
        CompoundTag data = familiar.getPersistentData();
        tag.m_128359_(RARITY_TAG, data.m_128461_(RARITY_TAG));
        tag.m_128405_(LEVEL_TAG, clampLevel(data.m_128451_(LEVEL_TAG)));
        tag.m_128405_(XP_TAG, Math.max(0, data.m_128451_(XP_TAG)));
    }

    /**
     * Only the source is repaired; the target receives clamped level and XP and the source's
     * rarity string.
     */
    public static void copyEntityProgress(LivingEntity source, LivingEntity target) {
        ensureEntityProgress(source);
        CompoundTag sourceData = source.getPersistentData();
        CompoundTag targetData = target.getPersistentData();
        targetData.m_128359_(RARITY_TAG, sourceData.m_128461_(RARITY_TAG));
        targetData.m_128405_(LEVEL_TAG, clampLevel(sourceData.m_128451_(LEVEL_TAG)));
        targetData.m_128405_(XP_TAG, Math.max(0, sourceData.m_128451_(XP_TAG)));
    }

    public static void ensureEntityProgress(LivingEntity familiar) {
        ensureProgressTag(familiar.getPersistentData());
    }

    /**
     * Returns true when XP was applied, even without a level-up. It returns false for
     * non-familiars, non-positive amounts and familiars already at MAX_LEVEL.
     */
    public static boolean addXp(LivingEntity familiar, int amount) {
        if (!FamiliarData.isFamiliar(familiar) || amount <= 0) {
            return false;
        }
        ensureEntityProgress(familiar);

        // Scaling happens before the level check, so tadpole familiars can level up several times
        // from one large gain.
        amount = scaledXpAmount(familiar, amount);
        CompoundTag data = familiar.getPersistentData();
        int level = clampLevel(data.m_128451_(LEVEL_TAG));
        if (level >= MAX_LEVEL) {
            data.m_128405_(LEVEL_TAG, MAX_LEVEL);
            data.m_128405_(XP_TAG, 0);
            return false;
        }

        int xp = Math.max(0, data.m_128451_(XP_TAG)) + amount;
        int levelsGained = 0;
        // Example: level 1 with 100 XP gains 200, making 300. Level 1 needs 140, leaving 160 at
        // level 2; level 2 needs 180, so it stops at level 2 with 160 XP.
        while (level < MAX_LEVEL && xp >= xpNeeded(level)) {
            xp -= xpNeeded(level);
            level++;
            levelsGained++;
        }
        // Leftover XP is dropped on reaching the cap, keeping the max-level invariant of 0 XP.
        if (level >= MAX_LEVEL) {
            level = MAX_LEVEL;
            xp = 0;
        }

        data.m_128405_(LEVEL_TAG, level);
        data.m_128405_(XP_TAG, xp);

        // On level-up the attribute modifiers are refreshed and the familiar restores a tenth of
        // its maximum, at least 1 point, before the tadpole reward runs.
        if (levelsGained > 0) {
            applyActiveScaling(familiar);
            familiar.m_5634_(Math.max(1.0F, familiar.m_21233_() * 0.10F));
            rewardTadpoleLevelGain(familiar, levelsGained);
        }
        return true;
    }

    /**
     * Entities that are no longer familiars have all five modifiers stripped instead.
     */
    public static void applyActiveScaling(LivingEntity familiar) {
        if (!FamiliarData.isFamiliar(familiar)) {
            removeScaling(familiar);
            return;
        }

        ensureEntityProgress(familiar);
        int level = level(familiar);
        Rarity rarity = rarity(familiar);
        double power = passivePower(rarity, level);

        // Bonuses use multiply-total modifiers, so 0.875 scales the final value by 1.875. Example:
        // RARE at level 50 has power 1.25 × 1.5 = 1.875. Armor and toughness get half, here
        // 0.4375.
        double statBonus = Math.max(0.0D, power - 1.0D);
        setModifier(familiar, Attributes.f_22276_, HEALTH_UUID, "Familiar rarity and level health", statBonus);
        setModifier(familiar, Attributes.f_22281_, DAMAGE_UUID, "Familiar rarity and level damage", statBonus);
        setModifierIfPresent(familiar, Attributes.f_22284_, ARMOR_UUID, "Familiar rarity and level armor", statBonus * 0.50D);
        setModifierIfPresent(familiar, Attributes.f_22285_, TOUGHNESS_UUID, "Familiar rarity and level toughness", statBonus * 0.50D);

        // Example: MYTHIC at level 50 gives 1.0 × 0.12 + 49 × 0.002 = 0.218. COMMON at level 1
        // gives 0, so no speed modifier is added.
        double speedBonus = Math.min(0.22D, ((rarity.multiplier() - 1.0D) * 0.12D) + (Math.max(0, level - 1) * 0.002D));
        setModifier(familiar, Attributes.f_22279_, SPEED_UUID, "Familiar rarity and level speed", speedBonus);

        // Keeps current health from exceeding a maximum that the new modifiers may have lowered.
        if (familiar.m_21223_() > familiar.m_21233_()) {
            familiar.m_21153_(familiar.m_21233_());
        }
    }

    public static void removeScaling(LivingEntity familiar) {
        removeModifier(familiar, Attributes.f_22276_, HEALTH_UUID);
        removeModifier(familiar, Attributes.f_22281_, DAMAGE_UUID);
        removeModifier(familiar, Attributes.f_22284_, ARMOR_UUID);
        removeModifier(familiar, Attributes.f_22285_, TOUGHNESS_UUID);
        removeModifier(familiar, Attributes.f_22279_, SPEED_UUID);
    }

    /**
     * Sources with the checked damage-type tag, non-positive amounts and non-familiars pass
     * through unchanged. The cap is a share of maximum health, so a large hit after reduction is
     * still clipped.
     */
    public static float reduceIncomingDamage(LivingEntity familiar, DamageSource source, float amount) {
        if (!FamiliarData.isFamiliar(familiar) || amount <= 0.0F || source.m_269533_(DamageTypeTags.f_268738_)) {
            return amount;
        }

        ensureEntityProgress(familiar);
        int level = level(familiar);
        Rarity rarity = rarity(familiar);
        // Example: RARE at level 25 gets 0.2 from levels plus 0.10 from rarity, which is 0.30, so
        // a 10-point hit becomes 7. MYTHIC at level 50 reaches exactly the 0.75 ceiling.
        double reduction = Math.min(0.75D, levelDamageReduction(level) + rarity.damageReduction());
        float reduced = (float) (amount * (1.0D - reduction));
        // At level 25 with 20 maximum health the cap is 8, so the reduced 7 stands.
        float cap = familiar.m_21233_() * perHitCap(level);
        return Math.min(reduced, cap);
    }

    public static Rarity rarity(ItemStack charm) {
        ensureCharmProgress(charm);
        return rarity(charm.m_41784_());
    }

    public static Rarity rarity(LivingEntity familiar) {
        ensureEntityProgress(familiar);
        return rarity(familiar.getPersistentData());
    }

    public static int level(ItemStack charm) {
        ensureCharmProgress(charm);
        return clampLevel(charm.m_41784_().m_128451_(LEVEL_TAG));
    }

    public static int level(LivingEntity familiar) {
        ensureEntityProgress(familiar);
        return clampLevel(familiar.getPersistentData().m_128451_(LEVEL_TAG));
    }

    public static int xp(ItemStack charm) {
        ensureCharmProgress(charm);
        return Math.max(0, charm.m_41784_().m_128451_(XP_TAG));
    }

    public static int xpNeeded(ItemStack charm) {
        return xpNeeded(level(charm));
    }

    /**
     * Levels below 1 are clamped, so level 0 also needs 140. Level 49 needs 2060.
     */
    public static int xpNeeded(int level) {
        if (level >= MAX_LEVEL) {
            return 0;
        }
        return 100 + (clampLevel(level) * 40);
    }

    public static double passivePower(ItemStack charm) {
        ensureCharmProgress(charm);
        return passivePower(rarity(charm), level(charm));
    }

    public static double passivePower(LivingEntity familiar) {
        ensureEntityProgress(familiar);
        return passivePower(rarity(familiar), level(familiar));
    }

    /**
     * Rises linearly from 1.0 at level 1 to 1.5 at level 50; level 25 gives about 1.245.
     */
    public static double levelMultiplier(int level) {
        int clamped = clampLevel(level);
        final double maxLevelBonus = 0.50D;
        return 1.0D + ((clamped - 1) * (maxLevelBonus / 49.0D));
    }

    /**
     * Example: RARE at level 50 yields "1.25x rarity + 1.50x level = 1.88x".
     */
    public static String powerText(ItemStack charm) {
        Rarity rarity = rarity(charm);
        int level = level(charm);
        return String.format(
                Locale.ROOT,
                "%.2fx rarity + %.2fx level = %.2fx",
                rarity.multiplier(),
                levelMultiplier(level),
                passivePower(rarity, level)
        );
    }

    private static double passivePower(Rarity rarity, int level) {
        return rarity.multiplier() * levelMultiplier(level);
    }

    /**
     * Only tadpole familiars get a boost, capped at 2.25 times. Example: power 1.0 gives 1.5, so
     * 10 XP becomes 15. Power 3.0 would give 2.5 and is capped. Rounding never returns less than
     * 1.
     */
    private static int scaledXpAmount(LivingEntity familiar, int amount) {
        boolean tadpole = FamiliarPassiveId.fromEntity(familiar)
                .filter(id -> id == FamiliarPassiveId.TADPOLE)
                .isPresent();
        if (!tadpole) {
            return amount;
        }

        double multiplier = Math.min(2.25D, 1.0D + (0.50D * passivePower(familiar)));
        return Math.max(1, (int) Math.round(amount * multiplier));
    }

    /**
     * Nothing happens unless the familiar is a tadpole with an online owner. The owner gets 5 mana
     * per level gained; particles and sound play only when the owner's level is a ServerLevel.
     */
    private static void rewardTadpoleLevelGain(LivingEntity familiar, int levelsGained) {
        if (levelsGained <= 0 || FamiliarPassiveId.fromEntity(familiar)
                .filter(id -> id == FamiliarPassiveId.TADPOLE)
                .isEmpty()) {
            return;
        }

        ServerPlayer owner = FamiliarData.getOnlineOwner(familiar);
        if (owner == null) {
            return;
        }

        ManaData.add(owner, 5 * levelsGained);
        if (owner.m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_123795_, familiar.m_20185_(), familiar.m_20227_(0.45D), familiar.m_20189_(),
                    12, 0.35D, 0.25D, 0.35D, 0.04D);
            level.m_5594_(null, familiar.m_20183_(), SoundEvents.f_11779_, SoundSource.NEUTRAL, 0.45F, 1.5F);
        }
    }

    /**
     * Repairs in place: an unknown or absent rarity becomes COMMON, a missing level becomes 1,
     * levels are clamped to 1–50, and negative XP becomes 0.
     */
    private static void ensureProgressTag(CompoundTag tag) {
        if (!tag.m_128441_(RARITY_TAG) || !isRarityId(tag.m_128461_(RARITY_TAG))) {
            tag.m_128359_(RARITY_TAG, Rarity.COMMON.id());
        }
        tag.m_128405_(LEVEL_TAG, clampLevel(tag.m_128441_(LEVEL_TAG) ? tag.m_128451_(LEVEL_TAG) : 1));
        tag.m_128405_(XP_TAG, Math.max(0, tag.m_128451_(XP_TAG)));
    }

    /**
     * Matching ignores case, so an uppercase stored id counts as valid and is left as stored.
     */
    private static boolean isRarityId(String id) {
        String normalized = id == null ? "" : id.toLowerCase(Locale.ROOT);
        for (Rarity rarity : Rarity.values()) {
            if (rarity.id().equals(normalized)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks only that the keys exist and the rarity id is known; out-of-range level or XP values
     * still count as valid.
     */
    private static boolean hasValidProgress(CompoundTag tag) {
        return tag.m_128441_(RARITY_TAG)
                && isRarityId(tag.m_128461_(RARITY_TAG))
                && tag.m_128441_(LEVEL_TAG)
                && tag.m_128441_(XP_TAG);
    }

    // Seed derived from the contract id, original familiar UUID and entity type, so the same contract always rolls the same rarity.
    private static long stableSeed(CompoundTag tag) {
        long seed = 297145963403268517L;
        // Each UUID is mixed in only when present. The different rotations place its two halves at
        // different bit positions.
        if (tag.m_128403_("iModeContractId")) {
            seed ^= tag.m_128342_("iModeContractId").getMostSignificantBits();
            seed = Long.rotateLeft(seed, 21) ^ tag.m_128342_("iModeContractId").getLeastSignificantBits();
        }
        if (tag.m_128403_("iModeFamiliarOriginalUUID")) {
            seed ^= Long.rotateLeft(tag.m_128342_("iModeFamiliarOriginalUUID").getMostSignificantBits(), 13);
            seed ^= Long.rotateLeft(tag.m_128342_("iModeFamiliarOriginalUUID").getLeastSignificantBits(), 37);
        }
        seed ^= tag.m_128461_("iModeFamiliarEntityType").hashCode();
        return seed;
    }

    /**
     * Parsing ignores case, and any unrecognized id falls back to COMMON rather than failing.
     */
    private static Rarity rarity(CompoundTag tag) {
        String id = tag.m_128461_(RARITY_TAG).toLowerCase(Locale.ROOT);
        for (Rarity value : Rarity.values()) {
            if (value.id().equals(id)) {
                return value;
            }
        }
        return Rarity.COMMON;
    }

    /**
     * Example: 0 becomes 1, 73 becomes 50, 12 stays 12.
     */
    private static int clampLevel(int level) {
        return Math.max(1, Math.min(MAX_LEVEL, level));
    }

    // 10% per full ten levels, 50% at max level.
    private static double levelDamageReduction(int level) {
        if (level >= MAX_LEVEL) {
            return 0.50D;
        }
        // Integer division drops partial decades: level 19 gives 0.10 and level 9 gives 0.
        return (clampLevel(level) / 10) * 0.10D;
    }

    /**
     * The share of maximum health one hit may deal shrinks in steps as the level rises, from 0.60
     * below level 10 to 0.25 at level 50.
     */
    private static float perHitCap(int level) {
        if (level >= MAX_LEVEL) {
            return 0.25F;
        }
        if (level >= 40) {
            return 0.30F;
        }
        if (level >= 30) {
            return 0.35F;
        }
        if (level >= 20) {
            return 0.40F;
        }
        if (level >= 10) {
            return 0.50F;
        }
        return 0.60F;
    }

    /**
     * Charms without stored entity data are skipped. Otherwise the charm's progress is repaired,
     * then written into the ForgeData compound of the stored entity data, so a familiar recreated
     * from that data carries the same progress.
     */
    private static void copyCharmProgressIntoStoredEntity(CompoundTag charmTag) {
        if (!charmTag.m_128441_("iModeFamiliarEntityData")) {
            return;
        }

        ensureProgressTag(charmTag);
        CompoundTag entityData = charmTag.m_128469_("iModeFamiliarEntityData");
        CompoundTag forgeData = entityData.m_128469_(ENTITY_FORGE_DATA_TAG);
        forgeData.m_128359_(RARITY_TAG, charmTag.m_128461_(RARITY_TAG));
        forgeData.m_128405_(LEVEL_TAG, clampLevel(charmTag.m_128451_(LEVEL_TAG)));
        forgeData.m_128405_(XP_TAG, Math.max(0, charmTag.m_128451_(XP_TAG)));
        // Both compounds are put back, so the writes reach the charm even when a nested compound
        // had to be created fresh.
        entityData.m_128365_(ENTITY_FORGE_DATA_TAG, forgeData);
        charmTag.m_128365_("iModeFamiliarEntityData", entityData);
    }

    /**
     * Attributes the entity lacks are skipped silently.
     */
    private static void setModifier(LivingEntity entity, Attribute attribute, UUID uuid, String name, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }

        // The old modifier is removed first so reapplying replaces its amount rather than adding a
        // second one. Amounts at or below 0.001 leave the attribute without a modifier.
        instance.m_22120_(uuid);
        if (amount > 0.001D) {
            instance.m_22118_(new AttributeModifier(uuid, name, amount, AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * When the instance is missing or its checked value is zero or below, any earlier modifier is
     * removed and no new one is added.
     */
    private static void setModifierIfPresent(LivingEntity entity, Attribute attribute, UUID uuid, String name, double amount) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null || instance.m_22115_() <= 0.0D) {
            removeModifier(entity, attribute, uuid);
            return;
        }
        setModifier(entity, attribute, uuid, name, amount);
    }

    private static void removeModifier(LivingEntity entity, Attribute attribute, UUID uuid) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(uuid);
        }
    }
}
