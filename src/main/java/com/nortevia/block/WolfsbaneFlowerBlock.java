/*
 * Implements a wolfsbane flower that, while herbology is enabled, blocks werewolves and animals
 * with a ten-block-tall collision column and has the server push back any that get inside. It
 * reuses WitchHerbCropBlock's isRepelledByWolfsbane and repelFromWolfsbane. Unlike the crop, it
 * needs no state check, so every instance of this class repels.
 */
package com.nortevia.block;

import com.nortevia.config.IModeFeatures;

import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.FlowerBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WolfsbaneFlowerBlock extends FlowerBlock {
    /**
     * 160 sixteenths tall, i.e. ten blocks, the same height as the column that repelFromWolfsbane
     * tests.
     */
    private static final VoxelShape BEAST_BARRIER_SHAPE = Block.m_49796_(0.0, 0.0, 0.0, 16.0, 160.0, 16.0);

    public WolfsbaneFlowerBlock(
            MobEffect effect,
            int effectDuration,
            BlockBehaviour.Properties properties
    ) {
        super(effect, effectDuration, properties);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With herbology on, any entity accepted by WitchHerbCropBlock.isRepelledByWolfsbane meets a
        // ten-block-tall solid column; every other entity passes through.
        if (IModeFeatures.herbologyEnabled()
                && context instanceof net.minecraft.world.phys.shapes.EntityCollisionContext entityContext
                && WitchHerbCropBlock.isRepelledByWolfsbane(entityContext.m_193113_())) {
            return BEAST_BARRIER_SHAPE;
        }
        return Shapes.m_83040_();
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // With herbology off, only the parent's behaviour runs.
        if (!IModeFeatures.herbologyEnabled()) {
            super.m_7892_(state, level, pos, entity);
            return;
        }

        // Repels only when the level is not client-side; the parent call still runs afterwards.
        if (!level.m_5776_() && WitchHerbCropBlock.isRepelledByWolfsbane(entity)) {
            WitchHerbCropBlock.repelFromWolfsbane(entity, pos);
        }
        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        // Reports true for every computation type, even while the barrier shape is in effect.
        return true;
    }
}
