package com.nortevia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;

/**
 * Boots the mod once per test JVM through IMode on the stand-in server, in a fresh game folder,
 * and runs commands as its operator player. Surefire gives each test class its own JVM.
 */
public final class IModeTestServer {
    /**
     * This instance is shared by every test in the JVM. Whichever of start() or startClient() runs
     * first fixes the side, and later calls of either return that same instance.
     */
    private static IModeTestServer instance;

    public final Path gameDir;
    public final MinecraftServer server;
    public final ServerPlayer player;
    private final ByteArrayOutputStream console;

    private IModeTestServer(Path gameDir, Dist dist) {
        this.gameDir = gameDir;
        this.console = new ByteArrayOutputStream();
        // The server prints into console, which run() and act() reset and read.
        this.server = Main.start(dist, new PrintStream(console, true, StandardCharsets.UTF_8));
        // get(0) throws if no player is listed once the server has started.
        this.player = server.m_6846_().m_11314_().get(0);
    }

    /** A new game folder, which a test may fill before the server starts. */
    public static Path gameDir() {
        // The system property keeps one folder per JVM: a second call returns the same path
        // instead of making another temporary directory.
        if (System.getProperty("imode.gameDir") == null) {
            try {
                System.setProperty("imode.gameDir", Files.createTempDirectory("imode-game").toString());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return Path.of(System.getProperty("imode.gameDir"));
    }

    /**
     * Synchronized, so two first calls at once cannot boot two servers.
     */
    public static synchronized IModeTestServer start() {
        if (instance == null) {
            instance = new IModeTestServer(gameDir(), Dist.DEDICATED_SERVER);
        }
        return instance;
    }

    /**
     * Boots on the client side instead: the client subscribers are registered too, the renderers
     * and key mappings are loaded, and the in-process client joins the overworld as the player.
     */
    public static synchronized IModeTestServer startClient() {
        // The client only joins on the first boot. If start() ran first, this returns the
        // dedicated-side instance with no client set up.
        if (instance == null) {
            instance = new IModeTestServer(gameDir(), Dist.CLIENT);
            ClientLevel level = new ClientLevel(Level.f_46428_);
            Minecraft.m_91087_().joinLevel(level, new LocalPlayer(level, "Player"));
            Minecraft.m_91087_().loadRenderers();
            Minecraft.m_91087_().registerKeyMappings();
        }
        return instance;
    }

    /** Runs the given number of client ticks. */
    public void clientTicks(int count) {
        for (int i = 0; i < count; i++) {
            Minecraft.m_91087_().runClientTick();
        }
    }

    /** Runs a command as the player, then 20 ticks; returns the lines the player was shown. */
    public List<String> run(String command) {
        // The reset comes first so only this command's lines are returned. Lines printed during
        // the 20 ticks after it are included too.
        console.reset();
        server.runCommand(player.m_20203_(), command);
        for (int i = 0; i < 20; i++) {
            server.tick();
        }
        String printed = console.toString(StandardCharsets.UTF_8);
        // Splitting an empty string would give one empty line, hence the check. \R also splits on
        // \r\n.
        return printed.isEmpty() ? List.of() : Arrays.asList(printed.split("\\R"));
    }

    /** Runs an action as the player does it (a use, an attack), then ticks; returns the lines shown. */
    public List<String> act(Runnable action, int ticks) {
        // With ticks at 0, only the lines printed by the action itself are returned.
        console.reset();
        action.run();
        for (int i = 0; i < ticks; i++) {
            server.tick();
        }
        String printed = console.toString(StandardCharsets.UTF_8);
        return printed.isEmpty() ? List.of() : Arrays.asList(printed.split("\\R"));
    }
}
