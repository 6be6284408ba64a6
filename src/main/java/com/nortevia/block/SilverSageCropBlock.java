/*
 * Defines a five-stage crop, ages 0 to 4, that plants from silver sage seeds. Its drops are the
 * normal crop drops passed through HerbHarvesting.dropsForWindow with the DAY window. Its growth
 * replaces the default random tick with a chance-based rule that only runs while herbology is
 * enabled and grows faster at night.
 */
package com.nortevia.block;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class SilverSageCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);

    /**
     * One outline per age: 3, 5, 7, 10 and 13 pixels tall.
     */
    private static final VoxelShape[] SHAPES = new VoxelShape[]{
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 3.0D, 16.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 5.0D, 16.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 7.0D, 16.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 10.0D, 16.0D),
            m_49796_(0.0D, 0.0D, 0.0D, 16.0D, 13.0D, 16.0D)
    };

    public SilverSageCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    protected ItemLike m_6404_() {
        return ModItems.SILVER_SAGE_SEEDS.get();
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return HerbHarvesting.dropsForWindow(builder, HerbHarvesting.HarvestWindow.DAY,
                ModItems.SILVER_SAGE_SEEDS.get(), super.m_49635_(state, builder));
    }

    @Override
    public IntegerProperty m_7959_() {
        return AGE;
    }

    @Override
    public int m_7419_() {
        return MAX_AGE;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        int age = this.m_52305_(state);
        // Clamped so an age above the array length still maps to the tallest shape.
        return SHAPES[Math.min(age, SHAPES.length - 1)];
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AGE);
    }

    @Override
    public boolean m_7898_(BlockState state, LevelReader level, BlockPos pos) {
        // Delegates unchanged to the crop's own placement rule.
        return super.m_7898_(state, level, pos);
    }

    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // No super call, so with the feature off the crop does not grow from random ticks at all.
        if (!IModeFeatures.herbologyEnabled()) return;
        int age = this.m_52305_(state);
        if (age >= MAX_AGE) return;
        // Chance per random tick is 0.38 at night and 0.20 by day, cut to 0.20 × 0.55 = 0.11 by
        // day under open sky; at night the sky does not matter.
        float speed = level.m_46462_() ? 0.38f : 0.20f;
        if (level.m_45527_(pos) && !level.m_46462_()) speed *= 0.55f;
        if (random.m_188501_() < speed) {
            // Advances at most one stage per tick, with flag 2 so clients update without a
            // neighbour update.
            level.m_7731_(pos, this.m_52289_(age + 1), 2);
        }
    }

}
