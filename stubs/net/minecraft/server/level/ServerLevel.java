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

    /** players: a server level's players are server players. */
    @Override
    public java.util.List<ServerPlayer> m_6907_() {
        return allEntities().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    /** sendParticles: the stand-in shows no particles; answers how many were sent (none) */
    public <T extends net.minecraft.core.particles.ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) {
        return 0;
    }

    /** getEntity by UUID, or null */
    public net.minecraft.world.entity.Entity m_8791_(java.util.UUID id) {
        for (net.minecraft.world.entity.Entity entity : allEntities()) {
            if (entity.m_20148_().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /** setDayTime */
    public void m_8615_(long time) {
        m_46710_(time);
    }

    /** setWeatherParameters: clear time, rain time, raining, thundering */
    public void m_8606_(int clearTime, int rainTime, boolean raining, boolean thundering) {
        // Clear and rain times are ignored here; the game keeps them as the weather's durations.
        setWeather(raining, thundering);
    }

    private long seed;

    /** getSeed */
    public long m_7328_() {
        // Zero until setSeed; the game gives the world's generation seed.
        return seed;
    }

    /** getCurrentDifficultyAt */
    public net.minecraft.world.DifficultyInstance m_6436_(net.minecraft.core.BlockPos pos) {
        // The position is ignored here; the game also weighs the chunk's inhabited time and the
        // moon there.
        return new net.minecraft.world.DifficultyInstance(m_46791_(), m_46468_());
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

    private net.minecraft.core.BlockPos sharedSpawnPos = new net.minecraft.core.BlockPos(0, 64, 0);

    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    private final net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager =
            new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager();

    public long getSeed() {
        return m_7328_();
    }

    /** Sets the world seed (the stand-in's server option). */
    public void setSeed(long seed) {
        this.seed = seed;
    }

    /** getSharedSpawnPos */
    public net.minecraft.core.BlockPos m_220360_() {
        return sharedSpawnPos;
    }

    public net.minecraft.core.BlockPos getSharedSpawnPos() {
        return m_220360_();
    }

    /** setDefaultSpawnPos */
    public void m_8733_(net.minecraft.core.BlockPos pos, float angle) {
        // The angle is dropped here; the game keeps it with the spawn.
        sharedSpawnPos = pos;
    }

    /** getChunkSource */
    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public ServerChunkCache getChunkSource() {
        return m_7726_();
    }

    /** getChunk by chunk coordinates */
    public net.minecraft.world.level.chunk.LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.m_7131_(chunkX, chunkZ);
    }

    /** getStructureManager: the structure templates, read from the mod's resources */
    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager m_215082_() {
        return structureManager;
    }

    /** isVillage: the stand-in has no points of interest, so a village is where villagers live, within 32 blocks */
    public boolean m_8802_(net.minecraft.core.BlockPos pos) {
        return !m_45976_(net.minecraft.world.entity.npc.Villager.class, new net.minecraft.world.phys.AABB(pos).m_82400_(32.0)).isEmpty();
    }

    /** The biome of each column set by hand; every other column is plains. */
    private final java.util.Map<Long, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome>> biomes = new java.util.HashMap<>();

    private final net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> defaultBiome =
            net.minecraft.world.level.biome.Biomes.holder(net.minecraft.world.level.biome.Biomes.f_48202_);

    /** getBiome */
    public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> m_204166_(net.minecraft.core.BlockPos pos) {
        return biomes.getOrDefault(net.minecraft.world.level.ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()), defaultBiome);
    }

    /** Sets the biome of a column (the stand-in's world generation). */
    public void setBiome(net.minecraft.core.BlockPos pos, net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> biome) {
        biomes.put(net.minecraft.world.level.ChunkPos.m_45589_(pos.m_123341_(), pos.m_123343_()), biome);
    }

    /** getChunk by chunk coordinates */
    public net.minecraft.world.level.chunk.LevelChunk m_6325_(int chunkX, int chunkZ) {
        return getChunk(chunkX, chunkZ);
    }

    /** getEntities: every live entity of the level that passes the type test and the predicate */
    public <T extends net.minecraft.world.entity.Entity> java.util.List<? extends T> m_143280_(net.minecraft.world.level.entity.EntityTypeTest<net.minecraft.world.entity.Entity, T> typeTest, java.util.function.Predicate<? super T> predicate) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (net.minecraft.world.entity.Entity entity : allEntities()) {
            T cast = typeTest.m_141992_(entity);
            if (cast != null && predicate.test(cast)) {
                found.add(cast);
            }
        }
        return found;
    }

    /** Where structures of each tag stand (the stand-in's world generation places them by hand). */
    private final java.util.Map<net.minecraft.resources.ResourceLocation, java.util.List<net.minecraft.core.BlockPos>> structures = new java.util.HashMap<>();

    /** Places a structure of a tag at a position (the stand-in's world generation). */
    public void addStructure(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag, net.minecraft.core.BlockPos pos) {
        structures.computeIfAbsent(tag.f_203868_(), key -> new java.util.ArrayList<>()).add(pos);
    }

    /**
     * findNearestMapStructure: the nearest structure of the tag within the radius (in chunks,
     * horizontally) of the origin, or null; the stand-in keeps no explored state, so skipping
     * explored ones changes nothing.
     */
    public net.minecraft.core.BlockPos m_215011_(net.minecraft.tags.TagKey<net.minecraft.world.level.levelgen.structure.Structure> tag, net.minecraft.core.BlockPos origin, int radius, boolean skipExplored) {
        long limit = (long) radius * 16L;
        net.minecraft.core.BlockPos nearest = null;
        long nearestDistance = Long.MAX_VALUE;
        for (net.minecraft.core.BlockPos pos : structures.getOrDefault(tag.f_203868_(), java.util.List.of())) {
            long dx = pos.m_123341_() - origin.m_123341_();
            long dz = pos.m_123343_() - origin.m_123343_();
            if (Math.abs(dx) > limit || Math.abs(dz) > limit) {
                continue;
            }
            long distance = dx * dx + dz * dz;
            if (distance < nearestDistance) {
                nearest = pos;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /** How many chunks around each player the stand-in server keeps loaded (a small view distance). */
    public static final int CHUNK_LOAD_RADIUS = 2;

    /** The chunks players have brought in so far. */
    private final java.util.Set<Long> loadedChunks = new java.util.HashSet<>();

    /**
     * The host's chunk loading, run each tick: every chunk within CHUNK_LOAD_RADIUS of a player in
     * this level loads once, as a newly generated chunk, firing Forge's ChunkEvent.Load. The
     * stand-in keeps every loaded chunk.
     */
    public void loadChunksAroundPlayers() {
        for (net.minecraft.world.entity.Entity entity : allEntities()) {
            if (!(entity instanceof ServerPlayer player)) {
                continue;
            }
            net.minecraft.world.level.ChunkPos center = new net.minecraft.world.level.ChunkPos(player.m_20183_());
            for (int dx = -CHUNK_LOAD_RADIUS; dx <= CHUNK_LOAD_RADIUS; dx++) {
                for (int dz = -CHUNK_LOAD_RADIUS; dz <= CHUNK_LOAD_RADIUS; dz++) {
                    int x = center.f_45578_ + dx;
                    int z = center.f_45579_ + dz;
                    if (loadedChunks.add(net.minecraft.world.level.ChunkPos.m_45589_(x, z))) {
                        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(
                                new net.minecraftforge.event.level.ChunkEvent.Load(getChunk(x, z), this, true));
                    }
                }
            }
        }
    }

    /** How far a player may be from an entity and still see it (as the network stand-in's tracking range). */
    private static final double TRACKING_RANGE = 128.0;
    private final java.util.Map<Entity, java.util.Set<ServerPlayer>> seenBy = new java.util.LinkedHashMap<>();

    /**
     * Entity tracking, as the game's chunk map does each tick: an entity comes into view of each
     * player of this level within range (startSeenByPlayer) and goes out of view when the player
     * leaves range or the level, or the entity is removed (stopSeenByPlayer).
     */
    public void updateTracking() {
        List<Entity> entities = allEntities();
        List<ServerPlayer> players = m_6907_();
        for (Entity entity : List.copyOf(seenBy.keySet())) {
            if (!entities.contains(entity) || entity.m_213877_()) {
                for (ServerPlayer player : seenBy.remove(entity)) {
                    entity.m_6452_(player);
                }
            }
        }
        for (Entity entity : entities) {
            if (entity.m_213877_()) {
                continue;
            }
            java.util.Set<ServerPlayer> seers = seenBy.computeIfAbsent(entity, e -> new java.util.LinkedHashSet<>());
            for (ServerPlayer player : players) {
                boolean inRange = player != entity && !player.m_213877_() && player.m_20280_(entity) < TRACKING_RANGE * TRACKING_RANGE;
                if (inRange && seers.add(player)) {
                    entity.m_6457_(player);
                }
            }
            for (ServerPlayer player : List.copyOf(seers)) {
                if (!players.contains(player) || player.m_213877_() || player.m_20280_(entity) >= TRACKING_RANGE * TRACKING_RANGE) {
                    seers.remove(player);
                    entity.m_6452_(player);
                }
            }
        }
    }
}
