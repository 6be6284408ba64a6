package com.nortevia.ritual;

/**
 * Kind of ritual input whose item grade is checked at a layout point.
 */
public enum RitualItemGradeInput {
    /**
     * Input kinds whose item grade is checked.
     */
    TOOL,
    ORE,
    BLOOD,
    VESSEL,
    HERB_CATALYST
}
