/*
 * Exposes a copied body's type id, NBT data, width and height.
 */
package com.nortevia.entity;

import net.minecraft.nbt.CompoundTag;

public interface CopiedSpiritBody {
    String getBodyTypeId();

    CompoundTag getBodyData();

    float getBodyWidth();

    float getBodyHeight();
}
