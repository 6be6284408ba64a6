package com.nortevia.dome;

/**
 * Snapshot of contributors scanned for dome energy generation.
 *
 * Generation and consumption rates are in energy/second; the counts record how many
 * lit braziers, offering trays, mob heads and trophy pedestals contributed.
 */
public class DomeEnergyData {
    private final int generationPerSecond;
    private final int consumptionPerSecond;
    private final int litBraziers;
    private final int offeringTrays;
    private final int mobHeads;
    private final int trophyPedestals;

    /**
     * Values are stored as given; nothing here clamps negatives or checks that counts match
     * generation.
     */
    public DomeEnergyData(int generationPerSecond,
                          int consumptionPerSecond,
                          int litBraziers,
                          int offeringTrays,
                          int mobHeads,
                          int trophyPedestals) {
        this.generationPerSecond = generationPerSecond;
        this.consumptionPerSecond = consumptionPerSecond;
        this.litBraziers = litBraziers;
        this.offeringTrays = offeringTrays;
        this.mobHeads = mobHeads;
        this.trophyPedestals = trophyPedestals;
    }

    public int getGenerationPerSecond() {
        return generationPerSecond;
    }

    public int getConsumptionPerSecond() {
        return consumptionPerSecond;
    }

    /**
     * Positive means surplus, negative means deficit; for example 10 generated minus 3 consumed
     * gives 7.
     */
    public int getNetPerSecond() {
        return generationPerSecond - consumptionPerSecond;
    }

    public int getLitBraziers() {
        return litBraziers;
    }

    public int getOfferingTrays() {
        return offeringTrays;
    }

    public int getMobHeads() {
        return mobHeads;
    }

    public int getTrophyPedestals() {
        return trophyPedestals;
    }
}
