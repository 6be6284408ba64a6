// Stand-in for Minecraft 1.20.1: not the real BlockTags; declares only what the mod uses.
package net.minecraft.tags;

import net.minecraft.world.level.block.Block;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.registries.Registries;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.registries.ForgeRegistries;
public final class BlockTags {
    /** a vanilla block tag */
    public static final TagKey<Block> f_13035_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13035_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_13106_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13106_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_13041_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_13041_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_144258_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144258_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_144259_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144259_"));
    /** a vanilla block tag */
    public static final TagKey<Block> f_144262_ = TagKey.m_203882_(Registries.f_256747_, new ResourceLocation("minecraft", "f_144262_"));

    /** SAND */
    public static final TagKey<Block> f_13029_ = create("sand");

    /** REPLACEABLE_PLANTS */
    public static final TagKey<Block> f_13038_ = create("replaceable_plants");

    /** GOLD_ORES */
    public static final TagKey<Block> f_13043_ = create("gold_ores");

    /** FENCE_GATES */
    public static final TagKey<Block> f_13055_ = create("fence_gates");

    /** BASE_STONE_OVERWORLD */
    public static final TagKey<Block> f_13061_ = create("base_stone_overworld");

    /** WOODEN_BUTTONS */
    public static final TagKey<Block> f_13092_ = create("wooden_buttons");

    /** WOODEN_DOORS */
    public static final TagKey<Block> f_13095_ = create("wooden_doors");

    /** WOODEN_STAIRS */
    public static final TagKey<Block> f_13096_ = create("wooden_stairs");

    /** WOODEN_FENCES */
    public static final TagKey<Block> f_13098_ = create("wooden_fences");

    /** WOODEN_PRESSURE_PLATES */
    public static final TagKey<Block> f_13100_ = create("wooden_pressure_plates");

    /** WOODEN_TRAPDOORS */
    public static final TagKey<Block> f_13102_ = create("wooden_trapdoors");

    /** SAPLINGS */
    public static final TagKey<Block> f_13104_ = create("saplings");

    /** REDSTONE_ORES */
    public static final TagKey<Block> f_144260_ = create("redstone_ores");

    /** LAPIS_ORES */
    public static final TagKey<Block> f_144261_ = create("lapis_ores");

    /** EMERALD_ORES */
    public static final TagKey<Block> f_144263_ = create("emerald_ores");

    /** COPPER_ORES */
    public static final TagKey<Block> f_144264_ = create("copper_ores");

    /** CANDLES */
    public static final TagKey<Block> f_144265_ = create("candles");

    /** DIRT */
    public static final TagKey<Block> f_144274_ = create("dirt");

    /** MINEABLE_WITH_SHOVEL */
    public static final TagKey<Block> f_144280_ = create("mineable/shovel");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return new TagKey<>(ForgeRegistries.Keys.BLOCKS, new ResourceLocation("minecraft", name));
    }

    /** Which vanilla block ids fill which tag: an id matches by its whole name or its ending. */
    private static final Map<TagKey<Block>, List<String>> CONTENTS = Map.ofEntries(
            Map.entry(f_13029_, List.of("sand", "red_sand", "suspicious_sand")),
            Map.entry(f_13035_, List.of("_leaves")),
            Map.entry(f_13038_, List.of("grass", "fern", "dead_bush", "vine", "tall_grass", "large_fern", "seagrass", "tall_seagrass")),
            Map.entry(f_13041_, List.of("dandelion", "poppy", "azalea", "flowering_azalea", "azalea_leaves", "flowering_azalea_leaves")),
            Map.entry(f_13043_, List.of("gold_ore", "deepslate_gold_ore", "nether_gold_ore")),
            Map.entry(f_13061_, List.of("stone", "granite", "diorite", "andesite", "tuff", "deepslate")),
            Map.entry(f_13104_, List.of("_sapling", "mangrove_propagule", "azalea", "flowering_azalea")),
            Map.entry(f_13106_, List.of("_log", "_wood", "bamboo_block", "stripped_bamboo_block")),
            Map.entry(f_144258_, List.of("iron_ore", "deepslate_iron_ore")),
            Map.entry(f_144259_, List.of("diamond_ore", "deepslate_diamond_ore")),
            Map.entry(f_144260_, List.of("redstone_ore", "deepslate_redstone_ore")),
            Map.entry(f_144261_, List.of("lapis_ore", "deepslate_lapis_ore")),
            Map.entry(f_144262_, List.of("coal_ore", "deepslate_coal_ore")),
            Map.entry(f_144263_, List.of("emerald_ore", "deepslate_emerald_ore")),
            Map.entry(f_144264_, List.of("copper_ore", "deepslate_copper_ore")),
            Map.entry(f_144265_, List.of("candle", "_candle")),
            Map.entry(f_144274_, List.of("dirt", "coarse_dirt", "podzol", "rooted_dirt", "grass_block", "mycelium", "mud", "moss_block")),
            Map.entry(f_144280_, List.of("dirt", "coarse_dirt", "podzol", "rooted_dirt", "grass_block", "mycelium", "mud", "sand", "red_sand",
                    "gravel", "clay", "snow", "snow_block", "soul_sand", "soul_soil", "farmland", "dirt_path", "powder_snow",
                    "suspicious_sand", "suspicious_gravel")));

    static {
        // Tags here are filled once, when this class loads, by matching each minecraft-namespace
        // block id against CONTENTS. Minecraft instead fills tags from data pack tag files when
        // data loads, so in this stub blocks of other namespaces never join a tag. Reading this
        // Blocks field makes Java initialise Blocks before the loop.
        Object loaded = Blocks.f_50016_;
        for (ResourceLocation id : ForgeRegistries.BLOCKS.getKeys()) {
            if (!"minecraft".equals(id.m_135827_())) {
                continue;
            }
            String path = id.m_135815_();
            CONTENTS.forEach((tag, patterns) -> {
                for (String pattern : patterns) {
                    // A pattern that starts with an underscore matches any id ending with it, and
                    // any other pattern matches only the whole id. For example, oak_log joins
                    // f_13106_ through "_log", while stone joins f_13061_ only by its exact name.
                    if (pattern.startsWith("_") ? path.endsWith(pattern) : path.equals(pattern)) {
                        Block.addToTag(tag, ForgeRegistries.BLOCKS.getValue(id));
                        break;
                    }
                }
            });
        }
    }
}
