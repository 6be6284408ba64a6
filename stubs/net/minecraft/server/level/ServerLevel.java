// Stand-in for Minecraft 1.20.1: not the real ServerLevel; only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.core.particles.ParticleOptions;
import java.util.UUID;
import net.minecraft.world.entity.Entity;

/** A level on the server, with its saved data. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    /** getServer */
    public MinecraftServer m_7654_() {
        return server;
    }

    /** getDataStorage */
    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** sendParticles: the stand-in draws none; returns how many players would see them */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        int seen = 0;
        for (ServerPlayer player : m_6907_().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList()) {
            if (player.m_20275_(x, y, z) < 32.0 * 32.0) {
                seen++;
            }
        }
        return seen;
    }

    /** getEntity, by its UUID */
    public Entity m_8791_(UUID id) {
        for (Entity entity : allEntities()) {
            if (entity.m_20148_().equals(id)) {
                return entity;
            }
        }
        return null;
    }
}
