/*
 * Names three combat stances by lowercase id, builds a key under "death_knell.imode.stance." for
 * display, and parses ids or ordinals back, falling back to DEFENSIVE.
 */
package com.nortevia.necromancy;

import net.minecraft.network.chat.Component;

public enum NecromancyCombatStance {
    AGGRESSIVE("aggressive"),
    DEFENSIVE("defensive"),
    PASSIVE("passive");

    private final String id;

    NecromancyCombatStance(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public Component display() {
        return Component.m_237115_("death_knell.imode.stance." + id);
    }

    public static NecromancyCombatStance byId(String id) {
        for (NecromancyCombatStance value : values()) {
            // Accepts the id or the constant name in any case. A null id matches nothing and
            // yields DEFENSIVE.
            if (value.id.equalsIgnoreCase(id) || value.name().equalsIgnoreCase(id)) return value;
        }
        return DEFENSIVE;
    }

    public static NecromancyCombatStance byOrdinal(int ordinal) {
        NecromancyCombatStance[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : DEFENSIVE;
    }
}
