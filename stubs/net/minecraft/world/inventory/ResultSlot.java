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

    /** onTake: the crafted stack is announced (ItemCraftedEvent, the grid still full), then one of each ingredient is used */
    @Override
    public void m_142406_(Player player, ItemStack stack) {
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.player.PlayerEvent.ItemCraftedEvent(player, stack, craftSlots));
        for (int i = 0; i < craftSlots.m_6643_(); i++) {
            if (!craftSlots.m_8020_(i).m_41619_()) {
                craftSlots.m_7407_(i, 1);
            }
        }
        super.m_142406_(player, stack);
    }
}
