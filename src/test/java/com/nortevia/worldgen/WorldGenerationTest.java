package com.nortevia.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;

import org.junit.jupiter.api.Test;

/** Procedural dungeons, ritual ruins and lit candles placed through their commands on the stand-in server. */
class WorldGenerationTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void aGeneratedDungeonIsTrackedAndFoundAgainAfterARestart() {
        ServerLevel level = game.player.m_284548_();
        game.player.m_6021_(-2000.5, 64, 0.5);

        List<String> generated = game.run("/imodedungeon generate");
        assertTrue(generated.get(0).startsWith("Generated vertical dungeon: "), generated.toString());

        level.m_8895_().m_78151_();
        level.m_8895_().reload();
        assertTrue(game.run("/imodedungeon locate").get(0).startsWith("Nearest generated vertical dungeon: "));
        assertNotNull(game.server.m_129880_(ModDimensions.DUNGEON), "the dungeon dimension has its level");
    }

    @Test
    void ruinAndCandleCommandsPlaceThemOnTheGround() {
        ServerLevel level = game.player.m_284548_();
        for (int x = 2000 - 20; x <= 2000 + 20; x++) {
            for (int z = -20; z <= 20; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50440_.m_49966_(), 3);
            }
        }
        game.player.m_6021_(2000.5, 64, 0.5);

        List<String> ruin = game.run("/imode ambience place ruin");
        assertTrue(ruin.get(0).startsWith("Placed test ritual ruin at "), ruin.toString());

        List<String> candle = game.run("/imode ambience place candle");
        assertTrue(candle.get(0).startsWith("Placed test lit candle at "), candle.toString());
        String[] xyz = candle.get(0).replaceAll("[^0-9,-]", "").split(",");
        BlockPos at = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        assertEquals(64, at.m_123342_());
        assertTrue(level.m_8055_(at).m_61143_(CandleBlock.f_152791_));
    }
}
