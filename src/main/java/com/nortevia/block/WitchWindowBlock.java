/*
 * Implements a facing window block that toggles an open flag when used, plays an open or close
 * sound and, on the server, fires the matching GeckoLib animation on its block entity. Its outline
 * and collision are a 6-pixel slab centred in the block, and the slab turns with the facing axis.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WitchWindowBlock extends DirectionalGeoBlock {
    /**
     * Stored in the block state, so its value persists without the block entity.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;

    /**
     * The slab spans 5 to 11 sixteenths along Z for north/south facings; EAST_WEST_SHAPE is the
     * same slab turned onto the X axis.
     */
    private static final VoxelShape NORTH_SOUTH_SHAPE = Block.m_49796_(0.0, 0.0, 5.0, 16.0, 16.0, 11.0);
    private static final VoxelShape EAST_WEST_SHAPE = Block.m_49796_(5.0, 0.0, 0.0, 11.0, 16.0, 16.0);

    public WitchWindowBlock(BlockBehaviour.Properties properties) {
        super(properties, NORTH_SOUTH_SHAPE);
        // New states start facing north and closed.
        this.m_49959_(this.m_49966_().m_61124_(FACING, Direction.NORTH).m_61124_(OPEN, false));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isEastWest(state) ? EAST_WEST_SHAPE : NORTH_SOUTH_SHAPE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return isEastWest(state) ? EAST_WEST_SHAPE : NORTH_SOUTH_SHAPE;
    }

    private static boolean isEastWest(BlockState state) {
        // A state without FACING falls back to the north/south slab.
        return state.m_61138_(FACING) && state.m_61143_(FACING).m_122434_() == Direction.Axis.X;
    }

    @Override
    public InteractionResult m_6227_(
            BlockState state,
            Level level,
            BlockPos pos,
            Player player,
            InteractionHand hand,
            BlockHitResult hit
    ) {
        // Flips the stored flag and saves it with update flag 3; the new value chooses both the
        // sound and the animation name.
        boolean open = !state.m_61143_(OPEN);
        level.m_7731_(pos, state.m_61124_(OPEN, open), 3);
        level.m_5594_(
                null,
                pos,
                open ? SoundEvents.f_12627_ : SoundEvents.f_12626_,
                SoundSource.BLOCKS,
                0.8F,
                1.15F
        );

        // Triggers the animation only on the server, and only when the block entity at pos is an
        // IModeGeoBlockEntity; it uses controller "main".
        if (!level.m_5776_() && level.m_7702_(pos) instanceof IModeGeoBlockEntity geo) {
            geo.triggerAnim("main", open ? "window_open" : "window_close");
        }
        // The returned result depends on whether the level is client-side.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<net.minecraft.world.level.block.Block, BlockState> builder) {
        super.m_7926_(builder);
        // Adds OPEN after the parent's properties, which include FACING.
        builder.m_61104_(OPEN);
    }
}
