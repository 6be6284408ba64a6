/*
 * Defines a ritual that matches a black circle of any allowed size, with offerings at three layout
 * points and soul fire at the south point. Once it is matched and preflight passes, it rewrites
 * blocks inside a sphere around the focus. tryStart empties the three offering trays, rots the
 * area up to a cap on changed blocks, sets the cooldown and reports how many blocks changed.
 * replacementFor chooses each block's new state, or null to leave it alone.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Long-range block corruption ritual. */
public final class RottingGrowthRitual implements Ritual {
    private static final String ID = "rotting_growth";
    private static final int SCAN_RADIUS = 32;
    private static final int ROT_RADIUS = 100;
    private static final int ROT_RADIUS_SQR = ROT_RADIUS * ROT_RADIUS;
    private static final int MAX_CHANGED_BLOCKS = 250_000;

    /**
     * The soul-fire point is a requirement only; tryStart consumes the three offering trays and
     * never the brazier.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Rotting Growth")
            .bookEntry("Rite Book III")
            .priority(700)
            .shapeAnySize("black", RitualShape.CIRCLE, RitualCirclePattern.allowedSizes())
            .layoutShape(0)
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(Items.f_42583_), "Rotten Flesh east")
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(Items.f_41866_), "Dead Bush north")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .soulFire(RitualLayoutPoint.SOUTH)
            .build();

    @Override public String getName() { return "Rotting Growth"; }
    @Override public Optional<RitualSignature> signature() { return Optional.of(SIGNATURE); }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Returns false only when no pattern matched. Once matched it returns true even when
        // preflight rejects the attempt.
        Optional<Match> match = match(level, focus);
        if (match.isEmpty()) return false;
        Match matched = match.get();
        if (!RitualSupport.preflight(level, focus, player, ID, matched.context())) return true;
        // Offerings are consumed only after preflight succeeds, so a rejected attempt keeps them
        // in the trays. The boolean results are ignored.
        RitualSupport.consumeTray(level, matched.context(), matched.circle(), RitualLayoutPoint.EAST);
        RitualSupport.consumeTray(level, matched.context(), matched.circle(), RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, matched.context(), matched.circle(), RitualLayoutPoint.WEST);
        int changed = rotArea(level, focus);
        RitualSupport.setCooldown(level, focus, ID, matched.context());
        level.m_8767_(ParticleTypes.f_123746_, focus.m_123341_() + 0.5, focus.m_123342_() + 1.0, focus.m_123343_() + 0.5, 140, 6.0, 1.5, 6.0, 0.08);
        RitualFeedback.succeeded(player, "The land rots: " + changed + " blocks corrupted.");
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) { return match(level, focus).isPresent(); }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus).map(result -> new Match(result.context(), result.layoutShape()));
    }

    /**
     * Visits a sphere of radius ROT_RADIUS. Each column's vertical reach is floor(sqrt(R² − dx² −
     * dz²)), clamped to the m_141937_ and m_151558_−1 bounds. For example, dx=60, dz=80 gives
     * 10000 = R², so yReach is 0 and only the focus height is checked, while dx=dz=0 reaches 100
     * up and down.
     */
    private static int rotArea(ServerLevel level, BlockPos focus) {
        int changed = 0;
        int minY = Math.max(level.m_141937_(), focus.m_123342_() - ROT_RADIUS);
        int maxY = Math.min(level.m_151558_() - 1, focus.m_123342_() + ROT_RADIUS);
        for (int dx = -ROT_RADIUS; dx <= ROT_RADIUS; dx++) {
            for (int dz = -ROT_RADIUS; dz <= ROT_RADIUS; dz++) {
                int horizontal = dx * dx + dz * dz;
                if (horizontal > ROT_RADIUS_SQR) continue;
                int yReach = (int) Math.floor(Math.sqrt(ROT_RADIUS_SQR - horizontal));
                int y0 = Math.max(minY, focus.m_123342_() - yReach);
                int y1 = Math.min(maxY, focus.m_123342_() + yReach);
                for (int y = y0; y <= y1; y++) {
                    // The cap is checked before each position, so at most MAX_CHANGED_BLOCKS
                    // blocks are changed and the scan stops early once it is reached.
                    if (changed >= MAX_CHANGED_BLOCKS) return changed;
                    BlockPos pos = new BlockPos(focus.m_123341_() + dx, y, focus.m_123343_() + dz);
                    BlockState state = level.m_8055_(pos);
                    BlockState replacement = replacementFor(level, pos, state);
                    if (replacement != null) {
                        level.m_7731_(pos, replacement, 3);
                        changed++;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Rules are tried in order, and the first block or tag test that matches decides. For the two
     * tag groups at the end, the Blocks.f_50036_ state is used only when m_60710_ accepts it at
     * this position, and otherwise the block becomes Blocks.f_50016_.
     */
    private static BlockState replacementFor(ServerLevel level, BlockPos pos, BlockState state) {
        if (state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50195_)) return Blocks.f_50493_.m_49966_();
        if (state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50546_) || state.m_60713_(Blocks.f_152549_) || state.m_60713_(Blocks.f_50599_)) return Blocks.f_50546_.m_49966_();
        if (state.m_204336_(BlockTags.f_13035_)) return Blocks.f_50016_.m_49966_();
        if (state.m_204336_(BlockTags.f_13106_)) {
            BlockState dead = Blocks.f_50036_.m_49966_();
            return dead.m_60710_(level, pos) ? dead : Blocks.f_50016_.m_49966_();
        }
        if (state.m_204336_(BlockTags.f_13041_) || state.m_60713_(Blocks.f_50034_) || state.m_60713_(Blocks.f_50359_) || state.m_60713_(Blocks.f_50035_) || state.m_60713_(Blocks.f_50360_)) {
            BlockState dead = Blocks.f_50036_.m_49966_();
            return dead.m_60710_(level, pos) ? dead : Blocks.f_50016_.m_49966_();
        }
        return null;
    }

    /**
     * circle holds the detected layout shape that tray lookups resolve their points against.
     */
    public record Match(RitualContext context, DetectedRitualShape circle) {}
}
