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

/**
 * Screen for the grimoire's fluxogram book.
 */
public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    private enum BalanceSlider {
        MANA,
        COOLDOWN
    }

    private record NodeKey(NodeKind kind, int id, int aux) {}

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {}

    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
            String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
                String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    private enum FluxLineMode {
        NORMAL,
        VALID,
        INVALID
    }

    private record OpenDropdown(NodeKey key, boolean scrollable, double originalScrollX, double originalScrollY) {}

    private record EventLayout(int endY) {}

    private record ActionLayout(int endY) {}

    private static final int PAGE_WIDTH = 208;
    private static final int PAGE_GAP = 20;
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
    private static final int VIEW_Y_OFFSET = 38;
    private static final int LECTERN_VIEW_Y_OFFSET = 49;
    private static final double MIN_ZOOM = 0.10;
    private static final double MAX_ZOOM = 2.0;
    private static final double ZOOM_STEP = 1.12;
    private static final ResourceLocation FLUXOGRAM_BACKGROUND =
            new ResourceLocation("imode", "textures/gui/fluxogram_background.png");
    private static final int BACKGROUND_TEXTURE_SIZE = 512;
    private static final float BACKGROUND_DISPLAY_SCALE = 1.5F;
    // When content pans or zooms, the background follows with a slower parallax
    // component, while it also drifts on its own with time.
    private static final double BACKGROUND_PARALLAX = 0.12;

    private static final int FORM_X = 12;
    private static final int FORM_WIDTH = 150;
    private static final int FORM_HEIGHT = 22;
    private static final int MAIN_GUIDE_X = 24;
    private static final int MAIN_EVENT_X = 52;
    private static final int EVENT_WIDTH = 88;
    private static final int TARGET_WIDTH = 118;
    private static final int ACTION_WIDTH = 92;
    private static final int SPELL_WIDTH = 132;
    private static final int VALUE_WIDTH = 96;
    private static final int NODE_HEIGHT = 16;
    private static final int SMALL_SIZE = 13;

    private static final int ROW_GAP = SMALL_SIZE + 16;
    private static final int EVENT_GAP = 18;
    private static final int FORM_GAP = 42;
    private static final int DROPDOWN_ROW_HEIGHT = 16;
    private static final int SCROLLABLE_DROPDOWN_THRESHOLD = 5;
    private static final double SCROLLABLE_DROPDOWN_STEP_PIXELS = 48.0;

    private OpenDropdown openDropdown;
    private double scrollX;
    private double scrollY;
    private double zoom = 1.0;
    private boolean draggingCanvas;
    private double lastCanvasDragMouseX;
    private double lastCanvasDragMouseY;
    private BalanceSlider draggingBalance;
    private int localTradeoff;
    private boolean restoredLecternView;
    private final Set<Integer> expandedSecondaryYellowConfigs = new HashSet<>();
    private boolean suppressTooltipUntilMouseMoves;
    private double tooltipClickX;
    private double tooltipClickY;

    public LesserGrimoireV2Screen(
            LesserGrimoireV2Menu menu, Inventory inventory, Component title
    ) {
        super(menu, inventory, title);
        // The book's spread area including its margins.
        f_97726_ = SPREAD_WIDTH + MARGIN * 2;
        f_97727_ = 320;
        f_97731_ = 0;
        f_97730_ = 0;
        f_97729_ = 0;
        f_97728_ = 0;
        // Expanded config state and the tradeoff are copied from the menu so the screen can change
        // them locally while it is open.
        expandedSecondaryYellowConfigs.addAll(menu.expandedYellowConfigs());
        localTradeoff = menu.tradeoff();
    }

    @Override
    protected void m_7856_() {
        // The container size is set to the whole screen before the superclass init, so the
        // screen's left and top offsets come out as zero; they are then forced to zero anyway.
        f_97726_ = f_96543_;
        f_97727_ = f_96544_;
        super.m_7856_();
        f_97735_ = 0;
        f_97736_ = 0;
        // The saved lectern pan, zoom and tradeoff are restored only once per screen instance, so
        // later re-inits, such as a window resize, keep the user's current view.
        if (f_97732_.isLecternDraft() && !restoredLecternView) {
            scrollX = f_97732_.canvasPanX();
            scrollY = f_97732_.canvasPanY();
            // The stored zoom is in thousandths; e.g. 1500 gives 1.5, which is then clamped to the
            // 0.10 to 2.0 range.
            zoom = clampZoom(f_97732_.canvasZoomMilli() / 1000.0);
            localTradeoff = f_97732_.tradeoff();
            restoredLecternView = true;
        }
        clampScroll();
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
        drawBook(graphics);
        drawCentered(graphics, "ARCANE FLUXOGRAM", leftPageX() + spreadWidth() / 2, pageY() + 10, BOX_BORDER);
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
        // Scroll is clamped again just before drawing so the view stays in range when the content
        // shrinks, for example after a deletion.
        clampScroll();
        drawScrollableFluxogram(graphics, mouseX, mouseY);
    }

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
        graphics.m_280509_(left + 11, top + 31, right - 11, top + 32, 1615475998);
        graphics.m_280509_(left + 11, bottom - 13, right - 11, bottom - 12, 1615475998);
        drawCornerMark(graphics, left - 2, top - 2, 1, 1);
        drawCornerMark(graphics, right + 2, top - 2, -1, 1);
        drawCornerMark(graphics, right + 2, bottom + 2, -1, -1);
        drawCornerMark(graphics, left - 2, bottom + 2, 1, -1);
    }

    private void drawCornerMark(GuiGraphics graphics, int x, int y, int dx, int dy) {
        // Each corner mark is two 10-pixel strokes pointing inward; min and max keep the rectangle
        // ordered when dx or dy is negative.
        graphics.m_280509_(Math.min(x, x + dx * 10), y, Math.max(x, x + dx * 10) + 1, y + 1, BOX_BORDER);
        graphics.m_280509_(x, Math.min(y, y + dy * 10), x + 1, Math.max(y, y + dy * 10) + 1, BOX_BORDER);
    }

    private void drawResetButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = resetX();
        int y = pageY() + 8;
        boolean hover = inside(mouseX, mouseY, x, y, 44, 16);
        graphics.m_280509_(x, y, x + 44, y + 16, hover ? -2593925 : DELETE_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + 43, y + 15, BOX_FILL);
        drawCentered(graphics, "Reset", x + 22, y + 4, INK);
    }

    private void drawCloseButton(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = closeX();
        int y = pageY() + 8;
        boolean hover = inside(mouseX, mouseY, x, y, 16, 16);
        graphics.m_280509_(x, y, x + 16, y + 16, hover ? -2593925 : DELETE_BORDER);
        graphics.m_280509_(x + 1, y + 1, x + 15, y + 15, BOX_FILL);
        drawCentered(graphics, "\u00d7", x + 8, y + 4, INK);
    }

    private void drawValidityIndicator(GuiGraphics graphics, int mouseX, int mouseY) {
        int x = resetX() - 17;
        int y = pageY() + 12;
        boolean valid = f_97732_.isFluxogramValid();
        int color = valid ? -11349389 : -7516841;
        graphics.m_280509_(x + 2, y, x + 7, y + 9, color);
        graphics.m_280509_(x, y + 2, x + 9, y + 7, color);
        if (inside(mouseX, mouseY, x - 2, y - 2, 13, 13)) {
            graphics.m_280509_(
                    x - 1, y + 1, x + 10, y + 8,
                    valid ? 1716703859 : 1720536407
            );
        }
    }

    private void drawBalanceControls(GuiGraphics graphics, int mouseX, int mouseY) {
        // The slider width is half of what remains after 150 pixels, kept between 70 and 150; e.g.
        // a 436-wide spread gives (436 - 150) / 2 = 143.
        int width = Math.min(150, Math.max(70, (spreadWidth() - 150) / 2));
        int gap = 18;
        int center = leftPageX() + spreadWidth() / 2;
        int manaX = center - gap / 2 - width;
        int cooldownX = center + gap / 2;
        var values = FluxSpellBalance.calculate(
                f_97732_.getGrimoireStack(), localTradeoff
        );
        String manaLabel = FluxSpellRuntime.hasChanneledForm(f_97732_.getGrimoireStack())
                ? "Mana per Second "
                : "Mana Cost ";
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
        // The value is clamped to [0, 1] so an out-of-range tradeoff never puts the thumb outside
        // the track.
        int thumb = x + (int) Math.round(clamp01(normalized) * width);
        boolean hover = inside(mouseX, mouseY, x - 3, y - 4, width + 6, 13);
        graphics.m_280509_(thumb - 2, y - 3, thumb + 3, y + 8, hover ? BOX_BORDER_HOVER : BOX_BORDER);
    }

    /**
     * Builds a fresh layout every frame, then draws it in content space: translate to the view,
     * scale by zoom, then shift by the scroll. The scissor region keeps the content inside the
     * view, and the pose is popped before the scissor is removed.
     */
    private void drawScrollableFluxogram(GuiGraphics graphics, int mouseX, int mouseY) {
        Layout layout = buildLayout();
        // Mouse coordinates are converted to content space so hover tests line up with the zoomed
        // and scrolled nodes.
        int cx = contentMouseX(mouseX);
        int cy = contentMouseY(mouseY);
        graphics.m_280588_(viewX(), viewY(), viewX() + viewWidth(), viewY() + viewHeight());
        drawFluxogramBackground(graphics);

        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(viewX(), viewY(), 0.0F);
        graphics.m_280168_().m_85841_((float) zoom, (float) zoom, 1.0F);
        graphics.m_280168_().m_85837_(-scrollX, -scrollY, 0.0);
        drawLayout(graphics, layout, cx, cy);
        graphics.m_280168_().m_85849_();
        graphics.m_280618_();
    }

    private void drawFluxogramBackground(GuiGraphics graphics) {
        // Time drives a steady drift plus a slow vertical sine wobble of up to 4 pixels,
        // independent of user input.
        double seconds = Util.m_137550_() / 1000.0;
        // Scroll is multiplied by zoom to get on-screen pan, then damped by the parallax factor so
        // the background moves slower than the content.
        double screenParallaxX =
                scrollX * zoom * BACKGROUND_PARALLAX + seconds * 1.65;
        double screenParallaxY =
                scrollY * zoom * BACKGROUND_PARALLAX + seconds * 0.70 +
                        Math.sin(seconds * 0.32) * 4.0;
        // The phase is wrapped into [0, 512) in texture units, so the offset stays small however
        // far the view scrolls or however long the screen is open.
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
        // Tiling starts one texture before the origin and runs one texture past the scaled view,
        // so the phase shift of up to a full tile never exposes an uncovered edge.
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
        // A translucent overlay is drawn over the tiles to darken the background behind the nodes.
        graphics.m_280509_(
                viewX(),
                viewY(),
                viewX() + viewWidth(),
                viewY() + viewHeight(),
                1376783111
        );
    }

    private Layout buildLayout() {
        Layout l = new Layout();
        FluxProgram program = f_97732_.program();
        List<FluxGraphIndexer.EventRef> events = FluxGraphIndexer.events(program);
        List<FluxGraphIndexer.ActionRef> actions = FluxGraphIndexer.actions(program);
        // Identity maps key nodes by object rather than by equals, so two rules or actions with
        // equal contents still keep their own ids.
        Map<FluxProjectileRule, Integer> eventIds = new IdentityHashMap<>();
        Map<FluxActionNode, Integer> actionIds = new IdentityHashMap<>();
        for (FluxGraphIndexer.EventRef r : events) {
            eventIds.put(r.rule(), r.id());
        }
        for (FluxGraphIndexer.ActionRef r : actions) {
            actionIds.put(r.node(), r.id());
        }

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
                // Only top-level events of this form become main branches; nested events are laid
                // out by their parent rather than along the form's guide line.
                if (ev.formIndex() == formIndex && !ev.isNested()) {
                    mainEvents.add(ev);
                }
            }
            // Main events are placed in main-path order, not in indexer order, so the on-page
            // sequence matches the path position each event carries.
            mainEvents.sort(Comparator.comparingInt(FluxGraphIndexer.EventRef::mainPathIndex));

            // The first branch starts at least one row below the form, and further down if the
            // form's parameters reach lower; e.g. a form at fy 8 with parameters ending at 60
            // starts branches at max(37, 78) = 78.
            int branchStartY = Math.max(fy + ROW_GAP, parameterEnd + EVENT_GAP);
            int formBottom = layoutMainFormBranches(
                    l, formIndex, formNode, mainEvents, actionIds, eventIds,
                    fy, branchStartY
            );

            // Each form begins FORM_GAP below the lowest node of the previous one, so forms never
            // overlap regardless of how tall their branches grow.
            fy = formBottom + FORM_GAP;
        }

        // Insertion point for the next Form, below the last one.
        l.nodes.add(new Node(
                new NodeKey(NodeKind.ADD_FORM, -1, -1),
                FORM_X, fy, SMALL_SIZE, SMALL_SIZE, "+", ADD_FORM_BORDER
        ));
        // The Add Form button is included in the bounds so scrolling can always reach it, even
        // with no forms.
        l.include(FORM_X, fy, SMALL_SIZE, SMALL_SIZE);
        return l;
    }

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
        // Without a direct action the order is forced to -1, which never equals a loop position,
        // so no action slot is inserted.
        int directOrder = directAction == null ? -1 : formNode.directActionOrder();
        // The direct action is placed before the main event at its order position.
        for (int position = 0; position <= mainEvents.size(); position++) {
            if (directAction != null && directOrder == position) {
                Integer actionId = actionIds.get(directAction);
                // A direct action with no id from the indexer is skipped entirely, leaving y
                // unchanged so the next event takes its place.
                if (actionId != null) {
                    l.child(
                            guideX,
                            baseGuideY,
                            y + NODE_HEIGHT / 2,
                            x,
                            lineMode(formNode.directActionAllowsChain()
                                    ? directAction.isComplete()
                                    : directAction.isDirectFormActionComplete())
                    );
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
            l.nodes.add(new Node(
                    new NodeKey(NodeKind.ADD_MAIN_EVENT, formIndex, -1),
                    x, y, SMALL_SIZE, SMALL_SIZE, "+", ADD_FORM_BORDER
            ));
            l.include(x, y, SMALL_SIZE, SMALL_SIZE);
            formBottom = Math.max(formBottom, y + SMALL_SIZE);
            y += SMALL_SIZE + 18;
        }
        // The Add Action button is offered only when the form has no direct action yet and
        // supports one; it does not advance y because it is the last item in the branch.
        if (directAction == null && formNode.supportsDirectAction()) {
            l.child(guideX, baseGuideY, y + SMALL_SIZE / 2, x, FluxLineMode.NORMAL);
            l.small.add(new SmallButton(
                    SmallKind.ADD_FORM_ACTION, formIndex, -1,
                    x, y, SMALL_SIZE, SMALL_SIZE, ACTION_BORDER, "+"
            ));
            l.include(x, y, SMALL_SIZE, SMALL_SIZE);
            formBottom = Math.max(formBottom, y + SMALL_SIZE);
        }
        return formBottom;
    }

}
