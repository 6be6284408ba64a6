// Stand-in for Minecraft 1.20.1: not the real ResultContainer; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

/** The one-slot container a crafting result sits in. */
public class ResultContainer extends SimpleContainer implements Container {
    public ResultContainer() {
        super(1);
    }

    private net.minecraft.world.item.crafting.Recipe<?> recipeUsed;

    /** setRecipeUsed: remembers the recipe; the stand-in has no limited crafting, so every recipe may be used */
    public boolean m_40135_(net.minecraft.world.level.Level level, net.minecraft.server.level.ServerPlayer player, net.minecraft.world.item.crafting.Recipe<?> recipe) {
        recipeUsed = recipe;
        return true;
    }
}
