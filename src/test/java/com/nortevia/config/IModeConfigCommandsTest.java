/*
 * Runs the config status and dependencies commands against a world started with the bundled
 * defaults, and checks that the default server config file is present in the game folder. Each
 * test only reads command output or files, so the tests need no order among themselves.
 */
package com.nortevia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;

import org.junit.jupiter.api.Test;

/** The mod started through IMode on the stand-in server, with the bundled defaults. */
class IModeConfigCommandsTest {
    /**
     * This is a field initializer, so start() runs once for each test instance JUnit creates.
     */
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    void statusReportsEverySwitchWithItsBundledDefault() {
        List<String> lines = game.run("/imode config status");

        assertEquals("=== iMode 6.0 Patch 1 Configuration ===", lines.get(0));
        // The exact count pins the whole report, so adding or dropping any reported entry breaks
        // this even while the spot checks below still pass.
        assertEquals(27, lines.size());
        assertTrue(lines.contains("Rituals: ENABLED"));
        assertTrue(lines.contains("Exorcism: ENABLED"));
        assertTrue(lines.contains("Ritual ruin completion: 0.5"));
        assertTrue(lines.contains("V1 merchant scroll price: 32"));
        assertTrue(lines.contains("Chalk duration: 192 uses"));
        assertTrue(lines.contains("Binding Needle duration: 100 uses"));
    }

    @Test
    void dependenciesReportTheEffectiveSystemsAndFallbacks() {
        List<String> lines = game.run("/imode config dependencies");

        // The whole list is compared in order, so the heading, each system line and the closing
        // fallback sentence must all match exactly; Zone 3 and level 15 are the bundled fallback
        // values.
        assertEquals(List.of(
                "=== Effective dependent systems ===",
                "Raise Dead: ENABLED",
                "Familiar rituals: ENABLED",
                "Contract rituals: ENABLED",
                "Exorcism: ENABLED",
                "Disabled zones use fallback Zone 3; disabled levels use effective level 15."), lines);
    }

    @Test
    void theBundledDefaultsAreInstalledInTheGameFolder() {
        assertTrue(java.nio.file.Files.isRegularFile(game.gameDir.resolve("defaultconfigs/imode-server.toml")));
    }
}
