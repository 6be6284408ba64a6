// Stand-in for Minecraft 1.20.1: not the real FlyingPathNavigation; declares only what the mod uses.
package net.minecraft.world.entity.ai.navigation;

public class FlyingPathNavigation extends PathNavigation {
}
