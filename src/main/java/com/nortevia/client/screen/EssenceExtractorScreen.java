/*
 * Draws the essence extractor's container screen from one 176 by 222 texture, with a progress bar
 * over it. The bar's fill width and the hover tooltip both come from the menu's progress and
 * maxProgress values. The render order is background, then slots, then item tooltips, then the bar
 * tooltip.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.EssenceExtractorMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class EssenceExtractorScreen extends AbstractContainerScreen<EssenceExtractorMenu> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("imode", "textures/gui/essence_extractor.png");
    /**
     * The bar rectangle is given relative to the panel. The same numbers serve for drawing and for
     * the hover test.
     */
    private static final int TIME_BAR_X = 73;
    private static final int TIME_BAR_Y = 62;
    private static final int TIME_BAR_WIDTH = 28;
    private static final int TIME_BAR_HEIGHT = 6;

    public EssenceExtractorScreen(EssenceExtractorMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 222;
        // Sets the vertical position of the player inventory label, which the label pass reads.
        this.f_97731_ = 122;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, f_97726_, f_97727_, f_97726_, f_97727_);
        // The clamp to 1 keeps a zero maxProgress from becoming the divisor. For example, progress
        // 50 of 200 gives 28 * 50 / 200 = 7 pixels.
        int maxProgress = Math.max(1, this.f_97732_.maxProgress());
        int width = (int) ((float) (TIME_BAR_WIDTH * this.f_97732_.progress()) / maxProgress);
        // Nothing is drawn at zero progress. The fill's top 4 rows and bottom 2 rows use two
        // shades.
        if (width > 0) {
            graphics.m_280509_(this.f_97735_ + TIME_BAR_X, this.f_97736_ + TIME_BAR_Y, this.f_97735_ + TIME_BAR_X + width, this.f_97736_ + TIME_BAR_Y + 4, 0xFF4DC0BE);
            graphics.m_280509_(this.f_97735_ + TIME_BAR_X, this.f_97736_ + TIME_BAR_Y + 4, this.f_97735_ + TIME_BAR_X + width, this.f_97736_ + TIME_BAR_Y + TIME_BAR_HEIGHT, 0xFF65D8D3);
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        // The tooltip is drawn after the slot tooltips, so it appears on top when the bar is
        // hovered.
        if (this.m_6774_(TIME_BAR_X, TIME_BAR_Y, TIME_BAR_WIDTH, TIME_BAR_HEIGHT, mouseX, mouseY)) {
            int remainingTicks = Math.max(0, this.f_97732_.maxProgress() - this.f_97732_.progress());
            // This rounds up to whole seconds at 20 ticks per second. For example, 21 ticks gives
            // (21 + 19) / 20 = 2. The result is shown only when progress is above 0; otherwise the
            // text is "Idle".
            int remainingSeconds = (remainingTicks + 19) / 20;
            String message = this.f_97732_.progress() > 0 ? "Time left: " + remainingSeconds + "s" : "Idle";
            graphics.m_280557_(this.f_96547_, Component.m_237113_(message), mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 0xD6C5D6, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, 0xC9BCC9, false);
    }
}
