package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxRayPath;
import com.nortevia.spell.v2.FluxSelfPosition;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

    private record NodeKey(NodeKind kind, int id, int aux) {}

    private record Node(NodeKey key, int x, int y, int width, int height, String text, int border) {}

    private record SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border,
                               String text, NodeKey configKey) {
        private SmallButton(SmallKind kind, int id, int aux, int x, int y, int width, int height, int border, String text) {
            this(kind, id, aux, x, y, width, height, border, text, null);
        }
    }

    private enum FluxLineMode {
        NORMAL,
        VALID,
        INVALID
    }

    private record LayoutMark(int nodes, int fixed, int small) {}

    private int layoutRainFormParameters(Layout layout, FluxFormNode form, int actionId, int formX, int formY) {
        // The line mode is set from the form's completeness for every arrow drawn here, and the
        // previous mode is put back just before returning; dropping the restore would colour the
        // caller's later lines with this form's state.
        FluxLineMode previousLineMode = layout.swapLineMode(lineMode(form.isComplete()));
        // The mark records how many nodes, fixed items and small buttons existed before this form,
        // so bottomSince measures only what this method adds.
        LayoutMark mark = layout.mark();
        // Parameters start 18 pixels right of the form node's right edge, formX + 150, leaving
        // room for a short arrow. With formX = 40 the form ends at 190 and parameters start at
        // 208.
        final int parameterX = formX + 150 + 18;

        switch (form.form()) {
            case PROJECTILE -> {
                layout.arrow(formX + 150, formY + 8, parameterX);
                layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_FORM_SPEED, actionId, -1), parameterX, formY, 96, 16, speedText(form.projectileSpeed()), 0xFFC09A52));

                // A shared vertical spine at parameterX - 7 runs from the speed row's centre
                // (formY + 8) to the trail row's centre (formY + 60 + 8 = formY + 68), so each
                // optional row can branch off it with a short arrow.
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

                // Width 115 is the node (96), the 4-pixel gap and the 13-pixel delete button;
                // height 76 covers four rows from formY to trailY + 16 = formY + 76. This is
                // reserved even when rows show only "+" buttons, so the block height does not jump
                // when an option is added.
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
            case RAY -> {
                addYellowParameter(layout, formX + 150, formY, parameterX, formY, true, new NodeKey(NodeKind.RAIN_RAY_LENGTH, actionId, -1), "Length " + form.rayLength());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 20, false, new NodeKey(NodeKind.RAIN_RAY_WIDTH, actionId, -1), "Width " + form.rayWidth() + "x" + form.rayWidth());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 40, false, new NodeKey(NodeKind.RAIN_RAY_AMOUNT, actionId, -1), "Amount " + form.rayAmount());
                addYellowParameter(layout, formX + 150, formY, parameterX, formY + 60, false, new NodeKey(NodeKind.RAIN_RAY_MODE, actionId, -1), form.effectiveRayMode().displayName());

                int pathY = formY + 80;
                // The return value of addYellowParameter tells whether the path row was actually
                // laid out; the curve branch is placed to its right only when it was, so a branch
                // never hangs off a row that is not there.
                boolean shownRow = addYellowParameter(layout, formX + 150, formY, parameterX, pathY, false, new NodeKey(NodeKind.RAIN_RAY_PATH, actionId, -1), "Path " + form.rayPath().displayName());

                if (shownRow && form.rayPath() == FluxRayPath.CURVE) {
                    // The curve branch sits 24 pixels past the path node's right edge: parameterX
                    // + 96 + 24.
                    int curveMinX = parameterX + 96 + 24;
                    // The connecting arrow takes the form's line mode only once a curve count is
                    // set; an unset count leaves a "+" button, drawn with a NORMAL line.
                    layout.arrow(parameterX + 96, pathY + 8, curveMinX, form.rayCurveCountConfigured() ? layout.lineMode : FluxLineMode.NORMAL);

                    if (form.rayCurveCountConfigured()) {
                        layout.nodes.add(new Node(new NodeKey(NodeKind.RAIN_RAY_CURVE_COUNT, actionId, -1), curveMinX, pathY, 96, 16, "Curves " + form.rayCurveCount(), 0xFFC09A52));
                        layout.small.add(new SmallButton(SmallKind.DELETE_RAIN_RAY_CURVES, actionId, -1, curveMinX + 96 + 4, centeredSmallY(pathY), 13, 13, 0xFFA55252, "×"));
                        // Included as 115 wide for node plus delete button, but only 13 wide for
                        // the lone "+" button, so the reported extent matches what is drawn.
                        layout.include(curveMinX, pathY, 115, 16);
                    } else {
                        layout.small.add(new SmallButton(SmallKind.ADD_RAIN_RAY_CURVES, actionId, -1, curveMinX, centeredSmallY(pathY), 13, 13, 0xFFC09A52, "+"));
                        layout.include(curveMinX, pathY, 13, 16);
                    }
                }

                // Speed comes last at formY + 100, below the path row at formY + 80, so the curve
                // branch to the right of the path never overlaps it.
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
            // Forms with no parameters add nothing, and nextY becomes formY + 16, one node height.
            default -> {
            }
        }

        // Returns the lowest bottom among items added since the mark, but never less than formY +
        // 16, so the caller can place the next row beneath this form's parameters.
        int nextY = layout.bottomSince(mark, formY + 16);
        layout.swapLineMode(previousLineMode);
        return nextY;
    }

    /**
     * This follows layoutRainFormParameters closely, using the SPLIT_ node and button kinds and
     * the child form's values and completeness. It has no SELF case, so a SELF child lays out
     * nothing. The parent argument is not read here.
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
                // Path is again the fifth row, 80 below the first, with speed at 100 so the curve
                // branch fits beside path.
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

        // The same floor as the rain layout: at least one node height below firstNodeY.
        int nextY = layout.bottomSince(mark, firstNodeY + 16);
        layout.swapLineMode(previousLineMode);
        return nextY;
    }

    /**
     * Size and strength rows are built here from parameterX - 18 as the arrow origin, which
     * matches the form layouts' 18-pixel gap between a node's right edge and its parameters. The
     * return value is the bottom edge of what was placed, at least currentY + 16.
     */
    private int layoutDirectActionParameters(Layout layout, FluxActionNode action, int actionId, int parameterX, int currentY) {
        int nextY = currentY;
        int bottom = currentY + 16;

        if (action.action() == FluxAction.BREAK || action.action() == FluxAction.EXPLODE) {
            // A size of zero or less counts as not chosen and shows "Choose Size"; otherwise it
            // shows e.g. 3 as "3x3". Only this first row passes true, presumably as the head of
            // the arrow group, as in the form layouts.
            addYellowParameter(layout, parameterX - 18, currentY, parameterX, nextY, true, new NodeKey(NodeKind.SPELL_SIZE, actionId, -1), action.spellSize() <= 0 ? "Choose Size" : action.spellSize() + "x" + action.spellSize());
            // The next row goes 20 below: 16 for the node plus a 4-pixel gap.
            nextY += 20;
            bottom = Math.max(bottom, nextY);
        }
        // EXPLODE reaches here after the size row, so strength sits at currentY + 20 and the
        // bottom becomes currentY + 36. BREAK stops after size with bottom currentY + 20.
        if (action.action() == FluxAction.EXPLODE) {
            // A strength of zero or less shows only "Strength", with no number.
            addYellowParameter(layout, parameterX - 18, currentY, parameterX, nextY, false, new NodeKey(NodeKind.SPELL_STRENGTH, actionId, -1), action.spellStrength() <= 0 ? "Strength" : "Strength " + action.spellStrength());
            bottom = Math.max(bottom, nextY + 16);
        }
        return bottom;
    }

}
