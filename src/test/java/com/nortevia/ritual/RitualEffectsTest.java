/*
 * Drives each ritual end to end through a RitualSite: chalk rings, squares or a cross of a given
 * colour and radius, trays and braziers at layout points holding the offerings, the player's mana
 * and a seed, and then use, which returns the chat lines. Most tests check the last returned line,
 * then the level, the player, the trays or RitualCooldownManager. Each site sits at its own
 * coordinates, mostly 200 apart on x along z 140 with a few far off, which is further than any
 * reach these tests probe. The weather is reset after every test, and entities a test spawns are
 * sometimes removed inside it.
 */
package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.MysticalWitchDoorBlock;
import com.nortevia.block.SpiritJarBlock;
import com.nortevia.block.entity.SpiritJarBlockEntity;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.item.AncientRemainsItem;
import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyPreservationTier;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.spirit.SpiritJarData;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.item.CursedItemData;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Rituals laid out around a rite anchor and started by the player's use of it change the level. */
class RitualEffectsTest {
    /**
     * Each test instance gets its game from IModeTestServer.start(); tests read game.player,
     * game.server and game.run, and advance ticks with game.act.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * setWeather(false, false) after every test keeps rain from the rain rite out of the tests
     * that follow.
     */
    @AfterEach
    void clearSky() {
        game.player.m_284548_().setWeather(false, false);
    }

    /**
     * Builds the offering the rain rite takes on its north tray; only that test uses it.
     */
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
        // Clears the weather before the rite as well, so the sky check at the end can only pass
        // through the rite itself.
        site.level.setWeather(false, false);

        // Passes 300 rather than the 70 the other tests use; the fourth expected line ties the
        // start of rain to the end of the ritual effect.
        List<String> lines = site.use(300);

        // Worked numbers: the site gives 1000 mana, the rite commits 500, all of it from the
        // player, and the 500 left is checked next; these exact lines are the ones expected with
        // seed 1L.
        assertEquals(List.of("Ritual instability 3.0%: committing 250 overflow mana",
                "Rite committed 500 mana (player 500).",
                "The sky begins to listen.",
                "Rain will start 1.5 seconds before the ritual effect ends."), lines);
        assertEquals(500, ManaData.get(game.player));
        // Both offerings are used up, the north one and the ash on the south tray.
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
        // 24000L * 3 + 15000L is 87000: day index 3 and 15000 into that day, read back below with
        // the same modulo and division.
        site.level.m_8615_(24000L * 3 + 15000L);

        List<String> lines = site.use(70);

        assertEquals("The sun is pulled back to morning.", lines.get(lines.size() - 1), lines.toString());
        // The remainder modulo 24000 is the position within the day, and the quotient, checked two
        // lines down, is the day index.
        long timeOfDay = site.level.m_46468_() % 24000L;
        // The window from 1000 up to 1070 is 70 wide, the same 70 that is passed to use.
        assertTrue(timeOfDay >= 1000L && timeOfDay < 1070L, "time of day " + timeOfDay);
        // The day index stays 3, so the clock moved back within the same day, from 15000 to about
        // 1000, rather than forward to the next day's morning.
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
        // Puts one block type under every column of the 41 by 41 square around the focus (offsets
        // -20 to 20) at one below focus height, giving the rite ground to work on.
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_50440_.m_49966_(), 3);
            }
        }

        List<String> lines = site.use(70);

        assertTrue(lines.get(lines.size() - 1).startsWith("The rite lights the land with "), lines.toString());
        // Both checked spots lie within the prepared square, one near a corner at (-15, -15) and
        // one off-axis at (15, 10), so the light reaches well away from the focus.
        assertEquals(Blocks.f_50081_, site.level.m_8055_(focus.m_7918_(-15, 0, -15)).m_60734_());
        assertEquals(Blocks.f_50081_, site.level.m_8055_(focus.m_7918_(15, 0, 10)).m_60734_());
        // The south offering is consumed along with the north one's rite.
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
        // A block of another type stands 30 east and 40 north of the focus at focus height; the
        // field must replace it, not only fill empty space.
        site.level.m_7731_(focus.m_7918_(30, 0, -40), Blocks.f_50069_.m_49966_(), 3);

        List<String> lines = site.use(70);

        // 81x81 is 2 * 40 + 1, so the field spans offsets -40 to 40 on both horizontal axes.
        assertEquals("Green Plains grew an 81x81 grass field.", lines.get(lines.size() - 1), lines.toString());
        assertEquals(Blocks.f_50440_, site.level.m_8055_(focus.m_7918_(30, 0, -40)).m_60734_());
        // (-40, 0, 40) is the field's south-west corner, its outermost column.
        assertEquals(Blocks.f_50440_, site.level.m_8055_(focus.m_7918_(-40, 0, 40)).m_60734_());
        // Offset 41 on x is one past the field's edge, so the field must not reach it.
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
        // The loops cover the 81 by 81 square of offsets -40 to 40 at one below focus height.
        for (int dx = -40; dx <= 40; dx++) {
            for (int dz = -40; dz <= 40; dz++) {
                // Only columns whose larger of |dx| and |dz| is 25 to 40 are filled: 6561 - 2401 =
                // 4160 columns in a ring, with the inner 49 by 49 left as it was.
                if (Math.max(Math.abs(dx), Math.abs(dz)) >= 25) {
                    site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_49992_.m_49966_(), 3);
                }
            }
        }

        List<String> lines = site.use(70);

        assertTrue(lines.get(lines.size() - 1).startsWith("The fire spreads through the wilds: "), lines.toString());
        // Scans every stored block state of the level for a block of the first type whose m_7494_
        // neighbour is of the second type, the pairs the failure message calls glass under fire.
        long glass = site.level.allBlockStates().entrySet().stream()
                .filter(entry -> entry.getValue().m_60713_(Blocks.f_50058_)
                        && site.level.m_8055_(entry.getKey().m_7494_()).m_60713_(Blocks.f_50083_))
                .count();
        // The threshold asks only for more than 100 such pairs, not for a count tied to the 4160
        // prepared columns.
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
        // The two targets differ in height, 30 below and 10 above the focus, and the second sits
        // 25 out on both x and z.
        List<BlockPos> water = List.of(focus.m_7918_(20, -30, 5), focus.m_7918_(-25, 10, -25));
        // At 26 east the beyond block is just past the 25 that the second target reaches on x, so
        // the checks put the rite's edge between 25 and 26 on that axis.
        BlockPos beyond = focus.m_7918_(26, 0, 0);
        water.forEach(pos -> site.level.m_7731_(pos, Blocks.f_49990_.m_49966_(), 3));
        site.level.m_7731_(beyond, Blocks.f_49990_.m_49966_(), 3);

        List<String> lines = site.use(70);

        // The count of 2 covers only the listed positions; the beyond block stays and is not
        // counted.
        assertEquals("The water is drawn away: 2 blocks vanished.", lines.get(lines.size() - 1), lines.toString());
        water.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertTrue(site.level.m_8055_(beyond).m_60713_(Blocks.f_49990_));
    }

    @Test
    void forestingRaisesTreesOnTheGroundAround() {
        BlockPos focus = new BlockPos(1000, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("white", 3).square("white", 5).square("white", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(new BlockItem(Blocks.f_50748_, new Item.Properties())))
                .tray(7, RitualLayoutPoint.SOUTH, new ItemStack(new BlockItem(Blocks.f_50747_, new Item.Properties())))
                .mana(1000).seed(1L);
        // Lays one block type under the 41 by 41 square around the focus so the tree sites have
        // ground one below focus height.
        for (int dx = -20; dx <= 20; dx++) {
            for (int dz = -20; dz <= 20; dz++) {
                site.level.m_7731_(focus.m_7918_(dx, -1, dz), Blocks.f_50493_.m_49966_(), 3);
            }
        }

        List<String> lines = site.use(70);

        assertTrue(lines.contains("The rite creates 36 full-grown tree sites immediately."), lines.toString());
        // The birch and spruce saplings take turns: 18 trees of each.
        for (Block log : List.of(Blocks.f_50001_, Blocks.f_50000_)) {
            // Counts blocks of each log type in the whole level, restricted to 30 blocks of the
            // focus on x and z.
            long logs = site.level.allBlockStates().entrySet().stream()
                    .filter(entry -> entry.getValue().m_60713_(log) && Math.abs(entry.getKey().m_123341_() - focus.m_123341_()) <= 30 && Math.abs(entry.getKey().m_123343_() - focus.m_123343_()) <= 30)
                    .count();
            // Every tree holds at least one log, so 18 trees of a type give at least 18 of its
            // logs; the bound does not fix how tall they grow.
            assertTrue(logs >= 18, log + " logs: " + logs);
        }
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    /**
     * Four ash offerings, one at each cardinal point of the outer circle, are the whole offering.
     */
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
        // The cooldown is keyed by the ritual id "fog" and by this site's focus position.
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "fog", site.focus));
    }

    @Test
    void degrassStripsTheGrassWithinItsSphere() {
        BlockPos focus = new BlockPos(1400, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("red", 3).square("cyan", 5)
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(new ShovelItem(Tiers.IRON, 1, -3.0F, new Item.Properties())))
                .brazier(5, RitualLayoutPoint.EAST).brazier(5, RitualLayoutPoint.WEST)
                .mana(1000).seed(1L);
        // Distances from the focus: (40, -6, 40) is about 56.9 blocks, (-10, 12, 3) about 15.9 and
        // (0, 0, -60) exactly 60, so all three lie within the sphere.
        List<BlockPos> grass = List.of(focus.m_7918_(40, -6, 40), focus.m_7918_(-10, 12, 3), focus.m_7918_(0, 0, -60));
        // (50, 0, 50) is about 70.7 blocks out; together with the 60 above, the sphere's radius is
        // at least 60 and less than 70.7.
        BlockPos beyond = focus.m_7918_(50, 0, 50);
        grass.forEach(pos -> site.level.m_7731_(pos, Blocks.f_50034_.m_49966_(), 3));
        site.level.m_7731_(beyond, Blocks.f_50034_.m_49966_(), 3);

        List<String> lines = site.use(70);

        assertEquals("Degrass removed 3 grass blocks.", lines.get(lines.size() - 1), lines.toString());
        grass.forEach(pos -> assertTrue(site.level.m_46859_(pos), pos.toString()));
        assertTrue(site.level.m_8055_(beyond).m_60713_(Blocks.f_50034_));
        // The shovel offered on the south tray is used up by the rite.
        assertFalse(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
    }

    @Test
    void soulHarvestStrikesTheEvilAroundAndPaysTheirXp() {
        BlockPos focus = new BlockPos(1600, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("red", 3).circle("red", 5).square("cyan", 7)
                .brazier(7, RitualLayoutPoint.NORTH, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(7, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .tray(7, RitualLayoutPoint.NORTH_EAST, new ItemStack(Items.f_42388_))
                .tray(7, RitualLayoutPoint.SOUTH_WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        // The zombie is built directly and added to the level before the rite starts.
        Zombie zombie = new Zombie(EntityType.f_20501_, site.level);
        // Offset (60.5, 0, 40.5) from the focus, about 72.8 blocks away horizontally.
        zombie.m_6034_(1660.5, 64, 180.5);
        site.level.m_7967_(zombie);

        List<String> lines = site.use(70);

        // The expected XP is the value read from the zombie divided by 4 and rounded up, but never
        // below 3; a reading of 10 gives 3 and 14 gives 4.
        int xp = Math.max(3, (int) Math.ceil(zombie.m_21233_() / 4.0F));
        assertEquals("Soul Harvest struck 1 evil entities, killed 1, and released " + xp + " XP.", lines.get(lines.size() - 1), lines.toString());
        assertFalse(zombie.m_6084_());
        // Exactly one orb lies within 3 blocks of the focus, so the XP is released there as a
        // single orb and not where the zombie fell, 72 blocks away.
        assertEquals(1, site.level.m_6443_(ExperienceOrb.class, new AABB(focus).m_82400_(3.0), orb -> true).size());
    }

    @Test
    void rottingGrowthRotsTheLandWithinItsSphere() {
        BlockPos focus = new BlockPos(-3000, 64, -3000);
        RitualSite site = new RitualSite(game, focus)
                .circle("black", 3)
                .tray(3, RitualLayoutPoint.EAST, new ItemStack(Items.f_42583_))
                .tray(3, RitualLayoutPoint.NORTH, new ItemStack(Items.f_41866_))
                .tray(3, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .brazier(3, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .mana(2000).seed(1L);
        // Distances from the focus: grass 60, dirt about 80.6, leaves about 41.2 and beyond about
        // 113.1, so the sphere reaches at least 80.6 and less than 113.1.
        BlockPos grass = focus.m_7918_(60, 0, 0);
        BlockPos dirt = focus.m_7918_(0, -80, 10);
        BlockPos leaves = focus.m_7918_(-20, 30, 20);
        BlockPos beyond = focus.m_7918_(80, 0, 80);
        site.level.m_7731_(grass, Blocks.f_50440_.m_49966_(), 3);
        site.level.m_7731_(dirt, Blocks.f_50493_.m_49966_(), 3);
        site.level.m_7731_(leaves, Blocks.f_50050_.m_49966_(), 3);
        site.level.m_7731_(beyond, Blocks.f_50440_.m_49966_(), 3);

        List<String> lines = site.use(70);

        // The 3 counts the three prepared targets; beyond is not among them.
        assertEquals("The land rots: 3 blocks corrupted.", lines.get(lines.size() - 1), lines.toString());
        // The grass position ends up holding the block type that was placed at the dirt position,
        // and the dirt position turns into yet another type.
        assertTrue(site.level.m_8055_(grass).m_60713_(Blocks.f_50493_));
        assertTrue(site.level.m_8055_(dirt).m_60713_(Blocks.f_50546_));
        // The leaves position is cleared rather than converted.
        assertTrue(site.level.m_46859_(leaves));
        assertTrue(site.level.m_8055_(beyond).m_60713_(Blocks.f_50440_));
    }

    /** The cross's layout points sit at fixed offsets: north 4, south 7, sides 5. */
    @Test
    void purificationCleansesTheHarmfulEffectsAndKeepsTheGoodOnes() {
        RitualSite site = new RitualSite(game, new BlockPos(1800, 64, 140))
                .chalk("yellow", RitualCrossPattern.offsets(3))
                .trayOn(new BlockPos(0, 0, -4), new ItemStack(ModItems.WEIRD_COIN.get()))
                .brazierOn(new BlockPos(5, 0, 0), new ItemStack(Items.f_42413_, 64))
                .brazierOn(new BlockPos(-5, 0, 0), new ItemStack(Items.f_42413_, 64))
                .brazierOn(new BlockPos(0, 0, 7), new ItemStack(Items.f_42413_, 64))
                .mana(1000).seed(1L);
        // Two effects, each lasting 2000, are put on the player before the rite; the next three
        // checks expect one removed, one kept and a third granted.
        game.player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 2000));
        game.player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 2000));

        List<String> lines = site.use(70);

        assertEquals("The body is purified.", lines.get(lines.size() - 1), lines.toString());
        assertFalse(game.player.m_21023_(MobEffects.f_19614_));
        assertTrue(game.player.m_21023_(MobEffects.f_19596_));
        assertTrue(game.player.m_21023_(MobEffects.f_19605_));
        // The north tray is addressed by the offset it was placed at with trayOn; the check passes
        // if no tray entity is there or if the tray holds nothing.
        assertFalse(site.level.m_7702_(site.focus.m_7918_(0, 0, -4)) instanceof com.nortevia.block.entity.OfferingTrayBlockEntity tray && tray.hasStoredItem());
        game.player.m_21219_();
    }

    @Test
    void curseThrowsACursedCopyOfTheOfferingAndBreaksTheTrays() {
        RitualSite site = new RitualSite(game, new BlockPos(2000, 64, 140))
                .circle("red", 3).circle("red", 5).square("red", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42383_))
                .tray(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.CORRUPTED_ASH.get()))
                .tray(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.CORRUPTED_ASH.get()))
                .brazier(7, RitualLayoutPoint.SOUTH_EAST).brazier(7, RitualLayoutPoint.SOUTH_WEST)
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertEquals("The item is cursed and thrown from the Rite Anchor.", lines.get(lines.size() - 1), lines.toString());
        // Gathers the item entities within 3 blocks of the focus and keeps the stacks of the
        // offered item's type; exactly one must be there.
        List<ItemStack> thrown = site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(3.0), entity -> true).stream()
                .map(ItemEntity::m_32055_).filter(stack -> stack.m_150930_(Items.f_42383_)).toList();
        assertEquals(1, thrown.size());
        assertTrue(CursedItemData.isCursed(thrown.get(0)));
        // The north tray's block position, computed as the layout places it, is now empty: the
        // tray itself is gone, not just emptied.
        assertTrue(site.level.m_46859_(RitualLayoutValidator.getTargetPosition(site.focus, 7, RitualLayoutPoint.NORTH)));
    }

    /** Under an open sky no cave air is found; the monster within 55 blocks is the one sign. */
    @Test
    void caveWhisperMarksTheMonstersBelowTheFocus() {
        BlockPos focus = new BlockPos(2200, 64, 140);
        RitualSite site = new RitualSite(game, focus)
                .circle("white", 3).square("purple", 5)
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(Items.f_151065_))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        Zombie zombie = new Zombie(EntityType.f_20501_, site.level);
        // Offset (10.5, -34, 10.5) from the focus, about 37.1 blocks away and 34 below, inside the
        // 55-block reach.
        zombie.m_6034_(2210.5, 30, 150.5);
        site.level.m_7967_(zombie);

        List<String> lines = site.use(70);
        // The zombie is removed before the assertions, so it is gone even when they fail.
        zombie.m_146870_();

        assertEquals("The caves whisper back: 1 signs revealed.", lines.get(lines.size() - 1), lines.toString());
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    /**
     * Zone 1 at least, stable from zone 5: the focus is 1749 blocks out (zone 5). The player at
     * spawn (zone 0) is refused and spends nothing; 400 blocks out (zone 1) the rite starts.
     */
    @Test
    void zoneClaimKeepsMostMonsterSpawnsOutOfItsRadius() {
        BlockPos focus = new BlockPos(1700, 64, -400);
        RitualSite site = new RitualSite(game, focus)
                .circle("yellow", 3).square("yellow", 5)
                .brazier(5, RitualLayoutPoint.NORTH_EAST).brazier(5, RitualLayoutPoint.NORTH_WEST).brazier(5, RitualLayoutPoint.SOUTH)
                .tray(5, RitualLayoutPoint.EAST, new ItemStack(ModItems.WEIRD_COIN.get()))
                .tray(5, RitualLayoutPoint.WEST, new ItemStack(ModItems.SALT.get()))
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(ModItems.HOLY_BLOOD.get()))
                .mana(2000).seed(1L);
        // The player stands at spawn for the first attempt.
        game.player.m_6034_(0.5, 65, 0.5);

        List<String> refused = site.use(70);
        // The refusal leaves the offering on its tray, all 2000 mana and no zone_claim cooldown,
        // so nothing is spent.
        assertEquals("The rite rejects the offering.", refused.get(refused.size() - 1), refused.toString());
        assertTrue(site.trayAt(5, RitualLayoutPoint.EAST).hasStoredItem());
        assertEquals(2000, ManaData.get(game.player));
        assertFalse(RitualCooldownManager.isOnCooldown(site.level, "zone_claim", focus));

        // Moved 400 blocks south, the player may start the rite at the same site.
        game.player.m_6034_(0.5, 65, 400.5);
        List<String> lines = site.use(70);
        // The player is taken back to spawn and 20 ticks pass with an empty action, so the spawn
        // checks below run with the player far from the claim.
        game.player.m_6034_(0.5, 65, 0.5);
        game.act(() -> { }, 20);

        assertTrue(lines.contains("The zone is claimed for one hour."), lines.toString());
        int inside = 0;
        int outside = 0;
        for (int i = 0; i < 20; i++) {
            inside += EntityType.f_20501_.m_262496_(site.level, focus.m_7918_(i * 3 - 30, 0, 20), MobSpawnType.SPAWN_EGG) != null ? 1 : 0;
            outside += EntityType.f_20501_.m_262496_(site.level, focus.m_7918_(i * 3 - 30, 0, 100), MobSpawnType.SPAWN_EGG) != null ? 1 : 0;
        }
        // Fewer than 10 of the 20 inside is the "most" of the test name; every attempt outside
        // must succeed, so the claim ends before 100 blocks.
        assertTrue(inside < 10, "spawned inside the claim: " + inside);
        assertEquals(20, outside);
    }

    @Test
    void babasDoorOpensAWitchDoorAboveTheFocusForAMinute() {
        RitualSite site = new RitualSite(game, new BlockPos(2400, 64, 140))
                .square("purple", 3)
                .tray(3, RitualLayoutPoint.NORTH, new ItemStack(ModBlocks.MYSTICAL_WITCH_DOOR.get().m_5456_()))
                .tray(3, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42584_))
                .tray(3, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(3, RitualLayoutPoint.EAST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);
        // door is the position directly above the focus, where the rite places the witch door.
        BlockPos door = site.focus.m_7494_();
        // The player waits beside the door, within the reach of the open-door refresh.
        game.player.m_6034_(2405.5, 65, 145.5);

        List<String> lines = site.use(70);

        assertEquals("A haunted door opens to somewhere nearby.", lines.get(lines.size() - 1), lines.toString());
        // The door must stand there and already be open right after the rite.
        assertTrue(site.level.m_8055_(door).m_60713_(ModBlocks.MYSTICAL_WITCH_DOOR.get()));
        assertTrue(site.level.m_8055_(door).m_61143_(MysticalWitchDoorBlock.OPEN));
        // 1200 ticks is one minute at 20 ticks per second; the player is taken home only after the
        // wait, so the check below sees the state the minute left.
        game.act(() -> { }, 1200);
        game.player.m_6034_(0.5, 65, 0.5);
        assertTrue(site.level.m_46859_(door));
    }

    /** The clone rises at the focus and, its owner more than 16 blocks away, joins them. */
    @Test
    void doubledRaisesACloneThatFollowsItsOwner() {
        // The coin is bound to the player's blood before it is placed, making the player the
        // clone's owner.
        ItemStack coin = new ItemStack(ModItems.BLOODBOUND_COIN.get());
        BloodIdentityData.bindToPlayer(coin, game.player);
        RitualSite site = new RitualSite(game, new BlockPos(2600, 64, 140))
                .circle("red", 3).circle("purple", 5).circle("red", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(ModItems.PLAYER_BLOOD.get()))
                .tray(7, RitualLayoutPoint.SOUTH, coin)
                .brazier(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertEquals("A doubled life follows in silence.", lines.get(lines.size() - 1), lines.toString());
        // Clones are searched within 20 blocks of the player's position, not of the focus.
        List<PlayerCloneEntity> clones = site.level.m_6443_(PlayerCloneEntity.class, new AABB(game.player.m_20183_()).m_82400_(20.0), clone -> true);
        assertEquals(1, clones.size());
        // The clone carries a flag and its owner's UUID in its persistent data; the UUID must be
        // the player's.
        assertTrue(clones.get(0).getPersistentData().m_128471_("iModeDoubledClone"));
        assertEquals(game.player.m_20148_(), clones.get(0).getPersistentData().m_128342_("iModeDoubledOwner"));
        assertFalse(site.trayAt(7, RitualLayoutPoint.SOUTH).hasStoredItem());

        // Saved and loaded again, as a chunk reload does, the clone keeps its health.
        clones.get(0).m_21153_(3.0F);
        // A fresh entity of the registered clone type is created and given the tag written from
        // the first clone, as a chunk reload would do.
        PlayerCloneEntity reloaded = com.nortevia.registry.ModEntities.PLAYER_CLONE.get().m_20615_(site.level);
        reloaded.m_20258_(clones.get(0).m_20240_(new CompoundTag()));
        assertEquals(3.0F, reloaded.m_21223_());
    }

    @Test
    void mirrorExchangeTradesTheOfferingForItsEquivalent() {
        RitualSite site = new RitualSite(game, new BlockPos(2800, 64, 140))
                .circle("cyan", 3).circle("purple", 5).circle("cyan", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(ModBlocks.MAGIC_MIRROR.get().m_5456_()))
                .tray(7, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42415_))
                .brazier(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .brazier(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.MOB_SOUL.get(), 16))
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertEquals("The mirror trades equivalence for mystery.", lines.get(lines.size() - 1), lines.toString());
        // The south tray now holds a different item from the one offered, and the mirror offered
        // on the north tray is used up.
        assertTrue(site.trayAt(7, RitualLayoutPoint.SOUTH).getStoredItem().m_150930_(Items.f_42616_));
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    @Test
    void soulLinkMakesTheTwoBloodOwnersShareOneLife() {
        BlockPos focus = new BlockPos(3000, 64, 140);
        // The zombie exists in the level before its blood is bound, 10 blocks south of the focus.
        Zombie zombie = new Zombie(EntityType.f_20501_, game.player.m_284548_());
        zombie.m_6034_(3000.5, 64, 150.5);
        game.player.m_284548_().m_7967_(zombie);
        ItemStack playerBlood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        BloodIdentityData.bindToPlayer(playerBlood, game.player);
        ItemStack zombieBlood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        // Both blood items are PLAYER_BLOOD stacks; one is bound to the player and the other to
        // the zombie through bindToEntity.
        BloodIdentityData.bindToEntity(zombieBlood, zombie);
        ItemStack coal = new ItemStack(Items.f_42413_, 64);
        RitualSite site = new RitualSite(game, focus)
                .circle("black", 3).circle("red", 5).circle("red", 7)
                .tray(7, RitualLayoutPoint.NORTH, playerBlood)
                .tray(7, RitualLayoutPoint.SOUTH, zombieBlood)
                .tray(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.WEIRD_COIN.get()))
                .tray(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.WEIRD_COIN.get()))
                .brazier(7, RitualLayoutPoint.NORTH_WEST).brazier(7, RitualLayoutPoint.NORTH_EAST)
                .brazier(7, RitualLayoutPoint.SOUTH_WEST).brazier(7, RitualLayoutPoint.SOUTH_EAST)
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertTrue(lines.get(lines.size() - 1).endsWith(" now share one life."), lines.toString());
        assertTrue(SoulLinkEvents.isLinked(game.player));
        assertTrue(SoulLinkEvents.isLinked(zombie));
        // The zombie takes 4 damage over one tick; equal health values, with the player below its
        // maximum, show that the damage was shared.
        game.act(() -> zombie.m_6469_(site.level.m_269111_().m_269425_(), 4.0F), 1);
        assertEquals(zombie.m_21223_(), game.player.m_21223_());
        assertTrue(game.player.m_21223_() < game.player.m_21233_());
        float hurt = game.player.m_21223_();
        // Healing is applied outside game.act and must reach the player at once, exactly 2 more
        // within 1.0E-4.
        zombie.m_5634_(2.0F);
        assertEquals(hurt + 2.0F, game.player.m_21223_(), 1.0E-4F, "healing one heals the shared life");

        // A lethal hit that the second heart survives leaves both with the survivor's health.
        game.player.getPersistentData().m_128379_("iModeSecondHeartActive", true);
        // A hit of 1000 on the player, then 20 ticks for the link and the flag to settle.
        game.act(() -> game.player.m_6469_(site.level.m_269111_().m_269425_(), 1000.0F), 20);
        assertTrue(game.player.m_6084_());
        // The survivor ends at half its maximum, so a maximum of 20 would leave 10, and the
        // zombie's value follows it.
        assertEquals(game.player.m_21233_() * 0.5F, game.player.m_21223_(), 1.0E-4F);
        assertEquals(game.player.m_21223_(), zombie.m_21223_(), 1.0E-4F);
    }

    @Test
    void familiarBindingTakesTheBloodOwnerIntoAPendingContract() {
        BlockPos focus = new BlockPos(3200, 64, 140);
        // The wolf is created and added to the level 10 east and 10 south of the focus before its
        // blood is bound.
        net.minecraft.world.entity.animal.Wolf wolf = EntityType.f_20499_.m_20615_(game.player.m_284548_());
        wolf.m_6034_(3210.5, 64, 150.5);
        game.player.m_284548_().m_7967_(wolf);
        ItemStack blood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        BloodIdentityData.bindToEntity(blood, wolf);
        RitualSite site = new RitualSite(game, focus)
                .circle("red", 3).circle("purple", 5).square("red", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(ModItems.CONTRACT.get()))
                .tray(7, RitualLayoutPoint.SOUTH, blood)
                .tray(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.WEIRD_COIN.get()))
                .tray(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.BLANK_FAMILIAR_CHARM.get()))
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertEquals("Familiar terms prepared. Sign the contract on two red wall circles.", lines.get(lines.size() - 1), lines.toString());
        // The lookup by the wolf's UUID finds nothing afterwards, as the wolf has been taken from
        // the level into the contract.
        assertEquals(null, site.level.m_8791_(wolf.m_20148_()));
        // Exactly one CONTRACT stack lies within 3 blocks of the focus, and it is the one marked
        // as pending.
        List<ItemStack> contracts = site.level.m_6443_(ItemEntity.class, new AABB(focus).m_82400_(3.0), entity -> true).stream()
                .map(ItemEntity::m_32055_).filter(stack -> stack.m_150930_(ModItems.CONTRACT.get())).toList();
        assertEquals(1, contracts.size());
        assertTrue(com.nortevia.familiar.FamiliarData.hasPendingFamiliarContract(contracts.get(0)));
    }

    @Test
    void raiseDeadOpensTheNecromancyFieldAtTheAnchor() {
        // One 16-soul template is copied for each of the four braziers.
        ItemStack soul = new ItemStack(ModItems.MOB_SOUL.get(), 16);
        RitualSite site = new RitualSite(game, new BlockPos(3400, 64, 140))
                .chalk("black", RitualCrossPattern.offsets(3)).circle("black", 7).circle("red", 9)
                .brazier(9, RitualLayoutPoint.NORTH_WEST, soul.m_41777_()).brazier(9, RitualLayoutPoint.NORTH_EAST, soul.m_41777_())
                .brazier(9, RitualLayoutPoint.SOUTH_WEST, soul.m_41777_()).brazier(9, RitualLayoutPoint.SOUTH_EAST, soul.m_41777_())
                .mana(1000).seed(1L);
        // The coffin is placed straight on the north point of the radius-9 ring, where other rites
        // put a tray.
        site.level.m_7731_(RitualLayoutValidator.getTargetPosition(site.focus, 9, RitualLayoutPoint.NORTH),
                ModBlocks.WITCH_COFFIN.get().m_49966_(), 3);

        List<String> lines = site.use(70);

        assertEquals("Feed Ancient Remains and souls into the active Rite Anchor.", lines.get(lines.size() - 1), lines.toString());
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "raise_dead", site.focus));

        // Sneaking, the player feeds a body and then a soul into the anchor, one of each stack.
        BlockHitResult anchor = new BlockHitResult(Vec3.m_82512_(site.focus), Direction.UP, site.focus, false);
        game.player.m_20260_(true);
        // The remains come from AncientRemainsItem.create with the level's random source, and the
        // soul stack holds 2.
        for (ItemStack offering : List.of(AncientRemainsItem.create(NecromancyBodyType.HUMAN, NecromancyPreservationTier.WEATHERED, site.level.f_46441_),
                new ItemStack(ModItems.MOB_SOUL.get(), 2))) {
            game.player.m_21008_(InteractionHand.MAIN_HAND, offering);
            // Each feed must answer CONSUME; a different result means the anchor refused that
            // offering.
            assertEquals(InteractionResult.CONSUME, game.player.useItemOn(InteractionHand.MAIN_HAND, anchor));
        }
        game.player.m_20260_(false);
        // The hand holds the soul stack last, and the 2 souls minus the 1 taken leave the 1
        // checked here.
        assertEquals(1, game.player.m_21205_().m_41613_());
        // 40 ticks give the field time to raise the body before the search.
        game.act(() -> { }, 40);
        List<LivingEntity> servants = site.level.m_6443_(LivingEntity.class, new AABB(site.focus).m_82400_(15.0), NecromancyServantData::isServant);
        // Servants are removed before the count assertion, so none remain for later tests even if
        // it fails.
        servants.forEach(LivingEntity::m_146870_);
        assertEquals(1, servants.size());
    }

    /** The spirit sealed in the jar north is spent for a reward dropped at the focus. */
    @Test
    void exorcismSpendsTheJarredSpiritForAReward() {
        RitualSite site = new RitualSite(game, new BlockPos(3600, 64, 140))
                .chalk("black", RitualCrossPattern.offsets(3)).circle("yellow", 7).circle("red", 9)
                .tray(9, RitualLayoutPoint.WEST, new ItemStack(ModItems.MUGWORT_HERB.get()))
                .tray(9, RitualLayoutPoint.EAST, new ItemStack(ModItems.SILVER_SAGE_HERB.get()))
                .brazier(9, RitualLayoutPoint.NORTH_WEST).brazier(9, RitualLayoutPoint.NORTH_EAST)
                .brazier(9, RitualLayoutPoint.SOUTH_WEST).brazier(9, RitualLayoutPoint.SOUTH_EAST)
                .mana(1000).seed(1L);
        // The jar stands on the north point of the radius-9 ring, in place of a tray.
        BlockPos jar = RitualLayoutValidator.getTargetPosition(site.focus, 9, RitualLayoutPoint.NORTH);
        // The jar block is set FILLED and its block entity is given a spirit whose stored source
        // type is "minecraft:zombie".
        site.level.m_7731_(jar, ModBlocks.SPIRIT_JAR.get().m_49966_().m_61124_(SpiritJarBlock.FILLED, true), 3);
        CompoundTag spirit = new CompoundTag();
        spirit.m_128359_(SpiritJarData.STORED_SOURCE_TYPE_TAG, "minecraft:zombie");
        ((SpiritJarBlockEntity) site.level.m_7702_(jar)).setSpirit(spirit);

        List<String> lines = site.use(70);

        assertEquals("The spirit has been exorcised.", lines.get(lines.size() - 1), lines.toString());
        // The jar is gone, both herbs are consumed, and exactly one item entity lies within 1
        // block of the focus: the reward.
        assertTrue(site.level.m_46859_(jar));
        assertFalse(site.trayAt(9, RitualLayoutPoint.WEST).hasStoredItem());
        assertFalse(site.trayAt(9, RitualLayoutPoint.EAST).hasStoredItem());
        assertEquals(1, site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(1.0), entity -> true).size());
    }

    /** The player died at the death spot and came back; the trail is drawn toward it. */
    @Test
    void memoryOfDeathAnswersARememberedDeath() {
        // The death spot is offset (0.5, 0, 30.5) from the focus, 30 blocks south.
        game.player.m_6034_(3800.5, 64, 170.5);
        // 1000 damage kills the player at the death spot before the site is built.
        game.player.m_6469_(game.player.m_284548_().m_269111_().m_269264_(), 1000.0F);
        game.server.m_6846_().m_11236_(game.player, false);
        RitualSite site = new RitualSite(game, new BlockPos(3800, 64, 140))
                .chalk("white", RitualCrossPattern.offsets(3)).circle("white", 7)
                .tray(7, RitualLayoutPoint.NORTH, new ItemStack(ModItems.PLAYER_BLOOD.get()))
                .tray(7, RitualLayoutPoint.EAST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(7, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(7, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.WEIRD_COIN.get()))
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        assertEquals("A trail remembers your death.", lines.get(lines.size() - 1), lines.toString());
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH).hasStoredItem());
        assertFalse(site.trayAt(7, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "memory_of_death", site.focus));
    }

    @Test
    void familiarRevivalWarmsTheDeadCharmAgain() {
        // Unlike the binding test, this wolf is never added to the level; it only seeds the
        // pending contract.
        LivingEntity wolf = EntityType.f_20499_.m_20615_(game.player.m_284548_());
        ItemStack contract = FamiliarData.makePendingContract(wolf, new ItemStack(ModItems.BLANK_FAMILIAR_CHARM.get()));
        // The charm goes through the whole chain: a pending contract, a charm bound to the player,
        // then the dead charm offered on the north tray.
        ItemStack dead = FamiliarData.makeDeadCharmFromBound(FamiliarData.createBoundCharmFromContract(contract, game.player).orElseThrow());
        ItemStack coin = new ItemStack(ModItems.WEIRD_COIN.get());
        RitualSite site = new RitualSite(game, new BlockPos(-3600, 64, 140))
                .circle("yellow", 7).chalk("yellow", RitualCrossPattern.offsets(3))
                .tray(7, RitualLayoutPoint.NORTH, dead)
                .tray(7, RitualLayoutPoint.EAST, coin.m_41777_()).tray(7, RitualLayoutPoint.WEST, coin.m_41777_()).tray(7, RitualLayoutPoint.SOUTH, coin.m_41777_())
                .brazier(7, RitualLayoutPoint.NORTH_WEST).brazier(7, RitualLayoutPoint.NORTH_EAST)
                .mana(1000).seed(2L);

        List<String> lines = site.use(70);

        assertEquals("The familiar charm is warm again.", lines.get(lines.size() - 1), lines.toString());
        // Every item entity within 2 blocks of the focus counts, so exactly one means the three
        // coins are not dropped back beside the charm.
        List<ItemStack> dropped = site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(2.0), entity -> true).stream()
                .map(ItemEntity::m_32055_).toList();
        assertEquals(1, dropped.size());
        assertTrue(FamiliarData.isBoundCharm(dropped.get(0)));
        // The revived charm keeps the dead charm's id, so it is the same familiar rather than a
        // new one.
        assertEquals(FamiliarData.getCharmId(dead), FamiliarData.getCharmId(dropped.get(0)));
        assertFalse(site.trayAt(7, RitualLayoutPoint.NORTH).hasStoredItem());
    }

    /** The beacon is a column of light over the focus for ten minutes: particles only. */
    @Test
    void zoneBeaconTakesItsOfferingsAndMarksTheZone() {
        RitualSite site = new RitualSite(game, new BlockPos(4200, 64, 140))
                .circle("yellow", 3).circle("yellow", 5)
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(Items.f_42525_))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(Items.f_42525_))
                .tray(5, RitualLayoutPoint.EAST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.WEST, new ItemStack(ModItems.RITUAL_ASH.get()))
                .mana(1000).seed(1L);

        List<String> lines = site.use(70);

        // The two matching items on the north and south trays are used up along with the ash.
        assertEquals("A yellow beacon marks this zone.", lines.get(lines.size() - 1), lines.toString());
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
        assertFalse(site.trayAt(5, RitualLayoutPoint.WEST).hasStoredItem());
        // The cooldown is keyed by the ritual id "zone_beacon" and by this site's focus position.
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "zone_beacon", site.focus));
    }
}
