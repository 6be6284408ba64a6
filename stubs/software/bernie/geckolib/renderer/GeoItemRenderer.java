// Stand-in for GeckoLib: not the real GeoItemRenderer; declares only what the mod uses.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.MultiBufferSource;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public class GeoItemRenderer<T extends Item & GeoAnimatable> extends BlockEntityWithoutLevelRenderer {
    protected final GeoModel<T> model;

    public GeoItemRenderer(GeoModel<T> model) {
        this.model = model;
    }

    /** The renderer's model. */
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** Draws the stack's item with its model: preRender sets up the pose, inside its own push and pop. */
    @Override
    @SuppressWarnings("unchecked")
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Other items are skipped here; GeckoLib casts the stack's item without this check.
        if (!(stack.m_41720_() instanceof GeoAnimatable)) {
            return;
        }
        T animatable = (T) stack.m_41720_();
        ResourceLocation texture = model.getTextureResource(animatable);
        VertexConsumer buffer = bufferSource == null ? null : bufferSource.m_6299_(RenderType.m_110473_(texture));
        poseStack.m_85836_();
        // Partial tick is always 0 here, unlike GeckoLib.
        preRender(poseStack, animatable, model.getBakedModel(model.getModelResource(animatable)), bufferSource, buffer, false,
                0.0F, packedLight, packedOverlay, 1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }

    /** Sets up the pose before the model is drawn; the stand-in's own draws nothing. */
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer,
                          boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    }
}
