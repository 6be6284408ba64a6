/*
 * Defines a five-stage crop, ages 0 to 4, with per-age shapes and night-window drops like the
 * mandrake crop, but it keeps the parent's growth tick and gives smaller bone meal steps.
 */
package com.nortevia.block;

import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MugwortCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    /**
     * Replaces the parent's wider age range and is the only property registered for this block.
     */
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);

    private static final VoxelShape[] SHAPES = {
        Block.m_49796_(5.0, 0.0, 5.0, 11.0, 3.0, 11.0),
        Block.m_49796_(4.0, 0.0, 4.0, 12.0, 6.0, 12.0),
        Block.m_49796_(3.0, 0.0, 3.0, 13.0, 9.0, 13.0),
        Block.m_49796_(2.0, 0.0, 2.0, 14.0, 12.0, 14.0),
        Block.m_49796_(1.0, 0.0, 1.0, 15.0, 15.0, 15.0)
    };

    public MugwortCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state starts at age 0, which relies on AGE being added in the state definition
        // below.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        // Parent drops pass through HerbHarvesting with the NIGHT window and mugwort seeds.
        return HerbHarvesting.dropsForWindow(builder, HerbHarvesting.HarvestWindow.NIGHT, (ItemLike)ModItems.MUGWORT_SEEDS.get(), super.m_49635_(state, builder));
    }

    public IntegerProperty m_7959_() {
        return AGE;
    }

    public int m_7419_() {
        return MAX_AGE;
    }

    protected ItemLike m_6404_() {
        return (ItemLike)ModItems.MUGWORT_SEEDS.get();
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The clamped index keeps any age within the five-entry shape array.
        return SHAPES[Math.max(0, Math.min(MAX_AGE, this.m_52305_(state)))];
    }

    /**
     * Bone meal advances one stage less than the parent amount but never less than one, e.g. a
     * parent amount of 3 gives 2 and an amount of 1 still gives 1.
     */
    @Override
    protected int m_7125_(Level level) {
        return Math.max(1, super.m_7125_(level) - 1);
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Registering only AGE makes the parent's growth code work on the 0 to 4 range through the
        // overrides above.
        builder.m_61104_(new Property[]{AGE});
    }
}
