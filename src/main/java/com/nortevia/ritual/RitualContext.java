/*
 * Holds what one ritual attempt gathered from the world: the origin brazier, tray and lit brazier
 * positions, glyphs, anchors, offerings and fuel power. It also holds mutable results that later
 * stages set: detected shape, shape capacity and power data. The input lists are copied on
 * construction and handed out as read-only views, so outside code cannot change them through this
 * object. The power getters all forward to the current RitualPowerData, which starts at zero until
 * setPowerData replaces it.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class RitualContext {
    private final BlockPos originBrazierPos;
    private final List<BlockPos> trayPositions;
    private final List<BlockPos> litBrazierPositions;
    private final List<RitualGlyphData> glyphs;
    private final List<RitualAnchorData> anchors;
    private final List<ItemStack> offeringItems;
    /**
     * Fuel power supplied by the caller; the six-argument constructor passes 0.
     */
    private final int brazierFuelPower;

    /**
     * Defaults that hold until something sets them: SQUARE and the capacity from defaultCapacity.
     */
    private RitualShape detectedShape = RitualShape.SQUARE;
    private RitualShapeCapacity shapeCapacity = RitualShapeCapacity.defaultCapacity();
    private RitualPowerData powerData;

    public RitualContext(
        BlockPos originBrazierPos,
        List<BlockPos> trayPositions,
        List<BlockPos> litBrazierPositions,
        List<RitualGlyphData> glyphs,
        List<RitualAnchorData> anchors,
        List<ItemStack> offeringItems
) {
    // Delegates with zero brazier fuel power.
    this(
            originBrazierPos,
            trayPositions,
            litBrazierPositions,
            glyphs,
            anchors,
            offeringItems,
            0
    );
}

public RitualContext(
        BlockPos originBrazierPos,
        List<BlockPos> trayPositions,
        List<BlockPos> litBrazierPositions,
        List<RitualGlyphData> glyphs,
        List<RitualAnchorData> anchors,
        List<ItemStack> offeringItems,
        int brazierFuelPower
) {
    this.originBrazierPos = originBrazierPos;
    // Copies each list, so later changes to the caller's lists do not reach this context; the
    // elements themselves are shared.
    this.trayPositions = new ArrayList<>(trayPositions);
    this.litBrazierPositions = new ArrayList<>(litBrazierPositions);
    this.glyphs = new ArrayList<>(glyphs);
    this.anchors = new ArrayList<>(anchors);
    this.offeringItems = new ArrayList<>();
    this.brazierFuelPower = brazierFuelPower;

    // Offerings are rebuilt one stack at a time through m_41777_ rather than copied as a list; a
    // null list or null element throws NullPointerException.
    for (ItemStack stack : offeringItems) {
        this.offeringItems.add(stack.m_41777_());
    }

    // Power starts at zero, so the power getters work before any power calculation sets real
    // values.
    this.powerData = new RitualPowerData(
            0,
            0,
            0,
            0
    );
}

    public BlockPos getOriginBrazierPos() {
        return originBrazierPos;
    }

    public List<BlockPos> getTrayPositions() {
        // Read-only view of the internal list: any add or remove through it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(trayPositions);
    }

    public List<BlockPos> getLitBrazierPositions() {
        return Collections.unmodifiableList(litBrazierPositions);
    }

    public List<RitualGlyphData> getGlyphs() {
        return Collections.unmodifiableList(glyphs);
    }

    public List<RitualAnchorData> getAnchors() {
        return Collections.unmodifiableList(anchors);
    }

    public List<ItemStack> getOfferingItems() {
        return Collections.unmodifiableList(offeringItems);
    }

    public int getBrazierFuelPower() {
        return brazierFuelPower;
    }

    public RitualShape getDetectedShape() {
        return detectedShape;
    }

    public void setDetectedShape(RitualShape detectedShape) {
        this.detectedShape = detectedShape;
    }

    public RitualShapeCapacity getShapeCapacity() {
        return shapeCapacity;
    }

    public void setShapeCapacity(RitualShapeCapacity shapeCapacity) {
        this.shapeCapacity = shapeCapacity;
    }

    public RitualPowerData getPowerData() {
        return powerData;
    }

    /**
     * Passing null here makes every power getter below throw NullPointerException.
     */
    public void setPowerData(RitualPowerData powerData) {
        this.powerData = powerData;
    }

    public int getOfferingPower() {
        return powerData.getOfferingPower();
    }

    public int getAnchorPower() {
        return powerData.getAnchorPower();
    }

    public int getBrazierPower() {
        return powerData.getBrazierPower();
    }

    public int getShapePower() {
        return powerData.getShapePower();
    }

    public int getTotalPower() {
        return powerData.getTotalPower();
    }

    /**
     * Counts come from the stored copies, so they reflect the inputs as they were at construction.
     */
    public int getTrayCount() {
        return trayPositions.size();
    }

    public int getLitBrazierCount() {
        return litBrazierPositions.size();
    }

    public int getGlyphCount() {
        return glyphs.size();
    }

    public int getAnchorCount() {
        return anchors.size();
    }

    public int getOfferingCount() {
        return offeringItems.size();
    }
}
