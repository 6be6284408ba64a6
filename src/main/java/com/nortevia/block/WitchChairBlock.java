/*
 * Seats a player on a chair block by mounting them on a WitchChairSeatEntity, reusing a nearby
 * seat marked with SEAT_TAG or spawning a new one. Where level.m_5776_() is false, a click finds
 * or creates the seat, refuses if it has passengers, triggers the chair_activate animation and
 * mounts the player. When the block becomes a different block, m_6810_ discards every tagged seat
 * in a slightly larger box.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.entity.WitchChairSeatEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WitchChairBlock extends DirectionalGeoBlock {
    /**
     * Both searches match only seats whose persistent data holds true under this key, so other
     * WitchChairSeatEntity instances are ignored.
     */
    public static final String SEAT_TAG = "iModeWitchChairSeat";
    /**
     * Narrower than a block on X and Z and 24 tall; also used for collision.
     */
    private static final VoxelShape SHAPE = Block.m_49796_(3.0D, 0.0D, 3.0D, 13.0D, 24.0D, 13.0D);

    public WitchChairBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    /**
     * Returns false for every PathComputationType.
     */
    public boolean m_7357_(BlockState state, BlockGetter level, BlockPos pos, PathComputationType type) {
        return false;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // When player.m_20159_() is true, the click passes without seating.
        if (player.m_20159_()) {
            return InteractionResult.PASS;
        }
        // On the side where m_5776_() is true, it returns SUCCESS without touching entities.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        // Grows the block box by 0.35 horizontally and 0.55 vertically, enough to include a seat
        // placed 0.43 up. Only the first match is used.
        AABB search = new AABB(pos).m_82377_(0.35D, 0.55D, 0.35D);
        List<WitchChairSeatEntity> seats = level.m_6443_(
                WitchChairSeatEntity.class,
                search,
                found -> found.getPersistentData().m_128471_(SEAT_TAG)
        );
        WitchChairSeatEntity seat = seats.isEmpty() ? null : seats.get(0);
        // A seat with any passenger counts as occupied, and the player is told so.
        if (seat != null && !seat.m_20197_().isEmpty()) {
            player.m_5661_(Component.m_237115_("message.imode.chair_occupied"), true);
            return InteractionResult.CONSUME;
        }

        if (seat == null) {
            seat = new WitchChairSeatEntity(level, pos);
            // The new seat is centred on the block, 0.43 above its base, turned by the m_122435_
            // value of FACING, with zero pitch.
            seat.m_7678_(
                    pos.m_123341_() + 0.5D,
                    pos.m_123342_() + 0.43D,
                    pos.m_123343_() + 0.5D,
                    state.m_61143_(FACING).m_122435_(),
                    0.0F
            );
            level.m_7967_(seat);
        }

        // The animation runs for both new and reused seats.
        if (level.m_7702_(pos) instanceof IModeGeoBlockEntity chair) {
            chair.triggerAnim("main", "chair_activate");
        }

        player.m_7998_(seat, true);
        return InteractionResult.CONSUME;
    }

    public void m_6810_(BlockState oldState, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Seats are cleared only when the block type changes, not on a state-only change.
        if (oldState.m_60734_() != newState.m_60734_() && !level.m_5776_()) {
            // Uses a wider box (0.45, 0.9, 0.45) than the interaction search, so a seat that was
            // found for sitting is also found here.
            AABB search = new AABB(pos).m_82377_(0.45D, 0.9D, 0.45D);
            level.m_6443_(WitchChairSeatEntity.class, search, seat -> seat.getPersistentData().m_128471_(SEAT_TAG))
                    .forEach(Entity::m_146870_);
        }
        super.m_6810_(oldState, level, pos, newState, movedByPiston);
    }
}
