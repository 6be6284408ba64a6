/*
 * Draws the witch crafting workbench screen: a 244 by 202 background texture, the title, two fixed
 * labels for the crafting grids and the inventory label. Rendering follows the same order as the
 * other container screens: background dimming, then the parent's slots and items, then the hovered
 * tooltip.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.WitchCraftingMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class WitchCraftingScreen extends AbstractContainerScreen<WitchCraftingMenu> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("imode", "textures/gui/witch_crafting_workbench.png");

    public WitchCraftingScreen(WitchCraftingMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // These sizes are larger than the parent's defaults, and the inventory label moves down to
        // y 106.
        this.f_97726_ = 244;
        this.f_97727_ = 202;
        this.f_97731_ = 106;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        // The texture size passed equals the image size, so the whole texture is drawn once at the
        // screen's top-left corner without scaling.
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_,
                0.0F, 0.0F, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 7, 0xD6C5D6, false);
        // The grid labels are literal text, not translation keys. They share y 17 and sit at x 16
        // and x 138.
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Crafting Grid I"), 16, 17, 0x9E8D9E, false);
        graphics.m_280614_(this.f_96547_, Component.m_237113_("Crafting Grid II"), 138, 17, 0x9E8D9E, false);
        // The inventory label is shifted to x 41 instead of the title's x 8.
        graphics.m_280614_(this.f_96547_, this.f_169604_, 41, this.f_97731_, 0xC9BCC9, false);
    }
}
