// Stand-in for Forge: not the real ServerLifecycleHooks; only what the mod uses.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer currentServer;

    private ServerLifecycleHooks() {
    }

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /**
     * Forge sets this itself, privately.
     */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
