/*
 * Reports whether the biome at a position has one fixed biome tag, returning false instead of
 * failing when the level or position is null.
 */
package com.nortevia.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.ServerLevelAccessor;

public final class FairyNatureHelper {

    private FairyNatureHelper() {
    }

    public static boolean isForestNature(ServerLevelAccessor level, BlockPos pos) {
        return level != null && pos != null
                && level.m_204166_(pos).m_203656_(BiomeTags.f_207611_);
    }
}
