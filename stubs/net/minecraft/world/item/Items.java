// Stand-in for Minecraft 1.20.1: not the real Items; declares only what the mod uses.
package net.minecraft.world.item;

public class Items {
    /** a vanilla item */
    public static final Item f_151049_ = new Item().named("f_151049_");

    /** a vanilla item */
    public static final Item f_151050_ = new Item().named("f_151050_");

    /** a vanilla item */
    public static final Item f_151052_ = new Item().named("f_151052_");

    /** PIGLIN_HEAD */
    public static final Item f_260451_ = new Item().named("piglin_head");

    /** a vanilla item */
    public static final Item f_41837_ = new Item().named("f_41837_");

    /** AIR */
    public static final Item f_41852_ = new Item().named("air");

    /** a vanilla item */
    public static final Item f_41866_ = new Item().named("f_41866_");

    /** a vanilla item */
    public static final Item f_41978_ = new Item().named("f_41978_");

    /** a vanilla item */
    public static final Item f_42000_ = new Item().named("f_42000_");

    /** a vanilla item */
    public static final Item f_42026_ = new Item().named("f_42026_");

    /** a vanilla item */
    public static final Item f_42053_ = new Item().named("f_42053_");

    /** a vanilla item */
    public static final Item f_42054_ = new Item().named("f_42054_");

    /** DRAGON_EGG */
    public static final Item f_42104_ = new Item().named("dragon_egg");

    /** a vanilla item */
    public static final Item f_42130_ = new Item().named("f_42130_");

    /** a vanilla item */
    public static final Item f_42131_ = new Item().named("f_42131_");

    /** a vanilla item */
    public static final Item f_42132_ = new Item().named("f_42132_");

    /** a vanilla item */
    public static final Item f_42133_ = new Item().named("f_42133_");

    /** a vanilla item */
    public static final Item f_42134_ = new Item().named("f_42134_");

    /** a vanilla item */
    public static final Item f_42135_ = new Item().named("f_42135_");

    /** a vanilla item */
    public static final Item f_42136_ = new Item().named("f_42136_");

    /** a vanilla item */
    public static final Item f_42137_ = new Item().named("f_42137_");

    /** a vanilla item */
    public static final Item f_42138_ = new Item().named("f_42138_");

    /** a vanilla item */
    public static final Item f_42139_ = new Item().named("f_42139_");

    /** a vanilla item */
    public static final Item f_42140_ = new Item().named("f_42140_");

    /** a vanilla item */
    public static final Item f_42141_ = new Item().named("f_42141_");

    /** a vanilla item */
    public static final Item f_42142_ = new Item().named("f_42142_");

    /** a vanilla item */
    public static final Item f_42143_ = new Item().named("f_42143_");

    /** a vanilla item */
    public static final Item f_42146_ = new Item().named("f_42146_");

    /** a vanilla item */
    public static final Item f_42147_ = new Item().named("f_42147_");

    /** a vanilla item */
    public static final Item f_42148_ = new Item().named("f_42148_");

    /** a vanilla item */
    public static final Item f_42197_ = new Item().named("f_42197_");

    /** a vanilla item */
    public static final Item f_42198_ = new Item().named("f_42198_");

    /** a vanilla item */
    public static final Item f_42329_ = new Item().named("f_42329_");

    /** a vanilla item */
    public static final Item f_42383_ = new Item().named("f_42383_");

    /** a vanilla item */
    public static final Item f_42385_ = new Item().named("f_42385_");

    /** a vanilla item */
    public static final Item f_42388_ = new Item().named("f_42388_");

    /** a vanilla item */
    public static final Item f_42393_ = new Item().named("f_42393_");

    /** COAL */
    public static final Item f_42413_ = new Item().named("coal");

    /** CHARCOAL */
    public static final Item f_42414_ = new Item().named("charcoal");

    /** DIAMOND */
    public static final Item f_42415_ = new Item().named("diamond");

    /** IRON_INGOT */
    public static final Item f_42416_ = new Item().named("iron_ingot");

    /** GOLD_INGOT */
    public static final Item f_42417_ = new Item().named("gold_ingot");

    /** NETHERITE_INGOT */
    public static final Item f_42418_ = new Item().named("netherite_ingot");

    /** a vanilla item */
    public static final Item f_42447_ = new Item().named("f_42447_");

    /** a vanilla item */
    public static final Item f_42448_ = new Item().named("f_42448_");

    /** a vanilla item */
    public static final Item f_42486_ = new Item().named("f_42486_");

    /** BONE */
    public static final Item f_42500_ = new Item().named("bone");

    /** CLOCK */
    public static final Item f_42524_ = new Item().named("clock");

    /** a vanilla item */
    public static final Item f_42525_ = new Item().named("f_42525_");

    /** ROTTEN_FLESH */
    public static final Item f_42583_ = new Item().named("rotten_flesh");

    /** ENDER_PEARL */
    public static final Item f_42584_ = new Item().named("ender_pearl");

    /** POTION */
    public static final Item f_42589_ = new Item().named("potion");

    /** GLASS_BOTTLE */
    public static final Item f_42590_ = new Item().named("glass_bottle");

    /** EMERALD */
    public static final Item f_42616_ = new Item().named("emerald");

    /** SKELETON_SKULL */
    public static final Item f_42678_ = new Item().named("skeleton_skull");

    /** WITHER_SKELETON_SKULL */
    public static final Item f_42679_ = new Item().named("wither_skeleton_skull");

    /** ZOMBIE_HEAD */
    public static final Item f_42681_ = new Item().named("zombie_head");

    /** CREEPER_HEAD */
    public static final Item f_42682_ = new Item().named("creeper_head");

    /** DRAGON_HEAD */
    public static final Item f_42683_ = new Item().named("dragon_head");

    /** NETHER_STAR */
    public static final Item f_42686_ = new Item().named("nether_star");

    /** a vanilla item */
    public static final Item f_42747_ = new Item().named("f_42747_");

    /** a vanilla item */
    public static final Item f_42777_ = new Item().named("f_42777_");

    /** a vanilla item */
    public static final Item f_42778_ = new Item().named("f_42778_");

    /** a vanilla item */
    public static final Item f_42779_ = new Item().named("f_42779_");
}
