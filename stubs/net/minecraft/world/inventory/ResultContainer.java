// Stand-in for Minecraft 1.20.1: not the real ResultContainer; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;

/** The one-slot container a crafting result sits in. */
public class ResultContainer extends SimpleContainer implements Container {
    public ResultContainer() {
        super(1);
    }
}
