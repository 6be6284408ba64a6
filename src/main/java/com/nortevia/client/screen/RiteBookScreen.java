/*
 * Draws a two-page book spread from a list of chat components and picks a drawing mode for each
 * page from marker text in it: crafting grids, a single large item, a fixed zone table, contract
 * buff pickers, ritual shape diagrams, or wrapped plain text. An optional index line on page 0
 * splits the book into sections. Page 0 then acts as a menu whose icons open one section, and
 * paging stays inside that section plus one trailing return page. pageIndex, currentSectionStart
 * and currentSectionEnd are shared by every render, hit-test and navigation method, and the
 * section icon layout is rebuilt from them before it is used. Clicking an unsigned contract's buff
 * button sends the choice to the server.
 */
package com.nortevia.client.screen;

import com.nortevia.contract.ReworkedContractData;
import com.nortevia.ritual.PentagramPattern;
import com.nortevia.ritual.RitualCirclePattern;
import com.nortevia.ritual.RitualCrossPattern;
import com.nortevia.ritual.RitualSquarePattern;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All layout uses fixed pixel offsets from the spread's top-left corner, so every hit test repeats
 * the same arithmetic as the drawing code it matches.
 */
public class RiteBookScreen extends Screen {

    private static final int PAGE_WIDTH = 174;
    private static final int PAGE_HEIGHT = 218;
    private static final int PAGE_GAP = 18;
    /**
     * Two pages plus the spine gap: 174 * 2 + 18 = 366 px, used to centre the spread and to place
     * the close box.
     */
    private static final int SPREAD_WIDTH = PAGE_WIDTH * 2 + PAGE_GAP;
    /**
     * Plain text starts 18 px into the page, so a 140 px wrap leaves 16 px on the right of a 174
     * px page.
     */
    private static final int TEXT_WIDTH = 140;
    private static final int LINE_HEIGHT = 9;

    private static final int PAGE_RITUAL_BACKGROUND = -15199207;
    private static final int PAGE_CONTRACT_BACKGROUND = -15003360;
    private static final int PAGE_SPELL_BACKGROUND = -14411223;
    private static final int PAGE_BORDER_DARK = -16119796;
    private static final int PAGE_BORDER_LIGHT = -9083277;
    private static final int PAGE_TEXT = -2701866;
    private static final int PAGE_COUNTER_TEXT = -3556151;
    private static final int CENTER_GOLD = -11681602;
    /**
     * Page 0 starts with this prefix when the book has sections; parseSections reads the entries
     * that follow it on the same line.
     */
    private static final String SECTION_MARKER_PREFIX = "@imode_sections|";
    /**
     * The Visual*Page parsers test these prefixes with startsWith on page text after the section
     * line is stripped; ZONE_TABLE_MARKER must instead equal the whole page text.
     */
    private static final String CONTRACT_MARKER_PREFIX = "IMODE_CONTRACT_UI|";
    private static final String CRAFT_GRID_MARKER_PREFIX = "IMODE_CRAFT_GRID|";
    private static final String ITEM_ICON_MARKER_PREFIX = "IMODE_ITEM_ICON|";
    private static final String ZONE_TABLE_MARKER = "IMODE_ZONE_TABLE";

    private static final int CHALK_WHITE = -1383996;
    private static final int CHALK_CYAN = -15417368;
    private static final int CHALK_PURPLE = -9165384;
    private static final int CHALK_RED = -3917771;
    private static final int CHALK_BLACK = -14671832;
    private static final int CHALK_YELLOW = -2514156;
    private static final int CHALK_DARKEN = -587202560;

    /**
     * Never empty, because the constructor substitutes a one-page placeholder, so pages.size() - 1
     * is at least 0.
     */
    private final List<Component> pages;
    /**
     * Empty when page 0 has no usable index line. Whether it is empty switches the screen between
     * free paging and section menu mode.
     */
    private final List<SectionLink> sections;
    /**
     * Rebuilt by updateSectionIconLayout. It holds entries only while pageIndex is 0 and sections
     * exist, and both drawing and click tests read it.
     */
    private final List<SectionIcon> sectionIcons = new ArrayList<>();
    /**
     * Index of the left page of the spread; the right slot is pageIndex + 1. It moves in steps of
     * two, starting from currentSectionStart.
     */
    private int pageIndex;
    /**
     * Inclusive bounds of the pages that may be shown as content. Start 0 with end 0 means the
     * section menu; with no sections the bounds span the whole book.
     */
    private int currentSectionStart;
    private int currentSectionEnd;

    public RiteBookScreen(Component title, List<Component> pages) {
        super(title);
        // List.copyOf makes the kept list independent of the caller's list and rejects null
        // elements.
        this.pages = pages.isEmpty() ? List.of(Component.m_237113_("This book contains no pages.")) : List.copyOf(pages);
        this.sections = parseSections(this.pages);
        this.pageIndex = 0;
        this.currentSectionStart = 0;
        // With sections, only page 0 is in range at first, so the right slot of the opening spread
        // is blank and the section icons are drawn over it. Without sections every page is
        // reachable.
        this.currentSectionEnd = this.sections.isEmpty() ? this.pages.size() - 1 : 0;
    }

    @Override
    protected void m_7856_() {
        // Icon positions depend on f_96543_ and f_96544_, so this overridden hook rebuilds them.
        updateSectionIconLayout();
    }

    private int getSpreadLeft() {
        // Centres the spread on f_96543_ but keeps it at least 6 px from the edge. For example,
        // 480 gives (480 - 366) / 2 = 57, while 300 would give a negative value and yields 6.
        return Math.max(6, (this.f_96543_ - SPREAD_WIDTH) / 2);
    }

    private int getSpreadTop() {
        // The same clamp applies vertically, with 24 extra px reserved below the pages. For
        // example, f_96544_ = 270 gives (270 - 218 - 24) / 2 = 14.
        return Math.max(6, (this.f_96544_ - PAGE_HEIGHT - 24) / 2);
    }

    private int leftPageLeft() {
        return getSpreadLeft();
    }

    private int rightPageLeft() {
        return getSpreadLeft() + PAGE_WIDTH + PAGE_GAP;
    }

    private void previousSpread() {
        // Steps back two pages but never before the section start.
        if (canPrevious()) pageIndex = Math.max(currentSectionStart, pageIndex - 2);
    }

    private void nextSpread() {
        // Steps forward two pages, clamped to returnPageIndex so the last spread may begin on the
        // return page. For a section covering pages 1 to 4, the return page is 5: index 1 goes to
        // 3 and then to 5, where the right slot (6) lies outside the section and is drawn blank.
        if (canNext()) pageIndex = Math.min(returnPageIndex(), pageIndex + 2);
    }

    private boolean canPrevious() {
        return pageIndex > currentSectionStart;
    }

    private boolean canNext() {
        // Without sections, paging stops when the next spread would start past the last page. With
        // four pages, 0 moves to 2 and then stops, because 4 > 3.
        if (this.sections.isEmpty()) return pageIndex + 2 <= currentSectionEnd;
        // On the section menu (start 0) there is no forward paging; a section is entered only
        // through its icon.
        if (currentSectionStart <= 0) return false;
        // Inside a section the return page counts as a reachable left page, one past
        // currentSectionEnd.
        return pageIndex + 2 <= returnPageIndex();
    }

    private void openSection(SectionLink section) {
        // Both bounds are clamped again because an entry whose page number lies past the book
        // keeps an end past it; the end is also kept at or after the start.
        currentSectionStart = Math.max(0, Math.min(section.pageIndex(), pages.size() - 1));
        currentSectionEnd = Math.max(currentSectionStart, Math.min(section.endPageIndex(), pages.size() - 1));
        pageIndex = currentSectionStart;
        // Leaving page 0 empties the icon list, so the menu icons stop catching clicks.
        updateSectionIconLayout();
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Key codes 263 and 266 page back, 262 and 267 page forward, and 256 closes through
        // m_7379_. Each of these is consumed by returning true; other keys go to the superclass.
        if (keyCode == 263 || keyCode == 266) {
            previousSpread();
            return true;
        }
        if (keyCode == 262 || keyCode == 267) {
            nextSpread();
            return true;
        }
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Button 1 anywhere returns to the section menu, but only while a section is open; on the
        // menu it falls through to the superclass.
        if (button == 1 && currentSectionStart > 0) {
            returnToMenu();
            return true;
        }
        // Button 0 targets are tested in a fixed order and the first hit wins: close box, contract
        // buff, section icon, back arrow, then forward arrow.
        if (button == 0) {
            int mx = (int) mouseX;
            int my = (int) mouseY;
            if (inside(mx, my, closeX(), closeY(), 15, 15)) {
                m_7379_();
                return true;
            }
            // Null unless an unsigned contract page is on the spread and the cursor is on one of
            // its buff buttons.
            BuffClick buffClick = findSetTermsBuffAt(mx, my);
            if (buffClick != null) {
                // The server receives the chosen buff name and the contract's block position,
                // which is null unless the page text carried valid block coordinates.
                com.nortevia.network.IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(
                        new com.nortevia.network.packet.SelectSetTermsBuffC2SPacket(buffClick.buff(), buffClick.sourcePos()));
                return true;
            }
            // Icons are live only on page 0 and use the positions from the last
            // updateSectionIconLayout call.
            if (pageIndex == 0 && !sections.isEmpty()) {
                for (SectionIcon icon : sectionIcons) {
                    if (inside(mx, my, icon.x(), icon.y(), icon.width(), icon.height())) {
                        openSection(icon.section());
                        return true;
                    }
                }
            }
            // The 32 x 22 hit box is centred on the arrow point. renderNavigationTooltips tests
            // the same box, so any change must be made in both places.
            if (canPrevious() && inside(mx, my, previousArrowX() - 16, arrowY() - 11, 32, 22)) {
                previousSpread();
                return true;
            }
            if (canNext() && inside(mx, my, nextArrowX() - 16, arrowY() - 11, 32, 22)) {
                nextSpread();
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Half-open rectangle test: a 15 px box at x = 100 covers 100 through 114.
     */
    private static boolean inside(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The icon layout is recomputed every frame, so it follows size changes and any state
        // changes made by the input handlers before anything is drawn.
        updateSectionIconLayout();

        int left = getSpreadLeft();
        int top = getSpreadTop();
        renderBookBackground(graphics, left, top);
        // renderPageSlot decides for each slot whether it shows content, the return page, or a
        // blank page.
        renderPageSlot(graphics, pageIndex, leftPageLeft(), top);
        renderPageSlot(graphics, pageIndex + 1, rightPageLeft(), top);
        renderSectionIcons(graphics, mouseX, mouseY);
        renderCloseGlyph(graphics, mouseX, mouseY);
        // Tooltips are drawn after the pages and icons so they appear above them.
        renderNavigationTooltips(graphics, mouseX, mouseY);
        renderOfferingTrayTooltip(graphics, mouseX, mouseY);
    }

    private void renderOfferingTrayTooltip(GuiGraphics graphics, int mouseX, int mouseY) {
        OfferingTooltip tooltip = offeringTooltipForPage(pageIndex, leftPageLeft(), mouseX, mouseY);
        // The left page is checked first; the right page is tested only when the left one gives no
        // tooltip.
        if (tooltip == null) tooltip = offeringTooltipForPage(pageIndex + 1, rightPageLeft(), mouseX, mouseY);
        if (tooltip != null) graphics.m_280557_(this.f_96547_, tooltip.text(), mouseX, mouseY);
    }

    private OfferingTooltip offeringTooltipForPage(int index, int pageLeft, int mouseX, int mouseY) {
        // Indexes past currentSectionEnd, including the return page, never yield tooltips.
        if (index < 0 || index >= pages.size() || index > currentSectionEnd) return null;
        VisualShapePage page = VisualShapePage.parse(stripSectionMarker(pages.get(index).getString()));
        if (page == null) return null;

        // These centre values repeat those in renderVisualShapePage (centerX + 2 and top + 124) so
        // the hover box sits on the drawn tray.
        int centerX = pageLeft + PAGE_WIDTH / 2 + 2;
        int centerY = getSpreadTop() + 124;
        int maxRadius = Math.max(1, page.maxRadius());
        // Scale is in pixels per block: 84 / (2 * maxRadius), clamped to the range 3 to 8. Radius
        // 3 gives 14, capped to 8; radius 7 gives 6; radius 20 gives 2, raised to 3.
        int scale = Math.max(3, Math.min(8, 84 / Math.max(1, maxRadius * 2)));
        // Each tray pairs with the first offering that has the same direction; a tray without one
        // gives no tooltip.
        for (VisualComponent tray : page.components()) {
            if (!"tray".equals(tray.kind())) continue;
            VisualComponent offering = null;
            for (VisualComponent candidate : page.components()) {
                if ("offering".equals(candidate.kind()) && candidate.direction().equals(tray.direction())) {
                    offering = candidate;
                    break;
                }
            }
            if (offering == null) continue;
            // The tray's own position is tested with a 16 x 16 box centred on it, not the
            // offering's nudged position.
            var offset = tray.offsetFor(page);
            int x = centerX + offset.m_123341_() * scale;
            int y = centerY + offset.m_123343_() * scale;
            if (inside(mouseX, mouseY, x - 8, y - 8, 16, 16)) {
                // An explicit tooltip from the component token wins. Otherwise the offering
                // stack's m_41786_ component is shown, as long as the stack doesn't test m_41619_.
                if (!offering.tooltip().isBlank()) return new OfferingTooltip(Component.m_237113_(offering.tooltip()));
                ItemStack stack = itemStackFromId(offering.itemId());
                if (!stack.m_41619_()) return new OfferingTooltip(stack.m_41786_());
            }
        }
        return null;
    }

    private void renderBookBackground(GuiGraphics graphics, int left, int top) {
        PageStyle style = pageStyle();
        int right = left + SPREAD_WIDTH;
        int bottom = top + PAGE_HEIGHT;

        // The outer frame reaches 5 px beyond the spread on every side, and an inner band sits 2
        // px beyond it.
        graphics.m_280509_(left - 5, top - 5, right + 5, bottom + 5, PAGE_BORDER_DARK);
        graphics.m_280509_(left - 2, top - 2, right + 2, bottom + 2, -10794916);

        drawPageShell(graphics, left, top, true, style);
        drawPageShell(graphics, rightPageLeft(), top, false, style);

        // The spine fills the 18 px gap between the pages, with a centre line and brace pairs
        // every 22 px from top + 27 while y stays below bottom - 24.
        int spineLeft = left + PAGE_WIDTH;
        graphics.m_280509_(spineLeft, top - 1, spineLeft + PAGE_GAP, bottom + 1, -12898244);
        graphics.m_280509_(spineLeft + 9 - 1, top + 9, spineLeft + 9 + 1, bottom - 9, PAGE_TEXT);
        for (int y = top + 27; y < bottom - 24; y += 22) {
            graphics.m_280056_(this.f_96547_, "{", spineLeft + 3, y, style.accent(), false);
            graphics.m_280056_(this.f_96547_, "}", spineLeft + PAGE_GAP - 9, y, style.accent(), false);
        }

        // Arrows are drawn under the same conditions that enable their clicks, so an arrow that
        // isn't drawn is never clickable.
        if (canPrevious()) drawBookArrow(graphics, previousArrowX(), arrowY(), false, style.accent());
        if (canNext()) drawBookArrow(graphics, nextArrowX(), arrowY(), true, style.accent());
    }

    private void drawPageShell(GuiGraphics graphics, int pageLeft, int top, boolean leftPage, PageStyle style) {
        int pageRight = pageLeft + PAGE_WIDTH;
        int pageBottom = top + PAGE_HEIGHT;

        // The stacked layers are inset by different amounts on each axis (5, 2 and 0 px across, 0,
        // 3 and 7 px down), which gives the page stepped corners.
        graphics.m_280509_(pageLeft + 5, top, pageRight - 5, pageBottom, -10794916);
        graphics.m_280509_(pageLeft + 2, top + 3, pageRight - 2, pageBottom - 3, style.borderLight());
        graphics.m_280509_(pageLeft, top + 7, pageRight, pageBottom - 7, style.borderLight());
        graphics.m_280509_(pageLeft + 5, top + 5, pageRight - 5, pageBottom - 5, style.background());
        graphics.m_280509_(pageLeft + 3, top + 10, pageRight - 3, pageBottom - 10, style.background());
        graphics.m_280509_(pageLeft + 9, top + 9, pageRight - 9, pageBottom - 9, style.background());

        // Four rule lines, 37 px apart, at top + 18, 55, 92 and 129.
        for (int i = 0; i < 4; i++) {
            int y = top + 18 + i * 37;
            graphics.m_280509_(pageLeft + 18, y, pageRight - 18, y + 1, 329677893);
        }
        for (int i = 0; i < 3; i++) {
            // Three thin lines, 2 px apart, run along the spine-side edge: near the right edge of
            // the left page and near the left edge of the right page.
            int edge = leftPage ? pageRight - 8 - i * 2 : pageLeft + 7 + i * 2;
            graphics.m_280509_(edge, top + 12, edge + 1, pageBottom - 12, 408635484);
        }
        if (leftPage) graphics.m_280509_(pageRight - 19, top + 8, pageRight - 8, pageBottom - 8, 402653184);
        else graphics.m_280509_(pageLeft + 8, top + 8, pageLeft + 19, pageBottom - 8, 318767104);

        int curl = 673454633;
        graphics.m_280509_(pageRight - 24, pageBottom - 20, pageRight - 9, pageBottom - 9, curl);
        graphics.m_280509_(pageRight - 18, pageBottom - 14, pageRight - 8, pageBottom - 8, 582585173);
        graphics.m_280509_(pageLeft + 9, pageBottom - 20, pageLeft + 24, pageBottom - 9, 405019177);
    }

    private void renderPageSlot(GuiGraphics graphics, int index, int pageLeft, int top) {
        // The return page test comes first because that index lies past currentSectionEnd. With a
        // section ending at 5, index 6 is drawn as the return page rather than blank.
        if (isReturnPage(index)) {
            renderReturnMenuPage(graphics, pageLeft, top);
        } else if (index >= currentSectionStart && index <= currentSectionEnd) {
            renderPage(graphics, index, pageLeft, top);
        } else {
            // Slots outside the section, such as the right slot on the menu spread, show only two
            // faint rules.
            renderBlankPage(graphics, pageLeft, top);
        }
    }

    private void renderBlankPage(GuiGraphics graphics, int pageLeft, int top) {
        graphics.m_280509_(pageLeft + 18, top + 28, pageLeft + PAGE_WIDTH - 18, top + 30, 575520958);
        graphics.m_280509_(pageLeft + 30, top + 42, pageLeft + PAGE_WIDTH - 30, top + 43, 357417150);
    }

    /**
     * The arrows sit 26 px in from the outer edges of the spread and 23 px above the bottom of the
     * pages.
     */
    private int previousArrowX() {
        return leftPageLeft() + 26;
    }

    private int nextArrowX() {
        return rightPageLeft() + PAGE_WIDTH - 26;
    }

    private int arrowY() {
        return getSpreadTop() + PAGE_HEIGHT - 23;
    }

    private int closeX() {
        // The close box is the 15 x 15 square ending 1 px inside the spread's right edge, 7 px
        // below its top.
        return getSpreadLeft() + SPREAD_WIDTH - 16;
    }

    private int closeY() {
        return getSpreadTop() + 7;
    }

    /**
     * The shape is first drawn 1 px down and right in the shadow colour, then at x, y in the given
     * colour, with two short bars below it.
     */
    private void drawBookArrow(GuiGraphics graphics, int x, int y, boolean right, int color) {
        int shadow = 1715155004;
        drawArrowShape(graphics, x + 1, y + 1, right, shadow);
        drawArrowShape(graphics, x, y, right, color);
        graphics.m_280509_(x - 10, y + 7, x + 10, y + 8, 859516988);
        graphics.m_280509_(x - 5, y + 10, x + 5, y + 11, 574304316);
    }

    /**
     * right selects the pointing direction; the two branches mirror each other around x.
     */
    private void drawArrowShape(GuiGraphics graphics, int x, int y, boolean right, int color) {
        if (right) {
            graphics.m_280509_(x - 11, y - 1, x + 4, y + 1, color);
            graphics.m_280509_(x - 8, y + 2, x + 1, y + 4, color);
            graphics.m_280509_(x + 1, y - 5, x + 5, y + 6, color);
            graphics.m_280509_(x + 5, y - 3, x + 9, y + 4, color);
            graphics.m_280509_(x + 9, y - 1, x + 12, y + 2, color);
        } else {
            graphics.m_280509_(x - 4, y - 1, x + 11, y + 1, color);
            graphics.m_280509_(x - 1, y + 2, x + 8, y + 4, color);
            graphics.m_280509_(x - 5, y - 5, x - 1, y + 6, color);
            graphics.m_280509_(x - 9, y - 3, x - 5, y + 4, color);
            graphics.m_280509_(x - 12, y - 1, x - 9, y + 2, color);
        }
    }

    private void renderCloseGlyph(GuiGraphics graphics, int mouseX, int mouseY) {
        // The glyph takes the highlight colour while the cursor is in the same 15 x 15 box that
        // the click handler tests.
        int color = inside(mouseX, mouseY, closeX(), closeY(), 15, 15) ? -4907490 : -12898244;
        graphics.m_280056_(this.f_96547_, "×", closeX() + 4, closeY() + 2, color, false);
    }

    private void renderNavigationTooltips(GuiGraphics graphics, int mouseX, int mouseY) {
        // At most one tooltip shows, in priority order: return menu box, back arrow, forward
        // arrow.
        if (returnMenuVisible() && inside(mouseX, mouseY, returnMenuX(), returnMenuY(), returnMenuWidth(), returnMenuHeight())) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Return to menu"), mouseX, mouseY);
        } else if (canPrevious() && inside(mouseX, mouseY, previousArrowX() - 16, arrowY() - 11, 32, 22)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Previous pages"), mouseX, mouseY);
        } else if (canNext() && inside(mouseX, mouseY, nextArrowX() - 16, arrowY() - 11, 32, 22)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Next pages"), mouseX, mouseY);
        }
    }

    private void renderPage(GuiGraphics graphics, int index, int pageLeft, int top) {
        // Guards the right slot against pointing past the last page.
        if (index < 0 || index >= pages.size()) return;
        String raw = stripSectionMarker(pages.get(index).getString());

        // Parsers are tried in a fixed order and the first that accepts the text wins. The zone
        // table must match the text exactly, and the shape parser runs last because it finds its
        // marker on any line, not only at the start.
        VisualCraftPage visualCraftPage = VisualCraftPage.parse(raw);
        if (visualCraftPage != null) {
            renderVisualCraftPage(graphics, visualCraftPage, index, pageLeft, top);
            return;
        }
        VisualItemPage visualItemPage = VisualItemPage.parse(raw);
        if (visualItemPage != null) {
            renderVisualItemPage(graphics, visualItemPage, index, pageLeft, top);
            return;
        }
        if (ZONE_TABLE_MARKER.equals(raw)) {
            renderZoneProgressionPage(graphics, index, pageLeft, top);
            return;
        }
        VisualContractPage visualContractPage = VisualContractPage.parse(raw);
        if (visualContractPage != null) {
            renderVisualContractPage(graphics, visualContractPage, index, pageLeft, top);
            return;
        }
        VisualShapePage visualShapePage = VisualShapePage.parse(raw);
        if (visualShapePage != null) {
            renderVisualShapePage(graphics, visualShapePage, index, pageLeft, top);
        } else {
            // Text without a recognised marker, or with a shape marker whose layers fail to parse,
            // falls back to wrapped plain text.
            renderTextPage(graphics, index, pageLeft, top);
        }
    }

    private void renderTextPage(GuiGraphics graphics, int index, int pageLeft, int top) {
        drawPageCounter(graphics, index, pageLeft, top);

        List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(stripSectionMarker(pages.get(index).getString())), TEXT_WIDTH);
        int y = top + 32;
        // Lines start at top + 32 and must end by top + 184, so at most 16 lines of 9 px fit. The
        // 16th starts at 167 and ends at 176; a 17th would end at 185.
        int maxY = top + PAGE_HEIGHT - 34;

        int rendered = 0;
        for (FormattedCharSequence line : lines) {
            if (y + LINE_HEIGHT > maxY) break;
            graphics.m_280649_(this.f_96547_, line, pageLeft + 18, y, PAGE_TEXT, false);
            y += LINE_HEIGHT;
            rendered++;
        }

        // Overflowing text is cut off and marked with an ellipsis.
        if (rendered < lines.size()) {
            graphics.m_280056_(this.f_96547_, "...", pageLeft + PAGE_WIDTH - 32, maxY + 3, PAGE_COUNTER_TEXT, false);
        }
    }

    private void renderVisualCraftPage(GuiGraphics graphics, VisualCraftPage page, int index, int pageLeft, int top) {
        drawPageCounter(graphics, index, pageLeft, top);
        PageStyle style = pageStyle();
        int centerX = pageLeft + PAGE_WIDTH / 2;

        // The result icon sits in a 26 px frame, with the item drawn 5 px in from the frame's left
        // and top, so it is centred on centerX.
        ItemStack result = itemStackFromId(page.resultItem());
        drawIconFrame(graphics, centerX - 13, top + 25, 26, style.accent(), -14411223);
        graphics.m_280480_(result, centerX - 8, top + 30);
        drawCenteredNoShadow(graphics, page.label(), centerX, top + 57, PAGE_TEXT);

        // A 3 x 3 grid of 24 px cells, 72 px wide, centred from top + 92. Slot row * 3 + col reads
        // the craft slots in row-major order, and blank ids leave a cell empty.
        int cell = 24;
        int grid = cell * 3;
        int startX = centerX - grid / 2;
        int startY = top + 92;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int x = startX + col * cell;
                int y = startY + row * cell;
                drawIconFrame(graphics, x, y, cell, PAGE_BORDER_LIGHT, PAGE_RITUAL_BACKGROUND);
                String id = page.slot(row * 3 + col);
                if (!id.isBlank()) graphics.m_280480_(itemStackFromId(id), x + 4, y + 4);
            }
        }
        // The title line goes 16 px below the grid, at top + 180.
        if (!page.title().isBlank()) {
            drawCenteredNoShadow(graphics, page.title(), centerX, startY + grid + 16, style.accent());
        }
    }

    private void renderVisualItemPage(GuiGraphics graphics, VisualItemPage page, int index, int pageLeft, int top) {
        drawPageCounter(graphics, index, pageLeft, top);
        PageStyle style = pageStyle();
        int centerX = pageLeft + PAGE_WIDTH / 2;
        int centerY = top + PAGE_HEIGHT / 2 - 6;
        int frameSize = 56;
        drawIconFrame(graphics, centerX - frameSize / 2, centerY - frameSize / 2, frameSize, style.accent(), -14411223);
        // The item is drawn at triple size inside the frame.
        graphics.m_280168_().m_85836_();
        // Offsetting by 24 and scaling by 3 turns the 16 px item into 48 px centred on the frame,
        // leaving 4 px of the 56 px frame on each side.
        graphics.m_280168_().m_252880_(centerX - 24, centerY - 24, 120.0F);
        graphics.m_280168_().m_85841_(3.0F, 3.0F, 1.0F);
        graphics.m_280480_(itemStackFromId(page.itemId()), 0, 0);
        graphics.m_280168_().m_85849_();
        String label = fitTitle(page.label(), TEXT_WIDTH);
        drawCenteredNoShadow(graphics, label, centerX, centerY + 42, PAGE_TEXT);
    }

    private void renderZoneProgressionPage(GuiGraphics graphics, int index, int pageLeft, int top) {
        drawPageCounter(graphics, index, pageLeft, top);
        PageStyle style = pageStyle();
        int centerX = pageLeft + PAGE_WIDTH / 2;

        drawCenteredNoShadow(graphics, "Zone Ore Progression", centerX, top + 27, style.accent());
        graphics.m_280509_(pageLeft + 30, top + 43, pageLeft + PAGE_WIDTH - 30, top + 45, 1146832988);

        // The three arrays are read with one index, so they must keep the same length and order.
        // Eight rows 17 px apart run from top + 52 to top + 171.
        String[] labels = {
                "Zone 1: Coal", "Zone 2: Copper", "Zone 3: Iron", "Zone 4: Redstone",
                "Zone 5: Lapis", "Zone 6: Gold", "Zone 7: Emerald", "Zone 8+: Diamond"
        };
        ItemStack[] icons = {
                new ItemStack(Items.f_41835_), new ItemStack(Items.f_150965_),
                new ItemStack(Items.f_41834_), new ItemStack(Items.f_41977_),
                new ItemStack(Items.f_41853_), new ItemStack(Items.f_41833_),
                new ItemStack(Items.f_42107_), new ItemStack(Items.f_42010_)
        };
        int[] colors = {
                PAGE_TEXT, PAGE_COUNTER_TEXT, -6386274, PAGE_BORDER_LIGHT,
                -10794916, -12898244, -14411223, -16119796
        };
        int x = pageLeft + 27;
        int y = top + 52;
        for (int i = 0; i < labels.length; i++) {
            int rowY = y + i * 17;
            drawIconFrame(graphics, x, rowY - 2, 20, PAGE_BORDER_LIGHT, PAGE_RITUAL_BACKGROUND);
            graphics.m_280480_(icons[i], x + 2, rowY);
            graphics.m_280056_(this.f_96547_, labels[i], x + 27, rowY + 5, colors[i], false);
        }
        graphics.m_280056_(this.f_96547_, "Farther = harsher.", pageLeft + 33, top + 193, PAGE_COUNTER_TEXT, false);
    }

    private void drawPageCounter(GuiGraphics graphics, int index, int pageLeft, int top) {
        // Index 0 carries no counter. Other pages show index + 1 over the total, right-aligned 14
        // px from the page edge: index 4 in a 12-page book shows 5/12.
        if (index <= 0) return;
        String counter = (index + 1) + "/" + pages.size();
        graphics.m_280056_(this.f_96547_, counter,
                pageLeft + PAGE_WIDTH - 14 - this.f_96547_.m_92895_(counter),
                top + 14, PAGE_COUNTER_TEXT, false);
    }

    private void renderVisualShapePage(GuiGraphics graphics, VisualShapePage page, int index, int pageLeft, int top) {
        drawPageCounter(graphics, index, pageLeft, top);
        PageStyle style = pageStyle();
        int centerX = pageLeft + PAGE_WIDTH / 2;

        // The title is fitted to 110 px and drawn 4 px right of centre, beside the marker string
        // at the top left.
        graphics.m_280056_(this.f_96547_, "\u2191N", pageLeft + 18, top + 23, style.accent(), false);
        String name = fitTitle(page.pageTitle(), 110);
        drawCenteredNoShadow(graphics, name, centerX + 4, top + 23, PAGE_TEXT);
        graphics.m_280509_(pageLeft + 26, top + 40, pageLeft + PAGE_WIDTH - 18, top + 42, style.accent());
        graphics.m_280509_(pageLeft + 60, top + 45, pageLeft + PAGE_WIDTH - 48, top + 47, 1432045660);

        // Each block offset is multiplied by scale, with x mapped to screen x and z to screen y,
        // so negative z is drawn above the origin.
        int diagramCenterX = centerX + 2;
        int diagramCenterY = top + 124;
        int maxRadius = Math.max(1, page.maxRadius());
        int scale = Math.max(3, Math.min(8, 84 / Math.max(1, maxRadius * 2)));

        // Layers are drawn in list order before the components, so item icons appear above the
        // chalk glyphs.
        for (ShapeLayer layer : page.layers()) {
            int color = glyphColor(layer.glyph());
            for (BlockPos offset : layer.offsets()) {
                int x = diagramCenterX + offset.m_123341_() * scale;
                int y = diagramCenterY + offset.m_123343_() * scale;
                drawGlyph(graphics, layer.glyph(), x, y, color);
            }
        }
        for (VisualComponent component : page.components()) {
            renderComponent(graphics, page, component, diagramCenterX, diagramCenterY, scale);
        }
    }

    private String fitTitle(String title, int maxWidth) {
        // Removes one character at a time until the text plus "..." fits, but keeps at least four
        // characters, so a very small maxWidth can still return text wider than it.
        if (this.f_96547_.m_92895_(title) <= maxWidth) return title;
        String shortened = title;
        while (shortened.length() > 4 && this.f_96547_.m_92895_(shortened + "...") > maxWidth) shortened = shortened.substring(0, shortened.length() - 1);
        return shortened + "...";
    }

    private void renderVisualContractPage(GuiGraphics graphics, VisualContractPage page, int index, int pageLeft, int top) {
        drawPageCounter(graphics, index, pageLeft, top);
        int centerX = pageLeft + PAGE_WIDTH / 2;

        graphics.m_280509_(pageLeft + 34, top + 34, pageLeft + PAGE_WIDTH - 34, top + 36, -1433723309);
        graphics.m_280509_(pageLeft + 50, top + 39, pageLeft + PAGE_WIDTH - 50, top + 41, 1432045660);

        // Buff buttons form four columns of 22 px with 8 px gaps, 112 px wide, centred from top +
        // 67. Buff 5 lands in column 1, row 1, at startX + 30, startY + 30. findSetTermsBuffAt
        // repeats this arithmetic, so the two must stay in step.
        String[] buffs = ReworkedContractData.SET_TERMS_BUFFS;
        int button = 22;
        int gap = 8;
        int columns = 4;
        int startX = centerX - ((columns * button) + ((columns - 1) * gap)) / 2;
        int startY = top + 67;
        for (int i = 0; i < buffs.length; i++) {
            int col = i % columns;
            int row = i / columns;
            int x = startX + col * (button + gap);
            int y = startY + row * (button + gap);
            // The buff named on the page gets a CENTER_GOLD border; the others use
            // PAGE_BORDER_LIGHT.
            boolean selected = buffs[i].equals(page.buff());
            drawIconFrame(graphics, x, y, button, selected ? CENTER_GOLD : PAGE_BORDER_LIGHT, selected ? -14411223 : -14411223);
            graphics.m_280480_(iconForBuff(buffs[i]), x + 3, y + 3);
        }

        // The two seal bars near the bottom take their colour from the signed flag.
        int sealColor = page.signed() ? -4907490 : -9555090;
        graphics.m_280509_(centerX - 40, top + PAGE_HEIGHT - 38, centerX + 40, top + PAGE_HEIGHT - 35, sealColor);
        graphics.m_280509_(centerX - 22, top + PAGE_HEIGHT - 31, centerX + 22, top + PAGE_HEIGHT - 28, sealColor);
    }

    private BuffClick findSetTermsBuffAt(int mouseX, int mouseY) {
        VisualContractPage page = currentVisualContractPage();
        // Signed contracts ignore buff clicks.
        if (page == null || page.signed()) return null;

        // Tests the left page before the right, in the same order as currentVisualContractPage, to
        // find which page's grid the click belongs to.
        int pageLeft = pageLeftForCurrentVisualPage();
        int top = getSpreadTop();
        int centerX = pageLeft + PAGE_WIDTH / 2;
        String[] buffs = ReworkedContractData.SET_TERMS_BUFFS;
        int button = 22;
        int gap = 8;
        int columns = 4;
        int startX = centerX - ((columns * button) + ((columns - 1) * gap)) / 2;
        int startY = top + 67;
        for (int i = 0; i < buffs.length; i++) {
            int col = i % columns;
            int row = i / columns;
            int x = startX + col * (button + gap);
            int y = startY + row * (button + gap);
            if (inside(mouseX, mouseY, x, y, button, button)) return new BuffClick(buffs[i], page.sourcePos());
        }
        return null;
    }

    private int pageLeftForCurrentVisualPage() {
        // Falls back to the left page when neither page parses.
        if (VisualContractPage.parse(stripSectionMarker(pages.get(pageIndex).getString())) != null) return leftPageLeft();
        int right = pageIndex + 1;
        if (right < pages.size() && VisualContractPage.parse(stripSectionMarker(pages.get(right).getString())) != null) return rightPageLeft();
        return leftPageLeft();
    }

    private VisualContractPage currentVisualContractPage() {
        // The left page counts only inside the section, matching the rule for the right page
        // below.
        if (pageIndex >= 0 && pageIndex < pages.size() && pageIndex <= currentSectionEnd) {
            VisualContractPage left = VisualContractPage.parse(stripSectionMarker(pages.get(pageIndex).getString()));
            if (left != null) return left;
        }
        int right = pageIndex + 1;
        // The right page counts only inside the current section, like the left page, because the
        // return page may hold the next section's first page.
        if (right >= 0 && right < pages.size() && right <= currentSectionEnd) {
            return VisualContractPage.parse(stripSectionMarker(pages.get(right).getString()));
        }
        return null;
    }

    private void drawGlyph(GuiGraphics graphics, String glyph, int x, int y, int color) {
        // White chalk gets a dark underlay so it stays visible on the page.
        graphics.m_280056_(this.f_96547_, glyph, x - this.f_96547_.m_92895_(glyph) / 2, y - 4,
                color == CHALK_WHITE ? CHALK_DARKEN : color, false);
        // Each glyph is centred on x by half its width and drawn 4 px above y; white chalk is
        // drawn a second time 1 px higher, over the dark copy.
        if (color == CHALK_WHITE) graphics.m_280056_(this.f_96547_, glyph, x - this.f_96547_.m_92895_(glyph) / 2, y - 5, color, false);
    }

    private void renderComponent(GuiGraphics graphics, VisualShapePage page, VisualComponent component, int centerX, int centerY, int scale) {
        // offsetFor places the component just outside the drawn shape on its side.
        BlockPos offset = component.offsetFor(page);
        int x = centerX + offset.m_123341_() * scale;
        int y = centerY + offset.m_123343_() * scale;
        // Offerings move further out, by max(5, scale / 2) px in their direction, so they don't
        // cover their tray. Scale 8 gives 5 px, and an unlisted direction moves the offering up.
        if ("offering".equals(component.kind())) {
            int nudge = Math.max(5, scale / 2);
            switch (component.direction()) {
                case "N" -> y -= nudge;
                case "S" -> y += nudge;
                case "E" -> x += nudge;
                case "W" -> x -= nudge;
                case "NE" -> { x += nudge; y -= nudge; }
                case "NW" -> { x -= nudge; y -= nudge; }
                case "SE" -> { x += nudge; y += nudge; }
                case "SW" -> { x -= nudge; y += nudge; }
                default -> y -= nudge;
            }
        }
        // Both brazier kinds use the same block, so soul_brazier is told apart by an S label below
        // it. Unknown kinds map to ItemStack.f_41583_, and nothing is drawn when the stack tests
        // m_41619_.
        ItemStack stack = switch (component.kind()) {
            case "tray" -> new ItemStack(com.nortevia.registry.ModBlocks.OFFERING_TRAY.get());
            case "cage" -> new ItemStack(com.nortevia.registry.ModBlocks.WITCH_CAGE.get());
            case "brazier" -> new ItemStack(com.nortevia.registry.ModBlocks.RITUAL_BRAZIER.get());
            case "soul_brazier" -> new ItemStack(com.nortevia.registry.ModBlocks.RITUAL_BRAZIER.get());
            case "focus" -> new ItemStack(com.nortevia.registry.ModBlocks.RITE_ANCHOR.get());
            case "contract" -> new ItemStack(com.nortevia.registry.ModItems.CONTRACT.get());
            case "offering" -> itemStackFromId(component.itemId());
            default -> ItemStack.f_41583_;
        };
        if (stack.m_41619_()) return;
        graphics.m_280480_(stack, x - 8, y - 8);
        if ("soul_brazier".equals(component.kind())) graphics.m_280137_(this.f_96547_, "S", x, y + 9, CHALK_CYAN);
        // Offerings also get a CENTER_GOLD marker drawn below them.
        if ("offering".equals(component.kind())) graphics.m_280137_(this.f_96547_, "\u2022", x, y + 9, CENTER_GOLD);
    }

    private ItemStack itemStackFromId(String itemId) {
        // Null or blank ids return ItemStack.f_41583_ without a registry lookup.
        if (itemId == null || itemId.isBlank()) return ItemStack.f_41583_;
        try {
            // An optional "#variant" suffix selects a coordinate stone model.
            String id = itemId;
            String variant = "";
            int hash = itemId.indexOf('#');
            if (hash >= 0) {
                id = itemId.substring(0, hash);
                // For example, "imode:coordinate_stone#Red" looks up "imode:coordinate_stone" with
                // variant "red". The variant has an effect only for that id.
                variant = itemId.substring(hash + 1).toLowerCase(java.util.Locale.ROOT);
            }
            var item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            // A null registry result and any RuntimeException raised while building the stack both
            // give a stack of Items.f_42516_, so a bad id still draws an icon.
            if (item == null) return new ItemStack(Items.f_42516_);
            ItemStack stack = new ItemStack(item);
            if ("imode:coordinate_stone".equals(id)) {
                // purple, red and cyan map to model data 1, 2 and 3 and are also stored
                // upper-cased as CoordinateStoneMode, so "#red" gives CustomModelData 2 with mode
                // RED. Any other variant leaves the tag untouched.
                int modelData = switch (variant) {
                    case "purple" -> 1;
                    case "red" -> 2;
                    case "cyan" -> 3;
                    default -> 0;
                };
                if (modelData > 0) {
                    stack.m_41784_().m_128405_("CustomModelData", modelData);
                    stack.m_41784_().m_128359_("CoordinateStoneMode", variant.toUpperCase(java.util.Locale.ROOT));
                }
            }
            return stack;
        } catch (RuntimeException ignored) {
            return new ItemStack(Items.f_42516_);
        }
    }

    private int glyphColor(String glyph) {
        // Six glyph strings have fixed chalk colours. Any other glyph, including a per-layer glyph
        // from a multi token, falls back to CHALK_PURPLE.
        return switch (glyph) {
            case "\u16b7" -> CHALK_WHITE;
            case "\u16df" -> CHALK_CYAN;
            case "\u16b9" -> CHALK_PURPLE;
            case "\u16b1" -> CHALK_RED;
            case "\u16de" -> CHALK_BLACK;
            case "\u16c9" -> CHALK_YELLOW;
            default -> CHALK_PURPLE;
        };
    }

    // The first page may begin with a section index line; it is not shown as text.
    private static String stripSectionMarker(String raw) {
        // Null becomes an empty string, and text without the prefix is returned unchanged.
        if (raw == null || !raw.startsWith(SECTION_MARKER_PREFIX)) return raw == null ? "" : raw;
        int newline = raw.indexOf('\n');
        // A marker line with no newline leaves an empty page; otherwise everything after the first
        // newline is kept.
        return newline >= 0 ? raw.substring(newline + 1) : "";
    }

    private static List<SectionLink> parseSections(List<Component> pages) {
        if (pages.isEmpty()) return List.of();
        String raw = pages.get(0).getString();
        if (!raw.startsWith(SECTION_MARKER_PREFIX)) return List.of();
        int newline = raw.indexOf('\n');
        String marker = newline >= 0 ? raw.substring(0, newline) : raw;
        String[] parts = marker.split("\\|", -1);
        List<SectionSeed> seeds = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            String part = parts[i];
            // lastIndexOf lets a title contain =. Entries with an empty title or an empty page
            // number are skipped, and a non-numeric number is dropped by the catch.
            int equals = part.lastIndexOf('=');
            if (equals <= 0 || equals >= part.length() - 1) continue;
            try {
                String title = part.substring(0, equals);
                // Negative page numbers are raised to 0.
                int index = Math.max(0, Integer.parseInt(part.substring(equals + 1)));
                seeds.add(new SectionSeed(title, index));
            } catch (NumberFormatException ignored) {
            }
        }
        if (seeds.isEmpty()) return List.of();
        // "all" entries are left out of the end search so they never cut another section short.
        // Sorting makes the first later start found also the nearest one.
        List<SectionSeed> normalSeeds = seeds.stream()
                .filter(seed -> !seed.title().equalsIgnoreCase("all"))
                .sorted(java.util.Comparator.comparingInt(SectionSeed::pageIndex))
                .toList();
        int lastPage = Math.max(0, pages.size() - 1);
        List<SectionLink> result = new ArrayList<>();
        // Sections keep the order of the marker line, which is also the order of the menu icons.
        for (SectionSeed seed : seeds) {
            // A section ends right before the next section starts; "all" spans the whole book.
            int end = lastPage;
            if (!seed.title().equalsIgnoreCase("all")) {
                for (SectionSeed other : normalSeeds) {
                    // The comparison is strictly greater, so two entries with the same start share
                    // the same end.
                    if (other.pageIndex() > seed.pageIndex()) {
                        end = other.pageIndex() - 1;
                        break;
                    }
                }
            }
            // The start is clamped to the last page, and the end is kept at or after the raw
            // start, so a start past the book gives an end past it too; openSection clamps both
            // again.
            result.add(new SectionLink(seed.title(), Math.min(seed.pageIndex(), lastPage), Math.max(seed.pageIndex(), Math.min(end, lastPage))));
        }
        return List.copyOf(result);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * A parsed entry before its end page is known.
     */
    private record SectionSeed(String title, int pageIndex) {
    }

    /**
     * pageIndex and endPageIndex are inclusive bounds.
     */
    private record SectionLink(String title, int pageIndex, int endPageIndex) {
    }

    /**
     * The screen rectangle and icon for one menu entry; the height covers both the ornament and
     * its label.
     */
    private record SectionIcon(SectionLink section, int x, int y, int width, int height, ItemStack icon) {
    }

    private void updateSectionIconLayout() {
        sectionIcons.clear();
        // Nothing is laid out away from the menu page, which also disables icon clicks there.
        if (sections.isEmpty() || pageIndex != 0) return;

        int count = sections.size();
        // More than nine sections switch to a denser four-column grid with smaller cells and gaps.
        boolean compact = count > 9;
        int size = compact ? 23 : 26;
        int gapX = compact ? 9 : 18;
        int gapY = compact ? 8 : 17;
        // With five sections: not compact, 3 columns, 2 rows and 42 px cells. The total height is
        // 2 * 42 + 17 = 101, so rows start at top + 52 + (218 - 86 - 101) / 2 = top + 67.
        int columns = compact ? 4 : Math.min(3, Math.max(1, count));
        int rows = (int) Math.ceil(count / (double) columns);
        int cellHeight = size + (compact ? 13 : 16);
        int pageLeft = rightPageLeft();
        int totalHeight = rows * cellHeight + Math.max(0, rows - 1) * gapY;
        int startY = getSpreadTop() + (compact ? 56 : 52) + Math.max(0, (PAGE_HEIGHT - (compact ? 96 : 86) - totalHeight) / 2);
        for (int i = 0; i < count; i++) {
            SectionLink section = sections.get(i);
            int row = i / columns;
            int col = i % columns;
            // A shorter last row is centred by its own width. With five sections, row 1 holds two
            // icons, 2 * 26 + 18 = 70 px wide, starting 52 px into the page.
            int rowCount = Math.min(columns, count - row * columns);
            int totalWidth = rowCount * size + Math.max(0, rowCount - 1) * gapX;
            int startX = pageLeft + (PAGE_WIDTH - totalWidth) / 2;
            int x = startX + col * (size + gapX);
            int y = startY + row * (cellHeight + gapY);
            sectionIcons.add(new SectionIcon(section, x, y, size, cellHeight, iconForSection(section.title())));
        }
    }

    private void drawCenteredNoShadow(GuiGraphics graphics, String text, int centerX, int y, int color) {
        graphics.m_280056_(this.f_96547_, text, centerX - this.f_96547_.m_92895_(text) / 2, y, color, false);
    }

    private void renderSectionIcons(GuiGraphics graphics, int mouseX, int mouseY) {
        // Drawn on the right page of the menu spread, which renderPageSlot leaves blank.
        if (pageIndex != 0 || sections.isEmpty()) return;
        PageStyle style = pageStyle();
        int pageLeft = rightPageLeft();
        int top = getSpreadTop();
        drawCenteredNoShadow(graphics, "Choose a section", pageLeft + PAGE_WIDTH / 2, top + 26, style.accent());
        graphics.m_280509_(pageLeft + 37, top + 42, pageLeft + PAGE_WIDTH - 37, top + 44, 1146832988);
        graphics.m_280509_(pageLeft + 54, top + 47, pageLeft + PAGE_WIDTH - 54, top + 48, 576407644);

        for (SectionIcon icon : sectionIcons) {
            boolean hover = inside(mouseX, mouseY, icon.x(), icon.y(), icon.width(), icon.height());
            drawBookIconOrnament(graphics, icon.x(), icon.y(), icon.width(), hover);
            graphics.m_280480_(icon.icon(), icon.x() + (icon.width() - 16) / 2, icon.y() + 5);
            String label = shortSectionLabel(icon.section().title());
            // Labels sit 5 px below the square icon area. Hovering recolours the label and shows
            // the full title as a tooltip.
            drawCenteredNoShadow(graphics, label, icon.x() + icon.width() / 2, icon.y() + icon.width() + 5, hover ? style.accent() : PAGE_COUNTER_TEXT);
            if (hover) graphics.m_280557_(this.f_96547_, Component.m_237113_(icon.section().title()), mouseX, mouseY);
        }
    }

    /**
     * Restores the constructor's starting state.
     */
    private void returnToMenu() {
        pageIndex = 0;
        currentSectionStart = 0;
        currentSectionEnd = sections.isEmpty() ? pages.size() - 1 : 0;
        updateSectionIconLayout();
    }


    // Inside a section, the page after its last one shows the "return to menu" hint.
    private int returnPageIndex() {
        // Outside a section this is currentSectionEnd itself, which only serves as nextSpread's
        // clamp, and isReturnPage is then false. Inside a section it may equal pages.size(), and
        // it is still drawn because renderPageSlot tests it first.
        return !sections.isEmpty() && currentSectionStart > 0 ? currentSectionEnd + 1 : currentSectionEnd;
    }

    private boolean isReturnPage(int index) {
        return !sections.isEmpty() && currentSectionStart > 0 && index == returnPageIndex();
    }

    private boolean returnMenuVisible() {
        return isReturnPage(pageIndex) || isReturnPage(pageIndex + 1);
    }

    private int returnMenuPageLeft() {
        // The box follows whichever slot holds the return page, checking the left slot first.
        return isReturnPage(pageIndex) ? leftPageLeft() : rightPageLeft();
    }

    private int returnMenuWidth() {
        return 118;
    }

    private int returnMenuHeight() {
        return 68;
    }

    private int returnMenuX() {
        // The 118 x 68 box is centred on that page from top + 72 and is used only for the tooltip
        // hover test.
        return returnMenuPageLeft() + (PAGE_WIDTH - returnMenuWidth()) / 2;
    }

    private int returnMenuY() {
        return getSpreadTop() + 72;
    }

    private void renderReturnMenuPage(GuiGraphics graphics, int pageLeft, int top) {
        PageStyle style = pageStyle();
        int x = pageLeft + (PAGE_WIDTH - returnMenuWidth()) / 2;
        int y = top + 70;
        int color = style.accent();

        drawCenteredNoShadow(graphics, "End of section", pageLeft + PAGE_WIDTH / 2, top + 38, PAGE_TEXT);
        graphics.m_280509_(pageLeft + 38, top + 54, pageLeft + PAGE_WIDTH - 38, top + 56, 861620316);

        drawBookIconOrnament(graphics, x + 46, y + 2, 28, false);
        drawArrowShape(graphics, x + 60, y + 18, false, color);
        drawCenteredNoShadow(graphics, "Right-click", pageLeft + PAGE_WIDTH / 2, y + 39, color);
        drawCenteredNoShadow(graphics, "to return", pageLeft + PAGE_WIDTH / 2, y + 50, color);
    }

    private void drawBookIconOrnament(GuiGraphics graphics, int x, int y, int size, boolean hover) {
        // Hovering changes both the border and fill colours.
        int border = hover ? -10102573 : PAGE_BORDER_LIGHT;
        int fill = hover ? 1716371646 : 606345769;
        graphics.m_280509_(x + 3, y - 3, x + size - 3, y + size + 3, 540749884);
        graphics.m_280509_(x - 2, y + 3, x + size + 2, y + size - 3, 540749884);
        graphics.m_280509_(x + 2, y - 1, x + size - 2, y + size + 1, border);
        graphics.m_280509_(x - 1, y + 2, x + size + 1, y + size - 2, border);
        graphics.m_280509_(x + 3, y + 3, x + size - 3, y + size - 3, fill);
        graphics.m_280509_(x + 6, y + size - 3, x + size - 6, y + size - 2, 861620316);
    }

    private void drawIconFrame(GuiGraphics graphics, int x, int y, int size, int border, int fill) {
        // The frame reaches 2 px beyond size on every side, so a 24 px cell frame covers 28 px.
        graphics.m_280509_(x - 2, y - 2, x + size + 2, y + size + 2, 1429942332);
        graphics.m_280509_(x - 1, y - 1, x + size + 1, y + size + 1, border);
        graphics.m_280509_(x + 1, y + 1, x + size - 1, y + size - 1, fill);
        graphics.m_280509_(x + 3, y + size - 2, x + size - 3, y + size - 1, 1146832988);
    }

    private String shortSectionLabel(String title) {
        // Returns All first, then "Ch. n" for titles such as "ch 12" or "Ch.3", then Ct or Sp for
        // titles containing contract or spell, and otherwise the first five characters:
        // "Foundations" becomes "Found".
        String lower = title.toLowerCase(java.util.Locale.ROOT).trim();
        if (lower.equals("all")) return "All";
        Matcher chapter = Pattern.compile("^ch\\.?\\s*(\\d+)$", Pattern.CASE_INSENSITIVE).matcher(title.trim());
        if (chapter.find()) return "Ch. " + chapter.group(1);
        if (lower.contains("contract")) return "Ct";
        if (lower.contains("spell")) return "Sp";
        return title.length() <= 5 ? title : title.substring(0, 5);
    }

    private ItemStack iconForSection(String title) {
        // Book titles containing herbology override three chapter titles, matched exactly after
        // lower-casing and trimming.
        String lower = title.toLowerCase(java.util.Locale.ROOT).trim();
        String bookTitle = this.f_96539_ == null ? "" : this.f_96539_.getString().toLowerCase(java.util.Locale.ROOT);
        if (bookTitle.contains("herbology")) {
            if (lower.equals("ch. 1")) return new ItemStack(com.nortevia.registry.ModBlocks.WITCH_CAULDRON.get());
            if (lower.equals("ch. 2")) return new ItemStack(com.nortevia.registry.ModItems.MOONFLOWER_HERB.get());
            if (lower.equals("ch. 3")) return new ItemStack(com.nortevia.registry.ModItems.POTION_NIGHTSHADE_POISON.get());
        }
        return switch (lower) {
            case "start" -> new ItemStack(com.nortevia.registry.ModItems.RITE_BOOK_0.get());
            case "basics" -> new ItemStack(com.nortevia.registry.ModBlocks.HERB_DRYING_RACK.get());
            case "herbs" -> new ItemStack(com.nortevia.registry.ModItems.MOONFLOWER_HERB.get());
            case "forms" -> new ItemStack(com.nortevia.registry.ModItems.DRIED_MUGWORT.get());
            case "brewing" -> new ItemStack(com.nortevia.registry.ModBlocks.WITCH_CAULDRON.get());
            case "censers" -> new ItemStack(com.nortevia.registry.ModBlocks.WITCH_CENSER.get());
            case "items" -> new ItemStack(com.nortevia.registry.ModItems.WEIRD_COIN.get());
            case "magic" -> new ItemStack(com.nortevia.registry.ModItems.GRIMOIRE.get());
            case "foundations" -> new ItemStack(com.nortevia.registry.ModItems.WHITE_CHALK.get());
            case "rituals" -> new ItemStack(com.nortevia.registry.ModItems.WHITE_CHALK.get());
            case "ritual tools" -> new ItemStack(com.nortevia.registry.ModItems.WHITE_CHALK.get());
            case "colors" -> new ItemStack(Items.f_42447_);
            case "materials" -> new ItemStack(com.nortevia.registry.ModItems.WEIRD_COIN.get());
            case "effects" -> new ItemStack(Items.f_42589_);
            case "spawns" -> new ItemStack(Items.f_42276_);
            case "contracts" -> new ItemStack(com.nortevia.registry.ModItems.CONTRACT.get());
            case "warnings" -> new ItemStack(com.nortevia.registry.ModItems.CORRUPTED_ASH.get());
            case "zones" -> new ItemStack(Items.f_42010_);
            case "dungeons" -> new ItemStack(Items.f_42385_);
            case "treasure" -> new ItemStack(com.nortevia.registry.ModItems.WEIRD_COIN.get());
            case "mob contracts" -> new ItemStack(Items.f_42591_);
            case "contract rites" -> new ItemStack(com.nortevia.registry.ModItems.CONTRACT.get());
            case "books" -> new ItemStack(com.nortevia.registry.ModItems.RITE_BOOK_0.get());
            case "spells" -> new ItemStack(com.nortevia.registry.ModItems.SPELL_SCROLL.get());
            case "collector" -> new ItemStack(com.nortevia.registry.ModItems.CONTRACT.get());
            case "conflicts" -> new ItemStack(com.nortevia.registry.ModItems.CORRUPTED_ASH.get());
            // Unmatched titles test substrings in order, with digits checked as 4, then 3, then 2,
            // so "Ch. 24" gets the anchor block before its 2 is considered.
            default -> lower.contains("contract") ? new ItemStack(com.nortevia.registry.ModItems.CONTRACT.get())
                    : lower.contains("spell") ? new ItemStack(com.nortevia.registry.ModItems.SPELL_SCROLL.get())
                    : lower.contains("4") ? new ItemStack(com.nortevia.registry.ModBlocks.RITE_ANCHOR.get())
                    : lower.contains("3") ? new ItemStack(com.nortevia.registry.ModBlocks.RITUAL_BRAZIER.get())
                    : lower.contains("2") ? new ItemStack(com.nortevia.registry.ModBlocks.OFFERING_TRAY.get())
                    : new ItemStack(com.nortevia.registry.ModItems.WHITE_CHALK.get());
        };
    }

    private PageStyle pageStyle() {
        // contract is checked before spell, and a null or other title gives the ritual style. The
        // PageStyle fields are background, borderLight and accent.
        String titleText = this.f_96539_ == null ? "" : this.f_96539_.getString().toLowerCase(java.util.Locale.ROOT);
        if (titleText.contains("contract")) return new PageStyle(PAGE_CONTRACT_BACKGROUND, -7970361, -7970361);
        if (titleText.contains("spell")) return new PageStyle(PAGE_SPELL_BACKGROUND, CENTER_GOLD, -13537424);
        return new PageStyle(PAGE_RITUAL_BACKGROUND, PAGE_BORDER_LIGHT, -10794916);
    }

    private ItemStack iconForBuff(String buff) {
        // Unknown buff names fall back to the contract item.
        return switch (buff) {
            case "max_health" -> new ItemStack(Items.f_42410_);
            case "strength" -> new ItemStack(Items.f_42383_);
            case "move_speed" -> new ItemStack(Items.f_42501_);
            case "defense" -> new ItemStack(Items.f_42740_);
            case "mana" -> new ItemStack(com.nortevia.registry.ModItems.GRIMOIRE.get());
            case "ritual_range" -> new ItemStack(com.nortevia.registry.ModBlocks.RITE_ANCHOR.get());
            case "altar_range" -> new ItemStack(com.nortevia.registry.ModBlocks.ALTAR.get());
            case "ritual_power" -> new ItemStack(com.nortevia.registry.ModItems.WITCH_RELIC.get());
            case "water_breathing" -> new ItemStack(Items.f_42447_);
            case "fire_resistance" -> new ItemStack(Items.f_42448_);
            case "night_vision" -> new ItemStack(Items.f_42545_);
            case "slowness_immunity" -> new ItemStack(Items.f_42402_);
            case "web_immunity" -> new ItemStack(Items.f_41863_);
            default -> new ItemStack(com.nortevia.registry.ModItems.CONTRACT.get());
        };
    }

    private record OfferingTooltip(Component text) {
    }

    /**
     * One chalk glyph and the block offsets, relative to the diagram centre, at which it is drawn.
     */
    private record ShapeLayer(String glyph, List<BlockPos> offsets) {
    }

    private record VisualComponent(String kind, String direction, String itemId, String tooltip) {
        // Token format: kind:direction[:itemId[~tooltip]]
        private static VisualComponent parse(String raw) {
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) return null;
            // The limit of 3 keeps colons inside the item id: "offering:ne:minecraft:apple~Fresh"
            // yields kind offering, direction NE, item minecraft:apple and tooltip Fresh.
            String[] parts = trimmed.split(":", 3);
            // A token with only a kind is dropped.
            if (parts.length < 2) return null;
            String itemId = parts.length >= 3 ? parts[2] : "";
            String tooltip = "";
            int tooltipSeparator = itemId.indexOf('~');
            if (tooltipSeparator >= 0) {
                tooltip = itemId.substring(tooltipSeparator + 1);
                itemId = itemId.substring(0, tooltipSeparator);
            }
            return new VisualComponent(parts[0], parts[1].toUpperCase(java.util.Locale.ROOT), itemId, tooltip);
        }

        private BlockPos offsetFor(VisualShapePage page) {
            // Cardinal slots sit two blocks past how far the layers reach on that side, and
            // diagonals use maxRadius + 2 on both axes. If the layers reach z = -3, N gives (0, 0,
            // -5). Because the radii start at 1, cardinal slots are at least 3 blocks out; C and
            // any other value give BlockPos.f_121853_.
            int n = page.directionalRadius("N") + 2;
            int s = page.directionalRadius("S") + 2;
            int e = page.directionalRadius("E") + 2;
            int w = page.directionalRadius("W") + 2;
            int d = page.maxRadius() + 2;
            return switch (direction) {
                case "N" -> new BlockPos(0, 0, -n);
                case "S" -> new BlockPos(0, 0, s);
                case "E" -> new BlockPos(e, 0, 0);
                case "W" -> new BlockPos(-w, 0, 0);
                case "NE" -> new BlockPos(d, 0, -d);
                case "NW" -> new BlockPos(-d, 0, -d);
                case "SE" -> new BlockPos(d, 0, d);
                case "SW" -> new BlockPos(-d, 0, d);
                default -> BlockPos.f_121853_;
            };
        }
    }

    private record VisualCraftPage(String title, String resultItem, List<String> slots, String label) {
        /**
         * Format: prefix|title|resultItem|comma-separated slots|label. Missing slots are padded
         * with empty strings and any beyond nine are ignored, so "a,,b" fills slots 0 and 2.
         */
        private static VisualCraftPage parse(String rawPage) {
            if (rawPage == null || !rawPage.startsWith(CRAFT_GRID_MARKER_PREFIX)) return null;
            String[] parts = rawPage.split("\\|", -1);
            if (parts.length < 5) return null;
            String[] slotParts = parts[3].split(",", -1);
            List<String> slots = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) slots.add(i < slotParts.length ? slotParts[i].trim() : "");
            return new VisualCraftPage(parts[1], parts[2], slots, parts[4]);
        }

        private String slot(int index) {
            // Indexes out of range read as empty.
            return index >= 0 && index < slots.size() ? slots.get(index) : "";
        }
    }

    private record VisualItemPage(String itemId, String label) {
        /**
         * Format: prefix|itemId|label. Both fields must be present, though either may be empty.
         */
        private static VisualItemPage parse(String rawPage) {
            if (rawPage == null || !rawPage.startsWith(ITEM_ICON_MARKER_PREFIX)) return null;
            String[] parts = rawPage.split("\\|", -1);
            if (parts.length < 3) return null;
            return new VisualItemPage(parts[1], parts[2]);
        }
    }

    private record VisualContractPage(String kind, String buff, int strength, boolean signed, BlockPos sourcePos) {
        /**
         * Format: prefix|kind|buff|strength|signed, optionally followed by |block|x|y|z. Strength
         * becomes 1 when it isn't a number and is raised to at least 1; signed is true only for
         * "1".
         */
        private static VisualContractPage parse(String rawPage) {
            if (rawPage == null || !rawPage.startsWith(CONTRACT_MARKER_PREFIX)) return null;
            String[] parts = rawPage.split("\\|", -1);
            if (parts.length < 5) return null;
            int strength = 1;
            try {
                strength = Integer.parseInt(parts[3]);
            } catch (NumberFormatException ignored) {
            }
            BlockPos sourcePos = null;
            // A position is read only with nine or more fields and the literal block. Any
            // coordinate that isn't a number leaves it null.
            if (parts.length >= 9 && "block".equals(parts[5])) {
                try {
                    sourcePos = new BlockPos(Integer.parseInt(parts[6]), Integer.parseInt(parts[7]), Integer.parseInt(parts[8]));
                } catch (NumberFormatException ignored) {
                    sourcePos = null;
                }
            }
            return new VisualContractPage(parts[1], parts[2], Math.max(1, strength), "1".equals(parts[4]), sourcePos);
        }
    }

    private record PageStyle(int background, int borderLight, int accent) {
    }

    private record BuffClick(String buff, BlockPos sourcePos) {
    }

    private record VisualShapePage(String pageTitle, String displayTitle, String glyph, List<ShapeLayer> layers, List<VisualComponent> components) {
        // Pentagram offsets are shifted so this slot lands on the diagram centre.
        private static final net.minecraft.core.BlockPos PENTAGRAM_BOOK_FOCUS_SLOT = new net.minecraft.core.BlockPos(0, 0, -3);
        private static VisualShapePage parse(String rawPage) {
            // The marker may sit on any line, and the first one found is used. The page title is
            // the first other non-blank line, trimmed, or Rite Shape.
            String[] lines = rawPage.split("\\R");
            String marker = null;
            for (String line : lines) {
                if (line.startsWith("IMODE_VISUAL_SHAPE|")) {
                    marker = line;
                    break;
                }
            }
            if (marker == null) return null;
            String pageTitle = firstNonBlank(lines, "Rite Shape");
            String[] parts = marker.split("\\|", -1);
            // circle and square read their size from field 3 (defaults 3 and 2), cross always uses
            // size 3, and pentagram ignores field 3. All four read components from field 4.
            if (parts.length < 4) return null;

            String type = parts[1];
            String glyph = parts[2];
            List<ShapeLayer> layers = new ArrayList<>();
            List<VisualComponent> components = new ArrayList<>();
            String componentData = "";
            String displayTitle = switch (type) {
                case "circle" -> {
                    int size = parseInt(parts[3], 3);
                    layers.add(new ShapeLayer(glyph, RitualCirclePattern.offsets(size)));
                    componentData = parts.length >= 5 ? parts[4] : "";
                    yield "Magic Circle";
                }
                case "square" -> {
                    int size = parseInt(parts[3], 2);
                    layers.add(new ShapeLayer(glyph, RitualSquarePattern.offsets(size)));
                    componentData = parts.length >= 5 ? parts[4] : "";
                    yield "Magic Square";
                }
                case "cross" -> {
                    layers.add(new ShapeLayer(glyph, RitualCrossPattern.offsets(3)));
                    // A cross or pentagram without a component field gets a single focus at C.
                    componentData = parts.length >= 5 ? parts[4] : "focus:C";
                    yield "Magic Cross";
                }
                case "pentagram" -> {
                    java.util.List<net.minecraft.core.BlockPos> translated = new ArrayList<>();
                    for (net.minecraft.core.BlockPos offset : PentagramPattern.glyphOffsets()) {
                        translated.add(new net.minecraft.core.BlockPos(
                                offset.m_123341_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123341_(),
                                offset.m_123342_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123342_(),
                                offset.m_123343_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123343_()));
                    }
                    layers.add(new ShapeLayer(glyph, List.copyOf(translated)));
                    componentData = parts.length >= 5 ? parts[4] : "focus:C";
                    yield "Magic Pentagram";
                }
                // stack uses field 3 as the title and field 4 as shape:size tokens, all drawn with
                // field 2's glyph, and reads components from field 5. Tokens that don't have
                // exactly two parts, or that name another shape, are skipped.
                case "stack" -> {
                    String title = parts[3].isBlank() ? "Ritual Form" : parts[3];
                    if (parts.length >= 5) {
                        for (String token : parts[4].split(",")) {
                            String[] layer = token.split(":", -1);
                            if (layer.length != 2) continue;
                            int size = parseInt(layer[1], 0);
                            if ("circle".equals(layer[0])) layers.add(new ShapeLayer(glyph, RitualCirclePattern.offsets(size)));
                            else if ("square".equals(layer[0])) layers.add(new ShapeLayer(glyph, RitualSquarePattern.offsets(size)));
                        }
                    }
                    componentData = parts.length >= 6 ? parts[5] : "";
                    yield title;
                }
                // multi uses field 2 as the title and field 3 as glyph:shape:size tokens, so each
                // layer can carry its own glyph, for example "X:circle:4". Components come from
                // field 4.
                case "multi" -> {
                    String title = parts[2].isBlank() ? "Ritual Form" : parts[2];
                    if (parts.length >= 4) {
                        for (String token : parts[3].split(",")) {
                            String[] layer = token.split(":", -1);
                            if (layer.length != 3) continue;
                            String layerGlyph = layer[0];
                            String layerShape = layer[1];
                            int size = parseInt(layer[2], 0);
                            if ("circle".equals(layerShape)) layers.add(new ShapeLayer(layerGlyph, RitualCirclePattern.offsets(size)));
                            else if ("square".equals(layerShape)) layers.add(new ShapeLayer(layerGlyph, RitualSquarePattern.offsets(size)));
                            else if ("cross".equals(layerShape)) layers.add(new ShapeLayer(layerGlyph, RitualCrossPattern.offsets(size)));
                            else if ("pentagram".equals(layerShape)) {
                                java.util.List<net.minecraft.core.BlockPos> translated = new ArrayList<>();
                                for (net.minecraft.core.BlockPos offset : PentagramPattern.glyphOffsets()) {
                                    translated.add(new net.minecraft.core.BlockPos(
                                            offset.m_123341_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123341_(),
                                            offset.m_123342_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123342_(),
                                            offset.m_123343_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123343_()));
                                }
                                layers.add(new ShapeLayer(layerGlyph, List.copyOf(translated)));
                            }
                        }
                    }
                    componentData = parts.length >= 5 ? parts[4] : "";
                    yield title;
                }
                default -> null;
            };
            // An unknown type rejects the page.
            if (displayTitle == null) return null;
            // Components are separated by semicolons; blank tokens parse to null and are dropped.
            for (String token : componentData.split(";")) {
                VisualComponent component = VisualComponent.parse(token);
                if (component != null) components.add(component);
            }
            // A page whose tokens produced no layers is rejected, so renderPage shows it as plain
            // text.
            if (layers.isEmpty()) return null;
            return new VisualShapePage(pageTitle, displayTitle, glyph, List.copyOf(layers), List.copyOf(components));
        }

        private int maxRadius() {
            // The largest |x| or |z| across all layers, and at least 1.
            int radius = 1;
            for (ShapeLayer layer : layers) {
                for (BlockPos offset : layer.offsets()) {
                    radius = Math.max(radius, Math.max(Math.abs(offset.m_123341_()), Math.abs(offset.m_123343_())));
                }
            }
            return radius;
        }

        private int directionalRadius(String direction) {
            // Like maxRadius but for one side only: N measures how far offsets reach into negative
            // z. The starting value of 1 acts as a floor.
            int radius = 1;
            for (ShapeLayer layer : layers) {
                for (BlockPos offset : layer.offsets()) {
                    radius = switch (direction) {
                        case "N" -> Math.max(radius, offset.m_123343_() < 0 ? -offset.m_123343_() : 0);
                        case "S" -> Math.max(radius, offset.m_123343_() > 0 ? offset.m_123343_() : 0);
                        case "E" -> Math.max(radius, offset.m_123341_() > 0 ? offset.m_123341_() : 0);
                        case "W" -> Math.max(radius, offset.m_123341_() < 0 ? -offset.m_123341_() : 0);
                        case "NE", "NW", "SE", "SW" -> Math.max(radius, Math.max(Math.abs(offset.m_123341_()), Math.abs(offset.m_123343_())));
                        default -> radius;
                    };
                }
            }
            return radius;
        }

        private static String firstNonBlank(String[] lines, String fallback) {
            // Skips the marker line itself, so a page holding only the marker gets the fallback.
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty() && !trimmed.startsWith("IMODE_VISUAL_SHAPE|")) return trimmed;
            }
            return fallback;
        }

        /**
         * Trims before parsing and returns the fallback for anything that isn't a number, so the
         * stack token "circle: 4" still reads 4.
         */
        private static int parseInt(String value, int fallback) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
    }
}
