package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxBuffRegistry;
import com.nortevia.spell.v2.FluxDebuffRegistry;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxProjectileRule;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.FluxToolUse;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {}

    private record NodeKey(NodeKind kind, int id, int aux) {}
    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    private enum FluxLineMode { NORMAL, VALID, INVALID }
    private record EventLayout(int endY) {}
    private record ActionLayout(int endY) {}

    private ActionLayout layoutAction(Layout layout, int formIndex, FluxFormNode sourceFormNode, FluxActionNode action, int actionId, Map<FluxActionNode, Integer> actionIds, Map<FluxProjectileRule, Integer> eventIds, int x, int y, boolean directFormAction, boolean allowBranches) {
        // The line mode is swapped in for everything this action draws and put back at the end, so
        // nested actions and branches that change it cannot leak their mode into the caller's
        // later lines.
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(action.isLocallyComplete()));
        layout.nodes.add(new Node(new NodeKey(NodeKind.ACTION, actionId, -1), x, y, 92, 16, action.action().displayName(), 0xFF63849A));
        layout.include(x, y, 92, 16);
        // Only a set action gets a delete button; the empty placeholder node has nothing to
        // remove.
        if (!action.action().isEmpty()) {
            int deleteX = x + 92 + 4;
            layout.small.add(new SmallButton(SmallKind.DELETE_ACTION, actionId, -1, deleteX, centeredSmallY(y), 13, 13, 0xFFA55252, "\u00d7"));
            layout.include(deleteX, centeredSmallY(y), 13, 13);
        }
        int endY = y + 16;
        // Most cases put their first parameter node 18 pixels right of the 92-wide action node, at
        // x + 110, and draw an arrow across that gap from the node's right edge at mid-height (y +
        // 8).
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
                // Seek order is offered only for target groups that can hold several candidates;
                // an empty group, the nearest block, the last air block and the caster get no
                // order node.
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
                if (action.toolUse() == FluxToolUse.PICKAXE) {
                    int configX = toolX + 118 + 18;
                    addYellowParameter(layout, toolX + 118, y, configX, y, true,
                            new NodeKey(NodeKind.BREAK_TOOL, actionId, -1), action.breakTool().displayName());
                    addYellowParameter(layout, toolX + 118, y, configX, y + 20, false,
                            new NodeKey(NodeKind.FORTUNE, actionId, -1), action.fortune().displayName());
                    // Break tool and fortune sit in two rows 20 pixels apart, so this action ends
                    // at y + 36 instead of y + 16.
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
                // The count node shows only after a range is chosen, and the target node only
                // after a count is chosen and the count node is visible, so the chain is filled in
                // left to right.
                if (action.chainRange() > 0) {
                    int countX = rangeX + 96 + 18;
                    boolean countVisible = addHorizontalYellowParameter(layout, rangeX + 96, y + 8, countX, y,
                            new NodeKey(NodeKind.CHAIN_COUNT, actionId, -1),
                            action.chainCount() <= 0 ? "Choose Count" : Integer.toString(action.chainCount()));
                    if (countVisible && action.chainCount() > 0) {
                        // The target node skips the 96-wide count node, a 13-wide button beside it
                        // and a 24-pixel gap; the arrow starts 6 pixels past that button.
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
                String label = action.buffEffectId() == null || action.buffEffectId().isBlank()
                        ? (debuff ? "Choose Debuff" : "Choose Buff")
                        : debuff ? FluxDebuffRegistry.displayName(action.buffEffectId())
                        : FluxBuffRegistry.displayName(action.buffEffectId());
                layout.nodes.add(new Node(new NodeKey(debuff ? NodeKind.DEBUFFS : NodeKind.BUFFS, actionId, -1),
                        effectX, y, 118, 16, label, 0xFF668C6A));
                layout.include(effectX, y, 118, 16);
                // yy moves down 20 for each parameter added; strength, when shown, always takes
                // the first row and draws the connecting arrow.
                int yy = y;
                boolean firstParameter = true;
                int parameterX = effectX + 118 + 18;
                // This reads buffEffectId with isBlank directly, while the label above also allows
                // for a null id.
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
                // With no parameters yy stays at y and the action keeps its single-row height;
                // otherwise yy already points one 20-pixel row past the last parameter.
                endY = Math.max(endY, yy == y ? y + 16 : yy);
            }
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
                // The following action goes above the payload when the player asked for it, or
                // when nothing has been chosen yet (no next action and no spell or form), so the
                // add-next button stays near the node.
                boolean actionFirst = action.rainActionBeforePayload()
                        || (action.nextAction() == null && payloadEmpty);

                // The rain parameters take three 20-pixel rows, so branches start 12 pixels below
                // those rows: y + 72.
                int nextRow = y + 20 * 3 + 12;
                // When rain carries a form, the action branch is never drawn here; only the
                // payload column appears.
                if (!hasForm && actionFirst) {
                    int afterAction = layoutRainActionBranch(layout, formIndex, sourceFormNode, action, actionId,
                            actionIds, eventIds, x, y, nextRow);
                    endY = Math.max(endY, afterAction);
                    // Branches that are stacked keep an 18-pixel gap between the end of one and
                    // the start of the next.
                    nextRow = afterAction + 18;
                }

                int afterPayload = layoutRainPayloadBranches(layout, formIndex, sourceFormNode, action, actionId,
                        actionIds, eventIds, x, y, nextRow);
                endY = Math.max(endY, afterPayload);

                if (!hasForm && !actionFirst) {
                    int rowY = afterPayload + 18;
                    int afterAction = layoutRainActionBranch(layout, formIndex, sourceFormNode, action, actionId,
                            actionIds, eventIds, x, y, rowY);
                    endY = Math.max(endY, afterAction);
                }
            }
            case TURN_INTO -> {
                int formX = x + 92 + 18; layout.arrow(x + 92, y + 8, formX);
                FluxFormNode nested = action.turnIntoForm();
                // A missing nested form is shown the same as an empty one, with a "Choose Form"
                // label and no parameters or branches.
                FluxForm nestedForm = nested == null ? FluxForm.NONE : nested.form();
                layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_FORM, actionId, -1), formX, y, 150, 16,
                        nestedForm.isEmpty() ? "Choose Form" : nestedForm.displayName(), 0xFFD4AF5C));
                layout.include(formX, y, 150, 16);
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
                // The split form node appears only after the copy count is set to a positive
                // value.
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

        // Only area and rain use their own branch layout; rain already placed its branches above,
        // so it is left out here.
        if (allowBranches && action.action() == FluxAction.AREA) {
            endY = Math.max(endY, layoutScanAreaBranches(layout, formIndex, sourceFormNode, action, actionId, actionIds, eventIds, x, y));
        } else if (allowBranches && action.action() != FluxAction.RAIN) {
            // A particle cast hangs its branches off the spell node to the right (x + 110) and
            // starts them 18 pixels below whichever is lower, the action row or its spell
            // parameters.
            if (action.action() == FluxAction.CAST
                    && action.spell() == FluxSpellEffect.PARTICLE) {
                int particleStartY = Math.max(y + 16, endY) + 18;
                endY = Math.max(endY, layoutActionBranches(layout, formIndex, sourceFormNode, action, actionId,
                        actionIds, eventIds, x, y, x + 92 + 18, y, particleStartY));
            } else {
                // All other actions start their branches 18 pixels below the lowest point drawn so
                // far.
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
        // Branch lines leave the action node 10 pixels in from its left edge, at its bottom
        // (actionY + 16), and reach the branch column 30 pixels in.
        int inputX = actionX + 10;
        int inputSocketY = actionY + 16;
        int inputConnectorX = actionX + 30;

        if (rain.nextAction() != null) {
            Integer nextId = actionIds.get(rain.nextAction());
            // A next action with no id in actionIds is treated as unset, and the add-next button
            // is drawn in its place.
            if (nextId != null) {
                int nextCenterY = startY + 8;
                layout.child(inputX, inputSocketY, nextCenterY, inputConnectorX,
                        lineMode(rain.nextAction().isDirectFormActionComplete()));
                // The follow-up is laid out as a direct form action with branches turned off, so
                // it adds no branches of its own under the rain.
                return layoutAction(layout, formIndex, sourceFormNode, rain.nextAction(), nextId,
                        actionIds, eventIds, inputConnectorX, startY, true, false).endY;
            }
        }

        // The connector meets the 13-pixel button at its middle, startY + 6, and is always drawn
        // in normal mode because nothing is set yet.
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

        if (action.spell().isEmpty()) {
            layout.child(inputX, rowStartY, row + 6, branchX, FluxLineMode.NORMAL);
            // With no spell, the spell slot is a 13x13 "+" node that can be clicked instead of a
            // small button.
            layout.nodes.add(new Node(new NodeKey(NodeKind.SPELL, actionId, -1), branchX, row, 13, 13, "+", 0xFF668C6A));
            layout.include(branchX, row, 13, 13);
            endY = Math.max(endY, row + 13);
        } else {
            layout.child(inputX, rowStartY, row + 8, branchX, lineMode(action.isLocallyComplete()));
            endY = Math.max(endY, layoutSpell(layout, action, actionId, branchX, row));
            layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_SPELL, actionId, -1,
                    branchX + 132 + 4, centeredSmallY(row), 13, 13, 0xFFA55252, "\u00d7"));
            layout.include(branchX + 132 + 4, centeredSmallY(row), 13, 13);
            if (action.spell() == FluxSpellEffect.PARTICLE) {
                int eventY = endY + 18;
                endY = Math.max(endY, layoutParticleEventBranch(layout, formIndex, sourceFormNode, action, actionId,
                        actionIds, eventIds, branchX, row, eventY));
            }
        }
        // The form row leaves at least 32 pixels below the spell row and at least 10 below
        // anything drawn under it; for example, with row 100 and a payload ending at 140, the form
        // goes at 150.
        row = Math.max(row + 32, endY + 10);

        FluxFormNode nestedForm = action.configurableNestedForm();
        FluxForm nestedType = nestedForm == null ? FluxForm.NONE : nestedForm.form();
        // The connector meets the middle of the node: 6 below row for the 13-pixel "+" node, 8
        // below for the 16-pixel form node, using integer halving.
        int formConnectorY = row + (nestedType.isEmpty() ? 13 : 16) / 2;
        layout.child(inputX, rowStartY, formConnectorY, branchX,
                nestedType.isEmpty() ? FluxLineMode.NORMAL : lineMode(nestedForm != null && nestedForm.isComplete()));
        if (nestedType.isEmpty()) {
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

    private int layoutParticleEventBranch(Layout layout, int formIndex, FluxFormNode sourceFormNode,
            FluxActionNode particle, int actionId, Map<FluxActionNode, Integer> actionIds,
            Map<FluxProjectileRule, Integer> eventIds, int actionX, int actionY, int startY) {
        int inputX = actionX + 10;
        int rowStartY = actionY + 16;
        int branchX = actionX + 30;
        int row = startY;
        int endY = actionY + 16;

        if (!particle.continuationEvents().isEmpty()) {
            // Only the first continuation event is drawn here; any later entries in the list get
            // no node in this branch.
            FluxProjectileRule event = particle.continuationEvents().get(0);
            Integer eventId = eventIds.get(event);
            // An event missing from eventIds is skipped without drawing, and the add button is
            // then placed at startY instead of below it.
            if (eventId != null) {
                int eventCenterY = row + 8;
                layout.child(inputX, rowStartY, eventCenterY, branchX, lineMode(event.isComplete()));
                // The -3 and -1 passed after actionId are forwarded unchanged into the event's
                // layout along with the owning action id.
                EventLayout eventLayout = layoutEvent(layout, formIndex, sourceFormNode, event, eventId,
                        actionIds, eventIds, branchX, row, true, actionId, -3, -1);
                endY = Math.max(endY, eventLayout.endY);
                // The next row begins 18 pixels below the event's bottom, the same gap used
                // between stacked branches elsewhere.
                row = eventLayout.endY + 18;
            }
        }

        // The add button only appears when the menu allows another continuation event for this
        // action, so a particle that already has its allowed events shows no "+" row.
        if (((LesserGrimoireV2Menu) this.f_97732_).canAppendContinuationEvent(actionId)) {
            layout.child(inputX, rowStartY, row + 6, branchX, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_CONTINUATION_EVENT, actionId, -1,
                    branchX, row, 13, 13, 0xFF9C6BAA, "+"));
            layout.include(branchX, row, 13, 13);
            endY = Math.max(endY, row + 13);
        }
        return endY;
    }

}
