/*
 * Draws the stored contract stack as a fixed item on whichever face the block's FACING property
 * names, defaulting to UP. A contract counts as active when ContractData reports it active or
 * ReworkedContractData reports it signed. An active contract with a level bobs away from its face
 * and pulses in size, and on the UP face it also spins.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.ReworkedContractData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class ContractBlockRenderer implements BlockEntityRenderer<ContractBlockEntity> {
    public ContractBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(ContractBlockEntity contract, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Nothing is drawn for a block holding no contract.
        if (!contract.hasContract()) {
            return;
        }

        ItemStack renderedContract = contract.getContractStack();
        boolean active = ContractData.isActive(renderedContract)
            || ReworkedContractData.isSigned(renderedContract);
        Direction facing = Direction.UP;
        // Without a level the block state is not read and facing stays UP, as it also does for a
        // state lacking FACING.
        if (contract.m_58904_() != null) {
            BlockState state = contract.m_58900_();
            if (state.m_61138_(ContractBlock.FACING)) {
                facing = state.m_61143_(ContractBlock.FACING);
            }
        }

        poseStack.m_85836_();
        double bob = 0.0D;
        float pulse = 1.0F;
        if (active && contract.m_58904_() != null) {
            double time = contract.m_58904_().m_46467_() + partialTick;
            // bob swings between 0.007 and 0.043 around 0.025, so it is never negative. pulse
            // varies from 0.965 to 1.035, which gives a final size factor of about 0.695 to 0.745
            // against the base 0.72.
            bob = 0.025D + Math.sin(time * 0.16D) * 0.018D;
            pulse = 1.0F + (float) Math.sin(time * 0.12D) * 0.035F;
        }
        // Each face places the contract 0.035 from that face, with opposite faces using 0.965,
        // which is 1 - 0.035. bob is added or subtracted so it always moves the contract away from
        // the face.
        switch (facing) {
            case UP -> {
                poseStack.m_85837_(0.5D, 0.035D + bob, 0.5D);
                if (active && contract.m_58904_() != null) {
                    // The angle grows by 1.5 per tick of game time with no modulus, unlike the
                    // altar's 80-tick spin.
                    poseStack.m_252781_(Axis.f_252436_.m_252977_((contract.m_58904_().m_46467_() + partialTick) * 1.5F));
                }
                poseStack.m_252781_(Axis.f_252529_.m_252977_(90.0F));
            }
            case DOWN -> {
                poseStack.m_85837_(0.5D, 0.965D - bob, 0.5D);
                poseStack.m_252781_(Axis.f_252529_.m_252977_(-90.0F));
            }
            case NORTH -> poseStack.m_85837_(0.5D, 0.5D, 0.965D - bob);
            case SOUTH -> {
                poseStack.m_85837_(0.5D, 0.5D, 0.035D + bob);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            }
            case WEST -> {
                poseStack.m_85837_(0.965D - bob, 0.5D, 0.5D);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(90.0F));
            }
            case EAST -> {
                poseStack.m_85837_(0.035D + bob, 0.5D, 0.5D);
                poseStack.m_252781_(Axis.f_252436_.m_252977_(-90.0F));
            }
        }

        poseStack.m_85841_(0.72F * pulse, 0.72F * pulse, 0.72F * pulse);
        // OverlayTexture.f_118083_ is passed instead of packedOverlay, and the final argument is 0
        // for every contract.
        Minecraft.m_91087_().m_91291_()
            .m_269128_(renderedContract, ItemDisplayContext.FIXED, packedLight,
                OverlayTexture.f_118083_, poseStack, bufferSource, contract.m_58904_(), 0);
        poseStack.m_85849_();
    }
}
