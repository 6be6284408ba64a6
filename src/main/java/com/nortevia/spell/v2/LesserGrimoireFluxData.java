/*
 * Stores a spell program as tag data on an item stack and provides the edit operations that a
 * grimoire screen drives. Each public call loads a new FluxProgram from the stack through root(),
 * which first runs ensureInitialized to migrate or normalize the stored data. The call then edits
 * the loaded forms, events and action nodes and writes the whole program back with saveProgram,
 * and nothing is cached between calls. Forms are addressed by list index, with index 0 acting as
 * the selected form. Events and actions are addressed by their position in the flat lists that
 * FluxGraphIndexer builds. Each available... method computes the choices that the matching setter
 * then checks against.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/**
 * All state lives in the stack's tag under ROOT. Every loaded program is parsed fresh and is
 * detached from the tag, so each mutator must end with saveProgram(stack, program) or its edits
 * are lost.
 */
public final class LesserGrimoireFluxData {
    /**
     * Written as Version on every save; nothing in this class reads it back.
     */
    private static final int DATA_VERSION = 31;
    /**
     * Key of the compound on the stack tag that holds all data of this class; reset removes
     * exactly this key.
     */
    public static final String ROOT = "iModeLesserGrimoireFluxV1";
    private static final String VERSION = "Version";
    private static final String FORMS = "Forms";
    /**
     * Int array of config ids whose yellow panel is open; the key is absent when none are open.
     */
    private static final String EXPANDED_YELLOW_CONFIGS = "ExpandedYellowConfigs";

    /**
     * The keys from here down to AIMED_SIZE belong to the single-form layout read by
     * migrateLegacy. ENTITY_RULE and BLOCK_PATH form the graph layout used by loadProjectile and
     * saveProjectile.
     */
    private static final String FORM = "Form";
    private static final String PROJECTILE = "Projectile";
    private static final String ENTITY_RULE = "EntityRule";
    private static final String BLOCK_PATH = "BlockPath";
    private static final String FORM_SPEED = "ProjectileSpeed";
    private static final String FORM_DEPTH = "Depth";
    private static final String RAY_LENGTH = "RayLength";
    private static final String RAY_WIDTH = "RayWidth";
    private static final String AIMED_RANGE = "AimedRange";
    private static final String AIMED_SIZE = "AimedSize";

    private LesserGrimoireFluxData() {}

    /**
     * Brings the stored data into the current layout. A Forms list is loaded as it is; otherwise
     * the flat single-form keys are migrated. Either way the program is normalized and rewritten
     * and Version is stamped, so a second call finds Forms and skips migration. The legacy keys
     * stay in the compound but are no longer consulted. Null or empty stacks are left untouched.
     */
    public static void ensureInitialized(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        CompoundTag tag = stack.m_41784_();
        // Reuses the existing compound so that unrelated keys such as ExpandedYellowConfigs
        // survive; a stack without one starts from an empty compound.
        CompoundTag data = tag.m_128425_(ROOT, 10) ? tag.m_128469_(ROOT) : new CompoundTag();
        // Type ids 9 and 10 are the NBT list and compound tag types, so Forms is used only when it
        // is stored as a list of compounds.
        FluxProgram program = data.m_128425_(FORMS, 9)
                ? loadProgram(data.m_128437_(FORMS, 10))
                : migrateLegacy(data);
        // Saving goes through saveProgram, which normalizes once more and drops forms whose type
        // is empty.
        data.m_128365_(FORMS, saveProgram(program));
        data.m_128405_(VERSION, DATA_VERSION);
        // Put back explicitly because a newly built compound is not yet attached to the tag.
        tag.m_128365_(ROOT, data);
    }

    /**
     * Drops everything under ROOT, including the expanded-config ids. It then rebuilds through
     * ensureInitialized, which finds no Forms list in the new empty compound and takes the
     * migration branch.
     */
    public static void reset(ItemStack stack) {
        if (stack == null || stack.m_41619_()) return;
        stack.m_41784_().m_128473_(ROOT);
        ensureInitialized(stack);
    }

    /**
     * Each call parses a new FluxProgram from the tag. The returned objects are detached, so edits
     * to them persist only when passed to saveProgram(stack, program).
     */
    public static FluxProgram program(ItemStack stack) {
        CompoundTag data = root(stack);
        return loadProgram(data.m_128437_(FORMS, 10));
    }

    /**
     * Returns ids in stored order, with negatives dropped and duplicates collapsed by the
     * LinkedHashSet; for example, a stored array 3, -1, 3, 7 gives 3, 7.
     */
    public static Set<Integer> expandedYellowConfigs(ItemStack stack) {
        LinkedHashSet<Integer> expanded = new LinkedHashSet<>();
        for (int value : root(stack).m_128465_(EXPANDED_YELLOW_CONFIGS)) {
            if (value >= 0) expanded.add(value);
        }
        return expanded;
    }

    /**
     * Negative ids are ignored, which matches the filter in expandedYellowConfigs.
     */
    public static void setYellowConfigExpanded(ItemStack stack, int configId, boolean expanded) {
        if (stack == null || stack.m_41619_() || configId < 0) return;
        LinkedHashSet<Integer> expandedIds = new LinkedHashSet<>(expandedYellowConfigs(stack));
        if (expanded) expandedIds.add(configId);
        else expandedIds.remove(configId);
        CompoundTag data = root(stack);
        // When nothing is expanded the key is removed rather than stored as an empty array, so no
        // leftover entry remains.
        if (expandedIds.isEmpty()) {
            data.m_128473_(EXPANDED_YELLOW_CONFIGS);
        } else {
            int[] values = expandedIds.stream().mapToInt(Integer::intValue).toArray();
            data.m_128385_(EXPANDED_YELLOW_CONFIGS, values);
        }
        // Reattaches the compound under ROOT, as saveProgram does.
        stack.m_41784_().m_128365_(ROOT, data);
    }

    /**
     * Returns an unmodifiable copy of the list. The nodes inside are the live objects of a freshly
     * loaded program, so changing them does not touch the stack.
     */
    public static List<FluxFormNode> forms(ItemStack stack) { return List.copyOf(program(stack).forms()); }
    public static int formCount(ItemStack stack) { return program(stack).forms().size(); }
    public static FluxFormNode form(ItemStack stack, int index) { return program(stack).form(index); }

    /**
     * By convention the selected form is the one at index 0; with no forms, FluxForm.NONE is
     * returned.
     */
    public static FluxForm selectedForm(ItemStack stack) {
        FluxFormNode first = form(stack, 0);
        return first == null ? FluxForm.NONE : first.form();
    }

    /**
     * Without a form at index 0, an empty graph is returned instead of null.
     */
    public static FluxProjectileGraph projectileGraph(ItemStack stack) {
        FluxFormNode first = form(stack, 0);
        return first == null ? emptyGraph() : first.graph();
    }

    public static FluxProjectileGraph projectileGraph(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? emptyGraph() : form.graph();
    }

    /**
     * Null is treated as NONE, and any empty form type is refused. Otherwise a new node with its
     * own defaults is appended at the end, so existing form indices keep their meaning.
     */
    public static boolean appendForm(ItemStack stack, FluxForm value) {
        FluxForm form = value == null ? FluxForm.NONE : value;
        if (form.isEmpty()) return false;
        FluxProgram program = program(stack);
        program.forms().add(new FluxFormNode(form));
        saveProgram(stack, program);
        return true;
    }

    /**
     * Removing a form shifts every later form down by one, so removing index 0 makes the next form
     * the selected one. Out-of-range ids return false without saving.
     */
    public static boolean deleteForm(ItemStack stack, int formId) {
        FluxProgram program = program(stack);
        if (formId < 0 || formId >= program.forms().size()) return false;
        program.forms().remove(formId);
        saveProgram(stack, program);
        return true;
    }

    public static void setSelectedForm(ItemStack stack, FluxForm form) { setFormType(stack, 0, form); }

    /**
     * A missing node, or a null or empty type, leaves the program unsaved.
     */
    public static void setFormType(ItemStack stack, int formId, FluxForm form) {
        FluxProgram program = program(stack);
        FluxFormNode node = program.form(formId);
        if (node == null || form == null || form.isEmpty()) return;
        node.setForm(form);
        saveProgram(stack, program);
    }

    /**
     * The single-argument getters and setters below all address the selected form at index 0.
     */
    public static double projectileSpeed(ItemStack stack) { return projectileSpeed(stack, 0); }
    public static int depth(ItemStack stack) { return depth(stack, 0); }
    public static int selfLength(ItemStack stack) { return selfLength(stack, 0); }
    public static int selfWidth(ItemStack stack) { return selfWidth(stack, 0); }
    public static int rayLength(ItemStack stack) { return rayLength(stack, 0); }
    public static int rayWidth(ItemStack stack) { return rayWidth(stack, 0); }
    public static double raySpeed(ItemStack stack) { return raySpeed(stack, 0); }
    public static int aimedRange(ItemStack stack) { return aimedRange(stack, 0); }
    public static int aimedSize(ItemStack stack) { return aimedSize(stack, 0); }

    /**
     * Each per-form getter falls back to a fixed default when the id has no node. The defaults for
     * speed (1.0), ray length (10), ray width (1), aimed range (15) and aimed size (1) match those
     * migrateLegacy uses for missing legacy keys.
     */
    public static double projectileSpeed(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 1.0D : form.projectileSpeed();
    }

    public static int depth(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 0 : form.depth();
    }

    public static int selfLength(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 1 : form.selfLength();
    }

    public static int selfWidth(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        // Falls back to the first entry of FluxFormPolicy.SELF_WIDTHS rather than to a literal.
        return form == null ? FluxFormPolicy.SELF_WIDTHS.get(0) : form.selfWidth();
    }

    public static int rayLength(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 10 : form.rayLength();
    }

    public static int rayWidth(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 1 : form.rayWidth();
    }

    public static double raySpeed(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 20.0D : form.raySpeed();
    }

    public static int aimedRange(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 15 : form.aimedRange();
    }

    public static int aimedSize(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? 1 : form.aimedSize();
    }

    public static FluxSelfPosition selfPosition(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? FluxSelfPosition.ON_PLAYER : form.selfPosition();
    }

    /**
     * Reports false when the form is missing, whereas rayMode then reports CHANNELED.
     */
    public static boolean rayModeConfigured(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form != null && form.rayModeConfigured();
    }

    public static FluxRayMode rayMode(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        // Returns the node's effective mode, not its raw stored setting.
        return form == null ? FluxRayMode.CHANNELED : form.effectiveRayMode();
    }

    public static FluxRayPath rayPath(ItemStack stack, int formId) {
        FluxFormNode form = form(stack, formId);
        return form == null ? FluxRayPath.STRAIGHT : form.rayPath();
    }

    public static void setProjectileSpeed(ItemStack stack, double value) { setProjectileSpeed(stack, 0, value); }
    public static void setDepth(ItemStack stack, int value) { setDepth(stack, 0, value); }
    public static void setSelfLength(ItemStack stack, int value) { setSelfLength(stack, 0, value); }
    public static void setSelfWidth(ItemStack stack, int value) { setSelfWidth(stack, 0, value); }
    public static void setRayLength(ItemStack stack, int value) { setRayLength(stack, 0, value); }
    public static void setRayWidth(ItemStack stack, int value) { setRayWidth(stack, 0, value); }
    public static void setRayAmount(ItemStack stack, int value) { setRayAmount(stack, 0, value); }
    public static void setRaySpeed(ItemStack stack, double value) { setRaySpeed(stack, 0, value); }
    public static void setAimedRange(ItemStack stack, int value) { setAimedRange(stack, 0, value); }
    public static void setAimedSize(ItemStack stack, int value) { setAimedSize(stack, 0, value); }

    /**
     * Every form setter goes through mutateForm, so an unknown form id is a silent no-op, and any
     * range check on the value is left to FluxFormNode.
     */
    public static void setProjectileSpeed(ItemStack stack, int formId, double value) {
        mutateForm(stack, formId, form -> form.setProjectileSpeed(value));
    }

    public static void addProjectilePhysics(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::addProjectilePhysics);
    }
    public static void removeProjectilePhysics(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::removeProjectilePhysics);
    }
    public static void setProjectilePhysics(ItemStack stack, int formId, FluxProjectilePhysics value) {
        mutateForm(stack, formId, form -> form.setProjectilePhysics(value));
    }
    public static void addProjectileType(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::addProjectileType);
    }
    public static void removeProjectileType(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::removeProjectileType);
    }
    public static void setProjectileType(ItemStack stack, int formId, FluxProjectileType value) {
        mutateForm(stack, formId, form -> form.setProjectileType(value));
    }
    public static void addProjectileTrail(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::addProjectileTrail);
    }
    public static void removeProjectileTrail(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::removeProjectileTrail);
    }
    public static void setProjectileTrail(ItemStack stack, int formId, FluxProjectileTrail value) {
        mutateForm(stack, formId, form -> form.setProjectileTrail(value));
    }
    public static void setDepth(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setDepth(value));
    }
    public static void setSelfLength(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setSelfLength(value));
    }

    public static void setSelfWidth(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setSelfWidth(value));
    }

    public static void setRayLength(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setRayLength(value));
    }
    public static void setRayWidth(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setRayWidth(value));
    }
    public static void setRayAmount(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setRayAmount(value));
    }
    public static void setRayConfigExpanded(ItemStack stack, int formId, boolean expanded) {
        mutateForm(stack, formId, form -> form.setRayConfigExpanded(expanded));
    }
    public static void addRayCurveCount(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::addRayCurveCount);
    }
    public static void removeRayCurveCount(ItemStack stack, int formId) {
        mutateForm(stack, formId, FluxFormNode::removeRayCurveCount);
    }
    public static void setRayCurveCount(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setRayCurveCount(value));
    }
    public static void setRaySpeed(ItemStack stack, int formId, double value) {
        mutateForm(stack, formId, form -> form.setRaySpeed(value));
    }
    public static void setAimedRange(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setAimedRange(value));
    }

    public static void setAimedSize(ItemStack stack, int formId, int value) {
        mutateForm(stack, formId, form -> form.setAimedSize(value));
    }

    public static void setSelfPosition(ItemStack stack, int formId, FluxSelfPosition value) {
        mutateForm(stack, formId, form -> form.setSelfPosition(value));
    }

    public static void addRayMode(ItemStack stack, int formId) { mutateForm(stack, formId, FluxFormNode::addRayMode); }
    public static void removeRayMode(ItemStack stack, int formId) { mutateForm(stack, formId, FluxFormNode::removeRayMode); }
    public static void setRayMode(ItemStack stack, int formId, FluxRayMode value) {
        mutateForm(stack, formId, form -> form.setRayMode(value));
    }

    public static void setRayPath(ItemStack stack, int formId, FluxRayPath value) {
        mutateForm(stack, formId, form -> form.setRayPath(value));
    }

    public static void setWaveAmplitude(ItemStack stack, int formId, FluxWaveAmplitude value) { mutateForm(stack, formId, form -> form.setWaveAmplitude(value)); }
    public static void setWaveLength(ItemStack stack, int formId, FluxWaveLength value) { mutateForm(stack, formId, form -> form.setWaveLength(value)); }
    public static void setWaveFrequency(ItemStack stack, int formId, FluxWaveFrequency value) { mutateForm(stack, formId, form -> form.setWaveFrequency(value)); }
    public static void setWavePeriod(ItemStack stack, int formId, FluxWavePeriod value) { mutateForm(stack, formId, form -> form.setWavePeriod(value)); }

    /**
     * Adds the single direct action a form may carry. The form must exist, be non-empty, support
     * direct actions and not already have one. ensureDirectAction can still return null, in which
     * case nothing is saved.
     */
    public static boolean appendFormAction(ItemStack stack, int formAnchor) {
        FluxProgram program = program(stack);
        FluxFormNode form = program.form(formAnchor);
        if (form == null
                || form.form().isEmpty()
                || !form.supportsDirectAction()
                || form.directAction() != null
        ) return false;
        if (form.ensureDirectAction() == null) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * A Self form placed on the player takes one ENTITY_HIT event and nothing more once its main
     * path holds an event. Other forms get each of the form's hit types that still has a
     * conflict-free target and material against the whole main path; -1 means no sibling is
     * skipped.
     */
    public static List<FluxHitType> availableMainEventTypes(ItemStack stack, int formAnchor) {
        FluxFormNode form = form(stack, formAnchor);
        if (form == null || !form.supportsEvents()) return List.of();
        if (form.form() == FluxForm.SELF
                && form.selfPosition() == FluxSelfPosition.ON_PLAYER
        ) return form.graph().mainPath().isEmpty()
                ? List.of(FluxHitType.ENTITY_HIT)
                : List.of();
        return availableSiblingEvents(form.form(), form.graph().mainPath(), -1);
    }

    public static boolean appendMainEvent(ItemStack stack, FluxHitType type) { return appendMainEvent(stack, 0, type); }
    /**
     * Validation reads the stored state through availableMainEventTypes, and the new rule is built
     * on this call's own program copy. Both copies come from the same tag, so they agree.
     */
    public static boolean appendMainEvent(ItemStack stack, int formAnchor, FluxHitType value) {
        FluxProgram program = program(stack);
        FluxFormNode form = program.form(formAnchor);
        // Null is mapped to NONE, which then passes only if NONE appears in the available list.
        FluxHitType safeValue = value == null ? FluxHitType.NONE : value;
        if (form == null
                || !form.supportsEvents()
                || !availableMainEventTypes(stack, formAnchor).contains(safeValue)
        ) return false;
        // The list is copied so the graph can be rebuilt; the existing rule objects are shared,
        // not cloned.
        ArrayList<FluxProjectileRule> mainPath = new ArrayList<>(form.graph().mainPath());
        FluxProjectileRule rule = ruleFor(safeValue, form.form());
        // Gives the new rule the first block material that does not overlap an existing main-path
        // rule. Hit types that do not accept blocks are left alone.
        assignFirstAvailableBlockMaterial(rule, mainPath);
        // Entity hits of an on-player Self form target the caster, which is the only group
        // availableEventTargetGroups offers in that case.
        if (form.form() == FluxForm.SELF
                && form.selfPosition() == FluxSelfPosition.ON_PLAYER
                && safeValue == FluxHitType.ENTITY_HIT
        ) rule.setTargetGroup(FluxTargetGroup.CASTER);
        mainPath.add(rule);
        // The graph is replaced as a whole with an unselected first rule. saveProjectile stores
        // only the main path, so that first rule carries nothing across saves.
        form.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), mainPath));
        saveProgram(stack, program);
        return true;
    }

    public static boolean deleteMainEvent(ItemStack stack, int selectedEvent) { return deleteMainEvent(stack, 0, selectedEvent); }
    /**
     * Removes an event by main-path index and tells the form which index went, before swapping in
     * the shorter graph. Later events on this path, and their flat event ids, shift down by one.
     */
    public static boolean deleteMainEvent(ItemStack stack, int formAnchor, int selectedEvent) {
        FluxProgram program = program(stack);
        FluxFormNode form = program.form(formAnchor);
        if (form == null || selectedEvent < 0 || selectedEvent >= form.graph().mainPath().size()) return false;
        ArrayList<FluxProjectileRule> mainPath = new ArrayList<>(form.graph().mainPath());
        mainPath.remove(selectedEvent);
        form.onEventRemoved(selectedEvent);
        form.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), mainPath));
        saveProgram(stack, program);
        return true;
    }

    /**
     * Lists the target groups for the event at a flat id; only entity-accepting events get any. An
     * on-player Self main-path event may only target CASTER, BLOCK_OR_ENTITY events choose between
     * ANY and ANY_AND_CASTER, and other events use the event-selectable set. A group is dropped if
     * it overlaps the target of another entity-accepting sibling; siblings are compared by
     * reference, so the event never conflicts with itself.
     */
    public static List<FluxTargetGroup> availableEventTargetGroups(ItemStack stack, int selectedEvent) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, selectedEvent);
        if (event == null || !event.rule().hitType().acceptsEntity()) return List.of();
        FluxFormNode form = event.formNode();
        List<FluxTargetGroup> base;
        if (event.mainPathIndex() >= 0
                && form != null
                && form.form() == FluxForm.SELF
                && form.selfPosition() == FluxSelfPosition.ON_PLAYER
        ) base = List.of(FluxTargetGroup.CASTER);
        else if (event.rule().hitType() == FluxHitType.BLOCK_OR_ENTITY) base = List.of(
                FluxTargetGroup.ANY,
                FluxTargetGroup.ANY_AND_CASTER
        );
        else base = FluxTargetGroup.eventSelectable();
        List<FluxProjectileRule> siblings = siblingEvents(program, event);
        ArrayList<FluxTargetGroup> available = new ArrayList<>();
        for (FluxTargetGroup group : base) {
            boolean conflict = false;
            for (FluxProjectileRule sibling : siblings) {
                if (sibling != null
                        && sibling != event.rule()
                        && sibling.hitType().acceptsEntity()
                        && FluxEventTargetPolicy.overlaps(group, sibling.targetGroup())
                ) { conflict = true; break; }
            }
            if (!conflict) available.add(group);
        }
        return List.copyOf(available);
    }

    /**
     * Null maps to NONE. A BLOCK_OR_ENTITY event rejects anything other than ANY and
     * ANY_AND_CASTER before the general availability check. Invalid values are dropped without any
     * signal.
     */
    public static void setEventTarget(ItemStack stack, int selectedEvent, FluxTargetGroup value) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, selectedEvent);
        if (event == null || !event.rule().hitType().acceptsEntity()) return;
        FluxFormNode form = event.formNode();
        FluxTargetGroup safeValue = value == null ? FluxTargetGroup.NONE : value;
        if (event.rule().hitType() == FluxHitType.BLOCK_OR_ENTITY
                && safeValue != FluxTargetGroup.ANY
                && safeValue != FluxTargetGroup.ANY_AND_CASTER
        ) return;
        if (!availableEventTargetGroups(stack, selectedEvent).contains(safeValue)) return;
        event.rule().setTargetGroup(safeValue);
        saveProgram(stack, program);
    }

    /**
     * Lists the block materials an event may use, and area-geometry hits only take ALL. For other
     * hits, the selectable materials, plus LAST_BLOCK_HIT on Ray forms, are kept when they overlap
     * no other non-area, block-accepting sibling.
     */
    public static List<FluxBlockHitMaterial> availableEventBlockHitMaterials(ItemStack stack, int selectedEvent) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, selectedEvent);
        if (event == null || !event.rule().hitType().acceptsBlock()) return List.of();
        if (event.rule().hitType().isAreaGeometry()) return List.of(FluxBlockHitMaterial.ALL);
        List<FluxProjectileRule> siblings = siblingEvents(program, event);
        ArrayList<FluxBlockHitMaterial> available = new ArrayList<>();
        ArrayList<FluxBlockHitMaterial> candidates = new ArrayList<>(FluxBlockHitMaterial.selectable());
        if (event.formNode() != null && event.formNode().form() == FluxForm.RAY) {
            candidates.add(FluxBlockHitMaterial.LAST_BLOCK_HIT);
        }
        for (FluxBlockHitMaterial candidate : candidates) {
            boolean conflicts = false;
            for (FluxProjectileRule sibling : siblings) {
                if (sibling != null
                        && sibling != event.rule()
                        && !sibling.hitType().isAreaGeometry()
                        && sibling.hitType().acceptsBlock()
                        && FluxBlockHitMaterial.overlaps(candidate, sibling.blockHitMaterial())
                ) { conflicts = true; break; }
            }
            // The event's current material is kept even when it overlaps, so the current choice
            // stays listed.
            if (!conflicts || candidate == event.rule().blockHitMaterial()) available.add(candidate);
        }
        return List.copyOf(available);
    }

    public static void setEventBlockHitMaterial(ItemStack stack, int selectedEvent, FluxBlockHitMaterial value) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, selectedEvent);
        if (event == null || !event.rule().hitType().acceptsBlock()) return;
        // Null falls back to SOLID, which must still be in the available list to be applied.
        FluxBlockHitMaterial safeValue = value == null ? FluxBlockHitMaterial.SOLID : value;
        if (!availableEventBlockHitMaterials(stack, selectedEvent).contains(safeValue)) return;
        event.rule().setBlockHitMaterial(safeValue);
        saveProgram(stack, program);
    }

    /**
     * Chooses the allowed action kinds for a flat action id, and the first matching case wins. A
     * form's direct action uses the form's own list, and any node in a chain started by an AREA
     * event's action excludes BOUNCE and SEEK. The node right after a RAIN may be NOTHING, ORBIT
     * or SEEK, and the root action of a particle-source event uses the particle list. Otherwise
     * each kind may appear once per linear chain, except CAST.
     */
    public static List<FluxAction> availableActionTypes(ItemStack stack, int selectedAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedAction);
        if (action == null) return List.of();
        if (action.formNode() != null && action.formNode().directAction() == action.node()) {
            return action.formNode().availableDirectActions();
        }
        if (isWithinAreaEventLinearAction(program, action)) {
            ArrayList<FluxAction> allowed = new ArrayList<>();
            for (FluxAction candidate : FluxAction.selectable()) {
                if (candidate == FluxAction.BOUNCE || candidate == FluxAction.SEEK) continue;
                allowed.add(candidate);
            }
            return List.copyOf(allowed);
        }
        if (action.parentAction() != null
                && action.parentAction().action() == FluxAction.RAIN
                && action.parentAction().nextAction() == action.node()
        ) {
            return List.of(FluxAction.NOTHING, FluxAction.ORBIT, FluxAction.SEEK);
        }
        if (isDirectParticleEventAction(program, action)) return FluxAction.particleEventSelectable();
        Set<FluxAction> usedGlobally = new LinkedHashSet<>();
        // Walks the chain from its root through nextAction, collecting the kinds used by other
        // nodes, so the node's own kind stays selectable. For example, the chain AREA, CAST, then
        // the selected node gives usedGlobally = {AREA}; AREA is hidden, and CAST is judged
        // separately below.
        for (FluxActionNode cursor = action.linearRoot(); cursor != null; cursor = cursor.nextAction()) {
            if (cursor != action.node()
                    && !cursor.action().isEmpty()
                    && cursor.action() != FluxAction.CAST
            ) {
                usedGlobally.add(cursor.action());
            }
        }
        ArrayList<FluxAction> allowed = new ArrayList<>();
        // Only the node that is itself the action of a BLOCK_HIT event counts; later nodes of its
        // chain may still offer BUFF and DEBUFF.
        boolean directBlockHitAction = isDirectBlockHitAction(program, action.node());
        for (FluxAction candidate : FluxAction.selectable()) {
            if (directBlockHitAction
                    && (candidate == FluxAction.BUFF || candidate == FluxAction.DEBUFF)
            ) continue;
            // CAST may repeat within a chain, but it is offered only while a cast spell unused
            // elsewhere in the chain remains, or when the node is already a CAST.
            if (candidate == FluxAction.CAST) {
                if (action.node().action() == FluxAction.CAST
                        || !availableCastSpells(action).isEmpty()
                ) allowed.add(candidate);
                continue;
            }
            if (!usedGlobally.contains(candidate)) allowed.add(candidate);
        }
        return List.copyOf(allowed);
    }
    /**
     * RAIN nodes use the rain spell list and non-CAST nodes use the full list. CAST nodes exclude
     * the spells held by other CAST nodes of the same chain.
     */
    public static List<FluxSpellEffect> availableActionSpells(ItemStack stack, int selectedAction) {
        FluxGraphIndexer.ActionRef action = actionRef(program(stack), selectedAction);
        if (action == null) return List.of();
        if (action.node().action() == FluxAction.RAIN) return FluxSpellEffect.rainSelectable();
        if (action.node().action() != FluxAction.CAST) return FluxSpellEffect.selectable();
        return availableCastSpells(action);
    }
    /**
     * Starts from the targets the action kind allows. A SEEK on a Projectile form whose effective
     * physics has neither air resistance nor gravity loses LAST_AIR_BLOCK; normalizeLoadedAction
     * applies the same rule to stored data.
     */
    public static List<FluxTargetGroup> availableActionTargets(ItemStack stack, int selectedAction) {
        FluxGraphIndexer.ActionRef action = actionRef(program(stack), selectedAction);
        if (action == null) return List.of();
        ArrayList<FluxTargetGroup> targets = new ArrayList<>(
                FluxTargetGroup.actionSelectable(action.node().action())
        );
        if (action.node().action() == FluxAction.SEEK
                && action.formNode() != null
                && action.formNode().form() == FluxForm.PROJECTILE
        ) {
            FluxProjectilePhysics physics = action.formNode().effectiveProjectilePhysics();
            if (!physics.hasAirResistance() && !physics.hasGravity()) {
                targets.remove(FluxTargetGroup.LAST_AIR_BLOCK);
            }
        }
        return List.copyOf(targets);
    }

    public static void setActionType(ItemStack stack, int selectedAction, FluxAction value) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedAction);
        // Null maps to NONE. Empty kinds skip the availability check, so clearing an existing
        // action is not refused as unavailable.
        FluxAction safeValue = value == null ? FluxAction.NONE : value;
        if (action == null
                || (!safeValue.isEmpty() && !availableActionTypes(stack, selectedAction).contains(safeValue))
        ) return;
        action.node().setAction(safeValue);
        // After the kind changes, a form's direct action that may not chain, and any action under
        // a RAIN parent, is reduced by sanitizeAsDirectFormAction.
        if (action.formNode() != null
                && action.formNode().directAction() == action.node()
                && !action.formNode().directActionAllowsChain()
        ) action.node().sanitizeAsDirectFormAction();
        if (action.parentAction() != null
                && action.parentAction().action() == FluxAction.RAIN
                && !safeValue.isEmpty()
        ) action.node().sanitizeAsDirectFormAction();
        saveProgram(stack, program);
    }

    /**
     * Adds a next node after the selected action when canAppendNextAction allows it;
     * ensureNextAction may still yield null, and then nothing is saved.
     */
    public static boolean appendNextAction(ItemStack stack, int selectedAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedAction);
        if (!canAppendNextAction(program, action)) return false;
        FluxActionNode next = action.node().ensureNextAction();
        if (next == null) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * Tests the same condition appendNextAction uses; apart from root's normalization, it writes
     * nothing.
     */
    public static boolean canAppendNextAction(ItemStack stack, int selectedAction) {
        FluxProgram program = program(stack);
        return canAppendNextAction(program, actionRef(program, selectedAction));
    }

    /**
     * Clears the selected node's next link and returns false when there is none.
     */
    public static boolean deleteNextAction(ItemStack stack, int selectedAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedAction);
        if (action == null || action.node().nextAction() == null) return false;
        action.node().clearNextAction();
        saveProgram(stack, program);
        return true;
    }

    /**
     * Deletes a node by unlinking it, and empty actions cannot be deleted. A chain root is either
     * the action of an event, found by reference in the flat event list and replaced with an empty
     * node, or a form's direct action, which is cleared. A root owned by neither returns false. A
     * non-root node is cut off at its parent's next link.
     */
    public static boolean deleteAction(ItemStack stack, int selectedAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedAction);
        if (action == null || action.node().action().isEmpty()) return false;
        if (action.parentAction() == null) {
            FluxGraphIndexer.EventRef owner = null;
            for (FluxGraphIndexer.EventRef event : FluxGraphIndexer.events(program)) {
                if (event.rule().actionNode() == action.node()) { owner = event; break; }
            }
            if (owner == null) {
                if (action.formNode() == null
                        || action.formNode().directAction() != action.node()
                ) return false;
                action.formNode().clearDirectAction();
            } else {
                owner.rule().setActionNode(FluxActionNode.empty());
            }
        } else {
            action.parentAction().clearNextAction();
        }
        saveProgram(stack, program);
        return true;
    }

    /**
     * Null, or a spell not listed by availableActionSpells, is ignored.
     */
    public static void setActionSpell(ItemStack stack, int selectedAction, FluxSpellEffect value) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedAction);
        if (action == null || value == null || !availableActionSpells(stack, selectedAction).contains(value)) return;
        action.node().setSpell(value);
        saveProgram(stack, program);
    }

    /**
     * These setters go through mutateAction, so an unknown action id is a silent no-op, and value
     * checks are left to FluxActionNode.
     */
    public static void setActionBounceLimit(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setBounceLimit(value)); }
    public static void setActionAreaRadius(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setAreaRadius(value)); }
    public static void setActionChainCount(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setChainCount(value)); }
    public static void setActionChainRange(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setChainRange(value)); }
    public static void setActionPenetrateDepth(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setPenetrateDepth(value)); }
    public static void setActionSplitCount(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setSplitCount(value)); }
    public static void setSeekOrder(ItemStack stack, int actionId, FluxSeekOrder value) { mutateAction(stack, actionId, node -> node.setSeekOrder(value)); }
    public static void setSpellSize(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setSpellSize(value)); }
    public static void setSpellStrength(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setSpellStrength(value)); }
    public static void setSpellDuration(ItemStack stack, int actionId, int ticks) { mutateAction(stack, actionId, node -> node.setSpellDurationTicks(ticks)); }
    public static void setActionDelay(ItemStack stack, int actionId, FluxDelay value) { mutateAction(stack, actionId, node -> node.setDelay(value)); }
    public static void setSpellRotation(ItemStack stack, int actionId, FluxRotation value) { mutateAction(stack, actionId, node -> node.setRotation(value)); }
    public static void setToolUse(ItemStack stack, int actionId, FluxToolUse value) { mutateAction(stack, actionId, node -> node.setToolUse(value)); }
    public static void setSpellProjectileSpeed(ItemStack stack, int actionId, double value) { mutateAction(stack, actionId, node -> node.setSpellProjectileSpeed(value)); }
    public static void addSpellProjectilePhysics(ItemStack stack, int actionId) { mutateAction(stack, actionId, node -> node.addSpellProjectilePhysics()); }
    public static void removeSpellProjectilePhysics(ItemStack stack, int actionId) { mutateAction(stack, actionId, node -> node.removeSpellProjectilePhysics()); }
    public static void setSpellProjectilePhysics(ItemStack stack, int actionId, FluxProjectilePhysics value) { mutateAction(stack, actionId, node -> node.setSpellProjectilePhysics(value)); }
    public static void setParticleMode(ItemStack stack, int actionId, FluxParticleMode value) { mutateAction(stack, actionId, node -> node.setParticleMode(value)); }
    public static void setCrowAmount(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setCrowAmount(value)); }
    public static void setCrowSpawn(ItemStack stack, int actionId, FluxCrowSpawn value) { mutateAction(stack, actionId, node -> node.setCrowSpawn(value)); }
    public static void setCrowTarget(ItemStack stack, int actionId, FluxTargetGroup value) { mutateAction(stack, actionId, node -> node.setCrowTarget(value)); }
    public static void setCloneAmount(ItemStack stack, int actionId, int value) { mutateAction(stack, actionId, node -> node.setCloneAmount(value)); }
    public static void setCloneTarget(ItemStack stack, int actionId, FluxCloneTarget value) { mutateAction(stack, actionId, node -> node.setCloneTarget(value)); }
    public static void addBreakTool(ItemStack stack, int actionId) { mutateAction(stack, actionId, FluxActionNode::addBreakTool); }
    public static void removeBreakTool(ItemStack stack, int actionId) { mutateAction(stack, actionId, FluxActionNode::removeBreakTool); }
    public static void setBreakTool(ItemStack stack, int actionId, FluxBreakTool value) { mutateAction(stack, actionId, node -> node.setBreakTool(value)); }
    public static void addFortune(ItemStack stack, int actionId) { mutateAction(stack, actionId, FluxActionNode::addFortune); }
    public static void removeFortune(ItemStack stack, int actionId) { mutateAction(stack, actionId, FluxActionNode::removeFortune); }
    public static void setFortune(ItemStack stack, int actionId, FluxFortune value) { mutateAction(stack, actionId, node -> node.setFortune(value)); }
    public static void setTemporaryBlock(ItemStack stack, int actionId, FluxTemporaryBlock value) { mutateAction(stack, actionId, node -> node.setTemporaryBlock(value)); }
    public static void setReplaceTarget(ItemStack stack, int actionId, FluxReplaceTarget value) { mutateAction(stack, actionId, node -> node.setReplaceTarget(value)); }
    public static void setBuffEffect(ItemStack stack, int actionId, String effectId) { mutateAction(stack, actionId, node -> node.setBuffEffectId(effectId)); }
    public static void setDebuffEffect(ItemStack stack, int actionId, String effectId) { mutateAction(stack, actionId, node -> node.setBuffEffectId(effectId)); }

    /**
     * Only targets listed by availableActionTargets for the node's current kind are applied.
     */
    public static void setActionTarget(ItemStack stack, int selectedAction, FluxTargetGroup value) {
        if (!availableActionTargets(stack, selectedAction).contains(value)) return;
        mutateAction(stack, selectedAction, node -> node.setTargetGroup(value));
    }

    /**
     * Adds a continuation event to an action, refusing in these cases. The action is a direct
     * action that may not chain, a rain payload, or a kind without continuations, or it is a
     * particle source that already has one. BOUNCE lacks a bounce limit, PENETRATE lacks a depth,
     * or AREA lacks a configured radius. SEEK lacks a target, or lacks a seek order for targets
     * other than NEAREST_BLOCK, LAST_AIR_BLOCK and CASTER. CHAIN is unconfigured or targets
     * blocks.
     */
    public static boolean appendContinuationEvent(ItemStack stack, int sourceAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, sourceAction);
        if (action == null
                || (action.formNode() != null
                && action.formNode().directAction() == action.node()
                && !action.formNode().directActionAllowsChain())
                || isRainPayloadActionRef(action)
                || !action.node().supportsContinuationEvents()
        ) return false;
        if (action.node().isParticleEventSource()
                && !action.node().continuationEvents().isEmpty()
        ) return false;
        if (action.node().action() == FluxAction.BOUNCE && action.node().bounceLimit() <= 0) return false;
        if (action.node().action() == FluxAction.PENETRATE && action.node().penetrateDepth() <= 0) return false;
        if (action.node().action() == FluxAction.AREA
                && !FluxAreaPolicy.isConfigured(action.node().areaRadius())
        ) return false;
        if (action.node().action() == FluxAction.SEEK
                && (action.node().targetGroup().isEmpty()
                || (action.node().targetGroup() != FluxTargetGroup.NEAREST_BLOCK
                && action.node().targetGroup() != FluxTargetGroup.LAST_AIR_BLOCK
                && action.node().targetGroup() != FluxTargetGroup.CASTER
                && action.node().seekOrder().isUnset()))
        ) return false;
        if (action.node().action() == FluxAction.CHAIN
                && (!FluxChainPolicy.isConfigured(action.node().chainRange(), action.node().chainCount())
                || action.node().targetGroup().isEmpty()
                || action.node().targetGroup() == FluxTargetGroup.BLOCKS
                || action.node().targetGroup() == FluxTargetGroup.NEAREST_BLOCK
                || action.node().targetGroup() == FluxTargetGroup.LAST_AIR_BLOCK)
        ) return false;
        // An action outside any form has no hit-type list to draw from.
        FluxFormNode form = action.formNode();
        if (form == null) return false;
        // A new branch is offered only once every existing branch is non-null and complete.
        for (FluxProjectileRule existing : action.node().continuationEvents()) {
            if (existing == null || !existing.isComplete()) return false;
        }
        // AREA continuations choose from the area list, where each area-geometry type may occur
        // once; other actions use the source form's hit types.
        List<FluxHitType> availableEvents = action.node().action() == FluxAction.AREA
                ? availableAreaSiblingEvents(action.node().continuationEvents(), -1)
                : availableSiblingEvents(form.form(), action.node().continuationEvents(), -1);
        if (availableEvents.isEmpty()) return false;
        // canAppendContinuationEvent repeats every check above, so the two must be changed
        // together.
        FluxProjectileRule rule = action.node().appendContinuationEvent();
        if (rule == null) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * Delegates to appendContinuationEvent, because bounce branches are ordinary continuation
     * events.
     */
    public static boolean appendBounceEvent(ItemStack stack, int bounceNode) {
        return appendContinuationEvent(stack, bounceNode);
    }

    /**
     * An action holds at most one trigger event, and rain payload nodes and kinds without triggers
     * are refused.
     */
    public static boolean appendTriggerEvent(ItemStack stack, int sourceAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, sourceAction);
        if (action == null
                || isRainPayloadActionRef(action)
                || !action.node().supportsTriggerEvent()
                || action.node().triggerEvent() != null
        ) return false;
        FluxProjectileRule rule = action.node().ensureTriggerEvent();
        if (rule == null) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * Main-path events are removed by index, as in deleteMainEvent. Nested events are located
     * through their parent action: continuation events by reference index. Trigger events of STAY,
     * ORBIT or NOTHING are removed only if the parent's trigger is this very rule, and any other
     * parent kind returns false.
     */
    public static boolean deleteEvent(ItemStack stack, int selectedEvent) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, selectedEvent);
        if (event == null) return false;
        if (event.mainPathIndex() >= 0) {
            FluxFormNode form = event.formNode();
            if (form == null) return false;
            ArrayList<FluxProjectileRule> path = new ArrayList<>(form.graph().mainPath());
            if (event.mainPathIndex() < 0 || event.mainPathIndex() >= path.size()) return false;
            path.remove(event.mainPathIndex());
            form.onEventRemoved(event.mainPathIndex());
            form.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), path));
        } else {
            FluxGraphIndexer.ActionRef parent = actionRef(program, event.parentActionId());
            if (parent == null) return false;
            FluxActionNode node = parent.node();
            if (node.supportsContinuationEvents()) {
                // The parent's continuation list is searched by reference to find the branch index
                // to delete.
                int id = identityIndex(node.continuationEvents(), event.rule());
                if (id < 0 || !node.deleteContinuationEvent(id)) return false;
            } else if (node.action() == FluxAction.STAY
                    || node.action() == FluxAction.ORBIT
                    || node.action() == FluxAction.NOTHING
            ) {
                if (node.triggerEvent() != event.rule() || !node.clearTriggerEvent()) return false;
            } else return false;
        }
        saveProgram(stack, program);
        return true;
    }

    /**
     * Here branch is an index into the action's continuation events, not a flat event id.
     */
    public static boolean deleteBounceEvent(ItemStack stack, int selectedSpellAction, int branch) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, selectedSpellAction);
        if (action == null || !action.node().deleteContinuationEvent(branch)) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * Returns whatever nested form configurableNestedForm yields for the node's kind, or null for
     * an unknown id.
     */
    public static FluxFormNode rainForm(ItemStack stack, int actionId) {
        FluxGraphIndexer.ActionRef action = actionRef(program(stack), actionId);
        return action == null ? null : action.node().configurableNestedForm();
    }

    /**
     * Lists the forms a TURN_INTO node may become: selectable, non-empty, not legacy directional,
     * and not in the node's exclusion set from the indexer.
     */
    public static List<FluxForm> availableTurnIntoForms(ItemStack stack, int actionId) {
        FluxGraphIndexer.ActionRef action = actionRef(program(stack), actionId);
        if (action == null || action.node().action() != FluxAction.TURN_INTO) return List.of();
        ArrayList<FluxForm> result = new ArrayList<>();
        for (FluxForm candidate : FluxForm.selectable()) {
            if (candidate.isEmpty()
                    || candidate.isLegacyDirectional()
                    || action.turnIntoExclusions().contains(candidate)
            ) continue;
            result.add(candidate);
        }
        return List.copyOf(result);
    }

    /**
     * Serves both RAIN and TURN_INTO nodes. RAIN accepts the rain-selectable forms and TURN_INTO
     * accepts the list from availableTurnIntoForms. Any other kind, or an empty or legacy
     * directional form, is ignored.
     */
    public static void setRainFormType(ItemStack stack, int actionId, FluxForm value) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null
                || value == null
                || value.isEmpty()
                || value.isLegacyDirectional()
        ) return;
        if (action.node().action() == FluxAction.RAIN) {
            if (!FluxForm.rainSelectable().contains(value)) return;
            action.node().setRainForm(value);
        }
        else if (action.node().action() == FluxAction.TURN_INTO) {
            if (!availableTurnIntoForms(stack, actionId).contains(value)) return;
            action.node().setTurnIntoForm(value);
        }
        else return;
        saveProgram(stack, program);
    }

    /**
     * Chaining is turned off on the nested form before its direct action is created, and
     * mutateRainForm keeps the flag off after every later edit.
     */
    public static boolean appendRainFormAction(ItemStack stack, int actionId) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        FluxFormNode form = action == null ? null : action.node().configurableNestedForm();
        if (form == null
                || form.form().isEmpty()
                || !form.supportsDirectAction()
                || form.directAction() != null
        ) return false;
        form.setDirectActionChainAllowed(false);
        if (form.ensureDirectAction() == null) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * Mirrors availableMainEventTypes for the nested form of the node, including the
     * single-ENTITY_HIT rule for an on-player Self form.
     */
    public static List<FluxHitType> availableRainFormEventTypes(ItemStack stack, int actionId) {
        FluxGraphIndexer.ActionRef action = actionRef(program(stack), actionId);
        FluxFormNode form = action == null ? null : action.node().configurableNestedForm();
        if (form == null || !form.supportsEvents()) return List.of();
        if (form.form() == FluxForm.SELF
                && form.selfPosition() == FluxSelfPosition.ON_PLAYER
        ) return form.graph().mainPath().isEmpty()
                ? List.of(FluxHitType.ENTITY_HIT)
                : List.of();
        return availableSiblingEvents(form.form(), form.graph().mainPath(), -1);
    }

    /**
     * Follows the same steps as appendMainEvent, applied to the node's nested form, including the
     * caster target for on-player Self entity hits.
     */
    public static boolean appendRainFormEvent(
            ItemStack stack, int actionId, FluxHitType type
    ) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        FluxFormNode form = action == null ? null : action.node().configurableNestedForm();
        if (form == null) return false;
        FluxHitType safeValue = type == null ? FluxHitType.NONE : type;
        if (!availableRainFormEventTypes(stack, actionId).contains(safeValue)) return false;
        ArrayList<FluxProjectileRule> path = new ArrayList<>(form.graph().mainPath());
        FluxProjectileRule rule = ruleFor(safeValue, form.form());
        assignFirstAvailableBlockMaterial(rule, path);
        if (form.form() == FluxForm.SELF
                && form.selfPosition() == FluxSelfPosition.ON_PLAYER
                && safeValue == FluxHitType.ENTITY_HIT
        ) rule.setTargetGroup(FluxTargetGroup.CASTER);
        path.add(rule);
        form.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), path));
        saveProgram(stack, program);
        return true;
    }

    /**
     * Setters on the RAIN node itself use mutateAction, while those on its nested form use
     * mutateRainForm, which also turns chaining off.
     */
    public static void setRainArea(ItemStack stack, int actionId, FluxRainArea value) { mutateAction(stack, actionId, node -> node.setRainArea(value)); }
    public static void setRainHeight(ItemStack stack, int actionId, FluxRainHeight value) { mutateAction(stack, actionId, node -> node.setRainHeight(value)); }
    public static void setRainDuration(ItemStack stack, int actionId, FluxRainDuration value) { mutateAction(stack, actionId, node -> node.setRainDuration(value)); }
    public static void clearRainSpell(ItemStack stack, int actionId) { mutateAction(stack, actionId, FluxActionNode::clearRainSpell); }
    public static void clearRainForm(ItemStack stack, int actionId) { mutateAction(stack, actionId, FluxActionNode::clearRainForm); }
    public static void setRainProjectileSpeed(ItemStack stack, int actionId, double value) { mutateRainForm(stack, actionId, form -> form.setProjectileSpeed(value)); }
    public static void addRainProjectilePhysics(ItemStack stack, int actionId) { mutateRainForm(stack, actionId, FluxFormNode::addProjectilePhysics); }
    public static void removeRainProjectilePhysics(ItemStack stack, int actionId) { mutateRainForm(stack, actionId, FluxFormNode::removeProjectilePhysics); }
    public static void setRainProjectilePhysics(ItemStack stack, int actionId, FluxProjectilePhysics value) { mutateRainForm(stack, actionId, form -> form.setProjectilePhysics(value)); }
    public static void addRainProjectileType(ItemStack stack, int actionId) { mutateRainForm(stack, actionId, FluxFormNode::addProjectileType); }
    public static void removeRainProjectileType(ItemStack stack, int actionId) { mutateRainForm(stack, actionId, FluxFormNode::removeProjectileType); }
    public static void setRainProjectileType(ItemStack stack, int actionId, FluxProjectileType value) { mutateRainForm(stack, actionId, form -> form.setProjectileType(value)); }
    public static void addRainProjectileTrail(ItemStack stack, int actionId) { mutateRainForm(stack, actionId, FluxFormNode::addProjectileTrail); }
    public static void removeRainProjectileTrail(ItemStack stack, int actionId) { mutateRainForm(stack, actionId, FluxFormNode::removeProjectileTrail); }
    public static void setRainProjectileTrail(ItemStack stack, int actionId, FluxProjectileTrail value) { mutateRainForm(stack, actionId, form -> form.setProjectileTrail(value)); }
    public static void setRainDepth(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setDepth(value)); }
    public static void setRainSelfPosition(ItemStack stack, int actionId, FluxSelfPosition value) { mutateRainForm(stack, actionId, form -> form.setSelfPosition(value)); }
    public static void setRainSelfLength(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setSelfLength(value)); }
    public static void setRainSelfWidth(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setSelfWidth(value)); }
    public static void setRainRayLength(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setRayLength(value)); }
    public static void setRainRayWidth(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setRayWidth(value)); }
    public static void setRainRayAmount(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setRayAmount(value)); }
    public static void setRainRayConfigExpanded(ItemStack stack, int actionId, boolean expanded) {
        mutateRainForm(stack, actionId, form -> form.setRayConfigExpanded(expanded));
    }
    public static void addRainRayCurveCount(ItemStack stack, int actionId) {
        mutateRainForm(stack, actionId, FluxFormNode::addRayCurveCount);
    }
    public static void removeRainRayCurveCount(ItemStack stack, int actionId) {
        mutateRainForm(stack, actionId, FluxFormNode::removeRayCurveCount);
    }
    public static void setRainRayCurveCount(ItemStack stack, int actionId, int value) {
        mutateRainForm(stack, actionId, form -> form.setRayCurveCount(value));
    }
    public static void setRainRayMode(ItemStack stack, int actionId, FluxRayMode value) { mutateRainForm(stack, actionId, form -> form.setRayMode(value)); }
    public static void setRainRayPath(ItemStack stack, int actionId, FluxRayPath value) { mutateRainForm(stack, actionId, form -> form.setRayPath(value)); }
    public static void setRainRaySpeed(ItemStack stack, int actionId, double value) { mutateRainForm(stack, actionId, form -> form.setRaySpeed(value)); }
    public static void setRainAimedRange(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setAimedRange(value)); }
    public static void setRainAimedSize(ItemStack stack, int actionId, int value) { mutateRainForm(stack, actionId, form -> form.setAimedSize(value)); }
    public static void setRainWaveAmplitude(ItemStack stack, int actionId, FluxWaveAmplitude value) { mutateRainForm(stack, actionId, form -> form.setWaveAmplitude(value)); }
    public static void setRainWaveLength(ItemStack stack, int actionId, FluxWaveLength value) { mutateRainForm(stack, actionId, form -> form.setWaveLength(value)); }
    public static void setRainWaveFrequency(ItemStack stack, int actionId, FluxWaveFrequency value) { mutateRainForm(stack, actionId, form -> form.setWaveFrequency(value)); }
    public static void setRainWavePeriod(ItemStack stack, int actionId, FluxWavePeriod value) { mutateRainForm(stack, actionId, form -> form.setWavePeriod(value)); }

    /**
     * Returns null unless the id names a SPLIT node.
     */
    public static FluxFormNode splitForm(ItemStack stack, int actionId) {
        FluxGraphIndexer.ActionRef action = actionRef(program(stack), actionId);
        return action == null || action.node().action() != FluxAction.SPLIT
                ? null : action.node().splitForm();
    }

    /**
     * Split forms may not be Self, empty or legacy directional. After the type changes, the split
     * form is normalized against the form that owns the SPLIT action.
     */
    public static void setSplitFormType(ItemStack stack, int actionId, FluxForm value) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null
                || action.node().action() != FluxAction.SPLIT
                || value == null
                || value.isEmpty()
                || value == FluxForm.SELF
                || value.isLegacyDirectional()
        ) return;
        action.node().setSplitForm(value);
        action.node().normalizeSplitFormForSource(action.formNode());
        saveProgram(stack, program);
    }

    /**
     * Applies the same rules as appendFormAction to a SPLIT node's form.
     */
    public static boolean appendSplitFormAction(ItemStack stack, int actionId) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null
                || action.node().action() != FluxAction.SPLIT
                || action.node().splitForm() == null
                || action.node().splitForm().form().isEmpty()
                || !action.node().splitForm().supportsDirectAction()
                || action.node().splitForm().directAction() != null
        ) return false;
        if (action.node().splitForm().ensureDirectAction() == null) return false;
        saveProgram(stack, program);
        return true;
    }

    /**
     * Split form setters run through mutateSplitForm, which normalizes the split form against its
     * source after each change.
     */
    public static void setSplitProjectileSpeed(ItemStack stack, int actionId, double value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setProjectileSpeed(value));
    }

    public static void addSplitProjectilePhysics(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.addProjectilePhysics());
    }

    public static void removeSplitProjectilePhysics(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.removeProjectilePhysics());
    }

    public static void setSplitProjectilePhysics(
            ItemStack stack, int actionId, FluxProjectilePhysics value
    ) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setProjectilePhysics(value));
    }

    public static void addSplitProjectileType(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.addProjectileType());
    }

    public static void removeSplitProjectileType(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.removeProjectileType());
    }

    public static void setSplitProjectileType(
            ItemStack stack, int actionId, FluxProjectileType value
    ) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setProjectileType(value));
    }

    public static void addSplitProjectileTrail(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.addProjectileTrail());
    }

    public static void removeSplitProjectileTrail(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.removeProjectileTrail());
    }

    public static void setSplitProjectileTrail(
            ItemStack stack, int actionId, FluxProjectileTrail value
    ) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setProjectileTrail(value));
    }

    public static void setSplitDepth(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setDepth(value));
    }

    /** Split forms do not take a self position; this does nothing. */
    public static void setSplitSelfPosition(
            ItemStack stack, int actionId, FluxSelfPosition value
    ) {
    }

    public static void setSplitRayLength(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setRayLength(value));
    }

    public static void setSplitRayWidth(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setRayWidth(value));
    }

    public static void setSplitRayAmount(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setRayAmount(value));
    }

    public static void setSplitRayConfigExpanded(ItemStack stack, int actionId, boolean expanded) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setRayConfigExpanded(expanded));
    }

    public static void addSplitRayCurveCount(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.addRayCurveCount());
    }

    public static void removeSplitRayCurveCount(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> form.removeRayCurveCount());
    }

    public static void setSplitRayCurveCount(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setRayCurveCount(value));
    }

    /** Gives a split Ray the timed two-second mode instead of channeling. */
    public static void addSplitRayMode(ItemStack stack, int actionId) {
        mutateSplitForm(stack, actionId, (action, form) -> {
            if (form.form() == FluxForm.RAY) form.setRayMode(FluxRayMode.SECONDS_2);
        });
    }

    /** The ray mode of a split form cannot be removed; this does nothing. */
    public static void removeSplitRayMode(ItemStack stack, int actionId) {
    }

    /**
     * Speed and path apply only to Ray split forms; for other types the call changes nothing but
     * still saves.
     */
    public static void setSplitRaySpeed(ItemStack stack, int actionId, double value) {
        mutateSplitForm(stack, actionId, (action, form) -> {
            if (form.form() == FluxForm.RAY) form.setRaySpeed(value);
        });
    }

    public static void setSplitRayPath(ItemStack stack, int actionId, FluxRayPath value) {
        mutateSplitForm(stack, actionId, (action, form) -> {
            if (form.form() == FluxForm.RAY) form.setRayPath(value);
        });
    }

    /** Channeled ray modes are rejected for split forms. */
    public static void setSplitRayMode(ItemStack stack, int actionId, FluxRayMode value) {
        mutateSplitForm(stack, actionId, (action, form) -> {
            if (form.form() != FluxForm.RAY
                    || value == null
                    || value.isChanneled()
            ) return;
            form.setRayMode(value);
        });
    }

    public static void setSplitAimedRange(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setAimedRange(value));
    }

    public static void setSplitAimedSize(ItemStack stack, int actionId, int value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setAimedSize(value));
    }

    public static void setSplitWaveAmplitude(
            ItemStack stack, int actionId, FluxWaveAmplitude value
    ) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setWaveAmplitude(value));
    }

    public static void setSplitWaveLength(ItemStack stack, int actionId, FluxWaveLength value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setWaveLength(value));
    }

    public static void setSplitWaveFrequency(
            ItemStack stack, int actionId, FluxWaveFrequency value
    ) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setWaveFrequency(value));
    }

    public static void setSplitWavePeriod(ItemStack stack, int actionId, FluxWavePeriod value) {
        mutateSplitForm(stack, actionId, (action, form) -> form.setWavePeriod(value));
    }

    /**
     * setSplitFormType refuses Self, so only the general sibling rule is applied here.
     */
    public static List<FluxHitType> availableSplitFormEventTypes(
            ItemStack stack, int actionId
    ) {
        FluxFormNode form = splitForm(stack, actionId);
        return form == null || form.form().isEmpty() ? List.of()
                : availableSiblingEvents(form.form(), form.graph().mainPath(), -1);
    }

    /**
     * Works like appendMainEvent on the split form, but without the caster step, since Self is not
     * accepted as a split type.
     */
    public static boolean appendSplitFormEvent(
            ItemStack stack, int actionId, FluxHitType type
    ) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null || action.node().action() != FluxAction.SPLIT) return false;
        FluxFormNode form = action.node().splitForm();
        FluxHitType safeType = type == null ? FluxHitType.NONE : type;
        if (form == null
                || form.form().isEmpty()
                || !availableSiblingEvents(form.form(), form.graph().mainPath(), -1)
                .contains(safeType)
        ) return false;
        ArrayList<FluxProjectileRule> path = new ArrayList<>(form.graph().mainPath());
        FluxProjectileRule rule = ruleFor(safeType, form.form());
        assignFirstAvailableBlockMaterial(rule, path);
        path.add(rule);
        form.setGraph(new FluxProjectileGraph(
                FluxProjectileRule.unselected(), path
        ));
        saveProgram(stack, program);
        return true;
    }

    /**
     * Returns the same list for every branch.
     */
    public static List<FluxHitType> availableSplitEventTypes(ItemStack stack, int actionId, int branch) {
        return availableSplitFormEventTypes(stack, actionId);
    }

    /**
     * Applies to nested events only; main-path events get an empty list. The event's own index
     * among its siblings is skipped, so its current type stays available, and AREA parents use the
     * area list.
     */
    public static List<FluxHitType> availableNestedEventTypes(ItemStack stack, int eventId) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, eventId);
        if (event == null || event.mainPathIndex() >= 0) return List.of();
        FluxFormNode form = event.formNode();
        if (form == null) return List.of();
        List<FluxProjectileRule> siblings = siblingEvents(program, event);
        int eventIndex = identityIndex(siblings, event.rule());
        FluxGraphIndexer.ActionRef parent = actionRef(program, event.parentActionId());
        if (parent != null && parent.node().action() == FluxAction.AREA) {
            return availableAreaSiblingEvents(siblings, eventIndex);
        }
        return availableSiblingEvents(form.form(), siblings, eventIndex);
    }

    /**
     * Trigger events take any hit type of the owning form, with no sibling check because a trigger
     * stands alone.
     */
    public static List<FluxHitType> availableTriggerEventTypes(ItemStack stack, int sourceAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, sourceAction);
        FluxFormNode form = action == null
                || isRainPayloadActionRef(action)
                || !action.node().supportsTriggerEvent()
                ? null : action.formNode();
        return form == null ? List.of() : FluxHitType.availableFor(form.form());
    }

    /**
     * Applies the same checks as appendContinuationEvent without editing the program. The form
     * check comes earlier here, which does not change the result since every failed check returns
     * false.
     */
    public static boolean canAppendContinuationEvent(ItemStack stack, int sourceAction) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, sourceAction);
        if (action == null
                || (action.formNode() != null
                && action.formNode().directAction() == action.node()
                && !action.formNode().directActionAllowsChain())
                || isRainPayloadActionRef(action)
                || !action.node().supportsContinuationEvents()
        ) return false;
        if (action.node().isParticleEventSource()
                && !action.node().continuationEvents().isEmpty()
        ) return false;
        FluxFormNode form = action.formNode();
        if (form == null) return false;
        if (action.node().action() == FluxAction.BOUNCE && action.node().bounceLimit() <= 0) return false;
        if (action.node().action() == FluxAction.PENETRATE && action.node().penetrateDepth() <= 0) return false;
        if (action.node().action() == FluxAction.AREA
                && !FluxAreaPolicy.isConfigured(action.node().areaRadius())
        ) return false;
        if (action.node().action() == FluxAction.SEEK
                && (action.node().targetGroup().isEmpty()
                || (action.node().targetGroup() != FluxTargetGroup.NEAREST_BLOCK
                && action.node().targetGroup() != FluxTargetGroup.LAST_AIR_BLOCK
                && action.node().targetGroup() != FluxTargetGroup.CASTER
                && action.node().seekOrder().isUnset()))
        ) return false;
        if (action.node().action() == FluxAction.CHAIN
                && (!FluxChainPolicy.isConfigured(action.node().chainRange(), action.node().chainCount())
                || action.node().targetGroup().isEmpty()
                || action.node().targetGroup() == FluxTargetGroup.BLOCKS
                || action.node().targetGroup() == FluxTargetGroup.NEAREST_BLOCK
                || action.node().targetGroup() == FluxTargetGroup.LAST_AIR_BLOCK)
        ) return false;
        for (FluxProjectileRule existing : action.node().continuationEvents()) {
            if (existing == null || !existing.isComplete()) return false;
        }
        List<FluxHitType> availableEvents = action.node().action() == FluxAction.AREA
                ? availableAreaSiblingEvents(action.node().continuationEvents(), -1)
                : availableSiblingEvents(form.form(), action.node().continuationEvents(), -1);
        return !availableEvents.isEmpty();
    }

    /**
     * Branch ids outside the split form's main path append a new event instead. Inside the range,
     * the rule object is shared with the graph, so setting its hit type through the copied list
     * still changes the form; its block material is then reassigned against the other rules.
     */
    public static void setSplitEventType(ItemStack stack, int actionId, int branch, FluxHitType type) {
        FluxFormNode split = splitForm(stack, actionId);
        if (split == null || split.form().isEmpty()) return;
        if (branch < 0 || branch >= split.graph().mainPath().size()) {
            appendSplitFormEvent(stack, actionId, type);
            return;
        }

        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null || action.node().splitForm() == null) return;
        ArrayList<FluxProjectileRule> path = new ArrayList<>(
                action.node().splitForm().graph().mainPath()
        );
        FluxProjectileRule rule = path.get(branch);
        rule.setHitType(type == null ? FluxHitType.NONE : type);
        ArrayList<FluxProjectileRule> others = new ArrayList<>(path);
        others.remove(branch);
        assignFirstAvailableBlockMaterial(rule, others);
        saveProgram(stack, program);
    }

    /**
     * Changes a nested event's hit type when availableNestedEventTypes allows it, then picks a
     * block material that no sibling uses.
     */
    public static void setNestedEventType(ItemStack stack, int eventId, FluxHitType type) {
        if (!availableNestedEventTypes(stack, eventId).contains(type)) return;
        FluxProgram program = program(stack);
        FluxGraphIndexer.EventRef event = eventRef(program, eventId);
        if (event == null || event.mainPathIndex() >= 0) return;
        event.rule().setHitType(type == null ? FluxHitType.NONE : type);
        ArrayList<FluxProjectileRule> others = new ArrayList<>(
                siblingEvents(program, event)
        );
        // Removal by reference keeps a sibling that merely equals this rule.
        others.removeIf(rule -> rule == event.rule());
        assignFirstAvailableBlockMaterial(event.rule(), others);
        saveProgram(stack, program);
    }

    /**
     * ensureTriggerEvent creates the trigger when it is missing, so one call can both add a
     * trigger and set its type.
     */
    public static void setActionTriggerEventType(
            ItemStack stack, int sourceAction, FluxHitType type
    ) {
        if (!availableTriggerEventTypes(stack, sourceAction).contains(type)) return;
        mutateAction(stack, sourceAction, action -> {
            if (!action.supportsTriggerEvent()) return;
            FluxProjectileRule trigger = action.ensureTriggerEvent();
            if (trigger != null) trigger.setHitType(type);
        });
    }

    /**
     * Sums the main-path event counts over all forms, not the number of action nodes.
     */
    public static int mainActionCount(ItemStack stack) {
        int count = 0;
        for (FluxFormNode form : program(stack).forms()) count += form.graph().mainPath().size();
        return count;
    }

    /**
     * Size of the flat action list, so valid action ids run from 0 to this count minus one.
     */
    public static int formActionCount(ItemStack stack) {
        return FluxGraphIndexer.actions(program(stack)).size();
    }
    /**
     * Tests form 0 only.
     */
    public static boolean canAppendMainEvent(ItemStack stack) { return !availableMainEventTypes(stack, 0).isEmpty(); }
    /**
     * Counts the entity-accepting rules on form 0's main path only.
     */
    public static int mainEntityRuleCount(ItemStack stack) {
        int count = 0;
        for (FluxProjectileRule rule : projectileGraph(stack).mainPath()) if (rule.hitType().acceptsEntity()) count++;
        return count;
    }
    /**
     * Delegates entirely to FluxManaBalance.baseMana.
     */
    public static int conditionalManaCost(ItemStack stack) { return FluxManaBalance.baseMana(stack); }
    /**
     * These three use the BlockPath layout of saveProjectile. A round trip through graphToTag and
     * graphFromTag keeps main-path order, but drops rules with an empty hit type and any rule that
     * conflicts with an earlier one.
     */
    public static CompoundTag serializedGraph(ItemStack stack) { return graphToTag(projectileGraph(stack)); }
    public static FluxProjectileGraph graphFromTag(CompoundTag tag) { return loadProjectile(tag); }
    public static CompoundTag graphToTag(FluxProjectileGraph graph) { return saveProjectile(graph); }

    /**
     * Builds a one-form program from the flat keys, and an empty form id yields no forms. Missing
     * speed, ray and aimed keys take the same defaults as the getters; for example, a stored Form
     * with no RayLength gets ray length 10.
     */
    private static FluxProgram migrateLegacy(CompoundTag data) {
        FluxForm form = FluxForm.byId(data.m_128461_(FORM));
        if (form.isEmpty()) return new FluxProgram(List.of());
        FluxProjectileGraph graph = data.m_128425_(PROJECTILE, 10)
                ? loadProjectile(data.m_128469_(PROJECTILE)) : emptyGraph();
        FluxFormNode node = new FluxFormNode(
                form,
                data.m_128441_(FORM_SPEED) ? data.m_128459_(FORM_SPEED) : 1.0D,
                data.m_128451_(FORM_DEPTH),
                data.m_128441_(RAY_LENGTH) ? data.m_128451_(RAY_LENGTH) : 10,
                data.m_128441_(RAY_WIDTH) ? data.m_128451_(RAY_WIDTH) : 1,
                data.m_128441_(AIMED_RANGE) ? data.m_128451_(AIMED_RANGE) : 15,
                data.m_128441_(AIMED_SIZE) ? data.m_128451_(AIMED_SIZE) : 1,
                graph
        );
        return new FluxProgram(List.of(node));
    }

    /**
     * Each node is normalized before the empty check, and empty forms are dropped, so form indices
     * can shift relative to the stored list.
     */
    private static FluxProgram loadProgram(ListTag list) {
        ArrayList<FluxFormNode> nodes = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            FluxFormNode node = FluxFormNode.load(list.m_128728_(i));
            normalizeLoadedForm(node);
            if (!node.form().isEmpty()) nodes.add(node);
        }
        return new FluxProgram(nodes);
    }

    private static void normalizeLoadedForm(FluxFormNode form) {
        normalizeLoadedForm(form, new LinkedHashSet<>());
    }

    /**
     * Each call copies the inherited history, so forms on separate branches do not see each
     * other's types, while nested forms see every ancestor type.
     */
    private static void normalizeLoadedForm(FluxFormNode form, Set<FluxForm> inheritedForms) {
        if (form == null) return;
        LinkedHashSet<FluxForm> formHistory = new LinkedHashSet<>(inheritedForms);
        if (form.form() != null && !form.form().isEmpty()) formHistory.add(form.form());
        // Direct actions of forms that disallow chaining are reduced, matching what setActionType
        // does on edit.
        if (form.directAction() != null
                && form.directAction().action() != FluxAction.NONE
                && !form.directActionAllowsChain()
        ) {
            form.directAction().sanitizeAsDirectFormAction();
        }
        // Normalizes the direct action first, then the action of every main-path rule; null rules
        // pass null and are skipped.
        normalizeLoadedAction(form.directAction(), form, formHistory);
        for (FluxProjectileRule rule : form.graph().mainPath()) {
            normalizeLoadedAction(rule == null ? null : rule.actionNode(), form, formHistory);
        }
    }

    /**
     * Walks every action reachable from one node: split forms, rain forms and turn-into forms,
     * continuation and trigger events, and the next link, all with the same source form.
     */
    private static void normalizeLoadedAction(
            FluxActionNode action, FluxFormNode sourceForm, Set<FluxForm> formHistory
    ) {
        if (action == null) return;
        // Split forms are first adjusted to the form that owns the action, then normalized with
        // the current history.
        if (action.action() == FluxAction.SPLIT) {
            action.normalizeSplitFormForSource(sourceForm);
            if (action.splitForm() != null) normalizeLoadedForm(action.splitForm(), formHistory);
        }
        if (action.action() == FluxAction.SEEK
                && action.targetGroup() == FluxTargetGroup.LAST_AIR_BLOCK
                && sourceForm != null
                && sourceForm.form() == FluxForm.PROJECTILE
        ) {
            FluxProjectilePhysics physics = sourceForm.effectiveProjectilePhysics();
            if (!physics.hasAirResistance() && !physics.hasGravity()) {
                action.setTargetGroup(FluxTargetGroup.NONE);
            }
        }
        if (action.action() == FluxAction.RAIN && action.rainForm() != null) {
            normalizeLoadedForm(action.rainForm(), formHistory);
        }
        // A turn-into target already in the history is cleared, so a form cannot turn back into an
        // ancestor type. For example, take a Projectile form whose action turns into Ray, whose
        // action turns into Projectile: Ray is kept with history {PROJECTILE, RAY}, and the inner
        // Projectile target is cleared.
        if (action.action() == FluxAction.TURN_INTO && action.turnIntoForm() != null) {
            if (formHistory.contains(action.turnIntoForm().form())) action.clearTurnIntoForm();
            else normalizeLoadedForm(action.turnIntoForm(), formHistory);
        }
        // Continuation and trigger events keep sourceForm, so a nested SEEK is checked against the
        // outer form's physics.
        for (FluxProjectileRule event : action.continuationEvents()) {
            normalizeLoadedAction(
                    event == null ? null : event.actionNode(),
                    sourceForm,
                    formHistory
            );
        }
        if (action.triggerEvent() != null) {
            normalizeLoadedAction(action.triggerEvent().actionNode(), sourceForm, formHistory);
        }
        normalizeLoadedAction(action.nextAction(), sourceForm, formHistory);
    }

    /**
     * Normalizes each kept form again before writing it, so every save applies the same
     * corrections as loading. A null program gives an empty list.
     */
    private static ListTag saveProgram(FluxProgram program) {
        ListTag list = new ListTag();
        if (program == null) return list;
        for (FluxFormNode form : program.forms()) {
            if (form != null && !form.form().isEmpty()) {
                normalizeLoadedForm(form);
                list.add(form.save());
            }
        }
        return list;
    }

    /**
     * root() runs ensureInitialized first, which itself rewrites the stored program; the edited
     * program then overwrites Forms.
     */
    private static void saveProgram(ItemStack stack, FluxProgram program) {
        CompoundTag data = root(stack); data.m_128365_(FORMS, saveProgram(program)); data.m_128405_(VERSION, DATA_VERSION); stack.m_41784_().m_128365_(ROOT, data);
    }

    /**
     * Reads the graph layout: an optional ENTITY_RULE, then the BLOCK_PATH list. Rules with an
     * empty hit type are skipped, and a path rule that overlaps one already kept is dropped, so
     * the earliest rule wins.
     */
    private static FluxProjectileGraph loadProjectile(CompoundTag tag) {
        ArrayList<FluxProjectileRule> path = new ArrayList<>();
        if (tag.m_128425_(ENTITY_RULE, 10)) {
            FluxProjectileRule rule = FluxProjectileRule.load(tag.m_128469_(ENTITY_RULE));
            if (!rule.hitType().isEmpty()) path.add(rule);
        }
        ListTag blocks = tag.m_128437_(BLOCK_PATH, 10);
        for (int i = 0; i < blocks.size(); i++) {
            FluxProjectileRule rule = FluxProjectileRule.load(blocks.m_128728_(i));
            if (!rule.hitType().isEmpty()
                    && path.stream().noneMatch(existing -> eventsConflict(existing, rule))
            ) path.add(rule);
        }
        // The first argument is the unselected placeholder; a stored ENTITY_RULE only joins the
        // path.
        return new FluxProjectileGraph(FluxProjectileRule.unselected(), path);
    }

    /**
     * ENTITY_RULE holds the unselected rule, and every non-empty rule goes into BLOCK_PATH in
     * order.
     */
    private static CompoundTag saveProjectile(FluxProjectileGraph graph) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_(ENTITY_RULE, FluxProjectileRule.unselected().save());
        ListTag path = new ListTag();
        if (graph != null) {
            for (FluxProjectileRule rule : graph.mainPath()) if (rule != null && !rule.hitType().isEmpty()) path.add(rule.save());
        }
        tag.m_128365_(BLOCK_PATH, path);
        return tag;
    }

    private static FluxProjectileGraph emptyGraph() { return new FluxProjectileGraph(FluxProjectileRule.unselected(), List.of()); }

    /**
     * New rules start with no target and an empty action. BLOCK_OR_ENTITY starts on ANY, the first
     * of its two permitted targets.
     */
    private static FluxProjectileRule ruleFor(FluxHitType hit, FluxForm form) {
        FluxProjectileRule rule = new FluxProjectileRule(
                hit,
                FluxTargetGroup.NONE,
                FluxActionNode.empty()
        );
        if (hit == FluxHitType.BLOCK_OR_ENTITY) rule.setTargetGroup(FluxTargetGroup.ANY);
        return rule;
    }

    /**
     * Area-geometry hits take ALL. Other hits try the materials in the listed order and take the
     * first one that overlaps no non-area, block-accepting sibling; if all overlap, the rule keeps
     * its current material. For example, with one sibling on SOLID, SOLID is skipped if overlaps
     * reports a clash, and AIR is taken next if it does not.
     */
    private static void assignFirstAvailableBlockMaterial(
            FluxProjectileRule rule, List<FluxProjectileRule> siblings
    ) {
        if (rule == null || !rule.hitType().acceptsBlock()) return;
        if (rule.hitType().isAreaGeometry()) {
            rule.setBlockHitMaterial(FluxBlockHitMaterial.ALL);
            return;
        }
        List<FluxBlockHitMaterial> preferred = List.of(
                FluxBlockHitMaterial.SOLID,
                FluxBlockHitMaterial.AIR,
                FluxBlockHitMaterial.LIQUID,
                FluxBlockHitMaterial.AIR_AND_LIQUID,
                FluxBlockHitMaterial.LIQUID_AND_SOLID,
                FluxBlockHitMaterial.AIR_AND_SOLID,
                FluxBlockHitMaterial.ALL
        );
        for (FluxBlockHitMaterial material : preferred) {
            boolean conflicts = false;
            for (FluxProjectileRule sibling : siblings) {
                if (sibling == null
                        || sibling.hitType().isAreaGeometry()
                        || !sibling.hitType().acceptsBlock()
                ) continue;
                if (FluxBlockHitMaterial.overlaps(material, sibling.blockHitMaterial())) {
                    conflicts = true;
                    break;
                }
            }
            if (!conflicts) {
                rule.setBlockHitMaterial(material);
                return;
            }
        }
    }

    /**
     * Area-geometry types are limited to one occurrence each, ignoring the selected index. Other
     * area-selectable types use the general configuration search.
     */
    private static List<FluxHitType> availableAreaSiblingEvents(
            List<FluxProjectileRule> siblings, int selected
    ) {
        ArrayList<FluxHitType> available = new ArrayList<>();
        for (FluxHitType candidate : FluxHitType.areaSelectable()) {
            if (candidate.isAreaGeometry()) {
                boolean occupied = false;
                for (int i = 0; i < siblings.size(); i++) {
                    if (i != selected && siblings.get(i) != null && siblings.get(i).hitType() == candidate) {
                        occupied = true;
                        break;
                    }
                }
                if (!occupied) available.add(candidate);
            } else if (hasAvailableEventConfiguration(candidate, siblings, selected)) {
                available.add(candidate);
            }
        }
        return List.copyOf(available);
    }

    private static List<FluxHitType> availableSiblingEvents(FluxForm form, List<FluxProjectileRule> siblings, int selected) {
        ArrayList<FluxHitType> available = new ArrayList<>();
        for (FluxHitType candidate : FluxHitType.availableFor(form)) {
            if (hasAvailableEventConfiguration(candidate, siblings, selected)) {
                available.add(candidate);
            }
        }
        return List.copyOf(available);
    }

    /**
     * Tries every target and material the candidate could take, and succeeds as soon as one
     * pairing clashes with no sibling. Area geometry clashes only with the same hit type. An
     * entity-accepting candidate clashes with any entity-accepting sibling whose target is still
     * empty, so one such sibling rules it out for every pairing. Otherwise eventsOverlap decides.
     */
    private static boolean hasAvailableEventConfiguration(
            FluxHitType candidate, List<FluxProjectileRule> siblings, int selected
    ) {
        List<FluxTargetGroup> targets = candidate == FluxHitType.BLOCK_OR_ENTITY
                ? List.of(
                FluxTargetGroup.ANY,
                FluxTargetGroup.ANY_AND_CASTER
        )
                : candidate.acceptsEntity()
                ? FluxTargetGroup.eventSelectable()
                : List.of(FluxTargetGroup.NONE);
        // Non-block candidates list SOLID only so the loop runs once; it is not set on their rule.
        List<FluxBlockHitMaterial> materials = candidate.isAreaGeometry()
                ? List.of(FluxBlockHitMaterial.ALL)
                : candidate.acceptsBlock()
                ? FluxBlockHitMaterial.selectable()
                : List.of(FluxBlockHitMaterial.SOLID);
        for (FluxTargetGroup target : targets) {
            for (FluxBlockHitMaterial material : materials) {
                FluxProjectileRule candidateRule = new FluxProjectileRule(
                        candidate,
                        candidate.acceptsEntity()
                                ? target : FluxTargetGroup.NONE,
                        FluxActionNode.empty()
                );
                if (candidate.acceptsBlock()) {
                    candidateRule.setBlockHitMaterial(material);
                }
                boolean conflict = false;
                for (int i = 0; i < siblings.size(); i++) {
                    if (i == selected) continue;
                    FluxProjectileRule sibling = siblings.get(i);
                    if (sibling == null) continue;
                    if (candidate.isAreaGeometry() || sibling.hitType().isAreaGeometry()) {
                        if (candidate == sibling.hitType()) conflict = true;
                    } else if (candidate.acceptsEntity()
                            && sibling.hitType().acceptsEntity()
                            && sibling.targetGroup().isEmpty()
                    ) conflict = true;
                    else if (FluxEventTargetPolicy.eventsOverlap(candidateRule, sibling)) {
                        conflict = true;
                    }
                    if (conflict) break;
                }
                if (!conflict) return true;
            }
        }
        return false;
    }

    /**
     * Returns the form's main path for main-path events, the parent's continuation list when the
     * parent has one, and otherwise just the event itself, as for trigger events.
     */
    private static List<FluxProjectileRule> siblingEvents(FluxProgram program, FluxGraphIndexer.EventRef event) {
        if (event.mainPathIndex() >= 0) {
            FluxFormNode form = event.formNode();
            return form == null ? List.of() : form.graph().mainPath();
        }
        if (event.parentActionId() < 0) return List.of(event.rule());
        FluxGraphIndexer.ActionRef parent = actionRef(program, event.parentActionId());
        if (parent == null) return List.of(event.rule());
        if (parent.node().supportsContinuationEvents()) {
            return parent.node().continuationEvents();
        }
        return List.of(event.rule());
    }

    private static List<FluxSpellEffect> availableCastSpells(FluxGraphIndexer.ActionRef action) {
        Set<FluxSpellEffect> used = new LinkedHashSet<>();
        for (FluxActionNode cursor = action.linearRoot(); cursor != null; cursor = cursor.nextAction()) {
            if (cursor != action.node()
                    && cursor.action() == FluxAction.CAST
                    && !cursor.spell().isEmpty()
            ) used.add(cursor.spell());
        }
        ArrayList<FluxSpellEffect> available = new ArrayList<>();
        for (FluxSpellEffect spell : FluxSpellEffect.selectable()) {
            if (!used.contains(spell)) available.add(spell);
        }
        return List.copyOf(available);
    }

    /**
     * Matches by reference, so two equal but distinct rules keep separate indices.
     */
    private static int identityIndex(List<FluxProjectileRule> values, FluxProjectileRule value) {
        if (values == null) return -1;
        for (int i = 0; i < values.size(); i++) if (values.get(i) == value) return i;
        return -1;
    }

    private static boolean eventsConflict(FluxProjectileRule first, FluxProjectileRule second) {
        return FluxEventTargetPolicy.eventsOverlap(first, second);
    }

    /**
     * Shared edit path for form setters: load, mutate, save. A missing form skips the save.
     */
    private static void mutateForm(ItemStack stack, int anchor, Consumer<FluxFormNode> mutator) {
        FluxProgram program = program(stack); FluxFormNode form = program.form(anchor); if (form == null) return;
        mutator.accept(form); saveProgram(stack, program);
    }

    /**
     * Turns chaining off on the nested form after each edit, which keeps rain and turn-into forms
     * chain-free whatever the mutator did.
     */
    private static void mutateRainForm(ItemStack stack, int actionId, Consumer<FluxFormNode> mutator) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        FluxFormNode form = action == null ? null : action.node().configurableNestedForm();
        if (form == null) return;
        mutator.accept(form);
        form.setDirectActionChainAllowed(false);
        saveProgram(stack, program);
    }

    private static void mutateSplitForm(
            ItemStack stack, int actionId,
            BiConsumer<FluxGraphIndexer.ActionRef, FluxFormNode> mutator
    ) {
        FluxProgram program = program(stack);
        FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null
                || action.node().action() != FluxAction.SPLIT
                || action.node().splitForm() == null
        ) return;
        mutator.accept(action, action.node().splitForm());
        action.node().normalizeSplitFormForSource(action.formNode());
        saveProgram(stack, program);
    }

    private static void mutateAction(ItemStack stack, int actionId, Consumer<FluxActionNode> mutator) {
        FluxProgram program = program(stack); FluxGraphIndexer.ActionRef action = actionRef(program, actionId);
        if (action == null) return; mutator.accept(action.node()); saveProgram(stack, program);
    }

    /**
     * True for the node linked directly after a RAIN node, which is the rain's payload action.
     */
    private static boolean isRainPayloadActionRef(FluxGraphIndexer.ActionRef action) {
        return action != null && action.parentAction() != null
                && action.parentAction().action() == FluxAction.RAIN
                && action.parentAction().nextAction() == action.node();
    }

    /**
     * An action may get a next node only if several conditions hold. It may chain, is neither a
     * rain payload nor the root action of a particle-source event, has no next node yet, and its
     * kind allows one. It must also be RAIN, locally complete, or a configured CHAIN whose target
     * is set and is not BLOCKS, NEAREST_BLOCK or LAST_AIR_BLOCK.
     */
    private static boolean canAppendNextAction(
            FluxProgram program, FluxGraphIndexer.ActionRef action
    ) {
        boolean completedChain = action != null
                && action.node().action() == FluxAction.CHAIN
                && FluxChainPolicy.isConfigured(
                action.node().chainRange(), action.node().chainCount()
        )
                && !action.node().targetGroup().isEmpty()
                && action.node().targetGroup() != FluxTargetGroup.BLOCKS
                && action.node().targetGroup() != FluxTargetGroup.NEAREST_BLOCK
                && action.node().targetGroup() != FluxTargetGroup.LAST_AIR_BLOCK;
        return action != null
                && (action.formNode() == null
                || action.formNode().directAction() != action.node()
                || action.formNode().directActionAllowsChain())
                && !isRainPayloadActionRef(action)
                && !isDirectParticleEventAction(program, action)
                && action.node().nextAction() == null
                && (action.node().action() == FluxAction.RAIN
                || action.node().isLocallyComplete() || completedChain)
                && action.node().action().canHaveNext();
    }

    /**
     * True when the node starts a chain and is the action of a nested event whose parent action is
     * a particle event source. Later nodes of such a chain fall through to the general rules.
     */
    private static boolean isDirectParticleEventAction(
            FluxProgram program, FluxGraphIndexer.ActionRef action
    ) {
        if (program == null || action == null || action.node() != action.linearRoot()) return false;
        for (FluxGraphIndexer.EventRef event : FluxGraphIndexer.events(program)) {
            if (event.rule().actionNode() != action.node()
                    || event.parentActionId() < 0
            ) continue;
            FluxGraphIndexer.ActionRef parent = actionRef(program, event.parentActionId());
            if (parent != null && parent.node().isParticleEventSource()) return true;
        }
        return false;
    }

    private static boolean isDirectAreaEventAction(
            FluxProgram program, FluxActionNode node
    ) {
        if (program == null || node == null) return false;
        for (FluxGraphIndexer.EventRef event : FluxGraphIndexer.events(program)) {
            if (event.rule().actionNode() != node || event.parentActionId() < 0) continue;
            FluxGraphIndexer.ActionRef parent = actionRef(program, event.parentActionId());
            if (parent != null && parent.node().action() == FluxAction.AREA) return true;
        }
        return false;
    }

    /**
     * Checks the chain's root, so every node of a chain under an AREA event's action counts.
     */
    private static boolean isWithinAreaEventLinearAction(
            FluxProgram program, FluxGraphIndexer.ActionRef action
    ) {
        return action != null && isDirectAreaEventAction(program, action.linearRoot());
    }

    /**
     * True when the node is the action of any BLOCK_HIT event, whether on a main path or nested.
     */
    private static boolean isDirectBlockHitAction(
            FluxProgram program, FluxActionNode node
    ) {
        if (program == null || node == null) return false;
        for (FluxGraphIndexer.EventRef event : FluxGraphIndexer.events(program)) {
            if (event.rule().actionNode() == node
                    && event.rule().hitType() == FluxHitType.BLOCK_HIT
            ) return true;
        }
        return false;
    }
    /**
     * Flat ids index the lists that FluxGraphIndexer builds on each call, and out-of-range ids
     * give null. Ids are positional, so adding or removing an event or action can move the ids of
     * later ones.
     */
    private static FluxGraphIndexer.EventRef eventRef(FluxProgram program, int id) {
        List<FluxGraphIndexer.EventRef> events = FluxGraphIndexer.events(program); return id >= 0 && id < events.size() ? events.get(id) : null;
    }
    private static FluxGraphIndexer.ActionRef actionRef(FluxProgram program, int id) {
        List<FluxGraphIndexer.ActionRef> actions = FluxGraphIndexer.actions(program); return id >= 0 && id < actions.size() ? actions.get(id) : null;
    }

    /**
     * Every read goes through here, so even getters normalize and rewrite the stored data before
     * the ROOT compound is returned.
     */
    private static CompoundTag root(ItemStack stack) {
        ensureInitialized(stack); return stack.m_41784_().m_128469_(ROOT);
    }
}
