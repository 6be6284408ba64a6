/*
 * Stores and serves the item storage of donkey and mule familiars. Slot counts come from the
 * familiar's passive type: 54 for a donkey, 27 for a mule, 0 for anything else. The items are kept
 * as a compound under STORAGE_TAG on the charm's tag and mirrored into the living familiar's
 * persistent data. openStorage opens a menu backed by FamiliarStorageContainer, which loads from
 * the charm when built and writes back to both places on every change and when the owner closes
 * it.
 */
package com.nortevia.familiar;

import com.nortevia.menu.FamiliarStorageMenu;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkHooks;

public final class FamiliarStorageData {
	public static final int DONKEY_SLOTS = 54;
	public static final int MULE_SLOTS = 27;
	public static final String STORAGE_TAG = "iModeFamiliarStorage";

	private static final String STORAGE_SIZE_TAG = "Size";

	private FamiliarStorageData() {
	}

	/**
	 * Returns 0 for non-charms and for charms with no tag. Otherwise it resolves the passive from
	 * the stored entity type id and entity data, then maps that passive to a slot count, so a
	 * charm holding a mule yields 27.
	 */
	public static int storageSlots(ItemStack charm) {
		if (!FamiliarData.isCharm(charm)) {
			return 0;
		}

		CompoundTag tag = charm.m_41783_();
		Optional<FamiliarPassiveId> passive = tag == null
				? Optional.empty()
				: FamiliarPassiveId.fromStoredTypeId(
						tag.m_128461_("iModeFamiliarEntityType"),
						tag.m_128469_("iModeFamiliarEntityData")
				);
		return passive
				.map(FamiliarStorageData::storageSlots)
				.orElse(0);
	}

	public static int storageSlots(LivingEntity familiar) {
		return FamiliarPassiveId.fromEntity(familiar)
				.map(FamiliarStorageData::storageSlots)
				.orElse(0);
	}

	/**
	 * Any passive other than DONKEY or MULE falls to 0, which callers treat as "no storage". The
	 * argument must not be null, since a switch on null throws.
	 */
	public static int storageSlots(FamiliarPassiveId passive) {
		return switch (passive) {
			case DONKEY -> DONKEY_SLOTS;
			case MULE -> MULE_SLOTS;
			default -> 0;
		};
	}

	/**
	 * Reads the charm's stored list sized to its slot count and reports whether any slot holds a
	 * non-empty stack. A charm with 0 slots is never inspected.
	 */
	public static boolean hasStoredItems(ItemStack charm) {
		int slots = storageSlots(charm);
		if (slots <= 0) {
			return false;
		}

		NonNullList<ItemStack> items = load(charm.m_41784_(), slots);
		return items.stream().anyMatch(stack -> !stack.m_41619_());
	}

	public static void openStorage(ServerPlayer player, LivingEntity familiar, ItemStack charm) {
		// Takes the smaller of the two counts, so an entity giving 54 with a charm recording a
		// mule opens only 27 slots. If either side gives 0, nothing opens.
		int slots = Math.min(storageSlots(familiar), storageSlots(charm));
		if (slots <= 0) {
			return;
		}

		familiar.m_20148_();
		NetworkHooks.openScreen(
				player,
				new SimpleMenuProvider(
						(containerId, inventory, owner) -> new FamiliarStorageMenu(containerId, inventory, charm, familiar, slots),
						Component.m_237113_(storageTitle(familiar, slots))
				),
				buffer -> {
					// The extra data sends the slot count first and then the title, and whatever
					// reads this buffer must read them in that order.
					buffer.m_130130_(slots);
					buffer.m_130070_(storageTitle(familiar, slots));
				}
		);
	}

	public static Container containerFor(ServerPlayer owner, ItemStack charm, UUID familiarId, int slots) {
		return new FamiliarStorageContainer(owner, charm, familiarId, slots);
	}

	public static Container clientContainer(int slots) {
		// Clamped to at least one slot, so a count of 0 still builds a usable one-slot container.
		return new SimpleContainer(Math.max(1, slots));
	}

	public static void copyCharmStorageToEntity(ItemStack charm, LivingEntity familiar) {
		// Skips charms with no storage or no tag, so the familiar's existing data is left
		// untouched. If the charm lacks STORAGE_TAG, nothing is written either.
		if (storageSlots(charm) <= 0 || !charm.m_41782_()) {
			return;
		}

		CompoundTag charmTag = charm.m_41784_();
		if (charmTag.m_128441_(STORAGE_TAG)) {
			familiar.getPersistentData().m_128365_(STORAGE_TAG, charmTag.m_128469_(STORAGE_TAG).m_6426_());
		}
	}

	public static void copyEntityStorageToCharm(ItemStack charm, LivingEntity familiar) {
		if (storageSlots(charm) <= 0) {
			return;
		}

		CompoundTag entityData = familiar.getPersistentData();
		if (entityData.m_128441_(STORAGE_TAG)) {
			charm.m_41784_().m_128365_(STORAGE_TAG, entityData.m_128469_(STORAGE_TAG).m_6426_());
		}
	}

	/**
	 * Moves the storage compound between two entities with no slot check; a source without
	 * STORAGE_TAG leaves the target unchanged.
	 */
	public static void copyEntityStorage(LivingEntity source, LivingEntity target) {
		CompoundTag sourceData = source.getPersistentData();
		if (sourceData.m_128441_(STORAGE_TAG)) {
			target.getPersistentData().m_128365_(STORAGE_TAG, sourceData.m_128469_(STORAGE_TAG).m_6426_());
		}
	}

	private static String storageTitle(LivingEntity familiar, int slots) {
		String name = familiar.m_5446_().getString();
		if (name == null || name.isBlank()) {
			name = slots == DONKEY_SLOTS ? "Donkey Storage" : "Mule Storage";
		}
		return name + " Storage";
	}

	/**
	 * Returns null unless the owner is in a ServerLevel and the UUID resolves to a living entity.
	 * That entity must pass m_6084_, be a familiar, and have a recorded owner id equal to the
	 * owner's m_20148_.
	 */
	private static LivingEntity findActiveFamiliar(ServerPlayer owner, UUID familiarId) {
		if (!(owner.m_9236_() instanceof ServerLevel level)) {
			return null;
		}

		Entity entity = level.m_8791_(familiarId);
		if (
				entity instanceof LivingEntity living
						&& living.m_6084_()
						&& FamiliarData.isFamiliar(living)
						&& FamiliarData.getEntityOwnerId(living).filter(owner.m_20148_()::equals).isPresent()
		) {
			return living;
		}
		return null;
	}

	private static NonNullList<ItemStack> load(CompoundTag root, int slots) {
		// The list always has at least one slot and starts empty; stored stacks are read into it
		// only when STORAGE_TAG is present.
		NonNullList<ItemStack> items = NonNullList.m_122780_(Math.max(1, slots), ItemStack.f_41583_);
		if (root.m_128441_(STORAGE_TAG)) {
			ContainerHelper.m_18980_(root.m_128469_(STORAGE_TAG), items);
		}
		return items;
	}

	/**
	 * Replaces the whole STORAGE_TAG compound and records the slot count under "Size", though load
	 * sizes lists from the caller's count rather than this value.
	 */
	private static void save(CompoundTag root, NonNullList<ItemStack> items, int slots) {
		CompoundTag storage = new CompoundTag();
		storage.m_128405_(STORAGE_SIZE_TAG, slots);
		ContainerHelper.m_18973_(storage, items);
		root.m_128365_(STORAGE_TAG, storage);
	}

	/**
	 * Server-side container bound to one owner, charm and familiar UUID, with slot count fixed at
	 * construction.
	 */
	private static final class FamiliarStorageContainer extends SimpleContainer {
		private final ServerPlayer owner;
		private final ItemStack charm;
		private final UUID familiarId;
		private final int slots;

		private FamiliarStorageContainer(ServerPlayer owner, ItemStack charm, UUID familiarId, int slots) {
			super(Math.max(1, slots));
			this.owner = owner;
			this.charm = charm;
			this.familiarId = familiarId;
			this.slots = slots;

			NonNullList<ItemStack> items = load(charm.m_41784_(), slots);
			// items.size() is max(1, slots), so the bound equals slots whenever slots is at least
			// one.
			for (int i = 0; i < Math.min(slots, items.size()); i++) {
				super.m_6836_(i, items.get(i));
			}
		}

		@Override
		public boolean m_6542_(Player player) {
			// Compares by reference, so only the exact owner instance passes, and only while the
			// charm still belongs to them.
			if (player != owner || !owner.m_6084_() || !FamiliarData.isOwnedBy(charm, owner)) {
				return false;
			}

			LivingEntity familiar = findActiveFamiliar(owner, familiarId);
			Optional<UUID> familiarCharmId = familiar == null
					? Optional.empty()
					: FamiliarData.getEntityCharmId(familiar);
			Optional<UUID> charmId = FamiliarData.getCharmId(charm);
			// The familiar must be within 8 blocks and still bound to this charm
			return familiar != null
					&& familiar.m_20280_(owner) <= 64.0D
					&& familiarCharmId.isPresent()
					&& charmId.isPresent()
					&& familiarCharmId.get().equals(charmId.get());
		}

		@Override
		public void m_6596_() {
			super.m_6596_();
			// Saving on each change keeps the charm and familiar current even if the menu is never
			// closed normally.
			saveNow();
		}

		@Override
		public void m_5785_(Player player) {
			super.m_5785_(player);
			// Only the owner's close triggers a save, because other players never pass the
			// validity check.
			if (player == owner) {
				saveNow();
			}
		}

		private void saveNow() {
			save(charm.m_41784_(), snapshot(), slots);

			LivingEntity familiar = findActiveFamiliar(owner, familiarId);
			if (familiar != null) {
				// The familiar receives the compound just written to the charm, so both hold the
				// same storage; if it is not found, only the charm is updated.
				familiar.getPersistentData().m_128365_(STORAGE_TAG, charm.m_41784_().m_128469_(STORAGE_TAG).m_6426_());
			}
		}

		private NonNullList<ItemStack> snapshot() {
			// Holds exactly slots entries, so the extra slot padded in when slots is 0 is never
			// saved.
			NonNullList<ItemStack> items = NonNullList.m_122780_(slots, ItemStack.f_41583_);
			for (int i = 0; i < slots; i++) {
				items.set(i, m_8020_(i));
			}
			return items;
		}
	}
}
