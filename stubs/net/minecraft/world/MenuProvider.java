// Stand-in for Minecraft 1.20.1: not the real MenuProvider; declares only what the mod uses.
package net.minecraft.world;

public interface MenuProvider {
}
