/*
 * Renders the Grimoire item with its GeckoLib model, except in inventory and other GUI slots.
 * There the model is skipped and a flat texture is drawn through InventoryIconRenderer. All other
 * display contexts go through the normal GeckoLib render path.
 */
package com.nortevia.client.renderer.item;

import com.nortevia.client.model.item.GrimoireItemModel;
import com.nortevia.item.GrimoireItem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.renderer.GeoItemRenderer;

public class GrimoireItemRenderer extends GeoItemRenderer<GrimoireItem> {
    /**
     * Built once and reused for every GUI draw, so no location object is created per frame.
     */
    private static final ResourceLocation INVENTORY_ICON = new ResourceLocation("imode", "textures/item/grimoire_inventory.png");

    public GrimoireItemRenderer() {
        super(new GrimoireItemModel());
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // The early return means no GeckoLib model is built or animated for GUI slots; only the
        // flat icon appears there.
        if (displayContext == ItemDisplayContext.GUI) {
            InventoryIconRenderer.render(poseStack, bufferSource, INVENTORY_ICON, packedLight, packedOverlay);
            return;
        }
        super.m_108829_(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
