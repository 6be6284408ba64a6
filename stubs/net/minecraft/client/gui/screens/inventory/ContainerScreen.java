// Stand-in for Minecraft 1.20.1: not the real ContainerScreen; only what the stand-in client shows for the mod's chest menus.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** The plain chest screen: the chest's rows above the player's inventory, with their two titles. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97727_ = 114 + menu.m_39265_() * 18;
        this.f_97731_ = this.f_97727_ - 94;
    }

    /** renderBg: the chest's art; the stand-in draws no textures */
    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
