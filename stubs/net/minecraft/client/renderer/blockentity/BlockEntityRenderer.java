// Stand-in for Minecraft 1.20.1: not the real BlockEntityRenderer; declares only what the mod uses.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity> {

    /** render: each renderer draws its block entity; the stand-in's default draws nothing */
    default void m_6922_(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
    }

    /** shouldRenderOffScreen */
    default boolean m_5932_(T blockEntity) {
        return false;
    }

    /** getViewDistance, in blocks */
    default int m_142163_() {
        return 64;
    }

    /** shouldRender: the stand-in culls nothing */
    default boolean m_142756_(T blockEntity, Vec3 cameraPos) {
        // Minecraft returns true only within getViewDistance blocks of the camera.
        return true;
    }
}
