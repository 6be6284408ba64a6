/*
 * Runs /imodecdr through the test server as game.player and checks both the reply lines and
 * RitualCooldownManager afterwards: a creative player clears cooldowns at two foci, while a
 * survival player is refused and the cooldown survives.
 */
package com.nortevia.ritual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** /imodecdr, registered by the start, as the player runs it. */
class RitualCooldownResetCommandTest {
    private static final BlockPos FOCUS = new BlockPos(4, 64, 4);

    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Restores survival and empties every cooldown after each test, so the refusal test starts
     * non-creative and neither test sees cooldowns left by the other.
     */
    @AfterEach
    void leaveCreative() {
        game.player.setCreative(false);
        RitualCooldownManager.clearAll();
    }

    @Test
    void aCreativePlayerResetsEveryRitualCooldown() {
        ServerLevel level = game.player.m_284548_();
        RitualCooldownManager.setCooldown(level, "rain", FOCUS, 400);
        // A second ritual id at a focus 30 blocks east shows the reset covers more than one ritual
        // and more than one position.
        RitualCooldownManager.setCooldown(level, "fog", FOCUS.m_7918_(30, 0, 0), 400);
        game.player.setCreative(true);

        List<String> lines = game.run("/imodecdr");

        assertEquals(List.of("Ritual cooldowns reset."), lines);
        assertFalse(RitualCooldownManager.isOnCooldown(level, "rain", FOCUS));
        assertFalse(RitualCooldownManager.isOnCooldown(level, "fog", FOCUS.m_7918_(30, 0, 0)));
    }

    @Test
    void aSurvivalPlayerIsRefusedAndTheCooldownStays() {
        ServerLevel level = game.player.m_284548_();
        RitualCooldownManager.setCooldown(level, "rain", FOCUS, 400);

        List<String> lines = game.run("/imodecdr");

        assertEquals(List.of("Only creative players can reset ritual cooldowns."), lines);
        assertTrue(RitualCooldownManager.isOnCooldown(level, "rain", FOCUS));
    }
}
