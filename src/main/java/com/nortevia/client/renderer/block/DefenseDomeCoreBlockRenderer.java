/*
 * Renders the defense dome core through IModeGeoBlockRenderer and widens how far away it stays
 * drawn while active. m_5932_ reports active cores. m_142756_ accepts a camera within the dome
 * radius plus 96 for an active core, or within the fixed 256 from m_142163_ otherwise.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public class DefenseDomeCoreBlockRenderer implements BlockEntityRenderer<DefenseDomeCoreBlockEntity> {
    private final IModeGeoBlockRenderer<DefenseDomeCoreBlockEntity> coreRenderer;

    public DefenseDomeCoreBlockRenderer(BlockEntityRendererProvider.Context context) {
        this.coreRenderer = new IModeGeoBlockRenderer<>(context);
    }

    @Override
    public void m_6922_(DefenseDomeCoreBlockEntity domeCore, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        coreRenderer.m_6922_(domeCore, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
    }

    @Override
    public boolean m_5932_(DefenseDomeCoreBlockEntity blockEntity) {
        return blockEntity != null && blockEntity.isActive();
    }

    @Override
    public int m_142163_() {
        return 256;
    }

    @Override
    public boolean m_142756_(DefenseDomeCoreBlockEntity blockEntity, Vec3 cameraPos) {
        if (blockEntity == null) {
            return false;
        }
        Vec3 center = Vec3.m_82512_(blockEntity.m_58899_());
        // For example, a radius of 32 gives an active range of 128, checked against 128 * 128 =
        // 16384, since the range is squared for the comparison.
        double range = blockEntity.isActive() ? blockEntity.getDomeRadius() + 96.0 : m_142163_();
        return cameraPos.m_82557_(center) <= range * range;
    }
}
