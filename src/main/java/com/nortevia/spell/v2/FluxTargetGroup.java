/*
 * Defines the target groups that events and actions can match, with NONE as the unselected
 * placeholder. eventSelectable offers only entity dispositions, and actionSelectable adds block
 * targets and RANDOM depending on the action. byId turns stored ids back into constants, and an
 * unmatched id gives NONE.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxTargetGroup {
    NONE("none", "Target",  "No target has been selected yet."),
    ALLY("ally", "Ally",  "Matches entities allied or friendly to the caster."),
    ALLY_AND_NEUTRAL("ally_and_neutral", "Ally and Neutral",  "Matches allies and neutral entities."),
    ANY("any", "Any",  "Matches every entity disposition except the caster."),
    ANY_AND_CASTER("any_and_caster","Any + Caster",  "Matches every entity disposition, including the caster."),
    CASTER("caster", "Caster",  "Matches only the player who cast the spell."),
    BLOCKS("blocks", "Blocks",  "Scan Area only: applies the selected Action to every block position scanned by the radius."),
    ENEMY("enemy", "Enemy",  "Matches hostile entities and aggressive-neutral entities."),
    ENEMY_AND_NEUTRAL("enemy_and_neutral", "Enemy and Neutral",  "Matches enemies and neutral entities."),
    NEUTRAL("neutral", "Neutral",  "Matches entities that are neither allied nor currently hostile."),
    NEAREST_BLOCK("nearest_block", "Nearest Block",  "Seek only: redirects to the nearest occupied block. This target is not part of Any."),
    LAST_AIR_BLOCK("last_air_block", "Last Air Block",  "Seek only: targets the last unobstructed air block along the cast direction before the first collision or the range endpoint."),
    RANDOM("random", "Random",  "Action targeting only: chooses randomly from the valid target pool.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxTargetGroup(String id, String displayName, String description) {
        this.id = id;
        this.displayName = displayName;
        this.description = description;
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

    public boolean isEmpty() {
        return this == NONE;
    }

    public static List<FluxTargetGroup> eventSelectable() {
        // The list has eight entries; NONE, BLOCKS, both block-seeking targets and RANDOM are all
        // left out.
        return List.of(ALLY, ALLY_AND_NEUTRAL, ANY, ANY_AND_CASTER, CASTER, ENEMY, ENEMY_AND_NEUTRAL, NEUTRAL);
    }

    /**
     * Target groups each Action can pick from. Only Area offers Blocks, and only
     * Seek offers the block-seeking targets.
     */
    public static List<FluxTargetGroup> actionSelectable(FluxAction action) {
        // AREA and SEEK are compared by reference, so any other action, including null, gets the
        // nine-entry base list.
        if (action == FluxAction.AREA) {
            return List.of(ALLY, ALLY_AND_NEUTRAL, ANY, ANY_AND_CASTER, CASTER,
                    BLOCKS, ENEMY, ENEMY_AND_NEUTRAL, NEUTRAL, RANDOM);
        }
        if (action == FluxAction.SEEK) {
            return List.of(ALLY, ALLY_AND_NEUTRAL, ANY, ANY_AND_CASTER, CASTER,
                    ENEMY, ENEMY_AND_NEUTRAL, NEUTRAL, NEAREST_BLOCK, LAST_AIR_BLOCK, RANDOM);
        }
        return List.of(ALLY, ALLY_AND_NEUTRAL, ANY, ANY_AND_CASTER, CASTER,
                ENEMY, ENEMY_AND_NEUTRAL, NEUTRAL, RANDOM);
    }

    /**
     * This returns the Seek list, the longest at eleven entries, which still excludes BLOCKS.
     */
    public static List<FluxTargetGroup> selectable() {
        return actionSelectable(FluxAction.SEEK);
    }

    public static FluxTargetGroup byId(String id) {
        // The legacy "both" token maps to Any.
        if ("both".equals(id)) {
            return ANY;
        }
        // A null or unmatched id resolves to NONE, so the target reads as not yet chosen.
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NONE);
    }
}
