/*
 * Checks the layouts a Rite Anchor refuses: each test builds a site, calls use, and compares the
 * exact lines the player is told. It then checks weather, trays, mana, cooldowns, backlash effects
 * and corrupted ash at the focus to show what the refusal cost. A missing component, a bare
 * anchor, an active cooldown or too little mana are refused without spending mana or taking the
 * offerings that are present. A failed instability roll spends mana and offerings and starts the
 * cooldown, and a second use while a verdict is pending changes nothing. Every focus differs, and
 * cooldowns are cleared after each test.
 */
package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Layouts the rites refuse, what the player is told, and what the failure costs. */
class RitualRefusalTest {
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Cooldowns live in RitualCooldownManager outside any one test, and weather stays on the
     * player's level, so both are reset here, or a later test would find the rite dormant or rain
     * already falling.
     */
    @AfterEach
    void clear() {
        RitualCooldownManager.clearAll();
        game.player.m_284548_().setWeather(false, false);
        game.player.m_21219_();
    }

    /** The rain form with its water bottle north; the ash south is the caller's. */
    private RitualSite rainForm(BlockPos focus, int mana) {
        return new RitualSite(game, focus)
                .circle("white", 3).circle("white", 5)
                .tray(5, RitualLayoutPoint.NORTH, RitualEffectsTest.waterBottle())
                .mana(mana).seed(1L);
    }

    /**
     * Searches only within 1 block of the focus, a smaller box than the other helpers use, and
     * sums stack sizes.
     */
    private int corruptedAshAt(RitualSite site) {
        return site.level.m_6443_(ItemEntity.class, new AABB(site.focus).m_82400_(1.0), entity -> true).stream()
                .filter(item -> item.m_32055_().m_150930_(ModItems.CORRUPTED_ASH.get()))
                .mapToInt(item -> item.m_32055_().m_41613_()).sum();
    }

    @Test
    void aFormWithAMissingOfferingIsRefusedWithWhatIsMissingAndAMinorBacklash() {
        RitualSite site = rainForm(new BlockPos(0, 64, 100), 1000);

        // The missing piece is named with its item and its point, here the ash on the south tray.
        List<String> lines = site.use(100);

        assertEquals(List.of("The form answers, but a ritual component is missing or misplaced.",
                "Missing: Ritual Ash south", "The ritual collapses."), lines);
        assertFalse(site.level.m_46471_());
        // A minor backlash: one corrupted ash and an effect on the player, while the mana and the
        // north tray's bottle are kept.
        assertEquals(1, corruptedAshAt(site));
        assertTrue(game.player.m_21023_(MobEffects.f_19613_));
        assertTrue(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
        assertEquals(1000, ManaData.get(game.player));
    }

    @Test
    void aBareAnchorStaysSilentAndCostsNothing() {
        // A site with no shapes, trays or braziers.
        RitualSite site = new RitualSite(game, new BlockPos(0, 64, 200));

        assertEquals(List.of("The rite remains silent."), site.use(100));
        assertEquals(0, corruptedAshAt(site));
        assertFalse(game.player.m_21023_(MobEffects.f_19613_));
    }

    @Test
    void aRiteOnCooldownIsRefusedAndKeepsItsOfferingsAndMana() {
        RitualSite site = rainForm(new BlockPos(0, 64, 300), 1000)
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()));
        // Puts the rain rite at this focus on a 6000 cooldown before use.
        RitualCooldownManager.setCooldown(site.level, "rain", site.focus, 6000);

        List<String> lines = site.use(300);

        assertEquals(1, lines.size());
        // Only the start of the message is checked, since the line goes on to give the dormant
        // time.
        assertTrue(lines.get(0).startsWith("The Rite Anchor is dormant for "), lines.get(0));
        assertFalse(site.level.m_46471_());
        assertTrue(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertEquals(1000, ManaData.get(game.player));
    }

    @Test
    void aRiteBelowAQuarterOfItsManaIsRefusedBeforeAnythingIsSpent() {
        // With 0 mana the player is below the floor: 63 is 25% of the rain rite's 250 rounded up,
        // since 62.5 is not a whole number.
        RitualSite site = rainForm(new BlockPos(0, 64, 400), 0)
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()));

        List<String> lines = site.use(300);

        assertEquals(List.of("The rite rejects the offering.",
                "Ritual cannot begin: at least 63 mana (25% of 250) is required, but only 0 is available."), lines);
        assertFalse(site.level.m_46471_());
        assertTrue(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        // Refused before anything is spent, so no cooldown starts.
        assertFalse(RitualCooldownManager.isOnCooldown(site.level, "rain", site.focus));
    }

    @Test
    void aFailedInstabilityRollSpendsManaOfferingsAndCooldown() {
        // 70 mana is above the floor of 63 but short of 250, so the rite runs a stability roll: it
        // is missing 250 - 70 = 180. With seed 1 the roll fails.
        RitualSite site = rainForm(new BlockPos(0, 64, 500), 70)
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()));

        List<String> lines = site.use(300);
        assertEquals(List.of("Ritual instability 82.6%: missing 180/250 ritual mana",
                "Rite committed 70 mana (player 70).", "The ritual collapses."), lines);
        assertFalse(site.level.m_46471_());
        assertEquals(0, ManaData.get(game.player));
        assertFalse(site.trayAt(5, RitualLayoutPoint.NORTH).hasStoredItem());
        assertFalse(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "rain", site.focus));
        assertTrue(corruptedAshAt(site) > 0);
    }

    @Test
    void aSecondUseWhileTheVerdictIsPendingDoesNothing() {
        RitualSite site = rainForm(new BlockPos(0, 64, 700), 1000)
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(ModItems.RITUAL_ASH.get()));

        // The first use returns no lines, since its verdict is still pending when the second use
        // arrives.
        assertEquals(List.of(), site.use(10));
        List<String> lines = site.use(300);

        // Only one rite runs: the sky message appears once and mana falls from 1000 to 500.
        assertEquals(1, lines.stream().filter("The sky begins to listen."::equals).count(), lines.toString());
        assertEquals(500, ManaData.get(game.player));
        assertTrue(site.level.m_46471_());
    }

    /**
     * Deforesting (red circle 3, its components 5 out) and Degrass (the same circle within a cyan
     * square 5, components 7 out) both complete: the layout with more shapes wins and runs alone.
     * Deforesting's pieces stand a block up, as a component may, above the square's chalk.
     */
    @Test
    void ofTwoCompleteLayoutsTheMoreSpecificRunsAlone() {
        // The four Deforesting pieces are placed with trayOn and brazierOn at offsets from the
        // focus one block up, as the later lookup of the axe tray at focus plus (0, 1, 5)
        // confirms.
        ItemStack coal = new ItemStack(net.minecraft.world.item.Items.f_42413_, 64);
        RitualSite site = new RitualSite(game, new BlockPos(0, 64, 900))
                .circle("red", 3).square("cyan", 5)
                .trayOn(new BlockPos(0, 1, -5), new ItemStack(ModItems.RITUAL_ASH.get()))
                .trayOn(new BlockPos(0, 1, 5), new ItemStack(new AxeItem(Tiers.IRON, 6, -3.1F, new Item.Properties())))
                .brazierOn(new BlockPos(5, 1, 0), coal.m_41777_()).brazierOn(new BlockPos(-5, 1, 0), coal.m_41777_())
                .tray(5, RitualLayoutPoint.NORTH, new ItemStack(ModItems.RITUAL_ASH.get()))
                .tray(5, RitualLayoutPoint.SOUTH, new ItemStack(new ShovelItem(Tiers.IRON, 1, -3.0F, new Item.Properties())))
                .brazier(5, RitualLayoutPoint.EAST).brazier(5, RitualLayoutPoint.WEST)
                .mana(1000).seed(1L);

        List<String> lines = site.use(100);

        // Degrass's line is the last one, so Degrass ran.
        assertTrue(lines.get(lines.size() - 1).startsWith("Degrass removed "), lines.toString());
        // Degrass took its south shovel, but the axe tray one block up, which is Deforesting's,
        // keeps its offering.
        assertFalse(site.trayAt(5, RitualLayoutPoint.SOUTH).hasStoredItem());
        assertTrue(((OfferingTrayBlockEntity) site.level.m_7702_(site.focus.m_7918_(0, 1, 5))).hasStoredItem());
        // Only the rite that ran goes on cooldown.
        assertTrue(RitualCooldownManager.isOnCooldown(site.level, "degrass", site.focus));
        assertFalse(RitualCooldownManager.isOnCooldown(site.level, "deforesting", site.focus));
    }
}
