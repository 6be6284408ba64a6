/*
 * Decides what a herb yields when harvested, based on whether the current day or night phase
 * matches the herb's window. Disabled herbology yields nothing, a matching window returns the
 * normal drops unchanged, and any other case yields exactly one seed item.
 */
package com.nortevia.block;

import com.nortevia.config.IModeFeatures;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.storage.loot.LootParams;

public final class HerbHarvesting {
    private HerbHarvesting() {}

    /**
     * Only two windows exist, and at any moment exactly one of them matches.
     */
    public enum HarvestWindow {
        DAY,
        NIGHT;

        public boolean matches(ServerLevel level) {
            // DAY matches when m_46461_ is true and NIGHT when it is false.
            return this == DAY ? level.m_46461_() : !level.m_46461_();
        }
    }

    public static List<ItemStack> dropsForWindow(LootParams.Builder builder, HarvestWindow harvestWindow, ItemLike seedItem, List<ItemStack> normalDrops) {
        // The level is read from the builder before the feature check, though it is only used for
        // the window test.
        ServerLevel level = builder.m_287258_();
        if (!IModeFeatures.herbologyEnabled()) {
            return List.of();
        }

        if (harvestWindow.matches(level)) {
            // The caller's list is returned as is, not copied.
            return normalDrops;
        }

        return List.of(new ItemStack(seedItem, 1));
    }
}
