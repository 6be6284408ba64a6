/*
 * Names three fire modes: none, normal fire and soul fire.
 */
package com.nortevia.ritual;

public enum RitualFireMode {
    NONE,
    NORMAL_FIRE,
    SOUL_FIRE
}
