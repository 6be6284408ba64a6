/*
 * Checks the difficulty-zone rules against a running test server: the zone command's header,
 * zone-scaled health and attack on zombies, elite size, day and pack limits on natural spawns, ore
 * gating when breaking and blasting, and ground corruption near a player. Every position comes
 * from DifficultyZoneManager.zoneStartDistance plus a small offset, so each spot lies a few blocks
 * inside the named zone rather than on its edge. Tests that move the player or change the time put
 * them back at the origin or at daytime before they end.
 */
package com.nortevia.difficulty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.entity.BarbarianEntity;
import com.nortevia.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** Difficulty zones on the stand-in overworld: the player's zone, scaled mobs and gated ores. */
class DifficultyZonesTest {
    /**
     * JUnit builds a new instance for each test method by default, so start() runs once per test.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Places a zombie at the given x (height 64, z 0.5) and adds it to the player's level; callers
     * read its zone data right after, so whatever tags it does so as it is added.
     */
    private Zombie spawnZombieAt(double x) {
        ServerLevel level = game.player.m_284548_();
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        zombie.m_6034_(x, 64, 0.5);
        level.m_7967_(zombie);
        return zombie;
    }

    @Test
    void aPlayerFarFromSpawnStandsInAHigherZoneAndMobsSpawningThereAreScaled() {
        // 5.5 blocks past the start of zone 10 puts the player inside that zone, and the command's
        // first line names it.
        game.player.m_6034_(DifficultyZoneManager.zoneStartDistance(10) + 5.5D, 64, 0.5);
        assertEquals("=== iMode Danger Zone 10 ===", game.run("/imodezone").get(0));

        Zombie home = spawnZombieAt(0.5);
        Zombie far = spawnZombieAt(DifficultyZoneManager.zoneStartDistance(10) + 5.5D);
        // The home zombie at x 0.5 is in zone 0; the far one shares the player's zone 10.
        assertEquals(0, home.getPersistentData().m_128451_("iModeSpawnZone"));
        assertEquals(10, far.getPersistentData().m_128451_("iModeSpawnZone"));
        assertTrue(far.m_21233_() > home.m_21233_(), far.m_21233_() + " vs " + home.m_21233_());
        assertTrue(far.m_21133_(Attributes.f_22281_) > home.m_21133_(Attributes.f_22281_));
        // A scaled maximum must not leave a new spawn below it; the tolerance absorbs float
        // rounding.
        assertEquals(far.m_21233_(), far.m_21223_(), 1.0E-6, "a fresh spawn starts at full health");

        // Far out, most spawns are elites, and an elite stands larger than a plain zombie.
        Zombie elite = null;
        // Up to 20 zombies, each one block further into zone 90, stopping at the first one tagged
        // as elite.
        for (int i = 0; i < 20 && elite == null; i++) {
            Zombie zombie = spawnZombieAt(DifficultyZoneManager.zoneStartDistance(90) + 5.5D + i);
            elite = zombie.getPersistentData().m_128471_("iModeZoneElite") ? zombie : null;
        }
        // Both width and height must beat the plain zombie's by more than 40 percent.
        assertTrue(elite.m_20205_() > home.m_20205_() * 1.4F && elite.m_20206_() > home.m_20206_() * 1.4F, elite.m_20205_() + " wide");
        // Puts the player back at the origin so later tests start in zone 0.
        game.player.m_6034_(0.5, 64, 0.5);
    }

    @Test
    void aNaturalSpawnByDayInALowZoneOrPastAFullPackDoesNotHappenAndACulledOneBringsNoPack() {
        ServerLevel level = game.player.m_284548_();
        // 1000 is daytime, which zone 3 refuses for a natural spawn, so the call returns null.
        level.m_8615_(1000L);
        BlockPos zoneThree = new BlockPos(DifficultyZoneManager.zoneStartDistance(3) + 5, 64, 0);
        assertNull(EntityType.f_20501_.m_262496_(level, zoneThree, MobSpawnType.NATURAL));

        // 13000 is night, so in zone 60 only the pack limit can refuse the spawn below.
        level.m_8615_(13000L);
        int x = DifficultyZoneManager.zoneStartDistance(60) + 5;
        int packSize = ProgressionDifficulty.highZonePackSize(60);
        // Fills zone 60 with exactly one full pack, one zombie per block along x, so the next
        // natural spawn two blocks away is past the limit.
        for (int i = 0; i < packSize; i++) {
            spawnZombieAt(x + i + 0.5D);
        }
        BlockPos zoneSixty = new BlockPos(x, 64, 2);
        assertNull(EntityType.f_20501_.m_262496_(level, zoneSixty, MobSpawnType.NATURAL));
        // Removes every zombie within 20 blocks so this pack does not count in the barbarian
        // checks that follow.
        level.m_45976_(Zombie.class, new net.minecraft.world.phys.AABB(zoneSixty).m_82400_(20.0D)).forEach(Zombie::m_146870_);

        // A natural iMode spawn that the zone culls brings no pack; one that is kept brings its whole pack.
        int culled = 0;
        int kept = 0;
        // Up to 24 spots 60 blocks apart, stopping once at least one cull and one kept spawn have
        // been seen; 60 blocks is more than two 20-block search radii, so no spot counts another
        // spot's barbarians.
        for (int i = 0; i < 24 && (culled == 0 || kept == 0); i++) {
            BlockPos spot = new BlockPos(DifficultyZoneManager.zoneStartDistance(30) + 5 + 60 * i, 64, 0);
            // Lays a 23 by 23 floor one block below the spot so a barbarian pack has ground to
            // stand on.
            for (BlockPos floor : BlockPos.m_121940_(spot.m_7918_(-11, -1, -11), spot.m_7918_(11, -1, 11))) {
                level.m_46597_(floor, Blocks.f_50069_.m_49966_());
            }
            boolean spawned = ModEntities.BARBARIAN.get().m_262496_(level, spot, MobSpawnType.NATURAL) != null;
            int there = level.m_45976_(BarbarianEntity.class, new net.minecraft.world.phys.AABB(spot).m_82400_(20.0D)).size();
            // A kept spawn must bring exactly highZonePackSize(30) barbarians, and a culled one
            // none at all.
            assertEquals(spawned ? ProgressionDifficulty.highZonePackSize(30) : 0, there, "barbarians at " + spot);
            culled += spawned ? 0 : 1;
            kept += spawned ? 1 : 0;
        }
        assertTrue(culled > 0 && kept > 0, culled + " culled, " + kept + " kept");
        // Back to daytime for the tests that follow.
        level.m_8615_(1000L);
    }

    @Test
    void aLockedOreBreaksIntoStoneAndAnUnlockedOneBreaksNormally() {
        ServerLevel level = game.player.m_284548_();
        BlockPos home = new BlockPos(2, 60, 2);
        // Zone 0 locks this ore, so breaking it fails and leaves stone in its place.
        level.m_7731_(home, Blocks.f_49997_.m_49966_(), 3);
        assertFalse(game.player.destroyBlock(home));
        assertTrue(level.m_8055_(home).m_60713_(Blocks.f_50069_), level.m_8055_(home).toString());

        // Zone 1 unlocks the same ore: breaking it succeeds and leaves air.
        BlockPos zoneOne = new BlockPos(DifficultyZoneManager.zoneStartDistance(1) + 5, 60, 2);
        level.m_7731_(zoneOne, Blocks.f_49997_.m_49966_(), 3);
        assertTrue(game.player.destroyBlock(zoneOne));
        assertTrue(level.m_8055_(zoneOne).m_60795_());

        // An explosion takes the stone above a locked ore but only turns the ore to stone.
        BlockPos blasted = new BlockPos(2, 60, 8);
        level.m_7731_(blasted, Blocks.f_49997_.m_49966_(), 3);
        level.m_7731_(blasted.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        // An explosion of power 2 centred on the block above the ore, so both blocks are in its
        // reach.
        level.m_254849_(null, 2.5D, 61.0D, 8.5D, 2.0F, Level.ExplosionInteraction.BLOCK);
        assertTrue(level.m_8055_(blasted).m_60713_(Blocks.f_50069_), level.m_8055_(blasted).toString());
        assertTrue(level.m_46859_(blasted.m_7494_()));
    }

    @Test
    void theGroundAroundAPlayerInZoneSixIsCorrupted() {
        ServerLevel level = game.player.m_284548_();
        // 20 blocks into zone 6; the test block sits 3 blocks east of the player and one below its
        // feet.
        int x = DifficultyZoneManager.zoneStartDistance(6) + 20;
        BlockPos ground = new BlockPos(x + 3, 63, 2);
        level.m_7731_(ground, Blocks.f_50440_.m_49966_(), 3);
        game.player.m_6034_(x + 0.5D, 64, 0.5);

        // 60 ticks give the corruption around the player time to run.
        for (int tick = 0; tick < 60; tick++) {
            game.server.tick();
        }

        assertTrue(level.m_8055_(ground).m_60713_(Blocks.f_220855_), level.m_8055_(ground).toString());
        // Back to the origin so later tests start in zone 0.
        game.player.m_6034_(0.5, 64, 0.5);
    }
}
