// Stand-in for Minecraft 1.20.1: not the real ResultSlot; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ResultSlot extends Slot {

    private final Player player;
    private final CraftingContainer craftSlots;

    public ResultSlot(Player player, CraftingContainer craftSlots, Container container, int slot, int x, int y) {
        super(container, slot, x, y);
        this.player = player;
        this.craftSlots = craftSlots;
    }

    @Override
    public boolean m_5857_(ItemStack stack) {
        return false;
    }

    @Override
    public void m_142406_(Player player, ItemStack stack) {
        // Vanilla also leaves recipe remainders (empty buckets) in the grid; this stub never does.
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            if (!craftSlots.m_8020_(i).m_41619_()) {
                craftSlots.m_7407_(i, 1);
            }
        }
        super.m_142406_(player, stack);
    }

    /**
     * onQuickCraft: a shift-click moved the crafted stack out (original is the stack before, taken
     * what stayed); when any moved, the crafting is announced with ItemCraftedEvent, the grid still
     * full, before onTake uses the ingredients.
     */
    @Override
    public void m_40234_(ItemStack taken, ItemStack original) {
        if (original.m_41613_() > taken.m_41613_()) {
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(player, original, craftSlots));
        }
    }
}
