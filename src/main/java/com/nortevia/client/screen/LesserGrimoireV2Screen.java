/*
 * Draws and edits the spell graph returned by f_97732_.program(). A fresh Layout is built each
 * frame, on each canvas click, for each tooltip check and for each content-size query, so nothing
 * cached can fall out of step when the program changes. Layout building walks the Forms, their
 * parameter rows, main-path Events, Actions and the Forms nested under Rain, Turn Into and Split
 * actions. Each layout method takes a y position and returns the lowest y it used, and its caller
 * starts the next row a fixed gap below that value. Hit tests turn the mouse into content
 * coordinates with scrollX, scrollY and zoom, the same mapping the draw transform applies.
 * Screen-local state lives in fields and is shared by drawing, clicking and scrolling: pan, zoom,
 * the open dropdown, drag flags, the balance tradeoff and the set of expanded parameter tokens.
 * For a lectern draft the view and tradeoff are sent to the server when drags end, on wheel steps,
 * on reset and on closing, and m_7856_ restores them once.
 */
package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.unified.FluxSpellBalance;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxGraphIndexer;
import com.nortevia.spell.v2.FluxProgram;
import com.nortevia.spell.v2.FluxProjectileRule;
import com.nortevia.spell.v2.FluxSpellRuntime;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import com.nortevia.spell.v2.FluxRayPath;
import com.nortevia.spell.v2.FluxSelfPosition;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxBuffRegistry;
import com.nortevia.spell.v2.FluxDebuffRegistry;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.FluxToolUse;
import com.nortevia.spell.v2.FluxTemporaryDuration;
import com.nortevia.spell.v2.FluxBlockHitMaterial;
import com.nortevia.spell.v2.FluxBreakTool;
import com.nortevia.spell.v2.FluxCloneTarget;
import com.nortevia.spell.v2.FluxCrowSpawn;
import com.nortevia.spell.v2.FluxDelay;
import com.nortevia.spell.v2.FluxFormPolicy;
import com.nortevia.spell.v2.FluxFortune;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.FluxParticleMode;
import com.nortevia.spell.v2.FluxProjectilePhysics;
import com.nortevia.spell.v2.FluxProjectileTrail;
import com.nortevia.spell.v2.FluxProjectileType;
import com.nortevia.spell.v2.FluxRainArea;
import com.nortevia.spell.v2.FluxRainDuration;
import com.nortevia.spell.v2.FluxRainHeight;
import com.nortevia.spell.v2.FluxRayMode;
import com.nortevia.spell.v2.FluxReplaceTarget;
import com.nortevia.spell.v2.FluxRotation;
import com.nortevia.spell.v2.FluxSeekOrder;
import com.nortevia.spell.v2.FluxTemporaryBlock;
import com.nortevia.spell.v2.FluxWaveAmplitude;
import com.nortevia.spell.v2.FluxWaveFrequency;
import com.nortevia.spell.v2.FluxWaveLength;
import com.nortevia.spell.v2.FluxWavePeriod;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.registry.ModSounds;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import java.util.Locale;

/**
 * Screen for the grimoire's fluxogram book.
 *
 * <p>Editor screen for a grimoire spell graph: nodes, connector lines and small +/× buttons are
 * placed into a Layout first, then drawn from it.
 *
 * <p>This is the container screen for the grimoire menu. The option lists it builds are derived from
 * the menu's current program each time they are requested.
 *
 * <p>Container screen for the node-graph spell editor. It lays out nodes and small buttons on a
 * scrollable canvas, opens option dropdowns on nodes, and turns every edit into a numbered menu
 * button sent through sendButton.
 */
public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    /**
     * Names the balance slider that the mouse is over or dragging. Both sliders edit the single
     * localTradeoff value, from opposite ends of the same 0..1000 range, so moving one also moves
     * the other's thumb.
     */
    private enum BalanceSlider {
        MANA,
        COOLDOWN
    }

    /**
     * Key that identifies a clickable node, compared with record equality. Layout.find and the
     * open dropdown match on kind, id and aux, which lets a dropdown reattach to the matching node
     * in each rebuilt layout. What id means depends on kind: a Form index, an event id or an
     * action id. Every key built in this class passes aux -1.
     */
    private record NodeKey(NodeKind kind, int id, int aux) {}

    /**
     * A drawn box that reacts to hover and opens a dropdown when clicked. Its text is trimmed to
     * max(6, width / 6) characters when drawn, and border is the colour of its one-pixel frame.
     */
    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {}

    /**
     * A 13x13 button. A click on it sends a menu button at once, or toggles a yellow parameter
     * row, instead of opening a dropdown. configKey is filled in only for the yellow expand and
     * collapse buttons, which need the full NodeKey to build a config token.
     */
    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
            String text, NodeKey configKey) {
        /**
         * Shorter constructor for buttons that have no linked parameter node. configKey is left
         * null, and the yellow-config click branches check for that before they build a token.
         */
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
                String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    /**
     * Connector colouring. NORMAL lines get only the base colour. VALID and INVALID lines first
     * get a wider outline in drawLayout, in a colour chosen by the mode, and the base colour is
     * then drawn over its middle.
     */
    private enum FluxLineMode {
        NORMAL,
        VALID,
        INVALID
    }

    /**
     * The node whose option list is open. For a scrollable list, the pan at the moment it opened
     * is kept here so that picking an option can put the canvas back where the player left it.
     */
    private record OpenDropdown(NodeKey key, boolean scrollable, double originalScrollX, double originalScrollY) {}

    /**
     * Lowest y reached by an event and everything beneath it. Callers start the next sibling row
     * at endY + 18.
     */
    private record EventLayout(int endY) {}

    /**
     * Lowest y reached by an action, its configuration column and its branches. Callers use it to
     * place whatever follows 18 pixels lower.
     */
    private record ActionLayout(int endY) {}

    private static final int PAGE_WIDTH = 208;
    private static final int PAGE_GAP = 20;
    /**
     * 208 * 2 + 20 = 436. With MARGIN on both sides, the constructor's first width is 456.
     */
    private static final int SPREAD_WIDTH = PAGE_WIDTH * 2 + PAGE_GAP;
    private static final int MARGIN = 10;
    private static final int INK = -990010;
    private static final int SOFT = -5004668;
    private static final int PAGE_COLOR = -15593973;
    private static final int PAGE_BORDER = -9810388;
    private static final int BOX_BORDER = -2838692;
    private static final int BOX_BORDER_HOVER = -993910;
    private static final int BOX_FILL = -15068402;
    private static final int OPTION_FILL = -14608625;
    private static final int OPTION_HOVER = -12965606;
    private static final int SELECTED = -9743314;
    private static final int EVENT_BORDER = -4757390;
    private static final int TARGET_BORDER = -6583467;
    private static final int ACTION_BORDER = -10255206;
    private static final int SPELL_BORDER = -10056598;
    private static final int VALUE_BORDER = -4154798;
    private static final int DELETE_BORDER = -5942702;
    private static final int ADD_EVENT_BORDER = -6526038;
    private static final int ADD_ACTION_BORDER = -10255206;
    private static final int ADD_CONFIG_BORDER = -4154798;
    private static final int ADD_SPELL_BORDER = -10056598;
    private static final int ADD_FORM_BORDER = -6526038;
    private static final int CONNECTOR = -9083313;
    private static final int CONNECTOR_VALID_OUTLINE = -12339098;
    private static final int CONNECTOR_INVALID_OUTLINE = -3124639;
    private static final int VIEW_X_OFFSET = 8;
    /**
     * Distance from pageY down to the top of the canvas for a normal grimoire. The title at pageY
     * + 10 and the stats line at pageY + 23 sit above it.
     */
    private static final int VIEW_Y_OFFSET = 38;
    /**
     * Used in place of VIEW_Y_OFFSET for a lectern draft. The slider labels are drawn at pageY +
     * 22 and the tracks at pageY + 33, so the canvas has to start lower.
     */
    private static final int LECTERN_VIEW_Y_OFFSET = 49;
    private static final double MIN_ZOOM = 0.10;
    private static final double MAX_ZOOM = 2.0;
    /**
     * Zoom factor per wheel notch, applied as ZOOM_STEP raised to the wheel delta. One notch up
     * from 1.0 gives 1.12 and two give about 1.254. The result is then clamped to the range 0.10
     * to 2.0.
     */
    private static final double ZOOM_STEP = 1.12;
    private static final ResourceLocation FLUXOGRAM_BACKGROUND =
            new ResourceLocation("imode", "textures/gui/fluxogram_background.png");
    private static final int BACKGROUND_TEXTURE_SIZE = 512;
    /**
     * The 512-pixel texture is drawn at 1.5x, so one tile covers 768 screen pixels. For the same
     * reason the scroll phase is divided by 1.5 before it wraps at 512.
     */
    private static final float BACKGROUND_DISPLAY_SCALE = 1.5F;
    // When content pans or zooms, the background follows with a slower parallax
    // component, while it also drifts on its own with time.
    private static final double BACKGROUND_PARALLAX = 0.12;

    /**
     * Top-level Form boxes sit at x 12 and are 150 wide. Their right edge at x 162 is where the
     * Form's parameter arrows start.
     */
    private static final int FORM_X = 12;
    private static final int FORM_WIDTH = 150;
    private static final int FORM_HEIGHT = 22;
    /**
     * The main-path guide line runs down at x 24 from the Form's bottom edge. Each branch box
     * under it starts at x 52, so every arrow into a branch is 28 pixels long.
     */
    private static final int MAIN_GUIDE_X = 24;
    private static final int MAIN_EVENT_X = 52;
    private static final int EVENT_WIDTH = 88;
    private static final int TARGET_WIDTH = 118;
    private static final int ACTION_WIDTH = 92;
    private static final int SPELL_WIDTH = 132;
    private static final int VALUE_WIDTH = 96;
    /**
     * Regular nodes are 16 high and small buttons are 13, so centeredSmallY moves a button down by
     * 1 to centre it in a node row.
     */
    private static final int NODE_HEIGHT = 16;
    private static final int SMALL_SIZE = 13;

    private static final int ROW_GAP = SMALL_SIZE + 16;
    /**
     * Vertical gap left after each laid-out branch before the next branch starts.
     */
    private static final int EVENT_GAP = 18;
    /**
     * Space between the lowest point of one Form's subtree and the next Form, or the add-Form box
     * after the last one.
     */
    private static final int FORM_GAP = 42;
    private static final int DROPDOWN_ROW_HEIGHT = 16;
    private static final int SCROLLABLE_DROPDOWN_THRESHOLD = 5;
    /**
     * Content pixels moved per wheel notch while a scrollable dropdown is open. The value is
     * divided by zoom, so one notch always moves 48 screen pixels.
     */
    private static final double SCROLLABLE_DROPDOWN_STEP_PIXELS = 48.0;

    /**
     * Null when no option list is shown. While it is set, every canvas click goes to
     * handleOpenDropdownClick, and both contentWidth and contentHeight grow to fit the list.
     */
    private OpenDropdown openDropdown;
    /**
     * Top-left of the visible area in content units, before zoom is applied. clampScroll keeps it
     * within 0..maxScrollX and 0..maxScrollY.
     */
    private double scrollX;
    private double scrollY;
    /**
     * Canvas scale, kept between MIN_ZOOM and MAX_ZOOM. It also converts mouse motion and wheel
     * steps into content units.
     */
    private double zoom = 1.0;
    /**
     * Set when a left press lands on empty canvas. The last mouse position stored below lets
     * updateCanvasDrag apply only the movement since the previous event or frame.
     */
    private boolean draggingCanvas;
    private double lastCanvasDragMouseX;
    private double lastCanvasDragMouseY;
    /**
     * The slider being dragged, or null. While it is set, drag events change localTradeoff instead
     * of panning, and tooltips are held back.
     */
    private BalanceSlider draggingBalance;
    /**
     * Mana/cooldown balance from 0 to 1000 as edited on this screen. It is sent to the server only
     * when a slider is released, when the screen closes, on return to the lectern and on removal,
     * not at every drag step.
     */
    private int localTradeoff;
    /**
     * Makes sure the stored lectern pan and zoom are applied only on the first m_7856_ call. Later
     * calls keep whatever view the player has moved to since.
     */
    private boolean restoredLecternView;
    /**
     * Config tokens, built by configToken, of the non-first yellow parameter rows that are shown
     * expanded. The set starts from the menu and is changed locally at click time, so the next
     * layout already shows the change.
     */
    private final Set<Integer> expandedSecondaryYellowConfigs = new HashSet<>();
    /**
     * Set on every left press and cleared by m_88315_ once the mouse is 6 pixels away from
     * tooltipClickX/tooltipClickY. This keeps a tooltip from appearing right under the cursor just
     * after a click.
     */
    private boolean suppressTooltipUntilMouseMoves;
    private double tooltipClickX;
    private double tooltipClickY;

    public LesserGrimoireV2Screen(
            LesserGrimoireV2Menu menu, Inventory inventory, Component title
    ) {
        super(menu, inventory, title);
        // The book's spread area including its margins.
        f_97726_ = SPREAD_WIDTH + MARGIN * 2;
        // Starting height only. m_7856_ replaces both this and the width with f_96543_ and
        // f_96544_.
        f_97727_ = 320;
        f_97731_ = 0;
        f_97730_ = 0;
        f_97729_ = 0;
        f_97728_ = 0;
        // The expanded yellow tokens and the tradeoff start from the menu's values, so the first
        // layout matches the stored state.
        expandedSecondaryYellowConfigs.addAll(menu.expandedYellowConfigs());
        localTradeoff = menu.tradeoff();
    }

    /**
     * Fits the book to the whole screen. For a lectern draft it also brings back the stored view
     * once.
     */
    @Override
    protected void m_7856_() {
        // The two size fields are set before calling super, so spreadWidth and pageHeight, which
        // read them, follow f_96543_ and f_96544_ and not the constructor's 456 by 320.
        f_97726_ = f_96543_;
        f_97727_ = f_96544_;
        super.m_7856_();
        // Zeroing f_97735_ and f_97736_ after super puts leftPageX and pageY at 10, whatever super
        // worked out.
        f_97735_ = 0;
        f_97736_ = 0;
        // canvasZoomMilli is in thousandths, so a stored 1120 becomes zoom 1.12, clamped to the
        // 0.10 to 2.0 range. The stored tradeoff replaces the constructor's value here.
        if (f_97732_.isLecternDraft() && !restoredLecternView) {
            scrollX = f_97732_.canvasPanX();
            scrollY = f_97732_.canvasPanY();
            zoom = clampZoom(f_97732_.canvasZoomMilli() / 1000.0);
            localTradeoff = f_97732_.tradeoff();
            restoredLecternView = true;
        }
        // Clamping after the restore pulls a stored pan back inside the current content and view
        // size, since a smaller window can make the allowed range smaller.
        clampScroll();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawBook(graphics);
        // Header title centred on the whole spread, 10 pixels under the page top.
        drawCentered(graphics, "ARCANE FLUXOGRAM", leftPageX() + spreadWidth() / 2, pageY() + 10, BOX_BORDER);
        // A lectern draft shows the two balance sliders in the band under the title. Other screens
        // show a stats line there.
        if (f_97732_.isLecternDraft()) {
            drawBalanceControls(graphics, mouseX, mouseY);
        } else {
            drawCentered(
                    graphics,
                    "Forms " + f_97732_.forms().size()
                            + "   Events " + f_97732_.mainActionCount()
                            + "   Conditional mana +" + f_97732_.conditionalManaCost(),
                    leftPageX() + spreadWidth() / 2,
                    pageY() + 23,
                    SOFT
            );
        }
        drawResetButton(graphics, mouseX, mouseY);
        drawCloseButton(graphics, mouseX, mouseY);
        drawValidityIndicator(graphics, mouseX, mouseY);
        // Clamped again every frame because the program can change between frames and shrink the
        // content. Without this the view could stay past the new end.
        clampScroll();
        drawScrollableFluxogram(graphics, mouseX, mouseY);
    }

    /**
     * Draws the book frame as nested layers from the outside in. Each layer is given by two
     * corners, and the smaller layers drawn later cover the middle of the earlier ones. The pairs
     * inset by 3/12 and 5/7 leave stepped corners on the inner page.
     */
    private void drawBook(GuiGraphics graphics) {
        int left = leftPageX();
        int top = pageY();
        int right = left + spreadWidth();
        int bottom = top + pageHeight();
        graphics.m_280509_(left - 10, top - 10, right + 10, bottom + 10, -16448509);
        graphics.m_280509_(left - 7, top - 7, right + 7, bottom + 7, PAGE_BORDER);
        graphics.m_280509_(left - 5, top - 5, right + 5, bottom + 5, BOX_BORDER);
        graphics.m_280509_(left + 3, top, right - 3, bottom, PAGE_BORDER);
        graphics.m_280509_(left, top + 7, right, bottom - 7, PAGE_BORDER);
        graphics.m_280509_(left + 5, top + 5, right - 5, bottom - 5, PAGE_COLOR);
        graphics.m_280509_(left + 3, top + 12, right - 3, bottom - 12, PAGE_COLOR);
        // Two one-pixel rules: one under the title band at top + 31, one near the bottom edge at
        // bottom - 13.
        graphics.m_280509_(left + 11, top + 31, right - 11, top + 32, 1615475998);
        graphics.m_280509_(left + 11, bottom - 13, right - 11, bottom - 12, 1615475998);
        // Corner marks sit 2 pixels outside the page. dx and dy point each 10-pixel arm back
        // toward the page.
        drawCornerMark(graphics, left - 2, top - 2, 1, 1);
        drawCornerMark(graphics, right + 2, top - 2, -1, 1);
        drawCornerMark(graphics, right + 2, bottom + 2, -1, -1);
        drawCornerMark(graphics, left - 2, bottom + 2, 1, -1);
    }

    /**
     * Draws an L of two 11-pixel arms from (x, y). min and max let a negative dx or dy send an arm
     * left or up. Example: x 100 with dx -1 gives the horizontal arm from 90 to 101.
     */
    private void drawCornerMark(GuiGraphics graphics, int x, int y, int dx, int dy) {
        graphics.m_280509_(Math.min(x, x + dx * 10), y, Math.max(x, x + dx * 10) + 1, y + 1, BOX_BORDER);
        graphics.m_280509_(x, Math.min(y, y + dy * 10), x + 1, Math.max(y, y + dy * 10) + 1, BOX_BORDER);
    }

    /**
     * The 44x16 box at resetX, pageY() + 8 must match the rectangles that m_6375_ and
     * hoveredTooltip test, which are built from the same values.
     */
    private void drawResetButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = resetX();
        int y = pageY() + 8;
        boolean hover = inside(mouseX, mouseY, x, y, 44, 16);
        graphics.m_280509_(x, y, x + 44, y + 16, hover ? -2593925 : DELETE_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + 43, y + 15, BOX_FILL);
        drawCentered(graphics, "Reset", x + 22, y + 4, INK);
    }

    /**
     * A 16x16 box at closeX, which is resetX + 48. Keep it in step with the same rectangle in
     * m_6375_ and hoveredTooltip.
     */
    private void drawCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = closeX();
        int y = pageY() + 8;
        boolean hover = inside(mouseX, mouseY, x, y, 16, 16);
        graphics.m_280509_(x, y, x + 16, y + 16, hover ? -2593925 : DELETE_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + 15, y + 15, BOX_FILL);
        drawCentered(graphics, "\u00d7", x + 8, y + 4, INK);
    }

    /**
     * A 9-pixel plus mark made of two overlapping bars, 17 pixels left of Reset, coloured by
     * f_97732_.isFluxogramValid(). It is redrawn every frame, so it follows server updates to the
     * program.
     */
    private void drawValidityIndicator(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = resetX() - 17;
        int y = pageY() + 12;
        boolean valid = f_97732_.isFluxogramValid();
        int color = valid ? -11349389 : -7516841;
        graphics.m_280509_(x + 2, y, x + 7, y + 9, color);
        graphics.m_280509_(x, y + 2, x + 9, y + 7, color);
        // The hover area starts 2 pixels up and left of the mark and is 13 pixels square.
        // hoveredTooltip tests the same area at pageY() + 10.
        if (inside(mouseX, mouseY, x - 2, y - 2, 13, 13)) {
            graphics.m_280509_(
                    x - 1, y + 1, x + 10, y + 8,
                    valid ? 1716703859 : 1720536407
            );
        }
    }

    /**
     * The width formula repeats sliderWidth, and the 18-pixel gap gives the same ±9 offsets around
     * the centre that sliderAt and updateTradeoff use, so drawing and hit testing line up.
     * Example: spreadWidth 400 gives width 125, so the mana track runs from center - 134 to center
     * - 9.
     */
    private void drawBalanceControls(GuiGraphics graphics, int mouseX, int mouseY) {
        int width = Math.min(150, Math.max(70, (spreadWidth() - 150) / 2));
        int gap = 18;
        int center = leftPageX() + spreadWidth() / 2;
        int manaX = center - gap / 2 - width;
        int cooldownX = center + gap / 2;
        // Mana cost and cooldown are recomputed from the local tradeoff each frame, so the labels
        // follow a drag before anything is sent.
        var values = FluxSpellBalance.calculate(
                f_97732_.getGrimoireStack(), localTradeoff
        );
        String manaLabel = FluxSpellRuntime.hasChanneledForm(f_97732_.getGrimoireStack())
                ? "Mana per Second "
                : "Mana Cost ";
        // The mana thumb sits at tradeoff / 1000 and the cooldown thumb at one minus that. A
        // tradeoff of 200 puts them at 20% and 80% along their tracks.
        drawSlider(
                graphics,
                manaX,
                pageY() + 33,
                width,
                localTradeoff / 1000.0,
                manaLabel + values.manaCost(),
                mouseX,
                mouseY
        );
        drawSlider(
                graphics,
                cooldownX,
                pageY() + 33,
                width,
                1.0 - localTradeoff / 1000.0,
                "Cooldown " + formatCooldown(values.cooldownMillis()),
                mouseX,
                mouseY
        );
    }

    /**
     * The label goes 11 pixels above the track. The thumb centre is x + round(normalized * width)
     * after normalized is clamped to 0..1, so 0.5 on a 125-wide track lands at x + 63.
     */
    private void drawSlider(
            GuiGraphics graphics,
            int x,
            int y,
            int width,
            double normalized,
            String label,
            int mouseX,
            int mouseY
    ) {
        drawCentered(graphics, label, x + width / 2, y - 11, SOFT);
        graphics.m_280509_(x, y, x + width, y + 5, -16185595);
        graphics.m_280509_(x, y + 1, x + width, y + 4, PAGE_BORDER);
        int thumb = x + (int) Math.round(clamp01(normalized) * width);
        // Hover is tested on an area 3 pixels wider than the track on each side, starting 4 pixels
        // above it and 13 pixels tall.
        boolean hover = inside(mouseX, mouseY, x - 3, y - 4, width + 6, 13);
        graphics.m_280509_(thumb - 2, y - 3, thumb + 3, y + 8, hover ? BOX_BORDER_HOVER : BOX_BORDER);
    }

    /**
     * Hover tests inside the layout use the mouse already turned into content units, the same
     * conversion m_6375_ uses for clicks.
     */
    private void drawScrollableFluxogram(GuiGraphics graphics, int mouseX, int mouseY) {
        Layout layout = buildLayout();
        int cx = contentMouseX(mouseX);
        int cy = contentMouseY(mouseY);
        graphics.m_280588_(viewX(), viewY(), viewX() + viewWidth(), viewY() + viewHeight());
        drawFluxogramBackground(graphics);

        graphics.m_280168_().m_85836_();
        // The transform takes the view origin, then the zoom, then the negative scroll. A content
        // point (cx, cy) therefore lands at viewX + (cx - scrollX) * zoom, which is the inverse of
        // contentMouseX/contentMouseY. A change to the order here needs the same change there.
        graphics.m_280168_().m_252880_(viewX(), viewY(), 0.0F);
        graphics.m_280168_().m_85841_((float) zoom, (float) zoom, 1.0F);
        graphics.m_280168_().m_85837_(-scrollX, -scrollY, 0.0);
        drawLayout(graphics, layout, cx, cy);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    /**
     * The offsets combine panning (scroll times zoom times 0.12) with a steady drift of 1.65 and
     * 0.70 pixels per second and a slow vertical sine of up to 4 pixels. The pattern therefore
     * moves even while the canvas is still.
     */
    private void drawFluxogramBackground(GuiGraphics graphics) {
        double seconds = Util.m_137550_() / 1000.0;
        double screenParallaxX =
                scrollX * zoom * BACKGROUND_PARALLAX + seconds * 1.65;
        double screenParallaxY =
                scrollY * zoom * BACKGROUND_PARALLAX + seconds * 0.70 +
                        Math.sin(seconds * 0.32) * 4.0;
        // Wrapping to 0..512 after dividing by the display scale keeps the offset within one tile.
        // positiveModulo makes negative offsets wrap upward as well.
        double phaseX = positiveModulo(
                screenParallaxX / BACKGROUND_DISPLAY_SCALE,
                BACKGROUND_TEXTURE_SIZE
        );
        double phaseY = positiveModulo(
                screenParallaxY / BACKGROUND_DISPLAY_SCALE,
                BACKGROUND_TEXTURE_SIZE
        );
        double scaledWidth = viewWidth() / BACKGROUND_DISPLAY_SCALE;
        double scaledHeight = viewHeight() / BACKGROUND_DISPLAY_SCALE;

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(viewX(), viewY(), 0.0F);
        graphics.m_280168_().m_85841_(
                BACKGROUND_DISPLAY_SCALE,
                BACKGROUND_DISPLAY_SCALE,
                1.0F
        );
        graphics.m_280168_().m_85837_(-phaseX, -phaseY, 0.0);
        // Tiles start one tile before 0 and run one tile past the scaled view, so any phase from 0
        // to 512 still covers the view. Example: a 400-wide view scales to about 267, which gives
        // columns at -512, 0 and 512.
        for (
                int y = -BACKGROUND_TEXTURE_SIZE;
                y < scaledHeight + BACKGROUND_TEXTURE_SIZE;
                y += BACKGROUND_TEXTURE_SIZE
        ) {
            for (
                    int x = -BACKGROUND_TEXTURE_SIZE;
                    x < scaledWidth + BACKGROUND_TEXTURE_SIZE;
                    x += BACKGROUND_TEXTURE_SIZE
            ) {
                graphics.m_280163_(
                        FLUXOGRAM_BACKGROUND,
                        x,
                        y,
                        0.0F,
                        0.0F,
                        BACKGROUND_TEXTURE_SIZE,
                        BACKGROUND_TEXTURE_SIZE,
                        BACKGROUND_TEXTURE_SIZE,
                        BACKGROUND_TEXTURE_SIZE
                );
            }
        }
        graphics.m_280168_().m_85849_();
        // After the tiles, one overlay in a single fixed colour is drawn over the whole view
        // rectangle.
        graphics.m_280509_(
                viewX(),
                viewY(),
                viewX() + viewWidth(),
                viewY() + viewHeight(),
                1376783111
        );
    }

    /**
     * Builds the whole canvas from the current program. Forms stack downward; each gets its
     * parameter column to the right and its branches below, then an add-Form box follows the last
     * Form.
     */
    private Layout buildLayout() {
        Layout l = new Layout();
        FluxProgram program = f_97732_.program();
        List<FluxGraphIndexer.EventRef> events = FluxGraphIndexer.events(program);
        List<FluxGraphIndexer.ActionRef> actions = FluxGraphIndexer.actions(program);
        // IdentityHashMap matches keys by object identity, so two rules or actions that compare
        // equal still get their own ids. Every lookup below must pass the same objects the indexer
        // returned.
        Map<FluxProjectileRule, Integer> eventIds = new IdentityHashMap<>();
        Map<FluxActionNode, Integer> actionIds = new IdentityHashMap<>();
        for (FluxGraphIndexer.EventRef r : events) {
            eventIds.put(r.rule(), r.id());
        }
        for (FluxGraphIndexer.ActionRef r : actions) {
            actionIds.put(r.node(), r.id());
        }

        // The first Form starts 8 pixels below the content top. After each Form, fy moves below
        // its whole subtree.
        int fy = 8;
        for (int formIndex = 0; formIndex < program.forms().size(); formIndex++) {
            FluxFormNode formNode = program.forms().get(formIndex);
            FluxForm form = formNode.form();

            l.nodes.add(new Node(
                    new NodeKey(NodeKind.FORM, formIndex, -1),
                    FORM_X, fy, FORM_WIDTH, FORM_HEIGHT, form.displayName(), BOX_BORDER
            ));
            l.small.add(new SmallButton(
                    SmallKind.DELETE_FORM, formIndex, -1, FORM_X + FORM_WIDTH + 4, fy + 4, 13, 13,
                    DELETE_BORDER, "×"
            ));
            l.include(FORM_X, fy, FORM_X + FORM_WIDTH + 7, FORM_HEIGHT);

            // Form parameters are laid out below the form; the first branch
            // starts only under the last parameter.
            int parameterEnd = layoutFormParameters(l, formIndex, formNode, fy);

            ArrayList<FluxGraphIndexer.EventRef> mainEvents = new ArrayList<>();
            for (FluxGraphIndexer.EventRef ev : events) {
                if (ev.formIndex() == formIndex && !ev.isNested()) {
                    mainEvents.add(ev);
                }
            }
            // Main events are drawn in mainPathIndex order, whatever order the indexer listed them
            // in.
            mainEvents.sort(Comparator.comparingInt(FluxGraphIndexer.EventRef::mainPathIndex));

            // Example: a PROJECTILE Form at fy 8 has its trail row ending at 84, so its branches
            // start at max(37, 102) = 102. A Form with no parameter rows reports 24 and starts its
            // branches at 42.
            int branchStartY = Math.max(fy + ROW_GAP, parameterEnd + EVENT_GAP);
            int formBottom = layoutMainFormBranches(
                    l, formIndex, formNode, mainEvents, actionIds, eventIds,
                    fy, branchStartY
            );

            // The next Form, or the add-Form box, begins 42 pixels below the lowest point of this
            // Form's subtree.
            fy = formBottom + FORM_GAP;
        }

        // Insertion point for the next Form, below the last one.
        l.nodes.add(new Node(
                new NodeKey(NodeKind.ADD_FORM, -1, -1),
                FORM_X, fy, SMALL_SIZE, SMALL_SIZE, "+", ADD_FORM_BORDER
        ));
        // The add-Form box is a Node, so a click opens the Form chooser from optionsFor(ADD_FORM)
        // and does not act at once.
        l.include(FORM_X, fy, SMALL_SIZE, SMALL_SIZE);
        return l;
    }

    /**
     * Lays out one Form's main-path Events and its optional direct action in a single column at x
     * 52. Each is joined to a guide that drops from the Form's bottom edge at x 24, and the lowest
     * y used is returned.
     */
    private int layoutMainFormBranches(
            Layout l,
            int formIndex,
            FluxFormNode formNode,
            List<FluxGraphIndexer.EventRef> mainEvents,
            Map<FluxActionNode, Integer> actionIds,
            Map<FluxProjectileRule, Integer> eventIds,
            int formTop,
            int firstBranchY
    ) {
        int guideX = MAIN_GUIDE_X;
        int x = MAIN_EVENT_X;
        int baseGuideY = formTop + FORM_HEIGHT;
        int y = firstBranchY;
        int formBottom = baseGuideY;

        FluxActionNode directAction = formNode.directAction();
        // -1 when there is no direct action, and no loop position matches -1.
        int directOrder = directAction == null ? -1 : formNode.directActionOrder();
        // The direct action is placed before the main event at its order position.
        for (int position = 0; position <= mainEvents.size(); position++) {
            // Positions run from 0 to the event count inclusive, so a direct-action order equal to
            // the count puts the action after the last event.
            if (directAction != null && directOrder == position) {
                Integer actionId = actionIds.get(directAction);
                // An action missing from the index is skipped, and y is not moved on for it.
                if (actionId != null) {
                    // A direct action allowed to chain is judged by full completeness; one that is
                    // not allowed is judged by isDirectFormActionComplete. This choice only sets
                    // the connector colour.
                    l.child(
                            guideX,
                            baseGuideY,
                            y + NODE_HEIGHT / 2,
                            x,
                            lineMode(formNode.directActionAllowsChain()
                                    ? directAction.isComplete()
                                    : directAction.isDirectFormActionComplete())
                    );
                    // directFormAction is true here. allowBranches follows
                    // directActionAllowsChain, so a single-step direct action shows no next-action
                    // or event rows under it.
                    ActionLayout a = layoutAction(
                            l, formIndex, formNode, directAction, actionId,
                            actionIds, eventIds, x, y, true,
                            formNode.directActionAllowsChain()
                    );
                    formBottom = Math.max(formBottom, a.endY);
                    y = a.endY + EVENT_GAP;
                }
            }

            if (position < mainEvents.size()) {
                FluxGraphIndexer.EventRef ev = mainEvents.get(position);
                l.child(
                        guideX,
                        baseGuideY,
                        y + NODE_HEIGHT / 2,
                        x,
                        lineMode(ev.rule().isComplete())
                );
                EventLayout e = layoutEvent(
                        l, formIndex, formNode, ev.rule(), ev.id(), actionIds,
                        eventIds, x, y, false, -1, -1, ev.mainPathIndex()
                );
                formBottom = Math.max(formBottom, e.endY);
                y = e.endY + EVENT_GAP;
            }
        }

        // A Form's Add Event is shown only while a main event is still available.
        if (!f_97732_.availableMainEvents(formIndex).isEmpty()) {
            l.child(guideX, baseGuideY, y + SMALL_SIZE / 2, x, FluxLineMode.NORMAL);
            // A Node keyed ADD_MAIN_EVENT, so a click opens the list from availableMainEvents. y
            // then moves on by 13 + 18 for the optional direct-action button.
            l.nodes.add(new Node(
                    new NodeKey(NodeKind.ADD_MAIN_EVENT, formIndex, -1),
                    x, y, SMALL_SIZE, SMALL_SIZE, "+", ADD_FORM_BORDER
            ));
            l.include(x, y, SMALL_SIZE, SMALL_SIZE);
            formBottom = Math.max(formBottom, y + SMALL_SIZE);
            y += SMALL_SIZE + 18;
        }
        // The direct-action add button appears only while there is no direct action and the Form
        // supports one. It is a SmallButton and sends appendFormActionButton at once.
        if (directAction == null && formNode.supportsDirectAction()) {
            l.child(guideX, baseGuideY, y + SMALL_SIZE / 2, x, FluxLineMode.NORMAL);
            l.small.add(new SmallButton(
                    SmallKind.ADD_FORM_ACTION, formIndex, -1,
                    x, y, SMALL_SIZE, SMALL_SIZE, ACTION_BORDER, "+"
            ));
            l.include(x, y, SMALL_SIZE, SMALL_SIZE);
            formBottom = Math.max(formBottom, y + SMALL_SIZE);
        }
        // formBottom starts at the Form box's bottom, so a Form without any branch rows still
        // reports that edge.
        return formBottom;
    }


    /**
     * Adds the parameter rows to the right of a top-level Form at x 186, 24 pixels past the Form's
     * right edge at 162. Returns the lowest edge of what it added, or formY + 16 if it added
     * nothing.
     */
    private int layoutFormParameters(Layout layout, int formIndex, FluxFormNode node, int formY) {
        // Lines drawn in the default mode take the Form's completeness colour until the swap back
        // at the end. The nested layout methods do the same, so each one must put back the mode it
        // replaced, or sibling lines would be coloured wrongly.
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(node.isComplete()));
        // The mark records the list sizes, so bottomSince measures only what this call adds.
        LayoutMark mark = layout.mark();
        int formParameterX = 186;
        // formY + 3 plus the 8 that addParameterArrow adds gives formY + 11, the middle of the
        // 22-high Form box.
        int formParameterSourceY = formY + 3;

        // Speed is always shown. Physics, type and trail rows, 20 pixels apart, each show either
        // their node with a delete button or a lone add button, and all hang off a spine at x 179.
        if (node.form() == FluxForm.PROJECTILE) {
            layout.arrow(162, formY + 11, formParameterX);
            layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_SPEED, formIndex, -1), formParameterX, formY, 96, 16,
                    speedText(node.projectileSpeed()), -4154798));
            layout.vertical(formParameterX - 7, formY + 11, formY + 68);
            int physicsY = formY + 20;
            int typeY = formY + 40;
            int trailY = formY + 60;
            // When a setting is not configured, its arrow aims at y + 6, the middle of the 13-high
            // add button placed at y + 1, and is drawn NORMAL.
            if (node.projectilePhysicsConfigured()) {
                layout.arrow(formParameterX - 7, physicsY + 8, formParameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_PROJECTILE_PHYSICS, formIndex, -1), formParameterX,
                        physicsY, 96, 16, node.effectiveProjectilePhysics().displayName(), -4154798));
                layout.small.add(new SmallButton(SmallKind.DELETE_FORM_PROJECTILE_PHYSICS, formIndex, -1,
                        formParameterX + 96 + 4, centeredSmallY(physicsY), 13, 13, -5942702, "×"));
            } else {
                layout.arrow(formParameterX - 7, physicsY + 6, formParameterX, FluxLineMode.NORMAL);
                layout.small.add(new SmallButton(SmallKind.ADD_FORM_PROJECTILE_PHYSICS, formIndex, -1,
                        formParameterX, centeredSmallY(physicsY), 13, 13, -4154798, "+"));
            }
            if (node.projectileTypeConfigured()) {
                layout.arrow(formParameterX - 7, typeY + 8, formParameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_PROJECTILE_TYPE, formIndex, -1), formParameterX,
                        typeY, 96, 16, node.effectiveProjectileType().displayName(), -4154798));
                layout.small.add(new SmallButton(SmallKind.DELETE_FORM_PROJECTILE_TYPE, formIndex, -1,
                        formParameterX + 96 + 4, centeredSmallY(typeY), 13, 13, -5942702, "×"));
            } else {
                layout.arrow(formParameterX - 7, typeY + 6, formParameterX, FluxLineMode.NORMAL);
                layout.small.add(new SmallButton(SmallKind.ADD_FORM_PROJECTILE_TYPE, formIndex, -1,
                        formParameterX, centeredSmallY(typeY), 13, 13, -4154798, "+"));
            }
            if (node.projectileTrailConfigured()) {
                layout.arrow(formParameterX - 7, trailY + 8, formParameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_PROJECTILE_TRAIL, formIndex, -1), formParameterX,
                        trailY, 96, 16, node.effectiveProjectileTrail().displayName(), -4154798));
                layout.small.add(new SmallButton(SmallKind.DELETE_FORM_PROJECTILE_TRAIL, formIndex, -1,
                        formParameterX + 96 + 4, centeredSmallY(trailY), 13, 13, -5942702, "×"));
            } else {
                layout.arrow(formParameterX - 7, trailY + 6, formParameterX, FluxLineMode.NORMAL);
                layout.small.add(new SmallButton(SmallKind.ADD_FORM_PROJECTILE_TRAIL, formIndex, -1,
                        formParameterX, centeredSmallY(trailY), 13, 13, -4154798, "+"));
            }
            layout.include(formParameterX, formY, 115, 76);
        } else if (node.form() == FluxForm.SELF) {
            layout.arrow(162, formY + 11, formParameterX);
            layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_SELF_POSITION, formIndex, -1), formParameterX, formY,
                    96, 16, node.selfPosition().displayName(), -4154798));
            layout.include(formParameterX, formY, 96, 16);
            // Length and width rows appear only when the position is not ON_PLAYER. Both are
            // non-first rows, so each starts collapsed unless its token was expanded earlier.
            if (node.selfPosition() != FluxSelfPosition.ON_PLAYER) {
                addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 20, false,
                        new NodeKey(NodeKind.FORM_SELF_LENGTH, formIndex, -1), "Length " + node.selfLength());
                addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 40, false,
                        new NodeKey(NodeKind.FORM_SELF_WIDTH, formIndex, -1), node.selfWidth() + "x" + node.selfWidth());
            }
        } else if (node.form() == FluxForm.RAY) {
            // Length is the first row and always expanded. Width, amount, path and speed can be
            // collapsed. The mode row at +100 has its own add and delete buttons instead of the
            // yellow expand/collapse pair.
            NodeKey lengthKey = new NodeKey(NodeKind.RAY_LENGTH, formIndex, -1);
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY, true, lengthKey,
                    "Length " + node.rayLength());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 20, false,
                    new NodeKey(NodeKind.RAY_WIDTH, formIndex, -1), "Width " + node.rayWidth() + "x" + node.rayWidth());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 40, false,
                    new NodeKey(NodeKind.RAY_AMOUNT, formIndex, -1), "Amount " + node.rayAmount());
            int pathY = formY + 60;
            NodeKey pathKey = new NodeKey(NodeKind.RAY_PATH, formIndex, -1);
            boolean pathVisible = addYellowParameter(layout, 162, formParameterSourceY, formParameterX, pathY, false, pathKey,
                    "Path " + node.rayPath().displayName());
            // The curve count appears to the right of the path row only when that row is expanded
            // and the path is CURVE. Its arrow stays NORMAL until a count is configured.
            if (pathVisible && node.rayPath() == FluxRayPath.CURVE) {
                int curveX = formParameterX + 96 + 24;
                layout.arrow(formParameterX + 96, pathY + 8, curveX, node.rayCurveCountConfigured() ? layout.lineMode : FluxLineMode.NORMAL);
                if (node.rayCurveCountConfigured()) {
                    layout.nodes.add(new Node(new NodeKey(NodeKind.RAY_CURVE_COUNT, formIndex, -1), curveX, pathY, 96, 16,
                            "Curves " + node.rayCurveCount(), -4154798));
                    layout.small.add(new SmallButton(SmallKind.DELETE_FORM_RAY_CURVES, formIndex, -1,
                            curveX + 96 + 4, centeredSmallY(pathY), 13, 13, -5942702, "×"));
                    layout.include(curveX, pathY, 115, 16);
                } else {
                    layout.small.add(new SmallButton(SmallKind.ADD_FORM_RAY_CURVES, formIndex, -1,
                            curveX, centeredSmallY(pathY), 13, 13, -4154798, "+"));
                    layout.include(curveX, pathY, 13, 16);
                }
            }
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 80, false,
                    new NodeKey(NodeKind.RAY_SPEED, formIndex, -1), speedText(node.raySpeed()));
            int modeY = formY + 100;
            // The spine down to the mode row is drawn here because that row is not added through
            // addYellowParameter, which would otherwise draw its own vertical.
            layout.vertical(formParameterX - 7, formY + 11, modeY + 8);
            layout.arrow(formParameterX - 7, modeY + 8, formParameterX, node.rayModeConfigured() ? layout.lineMode : FluxLineMode.NORMAL);
            if (node.rayModeConfigured()) {
                layout.nodes.add(new Node(new NodeKey(NodeKind.RAY_MODE, formIndex, -1), formParameterX, modeY,
                        96, 16, node.effectiveRayMode().displayName(), -4154798));
                layout.small.add(new SmallButton(SmallKind.DELETE_FORM_RAY_MODE, formIndex, -1,
                        formParameterX + 96 + 4, centeredSmallY(modeY), 13, 13, -5942702, "×"));
                layout.include(formParameterX, modeY, 115, 16);
            } else {
                layout.small.add(new SmallButton(SmallKind.ADD_FORM_RAY_MODE, formIndex, -1,
                        formParameterX, centeredSmallY(modeY), 13, 13, -4154798, "+"));
                layout.include(formParameterX, modeY, 13, 16);
            }
        } else if (node.form() == FluxForm.WAVE) {
            // Four collapsible wave rows. Only amplitude, the first, is expanded by default.
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY, true,
                    new NodeKey(NodeKind.FORM_WAVE_AMPLITUDE, formIndex, -1),
                    "Amplitude " + node.waveAmplitude().displayName());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 20, false,
                    new NodeKey(NodeKind.FORM_WAVE_LENGTH, formIndex, -1),
                    "Travel " + node.waveLength().displayName());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 40, false,
                    new NodeKey(NodeKind.FORM_WAVE_FREQUENCY, formIndex, -1),
                    "Frequency " + node.waveFrequency().displayName());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 60, false,
                    new NodeKey(NodeKind.FORM_WAVE_PERIOD, formIndex, -1),
                    "Period " + node.wavePeriod().displayName());
        } else if (node.form() == FluxForm.AIMED_AREA) {
            // Range is expanded by default and the square area size below it can be collapsed.
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY, true,
                    new NodeKey(NodeKind.AIMED_RANGE, formIndex, -1), "Range " + node.aimedRange());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 20, false,
                    new NodeKey(NodeKind.AIMED_SIZE, formIndex, -1), "Area " + node.aimedSize() + "x" + node.aimedSize());
        }
        // Forms without a case here, NONE for example, add nothing, so the fallback formY + 16 is
        // returned.
        int result = layout.bottomSince(mark, formY + 16);
        layout.swapLineMode(previousLineMode);
        return result;
    }

    /**
     * Lays out an Event box with its target and block-material choosers to the right and, below,
     * the Action it triggers, and returns the lowest y reached. A branch below 0 keeps the delete
     * button even for an empty hit type; the callers here pass values from -1 to -5.
     */
    private EventLayout layoutEvent(Layout layout, int formIndex, FluxFormNode formNode, FluxProjectileRule rule, int eventId, Map<FluxActionNode, Integer> actionIds, Map<FluxProjectileRule, Integer> eventIds, int x, int y, boolean selector, int parentActionId, int branch, int mainPathIndex) {
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(rule.isComplete()));
        FluxForm eventForm = formNode == null ? FluxForm.NONE : formNode.form();
        if (selector) {
            String label = rule.hitType().isEmpty() ? "Choose Event" : rule.hitType().displayName();
            layout.nodes.add(new Node(new NodeKey(NodeKind.NESTED_EVENT, eventId, -1), x, y, 88, 16, label, -4757390));
        } else {
            // Main-path events use a FixedBox, which is drawn but never hit-tested, so their hit
            // type cannot be changed from a dropdown.
            layout.fixed.add(new FixedBox(x, y, 88, 16, rule.hitType().displayName(), -4757390));
        }
        layout.include(x, y, 88, 16);
        // Delete appears once a hit type is chosen, or for any caller passing a negative branch.
        if (!rule.hitType().isEmpty() || branch < 0) {
            layout.small.add(new SmallButton(SmallKind.DELETE_EVENT, eventId, -1,
                    x + 88 + 4, centeredSmallY(y), 13, 13, -5942702, "×"));
            layout.include(x + 88 + 4, centeredSmallY(y), 13, 13);
        }

        // Both columns start at x + 110, just past the delete button. When a target node is shown,
        // the material node moves right by 118 + 18, to x + 246.
        int entityX = x + 88 + 4 + 13 + 5;
        int blockX = x + 88 + 4 + 13 + 5;
        int entityOffset = 0;
        if (rule.hitType().acceptsEntity()) {
            int tx = entityX + entityOffset;
            // This arrow runs from the Event's right edge under the delete button. Small buttons
            // are drawn after lines, so the button covers that part of it.
            layout.arrow(x + 88, y + 8, tx);
            layout.nodes.add(new Node(new NodeKey(NodeKind.EVENT_TARGET, eventId, -1), tx, y, 118, 16, rule.targetGroup().displayName(), -6583467));
            layout.include(tx, y, 118, 16);
            blockX = tx + 118 + 18;
        }

        int blockOffset = 0;
        // Area-geometry hit types never get a material chooser, even when they accept blocks.
        if (rule.hitType().acceptsBlock() && !rule.hitType().isAreaGeometry()) {
            int mx = blockX + blockOffset;
            layout.arrow(x + 88, y + 8, mx);
            layout.nodes.add(new Node(new NodeKey(NodeKind.EVENT_BLOCK_MATERIAL, eventId, -1), mx, y, 96, 16, rule.blockHitMaterial().displayName(), -4154798));
            layout.include(mx, y, 96, 16);
        }
        int minAction = y + 16;
        // The action row appears once a hit type is chosen and, for hit types that accept
        // entities, once a target group is chosen as well.
        boolean actionVisible = !rule.hitType().isEmpty()
                && (!rule.hitType().acceptsEntity() || !rule.targetGroup().isEmpty());
        if (actionVisible) {
            int ax = x + 30;
            // The action goes 30 pixels right and 29 down, fed by a guide from x + 10 at the
            // Event's bottom edge.
            int ay = y + 29;
            FluxLineMode actionLineMode = lineMode(rule.actionNode() != null && rule.actionNode().isComplete());
            layout.child(x + 10, y + 16, ay + 8, ax, actionLineMode);
            // The guide is drawn even when the action has no index. In that case nothing is laid
            // out beside it and endY stays at y + 16.
            Integer action = actionIds.get(rule.actionNode());
            if (action != null) {
                ActionLayout al = layoutAction(layout, formIndex, formNode, rule.actionNode(), action, actionIds, eventIds, ax, ay);
                minAction = Math.max(minAction, al.endY);
            }
        }
        layout.swapLineMode(previousLineMode);
        return new EventLayout(minAction);
    }

    /**
     * Shorthand used for chained and nested actions: not a direct Form action, and branches
     * allowed.
     */
    private ActionLayout layoutAction(Layout layout, int formIndex, FluxFormNode sourceFormNode, FluxActionNode action, int actionId, Map<FluxActionNode, Integer> actionIds, Map<FluxProjectileRule, Integer> eventIds, int x, int y) {
        return layoutAction(layout, formIndex, sourceFormNode, action, actionId, actionIds, eventIds, x, y, false, true);
    }

    /**
     * A box that is drawn but neither hovered nor clicked. Main-path Event labels use it.
     */
    private record FixedBox(int x, int y, int width, int height, String text, int border) {
    }

    /**
     * Sizes of the nodes, fixed and small lists at one moment. Lines are not counted, so
     * bottomSince ignores connectors.
     */
    private record LayoutMark(int nodes, int fixed, int small) {
    }

    /**
     * Lays out a 92-wide Action box with its delete button, then the configuration column for its
     * action type at x + 110, then, unless allowBranches is off, its follow-up rows below. Returns
     * the lowest y used.
     */
    private ActionLayout layoutAction(Layout layout, int formIndex, FluxFormNode sourceFormNode, FluxActionNode action, int actionId, Map<FluxActionNode, Integer> actionIds, Map<FluxProjectileRule, Integer> eventIds, int x, int y, boolean directFormAction, boolean allowBranches) {
        // The action's own configuration lines use isLocallyComplete. The connector into the
        // action, drawn by the caller, uses the stricter isComplete of the whole subtree.
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(action.isLocallyComplete()));
        layout.nodes.add(new Node(new NodeKey(NodeKind.ACTION, actionId, -1), x, y, 92, 16, action.action().displayName(), 0xFF63849A));
        layout.include(x, y, 92, 16);
        // An empty action shows no delete button, so the player can only pick a type for it.
        if (!action.action().isEmpty()) {
            int deleteX = x + 92 + 4;
            layout.small.add(new SmallButton(SmallKind.DELETE_ACTION, actionId, -1, deleteX, centeredSmallY(y), 13, 13, 0xFFA55252, "\u00d7"));
            layout.include(deleteX, centeredSmallY(y), 13, 13);
        }
        // endY starts at the Action box's bottom, and each case raises it when its column reaches
        // lower.
        int endY = y + 16;
        switch (action.action()) {
            case CAST -> {
                int spellX = x + 92 + 18;
                endY = Math.max(endY, layoutSpell(layout, action, actionId, spellX, y));
            }
            case BOUNCE -> {
                int countX = x + 92 + 18; layout.arrow(x + 92, y + 8, countX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.BOUNCE_COUNT, actionId, -1), countX, y, 96, 16, action.bounceLimit() <= 0 ? "Choose Count" : Integer.toString(action.bounceLimit()), 0xFFC09A52));
                layout.include(countX, y, 96, 16);
            }
            case PENETRATE -> {
                int depthX = x + 92 + 18; layout.arrow(x + 92, y + 8, depthX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.PENETRATE_DEPTH, actionId, -1), depthX, y, 96, 16,
                        action.penetrateDepth() <= 0 ? "Choose Blocks" : action.penetrateDepth() + " blocks", 0xFFC09A52));
                layout.include(depthX, y, 96, 16);
            }
            case SEEK -> {
                int targetX = x + 92 + 18; layout.arrow(x + 92, y + 8, targetX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.ACTION_TARGET, actionId, -1), targetX, y, 118, 16, action.targetGroup().displayName(), 0xFF9B8B55));
                layout.include(targetX, y, 118, 16);
                // Seek order is shown only for target groups other than an empty one,
                // NEAREST_BLOCK, LAST_AIR_BLOCK and CASTER. For those the order row is left out.
                if (!action.targetGroup().isEmpty() && action.targetGroup() != FluxTargetGroup.NEAREST_BLOCK
                        && action.targetGroup() != FluxTargetGroup.LAST_AIR_BLOCK
                        && action.targetGroup() != FluxTargetGroup.CASTER) {
                    int orderX = targetX + 118 + 18; layout.arrow(targetX + 118, y + 8, orderX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.SEEK_ORDER, actionId, -1), orderX, y, 96, 16, action.seekOrder().displayName(), 0xFFC09A52));
                    layout.include(orderX, y, 96, 16);
                }
            }
            case DELAY -> {
                int delayX = x + 92 + 18; layout.arrow(x + 92, y + 8, delayX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.ACTION_DELAY, actionId, -1), delayX, y, 96, 16, action.delay().displayName(), 0xFFC09A52));
                layout.include(delayX, y, 96, 16);
            }
            case USE_TOOL -> {
                int toolX = x + 92 + 18; layout.arrow(x + 92, y + 8, toolX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.TOOL_USE, actionId, -1), toolX, y, 118, 16, action.toolUse().displayName(), 0xFF668C6A));
                layout.include(toolX, y, 118, 16);
                // A pickaxe adds break-tool and fortune rows. endY is set to y + 36 so the second
                // row is cleared whether it is a node or a collapsed button.
                if (action.toolUse() == FluxToolUse.PICKAXE) {
                    int configX = toolX + 118 + 18;
                    addYellowParameter(layout, toolX + 118, y, configX, y, true,
                            new NodeKey(NodeKind.BREAK_TOOL, actionId, -1), action.breakTool().displayName());
                    addYellowParameter(layout, toolX + 118, y, configX, y + 20, false,
                            new NodeKey(NodeKind.FORTUNE, actionId, -1), action.fortune().displayName());
                    endY = Math.max(endY, y + 16 + 20);
                }
            }
            case AREA -> {
                int radiusX = x + 92 + 18; layout.arrow(x + 92, y + 8, radiusX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.AREA_RADIUS, actionId, -1), radiusX, y, 96, 16,
                        action.areaRadius() <= 0 ? "Choose Radius" : action.areaRadius() + " blocks", 0xFFC09A52));
                layout.include(radiusX, y, 96, 16);
            }
            case CHAIN -> {
                int rangeX = x + 92 + 18; layout.arrow(x + 92, y + 8, rangeX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.CHAIN_RANGE, actionId, -1), rangeX, y, 96, 16,
                        action.chainRange() <= 0 ? "Choose Range" : action.chainRange() + " blocks", 0xFFC09A52));
                layout.include(rangeX, y, 96, 16);
                // The chain count is offered only after a range is chosen, and the target only
                // after a count. The count row starts collapsed because
                // addHorizontalYellowParameter has no always-expanded case.
                if (action.chainRange() > 0) {
                    int countX = rangeX + 96 + 18;
                    boolean countVisible = addHorizontalYellowParameter(layout, rangeX + 96, y + 8, countX, y,
                            new NodeKey(NodeKind.CHAIN_COUNT, actionId, -1),
                            action.chainCount() <= 0 ? "Choose Count" : Integer.toString(action.chainCount()));
                    if (countVisible && action.chainCount() > 0) {
                        // The target sits past the count node and its collapse button. countX + 96
                        // + 4 + 13 is that button's right edge, and the arrow starts 2 pixels
                        // beyond it.
                        int targetX = countX + 96 + 13 + 24;
                        layout.arrow(countX + 96 + 13 + 6, y + 8, targetX);
                        layout.nodes.add(new Node(new NodeKey(NodeKind.ACTION_TARGET, actionId, -1), targetX, y, 118, 16,
                                action.targetGroup().displayName(), 0xFF9B8B55));
                        layout.include(targetX, y, 118, 16);
                    }
                }
            }
            case REPLACE -> {
                int targetX = x + 92 + 18; layout.arrow(x + 92, y + 8, targetX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.REPLACE_TARGET, actionId, -1), targetX, y, 118, 16, action.replaceTarget().displayName(), 0xFF9B8B55));
                layout.include(targetX, y, 118, 16);
            }
            case BUFF, DEBUFF -> {
                int effectX = x + 92 + 18; layout.arrow(x + 92, y + 8, effectX);
                boolean debuff = action.action() == FluxAction.DEBUFF;
                // An unset or blank effect id reads Choose Buff or Choose Debuff. Otherwise the
                // matching registry gives the display name.
                String label = action.buffEffectId() == null || action.buffEffectId().isBlank()
                        ? (debuff ? "Choose Debuff" : "Choose Buff")
                        : debuff ? FluxDebuffRegistry.displayName(action.buffEffectId())
                        : FluxBuffRegistry.displayName(action.buffEffectId());
                layout.nodes.add(new Node(new NodeKey(debuff ? NodeKind.DEBUFFS : NodeKind.BUFFS, actionId, -1),
                        effectX, y, 118, 16, label, 0xFF668C6A));
                layout.include(effectX, y, 118, 16);
                int yy = y;
                boolean firstParameter = true;
                int parameterX = effectX + 118 + 18;
                // Strength and duration rows are added only after an effect is chosen, in that
                // order. Strength, when present, is the first row and stays expanded, so duration
                // can be collapsed only when strength is also shown.
                if (!action.buffEffectId().isBlank() && action.effectNeedsStrength()) {
                    addYellowParameter(layout, effectX + 118, y, parameterX, yy, firstParameter,
                            new NodeKey(NodeKind.SPELL_STRENGTH, actionId, -1),
                            action.spellStrengthConfigured() ? "Strength " + action.spellStrength() : "Strength");
                    firstParameter = false;
                    yy += 20;
                }
                if (!action.buffEffectId().isBlank() && action.effectNeedsDuration()) {
                    addYellowParameter(layout, effectX + 118, y, parameterX, yy, firstParameter,
                            new NodeKey(NodeKind.SPELL_DURATION, actionId, -1),
                            action.spellDurationTicks() <= 0 ? "Duration" : durationText(action.spellDurationTicks()));
                    yy += 20;
                }
                // Example: with both rows, yy reaches y + 40 and so does endY. With neither, endY
                // is y + 16.
                endY = Math.max(endY, yy == y ? y + 16 : yy);
            }
            // Rain shows area, height and duration as three rows to the right, then a payload
            // column with the spell and an optional nested Form. While no nested Form is set, it
            // also shows a follow-up action row, either before or after the payload.
            case RAIN -> {
                int rainParameterX = x + 92 + 18;
                addYellowParameter(layout, x + 92, y, rainParameterX, y, true,
                        new NodeKey(NodeKind.RAIN_AREA, actionId, -1), action.rainArea().displayName());
                addYellowParameter(layout, x + 92, y, rainParameterX, y + 20, false,
                        new NodeKey(NodeKind.RAIN_HEIGHT, actionId, -1), action.rainHeight().displayName());
                addYellowParameter(layout, x + 92, y, rainParameterX, y + 40, false,
                        new NodeKey(NodeKind.RAIN_DURATION, actionId, -1), action.rainDuration().displayName());
                FluxFormNode nestedForm = action.configurableNestedForm();
                boolean hasForm = nestedForm != null && !nestedForm.form().isEmpty();
                boolean payloadEmpty = action.spell().isEmpty() && !hasForm;
                // The action row goes first when the action asks for it, or when there is neither
                // a next action nor any payload yet.
                boolean actionFirst = action.rainActionBeforePayload()
                        || (action.nextAction() == null && payloadEmpty);

                // The first row under the three parameter rows is at y + 60 + 12.
                int nextRow = y + 20 * 3 + 12;
                // With a nested Form present, the follow-up action row is not drawn at all.
                if (!hasForm && actionFirst) {
                    int afterAction = layoutRainActionBranch(layout, formIndex, sourceFormNode, action, actionId,
                            actionIds, eventIds, x, y, nextRow);
                    endY = Math.max(endY, afterAction);
                    nextRow = afterAction + 18;
                }

                int afterPayload = layoutRainPayloadBranches(layout, formIndex, sourceFormNode, action, actionId,
                        actionIds, eventIds, x, y, nextRow);
                endY = Math.max(endY, afterPayload);

                // Otherwise the action row goes 18 pixels below the payload column.
                if (!hasForm && !actionFirst) {
                    int rowY = afterPayload + 18;
                    int afterAction = layoutRainActionBranch(layout, formIndex, sourceFormNode, action, actionId,
                            actionIds, eventIds, x, y, rowY);
                    endY = Math.max(endY, afterAction);
                }
            }
            // Uses RAIN_FORM as its NodeKind, so the same dropdown case serves it. optionsFor
            // offers the Turn Into list here because the owner is not a RAIN action.
            case TURN_INTO -> {
                int formX = x + 92 + 18; layout.arrow(x + 92, y + 8, formX);
                FluxFormNode nested = action.turnIntoForm();
                FluxForm nestedForm = nested == null ? FluxForm.NONE : nested.form();
                layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_FORM, actionId, -1), formX, y, 150, 16,
                        nestedForm.isEmpty() ? "Choose Form" : nestedForm.displayName(), 0xFFD4AF5C));
                layout.include(formX, y, 150, 16);
                // Parameters and branches are laid out only after a Form type has been chosen.
                if (nested != null && !nestedForm.isEmpty()) {
                    int nestedEndY = layoutRainFormParameters(layout, nested, actionId, formX, y);
                    int branchY = nestedFormBranchStartY(y, nestedEndY);
                    endY = Math.max(endY, layoutRainFormBranches(layout, formIndex, nested, actionId, actionIds,
                            eventIds, formX, y, branchY));
                }
            }
            case SPLIT -> {
                int countX = x + 92 + 18; layout.arrow(x + 92, y + 8, countX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_COUNT, actionId, -1), countX, y, 96, 16,
                        action.splitCount() <= 0 ? "Choose Copies" : Integer.toString(action.splitCount()), 0xFFC09A52));
                layout.include(countX, y, 96, 16);
                // The form chooser appears only after a copy count above 0 is set.
                if (action.splitCount() > 0) {
                    int formX = countX + 96 + 18; layout.arrow(countX + 96, y + 8, formX);
                    FluxFormNode splitForm = action.splitForm();
                    FluxForm nestedForm = splitForm == null ? FluxForm.NONE : splitForm.form();
                    layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_FORM, actionId, -1), formX, y, 150, 16,
                            nestedForm.isEmpty() ? "Choose Form" : nestedForm.displayName(), 0xFFD4AF5C));
                    layout.include(formX, y, 150, 16);
                    if (splitForm != null && !nestedForm.isEmpty()) {
                        int nestedEndY = layoutSplitFormParameters(layout, sourceFormNode, splitForm, actionId, formX, y);
                        int branchY = nestedFormBranchStartY(y, nestedEndY);
                        endY = Math.max(endY, layoutSplitFormBranches(layout, formIndex, splitForm, actionId, actionIds,
                                eventIds, formX, y, branchY));
                    }
                }
            }
            default -> {}
        }

        // AREA branches go to the right of the radius node. RAIN has already laid out its own rows
        // above, so it gets no generic branches.
        if (allowBranches && action.action() == FluxAction.AREA) {
            endY = Math.max(endY, layoutScanAreaBranches(layout, formIndex, sourceFormNode, action, actionId, actionIds, eventIds, x, y));
        } else if (allowBranches && action.action() != FluxAction.RAIN) {
            // For a PARTICLE spell the event guide comes from the spell column at x + 110 and
            // starts under the spell's parameter rows, while next actions still hang off the
            // Action box.
            if (action.action() == FluxAction.CAST
                    && action.spell() == FluxSpellEffect.PARTICLE) {
                int particleStartY = Math.max(y + 16, endY) + 18;
                endY = Math.max(endY, layoutActionBranches(layout, formIndex, sourceFormNode, action, actionId,
                        actionIds, eventIds, x, y, x + 92 + 18, y, particleStartY));
            } else {
                // Other actions start their branches 18 pixels under everything laid out so far.
                endY = Math.max(endY, layoutActionBranches(layout, formIndex, sourceFormNode, action, actionId, actionIds, eventIds, x, y, endY + 18));
            }
        }
        layout.swapLineMode(previousLineMode);

        return new ActionLayout(endY);
    }

    // Lays out the action that follows the rain, or an add button when none is set.
    private int layoutRainActionBranch(Layout layout, int formIndex, FluxFormNode sourceFormNode,
            FluxActionNode rain, int rainActionId, Map<FluxActionNode, Integer> actionIds,
            Map<FluxProjectileRule, Integer> eventIds, int actionX, int actionY, int startY) {
        // The guide drops from x + 10 at the Rain box's bottom, and the follow-up box sits at x +
        // 30, like other child rows.
        int inputX = actionX + 10;
        int inputSocketY = actionY + 16;
        int inputConnectorX = actionX + 30;

        if (rain.nextAction() != null) {
            Integer nextId = actionIds.get(rain.nextAction());
            if (nextId != null) {
                int nextCenterY = startY + 8;
                // The follow-up is laid out as a direct action with branches turned off, so
                // nothing chains below it here. Its connector uses isDirectFormActionComplete.
                layout.child(inputX, inputSocketY, nextCenterY, inputConnectorX,
                        lineMode(rain.nextAction().isDirectFormActionComplete()));
                return layoutAction(layout, formIndex, sourceFormNode, rain.nextAction(), nextId,
                        actionIds, eventIds, inputConnectorX, startY, true, false).endY;
            }
        }

        // If the next action cannot be resolved, an ADD_NEXT button keyed by the Rain's own id
        // takes the row. The returned y adds its height of 13.
        layout.child(inputX, inputSocketY, startY + 6, inputConnectorX, FluxLineMode.NORMAL);
        layout.small.add(new SmallButton(SmallKind.ADD_NEXT, rainActionId, -1,
                inputConnectorX, startY, 13, 13, 0xFF63849A, "+"));
        layout.include(inputConnectorX, startY, 13, 13);
        return startY + 13;
    }

    // Rain's payload column: first the spell row, then spell-created PARTICLE events,
    // then the optional Form.
    private int layoutRainPayloadBranches(Layout layout, int formIndex, FluxFormNode sourceFormNode,
            FluxActionNode action, int actionId, Map<FluxActionNode, Integer> actionIds,
            Map<FluxProjectileRule, Integer> eventIds, int actionX, int actionY, int startY) {
        int inputX = actionX + 10;
        int rowStartY = actionY + 16;
        int branchX = actionX + 30;
        int row = startY;
        int endY = row;

        // An empty spell shows a 13x13 SPELL node, so a click opens the spell chooser for this
        // action and does not act at once.
        if (action.spell().isEmpty()) {
            layout.child(inputX, rowStartY, row + 6, branchX, FluxLineMode.NORMAL);
            layout.nodes.add(new Node(new NodeKey(NodeKind.SPELL, actionId, -1), branchX, row, 13, 13, "+", 0xFF668C6A));
            layout.include(branchX, row, 13, 13);
            endY = Math.max(endY, row + 13);
        } else {
            layout.child(inputX, rowStartY, row + 8, branchX, lineMode(action.isLocallyComplete()));
            endY = Math.max(endY, layoutSpell(layout, action, actionId, branchX, row));
            // The delete button sits 4 pixels past the 132-wide spell box and clears the spell
            // with clearRainSpellButton.
            layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_SPELL, actionId, -1,
                    branchX + 132 + 4, centeredSmallY(row), 13, 13, 0xFFA55252, "\u00d7"));
            layout.include(branchX + 132 + 4, centeredSmallY(row), 13, 13);
            // A PARTICLE spell gets its event column 18 pixels under the spell's own parameter
            // rows.
            if (action.spell() == FluxSpellEffect.PARTICLE) {
                int eventY = endY + 18;
                endY = Math.max(endY, layoutParticleEventBranch(layout, formIndex, sourceFormNode, action, actionId,
                        actionIds, eventIds, branchX, row, eventY));
            }
        }
        // The Form row starts at least 32 pixels under the spell row and 10 under whatever the
        // spell column reached.
        row = Math.max(row + 32, endY + 10);

        FluxFormNode nestedForm = action.configurableNestedForm();
        FluxForm nestedType = nestedForm == null ? FluxForm.NONE : nestedForm.form();
        // The connector meets the middle of whichever box is shown: 6 into a 13-high add box, 8
        // into a 16-high Form node.
        int formConnectorY = row + (nestedType.isEmpty() ? 13 : 16) / 2;
        layout.child(inputX, rowStartY, formConnectorY, branchX,
                nestedType.isEmpty() ? FluxLineMode.NORMAL : lineMode(nestedForm != null && nestedForm.isComplete()));
        if (nestedType.isEmpty()) {
            // The empty case still uses a RAIN_FORM Node, so a click opens the Form chooser.
            layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_FORM, actionId, -1), branchX, row, 13, 13, "+", 0xFF9C6BAA));
            layout.include(branchX, row, 13, 13);
            endY = Math.max(endY, row + 13);
        } else {
            layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_FORM, actionId, -1), branchX, row, 150, 16,
                    nestedType.displayName(), 0xFFD4AF5C));
            layout.include(branchX, row, 150, 16);
            layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_FORM, actionId, -1,
                    branchX + 150 + 4, centeredSmallY(row), 13, 13, 0xFFA55252, "\u00d7"));
            layout.include(branchX + 150 + 4, centeredSmallY(row), 13, 13);
            int nestedEndY = layoutRainFormParameters(layout, nestedForm, actionId, branchX, row);
            int nestedStartY = nestedFormBranchStartY(row, nestedEndY);
            endY = Math.max(endY, layoutRainFormBranches(layout, formIndex, nestedForm, actionId, actionIds,
                    eventIds, branchX, row, nestedStartY));
        }
        return endY;
    }

    /**
     * Shows at most the first continuation event of a PARTICLE action, then an add button if the
     * menu allows another. Returns the lowest y used, which is never less than actionY + 16.
     */
    private int layoutParticleEventBranch(Layout layout, int formIndex, FluxFormNode sourceFormNode,
            FluxActionNode particle, int actionId, Map<FluxActionNode, Integer> actionIds,
            Map<FluxProjectileRule, Integer> eventIds, int actionX, int actionY, int startY) {
        int inputX = actionX + 10;
        int rowStartY = actionY + 16;
        int branchX = actionX + 30;
        int row = startY;
        int endY = actionY + 16;

        // Only index 0 is laid out; any further continuation events get no row here.
        if (!particle.continuationEvents().isEmpty()) {
            FluxProjectileRule event = particle.continuationEvents().get(0);
            Integer eventId = eventIds.get(event);
            if (eventId != null) {
                int eventCenterY = row + 8;
                layout.child(inputX, rowStartY, eventCenterY, branchX, lineMode(event.isComplete()));
                EventLayout eventLayout = layoutEvent(layout, formIndex, sourceFormNode, event, eventId,
                        actionIds, eventIds, branchX, row, true, actionId, -3, -1);
                endY = Math.max(endY, eventLayout.endY);
                row = eventLayout.endY + 18;
            }
        }

        // The menu decides whether another continuation event may be added; the count shown here
        // does not enter into it.
        if (this.f_97732_.canAppendContinuationEvent(actionId)) {
            layout.child(inputX, rowStartY, row + 6, branchX, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_CONTINUATION_EVENT, actionId, -1,
                    branchX, row, 13, 13, 0xFF9C6BAA, "+"));
            layout.include(branchX, row, 13, 13);
            endY = Math.max(endY, row + 13);
        }
        return endY;
    }

    /**
     * Example: a nested Form at y 100 whose parameters end at 176 starts its branches at max(129,
     * 194) = 194. With no parameters it ends at 116 and starts at max(129, 134) = 134.
     */
    private int nestedFormBranchStartY(int mainY, int lowestParameter) {
        return Math.max(mainY + 29, lowestParameter + 18);
    }

    /**
     * Follows the same pattern as layoutMainFormBranches for a Form nested in a Rain or Turn Into
     * action. The direct action and main-path events share positions 0..size, then the add-event
     * and add-direct-action rows follow, and -5 is passed as the branch code.
     */
    private int layoutRainFormBranches(Layout layout, int formIndex, FluxFormNode rain, int rainFormActionId,
                                       Map<FluxActionNode, Integer> actionIndices,
                                       Map<FluxProjectileRule, Integer> eventIndices,
                                       int rainNodeX, int rainNodeY, int startY) {
        List<FluxProjectileRule> events = rain.graph().mainPath();
        FluxActionNode direct = rain.directAction();
        int directOrder = direct == null ? -1 : rain.directActionOrder();
        int lineX = rainNodeX + 10;
        int firstNodeY = rainNodeY + 16;
        int maxY = rainNodeY + 16;
        int cursorY = startY;
        // Direct action and main-path events share one slot order
        for (int order = 0; order <= events.size(); order++) {
            if (direct != null && directOrder == order) {
                Integer actionIndex = actionIndices.get(direct);
                if (actionIndex != null) {
                    // A direct action that may chain is coloured by isComplete, otherwise by
                    // isDirectFormActionComplete, as for top-level Forms.
                    layout.child(lineX, firstNodeY, cursorY + 8, rainNodeX + 30,
                            lineMode(rain.directActionAllowsChain() ? direct.isComplete() : direct.isDirectFormActionComplete()));
                    ActionLayout actionLayout = layoutAction(layout, formIndex, rain, direct, actionIndex,
                            actionIndices, eventIndices, rainNodeX + 30, cursorY, true, rain.directActionAllowsChain());
                    maxY = Math.max(maxY, actionLayout.endY);
                    cursorY = actionLayout.endY + 18;
                }
            }
            if (order < events.size()) {
                FluxProjectileRule event = events.get(order);
                Integer eventIndex = eventIndices.get(event);
                if (eventIndex != null) {
                    layout.child(lineX, firstNodeY, cursorY + 8, rainNodeX + 30, lineMode(event.isComplete()));
                    EventLayout eventLayout = layoutEvent(layout, formIndex, rain, event, eventIndex, actionIndices,
                            eventIndices, rainNodeX + 30, cursorY, false, rainFormActionId, -5, -1);
                    maxY = Math.max(maxY, eventLayout.endY);
                    cursorY = eventLayout.endY + 18;
                }
            }
        }
        // The add-event row is a Node keyed ADD_RAIN_EVENT. Its id is the owning action's id, not
        // a Form index.
        if (!f_97732_.availableRainFormEvents(rainFormActionId).isEmpty()) {
            layout.child(lineX, firstNodeY, cursorY + 6, rainNodeX + 30, FluxLineMode.NORMAL);
            layout.nodes.add(new Node(new NodeKey(NodeKind.ADD_RAIN_EVENT, rainFormActionId, -1), rainNodeX + 30, cursorY,
                    13, 13, "+", 0xFF9C6BAA));
            layout.include(rainNodeX + 30, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
            cursorY += 13 + 18;
        }
        // The add-direct-action row is a SmallButton, so it sends appendRainFormActionButton at
        // once.
        if (direct == null && rain.supportsDirectAction()) {
            layout.child(lineX, firstNodeY, cursorY + 6, rainNodeX + 30, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_RAIN_FORM_ACTION, rainFormActionId, -1, rainNodeX + 30, cursorY,
                    13, 13, 0xFF63849A, "+"));
            layout.include(rainNodeX + 30, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
        }
        return maxY;
    }

    /**
     * Same layout as layoutRainFormBranches for a Split action's Form, with branch code -4 and the
     * split-specific add keys and buttons.
     */
    private int layoutSplitFormBranches(Layout layout, int formIndex, FluxFormNode splitForm, int splitFormActionId,
                                         Map<FluxActionNode, Integer> actionIndices,
                                         Map<FluxProjectileRule, Integer> eventIndices,
                                         int splitNodeX, int splitNodeY, int startY) {
        List<FluxProjectileRule> events = splitForm.graph().mainPath();
        FluxActionNode direct = splitForm.directAction();
        int directOrder = direct == null ? -1 : splitForm.directActionOrder();
        int lineX = splitNodeX + 10;
        int firstNodeY = splitNodeY + 16;
        int maxY = splitNodeY + 16;
        int cursorY = startY;
        // Direct action and main-path events share one slot order
        for (int order = 0; order <= events.size(); order++) {
            if (direct != null && directOrder == order) {
                Integer actionIndex = actionIndices.get(direct);
                if (actionIndex != null) {
                    layout.child(lineX, firstNodeY, cursorY + 8, splitNodeX + 30,
                            lineMode(splitForm.directActionAllowsChain() ? direct.isComplete() : direct.isDirectFormActionComplete()));
                    ActionLayout actionLayout = layoutAction(layout, formIndex, splitForm, direct, actionIndex,
                            actionIndices, eventIndices, splitNodeX + 30, cursorY, true, splitForm.directActionAllowsChain());
                    maxY = Math.max(maxY, actionLayout.endY);
                    cursorY = actionLayout.endY + 18;
                }
            }
            if (order < events.size()) {
                FluxProjectileRule event = events.get(order);
                Integer eventIndex = eventIndices.get(event);
                if (eventIndex != null) {
                    layout.child(lineX, firstNodeY, cursorY + 8, splitNodeX + 30, lineMode(event.isComplete()));
                    EventLayout eventLayout = layoutEvent(layout, formIndex, splitForm, event, eventIndex, actionIndices,
                            eventIndices, splitNodeX + 30, cursorY, false, splitFormActionId, -4, -1);
                    maxY = Math.max(maxY, eventLayout.endY);
                    cursorY = eventLayout.endY + 18;
                }
            }
        }
        if (!f_97732_.availableSplitFormEvents(splitFormActionId).isEmpty()) {
            layout.child(lineX, firstNodeY, cursorY + 6, splitNodeX + 30, FluxLineMode.NORMAL);
            layout.nodes.add(new Node(new NodeKey(NodeKind.ADD_SPLIT_EVENT, splitFormActionId, -1), splitNodeX + 30, cursorY,
                    13, 13, "+", 0xFF9C6BAA));
            layout.include(splitNodeX + 30, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
            cursorY += 13 + 18;
        }
        if (direct == null && splitForm.supportsDirectAction()) {
            layout.child(lineX, firstNodeY, cursorY + 6, splitNodeX + 30, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_SPLIT_FORM_ACTION, splitFormActionId, -1, splitNodeX + 30, cursorY,
                    13, 13, 0xFF63849A, "+"));
            layout.include(splitNodeX + 30, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
        }
        return maxY;
    }

    /**
     * Overload for the usual case, where events hang off the Action box itself.
     */
    private int layoutActionBranches(Layout layout, int formIndex, FluxFormNode form, FluxActionNode action, int actionIndex,
                                      Map<FluxActionNode, Integer> actionIndices,
                                      Map<FluxProjectileRule, Integer> eventIndices,
                                      int actionNodeX, int actionNodeY, int startY) {
        return layoutActionBranches(layout, formIndex, form, action, actionIndex, actionIndices, eventIndices,
                actionNodeX, actionNodeY, actionNodeX, actionNodeY, startY);
    }

    /**
     * Lays out an Action's follow-ups below it: its events, which are either all continuation
     * events or the single trigger event, and its next action at nextActionOrder among them. Add
     * buttons follow for whatever may still be appended. Next actions use the guide at actionNodeX
     * + 10 and events use eventSourceX + 10; the two differ only for PARTICLE casts.
     */
    private int layoutActionBranches(Layout layout, int formIndex, FluxFormNode form, FluxActionNode action, int actionIndex,
                                      Map<FluxActionNode, Integer> actionIndices,
                                      Map<FluxProjectileRule, Integer> eventIndices,
                                      int actionNodeX, int actionNodeY, int eventSourceX, int eventSourceY,
                                      int startY) {
        boolean continuation = action.supportsContinuationEvents();
        boolean trigger = action.supportsTriggerEvent();
        // Continuation support takes precedence over trigger support. A trigger action with no
        // trigger event yields an empty list.
        List<FluxProjectileRule> events = continuation
                ? action.continuationEvents()
                : trigger && action.triggerEvent() != null ? List.of(action.triggerEvent()) : List.of();
        int childX = actionNodeX + 30;
        int actionGuideX = actionNodeX + 10;
        int actionGuideStart = actionNodeY + 16;
        int continuationX = eventSourceX + 30;
        int eventLineX = eventSourceX + 10;
        int firstNodeY = eventSourceY + 16;
        int cursorY = startY;
        // maxY starts at the Action box's bottom, so an action with nothing under it reports that
        // edge.
        int maxY = actionNodeY + 16;
        // -1 when there is no next action. Only order == nextActionOrder matches, so an order
        // equal to the event count puts the next action last.
        int nextOrder = action.nextAction() == null ? -1 : action.nextActionOrder();

        // The next action is placed at its slot among the events
        for (int order = 0; order <= events.size(); order++) {
            if (action.nextAction() != null && nextOrder == order) {
                Integer nextIndex = actionIndices.get(action.nextAction());
                if (nextIndex != null) {
                    layout.child(actionGuideX, actionGuideStart, cursorY + 8, childX,
                            lineMode(action.nextAction().isComplete()));
                    ActionLayout nextLayout = layoutAction(layout, formIndex, form, action.nextAction(), nextIndex,
                            actionIndices, eventIndices, childX, cursorY);
                    maxY = Math.max(maxY, nextLayout.endY);
                    cursorY = nextLayout.endY + 18;
                }
            }
            if (order < events.size()) {
                FluxProjectileRule event = events.get(order);
                Integer eventIndex = eventIndices.get(event);
                if (eventIndex != null) {
                    layout.child(eventLineX, firstNodeY, cursorY + 8, continuationX, lineMode(event.isComplete()));
                    EventLayout eventLayout = layoutEvent(layout, formIndex, form, event, eventIndex, actionIndices,
                            eventIndices, continuationX, cursorY, true, actionIndex,
                            continuation ? -3 : -2, -1);
                    maxY = Math.max(maxY, eventLayout.endY);
                    cursorY = eventLayout.endY + 18;
                }
            }
        }

        // A trigger event can be added only while none is set and the menu lists some. For
        // continuation events the choice rests with canAppendContinuationEvent alone.
        boolean canAppendEvent = continuation
                ? f_97732_.canAppendContinuationEvent(actionIndex)
                : trigger && action.triggerEvent() == null
                && !f_97732_.availableTriggerEvents(actionIndex).isEmpty();
        if (canAppendEvent) {
            layout.child(eventLineX, firstNodeY, cursorY + 6, continuationX, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(continuation ? SmallKind.ADD_CONTINUATION_EVENT :
                    SmallKind.ADD_TRIGGER_EVENT, actionIndex, -1, continuationX, cursorY, 13, 13, 0xFF9C6BAA,
                    "+"));
            layout.include(continuationX, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
            cursorY += 13 + 18;
        }
        // The menu decides whether another next action is allowed; whether one already exists here
        // is not checked.
        if (f_97732_.canAppendNextAction(actionIndex)) {
            layout.child(actionGuideX, actionGuideStart, cursorY + 6, childX, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_NEXT, actionIndex, -1, childX, cursorY, 13, 13, 0xFF63849A, "+"));
            layout.include(childX, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
        }
        return maxY;
    }

    /**
     * Lays out an AREA action: its continuation events in a column right of the radius node at x +
     * 224, then the next action or its add button under everything else.
     */
    private int layoutScanAreaBranches(Layout layout, int formIndex, FluxFormNode form, FluxActionNode area, int actionIndex,
                                        Map<FluxActionNode, Integer> actionIndices,
                                        Map<FluxProjectileRule, Integer> eventIndices,
                                        int actionNodeX, int actionNodeY) {
        // arrowX equals the radius node's x (x + 110), and eventX is 18 pixels past that node's
        // right edge.
        int arrowX = actionNodeX + 92 + 18;
        int eventX = arrowX + 96 + 18;
        int lineX = eventX - 10;
        int firstNodeY = actionNodeY + 8;
        int cursorY = actionNodeY;
        int maxY = actionNodeY + 16;
        List<FluxProjectileRule> events = area.continuationEvents();
        // Continuation events sit to the right of the scan area
        for (int order = 0; order < events.size(); order++) {
            FluxProjectileRule event = events.get(order);
            Integer eventIndex = eventIndices.get(event);
            if (eventIndex == null) {
                continue;
            }
            // The first event is reached by a straight arrow from the radius node. Later ones are
            // reached by a guide at eventX - 10 that starts at actionNodeY + 8.
            if (order == 0) {
                layout.arrow(arrowX + 96, actionNodeY + 8, eventX, lineMode(event.isComplete()));
            } else {
                layout.child(lineX, firstNodeY, cursorY + 8, eventX, lineMode(event.isComplete()));
            }
            EventLayout eventLayout = layoutEvent(layout, formIndex, form, event, eventIndex, actionIndices, eventIndices,
                    eventX, cursorY, true, actionIndex, -3, -1);
            maxY = Math.max(maxY, eventLayout.endY);
            cursorY = eventLayout.endY + 18;
        }
        if (f_97732_.canAppendContinuationEvent(actionIndex)) {
            if (events.isEmpty()) {
                layout.arrow(arrowX + 96, actionNodeY + 8, eventX, FluxLineMode.NORMAL);
            } else {
                layout.child(lineX, firstNodeY, cursorY + 6, eventX, FluxLineMode.NORMAL);
            }
            layout.small.add(new SmallButton(SmallKind.ADD_CONTINUATION_EVENT, actionIndex, -1, eventX, cursorY, 13,
                    13, 0xFF9C6BAA, "+"));
            layout.include(eventX, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
        }

        // The next action goes below everything placed so far
        int nextX = actionNodeX + 30;
        int nextGuideX = actionNodeX + 10;
        int nextGuideY = actionNodeY + 16;
        // Example: events ending at y + 90 put the next action at y + 108. With no events or add
        // button it goes at y + 34.
        cursorY = Math.max(actionNodeY + 16 + 18, maxY + 18);
        // Unlike layoutActionBranches there is no slot order: the next action always comes after
        // all events, and its add button shows only while there is no next action.
        if (area.nextAction() != null) {
            Integer nextIndex = actionIndices.get(area.nextAction());
            if (nextIndex != null) {
                layout.child(nextGuideX, nextGuideY, cursorY + 8, nextX, lineMode(area.nextAction().isComplete()));
                ActionLayout actionLayout = layoutAction(layout, formIndex, form, area.nextAction(), nextIndex,
                        actionIndices, eventIndices, nextX, cursorY);
                maxY = Math.max(maxY, actionLayout.endY);
            }
        } else if (f_97732_.canAppendNextAction(actionIndex)) {
            layout.child(nextGuideX, nextGuideY, cursorY + 6, nextX, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_NEXT, actionIndex, -1, nextX, cursorY, 13, 13,
                    0xFF63849A, "+"));
            layout.include(nextX, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
        }
        return maxY;
    }

    /**
     * Adds parameter rows for a Form nested under a Rain or Turn Into action, starting at formX +
     * 168, which is 18 past the 150-wide Form node. Returns the lowest edge added, or formY + 16.
     */
    private int layoutRainFormParameters(Layout layout, FluxFormNode form, int actionId, int formX, int formY) {
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(form.isComplete()));
        LayoutMark mark = layout.mark();
        final int parameterX = formX + 150 + 18;

        switch (form.form()) {
            case PROJECTILE -> {
                layout.arrow(formX + 150, formY + 8, parameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_FORM_SPEED, actionId, -1), parameterX, formY, 96, 16, speedText(form.projectileSpeed()), 0xFFC09A52));

                // The spine for the three optional projectile rows starts at the middle of the
                // speed row and ends at the trail row's middle.
                layout.vertical(parameterX - 7, formY + 8, formY + 68);

                int physicsY = formY + 20;
                int typeY = formY + 40;
                int trailY = formY + 60;

                if (form.projectilePhysicsConfigured()) {
                    layout.arrow(parameterX - 7, physicsY + 8, parameterX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_PROJECTILE_PHYSICS, actionId, -1), parameterX, physicsY, 96, 16, form.effectiveProjectilePhysics().displayName(), 0xFFC09A52));
                    layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_PROJECTILE_PHYSICS, actionId, -1, parameterX + 96 + 4, centeredSmallY(physicsY), 13, 13, 0xFFA55252, "×"));
                } else {
                    layout.arrow(parameterX - 7, physicsY + 6, parameterX, FluxLineMode.NORMAL);
                    layout.small.add(new SmallButton(SmallKind.ADD_RAIN_PROJECTILE_PHYSICS, actionId, -1, parameterX, centeredSmallY(physicsY), 13, 13, 0xFFC09A52, "+"));
                }

                if (form.projectileTypeConfigured()) {
                    layout.arrow(parameterX - 7, typeY + 8, parameterX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_PROJECTILE_TYPE, actionId, -1), parameterX, typeY, 96, 16, form.effectiveProjectileType().displayName(), 0xFFC09A52));
                    layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_PROJECTILE_TYPE, actionId, -1, parameterX + 96 + 4, centeredSmallY(typeY), 13, 13, 0xFFA55252, "×"));
                } else {
                    layout.arrow(parameterX - 7, typeY + 6, parameterX, FluxLineMode.NORMAL);
                    layout.small.add(new SmallButton(SmallKind.ADD_RAIN_PROJECTILE_TYPE, actionId, -1, parameterX, centeredSmallY(typeY), 13, 13, 0xFFC09A52, "+"));
                }

                if (form.projectileTrailConfigured()) {
                    layout.arrow(parameterX - 7, trailY + 8, parameterX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_PROJECTILE_TRAIL, actionId, -1), parameterX, trailY, 96, 16, form.effectiveProjectileTrail().displayName(), 0xFFC09A52));
                    layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_PROJECTILE_TRAIL, actionId, -1, parameterX + 96 + 4, centeredSmallY(trailY), 13, 13, 0xFFA55252, "×"));
                } else {
                    layout.arrow(parameterX - 7, trailY + 6, parameterX, FluxLineMode.NORMAL);
                    layout.small.add(new SmallButton(SmallKind.ADD_RAIN_PROJECTILE_TRAIL, actionId, -1, parameterX, centeredSmallY(trailY), 13, 13, 0xFFC09A52, "+"));
                }

                layout.include(parameterX, formY, 115, 76);
            }
            case SELF -> {
                layout.arrow(formX + 150, formY + 8, parameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_SELF_POSITION, actionId, -1), parameterX, formY, 96, 16, form.selfPosition().displayName(), 0xFFC09A52));
                layout.include(parameterX, formY, 96, 16);

                // Length and width only apply when the position is not on the player
                if (form.selfPosition() != FluxSelfPosition.ON_PLAYER) {
                    addYellowParameter(layout, formX + 150, formY, parameterX, formY + 20, false, new NodeKey(NodeKind.RAIN_SELF_LENGTH, actionId, -1), "Length " + form.selfLength());
                    addYellowParameter(layout, formX + 150, formY, parameterX, formY + 40, false, new NodeKey(NodeKind.RAIN_SELF_WIDTH, actionId, -1), form.selfWidth() + "x" + form.selfWidth());
                }
            }
            // Here the ray mode is an ordinary collapsible row whose options are fixed durations.
            // Path moves down to +80, and speed to +100.
            case RAY -> {
                addYellowParameter(layout, formX + 150, formY, parameterX, formY, true, new NodeKey(NodeKind.RAIN_RAY_LENGTH, actionId, -1), "Length " + form.rayLength());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 20, false, new NodeKey(NodeKind.RAIN_RAY_WIDTH, actionId, -1), "Width " + form.rayWidth() + "x" + form.rayWidth());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 40, false, new NodeKey(NodeKind.RAIN_RAY_AMOUNT, actionId, -1), "Amount " + form.rayAmount());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 60, false, new NodeKey(NodeKind.RAIN_RAY_MODE, actionId, -1), form.effectiveRayMode().displayName());

                int pathY = formY + 80;
                boolean shownRow = addYellowParameter(layout, formX + 150, formY, parameterX, pathY, false, new NodeKey(NodeKind.RAIN_RAY_PATH, actionId, -1), "Path " + form.rayPath().displayName());

                if (shownRow && form.rayPath() == FluxRayPath.CURVE) {
                    int curveMinX = parameterX + 96 + 24;
                    layout.arrow(parameterX + 96, pathY + 8, curveMinX, form.rayCurveCountConfigured() ? layout.lineMode : FluxLineMode.NORMAL);

                    if (form.rayCurveCountConfigured()) {
                        layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_RAY_CURVE_COUNT, actionId, -1), curveMinX, pathY, 96, 16, "Curves " + form.rayCurveCount(), 0xFFC09A52));
                        layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_RAY_CURVES, actionId, -1, curveMinX + 96 + 4, centeredSmallY(pathY), 13, 13, 0xFFA55252, "×"));
                        layout.include(curveMinX, pathY, 115, 16);
                    } else {
                        layout.small.add(new SmallButton(SmallKind.ADD_RAIN_RAY_CURVES, actionId, -1, curveMinX, centeredSmallY(pathY), 13, 13, 0xFFC09A52, "+"));
                        layout.include(curveMinX, pathY, 13, 16);
                    }
                }

                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 100, false, new NodeKey(NodeKind.RAIN_RAY_SPEED, actionId, -1), speedText(form.raySpeed()));
            }
            case AIMED_AREA -> {
                addYellowParameter(layout, formX + 150, formY, parameterX, formY, true, new NodeKey(NodeKind.RAIN_AIMED_RANGE, actionId, -1), "Range " + form.aimedRange());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 20, false, new NodeKey(NodeKind.RAIN_AIMED_SIZE, actionId, -1), "Area " + form.aimedSize() + "x" + form.aimedSize());
            }
            case WAVE -> {
                addYellowParameter(layout, formX + 150, formY, parameterX, formY, true, new NodeKey(NodeKind.RAIN_WAVE_AMPLITUDE, actionId, -1), form.waveAmplitude().displayName());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 20, false, new NodeKey(NodeKind.RAIN_WAVE_LENGTH, actionId, -1), form.waveLength().displayName());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 40, false, new NodeKey(NodeKind.RAIN_WAVE_FREQUENCY, actionId, -1), form.waveFrequency().displayName());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 60, false, new NodeKey(NodeKind.RAIN_WAVE_PERIOD, actionId, -1), form.wavePeriod().displayName());
            }
            default -> {
            }
        }

        int nextY = layout.bottomSince(mark, formY + 16);
        layout.swapLineMode(previousLineMode);
        return nextY;
    }

    /**
     * Same rows as layoutRainFormParameters for a Split action's Form, keyed with SPLIT_ kinds.
     * There is no SELF case, so a SELF split Form shows no parameter rows and formY + 16 is
     * returned.
     */
    private int layoutSplitFormParameters(Layout layout, FluxFormNode parent, FluxFormNode child, int actionId, int formX, int firstNodeY) {
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(child.isComplete()));
        LayoutMark mark = layout.mark();
        final int parameterX = formX + 150 + 18;

        switch (child.form()) {
            case PROJECTILE -> {
                layout.arrow(formX + 150, firstNodeY + 8, parameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_FORM_SPEED, actionId, -1), parameterX, firstNodeY, 96, 16, speedText(child.projectileSpeed()), 0xFFC09A52));

                layout.vertical(parameterX - 7, firstNodeY + 8, firstNodeY + 68);

                int physicsY = firstNodeY + 20;
                int typeY = firstNodeY + 40;
                int trailY = firstNodeY + 60;

                if (child.projectilePhysicsConfigured()) {
                    layout.arrow(parameterX - 7, physicsY + 8, parameterX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_PROJECTILE_PHYSICS, actionId, -1), parameterX, physicsY, 96, 16, child.effectiveProjectilePhysics().displayName(), 0xFFC09A52));
                    layout.small.add(new SmallButton(SmallKind.DELETE_SPLIT_PROJECTILE_PHYSICS, actionId, -1, parameterX + 96 + 4, centeredSmallY(physicsY), 13, 13, 0xFFA55252, "×"));
                } else {
                    layout.arrow(parameterX - 7, physicsY + 6, parameterX, FluxLineMode.NORMAL);
                    layout.small.add(new SmallButton(SmallKind.ADD_SPLIT_PROJECTILE_PHYSICS, actionId, -1, parameterX, centeredSmallY(physicsY), 13, 13, 0xFFC09A52, "+"));
                }

                if (child.projectileTypeConfigured()) {
                    layout.arrow(parameterX - 7, typeY + 8, parameterX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_PROJECTILE_TYPE, actionId, -1), parameterX, typeY, 96, 16, child.effectiveProjectileType().displayName(), 0xFFC09A52));
                    layout.small.add(new SmallButton(SmallKind.DELETE_SPLIT_PROJECTILE_TYPE, actionId, -1, parameterX + 96 + 4, centeredSmallY(typeY), 13, 13, 0xFFA55252, "×"));
                } else {
                    layout.arrow(parameterX - 7, typeY + 6, parameterX, FluxLineMode.NORMAL);
                    layout.small.add(new SmallButton(SmallKind.ADD_SPLIT_PROJECTILE_TYPE, actionId, -1, parameterX, centeredSmallY(typeY), 13, 13, 0xFFC09A52, "+"));
                }

                if (child.projectileTrailConfigured()) {
                    layout.arrow(parameterX - 7, trailY + 8, parameterX);
                    layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_PROJECTILE_TRAIL, actionId, -1), parameterX, trailY, 96, 16, child.effectiveProjectileTrail().displayName(), 0xFFC09A52));
                    layout.small.add(new SmallButton(SmallKind.DELETE_SPLIT_PROJECTILE_TRAIL, actionId, -1, parameterX + 96 + 4, centeredSmallY(trailY), 13, 13, 0xFFA55252, "×"));
                } else {
                    layout.arrow(parameterX - 7, trailY + 6, parameterX, FluxLineMode.NORMAL);
                    layout.small.add(new SmallButton(SmallKind.ADD_SPLIT_PROJECTILE_TRAIL, actionId, -1, parameterX, centeredSmallY(trailY), 13, 13, 0xFFC09A52, "+"));
                }

                layout.include(parameterX, firstNodeY, 115, 76);
            }
            case RAY -> {
                int pathY = firstNodeY + 80;
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY, true, new NodeKey(NodeKind.SPLIT_RAY_LENGTH, actionId, -1), "Length " + child.rayLength());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 20, false, new NodeKey(NodeKind.SPLIT_RAY_WIDTH, actionId, -1), "Width " + child.rayWidth() + "x" + child.rayWidth());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 40, false, new NodeKey(NodeKind.SPLIT_RAY_AMOUNT, actionId, -1), "Amount " + child.rayAmount());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 60, false, new NodeKey(NodeKind.SPLIT_RAY_MODE, actionId, -1), child.effectiveRayMode().displayName());
                boolean shownRow = addYellowParameter(layout, formX + 150, firstNodeY, parameterX, pathY, false, new NodeKey(NodeKind.SPLIT_RAY_PATH, actionId, -1), "Path " + child.rayPath().displayName());

                if (shownRow && child.rayPath() == FluxRayPath.CURVE) {
                    int curveMinX = parameterX + 96 + 24;
                    layout.arrow(parameterX + 96, pathY + 8, curveMinX, child.rayCurveCountConfigured() ? layout.lineMode : FluxLineMode.NORMAL);

                    if (child.rayCurveCountConfigured()) {
                        layout.nodes.add(new Node(new NodeKey(NodeKind.SPLIT_RAY_CURVE_COUNT, actionId, -1), curveMinX, pathY, 96, 16, "Curves " + child.rayCurveCount(), 0xFFC09A52));
                        layout.small.add(new SmallButton(SmallKind.DELETE_SPLIT_RAY_CURVES, actionId, -1, curveMinX + 96 + 4, centeredSmallY(pathY), 13, 13, 0xFFA55252, "×"));
                        layout.include(curveMinX, pathY, 115, 16);
                    } else {
                        layout.small.add(new SmallButton(SmallKind.ADD_SPLIT_RAY_CURVES, actionId, -1, curveMinX, centeredSmallY(pathY), 13, 13, 0xFFC09A52, "+"));
                        layout.include(curveMinX, pathY, 13, 16);
                    }
                }

                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 100, false, new NodeKey(NodeKind.SPLIT_RAY_SPEED, actionId, -1), speedText(child.raySpeed()));
            }
            case AIMED_AREA -> {
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY, true, new NodeKey(NodeKind.SPLIT_AIMED_RANGE, actionId, -1), "Range " + child.aimedRange());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 20, false, new NodeKey(NodeKind.SPLIT_AIMED_SIZE, actionId, -1), "Area " + child.aimedSize() + "x" + child.aimedSize());
            }
            case WAVE -> {
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY, true, new NodeKey(NodeKind.SPLIT_WAVE_AMPLITUDE, actionId, -1), child.waveAmplitude().displayName());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 20, false, new NodeKey(NodeKind.SPLIT_WAVE_LENGTH, actionId, -1), child.waveLength().displayName());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 40, false, new NodeKey(NodeKind.SPLIT_WAVE_FREQUENCY, actionId, -1), child.waveFrequency().displayName());
                addYellowParameter(layout, formX + 150, firstNodeY, parameterX, firstNodeY + 60, false, new NodeKey(NodeKind.SPLIT_WAVE_PERIOD, actionId, -1), child.wavePeriod().displayName());
            }
            default -> {
            }
        }

        int nextY = layout.bottomSince(mark, firstNodeY + 16);
        layout.swapLineMode(previousLineMode);
        return nextY;
    }

    /**
     * Adds a size row for BREAK and EXPLODE and, for EXPLODE, a strength row under it, both fed
     * from a source 18 pixels left of parameterX. Returns the lowest edge, never less than
     * currentY + 16.
     */
    private int layoutDirectActionParameters(Layout layout, FluxActionNode action, int actionId, int parameterX, int currentY) {
        int nextY = currentY;
        int bottom = currentY + 16;

        if (action.action() == FluxAction.BREAK || action.action() == FluxAction.EXPLODE) {
            addYellowParameter(layout, parameterX - 18, currentY, parameterX, nextY, true, new NodeKey(NodeKind.SPELL_SIZE, actionId, -1), action.spellSize() <= 0 ? "Choose Size" : action.spellSize() + "x" + action.spellSize());
            nextY += 20;
            bottom = Math.max(bottom, nextY);
        }
        if (action.action() == FluxAction.EXPLODE) {
            addYellowParameter(layout, parameterX - 18, currentY, parameterX, nextY, false, new NodeKey(NodeKind.SPELL_STRENGTH, actionId, -1), action.spellStrength() <= 0 ? "Strength" : "Strength " + action.spellStrength());
            bottom = Math.max(bottom, nextY + 16);
        }
        return bottom;
    }

    /**
     * Endpoints of one connector piece. vertical stores y1 <= y2, and drawConnector turns any pair
     * into the box that spans both points.
     */
    private record Line(int x1, int y1, int x2, int y2, FluxLineMode mode) {
    }

    /**
     * One dropdown row: its label, the tooltip text, the menu button id sent when it is picked,
     * and whether it is the current value.
     */
    private record OptionEntry(String name, String description, int buttonId, boolean selected) {
    }

    /**
     * Draws the 132-wide spell box, fed by an arrow from 18 pixels to its left, then stacks the
     * spell's parameter rows 20 pixels apart at x + 150. Only the first row is expanded by
     * default; the others depend on the expanded-token set. Returns the lowest edge reached.
     */
    private int layoutSpell(Layout layout, FluxActionNode action, int actionId, int x, int y) {
        layout.arrow(x - 18, y + 8, x);
        layout.nodes.add(new Node(new NodeKey(NodeKind.SPELL, actionId, -1), x, y, 132, 16,
                action.spell().displayName(), 0xFF668C6A));
        layout.include(x, y, 132, 16);
        if (action.spell().isEmpty()) {
            return y + 16;
        }

        int px = x + 132 + 18;
        int py = y;
        int end = y + 16;
        boolean firstYellow = true;
        boolean anyParameter = false;

        // Example: a spell that needs size and strength puts size at y, expanded, and strength at
        // y + 20, and returns y + 40.
        if (action.spell().needsSize()) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_SIZE, actionId, -1), spellSizeText(action));
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        // CLONE uses duration as its own first row, so the general duration row further down skips
        // CLONE to avoid a second one.
        if (action.spell() == FluxSpellEffect.CLONE) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_DURATION, actionId, -1),
                    action.spellDurationTicks() <= 0 ? "Duration" : durationText(action.spellDurationTicks()));
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);

            addYellowParameter(layout, x + 132, y, px, py, false,
                    new NodeKey(NodeKind.CLONE_AMOUNT, actionId, -1),
                    action.cloneAmount() <= 0 ? "Amount" : "Amount " + action.cloneAmount());
            py += 20;
            end = Math.max(end, py);

            // The clone target uses the wider 118-pixel box and a different border, like other
            // target choosers.
            addYellowParameter(layout, x + 132, y, px, py, false,
                    new NodeKey(NodeKind.CLONE_TARGET, actionId, -1), action.cloneTarget().displayName(), 118, 0xFF9B8B55);
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        // Crow amount comes before strength. Spawn and target are added later, after the Wither
        // Skull rows.
        if (action.spell() == FluxSpellEffect.CROW) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.CROW_AMOUNT, actionId, -1),
                    action.crowAmount() <= 0 ? "Amount" : "Amount " + action.crowAmount());
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell().needsStrength()) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_STRENGTH, actionId, -1),
                    action.spellStrengthConfigured() ? "Strength " + action.spellStrength() : "Strength");
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        // TEMPORARY_BLOCK durations use FluxTemporaryDuration names; others use durationText, and
        // 0 or less reads Duration.
        if (action.spell().needsDuration() && action.spell() != FluxSpellEffect.CLONE) {
            String text;
            if (action.spellDurationTicks() <= 0) {
                text = "Duration";
            } else if (action.spell() == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
                text = FluxTemporaryDuration.displayName(action.spellDurationTicks());
            } else {
                text = durationText(action.spellDurationTicks());
            }
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_DURATION, actionId, -1), text);
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.PARTICLE) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_PARTICLE_MODE, actionId, -1), action.particleMode().displayName());
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.ROTATE) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_ROTATION, actionId, -1), action.rotation().displayName());
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.WITHER_SKULL) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.SPELL_PROJECTILE_SPEED, actionId, -1),
                    action.spellProjectileSpeed() <= 0.0D ? "Speed" : speedText(action.spellProjectileSpeed()));
            firstYellow = false;
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);

            // The physics row is not a yellow parameter. It has its own add and delete buttons,
            // and its arrow stays NORMAL until physics is configured.
            addParameterArrow(layout, x + 132, y, px, py, false,
                    action.spellProjectilePhysicsConfigured() ? layout.lineMode : FluxLineMode.NORMAL);
            if (action.spellProjectilePhysicsConfigured()) {
                layout.nodes.add(new Node(new NodeKey(NodeKind.SPELL_PROJECTILE_PHYSICS, actionId, -1),
                        px, py, 96, 16, action.effectiveSpellProjectilePhysics().displayName(), 0xFFC09A52));
                layout.small.add(new SmallButton(SmallKind.DELETE_SPELL_PROJECTILE_PHYSICS, actionId, -1,
                        px + 96 + 4, centeredSmallY(py), 13, 13, 0xFFA55252, "×"));
                layout.include(px, py, 115, 16);
            } else {
                layout.small.add(new SmallButton(SmallKind.ADD_SPELL_PROJECTILE_PHYSICS, actionId, -1,
                        px, centeredSmallY(py), 13, 13, 0xFFC09A52, "+"));
                layout.include(px, py, 13, 16);
            }
            py += 20;
            end = Math.max(end, py);
        }
        if (action.spell() == FluxSpellEffect.CROW) {
            addYellowParameter(layout, x + 132, y, px, py, false,
                    new NodeKey(NodeKind.CROW_SPAWN, actionId, -1), action.crowSpawn().displayName());
            anyParameter = true;
            py += 20;
            end = Math.max(end, py);

            // The crow target is always shown as a node, with no collapse button.
            addParameterArrow(layout, x + 132, y, px, py, false);
            layout.nodes.add(new Node(new NodeKey(NodeKind.CROW_TARGET, actionId, -1),
                    px, py, 118, 16, action.crowTarget().displayName(), 0xFF9B8B55));
            layout.include(px, py, 118, 16);
            py += 20;
            end = Math.max(end, py);
        }
        // The temporary block uses the firstYellow flag as it stands, so it is expanded only when
        // no earlier row was added.
        if (action.spell() == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
            addYellowParameter(layout, x + 132, y, px, py, firstYellow,
                    new NodeKey(NodeKind.TEMPORARY_BLOCK, actionId, -1), action.temporaryBlock().displayName());
            py += 20;
            end = Math.max(end, py);
        }
        return end;
    }

    private boolean addYellowParameter(Layout layout, int sourceX, int sourceY, int x, int y,
                                       boolean first, NodeKey key, String text) {
        return addYellowParameter(layout, sourceX, sourceY, x, y, first, key, text, 96);
    }

    private boolean addYellowParameter(Layout layout, int sourceX, int sourceY, int x, int y,
                                       boolean first, NodeKey key, String text, int width) {
        return addYellowParameter(layout, sourceX, sourceY, x, y, first, key, text, width, 0xFFC09A52);
    }

    /**
     * Adds one parameter row fed from (sourceX, sourceY). The first row is always expanded. Later
     * rows are expanded only when their config token is in expandedSecondaryYellowConfigs, and
     * otherwise a 13x13 expand button stands in for them. The return value tells callers whether
     * the node was shown, which they use to decide on rows that depend on it.
     */
    private boolean addYellowParameter(Layout layout, int sourceX, int sourceY, int x, int y,
                                       boolean first, NodeKey key, String text, int width, int border) {
        boolean expanded = first || expandedSecondaryYellowConfigs.contains(configToken(key));
        addParameterArrow(layout, sourceX, sourceY, x, y, first,
                expanded ? layout.lineMode : FluxLineMode.NORMAL);
        if (expanded) {
            layout.nodes.add(new Node(key, x, y, width, 16, text, border));
            int includeWidth = width;
            if (!first) {
                layout.small.add(new SmallButton(SmallKind.COLLAPSE_YELLOW_CONFIG, key.id(), key.aux(),
                        x + width + 4, centeredSmallY(y), 13, 13, 0xFFA55252, "×", key));
                // The extra 19 covers the 4-pixel gap and the 13-pixel collapse button, with two
                // pixels to spare.
                includeWidth += 19;
            }
            layout.include(x, y, includeWidth, 16);
        } else {
            layout.small.add(new SmallButton(SmallKind.EXPAND_YELLOW_CONFIG, key.id(), key.aux(),
                    x, centeredSmallY(y), 13, 13, 0xFFC09A52, "+", key));
            layout.include(x, y, 13, 16);
        }
        return expanded;
    }

    /**
     * Like addYellowParameter but for a row to the right on the same line. It has no
     * always-expanded case, so the row stays collapsed until its token is added.
     */
    private boolean addHorizontalYellowParameter(Layout layout, int sourceX, int centerY, int x, int y,
                                                 NodeKey key, String text) {
        boolean expanded = expandedSecondaryYellowConfigs.contains(configToken(key));
        layout.arrow(sourceX, centerY, x, expanded ? layout.lineMode : FluxLineMode.NORMAL);
        if (expanded) {
            layout.nodes.add(new Node(key, x, y, 96, 16, text, 0xFFC09A52));
            layout.small.add(new SmallButton(SmallKind.COLLAPSE_YELLOW_CONFIG, key.id(), key.aux(),
                    x + 96 + 4, centeredSmallY(y), 13, 13, 0xFFA55252, "×", key));
            layout.include(x, y, 115, 16);
        } else {
            layout.small.add(new SmallButton(SmallKind.EXPAND_YELLOW_CONFIG, key.id(), key.aux(),
                    x, centeredSmallY(y), 13, 13, 0xFFC09A52, "+", key));
            layout.include(x, y, 13, 16);
        }
        return expanded;
    }

    private void addParameterArrow(Layout layout, int sourceX, int sourceY, int x, int y, boolean first) {
        addParameterArrow(layout, sourceX, sourceY, x, y, first, layout.lineMode);
    }

    /**
     * A first row gets a straight arrow at sourceY + 8. Later rows get a vertical at x - 7 from
     * the source row's middle down to their own middle, then a 7-pixel arrow in. The overlapping
     * verticals of successive rows form one spine.
     */
    private void addParameterArrow(Layout layout, int sourceX, int sourceY, int x, int y,
                                   boolean first, FluxLineMode mode) {
        if (first) {
            layout.arrow(sourceX, sourceY + 8, x, mode);
        } else {
            layout.vertical(x - 7, sourceY + 8, y + 8, mode);
            layout.arrow(x - 7, y + 8, x, mode);
        }
    }

    /**
     * Size 3 reads 3x3 chunks for TIME, 3x3 blocks for GRAVITY, 3 sec for REWIND and 3x3 for
     * anything else. Zero or less reads Length for REWIND and Choose Area for other spells.
     */
    private String spellSizeText(FluxActionNode action) {
        if (action.spellSize() <= 0) {
            return action.spell() == FluxSpellEffect.REWIND ? "Length" : "Choose Area";
        }
        return switch (action.spell()) {
            case TIME -> "Area " + action.spellSize() + "x" + action.spellSize() + " chunks";
            case GRAVITY -> "Area " + action.spellSize() + "x" + action.spellSize() + " blocks";
            case REWIND -> "Length " + action.spellSize() + " sec";
            default -> action.spellSize() + "x" + action.spellSize();
        };
    }

    /**
     * Ticks are divided by 20, and whole results print without decimals: 40 gives 2 sec, 30 gives
     * 1.5 sec.
     */
    private String durationText(int ticks) {
        if (ticks == 10) {
            return "0.5 sec";
        }
        double seconds = ticks / 20.0D;
        return seconds == Math.rint(seconds)
                ? (int) seconds + " sec" : seconds + " sec";
    }

    /**
     * The draw order sets the stacking: outlines of coloured connectors first, then every
     * connector's core on top, then fixed boxes, nodes, small buttons and last the dropdown over
     * all of them. mouseX and mouseY are in content coordinates here.
     */
    private void drawLayout(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        for (Line line : layout.lines) {
            // Expansion 1 makes the coloured pass one pixel wider on each side. Once the core is
            // drawn over it, only a rim of that colour remains.
            if (line.mode != FluxLineMode.NORMAL) {
                drawConnector(graphics, line, line.mode == FluxLineMode.VALID ? 0xFF43B866 : 0xFFD05261, 1);
            }
        }
        for (Line line : layout.lines) {
            drawConnector(graphics, line, 0xFF75664F, 0);
        }

        for (FixedBox box : layout.fixed) {
            drawBox(graphics, box.x, box.y, box.width, box.height, box.text, box.border, false);
        }
        for (Node node : layout.nodes) {
            drawBox(graphics, node.x, node.y, node.width, node.height, node.text, node.border,
                    inside(mouseX, mouseY, node.x, node.y, node.width, node.height));
        }
        for (SmallButton button : layout.small) {
            boolean hover = inside(mouseX, mouseY, button.x, button.y, button.width, button.height);
            graphics.m_280509_(button.x, button.y, button.x + button.width, button.y + button.height,
                    hover ? brighten(button.border) : button.border);
            drawCenteredInBox(graphics, button.text, button.x, button.y, button.width, button.height, 0xFFFFFFFF);
        }
        drawOpenDropdown(graphics, layout, mouseX, mouseY);
    }

    /**
     * Fills the box spanning both endpoints, adding 1 so a zero-length side is still one pixel.
     * Arrow-head pieces such as (x2 - 3, y - 2) to (x2, y) therefore come out as small 4x3 blocks,
     * not diagonals.
     */
    private void drawConnector(GuiGraphics graphics, Line line, int color, int expansion) {
        graphics.m_280509_(Math.min(line.x1, line.x2) - expansion, Math.min(line.y1, line.y2) - expansion,
                Math.max(line.x1, line.x2) + 1 + expansion, Math.max(line.y1, line.y2) + 1 + expansion, color);
    }

    /**
     * ORs 0x30 into each colour channel, leaving alpha as it is. A channel at 0x40 becomes 0x70,
     * one at 0x80 becomes 0xB0, and one already at 0xF0 stays the same.
     */
    private int brighten(int color) {
        return color | 0x00303030;
    }

    /**
     * Draws the outer rectangle in the border colour, or a hover colour, then a fill inset by 1,
     * which leaves a one-pixel frame. Text is trimmed to max(6, width / 6) characters, which is 16
     * for a 96-wide box.
     */
    private void drawBox(GuiGraphics graphics, int x, int y, int width, int height, String text,
                         int border, boolean hover) {
        graphics.m_280509_(x, y, x + width, y + height, hover ? 0xFFF0D58A : border);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF1A130E);
        drawCenteredInBox(graphics, trim(text, Math.max(6, width / 6)), x, y, width, height, 0xFFF0E4C6);
    }

    /**
     * Rows of 16 pixels are stacked straight under the header node, with no cap on their number.
     * Long lists are reached by scrolling, because contentHeight counts them. If the node is
     * missing from the rebuilt layout, nothing is drawn.
     */
    private void drawOpenDropdown(GuiGraphics graphics, Layout layout, int mouseX, int mouseY) {
        if (openDropdown == null) return;
        Node header = layout.find(openDropdown.key);
        if (header == null) return;
        List<OptionEntry> options = optionsFor(openDropdown.key);
        for (int i = 0; i < options.size(); i++) {
            int y = header.y + header.height + i * 16;
            OptionEntry option = options.get(i);
            boolean hover = inside(mouseX, mouseY, header.x, y, header.width, 16);
            graphics.m_280509_(header.x, y, header.x + header.width, y + 16,
                    option.selected ? 0xFF6B542E : hover ? 0xFF3A291A : 0xFF21170F);
            graphics.m_280056_(f_96547_, trim(option.name, Math.max(6, Math.max(header.width, 92) / 6)),
                    header.x + 4, y + 4, 0xFFF0E4C6, false);
        }
    }

    // Builds the list of selectable options shown for the given editable node.
    private List<OptionEntry> optionsFor(NodeKey key) {
        // key.id is read according to kind: a Form index for top-level Form kinds, an event id for
        // event kinds, and an index into FluxGraphIndexer.actions for the rest. Action-based cases
        // break out when that index is out of range, which leaves the list empty.
        ArrayList<OptionEntry> options = new ArrayList<>();
        FluxProgram program = f_97732_.program();
        // The action list is rebuilt from the same program the layout came from, so ids carried by
        // node keys line up with it.
        List<FluxGraphIndexer.ActionRef> actions = FluxGraphIndexer.actions(program);
        switch (key.kind) {
            // Wave settings of the Form nested under a Rain or Turn Into action, read through
            // configurableNestedForm. A missing Form leaves the list empty.
            case RAIN_WAVE_AMPLITUDE, RAIN_WAVE_LENGTH, RAIN_WAVE_FREQUENCY, RAIN_WAVE_PERIOD -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                if (form == null) { break; }
                switch (key.kind) {
                    case RAIN_WAVE_AMPLITUDE -> {
                        for (FluxWaveAmplitude value : FluxWaveAmplitude.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave height.",
                                    LesserGrimoireV2Menu.rainWaveAmplitudeButton(
                                            key.id, value),
                                    value == form.waveAmplitude()));
                    }
                    case RAIN_WAVE_LENGTH -> {
                        for (FluxWaveLength value : FluxWaveLength.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Maximum distance traveled while the Wave is channeled.",
                                    LesserGrimoireV2Menu.rainWaveLengthButton(
                                            key.id, value),
                                    value == form.waveLength()));
                    }
                    case RAIN_WAVE_FREQUENCY -> {
                        for (FluxWaveFrequency value : FluxWaveFrequency.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave crest count.",
                                    LesserGrimoireV2Menu.rainWaveFrequencyButton(
                                            key.id, value),
                                    value == form.waveFrequency()));
                    }
                    case RAIN_WAVE_PERIOD -> {
                        for (FluxWavePeriod value : FluxWavePeriod.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave cycle period.",
                                    LesserGrimoireV2Menu.rainWavePeriodButton(
                                            key.id, value),
                                    value == form.wavePeriod()));
                    }
                    default -> { }
                }
            }
            // Same four wave settings for a Split action's Form, sent through the split-specific
            // buttons.
            case SPLIT_WAVE_AMPLITUDE, SPLIT_WAVE_LENGTH, SPLIT_WAVE_FREQUENCY,
                    SPLIT_WAVE_PERIOD -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .splitForm();
                if (form == null) { break; }
                switch (key.kind) {
                    case SPLIT_WAVE_AMPLITUDE -> {
                        for (FluxWaveAmplitude value : FluxWaveAmplitude.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave height.",
                                    LesserGrimoireV2Menu.splitWaveAmplitudeButton(
                                            key.id, value),
                                    value == form.waveAmplitude()));
                    }
                    case SPLIT_WAVE_LENGTH -> {
                        for (FluxWaveLength value : FluxWaveLength.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Maximum distance traveled while the Wave is channeled.",
                                    LesserGrimoireV2Menu.splitWaveLengthButton(
                                            key.id, value),
                                    value == form.waveLength()));
                    }
                    case SPLIT_WAVE_FREQUENCY -> {
                        for (FluxWaveFrequency value : FluxWaveFrequency.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave crest count.",
                                    LesserGrimoireV2Menu.splitWaveFrequencyButton(
                                            key.id, value),
                                    value == form.waveFrequency()));
                    }
                    case SPLIT_WAVE_PERIOD -> {
                        for (FluxWavePeriod value : FluxWavePeriod.selectable())
                            options.add(new OptionEntry(value.displayName(),
                                    "Wave cycle period.",
                                    LesserGrimoireV2Menu.splitWavePeriodButton(
                                            key.id, value),
                                    value == form.wavePeriod()));
                    }
                    default -> { }
                }
            }
            // Adding a Form has no current value, so no row is marked selected.
            case ADD_FORM -> {
                for (FluxForm value : FluxForm.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.appendFormButton(value), false));
            }
            case FORM -> {
                FluxFormNode node = program.form(key.id);
                FluxForm selected = node == null ? FluxForm.NONE : node.form();
                for (FluxForm value : FluxForm.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.formButton(key.id, value), value == selected));
            }
            // The button carries the index into PROJECTILE_SPEEDS, not the speed itself. The
            // current speed is matched within 0.0001 because the values are doubles.
            case FORM_SPEED -> {
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Projectile speed in blocks per second.",
                            LesserGrimoireV2Menu.formSpeedButton(key.id, i),
                            Math.abs(value - f_97732_.projectileSpeed(key.id)) < 0.000_1));
                }
            }
            case FORM_PROJECTILE_PHYSICS -> {
                FluxFormNode node = program.form(key.id);
                FluxProjectilePhysics selected = node == null ? FluxProjectilePhysics.NONE
                        : node.effectiveProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to this projectile.",
                            LesserGrimoireV2Menu.formProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case FORM_PROJECTILE_TYPE -> {
                FluxFormNode node = program.form(key.id);
                FluxProjectileType selected = node == null ? FluxProjectileType.AMETHYST_SHARD
                        : node.effectiveProjectileType();
                for (FluxProjectileType value : FluxProjectileType.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual item carried by the projectile.",
                            LesserGrimoireV2Menu.formProjectileTypeButton(key.id, value),
                            value == selected));
            }
            case FORM_PROJECTILE_TRAIL -> {
                FluxFormNode node = program.form(key.id);
                FluxProjectileTrail selected = node == null ? FluxProjectileTrail.NONE
                        : node.effectiveProjectileTrail();
                for (FluxProjectileTrail value : FluxProjectileTrail.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual trail emitted while moving; Light is a full-bright volume with real block lighting.",
                            LesserGrimoireV2Menu.formProjectileTrailButton(key.id, value),
                            value == selected));
            }
            // Eleven rows, from 0 to 10 inclusive.
            case FORM_DEPTH -> {
                for (int i = 0; i <= 10; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Instant thickness away from the player.",
                            LesserGrimoireV2Menu.formDepthButton(key.id, i),
                            i == f_97732_.depth(key.id)));
            }
            case FORM_SELF_LENGTH -> {
                for (int i = 1; i <= 7; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Number of one-block layers leaving the caster.",
                            LesserGrimoireV2Menu.formSelfLengthButton(key.id, i),
                            i == f_97732_.selfLength(key.id)));
            }
            case FORM_SELF_WIDTH -> {
                for (int value : FluxFormPolicy.SELF_WIDTHS)
                    options.add(new OptionEntry(value + "x" + value,
                            "Square cross-section of the Self volume.",
                            LesserGrimoireV2Menu.formSelfWidthButton(key.id, value),
                            value == f_97732_.selfWidth(key.id)));
            }
            // Forty-one lengths from 10 to 50, so this list is always more than five rows and
            // always scrollable.
            case RAY_LENGTH -> {
                for (int i = 10; i <= 50; i++)
                    options.add(new OptionEntry(Integer.toString(i), "Ray length in blocks.",
                            LesserGrimoireV2Menu.rayLengthButton(key.id, i),
                            i == f_97732_.rayLength(key.id)));
            }
            case RAY_WIDTH -> {
                FluxFormNode node = program.form(key.id);
                int selected = node == null ? 1 : node.rayWidth();
                for (int i = 1; i <= 5; i++)
                    options.add(new OptionEntry(i + "x" + i,
                            "Thickness of the single Ray's square hit volume.",
                            LesserGrimoireV2Menu.rayWidthButton(key.id, i), i == selected));
            }
            case RAY_AMOUNT -> {
                FluxFormNode node = program.form(key.id);
                int selected = node == null ? 1 : node.rayAmount();
                for (int i = 1; i <= 5; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Number of Rays arranged around the cast center.",
                            LesserGrimoireV2Menu.formRayAmountButton(key.id, i),
                            i == selected));
            }
            case RAY_CURVE_COUNT -> {
                FluxFormNode node = program.form(key.id);
                int selected = node == null ? 1 : node.rayCurveCount();
                for (int i = 1; i <= 20; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Number of alternating arcs before the Curve reaches its target.",
                            LesserGrimoireV2Menu.formRayCurvesButton(key.id, i),
                            i == selected));
            }
            case AIMED_RANGE -> {
                for (int i = 15; i <= 50; i++)
                    options.add(new OptionEntry(Integer.toString(i),
                            "Aimed Area range in blocks.",
                            LesserGrimoireV2Menu.aimedRangeButton(key.id, i),
                            i == f_97732_.aimedRange(key.id)));
            }
            case AIMED_SIZE -> {
                for (int i = 1; i <= 10; i++)
                    options.add(new OptionEntry(i + "x" + i,
                            "Surface-aligned Aimed Area square.",
                            LesserGrimoireV2Menu.aimedSizeButton(key.id, i),
                            i == f_97732_.aimedSize(key.id)));
            }
            case FORM_WAVE_AMPLITUDE -> {
                FluxFormNode node = program.form(key.id);
                FluxWaveAmplitude selected = node == null ? FluxWaveAmplitude.ONE
                        : node.waveAmplitude();
                for (FluxWaveAmplitude value : FluxWaveAmplitude.selectable())
                    options.add(new OptionEntry(value.displayName(), "Wave height.",
                            LesserGrimoireV2Menu.formWaveAmplitudeButton(key.id, value),
                            value == selected));
            }
            case FORM_WAVE_LENGTH -> {
                FluxFormNode node = program.form(key.id);
                FluxWaveLength selected = node == null ? FluxWaveLength.TEN
                        : node.waveLength();
                for (FluxWaveLength value : FluxWaveLength.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Maximum distance traveled while the Wave is channeled.",
                            LesserGrimoireV2Menu.formWaveLengthButton(key.id, value),
                            value == selected));
            }
            case FORM_WAVE_FREQUENCY -> {
                FluxFormNode node = program.form(key.id);
                FluxWaveFrequency selected = node == null ? FluxWaveFrequency.TWO
                        : node.waveFrequency();
                for (FluxWaveFrequency value : FluxWaveFrequency.selectable())
                    options.add(new OptionEntry(value.displayName(), "Number of crests along the wave.",
                            LesserGrimoireV2Menu.formWaveFrequencyButton(key.id, value),
                            value == selected));
            }
            case FORM_WAVE_PERIOD -> {
                FluxFormNode node = program.form(key.id);
                FluxWavePeriod selected = node == null ? FluxWavePeriod.ONE
                        : node.wavePeriod();
                for (FluxWavePeriod value : FluxWavePeriod.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Time for one luminous wave cycle.",
                            LesserGrimoireV2Menu.formWavePeriodButton(key.id, value),
                            value == selected));
            }
            case FORM_SELF_POSITION -> {
                FluxSelfPosition selected = f_97732_.selfPosition(key.id);
                for (FluxSelfPosition value : FluxSelfPosition.selectable())
                    options.add(new OptionEntry(value.displayName(), "Caster-relative Self position.",
                            LesserGrimoireV2Menu.formSelfPositionButton(key.id, value), value == selected));
            }
            // A LIGHTNING path limits the list to the fixed-duration modes. The description text
            // depends on whether each mode is channeled.
            case RAY_MODE -> {
                FluxFormNode node = program.form(key.id);
                FluxRayMode selected = f_97732_.rayMode(key.id);
                List<FluxRayMode> modes = node != null && node.rayPath() == FluxRayPath.LIGHTNING
                        ? FluxRayMode.fixedDurations() : FluxRayMode.selectable();
                for (FluxRayMode value : modes)
                    options.add(new OptionEntry(value.displayName(),
                            value.isChanneled()
                                    ? "Follows the caster while the cast button is held."
                                    : "Stays fixed where it was cast for this duration.",
                            LesserGrimoireV2Menu.formRayModeButton(key.id, value), value == selected));
            }
            case RAY_PATH -> {
                FluxRayPath selected = f_97732_.rayPath(key.id);
                for (FluxRayPath value : FluxRayPath.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.formRayPathButton(key.id, value), value == selected));
            }
            case RAY_SPEED -> {
                for (int i = 0; i < FluxFormPolicy.RAY_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.RAY_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Ray growth and retraction speed in blocks per second.",
                            LesserGrimoireV2Menu.formRaySpeedButton(key.id, i),
                            Math.abs(value - f_97732_.raySpeed(key.id)) < 0.000_1));
                }
            }
            case ADD_MAIN_EVENT -> {
                for (FluxHitType hit : f_97732_.availableMainEvents(key.id))
                    options.add(new OptionEntry(hit.displayName(), hit.description(),
                            LesserGrimoireV2Menu.appendMainEventButton(key.id, hit), false));
            }
            // The targets come from the menu, so they can differ per event and hit type.
            case EVENT_TARGET -> {
                FluxGraphIndexer.EventRef event = eventRef(program, key.id);
                FluxTargetGroup selected = event == null
                        ? FluxTargetGroup.NONE
                        : event.rule().targetGroup();
                for (FluxTargetGroup target : f_97732_.availableEventTargets(key.id))
                    options.add(new OptionEntry(target.displayName(), target.description(),
                            LesserGrimoireV2Menu.eventTargetButton(key.id, target),
                            target == selected));
            }
            case EVENT_BLOCK_MATERIAL -> {
                FluxGraphIndexer.EventRef event = eventRef(program, key.id);
                FluxBlockHitMaterial selected = event == null
                        ? FluxBlockHitMaterial.SOLID
                        : event.rule().blockHitMaterial();
                // The description depends on whether the material choice is random.
                for (FluxBlockHitMaterial value : f_97732_.availableEventBlockHitMaterials(key.id))
                    options.add(new OptionEntry(value.displayName(),
                            value.isRandom()
                                    ? "Each traversed block cell has a stable 25% chance to collide during that tick."
                                    : "Included collision classes. Excluded classes are fully transparent to this Event.",
                            LesserGrimoireV2Menu.eventBlockMaterialButton(key.id, value),
                            value == selected));
            }
            // The action types on offer come from availableActions for this action, and the
            // current type is marked.
            case ACTION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxAction selected = actions.get(key.id).node().action();
                for (FluxAction action : f_97732_.availableActions(key.id))
                    options.add(new OptionEntry(action.displayName(), action.description(),
                            LesserGrimoireV2Menu.actionTypeButton(key.id, action),
                            action == selected));
            }
            case SPELL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxSpellEffect selected = actions.get(key.id).node().spell();
                for (FluxSpellEffect spell : f_97732_.availableSpells(key.id))
                    options.add(new OptionEntry(spell.displayName(), spell.description(),
                            LesserGrimoireV2Menu.actionSpellButton(key.id, spell),
                            spell == selected));
            }
            case ACTION_DELAY -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxDelay selected = actions.get(key.id).node().delay();
                for (FluxDelay value : FluxDelay.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Wait before continuing to the next Action.",
                            LesserGrimoireV2Menu.actionDelayButton(key.id, value),
                            value == selected));
            }
            case SPELL_ROTATION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRotation selected = actions.get(key.id).node().rotation();
                for (FluxRotation value : FluxRotation.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Rotate ten degrees per tick until complete.",
                            LesserGrimoireV2Menu.spellRotationButton(key.id, value),
                            value == selected));
            }
            case TOOL_USE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxToolUse selected = actions.get(key.id).node().toolUse();
                for (FluxToolUse value : FluxToolUse.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Perform this tool gesture on the hit block.",
                            LesserGrimoireV2Menu.toolUseButton(key.id, value),
                            value == selected));
            }
            case SPELL_PROJECTILE_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                double selected = actions.get(key.id).node().spellProjectileSpeed();
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Wither Skull speed in blocks per second.",
                            LesserGrimoireV2Menu.spellProjectileSpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case SPELL_PROJECTILE_PHYSICS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxProjectilePhysics selected = actions.get(key.id).node()
                        .effectiveSpellProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to this projectile spell.",
                            LesserGrimoireV2Menu.spellProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case SPELL_PARTICLE_MODE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxParticleMode selected = actions.get(key.id).node().particleMode();
                for (FluxParticleMode value : FluxParticleMode.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            value == FluxParticleMode.PHYSICS
                                    ? "Moves at 5 blocks/second and obeys gravity and air resistance."
                                    : "Stays at the cast position.",
                            LesserGrimoireV2Menu.particleModeButton(key.id, value),
                            value == selected));
            }
            case CLONE_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                int selected = actions.get(key.id).node().cloneAmount();
                // A fixed set of 13 amounts; anything outside it cannot be picked here.
                for (int value : new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30 })
                    options.add(new OptionEntry(Integer.toString(value), "Number of clones.",
                            LesserGrimoireV2Menu.cloneAmountButton(key.id, value),
                            value == selected));
            }
            case CLONE_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxCloneTarget selected = actions.get(key.id).node().cloneTarget();
                for (FluxCloneTarget value : FluxCloneTarget.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.cloneTargetButton(key.id, value),
                            value == selected));
            }
            case CROW_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                int selected = actions.get(key.id).node().crowAmount();
                for (int value = 1; value <= 10; value++)
                    options.add(new OptionEntry(Integer.toString(value), "Number of crows.",
                            LesserGrimoireV2Menu.crowAmountButton(key.id, value),
                            value == selected));
            }
            case CROW_SPAWN -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxCrowSpawn selected = actions.get(key.id).node().crowSpawn();
                for (FluxCrowSpawn value : FluxCrowSpawn.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Distribute the configured crows across this time.",
                            LesserGrimoireV2Menu.crowSpawnButton(key.id, value),
                            value == selected));
            }
            case CROW_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxTargetGroup selected = actions.get(key.id).node().crowTarget();
                // Seek targets without NEAREST_BLOCK and LAST_AIR_BLOCK.
                for (FluxTargetGroup value : FluxTargetGroup.actionSelectable(FluxAction.SEEK))
                    if (value != FluxTargetGroup.NEAREST_BLOCK
                            && value != FluxTargetGroup.LAST_AIR_BLOCK)
                        options.add(new OptionEntry(value.displayName(), value.description(),
                                LesserGrimoireV2Menu.crowTargetButton(key.id, value),
                                value == selected));
            }
            case BREAK_TOOL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxBreakTool selected = actions.get(key.id).node().breakTool();
                for (FluxBreakTool value : FluxBreakTool.selectable())
                    options.add(new OptionEntry(value.displayName(), "Pickaxe drop behavior.",
                            LesserGrimoireV2Menu.breakToolButton(key.id, value),
                            value == selected));
            }
            case FORTUNE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFortune selected = actions.get(key.id).node().fortune();
                for (FluxFortune value : FluxFortune.selectable())
                    options.add(new OptionEntry(value.displayName(), "Pickaxe Fortune level.",
                            LesserGrimoireV2Menu.fortuneButton(key.id, value),
                            value == selected));
            }
            case TEMPORARY_BLOCK -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxTemporaryBlock selected = actions.get(key.id).node().temporaryBlock();
                for (FluxTemporaryBlock value : FluxTemporaryBlock.selectable())
                    options.add(new OptionEntry(value.displayName(), "Temporary block material.",
                            LesserGrimoireV2Menu.temporaryBlockButton(key.id, value),
                            value == selected));
            }
            case RAIN_AREA -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRainArea selected = actions.get(key.id).node().rainArea();
                for (FluxRainArea value : FluxRainArea.selectable())
                    options.add(new OptionEntry(value.displayName(), "Square footprint of the Rain field.",
                            LesserGrimoireV2Menu.rainAreaButton(key.id, value),
                            value == selected));
            }
            case RAIN_HEIGHT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRainHeight selected = actions.get(key.id).node().rainHeight();
                for (FluxRainHeight value : FluxRainHeight.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Vertical distance above the Event impact where Rain creates its objects.",
                            LesserGrimoireV2Menu.rainHeightButton(key.id, value),
                            value == selected));
            }
            case RAIN_DURATION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxRainDuration selected = actions.get(key.id).node().rainDuration();
                for (FluxRainDuration value : FluxRainDuration.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Rain lifetime; emits twice per second.",
                            LesserGrimoireV2Menu.rainDurationButton(key.id, value),
                            value == selected));
            }
            // Shared by Rain and Turn Into. A RAIN owner offers FluxForm.rainSelectable(); any
            // other owner gets the menu's Turn Into list.
            case RAIN_FORM -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode owner = actions.get(key.id).node();
                FluxFormNode form = owner.configurableNestedForm();
                FluxForm selected = form == null ? FluxForm.NONE : form.form();
                List<FluxForm> available = owner.action() == FluxAction.RAIN
                        ? FluxForm.rainSelectable()
                        : f_97732_.availableTurnIntoForms(key.id);
                for (FluxForm value : available)
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.rainFormButton(key.id, value),
                            value == selected));
            }
            case RAIN_FORM_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                double selected = form == null ? 1.0D : form.projectileSpeed();
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Rain projectile speed in blocks per second.",
                            LesserGrimoireV2Menu.rainSpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case RAIN_PROJECTILE_PHYSICS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxProjectilePhysics selected = form == null ? FluxProjectilePhysics.NONE
                        : form.effectiveProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to the nested projectile.",
                            LesserGrimoireV2Menu.rainProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case RAIN_PROJECTILE_TYPE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxProjectileType selected = form == null ? FluxProjectileType.AMETHYST_SHARD
                        : form.effectiveProjectileType();
                for (FluxProjectileType value : FluxProjectileType.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual item carried by each raining projectile.",
                            LesserGrimoireV2Menu.rainProjectileTypeButton(key.id, value),
                            value == selected));
            }
            case RAIN_PROJECTILE_TRAIL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxProjectileTrail selected = form == null ? FluxProjectileTrail.NONE
                        : form.effectiveProjectileTrail();
                for (FluxProjectileTrail value : FluxProjectileTrail.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Trail emitted by each raining projectile; Light is a luminous volume, not particles.",
                            LesserGrimoireV2Menu.rainProjectileTrailButton(key.id, value),
                            value == selected));
            }
            case RAIN_SELF_POSITION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxSelfPosition selected = form == null ? FluxSelfPosition.ON_PLAYER
                        : form.selfPosition();
                for (FluxSelfPosition value : FluxSelfPosition.selectable())
                    options.add(new OptionEntry(value.displayName(), "Rain Self position.",
                            LesserGrimoireV2Menu.rainSelfPositionButton(key.id, value),
                            value == selected));
            }
            // Integer settings of the nested Form are built by rainIntegerOptions with the given
            // inclusive range.
            case RAIN_FORM_DEPTH -> rainIntegerOptions(options, key.id, actions, 0, 10,
                    NodeKind.RAIN_FORM_DEPTH);
            case RAIN_SELF_LENGTH -> rainIntegerOptions(options, key.id, actions, 1, 7,
                    NodeKind.RAIN_SELF_LENGTH);
            case RAIN_SELF_WIDTH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                int selected = form == null ? 1 : form.selfWidth();
                for (int value : FluxFormPolicy.SELF_WIDTHS)
                    options.add(new OptionEntry(value + "x" + value, "Rain Self width.",
                            LesserGrimoireV2Menu.rainSelfWidthButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_LENGTH -> rainIntegerOptions(options, key.id, actions, 10, 50,
                    NodeKind.RAIN_RAY_LENGTH);
            case RAIN_RAY_WIDTH -> rainIntegerOptions(options, key.id, actions, 1, 5,
                    NodeKind.RAIN_RAY_WIDTH);
            case RAIN_RAY_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                int selected = form == null ? 1 : form.rayAmount();
                for (int value = 1; value <= 5; value++)
                    options.add(new OptionEntry(Integer.toString(value),
                            "Number of rain-created Rays.",
                            LesserGrimoireV2Menu.rainRayAmountButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_CURVE_COUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                int selected = form == null ? 1 : form.rayCurveCount();
                for (int value = 1; value <= 20; value++)
                    options.add(new OptionEntry(Integer.toString(value), "Amount of Curve arcs.",
                            LesserGrimoireV2Menu.rainRayCurvesButton(key.id, value),
                            value == selected));
            }
            // Rain-created rays offer only fixed durations. With no nested Form, SECONDS_2 is
            // treated as current.
            case RAIN_RAY_MODE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxRayMode selected = form == null ? FluxRayMode.SECONDS_2
                        : form.effectiveRayMode();
                for (FluxRayMode value : FluxRayMode.fixedDurations())
                    options.add(new OptionEntry(value.displayName(),
                            "Fixed duration for a rain-created Ray.",
                            LesserGrimoireV2Menu.rainRayModeButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_PATH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                FluxRayPath selected = form == null ? FluxRayPath.STRAIGHT : form.rayPath();
                for (FluxRayPath value : FluxRayPath.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.rainRayPathButton(key.id, value),
                            value == selected));
            }
            case RAIN_RAY_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node()
                        .configurableNestedForm();
                double selected = form == null ? 20.0D : form.raySpeed();
                for (int i = 0; i < FluxFormPolicy.RAY_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.RAY_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Rain-created Ray growth speed.",
                            LesserGrimoireV2Menu.rainRaySpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case RAIN_AIMED_RANGE -> rainIntegerOptions(options, key.id, actions, 15, 50,
                    NodeKind.RAIN_AIMED_RANGE);
            case RAIN_AIMED_SIZE -> rainIntegerOptions(options, key.id, actions, 1, 10,
                    NodeKind.RAIN_AIMED_SIZE);
            case ADD_RAIN_EVENT -> {
                for (FluxHitType hit : f_97732_.availableRainFormEvents(key.id))
                    options.add(new OptionEntry(hit.displayName(), hit.description(),
                            LesserGrimoireV2Menu.appendRainFormEventButton(key.id, hit), false));
            }
            case SPLIT_FORM -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxForm selected = split == null ? FluxForm.NONE : split.form();
                for (FluxForm value : FluxForm.splitSelectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.splitFormButton(key.id, value), value == selected));
            }
            case SPLIT_FORM_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                double selected = split == null ? 1.0D : split.projectileSpeed();
                for (int i = 0; i < FluxFormPolicy.PROJECTILE_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.PROJECTILE_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Split projectile speed in blocks per second.",
                            LesserGrimoireV2Menu.splitSpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case SPLIT_PROJECTILE_PHYSICS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxProjectilePhysics selected = split == null ? FluxProjectilePhysics.NONE
                        : split.effectiveProjectilePhysics();
                for (FluxProjectilePhysics value : FluxProjectilePhysics.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Physical forces applied to each split projectile.",
                            LesserGrimoireV2Menu.splitProjectilePhysicsButton(key.id, value),
                            value == selected));
            }
            case SPLIT_PROJECTILE_TYPE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxProjectileType selected = split == null ? FluxProjectileType.AMETHYST_SHARD
                        : split.effectiveProjectileType();
                for (FluxProjectileType value : FluxProjectileType.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Visual item carried by each split projectile.",
                            LesserGrimoireV2Menu.splitProjectileTypeButton(key.id, value),
                            value == selected));
            }
            case SPLIT_PROJECTILE_TRAIL -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxProjectileTrail selected = split == null ? FluxProjectileTrail.NONE
                        : split.effectiveProjectileTrail();
                for (FluxProjectileTrail value : FluxProjectileTrail.selectable())
                    options.add(new OptionEntry(value.displayName(),
                            "Trail emitted by each split projectile; Light is a luminous volume, not particles.",
                            LesserGrimoireV2Menu.splitProjectileTrailButton(key.id, value),
                            value == selected));
            }
            case SPLIT_SELF_POSITION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode split = actions.get(key.id).node().splitForm();
                FluxSelfPosition selected = split == null ? FluxSelfPosition.ON_PLAYER
                        : split.selfPosition();
                for (FluxSelfPosition value : FluxSelfPosition.selectable())
                    options.add(new OptionEntry(value.displayName(), "Nested Self position.",
                            LesserGrimoireV2Menu.splitSelfPositionButton(key.id, value),
                            value == selected));
            }
            case SPLIT_FORM_DEPTH -> splitIntegerOptions(options, key.id, actions, 0, 10,
                    NodeKind.SPLIT_FORM_DEPTH);
            case SPLIT_RAY_LENGTH -> splitIntegerOptions(options, key.id, actions, 10, 50,
                    NodeKind.SPLIT_RAY_LENGTH);
            case SPLIT_RAY_WIDTH -> splitIntegerOptions(options, key.id, actions, 1, 5,
                    NodeKind.SPLIT_RAY_WIDTH);
            case SPLIT_RAY_AMOUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node().splitForm();
                int selected = form == null ? 1 : form.rayAmount();
                for (int value = 1; value <= 5; value++)
                    options.add(new OptionEntry(Integer.toString(value),
                            "Number of split-created Rays.",
                            LesserGrimoireV2Menu.splitRayAmountButton(key.id, value),
                            value == selected));
            }
            case SPLIT_RAY_CURVE_COUNT -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxFormNode form = actions.get(key.id).node().splitForm();
                int selected = form == null ? 1 : form.rayCurveCount();
                for (int value = 1; value <= 20; value++)
                    options.add(new OptionEntry(Integer.toString(value), "Amount of Curve arcs.",
                            LesserGrimoireV2Menu.splitRayCurvesButton(key.id, value),
                            value == selected));
            }
            case SPLIT_AIMED_RANGE -> splitIntegerOptions(options, key.id, actions, 15, 50,
                    NodeKind.SPLIT_AIMED_RANGE);
            case SPLIT_AIMED_SIZE -> splitIntegerOptions(options, key.id, actions, 1, 10,
                    NodeKind.SPLIT_AIMED_SIZE);
            case SPLIT_RAY_MODE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxGraphIndexer.ActionRef ref = actions.get(key.id);
                FluxFormNode split = ref.node().splitForm();
                // When the Split action belongs to a RAY Form, ray mode, path and speed offer no
                // options, so the dropdown opens with no rows.
                if (ref.formNode() != null && ref.formNode().form() == FluxForm.RAY) { break; }
                FluxRayMode selected = split == null ? FluxRayMode.CHANNELED
                        : split.effectiveRayMode();
                for (FluxRayMode value : FluxRayMode.fixedDurations())
                    options.add(new OptionEntry(value.displayName(), "Fixed ray duration.",
                            LesserGrimoireV2Menu.splitRayModeButton(key.id, value), value == selected));
            }
            case SPLIT_RAY_PATH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxGraphIndexer.ActionRef ref = actions.get(key.id);
                FluxFormNode split = ref.node().splitForm();
                if (ref.formNode() != null && ref.formNode().form() == FluxForm.RAY) { break; }
                FluxRayPath selected = split == null ? FluxRayPath.STRAIGHT : split.rayPath();
                for (FluxRayPath value : FluxRayPath.selectable())
                    options.add(new OptionEntry(value.displayName(), value.description(),
                            LesserGrimoireV2Menu.splitRayPathButton(key.id, value),
                            value == selected));
            }
            case SPLIT_RAY_SPEED -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxGraphIndexer.ActionRef ref = actions.get(key.id);
                FluxFormNode split = ref.node().splitForm();
                if (ref.formNode() != null && ref.formNode().form() == FluxForm.RAY) { break; }
                double selected = split == null ? 20.0D : split.raySpeed();
                for (int i = 0; i < FluxFormPolicy.RAY_SPEEDS.size(); i++) {
                    double value = FluxFormPolicy.RAY_SPEEDS.get(i);
                    options.add(new OptionEntry(speedText(value),
                            "Split-created Ray growth speed.",
                            LesserGrimoireV2Menu.splitRaySpeedButton(key.id, i),
                            Math.abs(value - selected) < 0.000_1));
                }
            }
            case ADD_SPLIT_EVENT -> {
                for (FluxHitType hit : f_97732_.availableSplitFormEvents(key.id))
                    options.add(new OptionEntry(hit.displayName(), hit.description(),
                            LesserGrimoireV2Menu.appendSplitFormEventButton(key.id, hit), false));
            }
            // Inclusive ranges per kind, for example 5 to 25 for the area radius and 2 to 10 for
            // split copies.
            case BOUNCE_COUNT -> numericOptions(options, 1, 10, key.id, actions, NodeKind.BOUNCE_COUNT);
            case AREA_RADIUS -> numericOptions(options, 5, 25, key.id, actions, NodeKind.AREA_RADIUS);
            case CHAIN_RANGE -> numericOptions(options, 1, 10, key.id, actions, NodeKind.CHAIN_RANGE);
            case CHAIN_COUNT -> numericOptions(options, 1, 10, key.id, actions, NodeKind.CHAIN_COUNT);
            case SPLIT_COUNT -> numericOptions(options, 2, 10, key.id, actions, NodeKind.SPLIT_COUNT);
            case PENETRATE_DEPTH -> numericOptions(options, 1, 5, key.id, actions,
                    NodeKind.PENETRATE_DEPTH);
            // Ranges depend on the spell: TIME 1 to 5, GRAVITY the odd sizes 1 to 11, REWIND 1 to
            // 10 seconds, and 1 to 9 for everything else.
            case SPELL_SIZE -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode node = actions.get(key.id).node();
                if (node.spell() == FluxSpellEffect.TIME) {
                    numericOptions(options, 1, 5, key.id, actions, NodeKind.SPELL_SIZE);
                    break;
                }
                if (node.spell() == FluxSpellEffect.GRAVITY) {
                    for (int value : new int[] { 1, 3, 5, 7, 9, 11 })
                        options.add(new OptionEntry(value + "x" + value + " blocks",
                                "Gravity area.",
                                LesserGrimoireV2Menu.spellSizeButton(key.id, value),
                                value == node.spellSize()));
                    break;
                }
                if (node.spell() == FluxSpellEffect.REWIND) {
                    numericOptions(options, 1, 10, key.id, actions, NodeKind.SPELL_SIZE);
                    break;
                }
                numericOptions(options, 1, 9, key.id, actions, NodeKind.SPELL_SIZE);
            }
            case SPELL_STRENGTH -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode node = actions.get(key.id).node();
                // TIME and GRAVITY take a signed strength from -30 to 30 through a separate
                // button. A value is marked only when strength has been configured, so an unset 0
                // is not shown as chosen.
                if (node.spell() == FluxSpellEffect.TIME || node.spell() == FluxSpellEffect.GRAVITY) {
                    for (int value = -30; value <= 30; value++)
                        options.add(new OptionEntry(Integer.toString(value),
                                "Signed local strength.",
                                LesserGrimoireV2Menu.signedSpellStrengthButton(key.id, value),
                                node.spellStrengthConfigured() && value == node.spellStrength()));
                    break;
                }
                // Other actions are capped at the buff or debuff registry's maximum for the chosen
                // effect, at 3 for WITHER, and otherwise at 20.
                int maximum = node.action() == FluxAction.BUFF
                        ? FluxBuffRegistry.maxStrength(node.buffEffectId())
                        : node.action() == FluxAction.DEBUFF
                        ? FluxDebuffRegistry.maxStrength(node.buffEffectId())
                        : node.spell() == FluxSpellEffect.WITHER ? 3 : 20;
                numericOptions(options, 1, maximum, key.id, actions, NodeKind.SPELL_STRENGTH);
            }
            case SPELL_DURATION -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxActionNode node = actions.get(key.id).node();
                int selected = node.spellDurationTicks();
                // Clone durations send the index into secondsValues, while selection compares
                // ticks. Example: 15 seconds is index 4 and matches 300 ticks.
                if (node.spell() == FluxSpellEffect.CLONE) {
                    int[] secondsValues = { 1, 3, 5, 10, 15, 20, 40, 60, 120, 180, 240 };
                    for (int index = 0; index < secondsValues.length; index++) {
                        int seconds = secondsValues[index];
                        int ticks = seconds * 20;
                        options.add(new OptionEntry(seconds + (seconds == 1 ? " second" : " seconds"),
                                "Clone lifetime.",
                                LesserGrimoireV2Menu.cloneDurationButton(key.id, index),
                                selected == ticks));
                    }
                } else if (node.spell() == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
                    // The short temporary-block durations come first, then every whole second from
                    // 3 to 60. Each button carries ticks.
                    for (FluxTemporaryDuration value : FluxTemporaryDuration.selectableShort())
                        options.add(new OptionEntry(value.displayName(), "Temporary block duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, value.ticks()),
                                selected == value.ticks()));
                    for (int seconds = 3; seconds <= 60; seconds++) {
                        int ticks = seconds * 20;
                        options.add(new OptionEntry(seconds + " seconds", "Temporary block duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, ticks),
                                selected == ticks));
                    }
                } else {
                    // Other spells start with 0.5, 1 and 2 seconds, then every second from 3 up to
                    // 10 for PARTICLE or up to 60 otherwise. The buttons carry ticks, so 5 seconds
                    // sends 100.
                    for (int ticks : new int[] { 10, 20, 40 })
                        options.add(new OptionEntry(
                                ticks == 10 ? "0.5 seconds"
                                        : (ticks / 20) + (ticks == 20 ? " second" : " seconds"),
                                "Effect duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, ticks),
                                selected == ticks));
                    int maximum = node.spell() == FluxSpellEffect.PARTICLE ? 10 : 60;
                    for (int seconds = 3; seconds <= maximum; seconds++) {
                        int ticks = seconds * 20;
                        options.add(new OptionEntry(seconds + " seconds", "Effect duration.",
                                LesserGrimoireV2Menu.spellDurationButton(key.id, ticks),
                                selected == ticks));
                    }
                }
            }
            case REPLACE_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxReplaceTarget selected = actions.get(key.id).node().replaceTarget();
                for (FluxReplaceTarget target : FluxReplaceTarget.selectable())
                    options.add(new OptionEntry(target.displayName(), target.description(),
                            LesserGrimoireV2Menu.replaceTargetButton(key.id, target),
                            target == selected));
            }
            // The button carries the index into selectableIds, while selection compares the id
            // string. The description line shows that id.
            case BUFFS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                String selected = actions.get(key.id).node().buffEffectId();
                List<ResourceLocation> effects = FluxBuffRegistry.selectableIds();
                for (int i = 0; i < effects.size(); i++) {
                    String id = effects.get(i).toString();
                    options.add(new OptionEntry(FluxBuffRegistry.displayName(id), id,
                            LesserGrimoireV2Menu.buffEffectButton(key.id, i), id.equals(selected)));
                }
            }
            case DEBUFFS -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                String selected = actions.get(key.id).node().buffEffectId();
                List<ResourceLocation> effects = FluxDebuffRegistry.selectableIds();
                for (int i = 0; i < effects.size(); i++) {
                    String id = effects.get(i).toString();
                    options.add(new OptionEntry(FluxDebuffRegistry.displayName(id), id,
                            LesserGrimoireV2Menu.debuffEffectButton(key.id, i), id.equals(selected)));
                }
            }
            case ACTION_TARGET -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxTargetGroup selected = actions.get(key.id).node().targetGroup();
                for (FluxTargetGroup target : f_97732_.availableActionTargets(key.id))
                    options.add(new OptionEntry(target.displayName(), target.description(),
                            LesserGrimoireV2Menu.actionTargetButton(key.id, target),
                            target == selected));
            }
            case SEEK_ORDER -> {
                if (key.id < 0 || key.id >= actions.size()) { break; }
                FluxSeekOrder selected = actions.get(key.id).node().seekOrder();
                for (FluxSeekOrder order : FluxSeekOrder.selectable())
                    options.add(new OptionEntry(order.displayName(), order.description(),
                            LesserGrimoireV2Menu.seekOrderButton(key.id, order), order == selected));
            }
            // Nested events offer only what availableNestedEvents allows for this event. An
            // unknown id leaves the list empty.
            case NESTED_EVENT -> {
                FluxGraphIndexer.EventRef ref = eventRef(program, key.id);
                if (ref != null) {
                    FluxHitType selected = ref.rule().hitType();
                    for (FluxHitType hit : f_97732_.availableNestedEvents(key.id))
                        options.add(new OptionEntry(hit.displayName(), hit.description(),
                                LesserGrimoireV2Menu.nestedEventButton(key.id, hit), hit == selected));
                }
            }
            default -> { }
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(options);
    }
    /**
     * A dropdown with more than this many options, so 6 or more, is marked scrollable. Opening it
     * does not move the view, and the wheel then scrolls the canvas instead of zooming.
     */
    private static final int DROPDOWN_MAX_VISIBLE_OPTIONS = 5;

    /**
     * Adds one row per integer from min to max for an action-level setting. Both the current value
     * and the button id are chosen by kind, and an unlisted kind falls back to 0 for both.
     * Example: SPELL_SIZE for REWIND labels 1 as 1 second and 2 as 2 seconds, and for TIME labels
     * 3 as 3x3 chunks.
     */
    private void numericOptions(List<OptionEntry> out, int min, int max, int actionId, List<FluxGraphIndexer.ActionRef> actions, NodeKind kind) {
        if (actionId < 0 || actionId >= actions.size()) {
            return;
        }
        FluxActionNode action = actions.get(actionId).node();
        int selected = switch (kind) {
            case BOUNCE_COUNT -> action.bounceLimit();
            case AREA_RADIUS -> action.areaRadius();
            case CHAIN_RANGE -> action.chainRange();
            case CHAIN_COUNT -> action.chainCount();
            case SPLIT_COUNT -> action.splitCount();
            case PENETRATE_DEPTH -> action.penetrateDepth();
            case SPELL_SIZE -> action.spellSize();
            case SPELL_STRENGTH -> action.spellStrength();
            default -> 0;
        };
        for (int value = min; value <= max; value++) {
            int button = switch (kind) {
                case BOUNCE_COUNT -> LesserGrimoireV2Menu.actionBounceButton(actionId, value);
                case AREA_RADIUS -> LesserGrimoireV2Menu.actionAreaRadiusButton(actionId, value);
                case CHAIN_RANGE -> LesserGrimoireV2Menu.actionChainRangeButton(actionId, value);
                case CHAIN_COUNT -> LesserGrimoireV2Menu.actionChainCountButton(actionId, value);
                case SPLIT_COUNT -> LesserGrimoireV2Menu.actionSplitCountButton(actionId, value);
                case PENETRATE_DEPTH -> LesserGrimoireV2Menu.actionPenetrateButton(actionId, value);
                case SPELL_SIZE -> LesserGrimoireV2Menu.spellSizeButton(actionId, value);
                case SPELL_STRENGTH -> LesserGrimoireV2Menu.spellStrengthButton(actionId, value);
                default -> 0;
            };
            String val;
            if (kind == NodeKind.SPELL_SIZE && action.spell() == FluxSpellEffect.TIME) {
                val = value + "x" + value + " chunks";
            } else if (kind == NodeKind.SPELL_SIZE && action.spell() == FluxSpellEffect.REWIND) {
                val = value + (value == 1 ? " second" : " seconds");
            } else if (kind == NodeKind.SPELL_SIZE) {
                val = value + "x" + value;
            } else {
                val = Integer.toString(value);
            }
            out.add(new OptionEntry(val, "Select " + val + ".", button, value == selected));
        }
    }

    /**
     * The same pattern for integer settings of the Form nested under a Rain or Turn Into action.
     * Nothing is added when that Form is missing, and only RAIN_AIMED_SIZE gets an NxN label.
     */
    private void rainIntegerOptions(List<OptionEntry> out, int actionId, List<FluxGraphIndexer.ActionRef> actions, int min, int max, NodeKind kind) {
        if (actionId < 0 || actionId >= actions.size()) {
            return;
        }
        FluxFormNode form = actions.get(actionId).node().configurableNestedForm();
        if (form == null) {
            return;
        }
        int selected = switch (kind) {
            case RAIN_FORM_DEPTH -> form.depth();
            case RAIN_SELF_LENGTH -> form.selfLength();
            case RAIN_RAY_LENGTH -> form.rayLength();
            case RAIN_RAY_WIDTH -> form.rayWidth();
            case RAIN_AIMED_RANGE -> form.aimedRange();
            case RAIN_AIMED_SIZE -> form.aimedSize();
            default -> 0;
        };
        for (int value = min; value <= max; value++) {
            int button = switch (kind) {
                case RAIN_FORM_DEPTH -> LesserGrimoireV2Menu.rainDepthButton(actionId, value);
                case RAIN_SELF_LENGTH -> LesserGrimoireV2Menu.rainSelfLengthButton(actionId, value);
                case RAIN_RAY_LENGTH -> LesserGrimoireV2Menu.rainRayLengthButton(actionId, value);
                case RAIN_RAY_WIDTH -> LesserGrimoireV2Menu.rainRayWidthButton(actionId, value);
                case RAIN_AIMED_RANGE -> LesserGrimoireV2Menu.rainAimedRangeButton(actionId, value);
                case RAIN_AIMED_SIZE -> LesserGrimoireV2Menu.rainAimedSizeButton(actionId, value);
                default -> 0;
            };
            String val = kind == NodeKind.RAIN_AIMED_SIZE ? value + "x" + value : Integer.toString(value);
            out.add(new OptionEntry(val, "Select " + val + ".", button, value == selected));
        }
    }

    /**
     * The same pattern for a Split action's Form. It also adds nothing for ray length or width
     * when both the Split's owning Form and its own Form are RAY.
     */
    private void splitIntegerOptions(List<OptionEntry> out, int splitActionId, List<FluxGraphIndexer.ActionRef> actions, int min, int max, NodeKind kind) {
        if (splitActionId < 0 || splitActionId >= actions.size()) {
            return;
        }
        FluxGraphIndexer.ActionRef action = actions.get(splitActionId);
        FluxFormNode form = action.node().splitForm();
        if (form == null) {
            return;
        }
        if ((kind == NodeKind.SPLIT_RAY_LENGTH || kind == NodeKind.SPLIT_RAY_WIDTH)
                && action.formNode() != null
                && action.formNode().form() == FluxForm.RAY
                && form.form() == FluxForm.RAY) {
            return;
        }
        int selected = switch (kind) {
            case SPLIT_FORM_DEPTH -> form.depth();
            case SPLIT_RAY_LENGTH -> form.rayLength();
            case SPLIT_RAY_WIDTH -> form.rayWidth();
            case SPLIT_AIMED_RANGE -> form.aimedRange();
            case SPLIT_AIMED_SIZE -> form.aimedSize();
            default -> 0;
        };
        for (int value = min; value <= max; value++) {
            int button = switch (kind) {
                case SPLIT_FORM_DEPTH -> LesserGrimoireV2Menu.splitDepthButton(splitActionId, value);
                case SPLIT_RAY_LENGTH -> LesserGrimoireV2Menu.splitRayLengthButton(splitActionId, value);
                case SPLIT_RAY_WIDTH -> LesserGrimoireV2Menu.splitRayWidthButton(splitActionId, value);
                case SPLIT_AIMED_RANGE -> LesserGrimoireV2Menu.splitAimedRangeButton(splitActionId, value);
                case SPLIT_AIMED_SIZE -> LesserGrimoireV2Menu.splitAimedSizeButton(splitActionId, value);
                default -> 0;
            };
            String val = kind == NodeKind.SPLIT_AIMED_SIZE ? value + "x" + value : Integer.toString(value);
            out.add(new OptionEntry(val, "Select " + val + ".", button, value == selected));
        }
    }

    /**
     * Handles clicks in priority order: balance sliders, the close and reset buttons, anything
     * outside the canvas, then inside the canvas an open dropdown, small buttons, nodes and last a
     * canvas drag. Each check returns when it matches, so later ones never see that click.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Every left press hides tooltips until the mouse moves 6 pixels away from this point.
        if (button == 0) {
            suppressTooltipUntilMouseMoves = true;
            tooltipClickX = mouseX;
            tooltipClickY = mouseY;
        }
        if (button == 0 && f_97732_.isLecternDraft()) {
            BalanceSlider slider = sliderAt(mouseX, mouseY);
            if (slider != null) {
                draggingBalance = slider;
                updateTradeoff(slider, mouseX);
                return true;
            }
        }

        int resetX = resetX();
        int resetY = pageY() + 8;
        // Close clears the dropdown first. For a lectern draft it goes back to the lectern instead
        // of closing the screen.
        if (button == 0 && inside(mouseX, mouseY, closeX(), resetY, 16, 16)) {
            playFluxogramClick(true);
            openDropdown = null;
            if (f_97732_.isLecternDraft()) {
                returnToLectern();
            } else {
                this.m_7379_();
            }
            return true;
        }
        // Reset zeroes the pan and sends the view before sending the reset button, so a lectern
        // draft stores the top-left view. The zoom is left as it was.
        if (button == 0 && inside(mouseX, mouseY, resetX, resetY, 44, 16)) {
            playFluxogramClick(false);
            openDropdown = null;
            scrollY = 0.0d;
            scrollX = 0.0d;
            persistLecternView();
            return sendButton(152_000_000);
        }

        // A click outside the canvas closes any dropdown and passes on to super.
        if (!inside(mouseX, mouseY, viewX(), viewY(), viewWidth(), viewHeight())) {
            openDropdown = null;
            return super.m_6375_(mouseX, mouseY, button);
        }

        // From here on, hit tests use content coordinates, the same units the layout is built in.
        int cx = contentMouseX(mouseX);
        int cy = contentMouseY(mouseY);
        Layout layout = buildLayout();
        // While a dropdown is open, every canvas click goes to it, whatever the mouse button.
        // Buttons and nodes cannot be clicked until it closes.
        if (openDropdown != null) {
            return handleOpenDropdownClick(layout, cx, cy);
        }

        // Small buttons are tested before nodes, so a button lying over a node takes the click.
        // These tests and the node tests below answer any mouse button; only the drag start
        // further down checks for the left one.
        for (SmallButton small : layout.small) {
            if (inside(cx, cy, small.x, small.y, small.width, small.height)) {
                // × buttons play the delete sound and all others the normal click.
                playFluxogramClick("×".equals(small.text));
                switch (small.kind) {
                    case EXPAND_SPLIT_RAY_CONFIG -> {
                        return sendButton(LesserGrimoireV2Menu.splitRayConfigExpandedButton(small.id, true));
                    }
                    case COLLAPSE_SPLIT_RAY_CONFIG -> {
                        openDropdown = null;
                        return sendButton(LesserGrimoireV2Menu.splitRayConfigExpandedButton(small.id, false));
                    }
                    case EXPAND_RAIN_RAY_CONFIG -> {
                        return sendButton(LesserGrimoireV2Menu.rainRayConfigExpandedButton(small.id, true));
                    }
                    case COLLAPSE_RAIN_RAY_CONFIG -> {
                        openDropdown = null;
                        return sendButton(LesserGrimoireV2Menu.rainRayConfigExpandedButton(small.id, false));
                    }
                    case ADD_FORM_ACTION -> {
                        return sendButton(LesserGrimoireV2Menu.appendFormActionButton(small.id));
                    }
                    case ADD_SPLIT_FORM_ACTION -> {
                        return sendButton(LesserGrimoireV2Menu.appendSplitFormActionButton(small.id));
                    }
                    case ADD_RAIN_FORM_ACTION -> {
                        return sendButton(LesserGrimoireV2Menu.appendRainFormActionButton(small.id));
                    }
                    case ADD_TRIGGER_EVENT -> {
                        return sendButton(LesserGrimoireV2Menu.appendTriggerEventButton(small.id));
                    }
                    case ADD_CONTINUATION_EVENT -> {
                        return sendButton(LesserGrimoireV2Menu.appendContinuationEventButton(small.id));
                    }
                    case DELETE_FORM -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFormButton(small.id));
                    }
                    case DELETE_NEXT -> {
                        return sendButton(LesserGrimoireV2Menu.deleteNextActionButton(small.id));
                    }
                    case DELETE_EVENT -> {
                        return sendButton(LesserGrimoireV2Menu.deleteEventButton(small.id));
                    }
                    case DELETE_ACTION -> {
                        return sendButton(LesserGrimoireV2Menu.deleteActionButton(small.id));
                    }
                    case ADD_NEXT -> {
                        return sendButton(LesserGrimoireV2Menu.appendNextActionButton(small.id));
                    }
                    case ADD_FORM_RAY_CURVES -> {
                        return sendButton(LesserGrimoireV2Menu.addFormRayCurvesButton(small.id));
                    }
                    case DELETE_FORM_RAY_CURVES -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFormRayCurvesButton(small.id));
                    }
                    case ADD_FORM_RAY_MODE -> {
                        return sendButton(LesserGrimoireV2Menu.addFormRayModeButton(small.id));
                    }
                    case DELETE_FORM_RAY_MODE -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFormRayModeButton(small.id));
                    }
                    case ADD_BREAK_TOOL -> {
                        return sendButton(LesserGrimoireV2Menu.addBreakToolButton(small.id));
                    }
                    case DELETE_BREAK_TOOL -> {
                        return sendButton(LesserGrimoireV2Menu.deleteBreakToolButton(small.id));
                    }
                    case ADD_FORTUNE -> {
                        return sendButton(LesserGrimoireV2Menu.addFortuneButton(small.id));
                    }
                    case DELETE_FORTUNE -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFortuneButton(small.id));
                    }
                    case ADD_SPLIT_RAY_CURVES -> {
                        return sendButton(LesserGrimoireV2Menu.addSplitRayCurvesButton(small.id));
                    }
                    case DELETE_SPLIT_RAY_CURVES -> {
                        return sendButton(LesserGrimoireV2Menu.deleteSplitRayCurvesButton(small.id));
                    }
                    case ADD_RAIN_RAY_CURVES -> {
                        return sendButton(LesserGrimoireV2Menu.addRainRayCurvesButton(small.id));
                    }
                    case DELETE_RAIN_RAY_CURVES -> {
                        return sendButton(LesserGrimoireV2Menu.deleteRainRayCurvesButton(small.id));
                    }
                    case ADD_SPLIT_RAY_MODE -> {
                        return sendButton(LesserGrimoireV2Menu.addSplitRayModeButton(small.id));
                    }
                    case DELETE_SPLIT_RAY_MODE -> {
                        return sendButton(LesserGrimoireV2Menu.deleteSplitRayModeButton(small.id));
                    }
                    case ADD_FORM_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.addFormProjectilePhysicsButton(small.id));
                    }
                    case DELETE_FORM_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFormProjectilePhysicsButton(small.id));
                    }
                    case ADD_SPLIT_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.addSplitProjectilePhysicsButton(small.id));
                    }
                    case DELETE_SPLIT_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.deleteSplitProjectilePhysicsButton(small.id));
                    }
                    case ADD_RAIN_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.addRainProjectilePhysicsButton(small.id));
                    }
                    case DELETE_RAIN_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.deleteRainProjectilePhysicsButton(small.id));
                    }
                    case ADD_FORM_PROJECTILE_TYPE -> {
                        return sendButton(LesserGrimoireV2Menu.addFormProjectileTypeButton(small.id));
                    }
                    case DELETE_FORM_PROJECTILE_TYPE -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFormProjectileTypeButton(small.id));
                    }
                    case ADD_FORM_PROJECTILE_TRAIL -> {
                        return sendButton(LesserGrimoireV2Menu.addFormProjectileTrailButton(small.id));
                    }
                    case DELETE_FORM_PROJECTILE_TRAIL -> {
                        return sendButton(LesserGrimoireV2Menu.deleteFormProjectileTrailButton(small.id));
                    }
                    case ADD_SPLIT_PROJECTILE_TYPE -> {
                        return sendButton(LesserGrimoireV2Menu.addSplitProjectileTypeButton(small.id));
                    }
                    case DELETE_SPLIT_PROJECTILE_TYPE -> {
                        return sendButton(LesserGrimoireV2Menu.deleteSplitProjectileTypeButton(small.id));
                    }
                    case ADD_SPLIT_PROJECTILE_TRAIL -> {
                        return sendButton(LesserGrimoireV2Menu.addSplitProjectileTrailButton(small.id));
                    }
                    case DELETE_SPLIT_PROJECTILE_TRAIL -> {
                        return sendButton(LesserGrimoireV2Menu.deleteSplitProjectileTrailButton(small.id));
                    }
                    case ADD_RAIN_PROJECTILE_TYPE -> {
                        return sendButton(LesserGrimoireV2Menu.addRainProjectileTypeButton(small.id));
                    }
                    case DELETE_RAIN_PROJECTILE_TYPE -> {
                        return sendButton(LesserGrimoireV2Menu.deleteRainProjectileTypeButton(small.id));
                    }
                    case ADD_RAIN_PROJECTILE_TRAIL -> {
                        return sendButton(LesserGrimoireV2Menu.addRainProjectileTrailButton(small.id));
                    }
                    case DELETE_RAIN_PROJECTILE_TRAIL -> {
                        return sendButton(LesserGrimoireV2Menu.deleteRainProjectileTrailButton(small.id));
                    }
                    case DELETE_SPELL_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.deleteSpellProjectilePhysicsButton(small.id));
                    }
                    case DELETE_RAIN_SPELL -> {
                        return sendButton(LesserGrimoireV2Menu.clearRainSpellButton(small.id));
                    }
                    case DELETE_RAIN_FORM -> {
                        return sendButton(LesserGrimoireV2Menu.clearRainFormButton(small.id));
                    }
                    case ADD_SPELL_PROJECTILE_PHYSICS -> {
                        return sendButton(LesserGrimoireV2Menu.addSpellProjectilePhysicsButton(small.id));
                    }
                    case EXPAND_FORM_RAY_CONFIG -> {
                        return sendButton(LesserGrimoireV2Menu.formRayConfigExpandedButton(small.id, true));
                    }
                    case COLLAPSE_FORM_RAY_CONFIG -> {
                        openDropdown = null;
                        return sendButton(LesserGrimoireV2Menu.formRayConfigExpandedButton(small.id, false));
                    }
                    // Yellow expand and collapse change the local token set first, so the next
                    // layout already shows the result, and then tell the server.
                    case EXPAND_YELLOW_CONFIG -> {
                        if (small.configKey != null) {
                            int token = configToken(small.configKey);
                            expandedSecondaryYellowConfigs.add(token);
                            sendButton(LesserGrimoireV2Menu.yellowConfigExpandedButton(token, true));
                        }
                        openDropdown = null;
                        return true;
                    }
                    case COLLAPSE_YELLOW_CONFIG -> {
                        if (small.configKey != null) {
                            int token = configToken(small.configKey);
                            expandedSecondaryYellowConfigs.remove(token);
                            sendButton(LesserGrimoireV2Menu.yellowConfigExpandedButton(token, false));
                            // Collapsing a row whose dropdown is open also closes that dropdown,
                            // since its header node is about to disappear.
                            if (openDropdown != null && openDropdown.key.equals(small.configKey)) {
                                openDropdown = null;
                            }
                        }
                        return true;
                    }
                }
                // Kinds without a case here still use up the click after the sound.
                return true;
            }
        }

        for (Node node : layout.nodes) {
            if (inside(cx, cy, node.x, node.y, node.width, node.height)) {
                playFluxogramClick(false);
                List<OptionEntry> options = optionsFor(node.key);
                // Example: 6 options make the dropdown scrollable. With 5 or fewer, ensureVisible
                // brings the node plus 16 pixels per row, at least 118 wide, into view.
                boolean scroll = options.size() > DROPDOWN_MAX_VISIBLE_OPTIONS;
                openDropdown = new OpenDropdown(node.key, scroll, scrollX, scrollY);
                if (!scroll) {
                    ensureVisible(node.x, node.y, Math.max(node.width, 118), node.height + options.size() * 16);
                }
                return true;
            }
        }

        // A left press on empty canvas starts panning, and the press position seeds
        // updateCanvasDrag's deltas.
        if (button == 0) {
            draggingCanvas = true;
            lastCanvasDragMouseX = mouseX;
            lastCanvasDragMouseY = mouseY;
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }
    /**
     * Title and description lines for a hover tooltip.
     */
    private record TooltipInfo(String title, String description) {}

    /**
     * Handles clicks while a dropdown is open. The header closes it, a row sends its button, and
     * anything else just closes it; every path uses up the click. For a scrollable list, the pan
     * at opening is put back before the button is sent.
     */
    private boolean handleOpenDropdownClick(Layout layout, double mouseX, double mouseY) {
        Node top = layout.find(openDropdown.key);
        // The header is missing when the program changed while the list was open.
        if (top == null) {
            openDropdown = null;
            return true;
        }

        if (inside(mouseX, mouseY, top.x, top.y, top.width, top.height)) {
            playFluxogramClick(false);
            openDropdown = null;
            return true;
        }

        List<OptionEntry> options = optionsFor(openDropdown.key);
        for (int i = 0; i < options.size(); i++) {
            int oy = top.y + top.height + i * 16;
            // Rows are hit-tested at least 118 pixels wide.
            if (inside(mouseX, mouseY, top.x, oy, Math.max(top.width, 118), 16)) {
                int chosenId = options.get(i).buttonId();
                playFluxogramClick(false);
                // The dropdown is cleared before clampScroll runs. contentWidth and contentHeight
                // would otherwise still count the list and allow a pan that is too large.
                OpenDropdown closing = openDropdown;
                openDropdown = null;
                if (closing.scrollable) {
                    scrollX = closing.originalScrollX;
                    scrollY = closing.originalScrollY;
                    clampScroll();
                    persistLecternView();
                }
                return sendButton(chosenId);
            }
        }

        openDropdown = null;
        return true;
    }

    /**
     * Drag events go to an active slider first, then to canvas panning. The drag deltas passed in
     * are not used, because updateCanvasDrag keeps its own last position.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggingBalance != null) {
            updateTradeoff(draggingBalance, mouseX);
            return true;
        }
        if (button == 0 && draggingCanvas) {
            updateCanvasDrag(mouseX, mouseY);
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    /**
     * Release ends a slider drag and sends the tradeoff. Otherwise it applies the last pan step,
     * ends panning and sends the view.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && draggingBalance != null) {
            draggingBalance = null;
            persistLecternBalance();
            return true;
        }
        if (button == 0 && draggingCanvas) {
            updateCanvasDrag(mouseX, mouseY);
            draggingCanvas = false;
            persistLecternView();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    /**
     * Each wheel step inside the canvas either scrolls an open scrollable dropdown or zooms, and
     * then saves the view.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (inside(mouseX, mouseY, viewX(), viewY(), viewWidth(), viewHeight()) && delta != 0) {
            // While a scrollable dropdown is open, the wheel scrolls vertically instead of zooming.
            if (openDropdown != null && openDropdown.scrollable) {
                // Moves delta * 48 screen pixels. At zoom 0.5 one notch moves 96 content units.
                scrollY = clamp(scrollY - delta * SCROLLABLE_DROPDOWN_STEP_PIXELS / zoom, 0, maxScrollY());
                return true;
            }
            // Zoom around the content point under the cursor.
            double oldZoom = zoom;
            // Example: scrollX 100 with the cursor 50 pixels into the view at zoom 1 gives content
            // x 150. One notch up makes zoom 1.12 and scrollX 150 - 50 / 1.12 ≈ 105.4, so x 150
            // stays under the cursor.
            double contentX = scrollX + (mouseX - viewX()) / oldZoom;
            double contentY = scrollY + (mouseY - viewY()) / oldZoom;
            zoom = clampZoom(oldZoom * Math.pow(ZOOM_STEP, delta));
            scrollX = contentX - (mouseX - viewX()) / zoom;
            scrollY = contentY - (mouseY - viewY()) / zoom;
            clampScroll();
            // Sent on every wheel step, so a lectern draft keeps the latest zoom even if the
            // screen is closed some other way.
            persistLecternView();
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Saves the lectern balance and view, clears the dropdown and drag state, then lets super
     * close.
     */
    @Override
    public void m_7379_() { persistLecternBalance(); persistLecternView(); openDropdown = null; draggingCanvas = false; draggingBalance = null; super.m_7379_(); }

    /**
     * Saves the balance and view like closing does, then sends the fixed button id 299999999. The
     * screen is not closed here.
     */
    private void returnToLectern() {
        persistLecternBalance();
        persistLecternView();
        openDropdown = null;
        draggingCanvas = false;
        draggingBalance = null;
        sendButton(299999999);
    }

    /**
     * Saves the balance and view once more before super.
     */
    @Override
    public void m_7861_() { persistLecternBalance(); persistLecternView(); super.m_7861_(); }
    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {}
    /**
     * Each frame it keeps panning in step with the mouse even when no drag event arrives, renders,
     * then shows a hover tooltip. No tooltip is shown right after a click, while a dropdown is
     * open or while a drag is in progress.
     */
    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        if (draggingCanvas) updateCanvasDrag(mx, my);
        m_280273_(g); super.m_88315_(g, mx, my, pt);
        if (suppressTooltipUntilMouseMoves) {
            double dx = mx - tooltipClickX, dy = my - tooltipClickY;
            // 36 is 6 squared, so tooltips come back once the mouse is 6 pixels from where it was
            // clicked.
            if (dx * dx + dy * dy >= 36) suppressTooltipUntilMouseMoves = false;
        }
        if (!suppressTooltipUntilMouseMoves && openDropdown == null && !draggingCanvas && draggingBalance == null) {
            TooltipInfo hovered = hoveredTooltip(mx, my);
            if (hovered != null) {
                g.m_280666_(f_96547_, List.of(Component.m_237113_(hovered.title).m_130940_(ChatFormatting.GOLD), Component.m_237113_(hovered.description).m_130940_(ChatFormatting.GRAY)), tooltipAnchorX(mx), tooltipAnchorY(my));
            }
        }
    }

    /**
     * Anchors the tooltip 12 pixels right of the mouse, kept at least 12 pixels inside both sides
     * as given by f_96543_.
     */
    private int tooltipAnchorX(int mouseX) {
        return Math.min(f_96543_ - 12, Math.max(12, mouseX + 12));
    }

    /**
     * Anchors the tooltip 10 pixels below the mouse, kept at least 12 pixels inside the top and
     * bottom as given by f_96544_.
     */
    private int tooltipAnchorY(int mouseY) {
        return Math.min(f_96544_ - 12, Math.max(12, mouseY + 10));
    }
    /**
     * Checks the header controls first, then the sliders, then canvas content in content
     * coordinates: small buttons, the add-event nodes and the rows of an open dropdown. Other
     * nodes give no tooltip.
     */
    private TooltipInfo hoveredTooltip(double mouseX, double mouseY) {
        int closeY = pageY() + 8, resetX = resetX();
        if (inside(mouseX, mouseY, closeX(), closeY, 16, 16)) return new TooltipInfo("Close", f_97732_.isLecternDraft() ? "Saves the Fluxogram and returns to the Magic Lectern." : "Saves and closes the Spell Fluxogram.");
        if (inside(mouseX, mouseY, resetX, closeY, 44, 16)) return new TooltipInfo("Reset", "Deletes every Form and its complete subtree.");
        int statusX = resetX - 17;
        if (inside(mouseX, mouseY, statusX - 2, pageY() + 10, 13, 13)) return f_97732_.isFluxogramValid() ? new TooltipInfo("Valid Spell Fluxogram", "The server validator accepts this spell graph.") : new TooltipInfo("Incomplete Spell Fluxogram", firstMissingRequirement());
        if (f_97732_.isLecternDraft()) {
            BalanceSlider which = sliderAt(mouseX, mouseY);
            if (which == BalanceSlider.MANA) return new TooltipInfo(FluxSpellRuntime.hasChanneledForm(f_97732_.getGrimoireStack()) ? "Mana per Second" : "Mana Cost", "Higher mana reduces cooldown. Both controls share one stable balance value.");
            if (which == BalanceSlider.COOLDOWN) return new TooltipInfo("Cooldown", "A longer cooldown lowers mana cost. Both controls share one stable balance value.");
        }
        if (!inside(mouseX, mouseY, viewX(), viewY(), viewWidth(), viewHeight())) return null;
        int mx = contentMouseX(mouseX), my = contentMouseY(mouseY);
        Layout layout = buildLayout();
        for (SmallButton small : layout.small) {
            if (!inside(mx, my, small.x, small.y, small.width, small.height)) continue;
            // A switch expression over SmallKind must name every constant, so a new SmallKind
            // needs a tooltip case here before it compiles.
            return switch (small.kind) {
                case EXPAND_YELLOW_CONFIG -> new TooltipInfo("Expand Configuration", "Shows only this related yellow configuration box.");
                case COLLAPSE_YELLOW_CONFIG -> new TooltipInfo("Collapse Configuration", "Returns only this related yellow configuration to [+].");
                case DELETE_FORM -> new TooltipInfo("Delete Form", "Deletes this Form and all nested Events and Actions.");
                case ADD_FORM_ACTION, ADD_SPLIT_FORM_ACTION, ADD_RAIN_FORM_ACTION -> new TooltipInfo("Add Form Action", "Adds a Form launch modifier. Ordinary Form Actions are single-step; Omni and Rain-created Seek may continue into their configured chain.");
                case DELETE_EVENT -> new TooltipInfo("Delete Event", "Deletes this Event and its complete nested Action subtree.");
                case DELETE_ACTION -> new TooltipInfo("Delete Action", "Deletes this Action and every Event or Action beneath it.");
                case ADD_NEXT -> new TooltipInfo("Add Action", "Adds another non-repeating Action one tick after this one.");
                case DELETE_NEXT -> new TooltipInfo("Delete Action Chain", "Deletes the next Action and every Action beneath it.");
                case ADD_CONTINUATION_EVENT -> new TooltipInfo("Add Event", "Adds an Event used by Scan Area, Chain, Delay, Seek, Orbit, Particle, Wither Skull, or after Bounce or Penetrate completes.");
                case ADD_TRIGGER_EVENT -> new TooltipInfo("Add Trigger Event", "Adds the optional Event used by Nothing, Stay, Orbit, or Wither Skull.");
                case EXPAND_FORM_RAY_CONFIG, EXPAND_SPLIT_RAY_CONFIG, EXPAND_RAIN_RAY_CONFIG -> new TooltipInfo("Expand Ray Configuration", "Shows the Ray configuration boxes and remembers this state when the UI closes.");
                case COLLAPSE_FORM_RAY_CONFIG, COLLAPSE_SPLIT_RAY_CONFIG, COLLAPSE_RAIN_RAY_CONFIG -> new TooltipInfo("Collapse Ray Configuration", "Hides the Ray configuration boxes while keeping their selected values and saved expansion state.");
                case ADD_FORM_RAY_CURVES, ADD_SPLIT_RAY_CURVES, ADD_RAIN_RAY_CURVES -> new TooltipInfo("Add Amount of Curves", "Adds the optional Amount of Curves box for Curve Path. Values: 1-20.");
                case DELETE_FORM_RAY_CURVES, DELETE_SPLIT_RAY_CURVES, DELETE_RAIN_RAY_CURVES -> new TooltipInfo("Remove Amount of Curves", "Removes the optional Amount of Curves box and restores one curve.");
                case ADD_FORM_RAY_MODE, ADD_SPLIT_RAY_MODE -> new TooltipInfo("Add Ray Mode", "Adds the optional Ray mode box. Default: Channeled.");
                case DELETE_FORM_RAY_MODE, DELETE_SPLIT_RAY_MODE -> new TooltipInfo("Remove Ray Mode", "Removes the optional Ray mode box and restores Channeled.");
                case ADD_BREAK_TOOL -> new TooltipInfo("Add Break Tool", "Adds the optional tool box. Default: Normal.");
                case DELETE_BREAK_TOOL -> new TooltipInfo("Remove Break Tool", "Removes the optional tool box and restores Normal.");
                case ADD_FORTUNE -> new TooltipInfo("Add Fortune", "Adds the optional Fortune box. Default: Not Applied.");
                case DELETE_FORTUNE -> new TooltipInfo("Remove Fortune", "Removes the optional Fortune box and restores Not Applied.");
                case ADD_FORM_PROJECTILE_PHYSICS, ADD_SPLIT_PROJECTILE_PHYSICS, ADD_RAIN_PROJECTILE_PHYSICS, ADD_SPELL_PROJECTILE_PHYSICS -> new TooltipInfo("Add Projectile Physics", "Adds the optional physics box. Default: None.");
                case DELETE_FORM_PROJECTILE_PHYSICS, DELETE_SPLIT_PROJECTILE_PHYSICS, DELETE_RAIN_PROJECTILE_PHYSICS, DELETE_SPELL_PROJECTILE_PHYSICS -> new TooltipInfo("Remove Projectile Physics", "Removes the optional physics box and restores None.");
                case ADD_FORM_PROJECTILE_TYPE, ADD_SPLIT_PROJECTILE_TYPE, ADD_RAIN_PROJECTILE_TYPE -> new TooltipInfo("Add Projectile Type", "Adds the optional projectile appearance box. Default: Amethyst Shard.");
                case DELETE_FORM_PROJECTILE_TYPE, DELETE_SPLIT_PROJECTILE_TYPE, DELETE_RAIN_PROJECTILE_TYPE -> new TooltipInfo("Remove Projectile Type", "Restores the default Amethyst Shard appearance.");
                case ADD_FORM_PROJECTILE_TRAIL, ADD_SPLIT_PROJECTILE_TRAIL, ADD_RAIN_PROJECTILE_TRAIL -> new TooltipInfo("Add Projectile Trail", "Adds the optional visual trail box. Default: None.");
                case DELETE_FORM_PROJECTILE_TRAIL, DELETE_SPLIT_PROJECTILE_TRAIL, DELETE_RAIN_PROJECTILE_TRAIL -> new TooltipInfo("Remove Projectile Trail", "Removes the visual trail.");
                case DELETE_RAIN_SPELL -> new TooltipInfo("Remove Rain Spell", "Removes the selected Spell and all of its Rain-specific configurations.");
                case DELETE_RAIN_FORM -> new TooltipInfo("Remove Rain Form", "Removes the selected nested Form and its complete branch.");
            };
        }
        // Only the three add-event node kinds have a tooltip. The loop goes on past other nodes,
        // so dropdown rows drawn over them can still answer below.
        for (Node node : layout.nodes) if (inside(mx, my, node.x, node.y, node.width, node.height)) {
            if (node.key().kind() == NodeKind.ADD_MAIN_EVENT) return new TooltipInfo("Add Form Event", "Adds an Event branch to this Form. Choose what the Form detects, then configure the Event's Target and Action.");
            if (node.key().kind() == NodeKind.ADD_SPLIT_EVENT || node.key().kind() == NodeKind.ADD_RAIN_EVENT) return new TooltipInfo("Add Form Event", "Adds an Event branch to this nested Form. Choose what it detects, then configure the Event's Target and Action.");
        }
        if (openDropdown != null) {
            Node top = layout.find(openDropdown.key);
            if (top != null) {
                List<OptionEntry> options = optionsFor(openDropdown.key);
                for (int i = 0; i < options.size(); i++) {
                    int oy = top.y + top.height + i * 16;
                    if (inside(mx, my, top.x, oy, Math.max(top.width, 118), 16)) return new TooltipInfo(options.get(i).name, options.get(i).description);
                }
            }
        }
        return null;
    }
    /**
     * Null for an id outside the indexer's current event list.
     */
    private FluxGraphIndexer.EventRef eventRef(FluxProgram program, int eventId) {
        List<FluxGraphIndexer.EventRef> events = FluxGraphIndexer.events(program);
        return eventId >= 0 && eventId < events.size() ? events.get(eventId) : null;
    }
    /**
     * Whole speeds print without decimals: 20.0 gives Speed 20 b/s and 2.5 gives Speed 2.5 b/s.
     */
    private String speedText(double speed) { return "Speed " + (speed == Math.rint(speed) ? Integer.toString((int) speed) : Double.toString(speed)) + " b/s"; }
    /**
     * At least 430. With a dropdown open, the extent includes the list's width, at least 118, plus
     * 20.
     */
    private int contentWidth() { Layout layout = buildLayout(); int extent = layout.maxX; if (openDropdown != null) { Node top = layout.find(openDropdown.key); if (top != null) extent = Math.max(extent, top.x + Math.max(top.width, 118) + 20); } return Math.max(430, extent); }
    /**
     * Open dropdown rows, 16 each plus 12, count toward the height. This is what lets the wheel
     * scroll a long list into view.
     */
    private int contentHeight() { Layout layout = buildLayout(); int extent = layout.maxY; if (openDropdown != null) { Node top = layout.find(openDropdown.key); if (top != null) extent = Math.max(extent, top.y + top.height + optionsFor(openDropdown.key).size() * 16 + 12); } return Math.max(viewHeight(), extent); }
    /**
     * Content units visible across the view: a 400-pixel view at zoom 0.5 shows 800.
     */
    private int visibleContentWidth() { return Math.max(1, (int) Math.floor(viewWidth() / zoom)); }
    private int visibleContentHeight() { return Math.max(1, (int) Math.floor(viewHeight() / zoom)); }
    private int maxScrollX() { return Math.max(0, contentWidth() - visibleContentWidth()); }
    private int maxScrollY() { return Math.max(0, contentHeight() - visibleContentHeight()); }
    /**
     * Both limits come from a freshly built layout, so shrinking content pulls the pan back at
     * once.
     */
    private void clampScroll() { scrollX = clamp(scrollX, 0, maxScrollX()); scrollY = clamp(scrollY, 0, maxScrollY()); }
    /**
     * Moves the view by the least amount that shows the box. The right and bottom checks run last,
     * so a box larger than the view ends up lined up with its right or bottom edge.
     */
    private void ensureVisible(int x, int y, int width, int height) { int viewW = visibleContentWidth(), viewH = visibleContentHeight(); if (x < scrollX) scrollX = x; if (x + width > scrollX + viewW) scrollX = x + width - viewW; if (y < scrollY) scrollY = y; if (y + height > scrollY + viewH) scrollY = y + height - viewH; clampScroll(); }
    /**
     * A 13-high button in a 16-high row: (16 - 13) / 2, rounded down.
     */
    private int centeredSmallY(int parentY) { return parentY + 1; }
    // Packs kind, id and aux into a single token: kind << 19 | (id + 1) << 3 | (aux + 1).
    private int configToken(NodeKey key) { int id = clamp(key.id(), -1, 0xfffe) + 1, aux = clamp(key.aux(), -1, 6) + 1; return (key.kind().ordinal() << 19) | (id << 3) | aux; }

    /**
     * Inverse of the canvas transform. Taking the floor keeps negative fractions in the correct
     * cell.
     */
    private int contentMouseX(double mouseX) { return (int) Math.floor(scrollX + (mouseX - viewX()) / zoom); }
    private int contentMouseY(double mouseY) { return (int) Math.floor(scrollY + (mouseY - viewY()) / zoom); }
    /**
     * Delete buttons get their own sound, volume factor 1.0.
     */
    private void playFluxogramClick(boolean delete) {
        SoundEvent sound = delete ? ModSounds.FLUXOGRAM_DELETE_CLICK.get() : ModSounds.FLUXOGRAM_CLICK.get();
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119752_(sound, 1.0f));
    }
    /**
     * Sends the id together with f_97732_.f_38840_ in an IModeMenuActionC2SPacket and always
     * returns true, so callers can return its result as handled.
     */
    private boolean sendButton(int id) { IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(f_97732_.f_38840_, id)); return true; }
    private void drawCentered(GuiGraphics g, String s, int center, int y, int color) { g.m_280056_(f_96547_, s, center - f_96547_.m_92895_(s) / 2, y, color, false); }
    /**
     * Centred horizontally by string width and vertically with f_92710_. Both offsets stop at 0,
     * so text wider than the box starts at its left edge.
     */
    private void drawCenteredInBox(GuiGraphics g, String text, int x, int y, int width, int height, int color) { int textX = x + Math.max(0, (width - f_96547_.m_92895_(text)) / 2); int textY = y + Math.max(0, (height - f_96547_.f_92710_ + 1) / 2); g.m_280056_(f_96547_, text, textX, textY, color, false); }
    /**
     * Example with max 6: Projectile becomes Proje…, and null becomes an empty string.
     */
    private String trim(String s, int max) { return s == null ? "" : s.length() <= max ? s : s.substring(0, Math.max(0, max - 1)) + "\u2026"; }
    private int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }
    private double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Pages start 10 pixels right of f_97735_ and 10 below f_97736_, both of which m_7856_ sets to
     * 0.
     */
    private int leftPageX() { return f_97735_ + 10; }
    private int pageY() { return f_97736_ + 10; }
    /**
     * The spread and page sizes are 20 less than the stored size, with floors of 120 and 100.
     */
    private int spreadWidth() { return Math.max(120, f_97726_ - 20); }
    private int pageHeight() { return Math.max(100, f_97727_ - 20); }
    /**
     * Example: pageHeight 300 gives a 254-high canvas, or 243 for a lectern draft.
     */
    private int viewWidth() { return Math.max(1, spreadWidth() - 16); }
    private int viewHeight() { return Math.max(1, pageHeight() - viewYOffset() - 8); }

    // The lectern draft shows the balance sliders above the canvas, so the canvas starts lower.
    private int viewYOffset() { return f_97732_.isLecternDraft() ? LECTERN_VIEW_Y_OFFSET : VIEW_Y_OFFSET; }
    private int viewX() { return leftPageX() + VIEW_X_OFFSET; }
    private int viewY() { return pageY() + viewYOffset(); }
    /**
     * Reset sits 76 pixels from the spread's right edge. Close is 48 pixels right of Reset, so its
     * 16-pixel box ends 12 pixels from that edge.
     */
    private int resetX() { return leftPageX() + spreadWidth() - 76; }
    private int closeX() { return resetX() + 48; }
    /**
     * Half-open test: points on the right or bottom edge count as outside.
     */
    private boolean inside(double mx, double my, int x, int y, int w, int h) { return mx >= x && mx < x + w && my >= y && my < y + h; }

    /**
     * The hit areas run from pageY + 29 to pageY + 47 and reach 3 pixels past each end of the
     * track. They match drawBalanceControls's ±9 offsets around the centre.
     */
    private BalanceSlider sliderAt(double mouseX, double mouseY) {
        if (!f_97732_.isLecternDraft()) return null;
        int width = sliderWidth();
        int center = leftPageX() + spreadWidth() / 2;
        int manaX = center - 9 - width;
        int cooldownX = center + 9;
        int y = pageY() + 29;
        if (inside(mouseX, mouseY, manaX - 3, y, width + 6, 18)) return BalanceSlider.MANA;
        if (inside(mouseX, mouseY, cooldownX - 3, y, width + 6, 18)) return BalanceSlider.COOLDOWN;
        return null;
    }

    /**
     * Clamped to the 70..150 range. Example: spreadWidth 600 gives 225, which is cut to 150.
     */
    private int sliderWidth() {
        return Math.min(150, Math.max(70, (spreadWidth() - 150) / 2));
    }

    // The mana slider grows the tradeoff left to right, the cooldown slider the other way round.
    private void updateTradeoff(BalanceSlider slider, double mouseX) {
        int width = sliderWidth();
        int center = leftPageX() + spreadWidth() / 2;
        int x = slider == BalanceSlider.MANA ? center - 9 - width : center + 9;
        // Example: on a 125-wide track with the mouse 25 pixels in, the fraction is 0.2, which
        // gives tradeoff 200 on the mana slider and 800 on the cooldown slider.
        double normalized = clamp01((mouseX - x) / width);
        localTradeoff = clamp((int) Math.round((slider == BalanceSlider.MANA ? normalized : 1.0 - normalized) * 1000.0), 0, 1000);
    }

    /**
     * Mouse motion is divided by zoom so the content under the cursor follows it one to one. At
     * zoom 2 a 10-pixel move pans 5 units.
     */
    private void updateCanvasDrag(double mouseX, double mouseY) {
        double deltaX = mouseX - lastCanvasDragMouseX;
        double deltaY = mouseY - lastCanvasDragMouseY;
        lastCanvasDragMouseX = mouseX;
        lastCanvasDragMouseY = mouseY;
        // With no movement, nothing changes. m_88315_ calls this every frame during a drag.
        if (deltaX == 0.0 && deltaY == 0.0) return;
        scrollX = clamp(scrollX - deltaX / zoom, 0.0, maxScrollX());
        scrollY = clamp(scrollY - deltaY / zoom, 0.0, maxScrollY());
    }

    /**
     * Only lectern drafts with a known position send anything.
     */
    private void persistLecternBalance() {
        if (f_97732_.isLecternDraft() && f_97732_.lecternPos() != null) {
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.tradeoff(f_97732_.lecternPos(), localTradeoff));
        }
    }

    /**
     * Pan is sent rounded to whole content units and zoom in thousandths, so 1.12 goes as 1120,
     * the form m_7856_ reads back.
     */
    private void persistLecternView() {
        if (f_97732_.isLecternDraft() && f_97732_.lecternPos() != null) {
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.canvasPan(f_97732_.lecternPos(),
                    (int) Math.round(scrollX), (int) Math.round(scrollY)));
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.canvasZoom(f_97732_.lecternPos(),
                    (int) Math.round(zoom * 1000.0)));
        }
    }

    /**
     * Reports the first problem found, in this order: no Forms, a Form with no type, an incomplete
     * Form. If none applies, it gives a general message.
     */
    private String firstMissingRequirement() {
        FluxProgram program = f_97732_.program();
        if (program.forms().isEmpty()) return "Add at least one Form.";
        for (FluxFormNode form : program.forms()) {
            if (form == null || form.form().isEmpty()) return "Choose a Form.";
            if (!form.isComplete()) return "Complete every Form, Event, and Action branch.";
        }
        return "Complete every required Fluxogram connection.";
    }

    /**
     * Turns a completeness flag into the coloured line modes. NORMAL is only ever passed in
     * directly.
     */
    private static FluxLineMode lineMode(boolean complete) {
        return complete ? FluxLineMode.VALID : FluxLineMode.INVALID;
    }

    private static double clamp01(double value) {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * Keeps zoom between 0.10 and 2.0 for both restored and wheel-driven values.
     */
    private static double clampZoom(double value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    /**
     * Example: -10 modulo 512 gives 502 instead of -10.
     */
    private static double positiveModulo(double value, double modulus) {
        double result = value % modulus;
        return result < 0.0 ? result + modulus : result;
    }

    /**
     * 0 or less gives none, 500 gives 0.50s, 3000 gives 3s and 2500 gives 2.5s. Locale.ROOT keeps
     * the decimal point a dot.
     */
    private static String formatCooldown(long millis) {
        if (millis <= 0L) return "none";
        double seconds = millis / 1000.0;
        if (millis < 1000L) return String.format(Locale.ROOT, "%.2fs", seconds);
        if (millis % 1000L == 0L) return millis / 1000L + "s";
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    /**
     * Ordinals feed configToken, whose tokens go out through yellowConfigExpandedButton and come
     * back from the menu's expandedYellowConfigs. Inserting or reordering constants changes the
     * tokens of every later kind, so new kinds belong at the end. Example: RAY_WIDTH, ordinal 11,
     * with id 2 and aux -1 gives 11 << 19 | 3 << 3 | 0 = 5767192. Since id is clamped to at most
     * 0xfffe and aux to -1..6, the three fields never overlap.
     */
    private enum NodeKind {
        ADD_FORM,
        FORM,
        FORM_SPEED,
        FORM_PROJECTILE_PHYSICS,
        FORM_PROJECTILE_TYPE,
        FORM_PROJECTILE_TRAIL,
        FORM_DEPTH,
        FORM_SELF_POSITION,
        FORM_SELF_LENGTH,
        FORM_SELF_WIDTH,
        RAY_LENGTH,
        RAY_WIDTH,
        RAY_AMOUNT,
        RAY_CURVE_COUNT,
        RAY_MODE,
        RAY_PATH,
        RAY_SPEED,
        AIMED_RANGE,
        AIMED_SIZE,
        FORM_WAVE_AMPLITUDE,
        FORM_WAVE_LENGTH,
        FORM_WAVE_FREQUENCY,
        FORM_WAVE_PERIOD,
        ADD_MAIN_EVENT,
        EVENT_TARGET,
        EVENT_BLOCK_MATERIAL,
        ACTION,
        SPELL,
        BOUNCE_COUNT,
        AREA_RADIUS,
        CHAIN_RANGE,
        CHAIN_COUNT,
        SPLIT_COUNT,
        PENETRATE_DEPTH,
        ACTION_TARGET,
        REPLACE_TARGET,
        BUFFS,
        DEBUFFS,
        SEEK_ORDER,
        ACTION_DELAY,
        TOOL_USE,
        NESTED_EVENT,
        SPELL_SIZE,
        SPELL_STRENGTH,
        SPELL_DURATION,
        SPELL_ROTATION,
        SPELL_PROJECTILE_SPEED,
        SPELL_PROJECTILE_PHYSICS,
        SPELL_PARTICLE_MODE,
        CLONE_AMOUNT,
        CLONE_TARGET,
        CROW_AMOUNT,
        CROW_SPAWN,
        CROW_TARGET,
        BREAK_TOOL,
        FORTUNE,
        TEMPORARY_BLOCK,
        SPLIT_FORM,
        SPLIT_FORM_SPEED,
        SPLIT_PROJECTILE_PHYSICS,
        SPLIT_PROJECTILE_TYPE,
        SPLIT_PROJECTILE_TRAIL,
        SPLIT_FORM_DEPTH,
        SPLIT_SELF_POSITION,
        SPLIT_RAY_LENGTH,
        SPLIT_RAY_WIDTH,
        SPLIT_RAY_AMOUNT,
        SPLIT_RAY_CURVE_COUNT,
        SPLIT_RAY_MODE,
        SPLIT_RAY_PATH,
        SPLIT_RAY_SPEED,
        SPLIT_AIMED_RANGE,
        SPLIT_AIMED_SIZE,
        SPLIT_WAVE_AMPLITUDE,
        SPLIT_WAVE_LENGTH,
        SPLIT_WAVE_FREQUENCY,
        SPLIT_WAVE_PERIOD,
        ADD_SPLIT_EVENT,
        RAIN_AREA,
        RAIN_DURATION,
        RAIN_FORM,
        RAIN_FORM_SPEED,
        RAIN_PROJECTILE_PHYSICS,
        RAIN_PROJECTILE_TYPE,
        RAIN_PROJECTILE_TRAIL,
        RAIN_FORM_DEPTH,
        RAIN_SELF_POSITION,
        RAIN_SELF_LENGTH,
        RAIN_SELF_WIDTH,
        RAIN_RAY_LENGTH,
        RAIN_RAY_WIDTH,
        RAIN_RAY_AMOUNT,
        RAIN_RAY_CURVE_COUNT,
        RAIN_RAY_MODE,
        RAIN_RAY_PATH,
        RAIN_RAY_SPEED,
        RAIN_AIMED_RANGE,
        RAIN_AIMED_SIZE,
        RAIN_WAVE_AMPLITUDE,
        RAIN_WAVE_LENGTH,
        RAIN_WAVE_FREQUENCY,
        RAIN_WAVE_PERIOD,
        ADD_RAIN_EVENT,
        RAIN_HEIGHT
    }

    /**
     * Each kind is handled by the click switch in m_6375_ and needs a case in the hoveredTooltip
     * switch expression. Kinds missing from the click switch only play the click sound.
     */
    private enum SmallKind {
        EXPAND_YELLOW_CONFIG,
        COLLAPSE_YELLOW_CONFIG,
        EXPAND_FORM_RAY_CONFIG,
        COLLAPSE_FORM_RAY_CONFIG,
        EXPAND_SPLIT_RAY_CONFIG,
        COLLAPSE_SPLIT_RAY_CONFIG,
        EXPAND_RAIN_RAY_CONFIG,
        COLLAPSE_RAIN_RAY_CONFIG,
        ADD_FORM_RAY_CURVES,
        DELETE_FORM_RAY_CURVES,
        DELETE_FORM,
        ADD_FORM_ACTION,
        ADD_SPLIT_FORM_ACTION,
        ADD_RAIN_FORM_ACTION,
        DELETE_EVENT,
        DELETE_ACTION,
        ADD_NEXT,
        DELETE_NEXT,
        ADD_CONTINUATION_EVENT,
        ADD_TRIGGER_EVENT,
        ADD_FORM_RAY_MODE,
        DELETE_FORM_RAY_MODE,
        ADD_BREAK_TOOL,
        DELETE_BREAK_TOOL,
        ADD_FORTUNE,
        DELETE_FORTUNE,
        ADD_SPLIT_RAY_CURVES,
        DELETE_SPLIT_RAY_CURVES,
        ADD_RAIN_RAY_CURVES,
        DELETE_RAIN_RAY_CURVES,
        ADD_SPLIT_RAY_MODE,
        DELETE_SPLIT_RAY_MODE,
        ADD_FORM_PROJECTILE_PHYSICS,
        DELETE_FORM_PROJECTILE_PHYSICS,
        ADD_FORM_PROJECTILE_TYPE,
        DELETE_FORM_PROJECTILE_TYPE,
        ADD_FORM_PROJECTILE_TRAIL,
        DELETE_FORM_PROJECTILE_TRAIL,
        ADD_SPLIT_PROJECTILE_PHYSICS,
        DELETE_SPLIT_PROJECTILE_PHYSICS,
        ADD_SPLIT_PROJECTILE_TYPE,
        DELETE_SPLIT_PROJECTILE_TYPE,
        ADD_SPLIT_PROJECTILE_TRAIL,
        DELETE_SPLIT_PROJECTILE_TRAIL,
        ADD_RAIN_PROJECTILE_PHYSICS,
        DELETE_RAIN_PROJECTILE_PHYSICS,
        ADD_RAIN_PROJECTILE_TYPE,
        DELETE_RAIN_PROJECTILE_TYPE,
        ADD_RAIN_PROJECTILE_TRAIL,
        DELETE_RAIN_PROJECTILE_TRAIL,
        ADD_SPELL_PROJECTILE_PHYSICS,
        DELETE_SPELL_PROJECTILE_PHYSICS,
        DELETE_RAIN_SPELL,
        DELETE_RAIN_FORM
    }

    /**
     * Collects everything one buildLayout pass places: clickable nodes, fixed boxes, small buttons
     * and connector lines, along with the running content extent and the line mode that
     * default-mode lines take. Clicks take the first match in insertion order, while drawing puts
     * later entries on top.
     */
    private static final class Layout {
        final List<Node> nodes = new ArrayList<>();
        final List<FixedBox> fixed = new ArrayList<>();
        final List<SmallButton> small = new ArrayList<>();
        final List<Line> lines = new ArrayList<>();
        private FluxLineMode lineMode = FluxLineMode.NORMAL;
        /**
         * Minimum content extent. include only ever grows it, to a box's far edge plus 20.
         */
        int maxX = 430;
        int maxY = 238;

        LayoutMark mark() {
            return new LayoutMark(nodes.size(), fixed.size(), small.size());
        }

        // Lowest edge of everything added since the mark.
        int bottomSince(LayoutMark mark, int fallback) {
            // The fallback is returned when nothing was added, for example formY + 16.
            int bottom = fallback;
            for (int i = mark.nodes(); i < nodes.size(); i++) {
                bottom = Math.max(bottom, nodes.get(i).y() + nodes.get(i).height());
            }
            for (int i = mark.fixed(); i < fixed.size(); i++) {
                bottom = Math.max(bottom, fixed.get(i).y() + fixed.get(i).height());
            }
            for (int i = mark.small(); i < small.size(); i++) {
                bottom = Math.max(bottom, small.get(i).y() + small.get(i).height());
            }
            return bottom;
        }

        // Rightmost edge of everything added since the mark.
        int rightSince(LayoutMark mark, int fallback) {
            int right = fallback;
            for (int i = mark.nodes(); i < nodes.size(); i++) {
                right = Math.max(right, nodes.get(i).x() + nodes.get(i).width());
            }
            for (int i = mark.fixed(); i < fixed.size(); i++) {
                right = Math.max(right, fixed.get(i).x() + fixed.get(i).width());
            }
            for (int i = mark.small(); i < small.size(); i++) {
                right = Math.max(right, small.get(i).x() + small.get(i).width());
            }
            return right;
        }

        /**
         * The 20-pixel padding leaves room to pan a little past the rightmost and lowest boxes.
         */
        void include(int x, int y, int w, int h) {
            maxX = Math.max(maxX, x + w + 20);
            maxY = Math.max(maxY, y + h + 20);
        }

        /**
         * Returns the mode it replaces so the caller can put it back. A null mode becomes NORMAL.
         */
        FluxLineMode swapLineMode(FluxLineMode next) {
            FluxLineMode previous = lineMode;
            lineMode = next == null ? FluxLineMode.NORMAL : next;
            return previous;
        }

        void vertical(int x, int y1, int y2) {
            vertical(x, y1, y2, lineMode);
        }

        /**
         * Stores the smaller y first, so callers may pass the two ends in either order.
         */
        void vertical(int x, int y1, int y2, FluxLineMode mode) {
            lines.add(new Line(x, Math.min(y1, y2), x, Math.max(y1, y2), mode));
        }

        void arrow(int x1, int y, int x2) {
            arrow(x1, y, x2, lineMode);
        }

        // Horizontal line with a small arrow head at x2.
        void arrow(int x1, int y, int x2, FluxLineMode mode) {
            // The two head pieces run from 3 pixels left and 2 above or below the tip, to the tip
            // itself.
            lines.add(new Line(x1, y, x2, y, mode));
            lines.add(new Line(x2 - 3, y - 2, x2, y, mode));
            lines.add(new Line(x2 - 3, y + 2, x2, y, mode));
        }

        void child(int guideX, int fromY, int childCenterY, int childX) {
            child(guideX, fromY, childCenterY, childX, lineMode);
        }

        /**
         * Draws a vertical from fromY down to the child's centre at guideX, then a horizontal
         * arrow into the child. Every branch row is joined this way.
         */
        void child(int guideX, int fromY, int childCenterY, int childX, FluxLineMode mode) {
            vertical(guideX, fromY, childCenterY, mode);
            arrow(guideX, childCenterY, childX, mode);
        }

        /**
         * Returns the first node with an equal key, or null. The dropdown code treats null as the
         * node having disappeared and closes or skips the list.
         */
        Node find(NodeKey key) {
            for (Node node : nodes) {
                if (node.key.equals(key)) {
                    return node;
                }
            }
            return null;
        }
    }
}
