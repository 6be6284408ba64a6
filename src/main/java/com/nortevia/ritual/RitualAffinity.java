package com.nortevia.ritual;

/**
 * Lists eighteen ritual affinity values, with no fields or behavior attached here.
 */
public enum RitualAffinity {
    LIGHT,
    DARK,
    CREATION,
    DESTRUCTION,
    LIFE,
    DEATH,
    ORDER,
    CHAOS,
    PROTECTION,
    HARM,
    MATERIAL,
    SPIRIT,
    GIVING,
    TAKING,
    SACRIFICE,
    PURIFICATION,
    NATURE,
    CORRUPTION
}
