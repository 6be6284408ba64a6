/*
 * Checks the mod's loot hooks along two paths: posting LootTableLoadEvent for a chosen table id to
 * see which pools the listeners add, and killing a spawned samurai to see the item and experience
 * it drops. The table tests build empty tables under chosen ids, so the id alone decides what the
 * listeners add.
 */
package com.nortevia.loot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.entity.SamuraiEntity;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.LootTableLoadEvent;

import org.junit.jupiter.api.Test;

/** Chest tables gain the mod's pools as the host loads them; killed bosses drop their reward and experience. */
class LootTest {
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Starts from a new, empty table and posts the load event for id on the Forge bus, so any pool
     * the returned table holds was added by a listener.
     */
    private static LootTable load(String id) {
        LootTable table = new LootTable();
        MinecraftForge.EVENT_BUS.post(new LootTableLoadEvent(new ResourceLocation(id), table));
        return table;
    }

    @Test
    void vanillaChestsCanHoldWeirdCoinsAndTheFirstRiteBook() {
        LootTable village = load("minecraft:chests/village/village_plains_house");
        // A fixed seed of 7 makes the 2000 rolls come out the same on every run.
        RandomSource random = RandomSource.m_216335_(7L);
        int coins = 0;
        int books = 0;
        for (int i = 0; i < 2000; i++) {
            // Each matching stack counts once, whatever its size, so the totals count stacks
            // rather than items.
            for (ItemStack stack : village.getRandomItems(random)) {
                coins += stack.m_41720_() == ModItems.WEIRD_COIN.get() ? 1 : 0;
                books += stack.m_41720_() == ModItems.RITE_BOOK_0.get() ? 1 : 0;
            }
        }

        // Over 2000 rolls these bounds mean 4% to 12% of rolls give a coin stack and 12.5% to 24%
        // give a first rite book.
        assertTrue(coins > 80 && coins < 240, "coins " + coins);
        assertTrue(books > 250 && books < 480, "books " + books);
    }

    @Test
    void otherModsChestsGetOnlyCoinsAndNonChestTablesNothing() {
        LootTable modded = load("othermod:chests/tower");
        // A chest table from another namespace gains the coin pool but not the rite book pool, and
        // a minecraft entity table gains no pool at all.
        assertNotNull(modded.getPool("imode_weird_coin"));
        assertNull(modded.getPool("imode_rite_book"));

        assertTrue(load("minecraft:entities/zombie").pools().isEmpty());
    }

    @Test
    void aKilledSamuraiDropsItsReward() {
        ServerLevel level = game.player.m_284548_();
        SamuraiEntity samurai = ModEntities.SAMURAI.get().m_20615_(level);
        samurai.m_6034_(60.5, 64.0, 60.5);
        level.m_7967_(samurai);

        // The full stack of 64 is then scaled by the zone's loot multiplier (ZoneDifficultyEvents).
        samurai.m_6469_(level.m_269111_().m_269075_(game.player), 100000.0F);

        // Drops and orbs are both searched around the samurai's position with a margin of 2.0.
        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(samurai.m_20183_()).m_82400_(2.0));
        // On failure the message lists every drop as item and count, to show what fell instead.
        assertTrue(drops.stream().anyMatch(drop -> drop.m_32055_().m_41720_() == Items.f_42437_),
                drops.stream().map(drop -> drop.m_32055_().m_41720_() + " x" + drop.m_32055_().m_41613_()).toList().toString());
        // Its 90 experience is scaled by the boss power multiplier of zone 0, one half (ZoneDifficultyEvents).
        List<ExperienceOrb> orbs = level.m_45976_(ExperienceOrb.class, new AABB(samurai.m_20183_()).m_82400_(2.0));
        // Summing orb values checks the total experience, however many orbs it was split into.
        assertEquals(45, orbs.stream().mapToInt(ExperienceOrb::m_20801_).sum());
    }
}
