/*
 * Selects how offerings are valued: per-item power or registered tier energy.
 */
package com.nortevia.ritual;

public enum OfferingEnergyMode {
    ITEM_VALUES,
    TIERED
}
