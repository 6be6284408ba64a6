package com.nortevia.block;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Animated-model block that faces one of the four horizontal directions. It is placed facing the
 * player, and the shape it is given (drawn facing north) is turned to match its facing.
 */
public class DirectionalGeoBlock extends IModeGeoBlock {
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    private final Map<Direction, VoxelShape> shapes = new EnumMap<>(Direction.class);

    public DirectionalGeoBlock(BlockBehaviour.Properties properties, VoxelShape shape) {
        super(properties, shape);
        for (Direction direction : FACING.m_6908_()) {
            shapes.put(direction, rotate(shape, direction));
        }
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    /** Placed with its front toward the player who places it. */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return shapeFor(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
        return shapeFor(state);
    }

    private VoxelShape shapeFor(BlockState state) {
        Direction facing = state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.NORTH;
        return shapes.get(facing);
    }

    /** Turns a north-facing shape about the block's vertical centre line to face the direction. */
    private static VoxelShape rotate(VoxelShape shape, Direction facing) {
        VoxelShape result = Shapes.m_83040_();
        for (AABB box : shape.m_83299_()) {
            double x1 = box.f_82288_, z1 = box.f_82290_, x2 = box.f_82291_, z2 = box.f_82293_;
            VoxelShape turned = switch (facing) {
                case SOUTH -> Shapes.m_83048_(1 - x2, box.f_82289_, 1 - z2, 1 - x1, box.f_82292_, 1 - z1);
                case EAST -> Shapes.m_83048_(1 - z2, box.f_82289_, x1, 1 - z1, box.f_82292_, x2);
                case WEST -> Shapes.m_83048_(z1, box.f_82289_, 1 - x2, z2, box.f_82292_, 1 - x1);
                default -> Shapes.m_83048_(x1, box.f_82289_, z1, x2, box.f_82292_, z2);
            };
            result = Shapes.m_83110_(result, turned);
        }
        return result;
    }
}
