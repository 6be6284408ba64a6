/*
 * Runs rites that act over many server ticks and checks what each leaves behind. Each test builds
 * a RitualSite of chalk shapes, trays and braziers around a focus, places the blocks the rite
 * should act on, and calls use to start it. It then advances the shared IModeTestServer with act
 * and checks blocks, drops, tray contents and the player. Messages from use and act are compared
 * word for word, so any change to a rite's text breaks these assertions. Each site sits at its own
 * coordinates, far from the others, so blocks and drops from one test don't fall into another's
 * check boxes.
 */
package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.item.CoordinateStoneItem;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.WitchCageBlockEntity;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** Rites that run over server ticks, and what a level's unload leaves of them. */
class RitualOverTimeTest {
    /**
     * JUnit makes a new test instance for each method by default, so every test gets the server
     * returned by its own start call.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Builds the Coal Mining layout: a cyan circle of radius 3, offerings on its west and east
     * trays, empty braziers north and south, 1000 mana and seed 1. The tests that use it change
     * only the focus, and the zone that focus lies in decides whether the rite may run.
     */
    private RitualSite coalMining(BlockPos focus) {
        return new RitualSite(game, focus)
                .circle("cyan", 3)
                .tray(3, RitualLayoutPoint.WEST, new ItemStack(Items.f_42413_))
                .tray(3, RitualLayoutPoint.EAST, new ItemStack(Items.f_42385_))
                .brazier(3, RitualLayoutPoint.NORTH).brazier(3, RitualLayoutPoint.SOUTH)
                .mana(1000).seed(1L);
    }

    /**
     * Sums stack sizes, not entities, of items near the focus that match the west-tray offering,
     * so one dropped stack of 3 counts the same as three stacks of 1.
     */
    private int coalAt(RitualSite site) {
        return site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(2.0), entity -> true).stream()
                .filter(item -> item.m_32055_().m_150930_(Items.f_42413_))
                .mapToInt(item -> item.m_32055_().m_41613_()).sum();
    }

    @Test
    void coalMiningTakesTheOreOverTicksAndDropsItWhenItEnds() {
        RitualSite site = coalMining(new BlockPos(408, 64, 8));
        // The three ores lie at Y 10, -50 and 100 and up to 22 blocks from the focus, so they test
        // the completion message's claim of covering all Y across 4x4 chunks.
        List<BlockPos> ores = List.of(new BlockPos(420, 10, 20), new BlockPos(390, -50, 30), new BlockPos(430, 100, -10));
        ores.forEach(pos -> site.level.m_7731_(pos, Blocks.f_49997_.m_49966_(), 3));

        // The rite commits 400 of the 1000 mana from the player.
        assertEquals(List.of("Rite committed 400 mana (player 400).", "Coal Mining begins to resonate."), site.use(100));

        // The ores read as taken right after use, yet nothing has dropped yet: the rite holds the
        // mined ore until it ends.
        ores.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertEquals(0, coalAt(site));

        // 1572864 scanned blocks is 4x4 chunks times 256 columns each times 384 block heights,
        // which is 16 × 256 × 384.
        assertEquals(List.of("Coal answers the focus. 3 ore mined across 4x4 chunks / all Y. Scanned 1572864 loaded blocks."),
                game.act(() -> { }, 300));
        // All three ores come back as drops near the focus once the rite ends, one per ore.
        assertEquals(3, coalAt(site));
    }

    /** The host fires LevelEvent.Unload for each level as it shuts it down. */
    @Test
    void aLevelUnloadDropsItsPendingAndRunningRites() {
        RitualSite mining = coalMining(new BlockPos(-408, 64, 8));
        BlockPos ore = new BlockPos(-400, -60, 10);
        mining.level.m_7731_(ore, Blocks.f_49997_.m_49966_(), 3);
        // The rain site gets no mana or seed of its own, and its use below returns no lines, so
        // its rite is still pending when the unload is posted.
        RitualSite rain = new RitualSite(game, new BlockPos(-408, 64, 100))
                .circle("white", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, RitualEffectsTest.waterBottle())
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()));
        // Clears the weather first, so the final rain check shows that the pending rain rite never
        // resolved, rather than rain that was already there.
        rain.level.setWeather(false, false);
        assertEquals(List.of("Rite committed 400 mana (player 400).", "Coal Mining begins to resonate."), mining.use(62));
        assertEquals(List.of(), rain.use(10));

        // Posts the same event the host fires on shutdown, which must drop both the running mining
        // rite and the pending rain rite.
        MinecraftForge.EVENT_BUS.post(new LevelEvent.Unload(mining.level));

        // No rite message appears in 400 ticks, though the first test gets its completion message
        // within 300.
        assertEquals(List.of(), game.act(() -> { }, 400));
        // Unlike the first test, where the ore reads as taken right after use, here it still reads
        // as present after the unload.
        assertFalse(mining.level.m_46859_(ore));
        assertEquals(0, coalAt(mining));
        // The unload also frees the focus in ActiveRitualRegistry, so another rite can claim it.
        assertFalse(ActiveRitualRegistry.isClaimedByAnother(mining.level.m_46472_(), mining.focus, "another rite"));
        // A rite dropped by an unload sets no cooldown.
        assertFalse(RitualCooldownManager.isOnCooldown(mining.level, "coal_mining", mining.focus));
        assertFalse(rain.level.m_46471_());
        // The pending rain rite never took its ash, so the south tray still holds it.
        assertTrue(rain.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
    }

    @Test
    void coalMiningIsForbiddenInTheSpawnZoneAndTakesNothing() {
        // The focus lies near the world origin, which the refusal message calls the spawn zone;
        // the other Coal Mining foci lie hundreds of blocks out.
        RitualSite site = coalMining(new BlockPos(8, 64, 200));
        BlockPos ore = new BlockPos(20, 10, 210);
        site.level.m_7731_(ore, Blocks.f_49997_.m_49966_(), 3);

        // The refusal names zone 1 as the nearest zone where Coal Mining is allowed.
        assertEquals(List.of("The rite rejects the offering.", "Coal is forbidden in this danger zone. Travel to zone 1 or beyond."),
                site.use(400));
        // The refusal takes nothing: the ore stays, the offering stays on its tray and no cooldown
        // starts.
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
        // The trunk stands 12 blocks east and 12 south of the focus, inside the range the rite
        // chops.
        BlockPos trunk = focus.m_7918_(12, 0, 12);
        for (int y = 0; y < 4; y++) {
            site.level.m_7731_(trunk.m_6630_(y), Blocks.f_49999_.m_49966_(), 3);
        }
        // A leaf block beside the top log checks that leaves are cleared along with the logs.
        BlockPos leaves = trunk.m_7918_(1, 3, 0);
        site.level.m_7731_(leaves, Blocks.f_50050_.m_49966_(), 3);

        List<String> started = site.use(70);

        // Chopping is deferred to the axe-slash phase, so the trunk is still standing right after
        // use.
        assertTrue(started.contains("The trees will be chopped during the axe-slash phase."), started.toString());
        assertTrue(site.level.m_8055_(trunk).m_60713_(Blocks.f_49999_));
        game.act(() -> { }, 400);
        for (int y = 0; y < 4; y++) {
            assertTrue(site.level.m_46859_(trunk.m_6630_(y)), "log " + y);
        }
        assertTrue(site.level.m_46859_(leaves));
    }

    @Test
    void lightningPunishmentStrikesTheBoundPlayerThreeTimesOverTicks() {
        RitualSite site = new RitualSite(game, new BlockPos(-1000, 64, 300))
                .circle("purple", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, bloodboundCoin())
                .tray(5, RitualLayoutPoint.EAST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .brazier(5, RitualLayoutPoint.SOUTH)
                .mana(1000).seed(1L);
        site.level.m_8615_(1000L);
        // The player starts at 20, which the assertion after start checks, so any later drop is
        // from a strike.
        game.player.m_21153_(20.0F);

        List<String> started = site.use(62);

        assertTrue(started.contains("Lightning Punishment begins to resonate."), started.toString());
        assertEquals(20.0F, game.player.m_21223_());
        List<Float> strikes = new java.util.ArrayList<>();
        // Each 30-tick window is sampled and the player is then reset to 20, so each entry shows
        // that window alone: 20 in the first, 6 in each of the next three (14 taken per strike),
        // and 20 again once the three strikes are over.
        for (int i = 0; i < 5; i++) {
            game.act(() -> { }, 30);
            strikes.add(game.player.m_21223_());
            game.player.m_21153_(20.0F);
        }
        assertEquals(List.of(20.0F, 6.0F, 6.0F, 6.0F, 20.0F), strikes);
        // The bloodbound coin that chose the target is used up.
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    /**
     * The coin is bound to the test player, who is then the one the Lightning Punishment rite
     * strikes.
     */
    private ItemStack bloodboundCoin() {
        ItemStack coin = new ItemStack(ModItems.BLOODBOUND_COIN.get());
        BloodIdentityData.bindToPlayer(coin, game.player);
        return coin;
    }

    @Test
    void meteorCarvesACraterAtTheMarkedTargetAfterItsFall() {
        BlockPos focus = new BlockPos(-1200, 64, 300);
        // The impact point lies 300 blocks south of the focus and 24 blocks lower.
        BlockPos impact = new BlockPos(-1200, 40, 600);
        ItemStack stone = new ItemStack(ModItems.COORDINATE_STONE.get());
        CoordinateStoneItem.setPurpleTarget(stone, Level.f_46428_, impact);
        RitualSite site = new RitualSite(game, focus)
                .circle("black", 3)
                .tray(3, RitualLayoutPoint.NORTH, stone)
                .tray(3, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42416_))
                .brazier(3, RitualLayoutPoint.EAST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(3, RitualLayoutPoint.WEST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .mana(2000).seed(1L);
        // Blocks at 30 east, and at 15 down and 10 south (about 18 blocks away), must fall inside
        // the crater, while a block 19 straight down must not: the crater reaches farther sideways
        // than down.
        List<BlockPos> inside = List.of(impact, impact.m_7918_(30, 0, 0), impact.m_7918_(0, -15, 10));
        BlockPos outside = impact.m_7918_(0, -19, 0);
        inside.forEach(pos -> site.level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 3));
        site.level.m_7731_(outside, Blocks.f_50069_.m_49966_(), 3);

        List<String> lines = site.use(62);

        assertEquals("A meteor tears the marked sky.", lines.get(lines.size() - 1), lines.toString());
        // Right after use the impact block still stands; the crater comes only after the meteor's
        // fall.
        assertTrue(site.level.m_8055_(impact).m_60713_(Blocks.f_50069_));
        game.act(() -> { }, 400);
        inside.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertTrue(site.level.m_8055_(outside).m_60713_(Blocks.f_50069_));
        // The marked coordinate stone is used up.
        assertFalse(site.trayAt(3, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    /**
     * Works like coalAt but for any item, summing stack sizes near the focus.
     */
    private int dropsAt(RitualSite site, Item item) {
        return site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(2.0), entity -> true).stream()
                .filter(drop -> drop.m_32055_().m_150930_(item))
                .mapToInt(drop -> drop.m_32055_().m_41613_()).sum();
    }

    /** Iron (zone 3) and diamond (zone 8) mining each take only their own ore. */
    @Test
    void ironAndDiamondMiningTakeOnlyTheirOwnOre() {
        PickaxeItem pickaxe = new PickaxeItem(Tiers.IRON, 1, -2.8F, new Item.Properties());
        // Iron Mining runs in zone 3 at this focus. Each pair of ores below is set side by side,
        // so the other rite's ore sits next to the target.
        RitualSite iron = new RitualSite(game, new BlockPos(1008, 64, 8))
                .circle("purple", 3).circle("cyan", 5)
                .tray(5, RitualLayoutPoint.WEST, new ItemStack(Items.f_42416_))
                .tray(5, RitualLayoutPoint.EAST, new ItemStack(pickaxe))
                .brazier(5, RitualLayoutPoint.NORTH).brazier(5, RitualLayoutPoint.SOUTH)
                .mana(1000).seed(1L);
        BlockPos ironOre = new BlockPos(1020, 0, 20);
        BlockPos diamondBesideIron = new BlockPos(1021, 0, 20);
        iron.level.m_7731_(ironOre, Blocks.f_49996_.m_49966_(), 3);
        iron.level.m_7731_(diamondBesideIron, Blocks.f_50089_.m_49966_(), 3);
        assertTrue(iron.use(62).contains("Iron Mining begins to resonate."));

        BlockPos diamondFocus = new BlockPos(3408, 64, 8);
        // The player stands beside the diamond focus only while use runs, then goes back to the
        // origin for the rest of the test.
        game.player.m_6034_(3408.5, 65, 10.5);
        RitualSite diamond = new RitualSite(game, diamondFocus)
                .circle("purple", 3).circle("cyan", 5).circle("cyan", 7)
                .tray(7, RitualLayoutPoint.NORTH_WEST, new ItemStack(Items.f_42415_))
                .tray(7, RitualLayoutPoint.NORTH_EAST, new ItemStack(Items.f_42415_))
                .tray(7, RitualLayoutPoint.SOUTH_WEST, new ItemStack(Items.f_42415_))
                .tray(7, RitualLayoutPoint.SOUTH_EAST, new ItemStack(Items.f_42415_))
                .brazier(7, RitualLayoutPoint.NORTH).brazier(7, RitualLayoutPoint.SOUTH)
                .brazier(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .mana(2000).seed(1L);
        BlockPos diamondOre = new BlockPos(3420, -40, 30);
        BlockPos ironBesideDiamond = new BlockPos(3421, -40, 30);
        diamond.level.m_7731_(diamondOre, Blocks.f_50089_.m_49966_(), 3);
        diamond.level.m_7731_(ironBesideDiamond, Blocks.f_49996_.m_49966_(), 3);
        List<String> started = diamond.use(62);
        game.player.m_6034_(0.5, 65, 0.5);
        game.act(() -> { }, 20);
        assertTrue(started.contains("Diamond Mining begins to resonate."), started.toString());

        // Both rites run together over these 400 ticks and must each finish within them.
        game.act(() -> { }, 400);

        // Each rite takes only its own ore and leaves the other kind standing beside it, with
        // exactly one drop at each focus.
        assertTrue(iron.level.m_46859_(ironOre));
        assertTrue(iron.level.m_8055_(diamondBesideIron).m_60713_(Blocks.f_50089_));
        assertEquals(1, dropsAt(iron, Items.f_151050_));
        assertTrue(diamond.level.m_46859_(diamondOre));
        assertTrue(diamond.level.m_8055_(ironBesideDiamond).m_60713_(Blocks.f_49996_));
        assertEquals(1, dropsAt(diamond, Items.f_42415_));
    }

    @Test
    void soulMillGrindsTheCagedCreatureIntoASoulAfterItsDelay() {
        BlockPos focus = new BlockPos(-1400, 64, 300);
        RitualSite site = new RitualSite(game, focus)
                .square("white", 2).square("white", 4).square("cyan", 6)
                .tray(6, RitualLayoutPoint.EAST, new ItemStack(Items.f_42026_))
                .tray(6, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        // The cage sits where a tray would go at the north point of the outer square, using the
        // validator's own placement math.
        BlockPos cagePos = RitualLayoutValidator.getTargetPosition(focus, 6, RitualLayoutPoint.NORTH);
        site.level.m_7731_(cagePos, ModBlocks.WITCH_CAGE.get().m_49966_(), 3);
        WitchCageBlockEntity cage = (WitchCageBlockEntity) site.level.m_7702_(cagePos);
        // The captured creature is stored as a tag holding only an entity id.
        CompoundTag zombie = new CompoundTag();
        zombie.m_128359_("id", "minecraft:zombie");
        cage.setCapturedEntity(zombie);

        List<String> lines = site.use(62);

        assertEquals("The Soul Mill begins grinding the trapped creature.", lines.get(lines.size() - 1), lines.toString());
        // The creature is still caged at start; it is ground only after the Soul Mill's delay,
        // within 120 ticks.
        assertTrue(cage.hasCapturedEntity());
        game.act(() -> { }, 120);
        assertFalse(cage.hasCapturedEntity());
        // Exactly one soul drop appears within 2 blocks of the cage.
        assertEquals(1, site.level.m_6443_(ItemEntity.class, new AABB(cagePos).m_82400_(2.0), drop -> drop.m_32055_().m_150930_(ModItems.MOB_SOUL.get())).size());
    }

    @Test
    void boneDomeRaisesItsShellsOverAirAndClearsThemAfterThreeMinutes() {
        BlockPos focus = new BlockPos(-1600, 64, 300);
        RitualSite site = new RitualSite(game, focus)
                .square("white", 3)
                .tray(3, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42500_))
                .tray(3, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        // A stone block 5 below the focus checks that the shells form only over air and don't
        // replace existing blocks.
        BlockPos stone = focus.m_7918_(0, -5, 0);
        site.level.m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);
        // Three of the shell positions, 5 east, 10 up and 25 north of the focus, are checked as
        // points the globes must cover.
        List<BlockPos> shells = List.of(focus.m_7918_(5, 0, 0), focus.m_7918_(0, 10, 0), focus.m_7918_(0, 0, -25));

        List<String> lines = site.use(62);

        assertEquals("Five bone globes rise around the rite.", lines.get(lines.size() - 1), lines.toString());
        shells.forEach(pos -> assertTrue(site.level.m_8055_(pos).m_60713_(Blocks.f_50453_), pos.toString()));
        assertTrue(site.level.m_8055_(stone).m_60713_(Blocks.f_50069_));
        // 3610 ticks is the three minutes of the message at 20 ticks a second (3600) plus 10 spare
        // ticks for the clearing.
        game.act(() -> { }, 3610);
        shells.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertTrue(site.level.m_8055_(stone).m_60713_(Blocks.f_50069_));
    }

    @Test
    void defenceCoreChannelsIntoTheNearestDomeCoreAndAwakensIt() {
        BlockPos focus = new BlockPos(-1800, 64, 300);
        RitualSite site = new RitualSite(game, focus)
                .square("cyan", 3).square("cyan", 5).square("cyan", 7)
                .tray(7, RitualLayoutPoint.NORTH_EAST, new ItemStack(Items.f_42415_))
                .tray(7, RitualLayoutPoint.NORTH_WEST, new ItemStack(Items.f_42415_))
                .tray(7, RitualLayoutPoint.SOUTH_EAST, new ItemStack(Items.f_42415_))
                .tray(7, RitualLayoutPoint.SOUTH_WEST, new ItemStack(Items.f_42415_))
                .brazier(7, RitualLayoutPoint.NORTH).brazier(7, RitualLayoutPoint.SOUTH)
                .brazier(7, RitualLayoutPoint.EAST).brazier(7, RitualLayoutPoint.WEST)
                .mana(2000).seed(1L);
        // The dome core stands 14 blocks south of the focus and is the only core placed, so it is
        // the nearest.
        BlockPos corePos = focus.m_7918_(0, 0, 14);
        site.level.m_7731_(corePos, ModBlocks.DEFENSE_DOME_CORE.get().m_49966_(), 3);
        DefenseDomeCoreBlockEntity core = (DefenseDomeCoreBlockEntity) site.level.m_7702_(corePos);

        List<String> started = site.use(62);

        assertTrue(started.contains("The three cyan squares begins to resonate."), started.toString());
        // The core is still inactive at start; it wakes only when the channel ends.
        assertFalse(core.isActive());
        List<String> channelled = game.act(() -> { }, 400);
        // The messages from the channel are the failure text, so a failed assertion shows what the
        // rite reported.
        assertTrue(core.isActive(), channelled.toString());
        assertTrue(core.getDomeRadius() > 0);
        // Finishing the channel uses up the diamond trays.
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH_EAST).hasStoredItem());
    }

    /**
     * Counts mobs in a box around the focus, sized 60 by 200 by 60, whose persistent data carries
     * the iModeProvokedWave flag, so natural mobs are not counted.
     */
    private int provokedAround(RitualSite site) {
        return site.level.m_6443_(net.minecraft.world.entity.Mob.class, new AABB(site.focus).m_82377_(60.0, 200.0, 60.0),
                mob -> mob.getPersistentData().m_128471_("iModeProvokedWave")).size();
    }

    /** Zone 5 (stable for the rite), the player at the focus: waves of 10, then 13, every 160 ticks. */
    @Test
    void zoneProvocationSendsEscalatingWavesOverTicks() {
        BlockPos focus = new BlockPos(1700, 64, 400);
        RitualSite site = new RitualSite(game, focus)
                .circle("red", 3).circle("red", 5).circle("red", 7)
                .tray(7, RitualLayoutPoint.EAST, new ItemStack(Items.f_42583_))
                .tray(7, RitualLayoutPoint.WEST, new ItemStack(Items.f_42583_))
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(ModItems.PLAYER_BLOOD.get()))
                .tray(7, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42777_))
                .mana(1000).seed(1L);
        // The player stands 3.5 blocks from the focus only while use runs, then moves back to the
        // origin.
        game.player.m_6034_(1700.5, 65, 403.5);

        List<String> lines = site.use(62);
        game.player.m_6034_(0.5, 65, 0.5);
        // The first wave of 10 is already out when use returns.
        int first = provokedAround(site);
        game.act(() -> { }, 160);
        int second = provokedAround(site);

        assertTrue(lines.contains("The zone answers with ten escalating hostile waves."), lines.toString());
        assertEquals(10, first);
        // The count is cumulative: 23 is the first wave of 10 plus a second wave of 13 after 160
        // ticks, so the first wave must still be alive.
        assertEquals(23, second);
    }

    @Test
    void floweringPlantsTheOfferedFlowersOnTheGroundAsItsWaveSpreads() {
        BlockPos focus = new BlockPos(-2200, 64, 300);
        RitualSite site = new RitualSite(game, focus)
                .circle("white", 3).square("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(Items.f_41939_))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_41940_))
                .mana(1000).seed(1L);
        // Lays a 5x5 patch one block below the focus height, 20 to 24 blocks out on both axes: 25
        // positions for flowers to root.
        for (int dx = 20; dx < 25; dx++) {
            for (int dz = 20; dz < 25; dz++) {
                site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_(), 3);
            }
        }

        List<String> lines = site.use(62);
        List<String> after = game.act(() -> { }, 140);

        assertTrue(lines.contains("Flowering begins to resonate."), lines.toString());
        // The 25 blossoms equal the 25 ground blocks laid above, one flower on each.
        assertEquals(List.of("The land flowers. 25 blossoms take root."), after);
        // Counts the two flower kinds over the whole level, so exactly 25 means none were placed
        // outside the patch.
        long flowers = site.level.allBlockStates().values().stream()
                .filter(state -> state.m_60713_(Blocks.f_50111_) || state.m_60713_(Blocks.f_50112_)).count();
        assertEquals(25, flowers);
        // The flowers on the north tray are used up.
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    /** The player stays at the focus through the channel and lands on the ground at the purple stone's mark. */
    @Test
    void coordinateTeleportCarriesThePlayerToTheMarkedGround() {
        BlockPos landing = new BlockPos(-2400, 70, 700);
        ItemStack stone = new ItemStack(ModItems.COORDINATE_STONE.get());
        CoordinateStoneItem.setPurpleTarget(stone, Level.f_46428_, landing);
        // The player starts 0.5 and 1.5 blocks off the focus and stays there through the channel.
        game.player.m_6034_(-2399.5, 64, 301.5);
        RitualSite site = new RitualSite(game, new BlockPos(-2400, 64, 300))
                .circle("cyan", 3).circle("purple", 5)
                .tray(5, RitualLayoutPoint.NORTH, stone)
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.STABILIZED_ENDER_PEARL.get()))
                .brazier(5, RitualLayoutPoint.EAST).brazier(5, RitualLayoutPoint.WEST)
                .mana(1000).seed(1L);
        // Puts a block under the landing spot so the player comes down on ground at the mark.
        site.level.m_7731_(landing.m_7495_(), Blocks.f_50069_.m_49966_(), 3);

        List<String> started = site.use(62);
        List<String> after = game.act(() -> { }, 200);
        // The position is read before the player is moved back to the origin for cleanup.
        BlockPos arrived = game.player.m_20183_();
        game.player.m_6034_(0.5, 65, 0.5);
        game.act(() -> { }, 20);

        assertTrue(started.contains("The passage begins to resonate."), started.toString());
        assertEquals(List.of("The passage closes."), after);
        assertEquals(landing, arrived);
        // The ender pearl is used up but the coordinate stone stays on its tray.
        assertFalse(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertTrue(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
    }
}
