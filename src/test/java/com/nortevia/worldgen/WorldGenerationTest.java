/*
 * Exercises world generation end to end through the test server: each test sets up blocks or
 * state, drives commands with game.run or ticks with game.act, then inspects the level's blocks,
 * entities or the generators' static state. The dungeon tests check that tracking survives a save
 * and reload, that an emptied instance is still cleared after a fresh one begins, and that
 * instance placement does not reuse an x after the in-memory index resets. The other tests check
 * spawn blocking inside a registered dungeon area, the ambience placement commands, one witch door
 * per 512-block cell and fossil deposits kept inside a new chunk.
 */
package com.nortevia.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.Test;

/** Procedural dungeons, ritual ruins and lit candles placed through their commands, witch doors and fossils generated, on the stand-in server. */
class WorldGenerationTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void aGeneratedDungeonIsTrackedAndFoundAgainAfterARestart() {
        ServerLevel level = game.player.m_284548_();
        game.player.m_6021_(-2000.5, 64, 0.5);

        // Only the first output line is checked, and the whole list is passed as the failure
        // message so an unexpected reply is shown in full.
        List<String> generated = game.run("/imodedungeon generate");
        assertTrue(generated.get(0).startsWith("Generated vertical dungeon: "), generated.toString());

        // Writing and reading the saved data again before locating means the dungeon must be found
        // from what was persisted, not only from memory.
        level.m_8895_().m_78151_();
        level.m_8895_().reload();
        assertTrue(game.run("/imodedungeon locate").get(0).startsWith("Nearest generated vertical dungeon: "));
        assertNotNull(game.server.m_129880_(ModDimensions.DUNGEON), "the dungeon dimension has its level");
    }

    @Test
    void anEmptiedDungeonIsStillClearedWhenAFreshOneBeginsBeforeTheClearingEnds() {
        ServerLevel dungeon = game.server.m_129880_(ModDimensions.DUNGEON);
        assertTrue(DungeonDimensionRoomGenerator.beginFreshDungeon(dungeon));
        // The first tracked area's center lies inside the instance just begun, so a stone block
        // there shows later whether that instance was cleared.
        BlockPos inOld = DungeonAreaTracker.areas(dungeon).get(0).center();
        dungeon.m_7731_(inOld, Blocks.f_50069_.m_49966_(), 3);
        // No one is inside, so the next tick queues the instance for clearing and the tracker forgets it.
        game.act(() -> { }, 1);
        assertTrue(DungeonDimensionRoomGenerator.beginFreshDungeon(dungeon));
        // Enough ticks, at 4096 blocks a tick, for the instances other cases left queued before this one.
        game.act(() -> { }, 2400);
        // Air here proves the old instance's clearing went ahead even though a newer instance
        // began after it was queued.
        assertTrue(dungeon.m_8055_(inOld).m_60795_(), "the old instance's block is cleared");
    }

    @Test
    void aFreshDungeonAfterARestartStartsPastTheOnesBegunBefore() throws ReflectiveOperationException {
        ServerLevel dungeon = game.server.m_129880_(ModDimensions.DUNGEON);
        assertTrue(DungeonDimensionRoomGenerator.beginFreshDungeon(dungeon));
        // Instances are laid out along x, so this x is the mark the post-restart instance has to
        // exceed.
        int before = DungeonDimensionRoomGenerator.entryFeetPos().m_123341_();

        // A restart: the saved data is written and read again, and the new JVM starts the index at zero.
        dungeon.m_8895_().m_78151_();
        dungeon.m_8895_().reload();
        // Both the stop hook and the forced zero are needed to mimic a new JVM; the next instance
        // can then only land past the old one if its position comes from the reloaded saved data.
        DungeonDimensionRoomGenerator.onServerStopped(null);
        java.lang.reflect.Field index = DungeonDimensionRoomGenerator.class.getDeclaredField("activeInstanceIndex");
        index.setAccessible(true);
        index.setInt(null, 0);
        assertTrue(DungeonDimensionRoomGenerator.beginFreshDungeon(dungeon));
        assertTrue(DungeonDimensionRoomGenerator.entryFeetPos().m_123341_() > before, "x " + before + " is not used again");
    }

    @Test
    void noMobSpawnsNaturallyInsideADungeonButOneSpawnedByCommandDoes() {
        ServerLevel level = game.player.m_284548_();
        // The box spans x -3000 to -2960, y 40 to 80 and z -20 to 20, so the point (-2980, 64, 0)
        // is inside it on every axis.
        DungeonAreaTracker.register(level, new BlockPos(-3000, 40, -20), new BlockPos(-2960, 80, 20));
        BlockPos inside = new BlockPos(-2980, 64, 0);

        // A natural spawn returns null and no cow joins the level, while the command spawn below
        // succeeds, so blocking depends on the spawn type.
        assertNull(EntityType.f_20557_.m_262496_(level, inside, MobSpawnType.NATURAL));
        assertTrue(level.allEntities().stream().noneMatch(Cow.class::isInstance), "no cow joined the level");
        Cow summoned = EntityType.f_20557_.m_262496_(level, inside, MobSpawnType.COMMAND);
        assertNotNull(summoned);
        summoned.m_146870_();
    }

    @Test
    void ruinAndCandleCommandsPlaceThemOnTheGround() {
        ServerLevel level = game.player.m_284548_();
        // A 41 by 41 grass floor at y 63 around x 2000 gives the commands ground, so a placed
        // candle is expected at y 64.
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
        // Everything but digits, commas and minus signs is stripped, so a reply ending in "2003,
        // 64, -5" becomes "2003,64,-5" and splits into three coordinates.
        String[] xyz = candle.get(0).replaceAll("[^0-9,-]", "").split(",");
        BlockPos at = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        assertEquals(64, at.m_123342_());
        assertTrue(level.m_8055_(at).m_61143_(CandleBlock.f_152791_));
    }
    @Test
    void aWitchDoorGeneratesOnHighGroundInThePlayersCell() {
        ServerLevel level = game.player.m_284548_();
        // One 512-block cell of stone ground at y 80, well above sea level, where the player stands.
        for (int x = 512; x < 1024; x++) {
            for (int z = 512; z < 1024; z++) {
                level.m_7731_(new BlockPos(x, 80, z), Blocks.f_50069_.m_49966_(), 0);
            }
        }
        game.player.m_6021_(768.5, 81, 768.5);
        game.act(() -> { }, 40);

        List<BlockPos> doors = level.allBlockStates().entrySet().stream()
                .filter(e -> e.getValue().m_60713_(ModBlocks.MYSTICAL_WITCH_DOOR.get())).map(Map.Entry::getKey).toList();
        assertEquals(1, doors.size(), doors.toString());
        BlockPos door = doors.get(0);
        // The door sits at y 81, directly on the stone at y 80.
        assertEquals(81, door.m_123342_());
        assertTrue(door.m_123341_() >= 512 && door.m_123341_() < 1024 && door.m_123343_() >= 512 && door.m_123343_() < 1024);

        // After a restart, which forgets the generated cells, the cell's door is found again.
        MysticalWitchDoorWorldEvents.onServerStopped(null);
        game.act(() -> { }, 40);
        // The count staying at 1 shows the cell's existing door is recognised rather than a second
        // one placed.
        assertEquals(1, level.allBlockStates().values().stream().filter(state -> state.m_60713_(ModBlocks.MYSTICAL_WITCH_DOOR.get())).count());
    }

    @Test
    void aNewChunkOfStoneGrowsFossilDeposits() {
        ServerLevel level = game.player.m_284548_();
        // Chunk (-300, 40) covers x -4800 to -4785 and z 640 to 655; stone fills it from y -64 to
        // 0.
        ChunkPos chunk = new ChunkPos(-300, 40);
        for (BlockPos pos : BlockPos.m_121940_(new BlockPos(chunk.m_45604_(), -64, chunk.m_45605_()),
                new BlockPos(chunk.m_45608_(), 0, chunk.m_45609_()))) {
            level.m_7731_(pos, Blocks.f_50069_.m_49966_(), 0);
        }
        // Walking there loads the chunk as a new one; the fossil processor works through it on the next ticks.
        game.player.m_6021_(chunk.m_45604_() + 8.5, 1, chunk.m_45605_() + 8.5);
        game.act(() -> { }, 20);

        List<BlockPos> deposits = level.allBlockStates().entrySet().stream()
                .filter(e -> e.getValue().m_60713_(ModBlocks.DEEP_FOSSIL_DEPOSIT.get())).map(Map.Entry::getKey).toList();
        assertTrue(deposits.size() >= 8, deposits.toString());
        // Every deposit must be in that chunk and no higher than y 0, the top of the stone laid
        // above.
        assertTrue(deposits.stream().allMatch(pos -> new ChunkPos(pos).equals(chunk) && pos.m_123342_() <= 0), deposits.toString());
    }
}
