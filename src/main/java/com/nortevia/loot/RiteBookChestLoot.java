/*
 * Injects extra pools into chest loot tables as they load. Every table whose path starts with
 * chests/ gets a Weird Coin pool. Tables in the minecraft namespace also get a Rite Book 0 pool,
 * plus a spell scroll pool when IModeFeatures enables the V1 spell system with a positive chest
 * scroll rate. isVillageChest and isDangerousStructure choose the rates from substrings of the
 * path, and each builder wraps its entries behind a random-chance condition.
 */
package com.nortevia.loot;

import com.nortevia.config.IModeFeatures;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellDefinition;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.functions.SetItemCountFunction;
import net.minecraft.world.level.storage.loot.functions.SetNbtFunction;
import net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;
import net.minecraft.world.level.storage.loot.providers.number.UniformGenerator;
import net.minecraftforge.event.LootTableLoadEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class RiteBookChestLoot {
    private RiteBookChestLoot() {}

    @SubscribeEvent
    public static void onLootTableLoad(LootTableLoadEvent event) {
        ResourceLocation table = event.getName();
        // The namespace is not checked until after the coin pool is added, so coin pools reach
        // chest tables of any namespace.
        if (!table.m_135815_().startsWith("chests/")) return;

        // Weird Coins go into every chest table; dangerous structures get a
        // higher chance.
        float coinChance = isDangerousStructure(table.m_135815_()) ? 0.140F : 0.075F;
        event.getTable().addPool(coinPool("imode_weird_coin", coinChance));

        // Rite Book 0 and the optional V1 spell scrolls only go into vanilla
        // chest tables.
        if (!"minecraft".equals(table.m_135827_())) return;
        // The village check wins over the danger check. For example,
        // chests/village/village_weaponsmith gets 0.180, chests/stronghold_library gets 0.085 and
        // chests/simple_dungeon gets 0.055.
        float chance = isVillageChest(table.m_135815_()) ? 0.180F : isDangerousStructure(table.m_135815_()) ? 0.085F : 0.055F;
        event.getTable().addPool(riteBookPool("imode_rite_book", chance));
        // The configured double is cast to float and used directly as the pool's chance. A rate of
        // zero or less adds no scroll pool at all.
        float scrollRate = (float) IModeFeatures.v1ChestScrollRate();
        if (IModeFeatures.v1SpellSystemEnabled() && scrollRate > 0.0F) {
            event.getTable().addPool(v1SpellScrollPool("imode_v1_spell_scroll", scrollRate));
        }
    }

    /**
     * When its chance condition passes, the pool yields WEIRD_COIN with a count drawn uniformly
     * between 1 and 3.
     */
    private static LootPool coinPool(String name, float chance) {
        return LootPool.m_79043_()
                .name(name)
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(chance))
                .m_79076_(LootItem.m_79579_(ModItems.WEIRD_COIN.get())
                        .m_79078_(SetItemCountFunction.m_165412_(UniformGenerator.m_165780_(1.0F, 3.0F))))
                .m_79082_();
    }

    /**
     * Same shape as coinPool, but with a single RITE_BOOK_0 entry and no count function.
     */
    private static LootPool riteBookPool(String name, float chance) {
        return LootPool.m_79043_()
                .name(name)
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(chance))
                .m_79076_(LootItem.m_79579_(ModItems.RITE_BOOK_0.get()))
                .m_79082_();
    }

    /**
     * Adds one SPELL_SCROLL entry per SpellDefinition value, each carrying the tag of a scroll
     * built by SpellScrollItem.create, so a passing roll yields one of those spell scrolls. The
     * scroll stacks are built once, at table load, not per roll.
     */
    private static LootPool v1SpellScrollPool(String name, float chance) {
        LootPool.Builder pool = LootPool.m_79043_()
                .name(name)
                .m_165133_(ConstantValue.m_165692_(1.0F))
                .m_79080_(LootItemRandomChanceCondition.m_81927_(chance));
        for (SpellDefinition spell : SpellDefinition.values()) {
            ItemStack scroll = SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), spell);
            pool.m_79076_(LootItem.m_79579_(ModItems.SPELL_SCROLL.get())
                    .m_79078_(SetNbtFunction.m_81187_(scroll.m_41784_().m_6426_())));
        }
        return pool.m_79082_();
    }

    /**
     * This is a plain substring match, so any path containing village/ anywhere counts.
     */
    private static boolean isVillageChest(String path) {
        return path.contains("village/");
    }

    /**
     * Substring matches on structure names. A path such as chests/end_city_treasure matches
     * end_city and gets the higher rates.
     */
    private static boolean isDangerousStructure(String path) {
        return path.contains("stronghold")
                || path.contains("ancient_city")
                || path.contains("woodland_mansion")
                || path.contains("bastion")
                || path.contains("end_city")
                || path.contains("nether_bridge");
    }
}
