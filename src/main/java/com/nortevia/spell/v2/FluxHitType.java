/*
 * Enumerates event trigger kinds with stable ids, labels and descriptions. It also answers which
 * kinds accept blocks or entities, and which are offered for a given form or for scan-area use.
 * AIR_HIT survives only so old ids still parse: byId maps it to BLOCK_HIT, and neither menu list
 * includes it. Conflict checks go to FluxEventTargetPolicy.
 */
package com.nortevia.spell.v2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public enum FluxHitType {
    NONE("none", "Choose Event", "No event has been selected yet."),
    AIR_HIT("air_hit", "Air Hit", "Legacy value repaired to Block Hit."),
    BLOCK_HIT("block_hit", "Block Hit", "Runs when the Form enters a selected Air, Solid, or Liquid cell; excluded classes remain transparent."),
    BLOCK_OR_ENTITY("block_or_entity", "Block or Entity", "Runs for either a selected block-material collision or a matching entity, with Caster excluded unless explicitly included."),
    EDGES("edges", "Edges", "Scan Area-only Event: runs on every outer shell block of the configured spherical Scan Area."),
    ENTITY_HIT("entity_hit", "Entity Hit", "Runs when the Form resolves against a matching entity."),
    NUCLEUS("nucleus", "Nucleus", "Scan Area-only Event: runs on every closest block composing the Scan Area nucleus.");

    private final String id;
    private final String displayName;
    private final String description;

    FluxHitType(String id, String displayName, String description) {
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

    /**
     * BLOCK_OR_ENTITY is the only kind that both this and acceptsBlock return true for.
     */
    public boolean acceptsEntity() {
        return this == ENTITY_HIT || this == BLOCK_OR_ENTITY;
    }

    public boolean acceptsBlock() {
        return this == BLOCK_HIT || this == BLOCK_OR_ENTITY
                || this == EDGES || this == NUCLEUS;
    }

    /**
     * These two kinds appear only in areaSelectable, never in availableFor.
     */
    public boolean isAreaGeometry() {
        return this == EDGES || this == NUCLEUS;
    }

    public static FluxHitType byId(String id) {
        // The legacy id is intercepted before the general scan, so byId never returns AIR_HIT. A
        // null id fails both checks and gives NONE.
        if (AIR_HIT.id.equals(id)) {
            return BLOCK_HIT;
        }
        return Arrays.stream(values())
                .filter(value -> value.id.equals(id))
                .findFirst()
                .orElse(NONE);
    }

    /**
     * Every non-empty form gets the same three kinds; the form only decides between empty and
     * non-empty.
     */
    public static List<FluxHitType> availableFor(FluxForm form) {
        if (form == null || form.isEmpty()) {
            return List.of();
        }
        ArrayList<FluxHitType> values = new ArrayList<>(List.of(BLOCK_HIT, BLOCK_OR_ENTITY, ENTITY_HIT));
        // Sorting by display name gives Block Hit, Block or Entity, Entity Hit, because uppercase
        // H sorts before lowercase o.
        values.sort(Comparator.comparing(FluxHitType::displayName));
        return List.copyOf(values);
    }

    public static List<FluxHitType> areaSelectable() {
        ArrayList<FluxHitType> values = new ArrayList<>(List.of(
                BLOCK_HIT,
                BLOCK_OR_ENTITY,
                EDGES,
                ENTITY_HIT,
                NUCLEUS));
        // Gives Block Hit, Block or Entity, Edges, Entity Hit, Nucleus.
        values.sort(Comparator.comparing(FluxHitType::displayName));
        return List.copyOf(values);
    }

    public static boolean isAvailableFor(FluxForm form, FluxHitType hit) {
        // Rejects NONE and null. EDGES and NUCLEUS are never reported available, because
        // availableFor never lists them.
        return hit != null && !hit.isEmpty() && availableFor(form).contains(hit);
    }

    public static boolean conflicts(FluxHitType first, FluxHitType second) {
        // Returns whatever hitTypesConflict returns, which is currently false for every pair.
        return FluxEventTargetPolicy.hitTypesConflict(first, second);
    }
}
