/*
 * Holds the editable settings of one spell form and keeps them consistent as they are edited and
 * as they pass through NBT tags. The constructors and load run their inputs through FluxFormPolicy
 * clamps, and they turn legacy directional forms into SELF with a matching self position. Most
 * per-form setters act only when the form matches, and setForm resets nearly all form-specific
 * state, so callers must set the form before its options. Optional projectile and ray options keep
 * a "configured" flag next to the value, and the effective getters fall back to defaults when the
 * flag is clear. An optional direct action sits among the graph's main-path rules at an order
 * index that graph changes, event removal and loading keep within 0 to mainPath().size().
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;

/**
 * Mutable and not synchronized; every change goes through setters that check the current form,
 * except load, which assigns fields directly after construction.
 */
public final class FluxFormNode {
    /**
     * Keys shared by save and load. Renaming one makes tags saved under the old key load that
     * field's default.
     */
    private static final String FORM = "Form";
    private static final String SPEED = "ProjectileSpeed";
    private static final String PROJECTILE_PHYSICS_PRESENT = "ProjectilePhysicsPresent";
    private static final String PROJECTILE_PHYSICS = "ProjectilePhysics";
    private static final String PROJECTILE_TYPE_PRESENT = "ProjectileTypePresent";
    private static final String PROJECTILE_TYPE = "ProjectileType";
    private static final String PROJECTILE_TRAIL_PRESENT = "ProjectileTrailPresent";
    private static final String PROJECTILE_TRAIL = "ProjectileTrail";
    private static final String DEPTH = "Depth";
    private static final String SELF_POSITION = "SelfPosition";
    private static final String SELF_LENGTH = "SelfLength";
    private static final String SELF_WIDTH = "SelfWidth";
    private static final String RAY_LENGTH = "RayLength";
    private static final String RAY_WIDTH = "RayWidth";
    private static final String RAY_AMOUNT = "RayAmount";
    private static final String RAY_CONFIG_EXPANDED = "RayConfigExpanded";
    private static final String RAY_CURVE_COUNT_PRESENT = "RayCurveCountPresent";
    private static final String RAY_CURVE_COUNT = "RayCurveCount";
    private static final String RAY_MODE_PRESENT = "RayModePresent";
    private static final String RAY_MODE = "RayMode";
    private static final String RAY_PATH = "RayPath";
    private static final String RAY_SPEED = "RaySpeed";
    private static final String AIMED_RANGE = "AimedRange";
    private static final String AIMED_SIZE = "AimedSize";
    private static final String WAVE_AMPLITUDE = "WaveAmplitude";
    private static final String WAVE_LENGTH = "WaveLength";
    private static final String WAVE_FREQUENCY = "WaveFrequency";
    private static final String WAVE_PERIOD = "WavePeriod";
    private static final String GRAPH = "Graph";
    private static final String DIRECT_ACTION = "DirectAction";
    private static final String DIRECT_ACTION_ORDER = "DirectActionOrder";
    private static final String DIRECT_ACTION_CHAIN = "DirectActionChain";

    private FluxForm form;
    private double projectileSpeed;
    /**
     * Each configured flag is paired with the value after it. When the flag is false the value is
     * held at its default, and the effective getters ignore it.
     */
    private boolean projectilePhysicsConfigured;
    private FluxProjectilePhysics projectilePhysics;
    private boolean projectileTypeConfigured;
    private FluxProjectileType projectileType;
    private boolean projectileTrailConfigured;
    private FluxProjectileTrail projectileTrail;
    private int depth;
    private FluxSelfPosition selfPosition;
    private int selfLength;
    private int selfWidth;
    private int rayLength;
    private int rayWidth;
    private int rayAmount;
    private boolean rayConfigExpanded;
    private boolean rayCurveCountConfigured;
    private int rayCurveCount;
    private boolean rayModeConfigured;
    private FluxRayMode rayMode;
    private FluxRayPath rayPath;
    private double raySpeed;
    private int aimedRange;
    private int aimedSize;
    private FluxWaveAmplitude waveAmplitude;
    private FluxWaveLength waveLength;
    private FluxWaveFrequency waveFrequency;
    private FluxWavePeriod wavePeriod;
    private FluxProjectileGraph graph;
    private FluxActionNode directAction;
    /**
     * A negative value means the action has not been placed yet; directActionOrder() resolves it
     * to the end of the main path.
     */
    private int directActionOrder = -1;
    private boolean directActionChainAllowed;

    /**
     * Fresh node with defaults: speed 1.0, depth 0, on-player self position, length 1, first
     * allowed self width, ray length 10 and width 1, unconfigured channeled ray mode, aimed range
     * 15 and size 1, and an empty graph.
     */
    public FluxFormNode(FluxForm form) {
        this(form, 1.0D, 0,
                FluxSelfPosition.ON_PLAYER, 1, FluxFormPolicy.SELF_WIDTHS.get(0),
                10, 1, false, FluxRayMode.CHANNELED, 15, 1,
                new FluxProjectileGraph(FluxProjectileRule.unselected(), List.of()));
    }

    /**
     * Shorter constructor that derives the self position from the form itself and leaves the ray
     * mode unconfigured.
     */
    public FluxFormNode(FluxForm form, double projectileSpeed, int depth,
                        int rayLength, int rayWidth, int aimedRange, int aimedSize,
                        FluxProjectileGraph graph) {
        this(form, projectileSpeed, depth, FluxSelfPosition.fromLegacyForm(form), 1,
                FluxFormPolicy.SELF_WIDTHS.get(0), rayLength, rayWidth, false, FluxRayMode.CHANNELED,
                aimedRange, aimedSize, graph);
    }

    /**
     * Main constructor that every other path goes through. A null form becomes NONE and a null
     * position becomes ON_PLAYER, so the getters never return null for these fields.
     */
    public FluxFormNode(FluxForm form, double projectileSpeed, int depth,
                        FluxSelfPosition selfPosition, int selfLength, int selfWidth,
                        int rayLength, int rayWidth, boolean rayModeConfigured,
                        FluxRayMode rayMode, int aimedRange, int aimedSize,
                        FluxProjectileGraph graph) {
        FluxForm safeForm = form == null ? FluxForm.NONE : form;
        this.selfPosition = selfPosition == null ? FluxSelfPosition.ON_PLAYER : selfPosition;
        // A legacy directional form overrides any passed self position with the one derived from
        // the form, and is then stored as SELF.
        if (safeForm.isLegacyDirectional()) {
            this.selfPosition = FluxSelfPosition.fromLegacyForm(safeForm);
            safeForm = FluxForm.SELF;
        }
        this.form = safeForm;
        // Numeric inputs are clamped or normalized, so out-of-range values read back from a tag
        // come out in range.
        this.projectileSpeed = FluxFormPolicy.normalizeSpeed(projectileSpeed);
        // Projectile options always start unconfigured whatever the arguments are; load restores
        // them after construction.
        this.projectilePhysicsConfigured = false;
        this.projectilePhysics = FluxProjectilePhysics.NONE;
        this.projectileTypeConfigured = false;
        this.projectileType = FluxProjectileType.AMETHYST_SHARD;
        this.projectileTrailConfigured = false;
        this.projectileTrail = FluxProjectileTrail.NONE;
        this.depth = FluxFormPolicy.clampDepth(depth);
        this.selfLength = FluxFormPolicy.clampSelfLength(selfLength);
        this.selfWidth = FluxFormPolicy.normalizeSelfWidth(selfWidth);
        this.rayLength = FluxFormPolicy.clampRayLength(rayLength);
        this.rayWidth = FluxFormPolicy.clampRayWidth(rayWidth);
        // Ray amount, curve count, path and speed, and the wave settings, are not constructor
        // parameters; load assigns them after construction.
        this.rayAmount = 1;
        this.rayConfigExpanded = false;
        this.rayCurveCountConfigured = false;
        this.rayCurveCount = 1;
        // The flag is stored as given, even for forms other than RAY.
        this.rayModeConfigured = rayModeConfigured;
        this.rayMode = rayMode == null ? FluxRayMode.CHANNELED : rayMode;
        this.rayPath = FluxRayPath.STRAIGHT;
        this.raySpeed = 20.0D;
        this.aimedRange = FluxFormPolicy.clampAimedRange(aimedRange);
        this.aimedSize = FluxFormPolicy.clampAimedSize(aimedSize);
        this.waveAmplitude = FluxWaveAmplitude.ONE;
        this.waveLength = FluxWaveLength.TEN;
        this.waveFrequency = FluxWaveFrequency.TWO;
        this.wavePeriod = FluxWavePeriod.ONE;
        // A null graph becomes an empty graph with an unselected root, so graph() and
        // graph().mainPath() can be used without null checks.
        this.graph = graph == null
                ? new FluxProjectileGraph(FluxProjectileRule.unselected(), List.of())
                : graph;
    }

    public FluxForm form() { return form; }
    public double projectileSpeed() { return projectileSpeed; }
    public boolean projectilePhysicsConfigured() { return projectilePhysicsConfigured; }
    public FluxProjectilePhysics projectilePhysics() { return projectilePhysics; }

    /**
     * Returns NONE whenever the flag is clear, even if the raw field holds another value, as it
     * can right after load.
     */
    public FluxProjectilePhysics effectiveProjectilePhysics() {
        return projectilePhysicsConfigured ? projectilePhysics : FluxProjectilePhysics.NONE;
    }

    public boolean projectileTypeConfigured() { return projectileTypeConfigured; }
    public FluxProjectileType projectileType() { return projectileType; }

    /**
     * Same fallback rule as the physics getter: unconfigured always means AMETHYST_SHARD.
     */
    public FluxProjectileType effectiveProjectileType() {
        return projectileTypeConfigured ? projectileType : FluxProjectileType.AMETHYST_SHARD;
    }

    public boolean projectileTrailConfigured() { return projectileTrailConfigured; }
    public FluxProjectileTrail projectileTrail() { return projectileTrail; }

    public FluxProjectileTrail effectiveProjectileTrail() {
        return projectileTrailConfigured ? projectileTrail : FluxProjectileTrail.NONE;
    }

    public int depth() { return depth; }
    public FluxSelfPosition selfPosition() { return selfPosition; }
    public int selfLength() { return selfLength; }
    public int selfWidth() { return selfWidth; }
    public int rayLength() { return rayLength; }
    public int rayWidth() { return rayWidth; }
    public int rayAmount() { return rayAmount; }
    public boolean rayConfigExpanded() { return rayConfigExpanded; }
    public boolean rayCurveCountConfigured() { return rayCurveCountConfigured; }
    public int rayCurveCount() { return rayCurveCount; }
    public boolean rayModeConfigured() { return rayModeConfigured; }
    public FluxRayMode rayMode() { return rayMode; }

    /**
     * An unconfigured mode counts as CHANNELED. A lightning path cannot run channeled, so any mode
     * whose isChanneled() is true becomes SECONDS_2 there, even when the stored mode says
     * otherwise.
     */
    public FluxRayMode effectiveRayMode() {
        FluxRayMode configured = rayModeConfigured ? rayMode : FluxRayMode.CHANNELED;
        if (rayPath == FluxRayPath.LIGHTNING && configured.isChanneled()) {
            return FluxRayMode.SECONDS_2;
        }
        return configured;
    }

    public FluxRayPath rayPath() { return rayPath; }
    public double raySpeed() { return raySpeed; }
    public int aimedRange() { return aimedRange; }
    public int aimedSize() { return aimedSize; }
    public FluxWaveAmplitude waveAmplitude() { return waveAmplitude; }
    public FluxWaveLength waveLength() { return waveLength; }
    public FluxWaveFrequency waveFrequency() { return waveFrequency; }
    public FluxWavePeriod wavePeriod() { return wavePeriod; }
    public FluxProjectileGraph graph() { return graph; }
    public FluxActionNode directAction() { return directAction; }

    /**
     * The order is resolved against the current graph. A negative value gives the main-path size,
     * so with 3 rules it returns 3. A stored 5 with only 2 rules returns 2.
     */
    public int directActionOrder() {
        return directActionOrder < 0
                ? graph.mainPath().size()
                : Math.min(directActionOrder, graph.mainPath().size());
    }

    /**
     * Must agree with availableDirectActions: each form accepted here gets a non-empty list there,
     * and SELF counts only at ON_PLAYER or OMNI.
     */
    public boolean supportsDirectAction() {
        return form == FluxForm.PROJECTILE
                || form == FluxForm.RAY
                || form == FluxForm.AIMED_AREA
                || form == FluxForm.WAVE
                || (form == FluxForm.SELF
                && (selfPosition == FluxSelfPosition.ON_PLAYER || selfPosition == FluxSelfPosition.OMNI));
    }

    /**
     * Always true, so the supportsEvents check in isComplete never rejects a node.
     */
    public boolean supportsEvents() {
        return true;
    }

    /**
     * List order matters, because setDirectAction falls back to the first entry. ON_PLAYER offers
     * no NOTHING, so its fallback is ORBIT. NONE appears in no list.
     */
    public List<FluxAction> availableDirectActions() {
        if (form == FluxForm.SELF && selfPosition == FluxSelfPosition.ON_PLAYER) {
            return List.of(FluxAction.ORBIT, FluxAction.SEEK);
        }
        if (form == FluxForm.SELF && selfPosition == FluxSelfPosition.OMNI) {
            return List.of(FluxAction.NOTHING, FluxAction.ORBIT, FluxAction.SEEK);
        }
        if (form == FluxForm.PROJECTILE || form == FluxForm.RAY
                || form == FluxForm.AIMED_AREA || form == FluxForm.WAVE) {
            return List.of(FluxAction.NOTHING, FluxAction.ORBIT, FluxAction.SEEK);
        }
        return List.of();
    }

    /**
     * OMNI self forms always allow chaining. Projectile, ray, aimed-area and wave forms allow it
     * only when the flag is set, and ON_PLAYER never does.
     */
    public boolean directActionAllowsChain() {
        return (form == FluxForm.SELF && selfPosition == FluxSelfPosition.OMNI)
                || (directActionChainAllowed && (form == FluxForm.PROJECTILE
                || form == FluxForm.RAY
                || form == FluxForm.AIMED_AREA
                || form == FluxForm.WAVE));
    }

    /**
     * Clearing the flag sanitizes an existing action at once. Setting it again does not restore
     * what sanitizing removed.
     */
    public void setDirectActionChainAllowed(boolean allowed) {
        directActionChainAllowed = allowed;
        if (directAction != null && !directActionAllowsChain()) {
            directAction.sanitizeAsDirectFormAction();
        }
    }

    /**
     * Legacy forms become SELF with a derived position. An explicit SELF resets position, length
     * and width, while other forms leave those self fields as they were. Speed, depth, ray length
     * and width, and aimed range and size are kept. Everything else, including the graph and the
     * direct action, goes back to its default.
     */
    public void setForm(FluxForm form) {
        FluxForm safe = form == null ? FluxForm.NONE : form;
        if (safe.isLegacyDirectional()) {
            selfPosition = FluxSelfPosition.fromLegacyForm(safe);
            safe = FluxForm.SELF;
        } else if (safe == FluxForm.SELF) {
            selfPosition = FluxSelfPosition.ON_PLAYER;
            selfLength = 1;
            selfWidth = FluxFormPolicy.SELF_WIDTHS.get(0);
        }
        this.form = safe;
        projectilePhysicsConfigured = false;
        projectilePhysics = FluxProjectilePhysics.NONE;
        projectileTypeConfigured = false;
        projectileType = FluxProjectileType.AMETHYST_SHARD;
        projectileTrailConfigured = false;
        projectileTrail = FluxProjectileTrail.NONE;
        rayAmount = 1;
        rayConfigExpanded = false;
        rayCurveCountConfigured = false;
        rayCurveCount = 1;
        rayModeConfigured = false;
        rayMode = FluxRayMode.CHANNELED;
        rayPath = FluxRayPath.STRAIGHT;
        raySpeed = 20.0D;
        waveAmplitude = FluxWaveAmplitude.ONE;
        waveLength = FluxWaveLength.TEN;
        waveFrequency = FluxWaveFrequency.TWO;
        wavePeriod = FluxWavePeriod.ONE;
        graph = new FluxProjectileGraph(FluxProjectileRule.unselected(), List.of());
        directAction = null;
        directActionOrder = -1;
        directActionChainAllowed = false;
    }

    public void setProjectileSpeed(double projectileSpeed) {
        this.projectileSpeed = FluxFormPolicy.normalizeSpeed(projectileSpeed);
    }

    /**
     * Works only on PROJECTILE forms and always starts from the default type. The remove methods
     * work on any form, which load relies on.
     */
    public void addProjectileType() {
        if (form == FluxForm.PROJECTILE) {
            projectileTypeConfigured = true;
            projectileType = FluxProjectileType.AMETHYST_SHARD;
        }
    }

    public void removeProjectileType() {
        projectileTypeConfigured = false;
        projectileType = FluxProjectileType.AMETHYST_SHARD;
    }

    /**
     * Ignored for other forms. On a projectile form it marks the type configured, and null falls
     * back to AMETHYST_SHARD.
     */
    public void setProjectileType(FluxProjectileType projectileType) {
        if (form == FluxForm.PROJECTILE) {
            projectileTypeConfigured = true;
            this.projectileType = projectileType == null ? FluxProjectileType.AMETHYST_SHARD : projectileType;
        }
    }

    public void addProjectileTrail() {
        if (form == FluxForm.PROJECTILE) {
            projectileTrailConfigured = true;
            projectileTrail = FluxProjectileTrail.NONE;
        }
    }

    public void removeProjectileTrail() {
        projectileTrailConfigured = false;
        projectileTrail = FluxProjectileTrail.NONE;
    }

    /**
     * Follows the same pattern as setProjectileType: form-guarded, marks the option configured,
     * and maps null to NONE.
     */
    public void setProjectileTrail(FluxProjectileTrail projectileTrail) {
        if (form == FluxForm.PROJECTILE) {
            projectileTrailConfigured = true;
            this.projectileTrail = projectileTrail == null ? FluxProjectileTrail.NONE : projectileTrail;
        }
    }

    public void addProjectilePhysics() {
        if (form == FluxForm.PROJECTILE) {
            projectilePhysicsConfigured = true;
            projectilePhysics = FluxProjectilePhysics.NONE;
        }
    }

    public void removeProjectilePhysics() {
        projectilePhysicsConfigured = false;
        projectilePhysics = FluxProjectilePhysics.NONE;
    }

    /**
     * Setting physics to NONE still marks it configured, which is different from removing it.
     */
    public void setProjectilePhysics(FluxProjectilePhysics projectilePhysics) {
        if (form == FluxForm.PROJECTILE) {
            projectilePhysicsConfigured = true;
            this.projectilePhysics = projectilePhysics == null ? FluxProjectilePhysics.NONE : projectilePhysics;
        }
    }

    public void setDepth(int depth) {
        this.depth = FluxFormPolicy.clampDepth(depth);
    }

    /**
     * Only SELF forms use a position. After the change, the direct action is cleared if it is no
     * longer supported or its action is not offered. For example, moving from OMNI to ON_PLAYER
     * drops a NOTHING action.
     */
    public void setSelfPosition(FluxSelfPosition selfPosition) {
        if (form != FluxForm.SELF) {
            return;
        }
        this.selfPosition = selfPosition == null ? FluxSelfPosition.ON_PLAYER : selfPosition;
        if (!supportsDirectAction()) {
            clearDirectAction();
        } else if (directAction != null && !availableDirectActions().contains(directAction.action())) {
            clearDirectAction();
        }
    }

    /**
     * ON_PLAYER ignores length and width; those keep the values that setForm(SELF) or the
     * constructor gave them.
     */
    public void setSelfLength(int selfLength) {
        if (form == FluxForm.SELF && selfPosition != FluxSelfPosition.ON_PLAYER) {
            this.selfLength = FluxFormPolicy.clampSelfLength(selfLength);
        }
    }

    public void setSelfWidth(int selfWidth) {
        if (form == FluxForm.SELF && selfPosition != FluxSelfPosition.ON_PLAYER) {
            this.selfWidth = FluxFormPolicy.normalizeSelfWidth(selfWidth);
        }
    }

    public void setRayLength(int rayLength) {
        this.rayLength = FluxFormPolicy.clampRayLength(rayLength);
    }

    public void setRayWidth(int rayWidth) {
        this.rayWidth = FluxFormPolicy.clampRayWidth(rayWidth);
    }

    /**
     * Only RAY forms take an amount, and it is clamped by policy.
     */
    public void setRayAmount(int rayAmount) {
        if (form == FluxForm.RAY) {
            this.rayAmount = FluxFormPolicy.clampRayAmount(rayAmount);
        }
    }

    public void setRayConfigExpanded(boolean rayConfigExpanded) {
        if (form == FluxForm.RAY) {
            this.rayConfigExpanded = rayConfigExpanded;
        }
    }

    /**
     * A curve count exists only on a CURVE ray path; setRayPath removes it when the path changes
     * away.
     */
    public void addRayCurveCount() {
        if (form == FluxForm.RAY && rayPath == FluxRayPath.CURVE) {
            rayCurveCountConfigured = true;
            rayCurveCount = 1;
        }
    }

    public void removeRayCurveCount() {
        rayCurveCountConfigured = false;
        rayCurveCount = 1;
    }

    public void setRayCurveCount(int rayCurveCount) {
        if (form == FluxForm.RAY && rayPath == FluxRayPath.CURVE) {
            rayCurveCountConfigured = true;
            this.rayCurveCount = FluxFormPolicy.clampRayCurves(rayCurveCount);
        }
    }

    /**
     * Lightning paths turn any channeled request into SECONDS_2, so a caller can never store a
     * channeled mode on them.
     */
    public void setRayMode(FluxRayMode rayMode) {
        if (form == FluxForm.RAY) {
            FluxRayMode safe = rayMode == null ? FluxRayMode.CHANNELED : rayMode;
            this.rayMode = rayPath == FluxRayPath.LIGHTNING && safe.isChanneled()
                    ? FluxRayMode.SECONDS_2
                    : safe;
            this.rayModeConfigured = true;
        }
    }

    public void addRayMode() {
        if (form == FluxForm.RAY) {
            rayModeConfigured = true;
            rayMode = rayPath == FluxRayPath.LIGHTNING ? FluxRayMode.SECONDS_2 : FluxRayMode.CHANNELED;
        }
    }

    /**
     * The flag is cleared, but the field is still given a default that fits the path;
     * effectiveRayMode ignores the field while the flag is clear.
     */
    public void removeRayMode() {
        rayModeConfigured = false;
        rayMode = rayPath == FluxRayPath.LIGHTNING ? FluxRayMode.SECONDS_2 : FluxRayMode.CHANNELED;
    }

    /**
     * The path is stored before the two checks, because effectiveRayMode reads the new path. The
     * curve count is dropped for every non-curve path. A lightning path then pins the mode to
     * SECONDS_2 and marks it configured.
     */
    public void setRayPath(FluxRayPath rayPath) {
        if (form != FluxForm.RAY) {
            return;
        }
        this.rayPath = rayPath == null ? FluxRayPath.STRAIGHT : rayPath;
        if (this.rayPath != FluxRayPath.CURVE) {
            removeRayCurveCount();
        }
        if (this.rayPath == FluxRayPath.LIGHTNING && effectiveRayMode().isChanneled()) {
            rayModeConfigured = true;
            rayMode = FluxRayMode.SECONDS_2;
        }
    }

    /**
     * Speed applies only to RAY forms and is normalized by policy.
     */
    public void setRaySpeed(double raySpeed) {
        if (form == FluxForm.RAY) {
            this.raySpeed = FluxFormPolicy.normalizeRaySpeed(raySpeed);
        }
    }

    public void setAimedRange(int aimedRange) {
        this.aimedRange = FluxFormPolicy.clampAimedRange(aimedRange);
    }

    public void setAimedSize(int aimedSize) {
        this.aimedSize = FluxFormPolicy.clampAimedSize(aimedSize);
    }

    /**
     * All four wave setters ignore non-wave forms and map null to the same defaults the
     * constructor uses.
     */
    public void setWaveAmplitude(FluxWaveAmplitude waveAmplitude) {
        if (form == FluxForm.WAVE) {
            this.waveAmplitude = waveAmplitude == null ? FluxWaveAmplitude.ONE : waveAmplitude;
        }
    }

    public void setWaveLength(FluxWaveLength waveLength) {
        if (form == FluxForm.WAVE) {
            this.waveLength = waveLength == null ? FluxWaveLength.TEN : waveLength;
        }
    }

    public void setWaveFrequency(FluxWaveFrequency waveFrequency) {
        if (form == FluxForm.WAVE) {
            this.waveFrequency = waveFrequency == null ? FluxWaveFrequency.TWO : waveFrequency;
        }
    }

    public void setWavePeriod(FluxWavePeriod wavePeriod) {
        if (form == FluxForm.WAVE) {
            this.wavePeriod = wavePeriod == null ? FluxWavePeriod.ONE : wavePeriod;
        }
    }

    /**
     * If an action exists, its order is pulled within the new graph; a negative order becomes the
     * new size. For example, order 4 with a 2-rule graph becomes 2. Without an action the order is
     * left alone.
     */
    public void setGraph(FluxProjectileGraph graph) {
        this.graph = graph == null
                ? new FluxProjectileGraph(FluxProjectileRule.unselected(), List.of())
                : graph;
        if (directAction != null) {
            directActionOrder = Math.min(directActionOrder(), this.graph.mainPath().size());
        }
    }

    /**
     * Creates an empty action only on supported forms and places it after the last main-path rule.
     * An existing action is returned unchanged, and unsupported forms get null.
     */
    public FluxActionNode ensureDirectAction() {
        if (!supportsDirectAction()) {
            return null;
        }
        if (directAction == null) {
            directAction = FluxActionNode.empty();
            directActionOrder = graph.mainPath().size();
        }
        return directAction;
    }

    public void clearDirectAction() {
        directAction = null;
        directActionOrder = -1;
    }

    /**
     * On an unsupported form any existing action is cleared and the argument is ignored. A null
     * argument removes the action but leaves the order as it was.
     */
    public void setDirectAction(FluxActionNode directAction) {
        if (!supportsDirectAction()) {
            clearDirectAction();
            return;
        }
        this.directAction = directAction;
        if (this.directAction != null) {
            // An action other than NONE that the form does not offer is replaced by the first
            // offered one; NONE itself is kept.
            if (this.directAction.action() != FluxAction.NONE
                    && !availableDirectActions().contains(this.directAction.action())) {
                this.directAction.setAction(availableDirectActions().isEmpty()
                        ? FluxAction.NOTHING
                        : availableDirectActions().get(0));
            }
            if (this.directAction.action() != FluxAction.NONE && !directActionAllowsChain()) {
                this.directAction.sanitizeAsDirectFormAction();
            }
            // An unplaced order of -1 becomes 0 here, so the action goes before the first rule,
            // whereas ensureDirectAction places a new action after the last rule.
            directActionOrder = Math.min(graph.mainPath().size(), Math.max(0, directActionOrder));
        }
    }

    /**
     * Ignored when there is no action. Otherwise clamped to 0..size: -2 becomes 0, and 9 with 3
     * rules becomes 3.
     */
    public void setDirectActionOrder(int directActionOrder) {
        if (directAction != null) {
            this.directActionOrder = Math.max(0, Math.min(graph.mainPath().size(), directActionOrder));
        }
    }

    /**
     * Keeps the action between the same rules after the rule at removedIndex is deleted. Order 3
     * with index 1 removed becomes 2, while an order equal to the removed index stays put. The
     * graph itself is not touched here.
     */
    public void onEventRemoved(int removedIndex) {
        if (directAction != null && directActionOrder > removedIndex) {
            directActionOrder--;
        }
    }

    /**
     * Checks run in a fixed order: empty form, an action on an unsupported form, events, the
     * action itself, then every main-path rule. An empty main path with no action passes once the
     * form is set.
     */
    public boolean isComplete() {
        if (form.isEmpty()) {
            return false;
        }
        if (!supportsDirectAction() && directAction != null) {
            return false;
        }
        if (!supportsEvents() && !graph.mainPath().isEmpty()) {
            return false;
        }
        if (directAction != null) {
            // A NONE action always fails here, because no offered list contains NONE.
            if (!availableDirectActions().contains(directAction.action())) {
                return false;
            }
            // A chaining action must pass its full completeness check; otherwise only the narrower
            // direct-form check applies.
            if (directActionAllowsChain()) {
                if (!directAction.isComplete()) {
                    return false;
                }
            } else if (!directAction.isDirectFormActionComplete()) {
                return false;
            }
        }
        // Each rule's hit type must be available for this form, and each rule must be complete.
        for (FluxProjectileRule rule : graph.mainPath()) {
            if (!FluxHitType.isAvailableFor(form, rule.hitType()) || !rule.isComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every field is written, including values whose configured flag is false.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_(FORM, form.id());
        tag.m_128347_(SPEED, projectileSpeed);
        tag.m_128379_(PROJECTILE_PHYSICS_PRESENT, projectilePhysicsConfigured);
        tag.m_128359_(PROJECTILE_PHYSICS, projectilePhysics.id());
        tag.m_128379_(PROJECTILE_TYPE_PRESENT, projectileTypeConfigured);
        tag.m_128359_(PROJECTILE_TYPE, projectileType.id());
        tag.m_128379_(PROJECTILE_TRAIL_PRESENT, projectileTrailConfigured);
        tag.m_128359_(PROJECTILE_TRAIL, projectileTrail.id());
        tag.m_128405_(DEPTH, depth);
        tag.m_128359_(SELF_POSITION, selfPosition.id());
        tag.m_128405_(SELF_LENGTH, selfLength);
        tag.m_128405_(SELF_WIDTH, selfWidth);
        tag.m_128405_(RAY_LENGTH, rayLength);
        tag.m_128405_(RAY_WIDTH, rayWidth);
        tag.m_128405_(RAY_AMOUNT, rayAmount);
        tag.m_128379_(RAY_CONFIG_EXPANDED, rayConfigExpanded);
        tag.m_128379_(RAY_CURVE_COUNT_PRESENT, rayCurveCountConfigured);
        tag.m_128405_(RAY_CURVE_COUNT, rayCurveCount);
        tag.m_128379_(RAY_MODE_PRESENT, rayModeConfigured);
        tag.m_128359_(RAY_MODE, rayMode.id());
        tag.m_128359_(RAY_PATH, rayPath.id());
        tag.m_128347_(RAY_SPEED, raySpeed);
        tag.m_128405_(AIMED_RANGE, aimedRange);
        tag.m_128405_(AIMED_SIZE, aimedSize);
        tag.m_128359_(WAVE_AMPLITUDE, waveAmplitude.id());
        tag.m_128359_(WAVE_LENGTH, waveLength.id());
        tag.m_128359_(WAVE_FREQUENCY, waveFrequency.id());
        tag.m_128359_(WAVE_PERIOD, wavePeriod.id());
        tag.m_128365_(GRAPH, LesserGrimoireFluxData.graphToTag(graph));
        // The action and its order are written only when an action exists. The order goes out
        // already resolved, so a saved tag never holds -1.
        if (directAction != null) {
            tag.m_128365_(DIRECT_ACTION, directAction.save());
            tag.m_128405_(DIRECT_ACTION_ORDER, directActionOrder());
        }
        // The chain flag is written only when true, and load treats a missing key as false.
        if (directActionChainAllowed) {
            tag.m_128379_(DIRECT_ACTION_CHAIN, true);
        }
        return tag;
    }

    public static FluxFormNode load(CompoundTag tag) {
        // A null or empty tag loads as a fresh node with form NONE.
        if (tag == null || tag.m_128456_()) return new FluxFormNode(FluxForm.NONE);
        FluxForm loadedForm = FluxForm.byId(tag.m_128461_(FORM));
        // Without a stored self position, the position is derived from the form, which covers tags
        // saved before that key existed.
        FluxSelfPosition loadedPosition = tag.m_128441_(SELF_POSITION)
                ? FluxSelfPosition.byId(tag.m_128461_(SELF_POSITION))
                : FluxSelfPosition.fromLegacyForm(loadedForm);
        // The form becomes SELF before construction, so the constructor keeps the loaded position
        // instead of deriving it again from the legacy form.
        if (loadedForm.isLegacyDirectional()) {
            loadedForm = FluxForm.SELF;
        }
        // 10 is the compound tag type id
        FluxProjectileGraph graph = tag.m_128425_(GRAPH, 10)
                ? LesserGrimoireFluxData.graphFromTag(tag.m_128469_(GRAPH))
                : new FluxProjectileGraph(FluxProjectileRule.unselected(), List.of());
        // Missing keys get the same defaults as the fresh-node constructor, and the constructor's
        // clamps apply to every stored number.
        FluxFormNode node = new FluxFormNode(loadedForm,
                tag.m_128441_(SPEED) ? tag.m_128459_(SPEED) : 1.0D,
                tag.m_128451_(DEPTH),
                loadedPosition,
                tag.m_128441_(SELF_LENGTH) ? tag.m_128451_(SELF_LENGTH) : 1,
                tag.m_128441_(SELF_WIDTH) ? tag.m_128451_(SELF_WIDTH) : FluxFormPolicy.SELF_WIDTHS.get(0),
                tag.m_128441_(RAY_LENGTH) ? tag.m_128451_(RAY_LENGTH) : 10,
                tag.m_128441_(RAY_WIDTH) ? tag.m_128451_(RAY_WIDTH) : 1,
                tag.m_128471_(RAY_MODE_PRESENT),
                tag.m_128441_(RAY_MODE) ? FluxRayMode.byId(tag.m_128461_(RAY_MODE)) : FluxRayMode.CHANNELED,
                tag.m_128441_(AIMED_RANGE) ? tag.m_128451_(AIMED_RANGE) : 15,
                tag.m_128441_(AIMED_SIZE) ? tag.m_128451_(AIMED_SIZE) : 1,
                graph);
        // The fields below are assigned directly, past the setters' form guards, so a non-ray form
        // may carry ray values; the clamps are still applied.
        node.rayPath = tag.m_128441_(RAY_PATH) ? FluxRayPath.byId(tag.m_128461_(RAY_PATH)) : FluxRayPath.STRAIGHT;
        node.rayAmount = tag.m_128441_(RAY_AMOUNT)
                ? FluxFormPolicy.clampRayAmount(tag.m_128451_(RAY_AMOUNT))
                : 1;
        node.rayConfigExpanded = tag.m_128471_(RAY_CONFIG_EXPANDED);
        // The curve flag survives only on a CURVE path. The count is read whatever the path is.
        node.rayCurveCountConfigured = tag.m_128471_(RAY_CURVE_COUNT_PRESENT)
                && node.rayPath == FluxRayPath.CURVE;
        node.rayCurveCount = tag.m_128441_(RAY_CURVE_COUNT)
                ? FluxFormPolicy.clampRayCurves(tag.m_128451_(RAY_CURVE_COUNT))
                : 1;
        // Runs after rayPath is assigned and applies the same lightning rule as setRayPath.
        if (node.rayPath == FluxRayPath.LIGHTNING && node.effectiveRayMode().isChanneled()) {
            node.rayModeConfigured = true;
            node.rayMode = FluxRayMode.SECONDS_2;
        }
        node.raySpeed = tag.m_128441_(RAY_SPEED)
                ? FluxFormPolicy.normalizeRaySpeed(tag.m_128459_(RAY_SPEED))
                : 20.0D;
        node.waveAmplitude = tag.m_128441_(WAVE_AMPLITUDE)
                ? FluxWaveAmplitude.byId(tag.m_128461_(WAVE_AMPLITUDE))
                : FluxWaveAmplitude.ONE;
        node.waveLength = tag.m_128441_(WAVE_LENGTH)
                ? FluxWaveLength.byId(tag.m_128461_(WAVE_LENGTH))
                : FluxWaveLength.TEN;
        node.waveFrequency = tag.m_128441_(WAVE_FREQUENCY)
                ? FluxWaveFrequency.byId(tag.m_128461_(WAVE_FREQUENCY))
                : FluxWaveFrequency.TWO;
        node.wavePeriod = tag.m_128441_(WAVE_PERIOD)
                ? FluxWavePeriod.byId(tag.m_128461_(WAVE_PERIOD))
                : FluxWavePeriod.ONE;
        // Projectile flags and values are read as stored, then cleared below for forms that are
        // not projectiles.
        node.projectilePhysicsConfigured = tag.m_128471_(PROJECTILE_PHYSICS_PRESENT);
        node.projectileTypeConfigured = tag.m_128471_(PROJECTILE_TYPE_PRESENT);
        node.projectileType = tag.m_128441_(PROJECTILE_TYPE)
                ? FluxProjectileType.byId(tag.m_128461_(PROJECTILE_TYPE))
                : FluxProjectileType.AMETHYST_SHARD;
        node.projectileTrailConfigured = tag.m_128471_(PROJECTILE_TRAIL_PRESENT);
        node.projectileTrail = tag.m_128441_(PROJECTILE_TRAIL)
                ? FluxProjectileTrail.byId(tag.m_128461_(PROJECTILE_TRAIL))
                : FluxProjectileTrail.NONE;
        node.projectilePhysics = tag.m_128441_(PROJECTILE_PHYSICS)
                ? FluxProjectilePhysics.byId(tag.m_128461_(PROJECTILE_PHYSICS))
                : FluxProjectilePhysics.NONE;
        // Clears projectile options through the remove methods, which unlike add and set work on
        // any form.
        if (node.form != FluxForm.PROJECTILE) {
            node.removeProjectilePhysics();
            node.removeProjectileType();
            node.removeProjectileTrail();
        }
        // Must be set before directActionAllowsChain is consulted below.
        node.directActionChainAllowed = tag.m_128471_(DIRECT_ACTION_CHAIN);
        // A stored action is ignored when the form does not support one.
        if (tag.m_128425_(DIRECT_ACTION, 10) && node.supportsDirectAction()) {
            node.directAction = FluxActionNode.load(tag.m_128469_(DIRECT_ACTION));
            // Unlike setDirectAction, an action the form does not offer is dropped here rather
            // than replaced; NONE is kept.
            if (node.directAction.action() != FluxAction.NONE
                    && !node.availableDirectActions().contains(node.directAction.action())) {
                node.directAction = null;
            } else if (node.directAction != null && node.directAction.action() != FluxAction.NONE
                    && !node.directActionAllowsChain()) {
                node.directAction.sanitizeAsDirectFormAction();
            }
            // A missing order key places the action first, at 0. A stored order is clamped to the
            // loaded graph's size.
            node.directActionOrder = tag.m_128441_(DIRECT_ACTION_ORDER)
                    ? Math.max(0, Math.min(graph.mainPath().size(), tag.m_128451_(DIRECT_ACTION_ORDER)))
                    : 0;
        }
        // On-player self forms keep only the first entity-hit rule, retargeted at the caster
        if (node.form == FluxForm.SELF && node.selfPosition == FluxSelfPosition.ON_PLAYER) {
            // Only the first ENTITY_HIT rule survives. It is copied, so the loaded graph's rule is
            // left unchanged. Rules of other types and later entity-hit rules are dropped, and the
            // result is empty when none matches.
            ArrayList<FluxProjectileRule> repaired = new ArrayList<>();
            for (FluxProjectileRule rule : node.graph.mainPath()) {
                if (rule != null && rule.hitType() == FluxHitType.ENTITY_HIT) {
                    FluxProjectileRule casterRule = rule.copy();
                    casterRule.setTargetGroup(FluxTargetGroup.CASTER);
                    repaired.add(casterRule);
                    break;
                }
            }
            // setGraph also caps any direct action order to the repaired size, which is at most 1.
            node.setGraph(new FluxProjectileGraph(FluxProjectileRule.unselected(), repaired));
        }
        return node;
    }
}
