/*
 * Defines a small brazier with a LIT state whose block entity holds its contents, a menu and a
 * soul-fire flag. Main-hand use on the server opens that menu, and replacing the brazier with
 * another block spills the contents first. While lit, the client's display tick spawns one of two
 * particle and sound sets, chosen by the soul-fire flag. Living entities standing in a lit brazier
 * are hurt on every tenth of their own ticks, and plain fire also sets them burning.
 */
package com.nortevia.block;

import com.nortevia.block.entity.RitualBrazierBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

public class RitualBrazierBlock extends IModeGeoBlock {

    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    /**
     * Pixel box 3 to 13 on both horizontal axes and 0 to 10 high: a 10 by 10 footprint, ten pixels
     * (0.625 blocks) tall.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3, 0, 3, 13, 10, 13);

    public RitualBrazierBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
        // New braziers start unlit.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new RitualBrazierBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                  BlockEntityType<T> blockEntityType) {
        // The ticker is handed out for every side and block entity type; the instanceof check is
        // what keeps other block entities out.
        return (tickerLevel, pos, blockState, blockEntity) -> {
            if (blockEntity instanceof RitualBrazierBlockEntity be) {
                RitualBrazierBlockEntity.tick(tickerLevel, pos, blockState, be);
            }
        };
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                     InteractionHand hand, BlockHitResult hit) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }
        BlockEntity be = level.m_7702_(pos);
        if (be instanceof RitualBrazierBlockEntity brazier) {
            if (player instanceof ServerPlayer serverPlayer) {
                // Passing pos lets the client-side menu find the same block entity.
                NetworkHooks.openScreen(serverPlayer, brazier, pos);
            }
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moving) {
        // Compares blocks, not states, so toggling LIT keeps the contents and only a real
        // replacement or removal drops them; this runs before super so the block entity still
        // exists.
        if (state.m_60734_() != newState.m_60734_()) {
            BlockEntity be = level.m_7702_(pos);
            if (be instanceof RitualBrazierBlockEntity brazier) {
                brazier.dropContents(level, pos);
            }
        }
        super.m_6810_(state, level, pos, newState, moving);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (!state.m_61143_(LIT)) {
            return;
        }

        boolean soulFire = false;
        var be = level.m_7702_(pos);
        if (be instanceof RitualBrazierBlockEntity brazier) {
            soulFire = brazier.isSoulFire();
        }

        // Emitter point is the block centre horizontally and 0.92 up, which is above the
        // 0.625-high body.
        double x = pos.m_123341_() + 0.5;
        double y = pos.m_123342_() + 0.92;
        double z = pos.m_123343_() + 0.5;

        if (soulFire) {
            spawnSoulFireParticles(level, pos, random, x, y, z);
        } else {
            spawnNormalFireParticles(level, random, x, y, z);
        }
    }

    /**
     * Soul fire gives three particles every call, then independent 60%, 30% and 8% rolls for a
     * second particle, a third particle and a quiet sound, each roll drawing a fresh random float.
     */
    private static void spawnSoulFireParticles(Level level, BlockPos pos, RandomSource random,
                                               double x, double y, double z) {
        for (int i = 0; i < 3; i++) {
            level.m_7106_(ParticleTypes.f_123745_,
                    x + randomOffset(random, 0.20), y + random.m_188500_() * 0.16, z + randomOffset(random, 0.20),
                    randomOffset(random, 0.008), 0.012 + random.m_188500_() * 0.012, randomOffset(random, 0.008));
        }
        if (random.m_188501_() < 0.60F) {
            level.m_7106_(ParticleTypes.f_123746_,
                    x + randomOffset(random, 0.22), y + 0.12 + random.m_188500_() * 0.20, z + randomOffset(random, 0.22),
                    randomOffset(random, 0.014), 0.025 + random.m_188500_() * 0.020, randomOffset(random, 0.014));
        }
        if (random.m_188501_() < 0.30F) {
            level.m_7106_(ParticleTypes.f_175830_,
                    x + randomOffset(random, 0.16), y + 0.14 + random.m_188500_() * 0.16, z + randomOffset(random, 0.16),
                    randomOffset(random, 0.025), 0.035, randomOffset(random, 0.025));
        }
        if (random.m_188501_() < 0.08F) {
            level.m_7785_(x, y, z, SoundEvents.f_12404_, SoundSource.BLOCKS,
                    0.12F, 0.75F + random.m_188501_() * 0.20F, false);
        }
    }

    /**
     * Same pattern as the soul set, but with two guaranteed particles and fixed vertical offsets
     * for the chance-based ones.
     */
    private static void spawnNormalFireParticles(Level level, RandomSource random,
                                                 double x, double y, double z) {
        for (int i = 0; i < 2; i++) {
            level.m_7106_(ParticleTypes.f_123771_,
                    x + randomOffset(random, 0.16), y + random.m_188500_() * 0.10, z + randomOffset(random, 0.16),
                    randomOffset(random, 0.010), 0.014 + random.m_188500_() * 0.012, randomOffset(random, 0.010));
        }
        if (random.m_188501_() < 0.60F) {
            level.m_7106_(ParticleTypes.f_123789_,
                    x + randomOffset(random, 0.14), y + 0.08, z + randomOffset(random, 0.14),
                    randomOffset(random, 0.010), 0.020, randomOffset(random, 0.010));
        }
        if (random.m_188501_() < 0.30F) {
            level.m_7106_(ParticleTypes.f_123762_,
                    x + randomOffset(random, 0.12), y + 0.16, z + randomOffset(random, 0.12),
                    0.0, 0.020, 0.0);
        }
        if (random.m_188501_() < 0.08F) {
            level.m_7785_(x, y, z, SoundEvents.f_11936_, SoundSource.BLOCKS,
                    0.20F, 0.70F + random.m_188501_() * 0.20F, false);
        }
    }

    /**
     * Maps a uniform double in [0, 1) to [-range/2, range/2); with range 0.20 a draw of 0.9 gives
     * (0.9 - 0.5) × 0.20 = 0.08.
     */
    private static double randomOffset(RandomSource random, double range) {
        return (random.m_188500_() - 0.5D) * range;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        super.m_7892_(state, level, pos, entity);
        // Unlit braziers and non-living entities such as dropped items take no damage.
        if (!state.m_61143_(LIT) || !(entity instanceof LivingEntity living)) {
            return;
        }

        // Uses the entity's own tick counter, so each entity is hit once per ten of its ticks, at
        // times staggered between entities.
        if (entity.f_19797_ % 10 != 0) {
            return;
        }

        BlockEntity be = level.m_7702_(pos);
        boolean soulFire = be instanceof RitualBrazierBlockEntity brazier && brazier.isSoulFire();
        // Soul fire deals 2 per hit against 1 for plain fire, but only plain fire sets the entity
        // alight below.
        living.m_6469_(level.m_269111_().m_269387_(), soulFire ? 2.0F : 1.0F);
        if (!soulFire) {
            living.m_20254_(2);
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // LIT must be registered here, or the default state set in the constructor would have no
        // such property.
        builder.m_61104_(LIT);
    }
}
