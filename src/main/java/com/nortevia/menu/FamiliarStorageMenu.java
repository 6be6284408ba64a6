/*
 * Opens a familiar's storage as a grid of 9 to 54 slots in rows of nine, above the player's
 * inventory. On the server, the charm and familiar pick the stored container through
 * FamiliarStorageData. On the client, the slot count and title come from the opening buffer and a
 * client container of that size is used. Storage slots refuse familiar charms, both on direct
 * placement and when shift-clicking from the player side. The storage gets m_5856_ with the player
 * during construction and m_5785_ when the menu is removed.
 */
package com.nortevia.menu;

import com.nortevia.familiar.FamiliarData;
import com.nortevia.familiar.FamiliarStorageData;
import com.nortevia.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class FamiliarStorageMenu extends AbstractContainerMenu {
    private final Container storage;
    private final int storageSlots;
    private final int rows;
    private final String title;

    /**
     * Reads the slot count, clamped to 9..54, and then the title, in that order, so the buffer
     * must be written the same way. Charm and familiar are null here, so createStorage takes the
     * client branch.
     */
    public FamiliarStorageMenu(int windowId, Inventory inventory, FriendlyByteBuf data) {
        this(windowId, inventory, Math.max(9, Math.min(54, data.m_130242_())), data.m_130277_(), null, null);
    }

    public FamiliarStorageMenu(int windowId, Inventory inventory, ItemStack charm, LivingEntity familiar, int slots) {
        this(windowId, inventory, slots, familiar.m_5446_().getString() + " Storage", charm, familiar);
    }

    private FamiliarStorageMenu(int windowId, Inventory inventory, int slots, String title, ItemStack charm, LivingEntity familiar) {
        super(ModMenus.FAMILIAR_STORAGE_MENU.get(), windowId);
        // The count is clamped to 9..54, and rows is the clamped count divided by nine, rounded
        // down. For example, 27 gives 3 rows, while 100 is clamped to 54 and gives 6 rows.
        this.storageSlots = Math.max(9, Math.min(54, slots));
        this.rows = Math.max(1, this.storageSlots / 9);
        // A null or blank title falls back to "Familiar Storage".
        this.title = title == null || title.isBlank() ? "Familiar Storage" : title;
        this.storage = createStorage(inventory, charm, familiar, this.storageSlots);
        // Checks that the storage has at least storageSlots slots before any slot is built on it.
        m_38869_(this.storage, this.storageSlots);
        this.storage.m_5856_(inventory.f_35978_);

        for (int row = 0; row < this.rows; row++) {
            for (int column = 0; column < 9; column++) {
                int index = column + row * 9;
                m_38897_(new StorageSlot(this.storage, index, 8 + column * 18, 18 + row * 18));
            }
        }

        // The player grid sits 14 pixels below the storage rows. With 3 rows, the main rows start
        // at y 86 and the hotbar at y 144. Menu indexes run storage first, then the main
        // inventory, then the hotbar.
        int inventoryY = 32 + this.rows * 18;
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                m_38897_(new Slot(inventory, column + row * 9 + 9, 8 + column * 18, inventoryY + row * 18));
            }
        }
        for (int column = 0; column < 9; column++) {
            m_38897_(new Slot(inventory, column, 8 + column * 18, inventoryY + 58));
        }
    }

    private static Container createStorage(Inventory inventory, ItemStack charm, LivingEntity familiar, int slots) {
        // Only a server-side player with both a charm and a familiar gets the stored container. It
        // is keyed by the charm, the familiar's m_20148_ value and the slot count. Every other
        // case gets a client container of the same size.
        if (inventory.f_35978_ instanceof ServerPlayer serverPlayer && charm != null && familiar != null) {
            return FamiliarStorageData.containerFor(serverPlayer, charm, familiar.m_20148_(), slots);
        }
        return FamiliarStorageData.clientContainer(slots);
    }

    public int rows() {
        return rows;
    }

    public String storageTitle() {
        return title;
    }

    @Override
    public boolean m_6875_(Player player) {
        return storage.m_6542_(player);
    }

    @Override
    public void m_6877_(Player player) {
        // Calls m_5785_ on the storage after the base removal, which pairs it with the m_5856_
        // call made in the constructor.
        super.m_6877_(player);
        storage.m_5785_(player);
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }

        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int storageStart = 0;
        int storageEnd = rows * 9;
        // Player slots follow the storage slots, so their range shifts with the row count; 36
        // covers the 27 main slots plus 9 hotbar slots.
        int inventoryStart = storageEnd;
        int inventoryEnd = inventoryStart + 36;

        // Storage items move to the player slots, searching backwards from the last one. Player
        // items move into storage from the first slot forward, and charms are refused before any
        // move is tried.
        if (index < storageEnd) {
            if (!m_38903_(stack, inventoryStart, inventoryEnd, true)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (FamiliarData.isCharm(stack) || !m_38903_(stack, storageStart, storageEnd, false)) {
                return ItemStack.f_41583_;
            }
        }

        // An emptied slot is cleared and a partial move only marks it changed. An unchanged count
        // returns the empty stack, so the caller stops repeating the move.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }

    /**
     * A storage slot that accepts anything except familiar charms, so charms cannot be placed into
     * storage by hand either.
     */
    private static final class StorageSlot extends Slot {
        private StorageSlot(Container container, int slot, int x, int y) {
            super(container, slot, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return !FamiliarData.isCharm(stack);
        }
    }
}
