/*
 * Draws an offering tray through a stock GeckoLib renderer, then floats any stored item above it.
 * Bob height, spin rate and size all grow with the tray's OfferingTier ordinal. Motion runs on
 * level game time plus partialTick, so it moves smoothly between ticks.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.client.model.IModeGeoBlockModel;
import com.nortevia.ritual.OfferingTier;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoBlockRenderer;

public class OfferingTrayBlockRenderer implements BlockEntityRenderer<OfferingTrayBlockEntity> {

    /**
     * Stock GeoBlockRenderer, so neither the facing override nor the rack pass of
     * IModeGeoBlockRenderer applies here.
     */
    private final GeoBlockRenderer<OfferingTrayBlockEntity> geoRenderer =
            new GeoBlockRenderer<>(new IModeGeoBlockModel<>());

    public OfferingTrayBlockRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void m_6922_(OfferingTrayBlockEntity tray, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        geoRenderer.m_6922_(tray, partialTick, poseStack, bufferSource, packedLight, packedOverlay);

        ItemStack storedItem = tray.getStoredItem();
        if (storedItem.m_41619_()) {
            return;
        }

        OfferingTier tier = tray.getOfferingTier();
        // Without a level, time starts at 0 and the item sits near the start of its bob and spin.
        long gameTime = tray.m_58904_() == null ? 0L : tray.m_58904_().m_46467_();
        double time = gameTime + partialTick;
        // Worked numbers: ordinal 0 gives bob amplitude 0.008, spin rate 0.35 per tick and scale
        // 0.43; ordinal 2 gives 0.012, 0.51 and 0.454. The bob repeats every 2π / 0.11, about 57
        // ticks.
        double bob = Math.sin(time * 0.11) * (0.008 + tier.ordinal() * 0.002);
        float rotation = (float) (time * (0.35 + tier.ordinal() * 0.08));
        float scale = 0.43f + tier.ordinal() * 0.012f;

        poseStack.m_85836_();
        // The item is centred at height 0.18 plus bob, spun by the time-based angle, then tipped
        // 90 degrees before scaling.
        poseStack.m_85837_(0.5, 0.18 + bob, 0.5);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(rotation));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(90f));
        poseStack.m_85841_(scale, scale, scale);
        // A fixed overlay constant is passed here rather than the incoming packedOverlay.
        Minecraft.m_91087_().m_91291_().m_269128_(
                storedItem,
                ItemDisplayContext.FIXED,
                packedLight,
                OverlayTexture.f_118083_,
                poseStack,
                bufferSource,
                tray.m_58904_(),
                0
        );
        poseStack.m_85849_();
    }
}
