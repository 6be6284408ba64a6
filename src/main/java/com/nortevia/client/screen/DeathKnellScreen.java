/*
 * Shows a centred command panel for controlling undead followers, built from a
 * DeathKnellScreenState snapshot handed in at construction. Init lays out four rows of buttons,
 * and each button owns a prebuilt command packet. A click sends that packet to the server on the
 * ritual FX channel. Every frame, the render pass draws the panel background, the text lines read
 * from the state, and the hint lines, then lets the base screen draw the buttons over it.
 */
package com.nortevia.client.screen;

import com.nortevia.necromancy.DeathKnellCommandType;
import com.nortevia.necromancy.DeathKnellScreenState;
import com.nortevia.necromancy.NecromancyCombatStance;
import com.nortevia.necromancy.NecromancyCommandScope;
import com.nortevia.necromancy.NecromancyMovementOrder;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.DeathKnellCommandC2SPacket;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DeathKnellScreen extends Screen {
    /**
     * The panel size is used both to centre the layout and to place the hint block near the bottom
     * edge.
     */
    private static final int PANEL_WIDTH = 232;
    private static final int PANEL_HEIGHT = 214;

    private final DeathKnellScreenState state;

    public DeathKnellScreen(DeathKnellScreenState state) {
        super(Component.m_237115_("screen.imode.death_knell.title"));
        this.state = state;
    }

    @Override
    protected void m_7856_() {
        // This centres the panel. For example, a 480-wide screen gives left = (480 - 232) / 2 =
        // 124.
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = (this.f_96544_ - PANEL_HEIGHT) / 2;
        // The first button row sits at 84 below the panel top, under the five status lines drawn
        // in the render pass. Each later row moves down 24: 20 for the button height plus a
        // 4-pixel gap.
        int y0 = top + 84;
        // Enum choices are sent as ordinal() values, so the server must decode them in the same
        // constant order. Reordering NecromancyMovementOrder, NecromancyCombatStance or
        // NecromancyCommandScope changes what a button means.
        addButton(left + 12, y0, 98, Component.m_237115_("screen.imode.death_knell.follow"), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_MOVEMENT, NecromancyMovementOrder.FOLLOW.ordinal()));
        addButton(left + 122, y0, 98, Component.m_237115_("screen.imode.death_knell.clear_selection"), new DeathKnellCommandC2SPacket(DeathKnellCommandType.CLEAR_SELECTION, 0));

        y0 += 24;
        addButton(left + 12, y0, 64, NecromancyCombatStance.AGGRESSIVE.display(), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, NecromancyCombatStance.AGGRESSIVE.ordinal()));
        addButton(left + 84, y0, 64, NecromancyCombatStance.DEFENSIVE.display(), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, NecromancyCombatStance.DEFENSIVE.ordinal()));
        addButton(left + 156, y0, 64, NecromancyCombatStance.PASSIVE.display(), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_STANCE, NecromancyCombatStance.PASSIVE.ordinal()));

        y0 += 24;
        addButton(left + 12, y0, 64, NecromancyCommandScope.ALL.display(), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.ALL.ordinal()));
        addButton(left + 84, y0, 64, NecromancyCommandScope.NEARBY.display(), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.NEARBY.ordinal()));
        addButton(left + 156, y0, 64, NecromancyCommandScope.SELECTED.display(), new DeathKnellCommandC2SPacket(DeathKnellCommandType.SET_SCOPE, NecromancyCommandScope.SELECTED.ordinal()));

        y0 += 24;
        // The radius number in this label is read once, when the buttons are built. It is not
        // refreshed per frame, unlike the radius text line drawn in the render pass.
        addButton(left + 12, y0, 98, Component.m_237110_("screen.imode.death_knell.radius", state.guardRadius()), new DeathKnellCommandC2SPacket(DeathKnellCommandType.CYCLE_RADIUS, 0));
        addButton(left + 122, y0, 98, Component.m_237115_("screen.imode.death_knell.destroy").m_130940_(ChatFormatting.DARK_RED), new DeathKnellCommandC2SPacket(DeathKnellCommandType.DESTROY, 0));
    }

    /**
     * Every button is 20 pixels tall. The same packet object is sent on every click of that
     * button, since it is captured when the button is built.
     */
    private void addButton(int x, int y, int w, Component label, DeathKnellCommandC2SPacket packet) {
        this.m_142416_(Button.m_253074_(label, b -> IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(packet))
                .m_252987_(x, y, w, 20)
                .m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws the background first, then an outer fill and a fill inset by one pixel, which
        // together leave a one-pixel border.
        this.m_280273_(graphics);
        int left = (this.f_96543_ - PANEL_WIDTH) / 2;
        int top = (this.f_96544_ - PANEL_HEIGHT) / 2;
        graphics.m_280509_(left, top, left + PANEL_WIDTH, top + PANEL_HEIGHT, 0xEE0A080C);
        graphics.m_280509_(left + 1, top + 1, left + PANEL_WIDTH - 1, top + PANEL_HEIGHT - 1, 0xF0181419);

        // The title is centred on half the screen width, which matches the panel centre because
        // the panel is centred too.
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, top + 10, 0x4DC0BE);

        int x = left + 14;
        int y = top + 28;
        // State lines start 28 below the top and step 12 apart. The fifth line ends above the
        // first button row at top + 84.
        drawLine(graphics, x, y, Component.m_237110_("screen.imode.death_knell.counts", state.aliveCount(), state.pendingCount(), state.finalMarchCount(), state.selectedCount()));
        y += 12;
        drawLine(graphics, x, y, Component.m_237110_("screen.imode.death_knell.current_scope", state.scope().display()));
        y += 12;
        drawLine(graphics, x, y, Component.m_237110_("screen.imode.death_knell.current_radius", state.guardRadius()));
        y += 12;
        drawLine(graphics, x, y, Component.m_237110_("screen.imode.death_knell.last_order", state.lastMovementOrder().display(), state.lastCombatStance().display()));
        y += 12;
        drawLine(graphics, x, y, Component.m_237110_("screen.imode.death_knell.affected", state.affectedCount()));

        // The three hint lines are 10 apart, anchored 32 above the panel bottom, so they end just
        // inside the border.
        int hintY = top + PANEL_HEIGHT - 32;
        drawMuted(graphics, x, hintY, Component.m_237115_("screen.imode.death_knell.instructions.0"));
        drawMuted(graphics, x, hintY + 10, Component.m_237115_("screen.imode.death_knell.instructions.1"));
        drawMuted(graphics, x, hintY + 20, Component.m_237115_("screen.imode.death_knell.instructions.2"));
        // The base render runs last so the buttons draw over the panel fills instead of being
        // covered by them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void drawLine(GuiGraphics graphics, int x, int y, Component text) {
        graphics.m_280614_(this.f_96547_, text, x, y, 0xD6C5D6, false);
    }

    private void drawMuted(GuiGraphics graphics, int x, int y, Component text) {
        graphics.m_280614_(this.f_96547_, text, x, y, 0x9E8D9E, false);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
