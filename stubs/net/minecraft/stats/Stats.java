// Stand-in for Minecraft 1.20.1: not the real Stats; declares only what the mod uses.
package net.minecraft.stats;

public class Stats {

    /** INTERACT_WITH_CRAFTING_TABLE */
    public static final net.minecraft.resources.ResourceLocation f_12967_ = new net.minecraft.resources.ResourceLocation("interact_with_crafting_table");

    /** ITEM_USED */
    public static final StatType<net.minecraft.world.item.Item> f_12982_ = new StatType<>("used");

    /** ITEM_USED, by its plain name */
    public static final StatType<net.minecraft.world.item.Item> ITEM_USED = f_12982_;
}
