// Stand-in for Minecraft 1.20.1: not the real AnvilMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilMenu extends AbstractContainerMenu {

    public AnvilMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        this.player = inventory.f_35978_;
        addAnvilSlots(inventory);
    }

    public AnvilMenu(int containerId) {
        super(null, containerId);
        this.player = null;
        addAnvilSlots(null);
    }

    /**
     * quickMoveStack: the result goes into the inventory (taken as a click takes it, only when it
     * may be picked up), the inputs go back into the inventory, inventory stacks into the inputs.
     */
    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = m_38853_(index);
        if (!slot.m_6657_() || index == RESULT_SLOT && !mayTakeResult(player)) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();
        int end = f_38839_.size();
        boolean moved = index <= RESULT_SLOT ? m_38903_(stack, RESULT_SLOT + 1, end, true) : m_38903_(stack, 0, RESULT_SLOT, false);
        if (!moved) {
            return ItemStack.f_41583_;
        }
        if (stack.m_41619_()) {
            slot.m_5852_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        if (index == RESULT_SLOT) {
            onTakeResult(player, original);
        }
        return original;
    }

    @Override
    public boolean m_6875_(Player player) {
        // This is always true here. Minecraft requires the anvil block to still be there and the
        // player to be within eight blocks of it.
        return true;
    }

    /** The left input, the right input and the result, then the player's inventory. */
    public static final int RESULT_SLOT = 2;
    private final Player player;
    private final net.minecraft.world.SimpleContainer inputs = new net.minecraft.world.SimpleContainer(2) {
        @Override
        public void m_6596_() {
            super.m_6596_();
            m_6199_(this);
        }
    };
    private final net.minecraft.world.SimpleContainer result = new net.minecraft.world.SimpleContainer(1);
    private int cost;
    private int repairItemCountCost;
    private String itemName;

    private void addAnvilSlots(Inventory inventory) {
        m_38897_(new Slot(inputs, 0, 27, 47));
        m_38897_(new Slot(inputs, 1, 76, 47));
        m_38897_(new Slot(result, 0, 134, 47) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });
        if (inventory != null) {
            for (int i = 9; i < 36; i++) {
                m_38897_(new Slot(inventory, i, 8 + (i % 9) * 18, 84 + (i / 9 - 1) * 18));
            }
            for (int i = 0; i < 9; i++) {
                m_38897_(new Slot(inventory, i, 8 + i * 18, 142));
            }
        }
    }

    /**
     * slotsChanged: a change of the inputs makes the result again. Forge's AnvilUpdateEvent decides
     * it: cancelled, there is no result; an output set is the result with its level and material
     * costs. The stand-in makes no vanilla repair or enchantment combination of its own.
     */
    @Override
    public void m_6199_(net.minecraft.world.Container container) {
        if (container != inputs) {
            return;
        }
        ItemStack left = inputs.m_8020_(0);
        ItemStack right = inputs.m_8020_(1);
        result.m_6836_(0, ItemStack.f_41583_);
        cost = 0;
        repairItemCountCost = 0;
        if (left.m_41619_() || right.m_41619_()) {
            return;
        }
        net.minecraftforge.event.AnvilUpdateEvent event = new net.minecraftforge.event.AnvilUpdateEvent(left, right, itemName, 0, player);
        if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event) || event.getOutput().m_41619_()) {
            return;
        }
        result.m_6836_(0, event.getOutput());
        cost = (int) event.getCost();
        repairItemCountCost = event.getMaterialCost();
    }

    /** mayPickup of the result: something to pay for, and the levels to pay it (creative pays nothing). */
    private boolean mayTakeResult(Player player) {
        return cost > 0 && (player.m_150110_().f_35937_ || player.f_36078_ >= cost);
    }

    /**
     * onTake of the result: the levels are paid, Forge's AnvilRepairEvent fires, the left input is
     * used up and the right one loses its material cost (all of it when there is none).
     */
    private void onTakeResult(Player player, ItemStack taken) {
        if (!player.m_150110_().f_35937_) {
            player.m_6756_(-cost);
        }
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                new net.minecraftforge.event.entity.player.AnvilRepairEvent(player, inputs.m_8020_(0), inputs.m_8020_(1), taken));
        ItemStack right = inputs.m_8020_(1);
        inputs.f_19147_.set(0, ItemStack.f_41583_);
        if (repairItemCountCost > 0 && !right.m_41619_() && right.m_41613_() > repairItemCountCost) {
            right.m_41774_(repairItemCountCost);
        } else {
            inputs.f_19147_.set(1, ItemStack.f_41583_);
        }
        // Minecraft may also damage the anvil at this point, with a 12% chance by default. This
        // never does.
        cost = 0;
        repairItemCountCost = 0;
    }

    /** getCost */
    public int m_39028_() {
        return cost;
    }

    /** setItemName: the name typed in the anvil; the result is made again. */
    public boolean m_39020_(String name) {
        this.itemName = name;
        m_6199_(inputs);
        return true;
    }

    /** removed: the inputs go back to the player, as the carried stack does. */
    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        m_150411_(player, inputs);
    }
}
