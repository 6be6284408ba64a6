/*
 * Tracks which active rite owns which block positions in each dimension, so two rites cannot share
 * glyphs, trays or braziers. tryClaim checks every requested position against the owner index, and
 * only if none belongs to a different key does it replace that key's previous claim. release,
 * complete and failOnce undo a claim in both maps. All state sits in three static maps: claims by
 * key, a reverse index from dimension and position to key, and the keys that have already been
 * failed once.
 */
package com.nortevia.ritual;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

public final class ActiveRitualRegistry {
    private static final Map<String, Claim> CLAIMS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<BlockPos, String>> COMPONENT_OWNERS = new HashMap<>();
    private static final Set<String> FAILED_ONCE = new HashSet<>();

    private ActiveRitualRegistry() {
    }

    /**
     * Every position is checked before anything is written, so a refused claim changes no
     * ownership. A key may re-claim positions it already owns, which lets the same rite restart in
     * place. For example, if key A owns one position and key B asks for a set containing it, B
     * gets false and A keeps everything.
     */
    public static boolean tryClaim(String ritualKey, ResourceKey<Level> dimension, BlockPos focusPos,
                                   Collection<BlockPos> componentPositions) {
        // A set, so the focus and any repeated component positions collapse to one entry each; the
        // focus is always the first entry.
        Set<BlockPos> immutablePositions = new LinkedHashSet<>();
        immutablePositions.add(focusPos.m_7949_());
        for (BlockPos position : componentPositions) {
            immutablePositions.add(position.m_7949_());
        }
        Map<BlockPos, String> owners = COMPONENT_OWNERS.computeIfAbsent(dimension, ignored -> new HashMap<>());
        for (BlockPos position : immutablePositions) {
            String owner = owners.get(position);
            if (owner != null && !owner.equals(ritualKey)) {
                return false;
            }
        }
        // Dropping the key's old claim first frees positions it no longer uses instead of leaving
        // them mapped to it.
        release(ritualKey);
        FAILED_ONCE.remove(ritualKey);
        // release may have removed this dimension's map once it emptied, so the map is fetched
        // again and writes go into the one actually stored.
        owners = COMPONENT_OWNERS.computeIfAbsent(dimension, ignored -> new HashMap<>());
        Claim claim = new Claim(dimension, focusPos.m_7949_(), Set.copyOf(immutablePositions));
        CLAIMS.put(ritualKey, claim);
        for (BlockPos position : immutablePositions) {
            owners.put(position, ritualKey);
        }
        return true;
    }

    public static boolean isClaimedByAnother(ResourceKey<Level> dimension, BlockPos position, String ritualKey) {
        String owner = COMPONENT_OWNERS.getOrDefault(dimension, Map.of()).get(position);
        return owner != null && !owner.equals(ritualKey);
    }

    /**
     * Runs the punishment and returns true only on the first failure since the key's last
     * successful claim, complete or clear; later calls return false and do nothing. The claim is
     * released before the punishment runs.
     */
    public static boolean failOnce(String ritualKey, Runnable punishment) {
        if (!FAILED_ONCE.add(ritualKey)) {
            return false;
        }
        release(ritualKey);
        punishment.run();
        return true;
    }

    public static void complete(String ritualKey) {
        release(ritualKey);
        FAILED_ONCE.remove(ritualKey);
    }

    public static boolean touchesChunk(String ritualKey, ResourceKey<Level> dimension, ChunkPos chunkPos) {
        Claim claim = CLAIMS.get(ritualKey);
        if (claim == null || !claim.dimension().equals(dimension)) {
            return false;
        }
        for (BlockPos position : claim.positions()) {
            // An arithmetic shift by 4 gives the chunk coordinate rounded down, so x = 17 maps to
            // chunk 1 and x = -1 to chunk -1.
            if ((position.m_123341_() >> 4) == chunkPos.f_45578_ && (position.m_123343_() >> 4) == chunkPos.f_45579_) {
                return true;
            }
        }
        return false;
    }

    public static boolean allClaimedChunksLoaded(String ritualKey, ServerLevel level) {
        Claim claim = CLAIMS.get(ritualKey);
        // An unknown key or a different dimension gives false; otherwise every claimed position
        // must pass m_46805_.
        if (claim == null || !claim.dimension().equals(level.m_46472_())) {
            return false;
        }
        for (BlockPos position : claim.positions()) {
            if (!level.m_46805_(position)) {
                return false;
            }
        }
        return true;
    }

    public static void clearDimension(ResourceKey<Level> dimension) {
        Iterator<Map.Entry<String, Claim>> iterator = CLAIMS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Claim> entry = iterator.next();
            if (entry.getValue().dimension().equals(dimension)) {
                FAILED_ONCE.remove(entry.getKey());
                iterator.remove();
            }
        }
        COMPONENT_OWNERS.remove(dimension);
        String dimensionToken = "|" + dimension.m_135782_() + "|";
        // Keys already failed once have had their claim released, so they no longer appear in
        // CLAIMS. Matching the pipe-delimited dimension part of the key, as CoalMiningRitual
        // builds it, clears those flags as well.
        FAILED_ONCE.removeIf(key -> key.contains(dimensionToken));
    }

    public static void clearAll() {
        CLAIMS.clear();
        COMPONENT_OWNERS.clear();
        FAILED_ONCE.clear();
    }

    private static void release(String ritualKey) {
        Claim claim = CLAIMS.remove(ritualKey);
        if (claim == null) {
            return;
        }
        Map<BlockPos, String> owners = COMPONENT_OWNERS.get(claim.dimension());
        if (owners == null) {
            return;
        }
        for (BlockPos position : claim.positions()) {
            // The two-argument remove drops an entry only while it still maps to this key, so
            // positions another rite has claimed since are left alone.
            owners.remove(position, ritualKey);
        }
        // Empty dimension maps are discarded, which is why tryClaim fetches the map again after
        // calling release.
        if (owners.isEmpty()) {
            COMPONENT_OWNERS.remove(claim.dimension());
        }
    }

    private record Claim(ResourceKey<Level> dimension, BlockPos focusPos, Set<BlockPos> positions) {
    }
}
