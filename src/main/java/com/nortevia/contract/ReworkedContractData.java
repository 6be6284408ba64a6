/*
 * Builds, signs, breaks and describes the NBT of contract items for several ritual kinds. Revival
 * contracts come from a killed entity or a merchant roll and get a random clause, buffs, at most
 * one debuff, a duration and a glyph complexity. Set Terms and coward's gambit contracts are
 * prepared unsigned by their own methods. Signing goes through signSetTerms, signRevivalContract
 * or makeSignedSimpleSpecial, each of which passes start and end times to ContractData.activate
 * and then writes the signer, the signed flag and the timestamps. breakContract overrides the
 * signed state, and the readers and appendTooltip turn the stored keys back into values and
 * tooltip lines.
 */
package com.nortevia.contract;

import com.nortevia.event.ContractCollectorEvents;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.familiar.FamiliarPassiveId;
import com.nortevia.familiar.FamiliarProgress;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Static helpers only, with a private constructor. The key strings below name data stored on items
 * and entities, so changing one leaves values already saved under the old key unread.
 */
public final class ReworkedContractData {
    /**
     * Marks a contract item as following these rules; isReworked, and through it isSigned and both
     * unsigned checks, require it.
     */
    public static final String REWORKED_TAG = "iModeReworkedContract";
    /**
     * Set by breakContract; isSigned reports false whenever this flag is true, even if SIGNED_TAG
     * is also true.
     */
    public static final String BROKEN_TAG = "iModeBrokenContract";
    public static final String BROKEN_REASON_TAG = "iModeBrokenReason";
    public static final String ENTITY_TYPE_TAG = "iModeDeadEntityType";
    public static final String ENTITY_NAME_TAG = "iModeDeadEntityName";
    public static final String ENTITY_UUID_TAG = "iModeOriginalEntityUUID";
    public static final String CLAUSE_TAG = "iModeRandomClause";
    public static final String BUFFS_TAG = "iModeContractBuffs";
    public static final String DEBUFFS_TAG = "iModeContractDebuffs";
    /**
     * Duration in milliseconds that only starts counting at signing, when it becomes
     * EXPIRES_AT_TAG = signing time + duration.
     */
    public static final String DURATION_MILLIS_TAG = "iModeContractDurationMillis";
    /**
     * Required red glyph count; getComplexity never reports less than 4.
     */
    public static final String COMPLEXITY_TAG = "iModeSigningComplexity";
    public static final String SIGNED_TAG = "iModeReworkedSigned";
    /**
     * Written on the item at revival signing, unlike the four ALLY_ keys further down.
     */
    public static final String ALLY_UUID_TAG = "iModeContractAllyUUID";
    public static final String OWNER_UUID_TAG = "iModeContractOwnerUUID";
    public static final String OWNER_NAME_TAG = "iModeContractOwnerName";
    /**
     * Wall-clock milliseconds taken at signing, like EXPIRES_AT_TAG.
     */
    public static final String SIGNED_AT_TAG = "iModeReworkedSignedAt";
    public static final String EXPIRES_AT_TAG = "iModeReworkedExpiresAt";
    /**
     * Whole-number mana bonus percent, kept in 10..50 when read by getManaPercent.
     */
    public static final String MANA_PERCENT_TAG = "iModeContractManaPercent";
    public static final String KIND_TAG = "iModeContractKind";
    public static final String SET_TERMS_SELECTED_BUFF_TAG = "iModeSetTermsSelectedBuff";
    public static final String SET_TERMS_STRENGTH_TAG = "iModeSetTermsStrength";
    public static final String SET_TERMS_DEBUFF_TAG = "iModeSetTermsDebuff";
    /**
     * Coward's gambit stage counter; makeUnsignedCowardsGambit sets it to 2.
     */
    public static final String COWARD_STAGE_TAG = "iModeCowardStage";
    public static final String COWARD_STAGE_EXPIRES_TAG = "iModeCowardStageExpiresAt";
    public static final String COWARD_DEMAND_ACTIVE_TAG = "iModeCowardDemandActive";
    public static final String COWARD_DEMAND_HP_TAG = "iModeCowardDemandHp";
    public static final String COWARD_DEMAND_EXPIRES_TAG = "iModeCowardDemandExpiresAt";
    public static final String COWARD_TRIGGERED_TAG = "iModeCowardTriggered";
    /**
     * This key and the next three are written to the ally entity's persistent data by
     * signRevivalContract, not to the item tag.
     */
    public static final String ALLY_TAG = "iModeContractAlly";
    public static final String ALLY_OWNER_TAG = "iModeContractAllyOwner";
    public static final String ALLY_CONTRACT_ID_TAG = "iModeContractAllyContractId";
    public static final String ALLY_CONTRACT_ANCHOR_TAG = "iModeContractAllyAnchorPos";
    public static final String OWNER_RISK_TAG = "iModeCollectorRisk";
    /**
     * Read from the player's persistent data by getBrokenContractCount; a missing key reads as 0.
     */
    public static final String BROKEN_CONTRACT_COUNT_TAG = "iModeBrokenContractCount";

    /**
     * Clause ids stored under CLAUSE_TAG; getClauseDisplay gives each of these six a title and
     * anything else the default label.
     */
    public static final String CLAUSE_HUNGER = "clause_of_hunger";
    public static final String CLAUSE_SILENCE = "clause_of_silence";
    public static final String CLAUSE_BLOOD = "clause_of_blood";
    public static final String CLAUSE_WITNESS = "clause_of_witness";
    public static final String CLAUSE_DEBT = "clause_of_debt";
    public static final String CLAUSE_MERCY = "clause_of_mercy";

    /**
     * Kind ids stored under KIND_TAG; a missing or blank kind reads back as KIND_REVIVAL.
     */
    public static final String KIND_REVIVAL = "revival";
    public static final String KIND_SET_TERMS = "set_terms";
    public static final String KIND_COWARDS_GAMBIT = "cowards_gambit";
    public static final String KIND_FACTION_SWAP = "faction_swap";
    public static final String KIND_BAD_GEOMETRY = "bad_geometry";
    public static final String KIND_FAMILIAR_BINDING = "familiar_binding";

    /**
     * Uniform pool for non-spider revival clauses; spider contracts always take CLAUSE_HUNGER
     * instead.
     */
    private static final String[] RANDOM_CLAUSES = new String[]{
            CLAUSE_HUNGER, CLAUSE_SILENCE, CLAUSE_BLOOD, CLAUSE_WITNESS, CLAUSE_DEBT, CLAUSE_MERCY
    };

    /**
     * Pool for random revival buffs; night_vision and web_immunity are also in the spider package,
     * so drawing them for a spider adds nothing.
     */
    private static final String[] RANDOM_BUFFS = new String[]{
            "max_health", "strength", "move_speed", "defense", "mana", "ritual_range", "altar_range", "ritual_power",
            "water_breathing", "fire_resistance", "night_vision", "slowness_immunity", "web_immunity"
    };

    /**
     * Shared by the revival debuff roll and the Set Terms signing roll.
     */
    private static final String[] RANDOM_DEBUFFS = new String[]{
            "weaker_mob", "slower_mob", "fragile_mob", "hungry_owner", "blood_price"
    };

    // Buffs a Set Terms contract can be prepared with. The selected buff is fixed before signing so the
    // tooltip and the bound contract agree.
    public static final String[] SET_TERMS_BUFFS = new String[]{
            "max_health", "strength", "move_speed", "defense", "mana", "ritual_range", "altar_range", "ritual_power",
            "water_breathing", "fire_resistance", "night_vision", "slowness_immunity", "web_immunity"
    };

    private ReworkedContractData() {
    }

    /**
     * True only for the contract item with a tag whose reworked flag is true; other items and
     * tagless stacks give false.
     */
    public static boolean isReworked(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return stack.m_150930_(ModItems.CONTRACT.get()) && tag != null && tag.m_128471_(REWORKED_TAG);
    }

    /**
     * Same item and tag checks as isReworked but on the broken flag, so a broken stack does not
     * need the reworked flag to count.
     */
    public static boolean isBroken(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return stack.m_150930_(ModItems.CONTRACT.get()) && tag != null && tag.m_128471_(BROKEN_TAG);
    }

    /**
     * Signed means reworked, flagged signed and not flagged broken, all three at once.
     */
    public static boolean isSigned(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return isReworked(stack) && tag != null && tag.m_128471_(SIGNED_TAG) && !tag.m_128471_(BROKEN_TAG);
    }

    /**
     * A reworked stack with no kind key qualifies, because getKind reports revival for it.
     */
    public static boolean isUnsignedRevival(ItemStack stack) {
        return isReworked(stack)
                && KIND_REVIVAL.equals(getKind(stack))
                && !isSigned(stack)
                && !isBroken(stack);
    }

    public static boolean isUnsignedFamiliarBinding(ItemStack stack) {
        return isReworked(stack)
                && KIND_FAMILIAR_BINDING.equals(getKind(stack))
                && !isSigned(stack)
                && !isBroken(stack);
    }

    /**
     * Keeps the dead entity's own UUID as the original UUID. An unregistered type falls back to a
     * pig id, and a custom name takes precedence over the type's display name.
     */
    public static ItemStack makeDroppedRevivalContract(LivingEntity dead, RandomSource random, boolean spiderPerk) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(dead.m_6095_());
        String typeId = key == null ? "minecraft:pig" : key.toString();
        String name = dead.m_8077_() ? dead.m_7770_().getString() : dead.m_6095_().m_20676_().getString();
        // The spider package applies if the caller grants the perk, the entity is a Spider, or its
        // type equals one specific entity type.
        boolean spider = spiderPerk || dead instanceof Spider || dead.m_6095_() == EntityType.f_20479_;
        return makeRevivalContract(typeId, name, dead.m_20148_(), random, spider);
    }

    /**
     * Picks one of five types uniformly, gives the contract a new random original UUID, sets the
     * merchant flag and raises complexity by zone.
     */
    public static ItemStack makeMerchantRandomContract(RandomSource random, int zone) {
        // Random mob pool for merchant contracts. Name is always the entity display name.
        EntityType<?>[] bank = new EntityType<?>[]{
                EntityType.f_20501_,
                EntityType.f_20524_,
                EntityType.f_20479_,
                EntityType.f_20558_,
                EntityType.f_20566_
        };
        EntityType<?> type = bank[random.m_188503_(bank.length)];
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        String typeId = key == null ? "minecraft:zombie" : key.toString();
        // Only one type in the bank earns the spider package.
        boolean spider = type == EntityType.f_20479_;
        ItemStack stack = makeRevivalContract(typeId, type.m_20676_().getString(), UUID.randomUUID(), random, spider);
        stack.m_41784_().m_128379_("iModeMerchantContract", true);
        // Adds half the zone (integer division, negative zones add 0) to the rolled complexity,
        // with a floor of 4: rolled 10 at zone 5 gives 10 + 2 = 12, and zone -3 leaves 10.
        stack.m_41784_().m_128405_(COMPLEXITY_TAG, Math.max(4, stack.m_41784_().m_128451_(COMPLEXITY_TAG) + Math.max(0, zone / 2)));
        return stack;
    }

    /**
     * Writes a complete unsigned revival tag; every random value comes from the supplied
     * RandomSource.
     */
    private static ItemStack makeRevivalContract(String typeId, String name, UUID originalUuid, RandomSource random, boolean spiderPerk) {
        ItemStack stack = new ItemStack(ModItems.CONTRACT.get());
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(REWORKED_TAG, true);
        tag.m_128359_(KIND_TAG, KIND_REVIVAL);
        tag.m_128379_(SIGNED_TAG, false);
        tag.m_128379_(BROKEN_TAG, false);
        // Each stack gets a fresh contract id, even when two contracts describe the same entity.
        tag.m_128362_("iModeContractId", UUID.randomUUID());
        // Null or blank inputs fall back to a pig id, "Unknown Entity" and a random UUID, so these
        // keys are never empty.
        tag.m_128359_(ENTITY_TYPE_TAG, typeId == null || typeId.isBlank() ? "minecraft:pig" : typeId);
        tag.m_128359_(ENTITY_NAME_TAG, name == null || name.isBlank() ? "Unknown Entity" : name);
        tag.m_128362_(ENTITY_UUID_TAG, originalUuid == null ? UUID.randomUUID() : originalUuid);
        String clause = spiderPerk ? CLAUSE_HUNGER : RANDOM_CLAUSES[random.m_188503_(RANDOM_CLAUSES.length)];
        tag.m_128359_(CLAUSE_TAG, clause);

        ListTag buffs = new ListTag();
        // buffList mirrors the ListTag so duplicates can be checked. A repeated draw is dropped,
        // not redrawn, so a contract can end with fewer buffs than draws.
        List<String> buffList = new ArrayList<>();
        if (spiderPerk) {
            buffList.add("night_vision");
            buffList.add("wall_climb");
            buffList.add("web_immunity");
            buffs.add(StringTag.m_129297_("night_vision"));
            buffs.add(StringTag.m_129297_("wall_climb"));
            buffs.add(StringTag.m_129297_("web_immunity"));
            tag.m_128379_("iModeSpiderContract", true);

            // Spider keeps its guaranteed buff package and rolls one or two extra random buffs.
            int extra = 1 + random.m_188503_(2);
            // With extra = 2, drawing night_vision and then mana adds only mana, leaving four
            // buffs in total.
            for (int i = 0; i < extra; i++) {
                String buff = RANDOM_BUFFS[random.m_188503_(RANDOM_BUFFS.length)];
                if (!buffList.contains(buff)) {
                    buffList.add(buff);
                    buffs.add(StringTag.m_129297_(buff));
                }
            }
        } else {
            // One to three draws; drawing strength, strength, mana leaves two buffs.
            int count = 1 + random.m_188503_(3);
            for (int i = 0; i < count; i++) {
                String buff = RANDOM_BUFFS[random.m_188503_(RANDOM_BUFFS.length)];
                if (!buffList.contains(buff)) {
                    buffList.add(buff);
                    buffs.add(StringTag.m_129297_(buff));
                }
            }
        }
        tag.m_128365_(BUFFS_TAG, buffs);

        // The mana percent is written only when mana was drawn: 10 plus a value below 41, so
        // 10..50.
        if (buffList.contains("mana")) {
            tag.m_128405_(MANA_PERCENT_TAG, 10 + random.m_188503_(41));
        }

        ListTag debuffs = new ListTag();
        // Spider contracts always carry exactly this one fixed debuff.
        if (spiderPerk) {
            debuffs.add(StringTag.m_129297_("fall_vulnerability"));
        } else {
            // At most one debuff, rolled with a 35% chance.
            if (random.m_188501_() < 0.35F) {
                debuffs.add(StringTag.m_129297_(RANDOM_DEBUFFS[random.m_188503_(RANDOM_DEBUFFS.length)]));
            }
        }
        tag.m_128365_(DEBUFFS_TAG, debuffs);

        // Normal revival contracts only: active bind time after signing is between 10 and 480 minutes.
        // Spider is the exception: one full hour.
        long minMillis = 10L * 60L * 1000L;
        // Non-spider duration is 600,000 ms plus the absolute random long modulo 28,200,001,
        // landing in 600,000..28,800,000 ms (10 to 480 minutes); spiders get 3,600,000 ms.
        long maxMillis = 480L * 60L * 1000L;
        long duration = spiderPerk ? 3600L * 1000L : minMillis + (Math.abs(random.m_188505_()) % (maxMillis - minMillis + 1L));
        tag.m_128356_(DURATION_MILLIS_TAG, duration);
        // Spider complexity is fixed at 8; others take 4 plus a value below 13, so 4..16.
        tag.m_128405_(COMPLEXITY_TAG, spiderPerk ? 8 : 4 + random.m_188503_(13));
        tag.m_128359_("iModeContractState", ContractState.UNSIGNED.name());
        tag.m_128359_("iModeContractType", "revival_contract");
        // Stored last, so every key written above is present in the tag put under the payload key.
        tag.m_128365_("iModeContractPayload", tag.m_6426_());
        return stack;
    }

    /**
     * Clamps a stored percent into 10..50, so 70 reads as 50 and 5 as 10. With no key, a mana buff
     * reads as 10 and no mana buff as 0.
     */
    public static int getManaPercent(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(MANA_PERCENT_TAG)) {
            return Math.max(10, Math.min(50, tag.m_128451_(MANA_PERCENT_TAG)));
        }
        return getBuffs(stack).contains("mana") ? 10 : 0;
    }


    /**
     * Any stack without a usable kind is treated as a revival contract by every caller.
     */
    public static String getKind(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(KIND_TAG)) {
            String raw = tag.m_128461_(KIND_TAG);
            return raw == null || raw.isBlank() ? KIND_REVIVAL : raw;
        }
        return KIND_REVIVAL;
    }

    /**
     * kind must not be null, since equals is called on it.
     */
    public static boolean isSpecialSigned(ItemStack stack, String kind) {
        return isSigned(stack) && kind.equals(getKind(stack));
    }

    /**
     * Resets the stack to an unsigned Set Terms contract and keeps any existing contract id.
     * Strength is clamped to 1..4 (7 becomes 4, 0 becomes 1), a null or blank buff becomes
     * SET_TERMS_BUFFS[0], and duration is set to 8 hours (28,800,000 ms).
     */
    public static void prepareSetTerms(ItemStack stack, int strength, String selectedBuff) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(REWORKED_TAG, true);
        tag.m_128359_(KIND_TAG, KIND_SET_TERMS);
        tag.m_128379_(SIGNED_TAG, false);
        tag.m_128379_(BROKEN_TAG, false);
        tag.m_128359_("iModeContractState", ContractState.UNSIGNED.name());
        tag.m_128359_("iModeContractType", "set_terms");
        if (!tag.m_128403_("iModeContractId")) tag.m_128362_("iModeContractId", UUID.randomUUID());
        tag.m_128405_(SET_TERMS_STRENGTH_TAG, Math.max(1, Math.min(4, strength)));
        tag.m_128359_(SET_TERMS_SELECTED_BUFF_TAG, selectedBuff == null || selectedBuff.isBlank() ? SET_TERMS_BUFFS[0] : selectedBuff);
        tag.m_128356_(DURATION_MILLIS_TAG, 8L * 60L * 60L * 1000L);
    }

    public static void signSetTerms(ItemStack stack, ServerPlayer player, ServerLevel level, BlockPos anchor) {
        CompoundTag tag = stack.m_41784_();
        // Running preparation again first re-clamps strength, fills a blank buff and resets the
        // flags, so signing always works from valid terms whatever values were stored.
        prepareSetTerms(stack, Math.max(1, tag.m_128451_(SET_TERMS_STRENGTH_TAG)), tag.m_128461_(SET_TERMS_SELECTED_BUFF_TAG));

        // The player already chose the buff during preparation; signing just seals it.
        String selectedBuff = tag.m_128461_(SET_TERMS_SELECTED_BUFF_TAG);
        // Any earlier buff list is replaced by exactly one entry.
        ListTag benefits = new ListTag();
        benefits.add(StringTag.m_129297_(selectedBuff == null || selectedBuff.isBlank() ? SET_TERMS_BUFFS[0] : selectedBuff));
        tag.m_128365_(BUFFS_TAG, benefits);

        int strength = Math.max(1, Math.min(4, tag.m_128451_(SET_TERMS_STRENGTH_TAG)));
        // Mana grows with strength as 10 + strength × 10, capped at 50: strength 1 gives 20 and
        // strength 4 gives 50.
        if ("mana".equals(selectedBuff)) {
            tag.m_128405_(MANA_PERCENT_TAG, Math.min(50, 10 + strength * 10));
        }

        // Added debuffs are rolled at signing time, but never more than one.
        ListTag debuffs = new ListTag();
        // Uses the level's random source with a 55% chance of one debuff. The debuff list is
        // replaced either way, so a signing without a roll leaves it empty.
        if (level.f_46441_.m_188501_() < 0.55F) {
            String debuff = RANDOM_DEBUFFS[level.f_46441_.m_188503_(RANDOM_DEBUFFS.length)];
            tag.m_128359_(SET_TERMS_DEBUFF_TAG, debuff);
            debuffs.add(StringTag.m_129297_(debuff));
        }
        tag.m_128365_(DEBUFFS_TAG, debuffs);

        // Wall-clock milliseconds, so the contract's time keeps running while the server is not.
        long now = System.currentTimeMillis();
        long duration = tag.m_128454_(DURATION_MILLIS_TAG);
        ContractData.activate(stack, player.m_20148_(), player.m_36316_().getName(), now, now + duration, level, anchor);
        // Written after activate, so these values stay on the tag whatever the helper wrote.
        tag.m_128379_(SIGNED_TAG, true);
        tag.m_128379_(BROKEN_TAG, false);
        tag.m_128362_(OWNER_UUID_TAG, player.m_20148_());
        tag.m_128359_(OWNER_NAME_TAG, player.m_36316_().getName());
        tag.m_128356_(SIGNED_AT_TAG, now);
        // Mirrors the end time given to activate; getExpiresAt prefers this value when it is
        // positive.
        tag.m_128356_(EXPIRES_AT_TAG, now + duration);
    }

    /**
     * Signs a stack of any kind in one step, with no unsigned stage. Durations under 10 minutes
     * are raised, so 300,000 ms becomes 600,000 ms.
     */
    public static void makeSignedSimpleSpecial(ItemStack stack, String kind, ServerPlayer player, ServerLevel level, BlockPos anchor, long durationMillis) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(REWORKED_TAG, true);
        tag.m_128359_(KIND_TAG, kind);
        tag.m_128379_(BROKEN_TAG, false);
        tag.m_128356_(DURATION_MILLIS_TAG, Math.max(10L * 60L * 1000L, durationMillis));
        long now = System.currentTimeMillis();
        long duration = tag.m_128454_(DURATION_MILLIS_TAG);
        ContractData.activate(stack, player.m_20148_(), player.m_36316_().getName(), now, now + duration, level, anchor);
        tag.m_128379_(SIGNED_TAG, true);
        tag.m_128362_(OWNER_UUID_TAG, player.m_20148_());
        tag.m_128359_(OWNER_NAME_TAG, player.m_36316_().getName());
        tag.m_128356_(SIGNED_AT_TAG, now);
        tag.m_128356_(EXPIRES_AT_TAG, now + tag.m_128454_(DURATION_MILLIS_TAG));
    }

    /**
     * Makes the stack an unsigned coward's gambit with an 8-hour duration and keeps any existing
     * contract id.
     */
    public static void makeUnsignedCowardsGambit(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(REWORKED_TAG, true);
        tag.m_128359_(KIND_TAG, KIND_COWARDS_GAMBIT);
        // The coin paid in time ends the first stage, so the wall no longer burns it as unpaid.
        tag.m_128405_(COWARD_STAGE_TAG, 2);
        tag.m_128379_(SIGNED_TAG, false);
        tag.m_128379_(BROKEN_TAG, false);
        tag.m_128359_("iModeContractState", ContractState.UNSIGNED.name());
        tag.m_128359_("iModeContractType", "cowards_gambit");
        if (!tag.m_128403_("iModeContractId")) tag.m_128362_("iModeContractId", UUID.randomUUID());
        tag.m_128356_(DURATION_MILLIS_TAG, 8L * 60L * 60L * 1000L);
    }

    /**
     * Signs a revival contract and ties the ally entity to it. A stored duration under 10 minutes,
     * or a missing one read as 0, is raised to 600,000 ms.
     */
    public static void signRevivalContract(ItemStack stack, ServerPlayer player, LivingEntity ally, ServerLevel level, BlockPos anchor) {
        long now = System.currentTimeMillis();
        long minDuration = 10L * 60L * 1000L;
        long duration = Math.max(minDuration, stack.m_41784_().m_128454_(DURATION_MILLIS_TAG));
        ContractData.activate(stack, player.m_20148_(), player.m_36316_().getName(), now, now + duration, level, anchor);
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(REWORKED_TAG, true);
        tag.m_128379_(SIGNED_TAG, true);
        tag.m_128379_(BROKEN_TAG, false);
        tag.m_128362_(OWNER_UUID_TAG, player.m_20148_());
        tag.m_128359_(OWNER_NAME_TAG, player.m_36316_().getName());
        tag.m_128362_(ALLY_UUID_TAG, ally.m_20148_());
        tag.m_128356_(SIGNED_AT_TAG, now);
        tag.m_128356_(EXPIRES_AT_TAG, now + duration);
        Optional<UUID> contractId = ContractData.getContractId(stack);
        // The ally gets the contract id only when ContractData returns one; the other ally keys
        // are written regardless.
        contractId.ifPresent(id -> ally.getPersistentData().m_128362_(ALLY_CONTRACT_ID_TAG, id));
        ally.getPersistentData().m_128379_(ALLY_TAG, true);
        ally.getPersistentData().m_128362_(ALLY_OWNER_TAG, player.m_20148_());
        // Stores the anchor block position packed into one long.
        ally.getPersistentData().m_128356_(ALLY_CONTRACT_ANCHOR_TAG, anchor.m_121878_());
        if (ally instanceof Mob mob) {
            mob.m_21530_();
        }
    }

    /**
     * Ignores non-contract items. A contract becomes broken and unsigned, and a null or blank
     * reason is stored as "Terms broken".
     */
    public static void breakContract(ItemStack stack, String reason) {
        if (!stack.m_150930_(ModItems.CONTRACT.get())) return;
        CompoundTag tag = stack.m_41784_();
        tag.m_128379_(BROKEN_TAG, true);
        tag.m_128379_(SIGNED_TAG, false);
        tag.m_128359_(BROKEN_REASON_TAG, reason == null || reason.isBlank() ? "Terms broken" : reason);
        tag.m_128359_("iModeContractState", "BROKEN");
    }

    /**
     * Delegates to ContractCollectorEvents with the player's block position, or with a null
     * position when the player is null.
     */
    public static void recordBrokenContract(ServerPlayer player, int antagonism) {
        ContractCollectorEvents.recordBrokenContract(player, antagonism, player == null ? null : player.m_20183_());
    }

    /**
     * A null player counts as 0 broken contracts.
     */
    public static int getBrokenContractCount(ServerPlayer player) {
        return player == null ? 0 : player.getPersistentData().m_128451_(BROKEN_CONTRACT_COUNT_TAG);
    }

    /**
     * A missing tag and a blank name both read as "Unknown Entity".
     */
    public static String getEntityName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return "Unknown Entity";
        String name = tag.m_128461_(ENTITY_NAME_TAG);
        return name == null || name.isBlank() ? "Unknown Entity" : name;
    }

    /**
     * Returns an empty string when the stack has no tag.
     */
    public static String getEntityTypeId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(ENTITY_TYPE_TAG);
    }

    public static String getClause(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(CLAUSE_TAG);
    }

    /**
     * Unknown, empty or missing clauses all fall to the default label.
     */
    public static String getClauseDisplay(ItemStack stack) {
        return switch (getClause(stack)) {
            case CLAUSE_HUNGER -> "Clause of Hunger";
            case CLAUSE_SILENCE -> "Clause of Silence";
            case CLAUSE_BLOOD -> "Clause of Blood";
            case CLAUSE_WITNESS -> "Clause of Witness";
            case CLAUSE_DEBT -> "Clause of Debt";
            case CLAUSE_MERCY -> "Clause of Mercy";
            default -> "No special clause";
        };
    }

    public static List<String> getBuffs(ItemStack stack) {
        return readStringList(stack, BUFFS_TAG);
    }

    public static List<String> getDebuffs(ItemStack stack) {
        return readStringList(stack, DEBUFFS_TAG);
    }

    /**
     * Builds a new list on each call. No tag or no key gives an empty list, and blank entries are
     * skipped.
     */
    private static List<String> readStringList(ItemStack stack, String key) {
        List<String> out = new ArrayList<>();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(key)) return out;
        // 8 is the NBT string tag type
        ListTag list = tag.m_128437_(key, 8);
        for (int i = 0; i < list.size(); i++) {
            String value = list.m_128778_(i);
            if (!value.isBlank()) out.add(value);
        }
        return out;
    }

    /**
     * Applies a floor of 4: a stored 2, a missing key and a missing tag all read as 4.
     */
    public static int getComplexity(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 4 : Math.max(4, tag.m_128451_(COMPLEXITY_TAG));
    }

    /**
     * Prefers the expiry written at signing; zero or missing falls back to ContractData's value,
     * and no tag gives 0.
     */
    public static long getExpiresAt(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) return 0L;
        long fromRework = tag.m_128454_(EXPIRES_AT_TAG);
        return fromRework > 0L ? fromRework : ContractData.getExpiresAtMillis(stack);
    }

    public static Optional<UUID> getOwnerId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(OWNER_UUID_TAG)) return Optional.of(tag.m_128342_(OWNER_UUID_TAG));
        return Optional.empty();
    }

    public static Optional<UUID> getAllyId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(ALLY_UUID_TAG)) return Optional.of(tag.m_128342_(ALLY_UUID_TAG));
        return Optional.empty();
    }

    /**
     * Turns underscores into spaces and lower-cases the id in the root locale, so output does not
     * depend on the default locale: "ritual_power" becomes "ritual power".
     */
    public static String compactBuffName(String id) {
        return id.replace('_', ' ').toLowerCase(Locale.ROOT);
    }

    /**
     * Adds a header and kind-specific lines, then buffs, price, duration or remaining time, and
     * finally signing instructions for unsigned contracts.
     */
    public static void appendTooltip(ItemStack stack, List<Component> lines) {
        // A broken contract shows only its header, its reason if stored and a closing line, then
        // returns.
        if (isBroken(stack)) {
            lines.add(Component.m_237113_("Broken Contract").m_130940_(ChatFormatting.DARK_RED));
            CompoundTag tag = stack.m_41783_();
            if (tag != null && tag.m_128441_(BROKEN_REASON_TAG)) {
                lines.add(Component.m_237113_("Reason: " + tag.m_128461_(BROKEN_REASON_TAG)).m_130940_(ChatFormatting.RED));
            }
            lines.add(Component.m_237113_("The binding is dead parchment.").m_130940_(ChatFormatting.DARK_GRAY));
            return;
        }

        String kind = getKind(stack);
        if (KIND_REVIVAL.equals(kind)) {
            lines.add(Component.m_237113_(isSigned(stack) ? "Signed Revival Contract" : "Unsigned Revival Contract")
                    .m_130940_(isSigned(stack) ? ChatFormatting.RED : ChatFormatting.GOLD));
            lines.add(Component.m_237113_("Dead entity: " + getEntityName(stack)).m_130940_(ChatFormatting.GRAY));
            lines.add(Component.m_237113_("Clause: " + getClauseDisplay(stack)).m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else if (KIND_FAMILIAR_BINDING.equals(kind)) {
            // Runs before rarity and level are read from the stack.
            FamiliarProgress.ensurePendingContractProgress(stack);
            lines.add(Component.m_237113_("Unsigned Familiar Binding Contract").m_130940_(ChatFormatting.GOLD));
            lines.add(Component.m_237113_("Familiar: " + FamiliarData.displayNameFromTags(stack)).m_130940_(ChatFormatting.AQUA));
            FamiliarProgress.Rarity rarity = FamiliarProgress.rarity(stack);
            lines.add(Component.m_237113_("Rarity: " + rarity.displayName()).m_130940_(rarity.color()));
            lines.add(Component.m_237113_("Level: " + FamiliarProgress.level(stack)).m_130940_(ChatFormatting.GREEN));
            Optional<FamiliarPassiveId> passive = FamiliarPassiveId.fromStoredTypeId(
                    stack.m_41784_().m_128461_("iModeFamiliarEntityType"),
                    stack.m_41784_().m_128469_("iModeFamiliarEntityData"));
            if (passive.isPresent()) {
                lines.add(Component.m_237113_("Passive: " + passive.get().displayName()).m_130940_(ChatFormatting.DARK_AQUA));
                lines.add(Component.m_237113_("Effect: " + passive.get().effectDescription()).m_130940_(ChatFormatting.GRAY));
            } else {
                lines.add(Component.m_237113_("Passive: Unknown").m_130940_(ChatFormatting.DARK_AQUA));
                lines.add(Component.m_237113_("Effect: No passive description registered.").m_130940_(ChatFormatting.GRAY));
            }
            lines.add(Component.m_237113_("Sign on two red wall circles with your blood.").m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237113_("The signer becomes the familiar owner.").m_130940_(ChatFormatting.DARK_GRAY));
            // Familiar binding contracts stop here, so they never get the buff, price, duration or
            // signing sections.
            return;
        } else {
            // Other kinds use the formatted kind id as their title, e.g. "Unsigned cowards gambit
            // Contract".
            lines.add(Component.m_237113_((isSigned(stack) ? "Signed " : "Unsigned ") + compactBuffName(kind) + " Contract")
                    .m_130940_(isSigned(stack) ? ChatFormatting.RED : ChatFormatting.GOLD));
            if (KIND_SET_TERMS.equals(kind)) {
                lines.add(Component.m_237113_("Chosen buff: " + compactBuffName(stack.m_41784_().m_128461_(SET_TERMS_SELECTED_BUFF_TAG))).m_130940_(ChatFormatting.GREEN));
                // Shows at least 1, even when no strength is stored.
                lines.add(Component.m_237113_("Circle strength: " + Math.max(1, stack.m_41784_().m_128451_(SET_TERMS_STRENGTH_TAG))).m_130940_(ChatFormatting.YELLOW));
            }
        }

        List<String> buffs = getBuffs(stack);
        if (!buffs.isEmpty()) {
            lines.add(Component.m_237113_("Player gains:").m_130940_(ChatFormatting.GREEN));
            for (String buff : buffs) {
                // Mana lines show the percent, e.g. " - mana +30%".
                if ("mana".equals(buff)) {
                    lines.add(Component.m_237113_(" - mana +" + getManaPercent(stack) + "%").m_130940_(ChatFormatting.DARK_GREEN));
                } else {
                    lines.add(Component.m_237113_(" - " + compactBuffName(buff)).m_130940_(ChatFormatting.DARK_GREEN));
                }
            }
        }
        List<String> debuffs = getDebuffs(stack);
        if (!debuffs.isEmpty()) {
            lines.add(Component.m_237113_("Price:").m_130940_(ChatFormatting.RED));
            for (String debuff : debuffs) lines.add(Component.m_237113_(" - " + compactBuffName(debuff)).m_130940_(ChatFormatting.DARK_RED));
        }
        long durationMillis = stack.m_41784_().m_128454_(DURATION_MILLIS_TAG);
        // Shown only before signing. Minutes are floored with a minimum of 1, so 90,000 ms shows 1
        // and 28,800,000 ms shows 480.
        if (durationMillis > 0L && !isSigned(stack)) {
            lines.add(Component.m_237113_("Duration after signing: " + Math.max(1L, durationMillis / 60_000L) + " minutes").m_130940_(ChatFormatting.AQUA));
        }
        if (!isSigned(stack)) {
            lines.add(Component.m_237113_("Contract rituals are performed on walls.").m_130940_(ChatFormatting.DARK_RED));
            lines.add(Component.m_237113_("Place the contract on the wall-shape center, then sign with Mundane Blood.").m_130940_(ChatFormatting.RED));
            lines.add(Component.m_237113_("Ground or ceiling signing burns it into a Broken Contract.").m_130940_(ChatFormatting.DARK_GRAY));
            // The complexity line appears only for revival contracts.
            if (KIND_REVIVAL.equals(kind)) {
                lines.add(Component.m_237113_("Required red glyph complexity: " + getComplexity(stack)).m_130940_(ChatFormatting.YELLOW));
            }
        } else {
            // Time left stays at 0 after expiry, and minutes are floored: 150,000 ms left shows 2
            // minutes.
            long left = Math.max(0L, getExpiresAt(stack) - System.currentTimeMillis());
            lines.add(Component.m_237113_("Remaining: " + Math.max(0L, left / 60_000L) + " minutes").m_130940_(ChatFormatting.AQUA));
        }
    }
}
