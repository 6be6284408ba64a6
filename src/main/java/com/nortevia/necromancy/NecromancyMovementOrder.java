/*
 * Names the two orders a summoned body can be given, each with a lowercase id used for lookup and
 * for its translation key. byId accepts the ids, the constant names and the aliases STAY and
 * RETURN; byOrdinal restores an order from its index. Any unknown input from either lookup falls
 * back to FOLLOW.
 */
package com.nortevia.necromancy;

import net.minecraft.network.chat.Component;

public enum NecromancyMovementOrder {
    FOLLOW("follow"),
    GUARD("guard");

    private final String id;

    NecromancyMovementOrder(String id) {
        this.id = id;
    }

    public String id() { return this.id; }

    public Component display() {
        return Component.m_237115_("death_knell.imode.movement." + this.id);
    }

    /**
     * STAY and RETURN are accepted as aliases for GUARD and FOLLOW. A null id matches nothing and
     * yields FOLLOW.
     */
    public static NecromancyMovementOrder byId(String id) {
        if ("STAY".equalsIgnoreCase(id) || "stay".equalsIgnoreCase(id)) {
            return GUARD;
        }
        if ("RETURN".equalsIgnoreCase(id) || "return".equalsIgnoreCase(id)) {
            return FOLLOW;
        }
        // Both the lowercase id and the constant name match case-insensitively, so "guard",
        // "GUARD" and "Guard" all give GUARD.
        for (NecromancyMovementOrder value : values()) {
            if (value.id.equalsIgnoreCase(id) || value.name().equalsIgnoreCase(id)) {
                return value;
            }
        }
        return FOLLOW;
    }

    /**
     * A negative index or one past the last constant gives FOLLOW instead of throwing.
     */
    public static NecromancyMovementOrder byOrdinal(int ordinal) {
        NecromancyMovementOrder[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : FOLLOW;
    }

}
