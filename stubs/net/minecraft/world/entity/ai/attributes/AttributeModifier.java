// Stand-in for Minecraft 1.20.1: not the real AttributeModifier; declares only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
    public enum Operation {
        ADDITION,
        MULTIPLY_BASE,
        MULTIPLY_TOTAL
    }
}
