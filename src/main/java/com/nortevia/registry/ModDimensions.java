/*
 * Defines the level key imode:dungeon and two checks that compare either a level's own dimension
 * key or a given key against it by equals.
 */
package com.nortevia.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

/**
 * Dimension keys for the Dungeon pocket dimension.
 */
public final class ModDimensions {

    private ModDimensions() {}

    /** The dungeon pocket dimension. */
    public static final ResourceKey<Level> DUNGEON =
            ResourceKey.m_135785_(Registries.f_256858_,
                    new ResourceLocation("imode", "dungeon"));

    public static boolean isDungeon(Level level) {
        return level.m_46472_().equals(DUNGEON);
    }

    /**
     * Serves callers holding only a key, without a level; a null argument throws
     * NullPointerException.
     */
    public static boolean isDungeon(ResourceKey<Level> dimension) {
        return dimension.equals(DUNGEON);
    }
}
