package com.nortevia.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Draws a flat picture over the whole item slot, in place of an item's 3D model in GUI slots
 * (grimoire, and the geo block items that have an inventory picture).
 */
public final class InventoryIconRenderer {
    private InventoryIconRenderer() {
    }

    /** One textured quad filling the unit square the item renderer draws into, facing the viewer. */
    public static void render(PoseStack poseStack, MultiBufferSource bufferSource, ResourceLocation texture, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        VertexConsumer buffer = bufferSource.m_6299_(RenderType.m_110473_(texture));
        // Corners go counter-clockwise seen from +z. v runs opposite to y, so the top of the
        // picture is at y = 1.
        vertex(buffer, matrix, normal, 0.0F, 0.0F, 0.0F, 1.0F, packedLight, packedOverlay);
        vertex(buffer, matrix, normal, 1.0F, 0.0F, 1.0F, 1.0F, packedLight, packedOverlay);
        vertex(buffer, matrix, normal, 1.0F, 1.0F, 1.0F, 0.0F, packedLight, packedOverlay);
        vertex(buffer, matrix, normal, 0.0F, 1.0F, 0.0F, 0.0F, packedLight, packedOverlay);
        poseStack.m_85849_();
    }

    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Matrix3f normal, float x, float y, float u, float v, int packedLight, int packedOverlay) {
        // z = 0.5 is the middle of the unit cube's depth. Opaque white leaves the texture's own
        // colours, and the normal points towards +z.
        buffer.m_252986_(matrix, x, y, 0.5F)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(packedOverlay)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0F, 0.0F, 1.0F)
                .m_5752_();
    }
}
