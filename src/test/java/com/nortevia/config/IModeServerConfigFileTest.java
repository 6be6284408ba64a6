/*
 * Writes an edited copy of the bundled server config into the game folder before a single shared
 * start, then reads the result back through the status and dependencies commands and through the
 * copy saved with the world. The edits turn spirits and necromancy off, set the chalk duration to
 * 0, set the binding needle to an out-of-range 99 and set the zone fallback to 7. The tests check
 * each edit directly, and also through the switches that are gated on it.
 */
package com.nortevia.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.nortevia.IModeTestServer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server owner's edited imode-server.toml in the game folder, read when a new world starts; the
 * bundled defaults do not overwrite it.
 */
class IModeServerConfigFileTest {
    private static IModeTestServer game;

    @BeforeAll
    static void editTheConfigThenStart() throws IOException {
        Path file = IModeTestServer.gameDir().resolve("defaultconfigs/imode-server.toml");
        Files.createDirectories(file.getParent());
        // Each replace matches exact "key = value" text, so if a bundled line reads differently
        // the edit is skipped without an error and only the assertions below fail.
        String bundled = new String(IModeServerConfigFileTest.class.getResourceAsStream("/defaultconfigs/imode-server.toml").readAllBytes());
        Files.writeString(file, bundled
                .replace("spirits = true", "spirits = false")
                .replace("necromancy = true", "necromancy = false")
                .replace("chalk_duration = 192", "chalk_duration = 0")
                .replace("binding_needle_duration = 100", "binding_needle_duration = 99")
                .replace("disabled_zone_fallback = 3", "disabled_zone_fallback = 7"));
        // The server starts only after the file is written, so the new world reads the edited
        // values instead of the bundled ones.
        game = IModeTestServer.start();
    }

    @Test
    void statusFollowsTheEditedFile() {
        List<String> lines = game.run("/imode config status");

        assertTrue(lines.contains("Spirits: DISABLED"));
        assertTrue(lines.contains("Necromancy: DISABLED"));
        // A chalk duration of 0 is reported as unlimited rather than as zero uses.
        assertTrue(lines.contains("Chalk duration: unlimited"));
    }

    @Test
    void gatedSwitchesFollowWhatTheyDependOn() {
        List<String> status = game.run("/imode config status");
        assertTrue(status.contains("Possession: DISABLED"), "possession needs spirits");
        assertTrue(status.contains("Exorcism: DISABLED"), "exorcism needs spirits");
        assertTrue(status.contains("Rituals: ENABLED"));

        List<String> dependencies = game.run("/imode config dependencies");
        assertTrue(dependencies.contains("Raise Dead: DISABLED"));
        assertTrue(dependencies.contains("Familiar rituals: ENABLED"));
        // Index 5 is the closing fallback line, after the heading and four system lines; 7 comes
        // from the edited disabled_zone_fallback.
        assertEquals("Disabled zones use fallback Zone 7; disabled levels use effective level 15.", dependencies.get(5));
    }

    @Test
    void aDurationOutsideZeroOrOneHundredToOneThousandFallsBackToItsDefault() throws IOException {
        // 99 falls just below the 100 to 1000 range and is not 0, so the default of 100 is both
        // reported and written into the world's saved serverconfig copy.
        assertTrue(game.run("/imode config status").contains("Binding Needle duration: 100 uses"));
        String saved = Files.readString(game.gameDir.resolve("world/serverconfig/imode-server.toml"));
        assertTrue(saved.contains("binding_needle_duration = 100"));
    }
}
