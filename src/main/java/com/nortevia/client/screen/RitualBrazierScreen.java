/*
 * Draws the brazier screen from IModeUiPalette panels, slot frames and filled rectangles, with no
 * texture. The background pass lays out the two machine slots and the player inventory grid, and
 * adds a flame that rises with burn progress. The label pass names the fire mode and, only while
 * burning, shows the fuel tier and power and a soul notice. Every value is read from
 * RitualBrazierMenu on each frame.
 */
package com.nortevia.client.screen;

import com.nortevia.client.IModeUiPalette;
import com.nortevia.menu.RitualBrazierMenu;
import com.nortevia.ritual.RitualFireMode;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class RitualBrazierScreen extends AbstractContainerScreen<RitualBrazierMenu> {
    public RitualBrazierScreen(RitualBrazierMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Set after super.m_7856_ and read as the x positions of the two labels drawn in
        // m_280003_.
        this.f_97728_ = 8;
        this.f_97730_ = 8;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        IModeUiPalette.panel(graphics, f_97735_, f_97736_, f_97726_, f_97727_);

        IModeUiPalette.slot(graphics, f_97735_ + 55, f_97736_ + 52);
        IModeUiPalette.slot(graphics, f_97735_ + 115, f_97736_ + 34);

        // Three rows of nine frames at an 18 px pitch starting at y 83. The last row starts at
        // 119, so the separate row at 141 leaves a 4 px gap.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 9; column++) {
                IModeUiPalette.slot(graphics, f_97735_ + 7 + column * 18, f_97736_ + 83 + row * 18);
            }
        }

        for (int column = 0; column < 9; column++) {
            IModeUiPalette.slot(graphics, f_97735_ + 7 + column * 18, f_97736_ + 141);
        }

        if (f_97732_.isBurning()) {
            int burnProgress = f_97732_.getBurnProgressScaled();
            int flameBottom = f_97736_ + 50;
            // Both rectangles grow upward from flameBottom. With burnProgress 12 the outer one is
            // 12 px tall, and the narrower inner one is 10 px tall and ends 1 px above it.
            // Math.max keeps the inner one at least 1 px tall.
            graphics.m_280509_(f_97735_ + 58, flameBottom - burnProgress, f_97735_ + 68, flameBottom, 0xFF316F70);
            graphics.m_280509_(f_97735_ + 60, flameBottom - Math.max(1, burnProgress - 2), f_97735_ + 66, flameBottom - 1, 0xFF65D8D3);
        }

        graphics.m_280509_(f_97735_ + 79, f_97736_ + 40, f_97735_ + 100, f_97736_ + 42, 0xFF5B485C);
        graphics.m_280509_(f_97735_ + 82, f_97736_ + 38, f_97735_ + 97, f_97736_ + 44, 0xFF1B1120);
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0xFFD6C5D6, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0xFFC9BCC9, false);

        RitualFireMode fireMode = f_97732_.getFireMode();
        // The switch covers all three constants with no default, so a new RitualFireMode constant
        // will not compile until it gets a label here.
        String modeText = switch (fireMode) {
            case NONE -> "Idle";
            case NORMAL_FIRE -> "Normal Fire";
            case SOUL_FIRE -> "Soul Fire";
        };
        graphics.m_280056_(this.f_96547_, modeText, 86, 18, 0xFFD6C5D6, false);

        if (f_97732_.isBurning()) {
            graphics.m_280056_(this.f_96547_, "Tier " + f_97732_.getFuelTier() + " / Fuel power " + f_97732_.getFuelPower(), 74, 63, 0xFFC9BCC9, false);
            if (f_97732_.isSoulBeingConsumed()) {
                graphics.m_280056_(this.f_96547_, "Soul active", 91, 28, 0xFF65D8D3, false);
            }
        }
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
    }
}
