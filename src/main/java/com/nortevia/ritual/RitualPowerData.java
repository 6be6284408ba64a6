/*
 * Holds the power a ritual layout gathers from four sources as fixed values set once at
 * construction, and adds them up on request.
 */
package com.nortevia.ritual;

/**
 * Power gathered by a ritual layout, by source. The total is the sum of the four parts.
 */
public class RitualPowerData {
    private final int offeringPower;
    private final int anchorPower;
    private final int brazierPower;
    private final int shapePower;

    /**
     * Stores each part as given, with no range check, so a negative part lowers the total.
     */
    public RitualPowerData(int offeringPower, int anchorPower, int brazierPower, int shapePower) {
        this.offeringPower = offeringPower;
        this.anchorPower = anchorPower;
        this.brazierPower = brazierPower;
        this.shapePower = shapePower;
    }

    public int getOfferingPower() {
        return offeringPower;
    }

    public int getAnchorPower() {
        return anchorPower;
    }

    public int getBrazierPower() {
        return brazierPower;
    }

    public int getShapePower() {
        return shapePower;
    }

    /**
     * Recomputed from the parts on every call, so it always matches them; parts 3, 0, 2 and 5 give
     * 10.
     */
    public int getTotalPower() {
        return offeringPower + anchorPower + brazierPower + shapePower;
    }
}
