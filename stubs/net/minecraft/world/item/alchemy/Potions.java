// Stand-in for Minecraft 1.20.1: not the real Potions; declares only what the mod uses.
package net.minecraft.world.item.alchemy;

public class Potions {
    /** WATER */
    public static final Potion f_43599_ = new Potion("water");
    /** EMPTY */
    public static final Potion f_43598_ = new Potion("empty");
}
