/*
 * Immutable value describing one anchor found around a ritual: its position, the id behind it, a
 * type label and the power it adds.
 */
package com.nortevia.ritual;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

public class RitualAnchorData {
    private final BlockPos pos;
    private final ResourceLocation blockId;
    private final String anchorType;
    private final int power;

    public RitualAnchorData(BlockPos pos, ResourceLocation blockId, String anchorType, int power) {
        this.pos = pos;
        this.blockId = blockId;
        this.anchorType = anchorType;
        this.power = power;
    }

    public BlockPos getPos() {
        return pos;
    }

    public ResourceLocation getBlockId() {
        return blockId;
    }

    public String getAnchorType() {
        return anchorType;
    }

    public int getPower() {
        return power;
    }

    /**
     * Combines the label and the power, e.g. type mob_head with power 3 gives "mob_head +3 power".
     */
    public String getDisplayName() {
        return anchorType + " +" + power + " power";
    }
}
