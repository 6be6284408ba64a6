/*
 * Keeps an in-memory index of active defense domes for server levels, nested by dimension, then
 * packed chunk coordinate, then core position. Cores add or refresh their entry through
 * registerOrUpdate and leave through unregister, which prunes any map left empty. Point queries
 * look only at the chunks within reach of the largest allowed dome, while boundary-crossing
 * queries check every dome in the dimension. The whole index is dropped when the server stops.
 */
package com.nortevia.dome;

import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ActiveDomeRegistry {
    private static final int MAX_DOME_RADIUS = 96;
    /**
     * (96 >> 4) + 1 = 7, so point queries scan a 15x15 chunk window around the target. A dome
     * whose radius exceeds MAX_DOME_RADIUS could reach past that window.
     */
    private static final int QUERY_CHUNK_RADIUS = (MAX_DOME_RADIUS >> 4) + 1;
    private static final Map<ResourceKey<Level>, Map<Long, Map<BlockPos, DomeSnapshot>>> DOMES_BY_DIMENSION = new HashMap<>();

    private ActiveDomeRegistry() {
    }

    public static void registerOrUpdate(DefenseDomeCoreBlockEntity core) {
        if (!(core.m_58904_() instanceof ServerLevel level) || !core.isActive()) {
            return;
        }

        // The old entry is removed before a new snapshot is put, so a refreshed radius replaces
        // the stale one instead of sitting beside it.
        unregister(level, core.m_58899_());
        BlockPos position = core.m_58899_().m_7949_();
        // The arithmetic shift floors negative coordinates. For example, x = -1 lands in chunk -1,
        // not chunk 0.
        long chunkKey = ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4);

        DOMES_BY_DIMENSION
                .computeIfAbsent(level.m_46472_(), ignored -> new HashMap<>())
                .computeIfAbsent(chunkKey, ignored -> new HashMap<>())
                .put(position, new DomeSnapshot(position, core.getDomeRadius()));
    }

    /**
     * Removes one dome and then prunes the chunk map and the dimension map if either becomes
     * empty. Null arguments or unknown entries are ignored.
     */
    public static void unregister(Level level, BlockPos position) {
        if (level == null || position == null) {
            return;
        }

        Map<Long, Map<BlockPos, DomeSnapshot>> chunks = DOMES_BY_DIMENSION.get(level.m_46472_());
        if (chunks == null) {
            return;
        }

        long chunkKey = ChunkPos.m_45589_(position.m_123341_() >> 4, position.m_123343_() >> 4);
        Map<BlockPos, DomeSnapshot> domes = chunks.get(chunkKey);
        if (domes == null) {
            return;
        }

        domes.remove(position);
        if (domes.isEmpty()) {
            chunks.remove(chunkKey);
        }
        if (chunks.isEmpty()) {
            DOMES_BY_DIMENSION.remove(level.m_46472_());
        }
    }

    public static boolean isInsideAnyActiveDome(ServerLevel level, BlockPos target) {
        Map<Long, Map<BlockPos, DomeSnapshot>> chunks = DOMES_BY_DIMENSION.get(level.m_46472_());
        if (chunks == null || chunks.isEmpty()) {
            return false;
        }

        int targetChunkX = target.m_123341_() >> 4;
        int targetChunkZ = target.m_123343_() >> 4;

        // Domes are grouped by the chunk holding their core, so only cores within
        // QUERY_CHUNK_RADIUS chunks of the target are tested.
        for (int chunkX = targetChunkX - QUERY_CHUNK_RADIUS; chunkX <= targetChunkX + QUERY_CHUNK_RADIUS; chunkX++) {
            for (int chunkZ = targetChunkZ - QUERY_CHUNK_RADIUS; chunkZ <= targetChunkZ + QUERY_CHUNK_RADIUS; chunkZ++) {
                Map<BlockPos, DomeSnapshot> nearby = chunks.get(ChunkPos.m_45589_(chunkX, chunkZ));
                if (nearby == null) {
                    continue;
                }
                for (DomeSnapshot dome : nearby.values()) {
                    if (dome.contains(target)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns true when, for some dome, exactly one of the two points lies inside it. Only the
     * endpoints are compared, and every dome in the dimension is checked because the two points
     * may be far apart.
     */
    public static boolean crossesAnyActiveDomeBoundary(ServerLevel level, Vec3 from, Vec3 to) {
        Map<Long, Map<BlockPos, DomeSnapshot>> chunks = DOMES_BY_DIMENSION.get(level.m_46472_());
        if (chunks == null || chunks.isEmpty()) {
            return false;
        }

        for (Map<BlockPos, DomeSnapshot> domes : chunks.values()) {
            for (DomeSnapshot dome : domes.values()) {
                if (dome.contains(from) != dome.contains(to)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void clearDimension(ResourceKey<Level> dimension) {
        DOMES_BY_DIMENSION.remove(dimension);
    }

    public static void clearAll() {
        DOMES_BY_DIMENSION.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        clearAll();
    }

    /**
     * A copy of a dome's position and radius taken when it was registered. Radius changes only
     * show up after registerOrUpdate is called again.
     */
    private record DomeSnapshot(BlockPos position, int radius) {
        private boolean contains(BlockPos target) {
            return contains(new Vec3(target.m_123341_() + 0.5D, target.m_123342_() + 0.5D, target.m_123343_() + 0.5D));
        }

        private boolean contains(Vec3 target) {
            double dx = target.f_82479_ - (this.position.m_123341_() + 0.5D);
            double dy = target.f_82480_ - (this.position.m_123342_() + 0.5D);
            double dz = target.f_82481_ - (this.position.m_123343_() + 0.5D);
            // The sphere is closed and centred on the block centre. With radius 10, a block centre
            // exactly 10 blocks east gives 100 <= 100, which counts as inside.
            return dx * dx + dy * dy + dz * dz <= (double) this.radius * this.radius;
        }
    }
}
