/*
 * Renders a two-page book spread from a list of text pages, where a leading marker string in each
 * page selects its layout. The constructor reads the category entries from the first line of page
 * 0. Opening a category reads chapter entries from that category's selector page, and each
 * chapter's last page is found from the sorted chapter starts of every category. Every frame
 * rebuilds the hotspots list, and a left click is matched against the hotspots from the latest
 * frame before any page turn. Each content page is offered to a chain of nested record parsers;
 * the first non-null result picks the drawing routine, and text no parser accepts is wrapped as
 * plain prose.
 */
package com.nortevia.client.screen;

import com.nortevia.difficulty.ProgressionDifficulty;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.PentagramPattern;
import com.nortevia.ritual.RitualAffinity;
import com.nortevia.ritual.RitualAffinityData;
import com.nortevia.ritual.RitualCirclePattern;
import com.nortevia.ritual.RitualCrossPattern;
import com.nortevia.ritual.RitualSquarePattern;
import com.nortevia.spell.SpellDefinition;
import com.nortevia.spirit.SpiritIdentity;
import com.nortevia.spirit.SpiritLevelData;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.registries.ForgeRegistries;
import org.lwjgl.glfw.GLFW;

public final class CodexScreen extends Screen {
    /**
     * The category and chapter markers are matched only against the first line of their page (see
     * firstLine), while every other prefix below must start the whole raw page string; all of them
     * end in '|', so a split on '|' yields the marker name as field 0.
     */
    private static final String CATEGORY_PREFIX = "@imode_codex_categories|";
    private static final String CHAPTER_PREFIX = "@imode_codex_chapters|";
    private static final String PAGE_PREFIX = "IMODE_CODEX_PAGE|";

    /**
     * Each prefix selects one nested page record in renderContentPage; no prefix is a leading
     * substring of another, so at most one parser in that chain can accept a given page.
     */
    private static final String CRAFT_PREFIX = "IMODE_CRAFT_GRID|";
    private static final String MANA_PREFIX = "IMODE_CODEX_MANA|";
    private static final String ALTAR_MANA_PREFIX = "IMODE_CODEX_ALTAR_MANA|";
    private static final String ENVIRONMENT_PREFIX = "IMODE_CODEX_ENV_TABLE|";
    private static final String LINK_PAGE_PREFIX = "IMODE_CODEX_LINK_PAGE|";
    private static final String ORE_TABLE_PREFIX = "IMODE_CODEX_ORE_TABLE|";
    private static final String MOB_TABLE_PREFIX = "IMODE_CODEX_MOB_TABLE|";

    private static final String SECTION_PAGE_PREFIX = "IMODE_CODEX_SECTION|";
    private static final String RITUAL_PAGE_PREFIX = "IMODE_CODEX_RITUAL|";
    private static final String HERB_OPPOSITION_PREFIX = "IMODE_CODEX_HERB_OPPOSITIONS|";
    private static final String SPIRIT_CANDLE_PREFIX = "IMODE_CODEX_SPIRIT_CANDLES|";
    private static final String SPIRIT_STATS_PREFIX = "IMODE_CODEX_SPIRIT_STATS|";
    private static final String SPELL_INDEX_PREFIX = "IMODE_CODEX_SPELL_INDEX|";
    private static final String SPELL_PAGE_PREFIX = "IMODE_CODEX_SPELL|";
    private static final String ENTITY_IMAGE_PREFIX = "IMODE_CODEX_ENTITY_IMAGE|";
    private static final String ENTITY_STATS_PREFIX = "IMODE_CODEX_ENTITY_STATS|";
    private static final String CONTRACT_GLYPHS_PREFIX = "IMODE_CODEX_CONTRACT_GLYPHS|";
    /**
     * Frame texture laid over the sample mana bar in renderManaPage, drawn there as a 220 by 48
     * image.
     */
    private static final ResourceLocation MANA_FRAME = new ResourceLocation("imode", "textures/gui/mana_bar_frame.png");

    /**
     * Spread geometry: two 188-wide pages with a 14-pixel spine between them make SPREAD_WIDTH
     * 390; TEXT_WIDTH is the wrap width used by most body text, and LINE_HEIGHT is the vertical
     * step between wrapped lines.
     */
    private static final int PAGE_WIDTH = 188;
    private static final int PAGE_HEIGHT = 232;
    private static final int PAGE_GAP = 14;
    private static final int SPREAD_WIDTH = PAGE_WIDTH * 2 + PAGE_GAP;
    private static final int TEXT_WIDTH = 152;
    private static final int LINE_HEIGHT = 10;

    /**
     * Packed colour ints passed straight to the drawing calls; CHALK_DARKEN is the colour
     * drawGlyph and drawPatternGlyph use for the copy drawn one pixel below a glyph.
     */
    private static final int LEATHER_DARK = -14412017;
    private static final int LEATHER = -11128033;
    private static final int LEATHER_LIGHT = -7644366;
    private static final int PAPER = -992858;
    private static final int PAPER_SHADOW = -2836611;
    private static final int INK = -13950694;
    private static final int INK_FAINT = -9678026;
    private static final int PURPLE = -8704092;
    private static final int LINK_BLUE = -13541971;
    private static final int LINK_BLUE_HOVER = -11633454;
    private static final int GREEN = -12620485;
    private static final int CHALK_WHITE = -1383996;
    private static final int CHALK_YELLOW = -797110;
    private static final int CHALK_CYAN = -10758426;
    private static final int CHALK_PURPLE = -9165384;
    private static final int CHALK_RED = -3917771;
    private static final int CHALK_BLACK = -14671832;
    private static final int CENTER_GOLD = -11681602;
    private static final int CHALK_DARKEN = 0xDD000000;

    /**
     * Immutable copy of the book's pages; an empty input list becomes one empty component, so
     * index 0 always exists for parseCategories.
     */
    private final List<Component> pages;
    private final List<Category> categories;
    /**
     * Click targets registered while drawing the latest frame; m_88315_ clears the list at the
     * start of every frame, so each hotspot lasts exactly until the next frame is drawn.
     */
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Posed preview entities by entity id, filled by previewEntity and kept for the life of this
     * screen; failed lookups are not stored, so they are tried again on every frame.
     */
    private final Map<ResourceLocation, LivingEntity> entityPreviewCache = new HashMap<>();

    /**
     * Navigation state: view picks the render routine, chapters holds the selected category's
     * parsed chapters, and pageIndex is the left page of the open spread (in the chapter list it
     * holds the category's selector page).
     */
    private View view = View.MAIN_MENU;
    private Category selectedCategory;
    private List<Chapter> chapters = List.of();
    private Chapter selectedChapter;
    private int pageIndex;

    /**
     * Categories are parsed once here, while chapter lists are rebuilt every time a category or a
     * reference is opened.
     */
    public CodexScreen(final Component title, final List<Component> pages) {
        super(title);
        this.pages = pages.isEmpty() ? List.of(Component.m_237113_("")) : List.copyOf(pages);
        this.categories = parseCategories(this.pages);
    }

    /**
     * Centres the 390-wide spread on f_96543_ but never starts it closer than 6 pixels to the
     * edge; with f_96543_ of 400, (400 - 390) / 2 = 5 is raised to 6.
     */
    private int spreadLeft() {
        return Math.max(6, (this.f_96543_ - SPREAD_WIDTH) / 2);
    }

    /**
     * Same rule vertically against the page height: with f_96544_ of 300 the top is (300 - 232) /
     * 2 = 34.
     */
    private int spreadTop() {
        return Math.max(6, (this.f_96544_ - PAGE_HEIGHT) / 2);
    }

    private int leftPageLeft() {
        return spreadLeft();
    }

    /**
     * The right page starts past the left page and the spine, at spreadLeft() + 202.
     */
    private int rightPageLeft() {
        return spreadLeft() + PAGE_WIDTH + PAGE_GAP;
    }

    /**
     * Escape steps back one level rather than leaving at once: chapter to chapter list, chapter
     * list to main menu, and only from the main menu does it call m_7379_. Every Escape returns
     * true so the superclass never sees that key; other keys go to super.
     */
    @Override
    public boolean m_7933_(final int keyCode, final int scanCode, final int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            switch (this.view) {
                case CHAPTER -> openChapterList(this.selectedCategory);
                case CHAPTER_LIST -> openMainMenu();
                case MAIN_MENU -> m_7379_();
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_6375_(final double mouseX, final double mouseY, final int button) {
        // Only the left button is handled here; other buttons go straight to the superclass.
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            return super.m_6375_(mouseX, mouseY, button);
        }

        final int mx = (int) mouseX;
        final int my = (int) mouseY;

        // Hotspots are tested in the order they were registered during the last render, so where
        // two overlap the one drawn first wins; looping over a copy keeps the loop independent of
        // anything the action changes.
        for (Hotspot hotspot : List.copyOf(this.hotspots)) {
            if (inside(mx, my, hotspot.x(), hotspot.y(), hotspot.width(), hotspot.height())) {
                hotspot.action().run();
                return true;
            }
        }

        // Only when no hotspot was hit does a click on a page turn it in chapter view: right page
        // forward, left page back. Links drawn on a page therefore take precedence over page
        // turning.
        if (this.view == View.CHAPTER && this.selectedChapter != null) {
            final int top = spreadTop();
            if (inside(mx, my, rightPageLeft(), top, PAGE_WIDTH, PAGE_HEIGHT)) {
                turnForward();
                return true;
            }
            if (inside(mx, my, leftPageLeft(), top, PAGE_WIDTH, PAGE_HEIGHT)) {
                turnBackward();
                return true;
            }
        }

        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Advances by a whole spread of two pages, but only if the new left page is still inside the
     * chapter; for a chapter spanning pages 10 to 13, pageIndex goes from 10 to 12, and a further
     * click would give 14 > 13 and is ignored.
     */
    private void turnForward() {
        if (this.selectedChapter == null) return;
        int nextSpread = this.pageIndex + 2;
        if (nextSpread <= this.selectedChapter.endPage()) {
            this.pageIndex = nextSpread;
        }
    }

    /**
     * Steps back one spread, clamped so pageIndex never drops below the chapter's first page.
     */
    private void turnBackward() {
        if (this.selectedChapter == null) return;
        this.pageIndex = Math.max(this.selectedChapter.startPage(), this.pageIndex - 2);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Order matters: m_280273_ first, then the hotspot list is cleared before any view
        // registers new ones, then the book frame is drawn beneath the view-specific content.
        this.m_280273_(graphics);
        this.hotspots.clear();
        drawBook(graphics);

        switch (this.view) {
            case MAIN_MENU -> renderMainMenu(graphics, mouseX, mouseY);
            case CHAPTER_LIST -> renderChapterList(graphics, mouseX, mouseY);
            case CHAPTER -> renderChapter(graphics, mouseX, mouseY);
        }
    }

    /**
     * Layers four rectangles around the whole spread, each inset from the one before, then the two
     * pages, the spine strip between them, vines just outside both outer edges and a bookmark
     * hanging below the spine's centre.
     */
    private void drawBook(final GuiGraphics graphics) {
        final int left = spreadLeft();
        final int top = spreadTop();
        final int right = left + SPREAD_WIDTH;
        final int bottom = top + PAGE_HEIGHT;

        graphics.m_280509_(left - 12, top - 9, right + 12, bottom + 10, 0xCC000000);
        graphics.m_280509_(left - 9, top - 7, right + 9, bottom + 8, LEATHER_DARK);
        graphics.m_280509_(left - 6, top - 5, right + 6, bottom + 6, LEATHER);
        graphics.m_280509_(left - 3, top - 2, right + 3, bottom + 3, LEATHER_LIGHT);

        drawPage(graphics, leftPageLeft(), top, true);
        drawPage(graphics, rightPageLeft(), top, false);

        final int spine = left + PAGE_WIDTH;
        graphics.m_280509_(spine, top - 2, spine + PAGE_GAP, bottom + 3, LEATHER_DARK);
        graphics.m_280509_(spine + 4, top + 3, spine + PAGE_GAP - 4, bottom - 2, LEATHER);
        // A one-pixel line down the middle of the spine, at spine + 7, running almost its full
        // height.
        graphics.m_280509_(spine + PAGE_GAP / 2, top + 9, spine + PAGE_GAP / 2 + 1, bottom - 8, -2005192796);

        drawVines(graphics, left - 5, top - 2, true);
        drawVines(graphics, right + 4, top - 2, false);
        drawBookmark(graphics, spine + PAGE_GAP / 2, bottom + 2);
    }

    private void drawPage(final GuiGraphics graphics, final int x, final int y, final boolean leftPage) {
        graphics.m_280509_(x + 4, y, x + PAGE_WIDTH - 4, y + PAGE_HEIGHT, PAPER_SHADOW);
        graphics.m_280509_(x + 1, y + 5, x + PAGE_WIDTH - 1, y + PAGE_HEIGHT - 5, PAPER_SHADOW);
        graphics.m_280509_(x + 7, y + 5, x + PAGE_WIDTH - 7, y + PAGE_HEIGHT - 5, PAPER);
        graphics.m_280509_(x + 4, y + 10, x + PAGE_WIDTH - 4, y + PAGE_HEIGHT - 10, PAPER);

        for (int line = 0; line < 5; line++) {
            int ly = y + 34 + line * 39;
            graphics.m_280509_(x + 20, ly, x + PAGE_WIDTH - 20, ly + 1, 328625470);
        }

        // The shade strip sits on the spine side: at x + 170 on the left page and at x + 9 on the
        // right page.
        int shadowX = leftPage ? x + PAGE_WIDTH - 18 : x + 9;
        graphics.m_280509_(shadowX, y + 8, shadowX + 9, y + PAGE_HEIGHT - 8, 419430400);
        graphics.m_280509_(x + 4, y + 4, x + 12, y + 10, LEATHER_LIGHT);
        graphics.m_280509_(x + PAGE_WIDTH - 12, y + 4, x + PAGE_WIDTH - 4, y + 10, LEATHER_LIGHT);
        graphics.m_280509_(x + 5, y + PAGE_HEIGHT - 10, x + 14, y + PAGE_HEIGHT - 4, LEATHER_LIGHT);
        graphics.m_280509_(x + PAGE_WIDTH - 14, y + PAGE_HEIGHT - 10, x + PAGE_WIDTH - 5, y + PAGE_HEIGHT - 4, LEATHER_LIGHT);
        drawPageMotes(graphics, x, y, leftPage);
    }

    /**
     * Draws nine vine segments 23 pixels apart; direction mirrors every horizontal offset, so
     * vines on the left side extend rightwards and those on the right side leftwards. Odd segments
     * shift 4 pixels in that direction, and every third segment (i = 0, 3, 6) gets a purple bud
     * instead of a green one.
     */
    private void drawVines(final GuiGraphics graphics, final int x, final int y, final boolean leftSide) {
        final int direction = leftSide ? 1 : -1;
        for (int i = 0; i < 9; i++) {
            final int vy = y + 18 + i * 23;
            final int vx = x + direction * ((i % 2) * 4);
            fillOrdered(graphics, vx, vy, vx + direction, vy + 17, GREEN);
            fillOrdered(graphics, vx, vy + 5, vx + direction * 7, vy + 7, GREEN);
            fillOrdered(graphics, vx + direction * 5, vy + 2, vx + direction * 9, vy + 6, i % 3 == 0 ? PURPLE : GREEN);
        }
    }

    /**
     * Accepts corners in any order, since drawVines passes reversed x values when mirrored: each
     * axis is sorted and 1 is added to the far edge so both given coordinates are covered; (5, 2)
     * to (1, 3) becomes the box x 1..6 by y 2..4.
     */
    private static void fillOrdered(final GuiGraphics graphics, final int x1, final int y1, final int x2, final int y2, final int color) {
        graphics.m_280509_(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2) + 1, Math.max(y1, y2) + 1, color);
    }

    /**
     * A dark backing and a purple ribbon whose lower end is split into two tails by a one-pixel
     * gap starting at x.
     */
    private void drawBookmark(final GuiGraphics graphics, final int x, final int y) {
        graphics.m_280509_(x - 5, y - 4, x + 6, y + 13, LEATHER_DARK);
        graphics.m_280509_(x - 3, y - 3, x + 4, y + 10, PURPLE);
        graphics.m_280509_(x - 3, y + 7, x, y + 13, PURPLE);
        graphics.m_280509_(x + 1, y + 7, x + 4, y + 13, PURPLE);
    }

    /**
     * Mote positions are fixed per side rather than random, so the pages look the same on every
     * frame; each pair is an (x, y) offset for a 4-pixel square.
     */
    private void drawPageMotes(final GuiGraphics graphics, final int x, final int y, final boolean leftPage) {
        final int[][] motes = leftPage
                ? new int[][]{{22, 28}, {34, 151}, {147, 56}, {129, 193}, {60, 203}}
                : new int[][]{{30, 48}, {142, 25}, {150, 148}, {38, 182}, {120, 207}};
        for (int[] mote : motes) {
            graphics.m_280509_(x + mote[0], y + mote[1], x + mote[0] + 4, y + mote[1] + 4, 864770866);
        }
    }

    /**
     * Left page introduces the book with an enlarged item; right page shows one card per category,
     * 44 pixels tall and stepping 49 pixels from top + 62. Each card registers a hotspot that
     * opens that category's chapter list and shows a tooltip chosen by keywords in its title.
     */
    private void renderMainMenu(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        final int top = spreadTop();
        final int left = leftPageLeft();
        final int right = rightPageLeft();

        drawCentered(graphics, "THE CODEX", left + PAGE_WIDTH / 2, top + 24, PURPLE);
        drawRuneDivider(graphics, left + 28, top + 42, 132);
        drawWrapped(graphics, "A witch's illustrated compendium. Choose a category to uncover its chapters and secrets.",
                left + 23, top + 61, TEXT_WIDTH, INK);

        renderLargeItem(graphics, new ItemStack(ModItems.RITE_BOOK_0.get()), left + PAGE_WIDTH / 2 - 22, top + 126, 2.75F);
        graphics.m_280056_(this.f_96547_, "Hover illustrations for hints.", left + 27, top + 201, INK_FAINT, false);

        drawCentered(graphics, "CATEGORIES", right + PAGE_WIDTH / 2, top + 24, INK);
        graphics.m_280056_(this.f_96547_, "Illustrated sections", right + 45, top + 55, INK_FAINT, false);
        drawRuneDivider(graphics, right + 28, top + 42, 132);

        int cardY = top + 62;
        int cardHeight = 44;
        int cardStep = 49;
        for (int i = 0; i < this.categories.size(); i++) {
            Category category = this.categories.get(i);
            // Card i starts at top + 62 + 49 * i, so the third category (i = 2) begins at top +
            // 160.
            int y = cardY + i * cardStep;
            boolean hover = inside(mouseX, mouseY, right + 25, y, 138, cardHeight);
            drawEntryCard(graphics, right + 25, y, 138, cardHeight, hover);
            ItemStack icon = categoryIcon(category.title());
            graphics.m_280480_(icon, right + 35, y + 13);
            graphics.m_280056_(this.f_96547_, category.title(), right + 59, y + 10, hover ? PURPLE : INK, false);
            graphics.m_280056_(this.f_96547_, "Open category", right + 59, y + 24, INK_FAINT, false);
            // The lambda captures this iteration's category, so each card opens its own category.
            this.hotspots.add(new Hotspot(right + 25, y, 138, cardHeight, () -> openChapterList(category)));
            if (hover) graphics.m_280557_(this.f_96547_, Component.m_237113_(categoryTooltip(category.title())), mouseX, mouseY);
        }
    }

    /**
     * A CHAPTER_LIST view without a category resets to the main menu and draws nothing this frame.
     * Otherwise the left page shows the category's icon and description, and the right page stacks
     * one 25-pixel card per chapter, 28 pixels apart, each a hotspot that opens that chapter.
     */
    private void renderChapterList(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        if (this.selectedCategory == null) {
            openMainMenu();
            return;
        }

        final int top = spreadTop();
        final int left = leftPageLeft();
        final int right = rightPageLeft();

        drawCentered(graphics, this.selectedCategory.title().toUpperCase(java.util.Locale.ROOT), left + PAGE_WIDTH / 2, top + 25, PURPLE);
        drawRuneDivider(graphics, left + 26, top + 43, 136);
        renderLargeItem(graphics, categoryIcon(this.selectedCategory.title()), left + PAGE_WIDTH / 2 - 24, top + 67, 3.0F);
        drawWrapped(graphics, categoryDescription(this.selectedCategory.title()), left + 25, top + 144, TEXT_WIDTH - 4, INK);

        drawCentered(graphics, "CHAPTERS", right + PAGE_WIDTH / 2, top + 23, INK);
        drawRuneDivider(graphics, right + 26, top + 41, 136);

        int y = top + 55;
        for (Chapter chapter : this.chapters) {
            boolean hover = inside(mouseX, mouseY, right + 17, y, 154, 25);
            drawEntryCard(graphics, right + 17, y, 154, 25, hover);
            graphics.m_280480_(chapterIcon(chapter.title()), right + 23, y + 4);
            graphics.m_280056_(this.f_96547_, chapter.title(), right + 45, y + 8, hover ? PURPLE : INK, false);
            this.hotspots.add(new Hotspot(right + 17, y, 154, 25, () -> openChapter(chapter)));
            if (hover) graphics.m_280557_(this.f_96547_, Component.m_237113_(chapterTooltip(chapter.title())), mouseX, mouseY);
            y += 28;
        }
    }

    /**
     * Draws pageIndex on the left and pageIndex + 1 on the right; either may lie past the
     * chapter's end, in which case renderContentPage leaves it with only a divider. The footer
     * hints are left out on page kinds that suppressFooter reports.
     */
    private void renderChapter(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        renderContentPage(graphics, this.pageIndex, leftPageLeft(), spreadTop(), mouseX, mouseY);
        renderContentPage(graphics, this.pageIndex + 1, rightPageLeft(), spreadTop(), mouseX, mouseY);
        if (this.selectedChapter != null) {
            final int top = spreadTop();
            if (!suppressFooter(this.pageIndex)) graphics.m_280056_(this.f_96547_, "ESC: chapter list", leftPageLeft() + 18, top + PAGE_HEIGHT - 18, INK_FAINT, false);
            if (!suppressFooter(this.pageIndex + 1)) {
                String hint = "Click page sides to turn";
                // Right-aligns the hint so its end sits 18 pixels inside the right page's outer
                // edge.
                graphics.m_280056_(this.f_96547_, hint, rightPageLeft() + PAGE_WIDTH - 18 - this.f_96547_.m_92895_(hint), top + PAGE_HEIGHT - 18, INK_FAINT, false);
            }
        }
    }

    /**
     * Returns true only for a page inside the open chapter that one of the eight listed full-page
     * layouts accepts; an index before or after the chapter, or beyond the page list, keeps the
     * footer.
     */
    private boolean suppressFooter(final int index) {
        if (this.selectedChapter == null
                || index < this.selectedChapter.startPage()
                || index > this.selectedChapter.endPage()
                || index < 0
                || index >= this.pages.size()) {
            return false;
        }
        final String raw = this.pages.get(index).getString();
        return CodexRitualPage.parse(raw) != null
                || CodexSpiritCandlePage.parse(raw) != null
                || CodexSpiritStatsPage.parse(raw) != null
                || CodexSpellIndexPage.parse(raw) != null
                || CodexSpellPage.parse(raw) != null
                || CodexEntityImagePage.parse(raw) != null
                || CodexEntityStatsPage.parse(raw) != null
                || CodexContractGlyphPage.parse(raw) != null;
    }

    /**
     * Pages outside the open chapter, or past the end of the page list, show only a divider.
     * Otherwise the raw text is offered to each parser in turn and the first non-null result picks
     * the renderer; a page none of them accepts, including a spell page whose id is unknown, is
     * drawn as plain wrapped text.
     */
    private void renderContentPage(final GuiGraphics graphics, final int index, final int pageLeft, final int top, final int mouseX, final int mouseY) {
        if (this.selectedChapter == null || index < this.selectedChapter.startPage() || index > this.selectedChapter.endPage() || index >= this.pages.size()) {
            drawRuneDivider(graphics, pageLeft + 42, top + 106, 104);
            return;
        }

        final String rawPage = this.pages.get(index).getString();
        final CodexEntityImagePage entityImagePage = CodexEntityImagePage.parse(rawPage);
        if (entityImagePage != null) {
            renderEntityImagePage(graphics, entityImagePage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexEntityStatsPage entityStatsPage = CodexEntityStatsPage.parse(rawPage);
        if (entityStatsPage != null) {
            renderEntityStatsPage(graphics, entityStatsPage, pageLeft, top);
            return;
        }

        final CodexContractGlyphPage contractGlyphPage = CodexContractGlyphPage.parse(rawPage);
        if (contractGlyphPage != null) {
            renderContractGlyphPage(graphics, contractGlyphPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexOreTablePage oreTablePage = CodexOreTablePage.parse(rawPage);
        if (oreTablePage != null) {
            renderOreProgressionPage(graphics, oreTablePage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexMobTablePage mobTablePage = CodexMobTablePage.parse(rawPage);
        if (mobTablePage != null) {
            renderMobProgressionPage(graphics, mobTablePage, pageLeft, top);
            return;
        }

        final CodexHerbOppositionPage herbOppositionPage = CodexHerbOppositionPage.parse(rawPage);
        if (herbOppositionPage != null) {
            renderHerbOppositionPage(graphics, herbOppositionPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexSpiritCandlePage spiritCandlePage = CodexSpiritCandlePage.parse(rawPage);
        if (spiritCandlePage != null) {
            renderSpiritCandlePage(graphics, spiritCandlePage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexSpiritStatsPage spiritStatsPage = CodexSpiritStatsPage.parse(rawPage);
        if (spiritStatsPage != null) {
            renderSpiritStatsPage(graphics, spiritStatsPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexSpellIndexPage spellIndexPage = CodexSpellIndexPage.parse(rawPage);
        if (spellIndexPage != null) {
            renderSpellIndexPage(graphics, spellIndexPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexSpellPage spellPage = CodexSpellPage.parse(rawPage);
        if (spellPage != null) {
            renderSpellPage(graphics, spellPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexSectionPage sectionPage = CodexSectionPage.parse(rawPage);
        if (sectionPage != null) {
            renderSectionPage(graphics, sectionPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexRitualPage ritualPage = CodexRitualPage.parse(rawPage);
        if (ritualPage != null) {
            renderRitualPage(graphics, ritualPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexAltarManaPage altarManaPage = CodexAltarManaPage.parse(rawPage);
        if (altarManaPage != null) {
            renderAltarManaPage(graphics, altarManaPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexEnvironmentPage environmentPage = CodexEnvironmentPage.parse(rawPage);
        if (environmentPage != null) {
            renderEnvironmentPage(graphics, environmentPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexLinkPage linkPage = CodexLinkPage.parse(rawPage);
        if (linkPage != null) {
            renderLinkPage(graphics, linkPage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexManaPage manaPage = CodexManaPage.parse(rawPage);
        if (manaPage != null) {
            renderManaPage(graphics, manaPage, pageLeft, top);
            return;
        }

        final CodexRecipePage recipePage = CodexRecipePage.parse(rawPage);
        if (recipePage != null) {
            renderRecipePage(graphics, recipePage, pageLeft, top, mouseX, mouseY);
            return;
        }

        final CodexPage page = CodexPage.parse(rawPage);
        if (page == null) {
            drawWrapped(graphics, rawPage, pageLeft + 22, top + 28, TEXT_WIDTH, INK);
            return;
        }
        // One generic page is routed by its exact title, ignoring case, to a layout that adds a
        // compact recipe illustration under the body.
        if ("Instability: Censers".equalsIgnoreCase(page.title())) {
            renderCenserInstabilityPage(graphics, page, pageLeft, top, mouseX, mouseY);
            return;
        }

        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);

        // A page with an item id shows it as an enlarged figure with its tooltip on hover and
        // starts the body lower, at top + 84, to clear it.
        if (page.itemId() != null && !page.itemId().isBlank()) {
            ItemStack figure;
            // A spell scroll figure is resolved from the tooltip: the part after "Spell Scroll: "
            // is matched against spell display names ignoring case, so the figure carries that
            // spell; if none matches, the plain item from itemId is used.
            if ("imode:spell_scroll".equals(page.itemId()) && page.tooltip().startsWith("Spell Scroll: ")) {
                final String displayName = page.tooltip().substring("Spell Scroll: ".length());
                figure = Arrays.stream(SpellDefinition.values())
                        .filter(spell -> spell.displayName().equalsIgnoreCase(displayName))
                        .findFirst()
                        .map(spell -> SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell))
                        .orElseGet(() -> itemStack(page.itemId()));
            } else {
                figure = itemStack(page.itemId());
            }
            final int figureX = pageLeft + PAGE_WIDTH / 2 - 14;
            final int figureY = top + 50;
            renderLargeItem(graphics, figure, figureX, figureY, 1.75F);
            // The hover box is a 34-pixel square starting 3 pixels up and left of the figure's
            // origin, covering the figure drawn at 1.75 scale.
            final boolean hoveringFigure = inside(mouseX, mouseY, figureX - 3, figureY - 3, 34, 34);
            if (hoveringFigure) graphics.m_280557_(this.f_96547_, Component.m_237113_(page.tooltip()), mouseX, mouseY);
            drawRichWrapped(graphics, page.body(), pageLeft + 22, top + 84, TEXT_WIDTH, INK, mouseX, mouseY);
        } else {
            // The 'Basics' page of the 'Spells' chapter starts its body 5 pixels higher than other
            // pages without an item.
            final boolean spellBasics = "Basics".equalsIgnoreCase(page.title()) && this.selectedChapter != null && "Spells".equalsIgnoreCase(this.selectedChapter.title());
            drawRichWrapped(graphics, page.body(), pageLeft + 22, spellBasics ? top + 48 : top + 53, TEXT_WIDTH, INK, mouseX, mouseY);
        }
        // Illustrations are drawn after the body, so they paint over any text that reaches that
        // far down the page.
        maybeRenderRitualPageArt(graphics, page, pageLeft, top, mouseX, mouseY);
    }

    /**
     * Shows a posed model of the entity from previewEntity inside the region passed to m_280588_;
     * if no entity can be built, or the draw throws, it prints 'Preview unavailable' instead.
     * m_280618_ sits in finally so it follows m_280588_ whether or not the draw succeeds.
     */
    private void renderEntityImagePage(final GuiGraphics graphics, final CodexEntityImagePage page,
                                       final int pageLeft, final int top, final int mouseX, final int mouseY) {
        final LivingEntity entity = previewEntity(page.entityId());
        final String name = entityDisplayName(page.entityId(), entity);
        final int centerX = pageLeft + PAGE_WIDTH / 2;
        if (entity == null) {
            drawCentered(graphics, name, centerX, top + 22, PURPLE);
            drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);
            drawCentered(graphics, "Preview unavailable", centerX, top + 112, INK_FAINT);
            return;
        }

        final int scale = entityPreviewScale(entity);
        final int baseY = top + 183;
        final float lookX = centerX - mouseX;
        final float lookY = top + 94 - mouseY;
        try {
            graphics.m_280588_(pageLeft + 8, top + 8, pageLeft + PAGE_WIDTH - 8, top + 195);
            InventoryScreen.m_274545_(graphics, centerX, baseY, scale, lookX, lookY, entity);
        } catch (RuntimeException ignored) {
            drawCentered(graphics, "Preview unavailable", centerX, top + 112, INK_FAINT);
        } finally {
            graphics.m_280618_();
        }

        drawRuneDivider(graphics, pageLeft + 30, top + 196, 128);
        drawCentered(graphics, name, centerX, top + 207, PURPLE);
    }

    /**
     * Builds four base lines from the entity's attribute base values (0 when the entity or
     * attribute is absent) plus up to two hand-written extras, then sizes the cards by how many
     * lines there are and centres the column vertically.
     */
    private void renderEntityStatsPage(final GuiGraphics graphics, final CodexEntityStatsPage page,
                                       final int pageLeft, final int top) {
        final LivingEntity entity = previewEntity(page.entityId());
        final double health = baseAttribute(entity, Attributes.f_22276_);
        final double damage = baseAttribute(entity, Attributes.f_22281_);
        final double armor = baseAttribute(entity, Attributes.f_22284_);
        final double toughness = baseAttribute(entity, Attributes.f_22285_);
        final EntityExtraStats extra = entityExtraStats(page.entityId());
        final List<EntityStatLine> lines = new ArrayList<>();
        lines.add(new EntityStatLine("BASE HP", formatEntityStat(health)));
        lines.add(new EntityStatLine("BASE DAMAGE", formatEntityStat(damage)));
        lines.add(new EntityStatLine("BASE ARMOR", formatEntityStat(armor)));
        lines.add(new EntityStatLine("BASE TOUGHNESS", formatEntityStat(toughness)));
        if (extra.skillDamage() != null) lines.add(new EntityStatLine("SKILL DAMAGE", extra.skillDamage()));
        if (extra.healing() != null) lines.add(new EntityStatLine("HEALING", extra.healing()));

        final int count = lines.size();
        // Card height and gap shrink as lines are added: 4 lines use 38 and 7 (total 4 * 38 + 3 *
        // 7 = 173, starting at top + (232 - 173) / 2 = top + 29); 5 lines use 32 and 5 (180, top +
        // 26); 6 lines use 28 and 4 (188, top + 22). Math.max keeps the start at least 18 pixels
        // down.
        final int cardHeight = count >= 6 ? 28 : count == 5 ? 32 : 38;
        final int gap = count >= 6 ? 4 : count == 5 ? 5 : 7;
        final int totalHeight = count * cardHeight + (count - 1) * gap;
        int y = top + Math.max(18, (PAGE_HEIGHT - totalHeight) / 2);
        for (final EntityStatLine line : lines) {
            drawEntityStat(graphics, pageLeft, y, cardHeight, line.label(), line.value());
            y += cardHeight + gap;
        }
    }

    /**
     * Draws five concentric ring patterns of one glyph, sizes 3 to 11, each in the chalk colour at
     * the same index of the paired arrays, at scale 5 around the page centre, then places the
     * contract item in the middle.
     */
    private void renderContractGlyphPage(final GuiGraphics graphics, final CodexContractGlyphPage page,
                                         final int pageLeft, final int top, final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 24, top + 40, 140);

        final int centerX = pageLeft + PAGE_WIDTH / 2;
        final int centerY = top + 122;
        final int scale = 5;
        final int[] sizes = {3, 5, 7, 9, 11};
        final int[] colors = {CHALK_WHITE, CHALK_YELLOW, CHALK_CYAN, CHALK_PURPLE, CHALK_RED};
        for (int i = 0; i < sizes.length; i++) {
            drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale,
                    RitualCirclePattern.offsets(sizes[i]), colors[i]);
        }

        ItemStack contract = itemStackOrEmpty(page.itemId());
        // A blank or unresolvable item id falls back to Items.f_42516_, so the centre is never
        // left empty; the hover text is the same fixed string whichever item is shown.
        if (contract.m_41619_()) contract = new ItemStack(Items.f_42516_);
        graphics.m_280480_(contract, centerX - 8, centerY - 8);
        if (inside(mouseX, mouseY, centerX - 8, centerY - 8, 16, 16)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("Blank Contract"), mouseX, mouseY);
        }
    }

    /**
     * Cards 28 pixels tall or less move the label and value up (3 and 15 instead of 5 and 19) so
     * both lines fit.
     */
    private void drawEntityStat(final GuiGraphics graphics, final int pageLeft,
                                final int y, final int height,
                                final String label, final String value) {
        final int x1 = pageLeft + 23;
        final int x2 = pageLeft + PAGE_WIDTH - 23;
        graphics.m_280509_(x1, y, x2, y + height, 379877711);
        final int labelY = y + (height <= 28 ? 3 : 5);
        final int valueY = y + (height <= 28 ? 15 : 19);
        drawCentered(graphics, label, pageLeft + PAGE_WIDTH / 2, labelY, INK_FAINT);
        drawCentered(graphics, value, pageLeft + PAGE_WIDTH / 2, valueY, INK);
    }

    /**
     * Returns the cached instance when there is one. Otherwise it needs minecraft.f_91073_ and a
     * registered type, creates one entity through m_20615_ and keeps it only if it is a
     * LivingEntity; non-living types, unregistered ids and exceptions all return null without
     * caching.
     */
    private LivingEntity previewEntity(final ResourceLocation entityId) {
        final LivingEntity cached = this.entityPreviewCache.get(entityId);
        if (cached != null) return cached;
        final Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null) return null;
        final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        if (type == null) return null;
        try {
            final Entity created = type.m_20615_(minecraft.f_91073_);
            if (!(created instanceof LivingEntity living)) return null;
            // Sets 22.0 on m_146922_, f_20883_ and f_20885_ and 0.0 on m_146926_ once before
            // caching, so every later frame reuses the same pose.
            living.m_146922_(22.0F);
            living.f_20883_ = 22.0F;
            living.f_20885_ = 22.0F;
            living.m_146926_(0.0F);
            this.entityPreviewCache.put(entityId, living);
            return living;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Scales inversely with the larger of m_20206_ and m_20205_: a value of 2.0 gives 92 / 2.0 =
     * 46. The 0.35 floor caps the quotient at 262 before it is passed to Mth.m_14045_ with the
     * bounds 3 and 72.
     */
    private static int entityPreviewScale(final LivingEntity entity) {
        final float visualSize = Math.max(entity.m_20206_(), entity.m_20205_());
        return Mth.m_14045_((int) (92.0F / Math.max(0.35F, visualSize)), 3, 72);
    }

    private record EntityStatLine(String label, String value) {
    }

    /**
     * Fixed display strings keyed by entityId.m_135815_(), shown verbatim on the stats page; an id
     * not listed returns NONE, so only the four base lines appear.
     */
    private static EntityExtraStats entityExtraStats(final ResourceLocation entityId) {
        return switch (entityId.m_135815_()) {
            case "witch_gnome" -> new EntityExtraStats("8 + 5x2", null);
            case "warrior_gnome" -> new EntityExtraStats("10.5 while enraged", "1 self");
            case "healer_gnome" -> new EntityExtraStats(null, "5");
            case "alchemist_gnome" -> new EntityExtraStats("8", null);
            case "barbarian" -> new EntityExtraStats("13.8 while roaring", null);
            case "werewolf" -> new EntityExtraStats("7 bonus vs beasts", null);
            case "contract_collector" -> new EntityExtraStats("4-16 / hit", null);
            case "hollow_angel" -> new EntityExtraStats("7-42 / hit", null);
            case "golden_tree" -> new EntityExtraStats("3-24 / hit", null);
            case "angel" -> new EntityExtraStats(null, "8");
            case "evil_spirit" -> new EntityExtraStats("8-10", null);
            case "samurai" -> new EntityExtraStats("9-86 / hit", null);
            case "corrupted_knight" -> new EntityExtraStats("3.5-20.3 / hit", null);
            case "corrupted_holy_knight" -> new EntityExtraStats("7", null);
            case "good_fairy" -> new EntityExtraStats("4", "2");
            case "evil_fairy" -> new EntityExtraStats("6", null);
            case "corrupted_celestial_knight" -> new EntityExtraStats("21", null);
            case "celestial_healer" -> new EntityExtraStats(null, "24");
            case "celestial_knight" -> new EntityExtraStats("18", null);
            case "sacred_holy_knight" -> new EntityExtraStats("6", null);
            default -> EntityExtraStats.NONE;
        };
    }

    private record EntityExtraStats(String skillDamage, String healing) {
        private static final EntityExtraStats NONE = new EntityExtraStats(null, null);
    }

    /**
     * Prefers the live entity's m_5446_ text, then the registered type's m_20676_ text, and only
     * when neither exists the raw m_135815_ string.
     */
    private static String entityDisplayName(final ResourceLocation entityId, final LivingEntity entity) {
        if (entity != null) return entity.m_5446_().getString();
        final EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        return type == null ? entityId.m_135815_() : type.m_20676_().getString();
    }

    /**
     * Reads m_22115_ from the entity's instance of the attribute; a null entity, or one without
     * that attribute, gives 0.0, which formats as '0'.
     */
    private static double baseAttribute(final LivingEntity entity, final Attribute attribute) {
        if (entity == null) return 0.0D;
        final AttributeInstance instance = entity.m_21051_(attribute);
        return instance == null ? 0.0D : instance.m_22115_();
    }

    /**
     * Values within 0.0001 of a whole number print without decimals (20.0 gives '20'); others get
     * one decimal under Locale.ROOT, so the separator is always a dot (3.5 gives '3.5', 2.25 gives
     * '2.3').
     */
    private static String formatEntityStat(final double value) {
        if (Math.abs(value - Math.rint(value)) < 0.0001D) {
            return Integer.toString((int) Math.rint(value));
        }
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Lists eight fixed items in order as Zone 1 to Zone 8, one row every 20 pixels from top + 52,
     * with alternating row shading and the item's tooltip on hover; the page record supplies only
     * the title.
     */
    private void renderOreProgressionPage(final GuiGraphics graphics, final CodexOreTablePage page,
                                          final int pageLeft, final int top,
                                          final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);

        final ItemStack[] ores = {
                new ItemStack(Items.f_41835_),
                new ItemStack(Items.f_150965_),
                new ItemStack(Items.f_41834_),
                new ItemStack(Items.f_41977_),
                new ItemStack(Items.f_41853_),
                new ItemStack(Items.f_41833_),
                new ItemStack(Items.f_42107_),
                new ItemStack(Items.f_42010_)
        };
        final int rowY = top + 52;
        for (int i = 0; i < ores.length; i++) {
            final int y = rowY + i * 20;
            graphics.m_280509_(pageLeft + 28, y - 2, pageLeft + PAGE_WIDTH - 28, y + 17, (i & 1) == 0 ? 581204303 : 294742598);
            graphics.m_280480_(ores[i], pageLeft + 38, y);

            final String zone = "Zone " + (i + 1);
            graphics.m_280056_(this.f_96547_, zone, pageLeft + 91, y + 5, INK, false);

            if (inside(mouseX, mouseY, pageLeft + 36, y - 1, 19, 19)) {
                graphics.m_280153_(this.f_96547_, ores[i], mouseX, mouseY);
            }
        }
    }

    /**
     * One row per zone from startZone to endZone inclusive, 13 pixels apart, shaded on every other
     * row counted from the first zone shown. Hearts are the flat health bonus halved, and both
     * bonuses go through formatProgressionNumber, so a health bonus of 5 shows '+2.5'.
     */
    private void renderMobProgressionPage(final GuiGraphics graphics, final CodexMobTablePage page,
                                          final int pageLeft, final int top) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 20, PURPLE);
        drawRuneDivider(graphics, pageLeft + 22, top + 38, 144);

        final int zoneCenterX = pageLeft + 47;
        final int heartsCenterX = pageLeft + 99;
        final int damageCenterX = pageLeft + 149;
        final int headerY = top + 48;
        drawCentered(graphics, "Zone", zoneCenterX, headerY, INK_FAINT);
        drawCentered(graphics, "+Hearts", heartsCenterX, headerY, INK_FAINT);
        drawCentered(graphics, "+Damage", damageCenterX, headerY, INK_FAINT);
        graphics.m_280509_(pageLeft + 20, headerY + 11, pageLeft + PAGE_WIDTH - 20, headerY + 12, PAPER_SHADOW);

        final int rowY = headerY + 17;
        for (int zone = page.startZone(); zone <= page.endZone(); zone++) {
            int y = rowY + (zone - page.startZone()) * 13;
            if (((zone - page.startZone()) & 1) == 0) {
                graphics.m_280509_(pageLeft + 20, y - 2, pageLeft + PAGE_WIDTH - 20, y + 10, 379877711);
            }
            final double hearts = ProgressionDifficulty.flatHealthBonus(zone) / 2.0D;
            final double damage = ProgressionDifficulty.flatDamageBonus(zone);
            drawCentered(graphics, "Zone " + zone, zoneCenterX, y, INK);
            drawCentered(graphics, "+" + formatProgressionNumber(hearts), heartsCenterX, y, INK);
            drawCentered(graphics, "+" + formatProgressionNumber(damage), damageCenterX, y, INK);
        }
    }

    /**
     * Row numbers index herbsWithOppositions(), so each page shows a slice of that list; startRow
     * is floored at 0, endRow capped at the last herb, and a start past the end draws no rows.
     * Each row shows the herb, an arrow and every opposing herb 22 pixels apart, with label
     * tooltips on hover.
     */
    private void renderHerbOppositionPage(final GuiGraphics graphics, final CodexHerbOppositionPage page,
                                          final int pageLeft, final int top,
                                          final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 24, top + 40, 140);

        int rowStart;
        // A non-blank intro takes the space under the title and moves the first row from top + 57
        // down to top + 83.
        if (!page.intro().isBlank()) {
            drawWrapped(graphics, page.intro(), pageLeft + 22, top + 52, TEXT_WIDTH, INK);
            rowStart = top + 83;
        } else {
            rowStart = top + 57;
        }

        final List<PotioncraftingManager.Herb> herbs = herbsWithOppositions();
        final int safeStart = Math.max(0, page.startRow());
        final int safeEnd = Math.min(herbs.size() - 1, page.endRow());
        for (int index = safeStart; index <= safeEnd; index++) {
            final PotioncraftingManager.Herb herb = herbs.get(index);
            final int y = rowStart + (index - safeStart) * 29;
            graphics.m_280509_(pageLeft + 20, y - 3, pageLeft + PAGE_WIDTH - 20, y + 21,
                    (index - safeStart & 1) == 0 ? 514095439 : 277965382);

            final ItemStack herbStack = herbItemStack(herb);
            graphics.m_280480_(herbStack, pageLeft + 27, y);
            graphics.m_280056_(this.f_96547_, "\u2192", pageLeft + 51, y + 5, PURPLE, false);

            final List<PotioncraftingManager.Herb> opponents = opposingHerbs(herb);
            int opponentX = pageLeft + 71;
            for (PotioncraftingManager.Herb opponent : opponents) {
                final ItemStack opponentStack = herbItemStack(opponent);
                graphics.m_280480_(opponentStack, opponentX, y);
                if (inside(mouseX, mouseY, opponentX, y, 16, 16)) {
                    graphics.m_280557_(this.f_96547_, Component.m_237113_(opponent.label()), mouseX, mouseY);
                }
                opponentX += 22;
            }

            if (inside(mouseX, mouseY, pageLeft + 27, y, 16, 16)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(herb.label()), mouseX, mouseY);
            }
        }
    }

    /**
     * Three fixed candle items stand for bands 1 to 3; each row's level range is computed from
     * SpiritLevelData.bandForLevel rather than stored, so it follows the banding rules. The
     * closing text is drawn at a fixed top + 134, below the three rows.
     */
    private void renderSpiritCandlePage(final GuiGraphics graphics, final CodexSpiritCandlePage page,
                                        final int pageLeft, final int top,
                                        final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 24, top + 40, 140);

        final ItemStack[] candles = {
                new ItemStack(Items.f_151065_),
                new ItemStack(Items.f_151081_),
                new ItemStack(Items.f_151082_)
        };
        final int rowStart = top + 55;
        for (int band = 1; band <= 3; band++) {
            final int y = rowStart + (band - 1) * 25;
            graphics.m_280509_(pageLeft + 31, y - 2, pageLeft + PAGE_WIDTH - 31, y + 18,
                    (band & 1) == 1 ? 514095439 : 277965382);
            final ItemStack candle = candles[band - 1];
            graphics.m_280480_(candle, pageLeft + 39, y);
            final int min = minimumSpiritLevelForBand(band);
            final int max = maximumSpiritLevelForBand(band);
            drawCentered(graphics, "Levels " + min + "-" + max, pageLeft + 118, y + 5, INK);
            if (inside(mouseX, mouseY, pageLeft + 39, y, 16, 16)) {
                graphics.m_280153_(this.f_96547_, candle, mouseX, mouseY);
            }
        }

        drawWrapped(graphics, page.closing(), pageLeft + 22, top + 134, TEXT_WIDTH, INK);
    }

    /**
     * An optional intro with a jar icon, then a two-column list of spirit names taken from
     * spiritStatRows() and sliced by startRow and endRow; each row's full stat text appears as a
     * tooltip when hovered.
     */
    private void renderSpiritStatsPage(final GuiGraphics graphics, final CodexSpiritStatsPage page,
                                       final int pageLeft, final int top,
                                       final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 20, PURPLE);
        drawRuneDivider(graphics, pageLeft + 22, top + 38, 144);

        int headerY;
        if (!page.intro().isBlank()) {
            final ItemStack jar = new ItemStack(ModItems.FILLED_SPIRIT_JAR.get());
            final int jarX = pageLeft + PAGE_WIDTH / 2 - 8;
            final int jarY = top + 45;
            graphics.m_280480_(jar, jarX, jarY);
            if (inside(mouseX, mouseY, jarX, jarY, 16, 16)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_("Spirit Jar"), mouseX, mouseY);
            }
            final int introY = top + 66;
            drawWrapped(graphics, page.intro(), pageLeft + 22, introY, TEXT_WIDTH, INK);
            // The header goes just under the intro: its wrapped line count times LINE_HEIGHT plus
            // 4. A two-line intro puts it at top + 66 + 20 + 4 = top + 90.
            headerY = introY + this.f_96547_.m_92923_(Component.m_237113_(page.intro()), TEXT_WIDTH).size() * LINE_HEIGHT + 4;
        } else {
            headerY = top + 49;
        }

        final int leftCenter = pageLeft + 55;
        final int rightCenter = pageLeft + 133;
        drawCentered(graphics, "Spirits", leftCenter, headerY, INK_FAINT);
        drawCentered(graphics, "Spirits", rightCenter, headerY, INK_FAINT);
        graphics.m_280509_(pageLeft + 20, headerY + 11, pageLeft + PAGE_WIDTH - 20, headerY + 12, PAPER_SHADOW);

        final List<SpiritStatRow> rows = spiritStatRows();
        final int safeStart = Math.max(0, page.startRow());
        final int safeEnd = Math.min(rows.size() - 1, page.endRow());
        // count is clamped to 0 when startRow lies past the last row, and perColumn rounds up, so
        // the left column takes the odd name: 7 rows give 4 on the left and 3 on the right.
        final int count = Math.max(0, safeEnd - safeStart + 1);
        final int perColumn = (count + 1) / 2;
        final int rowY = headerY + 18;
        for (int local = 0; local < count; local++) {
            final SpiritStatRow row = rows.get(safeStart + local);
            final boolean right = local >= perColumn;
            final int colIndex = right ? local - perColumn : local;
            final int x = right ? pageLeft + 96 : pageLeft + 18;
            final int centerX = right ? rightCenter : leftCenter;
            final int y = rowY + colIndex * 13;
            if ((colIndex & 1) == 0) {
                graphics.m_280509_(x, y - 2, x + 74, y + 10, 379877711);
            }
            // Names are shrunk to fit 70 pixels at no more than 0.78 scale and no less than 0.60.
            drawScaledCenteredToFit(graphics, row.name(), centerX, y + 1, INK, 70, 0.78F);
            if (inside(mouseX, mouseY, x, y - 2, 74, 12)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(row.stats()), mouseX, mouseY);
            }
        }
    }

    /**
     * Row order is the index space for each page's startRow and endRow: three special spirits
     * (rows 0 to 2) with both bonuses at level 10, then 27 identities in the listed order (rows 3
     * to 29). Reordering or inserting entries changes which names every stats page shows.
     */
    private static List<SpiritStatRow> spiritStatRows() {
        final int maxLevel = 10;
        final List<SpiritStatRow> rows = new ArrayList<>();
        rows.add(new SpiritStatRow("Evil Spirit", fullSpecialStats(
                percentPhrase(EvilSpiritPossessionHooks.evilDamageBonusAtLevel(maxLevel), "attack damage"),
                percentPhrase(EvilSpiritPossessionHooks.evilSpeedBonusAtLevel(maxLevel), "move speed"))));
        rows.add(new SpiritStatRow("Witchy Ghost", fullSpecialStats(
                flatPhrase(EvilSpiritPossessionHooks.witchyArmorBonusAtLevel(maxLevel), "armor"),
                flatPhrase(EvilSpiritPossessionHooks.witchyToughnessBonusAtLevel(maxLevel), "armor toughness"))));
        rows.add(new SpiritStatRow("Wisp", fullSpecialStats(
                percentPhrase(EvilSpiritPossessionHooks.wispDamageBonusAtLevel(maxLevel), "attack damage"),
                percentPhrase(EvilSpiritPossessionHooks.wispKnockbackResistanceBonusAtLevel(maxLevel), "knockback resistance"))));

        final SpiritIdentity[] identities = {
                SpiritIdentity.BAT,
                SpiritIdentity.CAT,
                SpiritIdentity.CHICKEN,
                SpiritIdentity.COW,
                SpiritIdentity.MOOSHROOM,
                SpiritIdentity.PIG,
                SpiritIdentity.SHEEP,
                SpiritIdentity.RABBIT,
                SpiritIdentity.FOX,
                SpiritIdentity.WOLF,
                SpiritIdentity.HORSE,
                SpiritIdentity.DONKEY,
                SpiritIdentity.MULE,
                SpiritIdentity.CAMEL,
                SpiritIdentity.LLAMA,
                SpiritIdentity.PANDA,
                SpiritIdentity.POLAR_BEAR,
                SpiritIdentity.GOAT,
                SpiritIdentity.FROG,
                SpiritIdentity.TURTLE,
                SpiritIdentity.SNIFFER,
                SpiritIdentity.AXOLOTL,
                SpiritIdentity.DOLPHIN,
                SpiritIdentity.ENDERMAN,
                SpiritIdentity.CREEPER,
                SpiritIdentity.BLAZE,
                SpiritIdentity.RAVAGER
        };
        for (SpiritIdentity identity : identities) {
            rows.add(identityStatRow(identity));
        }
        return List.copyOf(rows);
    }

    /**
     * Multiplies each identity field by SpiritLevelData.multiplier(10) and keeps only nonzero
     * results, in a fixed order; the two multipliers and knockback resistance become percentages,
     * the other bonuses flat numbers. A trailing ' Spirit' is removed from the name ignoring case,
     * so 'Wolf Spirit' is listed as 'Wolf'.
     */
    private static SpiritStatRow identityStatRow(final SpiritIdentity identity) {
        final double scale = SpiritLevelData.multiplier(10);
        final List<String> stats = new ArrayList<>();
        addPercentPhrase(stats, identity.damageMultiplier() * scale, "attack damage");
        addPercentPhrase(stats, identity.speedMultiplier() * scale, "move speed");
        addFlatPhrase(stats, identity.maxHealthBonus() * scale, "health points");
        addFlatPhrase(stats, identity.armorBonus() * scale, "armor");
        addFlatPhrase(stats, identity.toughnessBonus() * scale, "armor toughness");
        addPercentPhrase(stats, identity.knockbackResistanceBonus() * scale, "knockback resistance");
        addFlatPhrase(stats, identity.attackKnockbackBonus() * scale, "attack knockback");
        addFlatPhrase(stats, identity.followRangeBonus() * scale, "follow range");
        final String name = identity.displayName().replaceFirst("(?i) Spirit$", "");
        return new SpiritStatRow(name, String.join(", ", stats));
    }

    /**
     * Joins already formatted phrases with ', ' into the tooltip text for one row.
     */
    private static String fullSpecialStats(final String... values) {
        return String.join(", ", values);
    }

    /**
     * Values within 0.00001 of zero are dropped, so each identity lists only the stats it changes.
     */
    private static void addPercentPhrase(final List<String> out, final double value, final String label) {
        if (Math.abs(value) > 0.00001D) out.add(percentPhrase(value, label));
    }

    private static void addFlatPhrase(final List<String> out, final double value, final String label) {
        if (Math.abs(value) > 0.00001D) out.add(flatPhrase(value, label));
    }

    /**
     * Treats value as a fraction: 0.15 becomes '+15% attack damage' and -0.1 becomes '-10% move
     * speed'.
     */
    private static String percentPhrase(final double value, final String label) {
        return signedFull(value * 100.0D, true) + " " + label;
    }

    private static String flatPhrase(final double value, final String label) {
        return signedFull(value, false) + " " + label;
    }

    /**
     * Only values of zero or more get an explicit '+'; negatives carry the '-' from formatting,
     * and zero prints '+0'.
     */
    private static String signedFull(final double value, final boolean percentage) {
        return (value >= 0.0D ? "+" : "") + formatProgressionNumber(value) + (percentage ? "%" : "");
    }

    /**
     * Lays every SpellDefinition out in enum order on a 6-column grid, 25 pixels across and 27
     * down, so the seventh spell (i = 6) starts the second row. Each scroll is a 20-pixel hotspot
     * that opens the reference named by the spell's display name, which titleForPage matches
     * against spell pages.
     */
    private void renderSpellIndexPage(final GuiGraphics graphics, final CodexSpellIndexPage page,
                                      final int pageLeft, final int top,
                                      final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 20, PURPLE);
        drawRuneDivider(graphics, pageLeft + 22, top + 38, 144);

        final SpellDefinition[] spells = SpellDefinition.values();
        final int columns = 6;
        final int startX = pageLeft + 24;
        final int startY = top + 54;
        for (int i = 0; i < spells.length; i++) {
            final SpellDefinition spell = spells[i];
            final int x = startX + (i % columns) * 25;
            final int y = startY + (i / columns) * 27;
            final ItemStack scroll = SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell);
            graphics.m_280480_(scroll, x, y);
            this.hotspots.add(new Hotspot(x - 2, y - 2, 20, 20, () -> openReference(spell.displayName())));
            if (inside(mouseX, mouseY, x - 2, y - 2, 20, 20)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(spell.displayName()), mouseX, mouseY);
            }
        }
    }

    /**
     * Spell pages take their title, scroll and text from the SpellDefinition itself; the page
     * string only names the spell.
     */
    private void renderSpellPage(final GuiGraphics graphics, final CodexSpellPage page,
                                 final int pageLeft, final int top,
                                 final int mouseX, final int mouseY) {
        final SpellDefinition spell = page.spell();
        drawCentered(graphics, spell.displayName(), pageLeft + PAGE_WIDTH / 2, top + 20, PURPLE);
        drawRuneDivider(graphics, pageLeft + 22, top + 38, 144);

        final ItemStack scroll = SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell);
        final int x = pageLeft + PAGE_WIDTH / 2 - 8;
        final int y = top + 49;
        graphics.m_280480_(scroll, x, y);
        if (inside(mouseX, mouseY, x, y, 16, 16)) {
            graphics.m_280153_(this.f_96547_, scroll, mouseX, mouseY);
        }
        drawWrapped(graphics, spell.codexPageText(), pageLeft + 22, top + 73, TEXT_WIDTH, INK);
    }

    /**
     * Scans levels 1 to 10 upward for the first whose band equals band and returns 1 if none does;
     * its partner scans downward and falls back to 10. A band covering levels 4 to 7 therefore
     * shows 'Levels 4-7', and a band with no levels shows 'Levels 1-10'.
     */
    private static int minimumSpiritLevelForBand(final int band) {
        for (int level = 1; level <= 10; level++) {
            if (SpiritLevelData.bandForLevel(level) == band) return level;
        }
        return 1;
    }

    private static int maximumSpiritLevelForBand(final int band) {
        for (int level = 10; level >= 1; level--) {
            if (SpiritLevelData.bandForLevel(level) == band) return level;
        }
        return 10;
    }

    /**
     * Keeps Herb enum order and includes only herbs that areOpposed pairs with at least one
     * candidate; herb-opposition pages index rows by this list.
     */
    private static List<PotioncraftingManager.Herb> herbsWithOppositions() {
        final List<PotioncraftingManager.Herb> result = new ArrayList<>();
        for (PotioncraftingManager.Herb herb : PotioncraftingManager.Herb.values()) {
            if (!opposingHerbs(herb).isEmpty()) result.add(herb);
        }
        return List.copyOf(result);
    }

    /**
     * Tests every Herb in enum order against herb through PotioncraftingManager.areOpposed, so the
     * opponents appear in enum order.
     */
    private static List<PotioncraftingManager.Herb> opposingHerbs(final PotioncraftingManager.Herb herb) {
        final List<PotioncraftingManager.Herb> result = new ArrayList<>();
        for (PotioncraftingManager.Herb candidate : PotioncraftingManager.Herb.values()) {
            if (PotioncraftingManager.areOpposed(herb, candidate)) result.add(candidate);
        }
        return List.copyOf(result);
    }

    /**
     * The switch expression has no default, so it must name every Herb constant; adding a herb to
     * the enum requires a case here.
     */
    private static ItemStack herbItemStack(final PotioncraftingManager.Herb herb) {
        return switch (herb) {
            case NIGHTSHADE -> new ItemStack(ModItems.NIGHTSHADE_HERB.get());
            case MANDRAKE -> new ItemStack(ModItems.MANDRAKE_ROOT.get());
            case MUGWORT -> new ItemStack(ModItems.MUGWORT_HERB.get());
            case SILVER_SAGE -> new ItemStack(ModItems.SILVER_SAGE_HERB.get());
            case BLOOD_NETTLE -> new ItemStack(ModItems.BLOOD_NETTLE_HERB.get());
            case WOLFSBANE -> new ItemStack(ModItems.WOLFSBANE_HERB.get());
            case MOONFLOWER -> new ItemStack(ModItems.MOONFLOWER_HERB.get());
            case YARROW -> new ItemStack(ModItems.YARROW_HERB.get());
            case VERVAIN -> new ItemStack(ModItems.VERVAIN_HERB.get());
        };
    }

    /**
     * Large title at 1.45 scale, then each link centred on its own line, 20 pixels apart from top
     * + 137; drawCenteredLink registers each one as a hotspot for openReference.
     */
    private void renderSectionPage(final GuiGraphics graphics, final CodexSectionPage page,
                                   final int pageLeft, final int top,
                                   final int mouseX, final int mouseY) {
        drawScaledCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 86, PURPLE, 1.45F);
        drawRuneDivider(graphics, pageLeft + 35, top + 115, 118);
        int y = top + 137;
        for (SectionLink link : page.links()) {
            drawCenteredLink(graphics, link.label(), link.target(), pageLeft + PAGE_WIDTH / 2, y, mouseX, mouseY);
            y += 20;
        }
    }

    /**
     * A ritual page whose diagram has no visual-shape marker is shown as title, text and mana
     * cost. Otherwise the parsed layers are plotted as glyphs around a centre at top + 126,
     * components such as braziers and offerings are placed around them, and herb affinities and
     * cost go along the bottom.
     */
    private void renderRitualPage(final GuiGraphics graphics, final CodexRitualPage page,
                                  final int pageLeft, final int top,
                                  final int mouseX, final int mouseY) {
        final CodexVisualShapePage visual = CodexVisualShapePage.parse(page.diagram());
        if (visual == null) {
            drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
            drawWrapped(graphics, page.diagram(), pageLeft + 20, top + 52, TEXT_WIDTH, INK);
            renderRitualManaCost(graphics, page, pageLeft, top, mouseX, mouseY);
            return;
        }

        graphics.m_280056_(this.f_96547_, "\u2191N", pageLeft + 17, top + 22, PURPLE, false);
        // The title is shortened to leave 76 pixels for the north marker on the left and the
        // affinity icon on the right.
        drawCentered(graphics, fitTitle(page.title(), PAGE_WIDTH - 76), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        renderRitualDayNightAffinity(graphics, page, pageLeft + PAGE_WIDTH - 19, top + 27, mouseX, mouseY);
        drawRuneDivider(graphics, pageLeft + 24, top + 40, 140);

        final int centerX = pageLeft + PAGE_WIDTH / 2 + 1;
        final int centerY = top + 126;
        final int maxRadius = Math.max(1, visual.maxRadius());
        // scale is pixels per block: 84 / (2 * maxRadius), kept between 3 and 8. Radius 3 gives
        // 14, cut to 8; radius 7 gives 6; radius 10 gives 4; radius 20 gives 2, raised to 3.
        final int scale = Math.max(3, Math.min(8, 84 / Math.max(1, maxRadius * 2)));

        // m_123341_ becomes the screen x offset and m_123343_ the screen y offset, so negative
        // m_123343_ values are drawn above the centre, on the side of the north marker.
        for (CodexShapeLayer layer : visual.layers()) {
            final int color = glyphColor(layer.glyph());
            for (BlockPos offset : layer.offsets()) {
                drawGlyph(graphics, layer.glyph(),
                        centerX + offset.m_123341_() * scale,
                        centerY + offset.m_123343_() * scale,
                        color);
            }
        }

        for (CodexVisualComponent component : visual.components()) {
            renderRitualComponent(graphics, visual, component, centerX, centerY, scale, mouseX, mouseY);
        }

        renderRitualHerbAffinities(graphics, page, pageLeft, top, mouseX, mouseY);
        renderRitualManaCost(graphics, page, pageLeft, top, mouseX, mouseY);
    }

    /**
     * A cost of 0 shows nothing; otherwise the bare number is printed in the lower left with a
     * 'mana cost' tooltip over a box padded 2 pixels around it.
     */
    private void renderRitualManaCost(final GuiGraphics graphics, final CodexRitualPage page, final int pageLeft,
                                      final int top, final int mouseX, final int mouseY) {
        if (page.manaCost() <= 0) return;
        final String text = Integer.toString(page.manaCost());
        final int x = pageLeft + 16;
        final int y = top + PAGE_HEIGHT - 19;
        graphics.m_280056_(this.f_96547_, text, x, y, INK, false);
        final int textWidth = this.f_96547_.m_92895_(text) + 4;
        if (inside(mouseX, mouseY, x - 2, y - 2, textWidth, this.f_96547_.f_92710_ + 4)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_("mana cost"), mouseX, mouseY);
        }
    }

    /**
     * Because of the else-if, a ritual with both LIGHT and DARK affinities shows only the sun, and
     * a blank ritual id shows neither.
     */
    private void renderRitualDayNightAffinity(final GuiGraphics graphics, final CodexRitualPage page,
                                              final int centerX, final int centerY, final int mouseX, final int mouseY) {
        if (page.ritualId().isBlank()) return;
        final Set<RitualAffinity> affinities = RitualAffinityData.ritualAffinities(page.ritualId());
        if (affinities.contains(RitualAffinity.LIGHT)) {
            drawSmallSun(graphics, centerX, centerY);
            if (inside(mouseX, mouseY, centerX - 8, centerY - 8, 16, 16)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_("Daylight affinity"), mouseX, mouseY);
            }
        } else if (affinities.contains(RitualAffinity.DARK)) {
            drawSmallMoon(graphics, centerX, centerY);
            if (inside(mouseX, mouseY, centerX - 8, centerY - 8, 16, 16)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_("Nighttime affinity"), mouseX, mouseY);
            }
        }
    }

    /**
     * Centres a row of 16-pixel herb icons 19 pixels apart at top + 202: three herbs make 3 * 16 +
     * 2 * 3 = 54 pixels starting at pageLeft + (188 - 54) / 2 = pageLeft + 67. Rituals
     * RitualAffinityData does not know, or with no herbs, draw nothing.
     */
    private void renderRitualHerbAffinities(final GuiGraphics graphics, final CodexRitualPage page,
                                            final int pageLeft, final int top, final int mouseX, final int mouseY) {
        if (page.ritualId().isBlank() || !RitualAffinityData.hasRitual(page.ritualId())) return;
        final List<PotioncraftingManager.Herb> herbs = RitualAffinityData.proHerbs(page.ritualId());
        if (herbs.isEmpty()) return;
        final int gap = 19;
        final int totalWidth = herbs.size() * 16 + Math.max(0, herbs.size() - 1) * (gap - 16);
        int x = pageLeft + (PAGE_WIDTH - totalWidth) / 2;
        final int y = top + 202;
        for (PotioncraftingManager.Herb herb : herbs) {
            final ItemStack stack = herbItemStack(herb);
            graphics.m_280480_(stack, x, y);
            if (inside(mouseX, mouseY, x, y, 16, 16)) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(herb.label() + " smoke affinity"), mouseX, mouseY);
            }
            x += gap;
        }
    }

    /**
     * A 7-pixel square centre, four short rays on the axes and four 2-pixel dots on the diagonals.
     */
    private static void drawSmallSun(final GuiGraphics graphics, final int centerX, final int centerY) {
        final int gold = -866229;
        graphics.m_280509_(centerX - 3, centerY - 3, centerX + 4, centerY + 4, gold);
        graphics.m_280509_(centerX, centerY - 7, centerX + 1, centerY - 4, gold);
        graphics.m_280509_(centerX, centerY + 5, centerX + 1, centerY + 8, gold);
        graphics.m_280509_(centerX - 7, centerY, centerX - 4, centerY + 1, gold);
        graphics.m_280509_(centerX + 5, centerY, centerX + 8, centerY + 1, gold);
        graphics.m_280509_(centerX - 6, centerY - 6, centerX - 4, centerY - 4, gold);
        graphics.m_280509_(centerX + 4, centerY - 6, centerX + 6, centerY - 4, gold);
        graphics.m_280509_(centerX - 6, centerY + 4, centerX - 4, centerY + 6, gold);
        graphics.m_280509_(centerX + 4, centerY + 4, centerX + 6, centerY + 6, gold);
    }

    /**
     * The crescent is made by painting a round shape and then covering its right side with PAPER,
     * so it only reads as a crescent on a paper background.
     */
    private static void drawSmallMoon(final GuiGraphics graphics, final int centerX, final int centerY) {
        final int moon = -2566419;
        graphics.m_280509_(centerX - 5, centerY - 5, centerX + 4, centerY + 6, moon);
        graphics.m_280509_(centerX - 7, centerY - 3, centerX - 5, centerY + 4, moon);
        graphics.m_280509_(centerX + 1, centerY - 4, centerX + 6, centerY + 4, PAPER);
        graphics.m_280509_(centerX + 3, centerY - 2, centerX + 7, centerY + 3, PAPER);
    }

    /**
     * Places a component at its direction's offset in blocks times scale, then draws the block or
     * item named by its kind with an optional marker and tooltip. When the chosen stack's m_41619_
     * check is true (for a kind outside the switch, or an offering with a blank item id) nothing
     * is drawn or hovered.
     */
    private void renderRitualComponent(final GuiGraphics graphics, final CodexVisualShapePage page,
                                       final CodexVisualComponent component, final int centerX, final int centerY,
                                       final int scale, final int mouseX, final int mouseY) {
        BlockPos offset = component.offsetFor(page);
        int x = centerX + offset.m_123341_() * scale;
        int y = centerY + offset.m_123343_() * scale;
        // Offerings are moved a further max(5, scale / 2) pixels along their direction, so an
        // offering and another component with the same direction do not share a screen position;
        // at scale 8 that is 5 pixels, and an unrecognised direction moves it up.
        if ("offering".equals(component.kind())) {
            final int nudge = Math.max(5, scale / 2);
            switch (component.direction()) {
                case "N" -> y -= nudge;
                case "S" -> y += nudge;
                case "E" -> x += nudge;
                case "W" -> x -= nudge;
                case "NE" -> {
                    x += nudge;
                    y -= nudge;
                }
                case "NW" -> {
                    x -= nudge;
                    y -= nudge;
                }
                case "SE" -> {
                    x += nudge;
                    y += nudge;
                }
                case "SW" -> {
                    x -= nudge;
                    y += nudge;
                }
                default -> y -= nudge;
            }
        }
        final ItemStack componentStack = switch (component.kind()) {
            case "tray" -> new ItemStack(ModBlocks.OFFERING_TRAY.get());
            case "cage" -> new ItemStack(ModBlocks.WITCH_CAGE.get());
            case "brazier", "soul_brazier" -> new ItemStack(ModBlocks.RITUAL_BRAZIER.get());
            case "focus" -> new ItemStack(ModBlocks.RITE_ANCHOR.get());
            case "contract" -> new ItemStack(ModItems.CONTRACT.get());
            case "offering" -> diagramItemStack(component.itemId());
            default -> ItemStack.f_41583_;
        };
        if (componentStack.m_41619_()) return;

        graphics.m_280480_(componentStack, x - 8, y - 8);
        if ("soul_brazier".equals(component.kind())) {
            graphics.m_280137_(this.f_96547_, "S", x, y + 9, CHALK_CYAN);
        }
        if ("offering".equals(component.kind())) {
            graphics.m_280137_(this.f_96547_, "\u2022", x, y + 9, CENTER_GOLD);
        }
        // A tooltip written into the diagram replaces the item's own tooltip.
        if (inside(mouseX, mouseY, x - 8, y - 8, 16, 16)) {
            if (!component.tooltip().isBlank()) {
                graphics.m_280557_(this.f_96547_, Component.m_237113_(component.tooltip()), mouseX, mouseY);
            } else {
                graphics.m_280153_(this.f_96547_, componentStack, mouseX, mouseY);
            }
        }
    }

    /**
     * Accepts 'namespace:path', optionally followed by '#variant'. An unregistered item or an id
     * that fails to parse gives Items.f_42516_ rather than an empty stack, so a mistyped offering
     * still shows an icon; a blank id gives ItemStack.f_41583_.
     */
    private ItemStack diagramItemStack(final String itemId) {
        if (itemId == null || itemId.isBlank()) return ItemStack.f_41583_;
        try {
            String id = itemId;
            String variant = "";
            final int hash = itemId.indexOf('#');
            if (hash >= 0) {
                id = itemId.substring(0, hash);
                variant = itemId.substring(hash + 1).toLowerCase(java.util.Locale.ROOT);
            }
            final Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            if (item == null || item == Items.f_41852_) return new ItemStack(Items.f_42516_);
            final ItemStack stack = new ItemStack(item);
            if ("minecraft:potion".equals(id) && "water".equals(variant)) {
                PotionUtils.m_43549_(stack, Potions.f_43599_);
            }
            // Coordinate stone variants set both a model number and an upper-case mode tag:
            // 'imode:coordinate_stone#Red' becomes variant 'red', model 2 and mode 'RED'; any
            // other variant leaves the stack untagged.
            if ("imode:coordinate_stone".equals(id)) {
                final int modelData = switch (variant) {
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

    /**
     * Only white glyphs get a CHALK_DARKEN copy one pixel below the white one; every other colour
     * is drawn once, in that colour, at y - 4.
     */
    private void drawGlyph(final GuiGraphics graphics, final String glyph, final int x, final int y, final int color) {
        graphics.m_280056_(this.f_96547_, glyph, x - this.f_96547_.m_92895_(glyph) / 2, y - 4, color == CHALK_WHITE ? CHALK_DARKEN : color, false);
        if (color == CHALK_WHITE) {
            graphics.m_280056_(this.f_96547_, glyph, x - this.f_96547_.m_92895_(glyph) / 2, y - 5, color, false);
        }
    }

    /**
     * Six specific glyph strings map to chalk colours; the glyph used by the example patterns maps
     * to CHALK_WHITE, and any glyph not listed is drawn purple.
     */
    private int glyphColor(final String glyph) {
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

    /**
     * Removes one character at a time until the text plus '...' fits maxWidth, but never goes
     * below four characters, so a very narrow width can still get a wider result. A title that
     * already fits is returned unchanged, without an ellipsis.
     */
    private String fitTitle(final String title, final int maxWidth) {
        if (this.f_96547_.m_92895_(title) <= maxWidth) return title;
        String shortened = title;
        while (shortened.length() > 4 && this.f_96547_.m_92895_(shortened + "...") > maxWidth) {
            shortened = shortened.substring(0, shortened.length() - 1);
        }
        return shortened + "...";
    }

    /**
     * Three precisions: whole numbers print as integers (3.0 gives '3'), exact halves with one
     * decimal ('2.5'), and anything else with two ('1.25', and 0.333 gives '0.33'). Locale.ROOT
     * keeps the separator a dot.
     */
    private static String formatProgressionNumber(final double value) {
        if (Math.abs(value - Math.rint(value)) < 0.000001D) return Long.toString(Math.round(value));
        if (Math.abs(value * 2.0D - Math.rint(value * 2.0D)) < 0.000001D) return String.format(Locale.ROOT, "%.1f", value);
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * The text is drawn at x = -width / 2 after the move to centerX and the m_85841_ scale, so it
     * stays centred on centerX at any scale; a 60-pixel title at 1.45 spans about 87 pixels.
     */
    private void drawScaledCentered(final GuiGraphics graphics, final String text, final int centerX,
                                    final int y, final int color, final float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(centerX, y, 180.0D);
        graphics.m_280168_().m_85841_(scale, scale, 1.0F);
        graphics.m_280056_(this.f_96547_, text, -this.f_96547_.m_92895_(text) / 2, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Uses the smaller of preferredScale and the scale that makes the text exactly maximumWidth
     * wide, but never below 0.60: a 100-pixel name with limit 70 and preference 0.78 draws at
     * 0.70, while a 150-pixel name would need about 0.47 and is drawn at 0.60, about 90 pixels
     * wide. Math.max(1, ...) keeps the division defined for empty text.
     */
    private void drawScaledCenteredToFit(final GuiGraphics graphics, final String text, final int centerX,
                                         final int y, final int color, final int maximumWidth,
                                         final float preferredScale) {
        final int textWidth = Math.max(1, this.f_96547_.m_92895_(text));
        final float scale = Math.min(preferredScale, (float) maximumWidth / (float) textWidth);
        drawScaledCentered(graphics, text, centerX, y, color, Math.max(0.60F, scale));
    }

    /**
     * Centres the label, underlines it one pixel below the text and registers a hotspot 3 pixels
     * wider on each side and starting 2 pixels above, 13 tall, which calls openReference with
     * target rather than the label.
     */
    private void drawCenteredLink(final GuiGraphics graphics, final String label, final String target,
                                  final int centerX, final int y, final int mouseX, final int mouseY) {
        final int width = this.f_96547_.m_92895_(label);
        final int x = centerX - width / 2;
        final boolean hover = inside(mouseX, mouseY, x - 3, y - 2, width + 6, 13);
        final int color = hover ? LINK_BLUE_HOVER : LINK_BLUE;
        graphics.m_280056_(this.f_96547_, label, x, y, color, false);
        graphics.m_280509_(x, y + 9, x + width, y + 10, color);
        this.hotspots.add(new Hotspot(x - 3, y - 2, width + 6, 13, () -> openReference(target)));
    }

    /**
     * Altar figure and body first; only when recoveryBody is non-blank are a faded potion icon, a
     * subheading and the recovery text added at fixed positions below.
     */
    private void renderAltarManaPage(final GuiGraphics graphics, final CodexAltarManaPage page,
                                     final int pageLeft, final int top,
                                     final int mouseX, final int mouseY) {
        drawCentered(graphics, "Altar Mana", pageLeft + PAGE_WIDTH / 2, top + 20, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 38, 136);

        final ItemStack altar = new ItemStack(ModBlocks.ALTAR.get());
        final int altarX = pageLeft + PAGE_WIDTH / 2 - 14;
        final int altarY = top + 47;
        renderLargeItem(graphics, altar, altarX, altarY, 1.75F);
        if (inside(mouseX, mouseY, altarX - 3, altarY - 3, 34, 34)) {
            graphics.m_280153_(this.f_96547_, altar, mouseX, mouseY);
        }

        drawRichWrapped(graphics, page.altarBody(), pageLeft + 22, top + 81, TEXT_WIDTH, INK, mouseX, mouseY);

        if (!page.recoveryBody().isBlank()) {
            final ItemStack potion = new ItemStack(ModItems.POTION_MOONFLOWER_MANA_RESTORE.get());
            final int iconX = pageLeft + PAGE_WIDTH / 2 - 9;
            final int iconY = top + 126;
            renderFadedItem(graphics, potion, iconX, iconY, 1.2F, 0.85F);
            if (inside(mouseX, mouseY, iconX - 2, iconY - 2, 20, 20)) {
                graphics.m_280153_(this.f_96547_, potion, mouseX, mouseY);
            }

            drawCentered(graphics, "Mana recovering", pageLeft + PAGE_WIDTH / 2, top + 146, PURPLE);
            drawRichWrapped(graphics, page.recoveryBody(), pageLeft + 22, top + 159, TEXT_WIDTH, INK, mouseX, mouseY);
        }
    }

    /**
     * A three-column table with one 20-pixel row per parsed EnvironmentRow, shaded on even rows.
     * The faded icon appears only when the row's item id resolves; each text cell is wrapped to
     * its column and cut to two lines by drawTableObject. The note follows the last row at 0.80
     * scale.
     */
    private void renderEnvironmentPage(final GuiGraphics graphics, final CodexEnvironmentPage page,
                                       final int pageLeft, final int top,
                                       final int mouseX, final int mouseY) {
        drawCentered(graphics, "Altar Environment", pageLeft + PAGE_WIDTH / 2, top + 18, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 35, 136);

        final int iconX = pageLeft + 13;
        final int objectX = pageLeft + 31;
        final int quantityX = pageLeft + 122;
        final int manaX = pageLeft + 151;
        final int headerY = top + 46;
        graphics.m_280056_(this.f_96547_, "Object:", objectX, headerY, INK, false);
        graphics.m_280056_(this.f_96547_, "Qt.", quantityX, headerY, INK, false);
        graphics.m_280056_(this.f_96547_, "Mana", manaX, headerY, INK, false);
        graphics.m_280509_(pageLeft + 13, headerY + 11, pageLeft + PAGE_WIDTH - 13, headerY + 12, INK_FAINT);

        int rowY = top + 63;
        for (int index = 0; index < page.rows().size(); index++) {
            final EnvironmentRow row = page.rows().get(index);
            if ((index & 1) == 0) {
                graphics.m_280509_(pageLeft + 12, rowY - 3, pageLeft + PAGE_WIDTH - 12, rowY + 16, 410726308);
            }

            final ItemStack icon = itemStackOrEmpty(row.itemId());
            if (!icon.m_41619_()) {
                renderFadedItem(graphics, icon, iconX, rowY - 2, 0.75F, 0.50F);
                if (inside(mouseX, mouseY, iconX, rowY - 2, 13, 13)) {
                    graphics.m_280153_(this.f_96547_, icon, mouseX, mouseY);
                }
            }

            drawTableObject(graphics, row.object(), objectX, rowY, 86, INK);
            drawTableObject(graphics, row.quantity(), quantityX, rowY, 27, INK_FAINT);
            drawTableObject(graphics, row.mana(), manaX, rowY, 28, PURPLE);
            rowY += 20;
        }

        if (!page.note().isBlank()) {
            drawWrappedSmall(graphics, page.note(), pageLeft + 17, rowY + 1, TEXT_WIDTH + 2, INK_FAINT, 0.80F);
        }
    }

    /**
     * Same figure layout as a generic item page, with the body's chapter marker turned into a
     * link.
     */
    private void renderLinkPage(final GuiGraphics graphics, final CodexLinkPage page,
                                final int pageLeft, final int top,
                                final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);

        ItemStack figure;
        if ("imode:spell_scroll".equals(page.itemId()) && page.tooltip().startsWith("Spell Scroll: ")) {
            final String displayName = page.tooltip().substring("Spell Scroll: ".length());
            figure = Arrays.stream(SpellDefinition.values())
                    .filter(spell -> spell.displayName().equalsIgnoreCase(displayName))
                    .findFirst()
                    .map(spell -> SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell))
                    .orElseGet(() -> itemStack(page.itemId()));
        } else {
            figure = itemStack(page.itemId());
        }
        final int figureX = pageLeft + PAGE_WIDTH / 2 - 14;
        final int figureY = top + 50;
        renderLargeItem(graphics, figure, figureX, figureY, 1.75F);
        if (inside(mouseX, mouseY, figureX - 3, figureY - 3, 34, 34)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_(page.tooltip()), mouseX, mouseY);
        }

        // Rewrites the literal '[[targetChapter]]' as '[[targetChapter=>targetChapter]]', so that
        // marker becomes a link whose label and openReference target are both the chapter name.
        drawRichWrapped(graphics,
                page.body().replace("[[" + page.targetChapter() + "]]", "[[" + page.targetChapter() + "=>" + page.targetChapter() + "]]"),
                pageLeft + 22,
                top + 84,
                TEXT_WIDTH,
                INK,
                mouseX,
                mouseY);
    }

    /**
     * Draws a sample mana bar at 0.68 scale from fixed shapes, the frame texture and a constant
     * '120/120' label. Passing (0, 0) as the mouse position to drawRichWrapped means links in this
     * body never take the hover colour, though their hotspots are still registered.
     */
    private void renderManaPage(final GuiGraphics graphics, final CodexManaPage page,
                                final int pageLeft, final int top) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);

        final float scale = 0.68F;
        final int barX = pageLeft + 19;
        final int barY = top + 52;
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(barX, barY, 170.0D);
        graphics.m_280168_().m_85841_(scale, scale, scale);
        graphics.m_280509_(29, 22, 192, 34, -15003360);
        graphics.m_280509_(31, 24, 190, 32, -13537424);
        graphics.m_280509_(31, 24, 190, 28, CENTER_GOLD);
        graphics.m_280163_(MANA_FRAME, 0, 0, 0.0F, 0.0F, 220, 48, 220, 48);
        graphics.m_280056_(this.f_96547_, "Mana", 110 - this.f_96547_.m_92895_("Mana") / 2, 3, -10102573, false);
        graphics.m_280056_(this.f_96547_, "120/120", 110 - this.f_96547_.m_92895_("120/120") / 2, 24, -2701866, true);
        graphics.m_280168_().m_85849_();

        drawRichWrapped(graphics, page.body(), pageLeft + 22, top + 91, TEXT_WIDTH, INK, 0, 0);
    }

    /**
     * A 3 by 3 grid of 22-pixel boxes on a 25-pixel pitch, centred at gridX = pageLeft + (188 -
     * 75) / 2 = pageLeft + 56. Below the arrow the result is drawn at 2.25 scale with '×N' when
     * more than one is made, and the label sits at the bottom.
     */
    private void renderRecipePage(final GuiGraphics graphics, final CodexRecipePage recipe,
                                  final int pageLeft, final int top,
                                  final int mouseX, final int mouseY) {
        final String title = recipe.title().isBlank() ? recipe.label() : recipe.title();
        drawCentered(graphics, title, pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);

        final int cell = 25;
        final int gridX = pageLeft + (PAGE_WIDTH - cell * 3) / 2;
        final int gridY = top + 58;
        for (int slot = 0; slot < 9; slot++) {
            final int sx = gridX + (slot % 3) * cell;
            final int sy = gridY + (slot / 3) * cell;
            graphics.m_280509_(sx, sy, sx + 22, sy + 22, LEATHER_DARK);
            graphics.m_280509_(sx + 2, sy + 2, sx + 20, sy + 20, PAPER_SHADOW);
            // itemStack turns blank slot ids into its Items.f_42517_ fallback; excluding that item
            // keeps those boxes empty instead of filling them with the fallback.
            final ItemStack ingredient = itemStack(recipe.slots().get(slot));
            if (!ingredient.m_41619_() && ingredient.m_41720_() != Items.f_42517_) {
                graphics.m_280480_(ingredient, sx + 3, sy + 3);
                if (inside(mouseX, mouseY, sx + 2, sy + 2, 18, 18)) {
                    graphics.m_280153_(this.f_96547_, ingredient, mouseX, mouseY);
                }
            }
        }

        final String arrow = "\u2193";
        drawCentered(graphics, arrow, pageLeft + PAGE_WIDTH / 2, top + 139, INK_FAINT);
        final ItemStack result = itemStack(recipe.resultId());
        // m_41764_ receives resultCount, which parsing keeps at 1 or more.
        result.m_41764_(recipe.resultCount());
        final int outputX = pageLeft + PAGE_WIDTH / 2 - 18;
        final int outputY = top + 153;
        renderLargeItem(graphics, result, outputX, outputY, 2.25F);
        if (recipe.resultCount() > 1) {
            graphics.m_280056_(this.f_96547_, "\u00D7" + recipe.resultCount(), outputX + 31, outputY + 27, INK, true);
        }
        if (inside(mouseX, mouseY, outputX - 2, outputY - 2, 40, 40)) {
            graphics.m_280153_(this.f_96547_, result, mouseX, mouseY);
        }
        drawCentered(graphics, recipe.label(), pageLeft + PAGE_WIDTH / 2, top + 199, INK);
    }

    /**
     * Two border rectangles, one inset 3 pixels horizontally and one inset vertically, leave the
     * outer corners notched; paper and a tinted fill go inside, and both border and fill change on
     * hover.
     */
    private void drawEntryCard(final GuiGraphics graphics, final int x, final int y, final int width, final int height, final boolean hover) {
        final int border = hover ? PURPLE : LEATHER_LIGHT;
        final int fill = hover ? 863711140 : 578498468;
        graphics.m_280509_(x, y + 3, x + width, y + height - 3, border);
        graphics.m_280509_(x + 3, y, x + width - 3, y + height, border);
        graphics.m_280509_(x + 3, y + 3, x + width - 3, y + height - 3, PAPER);
        graphics.m_280509_(x + 6, y + 6, x + width - 6, y + height - 6, fill);
    }

    /**
     * A one-pixel rule, a paper patch over its centre and a star glyph on the patch, so the glyph
     * breaks the line.
     */
    private void drawRuneDivider(final GuiGraphics graphics, final int x, final int y, final int width) {
        graphics.m_280509_(x, y, x + width, y + 1, INK_FAINT);
        final int center = x + width / 2;
        graphics.m_280509_(center - 5, y - 3, center + 6, y + 4, PAPER);
        graphics.m_280056_(this.f_96547_, "\u2726", center - this.f_96547_.m_92895_("\u2726") / 2, y - 5, PURPLE, false);
    }

    /**
     * Stops before any line that would start more than spreadTop() + 205, 27 pixels above the page
     * bottom, so long text is cut off before the footer area. It measures from spreadTop(), which
     * is the top of both pages.
     */
    private void drawWrapped(final GuiGraphics graphics, final String text, final int x, final int y, final int width, final int color) {
        int lineY = y;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(text), width)) {
            if (lineY > spreadTop() + PAGE_HEIGHT - 27) break;
            graphics.m_280649_(this.f_96547_, line, x, lineY, color, false);
            lineY += LINE_HEIGHT;
        }
    }

    /**
     * Wraps to width and draws at most the first two lines, 8 pixels apart; the rest of the text
     * is dropped.
     */
    private void drawTableObject(final GuiGraphics graphics, final String text, final int x, final int y, final int width, final int color) {
        final List<FormattedCharSequence> lines = this.f_96547_.m_92923_(Component.m_237113_(text), width);
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.m_280649_(this.f_96547_, lines.get(i), x, y + i * 8, color, false);
        }
    }

    /**
     * The shader colour's alpha is set before the item is drawn and restored to fully opaque
     * afterwards; without the reset every later draw in the frame would keep the fade.
     */
    private void renderFadedItem(final GuiGraphics graphics, final ItemStack stack, final int x, final int y,
                                 final float scale, final float alpha) {
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 180.0D);
        graphics.m_280168_().m_85841_(scale, scale, scale);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Lays out tokens from parseInlineTokens word by word and wraps when a word would pass x +
     * width unless it is first on its line, so one over-wide word still draws. Newline tokens
     * start a new line. Link words are coloured, underlined and registered one hotspot per word,
     * so a multi-word link is clickable on the words but not the gaps. There is no bottom limit.
     */
    private void drawRichWrapped(final GuiGraphics graphics, final String text, final int x, final int y,
                                 final int width, final int color, final int mouseX, final int mouseY) {
        final List<InlineToken> tokens = parseInlineTokens(text);
        int cursorX = x;
        int cursorY = y;
        final int spaceWidth = this.f_96547_.m_92895_(" ");
        for (InlineToken token : tokens) {
            if (token.newLine()) {
                cursorX = x;
                cursorY += LINE_HEIGHT;
                continue;
            }
            final int wordWidth = this.f_96547_.m_92895_(token.text());
            if (cursorX > x && cursorX + wordWidth > x + width) {
                cursorX = x;
                cursorY += LINE_HEIGHT;
            }
            final boolean hover = token.targetReference() != null && inside(mouseX, mouseY, cursorX, cursorY, wordWidth, 9);
            final int wordColor = token.targetReference() == null ? color : (hover ? LINK_BLUE_HOVER : LINK_BLUE);
            graphics.m_280056_(this.f_96547_, token.text(), cursorX, cursorY, wordColor, false);
            if (token.targetReference() != null) {
                graphics.m_280509_(cursorX, cursorY + 9, cursorX + wordWidth, cursorY + 10, wordColor);
                // The lambda needs an effectively final copy of the reference.
                final String ref = token.targetReference();
                this.hotspots.add(new Hotspot(cursorX, cursorY, wordWidth, 10, () -> openReference(ref)));
            }
            cursorX += wordWidth + spaceWidth;
        }
    }

    /**
     * Wraps at width / scale in scaled space, so the drawn lines come out about width pixels wide
     * on screen: width 154 at 0.80 wraps at 193. Unlike drawWrapped it never stops early.
     */
    private void drawWrappedSmall(final GuiGraphics graphics, final String text, final int x, final int y,
                                  final int width, final int color, final float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 180.0D);
        graphics.m_280168_().m_85841_(scale, scale, scale);
        final int scaledWidth = Math.max(1, Math.round(width / scale));
        int lineY = 0;
        for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(text), scaledWidth)) {
            graphics.m_280649_(this.f_96547_, line, 0, lineY, color, false);
            lineY += LINE_HEIGHT;
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Removes every '**', splits into paragraphs on '\n' keeping empty ones, and inside each
     * paragraph turns '[[label=>target]]' or '[[target]]' into words carrying that target. An
     * unclosed '[[' leaves the rest of the paragraph as plain words, brackets included. 'See
     * [[Mana=>Mana Basics]] now' yields 'See', 'Mana' with target 'Mana Basics', and 'now'.
     */
    private List<InlineToken> parseInlineTokens(final String raw) {
        final List<InlineToken> tokens = new ArrayList<>();
        final String sanitized = raw.replace("**", "");
        final String[] paragraphs = sanitized.split("\n", -1);
        for (int p = 0; p < paragraphs.length; p++) {
            final String paragraph = paragraphs[p];
            int cursor = 0;
            while (cursor < paragraph.length()) {
                final int markerStart = paragraph.indexOf("[[", cursor);
                if (markerStart < 0) {
                    appendInlineWords(tokens, paragraph.substring(cursor), null);
                    break;
                }
                appendInlineWords(tokens, paragraph.substring(cursor, markerStart), null);
                final int markerEnd = paragraph.indexOf("]]", markerStart);
                if (markerEnd < 0) {
                    appendInlineWords(tokens, paragraph.substring(markerStart), null);
                    break;
                }
                final String payload = paragraph.substring(markerStart + 2, markerEnd);
                String display = payload;
                String target = payload;
                // Split at the first '=>' only, so the target may itself contain '=>'.
                final int sep = payload.indexOf("=>");
                if (sep >= 0) {
                    display = payload.substring(0, sep);
                    target = payload.substring(sep + 2);
                }
                appendInlineWords(tokens, display, target);
                cursor = markerEnd + 2;
            }
            // A newline token goes between paragraphs but not after the last one; text ending in
            // '\n' therefore yields one trailing newline token followed by an empty paragraph.
            if (p + 1 < paragraphs.length) tokens.add(new InlineToken("", null, true));
        }
        return tokens;
    }

    /**
     * Splits on runs of whitespace after trimming and drops blank words, so leading, trailing or
     * doubled spaces add nothing; every word gets the same target, null for plain text.
     */
    private static void appendInlineWords(final List<InlineToken> tokens, final String raw, final String targetChapter) {
        final String[] paragraphs = raw.split("\n", -1);
        for (int paragraph = 0; paragraph < paragraphs.length; paragraph++) {
            for (String word : paragraphs[paragraph].trim().split("\\s+")) {
                if (!word.isBlank()) tokens.add(new InlineToken(word, targetChapter, false));
            }
            if (paragraph + 1 < paragraphs.length) tokens.add(new InlineToken("", null, true));
        }
    }

    /**
     * Integer halving, so odd-width text sits half a pixel to the left of centre.
     */
    private void drawCentered(final GuiGraphics graphics, final String text, final int centerX, final int y, final int color) {
        graphics.m_280056_(this.f_96547_, text, centerX - this.f_96547_.m_92895_(text) / 2, y, color, false);
    }

    /**
     * Moves to (x, y) at z 180 and scales by the given factor before the item draw, so x and y are
     * the top-left corner of the enlarged item.
     */
    private void renderLargeItem(final GuiGraphics graphics, final ItemStack stack, final int x, final int y, final float scale) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(x, y, 180.0D);
        graphics.m_280168_().m_85841_(scale, scale, scale);
        graphics.m_280480_(stack, 0, 0);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Adds illustrations only inside the chapter titled 'Ritual Basics', and only when the page
     * title and the opening words of its body both match; 'Offerings' is matched by title alone.
     * Rewording those openings in the book text makes the art stop appearing.
     */
    private void maybeRenderRitualPageArt(final GuiGraphics graphics, final CodexPage page,
                                          final int pageLeft, final int top,
                                          final int mouseX, final int mouseY) {
        if (this.selectedChapter == null || !"Ritual Basics".equalsIgnoreCase(this.selectedChapter.title())) return;
        final String body = page.body();
        if ("Circles".equalsIgnoreCase(page.title()) && body.startsWith("Circles are the third easier form")) {
            renderCircleExamples(graphics, pageLeft, top);
        } else if ("Squares".equalsIgnoreCase(page.title()) && body.startsWith("Squares are the second easiest shape")) {
            renderSquareExamples(graphics, pageLeft, top);
        } else if ("Crosses".equalsIgnoreCase(page.title()) && body.startsWith("Crosses are the easiest shape")) {
            renderCrossExample(graphics, pageLeft, top);
        } else if ("Pentagram".equalsIgnoreCase(page.title()) && body.startsWith("Pentagram is the hardest form")) {
            renderPentagramExample(graphics, pageLeft, top);
        } else if ("Advanced Notions".equalsIgnoreCase(page.title()) && body.startsWith("Now that you know the shapes")) {
            renderAdvancedNotionExamples(graphics, pageLeft, top, mouseX, mouseY);
        } else if ("Braziers".equalsIgnoreCase(page.title()) && body.startsWith("Braziers are easy to understand")) {
            renderFireModeExamples(graphics, pageLeft, top, mouseX, mouseY);
        } else if ("Offerings".equalsIgnoreCase(page.title())) {
            renderOfferingsTable(graphics, pageLeft, top, mouseX, mouseY);
        }
    }

    /**
     * Like a generic page but with the item at normal size in the top-right corner, a wider body
     * (160 pixels from pageLeft + 14) and a fixed recipe illustration underneath.
     */
    private void renderCenserInstabilityPage(final GuiGraphics graphics, final CodexPage page, final int pageLeft, final int top, final int mouseX, final int mouseY) {
        drawCentered(graphics, page.title(), pageLeft + PAGE_WIDTH / 2, top + 22, PURPLE);
        drawRuneDivider(graphics, pageLeft + 26, top + 40, 136);

        final ItemStack censer = itemStack(page.itemId());
        final int iconX = pageLeft + PAGE_WIDTH - 31;
        final int iconY = top + 16;
        renderFadedItem(graphics, censer, iconX, iconY, 1.00F, 1.00F);
        if (inside(mouseX, mouseY, iconX - 1, iconY - 1, 18, 18)) {
            graphics.m_280557_(this.f_96547_, Component.m_237113_(page.tooltip()), mouseX, mouseY);
        }

        drawRichWrapped(graphics, page.body(), pageLeft + 14, top + 52, PAGE_WIDTH - 28, INK, mouseX, mouseY);
        renderCompactWitchCenserRecipe(graphics, pageLeft, top, mouseX, mouseY);
    }

    /**
     * A fixed recipe drawn in 15-pixel boxes on a 17-pixel pitch; empty strings in slots stay
     * blank because itemStackOrEmpty returns an empty stack for them. The ingredients are written
     * here rather than read from any recipe data.
     */
    private void renderCompactWitchCenserRecipe(final GuiGraphics graphics, final int pageLeft, final int top, final int mouseX, final int mouseY) {
        final String[] slots = {
                "", "minecraft:chain", "",
                "minecraft:copper_ingot", "minecraft:campfire", "minecraft:copper_ingot",
                "", "minecraft:amethyst_shard", ""
        };
        final int cell = 17;
        final int gridX = pageLeft + 24;
        final int gridY = top + 151;
        for (int slot = 0; slot < slots.length; slot++) {
            final int sx = gridX + (slot % 3) * cell;
            final int sy = gridY + (slot / 3) * cell;
            graphics.m_280509_(sx, sy, sx + 15, sy + 15, LEATHER_DARK);
            graphics.m_280509_(sx + 1, sy + 1, sx + 14, sy + 14, PAPER_SHADOW);
            final ItemStack ingredient = itemStackOrEmpty(slots[slot]);
            if (!ingredient.m_41619_()) {
                renderFadedItem(graphics, ingredient, sx, sy, 0.82F, 1.0F);
                if (inside(mouseX, mouseY, sx, sy, 15, 15)) {
                    graphics.m_280153_(this.f_96547_, ingredient, mouseX, mouseY);
                }
            }
        }

        drawCentered(graphics, "\u2192", pageLeft + 98, top + 170, INK_FAINT);
        final ItemStack result = new ItemStack(ModBlocks.WITCH_CENSER.get());
        final int outputX = pageLeft + 116;
        final int outputY = top + 161;
        renderLargeItem(graphics, result, outputX, outputY, 1.45F);
        if (inside(mouseX, mouseY, outputX - 2, outputY - 2, 27, 27)) {
            graphics.m_280153_(this.f_96547_, result, mouseX, mouseY);
        }
        drawCentered(graphics, "Witch Censer", pageLeft + 132, top + 199, INK_FAINT);
    }

    /**
     * Three concentric circle patterns of sizes 3, 5 and 7 share one centre at scale 5, in white,
     * yellow and cyan chalk.
     */
    private void renderCircleExamples(final GuiGraphics graphics, final int pageLeft, final int top) {
        final int centerX = pageLeft + PAGE_WIDTH / 2;
        final int centerY = top + 172;
        final int scale = 5;
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale, RitualCirclePattern.offsets(3), CHALK_WHITE);
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale, RitualCirclePattern.offsets(5), CHALK_YELLOW);
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale, RitualCirclePattern.offsets(7), CHALK_CYAN);
    }

    private void renderSquareExamples(final GuiGraphics graphics, final int pageLeft, final int top) {
        final int centerX = pageLeft + PAGE_WIDTH / 2;
        final int centerY = top + 172;
        final int scale = 5;
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale, RitualSquarePattern.offsets(3), CHALK_WHITE);
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale, RitualSquarePattern.offsets(5), CHALK_YELLOW);
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, scale, RitualSquarePattern.offsets(7), CHALK_CYAN);
    }

    /**
     * Cross layout from crossOffsets at 6 pixels per block, centred on its unlisted origin rather
     * than on its bounding box.
     */
    private void renderCrossExample(final GuiGraphics graphics, final int pageLeft, final int top) {
        final int centerX = pageLeft + PAGE_WIDTH / 2;
        final int centerY = top + 170;
        drawGlyphPattern(graphics, "\u16b7", centerX, centerY, 6, crossOffsets(), CHALK_YELLOW);
    }

    /**
     * drawCenteredGlyphPattern centres the bounding box of the offsets on the given point,
     * wherever the offsets lie relative to their origin.
     */
    private void renderPentagramExample(final GuiGraphics graphics, final int pageLeft, final int top) {
        final int centerX = pageLeft + PAGE_WIDTH / 2;
        final int centerY = top + 174;
        drawCenteredGlyphPattern(graphics, "\u16b7", centerX, centerY, 6, PentagramPattern.glyphOffsets(), CHALK_WHITE);
    }

    /**
     * Two enlarged items side by side with captions below and item tooltips within 2 pixels of
     * each icon.
     */
    private void renderAdvancedNotionExamples(final GuiGraphics graphics, final int pageLeft, final int top, final int mouseX, final int mouseY) {
        final ItemStack brazier = new ItemStack(ModBlocks.RITUAL_BRAZIER.get());
        final ItemStack tray = new ItemStack(ModBlocks.OFFERING_TRAY.get());
        final int leftX = pageLeft + 44;
        final int rightX = pageLeft + PAGE_WIDTH - 72;
        final int iconY = top + 162;
        renderLargeItem(graphics, brazier, leftX, iconY, 1.60F);
        renderLargeItem(graphics, tray, rightX, iconY, 1.60F);
        drawCentered(graphics, "Brazier", leftX + 14, top + 198, INK_FAINT);
        drawCentered(graphics, "Offering Tray", rightX + 14, top + 198, INK_FAINT);
        if (inside(mouseX, mouseY, leftX - 2, iconY - 2, 30, 30)) {
            graphics.m_280153_(this.f_96547_, brazier, mouseX, mouseY);
        }
        if (inside(mouseX, mouseY, rightX - 2, iconY - 2, 30, 30)) {
            graphics.m_280153_(this.f_96547_, tray, mouseX, mouseY);
        }
    }

    /**
     * Same two-icon layout as the brazier and tray illustration, 8 pixels lower, with its own
     * captions.
     */
    private void renderFireModeExamples(final GuiGraphics graphics, final int pageLeft, final int top, final int mouseX, final int mouseY) {
        final ItemStack normal = new ItemStack(Items.f_42781_);
        final ItemStack soul = new ItemStack(Items.f_42782_);
        final int leftX = pageLeft + 44;
        final int rightX = pageLeft + PAGE_WIDTH - 72;
        final int iconY = top + 170;
        renderLargeItem(graphics, normal, leftX, iconY, 1.50F);
        renderLargeItem(graphics, soul, rightX, iconY, 1.50F);
        drawCentered(graphics, "Normal Fire", leftX + 14, top + 204, INK_FAINT);
        drawCentered(graphics, "Soul Fire", rightX + 14, top + 204, INK_FAINT);
        if (inside(mouseX, mouseY, leftX - 2, iconY - 2, 30, 30)) {
            graphics.m_280153_(this.f_96547_, normal, mouseX, mouseY);
        }
        if (inside(mouseX, mouseY, rightX - 2, iconY - 2, 30, 30)) {
            graphics.m_280153_(this.f_96547_, soul, mouseX, mouseY);
        }
    }

    /**
     * A six-row example table of offerings and tier names, 18 pixels per row starting at top + 96
     * under a header at top + 78, with faded icons, shading on even rows and both text columns cut
     * to two lines.
     */
    private void renderOfferingsTable(final GuiGraphics graphics, final int pageLeft, final int top, final int mouseX, final int mouseY) {
        final int tableLeft = pageLeft + 16;
        final int tableTop = top + 78;
        final int tableRight = pageLeft + PAGE_WIDTH - 16;
        final int offeringTextX = tableLeft + 18;
        final int tierTextX = tableLeft + 95;
        final int offeringTextWidth = tierTextX - offeringTextX - 6;
        final int tierTextWidth = tableRight - tierTextX - 1;
        graphics.m_280056_(this.f_96547_, "Offering:", offeringTextX, tableTop, INK, false);
        graphics.m_280056_(this.f_96547_, "Tier:", tierTextX, tableTop, INK, false);
        graphics.m_280509_(tableLeft, tableTop + 11, tableRight, tableTop + 12, INK_FAINT);

        final String[][] rows = {
                {"minecraft:nether_star", "Nether Star", "Legendary"},
                {"minecraft:diamond", "Diamond", "Epic"},
                {"minecraft:gold_ingot", "Gold Ingot", "Rare"},
                {"minecraft:iron_sword", "Iron Sword", "Uncommon"},
                {"imode:ritual_ash", "Ritual Ash", "Common"},
                {"minecraft:dirt", "Dirt", "Mundane"}
        };

        int rowY = tableTop + 18;
        for (int i = 0; i < rows.length; i++) {
            if ((i & 1) == 0) {
                graphics.m_280509_(tableLeft - 2, rowY - 3, tableRight, rowY + 14, 410726308);
            }
            final ItemStack stack = itemStack(rows[i][0]);
            renderFadedItem(graphics, stack, tableLeft, rowY - 2, 0.75F, 0.65F);
            if (inside(mouseX, mouseY, tableLeft, rowY - 2, 13, 13)) {
                graphics.m_280153_(this.f_96547_, stack, mouseX, mouseY);
            }

            drawTableObject(graphics, rows[i][1], offeringTextX, rowY, offeringTextWidth, INK);
            drawTableObject(graphics, rows[i][2], tierTextX, rowY, tierTextWidth, PURPLE);
            rowY += 18;
        }
    }

    /**
     * An uneven cross of 13 offsets around a centre that is not itself listed: 2 steps toward
     * negative third coordinate (up on screen), 3 each way on the first coordinate and 5 toward
     * positive third coordinate (down).
     */
    private List<BlockPos> crossOffsets() {
        final List<BlockPos> offsets = new ArrayList<>();
        offsets.add(new BlockPos(0, 0, -1));
        offsets.add(new BlockPos(0, 0, -2));
        offsets.add(new BlockPos(-1, 0, 0));
        offsets.add(new BlockPos(-2, 0, 0));
        offsets.add(new BlockPos(-3, 0, 0));
        offsets.add(new BlockPos(1, 0, 0));
        offsets.add(new BlockPos(2, 0, 0));
        offsets.add(new BlockPos(3, 0, 0));
        offsets.add(new BlockPos(0, 0, 1));
        offsets.add(new BlockPos(0, 0, 2));
        offsets.add(new BlockPos(0, 0, 3));
        offsets.add(new BlockPos(0, 0, 4));
        offsets.add(new BlockPos(0, 0, 5));
        return offsets;
    }

    /**
     * Each offset's first coordinate times scale becomes the screen x and its third coordinate
     * times scale the screen y, relative to the given centre.
     */
    private void drawGlyphPattern(final GuiGraphics graphics, final String glyph, final int centerX, final int centerY,
                                  final int scale, final List<BlockPos> offsets, final int color) {
        for (BlockPos offset : offsets) {
            drawPatternGlyph(graphics, glyph, centerX + offset.m_123341_() * scale, centerY + offset.m_123343_() * scale, color);
        }
    }

    /**
     * Moves the origin by half the scaled sum of the extremes on each axis: offsets spanning first
     * coordinate -2..2 and third coordinate -4..2 at scale 6 leave x unchanged and put the origin
     * 6 pixels below centerY, so the pattern's midpoint lands on the given point. Empty input
     * draws nothing.
     */
    private void drawCenteredGlyphPattern(final GuiGraphics graphics, final String glyph, final int centerX,
                                          final int centerY, final int scale, final List<BlockPos> offsets, final int color) {
        if (offsets.isEmpty()) return;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos offset : offsets) {
            minX = Math.min(minX, offset.m_123341_());
            maxX = Math.max(maxX, offset.m_123341_());
            minZ = Math.min(minZ, offset.m_123343_());
            maxZ = Math.max(maxZ, offset.m_123343_());
        }
        final int originX = centerX - ((minX + maxX) * scale) / 2;
        final int originY = centerY - ((minZ + maxZ) * scale) / 2;
        drawGlyphPattern(graphics, glyph, originX, originY, scale, offsets, color);
    }

    /**
     * Always draws a CHALK_DARKEN copy one pixel below the coloured glyph, whatever the colour.
     */
    private void drawPatternGlyph(final GuiGraphics graphics, final String glyph, final int x, final int y, final int color) {
        final int left = x - this.f_96547_.m_92895_(glyph) / 2;
        graphics.m_280056_(this.f_96547_, glyph, left, y - 4, CHALK_DARKEN, false);
        graphics.m_280056_(this.f_96547_, glyph, left, y - 5, color, false);
    }

    /**
     * Clears every piece of navigation state so a later chapter list or chapter starts fresh.
     */
    private void openMainMenu() {
        this.view = View.MAIN_MENU;
        this.selectedCategory = null;
        this.selectedChapter = null;
        this.chapters = List.of();
        this.pageIndex = 0;
    }

    /**
     * A null category falls back to the main menu. Chapters are parsed again from the category's
     * selector page on each call, and pageIndex is set to that page.
     */
    private void openChapterList(final Category category) {
        if (category == null) {
            openMainMenu();
            return;
        }
        this.view = View.CHAPTER_LIST;
        this.selectedCategory = category;
        this.selectedChapter = null;
        this.pageIndex = category.selectorPage();
        this.chapters = parseChapters(this.pages, category);
    }

    /**
     * Leaves selectedCategory and chapters untouched, so callers must set them first; Escape from
     * the chapter view calls openChapterList(selectedCategory).
     */
    private void openChapter(final Chapter chapter) {
        this.view = View.CHAPTER;
        this.selectedChapter = chapter;
        this.pageIndex = chapter.startPage();
    }

    /**
     * Searches categories in order, and each category's chapters in start order, for a title equal
     * ignoring case; the first match opens, and a title with no match changes nothing.
     */
    private void openChapterByTitle(final String title) {
        if (title == null || title.isBlank()) return;
        for (Category category : this.categories) {
            List<Chapter> categoryChapters = parseChapters(this.pages, category);
            for (Chapter chapter : categoryChapters) {
                if (chapter.title().equalsIgnoreCase(title)) {
                    this.selectedCategory = category;
                    this.chapters = categoryChapters;
                    openChapter(chapter);
                    return;
                }
            }
        }
    }

    /**
     * Resolves a link target. A reference starting with 'future:' does nothing. A 'page:' prefix
     * restricts matching to page titles; otherwise each chapter's own title is tried before the
     * titles of its pages. Matching ignores case, the first hit in category and chapter order
     * wins, and with no hit the view stays as it is.
     */
    private void openReference(final String reference) {
        if (reference == null || reference.isBlank()) return;
        if (reference.regionMatches(true, 0, "future:", 0, "future:".length())) return;
        final boolean pageOnly = reference.regionMatches(true, 0, "page:", 0, "page:".length());
        final String resolvedReference = pageOnly ? reference.substring("page:".length()).trim() : reference.trim();
        if (resolvedReference.isBlank()) return;

        for (Category category : this.categories) {
            final List<Chapter> categoryChapters = parseChapters(this.pages, category);
            for (Chapter chapter : categoryChapters) {
                if (!pageOnly && chapter.title().equalsIgnoreCase(resolvedReference)) {
                    this.selectedCategory = category;
                    this.chapters = categoryChapters;
                    openChapter(chapter);
                    return;
                }
                // Page titles come from titleForPage, which gives an empty string for page kinds
                // it does not recognise; the reference is non-blank here, so those pages never
                // match.
                for (int index = chapter.startPage(); index <= chapter.endPage() && index < this.pages.size(); index++) {
                    String title = titleForPage(this.pages.get(index).getString());
                    if (title.equalsIgnoreCase(resolvedReference)) {
                        this.selectedCategory = category;
                        this.chapters = categoryChapters;
                        this.view = View.CHAPTER;
                        this.selectedChapter = chapter;
                        // Pages are shown in spreads starting at the chapter's first page
                        final int spread = index > chapter.startPage() && ((index - chapter.startPage()) & 1) == 1 ? index - 1 : index;
                        this.pageIndex = spread;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Tries the parsers in a fixed order and returns the first title found; spell pages report the
     * spell's display name and recipe pages their label. Entity, contract glyph, altar mana,
     * environment and unrecognised pages yield an empty string.
     */
    private static String titleForPage(final String rawPage) {
        final CodexRitualPage ritual = CodexRitualPage.parse(rawPage);
        if (ritual != null) return ritual.title();
        final CodexHerbOppositionPage opposition = CodexHerbOppositionPage.parse(rawPage);
        if (opposition != null) return opposition.title();
        final CodexSpiritCandlePage candles = CodexSpiritCandlePage.parse(rawPage);
        if (candles != null) return candles.title();
        final CodexSpiritStatsPage spiritStats = CodexSpiritStatsPage.parse(rawPage);
        if (spiritStats != null) return spiritStats.title();
        final CodexSpellIndexPage spellIndex = CodexSpellIndexPage.parse(rawPage);
        if (spellIndex != null) return spellIndex.title();
        final CodexSpellPage spellPage = CodexSpellPage.parse(rawPage);
        if (spellPage != null) return spellPage.spell().displayName();
        final CodexSectionPage section = CodexSectionPage.parse(rawPage);
        if (section != null) return section.title();
        final CodexOreTablePage ore = CodexOreTablePage.parse(rawPage);
        if (ore != null) return ore.title();
        final CodexMobTablePage mob = CodexMobTablePage.parse(rawPage);
        if (mob != null) return mob.title();
        final CodexPage page = CodexPage.parse(rawPage);
        if (page != null) return page.title();
        final CodexRecipePage recipe = CodexRecipePage.parse(rawPage);
        if (recipe != null) return recipe.label();
        final CodexManaPage mana = CodexManaPage.parse(rawPage);
        if (mana != null) return mana.title();
        final CodexLinkPage link = CodexLinkPage.parse(rawPage);
        if (link != null) return link.title();
        return "";
    }

    /**
     * Half-open box test: the left and top edges are inside, while x + width and y + height are
     * outside.
     */
    private static boolean inside(final int mx, final int my, final int x, final int y, final int width, final int height) {
        return mx >= x && mx < x + width && my >= y && my < y + height;
    }

    private static List<Category> parseCategories(final List<Component> pages) {
        if (pages.isEmpty()) return List.of();
        final String raw = firstLine(pages.get(0).getString());
        if (!raw.startsWith(CATEGORY_PREFIX)) return List.of(new Category("Getting Started", 1));
        final String[] parts = raw.split("\\|", -1);
        final List<Category> result = new ArrayList<>();
        for (int i = 1; i < parts.length; i++) {
            int equals = parts[i].lastIndexOf('=');
            if (equals > 0) {
                try {
                    result.add(new Category(parts[i].substring(0, equals), Integer.parseInt(parts[i].substring(equals + 1))));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return result.isEmpty() ? List.of(new Category("Getting Started", 1)) : List.copyOf(result);
    }

    /**
     * Each chapter ends one page before the next chapter start found in any category, so chapters
     * do not overlap even across categories; a chapter with no later start runs to the last page.
     * With starts 2, 5 and 9 and 12 pages, the chapter at 5 covers 5 to 8 and the one at 9 covers
     * 9 to 11. Math.max keeps endPage at least startPage.
     */
    private static List<Chapter> parseChapters(final List<Component> pages, final Category category) {
        List<ChapterSeed> seeds = parseChapterSeeds(pages, category.selectorPage());
        if (seeds.isEmpty()) return List.of();

        // Starts are collected from every category by reading all selector pages again, without
        // duplicates, then sorted so the first larger start found is the nearest one.
        List<Integer> globalStarts = new ArrayList<>();
        for (Category knownCategory : parseCategories(pages)) {
            for (ChapterSeed seed : parseChapterSeeds(pages, knownCategory.selectorPage())) {
                if (!globalStarts.contains(seed.startPage())) {
                    globalStarts.add(seed.startPage());
                }
            }
        }
        globalStarts.sort(Integer::compareTo);

        List<Chapter> result = new ArrayList<>();
        for (ChapterSeed seed : seeds) {
            int end = pages.size() - 1;
            for (int globalStart : globalStarts) {
                if (globalStart > seed.startPage()) {
                    end = globalStart - 1;
                    break;
                }
            }
            result.add(new Chapter(seed.title(), seed.startPage(), Math.max(seed.startPage(), end)));
        }
        return List.copyOf(result);
    }

    /**
     * Reads 'title=page' entries from the first line of the selector page starting at field 2, so
     * field 1 is never taken as a chapter; entries follow the same rules as categories. Sorting by
     * start page sets the order in which the chapter list shows them.
     */
    private static List<ChapterSeed> parseChapterSeeds(final List<Component> pages, final int selectorPage) {
        if (selectorPage < 0 || selectorPage >= pages.size()) return List.of();
        final String raw = firstLine(pages.get(selectorPage).getString());
        if (!raw.startsWith(CHAPTER_PREFIX)) return List.of();
        final String[] parts = raw.split("\\|", -1);
        final List<ChapterSeed> seeds = new ArrayList<>();
        for (int i = 2; i < parts.length; i++) {
            int equals = parts[i].lastIndexOf('=');
            if (equals > 0) {
                try {
                    seeds.add(new ChapterSeed(parts[i].substring(0, equals), Integer.parseInt(parts[i].substring(equals + 1))));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        seeds.sort(Comparator.comparingInt(ChapterSeed::startPage));
        return List.copyOf(seeds);
    }

    /**
     * Text before the first '\n', or the whole string when it has none.
     */
    private static String firstLine(final String raw) {
        final int newline = raw.indexOf('\n');
        return newline < 0 ? raw : raw.substring(0, newline);
    }

    /**
     * Keyword tests run in order and the first match wins; a title without any keyword gets the
     * book item.
     */
    private static ItemStack categoryIcon(final String title) {
        final String lower = title.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("getting")) return new ItemStack(ModBlocks.RITE_ANCHOR.get());
        if (lower.contains("developing")) return new ItemStack(ModItems.COORDINATE_STONE.get());
        if (lower.contains("advanced")) return new ItemStack(ModItems.DEATH_KNELL.get());
        return new ItemStack(ModItems.RITE_BOOK_0.get());
    }

    private static String categoryTooltip(final String title) {
        final String lower = title.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("getting")) return "The first tools, mana, altars, and ritual foundations.";
        if (lower.contains("developing")) {
            return "Midgame tools, herbs, potions, known rituals, spirits, and spells.";
        }
        if (lower.contains("advanced")) {
            return "Necromancy, contracts, and the complete iMode entity bestiary.";
        }
        return title;
    }

    private static String categoryDescription(final String title) {
        final String lower = title.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("developing")) {
            return "These chapters cover midgame tools, herbs, potions, known ritual "
                    + "forms, the Spiritual Reign, and spells. Select a chapter on "
                    + "the right. Escape returns to Categories.";
        }
        if (lower.contains("advanced")) {
            return "Advanced study covers necromancy, binding contracts, and every "
                    + "iMode creature's base attributes, skill damage, and healing. "
                    + "Select a chapter on the right. Escape returns to Categories.";
        }
        return "These chapters explain the first systems a new witch should understand. "
                + "Select a chapter on the right. Escape returns to Categories.";
    }

    /**
     * Order matters: 'spiritual' and 'known ritual' both contain 'ritual', so they are tested
     * before the plain 'ritual' case, and 'midgame' comes before 'tools'. Unmatched titles get
     * Items.f_42517_.
     */
    private static ItemStack chapterIcon(final String title) {
        final String lower = title.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("necromancy")) return new ItemStack(ModItems.DEATH_KNELL.get());
        if (lower.contains("contracts")) return new ItemStack(ModItems.CONTRACT.get());
        if (lower.contains("entities")) return new ItemStack(ModItems.ALCHEMIST_GNOME_SPAWN_EGG.get());
        if (lower.contains("midgame")) return new ItemStack(ModItems.EMPTY_SPIRIT_JAR.get());
        if (lower.contains("herbs") || lower.contains("potion")) return new ItemStack(ModItems.POTION_WOLFSBANE_MONSTER_REPELLENT.get());
        if (lower.contains("known ritual")) return new ItemStack(ModItems.RITE_BOOK_0.get());
        if (lower.contains("spiritual")) return new ItemStack(ModItems.MOB_SOUL.get());
        if (lower.contains("spells")) return SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), SpellDefinition.MANA_SHIELD);
        if (lower.contains("welcome")) return new ItemStack(ModItems.RITE_BOOK_0.get());
        if (lower.contains("tools")) return new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        if (lower.contains("mana")) return new ItemStack(ModBlocks.ALTAR.get());
        if (lower.contains("ritual")) return new ItemStack(ModBlocks.RITE_ANCHOR.get());
        if (lower.contains("zone")) return new ItemStack(Items.f_42010_);
        if (lower.contains("book")) return new ItemStack(ModBlocks.MAGIC_MIRROR.get());
        return new ItemStack(Items.f_42517_);
    }

    /**
     * Same keyword order as chapterIcon; an unmatched title is returned as its own tooltip.
     */
    private static String chapterTooltip(final String title) {
        final String lower = title.toLowerCase(java.util.Locale.ROOT);
        if (lower.contains("necromancy")) return "Raised servants, Death Knell commands, remains, Ossuary Cores, and constructs.";
        if (lower.contains("contracts")) return "Contract signing, active terms, debt, and the Contract Collector.";
        if (lower.contains("entities")) return "A two-page bestiary entry for every iMode mob with its base HP, damage, and toughness.";
        if (lower.contains("midgame")) {
            return "Spirit storage, teleport tools, display blocks, ritual cores, and potioncraft equipment.";
        }
        if (lower.contains("herbs") || lower.contains("potion")) {
            return "Every active herb, its harvest window, potion effect, and overdose.";
        }
        if (lower.contains("known ritual")) return "Every ritual diagram from Rite Book II, grouped by shape count.";
        if (lower.contains("spiritual")) return "Witch Sight, spirit interaction, exorcism, spirit levels, and candle bands.";
        if (lower.contains("welcome")) return "A brief welcome to iMode.";
        if (lower.contains("tools")) return "Grimoires, the Binding Needle, ritual chalks, and the Altar.";
        if (lower.contains("mana")) return "Player mana, altar range, natural recovery, and environmental recharge.";
        if (lower.contains("ritual")) return "Rite Anchors, chalk, offerings, braziers, and instability.";
        if (lower.contains("zone")) {
            return "Enemies gain controlled health and attack damage in distant zones. "
                    + "Growth slows after Zones 20 and 35, then stops after Zone 50. "
                    + "Armor and movement stay natural.";
        }
        if (lower.contains("book")) return "Specialized books, magical study, and dungeon access.";
        return title;
    }


    /**
     * Blank, unparsable or unregistered ids, and ids resolving to Items.f_41852_, all give an
     * Items.f_42517_ stack rather than an empty one; renderRecipePage checks for that item to
     * leave blank slots empty.
     */
    private static ItemStack itemStack(final String id) {
        if (id == null || id.isBlank()) return new ItemStack(Items.f_42517_);
        try {
            final Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            return item == null || item == Items.f_41852_ ? new ItemStack(Items.f_42517_) : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return new ItemStack(Items.f_42517_);
        }
    }

    /**
     * Same lookup as itemStack, but every failure gives ItemStack.f_41583_, so callers can test
     * m_41619_ and skip drawing.
     */
    private static ItemStack itemStackOrEmpty(final String id) {
        if (id == null || id.isBlank()) return ItemStack.f_41583_;
        try {
            final Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(id));
            return item == null || item == Items.f_41852_ ? ItemStack.f_41583_ : new ItemStack(item);
        } catch (RuntimeException ignored) {
            return ItemStack.f_41583_;
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * The three navigation levels; Escape moves from CHAPTER to CHAPTER_LIST to MAIN_MENU.
     */
    private enum View {
        MAIN_MENU,
        CHAPTER_LIST,
        CHAPTER
    }

    /**
     * selectorPage is the index of the page whose first line lists this category's chapters.
     */
    private record Category(String title, int selectorPage) {
    }

    private record ChapterSeed(String title, int startPage) {
    }

    /**
     * startPage and endPage are inclusive page indexes, and endPage is never below startPage.
     */
    private record Chapter(String title, int startPage, int endPage) {
    }

    /**
     * A screen box tested with inside, so it is half-open too; action runs on a left click within
     * it.
     */
    private record Hotspot(int x, int y, int width, int height, Runnable action) {
    }

    /**
     * A word with its link target or null, or, when newLine is true, a line break whose text is
     * ignored.
     */
    private record InlineToken(String text, String targetReference, boolean newLine) {
    }

    /**
     * Everything after the marker, trimmed, is the title; a blank title becomes 'Ore Progression'.
     */
    private record CodexOreTablePage(String title) {
        private static CodexOreTablePage parse(final String raw) {
            if (raw == null || !raw.startsWith(ORE_TABLE_PREFIX)) return null;
            final String title = raw.substring(ORE_TABLE_PREFIX.length()).trim();
            return new CodexOreTablePage(title.isBlank() ? "Ore Progression" : title);
        }
    }

    /**
     * Format 'marker|title|start|end'. start is raised to 0, end capped at 50 and never below
     * start: '|Mobs|10|60' gives zones 10 to 50, and '|Mobs|70|80' gives zone 70 alone. A
     * non-numeric zone rejects the page.
     */
    private record CodexMobTablePage(String title, int startZone, int endZone) {
        private static CodexMobTablePage parse(final String raw) {
            if (raw == null || !raw.startsWith(MOB_TABLE_PREFIX)) return null;
            final String[] parts = raw.split("\\|", -1);
            if (parts.length < 4) return null;
            try {
                final int start = Math.max(0, Integer.parseInt(parts[2]));
                final int end = Math.min(50, Integer.parseInt(parts[3]));
                return new CodexMobTablePage(parts[1], start, Math.max(start, end));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * Format 'marker|title|intro|startRow|endRow'; startRow is raised to 0 and endRow to at least
     * startRow, and the upper bound is applied at draw time against the herb list.
     */
    private record CodexHerbOppositionPage(String title, String intro, int startRow, int endRow) {
        private static CodexHerbOppositionPage parse(final String raw) {
            if (raw == null || !raw.startsWith(HERB_OPPOSITION_PREFIX)) return null;
            final String[] parts = raw.split("\\|", -1);
            if (parts.length < 5) return null;
            try {
                final int start = Math.max(0, Integer.parseInt(parts[3]));
                final int end = Math.max(start, Integer.parseInt(parts[4]));
                return new CodexHerbOppositionPage(parts[1], parts[2], start, end);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * Split with limit 4, so the closing text keeps any further '|' characters.
     */
    private record CodexSpiritCandlePage(String title, String intro, String closing) {
        private static CodexSpiritCandlePage parse(final String raw) {
            if (raw == null || !raw.startsWith(SPIRIT_CANDLE_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 4);
            if (parts.length < 4) return null;
            return new CodexSpiritCandlePage(parts[1], parts[2], parts[3]);
        }
    }

    /**
     * Same layout and bounds as the herb-opposition record; endRow is capped against
     * spiritStatRows() only when drawing.
     */
    private record CodexSpiritStatsPage(String title, String intro, int startRow, int endRow) {
        private static CodexSpiritStatsPage parse(final String raw) {
            if (raw == null || !raw.startsWith(SPIRIT_STATS_PREFIX)) return null;
            final String[] parts = raw.split("\\|", -1);
            if (parts.length < 5) return null;
            try {
                final int start = Math.max(0, Integer.parseInt(parts[3]));
                final int end = Math.max(start, Integer.parseInt(parts[4]));
                return new CodexSpiritStatsPage(parts[1], parts[2], start, end);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * The title is the field after the marker.
     */
    private record CodexSpellIndexPage(String title) {
        private static CodexSpellIndexPage parse(final String raw) {
            if (raw == null || !raw.startsWith(SPELL_INDEX_PREFIX)) return null;
            final String[] parts = raw.split("\\|", -1);
            return new CodexSpellIndexPage(parts.length > 1 ? parts[1] : "Spell Index");
        }
    }

    /**
     * The id after the marker is trimmed and looked up with SpellDefinition.byId; an unknown id
     * returns null, and the page falls through to the later parsers.
     */
    private record CodexSpellPage(SpellDefinition spell) {
        private static CodexSpellPage parse(final String raw) {
            if (raw == null || !raw.startsWith(SPELL_PAGE_PREFIX)) return null;
            final String id = raw.substring(SPELL_PAGE_PREFIX.length()).trim();
            return SpellDefinition.byId(id).map(CodexSpellPage::new).orElse(null);
        }
    }

    private record SpiritStatRow(String name, String stats) {
    }

    private enum SpiritStat {
        DAMAGE("dmg", true),
        SPEED("spd", true),
        HEALTH("hp", false),
        ARMOR("arm", false),
        TOUGHNESS("tgh", false),
        KNOCKBACK_RESISTANCE("kbr", true),
        RANGE("rng", false);

        private final String suffix;
        private final boolean percentage;

        SpiritStat(final String suffix, final boolean percentage) {
            this.suffix = suffix;
            this.percentage = percentage;
        }

        private String suffix() {
            return this.suffix;
        }

        private boolean percentage() {
            return this.percentage;
        }
    }

    /**
     * One glyph drawn at every offset of a shape, in block units.
     */
    private record CodexShapeLayer(String glyph, List<BlockPos> offsets) {
    }

    /**
     * Format 'kind:direction[:item[~tooltip]]'. The limit of 3 keeps the item part whole, so
     * 'offering:ne:minecraft:diamond~Any gem' gives kind 'offering', direction 'NE', item
     * 'minecraft:diamond' and tooltip 'Any gem'. Blank tokens and tokens without a direction
     * return null.
     */
    private record CodexVisualComponent(String kind, String direction, String itemId, String tooltip) {
        private static CodexVisualComponent parse(final String raw) {
            final String trimmed = raw.trim();
            if (trimmed.isEmpty()) return null;
            final String[] parts = trimmed.split(":", 3);
            if (parts.length < 2) return null;
            String itemId = parts.length >= 3 ? parts[2] : "";
            String tooltip = "";
            final int tooltipSeparator = itemId.indexOf('~');
            if (tooltipSeparator >= 0) {
                tooltip = itemId.substring(tooltipSeparator + 1);
                itemId = itemId.substring(0, tooltipSeparator);
            }
            return new CodexVisualComponent(parts[0], parts[1].toUpperCase(java.util.Locale.ROOT), itemId, tooltip);
        }

        /**
         * Cardinal directions sit two blocks past the shape's reach on that side; diagonals sit
         * two past the overall maxRadius on both axes. For a circle reaching 3 blocks everywhere,
         * 'N' gives (0, 0, -5) and 'NE' gives (5, 0, -5); 'C' and unknown directions give
         * BlockPos.f_121853_.
         */
        private BlockPos offsetFor(final CodexVisualShapePage page) {
            final int n = page.directionalRadius("N") + 2;
            final int s = page.directionalRadius("S") + 2;
            final int e = page.directionalRadius("E") + 2;
            final int w = page.directionalRadius("W") + 2;
            final int d = page.maxRadius() + 2;
            return switch (this.direction) {
                case "C" -> BlockPos.f_121853_;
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

    /**
     * layers hold glyph offsets in blocks; components are the blocks and items placed relative to
     * those layers.
     */
    private record CodexVisualShapePage(List<CodexShapeLayer> layers, List<CodexVisualComponent> components) {
        /**
         * Subtracted from every pentagram offset by translatedPentagram, which moves this slot to
         * the diagram's origin.
         */
        private static final BlockPos PENTAGRAM_BOOK_FOCUS_SLOT = new BlockPos(0, 0, -3);

        /**
         * Uses the first diagram line that starts with the visual marker. Field 1 is the shape
         * type and field 2 the glyph; circle and square read a size from field 3 (defaults 3 and
         * 2), cross always uses size 3 and pentagram ignores field 3. Components come from field
         * 4, and cross and pentagram default to one focus at the centre when that field is absent.
         */
        private static CodexVisualShapePage parse(final String diagram) {
            String marker = null;
            for (String line : diagram.split("\\R")) {
                if (line.startsWith("IMODE_VISUAL_SHAPE|")) {
                    marker = line;
                    break;
                }
            }
            if (marker == null) return null;

            final String[] parts = marker.split("\\|", -1);
            if (parts.length < 4) return null;
            final List<CodexShapeLayer> layers = new ArrayList<>();
            final List<CodexVisualComponent> components = new ArrayList<>();
            final String type = parts[1];
            String componentData = "";
            switch (type) {
                case "circle" -> {
                    final int size = parseInt(parts[3], 3);
                    layers.add(new CodexShapeLayer(parts[2], RitualCirclePattern.offsets(size)));
                    componentData = parts.length >= 5 ? parts[4] : "";
                }
                case "square" -> {
                    final int size = parseInt(parts[3], 2);
                    layers.add(new CodexShapeLayer(parts[2], RitualSquarePattern.offsets(size)));
                    componentData = parts.length >= 5 ? parts[4] : "";
                }
                case "cross" -> {
                    layers.add(new CodexShapeLayer(parts[2], RitualCrossPattern.offsets(3)));
                    componentData = parts.length >= 5 ? parts[4] : "focus:C";
                }
                case "pentagram" -> {
                    layers.add(new CodexShapeLayer(parts[2], translatedPentagram()));
                    componentData = parts.length >= 5 ? parts[4] : "focus:C";
                }
                // 'stack' draws every 'shape:size' token in field 4 with the one glyph from field
                // 2 and reads components from field 5.
                case "stack" -> {
                    final String glyph = parts[2];
                    if (parts.length >= 5) {
                        for (String token : parts[4].split(",")) {
                            addLayer(layers, glyph, token.split(":", -1));
                        }
                    }
                    componentData = parts.length >= 6 ? parts[5] : "";
                }
                // 'multi' lists 'glyph:shape:size' tokens in field 3 so each layer has its own
                // glyph, and its components are in field 4; tokens without exactly three parts are
                // skipped.
                case "multi" -> {
                    if (parts.length >= 4) {
                        for (String token : parts[3].split(",")) {
                            final String[] layer = token.split(":", -1);
                            if (layer.length == 3) {
                                addLayer(layers, layer[0], new String[]{layer[1], layer[2]});
                            }
                        }
                    }
                    componentData = parts.length >= 5 ? parts[4] : "";
                }
                default -> {
                    return null;
                }
            }

            for (String token : componentData.split(";")) {
                final CodexVisualComponent component = CodexVisualComponent.parse(token);
                if (component != null) components.add(component);
            }
            // A marker that produced no layers returns null, so the ritual page is shown as text.
            return layers.isEmpty() ? null : new CodexVisualShapePage(List.copyOf(layers), List.copyOf(components));
        }

        /**
         * Expects exactly a shape and a size; a non-numeric size becomes 0 and an unknown shape
         * adds nothing. Pentagram ignores the size.
         */
        private static void addLayer(final List<CodexShapeLayer> layers, final String glyph, final String[] layer) {
            if (layer.length != 2) return;
            final int size = parseInt(layer[1], 0);
            switch (layer[0]) {
                case "circle" -> layers.add(new CodexShapeLayer(glyph, RitualCirclePattern.offsets(size)));
                case "square" -> layers.add(new CodexShapeLayer(glyph, RitualSquarePattern.offsets(size)));
                case "cross" -> layers.add(new CodexShapeLayer(glyph, RitualCrossPattern.offsets(size)));
                case "pentagram" -> layers.add(new CodexShapeLayer(glyph, translatedPentagram()));
                default -> {
                }
            }
        }

        /**
         * Subtracting PENTAGRAM_BOOK_FOCUS_SLOT adds 3 to each offset's third coordinate and
         * leaves the others unchanged.
         */
        private static List<BlockPos> translatedPentagram() {
            final List<BlockPos> translated = new ArrayList<>();
            for (BlockPos offset : PentagramPattern.glyphOffsets()) {
                translated.add(new BlockPos(
                        offset.m_123341_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123341_(),
                        offset.m_123342_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123342_(),
                        offset.m_123343_() - PENTAGRAM_BOOK_FOCUS_SLOT.m_123343_()));
            }
            return List.copyOf(translated);
        }

        /**
         * Trims before parsing, so ' 5 ' reads as 5; anything non-numeric returns fallback.
         */
        private static int parseInt(final String value, final int fallback) {
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }

        /**
         * The largest absolute first or third coordinate over all layers, never below 1, so an
         * offset of (-4, 0, 2) makes it at least 4.
         */
        private int maxRadius() {
            int radius = 1;
            for (CodexShapeLayer layer : this.layers) {
                for (BlockPos offset : layer.offsets()) {
                    radius = Math.max(radius, Math.max(Math.abs(offset.m_123341_()), Math.abs(offset.m_123343_())));
                }
            }
            return radius;
        }

        /**
         * Reach on one side, also at least 1: 'N' uses negative third coordinates, 'S' positive
         * ones, 'E' positive first coordinates and 'W' negative ones, while diagonals use the
         * overall reach. A shape lying wholly south of the centre still reports 1 for 'N'.
         */
        private int directionalRadius(final String direction) {
            int radius = 1;
            for (CodexShapeLayer layer : this.layers) {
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
    }

    /**
     * Format 'marker|range|altarBody[|recoveryBody]', with the recovery text keeping any further
     * '|'; a non-numeric range rejects the whole page.
     */
    private record CodexAltarManaPage(int range, String altarBody, String recoveryBody) {
        private static CodexAltarManaPage parse(final String raw) {
            if (raw == null || !raw.startsWith(ALTAR_MANA_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 4);
            if (parts.length < 3) return null;
            try {
                return new CodexAltarManaPage(Integer.parseInt(parts[1]), parts[2], parts.length >= 4 ? parts[3] : "");
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * Fields split on '^' with limit 4: 'object^quantity^mana^itemId'. With fewer than three
     * fields the whole raw text becomes the object and the other cells stay blank.
     */
    private record EnvironmentRow(String object, String quantity, String mana, String itemId) {
        private static EnvironmentRow parse(final String raw) {
            final String[] parts = raw.split("\\^", 4);
            if (parts.length < 3) return new EnvironmentRow(raw, "", "", "");
            return new EnvironmentRow(parts[0], parts[1], parts[2], parts.length >= 4 ? parts[3] : "");
        }
    }

    /**
     * Rows are ';'-separated in field 1 and parsed one by one; the note is everything after the
     * second '|'. Blank row data gives an empty table.
     */
    private record CodexEnvironmentPage(List<EnvironmentRow> rows, String note) {
        private static CodexEnvironmentPage parse(final String raw) {
            if (raw == null || !raw.startsWith(ENVIRONMENT_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 3);
            if (parts.length < 2) return null;
            final List<EnvironmentRow> rows = new ArrayList<>();
            if (!parts[1].isBlank()) {
                for (String row : parts[1].split(";")) {
                    rows.add(EnvironmentRow.parse(row));
                }
            }
            return new CodexEnvironmentPage(List.copyOf(rows), parts.length >= 3 ? parts[2] : "");
        }
    }

    /**
     * All six fields are required; the limit keeps any '|' in the target chapter.
     */
    private record CodexLinkPage(String title, String itemId, String tooltip, String body, String targetChapter) {
        private static CodexLinkPage parse(final String raw) {
            if (raw == null || !raw.startsWith(LINK_PAGE_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 6);
            if (parts.length < 6) return null;
            return new CodexLinkPage(parts[1], parts[2], parts[3], parts[4], parts[5]);
        }
    }

    /**
     * The whole remainder goes to ResourceLocation; a string it rejects makes the parser return
     * null.
     */
    private record CodexEntityImagePage(ResourceLocation entityId) {
        private static CodexEntityImagePage parse(final String raw) {
            if (raw == null || !raw.startsWith(ENTITY_IMAGE_PREFIX)) return null;
            try {
                return new CodexEntityImagePage(new ResourceLocation(raw.substring(ENTITY_IMAGE_PREFIX.length())));
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Same rules as the entity image record, under the stats marker.
     */
    private record CodexEntityStatsPage(ResourceLocation entityId) {
        private static CodexEntityStatsPage parse(final String raw) {
            if (raw == null || !raw.startsWith(ENTITY_STATS_PREFIX)) return null;
            try {
                return new CodexEntityStatsPage(new ResourceLocation(raw.substring(ENTITY_STATS_PREFIX.length())));
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Fields 1 and 2 are the title and the contract item id; extra fields are ignored.
     */
    private record CodexContractGlyphPage(String title, String itemId) {
        private static CodexContractGlyphPage parse(final String raw) {
            if (raw == null || !raw.startsWith(CONTRACT_GLYPHS_PREFIX)) return null;
            final String[] parts = raw.split("\\|", -1);
            if (parts.length < 3) return null;
            return new CodexContractGlyphPage(parts[1], parts[2]);
        }
    }

    /**
     * Limit 3 keeps every '|' in the body.
     */
    private record CodexManaPage(String title, String body) {
        private static CodexManaPage parse(final String raw) {
            if (raw == null || !raw.startsWith(MANA_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 3);
            if (parts.length < 3) return null;
            return new CodexManaPage(parts[1], parts[2]);
        }
    }

    /**
     * Two layouts: 'marker|title|result|slots|label' and, with six or more fields,
     * 'marker|title|result|count|slots|label'. If the fourth field of a longer entry is not a
     * number, the short layout is used. Slots are comma-separated, trimmed, and padded or cut to
     * exactly nine; a count below 1 becomes 1.
     */
    private record CodexRecipePage(String title, String resultId, int resultCount, List<String> slots, String label) {
        private static CodexRecipePage parse(final String raw) {
            if (raw == null || !raw.startsWith(CRAFT_PREFIX)) return null;
            final String[] parts = raw.split("\\|", -1);
            if (parts.length < 5) return null;
            int resultCount = 1;
            int slotsIndex = 3;
            int labelIndex = 4;
            if (parts.length >= 6) {
                try {
                    resultCount = Math.max(1, Integer.parseInt(parts[3]));
                    slotsIndex = 4;
                    labelIndex = 5;
                } catch (NumberFormatException ignored) {
                    resultCount = 1;
                }
            }
            final String[] rawSlots = parts[slotsIndex].split(",", -1);
            final List<String> slots = new ArrayList<>(9);
            for (int index = 0; index < 9; index++) {
                slots.add(index < rawSlots.length ? rawSlots[index].trim() : "");
            }
            return new CodexRecipePage(parts[1], parts[2], resultCount, List.copyOf(slots), parts[labelIndex]);
        }
    }

    /**
     * Format 'marker|title|itemId|tooltip|body'; limit 5 keeps every '|' in the body.
     */
    private record CodexPage(String title, String itemId, String tooltip, String body) {
        private static CodexPage parse(final String raw) {
            if (raw == null || !raw.startsWith(PAGE_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 5);
            if (parts.length < 5) return null;
            return new CodexPage(parts[1], parts[2], parts[3], parts[4]);
        }
    }

    private record SectionLink(String label, String target) {
    }

    /**
     * Format 'marker|title|label=>target;label=>target'; pairs with either side blank are dropped,
     * and both sides are trimmed.
     */
    private record CodexSectionPage(String title, List<SectionLink> links) {
        private static CodexSectionPage parse(final String raw) {
            if (raw == null || !raw.startsWith(SECTION_PAGE_PREFIX)) return null;
            final String[] parts = raw.split("\\|", 3);
            if (parts.length < 2) return null;
            final List<SectionLink> links = new ArrayList<>();
            if (parts.length >= 3) {
                for (String token : parts[2].split(";")) {
                    final String[] pair = token.split("=>", 2);
                    if (pair.length == 2 && !pair[0].isBlank() && !pair[1].isBlank()) {
                        links.add(new SectionLink(pair[0].trim(), pair[1].trim()));
                    }
                }
            }
            return new CodexSectionPage(parts[1].trim(), List.copyOf(links));
        }
    }

    /**
     * The first line is 'marker|title[|ritualId[|manaCost]]' and all later lines form the diagram
     * text. A blank title rejects the page; an absent or non-numeric cost is 0, and negative costs
     * are raised to 0.
     */
    private record CodexRitualPage(String title, String ritualId, int manaCost, String diagram) {
        private static CodexRitualPage parse(final String raw) {
            if (raw == null || !raw.startsWith(RITUAL_PAGE_PREFIX)) return null;
            final int newline = raw.indexOf('\n');
            final String header = newline < 0 ? raw : raw.substring(0, newline);
            final String[] parts = header.split("\\|", -1);
            if (parts.length < 2 || parts[1].isBlank()) return null;
            final String ritualId = parts.length >= 3 ? parts[2].trim() : "";
            int manaCost = 0;
            if (parts.length >= 4) {
                try {
                    manaCost = Math.max(0, Integer.parseInt(parts[3].trim()));
                } catch (NumberFormatException ignored) {
                    manaCost = 0;
                }
            }
            final String diagram = newline < 0 ? "" : raw.substring(newline + 1);
            return new CodexRitualPage(parts[1].trim(), ritualId, manaCost, diagram);
        }
    }
}
