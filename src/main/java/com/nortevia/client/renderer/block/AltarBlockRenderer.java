/*
 * Draws an altar in two passes: first the GeckoLib model from AltarBlockModel, then up to five
 * stored relic stacks as spinning items at fixed slot positions. Each pass sits inside its own
 * m_85836_ and m_85849_ pair. This keeps the model's half-block offset, and each relic's offset,
 * rotation and size factor, separate from the next draw.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.entity.AltarBlockEntity;
import com.nortevia.client.model.AltarBlockModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class AltarBlockRenderer implements BlockEntityRenderer<AltarBlockEntity> {

    private final GeoBlockRenderer<AltarBlockEntity> geoRenderer = new GeoBlockRenderer<>(new AltarBlockModel());

    // Render position of each relic slot, relative to the block origin.
    private static final double[][] RELIC_POSITIONS = {
        {10.0/16.0, 1.104375, 10.0/16.0},
        {22.0/16.0, 1.104375, 10.0/16.0},
        {10.0/16.0, 1.104375, 22.0/16.0},
        {22.0/16.0, 1.104375, 22.0/16.0},
        {16.0/16.0, 1.104375, 16.0/16.0},
    };

    public AltarBlockRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void m_6922_(AltarBlockEntity altar, float partialTick, PoseStack poseStack,
                        MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        poseStack.m_85836_();
        poseStack.m_85837_(0.5, 0, 0.5);
        geoRenderer.m_6922_(altar, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        poseStack.m_85849_();

        // The count of 5 matches the rows of RELIC_POSITIONS, so index i always has a position;
        // empty slots are skipped and draw nothing.
        for (int i = 0; i < 5; i++) {
            ItemStack relic = altar.getRelic(i);
            if (relic.m_41619_()) continue;

            double[] pos = RELIC_POSITIONS[i];
            poseStack.m_85836_();
            poseStack.m_85837_(pos[0], pos[1], pos[2]);
            // Without a level, gameTime is 0 and the spin angle comes from partialTick alone.
            long gameTime = altar.m_58904_() == null ? 0L : altar.m_58904_().m_46467_();
            // The relic completes one turn every 80 ticks. For example, at gameTime 100 and
            // partialTick 0.5, 100.5 % 80 is 20.5, and 20.5 / 80 * 360 gives 92.25.
            float spin = (float) ((gameTime + partialTick) % 80.0 / 80.0 * 360.0);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(spin));
            poseStack.m_85841_(0.38F, 0.38F, 0.38F);
            // The slot index i is passed as the last argument, so each relic gets a distinct value
            // there.
            Minecraft.m_91087_().m_91291_().m_269128_(relic, ItemDisplayContext.FIXED,
                packedLight, packedOverlay, poseStack, bufferSource, altar.m_58904_(), i);
            poseStack.m_85849_();
        }
    }
}
