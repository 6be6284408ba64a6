// Stand-in for Minecraft 1.20.1: not the real Enchantment; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

/** An enchantment, known by its vanilla id; an enchanted stack lists that id and a level in its tag. */
public class Enchantment {
    private final ResourceLocation id;

    public Enchantment(ResourceLocation id) {
        this.id = id;
    }

    /** The id written into a stack's "Enchantments" list. */
    public ResourceLocation id() {
        return id;
    }

    @Override
    public String toString() {
        return "Enchantment{" + id + "}";
    }
}
