/*
 * Draws a 176×230 screen for an OssuaryWorkbenchMenu from one texture, then overlays state read
 * from the menu on every frame: a two-tone salvage bar along the bottom, translucent fills rising
 * over two input slots, and a countdown tooltip while the mouse is over the bar. The screen keeps
 * no progress state of its own.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.OssuaryWorkbenchMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

/**
 * 骸核工作台屏
 *
 * 装饰 UI：
 *  - 底部进度条（salvageProgress）— 仅在有进度时绘制
 *  - 两个输入格位上叠加鉴定进度 tint
 *  - Hover tooltip: "Core in 12s" 风格（进度为 0 时显示 Idle）
 */
public class OssuaryWorkbenchScreen extends AbstractContainerScreen<OssuaryWorkbenchMenu> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("imode", "textures/gui/ossuary_workbench.png");
    private static final int BAR_X = 8;
    private static final int BAR_Y = 113;
    private static final int BAR_W = 132;
    private static final int BAR_H = 8;

    public OssuaryWorkbenchScreen(OssuaryWorkbenchMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        this.f_97726_ = 176;
        this.f_97727_ = 230;
        this.f_97731_ = 133;
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        graphics.m_280163_(TEXTURE, this.f_97735_, this.f_97736_, 0.0F, 0.0F, this.f_97726_, this.f_97727_,
                this.f_97726_, this.f_97727_);

        int progress = this.f_97732_.salvageProgress();
        int max = this.f_97732_.salvageMax();
        // Scales progress onto the 132 px bar: progress 50 of max 100 gives 132*50/100 = 66 px,
        // with the division done in float and then truncated.
        int fillW = (int) ((float) (BAR_W * progress) / max);
        if (fillW > 0) {
            // The fill starts one pixel inside the bar's left and top edges and is drawn as two 3
            // px bands: rows 1–3 in one colour and rows 4–6 in the other.
            graphics.m_280509_(this.f_97735_ + BAR_X + 1, this.f_97736_ + BAR_Y + 1,
                    this.f_97735_ + BAR_X + 1 + fillW, this.f_97736_ + BAR_Y + 4,
                    0xFF49C6C1);
            graphics.m_280509_(this.f_97735_ + BAR_X + 1, this.f_97736_ + BAR_Y + 4,
                    this.f_97735_ + BAR_X + 1 + fillW, this.f_97736_ + BAR_Y + BAR_H - 1,
                    0xFF8661C7);
        }

        drawInputProgress(graphics, 36, 19, this.f_97732_.identifyProgress1());
        drawInputProgress(graphics, 124, 19, this.f_97732_.identifyProgress2());
    }

    private void drawInputProgress(GuiGraphics graphics, int x, int y, int progress) {
        if (progress <= 0) {
            return;
        }
        int barH = 14;
        // Maps progress onto 14 px and fills upward from the slot's bottom at y+16: progress 5 of
        // identifyMax 10 gives 7 px, covering y+9 to y+16, with alpha 0x66 so the slot stays
        // visible beneath.
        int filled = (int) ((float) (barH * progress) / f_97732_.identifyMax());
        graphics.m_280509_(this.f_97735_ + x + 2, this.f_97736_ + y + 16 - filled,
                this.f_97735_ + x + 16, this.f_97736_ + y + 16, 0x6659D8D3);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        this.m_280072_(graphics, mouseX, mouseY);
        if (m_6774_(BAR_X, BAR_Y, BAR_W, BAR_H, mouseX, mouseY)) {
            // Remaining ticks are rounded up to whole seconds at 20 per second: max 200 and
            // progress 150 leave 50, and (50+19)/20 = 3; the clamp stops a negative count if
            // progress passes max.
            int seconds = (Math.max(0, f_97732_.salvageMax() - f_97732_.salvageProgress()) + 19) / 20;
            graphics.m_280557_(this.f_96547_, Component.m_237113_(
                    f_97732_.salvageProgress() > 0 ? "Core in " + seconds + "s" : "Idle"),
                    mouseX, mouseY);
        }
    }

    @Override
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, 8, 6, 0xD6C5D6, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, 8, this.f_97731_, 0xC9BCC9, false);
    }
}
