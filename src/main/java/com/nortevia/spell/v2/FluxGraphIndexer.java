/*
 * Flattens a spell program into ordered lists of events and action nodes with sequential ids,
 * using one depth-first traversal. Each form's main path is walked in order, with its direct
 * action inserted at its declared position. Each action descends into any nested split, rain or
 * turn-into form, then into its chained next action and child events. Both public entry points run
 * the full traversal and keep one list, so the ids are identical across calls. The forms seen
 * along the nesting chain are carried down and stored on each action as its exclusion set.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FluxGraphIndexer {
    private FluxGraphIndexer() {
    }

    /**
     * id equals the event's index in the events list. mainPathIndex is -1 for events hanging off
     * an action. parentActionId is -1 only for main-path events of top-level forms.
     */
    public record EventRef(int id, FluxProjectileRule rule, int formIndex,
            FluxFormNode formNode, int mainPathIndex, int parentActionId) {
        public boolean isNested() {
            return parentActionId >= 0;
        }
    }

    /**
     * linearRoot is the head of the action chain this node belongs to. parentAction is the
     * previous node in the nextAction chain, or null for the head. turnIntoExclusions holds the
     * forms on the nesting path, including the enclosing one.
     */
    public record ActionRef(int id, FluxActionNode node, int formIndex,
            FluxFormNode formNode, FluxActionNode linearRoot,
            FluxActionNode parentAction, Set<FluxForm> turnIntoExclusions) {
    }

    public static List<EventRef> events(FluxProgram program) {
        ArrayList<EventRef> events = new ArrayList<>();
        ArrayList<ActionRef> actions = new ArrayList<>();
        visit(program, events, actions);
        // List.copyOf hands back an unmodifiable snapshot of the traversal result.
        return List.copyOf(events);
    }

    public static List<ActionRef> actions(FluxProgram program) {
        ArrayList<EventRef> events = new ArrayList<>();
        ArrayList<ActionRef> actions = new ArrayList<>();
        visit(program, events, actions);
        return List.copyOf(actions);
    }

    /**
     * Wraps a bare graph as the only form of a PROJECTILE program, so its refs report formIndex 0.
     */
    public static List<EventRef> events(FluxProjectileGraph graph) {
        return events(new FluxProgram(List.of(new FluxFormNode(
                FluxForm.PROJECTILE, 1.0D, 0, 10, 1, 15, 1, graph))));
    }

    public static List<ActionRef> actions(FluxProjectileGraph graph) {
        return actions(new FluxProgram(List.of(new FluxFormNode(
                FluxForm.PROJECTILE, 1.0D, 0, 10, 1, 15, 1, graph))));
    }

    private static void visit(FluxProgram program, List<EventRef> events,
            List<ActionRef> actions) {
        // A null program leaves both lists empty.
        if (program == null) {
            return;
        }
        for (int formIndex = 0; formIndex < program.forms().size(); formIndex++) {
            // Top-level forms start with no parent action (-1) and an empty form history.
            visitForm(program.forms().get(formIndex), formIndex, -1, Set.of(),
                    events, actions);
        }
    }

    private static void visitForm(FluxFormNode form, int formIndex,
            int parentActionId, Set<FluxForm> inheritedForms,
            List<EventRef> events, List<ActionRef> actions) {
        if (form == null) {
            return;
        }
        // Copying the inherited set keeps additions local to this branch, so sibling nested forms
        // do not see each other's forms.
        LinkedHashSet<FluxForm> history = new LinkedHashSet<>(inheritedForms);
        if (form.form() != null && !form.form().isEmpty()) {
            history.add(form.form());
        }
        Set<FluxForm> exclusions = Set.copyOf(history);
        // Only the form node is null-checked here; graph() is dereferenced directly.
        List<FluxProjectileRule> rules = form.graph().mainPath();
        int actionOrder = form.directAction() == null
                ? -1 : form.directActionOrder();
        // Runs up to rules.size() inclusive so a direct action ordered after the last rule is
        // still visited. With 2 rules and order 2, the visits are event 0, event 1, then the
        // action. An order outside 0..size matches no index and the action is not indexed.
        for (int i = 0; i <= rules.size(); i++) {
            if (form.directAction() != null && actionOrder == i) {
                visitAction(form.directAction(), formIndex, form,
                        form.directAction(), null, exclusions, events, actions);
            }
            if (i < rules.size()) {
                visitEvent(rules.get(i), formIndex, form, i,
                        parentActionId, exclusions, events, actions);
            }
        }
    }

    private static void visitEvent(FluxProjectileRule rule, int formIndex,
            FluxFormNode form, int mainPathIndex, int parentActionId,
            Set<FluxForm> exclusions, List<EventRef> events,
            List<ActionRef> actions) {
        if (rule == null) {
            return;
        }
        // The id is taken before recursing, so ids are preorder and every event gets a lower id
        // than the actions nested under it.
        int eventId = events.size();
        events.add(new EventRef(eventId, rule, formIndex, form,
                mainPathIndex, parentActionId));
        // The event's action node heads a new chain.
        visitAction(rule.actionNode(), formIndex, form, rule.actionNode(),
                null, exclusions, events, actions);
    }

    private static void visitAction(FluxActionNode node, int formIndex,
            FluxFormNode form, FluxActionNode linearRoot,
            FluxActionNode parent, Set<FluxForm> exclusions,
            List<EventRef> events, List<ActionRef> actions) {
        if (node == null) {
            return;
        }
        // Also assigned before recursion, so a nested form's events record this id as their parent
        // while the action list already contains it.
        int actionId = actions.size();
        actions.add(new ActionRef(actionId, node, formIndex, form, linearRoot,
                parent, exclusions == null ? Set.of() : Set.copyOf(exclusions)));
        // Each nested form inherits the current exclusions and uses this action as its parent, but
        // keeps the top-level formIndex.
        if (node.action() == FluxAction.SPLIT && node.splitForm() != null) {
            visitForm(node.splitForm(), formIndex, actionId, exclusions,
                    events, actions);
        }
        if (node.action() == FluxAction.RAIN && node.rainForm() != null) {
            visitForm(node.rainForm(), formIndex, actionId, exclusions,
                    events, actions);
        }
        if (node.action() == FluxAction.TURN_INTO && node.turnIntoForm() != null) {
            visitForm(node.turnIntoForm(), formIndex, actionId, exclusions,
                    events, actions);
        }
        // Continuation events win over the single trigger event when the node supports both.
        List<FluxProjectileRule> childEvents;
        if (node.supportsContinuationEvents()) {
            childEvents = node.continuationEvents();
        } else if (node.supportsTriggerEvent() && node.triggerEvent() != null) {
            childEvents = List.of(node.triggerEvent());
        } else {
            childEvents = List.of();
        }
        int actionOrder = node.nextAction() == null
                ? -1 : node.nextActionOrder();
        // Same inclusive interleaving as visitForm. The next action shares linearRoot and records
        // this node as its parent. Child events get mainPathIndex -1 and this action's id as
        // parent, and null children are skipped.
        for (int i = 0; i <= childEvents.size(); i++) {
            if (node.nextAction() != null && actionOrder == i) {
                visitAction(node.nextAction(), formIndex, form,
                        linearRoot, node, exclusions, events, actions);
            }
            if (i < childEvents.size() && childEvents.get(i) != null) {
                visitEvent(childEvents.get(i), formIndex, form, -1,
                        actionId, exclusions, events, actions);
            }
        }
    }
}
