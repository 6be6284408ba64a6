/*
 * Serves as a base block that pairs one fixed VoxelShape with an animated block-entity render and
 * a block entity. Both shape queries return the shape given at construction, so every state has
 * identical outline and collision. Subclasses such as DefenseDomeCoreBlock pass their own shape
 * and replace m_142194_ to create their own entity type.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class IModeGeoBlock extends BaseEntityBlock {
    /**
     * Shared by every state of the block; it never varies with state or position.
     */
    private final VoxelShape shape;

    public IModeGeoBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties);
        this.shape = shape;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED means the block model is not drawn from block state; what appears
        // comes from the block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return shape;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return shape;
    }

    @Override
    @Nullable
    public BlockEntity m_142194_(BlockPos position, BlockState state) {
        // Default entity for subclasses that do not supply their own.
        return new IModeGeoBlockEntity(position, state);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos position, BlockState newState, boolean isMoving) {
        // Blocks are compared by identity, so m_46747_ runs only when a different block replaces
        // this one, not on a state change of the same block.
        if (state.m_60734_() != newState.m_60734_()) {
            level.m_46747_(position);
        }
        super.m_6810_(state, level, position, newState, isMoving);
    }
}
