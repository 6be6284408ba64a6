/*
 * Offers the frequency choices for a wave setting as whole crest counts from 1 to 20, each with an
 * id and a plain-number label. byId restores a saved choice and crests gives the count. selectable
 * returns all twenty constants in ascending order.
 */
package com.nortevia.spell.v2;

import java.util.Arrays;
import java.util.List;

public enum FluxWaveFrequency {
    ONE("one", "1", 1),
    TWO("two", "2", 2),
    THREE("three", "3", 3),
    FOUR("four", "4", 4),
    FIVE("five", "5", 5),
    SIX("six", "6", 6),
    SEVEN("seven", "7", 7),
    EIGHT("eight", "8", 8),
    NINE("nine", "9", 9),
    TEN("ten", "10", 10),
    ELEVEN("eleven", "11", 11),
    TWELVE("twelve", "12", 12),
    THIRTEEN("thirteen", "13", 13),
    FOURTEEN("fourteen", "14", 14),
    FIFTEEN("fifteen", "15", 15),
    SIXTEEN("sixteen", "16", 16),
    SEVENTEEN("seventeen", "17", 17),
    EIGHTEEN("eighteen", "18", 18),
    NINETEEN("nineteen", "19", 19),
    TWENTY("twenty", "20", 20);

    private final String id;
    private final String displayName;
    /**
     * Equals the ordinal plus one, because the constants are declared in order starting from 1.
     */
    private final int crests;

    FluxWaveFrequency(String id, String displayName, int crests) {
        this.id = id;
        this.displayName = displayName;
        this.crests = crests;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public int crests() {
        return crests;
    }

    public static List<FluxWaveFrequency> selectable() {
        return List.of(values());
    }

    /**
     * An unknown or null id falls back to TWO (2 crests), not to the first constant.
     */
    public static FluxWaveFrequency byId(String id) {
        return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst().orElse(TWO);
    }
}
