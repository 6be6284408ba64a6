/*
 * Reads and writes contract state kept in an item stack's compound tag under fixed string keys, so
 * every factory and accessor agrees on one layout. Three factories start from a blank contract
 * stack and return a result stack: makeUnsigned for an ordinary contract, makeCollectorTrap and
 * makeCollectorDeathDebt for the two collector variants. activate then moves a contract into the
 * active state by writing into the stack it is given. Readers tolerate stacks without a tag by
 * returning BLANK, zero, an empty tag, an empty list or an empty Optional, and isExpired checks
 * active contracts against a clock value the caller supplies.
 */
package com.nortevia.contract;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

/**
 * Utility for reading and mutating contract state.
 *
 * Contract state is stored inside the ItemStack NBT.
 */
public final class ContractData {
    /**
     * These key strings are stored in item data, so renaming one leaves that field on existing
     * items unread by every accessor below.
     */
    private static final String STATE_TAG = "iModeContractState";
    private static final String TYPE_TAG = "iModeContractType";
    private static final String CONTRACT_ID_TAG = "iModeContractId";
    private static final String PAYLOAD_TAG = "iModeContractPayload";
    private static final String SIGNER_UUID_TAG = "iModeContractSignerUUID";
    private static final String SIGNER_NAME_TAG = "iModeContractSignerName";
    private static final String ACTIVATED_AT_TAG = "iModeContractActivatedAt";
    private static final String EXPIRES_AT_TAG = "iModeContractExpiresAt";
    private static final String ANCHOR_DIMENSION_TAG = "iModeContractAnchorDimension";
    private static final String ANCHOR_POS_TAG = "iModeContractAnchorPos";
    /**
     * The collector keys sit beside the ordinary contract keys; each collector factory sets its
     * own group and hands the other group's keys to m_128473_.
     */
    private static final String COLLECTOR_TRAP_TAG = "iModeCollectorTrapContract";
    private static final String COLLECTOR_TRAP_OWNER_TAG = "iModeCollectorTrapOwner";
    private static final String COLLECTOR_DEATH_DEBT_TAG = "iModeCollectorDeathDebtContract";
    private static final String COLLECTOR_DEATH_DEBT_OWNER_TAG = "iModeCollectorDeathDebtOwner";
    private static final String COLLECTOR_DEATH_DEBT_OWNER_NAME_TAG = "iModeCollectorDeathDebtOwnerName";
    private static final String COLLECTOR_DEATH_DEBT_SOULS_TAG = "iModeCollectorDeathDebtSouls";
    private static final String COLLECTOR_DEATH_DEBT_REQUIRED_SOULS_TAG = "iModeCollectorDeathDebtRequiredSouls";
    private static final String COLLECTOR_DEATH_DEBT_ITEMS_TAG = "iModeCollectorDeathDebtItems";

    private ContractData() {
    }

    /**
     * Returns BLANK when either stack check fails, when no tag comes back, when the state key
     * check fails, or when the stored text names no constant; otherwise the constant whose name
     * matches, as written by name() in the factories.
     */
    public static ContractState getState(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) {
            return ContractState.BLANK;
        }

        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(STATE_TAG)) {
            return ContractState.BLANK;
        }

        // valueOf is exact and case-sensitive, so stored text such as active, or the name of a
        // constant no longer in ContractState, throws and is reported as BLANK.
        try {
            return ContractState.valueOf(tag.m_128461_(STATE_TAG));
        } catch (IllegalArgumentException ignored) {
            return ContractState.BLANK;
        }
    }

    /**
     * Marks the result with the trap flag and, only when collectorId is non-null, an owner id; the
     * ordinary contract keys that follow are each handed to m_128473_ and none of them is set
     * here.
     */
    public static ItemStack makeCollectorTrap(ItemStack blankContract, UUID collectorId) {
        ItemStack result = blankContract.m_41777_();
        result.m_41764_(1);

        CompoundTag tag = result.m_41784_();
        tag.m_128379_(COLLECTOR_TRAP_TAG, true);
        if (collectorId != null) {
            tag.m_128362_(COLLECTOR_TRAP_OWNER_TAG, collectorId);
        }
        tag.m_128473_(STATE_TAG);
        tag.m_128473_(TYPE_TAG);
        tag.m_128473_(CONTRACT_ID_TAG);
        tag.m_128473_(PAYLOAD_TAG);
        tag.m_128473_(SIGNER_UUID_TAG);
        tag.m_128473_(SIGNER_NAME_TAG);
        tag.m_128473_(ACTIVATED_AT_TAG);
        tag.m_128473_(EXPIRES_AT_TAG);
        tag.m_128473_(ANCHOR_DIMENSION_TAG);
        tag.m_128473_(ANCHOR_POS_TAG);
        return result;
    }

    /**
     * A stack with no tag is never a trap; otherwise the answer is the stored trap flag.
     */
    public static boolean isCollectorTrap(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(COLLECTOR_TRAP_TAG);
    }

    public static Optional<UUID> getCollectorTrapOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(COLLECTOR_TRAP_OWNER_TAG)) {
            return Optional.of(tag.m_128342_(COLLECTOR_TRAP_OWNER_TAG));
        }
        return Optional.empty();
    }

    /**
     * Builds a result that is a collector debt and an ACTIVE contract at once, so isActive and
     * isCollectorDeathDebt are both true for it.
     */
    public static ItemStack makeCollectorDeathDebt(ItemStack blankContract, UUID ownerId, String ownerName, ListTag storedItems) {
        ItemStack result = blankContract.m_41777_();
        result.m_41764_(1);

        CompoundTag tag = result.m_41784_();
        tag.m_128379_(COLLECTOR_DEATH_DEBT_TAG, true);
        if (ownerId != null) {
            tag.m_128362_(COLLECTOR_DEATH_DEBT_OWNER_TAG, ownerId);
        }
        // Null or blank names fall back to Unknown, and the signer name below uses the same rule,
        // so both fields always hold a non-blank value.
        tag.m_128359_(COLLECTOR_DEATH_DEBT_OWNER_NAME_TAG, ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName);
        tag.m_128405_(COLLECTOR_DEATH_DEBT_SOULS_TAG, 0);
        // Starts at 0 of 100 souls, the same 100 that getCollectorDeathDebtRequiredSouls returns
        // for a stack with no tag.
        tag.m_128405_(COLLECTOR_DEATH_DEBT_REQUIRED_SOULS_TAG, 100);
        tag.m_128365_(COLLECTOR_DEATH_DEBT_ITEMS_TAG, storedItems == null ? new ListTag() : storedItems.m_6426_());
        tag.m_128359_(STATE_TAG, ContractState.ACTIVE.name());
        tag.m_128359_(TYPE_TAG, "collector_death_debt");
        // Each debt gets a new random contract id, so two debts built from the same blank stack
        // have different ids.
        tag.m_128362_(CONTRACT_ID_TAG, UUID.randomUUID());
        tag.m_128365_(PAYLOAD_TAG, new CompoundTag());
        if (ownerId != null) {
            tag.m_128362_(SIGNER_UUID_TAG, ownerId);
        }
        tag.m_128359_(SIGNER_NAME_TAG, ownerName == null || ownerName.isBlank() ? "Unknown" : ownerName);
        tag.m_128356_(ACTIVATED_AT_TAG, System.currentTimeMillis());
        // An expiry of 0 means isExpired never reports this debt as expired, since it requires a
        // positive expiry.
        tag.m_128356_(EXPIRES_AT_TAG, 0L);
        tag.m_128473_(ANCHOR_DIMENSION_TAG);
        tag.m_128473_(ANCHOR_POS_TAG);
        tag.m_128473_(COLLECTOR_TRAP_TAG);
        tag.m_128473_(COLLECTOR_TRAP_OWNER_TAG);
        return result;
    }

    public static boolean isCollectorDeathDebt(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(COLLECTOR_DEATH_DEBT_TAG);
    }

    public static Optional<UUID> getCollectorDeathDebtOwner(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(COLLECTOR_DEATH_DEBT_OWNER_TAG)) {
            return Optional.of(tag.m_128342_(COLLECTOR_DEATH_DEBT_OWNER_TAG));
        }
        return Optional.empty();
    }

    public static Optional<String> getCollectorDeathDebtOwnerName(ItemStack stack) {
        return getNonBlankString(stack, COLLECTOR_DEATH_DEBT_OWNER_NAME_TAG);
    }

    /**
     * Negative stored counts read as 0, and a stack without a tag also reads as 0.
     */
    public static int getCollectorDeathDebtSouls(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0 : Math.max(0, tag.m_128451_(COLLECTOR_DEATH_DEBT_SOULS_TAG));
    }

    /**
     * Never returns less than 1, so a stored 0 or negative requirement still needs at least one
     * soul; a stack without a tag reports 100.
     */
    public static int getCollectorDeathDebtRequiredSouls(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 100 : Math.max(1, tag.m_128451_(COLLECTOR_DEATH_DEBT_REQUIRED_SOULS_TAG));
    }

    /**
     * Negative amounts add nothing and the total is capped at the requirement: with 90 of 100
     * souls, adding 25 stores and returns 100, while adding -5 leaves 90.
     */
    public static int addCollectorDeathDebtSouls(ItemStack stack, int amount) {
        CompoundTag tag = stack.m_41784_();
        int required = getCollectorDeathDebtRequiredSouls(stack);
        int current = getCollectorDeathDebtSouls(stack);
        int updated = Math.min(required, current + Math.max(0, amount));
        tag.m_128405_(COLLECTOR_DEATH_DEBT_SOULS_TAG, updated);
        return updated;
    }

    /**
     * Returns a new empty ListTag when no item list is stored, so callers always get a list to
     * iterate.
     */
    public static ListTag getCollectorDeathDebtItems(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(COLLECTOR_DEATH_DEBT_ITEMS_TAG)) {
            return tag.m_128437_(COLLECTOR_DEATH_DEBT_ITEMS_TAG, 10).m_6426_();
        }
        return new ListTag();
    }

    public static boolean isBlank(ItemStack stack) {
        return getState(stack) == ContractState.BLANK;
    }

    public static boolean isUnsigned(ItemStack stack) {
        return getState(stack) == ContractState.UNSIGNED;
    }

    public static boolean isActive(ItemStack stack) {
        return getState(stack) == ContractState.ACTIVE;
    }

    /**
     * Sets UNSIGNED state, a type, a fresh random id and a payload, treating a null type as the
     * empty string and a null payload as an empty tag; signer, timing and anchor keys are each
     * handed to m_128473_ afterwards.
     */
    public static ItemStack makeUnsigned(ItemStack blankContract, String contractType, CompoundTag payload) {
        ItemStack result = blankContract.m_41777_();
        result.m_41764_(1);

        CompoundTag tag = result.m_41784_();
        tag.m_128359_(STATE_TAG, ContractState.UNSIGNED.name());
        tag.m_128359_(TYPE_TAG, contractType == null ? "" : contractType);
        tag.m_128362_(CONTRACT_ID_TAG, UUID.randomUUID());
        tag.m_128365_(PAYLOAD_TAG, payload == null ? new CompoundTag() : payload.m_6426_());

        tag.m_128473_(SIGNER_UUID_TAG);
        tag.m_128473_(SIGNER_NAME_TAG);
        tag.m_128473_(ACTIVATED_AT_TAG);
        tag.m_128473_(EXPIRES_AT_TAG);
        tag.m_128473_(ANCHOR_DIMENSION_TAG);
        tag.m_128473_(ANCHOR_POS_TAG);
        return result;
    }

    /**
     * Writes into the given stack and returns nothing; level and anchorPos are dereferenced, so
     * neither may be null.
     */
    public static void activate(ItemStack stack, UUID signerId, String signerName, long activatedAtMillis,
                                long expiresAtMillis, ServerLevel level, BlockPos anchorPos) {
        CompoundTag tag = stack.m_41784_();
        tag.m_128359_(STATE_TAG, ContractState.ACTIVE.name());
        // Keeps the id given by makeUnsigned and only generates one when none is stored, so a
        // contract keeps the same id across activation.
        if (!tag.m_128403_(CONTRACT_ID_TAG)) {
            tag.m_128362_(CONTRACT_ID_TAG, UUID.randomUUID());
        }
        tag.m_128362_(SIGNER_UUID_TAG, signerId);
        // Only null becomes Unknown here; a blank name is stored as given, and getSignerName then
        // reports it as empty.
        tag.m_128359_(SIGNER_NAME_TAG, signerName == null ? "Unknown" : signerName);
        tag.m_128356_(ACTIVATED_AT_TAG, activatedAtMillis);
        // Negative expiries are stored as 0, which isExpired treats as never expiring; for example
        // -5 becomes 0.
        tag.m_128356_(EXPIRES_AT_TAG, Math.max(0L, expiresAtMillis));
        tag.m_128359_(ANCHOR_DIMENSION_TAG, level.m_46472_().m_135782_().toString());
        // getAnchorPos reads this same key back into a BlockPos, and the dimension above is kept
        // as the level's id text.
        tag.m_128356_(ANCHOR_POS_TAG, anchorPos.m_121878_());
    }

    public static String getContractType(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? "" : tag.m_128461_(TYPE_TAG);
    }

    /**
     * A null type never matches, but an empty type matches any stack without a tag, because
     * getContractType returns the empty string for it.
     */
    public static boolean isType(ItemStack stack, String contractType) {
        return contractType != null && contractType.equals(getContractType(stack));
    }

    /**
     * Returns a new empty tag when no payload is stored, so callers never need a null check.
     */
    public static CompoundTag getPayload(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(PAYLOAD_TAG)) {
            return tag.m_128469_(PAYLOAD_TAG).m_6426_();
        }
        return new CompoundTag();
    }

    public static void setPayload(ItemStack stack, CompoundTag payload) {
        stack.m_41784_().m_128365_(PAYLOAD_TAG, payload == null ? new CompoundTag() : payload.m_6426_());
    }

    public static Optional<UUID> getContractId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(CONTRACT_ID_TAG)) {
            return Optional.of(tag.m_128342_(CONTRACT_ID_TAG));
        }
        return Optional.empty();
    }

    public static Optional<UUID> getSignerId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128403_(SIGNER_UUID_TAG)) {
            return Optional.of(tag.m_128342_(SIGNER_UUID_TAG));
        }
        return Optional.empty();
    }

    public static Optional<String> getSignerName(ItemStack stack) {
        return getNonBlankString(stack, SIGNER_NAME_TAG);
    }

    /**
     * Reports 0 for a stack without a tag.
     */
    public static long getActivatedAtMillis(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0L : tag.m_128454_(ACTIVATED_AT_TAG);
    }

    public static long getExpiresAtMillis(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag == null ? 0L : tag.m_128454_(EXPIRES_AT_TAG);
    }

    public static Optional<String> getAnchorDimension(ItemStack stack) {
        return getNonBlankString(stack, ANCHOR_DIMENSION_TAG);
    }

    public static Optional<BlockPos> getAnchorPos(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(ANCHOR_POS_TAG)) {
            return Optional.of(BlockPos.m_122022_(tag.m_128454_(ANCHOR_POS_TAG)));
        }
        return Optional.empty();
    }

    /**
     * True only for an ACTIVE contract with a positive expiry that the clock has reached: with
     * expiry 1000, now 1000 is expired and now 999 is not.
     */
    public static boolean isExpired(ItemStack stack, long nowMillis) {
        long expiresAt = getExpiresAtMillis(stack);
        return isActive(stack) && expiresAt > 0L && nowMillis >= expiresAt;
    }

    /**
     * Absent keys, stacks without a tag and blank values such as a string of spaces all give an
     * empty Optional.
     */
    private static Optional<String> getNonBlankString(ItemStack stack, String key) {
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128441_(key)) {
            String value = tag.m_128461_(key);
            return value.isBlank() ? Optional.empty() : Optional.of(value);
        }
        return Optional.empty();
    }
}
