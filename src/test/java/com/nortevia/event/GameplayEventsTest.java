package com.nortevia.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

/** Gameplay event handlers firing from the stand-in's own game flow. */
class GameplayEventsTest {
    private final IModeTestServer game = IModeTestServer.start();

    private Zombie zombieNextToThePlayer() {
        ServerLevel level = game.player.m_284548_();
        Zombie zombie = new Zombie(EntityType.f_20501_, level);
        zombie.m_6034_(1.5, 64, 0.5);
        level.m_7967_(zombie);
        return zombie;
    }

    @Test
    void aHitFromAMobIsWrittenToTheDamageLog() {
        Zombie zombie = zombieNextToThePlayer();
        zombie.m_7327_(game.player);

        List<String> log = game.run("/imode damagelog");
        assertEquals(1, log.size(), log.toString());
        assertTrue(log.get(0).startsWith(zombie.m_5446_().getString() + ": -"), log.toString());
        zombie.m_146870_();
    }

    @Test
    void chunksLoadedAroundThePlayerAreQueuedAndProcessedForSaltPiles() {
        for (int tick = 0; tick < 100; tick++) {
            game.server.tick();
        }
        CompoundTag saved = SaltPileGenerationData.get(game.player.m_284548_()).m_7176_(new CompoundTag());
        // 25 chunks around the player load; at most 4 are processed each 10 ticks.
        assertEquals(25, saved.m_128437_("processed", 10).size(), saved.toString());
        assertEquals(0, saved.m_128437_("pending", 10).size());
    }
}
