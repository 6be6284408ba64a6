/*
 * Draws a read-only status page from the one OpenStatusScreenS2CPacket given to the constructor,
 * reading its values afresh on every m_88315_ call. Each call centres a 318×232 page, paints the
 * layered paper in drawPage, then the text in drawContent so the text lands on top. drawContent
 * builds two columns of rows through drawRow, drawLongRow, drawProgress and drawSmallNote, each
 * writing its value at a fixed offset from the column's left edge.
 */
package com.nortevia.client.screen;

import com.nortevia.network.packet.OpenStatusScreenS2CPacket;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class IModeStatusScreen extends Screen {

    /**
     * Every position below is an offset from the page's top-left corner; changing these moves the
     * bottom rules, footer and corner fibres, but not the panels, which use fixed offsets from the
     * top.
     */
    private static final int PAGE_WIDTH = 318;
    private static final int PAGE_HEIGHT = 232;

    private static final int PAPER = 0xFF181419;
    private static final int PAPER_LIGHT = 0xFF241A29;
    private static final int PAPER_DARK = 0xFF3B303C;
    private static final int PAPER_EDGE = 0xFF0A080C;
    private static final int PANEL = 0xAA241A29;
    private static final int PANEL_LINE = 0xAA5B485C;
    private static final int INK = 0xFFD6C5D6;
    private static final int LABEL = 0xFFC9BCC9;
    private static final int MUTED = 0xFF9E8D9E;
    private static final int RED = 0xFF9E2437;
    private static final int PURPLE = 0xFF8661C7;
    private static final int BLUE = 0xFF4DC0BE;
    private static final int GREEN = 0xFF2E7137;
    private static final int GOLD = 0xFF4DC0BE;

    private final OpenStatusScreenS2CPacket status;

    public IModeStatusScreen(OpenStatusScreenS2CPacket status) {
        super(Component.m_237113_("iMode Status"));
        this.status = status;
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        // Centres the page: with f_96543_ of 480 the left edge is (480 - 318) / 2 = 81, and
        // integer division drops the half pixel when the difference is odd.
        int x = (f_96543_ - PAGE_WIDTH) / 2;
        int y = (f_96544_ - PAGE_HEIGHT) / 2;

        drawPage(graphics, x, y);
        drawContent(graphics, x, y);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape, Enter and Space close the page.
        if (keyCode == 256 || keyCode == 257 || keyCode == 32) {
            m_7379_();
            return true;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private void drawPage(GuiGraphics graphics, int x, int y) {
        // Drop shadow: the page rectangle shifted 7 right and 8 down in semi-transparent black,
        // drawn first so the page covers all but its lower-right edge.
        graphics.m_280509_(x + 7, y + 8, x + PAGE_WIDTH + 7, y + PAGE_HEIGHT + 8, 0x88000000);

        // Torn paper silhouette.
        graphics.m_280509_(x, y + 8, x + PAGE_WIDTH, y + PAGE_HEIGHT - 8, PAPER_EDGE);
        graphics.m_280509_(x + 8, y, x + PAGE_WIDTH - 8, y + PAGE_HEIGHT, PAPER_EDGE);
        // Each layer is a pair of crossing rectangles, one inset sideways and one vertically,
        // which gives stepped corners; each later layer is smaller and paints over the last,
        // leaving bands of edge, dark and paper around the light centre.
        graphics.m_280509_(x + 3, y + 10, x + PAGE_WIDTH - 3, y + PAGE_HEIGHT - 10, PAPER_DARK);
        graphics.m_280509_(x + 10, y + 3, x + PAGE_WIDTH - 10, y + PAGE_HEIGHT - 3, PAPER_DARK);
        graphics.m_280509_(x + 7, y + 13, x + PAGE_WIDTH - 7, y + PAGE_HEIGHT - 13, PAPER);
        graphics.m_280509_(x + 14, y + 7, x + PAGE_WIDTH - 14, y + PAGE_HEIGHT - 7, PAPER_LIGHT);

        // Old parchment fibres.
        graphics.m_280509_(x + 20, y + 24, x + 84, y + 26, 0x334DC0BE);
        graphics.m_280509_(x + PAGE_WIDTH - 90, y + PAGE_HEIGHT - 24, x + PAGE_WIDTH - 18, y + PAGE_HEIGHT - 22, 0x334DC0BE);
        graphics.m_280509_(x + 23, y + PAGE_HEIGHT - 43, x + 24, y + PAGE_HEIGHT - 19, 0x554DC0BE);
        graphics.m_280509_(x + PAGE_WIDTH - 28, y + 30, x + PAGE_WIDTH - 27, y + 75, 0x334DC0BE);

        // One rule sits under the heading text and one 33 above the bottom, just over the footer
        // line drawn at PAGE_HEIGHT - 22.
        graphics.m_280509_(x + 22, y + 49, x + PAGE_WIDTH - 22, y + 50, PANEL_LINE);
        graphics.m_280509_(x + 22, y + PAGE_HEIGHT - 33, x + PAGE_WIDTH - 22, y + PAGE_HEIGHT - 32, PANEL_LINE);
    }

    private void drawContent(GuiGraphics graphics, int x, int y) {
        int cx = x + PAGE_WIDTH / 2;

        graphics.m_280653_(f_96547_, Component.m_237113_("Forgotten Status Page"), cx, y + 15, GOLD);
        graphics.m_280653_(f_96547_, Component.m_237113_("ink remembers what the body forgets"), cx, y + 28, MUTED);

        // Each frame starts 7 above panelTop and ends 3 below panelBottom, and starts 5 left of
        // its column with 8 extra width, so a 130-wide column gets a 138-wide frame.
        int panelTop = y + 58;
        int panelBottom = y + 190;
        int leftX = x + 24;
        int rightX = x + 164;
        int panelWidth = 130;

        drawPanel(graphics, leftX - 5, panelTop - 7, panelWidth + 8, panelBottom - panelTop + 10);
        drawPanel(graphics, rightX - 5, panelTop - 7, panelWidth + 8, panelBottom - panelTop + 10);

        graphics.m_280056_(f_96547_, "identity & progression", leftX, panelTop - 1, GOLD, false);
        graphics.m_280056_(f_96547_, "body & fortune", rightX, panelTop - 1, GOLD, false);

        // Plain rows advance 12; a progress entry gets 16 before and 19 after, since its bar sits
        // 10 below the label and is 6 tall.
        int yy = panelTop + 14;
        drawRow(graphics, leftX, yy, "Name", status.playerName(), 0xFFD6C5D6);
        yy += 12;
        drawRow(graphics, leftX, yy, "iMode Level", String.valueOf(status.imodeLevel()), PURPLE);
        yy += 12;
        drawRow(graphics, leftX, yy, "Danger Zone", "Zone " + status.zone(), GOLD);
        yy += 12;
        drawRow(graphics, leftX, yy, "Zone Gate", String.valueOf(status.zoneCap()), MUTED);
        yy += 16;
        drawProgress(graphics, leftX, yy, "Experience", status.xp(), status.requiredXp(), 112, PURPLE);
        yy += 19;
        drawRow(graphics, leftX, yy, "XP / pulse", String.valueOf(status.xpPerInterval()), GREEN);
        yy += 16;
        drawProgress(graphics, leftX, yy, "Mana", status.mana(), status.maxMana(), 112, GOLD);
        yy += 19;
        // drawLongRow starts the value at 92 rather than 69, leaving this longer label more room.
        drawLongRow(graphics, leftX, yy, "Altar Reserve", String.valueOf(status.nearbyAltarMana()), GOLD);

        int ry = panelTop + 14;
        // Doubles go through format, so 18.5 health of 20 reads "18.5 / 20.0".
        drawRow(graphics, rightX, ry, "Health", format(status.health()) + " / " + format(status.maxHealth()), RED);
        ry += 12;
        drawRow(graphics, rightX, ry, "Armor", format(status.armor()), INK);
        ry += 12;
        drawRow(graphics, rightX, ry, "Toughness", format(status.armorToughness()), INK);
        ry += 12;
        drawRow(graphics, rightX, ry, "Damage", format(status.attackDamage()), RED);
        ry += 12;
        drawRow(graphics, rightX, ry, "Speed", format(status.movementSpeedPercent()) + "%", GREEN);
        ry += 12;
        drawRow(graphics, rightX, ry, "Luck", format(status.luck()), GOLD);
        ry += 19;
        drawSmallNote(graphics, rightX, ry, "Close with ESC, Enter, or Space.");

        graphics.m_280653_(f_96547_, Component.m_237113_("The paper smells of dust, ash, and old contracts."), cx, y + PAGE_HEIGHT - 22, MUTED);
    }

    private void drawPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.m_280509_(x, y, x + width, y + height, PANEL_LINE);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, PANEL);
        graphics.m_280509_(x + 4, y + 4, x + width - 4, y + 5, 0x334DC0BE);
    }

    /**
     * The value always starts 69 pixels right of the label's start, whatever the label's length.
     */
    private void drawRow(GuiGraphics graphics, int x, int y, String label, String value, int valueColor) {
        graphics.m_280056_(f_96547_, label + ":", x, y, LABEL, false);
        graphics.m_280056_(f_96547_, value, x + 69, y, valueColor, false);
    }

    private void drawLongRow(GuiGraphics graphics, int x, int y, String label, String value, int valueColor) {
        graphics.m_280056_(f_96547_, label + ":", x, y, LABEL, false);
        graphics.m_280056_(f_96547_, value, x + 92, y, valueColor, false);
    }

    private void drawSmallNote(GuiGraphics graphics, int x, int y, String text) {
        graphics.m_280056_(f_96547_, text, x, y, MUTED, false);
    }

    /**
     * A max below 1 becomes 1 so the division never hits zero, and value is held between 0 and
     * that max. With value 45, max 100 and width 112, the fill is round(112 × 0.45) = round(50.4)
     * = 50; 150 fills all 112 and a negative value fills none. The text still shows the raw
     * numbers, e.g. "0 / 0".
     */
    private void drawProgress(GuiGraphics graphics, int x, int y, String label, int value, int max, int width, int fillColor) {
        int safeMax = Math.max(1, max);
        int clamped = Math.max(0, Math.min(value, safeMax));
        int filled = Math.max(0, Math.min(width, Math.round(width * ((float) clamped / (float) safeMax))));

        graphics.m_280056_(f_96547_, label + ":", x, y, LABEL, false);
        graphics.m_280056_(f_96547_, value + " / " + max, x + 69, y, fillColor, false);

        int barY = y + 10;
        graphics.m_280509_(x, barY, x + width, barY + 6, 0xAA0A080C);
        graphics.m_280509_(x + 1, barY + 1, x + width - 1, barY + 5, 0x663B303C);
        // A fill of 0 or 1 draws nothing. fillEnd stays inside the 1-pixel border: filled 50 gives
        // x + 50, filled 112 is capped at x + 111; the light top strip stops 2 short of fillEnd.
        if (filled > 1) {
            int fillEnd = Math.min(x + width - 1, Math.max(x + 2, x + filled));
            graphics.m_280509_(x + 1, barY + 1, fillEnd, barY + 5, fillColor);
            graphics.m_280509_(x + 2, barY + 1, Math.max(x + 2, fillEnd - 2), barY + 2, 0x66FFFFFF);
        }
    }

    /**
     * Locale.ROOT keeps a dot as the decimal mark in every client language; one place, so 12.345
     * becomes "12.3".
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.1f", value);
    }
}
