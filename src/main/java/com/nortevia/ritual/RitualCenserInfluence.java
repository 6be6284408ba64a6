/*
 * Two-way marker that RitualCenserPreference pairs with a herb.
 */
package com.nortevia.ritual;

public enum RitualCenserInfluence {
    STABILIZE,
    DESTABILIZE
}
