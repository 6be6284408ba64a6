// Stand-in for Minecraft 1.20.1: not the real Enchantments; declares only what the mod uses.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceLocation;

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
    public static final Enchantment f_44967_ = new Enchantment(new ResourceLocation("minecraft", "feather_falling"));

    /** RESPIRATION */
    public static final Enchantment f_44970_ = new Enchantment(new ResourceLocation("minecraft", "respiration"));

    /** AQUA_AFFINITY */
    public static final Enchantment f_44971_ = new Enchantment(new ResourceLocation("minecraft", "aqua_affinity"));

    /** DEPTH_STRIDER */
    public static final Enchantment f_44973_ = new Enchantment(new ResourceLocation("minecraft", "depth_strider"));

    /** SOUL_SPEED */
    public static final Enchantment f_44976_ = new Enchantment(new ResourceLocation("minecraft", "soul_speed"));

    /** KNOCKBACK */
    public static final Enchantment f_44980_ = new Enchantment(new ResourceLocation("minecraft", "knockback"));

    /** MOB_LOOTING */
    public static final Enchantment f_44982_ = new Enchantment(new ResourceLocation("minecraft", "looting"));

    /** SWEEPING_EDGE */
    public static final Enchantment f_44983_ = new Enchantment(new ResourceLocation("minecraft", "sweeping"));

    /** UNBREAKING */
    public static final Enchantment f_44986_ = new Enchantment(new ResourceLocation("minecraft", "unbreaking"));

    /** MENDING */
    public static final Enchantment f_44962_ = new Enchantment(new ResourceLocation("minecraft", "mending"));
}
