/*
 * Three failure severities, declared from MINOR through MEDIUM to MAJOR.
 */
package com.nortevia.ritual;

public enum RitualFailureSeverity {
    MINOR,
    MEDIUM,
    MAJOR
}
