/*
 * Defines a directional animated candelabrum block with a fixed narrow box that reacts to use. The
 * constructor hands the box to DirectionalGeoBlock. When m_5776_ is false, the use override asks
 * the block entity at the position to play its activation animation and plays a sound with a null
 * player argument. It then reports a result derived from that same flag.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

public class TabletopCandelabrumBlock extends DirectionalGeoBlock {

    /**
     * Coordinates are in sixteenths of a block: 10 wide on x (3 to 13), full height, and 6 deep on
     * z (5 to 11).
     */
    private static final VoxelShape SHAPE =
            Block.m_49796_(3.0, 0.0, 5.0, 13.0, 16.0, 11.0);

    public TabletopCandelabrumBlock(BlockBehaviour.Properties properties) {
        super(properties, SHAPE);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (!level.m_5776_()) {
            // The animation fires only if the block entity is an IModeGeoBlockEntity. The sound
            // below still plays when it is missing.
            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity candelabrum) {
                candelabrum.triggerAnim("main", "candelabrum_activate");
            }
            level.m_5594_(null, pos, SoundEvents.f_144101_,
                    SoundSource.BLOCKS, 0.65F, 1.05F);
        }
        // The result depends only on m_5776_, not on whether an animation was triggered.
        return InteractionResult.m_19078_(level.m_5776_());
    }
}
