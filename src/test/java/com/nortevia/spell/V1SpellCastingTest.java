/*
 * Casts built-in spells from a grimoire and checks their server-side results. These cover mana and
 * cooldown for WIND, burning and a short-lived light block for SUNBURN, and a cure carried by a
 * projectile. They also cover blocks struck by effect projectiles, the flags left by debt,
 * gravity, timeless and puppet spells, a fireball, and SECOND_HEART. Most tests learn and equip
 * the spell, set mana, use the grimoire, then run server ticks. V1_SPELL_SYSTEM is switched back
 * on after every test, because one test turns it off.
 */
package com.nortevia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.config.IModeServerConfig;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The built-in (V1) spells, cast from a grimoire through SpellCasting. */
class V1SpellCastingTest {
    private final IModeTestServer game = IModeTestServer.start();

    @AfterEach
    void restoreConfig() {
        // Runs even when the test that disabled V1 fails, so the other tests still see it on.
        IModeServerConfig.V1_SPELL_SYSTEM.set(true);
    }

    @Test
    void withV1OffNoScrollIsLearnedButAKnownWindStillPushesTheMobAndCostsMana() {
        ServerPlayer player = game.player;
        // With V1 off, reading a scroll teaches nothing, yet a spell learned directly through
        // GrimoireSpellData still casts below.
        IModeServerConfig.V1_SPELL_SYSTEM.set(false);
        player.m_21008_(InteractionHand.MAIN_HAND, SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), SpellDefinition.FIREBALL));
        player.useItem(InteractionHand.MAIN_HAND);
        assertFalse(GrimoireSpellData.knows(player, SpellDefinition.FIREBALL));
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_(), "the refused scroll is kept");

        assertTrue(GrimoireSpellData.learn(player, SpellDefinition.WIND));
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        assertTrue(GrimoireSpellData.equip(player, grimoire, SpellDefinition.WIND));
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        LivingEntity husk = EntityType.f_20458_.m_20615_(player.m_284548_());
        husk.m_6034_(0.5D, 64.0D, 6.5D);
        player.m_284548_().m_7967_(husk);
        ManaData.set(player, 50);

        player.useItem(InteractionHand.MAIN_HAND);

        // Exactly one WIND cost is taken from the 50 set before the cast.
        assertEquals(50 - SpellDefinition.WIND.manaCost(), ManaData.get(player));
        // The husk stands six blocks ahead; a velocity component above 2 and a second one of at
        // least 0.25 show it was both pushed and lifted.
        assertTrue(husk.m_20184_().f_82481_ > 2.0D, "pushed away along the look: " + husk.m_20184_());
        assertTrue(husk.m_20184_().f_82480_ >= 0.25D);

        // The cooldown refuses the next cast, and no mana is spent on it.
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(50 - SpellDefinition.WIND.manaCost(), ManaData.get(player));
    }

    @Test
    void sunburnBurnsTheMobAimedAtOverTimeAndItsLightGoesOutAfterward() {
        ServerPlayer player = game.player;
        GrimoireSpellData.learn(player, SpellDefinition.SUNBURN);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.equip(player, grimoire, SpellDefinition.SUNBURN);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        player.m_146922_(90.0F);
        LivingEntity husk = EntityType.f_20458_.m_20615_(player.m_284548_());
        husk.m_6034_(-5.5D, 64.0D, 0.5D);
        player.m_284548_().m_7967_(husk);
        ManaData.set(player, 100);
        // Counted before the cast: SUNBURN must add exactly one block state, a light, and remove
        // it within the 130 ticks run below (30 + 100).
        int blocksBefore = player.m_284548_().allBlockStates().size();

        player.useItem(InteractionHand.MAIN_HAND);
        // The 90 set before the cast aimed at the husk at x -5.5; 0 restores the facing the other
        // tests expect.
        player.m_146922_(0.0F);
        assertEquals(blocksBefore + 1, player.m_284548_().allBlockStates().size(), "a light is lit");
        for (int i = 0; i < 30; i++) {
            game.server.tick();
        }
        assertTrue(husk.m_21223_() < husk.m_21233_(), "burnt: " + husk.m_21223_());
        for (int i = 0; i < 100; i++) {
            game.server.tick();
        }
        assertEquals(blocksBefore, player.m_284548_().allBlockStates().size(), "the light is gone");
        husk.m_146870_();
    }

    @Test
    void cureFliesAsAnEffectProjectileAndTakesAHarmfulEffectOffTheMobItHits() {
        ServerPlayer player = game.player;
        GrimoireSpellData.learn(player, SpellDefinition.CURE);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.equip(player, grimoire, SpellDefinition.CURE);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        player.m_146922_(-90.0F);
        LivingEntity husk = EntityType.f_20458_.m_20615_(player.m_284548_());
        husk.m_6034_(6.5D, 64.0D, 0.5D);
        // The harmful effect lasts 600 ticks, far beyond the 10 ticks run, so it can only be gone
        // because the cure hit.
        husk.m_7292_(new net.minecraft.world.effect.MobEffectInstance(net.minecraft.world.effect.MobEffects.f_19614_, 600, 0));
        player.m_284548_().m_7967_(husk);
        ManaData.set(player, 100);

        player.useItem(InteractionHand.MAIN_HAND);
        player.m_146922_(0.0F);
        for (int i = 0; i < 10; i++) {
            game.server.tick();
        }

        assertFalse(husk.m_21023_(net.minecraft.world.effect.MobEffects.f_19614_), "the poison is cured");
        husk.m_146870_();
    }

    /** Casts a spell from x + 0.5, 64, 200.5 looking south at a stone wall six blocks off; returns a husk beside the path, in the wall's chunk. */
    private LivingEntity castAtAWall(SpellDefinition spell, int x) {
        ServerPlayer player = game.player;
        GrimoireSpellData.learn(player, spell);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.equip(player, grimoire, spell);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        // The position is saved and restored after the cast, so the next test starts where this
        // one did.
        Vec3 was = player.m_20182_();
        player.m_6021_(x + 0.5D, 64.0D, 200.5D);
        player.m_146922_(0.0F);
        player.m_284548_().m_7731_(new BlockPos(x, 65, 206), Blocks.f_50069_.m_49966_(), 3);
        LivingEntity husk = EntityType.f_20458_.m_20615_(player.m_284548_());
        // The husk stands three blocks aside and three ahead, off the line to the wall, so the
        // projectile strikes the wall rather than the mob.
        husk.m_6034_(x + 3.5D, 64.0D, 203.5D);
        player.m_284548_().m_7967_(husk);
        // Timeless and Gravity Falls II cost more than the base 100 mana.
        player.getPersistentData().m_128405_("iModeContractManaBonus", 100);
        ManaData.set(player, 200);
        player.useItem(InteractionHand.MAIN_HAND);
        player.m_6021_(was.f_82479_, was.f_82480_, was.f_82481_);
        for (int i = 0; i < 10; i++) {
            game.server.tick();
        }
        // The husk is returned after removal; callers only read its persistent data.
        husk.m_146870_();
        return husk;
    }

    @Test
    void effectProjectilesStrikeTheBlockTheyMeet() {
        // Each spell gets its own x (200, 212, 228), and with them its own chunk (12, 13, 14 by x
        // / 16), since the husk must share the wall's chunk. Water is expected at z 205, just
        // before the wall at 206.
        castAtAWall(SpellDefinition.WET_HANDS, 200);
        assertTrue(game.player.m_284548_().m_8055_(new BlockPos(200, 65, 205)).m_60713_(Blocks.f_49990_), "water before the wall");
        assertTrue(castAtAWall(SpellDefinition.TIMELESS, 212).getPersistentData().m_128471_("iModeTimelessFrozen"));
        assertTrue(castAtAWall(SpellDefinition.GRAVITY_FALLS_II, 228).getPersistentData().m_128471_("iModeReverseGravity"));
    }

    @Test
    void wetHandsStrikingAMobThatStandsOnAChestLeavesTheChest() {
        BlockPos chest = new BlockPos(0, 64, 6);
        game.player.m_284548_().m_7731_(chest, Blocks.f_50087_.m_49966_(), 3);
        LivingEntity husk = huskAhead();
        // At y 64.875 the husk stands on the chest at (0, 64, 6), so the splash meets the mob
        // above a block that must not change.
        husk.m_6034_(0.5D, 64.875D, 6.5D);
        cast(SpellDefinition.WET_HANDS);
        ticks(10);
        assertTrue(game.player.m_284548_().m_8055_(chest).m_60713_(Blocks.f_50087_), "the chest is not turned to water");
        husk.m_146870_();
    }

    /** A husk six blocks south of the player, in its line of sight. */
    private LivingEntity huskAhead() {
        LivingEntity husk = EntityType.f_20458_.m_20615_(game.player.m_284548_());
        husk.m_6034_(0.5D, 64.0D, 6.5D);
        game.player.m_284548_().m_7967_(husk);
        return husk;
    }

    /** Casts a spell from a grimoire with mana to spare and no cooldown left. */
    private void cast(SpellDefinition spell) {
        ServerPlayer player = game.player;
        GrimoireSpellData.learn(player, spell);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.equip(player, grimoire, spell);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        // Removing iModeUnifiedSpellCooldownsMillis drops cooldowns from earlier casts, and the
        // bonus covers spells costing more than the base 100, so a test's cast is never refused.
        player.getPersistentData().m_128473_("iModeUnifiedSpellCooldownsMillis");
        player.getPersistentData().m_128405_("iModeContractManaBonus", 100);
        ManaData.set(player, 200);
        player.useItem(InteractionHand.MAIN_HAND);
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            game.server.tick();
        }
    }

    @Test
    void debtOfFleshBindsTheMobAimedAtSixBlocksOff() {
        LivingEntity husk = huskAhead();
        cast(SpellDefinition.DEBT_OF_FLESH);
        // No ticks are run, so the mark must be set during the cast itself.
        assertTrue(husk.getPersistentData().m_128471_("iModeDebtOfFleshMarked"));
        husk.m_146870_();
    }

    @Test
    void gravityFallsDragsItsTargetDown() {
        LivingEntity husk = huskAhead();
        cast(SpellDefinition.GRAVITY_FALLS);
        ticks(5);
        // The husk started at y 64, so any lower y after 5 ticks means it was pulled down.
        assertTrue(husk.m_20186_() < 64.0D, "y " + husk.m_20186_());
        husk.m_146870_();
    }

    @Test
    void aMobThatLeavesTheReversedChunkGetsItsGravityBackWhenTheEffectEnds() {
        // The husk stands in the next chunk south, so the reversed chunk leaves the player out.
        LivingEntity husk = huskAhead();
        husk.m_6034_(0.5D, 64.0D, 16.5D);
        Vec3 was = game.player.m_20182_();
        // The player casts from z 10.5 and is put back afterward; the husk at 16.5 is in the chunk
        // spanning z 16 to 31.
        game.player.m_6021_(0.5D, 64.0D, 10.5D);
        cast(SpellDefinition.GRAVITY_FALLS_II);
        game.player.m_6021_(was.f_82479_, was.f_82480_, was.f_82481_);
        ticks(10);
        assertTrue(husk.m_20068_(), "lifted without gravity");
        // Moved to z 100.5, well outside the reversed chunk, so only the end of the effect within
        // the 300 ticks can give its gravity back.
        husk.m_6034_(0.5D, 64.0D, 100.5D);
        ticks(300);
        boolean weightless = husk.m_20068_();
        husk.m_146870_();
        assertFalse(weightless, "its gravity came back when the effect ended");
    }

    @Test
    void aMobWithoutAiStaysWithoutAiWhenTimelessEnds() {
        Mob husk = (Mob) huskAhead();
        // AI is switched off before the cast; TIMELESS must release the husk within 250 ticks
        // without switching it back on.
        husk.m_21557_(true);
        cast(SpellDefinition.TIMELESS);
        ticks(10);
        assertTrue(husk.getPersistentData().m_128471_("iModeTimelessFrozen"));
        ticks(240);
        assertFalse(husk.getPersistentData().m_128471_("iModeTimelessFrozen"), "released");
        assertTrue(husk.m_21525_(), "still without AI");
        husk.m_146870_();
    }

    @Test
    void aWarriorGnomeHeldByAStrongPuppetCurseKeepsItsAiOff() {
        // The gnome stands where huskAhead would place a husk, six blocks ahead, in the cast's
        // line.
        Mob gnome = ModEntities.WARRIOR_GNOME.get().m_20615_(game.player.m_284548_());
        gnome.m_6034_(0.5D, 64.0D, 6.5D);
        game.player.m_284548_().m_7967_(gnome);
        cast(SpellDefinition.PUPPET_CURSE);
        ticks(40);
        assertTrue(gnome.m_21525_(), "still held");
        gnome.m_146870_();
    }

    @Test
    void aFireballFliesHurtsTheMobItHitsAndBursts() {
        LivingEntity husk = huskAhead();
        cast(SpellDefinition.FIREBALL);
        // 40 ticks give the fireball time to cover six blocks, hit and burst, after which no
        // LargeFireball may remain in the level.
        ticks(40);
        assertTrue(husk.m_21223_() < husk.m_21233_(), "hurt: " + husk.m_21223_());
        assertTrue(game.player.m_284548_().allEntities().stream().noneMatch(LargeFireball.class::isInstance), "the fireball is gone");
        husk.m_146870_();
    }

    @Test
    void secondHeartCancelsALethalHitAndRevivesThePlayer() {
        ServerPlayer player = game.player;
        cast(SpellDefinition.SECOND_HEART);
        ticks(20);
        // 1000 damage far exceeds max health, yet the player ends at exactly half of max health,
        // for example 10 of 20.
        player.m_6469_(player.m_269291_().m_269264_(), 1000.0F);
        assertEquals(player.m_21233_() * 0.5F, player.m_21223_());
        // Health is restored to full, so later tests start unhurt.
        player.m_21153_(player.m_21233_());
    }
}
