/*
 * Stores and reads a blood source's identity in an item stack's NBT: owner UUID, display name, an
 * entity flag, the registry type id, and, for werewolf-like sources, a werewolf flag and a form
 * label. bindToPlayer and bindToEntity write the tags and copyOwner carries them from one stack to
 * another. The readers return empty Optionals for empty or tagless stacks and for blank strings.
 * The owner UUID is what makes a stack bound: hasOwner and copyOwner treat a stack without one as
 * unbound.
 */
package com.nortevia.item;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class BloodIdentityData {
    private static final String OWNER_UUID_TAG = "iModeBloodOwnerUUID";
    private static final String OWNER_NAME_TAG = "iModeBloodOwnerName";
    /**
     * True for non-player entities; false for players, and absent on untagged stacks, which also
     * reads as false.
     */
    private static final String OWNER_ENTITY_TAG = "iModeBloodOwnerIsEntity";
    private static final String OWNER_ENTITY_TYPE_TAG = "iModeBloodOwnerEntityType";
    private static final String OWNER_ENTITY_WEREWOLF_TAG = "iModeBloodOwnerIsWerewolf";
    private static final String OWNER_ENTITY_FORM_TAG = "iModeBloodOwnerEntityForm";

    private BloodIdentityData() {}

    /**
     * Does nothing for an empty stack or a null player; it writes no type or werewolf tags.
     */
    public static void bindToPlayer(ItemStack stack, ServerPlayer player) {
        if (stack.m_41619_() || player == null) return;

        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER_UUID_TAG, player.m_20148_());
        tag.m_128379_(OWNER_ENTITY_TAG, false);
        tag.m_128359_(OWNER_NAME_TAG, player.m_36316_().getName());
    }

    /**
     * Any entity can be bound here, players included, and the entity flag is false only for a
     * ServerPlayer. The type id is written only when the registry knows the type, and werewolf
     * tags only for werewolf-like entities. The name is the custom name when m_8077_ holds, else
     * the type's description, and falls back to Unknown Entity when blank.
     */
    public static void bindToEntity(ItemStack stack, Entity entity) {
        if (stack.m_41619_() || entity == null) return;

        CompoundTag tag = stack.m_41784_();
        tag.m_128362_(OWNER_UUID_TAG, entity.m_20148_());
        tag.m_128379_(OWNER_ENTITY_TAG, !(entity instanceof ServerPlayer));
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        if (typeId != null) {
            tag.m_128359_(OWNER_ENTITY_TYPE_TAG, typeId.toString());
        }
        if (isWerewolfLike(entity)) {
            tag.m_128379_(OWNER_ENTITY_WEREWOLF_TAG, true);
            tag.m_128359_(OWNER_ENTITY_FORM_TAG, werewolfForm(entity));
        }
        String name = entity.m_8077_() ? entity.m_7770_().getString() : entity.m_6095_().m_20676_().getString();
        tag.m_128359_(OWNER_NAME_TAG, name == null || name.isBlank() ? "Unknown Entity" : name);
    }

    /**
     * Copies nothing unless the source has an owner UUID. Name, type and werewolf tags follow only
     * when present, and destination tags that are not overwritten are kept. m_128461_ returns an
     * empty form string if the source lacks one.
     */
    public static void copyOwner(ItemStack source, ItemStack destination) {
        if (source.m_41619_() || destination.m_41619_()) return;

        Optional<UUID> ownerId = getOwnerId(source);
        Optional<String> ownerName = getOwnerName(source);
        if (ownerId.isEmpty()) return;

        CompoundTag destinationTag = destination.m_41784_();
        destinationTag.m_128362_(OWNER_UUID_TAG, ownerId.get());
        destinationTag.m_128379_(OWNER_ENTITY_TAG, isEntityBlood(source));
        ownerName.ifPresent(name -> destinationTag.m_128359_(OWNER_NAME_TAG, name));
        getEntityTypeId(source).ifPresent(typeId -> destinationTag.m_128359_(OWNER_ENTITY_TYPE_TAG, typeId));
        CompoundTag sourceTag = source.m_41783_();
        if (sourceTag != null && sourceTag.m_128471_(OWNER_ENTITY_WEREWOLF_TAG)) {
            destinationTag.m_128379_(OWNER_ENTITY_WEREWOLF_TAG, true);
            destinationTag.m_128359_(OWNER_ENTITY_FORM_TAG, sourceTag.m_128461_(OWNER_ENTITY_FORM_TAG));
        }
    }

    public static boolean hasOwner(ItemStack stack) {
        return getOwnerId(stack).isPresent();
    }

    public static boolean isEntityBlood(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(OWNER_ENTITY_TAG);
    }

    /**
     * Only a stored UUID counts as an owner; a name alone leaves the stack unbound.
     */
    public static Optional<UUID> getOwnerId(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return Optional.empty();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128403_(OWNER_UUID_TAG)) return Optional.empty();
        return Optional.of(tag.m_128342_(OWNER_UUID_TAG));
    }

    /**
     * A blank stored name reads as absent, so callers' fallbacks apply.
     */
    public static Optional<String> getOwnerName(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return Optional.empty();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(OWNER_NAME_TAG)) return Optional.empty();
        String name = tag.m_128461_(OWNER_NAME_TAG);
        return name.isBlank() ? Optional.empty() : Optional.of(name);
    }

    public static Optional<String> getEntityTypeId(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41782_()) return Optional.empty();
        CompoundTag tag = stack.m_41783_();
        if (tag == null || !tag.m_128441_(OWNER_ENTITY_TYPE_TAG)) return Optional.empty();
        String typeId = tag.m_128461_(OWNER_ENTITY_TYPE_TAG);
        return typeId.isBlank() ? Optional.empty() : Optional.of(typeId);
    }

    /**
     * Reads only the vial's stored flag, never a live entity.
     */
    public static boolean isWerewolfBlood(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_(OWNER_ENTITY_WEREWOLF_TAG);
    }

    /**
     * True only when the vial came from a werewolf-like source and the given entity is
     * werewolf-like now.
     */
    public static boolean isCompatibleWerewolfBloodTarget(ItemStack blood, Entity entity) {
        return isWerewolfBlood(blood) && isWerewolfLike(entity);
    }

    /**
     * Matches a registry path containing werewolf in any namespace, or either persistent-data
     * flag. An entity type with no registry id gives an empty path, so only the flags can match
     * it.
     */
    public static boolean isWerewolfLike(Entity entity) {
        if (entity == null) return false;
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String path = typeId == null ? "" : typeId.m_135815_();
        return "werewolf".equals(path)
                || path.contains("werewolf")
                || entity.getPersistentData().m_128471_("iModeWerewolfVillager")
                || entity.getPersistentData().m_128471_("iModeWildWerewolfWolf");
    }

    /**
     * The villager flag is checked first, then the wolf flag, then a werewolf type path; otherwise
     * it returns the raw path, or unknown when there is no path. For example, an entity with the
     * villager flag and a werewolf type path gives day_villager.
     */
    private static String werewolfForm(Entity entity) {
        ResourceLocation typeId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String path = typeId == null ? "" : typeId.m_135815_();
        if (entity.getPersistentData().m_128471_("iModeWerewolfVillager")) {
            return "day_villager";
        }
        if (entity.getPersistentData().m_128471_("iModeWildWerewolfWolf")) {
            return "day_wolf";
        }
        if (path.contains("werewolf")) {
            return "beast";
        }
        return path.isBlank() ? "unknown" : path;
    }
}
