// Stand-in for Minecraft 1.20.1: not the real ServerLevel; only what the mod uses.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.Entity;
import net.minecraft.sounds.SoundSource;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.BlockPos;
import java.util.UUID;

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

    /** players */
    @Override
    public List<ServerPlayer> m_6907_() {
        return allEntities().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    /** sendParticles: the stand-in draws nothing; the count is what would have been sent */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        return count;
    }

    /** getEntity(UUID) */
    public Entity m_8791_(UUID uuid) {
        for (Entity entity : allEntities()) {
            if (entity.m_20148_().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    /** setDayTime */
    public void m_8615_(long time) {
        m_46710_(time);
    }

    /** setWeatherParameters(clearTime, weatherTime, raining, thundering) */
    public void m_8606_(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setWeather(raining, thundering);
    }

    private final long seed = 0L;

    /** getSeed */
    public long m_7328_() {
        return seed;
    }

    /** getCurrentDifficultyAt: normal difficulty everywhere */
    public DifficultyInstance m_6436_(BlockPos pos) {
        return new DifficultyInstance(2.0F);
    }

    /** noCollision(entity): the stand-in has no collision, so there is always room */
    public boolean m_45786_(Entity entity) {
        return true;
    }

    /** getAllEntities */
    public Iterable<net.minecraft.world.entity.Entity> m_8583_() {
        return allEntities();
    }

    /** levelEvent: sounds and particles of world events; nothing to show in this stand-in */
    public void m_5898_(net.minecraft.world.entity.player.Player player, int type, net.minecraft.core.BlockPos pos, int data) {
    }

    /** A server level also ticks its blocks: block entity tickers and random ticks. */
    @Override
    public void tickTime() {
        super.tickTime();
        tickBlocks();
    }
}
