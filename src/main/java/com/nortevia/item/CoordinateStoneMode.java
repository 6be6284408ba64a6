/*
 * Four modes, each holding a fixed integer returned by modelData(), numbered 0 to 3 in declaration
 * order.
 */
package com.nortevia.item;

public enum CoordinateStoneMode {
    GREY(0),
    PURPLE(1),
    RED(2),
    CYAN(3);

    private final int modelData;

    CoordinateStoneMode(int modelData) {
        this.modelData = modelData;
    }

    public int modelData() {
        return modelData;
    }
}
