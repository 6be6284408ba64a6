/*
 * Provides a block whose block entity runs a dome that players can inspect, switch off and see
 * through particles. m_142354_ hands out a ticker only when level.m_5776_() is false and the
 * requested type is the registered dome core type; that ticker forwards each tick to
 * DefenseDomeCoreBlockEntity.serverTick. Main-hand use with an empty hand either deactivates the
 * core, when player.m_6144_() is true, or reports its remaining time or dormant state. m_214162_
 * looks up the same block entity on each call and, only while it is active, emits particles at the
 * core and on a ring sized by core.getDomeRadius().
 */
package com.nortevia.block;

import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DefenseDomeCoreBlock extends IModeGeoBlock {
    /**
     * IModeGeoBlock returns this shape from both of its shape overrides; it is narrower on both
     * horizontal axes than the 0 to 16 box used by the other blocks in this package, and stops at
     * 14 vertically.
     */
    private static final VoxelShape SHAPE = m_49796_(3.0, 0.0, 3.0, 13.0, 14.0, 13.0);

    public DefenseDomeCoreBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        return new DefenseDomeCoreBlockEntity(position, state);
    }


    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            Level level, BlockState state, BlockEntityType<T> type) {
        // With no ticker while m_5776_ is true, serverTick only ever runs on the other side.
        if (level.m_5776_()) {
            return null;
        }

        // Returning null for every other type means the lambda only receives this block's entity
        // type; the instanceof check inside still guards the cast.
        if (type != ModBlockEntities.DEFENSE_DOME_CORE_BLOCK_ENTITY.get()) {
            return null;
        }

        return (tickerLevel, position, tickerState, blockEntity) -> {
            if (blockEntity instanceof DefenseDomeCoreBlockEntity core) {
                DefenseDomeCoreBlockEntity.serverTick(core);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos position,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Off-hand calls return PASS so one click is handled only once, through the main hand.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        // Returns SUCCESS without reading the block entity; deactivation and every message happen
        // only when m_5776_ is false.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        BlockEntity blockEntity = level.m_7702_(position);

        // A missing or foreign block entity leaves the interaction to others with PASS.
        if (!(blockEntity instanceof DefenseDomeCoreBlockEntity core)) {
            return InteractionResult.PASS;
        }

        ItemStack heldStack = player.m_21120_(hand);

        // This check must stay ahead of the plain empty-hand branch below, or an empty-handed
        // player with m_6144_ true would only get the status message and could never deactivate
        // the core.
        if (player.m_6144_() && heldStack.m_41619_()) {
            core.deactivate();

            level.m_5594_(
                    null,
                    position,
                    SoundEvents.f_11738_,
                    SoundSource.BLOCKS,
                    1.0F,
                    1.0F
            );

            player.m_5661_(
                    Component.m_237113_("The dome falls silent."),
                    true
            );

            return InteractionResult.CONSUME;
        }

        // An empty hand without m_6144_ only reads state; the core is left unchanged.
        if (heldStack.m_41619_()) {
            if (core.isActive()) {
                player.m_5661_(
                        Component.m_237113_(
                                "Dome time remaining: " + formatTime(core.getRemainingSeconds())
                        ),
                        true
                );
            } else {
                player.m_5661_(
                        Component.m_237113_("The dome core is dormant."),
                        true
                );
            }

            return InteractionResult.CONSUME;
        }

        // Any held item falls through with PASS, and the core is neither changed nor queried.
        return InteractionResult.PASS;
    }

    /**
     * Negative input is clamped to zero before splitting into whole minutes and leftover seconds,
     * e.g. 125 gives "2m 5s" and -3 gives "0m 0s".
     */
    private static String formatTime(int totalSeconds) {
        int safeSeconds = Math.max(0, totalSeconds);
        int minutes = safeSeconds / 60;
        int seconds = safeSeconds % 60;

        return minutes + "m " + seconds + "s";
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos position, RandomSource random) {
        BlockEntity blockEntity = level.m_7702_(position);

        if (!(blockEntity instanceof DefenseDomeCoreBlockEntity core)) {
            return;
        }

        // Nothing is drawn for a dormant core, including when its radius is positive.
        if (!core.isActive()) {
            return;
        }

        spawnCoreParticles(level, position, random);
        spawnDomeRingParticles(level, position, random, core.getDomeRadius());
    }

    /**
     * Both particle kinds are centred one block above the block's base; the first appears on about
     * 85% of calls within ±0.4 horizontally and ±0.3 vertically, the second on about 35% of calls
     * within ±0.2 on every axis.
     */
    private void spawnCoreParticles(Level level, BlockPos position, RandomSource random) {
        double centerX = position.m_123341_() + 0.5;
        double centerY = position.m_123342_() + 1.0;
        double centerZ = position.m_123343_() + 0.5;

        if (random.m_188501_() < 0.85F) {
            level.m_7106_(
                    ParticleTypes.f_123809_,
                    centerX + randomOffset(random, 0.8),
                    centerY + randomOffset(random, 0.6),
                    centerZ + randomOffset(random, 0.8),
                    0.0,
                    0.03,
                    0.0
            );
        }

        if (random.m_188501_() < 0.35F) {
            level.m_7106_(
                    ParticleTypes.f_123810_,
                    centerX + randomOffset(random, 0.4),
                    centerY + randomOffset(random, 0.4),
                    centerZ + randomOffset(random, 0.4),
                    0.0,
                    0.02,
                    0.0
            );
        }
    }

    private void spawnDomeRingParticles(Level level, BlockPos position, RandomSource random, int radius) {
        // A zero or negative radius would put every ring point on the centre column, so nothing is
        // drawn.
        if (radius <= 0) {
            return;
        }

        double centerX = position.m_123341_() + 0.5;
        double centerY = position.m_123342_() + 0.5;
        double centerZ = position.m_123343_() + 0.5;

        // Each call draws 34 particles on the outer ring plus 12 inside it.
        int particles = 34;

        for (int index = 0; index < particles; index++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            double x = centerX + Math.cos(angle) * radius;
            double z = centerZ + Math.sin(angle) * radius;
            // A range of 20 spreads points up to 10 blocks above or below the block centre, so the
            // ring reads as a tall band rather than a flat circle.
            double y = centerY + randomOffset(random, 20.0);

            level.m_7106_(
                    ParticleTypes.f_123810_,
                    x,
                    y,
                    z,
                    0.0,
                    randomOffset(random, 0.02),
                    0.0
            );
        }

        for (int index = 0; index < 12; index++) {
            double angle = random.m_188500_() * Math.PI * 2.0;
            // Scales the radius to between 55% and 100% of its value, e.g. a radius of 10 gives
            // points 5.5 to 10 blocks out, filling the inside of the band.
            double lowerRadius = radius * (0.55 + random.m_188500_() * 0.45);
            double x = centerX + Math.cos(angle) * lowerRadius;
            double z = centerZ + Math.sin(angle) * lowerRadius;
            double y = centerY + randomOffset(random, 20.0);

            level.m_7106_(
                    ParticleTypes.f_123809_,
                    x,
                    y,
                    z,
                    0.0,
                    randomOffset(random, 0.025),
                    0.0
            );
        }
    }

    /**
     * Maps a random value r to (r - 0.5) * range; for r in [0, 1) the result lies in [-range/2,
     * range/2), so a range of 0.8 gives offsets within ±0.4.
     */
    private static double randomOffset(RandomSource random, double range) {
        return (random.m_188500_() - 0.5) * range;
    }
}
