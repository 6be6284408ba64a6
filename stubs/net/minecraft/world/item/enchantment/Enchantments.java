// Stand-in for Minecraft 1.20.1: not the real Enchantments; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

public class Enchantments {

    /** ALL_DAMAGE_PROTECTION */
    public static final Enchantment f_44965_ = new Enchantment("minecraft:protection", 4);

    /** THORNS */
    public static final Enchantment f_44972_ = new Enchantment("minecraft:thorns", 3);

    /** SHARPNESS */
    public static final Enchantment f_44977_ = new Enchantment("minecraft:sharpness", 5);

    /** FIRE_ASPECT */
    public static final Enchantment f_44981_ = new Enchantment("minecraft:fire_aspect", 2);

    /** SILK_TOUCH */
    public static final Enchantment f_44985_ = new Enchantment("minecraft:silk_touch", 1);
}
