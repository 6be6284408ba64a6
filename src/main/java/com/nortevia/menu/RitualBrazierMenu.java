/*
 * Runs the menu for a ritual brazier. Two slots are backed by the brazier's item handler: slot 0
 * takes only fuels known to RitualFuelRegistry, and slot 1 refuses every stack. The player's 27
 * main and 9 hotbar slots follow, and seven ints of brazier state are synced through data. The
 * client constructor finds the block entity at the position read from the buffer and starts with
 * empty data. The getters decode those seven values for the screen.
 */
package com.nortevia.menu;

import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.registry.ModMenus;
import com.nortevia.ritual.RitualFireMode;
import com.nortevia.ritual.RitualFuelRegistry;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.SlotItemHandler;

public class RitualBrazierMenu extends AbstractContainerMenu {
    /**
     * Data layout: 0 burn time, 1 max burn time, 2 fuel power, 3 fuel tier, 4 fire mode ordinal, 5
     * soul flag (non-zero is true), 6 ash output.
     */
    public static final int DATA_COUNT = 7;

    private final RitualBrazierBlockEntity brazier;
    private final ContainerData data;

    public RitualBrazierMenu(int containerId, Inventory playerInventory, FriendlyByteBuf buffer) {
        this(containerId, playerInventory, getBrazierBlockEntity(playerInventory, buffer), new SimpleContainerData(DATA_COUNT));
    }

    public RitualBrazierMenu(int containerId, Inventory playerInventory, RitualBrazierBlockEntity brazier, ContainerData data) {
        super(ModMenus.RITUAL_BRAZIER_MENU.get(), containerId);
        this.brazier = brazier;
        this.data = data;

        this.m_38897_(new FuelSlot(brazier, 56, 53));
        this.m_38897_(new AshSlot(brazier, 116, 35));

        addPlayerInventory(playerInventory);
        addPlayerHotbar(playerInventory);

        this.m_38884_(data);
    }

    private static RitualBrazierBlockEntity getBrazierBlockEntity(Inventory playerInventory, FriendlyByteBuf buffer) {
        var be = playerInventory.f_35978_.m_9236_().m_7702_(buffer.m_130135_());
        if (be instanceof RitualBrazierBlockEntity brazier) {
            return brazier;
        }
        // Fails loudly instead of building a menu without a brazier.
        throw new IllegalStateException("Expected RitualBrazierBlockEntity");
    }

    @Override
    public boolean m_6875_(Player player) {
        // Passes when the m_203195_ check between the brazier's position and the player's position
        // holds at 8.0.
        return this.brazier.m_58899_().m_203195_(player.m_20182_(), 8.0D);
    }

    public boolean isBurning() {
        return data.m_6413_(0) > 0;
    }

    public int getBurnProgressScaled() {
        int burnTime = data.m_6413_(0);
        int maxBurnTime = data.m_6413_(1);
        if (maxBurnTime <= 0 || burnTime <= 0) return 0;
        // Scales the remaining burn time to the range 0 to 13 with integer division. For example,
        // 100 of 200 gives 1300 / 200 = 6.
        return burnTime * 13 / maxBurnTime;
    }

    public int getBurnTime() { return data.m_6413_(0); }
    public int getMaxBurnTime() { return data.m_6413_(1); }
    public int getFuelPower() { return data.m_6413_(2); }
    public int getFuelTier() { return data.m_6413_(3); }
    public RitualFireMode getFireMode() {
        int ordinal = data.m_6413_(4);
        RitualFireMode[] modes = RitualFireMode.values();
        // An out-of-range ordinal, such as one seen before the first sync is correct, maps to NONE
        // instead of throwing.
        return ordinal >= 0 && ordinal < modes.length ? modes[ordinal] : RitualFireMode.NONE;
    }
    public boolean isSoulBeingConsumed() { return data.m_6413_(5) != 0; }
    public int getAshOutput() { return data.m_6413_(6); }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        ItemStack result = ItemStack.f_41583_;
        Slot slot = this.f_38839_.get(index);

        if (slot != null && slot.m_6657_()) {
            ItemStack originalStack = slot.m_7993_();
            result = originalStack.m_41777_();

            // Menu layout: 0 and 1 are brazier slots, 2 to 28 main inventory, 29 to 37 hotbar;
            // every end bound is exclusive.
            int containerSlots = 2;
            int inventoryStart = containerSlots;
            int inventoryEnd = inventoryStart + 27;
            int hotbarStart = inventoryEnd;
            int hotbarEnd = hotbarStart + 9;

            if (index < containerSlots) {
                if (!this.m_38903_(originalStack, inventoryStart, hotbarEnd, true)) {
                    return ItemStack.f_41583_;
                }
            } else if (RitualFuelRegistry.isFuel(originalStack)) {
                if (!this.m_38903_(originalStack, 0, 1, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index >= inventoryStart && index < inventoryEnd) {
                if (!this.m_38903_(originalStack, hotbarStart, hotbarEnd, false)) {
                    return ItemStack.f_41583_;
                }
            } else if (index >= hotbarStart && index < hotbarEnd) {
                if (!this.m_38903_(originalStack, inventoryStart, inventoryEnd, false)) {
                    return ItemStack.f_41583_;
                }
            } else {
                return ItemStack.f_41583_;
            }

            // An emptied stack clears the slot; otherwise m_6654_ is called on the slot.
            if (originalStack.m_41619_()) {
                slot.m_5852_(ItemStack.f_41583_);
            } else {
                slot.m_6654_();
            }
        }

        return result;
    }

    /**
     * Main inventory indices 9 to 35 sit in rows at y 84, 102 and 120, placed before the hotbar so
     * the index ranges in m_7648_ line up.
     */
    private void addPlayerInventory(Inventory playerInventory) {
        for (int row = 0; row < 3; ++row) {
            for (int column = 0; column < 9; ++column) {
                this.m_38897_(new Slot(playerInventory, column + row * 9 + 9, 8 + column * 18, 84 + row * 18));
            }
        }
    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for (int column = 0; column < 9; ++column) {
            this.m_38897_(new Slot(playerInventory, column, 8 + column * 18, 142));
        }
    }

    private static class FuelSlot extends SlotItemHandler {
        public FuelSlot(RitualBrazierBlockEntity brazier, int x, int y) {
            super(brazier.getItemHandler(), 0, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return RitualFuelRegistry.isFuel(stack);
        }
    }

    private static class AshSlot extends SlotItemHandler {
        public AshSlot(RitualBrazierBlockEntity brazier, int x, int y) {
            super(brazier.getItemHandler(), 1, x, y);
        }

        @Override
        public boolean m_5857_(ItemStack stack) {
            return false;
        }
    }
}
