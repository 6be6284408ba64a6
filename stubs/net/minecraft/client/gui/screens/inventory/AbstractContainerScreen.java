// Stand-in for Minecraft 1.20.1: not the real AbstractContainerScreen; declares only what the mod uses.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    /** menu */
    protected final T f_97732_;

    public AbstractContainerScreen(T menu, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.network.chat.Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    /** getMenu */
    public T m_6262_() {
        return f_97732_;
    }

    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** titleLabelX */
    protected int f_97728_ = 8;
    /** titleLabelY */
    protected int f_97729_ = 6;
    /** inventoryLabelX */
    protected int f_97730_ = 8;
    /** inventoryLabelY */
    protected int f_97731_ = f_97727_ - 94;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;
    /** playerInventoryTitle */
    protected final Component f_169604_ = Component.m_237115_("container.inventory");

    /** init: centres the image in the window */
    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels: the title and the inventory title, relative to the image */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 0x404040, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 0x404040, false);
    }

    /** render: background, widgets, then labels */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_((float) this.f_97735_, (float) this.f_97736_, 0.0F);
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
    }

    /**
     * renderTooltip: with nothing carried, the tooltip of the stack in the slot under the mouse (a
     * slot covers 16 by 16 from leftPos + x, topPos + y, and a pixel around it).
     */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!f_97732_.m_142621_().m_41619_()) {
            return;
        }
        for (net.minecraft.world.inventory.Slot slot : f_97732_.f_38839_) {
            int x = mouseX - f_97735_ - slot.f_40220_;
            int y = mouseY - f_97736_ - slot.f_40221_;
            if (x >= -1 && x < 17 && y >= -1 && y < 17 && slot.m_6657_()) {
                graphics.m_280153_(f_96547_, slot.m_7993_(), mouseX, mouseY);
                return;
            }
        }
    }

    /** containerTick */
    protected void m_181908_() {
    }

    /** tick */
    @Override
    public void m_86600_() {
        // Runs on every tick here. Minecraft instead closes the container once the player is dead
        // or removed.
        m_181908_();
    }

    /** isHovering: the mouse lies in the rectangle, given relative to the container's corner */
    protected boolean m_6774_(int x, int y, int width, int height, double mouseX, double mouseY) {
        double relX = mouseX - this.f_97735_;
        double relY = mouseY - this.f_97736_;
        // No margin is added here. Minecraft's isHovering widens the rectangle by one pixel on
        // every side.
        return relX >= x && relX < x + width && relY >= y && relY < y + height;
    }

    /** onClose: the player closes the container (the close goes to the server), then the screen is removed */
    @Override
    public void m_7379_() {
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }
}
