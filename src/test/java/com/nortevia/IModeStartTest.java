/*
 * Runs the server's main entry with two command lines piped through standard input and captures
 * standard output. It checks that each line is echoed after a "> " prompt and that an unknown
 * subcommand prints an error pointing at the bad argument. It also checks that the following line
 * still runs and prints its report.
 */
package com.nortevia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.Main;

import org.junit.jupiter.api.Test;

/** The stand-in dedicated server's main, as the README's start command runs it. */
class IModeStartTest {
    @Test
    void runsEachLineAsThePlayerAndGoesOnAfterAnUnknownCommand() throws Exception {
        // Sets the imode.gameDir property to a new temporary folder if it is unset, before main
        // starts; the returned path is not needed.
        IModeTestServer.gameDir();
        InputStream stdin = System.in;
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("/imode nonsense\n/imode config dependencies\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
            Main.main(new String[0]);
        } finally {
            // Restoring in finally gives later code the real console streams back even when main
            // throws.
            System.setIn(stdin);
            System.setOut(stdout);
        }
        String printed = out.toString(StandardCharsets.UTF_8);

        assertTrue(printed.contains("> /imode nonsense\nIncorrect argument for command\nimode nonsense<--[HERE]\n"), printed);
        assertTrue(printed.contains("> /imode config dependencies\n=== Effective dependent systems ===\nRaise Dead: ENABLED\n"), printed);
    }
}
