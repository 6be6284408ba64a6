package com.nortevia.ritual;

/**
 * How an offering takes part in a ritual: exactly this item is required, one of a family of items
 * is required, or any item may be added for its tier.
 */
public enum RitualOfferingMode {
    /**
     * Both required modes set structurallyRequired to true; only OPTIONAL does not. Any new mode
     * has to pick one side.
     */
    EXACT_REQUIRED(true),
    CHOICE_REQUIRED(true),
    OPTIONAL(false);

    private final boolean structurallyRequired;

    RitualOfferingMode(boolean structurallyRequired) {
        this.structurallyRequired = structurallyRequired;
    }

    /**
     * Required modes must be present for the layout to match; optional offerings only change the
     * instability.
     */
    public boolean structurallyRequired() {
        return structurallyRequired;
    }
}
