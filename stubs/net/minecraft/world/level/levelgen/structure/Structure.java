// Stand-in for Minecraft 1.20.1: not the real Structure; declares only what the mod uses.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
