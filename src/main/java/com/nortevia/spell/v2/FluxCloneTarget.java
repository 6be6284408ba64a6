/*
 * Names what a Clone copies, each constant carrying a stable id, a display name and a description.
 * NONE is the empty placeholder: byId returns it for unmatched ids, isEmpty tests for it, and
 * selectable leaves it out.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

/** Target selected by a Clone. */
public enum FluxCloneTarget {
    NONE("none", "Target", "No Clone target has been selected."),
    ALLY("ally", "Ally", "Clones the nearest allied living entity."),
    ALLY_AND_NEUTRAL("ally_and_neutral", "Ally and Neutral", "Clones the nearest allied or neutral living entity."),
    ANY("any", "Any", "Clones the nearest living entity except the caster."),
    ANY_AND_CASTER("any_and_caster", "Any + Caster", "Clones the nearest living entity, including the caster."),
    BLOCK_HIT("block_hit", "Block Hit",
            "Clones the block contacted by the Event as a temporary, uncollectable block item."),
    CASTER("caster", "Caster", "Clones the player who cast the spell."),
    ENEMY("enemy", "Enemy", "Clones the nearest hostile living entity."),
    ENEMY_AND_NEUTRAL("enemy_and_neutral", "Enemy and Neutral", "Clones the nearest hostile or neutral living entity."),
    ITEM_DROPS("item_drops", "Item Drops", "Clones the nearest dropped item stack."),
    NEAREST_PLAYER("nearest_player", "Nearest Player", "Clones the nearest player other than the caster."),
    OFFHAND_ITEM("offhand_item", "Offhand Item", "Clones the item held in the caster's offhand."),
    NEUTRAL("neutral", "Neutral", "Clones the nearest neutral living entity."),
    RANDOM("random", "Random", "Clones one random valid living entity or item drop.");

    /**
     * byId matches this exactly and case-sensitively, so a changed id leaves stored values
     * resolving to NONE.
     */
    private final String id;
    private final String displayName;
    private final String description;

    FluxCloneTarget(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public boolean isEmpty() { return this == NONE; }

    /**
     * Returns all 13 non-NONE targets, but not in declaration order: NEUTRAL and RANDOM are moved
     * ahead of ITEM_DROPS, NEAREST_PLAYER and OFFHAND_ITEM.
     */
    public static List<FluxCloneTarget> selectable() {
        return List.of(ALLY, ALLY_AND_NEUTRAL, ANY, ANY_AND_CASTER, BLOCK_HIT, CASTER, ENEMY,
                ENEMY_AND_NEUTRAL, NEUTRAL, RANDOM, ITEM_DROPS, NEAREST_PLAYER, OFFHAND_ITEM);
    }

    /**
     * A null id also gives NONE, because equals(null) is false for every constant.
     */
    public static FluxCloneTarget byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NONE);
    }
}
