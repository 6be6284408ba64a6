/*
 * Lists three command scopes, cycles through them with next(), and parses ids or ordinals back,
 * falling back to ALL on unrecognised input.
 */
package com.nortevia.necromancy;

import net.minecraft.network.chat.Component;

public enum NecromancyCommandScope {
    ALL("all"),
    NEARBY("nearby"),
    SELECTED("selected");

    private final String id;

    NecromancyCommandScope(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component display() {
        return Component.m_237115_("death_knell.imode.scope." + id);
    }

    public NecromancyCommandScope next() {
        // Wraps around, so SELECTED goes back to ALL and three calls return to the start.
        return switch (this) {
            case ALL -> NEARBY;
            case NEARBY -> SELECTED;
            case SELECTED -> ALL;
        };
    }

    public static NecromancyCommandScope byId(String id) {
        for (NecromancyCommandScope value : values()) {
            if (value.id.equalsIgnoreCase(id) || value.name().equalsIgnoreCase(id)) return value;
        }
        return ALL;
    }

    public static NecromancyCommandScope byOrdinal(int ordinal) {
        NecromancyCommandScope[] values = values();
        // Out-of-range ordinals such as -1 or 3 give ALL, the same default byId uses.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : ALL;
    }
}
