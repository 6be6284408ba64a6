/*
 * The bell is rung through two paths: a player's interaction passes the player to ring, and a
 * projectile hit passes projectile.m_19749_(). A ticker calls WitchBellBlockEntity.serverTick, but
 * only on the side where level.m_5776_() is false, and only for entities of the registered witch
 * bell type.
 */
package com.nortevia.block;

import com.nortevia.block.entity.WitchBellBlockEntity;
import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Witch Bell — a bell that rings when used by a player or struck by a projectile.
 */
public class WitchBellBlock extends BaseEntityBlock {

    /**
     * The box is 10 by 10 pixels, centred (3 to 13), and full height.
     */
    private static final VoxelShape SHAPE = m_49796_(3, 0, 3, 13, 16, 13);

    public WitchBellBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // ENTITYBLOCK_ANIMATED leaves drawing to the block entity's renderer instead of a static
        // model.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new WitchBellBlockEntity(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                 InteractionHand hand, BlockHitResult hit) {
        // The ring call is made on both sides, unlike the ticker, and only the returned result
        // differs by m_5776_.
        if (level.m_7702_(pos) instanceof WitchBellBlockEntity bell) {
            bell.ring(player);
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_5581_(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
        if (level.m_7702_(hit.m_82425_()) instanceof WitchBellBlockEntity bell) {
            // The bell is rung with projectile.m_19749_() rather than the projectile itself. The
            // super call still runs afterwards.
            bell.ring(projectile.m_19749_());
        }
        super.m_5581_(level, state, hit, projectile);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state,
                                                                   BlockEntityType<T> type) {
        // Returning null gives the m_5776_ side no ticker. m_152132_ supplies the lambda only when
        // the requested type matches WITCH_BELL_BLOCK_ENTITY.
        if (level.m_5776_()) return null;
        return m_152132_(type, ModBlockEntities.WITCH_BELL_BLOCK_ENTITY.get(),
                (tickLevel, tickPos, tickState, tickBell) -> WitchBellBlockEntity.serverTick(tickLevel, tickPos, tickState, tickBell));
    }
}
