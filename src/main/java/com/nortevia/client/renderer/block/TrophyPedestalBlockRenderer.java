/*
 * Draws a trophy pedestal's model through IModeGeoBlockRenderer, then spins any stored item above
 * it. The spin rate is set by the pedestal's RelicTier, and COMMON is used when none is reported.
 * Unlike the offering tray, the item neither bobs nor changes size with tier.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.ritual.RelicTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class TrophyPedestalBlockRenderer implements BlockEntityRenderer<TrophyPedestalBlockEntity> {

    private final IModeGeoBlockRenderer<TrophyPedestalBlockEntity> geoRenderer;

    public TrophyPedestalBlockRenderer(BlockEntityRendererProvider.Context context) {
        // The rack pass inside this renderer runs only for HerbDryingRackBlockEntity instances.
        this.geoRenderer = new IModeGeoBlockRenderer<>(context);
    }

    @Override
    public void m_6922_(TrophyPedestalBlockEntity pedestal, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        geoRenderer.m_6922_(pedestal, partialTick, poseStack, bufferSource, packedLight, packedOverlay);

        ItemStack storedItem = pedestal.getStoredItem();
        if (storedItem.m_41619_()) {
            return;
        }

        // With no tier reported, COMMON's ordinal sets the spin rate.
        RelicTier tier = pedestal.getRelicTier().orElse(RelicTier.COMMON);
        long gameTime = pedestal.m_58904_() == null ? 0L : pedestal.m_58904_().m_46467_();
        double time = gameTime + partialTick;
        // Rate is 0.8 plus 0.2 per ordinal: ordinal 0 turns 0.8 per tick, and an ordinal of 3
        // would turn 1.4.
        float rotation = (float) (time * (0.8 + tier.ordinal() * 0.2));
        float scale = 0.2f;

        poseStack.m_85836_();
        // Centred in x and z at 1.35 up, spun about one axis and drawn at the fixed 0.2 scale.
        poseStack.m_85837_(0.5, 1.35, 0.5);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
        poseStack.m_85841_(scale, scale, scale);
        Minecraft.m_91087_().m_91291_().m_269128_(
                storedItem,
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                bufferSource,
                pedestal.m_58904_(),
                0
        );
        poseStack.m_85849_();
    }
}
