package com.nortevia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import com.nortevia.IModeTestServer;
import com.nortevia.progression.PlayerProgressionData;
import com.nortevia.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Systems switched off in imode-server.toml before the world starts are stopped as ConfigEnforcementEvents says. */
class ConfigEnforcementTest {
    private static IModeTestServer game;

    /**
     * The file has to be in place before start, since it is read only when the world starts.
     */
    @BeforeAll
    static void switchSystemsOffThenStart() throws IOException {
        Path file = IModeTestServer.gameDir().resolve("defaultconfigs/imode-server.toml");
        Files.createDirectories(file.getParent());
        // Starting from the bundled file keeps every other key at its default. A replace that
        // finds no exact "key = true" text leaves the file unchanged without failing.
        String bundled = new String(ConfigEnforcementTest.class.getResourceAsStream("/defaultconfigs/imode-server.toml").readAllBytes());
        Files.writeString(file, bundled
                .replace("spirits = true", "spirits = false")
                .replace("contracts = true", "contracts = false")
                .replace("zone_progression = true", "zone_progression = false")
                .replace("level_progression = true", "level_progression = false")
                .replace("ritual_ruins = true", "ritual_ruins = false"));
        game = IModeTestServer.start();
    }

    @Test
    void switchedOffSystemsAreStoppedInTheRunningWorld() {
        // Level progression off: the player logs in at the fixed level.
        assertEquals(15, PlayerProgressionData.getLevel(game.player));

        // Spirits off: a wisp joining the level is removed at once.
        ServerLevel level = game.player.m_284548_();
        Entity wisp = ModEntities.WISP.get().m_20615_(level);
        wisp.m_6034_(3.5, 64, 0.5);
        level.m_7967_(wisp);
        assertTrue(wisp.m_213877_());

        // Contracts off: a player's contract bonuses are cleared within a second.
        game.player.getPersistentData().m_128405_("iModeContractManaBonus", 50);
        game.run("/imode damagelog");
        assertFalse(game.player.getPersistentData().m_128441_("iModeContractManaBonus"));

        // Zones off: every place is the fallback zone; ritual ruins off: the command refuses.
        assertEquals("=== iMode Danger Zone 3 ===", game.run("/imodezone").get(0));
        assertEquals(java.util.List.of("Ritual ruins are disabled in config/imodeconfig.toml."), game.run("/imode ambience place ruin"));
    }
}
