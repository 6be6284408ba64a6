// Stand-in for Minecraft 1.20.1: not the real Blocks; declares only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The vanilla blocks the mod names, each a real Block registered under its vanilla id when this
 * class loads. Ids are inferred from how the mod uses each field.
 */
public class Blocks {
    /** WATER */
    public static final Block f_49990_ = register("water", new Block(props()));
    /** LAVA */
    public static final Block f_49991_ = register("lava", new Block(props()));
    /** SAND */
    public static final Block f_49992_ = register("sand", new Block(props()));
    /** RED_SAND */
    public static final Block f_49993_ = register("red_sand", new Block(props()));
    /** GRAVEL */
    public static final Block f_49994_ = register("gravel", new Block(props()));
    /** GOLD_ORE */
    public static final Block f_49995_ = register("gold_ore", new Block(props()));
    /** IRON_ORE */
    public static final Block f_49996_ = register("iron_ore", new Block(props()));
    /** COAL_ORE */
    public static final Block f_49997_ = register("coal_ore", new Block(props()));
    /** NETHER_GOLD_ORE */
    public static final Block f_49998_ = register("nether_gold_ore", new Block(props()));
    /** OAK_LOG */
    public static final Block f_49999_ = register("oak_log", new Block(props()));
    /** SPRUCE_LOG */
    public static final Block f_50000_ = register("spruce_log", new Block(props()));
    /** BIRCH_LOG */
    public static final Block f_50001_ = register("birch_log", new Block(props()));
    /** JUNGLE_LOG */
    public static final Block f_50002_ = register("jungle_log", new Block(props()));
    /** ACACIA_LOG */
    public static final Block f_50003_ = register("acacia_log", new Block(props()));
    /** DARK_OAK_LOG */
    public static final Block f_50004_ = register("dark_oak_log", new Block(props()));
    /** STRIPPED_SPRUCE_LOG */
    public static final Block f_50005_ = register("stripped_spruce_log", new Block(props()));
    /** STRIPPED_BIRCH_LOG */
    public static final Block f_50006_ = register("stripped_birch_log", new Block(props()));
    /** STRIPPED_JUNGLE_LOG */
    public static final Block f_50007_ = register("stripped_jungle_log", new Block(props()));
    /** STRIPPED_ACACIA_LOG */
    public static final Block f_50008_ = register("stripped_acacia_log", new Block(props()));
    /** STRIPPED_DARK_OAK_LOG */
    public static final Block f_50009_ = register("stripped_dark_oak_log", new Block(props()));
    /** STRIPPED_OAK_LOG */
    public static final Block f_50010_ = register("stripped_oak_log", new Block(props()));
    /** OAK_WOOD */
    public static final Block f_50011_ = register("oak_wood", new Block(props()));
    /** SPRUCE_WOOD */
    public static final Block f_50012_ = register("spruce_wood", new Block(props()));
    /** BIRCH_WOOD */
    public static final Block f_50013_ = register("birch_wood", new Block(props()));
    /** JUNGLE_WOOD */
    public static final Block f_50014_ = register("jungle_wood", new Block(props()));
    /** ACACIA_WOOD */
    public static final Block f_50015_ = register("acacia_wood", new Block(props()));
    /** AIR */
    public static final Block f_50016_ = register("air", new Block(props().m_60910_()));
    /** COBWEB */
    public static final Block f_50033_ = register("cobweb", new Block(props()));
    /** GRASS */
    public static final Block f_50034_ = register("grass", new Block(props()));
    /** FERN */
    public static final Block f_50035_ = register("fern", new Block(props()));
    /** DEAD_BUSH */
    public static final Block f_50036_ = register("dead_bush", new Block(props()));
    /** SEAGRASS */
    public static final Block f_50037_ = register("seagrass", new Block(props()));
    /** TALL_SEAGRASS */
    public static final Block f_50038_ = register("tall_seagrass", new Block(props()));
    /** WHITE_WOOL */
    public static final Block f_50041_ = register("white_wool", new Block(props()));
    /** DARK_OAK_WOOD */
    public static final Block f_50043_ = register("dark_oak_wood", new Block(props()));
    /** STRIPPED_OAK_WOOD */
    public static final Block f_50044_ = register("stripped_oak_wood", new Block(props()));
    /** STRIPPED_SPRUCE_WOOD */
    public static final Block f_50045_ = register("stripped_spruce_wood", new Block(props()));
    /** STRIPPED_BIRCH_WOOD */
    public static final Block f_50046_ = register("stripped_birch_wood", new Block(props()));
    /** STRIPPED_JUNGLE_WOOD */
    public static final Block f_50047_ = register("stripped_jungle_wood", new Block(props()));
    /** STRIPPED_ACACIA_WOOD */
    public static final Block f_50048_ = register("stripped_acacia_wood", new Block(props()));
    /** STRIPPED_DARK_OAK_WOOD */
    public static final Block f_50049_ = register("stripped_dark_oak_wood", new Block(props()));
    /** OAK_LEAVES */
    public static final Block f_50050_ = register("oak_leaves", new LeavesBlock(props()));
    /** SPRUCE_LEAVES */
    public static final Block f_50051_ = register("spruce_leaves", new LeavesBlock(props()));
    /** BIRCH_LEAVES */
    public static final Block f_50052_ = register("birch_leaves", new LeavesBlock(props()));
    /** JUNGLE_LEAVES */
    public static final Block f_50053_ = register("jungle_leaves", new LeavesBlock(props()));
    /** ACACIA_LEAVES */
    public static final Block f_50054_ = register("acacia_leaves", new LeavesBlock(props()));
    /** DARK_OAK_LEAVES */
    public static final Block f_50055_ = register("dark_oak_leaves", new LeavesBlock(props()));
    /** GLASS */
    public static final Block f_50058_ = register("glass", new Block(props()));
    /** LAPIS_ORE */
    public static final Block f_50059_ = register("lapis_ore", new Block(props()));
    /** SANDSTONE */
    public static final Block f_50062_ = register("sandstone", new Block(props()));
    /** STONE */
    public static final Block f_50069_ = register("stone", new Block(props()));
    /** BROWN_MUSHROOM */
    public static final Block f_50072_ = register("brown_mushroom", new Block(props()));
    /** RED_MUSHROOM */
    public static final Block f_50073_ = register("red_mushroom", new Block(props()));
    /** MOSSY_COBBLESTONE */
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(props()));
    /** OBSIDIAN */
    public static final Block f_50080_ = register("obsidian", new Block(props()));
    /** TORCH */
    public static final Block f_50081_ = register("torch", new Block(props()));
    /** WALL_TORCH */
    public static final Block f_50082_ = register("wall_torch", new Block(props()));
    /** FIRE */
    public static final Block f_50083_ = register("fire", new Block(props()));
    /** SOUL_FIRE */
    public static final Block f_50084_ = register("soul_fire", new Block(props()));
    /** SPAWNER */
    public static final Block f_50085_ = register("spawner", new Block(props()));
    /** CHEST */
    public static final Block f_50087_ = register("chest", new Block(props()));
    /** DIAMOND_ORE */
    public static final Block f_50089_ = register("diamond_ore", new Block(props()));
    /** WHEAT */
    public static final Block f_50092_ = register("wheat", new Block(props()));
    /** FARMLAND */
    public static final Block f_50093_ = register("farmland", new Block(props()));
    /** LIGHT_BLUE_WOOL */
    public static final Block f_50097_ = register("light_blue_wool", new Block(props()));
    /** YELLOW_WOOL */
    public static final Block f_50098_ = register("yellow_wool", new Block(props()));
    /** PINK_WOOL */
    public static final Block f_50100_ = register("pink_wool", new Block(props()));
    /** PURPLE_WOOL */
    public static final Block f_50104_ = register("purple_wool", new Block(props()));
    /** BLUE_WOOL */
    public static final Block f_50105_ = register("blue_wool", new Block(props()));
    /** GREEN_WOOL */
    public static final Block f_50107_ = register("green_wool", new Block(props()));
    /** RED_WOOL */
    public static final Block f_50108_ = register("red_wool", new Block(props()));
    /** BLACK_WOOL */
    public static final Block f_50109_ = register("black_wool", new Block(props()));
    /** DANDELION */
    public static final Block f_50111_ = register("dandelion", new Block(props()));
    /** POPPY */
    public static final Block f_50112_ = register("poppy", new Block(props()));
    /** GRANITE */
    public static final Block f_50122_ = register("granite", new Block(props()));
    /** SNOW */
    public static final Block f_50125_ = register("snow", new Block(props()));
    /** ICE */
    public static final Block f_50126_ = register("ice", new Block(props()));
    /** SNOW_BLOCK */
    public static final Block f_50127_ = register("snow_block", new Block(props()));
    /** CACTUS */
    public static final Block f_50128_ = register("cactus", new Block(props()));
    /** CLAY */
    public static final Block f_50129_ = register("clay", new Block(props()));
    /** SUGAR_CANE */
    public static final Block f_50130_ = register("sugar_cane", new Block(props()));
    /** OAK_FENCE */
    public static final Block f_50132_ = register("oak_fence", new Block(props()));
    /** NETHERRACK */
    public static final Block f_50134_ = register("netherrack", new Block(props()));
    /** SOUL_SAND */
    public static final Block f_50135_ = register("soul_sand", new Block(props()));
    /** SOUL_SOIL */
    public static final Block f_50136_ = register("soul_soil", new Block(props()));
    /** BASALT */
    public static final Block f_50137_ = register("basalt", new Block(props()));
    /** SOUL_TORCH */
    public static final Block f_50139_ = register("soul_torch", new Block(props()));
    /** SOUL_WALL_TORCH */
    public static final Block f_50140_ = register("soul_wall_torch", new Block(props()));
    /** GLOWSTONE */
    public static final Block f_50141_ = register("glowstone", new Block(props()));
    /** NETHER_PORTAL */
    public static final Block f_50142_ = register("nether_portal", new Block(props().m_60910_()));
    /** REDSTONE_ORE */
    public static final Block f_50173_ = register("redstone_ore", new Block(props()));
    /** REDSTONE_TORCH */
    public static final Block f_50174_ = register("redstone_torch", new Block(props()));
    /** CHAIN */
    public static final Block f_50184_ = register("chain", new Block(props()));
    /** PUMPKIN_STEM */
    public static final Block f_50189_ = register("pumpkin_stem", new Block(props()));
    /** MELON_STEM */
    public static final Block f_50190_ = register("melon_stem", new Block(props()));
    /** VINE */
    public static final Block f_50191_ = register("vine", new Block(props()));
    /** MYCELIUM */
    public static final Block f_50195_ = register("mycelium", new Block(props()));
    /** LILY_PAD */
    public static final Block f_50196_ = register("lily_pad", new Block(props()));
    /** DIORITE */
    public static final Block f_50228_ = register("diorite", new Block(props()));
    /** CARROTS */
    public static final Block f_50249_ = register("carrots", new Block(props()));
    /** POTATOES */
    public static final Block f_50250_ = register("potatoes", new Block(props()));
    /** END_PORTAL */
    public static final Block f_50257_ = register("end_portal", new Block(props()));
    /** END_PORTAL_FRAME */
    public static final Block f_50258_ = register("end_portal_frame", new Block(props()));
    /** END_STONE */
    public static final Block f_50259_ = register("end_stone", new Block(props()));
    /** DRAGON_EGG */
    public static final Block f_50260_ = register("dragon_egg", new Block(props()));
    /** EMERALD_ORE */
    public static final Block f_50264_ = register("emerald_ore", new Block(props()));
    /** COMMAND_BLOCK */
    public static final Block f_50272_ = register("command_block", new Block(props()));
    /** FLOWER_POT */
    public static final Block f_50276_ = register("flower_pot", new FlowerPotBlock(null, null, props()));
    /** SKELETON_SKULL */
    public static final Block f_50310_ = register("skeleton_skull", new Block(props()));
    /** SKELETON_WALL_SKULL */
    public static final Block f_50311_ = register("skeleton_wall_skull", new Block(props()));
    /** WITHER_SKELETON_SKULL */
    public static final Block f_50312_ = register("wither_skeleton_skull", new Block(props()));
    /** WITHER_SKELETON_WALL_SKULL */
    public static final Block f_50313_ = register("wither_skeleton_wall_skull", new Block(props()));
    /** ZOMBIE_HEAD */
    public static final Block f_50314_ = register("zombie_head", new Block(props()));
    /** ZOMBIE_WALL_HEAD */
    public static final Block f_50315_ = register("zombie_wall_head", new Block(props()));
    /** PLAYER_HEAD */
    public static final Block f_50316_ = register("player_head", new Block(props()));
    /** PLAYER_WALL_HEAD */
    public static final Block f_50317_ = register("player_wall_head", new Block(props()));
    /** TRAPPED_CHEST */
    public static final Block f_50325_ = register("trapped_chest", new Block(props()));
    /** REDSTONE_BLOCK */
    public static final Block f_50330_ = register("redstone_block", new Block(props()));
    /** ANDESITE */
    public static final Block f_50334_ = register("andesite", new Block(props()));
    /** WHITE_CARPET */
    public static final Block f_50336_ = register("white_carpet", new CarpetBlock(props()));
    /** ORANGE_CARPET */
    public static final Block f_50337_ = register("orange_carpet", new CarpetBlock(props()));
    /** MAGENTA_CARPET */
    public static final Block f_50338_ = register("magenta_carpet", new CarpetBlock(props()));
    /** LIGHT_BLUE_CARPET */
    public static final Block f_50339_ = register("light_blue_carpet", new CarpetBlock(props()));
    /** YELLOW_CARPET */
    public static final Block f_50340_ = register("yellow_carpet", new CarpetBlock(props()));
    /** LIME_CARPET */
    public static final Block f_50341_ = register("lime_carpet", new CarpetBlock(props()));
    /** PINK_CARPET */
    public static final Block f_50342_ = register("pink_carpet", new CarpetBlock(props()));
    /** GRAY_CARPET */
    public static final Block f_50343_ = register("gray_carpet", new CarpetBlock(props()));
    /** LIGHT_GRAY_CARPET */
    public static final Block f_50344_ = register("light_gray_carpet", new CarpetBlock(props()));
    /** CYAN_CARPET */
    public static final Block f_50345_ = register("cyan_carpet", new CarpetBlock(props()));
    /** PURPLE_CARPET */
    public static final Block f_50346_ = register("purple_carpet", new CarpetBlock(props()));
    /** BLUE_CARPET */
    public static final Block f_50347_ = register("blue_carpet", new CarpetBlock(props()));
    /** BROWN_CARPET */
    public static final Block f_50348_ = register("brown_carpet", new CarpetBlock(props()));
    /** GREEN_CARPET */
    public static final Block f_50349_ = register("green_carpet", new CarpetBlock(props()));
    /** RED_CARPET */
    public static final Block f_50350_ = register("red_carpet", new CarpetBlock(props()));
    /** BLACK_CARPET */
    public static final Block f_50351_ = register("black_carpet", new CarpetBlock(props()));
    /** PACKED_ICE */
    public static final Block f_50354_ = register("packed_ice", new Block(props()));
    /** TALL_GRASS */
    public static final Block f_50359_ = register("tall_grass", new Block(props()));
    /** LARGE_FERN */
    public static final Block f_50360_ = register("large_fern", new Block(props()));
    /** BARRIER */
    public static final Block f_50375_ = register("barrier", new Block(props()));
    /** RED_SANDSTONE */
    public static final Block f_50394_ = register("red_sandstone", new Block(props()));
    /** GRASS_BLOCK */
    public static final Block f_50440_ = register("grass_block", new Block(props()));
    /** BEETROOTS */
    public static final Block f_50444_ = register("beetroots", new Block(props()));
    /** END_GATEWAY */
    public static final Block f_50446_ = register("end_gateway", new Block(props()));
    /** REPEATING_COMMAND_BLOCK */
    public static final Block f_50447_ = register("repeating_command_block", new Block(props()));
    /** CHAIN_COMMAND_BLOCK */
    public static final Block f_50448_ = register("chain_command_block", new Block(props()));
    /** FROSTED_ICE */
    public static final Block f_50449_ = register("frosted_ice", new Block(props()));
    /** MAGMA_BLOCK */
    public static final Block f_50450_ = register("magma_block", new Block(props()));
    /** BONE_BLOCK */
    public static final Block f_50453_ = register("bone_block", new Block(props()));
    /** DIRT */
    public static final Block f_50493_ = register("dirt", new Block(props()));
    /** BLACK_CONCRETE */
    public static final Block f_50505_ = register("black_concrete", new Block(props()));
    /** WHITE_CONCRETE */
    public static final Block f_50542_ = register("white_concrete", new Block(props()));
    /** COARSE_DIRT */
    public static final Block f_50546_ = register("coarse_dirt", new Block(props()));
    /** SEA_PICKLE */
    public static final Block f_50567_ = register("sea_pickle", new Block(props()));
    /** BLUE_ICE */
    public static final Block f_50568_ = register("blue_ice", new Block(props()));
    /** BAMBOO_SAPLING */
    public static final Block f_50570_ = register("bamboo_sapling", new Block(props()));
    /** BAMBOO */
    public static final Block f_50571_ = register("bamboo", new Block(props()));
    /** KELP */
    public static final Block f_50575_ = register("kelp", new Block(props()));
    /** KELP_PLANT */
    public static final Block f_50576_ = register("kelp_plant", new Block(props()));
    /** PODZOL */
    public static final Block f_50599_ = register("podzol", new Block(props()));
    /** BARREL */
    public static final Block f_50618_ = register("barrel", new Block(props()));
    /** BUBBLE_COLUMN */
    public static final Block f_50628_ = register("bubble_column", new Block(props()));
    /** COBBLESTONE */
    public static final Block f_50652_ = register("cobblestone", new Block(props()));
    /** CRIMSON_PLANKS */
    public static final Block f_50655_ = register("crimson_planks", new Block(props()));
    /** WARPED_PLANKS */
    public static final Block f_50656_ = register("warped_planks", new Block(props()));
    /** STRUCTURE_BLOCK */
    public static final Block f_50677_ = register("structure_block", new Block(props()));
    /** JIGSAW */
    public static final Block f_50678_ = register("jigsaw", new Block(props()));
    /** LANTERN */
    public static final Block f_50681_ = register("lantern", new Block(props()));
    /** SOUL_LANTERN */
    public static final Block f_50682_ = register("soul_lantern", new Block(props()));
    /** CAMPFIRE */
    public static final Block f_50683_ = register("campfire", new Block(props()));
    /** SOUL_CAMPFIRE */
    public static final Block f_50684_ = register("soul_campfire", new Block(props()));
    /** OAK_PLANKS */
    public static final Block f_50705_ = register("oak_planks", new Block(props()));
    /** RESPAWN_ANCHOR */
    public static final Block f_50706_ = register("respawn_anchor", new Block(props()));
    /** BLACKSTONE */
    public static final Block f_50730_ = register("blackstone", new Block(props()));
    /** POLISHED_BLACKSTONE_BRICKS */
    public static final Block f_50735_ = register("polished_blackstone_bricks", new Block(props()));
    /** SPRUCE_PLANKS */
    public static final Block f_50741_ = register("spruce_planks", new Block(props()));
    /** BIRCH_PLANKS */
    public static final Block f_50742_ = register("birch_planks", new Block(props()));
    /** JUNGLE_PLANKS */
    public static final Block f_50743_ = register("jungle_planks", new Block(props()));
    /** ACACIA_PLANKS */
    public static final Block f_50744_ = register("acacia_planks", new Block(props()));
    /** DARK_OAK_PLANKS */
    public static final Block f_50745_ = register("dark_oak_planks", new Block(props()));
    /** OAK_SAPLING */
    public static final Block f_50746_ = register("oak_sapling", new SaplingBlock(props()));
    /** SPRUCE_SAPLING */
    public static final Block f_50747_ = register("spruce_sapling", new SaplingBlock(props()));
    /** BIRCH_SAPLING */
    public static final Block f_50748_ = register("birch_sapling", new SaplingBlock(props()));
    /** JUNGLE_SAPLING */
    public static final Block f_50749_ = register("jungle_sapling", new Block(props()));
    /** ACACIA_SAPLING */
    public static final Block f_50750_ = register("acacia_sapling", new Block(props()));
    /** DARK_OAK_SAPLING */
    public static final Block f_50751_ = register("dark_oak_sapling", new Block(props()));
    /** BEDROCK */
    public static final Block f_50752_ = register("bedrock", new Block(props()));
    /** DEEPSLATE_GOLD_ORE */
    public static final Block f_152467_ = register("deepslate_gold_ore", new Block(props()));
    /** DEEPSLATE_IRON_ORE */
    public static final Block f_152468_ = register("deepslate_iron_ore", new Block(props()));
    /** DEEPSLATE_COAL_ORE */
    public static final Block f_152469_ = register("deepslate_coal_ore", new Block(props()));
    /** AZALEA_LEAVES */
    public static final Block f_152470_ = register("azalea_leaves", new LeavesBlock(props()));
    /** FLOWERING_AZALEA_LEAVES */
    public static final Block f_152471_ = register("flowering_azalea_leaves", new LeavesBlock(props()));
    /** DEEPSLATE_LAPIS_ORE */
    public static final Block f_152472_ = register("deepslate_lapis_ore", new Block(props()));
    /** DEEPSLATE_REDSTONE_ORE */
    public static final Block f_152473_ = register("deepslate_redstone_ore", new Block(props()));
    /** DEEPSLATE_DIAMOND_ORE */
    public static final Block f_152474_ = register("deepslate_diamond_ore", new Block(props()));
    /** DEEPSLATE_EMERALD_ORE */
    public static final Block f_152479_ = register("deepslate_emerald_ore", new Block(props()));
    /** LIGHT */
    public static final Block f_152480_ = register("light", new LightBlock(props()));
    /** DIRT_PATH */
    public static final Block f_152481_ = register("dirt_path", new Block(props()));
    /** CANDLE */
    public static final Block f_152482_ = register("candle", new CandleBlock(props()));
    /** WHITE_CANDLE */
    public static final Block f_152483_ = register("white_candle", new CandleBlock(props()));
    /** AMETHYST_BLOCK */
    public static final Block f_152490_ = register("amethyst_block", new Block(props()));
    /** BUDDING_AMETHYST */
    public static final Block f_152491_ = register("budding_amethyst", new Block(props()));
    /** AMETHYST_CLUSTER */
    public static final Block f_152492_ = register("amethyst_cluster", new Block(props()));
    /** LARGE_AMETHYST_BUD */
    public static final Block f_152493_ = register("large_amethyst_bud", new Block(props()));
    /** MEDIUM_AMETHYST_BUD */
    public static final Block f_152494_ = register("medium_amethyst_bud", new Block(props()));
    /** SMALL_AMETHYST_BUD */
    public static final Block f_152495_ = register("small_amethyst_bud", new Block(props()));
    /** TUFF */
    public static final Block f_152496_ = register("tuff", new Block(props()));
    /** CALCITE */
    public static final Block f_152497_ = register("calcite", new Block(props()));
    /** POWDER_SNOW */
    public static final Block f_152499_ = register("powder_snow", new Block(props()));
    /** SCULK_SENSOR */
    public static final Block f_152500_ = register("sculk_sensor", new Block(props()));
    /** COPPER_ORE */
    public static final Block f_152505_ = register("copper_ore", new Block(props()));
    /** DEEPSLATE_COPPER_ORE */
    public static final Block f_152506_ = register("deepslate_copper_ore", new Block(props()));
    /** PURPLE_CANDLE */
    public static final Block f_152519_ = register("purple_candle", new CandleBlock(props()));
    /** RED_CANDLE */
    public static final Block f_152523_ = register("red_candle", new CandleBlock(props()));
    /** BLACK_CANDLE */
    public static final Block f_152524_ = register("black_candle", new CandleBlock(props()));
    /** DRIPSTONE_BLOCK */
    public static final Block f_152537_ = register("dripstone_block", new Block(props()));
    /** AZALEA */
    public static final Block f_152541_ = register("azalea", new Block(props()));
    /** FLOWERING_AZALEA */
    public static final Block f_152542_ = register("flowering_azalea", new Block(props()));
    /** MOSS_CARPET */
    public static final Block f_152543_ = register("moss_carpet", new CarpetBlock(props()));
    /** MOSS_BLOCK */
    public static final Block f_152544_ = register("moss_block", new Block(props()));
    /** ROOTED_DIRT */
    public static final Block f_152549_ = register("rooted_dirt", new Block(props()));
    /** DEEPSLATE */
    public static final Block f_152550_ = register("deepslate", new Block(props()));
    /** COBBLED_DEEPSLATE */
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(props()));
    /** MANGROVE_PROPAGULE */
    public static final Block f_220831_ = register("mangrove_propagule", new Block(props()));
    /** MANGROVE_LOG */
    public static final Block f_220832_ = register("mangrove_log", new Block(props()));
    /** STRIPPED_MANGROVE_LOG */
    public static final Block f_220835_ = register("stripped_mangrove_log", new Block(props()));
    /** MANGROVE_WOOD */
    public static final Block f_220836_ = register("mangrove_wood", new Block(props()));
    /** STRIPPED_MANGROVE_WOOD */
    public static final Block f_220837_ = register("stripped_mangrove_wood", new Block(props()));
    /** MANGROVE_LEAVES */
    public static final Block f_220838_ = register("mangrove_leaves", new LeavesBlock(props()));
    /** PACKED_MUD */
    public static final Block f_220843_ = register("packed_mud", new Block(props()));
    /** SCULK */
    public static final Block f_220855_ = register("sculk", new Block(props()));
    /** SCULK_CATALYST */
    public static final Block f_220857_ = register("sculk_catalyst", new Block(props()));
    /** SCULK_SHRIEKER */
    public static final Block f_220858_ = register("sculk_shrieker", new Block(props()));
    /** MUD */
    public static final Block f_220864_ = register("mud", new Block(props()));
    /** MANGROVE_PLANKS */
    public static final Block f_220865_ = register("mangrove_planks", new Block(props()));
    /** BAMBOO_PLANKS */
    public static final Block f_244477_ = register("bamboo_planks", new Block(props()));
    /** STRIPPED_BAMBOO_BLOCK */
    public static final Block f_256740_ = register("stripped_bamboo_block", new Block(props()));
    /** BAMBOO_BLOCK */
    public static final Block f_256831_ = register("bamboo_block", new Block(props()));
    /** CHERRY_LEAVES */
    public static final Block f_271115_ = register("cherry_leaves", new LeavesBlock(props()));
    /** STRIPPED_CHERRY_WOOD */
    public static final Block f_271145_ = register("stripped_cherry_wood", new Block(props()));
    /** CHERRY_LOG */
    public static final Block f_271170_ = register("cherry_log", new Block(props()));
    /** CHERRY_PLANKS */
    public static final Block f_271304_ = register("cherry_planks", new Block(props()));
    /** STRIPPED_CHERRY_LOG */
    public static final Block f_271326_ = register("stripped_cherry_log", new Block(props()));
    /** CHERRY_SAPLING */
    public static final Block f_271334_ = register("cherry_sapling", new Block(props()));
    /** CHERRY_WOOD */
    public static final Block f_271348_ = register("cherry_wood", new Block(props()));
    /** SUSPICIOUS_SAND */
    public static final Block f_271439_ = register("suspicious_sand", new Block(props()));
    /** SUSPICIOUS_GRAVEL */
    public static final Block f_276445_ = register("suspicious_gravel", new Block(props()));

    /**
     * Every block here gets the same default properties from this one factory, apart from the
     * extra m_60910_ call on the air and nether portal fields. The public Blocks class builds
     * separate properties for each block, such as strength, sound and map colour. So in this stub,
     * blocks differ only by their Java class and id, not by any property.
     */
    private static BlockBehaviour.Properties props() {
        return BlockBehaviour.Properties.m_284310_();
    }

    /**
     * The stub registers each block into ForgeRegistries.BLOCKS under the "minecraft" namespace as
     * its static field initialises. The public Blocks class instead registers into the built-in
     * block registry, BuiltInRegistries.BLOCK, not into a Forge registry.
     */
    private static Block register(String id, Block block) {
        ((MappedRegistry<Block>) ForgeRegistries.BLOCKS).register(new ResourceLocation("minecraft", id), block);
        return block;
    }

    /** WATER, by its plain name */
    public static final Block WATER = f_49990_;
    /** LAVA, by its plain name */
    public static final Block LAVA = f_49991_;
    /** STONE, by its plain name */
    public static final Block STONE = f_50069_;
    /** AIR, by its plain name */
    public static final Block AIR = f_50016_;
}
