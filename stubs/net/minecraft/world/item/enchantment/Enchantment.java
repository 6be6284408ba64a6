// Stand-in for Minecraft 1.20.1: not the real Enchantment; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

/** An enchantment, known by its id; an item stack stores it under that id with its level. */
public class Enchantment {
    private final String id;
    private final int maxLevel;

    public Enchantment(String id, int maxLevel) {
        this.id = id;
        this.maxLevel = maxLevel;
    }

    /** The enchantment's id, as an item stack's tag stores it. */
    public String id() {
        return id;
    }

    /** getMaxLevel */
    public int m_6586_() {
        return maxLevel;
    }

    @Override
    public String toString() {
        return "Enchantment{" + id + "}";
    }
}
