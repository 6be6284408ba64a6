// Stand-in for Minecraft 1.20.1: not the real Main; only what the mod uses.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.ModLoader;

/**
 * The dedicated server's entry point: loads the mod, starts the server with one operator player,
 * then runs each line of standard input as a command of that player, with 20 ticks after each.
 */
public final class Main {
    private Main() {
    }

    /** Loads the mod on the given side and starts a server whose console is the given stream. */
    public static MinecraftServer start(Dist dist, PrintStream console) {
        ModLoader loader = ModLoader.load(dist);
        loader.loadServerConfigs();
        MinecraftServer server = new MinecraftServer(loader.dimensions(), console);
        server.start();
        server.addPlayer("Player", 4);
        return server;
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = start(Dist.DEDICATED_SERVER, System.out);
        ServerPlayer player = server.m_6846_().m_11314_().get(0);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line);
            server.runCommand(player.m_20203_(), line.trim());
            for (int i = 0; i < 20; i++) {
                server.tick();
            }
        }
        server.stop();
    }
}
