// Stand-in for Minecraft 1.20.1: not the real Potion; only what the mod uses.
package net.minecraft.world.item.alchemy;

/** A kind of potion, known by name. */
public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    /** The potion's name, as written in a potion item's "Potion" tag. */
    public String name() {
        return name;
    }
}
