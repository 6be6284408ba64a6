/*
 * Runs a ritual that removes a fixed set of grass-type blocks within a sphere around the focus in
 * one pass. tryStart matches the signature, runs the shared preflight, consumes the north and
 * south tray offerings, replaces each matching block with air, then sets the cooldown and reports
 * how many blocks were removed.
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
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class DegrassRitual implements Ritual {
    private static final String ID = "degrass";
    private static final int SCAN_RADIUS = 80;
    /**
     * Radius of the removal sphere; SCAN_RADIUS is passed only to the signature builder.
     */
    private static final int EFFECT_RADIUS = 64;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Degrass")
            .bookEntry("Rite Book I")
            .priority(136)
            .shape("red", RitualShape.CIRCLE, 3)
            .shape("cyan", RitualShape.SQUARE, 5)
            .layoutShape(1)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash north")
            .choiceOffering(RitualLayoutPoint.SOUTH, stack -> stack.m_41720_() instanceof ShovelItem, "Shovel south")
            .normalFire(RitualLayoutPoint.EAST)
            .normalFire(RitualLayoutPoint.WEST)
            .build();

    @Override
    public String getName() {
        return "Degrass";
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
        if (!RitualSupport.preflight(level, focusPos, player, ID, result.context())) {
            // Returns true even when preflight fails, so the matched pattern counts as handled
            // although nothing was consumed or removed.
            return true;
        }

        // Offerings are consumed before the scan, so they are spent even if no matching block is
        // found.
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, result.context(), result.layoutShape(), RitualLayoutPoint.SOUTH);

        int removed = 0;
        // The box covers 129 × 129 × 19 = 316179 positions, from 6 below to 12 above the focus,
        // all in a single tick.
        for (BlockPos pos : BlockPos.m_121940_(
                focusPos.m_7918_(-EFFECT_RADIUS, -6, -EFFECT_RADIUS),
                focusPos.m_7918_(EFFECT_RADIUS, 12, EFFECT_RADIUS))) {
            // Positions farther than 64 blocks (squared 4096) are skipped, trimming the box
            // corners to a sphere cut flat at the box's top and bottom.
            if (pos.m_123331_(focusPos) > (double) EFFECT_RADIUS * EFFECT_RADIUS) {
                continue;
            }
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            if (isGrassToRemove(state)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
                removed++;
            }
        }

        RitualSupport.setCooldown(level, focusPos, ID, result.context());
        level.m_8767_(ParticleTypes.f_123744_, focusPos.m_123341_() + 0.5, focusPos.m_123342_() + 0.6, focusPos.m_123343_() + 0.5,
                70, 1.2, 0.4, 1.2, 0.04);
        RitualFeedback.action(player, "Degrass removed " + removed + " grass blocks.", ChatFormatting.RED);
        return true;
    }

    /**
     * A block qualifies only if it is exactly one of these nine blocks; any other block is left in
     * place.
     */
    private static boolean isGrassToRemove(BlockState state) {
        return state.m_60713_(Blocks.f_50034_)
                || state.m_60713_(Blocks.f_50359_)
                || state.m_60713_(Blocks.f_50035_)
                || state.m_60713_(Blocks.f_50360_)
                || state.m_60713_(Blocks.f_50037_)
                || state.m_60713_(Blocks.f_50038_)
                || state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_);
    }
}
