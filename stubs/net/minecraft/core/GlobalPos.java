// Stand-in for Minecraft 1.20.1: not the real GlobalPos; declares only what the mod uses.
package net.minecraft.core;

public final class GlobalPos {
}
