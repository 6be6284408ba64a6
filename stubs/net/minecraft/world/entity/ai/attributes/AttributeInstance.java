// Stand-in for Minecraft 1.20.1: not the real AttributeInstance; declares only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

public class AttributeInstance {
}
