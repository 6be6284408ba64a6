/*
 * Enumerates the actions a spell step can take, each with a stable string id used for lookup, a
 * display name, a description and a mana cost. Predicates mark NONE as the empty placeholder,
 * NOTHING and END as no-ops, and which actions may be followed by another step. Two fixed lists
 * give the actions a picker may offer in general and for particle events. Two lookups turn stored
 * ids back into constants and differ only in how they treat ids that match no constant.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxAction {
    NONE("none", "Choose Action", "No action has been selected.", 0),
    AREA("area", "Scan Area", "Scans a spherical radius with eliminable Events; each matching Event applies its own Action, while Edges and Nucleus always trigger on their geometry.", 8),
    BOUNCE("bounce", "Bounce", "Reflects a projectile or Ray for the selected number of impacts.", 3),
    BUFF("buff", "Buff", "Applies one selected registered beneficial effect.", 6),
    DEBUFF("debuff", "Debuff", "Applies one selected registered harmful effect.", 6),
    /**
     * BREAK and EXPLODE are in neither selectable list, so a stored id can still resolve to them
     * but a picker never offers them.
     */
    BREAK("break", "Break", "Legacy Action migrated to Cast -> Delete.", 12),
    CAST("cast", "Cast", "Resolves the selected Spell payload.", 2),
    CHAIN("chain", "Chain", "Visits up to the configured number of nearby targets, running its ordered Action and Event branches on each one.", 8),
    DELAY("delay", "Delay", "Waits for the configured time before calling its ordered Event and Action branches.", 1),
    END("end", "End", "Ends the action sequence without executing another effect.", 0),
    EXPLODE("explode", "Explode", "Legacy Action migrated to Cast -> Explode.", 18),
    NOTHING("nothing", "Nothing", "Executes no effect, but may continue into another Action.", 0),
    ORBIT("orbit", "Orbit", "Smoothly captures a projectile or Ray into complete circles around its anchor and eliminates each configured Event after it triggers.", 8),
    PLACE_BLOCK("place_block", "Place Block", "Places the BlockItem held in the caster's left hand.", 4),
    PENETRATE("penetrate", "Penetrate", "Passes through blocks or entities, then switches to its ordered child Events.", 6),
    RAIN("rain", "Rain", "Rains a selected Spell or Form from the configured height above the previous Event position.", 10),
    REPLACE("replace", "Replace", "Swaps the hit object with the nearest configured target in the 10x10 impact scan; Bedrock is immutable.", 20),
    RIGHT_CLICK("right_click", "Right Click", "Performs an empty-hand right click on the affected block or entity.", 2),
    SEEK("seek", "Seek", "Redirects toward a target selected by disposition and priority.", 6),
    SPLIT("split", "Split", "Multiplies the current Form into the selected number of independent copies.", 8),
    STAY("stay", "Stay", "Leaves the spell in place and waits for one child Event.", 6),
    TURN_INTO("turn_into", "Turn Into", "Replaces the current Form with a newly configured Form from this point onward.", 6),
    USE_TOOL("use_tool", "Use Tool", "Performs the selected tool gesture at the affected block.", 4);

    /**
     * Lookups return the first constant in declaration order whose id matches exactly and
     * case-sensitively, so each id must stay unique and unchanged for stored values to resolve.
     */
    private final String id;
    private final String displayName;
    private final String description;
    /**
     * The cost is zero for NONE, END and NOTHING, so choosing nothing or stopping costs no mana.
     */
    private final int manaCost;

    FluxAction(String id, String displayName, String description, int manaCost) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.manaCost = manaCost;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public int manaCost() { return manaCost; }
    public boolean isEmpty() { return this == NONE; }
    /**
     * NONE is not counted as a no-op. END is a no-op that also fails canHaveNext, while NOTHING
     * may still continue into another action.
     */
    public boolean isNoOp() { return this == NOTHING || this == END; }
    /**
     * Only NONE and END return false here, so every other constant may be followed by another
     * step, including NOTHING, BREAK and EXPLODE.
     */
    public boolean canHaveNext() { return this != NONE && this != END; }

    /**
     * Builds a new immutable list on each call. It leaves out NONE, BREAK and EXPLODE, and orders
     * the rest alphabetically by id rather than in declaration order.
     */
    public static List<FluxAction> selectable() {
        return List.of(AREA, BOUNCE, BUFF, CAST, CHAIN, DEBUFF, DELAY, END, NOTHING, ORBIT, PENETRATE, PLACE_BLOCK, RAIN, REPLACE, RIGHT_CLICK, SEEK, SPLIT, STAY, TURN_INTO, USE_TOOL);
    }

    /**
     * Held in one constant, so every call returns the same immutable list instance. This differs
     * from selectable(), which builds a new list each time.
     */
    private static final List<FluxAction> PARTICLE_EVENT_SELECTABLE =
            List.of(CAST,BUFF,DEBUFF,NOTHING,END,ORBIT,CHAIN,REPLACE,STAY);

    public static List<FluxAction> particleEventSelectable(){return PARTICLE_EVENT_SELECTABLE;}

    /**
     * An id that matches no constant, including null, resolves to NONE because equals(null) is
     * false for every constant.
     */
    public static FluxAction byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NONE);
    }

    /**
     * Null, blank and "none" stay NONE, while any other unmatched id becomes NOTHING, which can
     * still be followed. For example, "bounce" gives BOUNCE, "" gives NONE, and "Bounce" or
     * "teleport" gives NOTHING.
     */
    public static FluxAction byIdRepairingInvalid(String id) {
        if (id == null || id.isBlank() || NONE.id.equals(id))
            return NONE;
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NOTHING);
    }
}
