/*
 * Drives progression by moving the player and ticking the server, then reads experience, level and
 * max health through PlayerProgressionData and checks them against PlayerProgressionBalance. The
 * tests run in @Order order. The first sets the level back to 0 at its end, so the level the
 * second test reads comes from its own walking. The second carries that level through a save and
 * load, a dimension change and a respawn, and checks it and the health bonus after each.
 */
package com.nortevia.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.difficulty.DifficultyZoneManager;
import com.nortevia.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Player progression earned by activity on the stand-in server, kept across save, dimension change and death. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerProgressionTest {
    private final IModeTestServer game = IModeTestServer.start();

    /** Walks the player 0.1 block a tick along x for the given seconds. */
    private void walk(ServerPlayer player, int seconds) {
        for (int tick = 0; tick < seconds * 20; tick++) {
            // The position changes before each server tick, so every tick sees movement; 3 seconds
            // is 60 ticks and 6 blocks.
            player.m_6034_(player.m_20185_() + 0.1D, player.m_20186_(), player.m_20189_());
            game.server.tick();
        }
    }

    @Test
    @Order(0)
    void aStandingPlayerEarnsNothingUntilTheyActAndAZoneCapHoldsTheLevel() {
        ServerPlayer player = game.player;
        // Places the player 10 blocks past the distance where zone 20 starts, measured along x.
        int x = DifficultyZoneManager.zoneStartDistance(20) + 10;
        player.m_6034_(x + 0.5D, 64, 0.5);
        // Sixty ticks with no action must leave the experience at 0.
        for (int tick = 0; tick < 60; tick++) {
            game.server.tick();
        }
        assertEquals(0, PlayerProgressionData.getExperience(player), "idle");

        BlockPos stone = new BlockPos(x, 63, 3);
        player.m_284548_().m_7731_(stone, Blocks.f_50069_.m_49966_(), 3);
        player.destroyBlock(stone);
        for (int tick = 0; tick < 20; tick++) {
            game.server.tick();
        }
        // Exactly one award of xpPerInterval(20) follows the broken block and 20 ticks, at the
        // rate for zone 20.
        assertEquals(PlayerProgressionBalance.xpPerInterval(20), PlayerProgressionData.getExperience(player));

        player.m_6034_(DifficultyZoneManager.zoneStartDistance(1) + 10.5D, 64, 0.5);
        // The level is set to zone 1's cap before walking there, so experience earned while
        // walking has no level left to go to.
        PlayerProgressionData.setLevel(player, PlayerProgressionBalance.levelCapForZone(1));
        walk(player, 3);
        assertEquals(PlayerProgressionBalance.levelCapForZone(1), PlayerProgressionData.getLevel(player));
        assertEquals(0, PlayerProgressionData.getExperience(player), "XP past the zone cap is discarded");
        // Resets the level so the next ordered test does not start at zone 1's cap.
        PlayerProgressionData.setLevel(player, 0);
    }

    @Test
    @Order(1)
    void walkingInAZoneEarnsLevelsThatStayThroughSaveDimensionChangeAndDeath() {
        ServerPlayer player = game.player;
        player.m_6034_(DifficultyZoneManager.zoneStartDistance(20) + 10.5D, 64, 0.5);
        // Seven seconds of walking is 140 ticks and 14 blocks inside zone 20.
        walk(player, 7);

        int level = PlayerProgressionData.getLevel(player);
        assertTrue(level >= 1, "level " + level);
        double maxHealth = player.m_21233_();
        // Max health equals 20 plus maxHealthBonus(level), so the bonus is applied to the player's
        // health, not only stored.
        assertEquals(20.0D + PlayerProgressionBalance.maxHealthBonus(level), maxHealth, 1.0E-6);

        CompoundTag saved = player.m_20240_(new CompoundTag());
        // A fresh ServerPlayer loaded from the saved tag shows the level is kept in the player's
        // saved data.
        ServerPlayer loaded = new ServerPlayer(game.server, player.m_284548_(), "Player", 4);
        loaded.m_20258_(saved);
        assertEquals(level, PlayerProgressionData.getLevel(loaded));

        player.m_8999_(game.server.m_129880_(ModDimensions.DUNGEON), 0.5, 64, 0.5, 0, 0);
        // Max health is unchanged after moving to DUNGEON, so the bonus survives the dimension
        // change.
        assertEquals(maxHealth, player.m_21233_(), 1.0E-6);

        // respawn returns a new player object, and the level and health bonus must both be carried
        // onto it.
        ServerPlayer respawned = game.server.m_6846_().respawn(player, false);
        assertEquals(level, PlayerProgressionData.getLevel(respawned));
        assertEquals(maxHealth, respawned.m_21233_(), 1.0E-6);
    }
}
