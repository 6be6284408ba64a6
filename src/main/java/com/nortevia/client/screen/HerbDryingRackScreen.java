/*
 * Draws the drying rack's container screen: a 176 by 166 background texture, five vertical
 * progress bars read from the menu's per-slot progress, and the title and inventory labels.
 * Rendering runs background dimming, then the parent's slots and items, then the hovered tooltip.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.HerbDryingRackMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class HerbDryingRackScreen extends AbstractContainerScreen<HerbDryingRackMenu> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("imode", "textures/gui/herb_drying_rack.png");

    public HerbDryingRackScreen(HerbDryingRackMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // Sets the image width, image height and the y of the inventory label.
        this.f_97726_ = 176;
        this.f_97727_ = 166;
        this.f_97731_ = 72;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_, this.f_97726_, this.f_97727_);

        for (int slot = 0; slot < 5; slot++) {
            // Progress bar height scaled to 14 pixels over a full drying time of 1200 ticks
            int height = (int) (14.0F * this.f_97732_.progress(slot) / 1200.0F);
            // Integer truncation gives 0 for progress below 86, so no bar is drawn; 600 gives 7
            // pixels.
            if (height <= 0) {
                continue;
            }
            // Bars sit 18 pixels apart starting at x 49, and grow upward from a fixed bottom at y
            // 59.
            int x = this.f_97735_ + 49 + slot * 18;
            int y = this.f_97736_ + 59 - height;
            graphics.m_280509_(x, y, x + 8, this.f_97736_ + 59, 0xFF316F70);
            // The lighter fill is 6 pixels wide inside the 8-pixel dark bar, which leaves a
            // one-pixel dark edge on each side.
            graphics.m_280509_(x + 1, y, x + 7, this.f_97736_ + 59, 0xFF65D8D3);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Tooltips come last so they draw over slots and items; dimming comes first so it sits
        // beneath everything.
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 0xD6C5D6, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, 0xC9BCC9, false);
    }
}
