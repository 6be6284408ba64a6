/*
 * Holds the four energy components of one ritual together with the shape descriptions; the values
 * are set once in the constructor and only read afterwards.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RitualEnergyData {
    private final int glyphEnergy;
    private final int offeringEnergy;
    private final int brazierEnergy;
    private final int anchorEnergy;
    private final List<String> detectedShapeDescriptions;

    public RitualEnergyData(int glyphEnergy,
                             int offeringEnergy,
                             int brazierEnergy,
                             int anchorEnergy,
                             List<String> detectedShapeDescriptions) {
        this.glyphEnergy = glyphEnergy;
        this.offeringEnergy = offeringEnergy;
        this.brazierEnergy = brazierEnergy;
        this.anchorEnergy = anchorEnergy;
        // The list is copied, so later changes to the caller's list do not reach this object.
        this.detectedShapeDescriptions = new ArrayList<>(detectedShapeDescriptions);
    }

    public int getGlyphEnergy() {
        return glyphEnergy;
    }

    public int getOfferingEnergy() {
        return offeringEnergy;
    }

    public int getBrazierEnergy() {
        return brazierEnergy;
    }

    public int getAnchorEnergy() {
        return anchorEnergy;
    }

    /**
     * This is a plain sum with no cap of its own; values from RitualEnergyCalculator are already
     * capped, so that total is at most 220.
     */
    public int getTotalEnergy() {
        return glyphEnergy + offeringEnergy + brazierEnergy + anchorEnergy;
    }

    public List<String> getDetectedShapeDescriptions() {
        // Callers get a read-only view over the private copy, so they cannot change the stored
        // descriptions.
        return Collections.unmodifiableList(detectedShapeDescriptions);
    }
}
