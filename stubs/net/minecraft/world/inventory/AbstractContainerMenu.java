// Stand-in for Minecraft 1.20.1: not the real AbstractContainerMenu; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {

    /** slots */
    public final NonNullList<Slot> f_38839_ = new NonNullList<>();
    /** containerId */
    public final int f_38840_;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.f_38840_ = containerId;
    }

    /** getType */
    public MenuType<?> m_6772_() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    /** addSlot: the slot learns its index in the menu */
    protected Slot m_38897_(Slot slot) {
        slot.f_40219_ = f_38839_.size();
        f_38839_.add(slot);
        return slot;
    }

    /** getSlot */
    public Slot m_38853_(int index) {
        return f_38839_.get(index);
    }

    /** broadcastChanges: the stand-in's client reads the same stacks, so nothing is sent */
    public void m_38946_() {
    }

    /** clickMenuButton */
    public boolean m_6366_(Player player, int id) {
        return false;
    }

    /** stillValid */
    public abstract boolean m_6875_(Player player);

    /** quickMoveStack */
    public abstract ItemStack m_7648_(Player player, int index);

    /** removed: the carried stack goes back to the player. */
    public void m_6877_(Player player) {
        // This runs on either side. Minecraft returns the carried stack only for a server player,
        // and drops it if that player is dead or disconnected.
        if (!carried.m_41619_()) {
            if (!player.m_150109_().m_36054_(carried)) {
                player.m_36176_(carried, false);
            }
            carried = ItemStack.f_41583_;
        }
    }

    private final List<ContainerData> dataSlots = new ArrayList<>();

    private ItemStack carried = ItemStack.f_41583_;

    /** The menu's type. */
    public MenuType<?> getMenuType() {
        return menuType;
    }

    /** addDataSlots */
    protected void m_38884_(ContainerData data) {
        dataSlots.add(data);
    }

    /** checkContainerSize */
    protected static void m_38869_(Container container, int minimum) {
        if (container.m_6643_() < minimum) {
            throw new IllegalArgumentException("Container size " + container.m_6643_() + " is smaller than expected " + minimum);
        }
    }

    /** stillValid: the block is still there and the player within eight blocks of it. */
    protected static boolean m_38889_(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.m_8055_(pos).m_60713_(block)
                && player.m_20275_(pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D) <= 64.0D, true);
    }

    /** getRedstoneSignalFromContainer: 0 when empty, else 1..15 by fullness. */
    public static int m_38938_(Container container) {
        if (container == null) {
            return 0;
        }
        float fullness = 0.0F;
        boolean any = false;
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8020_(i);
            if (!stack.m_41619_()) {
                fullness += (float) stack.m_41613_() / Math.min(container.m_6893_(), stack.m_41741_());
                any = true;
            }
        }
        fullness /= container.m_6643_();
        return (int) Math.floor(fullness * 14.0F) + (any ? 1 : 0);
    }

    /**
     * moveItemStackTo: merges the stack into matching slots of [start, end), then into empty ones,
     * walking backwards when reverse; true if anything moved.
     */
    protected boolean m_38903_(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.m_41753_()) {
            for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
                Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
                ItemStack held = slot.m_7993_();
                if (!held.m_41619_() && ItemStack.m_150942_(stack, held)) {
                    int max = Math.min(slot.m_5866_(held), held.m_41741_());
                    int room = max - held.m_41613_();
                    if (room > 0) {
                        int count = Math.min(room, stack.m_41613_());
                        held.m_41769_(count);
                        stack.m_41774_(count);
                        slot.m_6654_();
                        moved = true;
                    }
                }
            }
        }
        for (int n = 0; n < end - start && !stack.m_41619_(); n++) {
            Slot slot = f_38839_.get(reverse ? end - 1 - n : start + n);
            if (slot.m_7993_().m_41619_() && slot.m_5857_(stack)) {
                int count = Math.min(stack.m_41613_(), slot.m_5866_(stack));
                slot.m_269060_(stack.m_41620_(count));
                moved = true;
                break;
            }
        }
        return moved;
    }

    /** slotsChanged */
    public void m_6199_(Container container) {
    }

    /** canTakeItemForPickAll */
    public boolean m_5882_(ItemStack stack, Slot slot) {
        return true;
    }

    /** getCarried */
    public ItemStack m_142621_() {
        return carried;
    }

    /** setCarried */
    public void m_142503_(ItemStack stack) {
        this.carried = stack;
    }

    private int stateId;

    /** clearContainer: the container's stacks go back to the player, or drop at them. */
    protected void m_150411_(Player player, Container container) {
        for (int i = 0; i < container.m_6643_(); i++) {
            ItemStack stack = container.m_8016_(i);
            if (!stack.m_41619_() && !player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
        }
    }

    /** incrementStateId */
    public int m_182425_() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    /** setRemoteSlot: the client shares this process, so there is no remote copy to track. */
    public void m_150404_(int slot, ItemStack stack) {
    }
}
