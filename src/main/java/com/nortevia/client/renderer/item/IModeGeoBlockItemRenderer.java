/*
 * Renders GeckoLib block items whose look is chosen by the item's asset name. The item-render
 * entry point stores the current display context in a field. It then either draws a flat inventory
 * icon for a few GUI assets or hands off to GeckoLib. GeckoLib in turn calls preRender, which
 * reads that field to pick a per-asset scale and offset. The field holds a real context only for
 * the length of one entry-point call.
 */
package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.IModeGeoBlockItemModel;
import com.nortevia.item.IModeGeoBlockItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoItemRenderer;

public class IModeGeoBlockItemRenderer extends GeoItemRenderer<IModeGeoBlockItem> {
    /**
     * Set only while the entry method runs, so preRender can tell GUI and hand views apart; NONE
     * at all other times.
     */
    private ItemDisplayContext currentDisplayContext = ItemDisplayContext.NONE;

    public IModeGeoBlockItemRenderer() {
        super(new IModeGeoBlockItemModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Must be stored before the super call, because preRender runs inside it and reads this
        // field.
        this.currentDisplayContext = displayContext;
        try {
            if (displayContext == ItemDisplayContext.GUI && stack.m_41720_() instanceof IModeGeoBlockItem item) {
                // Only these four asset names get a flat GUI icon; any other name yields null and
                // falls through to the 3D model.
                ResourceLocation icon = switch (item.getAssetName()) {
                    case "witch_cage" -> new ResourceLocation("imode", "textures/item/witch_cage_inventory.png");
                    case "ossuary_workbench" ->
                            new ResourceLocation("imode", "textures/item/ossuary_workbench_inventory.png");
                    case "witch_censer" -> new ResourceLocation("imode", "textures/item/witch_censer_inventory.png");
                    case "rite_anchor" -> new ResourceLocation("imode", "textures/item/rite_anchor_inventory.png");
                    default -> null;
                };
                if (icon != null) {
                    InventoryIconRenderer.render(poseStack, bufferSource, icon, packedLight, packedOverlay);
                    return;
                }
            }
            super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
        } finally {
            this.currentDisplayContext = ItemDisplayContext.NONE;
        }
    }

    @Override
    public void preRender(PoseStack poseStack, IModeGeoBlockItem animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        boolean gui = isGuiDisplayContext();
        // The scale is chosen per asset and context. For example, witch_cage gets 2.85 in the GUI,
        // 1.46 in a hand and 1.24 elsewhere (ground, frame and so on). Unlisted assets keep 1.0.
        float scale = switch (animatable.getAssetName()) {
            case "witch_censer" -> 0.88F;
            case "witch_cage" -> gui ? 2.85F : (isHandDisplayContext() ? 1.46F : 1.24F);
            case "witch_cauldron" -> gui ? 0.46F : 0.42F;
            case "witch_coffin" -> 0.40F;
            case "witch_bell" -> gui ? 0.42F : 1.0F;
            case "ritual_brazier" -> 0.42F;
            case "witch_crystal_ball" -> gui ? 0.42F : 0.22F;
            case "defense_dome_core" -> 0.20F;
            case "trophy_pedestal" -> 0.22F;
            case "witch_window" -> gui ? 0.48F : 0.45F;
            case "essence_extractor" -> 0.92F;
            case "herb_drying_rack" -> isHandDisplayContext() ? 0.62F : (gui ? 0.52F : 0.40F);
            case "rite_anchor" -> isHandDisplayContext() ? 0.68F : (gui ? 0.72F : 0.52F);
            case "offering_tray" -> isHandDisplayContext() ? 0.50F : (gui ? 0.45F : 0.42F);
            default -> 1.0F;
        };

        // The translations come before the scale call below, so the offsets are in unscaled model
        // units. In the GUI, each listed asset gets its own nudge.
        if (gui) {
            switch (animatable.getAssetName()) {
                case "witch_cauldron" -> poseStack.m_85837_(-0.05D, 0.00D, 0.00D);
                case "witch_crystal_ball" -> poseStack.m_85837_(-0.05D, -0.03D, 0.00D);
                case "witch_window" -> poseStack.m_85837_(-0.05D, +0.03D, 0.00D);
                case "essence_extractor" -> poseStack.m_85837_(0.00D, -0.52D, 0.00D);
                case "herb_drying_rack" -> poseStack.m_85837_(0.00D, 0.07D, 0.00D);
                case "witch_cage" -> poseStack.m_85837_(0.00D, -0.34D, 0.00D);
                case "rite_anchor" -> poseStack.m_85837_(0.00D, -0.08D, 0.00D);
                default -> {
                }
            }
        } else if ("essence_extractor".equals(animatable.getAssetName()) && isHandDisplayContext()) {
            poseStack.m_85837_(0.00D, -0.32D, 0.00D);
        } else if ("witch_window".equals(animatable.getAssetName())) {
            poseStack.m_85837_(0.00D, -0.08D, 0.00D);
        } else if ("rite_anchor".equals(animatable.getAssetName()) && isHandDisplayContext()) {
            poseStack.m_85837_(0.00D, -0.04D, 0.00D);
        }

        // Skips the matrix multiply for assets that keep their natural size.
        if (scale != 1.0F) {
            poseStack.m_85841_(scale, scale, scale);
        }
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * Only the four first- and third-person hand contexts count. When the field is NONE, both this
     * and the GUI check are false, so the non-GUI, non-hand values apply.
     */
    private boolean isHandDisplayContext() {
        return this.currentDisplayContext == ItemDisplayContext.FIRST_PERSON_RIGHT_HAND
                || this.currentDisplayContext == ItemDisplayContext.FIRST_PERSON_LEFT_HAND
                || this.currentDisplayContext == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND
                || this.currentDisplayContext == ItemDisplayContext.THIRD_PERSON_LEFT_HAND;
    }

    private boolean isGuiDisplayContext() {
        return this.currentDisplayContext == ItemDisplayContext.GUI;
    }

}
