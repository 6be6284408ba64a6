package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** Rites that run over server ticks, and what a level's unload leaves of them. */
class RitualOverTimeTest {
    private final IModeTestServer game = IModeTestServer.start();

    private RitualSite coalMining(BlockPos focus) {
        return new RitualSite(game, focus)
                .circle("cyan", 3)
                .tray(3, RitualLayoutPoint.WEST, new ItemStack(Items.f_42413_))
                .tray(3, RitualLayoutPoint.EAST, new ItemStack(Items.f_42385_))
                .brazier(3, RitualLayoutPoint.NORTH).brazier(3, RitualLayoutPoint.SOUTH)
                .mana(1000).seed(1L);
    }

    private int coalAt(RitualSite site) {
        return site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(2.0), entity -> true).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42413_))
                .mapToInt(item -> item.m_32055_().m_41613_()).sum();
    }

    @Test
    void coalMiningTakesTheOreOverTicksAndDropsItWhenItEnds() {
        RitualSite site = coalMining(new BlockPos(408, 64, 8));
        List<BlockPos> ores = List.of(new BlockPos(420, 10, 20), new BlockPos(390, -50, 30), new BlockPos(430, 100, -10));
        ores.forEach(pos -> site.level.m_7731_(pos, Blocks.f_49997_.m_49966_(), 3));

        assertEquals(List.of("Rite committed 400 mana (player 400).", "Coal Mining begins to resonate."), site.use(100));

        ores.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertEquals(0, coalAt(site));

        assertEquals(List.of("Coal answers the focus. 3 ore mined across 4x4 chunks / all Y. Scanned 1572864 loaded blocks."),
                game.act(() -> { }, 300));
        assertEquals(3, coalAt(site));
    }

    /** The host fires LevelEvent.Unload for each level as it shuts it down. */
    @Test
    void aLevelUnloadDropsItsPendingAndRunningRites() {
        RitualSite mining = coalMining(new BlockPos(-408, 64, 8));
        BlockPos ore = new BlockPos(-400, -60, 10);
        mining.level.m_7731_(ore, Blocks.f_49997_.m_49966_(), 3);
        RitualSite rain = new RitualSite(game, new BlockPos(-408, 64, 100))
                .circle("white", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, RitualEffectsTest.waterBottle())
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()));
        rain.level.setWeather(false, false);
        assertEquals(List.of("Rite committed 400 mana (player 400).", "Coal Mining begins to resonate."), mining.use(62));
        assertEquals(List.of(), rain.use(10));

        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mining.level));

        assertEquals(List.of(), game.act(() -> { }, 400));
        assertFalse(mining.level.m_46859_(ore));
        assertEquals(0, coalAt(mining));
        assertFalse(ActiveRitualRegistry.isClaimedByAnother(mining.level.m_46472_(), mining.focus, "another rite"));
        assertFalse(RitualCooldownManager.isOnCooldown(mining.level, "coal_mining", mining.focus));
        assertFalse(rain.level.m_46471_());
        assertTrue(rain.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
    }

    @Test
    void coalMiningIsForbiddenInTheSpawnZoneAndTakesNothing() {
        RitualSite site = coalMining(new BlockPos(8, 64, 200));
        BlockPos ore = new BlockPos(20, 10, 210);
        site.level.m_7731_(ore, Blocks.f_49997_.m_49966_(), 3);

        assertEquals(List.of("The rite rejects the offering.", "Coal is forbidden in this danger zone. Travel to zone 1 or beyond."),
                site.use(400));
        assertTrue(site.level.m_8055_(ore).m_60713_(Blocks.f_49997_));
        assertTrue(site.trayAt(3, RitualLayoutPoint.EAST).hasStoredItem());
        assertFalse(RitualCooldownManager.isOnCooldown(site.level, "coal_mining", site.focus));
    }

    @Test
    void deforestingChopsTheTreesInRangeOverTicks() {
        BlockPos focus = new BlockPos(-800, 64, 300);
        RitualSite site = new RitualSite(game, focus)
                .circle("red", 3)
                .tray(3, RitualLayoutPoint.NORTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(3, RitualLayoutPoint.SOUTH, new ItemStack(new AxeItem(Tiers.IRON, 6, -3.1F, new Item.Properties())))
                .brazier(3, RitualLayoutPoint.EAST).brazier(3, RitualLayoutPoint.WEST)
                .mana(1000).seed(1L);
        BlockPos trunk = focus.m_7918_(12, 0, 12);
        for (int y = 0; y < 4; y++) {
            site.level.m_7731_(trunk.m_6630_(y), Blocks.f_49999_.m_49966_(), 3);
        }
        BlockPos leaves = trunk.m_7918_(1, 3, 0);
        site.level.m_7731_(leaves, Blocks.f_50050_.m_49966_(), 3);

        List<String> started = site.use(70);

        assertTrue(started.contains("The trees will be chopped during the axe-slash phase."), started.toString());
        assertTrue(site.level.m_8055_(trunk).m_60713_(Blocks.f_49999_));
        game.act(() -> { }, 400);
        for (int y = 0; y < 4; y++) {
            assertTrue(site.level.m_46859_(trunk.m_6630_(y)), "log " + y);
        }
        assertTrue(site.level.m_46859_(leaves));
    }
}
