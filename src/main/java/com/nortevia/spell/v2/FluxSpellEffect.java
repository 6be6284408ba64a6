/*
 * Catalogues the spell payloads. Each constant carries a stored id, a display name, a description,
 * a mana cost, and three flags marking which of size, strength and duration the payload uses. Two
 * constants are placeholders: NONE means no payload has been chosen, and NOTHING is a payload that
 * was chosen and does nothing. The two lookups differ in which of these an unmatched id becomes.
 * selectable gives the general menu, and RAIN_SELECTABLE is a smaller fixed subset used both as a
 * list and for membership checks.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxSpellEffect {
    NONE("none", "Choose Spell", "No spell payload has been selected yet.", 0, false, false, false),
    ANTI_MAGIC("anti_magic", "Anti Magic", "Silently ends active spell objects touched by the carrying Form without triggering their Events.", 12, false, false, false),
    /**
     * BREAK is one of only two constants, along with NONE, missing from selectable, so menus never
     * offer it. byId("break") still resolves to it.
     */
    BREAK("break", "Break", "Legacy block spell migrated to Delete.", 12, true, false, false),
    CLONE("clone", "Clone", "Creates configured temporary copies of the selected target.", 18, false, false, true),
    DELETE("delete", "Delete", "Deletes affected blocks without dropping items.", 12, true, false, false),
    CROW("crow", "Crow", "Summons a configured number of attacking crows.", 18, false, true, false),
    CREATE_LAVA("create_lava", "Create Lava", "Creates lava in the selected square.", 10, true, false, false),
    CREATE_TEMPORARY_BLOCK("create_temporary_block", "Create Temporary Block", "Creates a temporary solid square that vanishes after the selected duration.", 8, true, false, true),
    CREATE_WATER("create_water", "Create Water", "Creates water in the selected square.", 5, true, false, false),
    DAMAGE("damage", "Damage", "Deals spell damage to affected living entities.", 4, false, true, false),
    EXPLODE("explode", "Explode", "Creates an explosion using the selected size and strength.", 18, true, true, false),
    FREEZE("freeze", "Freeze", "Freezes affected living entities for the selected duration.", 10, false, false, true),
    GRAVITY("gravity", "Gravity", "Changes gravity in a square area for the selected duration.", 20, true, true, true),
    HEAL("heal", "Heal", "Restores health using the selected strength.", 6, false, true, false),
    IGNITE("ignite", "Ignite", "Ignites affected living entities for the selected duration.", 4, false, false, true),
    LIFT("lift", "Lift", "Applies Levitation for the selected duration.", 6, false, false, true),
    LIGHTNING("lightning", "Lightning Strike", "Calls a lightning strike with the selected strength.", 12, false, true, false),
    NOTHING("nothing", "Nothing", "The spell payload intentionally does nothing.", 0, false, false, false),
    PARTICLE("particle", "Particle", "Creates one persistent particle at the affected position.", 1, false, false, true),
    POISON("poison", "Poison", "Poisons affected living entities for the selected duration.", 7, false, false, true),
    PULL("pull", "Pull", "Pulls affected entities toward the event point using the selected strength.", 5, false, true, false),
    PURIFY("purify", "Purify", "Removes harmful status effects from affected living entities.", 8, false, false, false),
    REWIND("rewind", "Rewind", "Moves affected entities backward along their recorded path.", 20, true, false, false),
    ROTATE("rotate", "Rotate", "Rotates the affected entity ten degrees per tick until the configured angle is reached.", 5, false, false, false),
    PUSH("push", "Push", "Pushes affected entities away from the event point using the selected strength.", 5, false, true, false),
    SNARE("snare", "Snare", "Applies extreme Slowness for the selected duration.", 9, false, false, true),
    TIME("time", "Time", "Changes local entity and projectile time inside selected chunks.", 30, true, true, true),
    WITHER("wither", "Wither", "Applies Wither with the selected strength and duration.", 10, false, true, true),
    WITHER_SKULL("wither_skull", "Wither Skull", "Launches a Wither Skull using the configured projectile speed.", 14, false, false, false);

    /**
     * Built once, so rainSelectable and isRainSelectable always agree. List.of returns an
     * unmodifiable list, so callers cannot change the shared subset.
     */
    private static final List<FluxSpellEffect> RAIN_SELECTABLE = List.of(
            CLONE, CROW, CREATE_LAVA, CREATE_WATER, CREATE_TEMPORARY_BLOCK, NOTHING, PARTICLE, WITHER_SKULL
    );

    private final String id;
    private final String displayName;
    private final String description;
    /**
     * The cost of each constant ranges from 0 for NONE and NOTHING up to 30 for TIME.
     */
    private final int manaCost;
    /**
     * The three flags are independent of one another. For example, EXPLODE takes a size and a
     * strength but no duration, and GRAVITY and TIME take all three.
     */
    private final boolean needsSize;
    private final boolean needsStrength;
    private final boolean needsDuration;

    FluxSpellEffect(String id, String displayName, String description, int manaCost,
                    boolean needsSize, boolean needsStrength, boolean needsDuration) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
        this.manaCost = manaCost;
        this.needsSize = needsSize;
        this.needsStrength = needsStrength;
        this.needsDuration = needsDuration;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public int manaCost() {
        return manaCost;
    }

    /**
     * isEmpty tests only for the unselected placeholder NONE and is false for NOTHING; isNoOp
     * tests the reverse.
     */
    public boolean isEmpty() {
        return this == NONE;
    }

    public boolean isNoOp() {
        return this == NOTHING;
    }

    public boolean needsSize() {
        return needsSize;
    }

    public boolean needsStrength() {
        return needsStrength;
    }

    public boolean needsDuration() {
        return needsDuration;
    }

    public static List<FluxSpellEffect> selectable() {
        // The list contains 27 entries, every constant except NONE and BREAK.
        return List.of(ANTI_MAGIC, CLONE, CROW, CREATE_LAVA, CREATE_TEMPORARY_BLOCK, CREATE_WATER, DAMAGE, DELETE, EXPLODE, FREEZE, GRAVITY, HEAL, IGNITE, LIFT, LIGHTNING, NOTHING, PARTICLE, POISON, PULL, PURIFY, PUSH, REWIND, ROTATE, SNARE, TIME, WITHER, WITHER_SKULL);
    }

    public static List<FluxSpellEffect> rainSelectable() {
        return RAIN_SELECTABLE;
    }

    public boolean isRainSelectable() {
        return RAIN_SELECTABLE.contains(this);
    }

    /**
     * A null or unknown id resolves to NONE, so the payload reads as not yet chosen.
     */
    public static FluxSpellEffect byId(String id) {
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NONE);
    }

    /**
     * An explicitly empty value stays unselected: a null id, a blank id and "none" all give NONE.
     * Any other id that matches no constant becomes NOTHING, so a stored but unrecognised payload
     * still counts as a choice. For example, "" gives NONE, "crow" gives CROW and "fireball" gives
     * NOTHING.
     */
    public static FluxSpellEffect byIdRepairingInvalid(String id) {
        if (id == null || id.isBlank() || NONE.id.equals(id)) {
            return NONE;
        }
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NOTHING);
    }
}
