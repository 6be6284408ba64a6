/*
 * Draws a GeckoLib-modelled block entity through IModeGeoBlockModel, with its own per-facing
 * rotation, and for a HerbDryingRackBlockEntity adds two extra shapes for each filled slot: a
 * hanging item and a thin block strip above it. The rack pass reuses rotateBlock, pivoted on the
 * block centre, so the extras turn with the model. Facing is read from the level's state at the
 * rack's position when the level check passes, and otherwise from the block entity itself.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.DirectionalGeoBlock;
import com.nortevia.block.entity.HerbDryingRackBlockEntity;
import com.nortevia.client.model.IModeGeoBlockModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class IModeGeoBlockRenderer<T extends BlockEntity & GeoBlockEntity> extends GeoBlockRenderer<T> {

    /**
     * X offsets from the block centre, indexed by slot, about 0.1535 apart: slot 0 lands at 0.5 -
     * 0.3071 = 0.1929 and slot 4 at 0.8071. The herb loop reads indices 0 to 4, so this must keep
     * five entries.
     */
    private static final double[] RACK_HERB_X = {-0.3071, -0.1535, 0.0, 0.1535, 0.3071};

    public IModeGeoBlockRenderer(BlockEntityRendererProvider.Context rendererProvider) {
        super(new IModeGeoBlockModel<T>());
    }

    @Override
    public void m_6922_(T blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The model is drawn first, so the rack extras are layered over it in the same incoming
        // pose.
        super.m_6922_(blockEntity, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        if (blockEntity instanceof HerbDryingRackBlockEntity rack) {
            renderHangingRackHerbs(rack, poseStack, bufferSource, packedLight, packedOverlay);
        }
    }

    /**
     * NORTH matches no case and leaves the pose unchanged; SOUTH turns 180 degrees, and WEST,
     * EAST, UP and DOWN each turn 90 about the axis constant written on their case.
     */
    @Override
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        switch (facing) {
            case SOUTH -> poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            case WEST -> poseStack.m_252781_(Axis.f_252436_.m_252977_(90));
            case EAST -> poseStack.m_252781_(Axis.f_252392_.m_252977_(90));
            case UP -> poseStack.m_252781_(Axis.f_252529_.m_252977_(90));
            case DOWN -> poseStack.m_252781_(Axis.f_252495_.m_252977_(90));
        }
    }

    private void renderHangingRackHerbs(HerbDryingRackBlockEntity rack, PoseStack poseStack, MultiBufferSource bufferSource,
                                        int packedLight, int packedOverlay) {
        // The level is also handed to the item renderer below, so nothing is drawn without one.
        if (rack.m_58904_() == null) {
            return;
        }
        // The outer scope holds the facing transform for every slot and is closed after the loop.
        poseStack.m_85836_();
        applyGeckoLibFacingTransform(poseStack, getRackFacing(rack));
        for (int slot = 0; slot < 5; slot++) {
            ItemStack stack = rack.m_8020_(slot);
            // Empty slots leave a gap; the others keep their fixed X, so a herb does not move when
            // a neighbour is taken out.
            if (stack.m_41619_()) {
                continue;
            }
            double herbX = RACK_HERB_X[slot];
            poseStack.m_85836_();
            // Each herb sits at slot X, height 0.640, depth 0.360, is turned twice by 180 degrees
            // and scaled to 0.44; slot 2, for example, hangs at x 0.5.
            poseStack.m_85837_(0.5 + herbX, 0.640, 0.360);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180f));
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180f));
            poseStack.m_85841_(0.440f, 0.440f, 0.440f);
            Minecraft.m_91087_().m_91291_().m_269128_(
                    stack, ItemDisplayContext.FIXED, packedLight, packedOverlay, poseStack, bufferSource,
                    rack.m_58904_(), slot
            );
            poseStack.m_85849_();

            // A fixed block state is squeezed to 0.018 by 0.018 by 0.2 and placed at height 0.990,
            // depth 0.350 after a 90 degree turn, giving a thin strip over each herb.
            poseStack.m_85836_();
            poseStack.m_85837_(0.5 + herbX, 0.990, 0.350);
            poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
            poseStack.m_85841_(0.018f, 0.018f, 0.200f);
            Minecraft.m_91087_().m_91289_().m_110912_(
                    Blocks.f_50132_.m_49966_(), poseStack, bufferSource, packedLight, packedOverlay
            );
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /**
     * Reading the world state first lets a facing change show at once; with no level or a failed
     * check the block entity's own state is used.
     */
    private BlockState getLiveState(BlockEntity blockEntity) {
        Level level = blockEntity.m_58904_();
        if (level != null && level.m_46805_(blockEntity.m_58899_())) {
            return level.m_8055_(blockEntity.m_58899_());
        }
        return blockEntity.m_58900_();
    }

    private Direction getRackFacing(HerbDryingRackBlockEntity rack) {
        BlockState state = getLiveState(rack);
        // Falls back to NORTH, the facing rotateBlock leaves untouched, when the state has no
        // FACING property.
        if (state.m_61138_(DirectionalGeoBlock.FACING)) {
            return state.m_61143_(DirectionalGeoBlock.FACING);
        }
        return Direction.NORTH;
    }

    /**
     * Moves to (0.5, 0, 0.5), rotates, then moves back, so the turn pivots on the block centre
     * rather than its corner.
     */
    private void applyGeckoLibFacingTransform(PoseStack poseStack, Direction facing) {
        poseStack.m_85837_(0.5, 0.0, 0.5);
        rotateBlock(facing, poseStack);
        poseStack.m_85837_(-0.5, 0.0, -0.5);
    }
}
