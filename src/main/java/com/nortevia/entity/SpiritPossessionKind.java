/*
 * Enumerates four kinds: evil spirit, witchy ghost, wisp, wandering spirit.
 */
package com.nortevia.entity;

public enum SpiritPossessionKind {
    EVIL_SPIRIT,
    WITCHY_GHOST,
    WISP,
    WANDERING_SPIRIT;
}
