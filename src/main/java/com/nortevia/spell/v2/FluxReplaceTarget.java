/*
 * Lists the targets a replacement can pick, with ids, labels and descriptions. NONE is a "Choose
 * Target" placeholder: it is left out of selectable(), and byId returns it for unknown or null
 * ids. isEmpty() therefore catches both an unset choice and an unrecognised stored id.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxReplaceTarget {
    /**
     * Placeholder only, never offered by selectable().
     */
    NONE("none", "Choose Target", "No replacement target has been selected."),
    AIR("air", "Air", "Nearest air block."),
    ALLY("ally", "Ally", "Nearest allied living entity."),
    ALLY_ENEMY("ally_enemy", "Ally + Enemy", "Nearest allied or hostile living entity."),
    CASTER("caster", "Caster", "The spell caster."),
    ENEMY("enemy", "Enemy", "Nearest hostile living entity."),
    ENEMY_NEUTRAL("enemy_neutral", "Enemy + Neutral", "Nearest hostile or neutral living entity."),
    ENTITY("entity", "Entity", "Nearest living entity of any disposition."),
    ITEM_DROP("item_drop", "Item Drop", "Nearest dropped item entity."),
    LIQUID("liquid", "Liquid", "Nearest block containing fluid."),
    NEUTRAL("neutral", "Neutral", "Nearest neutral living entity."),
    NEUTRAL_ENEMY("neutral_enemy", "Neutral + Enemy", "Nearest neutral or hostile living entity."),
    OFFHAND_BLOCK("offhand_block", "Offhand Block", "The BlockItem held in the caster's offhand."),
    RANDOM("random", "Random", "Nearest eligible entity or block of any kind."),
    SOLID("solid", "Solid", "Nearest solid block.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxReplaceTarget(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
    }

    public String id() { return id; }
    public String displayName() { return displayName; }
    public String description() { return description; }
    public boolean isEmpty() { return this == NONE; }

    /**
     * Order differs from declaration order: caster and offhand block come first, then entity
     * groups, then block and item kinds. NONE is excluded, so 14 of the 15 constants appear.
     */
    public static List<FluxReplaceTarget> selectable() {
        return List.of(CASTER, OFFHAND_BLOCK, ENEMY, ALLY, NEUTRAL, NEUTRAL_ENEMY, ALLY_ENEMY, ENEMY_NEUTRAL, ENTITY, RANDOM, AIR, SOLID, LIQUID, ITEM_DROP);
    }

    public static FluxReplaceTarget byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(NONE);
    }
}
