// Stand-in for Minecraft 1.20.1: not the real Enchantments; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike vanilla, each constant is just an unregistered id and max level, with no rarity, slots or
 * category.
 */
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

    /** FALL_PROTECTION */
    public static final Enchantment f_44967_ = new Enchantment("minecraft:feather_falling", 4);

    /** RESPIRATION */
    public static final Enchantment f_44970_ = new Enchantment("minecraft:respiration", 3);

    /** AQUA_AFFINITY */
    public static final Enchantment f_44971_ = new Enchantment("minecraft:aqua_affinity", 1);

    /** DEPTH_STRIDER */
    public static final Enchantment f_44973_ = new Enchantment("minecraft:depth_strider", 3);

    /** SOUL_SPEED */
    public static final Enchantment f_44976_ = new Enchantment("minecraft:soul_speed", 3);

    /** KNOCKBACK */
    public static final Enchantment f_44980_ = new Enchantment("minecraft:knockback", 2);

    /** MOB_LOOTING */
    public static final Enchantment f_44982_ = new Enchantment("minecraft:looting", 3);

    /** SWEEPING_EDGE */
    public static final Enchantment f_44983_ = new Enchantment("minecraft:sweeping", 3);

    /** UNBREAKING */
    public static final Enchantment f_44986_ = new Enchantment("minecraft:unbreaking", 3);

    /** MENDING */
    public static final Enchantment f_44962_ = new Enchantment("minecraft:mending", 1);
}
