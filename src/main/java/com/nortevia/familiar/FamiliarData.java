/*
 * Static helpers that move a familiar between three forms: a live entity marked through its
 * persistent data, an unsigned familiar_binding contract holding a snapshot of a captured
 * creature, and a charm item whose tag holds the entity type, saved entity data, owner and summon
 * link. A creature that passes isValidFamiliarSource is recorded by makePendingContract together
 * with the blank charm's tag. createBoundCharmFromContract then turns that contract into a bound
 * charm for the signing player. createEntityFromCharm and markEntityAsFamiliar bring the creature
 * back into the world, while updateStoredEntityFromEntity, makeDeadCharmFromEntity and
 * reviveDeadCharm keep the charm in step with it. The charm id shared by a charm and its spawned
 * entity is the key that findSummonedEntity, findMatchingCharm and hasMatchingActiveCharm match
 * on.
 */
package com.nortevia.familiar;

import com.nortevia.contract.ContractState;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.entity.PossessedSwordEntity;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.registry.ModItems;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Holds no state of its own. Every value lives in item tags or entity persistent data under the
 * key strings below, so changing a key string stops existing items and entities from being
 * recognised.
 */
public final class FamiliarData {
    /**
     * Keys from here to SUMMONED_DIMENSION_TAG are written to charm and contract item tags.
     */
    public static final String STATE_TAG = "iModeFamiliarState";
    public static final String CHARM_ID_TAG = "iModeFamiliarCharmId";
    public static final String ENTITY_TYPE_TAG = "iModeFamiliarEntityType";
    public static final String ENTITY_DATA_TAG = "iModeFamiliarEntityData";
    public static final String FAMILIAR_UUID_TAG = "iModeFamiliarOriginalUUID";
    public static final String FAMILIAR_NAME_TAG = "iModeFamiliarName";
    public static final String OWNER_UUID_TAG = "iModeFamiliarOwnerUUID";
    public static final String OWNER_NAME_TAG = "iModeFamiliarOwnerName";
    /**
     * The summoned flag, the spawned entity's UUID and its dimension are set together by
     * markSummoned and reset together by clearSummoned and copyToState.
     */
    public static final String SUMMONED_TAG = "iModeFamiliarSummoned";
    public static final String SUMMONED_UUID_TAG = "iModeFamiliarSummonedUUID";
    public static final String SUMMONED_DIMENSION_TAG = "iModeFamiliarSummonedDimension";

    /**
     * Holds a copy of the blank charm's tag inside a pending contract, so the bound charm made
     * from the contract inherits it, including any charm id.
     */
    public static final String BLANK_CHARM_DATA_TAG = "iModeAbsorbedBlankFamiliarCharm";
    /**
     * Set once a contract has produced a charm. createBoundCharmFromContract refuses contracts
     * that carry it.
     */
    public static final String CONTRACT_CONSUMED_TAG = "iModeFamiliarContractConsumed";

    /**
     * Keys from here on are written to a live entity's persistent data rather than to an item.
     */
    public static final String ENTITY_FAMILIAR_TAG = "iModeFamiliarEntity";
    public static final String ENTITY_OWNER_UUID_TAG = "iModeFamiliarEntityOwnerUUID";
    public static final String ENTITY_CHARM_ID_TAG = "iModeFamiliarEntityCharmId";
    /**
     * Written by safeDiscard just before the entity is removed.
     */
    public static final String ENTITY_SAFE_DISCARD_TAG = "iModeFamiliarSafeDiscard";
    public static final String FAMILIAR_NO_LOOT_TAG = "iModeFamiliarNoLoot";
    public static final String KILLED_BY_FAMILIAR_TAG = "iModeKilledByFamiliar";
    /**
     * Stay mode and its X/Y/Z coordinates form one group. copyFamiliarTransformState either
     * carries all four or removes all four.
     */
    public static final String ENTITY_STAY_MODE_TAG = "iModeFamiliarStayMode";
    public static final String ENTITY_STAY_X_TAG = "iModeFamiliarStayX";
    public static final String ENTITY_STAY_Y_TAG = "iModeFamiliarStayY";
    public static final String ENTITY_STAY_Z_TAG = "iModeFamiliarStayZ";

    private FamiliarData() {
    }

    public static boolean isBlankCharm(ItemStack stack) {
        return stack.m_150930_(ModItems.BLANK_FAMILIAR_CHARM.get());
    }

    public static boolean isBoundCharm(ItemStack stack) {
        return stack.m_150930_(ModItems.BOUND_FAMILIAR_CHARM.get());
    }

    public static boolean isDeadCharm(ItemStack stack) {
        return stack.m_150930_(ModItems.DEAD_FAMILIAR_CHARM.get());
    }

    /**
     * Acts as the guard used by matching, replacement and update, so any of the three charm items
     * qualifies.
     */
    public static boolean isCharm(ItemStack stack) {
        return isBlankCharm(stack) || isBoundCharm(stack) || isDeadCharm(stack);
    }

    /**
     * Builds a fresh item of the target charm kind and copies the whole source tag onto it, so
     * owner, entity data, progress and charm id carry over. It then overwrites the state, forces
     * the summon link back to unsummoned and adds a charm id only if the source had none. A bound
     * charm turned dead therefore keeps its id, and findMatchingCharm can still find it.
     */
    public static ItemStack copyToState(ItemStack source, CharmState state) {
        // The switch expression must cover every CharmState constant, so adding a state without a
        // case here will not compile.
        ItemStack result = new ItemStack(switch (state) {
            case BLANK -> ModItems.BLANK_FAMILIAR_CHARM.get();
            case BOUND -> ModItems.BOUND_FAMILIAR_CHARM.get();
            case DEAD -> ModItems.DEAD_FAMILIAR_CHARM.get();
        });
        if (source.m_41782_()) {
            result.m_41751_(source.m_41783_().m_6426_());
        }
        result.m_41784_().m_128359_(STATE_TAG, state.id());
        result.m_41784_().m_128379_(SUMMONED_TAG, false);
        result.m_41784_().m_128473_(SUMMONED_UUID_TAG);
        result.m_41784_().m_128473_(SUMMONED_DIMENSION_TAG);
        ensureCharmId(result);
        return result;
    }

    /**
     * Assigns a random id only when none is stored, so repeated calls return the same UUID.
     * markEntityAsFamiliar relies on this to give the entity the charm's lasting id.
     */
    public static UUID ensureCharmId(ItemStack stack) {
        CompoundTag tag = stack.m_41784_();
        if (!tag.m_128403_(CHARM_ID_TAG)) {
            tag.m_128362_(CHARM_ID_TAG, UUID.randomUUID());
        }
        return tag.m_128342_(CHARM_ID_TAG);
    }

    /**
     * Read-only counterpart of ensureCharmId. It returns empty when the stack has no tag or no id,
     * and never adds one.
     */
    public static Optional<UUID> getCharmId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(CHARM_ID_TAG)) {
            return Optional.empty();
        }
        return Optional.of(tag.m_128342_(CHARM_ID_TAG));
    }

    public static Optional<UUID> getOwnerId(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(OWNER_UUID_TAG)) {
            return Optional.empty();
        }
        return Optional.of(tag.m_128342_(OWNER_UUID_TAG));
    }

    /**
     * Reads the entity's persistent data, so ordinary mobs that were never marked give empty.
     */
    public static Optional<UUID> getEntityOwnerId(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_(ENTITY_OWNER_UUID_TAG)) {
            return Optional.empty();
        }
        return Optional.of(data.m_128342_(ENTITY_OWNER_UUID_TAG));
    }

    public static Optional<UUID> getEntityCharmId(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (!data.m_128403_(ENTITY_CHARM_ID_TAG)) {
            return Optional.empty();
        }
        return Optional.of(data.m_128342_(ENTITY_CHARM_ID_TAG));
    }

    /**
     * False when the charm stores no owner at all.
     */
    public static boolean isOwnedBy(ItemStack stack, ServerPlayer player) {
        return getOwnerId(stack).filter(player.m_20148_()::equals).isPresent();
    }

    /**
     * A missing key reads as false, so any entity never passed through markEntityAsFamiliar or
     * copyFamiliarTransformState is not a familiar.
     */
    public static boolean isFamiliar(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(ENTITY_FAMILIAR_TAG);
    }

    /**
     * Two familiars belong to the same family when both have the same owner.
     */
    public static boolean isSameFamiliarFamily(LivingEntity first, LivingEntity second) {
        Optional<UUID> firstOwner = getEntityOwnerId(first);
        Optional<UUID> secondOwner = getEntityOwnerId(second);
        // Two unowned entities both give empty Optionals, and those compare equal. The presence
        // check keeps unowned mobs from counting as one family.
        return firstOwner.isPresent() && firstOwner.equals(secondOwner);
    }

    /**
     * True when the entity is the player who owns this familiar.
     */
    public static boolean isOwner(LivingEntity familiar, LivingEntity entity) {
        // The owner UUID is compared only when the other entity is a player.
        return entity instanceof Player && getEntityOwnerId(familiar).filter(entity.m_20148_()::equals).isPresent();
    }

    public static boolean isEntityBloodItem(ItemStack stack) {
        return stack.m_150930_(ModItems.PLAYER_BLOOD.get()) || stack.m_150930_(ModItems.CURSED_BLOOD.get());
    }

    /**
     * Requires a reworked familiar_binding contract that is not yet signed, not broken and still
     * carries captured entity data. A consumed contract still passes this test, so callers pair it
     * with isConsumedPendingContract, as createBoundCharmFromContract does.
     */
    public static boolean hasPendingFamiliarContract(ItemStack stack) {
        return ReworkedContractData.isReworked(stack)
                && "familiar_binding".equals(ReworkedContractData.getKind(stack))
                && !ReworkedContractData.isSigned(stack)
                && !ReworkedContractData.isBroken(stack)
                && stack.m_41782_()
                && stack.m_41784_().m_128441_(ENTITY_DATA_TAG);
    }

    public static boolean isConsumedPendingContract(ItemStack stack) {
        return stack.m_41782_() && stack.m_41784_().m_128471_(CONTRACT_CONSUMED_TAG);
    }

    /**
     * Convenience overload that uses the familiar's own random source and zero available mana.
     */
    public static ItemStack makePendingContract(LivingEntity familiar, ItemStack blankCharm) {
        return makePendingContract(familiar, blankCharm, familiar.m_217043_(), 0);
    }

    /**
     * Builds a contract item whose tag marks it as an unsigned, unbroken familiar_binding contract
     * with a fresh contract id, signing complexity 40 and zero duration, then snapshots the
     * familiar through writeEntityToTag. These literal keys are written directly, and
     * hasPendingFamiliarContract later reads them back through ReworkedContractData.
     */
    public static ItemStack makePendingContract(LivingEntity familiar, ItemStack blankCharm, RandomSource random, int availableMana) {
        ItemStack contract = new ItemStack(ModItems.CONTRACT.get());
        CompoundTag tag = contract.m_41784_();
        tag.m_128379_("iModeReworkedContract", true);
        tag.m_128359_("iModeContractKind", "familiar_binding");
        tag.m_128379_("iModeReworkedSigned", false);
        tag.m_128379_("iModeBrokenContract", false);
        tag.m_128359_("iModeContractState", ContractState.UNSIGNED.name());
        tag.m_128359_("iModeContractType", "familiar_binding");
        tag.m_128362_("iModeContractId", UUID.randomUUID());
        tag.m_128405_("iModeSigningComplexity", 40);
        tag.m_128356_("iModeContractDurationMillis", 0L);
        // Must run before the dead-entity lines below, because they copy the type, name and UUID
        // that this call has just written.
        writeEntityToTag(tag, familiar);
        // The blank charm's tag is nested, not merged, so the bound charm made later can start
        // from it unchanged.
        if (blankCharm.m_41782_()) {
            tag.m_128365_(BLANK_CHARM_DATA_TAG, blankCharm.m_41783_().m_6426_());
        }
        tag.m_128359_("iModeDeadEntityType", tag.m_128461_(ENTITY_TYPE_TAG));
        tag.m_128359_("iModeDeadEntityName", tag.m_128461_(FAMILIAR_NAME_TAG));
        if (tag.m_128403_(FAMILIAR_UUID_TAG)) {
            tag.m_128362_("iModeOriginalEntityUUID", tag.m_128342_(FAMILIAR_UUID_TAG));
        }
        // Progress is set up last, from the given random source and available mana.
        FamiliarProgress.initializePendingContractProgress(contract, random, availableMana);
        return contract;
    }

    /**
     * Returns empty for anything other than an unconsumed pending familiar contract. Otherwise it
     * starts from the nested blank-charm tag, keeps its charm id if it had one, copies the type,
     * entity data, original UUID and name from the contract, and records the signing player as
     * owner. It does not mark the contract consumed: until markContractConsumed is called, the
     * same contract can keep producing charms.
     */
    public static Optional<ItemStack> createBoundCharmFromContract(ItemStack contract, ServerPlayer owner) {
        if (!hasPendingFamiliarContract(contract) || isConsumedPendingContract(contract)) {
            return Optional.empty();
        }
        // Progress must exist on the contract before copyProgress copies it to the result at the
        // end.
        FamiliarProgress.ensurePendingContractProgress(contract);

        CompoundTag contractTag = contract.m_41784_();
        ItemStack result = new ItemStack(ModItems.BOUND_FAMILIAR_CHARM.get());
        if (contractTag.m_128441_(BLANK_CHARM_DATA_TAG)) {
            result.m_41751_(contractTag.m_128469_(BLANK_CHARM_DATA_TAG).m_6426_());
        }

        CompoundTag tag = result.m_41784_();
        tag.m_128359_(STATE_TAG, CharmState.BOUND.id());
        // Keeping an id inherited from the blank charm means that charm's identity survives
        // binding; only a charm that never had an id gets a new one.
        tag.m_128362_(CHARM_ID_TAG, tag.m_128403_(CHARM_ID_TAG) ? tag.m_128342_(CHARM_ID_TAG) : UUID.randomUUID());
        tag.m_128359_(ENTITY_TYPE_TAG, contractTag.m_128461_(ENTITY_TYPE_TAG));
        // The entity data is copied, so later edits to the charm do not change the contract's tag.
        tag.m_128365_(ENTITY_DATA_TAG, contractTag.m_128469_(ENTITY_DATA_TAG).m_6426_());
        if (contractTag.m_128403_(FAMILIAR_UUID_TAG)) {
            tag.m_128362_(FAMILIAR_UUID_TAG, contractTag.m_128342_(FAMILIAR_UUID_TAG));
        }
        tag.m_128359_(FAMILIAR_NAME_TAG, contractTag.m_128461_(FAMILIAR_NAME_TAG));
        tag.m_128362_(OWNER_UUID_TAG, owner.m_20148_());
        tag.m_128359_(OWNER_NAME_TAG, owner.m_36316_().getName());
        tag.m_128379_(SUMMONED_TAG, false);
        tag.m_128473_(SUMMONED_UUID_TAG);
        tag.m_128473_(SUMMONED_DIMENSION_TAG);
        FamiliarProgress.copyProgress(contract, result);
        return Optional.of(result);
    }

    /**
     * Creates a temporary entity of the given type only to snapshot it, and nothing here adds it
     * to the level. It gives empty for null arguments, for types that do not create a living
     * entity, and for creatures that fail isValidFamiliarSource, so merchant charms obey the same
     * exclusions as captures.
     */
    public static Optional<ItemStack> createMerchantBoundCharm(EntityType<?> entityType, ServerLevel level, ServerPlayer owner, RandomSource random) {
        if (entityType == null || level == null || owner == null) {
            return Optional.empty();
        }
        Entity created = entityType.m_20615_(level);
        if (!(created instanceof LivingEntity familiar) || !isValidFamiliarSource(familiar)) {
            return Optional.empty();
        }
        // The entity is placed at the owner's position and facing before the snapshot.
        familiar.m_7678_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_(), owner.m_146908_(), 0.0F);
        // Health is raised to the maximum before the snapshot, so the charm stores a creature at
        // full health.
        familiar.m_21153_(familiar.m_21233_());

        ItemStack result = new ItemStack(ModItems.BOUND_FAMILIAR_CHARM.get());
        CompoundTag tag = result.m_41784_();
        tag.m_128359_(STATE_TAG, CharmState.BOUND.id());
        tag.m_128362_(CHARM_ID_TAG, UUID.randomUUID());
        writeEntityToTag(tag, familiar);
        tag.m_128362_(OWNER_UUID_TAG, owner.m_20148_());
        tag.m_128359_(OWNER_NAME_TAG, owner.m_36316_().getName());
        tag.m_128379_(SUMMONED_TAG, false);
        tag.m_128473_(SUMMONED_UUID_TAG);
        tag.m_128473_(SUMMONED_DIMENSION_TAG);
        FamiliarProgress.initializeNewBoundCharm(result, random);
        return Optional.of(result);
    }

    public static void markContractConsumed(ItemStack contract) {
        contract.m_41784_().m_128379_(CONTRACT_CONSUMED_TAG, true);
    }

    /**
     * Refreshes a charm from its live familiar in this order: storage, then a fresh snapshot of
     * type, data, UUID and name, then progress. It does nothing unless the item is a charm and the
     * entity carries the familiar flag. It never compares charm ids, so callers must pass a
     * matching pair.
     */
    public static void updateStoredEntityFromEntity(ItemStack charm, LivingEntity entity) {
        if (!isCharm(charm) || !isFamiliar(entity)) {
            return;
        }
        FamiliarStorageData.copyEntityStorageToCharm(charm, entity);
        CompoundTag tag = charm.m_41784_();
        writeEntityToTag(tag, entity);
        FamiliarProgress.copyEntityProgressToCharm(charm, entity);
    }

    /**
     * Keeps the entity's charm id when it has one, so replaceMatchingCharm can swap the dead charm
     * into the slot of the bound charm with that id. Otherwise the dead charm gets a random id and
     * matches nothing.
     */
    public static ItemStack makeDeadCharmFromEntity(LivingEntity entity) {
        ItemStack result = new ItemStack(ModItems.DEAD_FAMILIAR_CHARM.get());
        CompoundTag tag = result.m_41784_();
        tag.m_128359_(STATE_TAG, CharmState.DEAD.id());
        getEntityCharmId(entity).ifPresentOrElse(id -> tag.m_128362_(CHARM_ID_TAG, id), () -> tag.m_128362_(CHARM_ID_TAG, UUID.randomUUID()));
        getEntityOwnerId(entity).ifPresent(id -> tag.m_128362_(OWNER_UUID_TAG, id));
        // A missing owner name reads as blank and is skipped, so an empty name is never written.
        String ownerName = entity.getPersistentData().m_128461_(OWNER_NAME_TAG);
        if (!ownerName.isBlank()) {
            tag.m_128359_(OWNER_NAME_TAG, ownerName);
        }
        writeEntityToTag(tag, entity);
        FamiliarStorageData.copyEntityStorageToCharm(result, entity);
        FamiliarProgress.copyEntityProgressToCharm(result, entity);
        // The summon link is reset explicitly, so the dead charm never points at an entity.
        clearSummoned(result);
        return result;
    }

    /**
     * Reuses copyToState, so the dead charm keeps the bound charm's entire tag, including the
     * stored entity data as it was last saved.
     */
    public static ItemStack makeDeadCharmFromBound(ItemStack bound) {
        return copyToState(bound, CharmState.DEAD);
    }

    /**
     * Copies the charm to bound, then overwrites the stored Health with the species' maximum, so
     * the revived familiar does not keep whatever health was saved at death.
     */
    public static ItemStack reviveDeadCharm(ItemStack dead, ServerLevel level) {
        ItemStack result = copyToState(dead, CharmState.BOUND);
        FamiliarProgress.ensureCharmProgress(result);
        restoreStoredHealth(result, level);
        clearSummoned(result);
        return result;
    }

    /**
     * Turns a charm's stored snapshot into a new living entity that is not yet added to the level.
     * It gives empty when the type or data is missing, when the type is banished or unknown, or
     * when the type does not create a living entity. ensureCharmProgress runs on the charm before
     * any of these checks, even when the result is empty.
     */
    public static Optional<LivingEntity> createEntityFromCharm(ItemStack charm, ServerLevel level) {
        FamiliarProgress.ensureCharmProgress(charm);
        CompoundTag tag = charm.m_41783_();
        if (tag == null || !tag.m_128441_(ENTITY_TYPE_TAG) || !tag.m_128441_(ENTITY_DATA_TAG)) {
            return Optional.empty();
        }
        // Reject banished types before any entity of that type is created.
        if (isBanishedFamiliarTypeId(tag.m_128461_(ENTITY_TYPE_TAG))) {
            return Optional.empty();
        }
        Optional<EntityType<?>> maybeType = EntityType.m_20632_(tag.m_128461_(ENTITY_TYPE_TAG));
        if (maybeType.isEmpty()) {
            return Optional.empty();
        }
        Entity created = maybeType.get().m_20615_(level);
        if (!(created instanceof LivingEntity living)) {
            return Optional.empty();
        }
        // The data is copied before stripping, so the keys removed here stay in the charm's stored
        // data, and the new entity keeps the UUID and position it was created with.
        CompoundTag entityData = tag.m_128469_(ENTITY_DATA_TAG).m_6426_();
        stripTransientEntityData(entityData);
        living.m_20258_(entityData);
        return Optional.of(living);
    }

    /**
     * Writes the familiar flag, owner, charm id and owner name into the entity's persistent data,
     * then copies progress and storage from the charm. Because the charm id comes from
     * ensureCharmId, a charm without one gains one here, and the entity and charm then share it.
     */
    public static void markEntityAsFamiliar(LivingEntity entity, ItemStack charm, ServerPlayer owner) {
        CompoundTag data = entity.getPersistentData();
        data.m_128379_(ENTITY_FAMILIAR_TAG, true);
        data.m_128362_(ENTITY_OWNER_UUID_TAG, owner.m_20148_());
        data.m_128362_(ENTITY_CHARM_ID_TAG, ensureCharmId(charm));
        data.m_128359_(OWNER_NAME_TAG, owner.m_36316_().getName());
        FamiliarProgress.copyCharmProgressToEntity(charm, entity);
        FamiliarStorageData.copyCharmStorageToEntity(charm, entity);
        entity.m_20340_(entity.m_8077_());
        if (entity instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21530_();
        }
        // Scaling is applied last, after the charm's progress has been copied onto the entity.
        FamiliarProgress.applyActiveScaling(entity);
    }

    /**
     * When a familiar is replaced by another entity, this carries the flag, owner, charm id, owner
     * name and stay mode across, so the replacement acts as the same familiar. It then points the
     * owner's charm at the replacement's UUID. Sources without the familiar flag are ignored, and
     * nothing is written.
     */
    public static void copyFamiliarTransformState(LivingEntity source, LivingEntity replacement, ServerLevel level) {
        if (!isFamiliar(source)) {
            return;
        }
        CompoundTag sourceData = source.getPersistentData();
        CompoundTag targetData = replacement.getPersistentData();
        targetData.m_128379_(ENTITY_FAMILIAR_TAG, true);
        if (sourceData.m_128403_(ENTITY_OWNER_UUID_TAG)) {
            targetData.m_128362_(ENTITY_OWNER_UUID_TAG, sourceData.m_128342_(ENTITY_OWNER_UUID_TAG));
        }
        if (sourceData.m_128403_(ENTITY_CHARM_ID_TAG)) {
            targetData.m_128362_(ENTITY_CHARM_ID_TAG, sourceData.m_128342_(ENTITY_CHARM_ID_TAG));
        }
        String ownerName = sourceData.m_128461_(OWNER_NAME_TAG);
        if (!ownerName.isBlank()) {
            targetData.m_128359_(OWNER_NAME_TAG, ownerName);
        }
        // Stay mode is copied as a group. When the source is not staying, any stay keys left on
        // the replacement are removed, so it does not stay at an old position.
        if (sourceData.m_128471_(ENTITY_STAY_MODE_TAG)) {
            targetData.m_128379_(ENTITY_STAY_MODE_TAG, true);
            targetData.m_128405_(ENTITY_STAY_X_TAG, sourceData.m_128451_(ENTITY_STAY_X_TAG));
            targetData.m_128405_(ENTITY_STAY_Y_TAG, sourceData.m_128451_(ENTITY_STAY_Y_TAG));
            targetData.m_128405_(ENTITY_STAY_Z_TAG, sourceData.m_128451_(ENTITY_STAY_Z_TAG));
        } else {
            targetData.m_128473_(ENTITY_STAY_MODE_TAG);
            targetData.m_128473_(ENTITY_STAY_X_TAG);
            targetData.m_128473_(ENTITY_STAY_Y_TAG);
            targetData.m_128473_(ENTITY_STAY_Z_TAG);
        }
        FamiliarProgress.copyEntityProgress(source, replacement);
        FamiliarStorageData.copyEntityStorage(source, replacement);
        replacement.m_20340_(replacement.m_8077_());
        if (replacement instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21530_();
        }
        FamiliarProgress.applyActiveScaling(replacement);
        // This runs after the progress copy, so the charm receives the replacement's progress
        // rather than the source's.
        updateTransformedSummonedCharm(source, replacement, level);
    }

    /**
     * Records the link that findSummonedEntity tries first. The dimension is stored as the level
     * key's location string.
     */
    public static void markSummoned(ItemStack charm, LivingEntity entity, ServerLevel level) {
        CompoundTag tag = charm.m_41784_();
        tag.m_128379_(SUMMONED_TAG, true);
        tag.m_128362_(SUMMONED_UUID_TAG, entity.m_20148_());
        tag.m_128359_(SUMMONED_DIMENSION_TAG, level.m_46472_().m_135782_().toString());
    }

    public static void clearSummoned(ItemStack charm) {
        CompoundTag tag = charm.m_41784_();
        tag.m_128379_(SUMMONED_TAG, false);
        tag.m_128473_(SUMMONED_UUID_TAG);
        tag.m_128473_(SUMMONED_DIMENSION_TAG);
    }

    /**
     * Looks across every loaded level in two stages. First it looks up the stored summoned UUID
     * directly. If that misses, it scans every entity in each level for a familiar whose charm id
     * and owner both match the charm, and on a hit rewrites the charm's summon link to that
     * entity. A replacement with a new UUID, such as one set up by copyFamiliarTransformState, is
     * therefore still found.
     */
    public static Optional<LivingEntity> findSummonedEntity(MinecraftServer server, ItemStack charm) {
        CompoundTag tag = charm.m_41783_();
        if (server == null || tag == null) {
            return Optional.empty();
        }
        if (tag.m_128403_(SUMMONED_UUID_TAG)) {
            UUID entityId = tag.m_128342_(SUMMONED_UUID_TAG);
            for (ServerLevel level : server.m_129785_()) {
                Entity entity = level.m_8791_(entityId);
                // An entity with the stored UUID but no familiar flag is skipped, and the search
                // goes on to the remaining levels and then the full scan.
                if (entity instanceof LivingEntity living && isFamiliar(living)) {
                    return Optional.of(living);
                }
            }
        }

        Optional<UUID> charmId = getCharmId(charm);
        Optional<UUID> ownerId = getOwnerId(charm);
        // Without both a charm id and an owner, the full scan cannot match anything, so it is
        // skipped.
        if (charmId.isEmpty() || ownerId.isEmpty()) {
            return Optional.empty();
        }

        for (ServerLevel level : server.m_129785_()) {
            for (Entity entity : level.m_8583_()) {
                if (entity instanceof LivingEntity living
                        && isFamiliar(living)
                        && getEntityCharmId(living).filter(charmId.get()::equals).isPresent()
                        && getEntityOwnerId(living).filter(ownerId.get()::equals).isPresent()) {
                    tag.m_128379_(SUMMONED_TAG, true);
                    tag.m_128362_(SUMMONED_UUID_TAG, living.m_20148_());
                    tag.m_128359_(SUMMONED_DIMENSION_TAG, level.m_46472_().m_135782_().toString());
                    return Optional.of(living);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Replaces only the first slot holding a charm with this id, even if more than one matches. It
     * returns false and changes nothing when no slot matches.
     */
    public static boolean replaceMatchingCharm(ServerPlayer player, UUID charmId, ItemStack replacement) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isCharm(stack) && getCharmId(stack).filter(charmId::equals).isPresent()) {
                player.m_150109_().m_6836_(slot, replacement);
                player.m_150109_().m_6596_();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first inventory stack holding a charm with this id. Callers such as
     * updateTransformedSummonedCharm and hasMatchingActiveCharm write to the returned stack's tag
     * directly.
     */
    public static Optional<ItemStack> findMatchingCharm(ServerPlayer player, UUID charmId) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (isCharm(stack) && getCharmId(stack).filter(charmId::equals).isPresent()) {
                return Optional.of(stack);
            }
        }
        return Optional.empty();
    }

    /**
     * Finds the first bound charm flagged as summoned and owned by this player. Dead and blank
     * charms, and charms owned by others, are skipped.
     */
    public static Optional<ItemStack> findSummonedCharm(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            CompoundTag tag = stack.m_41783_();
            if (isBoundCharm(stack)
                    && tag != null
                    && tag.m_128471_(SUMMONED_TAG)
                    && isOwnedBy(stack, player)) {
                return Optional.of(stack);
            }
        }
        return Optional.empty();
    }

    /**
     * True when the player holds the charm whose id the familiar carries and that charm is flagged
     * as summoned. If the charm's stored UUID is missing or points at another entity, it is
     * rewritten to this familiar, along with its dimension when the familiar is on a server level.
     * The check therefore also repairs the link.
     */
    public static boolean hasMatchingActiveCharm(ServerPlayer player, LivingEntity familiar) {
        Optional<UUID> charmId = getEntityCharmId(familiar);
        if (charmId.isEmpty()) {
            return false;
        }
        Optional<ItemStack> charm = findMatchingCharm(player, charmId.get());
        if (charm.isEmpty()) {
            return false;
        }
        CompoundTag tag = charm.get().m_41783_();
        if (tag == null || !tag.m_128471_(SUMMONED_TAG)) {
            return false;
        }
        if (!tag.m_128403_(SUMMONED_UUID_TAG) || !tag.m_128342_(SUMMONED_UUID_TAG).equals(familiar.m_20148_())) {
            tag.m_128362_(SUMMONED_UUID_TAG, familiar.m_20148_());
            if (familiar.m_9236_() instanceof ServerLevel level) {
                tag.m_128359_(SUMMONED_DIMENSION_TAG, level.m_46472_().m_135782_().toString());
            }
        }
        return true;
    }

    private static void updateTransformedSummonedCharm(LivingEntity source, LivingEntity replacement, ServerLevel level) {
        Optional<UUID> ownerId = getEntityOwnerId(source);
        Optional<UUID> charmId = getEntityCharmId(source);
        if (ownerId.isEmpty() || charmId.isEmpty()) {
            return;
        }
        // Only online players are looked up, so a transform while the owner is offline leaves the
        // charm's link unchanged.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId.get());
        if (owner == null) {
            return;
        }
        Optional<ItemStack> charm = findMatchingCharm(owner, charmId.get());
        if (charm.isEmpty()) {
            return;
        }
        CompoundTag tag = charm.get().m_41784_();
        tag.m_128379_(SUMMONED_TAG, true);
        tag.m_128362_(SUMMONED_UUID_TAG, replacement.m_20148_());
        tag.m_128359_(SUMMONED_DIMENSION_TAG, level.m_46472_().m_135782_().toString());
        FamiliarProgress.copyEntityProgressToCharm(charm.get(), replacement);
    }

    /**
     * Returns null rather than empty when the familiar is not on a server level, has no owner, or
     * its owner is offline.
     */
    public static ServerPlayer getOnlineOwner(LivingEntity familiar) {
        if (!(familiar.m_9236_() instanceof ServerLevel level)) {
            return null;
        }
        Optional<UUID> ownerId = getEntityOwnerId(familiar);
        return ownerId.map(id -> level.m_7654_().m_6846_().m_11259_(id)).orElse(null);
    }

    /**
     * Accepts only living entities with positive maximum health. It rejects players, armor stands,
     * the excluded mod and vanilla classes, banished type ids, existing familiars, spirits or
     * ghosts, and undead. A null entity gives false rather than an exception.
     */
    public static boolean isValidFamiliarSource(LivingEntity entity) {
        return entity != null
                && entity.m_6084_()
                && entity.m_21233_() > 0.0F
                && !(entity instanceof Player)
                && !(entity instanceof ArmorStand)
                && !(entity instanceof MysteriousMerchantEntity)
                && !(entity instanceof PlayerCloneEntity)
                && !(entity instanceof PossessedSwordEntity)
                && !(entity instanceof Vex)
                && !(entity instanceof Warden)
                && !isBanishedFamiliarTypeId(entityTypeId(entity))
                && !isFamiliar(entity)
                && !SpiritInteractionHelper.isSpiritOrGhost(entity)
                && !isUndead(entity);
    }

    /**
     * Lets callers reject a charm holding a banished type. A charm with no stored type reads as
     * blank and is not banished.
     */
    public static boolean isBanishedStoredFamiliar(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && isBanishedFamiliarTypeId(tag.m_128461_(ENTITY_TYPE_TAG));
    }

    /**
     * Checks an entity type id (with or without namespace) against the types that can never be familiars.
     */
    public static boolean isBanishedFamiliarTypeId(String typeId) {
        if (typeId == null || typeId.isBlank()) {
            return false;
        }
        String id = typeId.toLowerCase(Locale.ROOT);
        // The comparison is case-insensitive and uses the path after the first colon. For example,
        // "Minecraft:Ghast" and "ghast" both match, "mymod:ghast_king" does not, and "ghast:"
        // keeps its trailing colon, so it does not match either.
        int namespaceSeparator = id.indexOf(':');
        String path = namespaceSeparator < 0 || namespaceSeparator + 1 >= id.length()
                ? id
                : id.substring(namespaceSeparator + 1);
        return path.equals("allay") || path.equals("ghast");
    }

    /**
     * Treats an entity as undead by its MobType, by its class, or by name. The name test passes
     * when the lower-cased registry name or the class name contains a word from
     * containsUndeadName. For example, "minecraft:wither_skeleton" matches through "wither" and
     * "skeleton", and a registry name such as "x:zombie_horse" matches through "zombie".
     */
    public static boolean isUndead(LivingEntity entity) {
        if (entity.m_6336_() == MobType.f_21641_ || entity instanceof Zombie || entity instanceof AbstractSkeleton) {
            return true;
        }
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String registryName = key == null ? "" : key.toString().toLowerCase(Locale.ROOT);
        String className = entity.getClass().getName().toLowerCase(Locale.ROOT);
        return containsUndeadName(registryName) || containsUndeadName(className);
    }

    /**
     * Falls back to "minecraft:pig" when the type has no registry key, so this path never stores a
     * blank type id.
     */
    public static String entityTypeId(LivingEntity entity) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? "minecraft:pig" : key.toString();
    }

    /**
     * Uses the stored name first, then displayTypeName. "Unknown Familiar" is returned only when
     * the stack has no tag at all.
     */
    public static String displayNameFromTags(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return "Unknown Familiar";
        }
        String name = tag.m_128461_(FAMILIAR_NAME_TAG);
        return name == null || name.isBlank() ? displayTypeName(stack) : name;
    }

    public static String displayTypeName(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return "Unknown";
        }
        String typeId = tag.m_128461_(ENTITY_TYPE_TAG);
        if (typeId.isBlank()) {
            return "Unknown";
        }
        // An id that no longer resolves to a type is shown as the raw id string.
        return EntityType.m_20632_(typeId).map(type -> type.m_20676_().getString()).orElse(typeId);
    }

    /**
     * Searches outward at distances 2 through 5 on the origin's Y level only. For each distance,
     * and each side offset from -distance to distance, it tests four positions, each moving
     * distance blocks one way and side blocks across, and returns the first safe one. That is 4 ×
     * (5 + 7 + 9 + 11) = 128 tries at most before it falls back to the origin itself. A null
     * facing is treated as NORTH.
     */
    public static BlockPos findSafeSpawnNear(ServerLevel level, BlockPos origin, Direction facing) {
        Direction front = facing == null ? Direction.NORTH : facing;
        for (int distance = 2; distance <= 5; distance++) {
            for (int side = -distance; side <= distance; side++) {
                BlockPos[] candidates = {
                        origin.m_5484_(front, distance).m_5484_(front.m_122427_(), side),
                        origin.m_5484_(front.m_122424_(), distance).m_5484_(front.m_122427_(), side),
                        origin.m_5484_(front.m_122427_(), distance).m_5484_(front, side),
                        origin.m_5484_(front.m_122428_(), distance).m_5484_(front, side)
                };
                for (BlockPos candidate : candidates) {
                    if (isSafeSpawn(level, candidate)) {
                        return candidate;
                    }
                }
            }
        }
        return origin;
    }

    /**
     * The flag is written before the removal call, so it is already on the entity when the entity
     * goes away.
     */
    public static void safeDiscard(LivingEntity entity) {
        entity.getPersistentData().m_128379_(ENTITY_SAFE_DISCARD_TAG, true);
        entity.m_146870_();
    }

    /**
     * Checks the candidate block, the block above it, and the upward face of the block below it,
     * all at the candidate's column.
     */
    private static boolean isSafeSpawn(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos)
                && level.m_8055_(pos).m_247087_()
                && level.m_8055_(pos.m_7494_()).m_247087_()
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    /**
     * Snapshots the type id, the stripped data, the UUID and a display name. The custom name is
     * used only when the entity has one, otherwise the type's name, and a blank result becomes
     * "Unknown Familiar". Progress is added only for entities already marked as familiars, so a
     * fresh capture stores none.
     */
    private static void writeEntityToTag(CompoundTag tag, LivingEntity entity) {
        tag.m_128359_(ENTITY_TYPE_TAG, entityTypeId(entity));
        tag.m_128365_(ENTITY_DATA_TAG, sanitizedEntityData(entity));
        tag.m_128362_(FAMILIAR_UUID_TAG, entity.m_20148_());
        String name = entity.m_8077_() && entity.m_7770_() != null
                ? entity.m_7770_().getString()
                : entity.m_6095_().m_20676_().getString();
        tag.m_128359_(FAMILIAR_NAME_TAG, name == null || name.isBlank() ? "Unknown Familiar" : name);
        if (isFamiliar(entity)) {
            FamiliarProgress.copyEntityProgressToTag(tag, entity);
        }
    }

    private static CompoundTag sanitizedEntityData(LivingEntity entity) {
        CompoundTag data = entity.m_20240_(new CompoundTag());
        stripTransientEntityData(data);
        return data;
    }

    /**
     * Removes identity, position, motion, rotation, leash, passengers and short-lived timers. An
     * entity rebuilt from the data then keeps the fresh UUID it was created with and starts
     * without carried-over fire, fall distance or hurt and death timers. This runs both when
     * saving and when loading, so stored data written without stripping is still cleaned on load.
     */
    private static void stripTransientEntityData(CompoundTag data) {
        data.m_128473_("UUID");
        data.m_128473_("Pos");
        data.m_128473_("Motion");
        data.m_128473_("Rotation");
        data.m_128473_("Leash");
        data.m_128473_("Passengers");
        data.m_128473_("PortalCooldown");
        data.m_128473_("FallDistance");
        data.m_128473_("Fire");
        data.m_128473_("HurtTime");
        data.m_128473_("DeathTime");
        data.m_128473_("LeftHanded");
    }

    /**
     * Builds a temporary entity only to read its maximum health and writes that value, at least 1,
     * into the stored data as Health. If the entity cannot be built, 10 is used. For example, a
     * type with maximum health 20 is stored with Health 20, and one reporting 0.5 is stored with
     * Health 1.
     */
    private static void restoreStoredHealth(ItemStack charm, ServerLevel level) {
        CompoundTag tag = charm.m_41783_();
        if (tag == null || !tag.m_128441_(ENTITY_DATA_TAG)) {
            return;
        }
        float safeHealth = 10.0F;
        Optional<LivingEntity> created = createEntityFromCharm(charm, level);
        if (created.isPresent()) {
            safeHealth = Math.max(1.0F, created.get().m_21233_());
        }
        CompoundTag entityData = tag.m_128469_(ENTITY_DATA_TAG);
        entityData.m_128350_("Health", safeHealth);
        tag.m_128365_(ENTITY_DATA_TAG, entityData);
    }

    /**
     * This is a plain substring test, so any text containing one of these words counts; for
     * example "minecraft:stray" matches through "stray".
     */
    private static boolean containsUndeadName(String value) {
        return value.contains("undead")
                || value.contains("zombie")
                || value.contains("skeleton")
                || value.contains("wither")
                || value.contains("stray")
                || value.contains("husk")
                || value.contains("drowned");
    }

    /**
     * Each constant's id is the string copyToState and the charm builders write under STATE_TAG.
     */
    public enum CharmState {
        BLANK("blank"),
        BOUND("bound"),
        DEAD("dead");

        private final String id;

        CharmState(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }
}
