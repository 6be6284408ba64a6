/*
 * Spawns good and evil creatures in pairs a few blocks apart, with each test's pairs far from the
 * others, and checks whom they target and what MobAlignment.canTarget and isGood allow. Two tests
 * tick the server 40 times so the creatures' goals choose targets; the third calls canTarget
 * directly, before and after a target is set by hand.
 */
package com.nortevia.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

import org.junit.jupiter.api.Test;

/** Good and evil creatures choose their targets by MobAlignment, its data tags and its ally rules. */
class MobAlignmentTest {
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Makes a mob of the given type at height 64 and adds it to the player's level.
     */
    private <T extends Mob> T spawn(EntityType<T> type, double x, double z) {
        ServerLevel level = game.player.m_284548_();
        T mob = type.m_20615_(level);
        mob.m_6034_(x, 64, z);
        level.m_7967_(mob);
        return mob;
    }

    private void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            game.server.tick();
        }
    }

    @Test
    void holyKnightsHuntTheCorruptedAndGnomesHuntAlchemists() {
        // Each pair stands 4 blocks apart, and the pairs 1000 blocks from each other, so each
        // mob's nearest creature is its partner.
        SacredHolyKnightEntity knight = spawn(ModEntities.SACRED_HOLY_KNIGHT.get(), 1000, 0);
        CorruptedHolyKnightEntity corrupted = spawn(ModEntities.CORRUPTED_HOLY_KNIGHT.get(), 1004, 0);
        WarriorGnomeEntity warrior = spawn(ModEntities.WARRIOR_GNOME.get(), 2000, 0);
        AlchemistGnomeEntity alchemist = spawn(ModEntities.ALCHEMIST_GNOME.get(), 2004, 0);
        tick(40);

        assertEquals(corrupted, knight.m_5448_());
        // The gnomes hunt each other both ways.
        assertEquals(warrior, alchemist.m_5448_());
        assertEquals(alchemist, warrior.m_5448_());
    }

    @Test
    void alliesAndTheGoodAreLeftAlone() {
        SacredHolyKnightEntity knight = spawn(ModEntities.SACRED_HOLY_KNIGHT.get(), 3000, 0);
        AngelEntity angel = spawn(ModEntities.ANGEL.get(), 3003, 0);
        WitchGolemEntity golem = spawn(ModEntities.WITCH_GOLEM.get(), 3000, 3);
        KingGnomeEntity king = spawn(ModEntities.KING_GNOME.get(), 3003, 3);
        tick(40);

        assertTrue(MobAlignment.isGood(knight) && MobAlignment.isGood(king));
        assertFalse(MobAlignment.canTarget(knight, angel));
        assertFalse(MobAlignment.canTarget(king, golem));
        // A good knight may not target the player.
        assertFalse(MobAlignment.canTarget(knight, game.player));
        assertNotEquals(angel, knight.m_5448_());
        assertNotEquals(golem, king.m_5448_());
    }

    @Test
    void evilSidesWithEvilButAFightOnceStartedOverridesIt() {
        CorruptedHolyKnightEntity corrupted = spawn(ModEntities.CORRUPTED_HOLY_KNIGHT.get(), 4000, 0);
        EvilFairyEntity fairy = spawn(ModEntities.EVIL_FAIRY.get(), 4003, 0);
        // The good pair sits 300 blocks from the evil pair; no ticks run, so only the targets set
        // by hand below are in play.
        SacredHolyKnightEntity knight = spawn(ModEntities.SACRED_HOLY_KNIGHT.get(), 4000, 300);
        AngelEntity angel = spawn(ModEntities.ANGEL.get(), 4003, 300);

        assertFalse(MobAlignment.canTarget(corrupted, fairy));
        assertTrue(MobAlignment.canTarget(corrupted, game.player));
        // Setting a target by hand starts the fight that canTarget then allows.
        corrupted.m_6710_(fairy);
        assertTrue(MobAlignment.canTarget(corrupted, fairy));
        // the holy kinship is checked before an existing fight
        knight.m_6710_(angel);
        assertFalse(MobAlignment.canTarget(knight, angel));
    }
}
