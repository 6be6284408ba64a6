/*
 * Records a ritual matrix once and later checks the live level against it. capture reads a state
 * for each glyph position with m_8055_ and keeps the tray and brazier positions, each passed
 * through m_7949_. It stores them in unmodifiable copies, so a snapshot never changes after it is
 * built. isIntact then checks the focus against RITE_ANCHOR, each glyph state by full equality,
 * each tray position for an offering tray block entity, and each brazier position for a ritual
 * brazier with the recorded fire type. It returns false at the first mismatch.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.registry.ModBlocks;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Snapshot of a ritual matrix (focus, glyphs, trays and braziers) used to check that it is still intact.
 * Glyph block states are compared by full state value.
 */
public final class RitualIntegritySnapshot {
    private final BlockPos focus;
    /**
     * Glyph state recorded at capture time, keyed by position; if the same glyph position is
     * passed twice, the later read overwrites the earlier one.
     */
    private final Map<BlockPos, BlockState> glyphStates;
    private final Set<BlockPos> trayPositions;
    private final Set<BlockPos> normalFireBraziers;
    private final Set<BlockPos> soulFireBraziers;

    private RitualIntegritySnapshot(BlockPos focus, Map<BlockPos, BlockState> glyphStates,
            Set<BlockPos> trayPositions,
            Set<BlockPos> normalFireBraziers, Set<BlockPos> soulFireBraziers) {
        this.focus = focus;
        this.glyphStates = glyphStates;
        this.trayPositions = trayPositions;
        this.normalFireBraziers = normalFireBraziers;
        this.soulFireBraziers = soulFireBraziers;
    }

    public static RitualIntegritySnapshot capture(ServerLevel level, BlockPos focus,
            Iterable<BlockPos> glyphs, Iterable<BlockPos> trays, Iterable<BlockPos> braziers) {
        // Passes an empty soul set, so every brazier given here must later hold normal fire for
        // the matrix to count as intact.
        return capture(level, focus, glyphs, trays, braziers, Set.of());
    }

    public static RitualIntegritySnapshot capture(ServerLevel level, BlockPos focus,
            Iterable<BlockPos> glyphs, Iterable<BlockPos> trays,
            Iterable<BlockPos> normalBraziers, Iterable<BlockPos> soulBraziers) {
        Map<BlockPos, BlockState> states = new LinkedHashMap<>();
        for (BlockPos pos : glyphs) {
            BlockPos immutable = pos.m_7949_();
            states.put(immutable, level.m_8055_(immutable));
        }
        Set<BlockPos> trayCopy = immutableSet(trays);
        Set<BlockPos> normalCopy = immutableSet(normalBraziers);
        Set<BlockPos> soulCopy = immutableSet(soulBraziers);
        // Map.copyOf and Set.copyOf make unmodifiable copies without a fixed iteration order, so
        // which check fails first in isIntact can vary, though the result does not; they also
        // throw if any key or value is null.
        return new RitualIntegritySnapshot(focus.m_7949_(), Map.copyOf(states),
                Set.copyOf(trayCopy), Set.copyOf(normalCopy), Set.copyOf(soulCopy));
    }

    private static Set<BlockPos> immutableSet(Iterable<BlockPos> values) {
        Set<BlockPos> copy = new LinkedHashSet<>();
        for (BlockPos pos : values) {
            copy.add(pos.m_7949_());
        }
        return copy;
    }

    public boolean isIntact(ServerLevel level) {
        // The focus is checked before anything else, so a replaced anchor fails fast without
        // touching any glyph or block entity.
        if (!level.m_8055_(focus).m_60713_(ModBlocks.RITE_ANCHOR.get())) {
            return false;
        }
        for (Map.Entry<BlockPos, BlockState> entry : glyphStates.entrySet()) {
            // Any difference in the state value fails the check, not only a change of block, so
            // altering a glyph in place breaks the matrix.
            if (!level.m_8055_(entry.getKey()).equals(entry.getValue())) {
                return false;
            }
        }
        for (BlockPos pos : trayPositions) {
            if (!(level.m_7702_(pos) instanceof OfferingTrayBlockEntity)) {
                return false;
            }
        }
        for (BlockPos pos : normalFireBraziers) {
            // A missing block entity, a different type, or a brazier whose fire no longer matches
            // its recorded kind all fail the check.
            if (!(level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier)
                    || !brazier.isNormalFire()) {
                return false;
            }
        }
        for (BlockPos pos : soulFireBraziers) {
            if (!(level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier)
                    || !brazier.isSoulFire()) {
                return false;
            }
        }
        return true;
    }
}
