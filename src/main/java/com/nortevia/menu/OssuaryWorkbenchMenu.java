/*
 * Runs a workbench menu with 30 machine slots followed by 36 player slots, and syncs five ints of
 * progress data. Container slots 0 and 1 take only unidentified ancient remains; slots 2 to 28 and
 * slot 29 reject any stack placed by the player. The buffer constructor ignores its buffer and
 * builds an empty container, empty data and ContainerLevelAccess.f_39287_. The other constructor
 * receives the real container, data and access. Shift-moves send machine items to the player
 * slots, and send player remains only into the two input slots.
 */
package com.nortevia.menu;

import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class OssuaryWorkbenchMenu extends AbstractContainerMenu {
    private static final int MACHINE_SLOTS = 30;
    private static final int PLAYER_START = MACHINE_SLOTS;
    /**
     * PLAYER_END is 66 and exclusive, so the player slots span menu indices 30 to 65.
     */
    private static final int PLAYER_END = PLAYER_START + 36;

    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    public OssuaryWorkbenchMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, new SimpleContainer(MACHINE_SLOTS), new SimpleContainerData(5), ContainerLevelAccess.f_39287_);
    }

    public OssuaryWorkbenchMenu(int id, Inventory inventory, Container container, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.OSSUARY_WORKBENCH_MENU.get(), id);
        m_38869_(container, MACHINE_SLOTS);
        this.container = container;
        this.data = data;
        this.access = access;

        this.m_38897_(new Slot(container, 0, 36, 19) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get());
            }
        });
        this.m_38897_(new Slot(container, 1, 124, 19) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return stack.m_150930_(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get());
            }
        });

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // The grid covers container indices 2 to 28; for example, row 2, column 8 maps to
                // 28.
                int slotIndex = 2 + row * 9 + col;
                this.m_38897_(new Slot(container, slotIndex, 8 + col * 18, 51 + row * 18) {
                    @Override
                    public boolean m_5857_(ItemStack stack) {
                        return false;
                    }
                });
            }
        }

        this.m_38897_(new Slot(container, 29, 151, 108) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 147 + row * 18));
            }
        }
        for (int col = 0; col < 9; ++col) {
            this.m_38897_(new Slot(inventory, col, 8 + col * 18, 205));
        }
        // Registers the five data values after all slots have been added.
        this.m_38884_(data);
    }

    /**
     * Data indices 0 and 1 feed the two identify getters, 2 the salvage progress, and 3 and 4 the
     * two maximums.
     */
    public int identifyProgress1() { return data.m_6413_(0); }
    public int identifyProgress2() { return data.m_6413_(1); }
    public int salvageProgress() { return data.m_6413_(2); }
    /**
     * The floor of 1 keeps a progress divided by this max from dividing by zero, including before
     * the first sync, when the values are 0.
     */
    public int identifyMax() { return Math.max(1, data.m_6413_(3)); }
    public int salvageMax() { return Math.max(1, data.m_6413_(4)); }

    @Override
    public boolean m_6875_(Player player) {
        // Both the container check and the access check against the ossuary workbench block must
        // pass.
        return container.m_6542_(player) && m_38889_(access, player, ModBlocks.OSSUARY_WORKBENCH.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = this.f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();
        // Machine stacks (indices below 30) merge into player slots 30 to 65, with the final flag
        // true.
        if (index < MACHINE_SLOTS) {
            if (!this.m_38903_(stack, PLAYER_START, PLAYER_END, true)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Player stacks other than unidentified ancient remains do not move. Remains merge
            // only into input slots 0 and 1, since the end index 2 is exclusive.
            if (!stack.m_150930_(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get())) {
                return ItemStack.f_41583_;
            }
            if (!this.m_38903_(stack, 0, 2, false)) {
                return ItemStack.f_41583_;
            }
        }
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        // If the count did not change, it returns empty and skips m_142406_.
        if (stack.m_41613_() == copy.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return copy;
    }
}
