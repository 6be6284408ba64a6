/*
 * Renders block items with GeckoLib through IModeGeoBlockItemModel, adjusting the pose stack per
 * asset before the normal render. preRender picks a size factor by asset name and applies small
 * fixed offsets for six of the assets. It then passes the factor to m_85841_ and hands off to the
 * superclass.
 */
package com.nortevia.client.model.item;

import com.nortevia.item.IModeGeoBlockItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class IModeGeoBlockItemRenderer extends GeoItemRenderer<IModeGeoBlockItem> {

    public IModeGeoBlockItemRenderer() {
        super(new IModeGeoBlockItemModel());
    }

    @Override
    public void preRender(PoseStack poseStack, IModeGeoBlockItem animatable, BakedGeoModel model,
                          MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                          float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // Asset names not listed keep 1.0; for example, witch_cage gets 2.62 while trophy_pedestal
        // gets 0.22.
        float baseScale = switch (animatable.getAssetName()) {
            case "trophy_pedestal" -> 0.22F;
            case "ritual_brazier" -> 0.42F;
            case "witch_cauldron" -> 0.46F;
            case "witch_crystal_ball" -> 0.48F;
            case "witch_bell" -> 0.42F;
            case "witch_censer" -> 0.88F;
            case "essence_extractor" -> 0.92F;
            case "herb_drying_rack" -> 0.52F;
            case "witch_cage" -> 2.62F;
            case "witch_coffin" -> 0.40F;
            case "witch_window" -> 0.48F;
            default -> 1.0F;
        };
        float scale = baseScale;

        // These m_85837_ calls run before m_85841_ receives the scale, so moving them after it
        // would change how the two combine. An asset not matched here gets no offset.
        if ("witch_cauldron".equals(animatable.getAssetName())) {
            poseStack.m_85837_(-0.05D, 0.0D, 0.0D);
        }

        if ("witch_window".equals(animatable.getAssetName())) {
            poseStack.m_85837_(-0.05D, 0.03D, 0.0D);
        }

        if ("essence_extractor".equals(animatable.getAssetName())) {
            poseStack.m_85837_(0.0D, -0.52D, 0.0D);
        }

        if ("herb_drying_rack".equals(animatable.getAssetName())) {
            poseStack.m_85837_(0.0D, 0.07D, 0.0D);
        }

        if ("witch_cage".equals(animatable.getAssetName())) {
            poseStack.m_85837_(0.0D, -0.30D, 0.0D);
        }

        if ("witch_crystal_ball".equals(animatable.getAssetName())) {
            poseStack.m_85837_(-0.05D, -0.03D, 0.0D);
        }

        // The call is skipped at 1.0, which leaves default-sized items untouched.
        if (scale != 1.0F) {
            poseStack.m_85841_(scale, scale, scale);
        }
        // The superclass call comes last so the model is drawn with the adjusted pose.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
