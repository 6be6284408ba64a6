/*
 * Registers one creative mode tab under the imode namespace and fills it with the mod's items and
 * block items. The tab is built by a supplier held in a DeferredRegister, so nothing is created
 * until register(IEventBus) attaches that register to a Forge event bus. The builder's lambdas
 * read entries from ModItems, ModBlocks and SpellDefinition only when they run. The display lambda
 * is a hand-kept list split into themed sections, plus two generated parts: tier-5 construct items
 * taken from ModItems.CONSTRUCT_ITEMS, and one spell scroll per SpellDefinition value.
 */
package com.nortevia.registry;

import com.nortevia.item.InfiniteHammerItem;
import com.nortevia.item.OccultHamItem;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.spell.SpellDefinition;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Holds only static state: the deferred register and the single tab it owns.
 */
public class ModCreativeTabs {
    /**
     * Entries registered here get ids in the imode namespace, so the tab below becomes
     * imode:imode_tab. A DeferredRegister only stores suppliers. The tab object exists once the
     * register has been attached to the event bus through register(IEventBus) and Forge has run
     * its registration; calling IMODE_TAB.get() before that fails.
     */
    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.f_279569_, "imode");

    /**
     * Everything inside the builder is wrapped in lambdas: the icon supplier reads WHITE_CHALK,
     * and the display lambda reads every other entry when it is called. This matters because
     * ModItems and ModBlocks values are RegistryObjects too, and calling get() on them while this
     * static field initializes, before their own registers have run, would fail. New lookups
     * belong inside these lambdas for the same reason.
     */
    public static final RegistryObject<CreativeModeTab> IMODE_TAB = CREATIVE_MODE_TABS.register("imode_tab",
            () -> CreativeModeTab.builder()
                    .m_257737_(() -> ModItems.WHITE_CHALK.get().m_7968_())
                    .m_257941_(Component.m_237115_("creativetab.imode"))
                    .m_257501_((parameters, output) -> {
                        // Ingredients
                        output.m_246326_(ModItems.WHITE_CHALK.get());
                        // Each call hands one entry to output, and the order of the calls is the
                        // order the entries take in the tab. The section comments only group lines
                        // for readers, so moving or inserting a line changes where that entry
                        // appears.
                        output.m_246326_(ModItems.PURPLE_CHALK.get());
                        output.m_246326_(ModItems.YELLOW_CHALK.get());
                        output.m_246326_(ModItems.CYAN_CHALK.get());
                        output.m_246326_(ModItems.BLACK_CHALK.get());
                        output.m_246326_(ModItems.RED_CHALK.get());
                        output.m_246326_(ModItems.SALT.get());
                        output.m_246326_(ModItems.COORDINATE_STONE.get());
                        output.m_246326_(ModItems.STABILIZED_ENDER_PEARL.get());

                        // Familiar / Binding
                        output.m_246326_(ModItems.CONTRACT.get());
                        output.m_246326_(ModItems.BLANK_FAMILIAR_CHARM.get());
                        output.m_246326_(ModItems.BOUND_FAMILIAR_CHARM.get());
                        output.m_246326_(ModItems.DEAD_FAMILIAR_CHARM.get());
                        output.m_246326_(ModItems.EMPTY_SPIRIT_JAR.get());
                        output.m_246326_(ModItems.FILLED_SPIRIT_JAR.get());
                        // These two lines pass m_246342_ a stack built by the item class's
                        // createFullStack helper, unlike the neighbouring lines, which pass the
                        // registered item itself. The entry shown is whatever that helper returns,
                        // so changing the helper changes what the tab hands out.
                        output.m_246342_(OccultHamItem.createFullStack(ModItems.OCCULT_HAM.get()));
                        output.m_246342_(InfiniteHammerItem.createFullStack(ModItems.INFINITE_HAMMER.get()));

                        // Blood
                        output.m_246326_(ModItems.HOLY_BLOOD.get());
                        output.m_246326_(ModItems.PLAYER_BLOOD.get());
                        output.m_246326_(ModItems.CURSED_BLOOD.get());
                        output.m_246326_(ModItems.WEIRD_COIN.get());
                        output.m_246326_(ModItems.BLOODBOUND_COIN.get());
                        output.m_246326_(ModItems.BINDING_NEEDLE.get());

                        // Herbs
                        output.m_246326_(ModItems.NIGHTSHADE_SEEDS.get());
                        output.m_246326_(ModItems.NIGHTSHADE_BERRIES.get());
                        output.m_246326_(ModItems.NIGHTSHADE_HERB.get());
                        output.m_246326_(ModItems.DRIED_NIGHTSHADE.get());
                        output.m_246326_(ModItems.NIGHTSHADE_EXTRACT.get());
                        // Blocks are listed through m_5456_() on the block from ModBlocks rather
                        // than through a ModItems field. Here the block follows its items, while
                        // in the mandrake, mugwort and later groups it comes first. Line position
                        // alone decides where each one sits.
                        output.m_246326_(ModBlocks.NIGHTSHADE.get().m_5456_());

                        output.m_246326_(ModBlocks.MANDRAKE.get().m_5456_());
                        output.m_246326_(ModItems.MANDRAKE_SEEDS.get());
                        output.m_246326_(ModItems.MANDRAKE_ROOT.get());
                        output.m_246326_(ModItems.SCREAMING_MANDRAKE_ROOT.get());
                        output.m_246326_(ModItems.DRIED_MANDRAKE_ROOT.get());
                        output.m_246326_(ModItems.MANDRAKE_EXTRACT.get());

                        output.m_246326_(ModBlocks.MUGWORT.get().m_5456_());
                        output.m_246326_(ModItems.MUGWORT_SEEDS.get());
                        output.m_246326_(ModItems.MUGWORT_HERB.get());
                        output.m_246326_(ModItems.DRIED_MUGWORT.get());
                        output.m_246326_(ModItems.MUGWORT_EXTRACT.get());

                        output.m_246326_(ModBlocks.SILVER_SAGE.get().m_5456_());
                        output.m_246326_(ModBlocks.BLOOD_NETTLE.get().m_5456_());
                        output.m_246326_(ModItems.BLOOD_NETTLE_SEEDS.get());
                        output.m_246326_(ModItems.GRAVE_MOSS_SPORES.get());
                        output.m_246326_(ModItems.BLOOD_NETTLE_HERB.get());
                        output.m_246326_(ModItems.DRIED_BLOOD_NETTLE.get());
                        output.m_246326_(ModItems.BLOOD_NETTLE_EXTRACT.get());
                        output.m_246326_(ModItems.SILVER_SAGE_SEEDS.get());
                        output.m_246326_(ModItems.SILVER_SAGE_HERB.get());
                        output.m_246326_(ModItems.DRIED_SILVER_SAGE.get());
                        output.m_246326_(ModItems.BLESSED_SAGE_OIL.get());

                        // Plants
                        output.m_246326_(ModBlocks.MOONFLOWER.get().m_5456_());
                        output.m_246326_(ModItems.MOONFLOWER_SEEDS.get());
                        output.m_246326_(ModItems.MOONFLOWER_HERB.get());
                        output.m_246326_(ModItems.DRIED_MOONFLOWER.get());
                        output.m_246326_(ModItems.MOONFLOWER_ESSENCE.get());

                        output.m_246326_(ModBlocks.VERVAIN.get().m_5456_());
                        output.m_246326_(ModItems.VERVAIN_SEEDS.get());
                        output.m_246326_(ModItems.VERVAIN_HERB.get());
                        output.m_246326_(ModItems.DRIED_VERVAIN.get());
                        output.m_246326_(ModItems.VERVAIN_ESSENCE.get());

                        output.m_246326_(ModBlocks.YARROW.get().m_5456_());
                        output.m_246326_(ModItems.YARROW_SEEDS.get());
                        output.m_246326_(ModItems.YARROW_HERB.get());
                        output.m_246326_(ModItems.DRIED_YARROW.get());
                        output.m_246326_(ModItems.YARROW_TINCTURE.get());

                        output.m_246326_(ModBlocks.WOLFSBANE.get().m_5456_());
                        output.m_246326_(ModItems.WOLFSBANE_SEEDS.get());
                        output.m_246326_(ModItems.WOLFSBANE_HERB.get());
                        output.m_246326_(ModItems.DRIED_WOLFSBANE.get());
                        output.m_246326_(ModItems.WOLFSBANE_EXTRACT.get());

                        // Potions
                        output.m_246326_(ModItems.GLASS_FLASK_EMPTY.get());
                        output.m_246326_(ModItems.GLASS_FLASK_WATER.get());
                        output.m_246326_(ModItems.RUINED_POTION_FLASK.get());
                        output.m_246326_(ModItems.POTION_NIGHTSHADE_POISON.get());
                        output.m_246326_(ModItems.POTION_MANDRAKE_HEALTH_BOOST.get());
                        output.m_246326_(ModItems.POTION_MUGWORT_WITCH_SIGHT.get());
                        output.m_246326_(ModItems.POTION_SILVER_SAGE_CLEANSE.get());
                        output.m_246326_(ModItems.POTION_BLOOD_NETTLE_THORN_SKIN.get());
                        output.m_246326_(ModItems.POTION_WOLFSBANE_MONSTER_REPELLENT.get());
                        output.m_246326_(ModItems.POTION_MOONFLOWER_MANA_RESTORE.get());
                        output.m_246326_(ModItems.POTION_YARROW_INSTANT_HEALTH.get());
                        output.m_246326_(ModItems.POTION_VERVAIN_RESISTANCE.get());
                        output.m_246326_(ModItems.MIXED_POTION.get());

                        // Utility Blocks
                        output.m_246326_(ModBlocks.ESSENCE_EXTRACTOR.get().m_5456_());
                        output.m_246326_(ModBlocks.HERB_DRYING_RACK.get().m_5456_());

                        // Resources
                        output.m_246326_(ModItems.CORRUPTED_ASH.get());
                        output.m_246326_(ModItems.RITUAL_ASH.get());
                        output.m_246326_(ModItems.MOB_SOUL.get());

                        // Ancient / Ossuary
                        output.m_246326_(ModItems.ANCIENT_REMAINS.get());
                        output.m_246326_(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get());
                        output.m_246326_(ModItems.OSSUARY_CORE_TIER_1.get());
                        output.m_246326_(ModItems.OSSUARY_CORE_TIER_2.get());
                        output.m_246326_(ModItems.OSSUARY_CORE_TIER_3.get());
                        output.m_246326_(ModItems.OSSUARY_CORE_TIER_4.get());
                        output.m_246326_(ModItems.OSSUARY_CORE_TIER_5.get());
                        // Construct items come from a map rather than named fields, and only keys
                        // ending in _tier_5 pass the filter: a key like name_tier_5 is listed,
                        // while name_tier_1 through name_tier_4 are skipped. Their order among
                        // themselves follows the map's entrySet iteration, so it is stable only if
                        // that map keeps a fixed order. All of them land between
                        // OSSUARY_CORE_TIER_5 and DEATH_KNELL.
                        ModItems.CONSTRUCT_ITEMS.entrySet().stream()
                                .filter(entry -> entry.getKey().endsWith("_tier_5"))
                                .forEach(entry -> output.m_246326_(entry.getValue().get()));
                        // DEATH_KNELL is placed after the generated construct entries, so it stays
                        // last in this section however many tier-5 keys the map holds.
                        output.m_246326_(ModItems.DEATH_KNELL.get());

                        // Artifacts
                        output.m_246326_(ModItems.WITCH_SWORD.get());
                        output.m_246326_(ModItems.GRIMOIRE.get());
                        output.m_246326_(ModItems.LESSER_GRIMOIRE.get());
                        output.m_246326_(ModItems.WITCH_RELIC.get());

                        // Armor sets
                        output.m_246326_(ModItems.HOLY_HELMET.get());
                        output.m_246326_(ModItems.HOLY_CHESTPLATE.get());
                        output.m_246326_(ModItems.HOLY_LEGGINGS.get());
                        output.m_246326_(ModItems.HOLY_BOOTS.get());
                        output.m_246326_(ModItems.CORRUPTED_HELMET.get());
                        output.m_246326_(ModItems.CORRUPTED_CHESTPLATE.get());
                        output.m_246326_(ModItems.CORRUPTED_LEGGINGS.get());
                        output.m_246326_(ModItems.CORRUPTED_BOOTS.get());

                        // Spell scrolls
                        for (SpellDefinition spell : SpellDefinition.values()) {
                            // SpellDefinition.values() returns the enum constants in declaration
                            // order, so one scroll per spell is added in that order, and a new
                            // constant gets its scroll here with no edit to this file. Every
                            // scroll is built from the same SPELL_SCROLL item, so the spell passed
                            // to SpellScrollItem.create is the only thing that makes the entries
                            // differ.
                            output.m_246342_(SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell));
                        }

                        // Rite book — only tier 0 in creative list
                        output.m_246326_(ModItems.RITE_BOOK_0.get());

                        // Spawn eggs
                        output.m_246326_(ModItems.SACRED_HOLY_KNIGHT_SPAWN_EGG.get());
                        // Spawn eggs are individual ModItems fields, so, unlike spell scrolls, a
                        // new egg appears in the tab only once a line for it is added here.
                        output.m_246326_(ModItems.CELESTIAL_KNIGHT_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CELESTIAL_HEALER_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CORRUPTED_CELESTIAL_KNIGHT_SPAWN_EGG.get());
                        output.m_246326_(ModItems.MYSTERIOUS_MERCHANT_SPAWN_EGG.get());
                        output.m_246326_(ModItems.EVIL_FAIRY_SPAWN_EGG.get());
                        output.m_246326_(ModItems.GOOD_FAIRY_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CORRUPTED_HOLY_KNIGHT_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CORRUPTED_KNIGHT_SPAWN_EGG.get());
                        output.m_246326_(ModItems.SAMURAI_SPAWN_EGG.get());
                        output.m_246326_(ModItems.POSSESSED_SWORD_SPAWN_EGG.get());
                        output.m_246326_(ModItems.EVIL_SPIRIT_SPAWN_EGG.get());
                        output.m_246326_(ModItems.ANGEL_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WITCH_GNOME_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WARRIOR_GNOME_SPAWN_EGG.get());
                        output.m_246326_(ModItems.KING_GNOME_SPAWN_EGG.get());
                        output.m_246326_(ModItems.HEALER_GNOME_SPAWN_EGG.get());
                        output.m_246326_(ModItems.ALCHEMIST_GNOME_SPAWN_EGG.get());
                        output.m_246326_(ModItems.BARBARIAN_SPAWN_EGG.get());
                        output.m_246326_(ModItems.DARK_KNIGHT_SHIELD_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WITCH_GOLEM_SPAWN_EGG.get());
                        output.m_246326_(ModItems.TINY_CUTE_OWL_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WISP_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WITCHY_GHOST_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CONTRACT_COLLECTOR_SPAWN_EGG.get());
                        output.m_246326_(ModItems.HOLLOW_ANGEL_SPAWN_EGG.get());
                        output.m_246326_(ModItems.GOLDEN_TREE_SPAWN_EGG.get());
                        output.m_246326_(ModItems.PRINCESS_SPAWN_EGG.get());
                        output.m_246326_(ModItems.WEREWOLF_SPAWN_EGG.get());
                        output.m_246326_(ModItems.CROW_SPAWN_EGG.get());

                        // Structures and utility blocks
                        output.m_246326_(ModBlocks.OFFERING_TRAY.get().m_5456_());
                        output.m_246326_(ModBlocks.RITUAL_BRAZIER.get().m_5456_());
                        output.m_246326_(ModBlocks.TROPHY_PEDESTAL.get().m_5456_());
                        output.m_246326_(ModBlocks.DEFENSE_DOME_CORE.get().m_5456_());
                        output.m_246326_(ModBlocks.RITE_ANCHOR.get().m_5456_());
                        output.m_246326_(ModBlocks.FOSSILIZED_SOIL.get().m_5456_());
                        output.m_246326_(ModBlocks.FOSSILIZED_GRAVEL.get().m_5456_());
                        output.m_246326_(ModBlocks.FOSSILIZED_SEDIMENT.get().m_5456_());
                        output.m_246326_(ModBlocks.NETHER_FOSSIL_DEPOSIT.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_CHEST.get().m_5456_());
                        // Witch Bell and Ossuary
                        output.m_246326_(ModBlocks.WITCH_BELL.get().m_5456_());
                        output.m_246326_(ModBlocks.OSSUARY_WORKBENCH.get().m_5456_());
                        output.m_246326_(ModBlocks.CRAFTING_WORKBENCH.get().m_5456_());
                        // Decorative witch blocks
                        output.m_246326_(ModBlocks.WITCH_CHAIR.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_CAGE.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_COFFIN.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_WINDOW.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_CAULDRON.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_CRYSTAL_BALL.get().m_5456_());
                        output.m_246326_(ModBlocks.WITCH_CENSER.get().m_5456_());
                        output.m_246326_(ModBlocks.MAGIC_LECTERN.get().m_5456_());
                        output.m_246326_(ModBlocks.ALTAR.get().m_5456_());
                        output.m_246326_(ModBlocks.MAGIC_MIRROR.get().m_5456_());
                        output.m_246326_(ModBlocks.MYSTICAL_WITCH_DOOR.get().m_5456_());
                    })
                    .m_257652_());

    /**
     * Must be called with the event bus during mod setup. Without it the register never joins
     * Forge's registration, the tab is never created and IMODE_TAB.get() fails. The tab supplier
     * itself runs later, when that registration fires, not during this call.
     */
    public static void register(IEventBus eventBus) {
        CREATIVE_MODE_TABS.register(eventBus);
    }
}
