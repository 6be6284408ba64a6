// Stand-in for Minecraft 1.20.1: not the real Items; declares only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /** AMETHYST_SHARD */
    public static final Item f_151049_ = item("amethyst_shard");
    /** RAW_IRON */
    public static final Item f_151050_ = item("raw_iron");
    /** COPPER_INGOT */
    public static final Item f_151052_ = item("copper_ingot");
    /** PIGLIN_HEAD */
    public static final Item f_260451_ = item("piglin_head");
    /** OAK_LOG */
    public static final Item f_41837_ = block("oak_log", Blocks.f_49999_);
    /** AIR */
    public static final Item f_41852_ = block("air", Blocks.f_50016_);
    /** DEAD_BUSH */
    public static final Item f_41866_ = block("dead_bush", Blocks.f_50036_);
    /** REDSTONE_TORCH */
    public static final Item f_41978_ = block("redstone_torch", Blocks.f_50174_);
    /** TORCH */
    public static final Item f_42000_ = block("torch", Blocks.f_50081_);
    /** CHAIN */
    public static final Item f_42026_ = block("chain", Blocks.f_50184_);
    /** SOUL_TORCH */
    public static final Item f_42053_ = block("soul_torch", Blocks.f_50139_);
    /** GLOWSTONE */
    public static final Item f_42054_ = block("glowstone", Blocks.f_50141_);
    /** DRAGON_EGG */
    public static final Item f_42104_ = block("dragon_egg", Blocks.f_50260_);
    /** WHITE_CARPET */
    public static final Item f_42130_ = block("white_carpet", Blocks.f_50336_);
    /** ORANGE_CARPET */
    public static final Item f_42131_ = block("orange_carpet", Blocks.f_50337_);
    /** MAGENTA_CARPET */
    public static final Item f_42132_ = block("magenta_carpet", Blocks.f_50338_);
    /** LIGHT_BLUE_CARPET */
    public static final Item f_42133_ = block("light_blue_carpet", Blocks.f_50339_);
    /** YELLOW_CARPET */
    public static final Item f_42134_ = block("yellow_carpet", Blocks.f_50340_);
    /** LIME_CARPET */
    public static final Item f_42135_ = block("lime_carpet", Blocks.f_50341_);
    /** PINK_CARPET */
    public static final Item f_42136_ = block("pink_carpet", Blocks.f_50342_);
    /** GRAY_CARPET */
    public static final Item f_42137_ = block("gray_carpet", Blocks.f_50343_);
    /** LIGHT_GRAY_CARPET */
    public static final Item f_42138_ = block("light_gray_carpet", Blocks.f_50344_);
    /** CYAN_CARPET */
    public static final Item f_42139_ = block("cyan_carpet", Blocks.f_50345_);
    /** PURPLE_CARPET */
    public static final Item f_42140_ = block("purple_carpet", Blocks.f_50346_);
    /** BLUE_CARPET */
    public static final Item f_42141_ = block("blue_carpet", Blocks.f_50347_);
    /** BROWN_CARPET */
    public static final Item f_42142_ = block("brown_carpet", Blocks.f_50348_);
    /** GREEN_CARPET */
    public static final Item f_42143_ = block("green_carpet", Blocks.f_50349_);
    /** ANVIL */
    public static final Item f_42146_ = item("anvil");
    /** CHIPPED_ANVIL */
    public static final Item f_42147_ = item("chipped_anvil");
    /** DAMAGED_ANVIL */
    public static final Item f_42148_ = item("damaged_anvil");
    /** RED_CARPET */
    public static final Item f_42197_ = block("red_carpet", Blocks.f_50350_);
    /** BLACK_CARPET */
    public static final Item f_42198_ = block("black_carpet", Blocks.f_50351_);
    /** EXPERIENCE_BOTTLE */
    public static final Item f_42329_ = block("dirt", Blocks.f_50493_);
    /** IRON_SWORD */
    public static final Item f_42383_ = item("iron_sword");
    /** IRON_PICKAXE */
    public static final Item f_42385_ = register("iron_pickaxe", new PickaxeItem(Tiers.IRON, 1, -2.8F, new Item.Properties()));
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = item("diamond_sword");
    /** NETHERITE_SWORD */
    public static final Item f_42393_ = item("netherite_sword");
    /** COAL */
    public static final Item f_42413_ = item("coal");
    /** CHARCOAL */
    public static final Item f_42414_ = item("charcoal");
    /** DIAMOND */
    public static final Item f_42415_ = item("diamond");
    /** IRON_INGOT */
    public static final Item f_42416_ = item("iron_ingot");
    /** GOLD_INGOT */
    public static final Item f_42417_ = item("gold_ingot");
    /** NETHERITE_INGOT */
    public static final Item f_42418_ = item("netherite_ingot");
    /** WATER_BUCKET */
    public static final Item f_42447_ = item("water_bucket");
    /** LAVA_BUCKET */
    public static final Item f_42448_ = item("lava_bucket");
    /** COOKED_PORKCHOP */
    public static final Item f_42486_ = item("cooked_porkchop");
    /** BONE */
    public static final Item f_42500_ = item("bone");
    /** CLOCK */
    public static final Item f_42524_ = item("clock");
    /** GLOWSTONE_DUST */
    public static final Item f_42525_ = item("glowstone_dust");
    /** ROTTEN_FLESH */
    public static final Item f_42583_ = item("rotten_flesh");
    /** ENDER_PEARL */
    public static final Item f_42584_ = item("ender_pearl");
    /** POTION */
    public static final Item f_42589_ = item("potion");
    /** GLASS_BOTTLE */
    public static final Item f_42590_ = item("glass_bottle");
    /** EMERALD */
    public static final Item f_42616_ = item("emerald");
    /** SKELETON_SKULL */
    public static final Item f_42678_ = block("skeleton_skull", Blocks.f_50310_);
    /** WITHER_SKELETON_SKULL */
    public static final Item f_42679_ = block("wither_skeleton_skull", Blocks.f_50312_);
    /** ZOMBIE_HEAD */
    public static final Item f_42681_ = block("zombie_head", Blocks.f_50314_);
    /** CREEPER_HEAD */
    public static final Item f_42682_ = item("creeper_head");
    /** DRAGON_HEAD */
    public static final Item f_42683_ = item("dragon_head");
    /** NETHER_STAR */
    public static final Item f_42686_ = item("nether_star");
    /** TOTEM_OF_UNDYING */
    public static final Item f_42747_ = item("totem_of_undying");
    /** BELL */
    public static final Item f_42777_ = item("bell");
    /** LANTERN */
    public static final Item f_42778_ = block("lantern", Blocks.f_50681_);
    /** SOUL_LANTERN */
    public static final Item f_42779_ = block("soul_lantern", Blocks.f_50682_);

    /** COPPER_ORE */
    public static final Item f_150965_ = block("copper_ore", Blocks.f_152505_);

    /** RAW_GOLD */
    public static final Item f_151053_ = item("raw_gold");

    /** CANDLE */
    public static final Item f_151065_ = block("candle", Blocks.f_152482_);

    /** GLOW_INK_SAC */
    public static final Item f_151079_ = item("glow_ink_sac");

    /** RED_CANDLE */
    public static final Item f_151081_ = block("red_candle", Blocks.f_152523_);

    /** BLACK_CANDLE */
    public static final Item f_151082_ = block("black_candle", Blocks.f_152524_);

    /** GOLD_ORE */
    public static final Item f_41833_ = block("gold_ore", Blocks.f_49995_);

    /** IRON_ORE */
    public static final Item f_41834_ = block("iron_ore", Blocks.f_49996_);

    /** COAL_ORE */
    public static final Item f_41835_ = block("coal_ore", Blocks.f_49997_);

    /** LAPIS_ORE */
    public static final Item f_41853_ = block("lapis_ore", Blocks.f_50059_);

    /** COBWEB */
    public static final Item f_41863_ = block("cobweb", Blocks.f_50033_);

    /** GOLD_BLOCK */
    public static final Item f_41912_ = item("gold_block");

    /** REDSTONE_ORE */
    public static final Item f_41977_ = block("redstone_ore", Blocks.f_50173_);

    /** DIAMOND_ORE */
    public static final Item f_42010_ = block("diamond_ore", Blocks.f_50089_);

    /** DARK_OAK_BUTTON */
    public static final Item f_42089_ = item("dark_oak_button");

    /** EMERALD_ORE */
    public static final Item f_42107_ = block("emerald_ore", Blocks.f_50264_);

    /** SPAWNER */
    public static final Item f_42276_ = block("spawner", Blocks.f_50085_);

    /** STRING */
    public static final Item f_42401_ = item("string");

    /** FEATHER */
    public static final Item f_42402_ = item("feather");

    /** WHEAT_SEEDS */
    public static final Item f_42404_ = item("wheat_seeds");

    /** BREAD */
    public static final Item f_42406_ = item("bread");

    /** LEATHER_HELMET */
    public static final Item f_42407_ = item("leather_helmet");

    /** LEATHER_CHESTPLATE */
    public static final Item f_42408_ = item("leather_chestplate");

    /** APPLE */
    public static final Item f_42410_ = item("apple");

    /** BOW */
    public static final Item f_42411_ = item("bow");

    /** ARROW */
    public static final Item f_42412_ = item("arrow");

    /** WOODEN_SWORD */
    public static final Item f_42420_ = item("wooden_sword");

    /** STONE_SWORD */
    public static final Item f_42425_ = item("stone_sword");

    /** GOLDEN_SWORD */
    public static final Item f_42430_ = item("golden_sword");

    /** GOLDEN_APPLE */
    public static final Item f_42436_ = item("golden_apple");

    /** ENCHANTED_GOLDEN_APPLE */
    public static final Item f_42437_ = item("enchanted_golden_apple");

    /** BUCKET */
    public static final Item f_42446_ = item("bucket");

    /** LEATHER */
    public static final Item f_42454_ = item("leather");

    /** LEATHER_LEGGINGS */
    public static final Item f_42462_ = item("leather_leggings");

    /** LEATHER_BOOTS */
    public static final Item f_42463_ = item("leather_boots");

    /** CHAINMAIL_HELMET */
    public static final Item f_42464_ = item("chainmail_helmet");

    /** CHAINMAIL_CHESTPLATE */
    public static final Item f_42465_ = item("chainmail_chestplate");

    /** CHAINMAIL_LEGGINGS */
    public static final Item f_42466_ = item("chainmail_leggings");

    /** CHAINMAIL_BOOTS */
    public static final Item f_42467_ = item("chainmail_boots");

    /** IRON_HELMET */
    public static final Item f_42468_ = item("iron_helmet");

    /** IRON_CHESTPLATE */
    public static final Item f_42469_ = item("iron_chestplate");

    /** IRON_LEGGINGS */
    public static final Item f_42470_ = item("iron_leggings");

    /** IRON_BOOTS */
    public static final Item f_42471_ = item("iron_boots");

    /** DIAMOND_HELMET */
    public static final Item f_42472_ = item("diamond_helmet");

    /** DIAMOND_CHESTPLATE */
    public static final Item f_42473_ = item("diamond_chestplate");

    /** DIAMOND_LEGGINGS */
    public static final Item f_42474_ = item("diamond_leggings");

    /** DIAMOND_BOOTS */
    public static final Item f_42475_ = item("diamond_boots");

    /** GOLDEN_HELMET */
    public static final Item f_42476_ = item("golden_helmet");

    /** GOLDEN_CHESTPLATE */
    public static final Item f_42477_ = item("golden_chestplate");

    /** GOLDEN_LEGGINGS */
    public static final Item f_42478_ = item("golden_leggings");

    /** GOLDEN_BOOTS */
    public static final Item f_42479_ = item("golden_boots");

    /** NETHERITE_HELMET */
    public static final Item f_42480_ = item("netherite_helmet");

    /** NETHERITE_CHESTPLATE */
    public static final Item f_42481_ = item("netherite_chestplate");

    /** NETHERITE_LEGGINGS */
    public static final Item f_42482_ = item("netherite_leggings");

    /** NETHERITE_BOOTS */
    public static final Item f_42483_ = item("netherite_boots");

    /** BONE_MEAL */
    public static final Item f_42499_ = item("bone_meal");

    /** SUGAR */
    public static final Item f_42501_ = item("sugar");

    /** PAPER */
    public static final Item f_42516_ = item("paper");

    /** BOOK */
    public static final Item f_42517_ = item("book");

    /** COD */
    public static final Item f_42526_ = item("cod");

    /** SALMON */
    public static final Item f_42527_ = item("salmon");

    /** TROPICAL_FISH */
    public static final Item f_42528_ = item("tropical_fish");

    /** PUFFERFISH */
    public static final Item f_42529_ = item("pufferfish");

    /** COOKED_COD */
    public static final Item f_42530_ = item("cooked_cod");

    /** COOKED_SALMON */
    public static final Item f_42531_ = item("cooked_salmon");

    /** ENDER_EYE */
    public static final Item f_42545_ = item("ender_eye");

    /** COOKED_BEEF */
    public static final Item f_42580_ = item("cooked_beef");

    /** COOKED_CHICKEN */
    public static final Item f_42582_ = item("cooked_chicken");

    /** GOLD_NUGGET */
    public static final Item f_42587_ = item("gold_nugget");

    /** SPIDER_EYE */
    public static final Item f_42591_ = item("spider_eye");

    /** FIRE_CHARGE */
    public static final Item f_42613_ = item("fire_charge");

    /** POTATO */
    public static final Item f_42620_ = item("potato");

    /** COOKED_MUTTON */
    public static final Item f_42659_ = item("cooked_mutton");

    /** PLAYER_HEAD */
    public static final Item f_42680_ = block("player_head", Blocks.f_50316_);

    /** FIREWORK_ROCKET */
    public static final Item f_42688_ = item("firework_rocket");

    /** FIREWORK_STAR */
    public static final Item f_42689_ = item("firework_star");

    /** COOKED_RABBIT */
    public static final Item f_42698_ = item("cooked_rabbit");

    /** SHIELD */
    public static final Item f_42740_ = item("shield");

    /** IRON_NUGGET */
    public static final Item f_42749_ = item("iron_nugget");

    /** CAMPFIRE */
    public static final Item f_42781_ = block("campfire", Blocks.f_50683_);

    /** SOUL_CAMPFIRE */
    public static final Item f_42782_ = block("soul_campfire", Blocks.f_50684_);

    /** HONEY_BOTTLE */
    public static final Item f_42799_ = item("honey_bottle");

    private static Item item(String id) {
        // Every item made here is a plain Item with default properties, so each stacks to 64 and
        // has no durability or food. In Minecraft, swords, armour and the shield wear out and
        // stack to one, and the apple, bread and cooked meats are edible. Anvils, the gold block,
        // the bell, the dark oak button and the creeper and dragon heads are also made here as
        // plain items, not block items as in Minecraft.
        return register(id, new Item(new Item.Properties()));
    }

    private static Item block(String id, Block block) {
        return register(id, new BlockItem(block, new Item.Properties()));
    }

    private static Item register(String id, Item item) {
        ((MappedRegistry<Item>) ForgeRegistries.ITEMS).register(new ResourceLocation("minecraft", id), item);
        return item;
    }
    /** dandelion: a small flower's block item (in the flowers tag) */
    public static final Item f_41939_ = block("dandelion", Blocks.f_50111_);
    /** poppy: a small flower's block item (in the flowers tag) */
    public static final Item f_41940_ = block("poppy", Blocks.f_50112_);
    /** FLOWER_POT: the empty pot's block item, which potted plants' loot tables give back */
    public static final Item f_42618_ = block("flower_pot", Blocks.f_50276_);
}
