package com.nortevia.client.screen;

import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.spell.v2.FluxActionNode;
import com.nortevia.spell.v2.FluxFormNode;
import com.nortevia.spell.v2.FluxProjectileRule;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public class LesserGrimoireV2Screen extends AbstractContainerScreen<LesserGrimoireV2Menu> {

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

    private record EventLayout(int endY) {}

    private record ActionLayout(int endY) {}

    /**
     * Branches start below both the main node and the lowest parameter row. For example, mainY 100
     * and lowestParameter 120 give max(129, 138) = 138.
     */
    private int nestedFormBranchStartY(int mainY, int lowestParameter) {
        return Math.max(mainY + 29, lowestParameter + 18);
    }

    /**
     * Lays out the direct action, main-path events and add buttons under a rain form node, top to
     * bottom. Returns the lowest y used, which is never less than rainNodeY + 16, even with no
     * branches.
     */
    private int layoutRainFormBranches(Layout layout, int formIndex, FluxFormNode rain, int rainFormActionId,
                                       Map<FluxActionNode, Integer> actionIndices,
                                       Map<FluxProjectileRule, Integer> eventIndices,
                                       int rainNodeX, int rainNodeY, int startY) {
        List<FluxProjectileRule> events = rain.graph().mainPath();
        FluxActionNode direct = rain.directAction();
        // -1 never matches a loop index, so no direct-action slot is taken when there is no direct
        // action.
        int directOrder = direct == null ? -1 : rain.directActionOrder();
        int lineX = rainNodeX + 10;
        int firstNodeY = rainNodeY + 16;
        int maxY = rainNodeY + 16;
        int cursorY = startY;
        // Direct action and main-path events share one slot order
        for (int order = 0; order <= events.size(); order++) {
            if (direct != null && directOrder == order) {
                Integer actionIndex = actionIndices.get(direct);
                // Actions or events missing from the index maps are skipped without moving the
                // cursor, so no gap is left.
                if (actionIndex != null) {
                    layout.child(lineX, firstNodeY, cursorY + 8, rainNodeX + 30,
                            lineMode(rain.directActionAllowsChain() ? direct.isComplete() : direct.isDirectFormActionComplete()));
                    ActionLayout actionLayout = layoutAction(layout, formIndex, rain, direct, actionIndex,
                            actionIndices, eventIndices, rainNodeX + 30, cursorY, true, rain.directActionAllowsChain());
                    maxY = Math.max(maxY, actionLayout.endY);
                    // Each placed branch is followed by an 18-pixel gap before the next one.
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
        // The add-event button comes before the add-action button, so it sits directly under the
        // last branch.
        if (!f_97732_.availableRainFormEvents(rainFormActionId).isEmpty()) {
            layout.child(lineX, firstNodeY, cursorY + 6, rainNodeX + 30, FluxLineMode.NORMAL);
            layout.nodes.add(new Node(new NodeKey(NodeKind.ADD_RAIN_EVENT, rainFormActionId, -1), rainNodeX + 30, cursorY,
                    13, 13, "+", 0xFF9C6BAA));
            layout.include(rainNodeX + 30, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
            // Moves past the 13-pixel button and the usual 18-pixel gap so the add-action button
            // can go below it.
            cursorY += 13 + 18;
        }
        // The add-action button only appears while no direct action exists. It is last, so the
        // cursor is not advanced after it.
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
     * Mirrors the rain layout for split forms, using split-specific add kinds and event queries.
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
     * Convenience overload: event lines start from the action node itself.
     */
    private int layoutActionBranches(Layout layout, int formIndex, FluxFormNode form, FluxActionNode action, int actionIndex,
                                      Map<FluxActionNode, Integer> actionIndices,
                                      Map<FluxProjectileRule, Integer> eventIndices,
                                      int actionNodeX, int actionNodeY, int startY) {
        return layoutActionBranches(layout, formIndex, form, action, actionIndex, actionIndices, eventIndices,
                actionNodeX, actionNodeY, actionNodeX, actionNodeY, startY);
    }

    /**
     * Event guides hang from (eventSourceX, eventSourceY), while next-action guides always hang
     * from the action node. This lets callers draw events from a different anchor. Returns the
     * lowest y used, at least actionNodeY + 16.
     */
    private int layoutActionBranches(Layout layout, int formIndex, FluxFormNode form, FluxActionNode action, int actionIndex,
                                      Map<FluxActionNode, Integer> actionIndices,
                                      Map<FluxProjectileRule, Integer> eventIndices,
                                      int actionNodeX, int actionNodeY, int eventSourceX, int eventSourceY,
                                      int startY) {
        boolean continuation = action.supportsContinuationEvents();
        boolean trigger = action.supportsTriggerEvent();
        // Continuation events take precedence. Otherwise there is at most one trigger event, or
        // none at all.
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
        int maxY = actionNodeY + 16;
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

        // A trigger event can only be added while none is set and at least one is available.
        // Continuation events defer entirely to the menu.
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
        // The add-next button is checked even when a next action already exists. Whether it shows
        // is decided by the menu.
        if (f_97732_.canAppendNextAction(actionIndex)) {
            layout.child(actionGuideX, actionGuideStart, cursorY + 6, childX, FluxLineMode.NORMAL);
            layout.small.add(new SmallButton(SmallKind.ADD_NEXT, actionIndex, -1, childX, cursorY, 13, 13, 0xFF63849A, "+"));
            layout.include(childX, cursorY, 13, 13);
            maxY = Math.max(maxY, cursorY + 13);
        }
        return maxY;
    }

    /**
     * Scan areas place events to the right, past two 92- and 96-wide boxes with 18-pixel gaps
     * (eventX = actionNodeX + 224). The next action goes below all of them.
     */
    private int layoutScanAreaBranches(Layout layout, int formIndex, FluxFormNode form, FluxActionNode area, int actionIndex,
                                        Map<FluxActionNode, Integer> actionIndices,
                                        Map<FluxProjectileRule, Integer> eventIndices,
                                        int actionNodeX, int actionNodeY) {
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
            // Only the list's first event gets the horizontal arrow. If that event is skipped for
            // lacking an index, the next one is joined by a vertical guide instead.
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
            // With no events yet, the add button takes the first slot and so gets the arrow.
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
        // At least 34 pixels below the node, or 18 below the lowest event, whichever is lower.
        cursorY = Math.max(actionNodeY + 16 + 18, maxY + 18);
        // The add-next button is offered only when there is no next action. A next action missing
        // from the map draws nothing.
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

}
