/*
 * Checks chalk glyph shapes drawn on walls and signs unsigned revival contracts against them.
 * trySignPlacedContract runs a fixed chain of checks: feature flag, contract kind, wall face, red
 * glyph count against the contract's complexity, and an optional witness clause. It then spawns
 * the named entity near the player and marks the contract signed only after the spawn succeeds.
 * The glyph counters scan a square in the wall plane and match blocks by registry path.
 */
package com.nortevia.contract;

import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.config.IModeFeatures;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class ReworkedContractSigning {
    private ReworkedContractSigning() {
    }

    /**
     * Always returns PASS without inspecting its arguments.
     */
    public static InteractionResult trySignOnWall(ServerLevel level, ServerPlayer player, ItemStack contract, BlockPos center, Direction face) {
        return InteractionResult.PASS;
    }

    /**
     * Floor and ceiling faces never qualify; otherwise the red glyph count within radius 10 must
     * reach the contract's complexity.
     */
    public static boolean hasEnoughRedWallShape(ServerLevel level, BlockPos center, Direction face, ItemStack contract) {
        if (face.m_122434_() == Direction.Axis.Y) {
            return false;
        }

        int required = ReworkedContractData.getComplexity(contract);
        return countRedChalkWallGlyphs(level, center, face) >= required;
    }

    /**
     * Needs at least minimumRedGlyphs red glyphs and none of the five other listed colours; each
     * colour is a separate radius-10 scan, so up to 6 × 440 positions are read.
     */
    public static boolean hasPureRedWallShape(ServerLevel level, BlockPos center, Direction face, int minimumRedGlyphs) {
        if (face.m_122434_() == Direction.Axis.Y) {
            return false;
        }

        return countWallChalkGlyphs(level, center, face, "red", 10) >= minimumRedGlyphs
                && countWallChalkGlyphs(level, center, face, "white", 10) == 0
                && countWallChalkGlyphs(level, center, face, "purple", 10) == 0
                && countWallChalkGlyphs(level, center, face, "cyan", 10) == 0
                && countWallChalkGlyphs(level, center, face, "yellow", 10) == 0
                && countWallChalkGlyphs(level, center, face, "black", 10) == 0;
    }

    public static InteractionResult trySignPlacedContract(
            ServerLevel level,
            ServerPlayer player,
            ItemStack contract,
            BlockPos center,
            Direction face
    ) {
        // Each failed check returns FAIL, some with an action-bar message; nothing is written to
        // the contract before the spawn succeeds.
        if (!IModeFeatures.contractsEnabled()) {
            player.m_5661_(Component.m_237113_("Contracts are disabled in this world.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // Only unsigned revival contracts proceed.
        if (!ReworkedContractData.isUnsignedRevival(contract)) {
            return InteractionResult.FAIL;
        }

        if (face.m_122434_() == Direction.Axis.Y) {
            return InteractionResult.FAIL;
        }

        int redGlyphs = countRedChalkWallGlyphs(level, center, face);
        int required = ReworkedContractData.getComplexity(contract);
        if (redGlyphs < required) {
            player.m_5661_(
                    Component.m_237113_("The red wall shape is too weak: " + redGlyphs + "/" + required + " red glyphs.")
                            .m_130940_(ChatFormatting.RED),
                    true
            );
            return InteractionResult.FAIL;
        }

        // Any living entity other than the signer inside the signer's bounding box, grown by 8
        // blocks each way, counts as a witness.
        if ("clause_of_witness".equals(ReworkedContractData.getClause(contract))) {
            List<LivingEntity> witnesses = level.m_6443_(
                    LivingEntity.class,
                    player.m_20191_().m_82400_(8.0D),
                    entity -> entity != player && entity.m_6084_()
            );
            if (witnesses.isEmpty()) {
                player.m_5661_(Component.m_237113_("Clause of Witness requires a nearby living witness.").m_130940_(ChatFormatting.RED), true);
                return InteractionResult.FAIL;
            }
        }

        // The entity type is resolved from the id stored on the contract; an unknown id fails
        // here.
        Optional<EntityType<?>> maybeType = EntityType.m_20632_(ReworkedContractData.getEntityTypeId(contract));
        if (maybeType.isEmpty()) {
            player.m_5661_(Component.m_237113_("The dead entity named in this contract can no longer be found.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        Entity created = maybeType.get().m_20615_(level);
        if (!(created instanceof LivingEntity ally)) {
            player.m_5661_(Component.m_237113_("This contract cannot revive a non-living entity.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        BlockPos spawnPos = findSafeSpawnNear(level, player.m_20183_(), player.m_6350_());
        // Placed at the block's centre, facing the player's yaw with zero pitch.
        ally.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, player.m_146908_(), 0.0F);
        // Named "Bound " plus the contract's entity name, with the name set visible.
        ally.m_6593_(Component.m_237113_("Bound " + ReworkedContractData.getEntityName(contract)));
        ally.m_20340_(true);
        // Two effects, each 400 ticks (20 seconds) at amplifier 0.
        ally.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 400, 0, false, true, true));
        ally.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 400, 0, false, true, true));
        // Mobs start with no attack target.
        if (ally instanceof Mob mob) {
            mob.m_6710_(null);
        }

        // If the level refuses the entity, the contract stays unsigned.
        if (!level.m_7967_(ally)) {
            player.m_5661_(Component.m_237113_("The contract failed to revive the entity.").m_130940_(ChatFormatting.RED), true);
            return InteractionResult.FAIL;
        }

        // Signing follows a successful spawn; then the player is told, and a sound and 80
        // particles play at the contract center.
        ReworkedContractData.signRevivalContract(contract, player, ally, level, center);
        player.m_5661_(Component.m_237113_("Contract signed. " + ReworkedContractData.getEntityName(contract) + " returns as your bound ally.")
                .m_130940_(ChatFormatting.DARK_RED), false);
        level.m_5594_(null, center, SoundEvents.f_12563_, SoundSource.PLAYERS, 0.65F, 1.35F);
        level.m_8767_(ParticleTypes.f_123746_, center.m_123341_() + 0.5D, center.m_123342_() + 0.5D, center.m_123343_() + 0.5D, 80, 0.5D, 0.5D, 0.5D, 0.08D);
        return InteractionResult.CONSUME;
    }

    /**
     * Walks 1 to 5 blocks ahead along the player's facing and takes the first spot whose block and
     * the one above are replaceable and whose block below has a sturdy top face. If none fits, it
     * returns the spot 2 blocks ahead unchecked.
     */
    private static BlockPos findSafeSpawnNear(ServerLevel level, BlockPos origin, Direction direction) {
        for (int i = 1; i <= 5; i++) {
            BlockPos pos = origin.m_5484_(direction, i);
            if (level.m_8055_(pos).m_247087_()
                    && level.m_8055_(pos.m_7494_()).m_247087_()
                    && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)) {
                return pos;
            }
        }
        return origin.m_5484_(direction, 2);
    }

    /**
     * Red-only count at the fixed radius 10 that every caller in this class uses.
     */
    public static int countRedChalkWallGlyphs(ServerLevel level, BlockPos center, Direction face) {
        return countWallChalkGlyphs(level, center, face, "red", 10);
    }

    // Counts chalk glyphs of the given color in the wall plane around center, excluding center itself.
    public static int countWallChalkGlyphs(ServerLevel level, BlockPos center, Direction face, String color, int radius) {
        int count = 0;
        // The face's axis picks the scan plane: a Z-axis face scans x and y, an X-axis face scans
        // z and y. With radius 10 that is 21 × 21 − 1 = 440 positions.
        Direction.Axis horizontal = face.m_122434_();
        for (int offset = -radius; offset <= radius; offset++) {
            for (int y = -radius; y <= radius; y++) {
                if (offset == 0 && y == 0) {
                    continue;
                }
                BlockPos pos = horizontal == Direction.Axis.Z
                        ? center.m_7918_(offset, y, 0)
                        : center.m_7918_(0, y, offset);
                // Unloaded positions are skipped rather than loaded.
                if (!level.m_46805_(pos)) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                // Blocks with the glyph FACING property count only when attached to the same face;
                // blocks without it are not filtered here.
                if (state.m_61138_(ChalkGlyphBlock.FACING) && state.m_61143_(ChalkGlyphBlock.FACING) != face) {
                    continue;
                }
                ResourceLocation id = state.m_60734_().m_204297_().m_205785_().m_135782_();
                String path = id.m_135815_();
                // Matching is by registry path: with color "red", any path starting with
                // "red_chalk" or containing "red_chalk_glyph" counts.
                if (path.startsWith(color + "_chalk") || path.contains(color + "_chalk_glyph")) {
                    count++;
                }
            }
        }
        return count;
    }
}
