// Stand-in for Minecraft 1.20.1: not the real Ingredient; declares only what the mod uses.
package net.minecraft.world.item.crafting;

public class Ingredient {

    /** EMPTY: matches nothing */
    public static final Ingredient f_43901_ = new Ingredient();
}
