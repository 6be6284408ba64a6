package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxProjectileRule;
import com.nortevia.spell.v2.FluxRayPath;
import com.nortevia.spell.v2.FluxSelfPosition;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    private int layoutFormParameters(Layout layout, int formIndex, FluxFormNode node, int formY) {
        // Lines drawn for these parameters take their colour from whether the form node is
        // complete; the previous mode is kept so it can be put back before returning.
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(node.isComplete()));
        LayoutMark mark = layout.mark();
        // Parameter boxes sit in a column at x 186 and every connector starts at x 162, so each
        // arrow spans 24 pixels.
        int formParameterX = 186;
        int formParameterSourceY = formY + 3;

        if (node.form() == FluxForm.PROJECTILE) {
            layout.arrow(162, formY + 11, formParameterX);
            layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_SPEED, formIndex, -1), formParameterX, formY, 96, 16,
                    speedText(node.projectileSpeed()), -4154798));
            // One vertical trunk at x 179 runs from the speed row's midline (formY + 11) down to
            // formY + 68, the midline of the trail row at formY + 60, so all three optional rows
            // can branch off it.
            layout.vertical(formParameterX - 7, formY + 11, formY + 68);
            int physicsY = formY + 20;
            int typeY = formY + 40;
            int trailY = formY + 60;
            if (node.projectilePhysicsConfigured()) {
                layout.arrow(formParameterX - 7, physicsY + 8, formParameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_PROJECTILE_PHYSICS, formIndex, -1), formParameterX,
                        physicsY, 96, 16, node.effectiveProjectilePhysics().displayName(), -4154798));
                layout.small.add(new SmallButton(SmallKind.DELETE_FORM_PROJECTILE_PHYSICS, formIndex, -1,
                        formParameterX + 96 + 4, centeredSmallY(physicsY), 13, 13, -5942702, "×"));
            } else {
                // An unconfigured slot gets an arrow 2 pixels higher in NORMAL mode, pointing at a
                // 13-pixel "+" button instead of a 16-pixel box, and does not follow the
                // completeness colour.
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
            // The reserved area is 115 wide, a 96-wide box plus a 4 gap plus a 13-wide delete
            // button, and 76 tall, the trail row at +60 plus 16.
            layout.include(formParameterX, formY, 115, 76);
        } else if (node.form() == FluxForm.SELF) {
            layout.arrow(162, formY + 11, formParameterX);
            layout.nodes.add(new Node(new NodeKey(NodeKind.FORM_SELF_POSITION, formIndex, -1), formParameterX, formY,
                    96, 16, node.selfPosition().displayName(), -4154798));
            layout.include(formParameterX, formY, 96, 16);
            // Length and width rows appear only when the self position is not ON_PLAYER; otherwise
            // the form keeps a single 16-pixel row.
            if (node.selfPosition() != FluxSelfPosition.ON_PLAYER) {
                addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 20, false,
                        new NodeKey(NodeKind.FORM_SELF_LENGTH, formIndex, -1), "Length " + node.selfLength());
                addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 40, false,
                        new NodeKey(NodeKind.FORM_SELF_WIDTH, formIndex, -1), node.selfWidth() + "x" + node.selfWidth());
            }
        } else if (node.form() == FluxForm.RAY) {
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
            // The curve-count slot is added only when the path row was drawn and the path is
            // CURVE, so a hidden path row never leaves a stray curve box.
            if (pathVisible && node.rayPath() == FluxRayPath.CURVE) {
                // The curve slot sits 24 pixels right of the path box, matching the 162-to-186 gap
                // used for the main column.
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
                    // Only the 13-wide "+" is reserved when no curve count is set, compared with
                    // 115 for box and delete button.
                    layout.include(curveX, pathY, 13, 16);
                }
            }
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 80, false,
                    new NodeKey(NodeKind.RAY_SPEED, formIndex, -1), speedText(node.raySpeed()));
            int modeY = formY + 100;
            // The trunk reaches modeY + 8, the midline of the mode row at formY + 100, which is
            // the lowest ray row.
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
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY, true,
                    new NodeKey(NodeKind.AIMED_RANGE, formIndex, -1), "Range " + node.aimedRange());
            addYellowParameter(layout, 162, formParameterSourceY, formParameterX, formY + 20, false,
                    new NodeKey(NodeKind.AIMED_SIZE, formIndex, -1), "Area " + node.aimedSize() + "x" + node.aimedSize());
        }
        // The returned bottom only counts boxes added after the mark, never less than formY + 16,
        // so a form with no parameters still reserves one row of height.
        int result = layout.bottomSince(mark, formY + 16);
        // The line mode is restored after the bottom is measured, so a parent that swapped its own
        // mode keeps drawing in that mode once this form's parameters are laid out.
        layout.swapLineMode(previousLineMode);
        return result;
    }

    private EventLayout layoutEvent(Layout layout, int formIndex, FluxFormNode formNode, FluxProjectileRule rule, int eventId, Map<FluxActionNode, Integer> actionIds, Map<FluxProjectileRule, Integer> eventIds, int x, int y, boolean selector, int parentActionId, int branch, int mainPathIndex) {
        // The whole event subtree is coloured by whether the rule is complete, and the caller's
        // mode is put back before returning.
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(rule.isComplete()));
        // A null form node is treated as the NONE form.
        FluxForm eventForm = formNode == null ? FluxForm.NONE : formNode.form();
        // In selector mode the event box is a clickable node that shows "Choose Event" while no
        // hit type is set; otherwise it is a fixed label.
        if (selector) {
            String label = rule.hitType().isEmpty() ? "Choose Event" : rule.hitType().displayName();
            layout.nodes.add(new Node(new NodeKey(NodeKind.NESTED_EVENT, eventId, -1), x, y, 88, 16, label, -4757390));
        } else {
            layout.fixed.add(new FixedBox(x, y, 88, 16, rule.hitType().displayName(), -4757390));
        }
        layout.include(x, y, 88, 16);
        // A delete button is offered once a hit type is chosen, or always when branch is negative,
        // even for an empty hit type.
        if (!rule.hitType().isEmpty() || branch < 0) {
            layout.small.add(new SmallButton(SmallKind.DELETE_EVENT, eventId, -1,
                    x + 88 + 4, centeredSmallY(y), 13, 13, -5942702, "×"));
            layout.include(x + 88 + 4, centeredSmallY(y), 13, 13);
        }

        // Both target columns start after the event box, its delete button and a 5-pixel gap: 88 +
        // 4 + 13 + 5 = 110 pixels right of x.
        int entityX = x + 88 + 4 + 13 + 5;
        int blockX = x + 88 + 4 + 13 + 5;
        int entityOffset = 0;
        if (rule.hitType().acceptsEntity()) {
            int tx = entityX + entityOffset;
            layout.arrow(x + 88, y + 8, tx);
            layout.nodes.add(new Node(new NodeKey(NodeKind.EVENT_TARGET, eventId, -1), tx, y, 118, 16, rule.targetGroup().displayName(), -6583467));
            layout.include(tx, y, 118, 16);
            // When an entity target is shown, the block material box shifts right past it, by 118
            // + 18 = 136 pixels.
            blockX = tx + 118 + 18;
        }

        int blockOffset = 0;
        // Area-geometry hit types take no block material box even if they accept blocks.
        if (rule.hitType().acceptsBlock() && !rule.hitType().isAreaGeometry()) {
            int mx = blockX + blockOffset;
            layout.arrow(x + 88, y + 8, mx);
            layout.nodes.add(new Node(new NodeKey(NodeKind.EVENT_BLOCK_MATERIAL, eventId, -1), mx, y, 96, 16, rule.blockHitMaterial().displayName(), -4154798));
            layout.include(mx, y, 96, 16);
        }
        int minAction = y + 16;
        // Actions are shown only after a hit type is chosen and, when the hit type accepts
        // entities, after a target group is chosen as well.
        boolean actionVisible = !rule.hitType().isEmpty()
                && (!rule.hitType().acceptsEntity() || !rule.targetGroup().isEmpty());
        if (actionVisible) {
            int ax = x + 30;
            int ay = y + 29;
            FluxLineMode actionLineMode = lineMode(rule.actionNode() != null && rule.actionNode().isComplete());
            // The action hangs 30 pixels to the right and 29 pixels below the event box; its
            // connector is coloured by the action's own completeness, not by the rule's.
            layout.child(x + 10, y + 16, ay + 8, ax, actionLineMode);
            Integer action = actionIds.get(rule.actionNode());
            // Actions with no id in the map are skipped, and minAction stays at the bottom of the
            // event box.
            if (action != null) {
                ActionLayout al = layoutAction(layout, formIndex, formNode, rule.actionNode(), action, actionIds, eventIds, ax, ay);
                minAction = Math.max(minAction, al.endY);
            }
        }
        layout.swapLineMode(previousLineMode);
        return new EventLayout(minAction);
    }

    private ActionLayout layoutAction(Layout layout, int formIndex, FluxFormNode sourceFormNode, FluxActionNode action, int actionId, Map<FluxActionNode, Integer> actionIds, Map<FluxProjectileRule, Integer> eventIds, int x, int y) {
        // The short form passes false and true for the two trailing flags of the full overload.
        return layoutAction(layout, formIndex, sourceFormNode, action, actionId, actionIds, eventIds, x, y, false, true);
    }

    private record NodeKey(NodeKind kind, int id, int aux) {}

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {
    }

    private record FixedBox(int x, int y, int width, int height, String text, int border) {
    }

    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text, NodeKey configKey) {
        /**
         * Buttons built without a config key get null for it.
         */
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    private enum FluxLineMode {
        NORMAL,
        VALID,
        INVALID
    }

    private record EventLayout(int endY) {
    }

    private record ActionLayout(int endY) {
    }

    private record LayoutMark(int nodes, int fixed, int small) {
    }
}
