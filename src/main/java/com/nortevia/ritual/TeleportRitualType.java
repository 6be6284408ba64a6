/*
 * Lists the teleport ritual kinds, each with a ritual id and its circle colours from innermost to
 * outermost, which TeleportRitualPattern turns into circle size requirements. SUMMON_PLAYER and
 * TO_PLAYER use the same colours.
 */
package com.nortevia.ritual;

public enum TeleportRitualType {
    COORDINATE("teleport_coordinate", new String[]{"cyan", "purple"}),
    LAND("teleport_land", new String[]{"purple", "cyan", "purple"}),
    SUMMON_PLAYER("teleport_summon", new String[]{"red", "purple"}),
    RESURRECT_PLAYER("teleport_resurrection", new String[]{"red", "purple", "black"}),
    TO_PLAYER("teleport_to_player", new String[]{"red", "purple"});

    private final String ritualId;
    private final String[] innerToOuterColors;

    TeleportRitualType(String ritualId, String[] innerToOuterColors) {
        this.ritualId = ritualId;
        this.innerToOuterColors = innerToOuterColors;
    }

    public String ritualId() {
        return ritualId;
    }

    /**
     * Returns a copy so callers cannot alter the array shared by the constant.
     */
    public String[] innerToOuterColors() {
        return innerToOuterColors.clone();
    }
}
