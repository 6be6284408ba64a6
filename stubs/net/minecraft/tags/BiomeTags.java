// Stand-in for Minecraft 1.20.1: not the real BiomeTags; declares only what the mod uses.
package net.minecraft.tags;

public final class BiomeTags {
}
