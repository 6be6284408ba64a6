package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rituals laid out around a rite anchor and started by the player's use of it change the level. */
class RitualEffectsTest {
    private final IModeTestServer game = IModeTestServer.start();

    @AfterEach
    void clearSky() {
        game.player.m_284548_().setWeather(false, false);
    }

    static ItemStack waterBottle() {
        return PotionUtils.m_43549_(new ItemStack(Items.f_42589_), Potions.f_43599_);
    }

    @Test
    void rainIsRecognisedPaidForRolledAndOpensTheSky() {
        RitualSite site = new RitualSite(game, new BlockPos(0, 64, 40))
                .circle("white", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, waterBottle())
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        site.level.setWeather(false, false);

        List<String> lines = site.use(300);

        assertEquals(List.of("Ritual instability 3.0%: committing 250 overflow mana",
                "Rite committed 500 mana (player 500).",
                "The sky begins to listen.",
                "Rain will start 1.5 seconds before the ritual effect ends."), lines);
        assertEquals(500, ManaData.get(game.player));
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
        assertFalse(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertTrue(site.level.m_46471_());
    }

    @Test
    void daylightPullsTheNightBackToMorning() {
        RitualSite site = new RitualSite(game, new BlockPos(0, 64, 140))
                .circle("yellow", 3).circle("yellow", 5).circle("yellow", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42524_))
                .tray(7, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .brazier(7, RitualLayoutPoint.WEST).brazier(7, RitualLayoutPoint.EAST)
                .mana(1000).seed(1L);
        site.level.m_8615_(24000L * 3 + 15000L);

        List<String> lines = site.use(70);

        assertEquals("The sun is pulled back to morning.", lines.get(lines.size() - 1), lines.toString());
        long timeOfDay = site.level.m_46468_() % 24000L;
        assertTrue(timeOfDay >= 1000L && timeOfDay < 1070L, "time of day " + timeOfDay);
        assertEquals(3L, site.level.m_46468_() / 24000L);
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    @Test
    void lightSetsTorchesOnTheGroundAroundTheFocus() {
        BlockPos focus = new BlockPos(200, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("yellow", 3)
                .tray(3, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42054_))
                .tray(3, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42000_))
                .brazier(3, RitualLayoutPoint.EAST).brazier(3, RitualLayoutPoint.WEST)
                .mana(1000).seed(1L);
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_(), 3);
            }
        }

        List<String> lines = site.use(70);

        assertTrue(lines.get(lines.size() - 1).startsWith("The rite lights the land with "), lines.toString());
        assertEquals(Blocks.f_50081_, site.level.m_8055_(focus.m_7918_(-15, 0, -15)).m_60734_());
        assertEquals(Blocks.f_50081_, site.level.m_8055_(focus.m_7918_(15, 0, 10)).m_60734_());
        assertFalse(site.trayAt(3, RitualLayoutPoint.SOUTH).hasStoredItem());
    }

    @Test
    void greenPlainsGrowsAGrassFieldAtTheFocusHeight() {
        BlockPos focus = new BlockPos(400, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("cyan", 3).circle("cyan", 5).square("white", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42329_))
                .tray(7, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42447_))
                .tray(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        site.level.m_7731_(focus.m_7918_(30, 0, -40), Blocks.f_50069_.m_49966_(), 3);

        List<String> lines = site.use(70);

        assertEquals("Green Plains grew an 81x81 grass field.", lines.get(lines.size() - 1), lines.toString());
        assertEquals(Blocks.f_50440_, site.level.m_8055_(focus.m_7918_(30, 0, -40)).m_60734_());
        assertEquals(Blocks.f_50440_, site.level.m_8055_(focus.m_7918_(-40, 0, 40)).m_60734_());
        assertTrue(site.level.m_46859_(focus.m_7918_(41, 0, 0)));
    }

    @Test
    void fireExpansionSetsTheWildsAlightAndGlassesTheSand() {
        BlockPos focus = new BlockPos(600, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("white", 3).circle("white", 5).circle("white", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .brazier(7, RitualLayoutPoint.SOUTH).brazier(7, RitualLayoutPoint.EAST).brazier(7, RitualLayoutPoint.WEST)
                .mana(1000).seed(1L);
        for (int dx = -40; dx <= 40; dx++) {
            for (int dz = -40; dz <= 40; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) >= 25) {
                    site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_49992_.m_49966_(), 3);
                }
            }
        }

        List<String> lines = site.use(70);

        assertTrue(lines.get(lines.size() - 1).startsWith("The fire spreads through the wilds: "), lines.toString());
        long glass = site.level.allBlockStates().entrySet().stream()
                .filter(entry -> entry.getValue().m_60713_(Blocks.f_50058_)
                        && site.level.m_8055_(entry.getKey().m_7494_()).m_60713_(Blocks.f_50083_))
                .count();
        assertTrue(glass > 100, "glass under fire: " + glass);
    }

    @Test
    void dehydrationDrawsTheWaterAway() {
        BlockPos focus = new BlockPos(800, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("white", 3).square("cyan", 5)
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42448_))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.EAST, new ItemStack(ModItems.WEIRD_COIN.get()))
                .tray(5, RitualLayoutPoint.WEST, new ItemStack(Items.f_42416_))
                .brazier(5, RitualLayoutPoint.NORTH_WEST).brazier(5, RitualLayoutPoint.NORTH_EAST)
                .brazier(5, RitualLayoutPoint.SOUTH_WEST).brazier(5, RitualLayoutPoint.SOUTH_EAST)
                .mana(1000).seed(1L);
        List<BlockPos> water = List.of(focus.m_7918_(20, -30, 5), focus.m_7918_(-25, 10, -25));
        BlockPos beyond = focus.m_7918_(26, 0, 0);
        water.forEach(pos -> site.level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 3));
        site.level.m_7731_(beyond, Blocks.f_49990_.m_49966_(), 3);

        List<String> lines = site.use(70);

        assertEquals("The water is drawn away: 2 blocks vanished.", lines.get(lines.size() - 1), lines.toString());
        water.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertTrue(site.level.m_8055_(beyond).m_60713_(Blocks.f_49990_));
    }

    @Test
    void forestingRaisesTreesOnTheGroundAround() {
        BlockPos focus = new BlockPos(1000, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("white", 3).square("white", 5).square("white", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(new BlockItem(Blocks.f_50746_, new Item.Properties())))
                .mana(1000).seed(1L);
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_50493_.m_49966_(), 3);
            }
        }

        List<String> lines = site.use(70);

        assertTrue(lines.contains("The rite creates 36 full-grown tree sites immediately."), lines.toString());
        long logs = site.level.allBlockStates().entrySet().stream()
                .filter(entry -> entry.getValue().m_60713_(Blocks.f_49999_) && Math.abs(entry.getKey().m_123341_() - focus.m_123341_()) <= 30 && Math.abs(entry.getKey().m_123343_() - focus.m_123343_()) <= 30)
                .count();
        assertTrue(logs >= 36, "oak logs: " + logs);
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    @Test
    void fogAnswersFourAshOfferingsAndStartsItsCooldown() {
        RitualSite site = new RitualSite(game, new BlockPos(1200, 64, 140))
                .square("white", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.EAST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertEquals("A thick fog answers the rite.", lines.get(lines.size() - 1), lines.toString());
        assertFalse(site.trayAt(5, RitualLayoutPoint.WEST).hasStoredItem());
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "fog", site.focus));
    }
}
