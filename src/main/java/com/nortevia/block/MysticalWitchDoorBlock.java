/*
 * Runs a door that is two blocks tall and three pixels thick, opened both by players and by
 * redstone, and ties its open state to a portal effect. Player use flips OPEN, clears POWERED and
 * plays a sound. On the server it also registers the door, plays the open or close animation and
 * turns the portal on or off. Neighbor updates compare the redstone signal with POWERED and bring
 * OPEN into line with it. While open the door has no collision, so entities can enter its space,
 * and each server contact with an open door goes to the teleport handler; swapping the door for
 * another block shuts the portal.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.ritual.RitualWorldEffectManager;
import com.nortevia.worldgen.MysticalWitchDoorWorldEvents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class MysticalWitchDoorBlock extends DirectionalGeoBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.f_61446_;
    public static final BooleanProperty POWERED = BlockStateProperties.f_61448_;

    /**
     * Sizes are in pixels: a slab 16 wide and 3 thick, centered in the block (6.5 to 9.5), and 32
     * high so it also covers the block above. The east-west variant swaps the X and Z ranges.
     */
    private static final VoxelShape NORTH_SOUTH_SHAPE = m_49796_(0.0D, 0.0D, 6.5D, 16.0D, 32.0D, 9.5D);
    private static final VoxelShape EAST_WEST_SHAPE = m_49796_(6.5D, 0.0D, 0.0D, 9.5D, 32.0D, 16.0D);

    public MysticalWitchDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, NORTH_SOUTH_SHAPE);
        // A new door faces north, closed and unpowered.
        m_49959_(m_49966_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(OPEN, false)
                .m_61124_(POWERED, false));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The outline depends only on the facing axis, so it stays the same whether the door is
        // open or closed.
        return shapeFor(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // An open door can be walked through.
        return state.m_61143_(OPEN) ? Shapes.m_83040_() : shapeFor(state);
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Holds the state after the toggle: true when a closed door is being opened. The sound,
        // animation and portal call below all branch on it.
        boolean wasOpen = !state.m_61143_(OPEN);
        // Clearing POWERED means the next neighbor update that sees a signal counts as a power
        // change and forces OPEN to follow it again. Flag 3 notifies neighbors and sends the new
        // state to clients.
        level.m_7731_(pos, state.m_61124_(OPEN, wasOpen).m_61124_(POWERED, false), 3);
        level.m_5594_(null,
                pos,
                wasOpen ? SoundEvents.f_12627_ : SoundEvents.f_12626_,
                SoundSource.BLOCKS,
                0.9F,
                0.75F);

        // Animation, registration and portal changes happen only on the server; the client only
        // sees the state change.
        if (!level.m_5776_()) {
            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity geoBlockEntity) {
                geoBlockEntity.triggerAnim("main", wasOpen ? "door_open" : "door_close");
            }
            if (level instanceof ServerLevel serverLevel) {
                // Registration runs on every server-side use, whether the door opens or closes.
                MysticalWitchDoorWorldEvents.registerDoor(serverLevel, pos);
                if (wasOpen) {
                    RitualWorldEffectManager.activateWitchDoorPortal(serverLevel, pos);
                } else {
                    RitualWorldEffectManager.deactivateWitchDoorPortal(serverLevel, pos);
                }
            }
        }
        // Returns success on the client and consume on the server.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean movedByPiston) {
        // The client skips all redstone handling and only defers to the parent.
        if (level.m_5776_()) {
            super.m_6861_(state, level, pos, block, fromPos, movedByPiston);
            return;
        }

        boolean powered = level.m_276867_(pos);
        boolean wasPowered = state.m_61143_(POWERED);
        boolean wasOpen = state.m_61143_(OPEN);

        // On a change of signal both POWERED and OPEN take its value. For example, a door with
        // POWERED true that loses its signal closes, plays the close animation and shuts its
        // portal.
        if (powered != wasPowered) {
            level.m_7731_(pos, state.m_61124_(POWERED, powered).m_61124_(OPEN, powered), 3);
            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity geoBlockEntity) {
                geoBlockEntity.triggerAnim("main", powered ? "door_open" : "door_close");
            }
            if (level instanceof ServerLevel serverLevel) {
                if (powered) {
                    RitualWorldEffectManager.activateWitchDoorPortal(serverLevel, pos);
                } else {
                    RitualWorldEffectManager.deactivateWitchDoorPortal(serverLevel, pos);
                }
            }
        } else if (powered && !wasOpen) {
            // Reached when the signal is steady and on but the door is closed. It reopens and
            // turns the portal back on without playing the animation again.
            level.m_7731_(pos, state.m_61124_(OPEN, powered), 3);
            if (level instanceof ServerLevel serverLevel) {
                RitualWorldEffectManager.activateWitchDoorPortal(serverLevel, pos);
            }
        }

        super.m_6861_(state, level, pos, block, fromPos, movedByPiston);
    }

    private static VoxelShape shapeFor(BlockState state) {
        // States without FACING fall back to north, which gives the north-south outline.
        Direction facing = state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.NORTH;
        // A door facing east or west lies on the X axis and gets EAST_WEST_SHAPE; north and south
        // give NORTH_SOUTH_SHAPE.
        return facing.m_122434_() == Direction.Axis.X ? EAST_WEST_SHAPE : NORTH_SOUTH_SHAPE;
    }

    @Override
    public void m_7892_(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Only an open door on the server passes contact to the teleport handler. Its empty
        // collision shape is what lets entities reach this space.
        if (!level.m_5776_()
                && state.m_61143_(OPEN)
                && level instanceof ServerLevel serverLevel) {
            MysticalWitchDoorWorldEvents.tryTeleportFromDoor(serverLevel, pos, entity);
        }

        super.m_7892_(state, level, pos, entity);
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The m_60713_ checks compare blocks, not states, so toggling OPEN or POWERED is not a
        // removal. Only replacing the door with a different block shuts the portal.
        if (!level.m_5776_()
                && state.m_60713_(this)
                && !newState.m_60713_(this)
                && level instanceof ServerLevel serverLevel) {
            RitualWorldEffectManager.deactivateWitchDoorPortal(serverLevel, pos);
        }

        super.m_6810_(state, level, pos, newState, movedByPiston);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // OPEN and POWERED are added after the parent's properties, which include FACING.
        builder.m_61104_(OPEN, POWERED);
    }
}
