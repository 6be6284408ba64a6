package com.nortevia.ritual;

/** Item grade of one input kind at one ritual layout point. */
public record RitualItemGradePreference(RitualLayoutPoint point, RitualItemGradeInput input,
                                        String description) {
    public static RitualItemGradePreference of(RitualLayoutPoint point, RitualItemGradeInput input) {
        return new RitualItemGradePreference(point, input,
                input.name().toLowerCase() + " grade at " + point);
    }
}
