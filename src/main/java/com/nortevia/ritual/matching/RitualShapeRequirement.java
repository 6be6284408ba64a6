/*
 * Describes one coloured shape a signature needs and the sizes it accepts, held as an int array.
 */
package com.nortevia.ritual.matching;

import com.nortevia.ritual.RitualShape;

import java.util.ArrayList;
import java.util.List;

public record RitualShapeRequirement(String color, RitualShape shape, int[] sizes) {
    /**
     * Wraps a single size, so exact("red", CIRCLE, 3) holds {3}.
     */
    public static RitualShapeRequirement exact(String color, RitualShape shape, int size) {
        return new RitualShapeRequirement(color, shape, new int[]{size});
    }

    /**
     * Copies into a list first because the iterable's length is not known up front, then into the
     * array. A null element throws during unboxing in the first loop.
     */
    public static RitualShapeRequirement anySize(String color, RitualShape shape, Iterable<Integer> sizes) {
        List<Integer> values = new ArrayList<>();
        for (int size : sizes) {
            values.add(size);
        }
        int[] array = new int[values.size()];
        for (int i = 0; i < values.size(); i++) {
            array[i] = values.get(i);
        }
        return new RitualShapeRequirement(color, shape, array);
    }
}
