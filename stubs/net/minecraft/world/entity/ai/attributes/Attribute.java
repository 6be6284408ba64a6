// Stand-in for Minecraft 1.20.1: not the real Attribute; declares only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
