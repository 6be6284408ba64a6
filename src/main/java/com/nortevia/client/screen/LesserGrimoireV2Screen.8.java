package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxGraphIndexer;
import com.nortevia.spell.v2.FluxSpellEffect;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Container screen for the node-graph spell editor. It lays out nodes and small buttons on a
 * scrollable canvas, opens option dropdowns on nodes, and turns every edit into a numbered menu
 * button sent through sendButton.
 */
public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {
    /**
     * A dropdown with more options than this opens as scrollable and does not move the canvas. One
     * with this many or fewer is scrolled fully into view instead.
     */
    private static final int DROPDOWN_MAX_VISIBLE_OPTIONS = 5;

    private enum BalanceSlider {
        MANA,
        COOLDOWN
    }

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {
    }

    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    /**
     * The canvas scroll at the moment the dropdown opened is kept here so it can be restored
     * later.
     */
    private record OpenDropdown(NodeKey key, boolean scrollable, double originalScrollX, double originalScrollY) {
    }

    /**
     * buttonId is the menu button sent when this entry is picked. selected marks the value the
     * node currently holds.
     */
    private record OptionEntry(String name, String description, int buttonId, boolean selected) {
    }

    private OpenDropdown openDropdown;
    private double scrollX;
    private double scrollY;
    private boolean draggingCanvas;
    private double lastCanvasDragMouseX;
    private double lastCanvasDragMouseY;
    private BalanceSlider draggingBalance;
    /**
     * Holds configToken values of yellow configs the player has expanded. It is updated locally at
     * the same time as the expand or collapse button is sent.
     */
    private final Set<Integer> expandedSecondaryYellowConfigs = new HashSet<>();
    /**
     * Set by a left click so tooltips stay hidden until the cursor leaves the recorded click
     * position.
     */
    private boolean suppressTooltipUntilMouseMoves;
    private double tooltipClickX;
    private double tooltipClickY;

    /**
     * Appends one entry per integer from min to max inclusive, so min greater than max adds
     * nothing. An action id out of range leaves out unchanged. For kinds not listed, the selected
     * value and the button id are both 0.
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
            // SPELL_SIZE labels depend on the spell. For example, 3 reads "3x3 chunks" for TIME,
            // "3 seconds" for REWIND and "3x3" otherwise. For REWIND, 1 reads "1 second".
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
     * Edits the action's configurable nested form. If the action id is out of range or that form
     * is null, nothing is added.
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
            // Only the aimed size is shown as a square, for example 4 as "4x4". Every other kind
            // is a plain number.
            String val = kind == NodeKind.RAIN_AIMED_SIZE ? value + "x" + value : Integer.toString(value);
            out.add(new OptionEntry(val, "Select " + val + ".", button, value == selected));
        }
    }

    /**
     * Same pattern as rainIntegerOptions, but it reads the action's split form and uses the split
     * button ids.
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
        // Ray length and width are offered only when the outer form and the split form are not
        // both RAY. When both are RAY, these dropdowns come back empty.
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

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            suppressTooltipUntilMouseMoves = true;
            tooltipClickX = mouseX;
            tooltipClickY = mouseY;
        }
        // The balance sliders are checked before the close, reset and canvas hit tests, so a press
        // on a slider in a lectern draft always starts a drag.
        if (button == 0 && f_97732_.isLecternDraft()) {
            BalanceSlider slider = sliderAt(mouseX, mouseY);
            if (slider != null) {
                draggingBalance = slider;
                updateTradeoff(slider, mouseX);
                return true;
            }
        }

        // Close and reset sit on one row 8 pixels below the page top. Close is 16x16 at closeX(),
        // and reset is 44x16 at resetX().
        int resetX = resetX();
        int resetY = pageY() + 8;
        if (button == 0 && inside(mouseX, mouseY, closeX(), resetY, 16, 16)) {
            playFluxogramClick(true);
            openDropdown = null;
            if (f_97732_.isLecternDraft()) {
                // A lectern draft goes back to the lectern instead of running the plain close.
                returnToLectern();
            } else {
                this.m_7379_();
            }
            return true;
        }
        if (button == 0 && inside(mouseX, mouseY, resetX, resetY, 44, 16)) {
            playFluxogramClick(false);
            openDropdown = null;
            // The scroll is zeroed and persisted locally before the button goes out, so the view
            // resets even before the menu responds.
            scrollY = 0.0d;
            scrollX = 0.0d;
            persistLecternView();
            return sendButton(152_000_000);
        }

        // A click outside the canvas view drops any open dropdown and falls through to the default
        // container handling.
        if (!inside(mouseX, mouseY, viewX(), viewY(), viewWidth(), viewHeight())) {
            openDropdown = null;
            return super.m_6375_(mouseX, mouseY, button);
        }

        // From here on, hit tests use content coordinates, which include the scroll offset. The
        // layout is rebuilt on every click, so it always matches the current graph.
        int cx = contentMouseX(mouseX);
        int cy = contentMouseY(mouseY);
        Layout layout = buildLayout();
        // While a dropdown is open, it takes every click inside the view, including clicks that
        // would otherwise hit buttons or nodes underneath it.
        if (openDropdown != null) {
            return handleOpenDropdownClick(layout, cx, cy);
        }

        // Small buttons are tested before nodes, so a button drawn over a node wins. Only the
        // first matching button is acted on.
        for (SmallButton small : layout.small) {
            if (inside(cx, cy, small.x, small.y, small.width, small.height)) {
                // Buttons labelled "×" get the alternate click sound.
                playFluxogramClick("×".equals(small.text));
                switch (small.kind) {
                    case EXPAND_SPLIT_RAY_CONFIG -> {
                        return sendButton(LesserGrimoireV2Menu.splitRayConfigExpandedButton(small.id, true));
                    }
                    // The collapse cases clear the open dropdown, because it may belong to the
                    // config rows being hidden. The expand cases leave it unchanged.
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
                    // The yellow config state lives in the local set as well as in the menu. The
                    // click is consumed even when configKey is null, and expanding always closes
                    // any open dropdown.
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
                            // Collapsing closes the dropdown only if that dropdown belongs to the
                            // config being collapsed.
                            if (openDropdown != null && openDropdown.key.equals(small.configKey)) {
                                openDropdown = null;
                            }
                        }
                        return true;
                    }
                }
                // Any other kind still consumes the click, so a click on a button never falls
                // through to the nodes or to a canvas drag.
                return true;
            }
        }

        for (Node node : layout.nodes) {
            if (inside(cx, cy, node.x, node.y, node.width, node.height)) {
                playFluxogramClick(false);
                // The options are built before the dropdown opens, and their count decides whether
                // it scrolls.
                List<OptionEntry> options = optionsFor(node.key);
                boolean scroll = options.size() > DROPDOWN_MAX_VISIBLE_OPTIONS;
                openDropdown = new OpenDropdown(node.key, scroll, scrollX, scrollY);
                if (!scroll) {
                    // The area kept visible is at least 118 pixels wide and 16 pixels tall per
                    // option below the node. For example, a node 20 pixels tall with 4 options
                    // needs 20 + 4*16 = 84 pixels.
                    ensureVisible(node.x, node.y, Math.max(node.width, 118), node.height + options.size() * 16);
                }
                return true;
            }
        }

        // A left click on empty canvas starts panning from this mouse position. Other buttons fall
        // through to the default handling.
        if (button == 0) {
            draggingCanvas = true;
            lastCanvasDragMouseX = mouseX;
            lastCanvasDragMouseY = mouseY;
            return true;
        }

        return super.m_6375_(mouseX, mouseY, button);
    }
}
