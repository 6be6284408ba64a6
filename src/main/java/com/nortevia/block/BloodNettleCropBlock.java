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

/**
 * Blood nettle crop: five growth stages (0 to 4) on farmland, grown by random ticks like the
 * other herb crops; it gives its harvest inside the night window and only a seed outside it.
 */
public class BloodNettleCropBlock extends CropBlock {
    public static final int MAX_AGE = 4;
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, MAX_AGE);

    private static final VoxelShape[] SHAPES = {
        Block.m_49796_(5.0, 0.0, 5.0, 11.0, 3.0, 11.0),
        Block.m_49796_(4.0, 0.0, 4.0, 12.0, 6.0, 12.0),
        Block.m_49796_(3.0, 0.0, 3.0, 13.0, 9.0, 13.0),
        Block.m_49796_(2.0, 0.0, 2.0, 14.0, 12.0, 14.0),
        Block.m_49796_(1.0, 0.0, 1.0, 15.0, 15.0, 15.0)
    };

    public BloodNettleCropBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(AGE, 0));
    }

    @Override
    public List<ItemStack> m_49635_(BlockState state, LootParams.Builder builder) {
        return HerbHarvesting.dropsForWindow(builder, HerbHarvesting.HarvestWindow.NIGHT, (ItemLike)ModItems.BLOOD_NETTLE_SEEDS.get(), super.m_49635_(state, builder));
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
    protected ItemLike m_6404_() {
        return (ItemLike)ModItems.BLOOD_NETTLE_SEEDS.get();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[Math.max(0, Math.min(MAX_AGE, this.m_52305_(state)))];
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(AGE);
    }
}
