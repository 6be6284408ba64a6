/*
 * Burning grass moves through ages 0, 1 and 2 on delays set with level.m_186460_, and on the call
 * after age 2 it turns into the fourth burnt-grass variant. m_6807_ sets the first delay only when
 * the block at pos was a different block. Each later delay is set by the previous call of
 * m_213897_, so the chain stops at any step that returns without rescheduling. Both entity hooks
 * share damageIfBurned, which deals 1.0 damage to living entities except a sneaking player.
 */
package com.nortevia.block;

import com.nortevia.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Burning grass ages over in-game days (24000 ticks), then becomes a smoldering burnt-grass variant.
 * The purple variant keeps its age at zero and never burns out.
 */
public class BurningGrassBlock extends Block {
    /**
     * Values run from 0 to 3, but m_213897_ only ever writes 0, 1 and 2, and any age of 2 or more
     * leads to replacement.
     */
    public static final IntegerProperty AGE_DAYS = IntegerProperty.m_61631_("age_days", 0, 3);

    private static final int ONE_DAY_TICKS = 24000;
    private static final int MIN_BURN_TICKS = ONE_DAY_TICKS * 2;
    private static final int MAX_EXTRA_BURN_TICKS = ONE_DAY_TICKS;

    public BurningGrassBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AGE_DAYS, 0));
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{AGE_DAYS});
    }

    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.m_6807_(state, level, pos, oldState, movedByPiston);
        // The old-state check keeps same-block state changes, such as the age updates in
        // m_213897_, from starting a second chain.
        if (!level.m_5776_() && !oldState.m_60713_(state.m_60734_())) {
            level.m_186460_(pos, this, ONE_DAY_TICKS);
        }
    }

    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The purple variant resets any nonzero age to 0 and reschedules every ONE_DAY_TICKS, so
        // it never reaches the replacement step.
        if (this == ModBlocks.BURNT_GRASS_BLOCK_PURPLE.get()) {
            if (state.m_61143_(AGE_DAYS) != 0) {
                level.m_7731_(pos, state.m_61124_(AGE_DAYS, 0), 3);
            }

            level.m_186460_(pos, this, ONE_DAY_TICKS);
            return;
        }

        int age = state.m_61143_(AGE_DAYS);
        if (age == 0) {
            level.m_7731_(pos, state.m_61124_(AGE_DAYS, 1), 3);
            level.m_186460_(pos, this, ONE_DAY_TICKS);
            return;
        }

        if (age == 1) {
            level.m_7731_(pos, state.m_61124_(AGE_DAYS, 2), 3);
            // The last delay is 1 to ONE_DAY_TICKS inclusive, so the time from placement to
            // replacement is 24000 + 24000 + (1 to 24000), which is 48001 to 72000 ticks.
            level.m_186460_(pos, this, 1 + random.m_188503_(ONE_DAY_TICKS));
            return;
        }

        level.m_7731_(pos, smolderedBurntGrass(), 3);
    }

    public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
        damageIfBurned(level, entity);
        super.m_141947_(level, pos, state, entity);
    }

    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        damageIfBurned(level, entity);
        super.m_7892_(state, level, pos, entity);
    }

    private static void damageIfBurned(Level level, Entity entity) {
        if (!level.m_5776_() && entity instanceof LivingEntity livingEntity) {
            // isSneakingPlayer is false for every non-player, so mobs always take damage.
            boolean isSneakingPlayer = livingEntity instanceof Player player && player.m_6144_();
            if (!isSneakingPlayer) {
                livingEntity.m_6469_(level.m_269111_().m_269047_(), 1.0F);
            }
        }
    }

    private static BlockState smolderedBurntGrass() {
        return ModBlocks.BURNT_GRASS_VARIANT_4.get().m_49966_();
    }
}
