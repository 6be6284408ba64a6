/*
 * Registers the mod's items under the "imode" namespace through one Forge DeferredRegister, and
 * builds the text pages of the in-game Codex and the rite books. Each public static field queues a
 * supplier in field order. The suppliers run only when the item registry event fires, after
 * register(eventBus) has attached ITEMS, so ModBlocks and ModEntities holders are read lazily
 * inside them. The Codex item's supplier calls riteBook0Pages, which adds chapter pages through
 * the add... helpers, records each chapter's first page from pages.size(), and then back-fills the
 * reserved index pages. Ritual pages come from one table, built by addRitualEntries and sorted by
 * sortedRitualEntries, which the Codex and riteBook2Pages share; rite(), diagram() and the shape
 * helpers turn each ritual into strings through RiteBookShapeRenderer.
 */
package com.nortevia.registry;

import com.nortevia.familiar.FamiliarData;
import com.nortevia.item.AncientRemainsItem;
import com.nortevia.item.BindingNeedleItem;
import com.nortevia.item.BloodboundCoinItem;
import com.nortevia.item.ChalkItem;
import com.nortevia.item.ConstructItem;
import com.nortevia.item.ContractItem;
import com.nortevia.item.CoordinateStoneItem;
import com.nortevia.item.CursedBloodItem;
import com.nortevia.item.CursedManaCarpetItem;
import com.nortevia.item.DeathKnellItem;
import com.nortevia.item.FamiliarCharmItem;
import com.nortevia.item.GrimoireItem;
import com.nortevia.item.IModeArmorItem;
import com.nortevia.item.IModeArmorMaterials;
import com.nortevia.item.InfiniteDirtItem;
import com.nortevia.item.InfiniteHammerItem;
import com.nortevia.item.NightshadeBerriesItem;
import com.nortevia.item.OccultHamItem;
import com.nortevia.item.OssuaryCoreItem;
import com.nortevia.item.OssuaryCoreTier;
import com.nortevia.item.PlayerBloodItem;
import com.nortevia.item.RiteBookItem;
import com.nortevia.item.SaltItem;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.item.SpiritJarItem;
import com.nortevia.item.StabilizedEnderPearlItem;
import com.nortevia.item.UnidentifiedAncientRemainsItem;
import com.nortevia.item.WeirdCoinItem;
import com.nortevia.item.WitchPotionItem;
import com.nortevia.item.WitchRelicItem;
import com.nortevia.item.WitchSwordItem;
import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.ritual.RiteBookShapeRenderer;
import com.nortevia.ritual.RitualManaCosts;
import com.nortevia.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemNameBlockItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All members are static. Field initializers and the static block run top to bottom on first class
 * access, and that is also the order in which entries enter ITEMS. The page builders reached from
 * the RITE_BOOK_0 supplier run during item registration, not at class load, so anything they read,
 * such as RitualManaCosts or SpellDefinition, is only touched once the registry event fires.
 */
public class ModItems {
    /**
     * The one register that every field below feeds. Each ITEMS.register call returns a
     * RegistryObject at once but only stores the supplier; the Item is built when Forge fires the
     * item registry event, so none of these fields holds an item before then. Registry ids must be
     * unique within the "imode" namespace, and registration follows the textual order of the
     * static initializers.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "imode");
    /**
     * Each chalk pairs a colour key with its five glyph blocks, listed from 1 to 5, and ChalkItem
     * receives that list in this order. The ModBlocks fields are read only when the supplier runs,
     * after blocks are registered, so this class does not force ModBlocks to initialise first. All
     * six chalks use the same m_41503_(192) property call, so keep the six lines in step when
     * changing one.
     */
    public static final RegistryObject<Item> WHITE_CHALK = ITEMS.register("white_chalk", () -> new ChalkItem("white", List.of(ModBlocks.WHITE_CHALK_GLYPH_1, ModBlocks.WHITE_CHALK_GLYPH_2, ModBlocks.WHITE_CHALK_GLYPH_3, ModBlocks.WHITE_CHALK_GLYPH_4, ModBlocks.WHITE_CHALK_GLYPH_5), new Item.Properties().m_41503_(192)));
    public static final RegistryObject<Item> PURPLE_CHALK = ITEMS.register("purple_chalk", () -> new ChalkItem("purple", List.of(ModBlocks.PURPLE_CHALK_GLYPH_1, ModBlocks.PURPLE_CHALK_GLYPH_2, ModBlocks.PURPLE_CHALK_GLYPH_3, ModBlocks.PURPLE_CHALK_GLYPH_4, ModBlocks.PURPLE_CHALK_GLYPH_5), new Item.Properties().m_41503_(192)));
    public static final RegistryObject<Item> YELLOW_CHALK = ITEMS.register("yellow_chalk", () -> new ChalkItem("yellow", List.of(ModBlocks.YELLOW_CHALK_GLYPH_1, ModBlocks.YELLOW_CHALK_GLYPH_2, ModBlocks.YELLOW_CHALK_GLYPH_3, ModBlocks.YELLOW_CHALK_GLYPH_4, ModBlocks.YELLOW_CHALK_GLYPH_5), new Item.Properties().m_41503_(192)));
    public static final RegistryObject<Item> CYAN_CHALK = ITEMS.register("cyan_chalk", () -> new ChalkItem("cyan", List.of(ModBlocks.CYAN_CHALK_GLYPH_1, ModBlocks.CYAN_CHALK_GLYPH_2, ModBlocks.CYAN_CHALK_GLYPH_3, ModBlocks.CYAN_CHALK_GLYPH_4, ModBlocks.CYAN_CHALK_GLYPH_5), new Item.Properties().m_41503_(192)));
    public static final RegistryObject<Item> BLACK_CHALK = ITEMS.register("black_chalk", () -> new ChalkItem("black", List.of(ModBlocks.BLACK_CHALK_GLYPH_1, ModBlocks.BLACK_CHALK_GLYPH_2, ModBlocks.BLACK_CHALK_GLYPH_3, ModBlocks.BLACK_CHALK_GLYPH_4, ModBlocks.BLACK_CHALK_GLYPH_5), new Item.Properties().m_41503_(192)));
    public static final RegistryObject<Item> RED_CHALK = ITEMS.register("red_chalk", () -> new ChalkItem("red", List.of(ModBlocks.RED_CHALK_GLYPH_1, ModBlocks.RED_CHALK_GLYPH_2, ModBlocks.RED_CHALK_GLYPH_3, ModBlocks.RED_CHALK_GLYPH_4, ModBlocks.RED_CHALK_GLYPH_5), new Item.Properties().m_41503_(192)));
    /**
     * Salt uses m_41503_(64) like the chalks, while the salt pile below uses m_41487_(64); the two
     * are separate items with different property calls.
     */
    public static final RegistryObject<Item> SALT = ITEMS.register("salt", () -> new SaltItem(new Item.Properties().m_41503_(64)));
    /**
     * SALT_PILE.get() runs inside the supplier, and Forge registers blocks before items, so the
     * block already exists when this runs. Moving the get() out of the lambda would run it at
     * class load, before any block registration.
     */
    public static final RegistryObject<Item> SALT_PILE = ITEMS.register("salt_pile", () -> new BlockItem((Block)ModBlocks.SALT_PILE.get(), new Item.Properties().m_41487_(64)));
    /**
     * The coordinate stone, contract and bloodbound coin each pass m_41487_(1), as do the familiar
     * charms and spirit jars; the stabilized ender pearl passes 16.
     */
    public static final RegistryObject<Item> COORDINATE_STONE = ITEMS.register("coordinate_stone", () -> new CoordinateStoneItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> STABILIZED_ENDER_PEARL = ITEMS.register("stabilized_ender_pearl", () -> new StabilizedEnderPearlItem(new Item.Properties().m_41487_(16)));
    public static final RegistryObject<Item> CONTRACT = ITEMS.register("contract", () -> new ContractItem(new Item.Properties().m_41487_(1)));
    /**
     * Blank, bound and dead charms are three registry entries of one FamiliarCharmItem class, told
     * apart only by the CharmState passed here. The Familiar Revival ritual lists
     * imode:dead_familiar_charm as an offering and Familiar Binding lists
     * imode:blank_familiar_charm, so those registry names must stay as they are.
     */
    public static final RegistryObject<Item> BLANK_FAMILIAR_CHARM = ITEMS.register("blank_familiar_charm", () -> new FamiliarCharmItem(FamiliarData.CharmState.BLANK, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> BOUND_FAMILIAR_CHARM = ITEMS.register("bound_familiar_charm", () -> new FamiliarCharmItem(FamiliarData.CharmState.BOUND, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> DEAD_FAMILIAR_CHARM = ITEMS.register("dead_familiar_charm", () -> new FamiliarCharmItem(FamiliarData.CharmState.DEAD, new Item.Properties().m_41487_(1)));
    /**
     * Both jars place the same ModBlocks.SPIRIT_JAR block; the boolean is the only difference
     * between the empty and the filled entry. The recipe pages produce imode:empty_spirit_jar, and
     * the Exorcism diagram asks for imode:filled_spirit_jar.
     */
    public static final RegistryObject<Item> EMPTY_SPIRIT_JAR = ITEMS.register("empty_spirit_jar", () -> new SpiritJarItem(ModBlocks.SPIRIT_JAR.get(), false, new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> FILLED_SPIRIT_JAR = ITEMS.register("filled_spirit_jar", () -> new SpiritJarItem(ModBlocks.SPIRIT_JAR.get(), true, new Item.Properties().m_41487_(1)));
    /**
     * OCCULT_HAM and INFINITE_HAMMER share RARE rarity and m_41487_(1); INFINITE_DIRT below is
     * UNCOMMON.
     */
    public static final RegistryObject<Item> OCCULT_HAM = ITEMS.register("occult_ham", () -> new OccultHamItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> INFINITE_HAMMER = ITEMS.register("infinite_hammer", () -> new InfiniteHammerItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * A vanilla block constant is passed directly rather than through a holder, because vanilla
     * blocks are created before mod registration runs.
     */
    public static final RegistryObject<Item> INFINITE_DIRT = ITEMS.register("infinite_dirt", () -> new InfiniteDirtItem(Blocks.f_50493_, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    /**
     * Sixteen cursed carpets, one for each DyeColor, each pairing a vanilla carpet block constant
     * with its colour through registerCursedManaCarpet. cursedManaCarpet(DyeColor) at the end of
     * the class maps a colour back to these fields, so adding or renaming one of these fields also
     * needs the matching switch arm changed.
     */
    public static final RegistryObject<Item> CURSED_WHITE_CARPET = registerCursedManaCarpet("cursed_white_carpet", Blocks.f_50336_, DyeColor.WHITE);
    public static final RegistryObject<Item> CURSED_ORANGE_CARPET = registerCursedManaCarpet("cursed_orange_carpet", Blocks.f_50337_, DyeColor.ORANGE);
    public static final RegistryObject<Item> CURSED_MAGENTA_CARPET = registerCursedManaCarpet("cursed_magenta_carpet", Blocks.f_50338_, DyeColor.MAGENTA);
    public static final RegistryObject<Item> CURSED_LIGHT_BLUE_CARPET = registerCursedManaCarpet("cursed_light_blue_carpet", Blocks.f_50339_, DyeColor.LIGHT_BLUE);
    public static final RegistryObject<Item> CURSED_YELLOW_CARPET = registerCursedManaCarpet("cursed_yellow_carpet", Blocks.f_50340_, DyeColor.YELLOW);
    public static final RegistryObject<Item> CURSED_LIME_CARPET = registerCursedManaCarpet("cursed_lime_carpet", Blocks.f_50341_, DyeColor.LIME);
    public static final RegistryObject<Item> CURSED_PINK_CARPET = registerCursedManaCarpet("cursed_pink_carpet", Blocks.f_50342_, DyeColor.PINK);
    public static final RegistryObject<Item> CURSED_GRAY_CARPET = registerCursedManaCarpet("cursed_gray_carpet", Blocks.f_50343_, DyeColor.GRAY);
    public static final RegistryObject<Item> CURSED_LIGHT_GRAY_CARPET = registerCursedManaCarpet("cursed_light_gray_carpet", Blocks.f_50344_, DyeColor.LIGHT_GRAY);
    public static final RegistryObject<Item> CURSED_CYAN_CARPET = registerCursedManaCarpet("cursed_cyan_carpet", Blocks.f_50345_, DyeColor.CYAN);
    public static final RegistryObject<Item> CURSED_PURPLE_CARPET = registerCursedManaCarpet("cursed_purple_carpet", Blocks.f_50346_, DyeColor.PURPLE);
    public static final RegistryObject<Item> CURSED_BLUE_CARPET = registerCursedManaCarpet("cursed_blue_carpet", Blocks.f_50347_, DyeColor.BLUE);
    public static final RegistryObject<Item> CURSED_BROWN_CARPET = registerCursedManaCarpet("cursed_brown_carpet", Blocks.f_50348_, DyeColor.BROWN);
    public static final RegistryObject<Item> CURSED_GREEN_CARPET = registerCursedManaCarpet("cursed_green_carpet", Blocks.f_50349_, DyeColor.GREEN);
    public static final RegistryObject<Item> CURSED_RED_CARPET = registerCursedManaCarpet("cursed_red_carpet", Blocks.f_50350_, DyeColor.RED);
    public static final RegistryObject<Item> CURSED_BLACK_CARPET = registerCursedManaCarpet("cursed_black_carpet", Blocks.f_50351_, DyeColor.BLACK);
    /**
     * Plain Item entries with default properties, made through registerBasicItem. Several of them
     * appear on the Codex pages as ingredients or offerings by their registry id, for example
     * imode:holy_blood in the Yellow Chalk recipe and imode:ritual_ash in many rituals.
     */
    public static final RegistryObject<Item> HOLY_BLOOD = registerBasicItem("holy_blood");
    /**
     * Player blood and cursed blood have their own classes and default properties. The Red Chalk
     * recipe and several ritual offerings refer to imode:player_blood.
     */
    public static final RegistryObject<Item> PLAYER_BLOOD = ITEMS.register("player_blood", () -> new PlayerBloodItem(new Item.Properties()));
    public static final RegistryObject<Item> CURSED_BLOOD = ITEMS.register("cursed_blood", () -> new CursedBloodItem(new Item.Properties()));
    /**
     * Two coin items: the weird coin passes 64 and the bloodbound coin 1. The Purification
     * offering tooltip accepts either coin.
     */
    public static final RegistryObject<Item> WEIRD_COIN = ITEMS.register("weird_coin", () -> new WeirdCoinItem(new Item.Properties().m_41487_(64)));
    public static final RegistryObject<Item> BLOODBOUND_COIN = ITEMS.register("bloodbound_coin", () -> new BloodboundCoinItem(new Item.Properties().m_41487_(1)));
    /**
     * The binding needle uses the same m_41503_ call as the chalks and salt, here with 100.
     */
    public static final RegistryObject<Item> BINDING_NEEDLE = ITEMS.register("binding_needle", () -> new BindingNeedleItem(new Item.Properties().m_41503_(100)));
    /**
     * Each seed is an ItemNameBlockItem that plants its crop block, so the item keeps its own item
     * name instead of taking the crop block's. The herb, dried and extract or essence items after
     * each seed are basic items.
     */
    public static final RegistryObject<Item> NIGHTSHADE_SEEDS = ITEMS.register("nightshade_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.NIGHTSHADE_CROP.get(), new Item.Properties()));
    /**
     * Nightshade berries are the only food entry in this class. The FoodProperties builder chain
     * runs inside the supplier, so its values are fixed when the item is created.
     */
    public static final RegistryObject<Item> NIGHTSHADE_BERRIES = ITEMS.register("nightshade_berries", () -> new NightshadeBerriesItem(new Item.Properties().m_41489_(new FoodProperties.Builder().m_38760_(1).m_38758_(0.02F).m_38765_().m_38767_())));
    public static final RegistryObject<Item> NIGHTSHADE_HERB = registerBasicItem("nightshade_herb");
    public static final RegistryObject<Item> DRIED_NIGHTSHADE = registerBasicItem("dried_nightshade");
    public static final RegistryObject<Item> NIGHTSHADE_EXTRACT = registerBasicItem("nightshade_extract");
    public static final RegistryObject<Item> MANDRAKE_SEEDS = ITEMS.register("mandrake_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.MANDRAKE_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> MANDRAKE_ROOT = registerBasicItem("mandrake_root");
    public static final RegistryObject<Item> SCREAMING_MANDRAKE_ROOT = registerBasicItem("screaming_mandrake_root");
    public static final RegistryObject<Item> DRIED_MANDRAKE_ROOT = registerBasicItem("dried_mandrake_root");
    public static final RegistryObject<Item> MANDRAKE_EXTRACT = registerBasicItem("mandrake_extract");
    public static final RegistryObject<Item> MUGWORT_SEEDS = ITEMS.register("mugwort_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.MUGWORT_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> MUGWORT_HERB = registerBasicItem("mugwort_herb");
    public static final RegistryObject<Item> DRIED_MUGWORT = registerBasicItem("dried_mugwort");
    public static final RegistryObject<Item> MUGWORT_EXTRACT = registerBasicItem("mugwort_extract");
    public static final RegistryObject<Item> BLOOD_NETTLE_SEEDS = ITEMS.register("blood_nettle_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.BLOOD_NETTLE_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> BLOOD_NETTLE_HERB = registerBasicItem("blood_nettle_herb");
    public static final RegistryObject<Item> DRIED_BLOOD_NETTLE = registerBasicItem("dried_blood_nettle");
    public static final RegistryObject<Item> BLOOD_NETTLE_EXTRACT = registerBasicItem("blood_nettle_extract");
    /**
     * Grave moss is planted from spores and, unlike the other crops, has no herb, dried or extract
     * entry registered in this class.
     */
    public static final RegistryObject<Item> GRAVE_MOSS_SPORES = ITEMS.register("grave_moss_spores", () -> new ItemNameBlockItem((Block)ModBlocks.GRAVE_MOSS_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> SILVER_SAGE_SEEDS = ITEMS.register("silver_sage_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.SILVER_SAGE_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> SILVER_SAGE_HERB = registerBasicItem("silver_sage_herb");
    public static final RegistryObject<Item> DRIED_SILVER_SAGE = registerBasicItem("dried_silver_sage");
    public static final RegistryObject<Item> BLESSED_SAGE_OIL = registerBasicItem("blessed_sage_oil");
    public static final RegistryObject<Item> MOONFLOWER_SEEDS = ITEMS.register("moonflower_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.MOONFLOWER_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> MOONFLOWER_HERB = registerBasicItem("moonflower_herb");
    public static final RegistryObject<Item> DRIED_MOONFLOWER = registerBasicItem("dried_moonflower");
    public static final RegistryObject<Item> MOONFLOWER_ESSENCE = registerBasicItem("moonflower_essence");
    public static final RegistryObject<Item> VERVAIN_SEEDS = ITEMS.register("vervain_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.VERVAIN_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> VERVAIN_HERB = registerBasicItem("vervain_herb");
    public static final RegistryObject<Item> DRIED_VERVAIN = registerBasicItem("dried_vervain");
    public static final RegistryObject<Item> VERVAIN_ESSENCE = registerBasicItem("vervain_essence");
    public static final RegistryObject<Item> YARROW_SEEDS = ITEMS.register("yarrow_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.YARROW_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> YARROW_HERB = registerBasicItem("yarrow_herb");
    public static final RegistryObject<Item> DRIED_YARROW = registerBasicItem("dried_yarrow");
    public static final RegistryObject<Item> YARROW_TINCTURE = registerBasicItem("yarrow_tincture");
    public static final RegistryObject<Item> WOLFSBANE_SEEDS = ITEMS.register("wolfsbane_seeds", () -> new ItemNameBlockItem((Block)ModBlocks.WOLFSBANE_CROP.get(), new Item.Properties()));
    public static final RegistryObject<Item> WOLFSBANE_HERB = registerBasicItem("wolfsbane_herb");
    public static final RegistryObject<Item> DRIED_WOLFSBANE = registerBasicItem("dried_wolfsbane");
    public static final RegistryObject<Item> WOLFSBANE_EXTRACT = registerBasicItem("wolfsbane_extract");
    /**
     * The empty and water glass flasks are basic items. The Glass Flask recipe page shows
     * imode:glass_flask_empty as its result.
     */
    public static final RegistryObject<Item> GLASS_FLASK_EMPTY = registerBasicItem("glass_flask_empty");
    public static final RegistryObject<Item> GLASS_FLASK_WATER = registerBasicItem("glass_flask_water");
    /**
     * RUINED_POTION_FLASK passes a null herb and true through the three-argument WitchPotionItem
     * constructor, and MIXED_POTION passes a null herb through the two-argument one. Each named
     * potion below binds one PotioncraftingManager.Herb, and the nine herbs match the nine crops
     * registered above.
     */
    public static final RegistryObject<Item> RUINED_POTION_FLASK = ITEMS.register("ruined_potion_flask", () -> new WitchPotionItem(new Item.Properties(), null, true));
    public static final RegistryObject<Item> MIXED_POTION = ITEMS.register("mixed_potion", () -> new WitchPotionItem(new Item.Properties(), null));
    public static final RegistryObject<Item> POTION_NIGHTSHADE_POISON = ITEMS.register("potion_nightshade_poison", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.NIGHTSHADE));
    public static final RegistryObject<Item> POTION_MANDRAKE_HEALTH_BOOST = ITEMS.register("potion_mandrake_health_boost", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.MANDRAKE));
    public static final RegistryObject<Item> POTION_MUGWORT_WITCH_SIGHT = ITEMS.register("potion_mugwort_witch_sight", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.MUGWORT));
    public static final RegistryObject<Item> POTION_SILVER_SAGE_CLEANSE = ITEMS.register("potion_silver_sage_cleanse", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.SILVER_SAGE));
    public static final RegistryObject<Item> POTION_BLOOD_NETTLE_THORN_SKIN = ITEMS.register("potion_blood_nettle_thorn_skin", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.BLOOD_NETTLE));
    public static final RegistryObject<Item> POTION_WOLFSBANE_MONSTER_REPELLENT = ITEMS.register("potion_wolfsbane_monster_repellent", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.WOLFSBANE));
    public static final RegistryObject<Item> POTION_MOONFLOWER_MANA_RESTORE = ITEMS.register("potion_moonflower_mana_restore", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.MOONFLOWER));
    public static final RegistryObject<Item> POTION_YARROW_INSTANT_HEALTH = ITEMS.register("potion_yarrow_instant_health", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.YARROW));
    public static final RegistryObject<Item> POTION_VERVAIN_RESISTANCE = ITEMS.register("potion_vervain_resistance", () -> new WitchPotionItem(new Item.Properties(), PotioncraftingManager.Herb.VERVAIN));
    /**
     * Corrupted ash, ritual ash and mob soul are basic items. Ritual ash is the most common ritual
     * offering in addRitualEntries, and mob souls appear in the Summon Player, Teleport Dead and
     * Collector Death-Debt diagrams.
     */
    public static final RegistryObject<Item> CORRUPTED_ASH = registerBasicItem("corrupted_ash");
    public static final RegistryObject<Item> RITUAL_ASH = registerBasicItem("ritual_ash");
    public static final RegistryObject<Item> MOB_SOUL = registerBasicItem("mob_soul");
    /**
     * Identified and unidentified remains are separate items with different property calls, 1 and
     * 64. The Raise Dead diagram names imode:ancient_remains as its centre offering.
     */
    public static final RegistryObject<Item> ANCIENT_REMAINS = ITEMS.register("ancient_remains", () -> new AncientRemainsItem(new Item.Properties().m_41487_(1)));
    public static final RegistryObject<Item> UNIDENTIFIED_ANCIENT_REMAINS = ITEMS.register("unidentified_ancient_remains", () -> new UnidentifiedAncientRemainsItem(new Item.Properties().m_41487_(64)));
    /**
     * One entry for each OssuaryCoreTier constant from TIER_1 to TIER_5, all of one class, with
     * the tier fixed per item. The construct registration below iterates OssuaryCoreTier.values()
     * instead of these fields, so a new tier constant gets construct items automatically but needs
     * its own core field added here by hand.
     */
    public static final RegistryObject<Item> OSSUARY_CORE_TIER_1 = ITEMS.register("ossuary_core_tier_1", () -> new OssuaryCoreItem(new Item.Properties().m_41487_(64), OssuaryCoreTier.TIER_1));
    public static final RegistryObject<Item> OSSUARY_CORE_TIER_2 = ITEMS.register("ossuary_core_tier_2", () -> new OssuaryCoreItem(new Item.Properties().m_41487_(64), OssuaryCoreTier.TIER_2));
    public static final RegistryObject<Item> OSSUARY_CORE_TIER_3 = ITEMS.register("ossuary_core_tier_3", () -> new OssuaryCoreItem(new Item.Properties().m_41487_(64), OssuaryCoreTier.TIER_3));
    public static final RegistryObject<Item> OSSUARY_CORE_TIER_4 = ITEMS.register("ossuary_core_tier_4", () -> new OssuaryCoreItem(new Item.Properties().m_41487_(64), OssuaryCoreTier.TIER_4));
    public static final RegistryObject<Item> OSSUARY_CORE_TIER_5 = ITEMS.register("ossuary_core_tier_5", () -> new OssuaryCoreItem(new Item.Properties().m_41487_(64), OssuaryCoreTier.TIER_5));
    /**
     * Maps each construct registry id, such as zombie_construct_tier_1, to its RegistryObject. A
     * LinkedHashMap keeps insertion order: body type in static-block order, then tier order within
     * each body. The map is filled once by the static block below and must be declared above it,
     * because static initializers run top to bottom and the block would otherwise find a null map.
     */
    public static final Map<String, RegistryObject<Item>> CONSTRUCT_ITEMS = new LinkedHashMap<>();

    static {
        // Seven body types, each times every OssuaryCoreTier constant, give the construct items.
        // The ids built here are the ones the necromancy rite book's recipe pages point to, for
        // example imode:possessed_sword_construct_tier_1, so a renamed baseId makes those pages
        // point at an id that is no longer registered.
        registerConstructSet("zombie_construct", NecromancyBodyType.HUMAN);
        registerConstructSet("skeleton_construct", NecromancyBodyType.SKELETON);
        registerConstructSet("skeleton_horse_construct", NecromancyBodyType.SKELETON_HORSE);
        registerConstructSet("iron_golem_construct", NecromancyBodyType.IRON_GOLEM);
        registerConstructSet("snow_golem_construct", NecromancyBodyType.SNOW_GOLEM);
        registerConstructSet("witch_golem_construct", NecromancyBodyType.WITCH_GOLEM);
        registerConstructSet("possessed_sword_construct", NecromancyBodyType.POSSESSED_SWORD);
    }

    /**
     * The Death Knell is RARE and uses m_41487_(1). Its recipe page in Rite Book IV produces
     * imode:death_knell.
     */
    public static final RegistryObject<Item> DEATH_KNELL = ITEMS.register("death_knell", () -> new DeathKnellItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * The Codex item. riteBook0Pages() runs inside the supplier, so the page list is computed once
     * at item registration and not at class load. That includes the ritual sort, the
     * RitualManaCosts lookups and the SpellDefinition scans it triggers. The two strings are
     * passed to RiteBookItem as given.
     */
    public static final RegistryObject<Item> RITE_BOOK_0 = ITEMS.register("rite_book_0", () -> new RiteBookItem(new Item.Properties().m_41487_(1), "The Codex", "The iMode", riteBook0Pages()));
    /**
     * Tiers.DIAMOND, 6 and -2.4F go straight to the WitchSwordItem constructor along with
     * m_41503_(980). The possessed sword construct recipe page lists imode:witch_sword as an
     * ingredient.
     */
    public static final RegistryObject<Item> WITCH_SWORD = ITEMS.register("witch_sword", () -> new WitchSwordItem(Tiers.DIAMOND, 6, -2.4F, new Item.Properties().m_41503_(980)));
    /**
     * Each armor set pairs one IModeArmorMaterials constant with the four ArmorItem.Type slots,
     * and all four pieces of a set pass the same string, holy or corrupted, to IModeArmorItem.
     */
    public static final RegistryObject<Item> HOLY_HELMET = ITEMS.register("holy_helmet", () -> new IModeArmorItem(IModeArmorMaterials.HOLY, ArmorItem.Type.HELMET, new Item.Properties(), "holy"));
    public static final RegistryObject<Item> HOLY_CHESTPLATE = ITEMS.register("holy_chestplate", () -> new IModeArmorItem(IModeArmorMaterials.HOLY, ArmorItem.Type.CHESTPLATE, new Item.Properties(), "holy"));
    public static final RegistryObject<Item> HOLY_LEGGINGS = ITEMS.register("holy_leggings", () -> new IModeArmorItem(IModeArmorMaterials.HOLY, ArmorItem.Type.LEGGINGS, new Item.Properties(), "holy"));
    public static final RegistryObject<Item> HOLY_BOOTS = ITEMS.register("holy_boots", () -> new IModeArmorItem(IModeArmorMaterials.HOLY, ArmorItem.Type.BOOTS, new Item.Properties(), "holy"));
    public static final RegistryObject<Item> CORRUPTED_HELMET = ITEMS.register("corrupted_helmet", () -> new IModeArmorItem(IModeArmorMaterials.CORRUPTED, ArmorItem.Type.HELMET, new Item.Properties(), "corrupted"));
    public static final RegistryObject<Item> CORRUPTED_CHESTPLATE = ITEMS.register("corrupted_chestplate", () -> new IModeArmorItem(IModeArmorMaterials.CORRUPTED, ArmorItem.Type.CHESTPLATE, new Item.Properties(), "corrupted"));
    public static final RegistryObject<Item> CORRUPTED_LEGGINGS = ITEMS.register("corrupted_leggings", () -> new IModeArmorItem(IModeArmorMaterials.CORRUPTED, ArmorItem.Type.LEGGINGS, new Item.Properties(), "corrupted"));
    public static final RegistryObject<Item> CORRUPTED_BOOTS = ITEMS.register("corrupted_boots", () -> new IModeArmorItem(IModeArmorMaterials.CORRUPTED, ArmorItem.Type.BOOTS, new Item.Properties(), "corrupted"));
    /**
     * The witch relic is EPIC rarity and the spell scroll UNCOMMON, both with m_41487_(1).
     */
    public static final RegistryObject<Item> WITCH_RELIC = ITEMS.register("witch_relic", () -> new WitchRelicItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC)));
    public static final RegistryObject<Item> SPELL_SCROLL = ITEMS.register("spell_scroll", () -> new SpellScrollItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    /**
     * The 11 and 7 passed here match the capacities the Codex pages give for the Grimoire and the
     * Lesser Grimoire. Changing either number leaves that page text out of date. The string
     * argument repeats each item's registry name.
     */
    public static final RegistryObject<Item> GRIMOIRE = ITEMS.register("grimoire", () -> new GrimoireItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE), "grimoire", 11));
    public static final RegistryObject<Item> LESSER_GRIMOIRE = ITEMS.register("lesser_grimoire", () -> new GrimoireItem(new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON), "lesser_grimoire", 7));
    /**
     * Built directly, not through registerBasicItem, because that helper always uses default
     * properties and this entry needs m_41487_(1).
     */
    public static final RegistryObject<Item> FLUX_LIGHT_PROJECTILE = ITEMS.register("flux_light_projectile", () -> new Item(new Item.Properties().m_41487_(1)));
    /**
     * Spawn eggs pass the ModEntities holder itself rather than its value. ForgeSpawnEggItem takes
     * a supplier and resolves the entity type later, so these items can register while entity
     * types are still pending. The two ints are the egg's base and spot colours as
     * ForgeSpawnEggItem takes them, and several eggs share a pair, such as the two corrupted
     * knights.
     */
    public static final RegistryObject<Item> SACRED_HOLY_KNIGHT_SPAWN_EGG = ITEMS.register("sacred_holy_knight_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.SACRED_HOLY_KNIGHT, 15262151, 14267980, new Item.Properties()));
    public static final RegistryObject<Item> CELESTIAL_KNIGHT_SPAWN_EGG = ITEMS.register("celestial_knight_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CELESTIAL_KNIGHT, 15262151, 14267980, new Item.Properties()));
    public static final RegistryObject<Item> CELESTIAL_HEALER_SPAWN_EGG = ITEMS.register("celestial_healer_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CELESTIAL_HEALER, 16050640, 15189853, new Item.Properties()));
    public static final RegistryObject<Item> CORRUPTED_CELESTIAL_KNIGHT_SPAWN_EGG = ITEMS.register("corrupted_celestial_knight_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CORRUPTED_CELESTIAL_KNIGHT, 2696746, 9246251, new Item.Properties()));
    public static final RegistryObject<Item> MYSTERIOUS_MERCHANT_SPAWN_EGG = ITEMS.register("mysterious_merchant_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.MYSTERIOUS_MERCHANT, 2628917, 5294247, new Item.Properties()));
    public static final RegistryObject<Item> EVIL_FAIRY_SPAWN_EGG = ITEMS.register("evil_fairy_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.EVIL_FAIRY, 2756655, 14035823, new Item.Properties()));
    public static final RegistryObject<Item> GOOD_FAIRY_SPAWN_EGG = ITEMS.register("good_fairy_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.GOOD_FAIRY, 15845336, 11069426, new Item.Properties()));
    public static final RegistryObject<Item> CORRUPTED_HOLY_KNIGHT_SPAWN_EGG = ITEMS.register("corrupted_holy_knight_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CORRUPTED_HOLY_KNIGHT, 2696746, 9246251, new Item.Properties()));
    public static final RegistryObject<Item> CORRUPTED_KNIGHT_SPAWN_EGG = ITEMS.register("corrupted_knight_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CORRUPTED_KNIGHT, 1971484, 9314626, new Item.Properties()));
    public static final RegistryObject<Item> SAMURAI_SPAWN_EGG = ITEMS.register("samurai_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.SAMURAI, 2824726, 12005932, new Item.Properties()));
    public static final RegistryObject<Item> POSSESSED_SWORD_SPAWN_EGG = ITEMS.register("possessed_sword_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.POSSESSED_SWORD, 3422275, 10104231, new Item.Properties()));
    public static final RegistryObject<Item> EVIL_SPIRIT_SPAWN_EGG = ITEMS.register("evil_spirit_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.EVIL_SPIRIT, 1643302, 4380369, new Item.Properties()));
    public static final RegistryObject<Item> ANGEL_SPAWN_EGG = ITEMS.register("angel_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.ANGEL, 16050640, 15189853, new Item.Properties()));
    public static final RegistryObject<Item> WITCH_GNOME_SPAWN_EGG = ITEMS.register("witch_gnome_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.WITCH_GNOME, 3941191, 10248883, new Item.Properties()));
    public static final RegistryObject<Item> WARRIOR_GNOME_SPAWN_EGG = ITEMS.register("warrior_gnome_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.WARRIOR_GNOME, 6965802, 13214026, new Item.Properties()));
    public static final RegistryObject<Item> KING_GNOME_SPAWN_EGG = ITEMS.register("king_gnome_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.KING_GNOME, 4926738, 14730090, new Item.Properties()));
    public static final RegistryObject<Item> HEALER_GNOME_SPAWN_EGG = ITEMS.register("healer_gnome_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.HEALER_GNOME, 7228286, 14075122, new Item.Properties()));
    public static final RegistryObject<Item> ALCHEMIST_GNOME_SPAWN_EGG = ITEMS.register("alchemist_gnome_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.ALCHEMIST_GNOME, 2693915, 10888228, new Item.Properties()));
    public static final RegistryObject<Item> BARBARIAN_SPAWN_EGG = ITEMS.register("barbarian_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.BARBARIAN, 4927524, 12613954, new Item.Properties()));
    public static final RegistryObject<Item> DARK_KNIGHT_SHIELD_SPAWN_EGG = ITEMS.register("dark_knight_shield_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.DARK_KNIGHT_SHIELD, 1514018, 6956093, new Item.Properties()));
    public static final RegistryObject<Item> TINY_CUTE_OWL_SPAWN_EGG = ITEMS.register("tiny_cute_owl_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.TINY_CUTE_OWL, 5978669, 9125818, new Item.Properties()));
    public static final RegistryObject<Item> WITCH_GOLEM_SPAWN_EGG = ITEMS.register("witch_golem_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.WITCH_GOLEM, 3877445, 11954917, new Item.Properties()));
    public static final RegistryObject<Item> WISP_SPAWN_EGG = ITEMS.register("wisp_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.WISP, 1773604, 11954943, new Item.Properties()));
    public static final RegistryObject<Item> WITCHY_GHOST_SPAWN_EGG = ITEMS.register("witchy_ghost_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.WITCHY_GHOST, 14275818, 7288504, new Item.Properties()));
    public static final RegistryObject<Item> CONTRACT_COLLECTOR_SPAWN_EGG = ITEMS.register("contract_collector_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CONTRACT_COLLECTOR, 1708058, 9246505, new Item.Properties()));
    public static final RegistryObject<Item> HOLLOW_ANGEL_SPAWN_EGG = ITEMS.register("hollow_angel_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.HOLLOW_ANGEL, 13947078, 4531012, new Item.Properties()));
    public static final RegistryObject<Item> GOLDEN_TREE_SPAWN_EGG = ITEMS.register("golden_tree_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.GOLDEN_TREE, 14065706, 16773283, new Item.Properties()));
    public static final RegistryObject<Item> WEREWOLF_SPAWN_EGG = ITEMS.register("werewolf_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.WEREWOLF, 2826280, 10238549, new Item.Properties()));
    public static final RegistryObject<Item> CROW_SPAWN_EGG = ITEMS.register("crow_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.CROW, 328967, 4924267, new Item.Properties()));
    public static final RegistryObject<Item> PRINCESS_SPAWN_EGG = ITEMS.register("princess_spawn_egg", () -> new ForgeSpawnEggItem(ModEntities.PRINCESS, 16046055, 14267980, new Item.Properties()));
    private static final String W = "ᚷ";
    private static final String C = "ᛟ";
    private static final String P = "ᚹ";
    private static final String Y = "ᛉ";
    private static final String R = "ᚱ";
    private static final String BK = "ᛞ";

    /**
     * Builds the Codex page list. Page 0 is a category header, pages 1 to 3 are placeholders for
     * the three chapter index pages, and each chapter start is read from pages.size() just before
     * that chapter's pages are added. With the current pages: welcome is 4, basicTools 6,
     * manaAltars 28, ritualBasics 36, zones 62, midgameTools 69, herbsAndPotions 87 and
     * knownRituals 111. Adding or removing a page anywhere in this flow moves every later index
     * automatically.
     */
    private static List<Component> riteBook0Pages() {
        List<Component> pages = new ArrayList<>();
        // Category header: three category names, each tied to a number from 1 to 3, which are the
        // positions of the chapter index pages written by the set calls at the end of this method.
        pages.add(Component.m_237113_("@imode_codex_categories|Getting Started=1|Developing=2|Advanced=3\n\nThe Codex\n\nA living guide to iMode's systems."));
        // Three blank placeholders take indices 1, 2 and 3 so the set calls at the end have pages
        // to replace. Without them, set would throw IndexOutOfBoundsException or overwrite real
        // content pages.
        pages.add(Component.m_237113_(""));
        pages.add(Component.m_237113_(""));
        pages.add(Component.m_237113_(""));
        // Captured before the Welcome pages are added, so the value is the index of the chapter's
        // first page.
        int welcome = pages.size();
        // IMODE_CODEX_PAGE pages carry four '|'-separated fields after the tag: title, item id,
        // subtitle and body. The About iMode page below leaves the item id and subtitle empty with
        // '||'.
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Welcome|imode:rite_book_0|Welcome to The Codex.|Thank you for downloading iMode. We hope you have a good time playing this mod. It provides a few different systems so take your time to learn them all."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|About iMode|||iMode started as a mere progression mod, then new mobs, magic and witchcraft got introduced. We hope you understand we did our best to bring you a good and enhanced experience on Minecraft. Certain aspects of the mod can be disabled, in case you don't like them. Witchcraft, Necromancy, Zone Progression and Levels can all be disabled independently."));
        int basicTools = pages.size();
        // Direct IMODE_CRAFT_GRID pages carry a title, a result id, nine comma-separated slot ids
        // (blank for an empty slot) and a display name, with no count field.
        // addCodexRecipeTextSpread writes a different layout that inserts a result count after the
        // result id.
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Lesser Grimoire Recipe|imode:lesser_grimoire|minecraft:book,minecraft:ink_sac,minecraft:string,,,,,,|Lesser Grimoire"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Lesser Grimoire V2|imode:lesser_grimoire|Experimental Spell Weaving V2 book.|The Lesser Grimoire stores up to 7 isolated custom weaves. Shift-right-click it to build a progressive flowchart using Self, Projectile, Touch, or Ray delivery; two effect branches; and up to two compatible modifiers on each branch. Click a category to see every option at once. The normal Grimoire and learned-scroll spell system remain separate."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Grimoire Recipe|imode:grimoire|imode:lesser_grimoire,minecraft:purple_dye,minecraft:redstone,,,,,,|Grimoire"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Grimoire|imode:grimoire|The definitive spell-casting book.|Grimoire is the definitive spell-casting book. It can hold up to 11 spells and will be your best companion."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Binding Needle Recipe|imode:binding_needle|minecraft:iron_nugget,,,,,,,,|Binding Needle"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Binding Needle|imode:binding_needle|A simple tool for collecting blood.|Binding needle is used to get blood from entities. Blood itself can be used mainly to sign contracts and as offerings on specific rituals."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|White Chalk Recipe|imode:white_chalk|minecraft:calcite,minecraft:calcite,minecraft:clay_ball,,,,,,|White Chalk"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|White Chalk|imode:white_chalk|The simplest chalk remains essential at every level.|White Chalk is the easiest one to get, and the most simple of the chalks. That however, does not mean it is weak or useless. White Chalk is often used on Rituals, even advanced ones, so make sure to always have one."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Purple Chalk Recipe|imode:purple_chalk|minecraft:calcite,minecraft:calcite,minecraft:ender_pearl,minecraft:amethyst_shard,,,,,|Purple Chalk"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Purple Chalk|imode:purple_chalk|Purple glyphs often describe places and positions.|Purple Chalk is mainly used when the ritual involves 'places' or 'positions', but it doesn't mean it cannot be used on other kind of rituals. It's main use, however, is probably the teleport rites. If you wanna move things around, bring one of these."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Cyan Chalk Recipe|imode:cyan_chalk|minecraft:calcite,minecraft:calcite,minecraft:clay_ball,minecraft:diamond,,,,,|Cyan Chalk"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Cyan Chalk|imode:cyan_chalk|Cyan glyphs often represent machinery and stability.|Cyan chalk is mostly understood as 'machine work' or 'automation', sometimes 'metallurgy', sometimes a cyan square will appear symbolizing 'stabilization'. It's an important chalk, used on many rituals."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Yellow Chalk Recipe|imode:yellow_chalk|minecraft:calcite,minecraft:calcite,minecraft:gold_ingot,imode:holy_blood,,,,,|Yellow Chalk"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Yellow Chalk|imode:yellow_chalk|Yellow glyphs carry sacred and luminous meaning.|Yellow Chalk is mostly related with 'sacred' things, being seen on rituals such as Purification, Lights and few others. It is important however hard to get, so make good use of it."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Red Chalk Recipe|imode:red_chalk|minecraft:calcite,minecraft:calcite,minecraft:clay_ball,imode:player_blood,,,,,|Red Chalk"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Red Chalk|imode:red_chalk|Red chalk is made with blood.|Red Chalk is the chalk made of blood. It is used mainly to sign Contracts, but it's also seen on rituals involving blood or living entities."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Black Chalk Recipe|imode:black_chalk|minecraft:wither_skeleton_skull,minecraft:calcite,minecraft:calcite,,,,,,|Black Chalk"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Black Chalk|imode:black_chalk|Black glyphs belong to curses and dangerous high rites.|Black Chalk is the hardest one. Often used for curses and high level rituals. Do not misplace it's runes, rituals that use black chalk glyphs don't usually forgive mistakes."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Rite Anchor Recipe|imode:rite_anchor|minecraft:amethyst_shard,minecraft:obsidian,minecraft:amethyst_shard,minecraft:obsidian,minecraft:ender_pearl,minecraft:obsidian,minecraft:amethyst_shard,minecraft:redstone_block,minecraft:amethyst_shard|Rite Anchor"));
        // Body links use [[label=>target]]; the target here matches the title of the Ritual Basics
        // page added later. A renamed page title needs every link naming it updated too.
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Rite Anchor|imode:rite_anchor|The foundation of ritual work.|Rite Anchors are the foundations of [[rituals=>Ritual Basics]], acting as their center and activation block."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|Altar Recipe|imode:altar|minecraft:candle,imode:purple_chalk,minecraft:candle,minecraft:amethyst_shard,minecraft:obsidian,minecraft:amethyst_shard,minecraft:obsidian,minecraft:obsidian,minecraft:obsidian|Altar"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Altar|imode:altar|Mana storage for rituals and spells.|Altar is used to store mana, check [[Mana & Altars=>Mana & Altars]] for more info."));
        // Mana & Altars starts after 22 Basic Tools pages: 6 + 22 = 28.
        int manaAltars = pages.size();
        pages.add(Component.m_237113_("IMODE_CODEX_MANA|Player Mana|In iMode we use Mana, and it can be stored on 2 ways. First way, is Player Mana. Every player has Mana and it goes with them wherever they go. You can see your mana in the corner of your screen, where a bar appears when there are changes to your mana."));
        // IMODE_CODEX_ALTAR_MANA has 200 as its own field as well as in the body text, and both
        // describe the altar range, so keep the two equal.
        pages.add(Component.m_237113_("IMODE_CODEX_ALTAR_MANA|200|The second way is an Altar. An Altar has a 200 blocks range, and within this range, spells and rituals will often use its mana rather than player's. Just by placing and being within its range, you are apt to use the stored Altar mana until it reaches 0."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Mana recovery|imode:potion_moonflower_mana_restore|Player mana recovery.|Player mana no longer regenerates naturally. Recover it through Mana Absorption, mana-restoring potions, censers, familiars, or by drawing stored mana from a nearby altar when a spell is cast."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Altar recovery|imode:altar|Environmental mana recovery.|Altar mana also recovers naturally, however the amount depends on the nature around it. Each object can contribute on a different way, some can contribute more than once, others one time only. On the next page you may find the full list of objects that contribute for altar mana recovery."));
        // Environment table rows are separated by ';' and each row has four '^' fields: label,
        // cap, points text and icon item id. Text after the trailing '|' is a footer, empty on the
        // first three table pages. The cap column is free text, as No cap on the last page shows.
        pages.add(Component.m_237113_("IMODE_CODEX_ENV_TABLE|Trees / species^3^+18 each^minecraft:oak_sapling;Herbs / type^3^+2 each^imode:moonflower_herb;Grass^3^+2 each^minecraft:short_grass;Ferns^3^+2 each^minecraft:fern;Flowers / type^3^+2 each^minecraft:dandelion|"));
        pages.add(Component.m_237113_("IMODE_CODEX_ENV_TABLE|Crops / type^3^+2 each^minecraft:wheat;Melon stems^3^+2 each^minecraft:melon_seeds;Pumpkin stems^3^+2 each^minecraft:pumpkin_seeds;Sugar cane^3^+2 each^minecraft:sugar_cane;Cactus^3^+2 each^minecraft:cactus|"));
        pages.add(Component.m_237113_("IMODE_CODEX_ENV_TABLE|Mushrooms / type^3^+2 each^minecraft:red_mushroom;Animals / species^3^+8 each^minecraft:cow_spawn_egg;Water^3^+5 each^minecraft:water_bucket;Normal heads^12^+10 each^minecraft:skeleton_skull;Wither skulls^3^+35 each^minecraft:wither_skeleton_skull|"));
        // Following the footer rule: three tree species give 3 × 18 = 54 points, and one dragon
        // egg adds 100, for 154 in total; divided by 10, that restores about 15 altar mana.
        pages.add(Component.m_237113_("IMODE_CODEX_ENV_TABLE|Banner^1^+20^minecraft:white_banner;Dragon Egg^1^+100^minecraft:dragon_egg;Filled trophy pedestal^No cap^+10 each^imode:trophy_pedestal|Total environment points are divided by 10. The result is the altar mana restored."));
        // Ritual Basics starts after 8 mana pages: 28 + 8 = 36.
        int ritualBasics = pages.size();
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Ritual Basics|||The concept of a ritual is pretty simple: a glyph shape, drawn with [[chalks=>White Chalk]], with a [[rite anchor=>Rite Anchor]] in the middle. Some rituals might require more [[advanced=>Advanced Notions]], but for now that's all you need to know. The rite anchor will always stay in the middle of the ritual, and almost never will have a block touching it. There is, usually, a 2 block distance between the rite anchor and the closest glyph."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Shapes|||There are 4 kinds of shapes: [[Circles=>Circles]], [[Squares=>Squares]], [[Crosses=>Crosses]], [[Pentagrams=>Pentagram]]. Each one of them will be discussed in detail in this chapter."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Circles|||Circles are the third easier form. Yes, third. As weird as it seems, it can be more complex than a cross or a square. Circles in iMode are easy to do, as every other shape."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Circles|||2 blocks away from rite anchor, on any direction (N/S/W/E), place the first glyph aligned with the center. Then, place 1 more glyph on each side, making a line of 3 glyphs. Repeat it on every direction. Now, fill the diagonals between them with 1 glyph each. You now have a size 3 circle."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Circles|||1 block away from the size 3 circle, place a new glyph, centralized with the rite anchor again. Place 2 more each side, making it a line of 5 glyphs. Repeat it on every direction and the diagonals now will require 2 glyphs to close the circle. Once you place the diagonal glyphs, you'll have a size 5 circle."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Circles|||1 block away from the size 5 circle, place a new glyph, aligned to the center once more. Place 3 glyphs more to each side, making it a line of 7 glyphs. Repeat it on every other side and the diagonals will need 3 glyphs to close. Once you have placed all the diagonal glyphs, you'll have a size 7 circle.\n\nKeep repeating the process to increase the circle size until you have the circle you need."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Squares|||Squares are the second easiest shape on iMode. Here's how you can do them."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Squares|||Starting 2 blocks away from rite anchor, on any direction (N/S/W/E), place the first glyph. Then, place 3 more to each side of it. Repeat to all directions and you'll have a size 7 square."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Squares|||1 block away from the size 7 square, place the first glyph, aligned with the rite anchor as always. Place 5 glyphs to each side and repeat on all 4 directions. You'll now have a size 11 square."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Squares|||1 block away from size 11 square, place the first glyph, aligned again with the rite anchor. Place 7 more glyphs to each side, repeat on every direction and you're done with a size 15 square.\n\nKeep repeating until you have the square of the size you need."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Crosses|||Crosses are the easiest shape on iMode. They often appear alone or inside a circle."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Crosses|||To make a cross, start by placing the Rite Anchor. Place 2 glyphs north, 3 glyphs east and west and 5 glyphs south. That's it. It's done.\n\nA little tip for making the next shape, if the ritual asks for it: Remember the spacement rule. There is always 1 empty block between 2 shapes."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Pentagram|||Pentagram is the hardest form, so pay attention to the guide."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Pentagram|||Pentagrams are five-point shapes drawn around the Rite Anchor. Keep every point connected, and keep the usual empty space between this shape and any nested shape."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Advanced Notions|||Now that you know the shapes, it's time to introduce other 2 elements you'll need: [[Braziers=>Braziers]] and [[Offering Trays=>Offering Trays]]. Let's start with the easiest one."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Braziers|||Braziers are easy to understand. You set them on fire and that's it. There are, however, 2 types of fires: Normal fire and soul fire. Soulfire can be made by burning Mob Souls, while normal fire can be made by burning Coal, Charcoal, or Wood. Soulfire is usually better than normal fire, you'll learn why later on."));
        // Offering tiers described here correspond to the offeringTier value each rite() call
        // records, which also serves as the fifth sort key for the ritual pages.
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Offering Trays|||Offering trays are a little different than Braziers. You can place ANY item on them. Any item, from dirt to a dragon egg can be an offering. Some rituals require exact offerings, while others ask for a broader kind of item. Exact mandatory offerings do not affect instability. Choice-based and optional offerings use their Offering Tier once per occupied tray, and stack size never multiplies the modifier."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Offerings|||Known examples of offering tiers."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Instability|imode:corrupted_ash|Corrupted Ash|Some rituals may be naturally unstable. To counter that, you have a few tools: Mana, Censers, Trays, Weather, Zones, and Braziers. Let's start with Mana."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Instability: Mana|imode:moonflower_herb|Moonflower|Some rituals require a certain amount of mana to work properly. If mana overflows, it can make the ritual more stable. If mana is lacking, the opposite effect might apply, increasing the chance of failure. Some rituals might still succeed with low mana, while others might reach a 100% failure chance."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Instability: Braziers|imode:ritual_brazier|Ritual Brazier|Earlier we said regular fire was different from soul fire. This is where they matter. The right fire will make the ritual more stable, while having the wrong fire might provoke instability.\n\nThe ritual might still work with the wrong fire, but it is risky."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Instability: Censers|imode:witch_censer|Witch Censer|Censers are always optional, so they are an easy way to make a ritual more stable. Each smoke has compatibilities and incompatibilities with a ritual, so choose carefully. You may get an even stronger effect by burning an extract, but keep its counter-effects in mind."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Instability: Weather|||Performing a ritual during the wrong weather can have consequences. Weather affects rituals more often negatively than positively. It exists to make our lives harder. Make sure to check the ritual's affinity, if it has one."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Instability: Zones|||Zones are also there just to make things harder. Keep in mind: powerful rituals, powerful zones. Casting a mighty ritual in an easy zone might increase its instability."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Failure|||If a ritual becomes too unstable and fails, bad things may happen. Minor, Medium, and Major failures usually delete glyphs and apply debuffs."));
        // Trailing blank page that ends the Ritual Basics chapter; counting it, the chapter has 26
        // pages, so Zones starts at 36 + 26 = 62.
        pages.add(Component.m_237113_(""));
        // Each remaining chapter start is captured before its helper adds pages. The order of
        // these pairs fixes both the book order and the number each index entry gets, so moving a
        // helper call must also move its capture.
        int zones = pages.size();
        addZoneProgressionPages(pages);
        int midgameTools = pages.size();
        addMidgameToolsPages(pages);
        int herbsAndPotions = pages.size();
        addHerbsAndPotionsPages(pages);
        int knownRituals = pages.size();
        addKnownRitualPages(pages);
        int spiritualReign = pages.size();
        addSpiritualReignPages(pages);
        // The spell and later chapter starts depend on SpellDefinition.values(), so they are only
        // known when this runs and cannot be written as literals.
        int spells = pages.size();
        addSpellPages(pages);
        int necromancy = pages.size();
        addAdvancedNecromancyPages(pages);
        int contracts = pages.size();
        addAdvancedContractPages(pages);
        int entities = pages.size();
        addAdvancedEntityPages(pages);
        // Back-fills the placeholders. Each chapter index page is
        // '@imode_codex_chapters|Category|Name=start|...'; with the traced values the first one
        // reads Welcome=4, Basic Tools=6, Mana & Altars=28, Ritual Basics=36, Zones=62. set
        // replaces a page in place, which keeps the recorded starts valid, whereas add here would
        // move every page and make all recorded starts off by one.
        pages.set(1, Component.m_237113_("@imode_codex_chapters|Getting Started|Welcome=" + welcome + "|Basic Tools=" + basicTools + "|Mana & Altars=" + manaAltars + "|Ritual Basics=" + ritualBasics + "|Zones=" + zones));
        pages.set(2, Component.m_237113_("@imode_codex_chapters|Developing|Midgame Tools=" + midgameTools + "|Herbs and Potions=" + herbsAndPotions + "|Known Rituals=" + knownRituals + "|Spiritual Reign=" + spiritualReign + "|Spells=" + spells));
        pages.set(3, Component.m_237113_("@imode_codex_chapters|Advanced|Necromancy=" + necromancy + "|Contracts=" + contracts + "|Entities=" + entities));
        return pages;
    }

    /**
     * Three pages for the Necromancy chapter. The last one is a craft grid with an empty title
     * field, unlike the titled grids in Basic Tools.
     */
    private static void addAdvancedNecromancyPages(List<Component> pages) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Necromancy|imode:death_knell|Death Knell|Necromancy preserves a creature's body and binds it to a necromancer. Raised servants obey the Death Knell's Follow, Guard, and Rally orders, together with Passive, Defensive, and Aggressive stances."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Bodies and Constructs|imode:ossuary_workbench|Ossuary Workbench|Ancient Remains can be identified, converted into Ossuary Cores, and used to build constructs. Raised bodies keep their natural identity while scaling from their owner's permanent progression level."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:ossuary_workbench|minecraft:bone,minecraft:iron_ingot,minecraft:bone,imode:dried_mugwort,minecraft:crafting_table,imode:dried_mugwort,minecraft:cobbled_deepslate,minecraft:amethyst_shard,minecraft:cobbled_deepslate|Ossuary Workbench"));
    }

    /**
     * Three pages for the Contracts chapter. The last is an IMODE_CODEX_CONTRACT_GLYPHS marker
     * that has only a title and an item id, with no body text.
     */
    private static void addAdvancedContractPages(List<Component> pages) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Basics|imode:contract|Blank Contract|Contracts are ALWAYS signed on walls. The glyph circles around it will determine it's power or if it has enough energy to be signed. There are contracts dropped by mobs, where they come back as companions while providing the player buffs. There are also Set Terms contracts where the player can choose the received buffs."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Basics|imode:contract|Blank Contract|When signed, Set Terms rolls a random curse. Contracts are ALWAYS signed with blood, and usually the effect is applied to the blood owner. Breaking contracts might disturb the Contract Collector, which will retain all your items upon beating you."));
        pages.add(Component.m_237113_("IMODE_CODEX_CONTRACT_GLYPHS|Contract Circles|imode:contract"));
    }

    /**
     * Adds two pages for each entity id, an image marker and then a stats marker, both naming the
     * imode-prefixed id. The 32 ids give 64 pages. The list order is the book order and does not
     * follow the spawn egg field order, and it includes ids such as wandering_spirit and
     * player_clone that have no spawn egg in this class.
     */
    private static void addAdvancedEntityPages(List<Component> pages) {
        List<String> entityIds = List.of("sacred_holy_knight", "celestial_knight", "celestial_healer", "corrupted_celestial_knight", "mysterious_merchant", "evil_fairy", "good_fairy", "corrupted_holy_knight", "corrupted_knight", "samurai", "possessed_sword", "evil_spirit", "angel", "witch_gnome", "warrior_gnome", "king_gnome", "healer_gnome", "alchemist_gnome", "barbarian", "dark_knight_shield", "tiny_cute_owl", "witch_golem", "wisp", "witchy_ghost", "wandering_spirit", "werewolf", "crow", "princess", "player_clone", "contract_collector", "hollow_angel", "golden_tree");
        for (String entityId : entityIds) {
            pages.add(Component.m_237113_("IMODE_CODEX_ENTITY_IMAGE|imode:" + entityId));
            pages.add(Component.m_237113_("IMODE_CODEX_ENTITY_STATS|imode:" + entityId));
        }
    }

    /**
     * One intro page, one ore table and five mob tables, each mob table carrying two numeric
     * bounds: 0–10, 11–20, 21–30, 31–40 and 41–50. That is seven pages, so midgameTools starts at
     * 62 + 7 = 69.
     */
    private static void addZoneProgressionPages(List<Component> pages) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Progression|||Zone progression was developed with the intention of pushing players away from spawn. Mobs will get stronger and stronger as you advance in danger zones. Comes a time where night mobs spawn during daytime even. Knowing what you will fight is essential to survive, so take a look at this chapter to understand a bit better."));
        pages.add(Component.m_237113_("IMODE_CODEX_ORE_TABLE|Ore Progression"));
        pages.add(Component.m_237113_("IMODE_CODEX_MOB_TABLE|Mob Progression|0|10"));
        pages.add(Component.m_237113_("IMODE_CODEX_MOB_TABLE|Mob Progression II|11|20"));
        pages.add(Component.m_237113_("IMODE_CODEX_MOB_TABLE|Mob Progression III|21|30"));
        pages.add(Component.m_237113_("IMODE_CODEX_MOB_TABLE|Mob Progression IV|31|40"));
        pages.add(Component.m_237113_("IMODE_CODEX_MOB_TABLE|Mob Progression V|41|50"));
    }

    /**
     * Splits the sorted ritual table by shape count. The list is already sorted, so each filtered
     * list keeps that order and its first element is the first ritual of its section: with the
     * current table, Bone Dome for one shape, Fog for two and Soul Mill for three. Only counts 1,
     * 2 and 3 are collected, so an entry with any other shapeCount appears in no section of the
     * Codex.
     */
    private static void addKnownRitualPages(List<Component> pages) {
        List<RitualBookEntry> entries = sortedRitualEntries();
        List<RitualBookEntry> oneShape = entries.stream().filter(entry -> entry.shapeCount() == 1).toList();
        List<RitualBookEntry> twoShapes = entries.stream().filter(entry -> entry.shapeCount() == 2).toList();
        List<RitualBookEntry> threeShapes = entries.stream().filter(entry -> entry.shapeCount() == 3).toList();
        // The intro links each count to the first ritual of its section by name; with the current
        // table it contains [[1 shape=>Bone Dome]], [[2 shapes=>Fog]] and [[3 shapes=>Soul Mill]].
        // An empty list falls back to Known Rituals, this page's own title.
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Known Rituals|||This chapter contains all the rituals known. What they do is not included on this guide. This will only provide you shape, offerings and braziers. There are rituals with [[1 shape=>" + firstRitualName(oneShape) + "]], [[2 shapes=>" + firstRitualName(twoShapes) + "]] and [[3 shapes=>" + firstRitualName(threeShapes) + "]]."));
        // A blank after the intro makes the intro part of the chapter two pages long.
        pages.add(Component.m_237113_(""));
        // Each call passes its own section first and then the two other sections, so every section
        // header links to both of the others.
        addKnownRitualSection(pages, "1 SHAPE RITUALS", oneShape, twoShapes, threeShapes);
        addKnownRitualSection(pages, "2 SHAPE RITUALS", twoShapes, oneShape, threeShapes);
        addKnownRitualSection(pages, "3 SHAPE RITUALS", threeShapes, oneShape, twoShapes);
    }

    /**
     * Writes a section header, one page per ritual and, when needed, a blank. Each label is built
     * from the first entry's shapeCount, with "shape" only for 1. For 1 SHAPE RITUALS the header
     * becomes '…|2 shapes=>Fog;3 shapes=>Soul Mill;index=>Known Rituals'. An empty linked list
     * gives an empty label and the target Known Rituals.
     */
    private static void addKnownRitualSection(List<Component> pages, String title, List<RitualBookEntry> section, List<RitualBookEntry> firstLinkedSection, List<RitualBookEntry> secondLinkedSection) {
        String firstLabel = firstLinkedSection.isEmpty() ? "" : firstLinkedSection.get(0).shapeCount() + (firstLinkedSection.get(0).shapeCount() == 1 ? " shape" : " shapes");
        String secondLabel = secondLinkedSection.isEmpty() ? "" : secondLinkedSection.get(0).shapeCount() + (secondLinkedSection.get(0).shapeCount() == 1 ? " shape" : " shapes");
        pages.add(Component.m_237113_("IMODE_CODEX_SECTION|" + title + "|" + firstLabel + "=>" + firstRitualName(firstLinkedSection) + ";" + secondLabel + "=>" + firstRitualName(secondLinkedSection) + ";index=>Known Rituals"));
        // Each ritual page starts with 'IMODE_CODEX_RITUAL|name|affinity id|mana cost', and the
        // diagram follows after a newline, which keeps the multi-line diagram apart from the fixed
        // fields.
        for (RitualBookEntry entry : section)
            pages.add(Component.m_237113_("IMODE_CODEX_RITUAL|" + entry.name() + "|" + entry.ritualAffinityId() + "|" + entry.manaCost() + "\n" + entry.diagram()));
        // Header plus entries is odd when the section size is even, so a blank is added and the
        // section's page count stays even: 7 rituals give 1 + 7 = 8 pages with no blank, 18 give 1
        // + 18 + 1 = 20. With 7, 15 and 18 entries the chapter totals 2 + 8 + 16 + 20 = 46 pages,
        // so Spiritual Reign starts at 111 + 46 = 157.
        if ((section.size() & 1) == 0)
            pages.add(Component.m_237113_(""));
    }

    /**
     * Link target for a section: the name of its first ritual, or Known Rituals when the list is
     * empty, so a link never names a ritual that does not exist.
     */
    private static String firstRitualName(List<RitualBookEntry> entries) {
        return entries.isEmpty() ? "Known Rituals" : entries.get(0).name();
    }

    /**
     * Sort keys, in order: shape count, the primary shape's order value (square 0, circle 1, cross
     * 2), chalk colour rank, brazierOrder (0 for normal braziers, 1 for soul braziers), offering
     * tier, and last the name. The order of insertion in addRitualEntries does not matter: Memory
     * of Death is added last, but as a two-shape white cross it lands before Familiar Revival, a
     * two-shape yellow cross. Meteor and Rotting Growth tie on every numeric key and fall back to
     * name order.
     */
    private static List<RitualBookEntry> sortedRitualEntries() {
        List<RitualBookEntry> entries = new ArrayList<>();
        addRitualEntries(entries);
        entries.sort(Comparator.comparingInt(RitualBookEntry::shapeCount).thenComparingInt(entry -> entry.primaryShape().order).thenComparingInt(RitualBookEntry::colorOrder).thenComparingInt(RitualBookEntry::brazierOrder).thenComparingInt(RitualBookEntry::offeringTier).thenComparing(RitualBookEntry::name));
        // Returns an unmodifiable copy, so the Codex and Rite Book II get the same order and
        // neither can change the list. Each call rebuilds the entries and sorts them again.
        return List.copyOf(entries);
    }

    /**
     * Nine recipe-and-text pairs, 18 pages in all, added through addCodexRecipeTextSpread; 69 + 18
     * = 87 is where Herbs and Potions starts. The Glass Flask pair passes a result count of 4, and
     * every other pair passes 1.
     */
    private static void addMidgameToolsPages(List<Component> pages) {
        addCodexRecipeTextSpread(pages, "Spirit Jar Recipe", "imode:empty_spirit_jar", 1, ",minecraft:iron_nugget,,minecraft:glass_pane,,minecraft:glass_pane,minecraft:glass_pane,minecraft:amethyst_shard,minecraft:glass_pane", "Spirit Jar", "A Spirit Jar is used to contain spirits. To use it, right-click a visible spirit.");
        addCodexRecipeTextSpread(pages, "Dormant Coordinate Stone (Shapeless)", "imode:coordinate_stone", 1, ",,,minecraft:bone,minecraft:cobblestone,,,,", "Dormant Coordinate Stone", "Dormant Coordinate Stone, also known as a 'TP Stone,' is used in Teleport rituals. Its main purpose is to store coordinates, structures, or... dynamic entity coordinates.");
        addCodexRecipeTextSpread(pages, "Trophy Pedestal Recipe", "imode:trophy_pedestal", 1, "minecraft:smooth_stone,minecraft:gold_ingot,minecraft:smooth_stone,minecraft:smooth_stone,minecraft:amethyst_shard,minecraft:smooth_stone,minecraft:smooth_stone,minecraft:smooth_stone,minecraft:smooth_stone", "Trophy Pedestal", "Trophy Pedestal can be used to display your most precious trophies. Each item placed on the pedestal will resonate with a different energy.");
        addCodexRecipeTextSpread(pages, "Defense Dome Core Recipe", "imode:defense_dome_core", 1, "minecraft:crying_obsidian,minecraft:amethyst_shard,minecraft:crying_obsidian,minecraft:amethyst_shard,minecraft:heart_of_the_sea,minecraft:amethyst_shard,minecraft:crying_obsidian,minecraft:diamond,minecraft:crying_obsidian", "Defense Dome Core", "Defense Dome Core is used to activate a defense dome. Have it nearby when performing the ritual to activate it.");
        addCodexRecipeTextSpread(pages, "Magic Mirror Recipe", "imode:magic_mirror", 1, "minecraft:glass_pane,minecraft:amethyst_shard,minecraft:glass_pane,minecraft:glass_pane,minecraft:ender_pearl,minecraft:glass_pane,minecraft:obsidian,minecraft:gold_ingot,minecraft:obsidian", "Magic Mirror", "Magic Mirror is only used to enter the Dungeon Dimension.");
        addCodexRecipeTextSpread(pages, "Herb Drying Rack Recipe", "imode:herb_drying_rack", 1, "minecraft:string,,minecraft:string,minecraft:stick,minecraft:stick,minecraft:stick,minecraft:oak_planks,,minecraft:oak_planks", "Herb Drying Rack", "Herb Drying Rack, as the name suggests, is used to dry herbs. Dried herbs have uses in potioncraft and censers.");
        addCodexRecipeTextSpread(pages, "Essence Extractor Recipe", "imode:essence_extractor", 1, "minecraft:copper_ingot,minecraft:amethyst_shard,minecraft:copper_ingot,minecraft:glass_pane,minecraft:cauldron,minecraft:glass_pane,minecraft:iron_ingot,minecraft:iron_ingot,minecraft:iron_ingot", "Essence Extractor", "Essence Extractor is used to make tier-3 herbs. They burn fast but are very strong materials.");
        addCodexRecipeTextSpread(pages, "Glass Flask Recipe", "imode:glass_flask_empty", 4, "minecraft:glass_pane,,minecraft:glass_pane,,minecraft:glass_pane,,,,", "Glass Flask", "Glass Flask is purely used in potioncrafting.");
        addCodexRecipeTextSpread(pages, "Magic Lectern Recipe (Shapeless)", "imode:magic_lectern", 1, "minecraft:lectern,minecraft:book,imode:purple_chalk,minecraft:amethyst_shard,,,,,", "Magic Lectern", "Magic Lectern is used to design Fluxograms and create custom Spell Scrolls.");
    }

    /**
     * Always adds exactly two pages. The first is a craft grid, 'IMODE_CRAFT_GRID|title|result
     * id|count|slots|page title'; the second is a text page titled pageTitle, with the item and
     * subtitle fields left empty. The count sits between the result id and the slots, unlike the
     * direct grids in riteBook0Pages, which have no count.
     */
    private static void addCodexRecipeTextSpread(List<Component> pages, String recipeTitle, String resultId, int resultCount, String slots, String pageTitle, String body) {
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID|" + recipeTitle + "|" + resultId + "|" + resultCount + "|" + slots + "|" + pageTitle));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|" + pageTitle + "|||" + body));
    }

    /**
     * Two index pages, nine herb and potion pairs of two pages each in the index's herb order,
     * then four crafting pages: 2 + 18 + 4 = 24, which puts Known Rituals at 87 + 24 = 111. The
     * index links name herb page titles, which addHerbPotionSpread sets from herbTitle.
     */
    private static void addHerbsAndPotionsPages(List<Component> pages) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Herbs and Potions|imode:potion_wolfsbane_monster_repellent|Wolfsbane Repellent Flask|Potions are crucial for survival. In this chapter, you'll learn how to craft each one of them and how to deal with their respective herbs.\n\nHerb Index\n[[Nightshade=>Nightshade]]\n[[Mandrake=>Mandrake]]\n[[Mugwort=>Mugwort]]\n[[Silver Sage=>Silver Sage]]\n[[Blood Nettle=>Blood Nettle]]"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Herb Index|||\n[[Wolfsbane=>Wolfsbane]]\n[[Moonflower=>Moonflower]]\n[[Yarrow=>Yarrow]]\n[[Vervain=>Vervain]]\n\n[[Crafting=>Crafting]]"));
        addHerbPotionSpread(pages, "Nightshade", "imode:nightshade_herb", "Nightshade is a night herb.\n\nIts main effect is Poison.\n\nIt can be found in Dark Forests.\n\nBeasts avoid it.\n\nDo not consume its berries.", "Nightshade Potion", "imode:potion_nightshade_poison", "Nightshade Poison Flask", "When mixed in a cauldron, Nightshade will add Poison to your potion.\n\nDrinking too much may cause Wither.");
        addHerbPotionSpread(pages, "Mandrake", "imode:mandrake_root", "Mandrake is a night herb.\n\nIts main effect is Health Boost.\n\nIt can be found in Forests.\n\nHolding a screaming mandrake will cause pain.", "Mandrake Potion", "imode:potion_mandrake_health_boost", "Mandrake Health Flask", "When mixed in a cauldron, Mandrake will add Health Boost to your potion.\n\nDrinking too much may cause Weakness followed by a painful mandrake crash.");
        addHerbPotionSpread(pages, "Mugwort", "imode:mugwort_herb", "Mugwort is a night herb.\n\nIts main effect is Witch Sight.\n\nIt can be found in Flower Forests.", "Mugwort Potion", "imode:potion_mugwort_witch_sight", "Mugwort Witch Sight Flask", "When mixed in a cauldron, Mugwort will add Witch Sight to your potion.\n\nDrinking too much may cause Blindness.");
        addHerbPotionSpread(pages, "Silver Sage", "imode:silver_sage_herb", "Silver Sage is a day herb.\n\nIts main effect is Cleanse.\n\nIt can be found in Meadows.", "Silver Sage Potion", "imode:potion_silver_sage_cleanse", "Silver Sage Cleanse Flask", "When mixed in a cauldron, Silver Sage will add Cleanse to your potion.\n\nDrinking too much may remove every active effect, including beneficial ones.");
        addHerbPotionSpread(pages, "Blood Nettle", "imode:blood_nettle_herb", "Blood Nettle is a night herb.\n\nIts main effect is Thorn Skin.\n\nIt can be found in Swamps.\n\nMature Blood Nettle hurts creatures that touch it.", "Blood Nettle Potion", "imode:potion_blood_nettle_thorn_skin", "Blood Nettle Thorn Skin Flask", "When mixed in a cauldron, Blood Nettle will add Thorn Skin to your potion.\n\nDrinking too much may cause you to hurt yourself when attacking.");
        addHerbPotionSpread(pages, "Wolfsbane", "imode:wolfsbane_herb", "Wolfsbane is a night herb.\n\nIts main effect is Beast Repellent.\n\nIt can be found in Plains.\n\nBeasts cannot cross Wolfsbane.", "Wolfsbane Potion", "imode:potion_wolfsbane_monster_repellent", "Wolfsbane Repellent Flask", "When mixed in a cauldron, Wolfsbane will add Beast Repellent to your potion.\n\nDrinking too much may make repelled beasts turn hostile.");
        addHerbPotionSpread(pages, "Moonflower", "imode:moonflower_herb", "Moonflower is a night herb.\n\nIts main effect is Restore Mana.\n\nIt can be found in Meadows.", "Moonflower Potion", "imode:potion_moonflower_mana_restore", "Moonflower Mana Flask", "When mixed in a cauldron, Moonflower will add Restore Mana to your potion.\n\nDrinking another Moonflower potion within its 10-second recovery window causes Mana Burn, draining 10% of maximum mana per second at its first severity, increasing with repeated overdoses, and blocking all mana recovery while active.");
        addHerbPotionSpread(pages, "Yarrow", "imode:yarrow_herb", "Yarrow is a day herb.\n\nIts main effect is Restore Hearts.\n\nIt can be found in Flower Forests.", "Yarrow Potion", "imode:potion_yarrow_instant_health", "Yarrow Healing Flask", "When mixed in a cauldron, Yarrow will add Restore Hearts to your potion.\n\nDrinking another Yarrow potion within its 45-second recovery window causes Healing Lock, preventing all healing, including the triggering potion.");
        addHerbPotionSpread(pages, "Vervain", "imode:vervain_herb", "Vervain is a day herb.\n\nIts main effect is Resistance.\n\nIt can be found near Rivers.", "Vervain Potion", "imode:potion_vervain_resistance", "Vervain Resistance Flask", "When mixed in a cauldron, Vervain will add Resistance to your potion.\n\nDrinking too much may cause pacifism, greatly reducing the damage you deal.");
        addPotionCraftingPages(pages);
    }

    /**
     * Four pages: brewing instructions, two herb opposition tables split by the numeric ranges 0–3
     * and 4–7, and a trailing blank.
     */
    private static void addPotionCraftingPages(List<Component> pages) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Crafting|minecraft:cauldron|Cauldron|To craft a potion, fill a cauldron with a bucket of water, then right-click it with the ingredient you want to add. Brewing takes one minute and the mixture's herb color will indicate it was a success, while dark purple will indicate it was a failure. Upon failure, just remove the water from the cauldron and retry."));
        pages.add(Component.m_237113_("IMODE_CODEX_HERB_OPPOSITIONS|Herb Oppositions|Take care with herbs that oppose each other. They will ruin your potions.|0|3"));
        pages.add(Component.m_237113_("IMODE_CODEX_HERB_OPPOSITIONS|Herb Oppositions II||4|7"));
        pages.add(Component.m_237113_(""));
    }

    /**
     * Eight pages. The index page links one entry with a page: prefix, [[Spiritual
     * Reign=>page:Spiritual Reign]], while the other links name a title directly. The spirit stats
     * tables take two numeric ranges, 0–11 and 12–29.
     */
    private static void addSpiritualReignPages(List<Component> pages) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Introduction|imode:mob_soul|Mob Soul|Spirits are always present, even if you can't see them. There are spirits and possessed entities everywhere, and they affect our world in different ways.\n\nIn this chapter, you'll learn how to get rid of them for good, how to counter possessed entities and what each spirit can do."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Index|||[[Spiritual Reign=>page:Spiritual Reign]]\n\n[[Spirits=>Spirits]]"));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Spiritual Reign|imode:potion_mugwort_witch_sight|Mugwort Witch Sight Flask|To see the Spiritual Reign, you need to be under the effect of Witch Sight. You can either get it by using a [[Mugwort Potion=>Mugwort Potion]] or by using a [[Witch Sight Spell=>Witch Sight]]. When seeing spirits, you can finally interact with them, but hitting them will only make them teleport somewhere nearby."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Exorcising Spirits|||To get rid of a spirit definitely, you need to capture it with a [[Soul Jar=>Spirit Jar]] and [[Exorcize=>Exorcism]] it. When you Exorcize a spirit, you will receive a random item. It can be anything."));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Spirits|||Spirits are classified with levels, going from 1 to 10. They can only level up when possessing an entity, and higher zones will make them spawn on higher levels. Each spirit reacts to a different candle light:"));
        pages.add(Component.m_237113_("IMODE_CODEX_SPIRIT_CANDLES|Spirit Candles||Spirits need their specific level candles, else they might get repelled or extinguish it.\n\nRight level candles might pull spirits out of the possessed body and give you a window to capture them into a jar."));
        pages.add(Component.m_237113_("IMODE_CODEX_SPIRIT_STATS|Captured Spirits|When you capture a spirit with a jar, you might place it on ground safely. However, if you right click the jar, the spirit will be set free.\n\nHere, you can see some info about a few spirits:|0|11"));
        pages.add(Component.m_237113_("IMODE_CODEX_SPIRIT_STATS|Spirit Profiles II||12|29"));
    }

    /**
     * Splits every SpellDefinition into three lists that never overlap, checking isPassive first:
     * passive spells go to PASSIVE SPELLS even if isUtilitySpell lists them, non-passive listed
     * spells go to UTILITY SPELLS, and every other spell goes to COMBAT SPELLS. Each list keeps
     * the order of SpellDefinition.values(). The basics page links to the three section titles
     * exactly as addSpellSection writes them.
     */
    private static void addSpellPages(List<Component> pages) {
        List<SpellDefinition> passive = Arrays.stream(SpellDefinition.values()).filter(SpellDefinition::isPassive).toList();
        List<SpellDefinition> utility = Arrays.stream(SpellDefinition.values()).filter(spell -> !spell.isPassive() && isUtilitySpell(spell)).toList();
        List<SpellDefinition> combat = Arrays.stream(SpellDefinition.values()).filter(spell -> !spell.isPassive() && !isUtilitySpell(spell)).toList();
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|Basics|||Welcome to the Spells chapter. The spell system is simple.\n\nFind or buy a spell scroll, then right-click it to learn that spell permanently. Assign learned spells inside a [[Grimoire=>Grimoire]] or Lesser Grimoire. Use the [[Magic Lectern=>Magic Lectern]] to design Fluxograms and create custom Spell Scrolls.\n\nSpells are divided into [[Passive=>PASSIVE SPELLS]], [[Utility=>UTILITY SPELLS]], and [[Combat=>COMBAT SPELLS]]."));
        pages.add(Component.m_237113_("IMODE_CODEX_SPELL_INDEX|Spell Index"));
        addSpellSection(pages, "PASSIVE SPELLS", passive, "UTILITY SPELLS", "COMBAT SPELLS");
        addSpellSection(pages, "UTILITY SPELLS", utility, "PASSIVE SPELLS", "COMBAT SPELLS");
        addSpellSection(pages, "COMBAT SPELLS", combat, "PASSIVE SPELLS", "UTILITY SPELLS");
    }

    /**
     * Builds the section header by appending each linked section as its title without the '
     * SPELLS' suffix, lowercased, then '=>', then the full title. For PASSIVE SPELLS it yields
     * 'IMODE_CODEX_SECTION|PASSIVE SPELLS|utility=>UTILITY SPELLS;combat=>COMBAT
     * SPELLS;index=>Spell Index', the same link layout as the ritual sections.
     */
    private static void addSpellSection(List<Component> pages, String title, List<SpellDefinition> spells, String... linkedSections) {
        StringBuilder header = new StringBuilder("IMODE_CODEX_SECTION|").append(title).append('|');
        for (String linkedSection : linkedSections) {
            // A ';' is needed only between links: right after the title the last character is '|',
            // so the first link is appended without one. With no linked sections at all, the
            // header would end in '|;index=>Spell Index'.
            if (header.charAt(header.length() - 1) != '|')
                header.append(';');
            header.append(linkedSection.replace(" SPELLS", "").toLowerCase(Locale.ROOT)).append("=>").append(linkedSection);
        }
        header.append(";index=>Spell Index");
        pages.add(Component.m_237113_(header.toString()));
        // One marker page per spell, carrying only its id. The same even-count padding as in the
        // ritual sections follows.
        for (SpellDefinition spell : spells)
            pages.add(Component.m_237113_("IMODE_CODEX_SPELL|" + spell.id()));
        if ((spells.size() & 1) == 0)
            pages.add(Component.m_237113_(""));
    }

    /**
     * Names the fifteen utility spells by constant. Any spell not named, including constants added
     * later to SpellDefinition, falls to default and counts as combat unless it is passive.
     */
    private static boolean isUtilitySpell(SpellDefinition spell) {
        return switch (spell) {
            case PROPULSION, CLONE, REDSTONE_SIGNAL, POCKET_CHEST, BLOOD_COMPASS, MIRROR_SWAP, TIMELESS, AIR_FRYER, GRAVITY_WELL,
                 MAGNETISM, DROUGHT_TOUCH, WET_HANDS, CURE, DEAGRO, FEATHER_STEPS -> true;
            default -> false;
        };
    }

    /**
     * Adds two pages. The herb page uses herbTitle as both title and subtitle beside the herb
     * item; the potion page has its own tooltip as subtitle. The potion title, such as Mugwort
     * Potion, is what other pages link to, for example [[Mugwort Potion=>Mugwort Potion]] on the
     * Spiritual Reign page.
     */
    private static void addHerbPotionSpread(List<Component> pages, String herbTitle, String herbItemId, String herbBody, String potionTitle, String potionItemId, String potionTooltip, String potionBody) {
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|" + herbTitle + "|" + herbItemId + "|" + herbTitle + "|" + herbBody));
        pages.add(Component.m_237113_("IMODE_CODEX_PAGE|" + potionTitle + "|" + potionItemId + "|" + potionTooltip + "|" + potionBody));
    }

    private static List<Component> riteBook1Pages() {
        List<Component> pages = new ArrayList<>();
        pages.add(Component.m_237113_(""));
        int chapter1 = pages.size();
        pages.add(Component.m_237113_("Chapter 1 — Herb Preparation and Brewing\n\nFresh herbs are gathered from the world. Drying and extraction create stronger forms. Witch Cauldrons turn those ingredients into potions, while Witch Censers release their effects as smoke."));
        pages.add(Component.m_237113_(""));
        // Craft grids in the rite books leave the title field empty and use the layout without a
        // count, like the direct grids in the Codex.
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:herb_drying_rack|minecraft:string,,minecraft:string,minecraft:stick,minecraft:stick,minecraft:stick,minecraft:oak_planks,,minecraft:oak_planks|Herb Drying Rack"));
        pages.add(Component.m_237113_("Herb Drying Rack\n\nPlace fresh herbs in the rack. Drying turns them into the stronger dried form used by brewing, censers, rituals, and necromantic construction."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:essence_extractor|minecraft:copper_ingot,minecraft:amethyst_shard,minecraft:copper_ingot,minecraft:glass_pane,minecraft:cauldron,minecraft:glass_pane,minecraft:iron_ingot,minecraft:iron_ingot,minecraft:iron_ingot|Essence Extractor"));
        pages.add(Component.m_237113_("Essence Extractor\n\nThe extractor converts valid herbs into extracts, oils, essences, or tinctures. These are the strongest potion and censer ingredients."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:witch_censer|,minecraft:chain,,minecraft:copper_ingot,minecraft:campfire,minecraft:copper_ingot,,minecraft:amethyst_shard,|Witch Censer"));
        pages.add(Component.m_237113_("Censer Smoke\n\nFresh herbs burn for 45 seconds in a 5-block area. Dried herbs burn for 80 seconds in an 8-block area. Concentrated forms burn for 20 seconds in a 10-block area. Their scent attracts nearby monsters."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:witch_cauldron|minecraft:iron_ingot,,minecraft:iron_ingot,minecraft:iron_ingot,minecraft:cauldron,minecraft:iron_ingot,minecraft:iron_ingot,minecraft:iron_ingot,minecraft:iron_ingot|Witch Cauldron"));
        pages.add(Component.m_237113_("Brewing Loop\n\nAdd a Water Bucket to the Witch Cauldron, add valid herb ingredients, and wait 60 seconds. Use an Empty Glass Flask to collect the finished brew. Invalid or opposed ingredients can create a Ruined Potion Flask."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:glass_flask_empty|minecraft:glass_pane,,minecraft:glass_pane,,minecraft:glass_pane,,,,|Glass Flask"));
        pages.add(Component.m_237113_("Concentration\n\nFresh ingredients count as 1 concentration. Dried ingredients count as 2. Extracts, oils, essences, and tinctures count as 4. Concentration strengthens a potion but does not cause an overdose by itself. An overdose happens only when another potion carrying the same herb is consumed before that herb's recovery window ends."));
        int chapter2 = pages.size();
        pages.add(Component.m_237113_("Chapter 2 — Herbs\n\nEach herb has its own habitat, potion purpose, censer behavior, and incompatible ingredients. Conflicts are listed directly on the herb pages instead of repeated in a separate chapter."));
        pages.add(Component.m_237113_(""));
        // Herb entries come in pairs: an IMODE_ITEM_ICON marker with an item id and a label, then
        // plain text. Nine herbs give 18 pages, plus the chapter header and a blank, 20 in all.
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:nightshade_herb|Nightshade"));
        pages.add(Component.m_237113_("Nightshade\n\nPotion: Poison.\n\nSpawns: dark forests and swamps.\n\nConflicts: Yarrow, Silver Sage, and Vervain.\n\nSmoke: dark purple scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:mandrake_root|Mandrake"));
        pages.add(Component.m_237113_("Mandrake\n\nPotion: Health Boost.\n\nSpawns: forest-root biomes and old-growth taigas.\n\nConflicts: none.\n\nSmoke: earthy gold scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:mugwort_herb|Mugwort"));
        pages.add(Component.m_237113_("Mugwort\n\nPotion: Witch Sight.\n\nSpawns: forests, taigas, and meadows.\n\nConflicts: none.\n\nSmoke: violet spirit scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:silver_sage_herb|Silver Sage"));
        pages.add(Component.m_237113_("Silver Sage\n\nPotion: cleanses negative effects.\n\nSpawns: plains, snowy regions, mountains, and meadows.\n\nConflicts: Nightshade and Blood Nettle.\n\nSmoke: pale sage scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:blood_nettle_herb|Blood Nettle"));
        pages.add(Component.m_237113_("Blood Nettle\n\nPotion: Thorn Skin.\n\nSpawns: swamps, jungles, dark forests, and old-growth taigas.\n\nConflicts: Silver Sage and Yarrow.\n\nSmoke: red nettle scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:wolfsbane_herb|Wolfsbane"));
        pages.add(Component.m_237113_("Wolfsbane\n\nPotion: Beast Repellent.\n\nSpawns: many open and forest biomes.\n\nConflicts: Yarrow.\n\nSmoke: harsh anti-beast scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:moonflower_herb|Moonflower"));
        pages.add(Component.m_237113_("Moonflower\n\nPotion: restores mana.\n\nSpawns: high places and water edges.\n\nConflicts: none.\n\nSmoke: pale blue moon scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:yarrow_herb|Yarrow"));
        pages.add(Component.m_237113_("Yarrow\n\nPotion: restores hearts instantly.\n\nSpawns: plains, meadows, flower forests, and cherry groves.\n\nConflicts: Nightshade, Blood Nettle, and Wolfsbane.\n\nSmoke: yellow healing scent."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:vervain_herb|Vervain"));
        pages.add(Component.m_237113_("Vervain\n\nPotion: Resistance.\n\nSpawns: rivers, meadows, plains, and sunflower plains.\n\nConflicts: Nightshade.\n\nSmoke: blue cleansing scent."));
        int chapter3 = pages.size();
        pages.add(Component.m_237113_("Chapter 3 — Potion Effects and Overdoses\n\nConcentration strengthens a potion. Overdose risk comes from drinking the same herb again before its recovery window ends. The following pages describe each effect, recovery window, and overdose penalty."));
        pages.add(Component.m_237113_(""));
        // Potion entries follow the same icon-then-text pairing, with one extra pair for the
        // ruined flask at the end.
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_nightshade_poison|Nightshade Potion"));
        pages.add(Component.m_237113_("Nightshade Potion\n\nEffect: Poison. Higher concentration extends the effect and can raise its amplifier.\n\nOverdose: Withering. Applies Wither; repeated overdoses make it stronger and longer."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_mandrake_health_boost|Mandrake Potion"));
        pages.add(Component.m_237113_("Mandrake Potion\n\nEffect: Health Boost for 180 seconds. Higher concentration can raise its amplifier.\n\nOverdose: Mandrake Crash. Applies Weakness, then causes a health crash and magic damage."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_mugwort_witch_sight|Mugwort Potion"));
        pages.add(Component.m_237113_("Mugwort Potion\n\nEffect: Witch Sight for 60 seconds, including night vision and magical hints.\n\nOverdose: Blinding Visions. Blinds the drinker and becomes stronger with repeated overdoses."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_silver_sage_cleanse|Silver Sage Potion"));
        pages.add(Component.m_237113_("Silver Sage Potion\n\nEffect: immediately removes negative effects.\n\nOverdose: Purity Shock. Immediately strips every active effect, including beneficial effects."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_blood_nettle_thorn_skin|Blood Nettle Potion"));
        pages.add(Component.m_237113_("Blood Nettle Potion\n\nEffect: Thorn Skin for 180 seconds, punishing attackers.\n\nOverdose: Thorn Backlash. Attacking another creature damages the drinker in return."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_wolfsbane_monster_repellent|Wolfsbane Potion"));
        pages.add(Component.m_237113_("Wolfsbane Potion\n\nEffect: Beast Repellent for 180 seconds.\n\nOverdose: Beast Frenzy. Repelled beasts become hostile toward the drinker."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_moonflower_mana_restore|Moonflower Potion"));
        pages.add(Component.m_237113_("Moonflower Potion\n\nEffect: instantly restores 5% of maximum mana per concentration, capped at 75%. Safe interval: 10 seconds.\n\nOverdose: Mana Burn. Drains 10% of maximum mana per second at Severity 1, gains 2% per additional severity, and blocks all mana recovery."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_yarrow_instant_health|Yarrow Potion"));
        pages.add(Component.m_237113_("Yarrow Potion\n\nEffect: instantly restores 5% of maximum health per concentration, capped at 75%. Safe interval: 45 seconds.\n\nOverdose: Healing Lock. Blocks all healing, including the potion that triggered the overdose."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:potion_vervain_resistance|Vervain Potion"));
        pages.add(Component.m_237113_("Vervain Potion\n\nEffect: Resistance for 180 seconds. Higher concentration can raise its amplifier.\n\nOverdose: Pacifism. Greatly reduces outgoing damage."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:ruined_potion_flask|Ruined Potion Flask"));
        pages.add(Component.m_237113_("Ruined Brews\n\nOpposed herbs, invalid ingredients, or empty potion data produce a Ruined Potion Flask. Drinking one causes confusion and poison. Consult each herb page before combining ingredients."));
        // Writes the section marker over the placeholder; with the current pages it reads Ch.
        // 1=1|Ch. 2=13|Ch. 3=33.
        pages.set(0, Component.m_237113_("@imode_sections|Ch. 1=" + chapter1 + "|Ch. 2=" + chapter2 + "|Ch. 3=" + chapter3 + "\n\nRite Book I: Herbology and Potioncraft\n\nThree chapters cover herb preparation and brewing, the ten herbs, and every potion effect and overdose."));
        return pages;
    }

    /**
     * Returns the page index of the first ritual whose shape count is at least shapeCount, plus 1,
     * because Rite Book II puts its marker on page 0 and ritual i on page i + 1. Using >= means a
     * count with no rituals resolves to the next count that has some. When no entry qualifies, the
     * result is size + 1, one past the last ritual page. With 7, 15 and 18 entries: 2 gives 8, 3
     * gives 23 and 4 gives 41.
     */
    private static int sectionStart(List<RitualBookEntry> entries, int shapeCount) {
        for (int i = 0; i < entries.size(); i++)
            if (entries.get(i).shapeCount() >= shapeCount)
                return i + 1;
        return entries.size() + 1;
    }

    private static List<Component> riteBook2Pages() {
        List<RitualBookEntry> entries = sortedRitualEntries();
        List<Component> pages = new ArrayList<>();
        int oneShape = 1;
        int twoShapes = sectionStart(entries, 2);
        int threeShapes = sectionStart(entries, 3);
        int fourShapes = sectionStart(entries, 4);
        String sectionMarker = "@imode_sections|Ch. 1=" + oneShape + "|Ch. 2=" + twoShapes + "|Ch. 3=" + threeShapes;
        // Ch. 4 is added only when a ritual with four or more shapes exists. With 40 entries,
        // fourShapes is 41, which is greater than 40, so the marker ends at Ch. 3.
        if (fourShapes <= entries.size())
            sectionMarker += "|Ch. 4=" + fourShapes;
        pages.add(Component.m_237113_(sectionMarker + "\n\nRite Book II: Rituals\n\nChapter 1 contains one-shape rituals, Chapter 2 contains two-shape rituals, and Chapter 3 contains three-shape rituals. Each page is one ritual. The drawing shows chalk color, shape order, focus, trays, braziers, special blocks, and offerings.\n\nNorth is the top of the page. Build what the page shows."));
        // Rite Book II pages are the name, a blank line and the diagram, without the
        // IMODE_CODEX_RITUAL fields the Codex uses. They follow the same sorted order, so the
        // sectionStart indices line up with these pages.
        for (RitualBookEntry entry : entries)
            pages.add(Component.m_237113_(entry.name() + "\n\n" + entry.diagram()));
        return pages;
    }

    /**
     * Builds Rite Book III with section starts written as literals instead of measured: 1 is What
     * Contracts Are, 5 Blank Contract, 14 Mob Contracts and 15 The Collector. Inserting or
     * removing a page before any of those positions means editing the marker by hand.
     */
    private static List<Component> riteBook3Pages() {
        List<Component> pages = new ArrayList<>();
        pages.add(Component.m_237113_("@imode_sections|Ch. 1=1|Ch. 2=5|Ch. 3=14|Ch. 4=15\n\nRite Book III: Contracts\n\nContracts are wall agreements. This book shows the wall shape and the item-use order."));
        pages.add(Component.m_237113_("What Contracts Are\n\nA blank contract has no terms. Wall shapes write terms into it. Once signed, the contract becomes active and starts enforcing its effect."));
        pages.add(Component.m_237113_("Blood and Walls\n\nEvery contract is signed on a wall.\n\nEvery contract needs Mundane Blood to be signed.\n\nPlace it in the wall-shape center, then use the blood."));
        pages.add(Component.m_237113_("Workflow Lines\n\nRead arrows as item-use order.\n\nBuild wall shape -> place contract -> use item(s) -> use Mundane Blood.\n\nShort names match the icons."));
        pages.add(Component.m_237113_("Breaking Contracts\n\nBreaking contracts is dangerous. It can cancel the terms, create debt, or attract the Contract Collector.\n\nDo not treat active contracts as disposable paper."));
        // Contract diagrams use the same diagram() helper as rituals. contract() adds the literal
        // component 'contract:C' where rituals place focus(), and the circles are written with
        // glyph literals of sizes 3, 5, 7 and 9.
        pages.add(Component.m_237113_("Blank Contract\n\nWall shape -> Blank Contract.\n\nPlace it on the wall center before using items.\n\n" + diagram("Blank Contract", circle("ᚱ", 3), contract())));
        pages.add(Component.m_237113_("Random Revival Contract\n\nDrop -> red wall -> contract -> Mundane Blood.\n\nSummons the named dead creature as a bound ally.\n\n" + diagram("Random Revival Contract", circle("ᚱ", 3), contract(), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Spider Contract\n\nSpider drop -> red wall -> contract -> Mundane Blood.\n\nSpider contracts carry spider-style terms.\n\n" + diagram("Spider Contract", circle("ᚱ", 3), circle("ᚱ", 5), contract(), offering("N", "minecraft:spider_eye"), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Set Terms\n\nPure red wall -> contract -> choose term -> Mundane Blood.\n\nEmpty hand opens the term picker.\n\n" + diagram("Set Terms", circle("ᚱ", 3), circle("ᚱ", 5), circle("ᚱ", 7), circle("ᚱ", 9), contract(), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Coward's Gambit\n\nContract -> Ender Pearl -> Weird Coin -> Mundane Blood.\n\nPay the coin within one minute.\n\n" + diagram("Coward's Gambit", circle("ᚹ", 3), circle("ᚱ", 5), circle("ᚱ", 7), contract(), offering("N", "minecraft:ender_pearl"), offering("E", "imode:weird_coin"), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Faction Swap\n\nWhite + red wall -> contract -> Mundane Blood.\n\nEvil ignores you. Neutral creatures hate you.\n\n" + diagram("Faction Swap", circle("ᚷ", 3), circle("ᚱ", 5), contract(), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Bad Geometry\n\nPurple + red wall -> contract -> Mundane Blood.\n\nForgives one bad shape. Wrong offerings become worse.\n\n" + diagram("Bad Geometry", circle("ᚹ", 3), circle("ᚱ", 5), contract(), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Familiar Binding Contract\n\nFamiliar rite -> two red wall circles -> Mundane Blood.\n\nSigner becomes owner. Drops a Bound Familiar Charm.\n\n" + diagram("Familiar Binding Contract", circle("ᚱ", 3), circle("ᚱ", 5), contract(), offering("S", "imode:player_blood"))));
        pages.add(Component.m_237113_("Collector Death-Debt\n\nCollector death vortex -> debt contract -> Mob Souls.\n\nPay 100 Mob Souls to recover retained items.\n\n" + diagram("Collector Death-Debt", circle("ᛞ", 3), contract(), offering("N", "imode:mob_soul"))));
        pages.add(Component.m_237113_("Mob Contracts\n\nDead mob -> contract drop -> red wall -> Mundane Blood.\n\nSigning one summons that creature as an ally for a time."));
        pages.add(Component.m_237113_("The Collector\n\nBroken contracts count as debt.\n\nToo much debt may summon the Contract Collector.\n\nIts death vortex can create a Death-Debt contract."));
        return pages;
    }

    /**
     * Builds Rite Book IV. The six chapter starts are measured from pages.size() and, with the
     * current pages, are 1, 3, 25, 28, 33 and 36; they are written into page 0 at the end.
     */
    private static List<Component> riteBook4Pages() {
        List<Component> pages = new ArrayList<>();
        pages.add(Component.m_237113_(""));
        int chapter1 = pages.size();
        pages.add(Component.m_237113_("Chapter 1 — The Art of Necromancy\n\nNecromancy binds souls to bodies that no longer possess lives of their own. A necromancer requires a suitable body, sufficient souls, and a completed Raise Dead ritual."));
        pages.add(Component.m_237113_("Raised Servants\n\nA raised creature recognizes the ritual caster as its owner, obeys the Death Knell, retains the physical nature of its body, and draws power from the owner's permanent iMode level. Bodies come from Ancient Remains or deliberately crafted Constructs."));
        int chapter2 = pages.size();
        pages.add(Component.m_237113_("Chapter 2 — Bodies, Remains and Constructs\n\nThis chapter covers fossil recovery, identification, the Ossuary Workbench, Ossuary Cores, and every craftable Construct."));
        pages.add(Component.m_237113_(""));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:unidentified_ancient_remains|Unidentified Ancient Remains"));
        pages.add(Component.m_237113_("Ancient Remains\n\nBreaking a Fossil Deposit normally yields stackable Unidentified Ancient Remains. The Ossuary Workbench reveals the body, preservation quality, and binding lifetime. Identified remains do not stack because each body carries unique data.\n\nFragmented: 2–20 minutes. Weathered: 21–50. Preserved: 51–100."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:ossuary_workbench|minecraft:bone,minecraft:iron_ingot,minecraft:bone,imode:dried_mugwort,minecraft:crafting_table,imode:dried_mugwort,minecraft:cobbled_deepslate,minecraft:amethyst_shard,minecraft:cobbled_deepslate|Ossuary Workbench"));
        pages.add(Component.m_237113_("Ossuary Workbench\n\nTwo input lanes independently identify one remain every 10 seconds. Identified bodies enter a 27-slot FIFO queue. Players may remove bodies they want to keep. Every 20 seconds, the oldest remaining body is salvaged into exactly one Base Ossuary Core. The output stacks to 64."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:ossuary_core_tier_1|Ossuary Cores"));
        pages.add(Component.m_237113_("Ossuary Cores\n\nAll five tiers stack to 64. Upgrade manually in the 2×2 crafting grid: four Tier I make Tier II, four Tier II make Tier III, four Tier III make Tier IV, and four Tier IV make Tier V. One Tier V requires 256 Base Cores.\n\nTier I is Fragmented, II Weathered, III Preserved, IV Intact, and V Pristine."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:zombie_construct_tier_1|minecraft:bone,minecraft:rotten_flesh,minecraft:bone,minecraft:rotten_flesh,imode:ossuary_core_tier_1,minecraft:rotten_flesh,minecraft:bone,imode:dried_mugwort,minecraft:bone|Zombie Construct"));
        pages.add(Component.m_237113_("Zombie Construct\n\nA simple and inexpensive melee body assembled from flesh and bone."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:skeleton_construct_tier_1|minecraft:bone,minecraft:bone,minecraft:bone,minecraft:string,imode:ossuary_core_tier_1,minecraft:bone,minecraft:bone,imode:dried_mugwort,minecraft:bone|Skeleton Construct"));
        pages.add(Component.m_237113_("Skeleton Construct\n\nA reconstructed skeletal body suited to ranged combat when equipped with a bow."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:skeleton_horse_construct_tier_1|minecraft:bone_block,minecraft:leather,minecraft:bone_block,minecraft:saddle,imode:ossuary_core_tier_1,minecraft:saddle,minecraft:bone_block,imode:dried_mugwort,minecraft:bone_block|Skeleton Horse Construct"));
        pages.add(Component.m_237113_("Skeleton Horse Construct\n\nAn undead mount designed for travel and mounted formations."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:iron_golem_construct_tier_1|minecraft:iron_block,minecraft:carved_pumpkin,minecraft:iron_block,minecraft:iron_block,imode:ossuary_core_tier_1,minecraft:iron_block,minecraft:iron_block,imode:dried_mugwort,minecraft:iron_block|Iron Golem Construct"));
        pages.add(Component.m_237113_("Iron Golem Construct\n\nA slow, heavily armored body that protects weaker servants."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:snow_golem_construct_tier_1|minecraft:snow_block,minecraft:carved_pumpkin,minecraft:snow_block,minecraft:snow_block,imode:ossuary_core_tier_1,minecraft:snow_block,minecraft:stick,imode:dried_mugwort,minecraft:stick|Snow Golem Construct"));
        pages.add(Component.m_237113_("Snow Golem Construct\n\nA fragile and inexpensive ranged-support body."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:witch_golem_construct_tier_1|minecraft:obsidian,minecraft:amethyst_shard,minecraft:obsidian,imode:witch_cage,imode:ossuary_core_tier_1,imode:ritual_ash,minecraft:obsidian,imode:dried_mugwort,minecraft:obsidian|Witch Golem Construct"));
        pages.add(Component.m_237113_("Witch Golem Construct\n\nA magical war body built from obsidian, ritual materials, and a Witch Cage."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:possessed_sword_construct_tier_1|minecraft:bone,imode:ossuary_core_tier_1,minecraft:bone,imode:dried_mugwort,minecraft:soul_sand,imode:dried_mugwort,minecraft:bone,imode:witch_sword,minecraft:bone|Possessed Sword Construct"));
        pages.add(Component.m_237113_("Possessed Sword Construct\n\nA high-speed glass cannon: extremely fast and lethal, but fragile and almost unarmored. Every Construct recipe accepts the matching Core tier and inherits that tier."));
        int chapter3 = pages.size();
        pages.add(Component.m_237113_("Chapter 3 — The Raise Dead Ritual\n\nRaise Dead binds gathered souls to one identified Ancient Remain or completed Construct. Unidentified remains cannot be raised."));
        // This diagram repeats the exact tokens of the Raise Dead entry in addRitualEntries.
        // Editing one without the other makes the two books show different layouts.
        pages.add(Component.m_237113_("Raise Dead\n\n" + diagram("Raise Dead", cross("ᛞ"), circle("ᛞ", 7), circle("ᚱ", 9), focus(), soulBrazier("NW"), soulBrazier("NE"), soulBrazier("SW"), soulBrazier("SE"), coffin("N"), offering("C", "imode:ancient_remains", "After activation, throw Ancient Remains or a Construct, plus Mob Souls or filled Spirit Jars to raise the dead"))));
        pages.add(Component.m_237113_("Ritual Conditions\n\nThe Rite Anchor checks the chalk sequence, Witch Coffin, soul braziers, body, souls, and mana. Ancient Remains already contain an exact lifetime. A Construct supplies a guaranteed body and preservation tier. Missing components or an invalid body cause a safe failure without creating a servant."));
        int chapter4 = pages.size();
        pages.add(Component.m_237113_("Chapter 4 — The Death Knell\n\nThe Death Knell carries commands to Raised Servants belonging to its wielder."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:death_knell|minecraft:bone,minecraft:chain,minecraft:bone,minecraft:iron_ingot,minecraft:bell,minecraft:iron_ingot,imode:dried_mugwort,imode:mob_soul,imode:dried_mugwort|Death Knell"));
        pages.add(Component.m_237113_("Death Knell Controls\n\nRight-click air: open command menu. Sneak-right-click air: cycle All, Nearby, and Selected scope. Right-click block: Rally. Sneak-right-click block: Guard. Right-click creature: Attack Target. Sneak-right-click an owned servant: select or deselect it."));
        pages.add(Component.m_237113_("Commands\n\nFollow keeps servants near their owner. Guard holds a position or target. Rally moves them to the pointed location. Attack Target focuses one creature. Attack Area engages valid enemies in a region. Destroy permanently dissolves confirmed servants."));
        pages.add(Component.m_237113_("Stances\n\nAggressive servants seek valid enemies. Defensive servants protect their owner and allies. Passive servants initiate no combat unless explicitly ordered. Passive plus Guard replaces the old Stay command."));
        int chapter5 = pages.size();
        pages.add(Component.m_237113_("Chapter 5 — Body Identities\n\nNecromancy strengthens a body without erasing what that body is. Every servant retains an individual combat identity."));
        pages.add(Component.m_237113_("Identity Examples\n\nSniffer: slow fortress-like tank. Rabbit: mobility and jump support. Donkey: rear kick. Mule: formation support. Cat: Creeper and explosion warning. Skeleton Horse: undead mount. Iron Golem: protector. Snow Golem: ranged support. Possessed Sword: high-speed assassin."));
        pages.add(Component.m_237113_("Auras and Abilities\n\nWeak, fragile, or slow bodies are more likely to provide useful auras. Identical same-species auras do not stack without limit, and bosses generally rely on natural abilities. Appropriate flight, swimming, climbing, projectiles, teleportation, summoning, transformations, and area attacks may be preserved."));
        int chapter6 = pages.size();
        pages.add(Component.m_237113_("Chapter 6 — Spirits, Possession and Exorcism\n\nWandering Spirits preserve an echo of the creature from which they emerged. Spirit level ranges from 1 to 10 and affects possession strength."));
        pages.add(Component.m_237113_("Wandering Spirits and Ancestrality\n\nA spirit may contribute health, damage, armor, toughness, knockback resistance, and attack knockback. Related hosts strengthen the ancestral profile: one matching spirit grants +25%, two grant +55%, and three grant +100%. Families include Cow/Mooshroom, Llama/Trader Llama, Squid/Glow Squid, Guardian/Elder Guardian, Werewolf forms, and related gnomes."));
        pages.add(Component.m_237113_("Possession and Personality\n\nA physical host may contain up to three spirits. Two evil spirits make the host attack good creatures; three also attack neutral creatures. Two good spirits attack evil creatures; three protect good and neutral creatures. Balanced hosts usually retaliate only. Naturally evil bodies cannot normally become strongly good through ordinary spirits."));
        pages.add(Component.m_237113_("IMODE_ITEM_ICON|imode:evil_spirit_spawn_egg|Evil Spirit"));
        pages.add(Component.m_237113_("Evil Spirits\n\nEvil Spirits corrupt rather than vote. Each level grants +2.5% damage and +0.5% movement speed. A level 10 spirit grants +25% damage and +5% speed. Three level 10 spirits reach the caps of +75% damage and +15% speed."));
        pages.add(Component.m_237113_("Wisps and Witchy Ghosts\n\nEach Wisp level grants +1% damage and +0.5% knockback resistance, with subtle interest in water. Each Witchy Ghost level grants +0.2 armor and +0.1 toughness, with subtle interest in rituals, candles, and magical lights."));
        pages.add(Component.m_237113_("IMODE_CRAFT_GRID||imode:empty_spirit_jar|,minecraft:iron_nugget,,minecraft:glass_pane,,minecraft:glass_pane,minecraft:glass_pane,minecraft:amethyst_shard,minecraft:glass_pane|Empty Spirit Jar"));
        pages.add(Component.m_237113_("Spirit Jars\n\nHold an Empty Spirit Jar, aim near a valid spirit, and maintain the assisted lock for about one second within roughly 10 blocks. A Filled Spirit Jar stores spirit type, level, identity, and possession data."));
        pages.add(Component.m_237113_("Exorcism\n\nThe Rite Anchor remains the center. North: placed Filled Spirit Jar. West: Mugwort. East: Silver Sage. Braziers occupy the four diagonal positions."));
        pages.add(Component.m_237113_("Exorcism Results\n\nMana scales from about 1,000 at spirit level 1 to 2,000 at level 10. Failure may leave the spirit, strengthen effects, apply debuffs, and consume resources. Success removes the targeted possession, recalculates personality, and may produce a spirit-related reward."));
        // Replaces the placeholder with the six measured chapter starts, the same back-fill
        // pattern as Rite Book I.
        pages.set(0, Component.m_237113_("@imode_sections|Ch. 1=" + chapter1 + "|Ch. 2=" + chapter2 + "|Ch. 3=" + chapter3 + "|Ch. 4=" + chapter4 + "|Ch. 5=" + chapter5 + "|Ch. 6=" + chapter6 + "\n\nRite Book IV: Necromancy\n\nSix chapters explain the complete necromancy and spirit systems."));
        return pages;
    }

    /**
     * Converts game ticks to text at 20 ticks per second. Zero or negative gives instant; whole
     * seconds print without decimals (40 gives 2 s); anything else prints one decimal, with
     * Locale.ROOT so the separator is always a dot (30 gives 1.5 s).
     */
    private static String secondsText(int ticks) {
        if (ticks <= 0)
            return "instant";
        if (ticks % 20 == 0)
            return (ticks / 20) + " s";
        return String.format(Locale.ROOT, "%.1f s", ticks / 20.0);
    }

    /**
     * The one ritual table, read by both the Codex and Rite Book II. Each rite() call states the
     * shape count, primary shape and first chalk colour used for sorting, whether soul braziers
     * are used, and the offering tier. The diagram argument is built on its own, so the sort
     * fields are not derived from it and have to be kept consistent with it by hand.
     */
    private static void addRitualEntries(List<RitualBookEntry> entries) {
        // Trays and offerings are separate tokens: tray(dir) places a tray and offering(dir, id)
        // the item on it. Exorcism's north offering has no tray, and Defense Dome and Raise Dead
        // place an offering in the centre direction C.
        entries.add(rite("Bone Dome", 1, ShapeKind.SQUARE, "white", false, 1, diagram("Bone Dome", square("ᚷ", 3), focus(), tray("N"), offering("N", "minecraft:bone"), tray("S"), offering("S", "imode:ritual_ash"))));
        // The three-argument offering adds tooltip text for offerings that accept a whole kind of
        // item; the id shown is one example, such as an iron pickaxe for Any Pickaxe.
        entries.add(rite("Coal Mining", 1, ShapeKind.CIRCLE, "cyan", false, 2, diagram("Coal Mining", circle("ᛟ", 3), focus(), brazier("N"), brazier("S"), tray("W"), offering("W", "minecraft:coal"), tray("E"), offering("E", "minecraft:iron_pickaxe", "Any Pickaxe"))));
        entries.add(rite("Light", 1, ShapeKind.CIRCLE, "yellow", false, 2, diagram("Light", circle("ᛉ", 3), focus(), brazier("E"), brazier("W"), tray("N"), offering("N", "minecraft:glowstone"), tray("S"), offering("S", "minecraft:torch", "Any Torch, Lantern, or Glowstone"))));
        entries.add(rite("Deforesting", 1, ShapeKind.CIRCLE, "red", false, 2, diagram("Deforesting", circle("ᚱ", 3), focus(), brazier("E"), brazier("W"), tray("N"), offering("N", "imode:ritual_ash"), tray("S"), offering("S", "minecraft:iron_axe", "Any Axe"))));
        // Item ids may carry a '#' suffix, as in coordinate_stone#purple or potion#water, which is
        // passed to the renderer unchanged.
        entries.add(rite("Meteor", 1, ShapeKind.CIRCLE, "black", true, 3, diagram("Meteor", circle("ᛞ", 3), focus(), soulBrazier("E"), soulBrazier("W"), tray("N"), offering("N", "imode:coordinate_stone#purple"), tray("S"), offering("S", "minecraft:iron_ingot", "Any Metal Ingot"))));
        entries.add(rite("Rotting Growth", 1, ShapeKind.CIRCLE, "black", true, 3, diagram("Rotting Growth", circle("ᛞ", 3), focus(), soulBrazier("S"), tray("N"), offering("N", "minecraft:dead_bush"), tray("E"), offering("E", "minecraft:rotten_flesh"), tray("W"), offering("W", "imode:ritual_ash"))));
        entries.add(rite("Purification", 1, ShapeKind.CROSS, "yellow", false, 1, diagram("Purification", cross("ᛉ"), focus(), brazier("E"), brazier("W"), brazier("S"), tray("N"), offering("N", "imode:weird_coin", "Weird Coin or Bloodbound Coin"))));
        entries.add(rite("Fog", 2, ShapeKind.SQUARE, "white", false, 4, diagram("Fog", square("ᚷ", 3), circle("ᚷ", 5), focus(), tray("N"), offering("N", "imode:ritual_ash"), tray("S"), offering("S", "imode:ritual_ash"), tray("E"), offering("E", "imode:ritual_ash"), tray("W"), offering("W", "imode:ritual_ash"))));
        entries.add(rite("Cave Whisper", 2, ShapeKind.CIRCLE, "white", false, 2, diagram("Cave Whisper", circle("ᚷ", 3), square("ᚹ", 5), focus(), tray("N"), offering("N", "minecraft:candle", "Any Candle"), tray("S"), offering("S", "imode:ritual_ash"))));
        entries.add(rite("Flowering", 2, ShapeKind.CIRCLE, "white", false, 2, diagram("Flowering", circle("ᚷ", 3), square("ᚷ", 5), focus(), tray("N"), offering("N", "minecraft:poppy", "Any Flower"), tray("S"), offering("S", "minecraft:dandelion", "Any Flower"))));
        entries.add(rite("Rain", 2, ShapeKind.CIRCLE, "white", false, 2, diagram("Rain", circle("ᚷ", 3), circle("ᚷ", 5), focus(), tray("N"), offering("N", "minecraft:potion#water", "Water Bottle"), tray("S"), offering("S", "imode:ritual_ash"))));
        entries.add(rite("Iron Mining", 2, ShapeKind.CIRCLE, "purple", false, 2, diagram("Iron Mining", circle("ᚹ", 3), circle("ᛟ", 5), focus(), brazier("N"), brazier("S"), tray("W"), offering("W", "minecraft:iron_ingot"), tray("E"), offering("E", "minecraft:iron_pickaxe", "Any Pickaxe"))));
        entries.add(rite("Teleport - Coordinate", 2, ShapeKind.CIRCLE, "cyan", false, 2, diagram("Teleport - Coordinate", circle("ᛟ", 3), circle("ᚹ", 5), focus(), brazier("E"), brazier("W"), tray("N"), offering("N", "imode:coordinate_stone#purple"), tray("S"), offering("S", "imode:stabilized_ender_pearl"))));
        entries.add(rite("Lightning Punishment", 2, ShapeKind.CIRCLE, "purple", false, 3, diagram("Lightning Punishment", circle("ᚹ", 3), circle("ᚷ", 5), focus(), brazier("S"), tray("N"), offering("N", "imode:bloodbound_coin"), tray("E"), offering("E", "imode:ritual_ash"), tray("W"), offering("W", "imode:ritual_ash"))));
        entries.add(rite("Summon Player", 2, ShapeKind.CIRCLE, "red", true, 3, diagram("Summon Player", circle("ᚱ", 3), circle("ᚹ", 5), focus(), soulBrazier("E"), tray("N"), offering("N", "imode:coordinate_stone#red"), tray("S"), offering("S", "imode:stabilized_ender_pearl"), tray("W"), offering("W", "imode:mob_soul"))));
        entries.add(rite("Teleport - To Player", 2, ShapeKind.CIRCLE, "red", false, 3, diagram("Teleport - To Player", circle("ᚱ", 3), circle("ᚹ", 5), focus(), brazier("E"), tray("N"), offering("N", "imode:coordinate_stone#red"), tray("S"), offering("S", "imode:stabilized_ender_pearl"), tray("W"), offering("W", "minecraft:gold_ingot"))));
        entries.add(rite("Zone Claim", 2, ShapeKind.CIRCLE, "yellow", false, 3, diagram("Zone Claim", circle("ᛉ", 3), square("ᛉ", 5), focus(), brazier("NE"), brazier("NW"), brazier("S"), tray("N"), offering("N", "imode:holy_blood"), tray("E"), offering("E", "imode:weird_coin"), tray("W"), offering("W", "imode:salt"))));
        entries.add(rite("Familiar Revival", 2, ShapeKind.CROSS, "yellow", false, 4, diagram("Familiar Revival", cross("ᛉ"), circle("ᛉ", 7), focus(), brazier("NW"), brazier("NE"), tray("N"), offering("N", "imode:dead_familiar_charm"), tray("S"), offering("S", "imode:weird_coin"), tray("W"), offering("W", "imode:weird_coin"), tray("E"), offering("E", "imode:weird_coin"))));
        entries.add(rite("Dehydration", 2, ShapeKind.CIRCLE, "white", false, 4, diagram("Dehydration", circle("ᚷ", 3), square("ᛟ", 5), focus(), brazier("NE"), brazier("NW"), brazier("SE"), brazier("SW"), tray("N"), offering("N", "minecraft:lava_bucket"), tray("S"), offering("S", "imode:ritual_ash"), tray("E"), offering("E", "imode:weird_coin"), tray("W"), offering("W", "minecraft:iron_ingot", "Any Metal Ingot"))));
        entries.add(rite("Degrass", 2, ShapeKind.CIRCLE, "red", false, 2, diagram("Degrass", circle("ᚱ", 3), square("ᛟ", 5), focus(), brazier("E"), brazier("W"), tray("N"), offering("N", "imode:ritual_ash"), tray("S"), offering("S", "minecraft:iron_shovel", "Any Shovel"))));
        entries.add(rite("Zone Beacon", 2, ShapeKind.CIRCLE, "yellow", false, 4, diagram("Zone Beacon", circle("ᛉ", 3), circle("ᛉ", 5), focus(), tray("N"), offering("N", "minecraft:glowstone_dust"), tray("S"), offering("S", "minecraft:glowstone_dust"), tray("E"), offering("E", "imode:ritual_ash"), tray("W"), offering("W", "imode:ritual_ash"))));
        // Soul Mill uses squares of sizes 2, 4 and 6 and a cage token; the other square rituals
        // use odd sizes.
        entries.add(rite("Soul Mill", 3, ShapeKind.SQUARE, "white", false, 3, diagram("Soul Mill", square("ᚷ", 2), square("ᚷ", 4), square("ᛟ", 6), focus(), cage("N"), tray("E"), offering("E", "minecraft:chain"), tray("W"), offering("W", "imode:ritual_ash"))));
        entries.add(rite("Defense Dome", 3, ShapeKind.SQUARE, "cyan", false, 4, diagram("Defense Dome", square("ᛟ", 3), square("ᛟ", 5), square("ᛟ", 7), focus(), brazier("N"), brazier("S"), brazier("E"), brazier("W"), tray("NE"), offering("NE", "minecraft:diamond", "Any Item"), tray("NW"), offering("NW", "minecraft:diamond", "Any Item"), tray("SE"), offering("SE", "minecraft:diamond", "Any Item"), tray("SW"), offering("SW", "minecraft:diamond", "Any Item"), offering("C", "imode:defense_dome_core"))));
        entries.add(rite("Foresting", 3, ShapeKind.CIRCLE, "white", false, 1, diagram("Foresting", circle("ᚷ", 3), square("ᚷ", 5), square("ᚷ", 7), focus(), tray("N"), offering("N", "minecraft:oak_sapling", "Any Sapling"))));
        entries.add(rite("Fire Expansion", 3, ShapeKind.CIRCLE, "white", false, 1, diagram("Fire Expansion", circle("ᚷ", 3), circle("ᚷ", 5), circle("ᚷ", 7), focus(), brazier("S"), brazier("E"), brazier("W"), tray("N"), offering("N", "imode:ritual_ash"))));
        entries.add(rite("Green Plains", 3, ShapeKind.CIRCLE, "cyan", false, 4, diagram("Green Plains", circle("ᛟ", 3), circle("ᛟ", 5), square("ᚷ", 7), focus(), tray("N"), offering("N", "minecraft:dirt"), tray("S"), offering("S", "minecraft:water_bucket"), tray("E"), offering("E", "imode:ritual_ash"), tray("W"), offering("W", "imode:ritual_ash"))));
        entries.add(rite("Diamond Mining", 3, ShapeKind.CIRCLE, "purple", true, 4, diagram("Diamond Mining", circle("ᚹ", 3), circle("ᛟ", 5), circle("ᛟ", 7), focus(), brazier("N"), brazier("S"), soulBrazier("E"), soulBrazier("W"), tray("NE"), offering("NE", "minecraft:diamond"), tray("NW"), offering("NW", "minecraft:diamond"), tray("SE"), offering("SE", "minecraft:diamond"), tray("SW"), offering("SW", "minecraft:diamond"))));
        entries.add(rite("Mirror Exchange", 3, ShapeKind.CIRCLE, "cyan", true, 2, diagram("Mirror Exchange", circle("ᛟ", 3), circle("ᚹ", 5), circle("ᛟ", 7), focus(), soulBrazier("E"), soulBrazier("W"), tray("N"), offering("N", "imode:magic_mirror"), tray("S"), offering("S", "minecraft:diamond", "Any Traded Item"))));
        entries.add(rite("Daylight", 3, ShapeKind.CIRCLE, "yellow", false, 2, diagram("Daylight", circle("ᛉ", 3), circle("ᛉ", 5), circle("ᛉ", 7), focus(), brazier("E"), brazier("W"), tray("N"), offering("N", "minecraft:clock"), tray("S"), offering("S", "imode:ritual_ash"))));
        entries.add(rite("Zone Provocation", 3, ShapeKind.CIRCLE, "red", false, 4, diagram("Zone Provocation", circle("ᚱ", 3), circle("ᚱ", 5), circle("ᚱ", 7), focus(), tray("N"), offering("N", "imode:player_blood", "Any Blood"), tray("S"), offering("S", "imode:witch_bell", "Any Bell"), tray("E"), offering("E", "minecraft:rotten_flesh"), tray("W"), offering("W", "minecraft:rotten_flesh"))));
        entries.add(rite("Soul Link", 3, ShapeKind.CIRCLE, "black", false, 4, diagram("Soul Link", circle("ᛞ", 3), circle("ᚱ", 5), circle("ᚱ", 7), focus(), brazier("NW"), brazier("NE"), brazier("SW"), brazier("SE"), tray("N"), offering("N", "imode:player_blood", "Entity 1's Blood"), tray("S"), offering("S", "imode:player_blood", "Entity 2's Blood or Bound Familiar Charm"), tray("E"), offering("E", "imode:weird_coin"), tray("W"), offering("W", "imode:weird_coin"))));
        entries.add(rite("Familiar Binding", 3, ShapeKind.CIRCLE, "red", false, 4, diagram("Familiar Binding", circle("ᚱ", 3), circle("ᚹ", 5), square("ᚱ", 7), focus(), tray("N"), offering("N", "imode:contract", "Blank Contract"), tray("S"), offering("S", "imode:player_blood", "Familiar Target's Mundane or Cursed Blood"), tray("W"), offering("W", "imode:weird_coin"), tray("E"), offering("E", "imode:blank_familiar_charm"))));
        entries.add(rite("Curse", 3, ShapeKind.CIRCLE, "red", false, 3, diagram("Curse", circle("ᚱ", 3), circle("ᚱ", 5), square("ᚱ", 7), focus(), brazier("SE"), brazier("SW"), tray("N"), offering("N", "minecraft:paper", "Any Item"), tray("E"), offering("E", "imode:corrupted_ash"), tray("W"), offering("W", "imode:corrupted_ash"))));
        entries.add(rite("Doubled", 3, ShapeKind.CIRCLE, "red", true, 2, diagram("Doubled", circle("ᚱ", 3), circle("ᚹ", 5), circle("ᚱ", 7), focus(), soulBrazier("E"), soulBrazier("W"), tray("N"), offering("N", "imode:player_blood"), tray("S"), offering("S", "imode:bloodbound_coin"))));
        entries.add(rite("Harvest", 3, ShapeKind.CIRCLE, "red", true, 2, diagram("Harvest", circle("ᚱ", 3), circle("ᚱ", 5), square("ᛟ", 7), focus(), soulBrazier("N"), soulBrazier("S"), soulBrazier("E"), soulBrazier("W"), tray("NE"), offering("NE", "minecraft:diamond_sword", "Diamond Sword or Better"), tray("SW"), offering("SW", "imode:ritual_ash"))));
        entries.add(rite("Teleport Land", 3, ShapeKind.CIRCLE, "purple", false, 4, diagram("Teleport Land", circle("ᚹ", 3), circle("ᛟ", 5), circle("ᚹ", 7), focus(), brazier("N"), brazier("E"), brazier("S"), brazier("W"), tray("N"), offering("N", "imode:coordinate_stone#cyan"), tray("S"), offering("S", "imode:stabilized_ender_pearl"), tray("W"), offering("W", "imode:stabilized_ender_pearl"), tray("E"), offering("E", "minecraft:diamond"))));
        entries.add(rite("Teleport Dead", 3, ShapeKind.CIRCLE, "red", true, 3, diagram("Teleport Dead", circle("ᚱ", 3), circle("ᚹ", 5), circle("ᛞ", 7), focus(), soulBrazier("E"), tray("N"), offering("N", "imode:coordinate_stone#red"), tray("S"), offering("S", "imode:stabilized_ender_pearl"), tray("W"), offering("W", "imode:mob_soul"))));
        entries.add(rite("Memory of Death", 2, ShapeKind.CROSS, "white", false, 4, diagram("Memory of Death", cross("ᚷ"), circle("ᚷ", 7), focus(), tray("N"), offering("N", "imode:player_blood"), tray("E"), offering("E", "imode:ritual_ash"), tray("W"), offering("W", "imode:ritual_ash"), tray("S"), offering("S", "imode:weird_coin"))));
        // Raise Dead and Exorcism are three-shape crosses, so they sort last in the three-shape
        // section, after every square and circle; within the black crosses, brazierOrder puts
        // Exorcism (normal braziers) before Raise Dead (soul braziers).
        entries.add(rite("Raise Dead", 3, ShapeKind.CROSS, "black", true, 4, diagram("Raise Dead", cross("ᛞ"), circle("ᛞ", 7), circle("ᚱ", 9), focus(), soulBrazier("NW"), soulBrazier("NE"), soulBrazier("SW"), soulBrazier("SE"), coffin("N"), offering("C", "imode:ancient_remains", "After activation, throw Ancient Remains or a Construct, plus Mob Souls or filled Spirit Jars to raise the dead"))));
        entries.add(rite("Exorcism", 3, ShapeKind.CROSS, "black", false, 4, diagram("Exorcism", cross("ᛞ"), circle("ᛉ", 7), circle("ᚱ", 9), focus(), brazier("NW"), brazier("NE"), brazier("SW"), brazier("SE"), offering("N", "imode:filled_spirit_jar"), tray("W"), offering("W", "imode:mugwort_herb", "Any Mugwort Form"), tray("E"), offering("E", "imode:silver_sage_herb", "Any Silver Sage Form"))));
    }

    /**
     * Derives the stored fields. The affinity id and the mana id both come from the display name,
     * the mana cost is looked up from RitualManaCosts when the entry is built, the colour becomes
     * its rank, and the soul flag becomes brazierOrder 1 or 0. Because the name drives both ids,
     * renaming a ritual changes the affinity id on its page and the key used for the mana lookup.
     */
    private static RitualBookEntry rite(String name, int shapeCount, ShapeKind shape, String firstColor, boolean soulBrazier, int offeringTier, String diagram) {
        return new RitualBookEntry(name, ritualAffinityId(name), shapeCount, shape, colorOrder(firstColor), soulBrazier ? 1 : 0, offeringTier, RitualManaCosts.requiredMana(ritualManaId(name)), diagram);
    }

    private static String ritualAffinityId(String ritualName) {
        // The ' - ' replacement must run before spaces become underscores: Teleport - Coordinate
        // becomes teleport_coordinate, whereas replacing spaces first would give
        // teleport_-_coordinate and, once the regex drops '-', teleport__coordinate. The regex
        // then strips apostrophes and anything else outside a–z, 0–9 and '_'.
        String normalized = ritualName.toLowerCase(Locale.ROOT).replace(" - ", "_").replace(' ', '_').replaceAll("[^a-z0-9_]", "");
        return switch (normalized) {
            // Several rituals share an affinity: both teleport variants map to teleport, Summon
            // Player and Teleport Dead to player_summoning, and Teleport Land to land_teleport;
            // every other name keeps its normalised form, such as memory_of_death.
            case "teleport_coordinate", "teleport_to_player" -> "teleport";
            case "summon_player", "teleport_dead" -> "player_summoning";
            case "teleport_land" -> "land_teleport";
            default -> normalized;
        };
    }

    /**
     * Uses the same normalisation as ritualAffinityId but maps differently: Summon Player and
     * Teleport Dead get their own mana ids, while Teleport - Coordinate keeps teleport_coordinate
     * for mana even though its affinity is teleport.
     */
    private static String ritualManaId(String ritualName) {
        String normalized = ritualName.toLowerCase(Locale.ROOT).replace(" - ", "_").replace(' ', '_').replaceAll("[^a-z0-9_]", "");
        return switch (normalized) {
            case "summon_player" -> "teleport_summon";
            case "teleport_dead" -> "teleport_resurrection";
            default -> normalized;
        };
    }

    /**
     * Ranks the first chalk colour for sorting, white lowest and black highest. An unknown or
     * misspelt colour gets 99, which sorts it after every known colour in its group instead of
     * failing.
     */
    private static int colorOrder(String color) {
        return switch (color) {
            case "white" -> 0;
            case "cyan" -> 1;
            case "purple" -> 2;
            case "yellow" -> 3;
            case "red" -> 4;
            case "black" -> 5;
            default -> 99;
        };
    }

    /**
     * Splits tokens into shape markers, recognised by the IMODE_VISUAL_SHAPE| prefix, and
     * everything else. The markers are combined under the title first, then the other tokens are
     * attached with withComponents. Relative order within each group is kept, so shapes reach the
     * renderer in the order they are passed, while trays, braziers and offerings may appear
     * anywhere in the argument list.
     */
    private static String diagram(String title, String... tokens) {
        List<String> markers = new ArrayList<>();
        List<String> components = new ArrayList<>();
        for (String token : tokens) {
            if (token.startsWith("IMODE_VISUAL_SHAPE|"))
                markers.add(token);
            else
                components.add(token);
        }
        return RiteBookShapeRenderer.withComponents(RiteBookShapeRenderer.combined(title, markers.toArray(String[]::new)), components.toArray(String[]::new));
    }

    /**
     * circle, square and cross only forward to RiteBookShapeRenderer; the glyph argument is passed
     * through unchanged.
     */
    private static String circle(String glyph, int size) {
        return RiteBookShapeRenderer.circle(glyph, size);
    }

    private static String square(String glyph, int size) {
        return RiteBookShapeRenderer.square(glyph, size);
    }

    private static String squareGlyph(String glyph, int size) {
        return RiteBookShapeRenderer.square(glyph, size);
    }

    private static String cross(String glyph) {
        return RiteBookShapeRenderer.cross(glyph);
    }

    /**
     * tray, brazier, soulBrazier and cage take a direction string such as N, NE or SW, as used
     * throughout addRitualEntries.
     */
    private static String tray(String direction) {
        return RiteBookShapeRenderer.tray(direction);
    }

    private static String brazier(String direction) {
        return RiteBookShapeRenderer.brazier(direction);
    }

    private static String soulBrazier(String direction) {
        return RiteBookShapeRenderer.soulBrazier(direction);
    }

    private static String cage(String direction) {
        return RiteBookShapeRenderer.cage(direction);
    }

    /**
     * Drawn as an offering at the given direction with a fixed witch coffin id and tooltip, so a
     * coffin is a component token, not a shape.
     */
    private static String coffin(String direction) {
        return RiteBookShapeRenderer.offering(direction, "imode:witch_coffin", "Placed Witch Coffin");
    }

    /**
     * The ritual centre. Every ritual diagram in addRitualEntries includes it, while the contract
     * diagrams use contract() in its place.
     */
    private static String focus() {
        return RiteBookShapeRenderer.focus();
    }

    /**
     * A bare literal rather than a renderer call. It lacks the IMODE_VISUAL_SHAPE| prefix, so
     * diagram() treats it as a component.
     */
    private static String contract() {
        return "contract:C";
    }

    private static String offering(String direction, String itemId) {
        return RiteBookShapeRenderer.offering(direction, itemId);
    }

    /**
     * The tooltip overload is used when the tray accepts any item of a kind or needs a note, as in
     * Any Candle or the Raise Dead instructions.
     */
    private static String offering(String direction, String itemId, String tooltip) {
        return RiteBookShapeRenderer.offering(direction, itemId, tooltip);
    }

    /**
     * Sorting reads the explicit order value rather than ordinal(), so reordering the constants
     * leaves the book order unchanged, while changing a number changes it.
     */
    private enum ShapeKind {
        SQUARE(0),
        CIRCLE(1),
        CROSS(2),
        PENTAGRAM(3);

        private final int order;

        ShapeKind(int order) {
            this.order = order;
        }
    }

    /**
     * Row of the ritual table. The name is both the display text and the link target used by
     * section headers. colorOrder, brazierOrder and offeringTier exist for sorting, while
     * ritualAffinityId, manaCost and diagram are written into the pages.
     */
    private record RitualBookEntry(String name, String ritualAffinityId, int shapeCount, ShapeKind primaryShape, int colorOrder, int brazierOrder, int offeringTier, int manaCost, String diagram) {
    }

    /**
     * Registers one construct item for each OssuaryCoreTier constant and records each in
     * CONSTRUCT_ITEMS under the same id it was registered with.
     */
    private static void registerConstructSet(String baseId, NecromancyBodyType bodyType) {
        for (OssuaryCoreTier tier : OssuaryCoreTier.values()) {
            // The id is baseId, then _tier_, then tier.level(); a tier whose level() is 1 gives
            // zombie_construct_tier_1, the id the Rite Book IV recipe pages point to. Two tiers
            // with the same level() would produce one id twice, and the second put would replace
            // the first map entry.
            String id = baseId + "_tier_" + tier.level();
            // The lambda captures this iteration's bodyType and tier. An enhanced for loop gives
            // each iteration its own tier variable, so each supplier builds its own tier, not the
            // last one.
            CONSTRUCT_ITEMS.put(id, ITEMS.register(id, () -> new ConstructItem(new Item.Properties().m_41487_(16), bodyType, tier)));
        }
    }

    /**
     * Default properties and no special class; used for ingredients and offerings that need no
     * behaviour of their own.
     */
    private static RegistryObject<Item> registerBasicItem(String name) {
        return ITEMS.register(name, () -> new Item(new Item.Properties()));
    }

    /**
     * Passes the vanilla carpet block and its colour to CursedManaCarpetItem with m_41487_(1) and
     * UNCOMMON rarity, the same properties for all sixteen carpets.
     */
    private static RegistryObject<Item> registerCursedManaCarpet(String id, Block block, DyeColor color) {
        return ITEMS.register(id, () -> new CursedManaCarpetItem(block, color, new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON)));
    }

    /**
     * Maps a colour to its registered carpet. The switch names all sixteen DyeColor constants, so
     * it has no default; a null colour throws NullPointerException, as any switch on a null enum
     * does. It returns the holder, so callers call get() only after registration.
     */
    public static RegistryObject<Item> cursedManaCarpet(DyeColor color) {
        return switch (color) {
            case WHITE -> CURSED_WHITE_CARPET;
            case ORANGE -> CURSED_ORANGE_CARPET;
            case MAGENTA -> CURSED_MAGENTA_CARPET;
            case LIGHT_BLUE -> CURSED_LIGHT_BLUE_CARPET;
            case YELLOW -> CURSED_YELLOW_CARPET;
            case LIME -> CURSED_LIME_CARPET;
            case PINK -> CURSED_PINK_CARPET;
            case GRAY -> CURSED_GRAY_CARPET;
            case LIGHT_GRAY -> CURSED_LIGHT_GRAY_CARPET;
            case CYAN -> CURSED_CYAN_CARPET;
            case PURPLE -> CURSED_PURPLE_CARPET;
            case BLUE -> CURSED_BLUE_CARPET;
            case BROWN -> CURSED_BROWN_CARPET;
            case GREEN -> CURSED_GREEN_CARPET;
            case RED -> CURSED_RED_CARPET;
            case BLACK -> CURSED_BLACK_CARPET;
        };
    }

    /**
     * Attaches ITEMS to the given bus, which must be the mod event bus during mod construction.
     * Until this is called, none of the suppliers above run and every RegistryObject in this class
     * stays empty.
     */
    public static void register(IEventBus eventBus) {
        ITEMS.register(eventBus);
    }
}
