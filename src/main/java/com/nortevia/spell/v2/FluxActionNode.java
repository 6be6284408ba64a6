/*
 * Models one node of a spell's action chain: an action kind, the parameters that kind uses, an
 * optional next node, nested form nodes and the projectile-rule events that branch off it, and
 * converts the whole chain to and from a CompoundTag. Most setters take effect only when the
 * current action or spell uses the value, and they clamp it through the policy classes or fixed
 * ranges. normalize() runs after construction, after setAction and at the end of load; it clears
 * fields the action does not own, rewrites BREAK and EXPLODE, and filters overlapping events. The
 * nextActionOrder getter clamps the next node's place among the branch events to
 * 0..branchEventCount(). isComplete checks this node and then recurses down the next chain, while
 * localManaCost prices this node alone.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * 单个行为节点，使用复合 NBT 保存。
 */
public final class FluxActionNode {
    /**
     * Keys under which save writes each field and load reads it back. Renaming one makes load miss
     * values written under the previous key, so those fields fall back to their defaults.
     */
    private static final String ACTION = "Action";
    private static final String SPELL = "Spell";
    private static final String BOUNCE_LIMIT = "BounceLimit";
    private static final String AREA_RADIUS = "AreaRadius";
    private static final String CHAIN_COUNT = "ChainCount";
    private static final String CHAIN_RANGE = "ChainRange";
    private static final String PENETRATE_DEPTH = "PenetrateDepth";
    private static final String SPLIT_COUNT = "SplitCount";
    private static final String TARGET = "Target";
    private static final String SEEK_ORDER = "SeekOrder";
    private static final String NEXT = "Next";
    private static final String SPLIT_FORM = "SplitForm";
    private static final String RAIN_FORM = "RainForm";
    private static final String TURN_INTO_FORM = "TurnIntoForm";
    private static final String RAIN_AREA = "RainArea";
    private static final String RAIN_HEIGHT = "RainHeight";
    private static final String RAIN_DURATION = "RainDuration";
    private static final String RAIN_ACTION_BEFORE_PAYLOAD = "RainActionBeforePayload";
    // 以下两个键仅为读取旧数据保留；当前改用 split form 的子触发列表。
    private static final String SPLIT_FIRST = "SplitFirst";
    private static final String SPLIT_SECOND = "SplitSecond";
    private static final String TRIGGER_EVENT = "TriggerEvent";
    // 继续事件列表：弹射/穿透/追踪/绕体等的事件列表，SPELL-Wither Skull 为投射物命中事件。
    private static final String CONTINUATION_EVENTS = "ContinuationEvents";
    private static final String SPELL_SIZE = "SpellSize";
    private static final String SPELL_STRENGTH = "SpellStrength";
    private static final String SPELL_STRENGTH_CONFIGURED = "SpellStrengthConfigured";
    private static final String SPELL_DURATION = "SpellDuration";
    private static final String BREAK_TOOL_PRESENT = "BreakToolPresent";
    private static final String BREAK_TOOL = "BreakTool";
    private static final String FORTUNE_PRESENT = "FortunePresent";
    private static final String FORTUNE = "Fortune";
    private static final String TEMPORARY_BLOCK = "TemporaryBlock";
    private static final String DELAY = "Delay";
    private static final String ROTATION = "Rotation";
    private static final String TOOL_USE = "ToolUse";
    private static final String SPELL_PROJECTILE_SPEED = "SpellProjectileSpeed";
    private static final String SPELL_PROJECTILE_PHYSICS_PRESENT = "SpellProjectilePhysicsPresent";
    private static final String SPELL_PROJECTILE_PHYSICS = "SpellProjectilePhysics";
    private static final String PARTICLE_MODE = "ParticleMode";
    private static final String CROW_AMOUNT = "CrowAmount";
    private static final String CROW_SPAWN = "CrowSpawn";
    private static final String CROW_TARGET = "CrowTarget";
    private static final String CLONE_AMOUNT = "CloneAmount";
    private static final String CLONE_TARGET = "CloneTarget";
    private static final String NEXT_ACTION_ORDER = "NextActionOrder";
    private static final String REPLACE_TARGET = "ReplaceTarget";
    private static final String BUFF_EFFECT = "BuffEffect";

    /**
     * The action kind decides which of the other fields mean anything. normalize resets the fields
     * the current action does not use, so the field set is only coherent after it runs.
     */
    private FluxAction action;
    private FluxSpellEffect spell;
    private int bounceLimit;
    private int areaRadius;
    private int chainCount;
    private int chainRange;
    private int penetrateDepth;
    private int splitCount;
    private FluxTargetGroup targetGroup;
    private FluxSeekOrder seekOrder;
    /**
     * Singly linked next node. isComplete and save recurse through it and load rebuilds it
     * recursively, so the chain length sets the recursion depth.
     */
    private FluxActionNode nextAction;
    private FluxFormNode splitForm;
    private FluxFormNode rainForm;
    private FluxFormNode turnIntoForm;
    private FluxRainArea rainArea;
    private FluxRainHeight rainHeight;
    private FluxRainDuration rainDuration;
    /**
     * Read only through rainActionBeforePayload(), which reports it solely for a RAIN node that
     * has a next action.
     */
    private boolean rainActionBeforePayload;
    /**
     * Single event used by STAY and NOTHING. normalize moves it into continuationEvents for ORBIT,
     * SEEK and Wither Skull casts, and the constructor does the same for PENETRATE.
     */
    private FluxProjectileRule triggerEvent;
    /**
     * Ordered branch events for actions that support continuation events. The list object is final
     * and is cleared and refilled in place, which is why normalize copies it before
     * clearAllDependents empties it.
     */
    private final ArrayList<FluxProjectileRule> continuationEvents = new ArrayList<>();
    private int spellSize;
    private int spellStrength;
    /**
     * Separates a chosen strength from the zero default. TIME and GRAVITY accept zero or negative
     * strengths, so for them spellConfigured relies on this flag rather than on the value.
     */
    private boolean spellStrengthConfigured;
    private int spellDurationTicks;
    /**
     * Presence flag kept apart from breakTool, so an added but untouched NORMAL tool can be told
     * from no tool. setToolUse and the USE_TOOL branch of normalize turn it on for a pickaxe.
     */
    private boolean breakToolConfigured;
    private FluxBreakTool breakTool;
    private boolean fortuneConfigured;
    private FluxFortune fortune;
    private FluxTemporaryBlock temporaryBlock;
    private FluxDelay delay;
    private FluxRotation rotation;
    private FluxToolUse toolUse;
    private double spellProjectileSpeed;
    /**
     * Same presence pattern for the Wither Skull physics override; effectiveSpellProjectilePhysics
     * ignores the stored value while this flag is false.
     */
    private boolean spellProjectilePhysicsConfigured;
    private FluxProjectilePhysics spellProjectilePhysics;
    private FluxParticleMode particleMode;
    private int crowAmount;
    private FluxCrowSpawn crowSpawn;
    private FluxTargetGroup crowTarget;
    private int cloneAmount;
    private FluxCloneTarget cloneTarget;
    private FluxReplaceTarget replaceTarget;
    private String buffEffectId;
    /**
     * Position of nextAction among the branch events, from 0 to branchEventCount(). -1 means no
     * position was chosen or there is no next action, and the getter then reports the end
     * position.
     */
    private int nextActionOrder;

    /**
     * Builds a blank NONE node; the main constructor's normalize clears every dependent field and
     * leaves nextActionOrder at -1.
     */
    public FluxActionNode() {
        this(FluxAction.NONE, FluxSpellEffect.NONE, 0, 0, 0, 0, FluxTargetGroup.NONE,
                FluxSeekOrder.UNSET, null, null, null, null, 0, 0, 0);
    }

    /**
     * Main constructor, used by the overloads and by load. Null enums become their NONE or UNSET
     * values, and splitCount and chainRange start at 0. The remaining options get defaults, the
     * two split slots and the trigger are routed by action below, and normalize runs last so the
     * result already obeys the per-action rules.
     */
    public FluxActionNode(FluxAction action, FluxSpellEffect spell, int bounceLimit, int areaRadius,
                          int chainCount, int penetrateDepth, FluxTargetGroup targetGroup, FluxSeekOrder seekOrder,
                          FluxActionNode nextAction, FluxProjectileRule splitFirst, FluxProjectileRule splitSecond,
                          FluxProjectileRule triggerEvent, int spellSize, int spellStrength, int spellDurationTicks) {
        this.action = action == null ? FluxAction.NONE : action;
        this.spell = spell == null ? FluxSpellEffect.NONE : spell;
        this.bounceLimit = bounceLimit;
        this.areaRadius = areaRadius;
        this.chainCount = chainCount;
        this.chainRange = 0;
        this.penetrateDepth = penetrateDepth;
        this.targetGroup = targetGroup == null ? FluxTargetGroup.NONE : targetGroup;
        this.seekOrder = seekOrder == null ? FluxSeekOrder.UNSET : seekOrder;
        this.nextAction = nextAction;
        this.triggerEvent = triggerEvent;
        this.spellSize = spellSize;
        this.spellStrength = spellStrength;
        // A nonzero strength passed in counts as configured; load overwrites this flag afterwards
        // from the stored tag.
        this.spellStrengthConfigured = spellStrength != 0;
        this.spellDurationTicks = spellDurationTicks;
        this.breakTool = FluxBreakTool.NORMAL;
        this.fortune = FluxFortune.NOT_APPLIED;
        this.temporaryBlock = FluxTemporaryBlock.GLASS;
        this.delay = FluxDelay.UNSET;
        this.rotation = FluxRotation.UNSET;
        this.toolUse = FluxToolUse.NONE;
        this.spellProjectileSpeed = 0.0D;
        this.spellProjectilePhysicsConfigured = false;
        this.spellProjectilePhysics = FluxProjectilePhysics.NONE;
        this.particleMode = FluxParticleMode.STANDARD;
        this.crowAmount = 0;
        this.crowSpawn = FluxCrowSpawn.ALL_AT_ONCE;
        this.crowTarget = FluxTargetGroup.ENEMY;
        this.cloneAmount = 0;
        this.cloneTarget = FluxCloneTarget.NONE;
        this.replaceTarget = FluxReplaceTarget.NONE;
        this.buffEffectId = "";
        this.rainArea = FluxRainArea.AREA_5;
        this.rainHeight = FluxRainHeight.DEFAULT;
        this.rainDuration = FluxRainDuration.SECONDS_1;
        this.rainActionBeforePayload = false;
        // Stays -1 until ensureNextAction or load picks a position for the next node.
        this.nextActionOrder = -1;
        // 旧调用方式把两个分裂参数各占一槽；这里迁移为继续事件或 split form 的子触发列表。
        if (this.action == FluxAction.BOUNCE) {
            // For BOUNCE both slots become continuation events in slot order. A null slot is
            // skipped, so a lone second slot ends up as event 0.
            if (splitFirst != null) {
                continuationEvents.add(splitFirst);
            }
            if (splitSecond != null) {
                continuationEvents.add(splitSecond);
            }
        } else if (this.action == FluxAction.PENETRATE && triggerEvent != null) {
            // PENETRATE reads its continuation from the trigger argument. The trigger is moved,
            // not copied, so triggerEvent ends up null.
            continuationEvents.add(triggerEvent);
            this.triggerEvent = null;
        } else if (this.action == FluxAction.SPLIT && (splitFirst != null || splitSecond != null)) {
            // 跳过没有命中类型的旧槽。
            ArrayList<FluxProjectileRule> migrated = new ArrayList<>();
            // Example: a first slot with an empty hit type and a second slot with a set one give a
            // one-entry list holding only the second.
            if (splitFirst != null && !splitFirst.hitType().isEmpty()) {
                migrated.add(splitFirst);
            }
            if (splitSecond != null && !splitSecond.hitType().isEmpty()) {
                migrated.add(splitSecond);
            }
            // The kept slots become the main path of a projectile split form built with fixed
            // arguments. If both slots had empty hit types, the form is still created, with an
            // empty path.
            splitForm = new FluxFormNode(FluxForm.PROJECTILE, 1.0D, 0, 10, 1, 15, 1,
                    new FluxProjectileGraph(FluxProjectileRule.unselected(), migrated));
        }
        // normalize runs after the migration, so the events just added pass through the action's
        // conflict filter.
        normalize();
    }

    /**
     * Shorthand that passes 0 for penetrate depth, size, strength and duration to the main
     * constructor.
     */
    public FluxActionNode(FluxAction action, FluxSpellEffect spell, int bounceLimit, int areaRadius,
                          int chainCount, FluxTargetGroup targetGroup, FluxSeekOrder seekOrder,
                          FluxActionNode nextAction, FluxProjectileRule splitFirst, FluxProjectileRule splitSecond,
                          FluxProjectileRule triggerEvent) {
        this(action, spell, bounceLimit, areaRadius, chainCount, 0, targetGroup, seekOrder,
                nextAction, splitFirst, splitSecond, triggerEvent, 0, 0, 0);
    }

    /**
     * Shorthand with no area radius, chain count, trigger event or spell parameters.
     */
    public FluxActionNode(FluxAction action, FluxSpellEffect spell, int bounceLimit, FluxTargetGroup targetGroup,
                          FluxSeekOrder seekOrder, FluxActionNode nextAction,
                          FluxProjectileRule splitFirst, FluxProjectileRule splitSecond) {
        this(action, spell, bounceLimit, 0, 0, 0, targetGroup, seekOrder, nextAction,
                splitFirst, splitSecond, null, 0, 0, 0);
    }

    /**
     * Fresh NONE node, used as the start of a new next action.
     */
    public static FluxActionNode empty() {
        return new FluxActionNode();
    }

    public FluxAction action() {
        return action;
    }

    public FluxSpellEffect spell() {
        return spell;
    }

    public int bounceLimit() {
        return bounceLimit;
    }

    public int areaRadius() {
        return areaRadius;
    }

    public int chainCount() {
        return chainCount;
    }

    public int chainRange() {
        return chainRange;
    }

    public int penetrateDepth() {
        return penetrateDepth;
    }

    public int splitCount() {
        return splitCount;
    }

    public FluxTargetGroup targetGroup() {
        return targetGroup;
    }

    public FluxSeekOrder seekOrder() {
        return seekOrder;
    }

    public FluxActionNode nextAction() {
        return nextAction;
    }

    public FluxFormNode splitForm() {
        return splitForm;
    }

    public FluxFormNode rainForm() {
        return rainForm;
    }

    public FluxFormNode turnIntoForm() {
        return turnIntoForm;
    }

    /**
     * Returns the form edited inside this node: rainForm for RAIN, turnIntoForm for TURN_INTO, and
     * null for every other action. SPLIT is included among those others; its form is reached
     * through splitForm().
     */
    public FluxFormNode configurableNestedForm() {
        if (action == FluxAction.RAIN) {
            return rainForm;
        }
        if (action == FluxAction.TURN_INTO) {
            return turnIntoForm;
        }
        return null;
    }

    public FluxRainArea rainArea() {
        return rainArea;
    }

    public FluxRainHeight rainHeight() {
        return rainHeight;
    }

    public FluxRainDuration rainDuration() {
        return rainDuration;
    }

    /**
     * Any node that is not RAIN, or that has no next action, reports false whatever the field
     * holds.
     */
    public boolean rainActionBeforePayload() {
        return action == FluxAction.RAIN && nextAction != null && rainActionBeforePayload;
    }

    public FluxProjectileRule triggerEvent() {
        return triggerEvent;
    }

    /**
     * Returns an unmodifiable snapshot. Callers change the list through appendContinuationEvent
     * and deleteContinuationEvent, which also keep nextActionOrder adjusted.
     */
    public List<FluxProjectileRule> continuationEvents() {
        return List.copyOf(continuationEvents);
    }

    public int spellSize() {
        return spellSize;
    }

    public int spellStrength() {
        return spellStrength;
    }

    public boolean spellStrengthConfigured() {
        return spellStrengthConfigured;
    }

    public int spellDurationTicks() {
        return spellDurationTicks;
    }

    public boolean breakToolConfigured() {
        return breakToolConfigured;
    }

    public FluxBreakTool breakTool() {
        return breakTool;
    }

    public boolean fortuneConfigured() {
        return fortuneConfigured;
    }

    public FluxFortune fortune() {
        return fortune;
    }

    public FluxTemporaryBlock temporaryBlock() {
        return temporaryBlock;
    }

    public FluxDelay delay() {
        return delay;
    }

    public FluxRotation rotation() {
        return rotation;
    }

    public FluxToolUse toolUse() {
        return toolUse;
    }

    public double spellProjectileSpeed() {
        return spellProjectileSpeed;
    }

    public boolean spellProjectilePhysicsConfigured() {
        return spellProjectilePhysicsConfigured;
    }

    public FluxProjectilePhysics spellProjectilePhysics() {
        return spellProjectilePhysics;
    }

    /**
     * Reports NONE unless the override was added, so a stored value has no effect while the
     * presence flag is false.
     */
    public FluxProjectilePhysics effectiveSpellProjectilePhysics() {
        return spellProjectilePhysicsConfigured ? spellProjectilePhysics : FluxProjectilePhysics.NONE;
    }

    public FluxParticleMode particleMode() {
        return particleMode;
    }

    public int crowAmount() {
        return crowAmount;
    }

    public FluxCrowSpawn crowSpawn() {
        return crowSpawn;
    }

    public FluxTargetGroup crowTarget() {
        return crowTarget;
    }

    public int cloneAmount() {
        return cloneAmount;
    }

    public FluxCloneTarget cloneTarget() {
        return cloneTarget == null ? FluxCloneTarget.NONE : cloneTarget;
    }

    public FluxReplaceTarget replaceTarget() {
        return replaceTarget;
    }

    public String buffEffectId() {
        return buffEffectId == null ? "" : buffEffectId;
    }

    /**
     * Clamps the stored position into 0..branchEventCount(), with -1 meaning the end. Example: a
     * stored -1 with three events gives 3, a stored 5 with two events gives 2, and a stored 1 with
     * two events stays 1.
     */
    public int nextActionOrder() {
        return nextActionOrder < 0 ? branchEventCount() : Math.min(nextActionOrder, branchEventCount());
    }

    /** 只有 STAY 与 NOTHING 使用单个触发事件。 */
    public boolean supportsTriggerEvent() {
        return action == FluxAction.STAY || action == FluxAction.NOTHING;
    }

    /** 支持继续事件列表的动作。 */
    public boolean supportsContinuationEvents() {
        // WITHER_SKULL qualifies only under CAST, while PARTICLE qualifies under both CAST and
        // RAIN through isParticleEventSource. When reading the event list, load tests the same set
        // against the loaded ids.
        return action == FluxAction.BOUNCE || action == FluxAction.PENETRATE
                || action == FluxAction.SEEK || action == FluxAction.ORBIT
                || action == FluxAction.CHAIN || action == FluxAction.DELAY
                || action == FluxAction.AREA || isParticleEventSource()
                || (action == FluxAction.CAST && spell == FluxSpellEffect.WITHER_SKULL);
    }

    public boolean isParticleEventSource() {
        return (action == FluxAction.CAST || action == FluxAction.RAIN)
                && spell == FluxSpellEffect.PARTICLE;
    }

    /** nextActionOrder 可选的分支事件数量。 */
    public int branchEventCount() {
        // Continuation actions count their event list. Otherwise a STAY or NOTHING node with a
        // trigger counts 1, and any other node counts 0. Example: ORBIT with two events gives 2,
        // STAY with a trigger gives 1, and a plain CAST gives 0.
        if (supportsContinuationEvents()) {
            return continuationEvents.size();
        }
        return supportsTriggerEvent() && triggerEvent != null ? 1 : 0;
    }

    /**
     * Actions that may hang directly below a RAIN payload; isRainPayloadAction lists the same
     * three actions.
     */
    public boolean isDirectFormActionCompatible() {
        return action == FluxAction.SEEK
                || action == FluxAction.ORBIT
                || action == FluxAction.NOTHING;
    }

    /**
     * Turns an incompatible action into NOTHING, then strips every link from this node. setAction
     * already drops the next action and the trigger. The clears afterwards matter for SEEK and
     * ORBIT nodes, which keep their next action and events through normalize.
     */
    public void sanitizeAsDirectFormAction() {
        if (!isDirectFormActionCompatible()) {
            setAction(FluxAction.NOTHING);
        }
        nextAction = null;
        nextActionOrder = -1;
        continuationEvents.clear();
        triggerEvent = null;
    }

    /**
     * Stricter than isLocallyComplete: the node must carry no next action, trigger or continuation
     * events. SEEK then needs a non-empty target other than BLOCKS. Unless that target is
     * NEAREST_BLOCK, LAST_AIR_BLOCK or CASTER, it also needs a chosen seek order. ORBIT and
     * NOTHING pass outright.
     */
    public boolean isDirectFormActionComplete() {
        if (!isDirectFormActionCompatible() || nextAction != null || triggerEvent != null
                || !continuationEvents.isEmpty()) {
            return false;
        }
        return switch (action) {
            case SEEK -> !targetGroup.isEmpty() && targetGroup != FluxTargetGroup.BLOCKS
                    && (targetGroup == FluxTargetGroup.NEAREST_BLOCK
                    || targetGroup == FluxTargetGroup.LAST_AIR_BLOCK
                    || targetGroup == FluxTargetGroup.CASTER
                    || !seekOrder.isUnset());
            case ORBIT, NOTHING -> true;
            default -> false;
        };
    }

    /**
     * Reads the first rule of the split form's main path. Returns null without a split form or
     * with an empty path; splitSecond reads index 1 the same way.
     */
    public FluxProjectileRule splitFirst() {
        return splitForm != null && !splitForm.graph().mainPath().isEmpty()
                ? splitForm.graph().mainPath().get(0) : null;
    }

    public FluxProjectileRule splitSecond() {
        return splitForm != null && splitForm.graph().mainPath().size() >= 2
                ? splitForm.graph().mainPath().get(1) : null;
    }

    /**
     * Resets every dependent field before normalize, so switching action, even to the same one,
     * drops the spell, parameters, next action, forms and events. nextActionOrder is not reset
     * here.
     */
    public void setAction(FluxAction next) {
        action = next == null ? FluxAction.NONE : next;
        clearAllDependents();
        normalize();
    }

    /**
     * Accepted only on CAST and RAIN nodes. RAIN rejects a non-empty spell that is not
     * rain-selectable and leaves its state untouched. On acceptance every spell parameter returns
     * to its default, and RAIN also loses its form. The trigger and continuation events are
     * cleared, and normalizeSpellParameters then tidies the fresh state.
     */
    public void setSpell(FluxSpellEffect next) {
        if (action != FluxAction.CAST && action != FluxAction.RAIN) {
            return;
        }
        FluxSpellEffect safe = next == null ? FluxSpellEffect.NONE : next;
        if (action == FluxAction.RAIN && !safe.isEmpty() && !safe.isRainSelectable()) {
            return;
        }
        spell = safe;
        // BREAK is stored as DELETE, so the node holds DELETE rather than BREAK.
        if (spell == FluxSpellEffect.BREAK) {
            spell = FluxSpellEffect.DELETE;
        }
        spellSize = 0;
        spellStrength = 0;
        spellStrengthConfigured = false;
        spellDurationTicks = 0;
        breakToolConfigured = false;
        breakTool = FluxBreakTool.NORMAL;
        fortuneConfigured = false;
        fortune = FluxFortune.NOT_APPLIED;
        temporaryBlock = FluxTemporaryBlock.GLASS;
        rotation = FluxRotation.UNSET;
        spellProjectileSpeed = 0.0D;
        spellProjectilePhysicsConfigured = false;
        spellProjectilePhysics = FluxProjectilePhysics.NONE;
        particleMode = FluxParticleMode.STANDARD;
        crowAmount = 0;
        crowSpawn = FluxCrowSpawn.ALL_AT_ONCE;
        crowTarget = FluxTargetGroup.ENEMY;
        cloneAmount = 0;
        cloneTarget = FluxCloneTarget.NONE;
        if (action == FluxAction.RAIN) {
            rainForm = null;
        }
        triggerEvent = null;
        continuationEvents.clear();
        normalizeSpellParameters();
    }

    /**
     * Ignored unless the node is BOUNCE; values pass through FluxBouncePolicy.clamp. The count,
     * radius and range setters below follow the same gate-and-clamp pattern for their own action.
     */
    public void setBounceLimit(int next) {
        if (action == FluxAction.BOUNCE) {
            bounceLimit = FluxBouncePolicy.clamp(next);
        }
    }

    public void setAreaRadius(int next) {
        if (action == FluxAction.AREA) {
            areaRadius = FluxAreaPolicy.clamp(next);
        }
    }

    public void setChainCount(int next) {
        if (action == FluxAction.CHAIN) {
            chainCount = FluxChainPolicy.clampCount(next);
        }
    }

    public void setChainRange(int next) {
        if (action == FluxAction.CHAIN) {
            chainRange = FluxChainPolicy.clampRange(next);
        }
    }

    public void setPenetrateDepth(int next) {
        if (action == FluxAction.PENETRATE) {
            penetrateDepth = FluxSpellParameterPolicy.clampPenetrate(next);
        }
    }

    public void setSplitCount(int next) {
        if (action == FluxAction.SPLIT) {
            splitCount = FluxSplitPolicy.clamp(next);
        }
    }

    /**
     * Ignored when the spell takes no size. TIME clamps to 1..5, REWIND to 1..10, GRAVITY snaps to
     * the nearest odd size in 1..11, and other spells use the shared policy clamp.
     */
    public void setSpellSize(int next) {
        if (!spell.needsSize()) {
            return;
        }
        if (spell == FluxSpellEffect.TIME) {
            spellSize = Math.max(1, Math.min(5, next));
        } else if (spell == FluxSpellEffect.GRAVITY) {
            // Nearest-value search with a strict comparison, so ties go to the smaller entry.
            // Example: 4 is 1 away from both 3 and 5 and becomes 3; 0 becomes 1; 40 becomes 11.
            int[] allowed = {1, 3, 5, 7, 9, 11};
            int best = allowed[0];
            for (int value : allowed) {
                if (Math.abs(value - next) < Math.abs(best - next)) {
                    best = value;
                }
            }
            spellSize = best;
        } else if (spell == FluxSpellEffect.REWIND) {
            spellSize = Math.max(1, Math.min(10, next));
        } else {
            spellSize = FluxSpellParameterPolicy.clampSize(next);
        }
    }

    /**
     * Spell strength clamps by spell: TIME and GRAVITY to -30..30, WITHER to 1..3, and other
     * spells through the policy. BUFF and DEBUFF nodes clamp against the registry entry for the
     * current effect id, so set the effect id first, because setBuffEffectId resets strength to
     * unconfigured.
     */
    public void setSpellStrength(int next) {
        if (spell.needsStrength()) {
            if (spell == FluxSpellEffect.TIME || spell == FluxSpellEffect.GRAVITY) {
                spellStrength = Math.max(-30, Math.min(30, next));
            } else if (spell == FluxSpellEffect.WITHER) {
                spellStrength = Math.max(1, Math.min(3, next));
            } else {
                spellStrength = FluxSpellParameterPolicy.clampStrength(next);
            }
            spellStrengthConfigured = true;
        } else if (action == FluxAction.BUFF) {
            spellStrength = FluxBuffRegistry.clampStrength(buffEffectId(), next);
            spellStrengthConfigured = true;
        } else if (action == FluxAction.DEBUFF) {
            // 减益使用独立的注册表夹取强度。
            spellStrength = FluxDebuffRegistry.clampStrength(buffEffectId(), next);
            spellStrengthConfigured = true;
        }
    }

    /**
     * BUFF and DEBUFF nodes pass the gate even though their spell is NONE, and they fall to the
     * shared duration clamp. PARTICLE clamps to 20..200 ticks; temporary blocks and clones snap to
     * their own step sets.
     */
    public void setSpellDurationTicks(int next) {
        boolean effectAction = action == FluxAction.BUFF || action == FluxAction.DEBUFF;
        if (!spell.needsDuration() && !effectAction) {
            return;
        }
        if (spell == FluxSpellEffect.PARTICLE) {
            spellDurationTicks = Math.max(20, Math.min(200, next));
        } else if (spell == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
            spellDurationTicks = FluxTemporaryDuration.normalizeTicks(next);
        } else if (spell == FluxSpellEffect.CLONE) {
            spellDurationTicks = normalizeCloneDuration(next);
        } else {
            spellDurationTicks = FluxSpellParameterPolicy.clampDuration(next);
        }
    }

    /**
     * A null delay falls back to UNSET, which isLocallyComplete treats as incomplete for DELAY.
     */
    public void setDelay(FluxDelay next) {
        if (action == FluxAction.DELAY) {
            delay = next == null ? FluxDelay.UNSET : next;
        }
    }

    public void setRotation(FluxRotation next) {
        if (spell == FluxSpellEffect.ROTATE) {
            rotation = next == null ? FluxRotation.UNSET : next;
        }
    }

    /**
     * Choosing a tool resets the break tool and fortune to their defaults. A pickaxe marks both as
     * present and any other tool marks both absent, the same state the USE_TOOL branch of
     * normalize rebuilds.
     */
    public void setToolUse(FluxToolUse next) {
        if (action != FluxAction.USE_TOOL) {
            return;
        }
        toolUse = next == null ? FluxToolUse.NONE : next;
        breakToolConfigured = toolUse == FluxToolUse.PICKAXE;
        fortuneConfigured = toolUse == FluxToolUse.PICKAXE;
        breakTool = FluxBreakTool.NORMAL;
        fortune = FluxFortune.NOT_APPLIED;
    }

    public void setSpellProjectileSpeed(double next) {
        // 该字段只服务于 Wither Skull。
        if (spell == FluxSpellEffect.WITHER_SKULL) {
            spellProjectileSpeed = FluxFormPolicy.normalizeSpeed(next);
        }
    }

    /**
     * Adds the physics override at its NONE value. The flag, not the value, is what makes
     * effectiveSpellProjectilePhysics use it.
     */
    public void addSpellProjectilePhysics() {
        if (spell == FluxSpellEffect.WITHER_SKULL) {
            spellProjectilePhysicsConfigured = true;
            spellProjectilePhysics = FluxProjectilePhysics.NONE;
        }
    }

    /**
     * Unlike adding, removal is not gated on the spell.
     */
    public void removeSpellProjectilePhysics() {
        spellProjectilePhysicsConfigured = false;
        spellProjectilePhysics = FluxProjectilePhysics.NONE;
    }

    public void setSpellProjectilePhysics(FluxProjectilePhysics next) {
        // 物理覆盖仅在 Wither Skull 上保留。
        if (spell == FluxSpellEffect.WITHER_SKULL) {
            spellProjectilePhysicsConfigured = true;
            spellProjectilePhysics = next == null ? FluxProjectilePhysics.NONE : next;
        }
    }

    public void setParticleMode(FluxParticleMode next) {
        if (spell == FluxSpellEffect.PARTICLE) {
            particleMode = next == null ? FluxParticleMode.STANDARD : next;
        }
    }

    /**
     * Clamps to 1..10 crows. Zero or a negative amount becomes 1, so once set, the amount meets
     * spellConfigured's positive check.
     */
    public void setCrowAmount(int next) {
        if (spell == FluxSpellEffect.CROW) {
            crowAmount = Math.max(1, Math.min(10, next));
        }
    }

    public void setCrowSpawn(FluxCrowSpawn next) {
        if (spell == FluxSpellEffect.CROW) {
            crowSpawn = next == null ? FluxCrowSpawn.ALL_AT_ONCE : next;
        }
    }

    /**
     * Snaps to the nearest allowed clone count; ties go to the earlier, smaller entry.
     */
    public void setCloneAmount(int next) {
        if (spell != FluxSpellEffect.CLONE) {
            return;
        }
        // Example: 12 becomes 10 and 13 becomes 15; 25 is 5 away from both 20 and 30 and becomes
        // 20; anything below 1 becomes 1.
        int[] allowed = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30};
        int best = allowed[0];
        for (int value : allowed) {
            if (Math.abs(value - next) < Math.abs(best - next)) {
                best = value;
            }
        }
        cloneAmount = best;
    }

    public void setCloneTarget(FluxCloneTarget next) {
        if (spell == FluxSpellEffect.CLONE) {
            cloneTarget = next == null ? FluxCloneTarget.NONE : next;
        }
    }

    /**
     * A null target falls back to ENEMY. A block-type or NONE target is dropped, and the previous
     * crow target is kept.
     */
    public void setCrowTarget(FluxTargetGroup next) {
        if (spell != FluxSpellEffect.CROW) {
            return;
        }
        FluxTargetGroup safe = next == null ? FluxTargetGroup.ENEMY : next;
        if (safe == FluxTargetGroup.NONE || safe == FluxTargetGroup.BLOCKS
                || safe == FluxTargetGroup.NEAREST_BLOCK || safe == FluxTargetGroup.LAST_AIR_BLOCK) {
            // 乌鸦只接受生物目标。
            return;
        }
        crowTarget = safe;
    }

    /**
     * Only a pickaxe on a USE_TOOL node can carry a break tool, and adding one resets the value to
     * NORMAL. The fortune methods below use the same gate.
     */
    public void addBreakTool() {
        if (action == FluxAction.USE_TOOL && toolUse == FluxToolUse.PICKAXE) {
            breakToolConfigured = true;
            breakTool = FluxBreakTool.NORMAL;
        }
    }

    /**
     * Removal is not gated on the action or tool, so it also works after the tool has changed.
     */
    public void removeBreakTool() {
        breakToolConfigured = false;
        breakTool = FluxBreakTool.NORMAL;
    }

    public void setBreakTool(FluxBreakTool next) {
        if (action == FluxAction.USE_TOOL && toolUse == FluxToolUse.PICKAXE) {
            breakToolConfigured = true;
            breakTool = next == null ? FluxBreakTool.NORMAL : next;
        }
    }

    public void addFortune() {
        if (action == FluxAction.USE_TOOL && toolUse == FluxToolUse.PICKAXE) {
            fortuneConfigured = true;
            fortune = FluxFortune.NOT_APPLIED;
        }
    }

    public void removeFortune() {
        fortuneConfigured = false;
        fortune = FluxFortune.NOT_APPLIED;
    }

    public void setFortune(FluxFortune next) {
        if (action == FluxAction.USE_TOOL && toolUse == FluxToolUse.PICKAXE) {
            fortuneConfigured = true;
            fortune = next == null ? FluxFortune.NOT_APPLIED : next;
        }
    }

    public void setTemporaryBlock(FluxTemporaryBlock next) {
        if (spell == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
            temporaryBlock = next == null ? FluxTemporaryBlock.GLASS : next;
        }
    }

    public void setReplaceTarget(FluxReplaceTarget next) {
        if (action == FluxAction.REPLACE) {
            replaceTarget = next == null ? FluxReplaceTarget.NONE : next;
        }
    }

    /**
     * Changing the effect id discards strength and duration, because their valid ranges come from
     * the registry entry for that id. Surrounding whitespace is trimmed, and null becomes an empty
     * id, which isLocallyComplete rejects.
     */
    public void setBuffEffectId(String next) {
        if (action == FluxAction.BUFF || action == FluxAction.DEBUFF) {
            buffEffectId = next == null ? "" : next.trim();
            spellStrength = 0;
            spellStrengthConfigured = false;
            spellDurationTicks = 0;
        }
    }

    /**
     * Asks the buff registry for BUFF and the debuff registry for DEBUFF; any other action gets
     * false. effectNeedsDuration below follows the same split.
     */
    public boolean effectNeedsStrength() {
        return action == FluxAction.BUFF
                ? FluxBuffRegistry.needsStrength(buffEffectId())
                : action == FluxAction.DEBUFF && FluxDebuffRegistry.needsStrength(buffEffectId());
    }

    public boolean effectNeedsDuration() {
        return action == FluxAction.BUFF
                ? FluxBuffRegistry.needsDuration(buffEffectId())
                : action == FluxAction.DEBUFF && FluxDebuffRegistry.needsDuration(buffEffectId());
    }

    /**
     * Only SEEK, AREA and CHAIN take a target. BLOCKS is accepted only by AREA, and NEAREST_BLOCK
     * or LAST_AIR_BLOCK only by SEEK; a rejected value keeps the old target. For SEEK,
     * NEAREST_BLOCK forces NEAREST order, while CASTER or LAST_AIR_BLOCK force NONE.
     */
    public void setTargetGroup(FluxTargetGroup next) {
        if (action == FluxAction.SEEK || action == FluxAction.AREA || action == FluxAction.CHAIN) {
            FluxTargetGroup safe = next == null ? FluxTargetGroup.NONE : next;
            if (safe == FluxTargetGroup.BLOCKS && action != FluxAction.AREA) {
                return;
            }
            if ((safe == FluxTargetGroup.NEAREST_BLOCK || safe == FluxTargetGroup.LAST_AIR_BLOCK)
                    && action != FluxAction.SEEK) {
                return;
            }
            targetGroup = safe;
            if (action == FluxAction.SEEK && safe == FluxTargetGroup.NEAREST_BLOCK) {
                seekOrder = FluxSeekOrder.NEAREST;
            } else if (action == FluxAction.SEEK
                    && (safe == FluxTargetGroup.CASTER || safe == FluxTargetGroup.LAST_AIR_BLOCK)) {
                seekOrder = FluxSeekOrder.NONE;
            }
        }
    }

    /**
     * No check beyond the action gate. A null order becomes UNSET, which leaves most SEEK targets
     * incomplete and makes the next normalize pass drop the next action.
     */
    public void setSeekOrder(FluxSeekOrder next) {
        if (action != FluxAction.SEEK) {
            return;
        }
        seekOrder = next == null ? FluxSeekOrder.UNSET : next;
    }

    /**
     * Creates the next node on the first call and returns that same node afterwards. Returns null
     * when the action cannot link onward, or for RAIN once a form payload is chosen.
     */
    public FluxActionNode ensureNextAction() {
        if (!action.canHaveNext()) {
            return null;
        }
        // RAIN 已选择形状载荷时不再展开后续动作。
        if (action == FluxAction.RAIN && rainForm != null && !rainForm.form().isEmpty()) {
            return null;
        }
        if (nextAction == null) {
            nextAction = empty();
            // A new node goes after all current branches. Example: with two continuation events
            // the new node gets order 2.
            nextActionOrder = branchEventCount();
            // The before-payload flag is decided once, at creation. It is true only while the RAIN
            // node has neither a spell nor a form.
            if (action == FluxAction.RAIN) {
                rainActionBeforePayload = spell.isEmpty()
                        && (rainForm == null || rainForm.form().isEmpty());
            }
        }
        return nextAction;
    }

    /**
     * Also resets the order to -1, so a later ensureNextAction starts from the end position. For
     * RAIN it drops the before-payload flag too.
     */
    public void clearNextAction() {
        nextAction = null;
        nextActionOrder = -1;
        if (action == FluxAction.RAIN) {
            rainActionBeforePayload = false;
        }
    }

    /**
     * 设置后续动作插入在分支 0..N 的哪个位置；没有后续动作时不生效。
     */
    public void setNextActionOrder(int order) {
        // Without a next action there is nothing to place. Otherwise the order clamps to
        // 0..branchEventCount(); for example, -3 with two events gives 0 and 9 gives 2.
        if (nextAction == null) {
            return;
        }
        nextActionOrder = Math.max(0, Math.min(branchEventCount(), order));
    }

    /**
     * Lazily creates an empty NONE split form for SPLIT nodes; other actions get null and no form.
     */
    public FluxFormNode ensureSplitForm() {
        if (action != FluxAction.SPLIT) {
            return null;
        }
        if (splitForm == null) {
            splitForm = new FluxFormNode(FluxForm.NONE);
        }
        return splitForm;
    }

    /**
     * Replaces the whole split form, which drops any rules it held. Empty, SELF and directional
     * forms are refused, and a ray defaults to the two-second mode.
     */
    public void setSplitForm(FluxForm form) {
        if (action == FluxAction.SPLIT && form != null && !form.isEmpty()
                && form != FluxForm.SELF && !form.isLegacyDirectional()) {
            splitForm = new FluxFormNode(form);
            if (form == FluxForm.RAY) {
                splitForm.setRayMode(FluxRayMode.SECONDS_2);
            }
        }
    }

    /**
     * Only forms in the rain-selectable set are accepted; any other form leaves the node
     * unchanged.
     */
    public void setRainForm(FluxForm form) {
        if (action == FluxAction.RAIN && form != null
                && FluxForm.rainSelectable().contains(form)) {
            rainForm = new FluxFormNode(form);
            // 雨的形状不允许再直接接动作链。
            rainForm.setDirectActionChainAllowed(false);
            // 形状与法术互斥，选中形状时清除法术和后续动作。
            spell = FluxSpellEffect.NONE;
            clearNextAction();
            if (form == FluxForm.RAY) {
                rainForm.setRayMode(FluxRayMode.SECONDS_2);
            }
        }
    }

    /**
     * Drops the form only. The spell stays as it was, which is NONE if a form had been set through
     * setRainForm.
     */
    public void clearRainForm() {
        if (action == FluxAction.RAIN) {
            rainForm = null;
        }
    }

    public void setRainArea(FluxRainArea next) {
        if (action == FluxAction.RAIN) {
            rainArea = next == null ? FluxRainArea.AREA_5 : next;
        }
    }

    public void setRainHeight(FluxRainHeight next) {
        if (action == FluxAction.RAIN) {
            rainHeight = next == null ? FluxRainHeight.DEFAULT : next;
        }
    }

    public void setRainDuration(FluxRainDuration next) {
        if (action == FluxAction.RAIN) {
            rainDuration = next == null ? FluxRainDuration.SECONDS_1 : next;
        }
    }

    /**
     * Goes through setSpell, so on a RAIN node this also drops rainForm and every spell parameter
     * and continuation event.
     */
    public void clearRainSpell() {
        if (action == FluxAction.RAIN) {
            setSpell(FluxSpellEffect.NONE);
        }
    }

    /**
     * Unlike the split form, SELF is allowed here; only empty and directional forms are refused.
     */
    public void setTurnIntoForm(FluxForm form) {
        if (action == FluxAction.TURN_INTO && form != null && !form.isEmpty()
                && !form.isLegacyDirectional()) {
            turnIntoForm = new FluxFormNode(form);
            if (form == FluxForm.RAY) {
                turnIntoForm.setRayMode(FluxRayMode.SECONDS_2);
            }
        }
    }

    public void clearTurnIntoForm() {
        if (action == FluxAction.TURN_INTO) {
            turnIntoForm = null;
        }
    }

    /**
     * Fixes split-form choices that a nested position cannot use. SELF or a directional form
     * resets to an empty NONE form, and a ray may have its mode switched.
     */
    public void normalizeSplitFormForSource(FluxFormNode sourceForm) {
        if (action == FluxAction.SPLIT && splitForm != null) {
            FluxForm nestedType = splitForm.form();
            if (nestedType == FluxForm.SELF || nestedType.isLegacyDirectional()) {
                splitForm = new FluxFormNode(FluxForm.NONE);
            } else if (nestedType == FluxForm.RAY) {
                // 未设置模式或为持续型模式时改为两秒模式。
                if (!splitForm.rayModeConfigured()
                        || splitForm.effectiveRayMode().isChanneled()) {
                    splitForm.setRayMode(FluxRayMode.SECONDS_2);
                }
            }
        }
    }

    /**
     * Both return a rule from the split form's main path, creating the form and padding the path
     * as needed.
     */
    public FluxProjectileRule ensureSplitFirst() {
        return ensureSplitEvent(0);
    }

    public FluxProjectileRule ensureSplitSecond() {
        return ensureSplitEvent(1);
    }

    /**
     * Returns null for nodes that are not SPLIT. An empty form becomes PROJECTILE before any rule
     * is added.
     */
    private FluxProjectileRule ensureSplitEvent(int index) {
        FluxFormNode nested = ensureSplitForm();
        if (nested == null) {
            return null;
        }
        if (nested.form().isEmpty()) {
            nested.setForm(FluxForm.PROJECTILE);
        }
        // Works on a copy of the main path and rebuilds the graph from an unselected rule and the
        // padded path. Example: an empty path with index 1 gives two unselected rules and returns
        // the second; a rule already at the index is returned unchanged.
        ArrayList<FluxProjectileRule> path = new ArrayList<>(nested.graph().mainPath());
        while (path.size() <= index) {
            path.add(FluxProjectileRule.unselected());
        }
        nested.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), path));
        return path.get(index);
    }

    /**
     * Removes one rule from the main path, shifting later rules down one index. A missing form or
     * an out-of-range branch is ignored.
     */
    public void clearSplitBranch(int branch) {
        if (splitForm == null || branch < 0 || branch >= splitForm.graph().mainPath().size()) {
            return;
        }
        ArrayList<FluxProjectileRule> path = new ArrayList<>(splitForm.graph().mainPath());
        path.remove(branch);
        splitForm.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), path));
    }

    /** 追加一个未选择的继续事件；粒子事件源最多一个事件。 */
    public FluxProjectileRule appendContinuationEvent() {
        if (!supportsContinuationEvents()) {
            return null;
        }
        // Example: on a CAST PARTICLE node the second call returns null and the list stays at one
        // event.
        if (isParticleEventSource() && !continuationEvents.isEmpty()) {
            return null;
        }
        FluxProjectileRule rule = FluxProjectileRule.unselected();
        continuationEvents.add(rule);
        return rule;
    }

    /**
     * 删除一个继续事件，并稳定修正 nextActionOrder。
     *
     * <p>删除序号大于旧 order 的分支时 order 不变；删除序号等于 order 的第一个分支时，
     * 原本插在其后的 order+1 分支占据同一 order。仅当删除序号小于 order 时才整体向左滑移。
     */
    public boolean deleteContinuationEvent(int index) {
        if (!supportsContinuationEvents()) {
            return false;
        }
        if (index < 0 || index >= continuationEvents.size()) {
            return false;
        }
        continuationEvents.remove(index);
        // Example: events a, b, c with order 2, between b and c. Deleting index 0 gives order 1;
        // deleting index 1 also gives order 1, still before c; deleting index 2 leaves order 2,
        // now at the end.
        if (nextAction != null && nextActionOrder > index) {
            nextActionOrder--;
        }
        return true;
    }

    public int continuationEventCount() {
        return continuationEvents.size();
    }

    /** 仅对 BOUNCE 动作追加继续事件。 */
    public FluxProjectileRule appendBounceEvent() {
        return action == FluxAction.BOUNCE ? appendContinuationEvent() : null;
    }

    /**
     * Both bounce wrappers are gated on BOUNCE and otherwise behave like the generic continuation
     * methods.
     */
    public boolean deleteBounceEvent(int branch) {
        return action == FluxAction.BOUNCE && deleteContinuationEvent(branch);
    }

    public int bounceEventCount() {
        return action == FluxAction.BOUNCE ? continuationEvents.size() : 0;
    }

    /**
     * Creates an unselected trigger on the first call and returns that same rule afterwards.
     * Actions without a trigger get null.
     */
    public FluxProjectileRule ensureTriggerEvent() {
        if (!supportsTriggerEvent()) {
            return null;
        }
        if (triggerEvent == null) {
            triggerEvent = FluxProjectileRule.unselected();
        }
        return triggerEvent;
    }

    /** 清除触发事件；没有触发事件时返回 false。 */
    public boolean clearTriggerEvent() {
        if (triggerEvent == null) {
            return false;
        }
        triggerEvent = null;
        if (nextAction != null && nextActionOrder > 0) {
            // 没有事件后只剩位置 0。
            nextActionOrder = 0;
        }
        return true;
    }

    /** 单个动作节点所需的所有必填字段都已完成；不检查后续链。 */
    public boolean isLocallyComplete() {
        // Checks only this node. isComplete handles the next chain and a trigger left on an action
        // that does not read one.
        return switch (action) {
            case NONE -> false;
            // The switch expression must cover every constant. normalize rewrites BREAK and
            // EXPLODE to CAST, so these arms report incomplete.
            case BREAK, EXPLODE -> false;
            // NOTHING is complete with no trigger at all; once a trigger is added, it must itself
            // be complete.
            case NOTHING -> triggerEvent == null || triggerEvent.isComplete();
            // CAST needs a fully configured spell and complete events. A particle cast also limits
            // its events through particleEventConfigurationValid.
            case CAST -> spellConfigured() && continuationEventsComplete()
                    && (spell != FluxSpellEffect.PARTICLE || particleEventConfigurationValid());
            case END -> true;
            case STAY -> triggerEvent != null && triggerEvent.isComplete();
            case SEEK -> !targetGroup.isEmpty()
                    && targetGroup != FluxTargetGroup.BLOCKS
                    && (targetGroup == FluxTargetGroup.NEAREST_BLOCK
                    || targetGroup == FluxTargetGroup.LAST_AIR_BLOCK
                    || targetGroup == FluxTargetGroup.CASTER
                    || !seekOrder.isUnset())
                    && continuationEventsComplete();
            // ORBIT and AREA need at least one event, while BOUNCE and PENETRATE accept an empty
            // list.
            case ORBIT -> !continuationEvents.isEmpty() && continuationEventsComplete();
            case BOUNCE -> FluxBouncePolicy.isConfigured(bounceLimit)
                    && continuationEventsComplete();
            // CHAIN and DELAY need somewhere to go: a next action or at least one event.
            case CHAIN -> FluxChainPolicy.isConfigured(chainRange, chainCount)
                    && !targetGroup.isEmpty()
                    && targetGroup != FluxTargetGroup.BLOCKS
                    && continuationEventsComplete() && (nextAction != null || !continuationEvents.isEmpty());
            case DELAY -> delay != null && !delay.isUnset() && continuationEventsComplete()
                    && (nextAction != null || !continuationEvents.isEmpty());
            case AREA -> FluxAreaPolicy.isConfigured(areaRadius) && !continuationEvents.isEmpty()
                    && continuationEventsComplete();
            // RAIN is complete with a complete form payload, or else with a rain-selectable,
            // configured spell and valid events.
            case RAIN -> rainArea != null && rainHeight != null && rainDuration != null
                    && (rainForm != null && rainForm.isComplete()
                    || (spell.isRainSelectable() && spellConfigured()
                    && continuationEventsComplete()
                    && (spell != FluxSpellEffect.PARTICLE || particleEventConfigurationValid())));
            case PENETRATE -> penetrateDepth >= 1
                    && continuationEventsComplete();
            case TURN_INTO -> turnIntoForm != null && turnIntoForm.isComplete();
            case SPLIT -> FluxSplitPolicy.isConfigured(splitCount)
                    && splitForm != null && splitForm.isComplete();
            case RIGHT_CLICK, PLACE_BLOCK -> true;
            case USE_TOOL -> toolUse != null && !toolUse.isEmpty();
            // Strength and duration are checked only when the registry says the effect needs them.
            // A needed strength must be both configured and above zero.
            case BUFF, DEBUFF -> buffEffectId != null && !buffEffectId.isBlank()
                    && (!effectNeedsStrength() || (spellStrengthConfigured && spellStrength > 0))
                    && (!effectNeedsDuration() || spellDurationTicks > 0);
            case REPLACE -> replaceTarget != null && !replaceTarget.isEmpty();
        };
    }

    /** 本节点及其后续链全部完成。 */
    public boolean isComplete() {
        // The local check runs first, then the SEEK exit rule and the trigger, and only then the
        // recursion into the next node.
        if (!isLocallyComplete()) {
            return false;
        }
        // SEEK 必须有后续动作或继续事件。
        if (action == FluxAction.SEEK && nextAction == null && continuationEvents.isEmpty()) {
            return false;
        }
        // Catches an incomplete trigger on any action, not only on the ones whose local check
        // reads it.
        if (triggerEvent != null && !triggerEvent.isComplete()) {
            return false;
        }
        // RAIN 的后续动作按直接形状动作校验。
        if (action == FluxAction.RAIN && nextAction != null) {
            return nextAction.isDirectFormActionComplete();
        }
        // Recursion follows the next chain to its end. Nested forms and event actions are judged
        // through their own isComplete calls inside the local check.
        return nextAction == null || nextAction.isComplete();
    }

    /**
     * Static predicate over action kinds; any action not listed answers false.
     */
    public static boolean isAreaChildAction(FluxAction action) {
        return action == FluxAction.CAST
                || action == FluxAction.CHAIN
                || action == FluxAction.DELAY
                || action == FluxAction.END
                || action == FluxAction.NOTHING
                || action == FluxAction.PLACE_BLOCK
                || action == FluxAction.RIGHT_CLICK
                || action == FluxAction.STAY
                || action == FluxAction.USE_TOOL
                || action == FluxAction.SPLIT
                || action == FluxAction.BUFF
                || action == FluxAction.DEBUFF
                || action == FluxAction.REPLACE;
    }

    /**
     * Actions allowed directly below a RAIN node. normalize's RAIN branch discards any other
     * non-empty next action and sanitizes a kept one.
     */
    public static boolean isRainPayloadAction(FluxAction action) {
        return action == FluxAction.NOTHING
                || action == FluxAction.ORBIT
                || action == FluxAction.SEEK;
    }

    /**
     * A null entry counts as incomplete; an empty list passes.
     */
    private boolean continuationEventsComplete() {
        for (FluxProjectileRule rule : continuationEvents) {
            if (rule == null || !rule.isComplete()) {
                return false;
            }
        }
        return true;
    }

    // 粒子最多一个事件，其动作须属于可选集合且没有后续动作。
    private boolean particleEventConfigurationValid() {
        if (continuationEvents.size() > 1) {
            return false;
        }
        if (continuationEvents.isEmpty()) {
            return true;
        }
        FluxActionNode eventAction = continuationEvents.get(0).actionNode();
        return eventAction != null
                && FluxAction.particleEventSelectable().contains(eventAction.action())
                && eventAction.nextAction() == null;
    }

    /**
     * Checks each spell requirement in turn. A spell that needs none of size, strength or duration
     * passes once it is non-empty, except for the extra checks on ROTATE, WITHER_SKULL, CROW and
     * CLONE.
     */
    private boolean spellConfigured() {
        if (spell.isEmpty()) {
            return false;
        }
        if (spell.needsSize() && spellSize <= 0) {
            return false;
        }
        // TIME and GRAVITY only need the flag, so -5 or 0 passes once configured. For other
        // strength spells, 0 fails even when flagged.
        if (spell.needsStrength() && (!spellStrengthConfigured
                || ((spell != FluxSpellEffect.TIME && spell != FluxSpellEffect.GRAVITY)
                    && spellStrength <= 0))) {
            return false;
        }
        if (spell.needsDuration() && spellDurationTicks <= 0) {
            return false;
        }
        if (spell == FluxSpellEffect.ROTATE && (rotation == null || rotation.isUnset())) {
            return false;
        }
        if (spell == FluxSpellEffect.WITHER_SKULL && spellProjectileSpeed <= 0.0D) {
            return false;
        }
        if (spell == FluxSpellEffect.CROW
                && (crowAmount <= 0 || crowTarget == null || crowTarget.isEmpty())) {
            return false;
        }
        if (spell == FluxSpellEffect.CLONE
                && (cloneAmount <= 0 || cloneTarget == null || cloneTarget.isEmpty())) {
            return false;
        }
        return true;
    }

    /** 返回当前节点的本地法力成本，不包含后续动作。 */
    public int localManaCost() {
        // Starts from the action's base cost and adds a per-action surcharge. For CAST or RAIN it
        // also adds the spell's cost and the parameter extras.
        int total = action.manaCost();
        total += switch (action) {
            case BOUNCE -> Math.max(0, bounceLimit);
            case PENETRATE -> Math.max(0, penetrateDepth * 3);
            case AREA -> Math.max(0, areaRadius);
            case RAIN -> 15;
            // Example: chain count 3 and range 4 add 3*2+4 = 10; a split count of 2 adds 10; a
            // penetrate depth of 2 adds 6.
            case CHAIN -> Math.max(0, chainCount * 2 + chainRange);
            case SPLIT -> Math.max(0, splitCount * 5);
            // Counts whole seconds by integer division: a 50-tick delay adds 2 and a 19-tick delay
            // adds 0.
            case DELAY -> delay == null ? 0 : Math.max(0, delay.ticks() / 20);
            default -> 0;
        };
        // Example: size 3, strength 2 and 250 ticks add 2 + 1 + 2 = 5 on top of the spell cost. A
        // TIME strength of -10 adds nothing because the term is floored at 0. A CLONE with 5
        // copies adds 10 more.
        if (action == FluxAction.CAST || action == FluxAction.RAIN) {
            total += spell.manaCost();
            total += Math.max(0, spellSize - 1);
            total += Math.max(0, spellStrength - 1);
            total += Math.max(0, spellDurationTicks / 100);
            if (spell == FluxSpellEffect.CLONE) {
                total += Math.max(0, cloneAmount * 2);
            }
        }
        return total;
    }

    /**
     * Writes every scalar field and enum id whatever the action, then writes nested parts only
     * where the action uses them. Enums are stored as id strings and read back through each enum's
     * byId.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(ACTION, action.id());
        tag.m_128359_(SPELL, spell.id());
        tag.m_128405_(BOUNCE_LIMIT, bounceLimit);
        tag.m_128405_(AREA_RADIUS, areaRadius);
        tag.m_128405_(CHAIN_COUNT, chainCount);
        tag.m_128405_(CHAIN_RANGE, chainRange);
        tag.m_128405_(PENETRATE_DEPTH, penetrateDepth);
        tag.m_128405_(SPLIT_COUNT, splitCount);
        tag.m_128359_(TARGET, targetGroup.id());
        tag.m_128359_(SEEK_ORDER, seekOrder.id());
        tag.m_128405_(SPELL_SIZE, spellSize);
        tag.m_128405_(SPELL_STRENGTH, spellStrength);
        tag.m_128379_(SPELL_STRENGTH_CONFIGURED, spellStrengthConfigured);
        tag.m_128405_(SPELL_DURATION, spellDurationTicks);
        tag.m_128379_(BREAK_TOOL_PRESENT, breakToolConfigured);
        tag.m_128359_(BREAK_TOOL, breakTool.id());
        tag.m_128379_(FORTUNE_PRESENT, fortuneConfigured);
        tag.m_128359_(FORTUNE, fortune.id());
        tag.m_128359_(TEMPORARY_BLOCK, temporaryBlock.id());
        tag.m_128359_(DELAY, delay.id());
        tag.m_128359_(ROTATION, rotation.id());
        tag.m_128359_(TOOL_USE, toolUse.id());
        tag.m_128347_(SPELL_PROJECTILE_SPEED, spellProjectileSpeed);
        tag.m_128379_(SPELL_PROJECTILE_PHYSICS_PRESENT, spellProjectilePhysicsConfigured);
        tag.m_128359_(SPELL_PROJECTILE_PHYSICS, spellProjectilePhysics.id());
        tag.m_128359_(PARTICLE_MODE, particleMode.id());
        tag.m_128405_(CROW_AMOUNT, crowAmount);
        tag.m_128359_(CROW_SPAWN, crowSpawn.id());
        tag.m_128359_(CROW_TARGET, crowTarget.id());
        tag.m_128405_(CLONE_AMOUNT, cloneAmount);
        tag.m_128359_(CLONE_TARGET, cloneTarget().id());
        tag.m_128359_(REPLACE_TARGET, replaceTarget.id());
        tag.m_128359_(BUFF_EFFECT, buffEffectId == null ? "" : buffEffectId);
        tag.m_128359_(RAIN_AREA, rainArea.id());
        tag.m_128359_(RAIN_HEIGHT, rainHeight.id());
        tag.m_128359_(RAIN_DURATION, rainDuration.id());
        // The before-payload flag is written only for a RAIN node with a next action, and the
        // order only when a next action exists. load treats a missing order as the end position.
        if (action == FluxAction.RAIN && nextAction != null) {
            tag.m_128379_(RAIN_ACTION_BEFORE_PAYLOAD, rainActionBeforePayload);
        }
        // The clamped getter value is written, not the raw field, so a -1 is stored as the end
        // index.
        if (nextAction != null) {
            tag.m_128405_(NEXT_ACTION_ORDER, nextActionOrder());
        }
        if (nextAction != null) {
            tag.m_128365_(NEXT, nextAction.save());
        }
        if (action == FluxAction.SPLIT && splitForm != null) {
            tag.m_128365_(SPLIT_FORM, splitForm.save());
        }
        if (action == FluxAction.RAIN && rainForm != null) {
            tag.m_128365_(RAIN_FORM, rainForm.save());
        }
        if (action == FluxAction.TURN_INTO && turnIntoForm != null) {
            tag.m_128365_(TURN_INTO_FORM, turnIntoForm.save());
        }
        // Null events are skipped when writing, so the stored list holds no gaps.
        if (supportsContinuationEvents() && !continuationEvents.isEmpty()) {
            ListTag list = new ListTag();
            for (FluxProjectileRule rule : continuationEvents) {
                if (rule != null) {
                    list.add(rule.save());
                }
            }
            tag.m_128365_(CONTINUATION_EVENTS, list);
        }
        if (supportsTriggerEvent() && triggerEvent != null) {
            tag.m_128365_(TRIGGER_EVENT, triggerEvent.save());
        }
        return tag;
    }

    /**
     * Rebuilds a node from a tag written by save, or from the two-slot split layout. The
     * constructor runs normalize with only the core fields, the other fields are then assigned
     * directly, and a final normalize plus an order clamp make the node consistent again.
     */
    public static FluxActionNode load(CompoundTag tag) {
        // A null or empty tag gives a blank NONE node rather than an error.
        if (tag == null || tag.m_128456_()) {
            return empty();
        }
        String actionId = tag.m_128461_(ACTION);
        FluxAction loadedAction = FluxAction.byId(actionId);
        // An action id that is present but not recognized turns the whole node into a bare
        // NOTHING, dropping its next chain, events and parameters. A missing or blank id falls
        // through as NONE. The spell id below is handled the same way.
        if (actionId != null && !actionId.isBlank() && loadedAction == FluxAction.NONE
                && !FluxAction.NONE.id().equals(actionId)) {
            return repairedNothing();
        }
        String spellId = tag.m_128461_(SPELL);
        FluxSpellEffect loadedSpell = FluxSpellEffect.byId(spellId);
        if (spellId != null && !spellId.isBlank() && loadedSpell == FluxSpellEffect.NONE
                && !FluxSpellEffect.NONE.id().equals(spellId)) {
            return repairedNothing();
        }
        if (loadedAction == FluxAction.BREAK) {
            // 旧 BREAK 动作迁移为 CAST DELETE。
            loadedAction = FluxAction.CAST;
            loadedSpell = FluxSpellEffect.DELETE;
        } else if (loadedAction == FluxAction.EXPLODE) {
            // 旧 EXPLODE 动作迁移为 CAST EXPLODE。
            loadedAction = FluxAction.CAST;
            loadedSpell = FluxSpellEffect.EXPLODE;
        }
        if (loadedSpell == FluxSpellEffect.BREAK) {
            // 法术 BREAK 是 DELETE 的别名。
            loadedSpell = FluxSpellEffect.DELETE;
        }
        // The next node is loaded first, recursively, so its own repairs are done before this
        // node's normalize sees it.
        FluxActionNode next = tag.m_128425_(NEXT, 10)
                ? load(tag.m_128469_(NEXT)) : null;
        FluxProjectileRule trigger = tag.m_128425_(TRIGGER_EVENT, 10)
                ? FluxProjectileRule.load(tag.m_128469_(TRIGGER_EVENT)) : null;
        // The split slots are passed as null, so the constructor's SPLIT migration stays off; the
        // tag-based migration below handles SPLIT instead.
        FluxActionNode node = new FluxActionNode(loadedAction, loadedSpell,
                tag.m_128451_(BOUNCE_LIMIT), tag.m_128451_(AREA_RADIUS),
                tag.m_128451_(CHAIN_COUNT), tag.m_128451_(PENETRATE_DEPTH),
                FluxTargetGroup.byId(tag.m_128461_(TARGET)),
                FluxSeekOrder.byId(tag.m_128461_(SEEK_ORDER)),
                next, null, null, trigger,
                tag.m_128451_(SPELL_SIZE), tag.m_128451_(SPELL_STRENGTH),
                tag.m_128451_(SPELL_DURATION));
        // Without the flag key, any nonzero stored strength counts as configured, so a negative
        // TIME strength still counts.
        node.spellStrengthConfigured = tag.m_128441_(SPELL_STRENGTH_CONFIGURED)
                ? tag.m_128471_(SPELL_STRENGTH_CONFIGURED)
                : tag.m_128451_(SPELL_STRENGTH) != 0;
        node.splitCount = tag.m_128441_(SPLIT_COUNT) ? tag.m_128451_(SPLIT_COUNT) : 0;
        // 缺少该字段的旧数据使用 3。
        node.chainRange = tag.m_128441_(CHAIN_RANGE) ? tag.m_128451_(CHAIN_RANGE) : 3;
        // Presence flags and their values are read independently; a missing flag key reads as
        // false.
        node.breakToolConfigured = tag.m_128471_(BREAK_TOOL_PRESENT);
        node.breakTool = tag.m_128441_(BREAK_TOOL)
                ? FluxBreakTool.byId(tag.m_128461_(BREAK_TOOL)) : FluxBreakTool.NORMAL;
        node.fortuneConfigured = tag.m_128471_(FORTUNE_PRESENT);
        node.fortune = tag.m_128441_(FORTUNE)
                ? FluxFortune.byId(tag.m_128461_(FORTUNE)) : FluxFortune.NOT_APPLIED;
        node.temporaryBlock = tag.m_128441_(TEMPORARY_BLOCK)
                ? FluxTemporaryBlock.byId(tag.m_128461_(TEMPORARY_BLOCK))
                : FluxTemporaryBlock.GLASS;
        // 缺少字段时保持 UNSET。
        node.delay = tag.m_128441_(DELAY) ? FluxDelay.byId(tag.m_128461_(DELAY)) : FluxDelay.UNSET;
        node.rotation = tag.m_128441_(ROTATION)
                ? FluxRotation.byId(tag.m_128461_(ROTATION)) : FluxRotation.UNSET;
        node.toolUse = tag.m_128441_(TOOL_USE)
                ? FluxToolUse.byId(tag.m_128461_(TOOL_USE)) : FluxToolUse.NONE;
        node.spellProjectileSpeed = tag.m_128441_(SPELL_PROJECTILE_SPEED)
                ? tag.m_128459_(SPELL_PROJECTILE_SPEED) : 0.0D;
        node.spellProjectilePhysicsConfigured = tag.m_128471_(SPELL_PROJECTILE_PHYSICS_PRESENT);
        node.spellProjectilePhysics = tag.m_128441_(SPELL_PROJECTILE_PHYSICS)
                ? FluxProjectilePhysics.byId(tag.m_128461_(SPELL_PROJECTILE_PHYSICS))
                : FluxProjectilePhysics.NONE;
        node.particleMode = tag.m_128441_(PARTICLE_MODE)
                ? FluxParticleMode.byId(tag.m_128461_(PARTICLE_MODE))
                : FluxParticleMode.STANDARD;
        node.crowAmount = tag.m_128441_(CROW_AMOUNT) ? tag.m_128451_(CROW_AMOUNT) : 0;
        node.crowSpawn = tag.m_128441_(CROW_SPAWN)
                ? FluxCrowSpawn.byId(tag.m_128461_(CROW_SPAWN)) : FluxCrowSpawn.ALL_AT_ONCE;
        node.crowTarget = tag.m_128441_(CROW_TARGET)
                ? FluxTargetGroup.byId(tag.m_128461_(CROW_TARGET)) : FluxTargetGroup.ENEMY;
        node.cloneAmount = tag.m_128441_(CLONE_AMOUNT) ? tag.m_128451_(CLONE_AMOUNT) : 0;
        node.cloneTarget = tag.m_128441_(CLONE_TARGET)
                ? FluxCloneTarget.byId(tag.m_128461_(CLONE_TARGET)) : FluxCloneTarget.NONE;
        node.replaceTarget = tag.m_128441_(REPLACE_TARGET)
                ? FluxReplaceTarget.byId(tag.m_128461_(REPLACE_TARGET)) : FluxReplaceTarget.NONE;
        // A missing effect id loads as empty, which leaves a BUFF or DEBUFF node incomplete.
        node.buffEffectId = tag.m_128441_(BUFF_EFFECT) ? tag.m_128461_(BUFF_EFFECT) : "";
        // The final normalize clamps these values against the registry entry for the loaded effect
        // id. Without the flag key, only a positive strength counts as configured here, unlike the
        // general rule above.
        if (loadedAction == FluxAction.BUFF || loadedAction == FluxAction.DEBUFF) {
            // 构造时效果 id 尚未设置，强度与时长在此重新读取。
            node.spellStrength = tag.m_128451_(SPELL_STRENGTH);
            node.spellStrengthConfigured = tag.m_128441_(SPELL_STRENGTH_CONFIGURED)
                    ? tag.m_128471_(SPELL_STRENGTH_CONFIGURED)
                    : node.spellStrength > 0;
            node.spellDurationTicks = tag.m_128451_(SPELL_DURATION);
        }
        node.rainArea = tag.m_128441_(RAIN_AREA)
                ? FluxRainArea.byId(tag.m_128461_(RAIN_AREA)) : FluxRainArea.AREA_5;
        node.rainHeight = tag.m_128441_(RAIN_HEIGHT)
                ? FluxRainHeight.byId(tag.m_128461_(RAIN_HEIGHT)) : FluxRainHeight.DEFAULT;
        node.rainDuration = tag.m_128441_(RAIN_DURATION)
                ? FluxRainDuration.byId(tag.m_128461_(RAIN_DURATION)) : FluxRainDuration.SECONDS_1;
        // Read whatever the action is. normalize's RAIN branch keeps it only when a next action
        // survives and no form is chosen.
        node.rainActionBeforePayload = tag.m_128471_(RAIN_ACTION_BEFORE_PAYLOAD);
        // No next node means -1. Otherwise the stored position is used, and it may be out of range
        // until the clamp after normalize.
        node.nextActionOrder = next == null ? -1
                : tag.m_128441_(NEXT_ACTION_ORDER)
                ? tag.m_128451_(NEXT_ACTION_ORDER)
                // 缺少字段时放到最后，随后夹到分支数量。
                : Integer.MAX_VALUE;
        // A saved split form wins; otherwise the two slot keys are migrated. Example: a first slot
        // with a hit type and a second without one give a projectile form holding one rule, and
        // two empty slots give an empty NONE form.
        if (loadedAction == FluxAction.SPLIT) {
            if (tag.m_128425_(SPLIT_FORM, 10)) {
                node.splitForm = FluxFormNode.load(tag.m_128469_(SPLIT_FORM));
            } else {
                // 旧数据的两个分裂槽迁移为子触发列表，跳过没有命中类型的槽。
                ArrayList<FluxProjectileRule> migrated = new ArrayList<>();
                if (tag.m_128425_(SPLIT_FIRST, 10)) {
                    FluxProjectileRule first = FluxProjectileRule.load(tag.m_128469_(SPLIT_FIRST));
                    if (!first.hitType().isEmpty()) {
                        migrated.add(first);
                    }
                }
                if (tag.m_128425_(SPLIT_SECOND, 10)) {
                    FluxProjectileRule second = FluxProjectileRule.load(tag.m_128469_(SPLIT_SECOND));
                    if (!second.hitType().isEmpty()) {
                        migrated.add(second);
                    }
                }
                node.splitForm = migrated.isEmpty() ? new FluxFormNode(FluxForm.NONE)
                        : new FluxFormNode(FluxForm.PROJECTILE, 1.0D, 0, 10, 1, 15, 1,
                        new FluxProjectileGraph(FluxProjectileRule.unselected(), migrated));
            }
        }
        // TURN_INTO without a saved form keeps a null form and stays incomplete until one is set.
        if (loadedAction == FluxAction.TURN_INTO && tag.m_128425_(TURN_INTO_FORM, 10)) {
            node.turnIntoForm = FluxFormNode.load(tag.m_128469_(TURN_INTO_FORM));
        }
        // A loaded rain form clears the spell before normalize runs, so the RAIN branch sees a
        // form-only node.
        if (loadedAction == FluxAction.RAIN && tag.m_128425_(RAIN_FORM, 10)) {
            node.rainForm = FluxFormNode.load(tag.m_128469_(RAIN_FORM));
            node.rainForm.setDirectActionChainAllowed(false);
            // 形状与法术互斥。
            node.spell = FluxSpellEffect.NONE;
        }
        // The saved list replaces whatever the constructor put in continuationEvents, such as a
        // PENETRATE trigger. The action test mirrors supportsContinuationEvents but reads the
        // loaded ids.
        if ((loadedAction == FluxAction.BOUNCE || loadedAction == FluxAction.PENETRATE
                || loadedAction == FluxAction.SEEK || loadedAction == FluxAction.ORBIT
                || loadedAction == FluxAction.CHAIN || loadedAction == FluxAction.DELAY
                || loadedAction == FluxAction.AREA
                || (loadedAction == FluxAction.RAIN && loadedSpell == FluxSpellEffect.PARTICLE)
                || (loadedAction == FluxAction.CAST
                && (loadedSpell == FluxSpellEffect.PARTICLE
                || loadedSpell == FluxSpellEffect.WITHER_SKULL)))
                && tag.m_128425_(CONTINUATION_EVENTS, 9)) {
            node.continuationEvents.clear();
            ListTag list = tag.m_128437_(CONTINUATION_EVENTS, 10);
            for (int i = 0; i < list.size(); i++) {
                node.continuationEvents.add(FluxProjectileRule.load(list.m_128728_(i)));
            }
        }
        // When no list was saved, or the saved list was empty, a trigger saved for ORBIT or SEEK
        // becomes the single event. The Wither Skull case below appends its trigger even when
        // events were loaded.
        if (loadedAction == FluxAction.ORBIT && node.continuationEvents.isEmpty()
                && trigger != null) {
            node.continuationEvents.add(trigger);
            node.triggerEvent = null;
        }
        if (loadedAction == FluxAction.SEEK && node.continuationEvents.isEmpty()
                && trigger != null) {
            node.continuationEvents.add(trigger);
            node.triggerEvent = null;
        }
        if (loadedAction == FluxAction.CAST && loadedSpell == FluxSpellEffect.WITHER_SKULL
                && trigger != null) {
            node.continuationEvents.add(trigger);
            node.triggerEvent = null;
        }
        // The raw order is captured because normalize's AREA branch rewrites the field. After
        // normalize has settled the events it is clamped to the final branch count, so MAX_VALUE
        // lands on the last position.
        int loadedNextOrder = node.nextActionOrder;
        node.normalize();
        if (node.nextAction != null) {
            node.nextActionOrder = Math.max(0, Math.min(node.branchEventCount(), loadedNextOrder));
        }
        return node;
    }

    /**
     * Fallback for unrecognized ids: a plain NOTHING node with no trigger or next action.
     */
    private static FluxActionNode repairedNothing() {
        return new FluxActionNode(FluxAction.NOTHING, FluxSpellEffect.NONE, 0, 0, 0, 0,
                FluxTargetGroup.NONE, FluxSeekOrder.UNSET, null, null, null, null, 0, 0, 0);
    }

    /**
     * Resets every field that depends on the action back to its default, leaving action and
     * nextActionOrder as they are. Branches of normalize copy what they keep before calling this,
     * because it clears continuationEvents in place and drops nextAction.
     */
    private void clearAllDependents() {
        spell = FluxSpellEffect.NONE;
        bounceLimit = 0;
        areaRadius = 0;
        chainCount = 0;
        chainRange = 0;
        penetrateDepth = 0;
        splitCount = 0;
        targetGroup = FluxTargetGroup.NONE;
        seekOrder = FluxSeekOrder.UNSET;
        nextAction = null;
        splitForm = null;
        rainForm = null;
        turnIntoForm = null;
        rainArea = FluxRainArea.AREA_5;
        rainHeight = FluxRainHeight.DEFAULT;
        rainDuration = FluxRainDuration.SECONDS_1;
        rainActionBeforePayload = false;
        triggerEvent = null;
        continuationEvents.clear();
        spellSize = 0;
        spellStrength = 0;
        spellStrengthConfigured = false;
        spellDurationTicks = 0;
        breakToolConfigured = false;
        breakTool = FluxBreakTool.NORMAL;
        fortuneConfigured = false;
        fortune = FluxFortune.NOT_APPLIED;
        temporaryBlock = FluxTemporaryBlock.GLASS;
        delay = FluxDelay.UNSET;
        rotation = FluxRotation.UNSET;
        toolUse = FluxToolUse.NONE;
        spellProjectileSpeed = 0.0D;
        spellProjectilePhysicsConfigured = false;
        spellProjectilePhysics = FluxProjectilePhysics.NONE;
        particleMode = FluxParticleMode.STANDARD;
        crowAmount = 0;
        crowSpawn = FluxCrowSpawn.ALL_AT_ONCE;
        crowTarget = FluxTargetGroup.ENEMY;
        cloneAmount = 0;
        cloneTarget = FluxCloneTarget.NONE;
        replaceTarget = FluxReplaceTarget.NONE;
        buffEffectId = "";
    }

    /**
     * Replaces null enums with defaults, rewrites BREAK and EXPLODE, then rebuilds the field set
     * for the current action. Most branches snapshot the values their action owns, clear the rest,
     * restore the snapshot with clamping, and filter events through the conflict rules. BUFF and
     * DEBUFF parameters are clamped after the switch.
     */
    private void normalize() {
        if (action == null) {
            action = FluxAction.NONE;
        }
        if (spell == null) {
            spell = FluxSpellEffect.NONE;
        }
        if (targetGroup == null) {
            targetGroup = FluxTargetGroup.NONE;
        }
        if (seekOrder == null) {
            seekOrder = FluxSeekOrder.UNSET;
        }
        if (breakTool == null) {
            breakTool = FluxBreakTool.NORMAL;
        }
        if (fortune == null) {
            fortune = FluxFortune.NOT_APPLIED;
        }
        if (temporaryBlock == null) {
            temporaryBlock = FluxTemporaryBlock.GLASS;
        }
        if (delay == null) {
            delay = FluxDelay.UNSET;
        }
        if (rotation == null) {
            rotation = FluxRotation.UNSET;
        }
        if (toolUse == null) {
            toolUse = FluxToolUse.NONE;
        }
        if (crowSpawn == null) {
            crowSpawn = FluxCrowSpawn.ALL_AT_ONCE;
        }
        if (spellProjectilePhysics == null) {
            spellProjectilePhysics = FluxProjectilePhysics.NONE;
        }
        if (particleMode == null) {
            particleMode = FluxParticleMode.STANDARD;
        }
        if (rainArea == null) {
            rainArea = FluxRainArea.AREA_5;
        }
        if (rainHeight == null) {
            rainHeight = FluxRainHeight.DEFAULT;
        }
        if (rainDuration == null) {
            rainDuration = FluxRainDuration.SECONDS_1;
        }
        if (replaceTarget == null) {
            replaceTarget = FluxReplaceTarget.NONE;
        }
        if (buffEffectId == null) {
            buffEffectId = "";
        }
        if (cloneTarget == null) {
            cloneTarget = FluxCloneTarget.NONE;
        }
        if (crowTarget == null || crowTarget == FluxTargetGroup.NONE
                || crowTarget == FluxTargetGroup.BLOCKS
                || crowTarget == FluxTargetGroup.NEAREST_BLOCK
                || crowTarget == FluxTargetGroup.LAST_AIR_BLOCK) {
            // 乌鸦目标只能是生物，否则回到 ENEMY。
            crowTarget = FluxTargetGroup.ENEMY;
        }
        if (action == FluxAction.BREAK) {
            // 旧 BREAK 动作迁移为 CAST DELETE。
            action = FluxAction.CAST;
            spell = FluxSpellEffect.DELETE;
        }
        if (spell == FluxSpellEffect.BREAK) {
            // 法术 BREAK 迁移为 DELETE。
            spell = FluxSpellEffect.DELETE;
        }
        if (action == FluxAction.EXPLODE) {
            // 旧 EXPLODE 动作迁移为 CAST EXPLODE。
            action = FluxAction.CAST;
            spell = FluxSpellEffect.EXPLODE;
        }

        // NONE and END carry nothing and are cleared outright; each other branch keeps its own
        // subset.
        switch (action) {
            case NONE, END -> clearAllDependents();
            // NOTHING keeps only its trigger and next action.
            case NOTHING -> {
                FluxProjectileRule configuredTrigger = triggerEvent;
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                triggerEvent = configuredTrigger;
            }
            case ORBIT -> {
                // ORBIT folds a standalone trigger onto the end of its events, then drops events
                // that overlap an earlier one, keeping the first.
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                if (triggerEvent != null) {
                    configuredEvents.add(triggerEvent);
                }
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                continuationEvents.addAll(removeConflictingEvents(configuredEvents));
            }
            // SEEK resets selected fields instead of calling clearAllDependents, so its target,
            // order and next action survive. A trigger is folded into the events as for ORBIT.
            case SEEK -> {
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                if (triggerEvent != null) {
                    configuredEvents.add(triggerEvent);
                }
                spell = FluxSpellEffect.NONE;
                bounceLimit = 0;
                areaRadius = 0;
                chainCount = 0;
                penetrateDepth = 0;
                splitCount = 0;
                splitForm = null;
                triggerEvent = null;
                continuationEvents.clear();
                continuationEvents.addAll(removeConflictingEvents(configuredEvents));
                spellSize = 0;
                spellStrength = 0;
                spellStrengthConfigured = false;
                spellDurationTicks = 0;
                // BLOCKS is not a valid SEEK target and falls back to NONE, which then fails the
                // completeness checks.
                if (targetGroup == FluxTargetGroup.BLOCKS) {
                    targetGroup = FluxTargetGroup.NONE;
                }
                if (targetGroup == FluxTargetGroup.NEAREST_BLOCK) {
                    // 最近方块固定按最近排序。
                    seekOrder = FluxSeekOrder.NEAREST;
                } else if (targetGroup == FluxTargetGroup.LAST_AIR_BLOCK
                        || targetGroup == FluxTargetGroup.CASTER) {
                    seekOrder = FluxSeekOrder.NONE;
                }
                if (seekOrder.isUnset()) {
                    // 排序未设置时丢弃后续动作。
                    nextAction = null;
                }
            }
            case BOUNCE -> {
                int configuredBounce = bounceLimit;
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                // A count of zero or less stays 0, meaning not configured; positive values are
                // clamped. The PENETRATE, SPLIT and CHAIN branches follow the same rule.
                bounceLimit = configuredBounce <= 0 ? 0 : FluxBouncePolicy.clamp(configuredBounce);
                continuationEvents.addAll(removeConflictingEvents(configuredEvents));
            }
            case AREA -> {
                // AREA keeps its radius, events, next action and order. It reads its single target
                // only for the migration below; targetGroup itself is reset to NONE.
                FluxActionNode configuredNext = nextAction;
                int configuredNextOrder = nextActionOrder;
                int configuredRadius = areaRadius;
                FluxTargetGroup legacyTarget = targetGroup;
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                clearAllDependents();
                areaRadius = configuredRadius <= 0 ? 0
                        : FluxAreaPolicy.clamp(configuredRadius);
                targetGroup = FluxTargetGroup.NONE;
                // Area events use their own conflict rule, which compares hit types whenever area
                // geometry is involved.
                continuationEvents.addAll(removeConflictingAreaEvents(configuredEvents));
                boolean legacyTargetConfigured = legacyTarget != null && !legacyTarget.isEmpty();
                // The migration runs only when no events survived, a target was set and the next
                // action is non-empty. Example: target ENEMY with a next CAST becomes one
                // entity-hit event targeting ENEMY whose action is that CAST, and the node's next
                // action is cleared.
                if (continuationEvents.isEmpty() && legacyTargetConfigured
                        && configuredNext != null && !configuredNext.action().isEmpty()) {
                    // 旧的单一目标与后续动作迁移为第一个事件。
                    FluxProjectileRule migrated;
                    // A BLOCKS target becomes a block-hit event over all materials. In the other
                    // arm the BLOCKS test cannot match, so only the two block-position targets are
                    // rewritten to ANY there.
                    if (legacyTarget == FluxTargetGroup.BLOCKS) {
                        migrated = FluxProjectileRule.blockHit();
                        migrated.setBlockHitMaterial(FluxBlockHitMaterial.ALL);
                    } else {
                        migrated = FluxProjectileRule.entityHit();
                        // 方块类目标改为 ANY。
                        FluxTargetGroup safeTarget = legacyTarget;
                        if (safeTarget == FluxTargetGroup.BLOCKS
                                || safeTarget == FluxTargetGroup.NEAREST_BLOCK
                                || safeTarget == FluxTargetGroup.LAST_AIR_BLOCK) {
                            safeTarget = FluxTargetGroup.ANY;
                        }
                        migrated.setTargetGroup(safeTarget);
                    }
                    // BOUNCE 与 SEEK 不能作为区域事件的动作，改为 NOTHING。
                    if (configuredNext.action() == FluxAction.BOUNCE
                            || configuredNext.action() == FluxAction.SEEK) {
                        // setAction also clears the moved node's own chain.
                        configuredNext.setAction(FluxAction.NOTHING);
                    }
                    migrated.setActionNode(configuredNext);
                    continuationEvents.add(migrated);
                    configuredNext = null;
                }
                // 事件动作链中第一个 BOUNCE/SEEK 改为 NOTHING，其后的链被截断。
                for (FluxProjectileRule event : continuationEvents) {
                    if (event != null) {
                        repairAreaActionChain(event.actionNode());
                    }
                }
                nextAction = configuredNext;
                // The order is clamped to the final event count; for example, a stored 4 with two
                // events gives 2.
                nextActionOrder = configuredNext == null ? -1
                        : Math.max(0, Math.min(continuationEvents.size(), configuredNextOrder));
            }
            // RAIN keeps the most state. Its spell, form, rain shape, spell parameters, events,
            // next action and before-payload flag are copied out, the node is cleared, and they
            // are restored with null defaults.
            case RAIN -> {
                FluxSpellEffect configuredSpell = spell;
                FluxFormNode configuredRainForm = rainForm;
                FluxRainArea configuredArea = rainArea;
                FluxRainHeight configuredHeight = rainHeight;
                FluxRainDuration configuredDuration = rainDuration;
                int configuredSpellSize = spellSize;
                int configuredSpellStrength = spellStrength;
                boolean configuredSpellStrengthPresent = spellStrengthConfigured;
                int configuredSpellDuration = spellDurationTicks;
                FluxTemporaryBlock configuredTemporaryBlock = temporaryBlock;
                FluxRotation configuredRotation = rotation;
                double configuredProjectileSpeed = spellProjectileSpeed;
                boolean configuredProjectilePhysicsPresent = spellProjectilePhysicsConfigured;
                FluxProjectilePhysics configuredProjectilePhysics = spellProjectilePhysics;
                FluxParticleMode configuredParticleMode = particleMode;
                int configuredCrowAmount = crowAmount;
                FluxCrowSpawn configuredCrowSpawn = crowSpawn;
                FluxTargetGroup configuredCrowTarget = crowTarget;
                int configuredCloneAmount = cloneAmount;
                FluxCloneTarget configuredCloneTarget = cloneTarget;
                ArrayList<FluxProjectileRule> configuredSpellEvents = new ArrayList<>(continuationEvents);
                FluxActionNode next = nextAction;
                boolean configuredActionBeforePayload = rainActionBeforePayload;
                clearAllDependents();
                spell = configuredSpell == null ? FluxSpellEffect.NONE : configuredSpell;
                // A spell outside the rain-selectable set is replaced by the NOTHING spell.
                if (!spell.isEmpty() && !spell.isRainSelectable()) {
                    spell = FluxSpellEffect.NOTHING;
                }
                rainForm = configuredRainForm;
                rainArea = configuredArea == null ? FluxRainArea.AREA_5 : configuredArea;
                rainHeight = configuredHeight == null ? FluxRainHeight.DEFAULT : configuredHeight;
                rainDuration = configuredDuration == null
                        ? FluxRainDuration.SECONDS_1 : configuredDuration;
                spellSize = configuredSpellSize;
                spellStrength = configuredSpellStrength;
                spellStrengthConfigured = configuredSpellStrengthPresent;
                spellDurationTicks = configuredSpellDuration;
                temporaryBlock = configuredTemporaryBlock == null
                        ? FluxTemporaryBlock.GLASS : configuredTemporaryBlock;
                rotation = configuredRotation == null
                        ? FluxRotation.UNSET : configuredRotation;
                spellProjectileSpeed = configuredProjectileSpeed;
                spellProjectilePhysicsConfigured = configuredProjectilePhysicsPresent;
                spellProjectilePhysics = configuredProjectilePhysics == null
                        ? FluxProjectilePhysics.NONE : configuredProjectilePhysics;
                particleMode = configuredParticleMode == null
                        ? FluxParticleMode.STANDARD : configuredParticleMode;
                crowAmount = configuredCrowAmount;
                crowSpawn = configuredCrowSpawn == null
                        ? FluxCrowSpawn.ALL_AT_ONCE : configuredCrowSpawn;
                crowTarget = configuredCrowTarget == null
                        ? FluxTargetGroup.ENEMY : configuredCrowTarget;
                cloneAmount = configuredCloneAmount;
                cloneTarget = configuredCloneTarget == null
                        ? FluxCloneTarget.NONE : configuredCloneTarget;
                // Events survive only for the particle spell: at most the first non-conflicting
                // one, with its action sanitized.
                if (spell == FluxSpellEffect.PARTICLE) {
                    List<FluxProjectileRule> accepted = removeConflictingEvents(configuredSpellEvents);
                    if (!accepted.isEmpty()) {
                        FluxProjectileRule event = accepted.get(0);
                        sanitizeParticleEventAction(event);
                        continuationEvents.add(event);
                    }
                }
                nextAction = next;
                // A next node with an empty action is kept as is. Any other next node must be
                // NOTHING, ORBIT or SEEK, and is stripped to a direct form action.
                if (nextAction != null && !nextAction.action().isEmpty()) {
                    if (!isRainPayloadAction(nextAction.action())) {
                        nextAction = null;
                    } else {
                        nextAction.sanitizeAsDirectFormAction();
                    }
                }
                rainActionBeforePayload = configuredActionBeforePayload;
                if (rainForm != null) {
                    // 只保留雨可选的形状，且不允许直接接动作链。
                    if (!FluxForm.rainSelectable().contains(rainForm.form())) {
                        rainForm = null;
                    } else {
                        rainForm.setDirectActionChainAllowed(false);
                    }
                }
                // A chosen form clears the spell, the next action and the flag. Without a form,
                // the flag holds only when a next action survived.
                if (rainForm != null && !rainForm.form().isEmpty()) {
                    // 有形状时清除法术与后续动作。
                    spell = FluxSpellEffect.NONE;
                    nextAction = null;
                    rainActionBeforePayload = false;
                } else {
                    rainActionBeforePayload = nextAction != null && configuredActionBeforePayload;
                }
                // Runs last so parameters are clamped for the final spell, which may be NONE or
                // NOTHING after the steps above.
                normalizeSpellParameters();
            }
            // TURN_INTO keeps its form and next action and nothing else.
            case TURN_INTO -> {
                FluxFormNode configuredForm = turnIntoForm;
                FluxActionNode next = nextAction;
                clearAllDependents();
                turnIntoForm = configuredForm;
                nextAction = next;
            }
            case SPLIT -> {
                int configuredCount = splitCount;
                FluxFormNode configuredForm = splitForm;
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                splitCount = configuredCount <= 0 ? 0 : FluxSplitPolicy.clamp(configuredCount);
                // After normalize a SPLIT node has a split form, an empty NONE one when none was
                // set, so splitFirst and clearSplitBranch find a form to read.
                splitForm = configuredForm == null ? new FluxFormNode(FluxForm.NONE) : configuredForm;
            }
            case CHAIN -> {
                int configuredRange = chainRange;
                int configuredCount = chainCount;
                FluxTargetGroup configuredTarget = targetGroup;
                FluxSpellEffect legacySpell = spell;
                int legacySize = spellSize;
                int legacyStrength = spellStrength;
                int legacyDuration = spellDurationTicks;
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                FluxActionNode next = nextAction;
                clearAllDependents();
                // Range and count each stay 0 when unset; positive values clamp through
                // FluxChainPolicy.
                chainRange = configuredRange <= 0 ? 0 : FluxChainPolicy.clampRange(configuredRange);
                chainCount = configuredCount <= 0 ? 0 : FluxChainPolicy.clampCount(configuredCount);
                targetGroup = configuredTarget == null
                        ? FluxTargetGroup.NONE : configuredTarget;
                if (targetGroup == FluxTargetGroup.BLOCKS
                        || targetGroup == FluxTargetGroup.NEAREST_BLOCK
                        || targetGroup == FluxTargetGroup.LAST_AIR_BLOCK) {
                    // 连锁不接受方块类目标。
                    targetGroup = FluxTargetGroup.NONE;
                }
                continuationEvents.addAll(removeConflictingEvents(configuredEvents));
                nextAction = next;
                // 旧数据中直接写在连锁上的法术迁移为后续 CAST 动作。
                if ((nextAction == null || nextAction.action().isEmpty())
                        && legacySpell != null && !legacySpell.isEmpty()) {
                    // Example: a chain carrying a spell with size 2 and no next action gains a
                    // fresh CAST next node with that spell and size, while zero parameters are
                    // left unset. setAction must come before setSpell, because setSpell is ignored
                    // until the node is CAST.
                    nextAction = empty();
                    nextAction.setAction(FluxAction.CAST);
                    nextAction.setSpell(legacySpell);
                    if (legacySpell.needsSize() && legacySize > 0) {
                        nextAction.setSpellSize(legacySize);
                    }
                    if (legacySpell.needsStrength() && legacyStrength > 0) {
                        nextAction.setSpellStrength(legacyStrength);
                    }
                    if (legacySpell.needsDuration() && legacyDuration > 0) {
                        nextAction.setSpellDurationTicks(legacyDuration);
                    }
                }
            }
            // DELAY keeps its delay, its filtered events and its next action.
            case DELAY -> {
                FluxDelay configuredDelay = delay;
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                delay = configuredDelay == null ? FluxDelay.UNSET : configuredDelay;
                continuationEvents.addAll(removeConflictingEvents(configuredEvents));
            }
            case PENETRATE -> {
                int configuredDepth = penetrateDepth;
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                penetrateDepth = configuredDepth <= 0 ? 0
                        : FluxSpellParameterPolicy.clampPenetrate(configuredDepth);
                continuationEvents.addAll(removeConflictingEvents(configuredEvents));
            }
            // CAST keeps its spell and spell parameters, which normalizeSpellParameters then
            // clamps, and resets the fields other actions own. A Wither Skull trigger is folded
            // into its events.
            case CAST -> {
                ArrayList<FluxProjectileRule> configuredEvents = new ArrayList<>(continuationEvents);
                if (spell == FluxSpellEffect.WITHER_SKULL && triggerEvent != null) {
                    configuredEvents.add(triggerEvent);
                }
                bounceLimit = 0;
                areaRadius = 0;
                chainCount = 0;
                penetrateDepth = 0;
                splitCount = 0;
                targetGroup = FluxTargetGroup.NONE;
                seekOrder = FluxSeekOrder.UNSET;
                splitForm = null;
                triggerEvent = null;
                continuationEvents.clear();
                delay = FluxDelay.UNSET;
                toolUse = FluxToolUse.NONE;
                normalizeSpellParameters();
                // Only PARTICLE and WITHER_SKULL casts refill the event list; any other cast ends
                // with none.
                if (spell == FluxSpellEffect.PARTICLE) {
                    // 粒子只保留第一个事件，并清理其动作。
                    List<FluxProjectileRule> accepted =
                            removeConflictingEvents(configuredEvents);
                    if (!accepted.isEmpty()) {
                        FluxProjectileRule event = accepted.get(0);
                        sanitizeParticleEventAction(event);
                        continuationEvents.add(event);
                    }
                } else if (spell == FluxSpellEffect.WITHER_SKULL) {
                    continuationEvents.addAll(removeConflictingEvents(configuredEvents));
                }
            }
            // These actions carry only a next action.
            case RIGHT_CLICK, PLACE_BLOCK -> {
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
            }
            case USE_TOOL -> {
                FluxToolUse configuredTool = toolUse;
                FluxBreakTool configuredBreakTool = breakTool;
                FluxFortune configuredFortune = fortune;
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                toolUse = configuredTool == null ? FluxToolUse.NONE : configuredTool;
                if (toolUse == FluxToolUse.PICKAXE) {
                    // 镐始终带有破坏工具与时运配置。
                    breakToolConfigured = true;
                    fortuneConfigured = true;
                    breakTool = configuredBreakTool == null
                            ? FluxBreakTool.NORMAL : configuredBreakTool;
                    fortune = configuredFortune == null
                            ? FluxFortune.NOT_APPLIED : configuredFortune;
                }
            }
            // Effect id, strength, strength flag and duration are carried across the clear; the
            // block after the switch clamps them for the effect.
            case BUFF, DEBUFF -> {
                String configuredBuff = buffEffectId;
                int configuredStrength = spellStrength;
                boolean configuredStrengthPresent = spellStrengthConfigured;
                int configuredDuration = spellDurationTicks;
                FluxActionNode next = nextAction;
                clearAllDependents();
                buffEffectId = configuredBuff == null ? "" : configuredBuff;
                spellStrength = configuredStrength;
                spellStrengthConfigured = configuredStrengthPresent;
                spellDurationTicks = configuredDuration;
                nextAction = next;
            }
            case REPLACE -> {
                FluxReplaceTarget configuredTarget = replaceTarget;
                FluxActionNode next = nextAction;
                clearAllDependents();
                replaceTarget = configuredTarget == null ? FluxReplaceTarget.NONE : configuredTarget;
                nextAction = next;
            }
            // STAY keeps its trigger and next action.
            case STAY -> {
                FluxProjectileRule configuredTrigger = triggerEvent;
                FluxActionNode next = nextAction;
                clearAllDependents();
                nextAction = next;
                triggerEvent = configuredTrigger;
            }
            default -> {
            }
        }
        // Values the effect does not need are zeroed. Needed ones are clamped only when already
        // set, so an unset 0 stays 0 and completeness keeps failing until one is chosen.
        if (action == FluxAction.BUFF || action == FluxAction.DEBUFF) {
            if (!effectNeedsStrength()) {
                spellStrength = 0;
                spellStrengthConfigured = false;
            } else if (spellStrengthConfigured && spellStrength > 0) {
                spellStrength = action == FluxAction.BUFF
                        ? FluxBuffRegistry.clampStrength(buffEffectId(), spellStrength)
                        : FluxDebuffRegistry.clampStrength(buffEffectId(), spellStrength);
            }
            if (!effectNeedsDuration()) {
                spellDurationTicks = 0;
            } else if (spellDurationTicks > 0) {
                spellDurationTicks = FluxSpellParameterPolicy.clampDuration(spellDurationTicks);
            }
        }
    }

    /**
     * Brings spell parameters in line with the current spell. Size, strength and duration are
     * clamped only when set, except TIME and GRAVITY strength, which clamps from any value into
     * -30..30. Options for other spells return to defaults, and continuation events are dropped
     * unless the spell is PARTICLE or WITHER_SKULL.
     */
    private void normalizeSpellParameters() {
        if (spell == null || spell.isEmpty()) {
            spellSize = 0;
            spellStrength = 0;
            spellStrengthConfigured = false;
            spellDurationTicks = 0;
            breakToolConfigured = false;
            fortuneConfigured = false;
            return;
        }
        if (!spell.needsSize()) {
            spellSize = 0;
        } else if (spellSize > 0) {
            // Reuses setSpellSize so the GRAVITY odd-step snap and the other size ranges live in
            // one place.
            setSpellSize(spellSize);
        }
        if (!spell.needsStrength()) {
            spellStrength = 0;
            spellStrengthConfigured = false;
        } else if (spell == FluxSpellEffect.TIME) {
            spellStrength = Math.max(-30, Math.min(30, spellStrength));
        } else if (spell == FluxSpellEffect.GRAVITY) {
            spellStrength = Math.max(-30, Math.min(30, spellStrength));
        } else if (spellStrength > 0) {
            spellStrength = spell == FluxSpellEffect.WITHER
                    ? Math.max(1, Math.min(3, spellStrength))
                    : FluxSpellParameterPolicy.clampStrength(spellStrength);
        }
        if (!spell.needsDuration()) {
            spellDurationTicks = 0;
        } else if (spellDurationTicks > 0) {
            if (spell == FluxSpellEffect.PARTICLE) {
                spellDurationTicks = Math.max(20, Math.min(200, spellDurationTicks));
            } else if (spell == FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
                spellDurationTicks = FluxTemporaryDuration.normalizeTicks(spellDurationTicks);
            } else if (spell == FluxSpellEffect.CLONE) {
                spellDurationTicks = normalizeCloneDuration(spellDurationTicks);
            } else {
                spellDurationTicks = FluxSpellParameterPolicy.clampDuration(spellDurationTicks);
            }
        }
        // Break tool and fortune belong only to a USE_TOOL pickaxe, so any other node reaching
        // this line resets them.
        if (action != FluxAction.USE_TOOL || toolUse != FluxToolUse.PICKAXE) {
            breakToolConfigured = false;
            breakTool = FluxBreakTool.NORMAL;
            fortuneConfigured = false;
            fortune = FluxFortune.NOT_APPLIED;
        }
        if (spell != FluxSpellEffect.ROTATE) {
            rotation = FluxRotation.UNSET;
        }
        if (spell != FluxSpellEffect.CLONE) {
            cloneAmount = 0;
            cloneTarget = FluxCloneTarget.NONE;
        } else {
            if (cloneAmount > 0) {
                // 夹到最近的允许档位。
                setCloneAmount(cloneAmount);
            }
            if (cloneTarget == null) {
                cloneTarget = FluxCloneTarget.NONE;
            }
        }
        if (spell != FluxSpellEffect.WITHER_SKULL) {
            spellProjectileSpeed = 0.0D;
            spellProjectilePhysicsConfigured = false;
            spellProjectilePhysics = FluxProjectilePhysics.NONE;
        } else if (spellProjectileSpeed > 0.0D) {
            spellProjectileSpeed = FluxFormPolicy.normalizeSpeed(spellProjectileSpeed);
        }
        if (spell != FluxSpellEffect.PARTICLE) {
            particleMode = FluxParticleMode.STANDARD;
        }
        if (spell != FluxSpellEffect.PARTICLE && spell != FluxSpellEffect.WITHER_SKULL) {
            // 只有粒子与凋灵之首保留继续事件。
            continuationEvents.clear();
        }
        // The crow amount clamps to 1..10 only when set, and a block-type or NONE crow target
        // falls back to ENEMY.
        if (spell != FluxSpellEffect.CROW) {
            crowAmount = 0;
            crowSpawn = FluxCrowSpawn.ALL_AT_ONCE;
            crowTarget = FluxTargetGroup.ENEMY;
        } else {
            if (crowAmount > 0) {
                crowAmount = Math.max(1, Math.min(10, crowAmount));
            }
            if (crowTarget == null || crowTarget == FluxTargetGroup.NONE
                    || crowTarget == FluxTargetGroup.BLOCKS
                    || crowTarget == FluxTargetGroup.NEAREST_BLOCK
                    || crowTarget == FluxTargetGroup.LAST_AIR_BLOCK) {
                crowTarget = FluxTargetGroup.ENEMY;
            }
        }
        if (spell != FluxSpellEffect.CREATE_TEMPORARY_BLOCK) {
            temporaryBlock = FluxTemporaryBlock.GLASS;
        }
    }

    /**
     * Walks the chain from root and stops at the first BOUNCE or SEEK; nodes before it are left
     * untouched. A null root does nothing.
     */
    private static void repairAreaActionChain(FluxActionNode root) {
        for (FluxActionNode cursor = root; cursor != null; cursor = cursor.nextAction()) {
            if (cursor.action() == FluxAction.BOUNCE || cursor.action() == FluxAction.SEEK) {
                // 改为 NOTHING，其后续链随之清除。
                cursor.setAction(FluxAction.NOTHING);
                return;
            }
        }
    }

    // 粒子事件的动作须属于可选集合，且不能带后续动作；未选择的动作保持不变。
    private static void sanitizeParticleEventAction(FluxProjectileRule event) {
        if (event == null || event.actionNode() == null) {
            return;
        }
        FluxActionNode actionNode = event.actionNode();
        if (!actionNode.action().isEmpty()
                && !FluxAction.particleEventSelectable().contains(actionNode.action())) {
            actionNode.setAction(FluxAction.NOTHING);
        }
        actionNode.clearNextAction();
    }

    /**
     * Snaps ticks to the nearest allowed clone duration, and ties keep the earlier entry. Example:
     * 150 is 50 from both 100 and 200 and becomes 100; 10000 becomes 4800; 0 becomes 20.
     */
    private static int normalizeCloneDuration(int ticks) {
        int[] allowed = {20, 60, 100, 200, 300, 400, 800, 1200, 2400, 3600, 4800};
        int best = allowed[0];
        int distance = Math.abs(ticks - best);
        for (int candidate : allowed) {
            int candidateDistance = Math.abs(ticks - candidate);
            if (candidateDistance < distance) {
                best = candidate;
                distance = candidateDistance;
            }
        }
        return best;
    }

    // 涉及区域几何的事件按命中类型去重，其余按目标重叠去重。
    private static List<FluxProjectileRule> removeConflictingAreaEvents(List<FluxProjectileRule> source) {
        // Null candidates are dropped, and of two conflicting events the earlier one is kept.
        ArrayList<FluxProjectileRule> accepted = new ArrayList<>();
        if (source == null) {
            return accepted;
        }
        for (FluxProjectileRule candidate : source) {
            if (candidate == null) {
                continue;
            }
            boolean conflict = false;
            for (FluxProjectileRule existing : accepted) {
                if (existing == null) {
                    continue;
                }
                // When either event has an area-geometry hit type, only an identical hit type
                // conflicts. The overlap policy is not consulted then, so an area event and an
                // event of a different type are both kept.
                if (candidate.hitType().isAreaGeometry() || existing.hitType().isAreaGeometry()) {
                    if (candidate.hitType() == existing.hitType()) {
                        conflict = true;
                        break;
                    }
                } else if (eventsConflict(existing, candidate)) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                accepted.add(candidate);
            }
        }
        return accepted;
    }

    // 保留先出现的事件，丢弃与已保留事件重叠的后继事件。
    private static List<FluxProjectileRule> removeConflictingEvents(List<FluxProjectileRule> source) {
        // Example: events a, b and c, where b overlaps a and c overlaps only b. a is kept, b is
        // dropped, and c is kept, because c is compared only with accepted events.
        ArrayList<FluxProjectileRule> accepted = new ArrayList<>();
        if (source == null) {
            return accepted;
        }
        for (FluxProjectileRule candidate : source) {
            if (candidate == null) {
                continue;
            }
            boolean conflict = false;
            for (FluxProjectileRule event : accepted) {
                if (eventsConflict(event, candidate)) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                accepted.add(candidate);
            }
        }
        return accepted;
    }

    /**
     * Delegates the overlap rule to FluxEventTargetPolicy.eventsOverlap.
     */
    private static boolean eventsConflict(FluxProjectileRule first, FluxProjectileRule second) {
        return FluxEventTargetPolicy.eventsOverlap(first, second);
    }
}
