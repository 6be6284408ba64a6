/*
 * Runs a rite that needs two cyan circles, a white square and four offering trays around the
 * focus. Once that pattern is found, it empties the trays and sets each position in an 81 by 81
 * square at the focus height to one fixed block state. tryStart works in a fixed order: signature
 * search, preflight, tray consumption, the block loop, then cooldown, particles and a chat
 * message. Between calls only the static SIGNATURE is kept, so each attempt works from the level
 * and the match result alone.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class GreenPlainsRitual implements Ritual {
    private static final String ID = "green_plains";
    private static final int SCAN_RADIUS = 56;
    /**
     * Each axis runs from -40 to +40 inclusive, which gives 81 positions per axis and 6561 ground
     * positions in all.
     */
    private static final int HALF_SIZE = 40;
    /**
     * The builder gets a scan radius of 56 for finding the pattern, while the size of the effect
     * comes separately from HALF_SIZE. layoutShape(2) is an index into the three shape calls, here
     * the white square, and the four compass offerings are placed against it.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Green Plains")
            .bookEntry("Rite Book I")
            .priority(134)
            .shape("cyan", RitualShape.CIRCLE, 3)
            .shape("cyan", RitualShape.CIRCLE, 5)
            .shape("white", RitualShape.SQUARE, 7)
            .layoutShape(2)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(Items.f_42329_), "Dirt north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(Items.f_42447_), "Water Bucket south")
            .offering(RitualLayoutPoint.EAST, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash east")
            .offering(RitualLayoutPoint.WEST, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .build();

    @Override
    public String getName() {
        return "Green Plains";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        Optional<RitualMatchResult> match = SIGNATURE.find(level, focusPos);
        if (match.isEmpty()) {
            return false;
        }

        RitualMatchResult result = match.get();
        // A found pattern returns true even when preflight refuses. The result therefore reports
        // that the pattern was found, not that the field grew, and nothing is consumed on that
        // path.
        if (!RitualSupport.preflight(level, focusPos, player, ID, result.context())) {
            return true;
        }
        // Trays are emptied only after preflight passes and before any block changes, so a refused
        // start keeps the offerings.
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.SOUTH);
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.EAST);
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.WEST);

        int changed = 0;
        // The square is flat at the focus height: every ground position keeps this one y and
        // ignores terrain above or below it.
        int y = focusPos.m_123342_();
        for (int dx = -HALF_SIZE; dx <= HALF_SIZE; dx++) {
            for (int dz = -HALF_SIZE; dz <= HALF_SIZE; dz++) {
                BlockPos ground = new BlockPos(focusPos.m_123341_() + dx, y, focusPos.m_123343_() + dz);
                // Positions that fail this level check are skipped, so on some runs only part of
                // the square changes.
                if (!level.m_46805_(ground)) {
                    continue;
                }
                level.m_7731_(ground, Blocks.f_50440_.m_49966_(), 3);
                BlockPos above = ground.m_7494_();
                // Clear replaceable growth sitting on top of the new grass
                if (!level.m_8055_(above).m_60795_() && level.m_8055_(above).m_247087_()) {
                    level.m_7731_(above, Blocks.f_50016_.m_49966_(), 3);
                }
                changed++;
            }
        }

        // The cooldown is set only on the path where the field ran; a preflight refusal returns
        // before this line.
        RitualSupport.setCooldown(level, focusPos, ID, result.context());
        level.m_8767_(ParticleTypes.f_123748_,
                focusPos.m_123341_() + 0.5, y + 1.2, focusPos.m_123343_() + 0.5, 130, 3.0, 1.0, 3.0, 0.08);
        RitualFeedback.action(player, "Green Plains grew an 81x81 grass field.", ChatFormatting.GREEN);
        return true;
    }
}
