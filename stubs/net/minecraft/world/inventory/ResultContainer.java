// Stand-in for Minecraft 1.20.1: not the real ResultContainer; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ResultContainer implements Container {
}
