/*
 * Draws a familiar's storage screen whose height grows with the menu's row count. The background
 * draws a panel, then nine-column slot frames for the storage rows, the three player inventory
 * rows and the hotbar. Labels use the menu's own storage title rather than the screen title.
 */
package com.nortevia.client.screen;

import com.nortevia.client.IModeUiPalette;
import com.nortevia.menu.FamiliarStorageMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class FamiliarStorageScreen extends AbstractContainerScreen<FamiliarStorageMenu> {
    public FamiliarStorageScreen(FamiliarStorageMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // For example, 3 rows gives a height of 114 + 54 = 168. The inventory label then sits 94
        // above the bottom, at 74.
        this.f_97727_ = 114 + menu.rows() * 18;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        IModeUiPalette.panel(graphics, this.f_97735_, this.f_97736_, this.f_97726_, this.f_97727_);
        // Storage frames start 17 below the top, one 18-pixel step per row, with nine columns
        // each.
        for (int row = 0; row < this.f_97732_.rows(); row++) {
            for (int col = 0; col < 9; col++) {
                IModeUiPalette.slot(graphics, this.f_97735_ + 7 + col * 18, this.f_97736_ + 17 + row * 18);
            }
        }
        // This is where the player grid begins. For example, 3 rows gives 86, so the grid frames
        // start at 85 and the hotbar sits at 86 + 57 = 143.
        int inventoryY = 32 + this.f_97732_.rows() * 18;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                IModeUiPalette.slot(graphics, this.f_97735_ + 7 + col * 18, this.f_97736_ + inventoryY - 1 + row * 18);
            }
        }
        for (int col = 0; col < 9; col++) {
            IModeUiPalette.slot(graphics, this.f_97735_ + 7 + col * 18, this.f_97736_ + inventoryY + 57);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        // The title comes from the menu's storageTitle(), not the title passed to the constructor.
        graphics.m_280056_(this.f_96547_, this.f_97732_.storageTitle(), this.f_97728_, this.f_97729_, 0xFFD6C5D6, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0xFFC9BCC9, false);
    }
}
