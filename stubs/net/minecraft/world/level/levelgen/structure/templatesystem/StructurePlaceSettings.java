// Stand-in for Minecraft 1.20.1: not the real StructurePlaceSettings; declares only what the mod uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructurePlaceSettings {
}
