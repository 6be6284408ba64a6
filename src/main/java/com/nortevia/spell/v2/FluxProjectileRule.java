/*
 * Holds one projectile's hit rule: which kind of hit it reacts to, which entity group it targets,
 * which block materials count, and the action node that runs on a match. The constructors and
 * setHitType end in normalize(), which forces the hit type, target group, block material and
 * action into a consistent combination, while the narrower setters silently ignore values the
 * current hit type cannot use. State moves through a CompoundTag: save() writes four keys, and
 * load() rebuilds the rule through the constructor. Because copy() is a save-then-load round trip,
 * each withX method edits a rebuilt copy that has also passed through load's repairs.
 */
package com.nortevia.spell.v2;

import net.minecraft.nbt.CompoundTag;

public final class FluxProjectileRule {
    public static final int MIN_BOUNCES = 1;
    public static final int MAX_BOUNCES = 10;

    private static final String HIT = "Hit";
    private static final String TARGET = "Target";
    private static final String BLOCK_MATERIAL = "BlockMaterial";
    private static final String ACTION_NODE = "ActionNode";

    private static final String OLD_ACTION = "Action";
    private static final String OLD_SPELL = "Spell";
    private static final String OLD_BOUNCE_LIMIT = "BounceLimit";

    private FluxHitType hitType;
    private FluxTargetGroup targetGroup;
    private FluxBlockHitMaterial blockHitMaterial;
    private FluxActionNode actionNode;

    /**
     * Null arguments become NONE or an empty node. Block material always starts as SOLID, and
     * normalize() then turns it into ALL for area-geometry hit types.
     */
    public FluxProjectileRule(FluxHitType hitType, FluxTargetGroup targetGroup, FluxActionNode actionNode) {
        this.hitType = hitType == null ? FluxHitType.NONE : hitType;
        this.targetGroup = targetGroup == null ? FluxTargetGroup.NONE : targetGroup;
        this.blockHitMaterial = FluxBlockHitMaterial.SOLID;
        this.actionNode = actionNode == null ? FluxActionNode.empty() : actionNode;
        normalize();
    }

    public FluxProjectileRule(FluxHitType hitType, FluxTargetGroup targetGroup, FluxAction action, FluxSpellEffect spell, int bounceLimit) {
        this(hitType, targetGroup, new FluxActionNode(action, spell, bounceLimit, 0, 0, FluxTargetGroup.NONE,
                FluxSeekOrder.UNSET, null, null, null, null));
    }

    public static FluxProjectileRule unselected() { return new FluxProjectileRule(FluxHitType.NONE, FluxTargetGroup.NONE, FluxActionNode.empty()); }
    public static FluxProjectileRule entityHit() { return new FluxProjectileRule(FluxHitType.ENTITY_HIT, FluxTargetGroup.NONE, FluxActionNode.empty()); }
    public static FluxProjectileRule blockHit() { return new FluxProjectileRule(FluxHitType.BLOCK_HIT, FluxTargetGroup.NONE, FluxActionNode.empty()); }

    public FluxHitType hitType() { return hitType; }
    public FluxTargetGroup targetGroup() { return targetGroup; }
    public FluxBlockHitMaterial blockHitMaterial() { return blockHitMaterial; }
    public FluxActionNode actionNode() { return actionNode; }
    /**
     * Null becomes an empty node. This setter does not call normalize(), so the BUFF-on-BLOCK_HIT
     * repair is not applied here.
     */
    public void setActionNode(FluxActionNode next) { this.actionNode = next == null ? FluxActionNode.empty() : next; }

    public FluxAction action() { return actionNode.action(); }
    public FluxSpellEffect spell() { return actionNode.spell(); }
    public int bounceLimit() { return actionNode.bounceLimit(); }

    /**
     * Changing the hit type resets everything that depends on it. For example, BLOCK_OR_ENTITY
     * gets target ANY, an area-geometry type gets material ALL, and any other type gets NONE and
     * SOLID. The action node is always discarded, so a configured action does not survive a
     * hit-type change.
     */
    public void setHitType(FluxHitType next) {
        this.hitType = next == null ? FluxHitType.NONE : next;
        this.targetGroup = hitType == FluxHitType.BLOCK_OR_ENTITY ? FluxTargetGroup.ANY : FluxTargetGroup.NONE;
        this.blockHitMaterial = hitType != null && hitType.isAreaGeometry() ? FluxBlockHitMaterial.ALL : FluxBlockHitMaterial.SOLID;
        this.actionNode = FluxActionNode.empty();
        normalize();
    }

    /**
     * Rejected values leave the current group unchanged rather than clearing it. For
     * BLOCK_OR_ENTITY only ANY or ANY_AND_CASTER are taken, and null means ANY. For other
     * entity-accepting types, null means NONE, and RANDOM or BLOCKS are dropped.
     */
    public void setTargetGroup(FluxTargetGroup next) {
        if (!hitType.acceptsEntity()) return;
        if (hitType == FluxHitType.BLOCK_OR_ENTITY) {
            FluxTargetGroup safe = next == null ? FluxTargetGroup.ANY : next;
            if (safe == FluxTargetGroup.ANY || safe == FluxTargetGroup.ANY_AND_CASTER) this.targetGroup = safe;
            return;
        }
        FluxTargetGroup safe = next == null ? FluxTargetGroup.NONE : next;
        if (safe == FluxTargetGroup.RANDOM || safe == FluxTargetGroup.BLOCKS) return;
        this.targetGroup = safe;
    }

    /**
     * Ignored when the hit type accepts no blocks, so a material stored for an entity-only rule is
     * never applied.
     */
    public void setBlockHitMaterial(FluxBlockHitMaterial next) {
        if (!hitType.acceptsBlock()) return;
        this.blockHitMaterial = next == null ? FluxBlockHitMaterial.SOLID : next;
    }

    public boolean requiresTarget() { return hitType.acceptsEntity(); }

    /**
     * Complete only when a hit type is chosen, a target group is chosen whenever entities can be
     * hit, and the action node reports itself complete.
     */
    public boolean isComplete() {
        if (hitType.isEmpty()) return false;
        if (requiresTarget() && targetGroup.isEmpty()) return false;
        return actionNode.isComplete();
    }

    /**
     * Only a BOUNCE action bounces, and anotherIfMatched suppresses it. With a limit of 3,
     * completedBounces 2 gives true and 3 gives false. A negative count also gives false.
     */
    public boolean shouldBounceAfterBlockHit(int completedBounces, boolean anotherIfMatched) {
        if (action() != FluxAction.BOUNCE || anotherIfMatched) return false;
        return completedBounces >= 0 && completedBounces < bounceLimit();
    }

    /**
     * Negative counts are treated as 0. With a limit of 3, completed -1 gives 3, completed 1 gives
     * 2, and completed 5 clamps to 0. Non-BOUNCE actions always give 0.
     */
    public int remainingBounces(int completedBounces) {
        if (action() != FluxAction.BOUNCE) return 0;
        return Math.max(0, bounceLimit() - Math.max(0, completedBounces));
    }

    public FluxProjectileRule withTarget(FluxTargetGroup target) { FluxProjectileRule copy = copy(); copy.setTargetGroup(target); return copy; }
    public FluxProjectileRule withAction(FluxAction action) { FluxProjectileRule copy = copy(); copy.actionNode.setAction(action); return copy; }
    public FluxProjectileRule withSpell(FluxSpellEffect spell) { FluxProjectileRule copy = copy(); copy.actionNode.setSpell(spell); return copy; }
    public FluxProjectileRule withBounceLimit(int limit) { FluxProjectileRule copy = copy(); copy.actionNode.setBounceLimit(limit); return copy; }
    /**
     * Rebuilt from a freshly saved tag, so the copy carries through load's normalisation and
     * hit-type repair.
     */
    public FluxProjectileRule copy() { return load(save()); }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(HIT, hitType.id());
        tag.m_128359_(TARGET, targetGroup.id());
        tag.m_128359_(BLOCK_MATERIAL, blockHitMaterial.id());
        tag.m_128365_(ACTION_NODE, actionNode.save());
        return tag;
    }

    /**
     * The depth argument is accepted only to match a two-argument signature; it has no effect.
     */
    CompoundTag save(int ignoredDepth) { return save(); }

    public static FluxProjectileRule load(CompoundTag tag) {
        // A null or empty tag yields the unselected rule rather than failing.
        if (tag == null || tag.m_128456_()) return unselected();
        String hitId = tag.m_128461_(HIT);
        FluxHitType loadedHit = FluxHitType.byId(hitId);
        // Flags an id that is present and non-blank but unknown: byId returned NONE although the
        // text is not NONE's own id. A missing or blank id just stays NONE.
        boolean invalidHit = hitId != null && !hitId.isBlank() && loadedHit == FluxHitType.NONE && !FluxHitType.NONE.id().equals(hitId);
        FluxActionNode node;
        // 10 is the compound tag type id
        if (tag.m_128425_(ACTION_NODE, 10)) {
            node = FluxActionNode.load(tag.m_128469_(ACTION_NODE));
        } else {
            // Without a nested action-node compound, the action, spell and bounce limit are read
            // from three separate top-level keys. The node's remaining parameters get zero, NONE,
            // UNSET or null defaults.
            node = new FluxActionNode(
                    FluxAction.byIdRepairingInvalid(tag.m_128461_(OLD_ACTION)),
                    FluxSpellEffect.byIdRepairingInvalid(tag.m_128461_(OLD_SPELL)),
                    tag.m_128451_(OLD_BOUNCE_LIMIT), 0, 0, FluxTargetGroup.NONE, FluxSeekOrder.UNSET,
                    null, null, null, null);
        }
        // An unknown hit id is repaired to a block hit that does nothing, so the rule stays
        // usable.
        if (invalidHit) {
            loadedHit = FluxHitType.BLOCK_HIT;
            node.setAction(FluxAction.NOTHING);
        }
        FluxProjectileRule loaded = new FluxProjectileRule(
                loadedHit,
                FluxTargetGroup.byId(tag.m_128461_(TARGET)),
                node);
        // Applied after construction, so setBlockHitMaterial's accepts-block check filters it.
        // When the key is absent, the constructor's SOLID or ALL stays.
        if (tag.m_128441_(BLOCK_MATERIAL)) loaded.setBlockHitMaterial(FluxBlockHitMaterial.byId(tag.m_128461_(BLOCK_MATERIAL)));
        return loaded;
    }

    static FluxProjectileRule load(CompoundTag tag, int ignoredDepth) { return load(tag); }

    /**
     * AIR_HIT is folded into BLOCK_HIT before any other check, so every later rule treats it as a
     * block hit.
     */
    private void normalize() {
        if (hitType == FluxHitType.AIR_HIT) hitType = FluxHitType.BLOCK_HIT;
        if (blockHitMaterial == null) blockHitMaterial = FluxBlockHitMaterial.SOLID;
        if (hitType.isAreaGeometry()) {
            blockHitMaterial = FluxBlockHitMaterial.ALL;
        } else if (!hitType.acceptsBlock()) {
            blockHitMaterial = FluxBlockHitMaterial.SOLID;
        }
        // Same limits as setTargetGroup, but an invalid group is replaced instead of ignored. For
        // example, BLOCK_OR_ENTITY with NONE becomes ANY, and ENTITY_HIT with RANDOM becomes NONE.
        if (!hitType.acceptsEntity()) {
            targetGroup = FluxTargetGroup.NONE;
        } else if (hitType == FluxHitType.BLOCK_OR_ENTITY && targetGroup != FluxTargetGroup.ANY && targetGroup != FluxTargetGroup.ANY_AND_CASTER) {
            targetGroup = FluxTargetGroup.ANY;
        } else if (targetGroup == FluxTargetGroup.RANDOM || targetGroup == FluxTargetGroup.BLOCKS) {
            targetGroup = FluxTargetGroup.NONE;
        }
        if (actionNode == null) actionNode = FluxActionNode.empty();
        // Runs after the AIR_HIT fold, so an air-hit rule with BUFF also ends with NOTHING.
        if (hitType == FluxHitType.BLOCK_HIT && actionNode.action() == FluxAction.BUFF) {
            actionNode.setAction(FluxAction.NOTHING);
        }
    }
}
