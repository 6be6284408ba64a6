// Stand-in for GeckoLib 4: not the real GeoEntityRenderer; declares only what the mod uses.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

/**
 * Draws a GeckoLib entity from its model. The stand-in draws nothing; it keeps the renderer's
 * model, scale and the yaw it was last asked to draw at, so a renderer's choices can be read.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    protected float scaleWidth = 1.0F;
    protected float scaleHeight = 1.0F;
    private float lastRenderedYaw;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    /** The renderer's model. */
    public GeoModel<T> getGeoModel() {
        return model;
    }

    /** Scales the model evenly. */
    public GeoEntityRenderer<T> withScale(float scale) {
        return withScale(scale, scale);
    }

    /** Scales the model by width and height. */
    public GeoEntityRenderer<T> withScale(float width, float height) {
        scaleWidth = width;
        scaleHeight = height;
        return this;
    }

    /** The width scale. */
    public float getScaleWidth() {
        return scaleWidth;
    }

    /** The height scale. */
    public float getScaleHeight() {
        return scaleHeight;
    }

    /** The shadow's radius. */
    public float getShadowRadius() {
        return f_114477_;
    }

    /** The yaw the entity was last drawn at. */
    public float getLastRenderedYaw() {
        return lastRenderedYaw;
    }

    @Override
    public ResourceLocation m_5478_(T animatable) {
        return model.getTextureResource(animatable);
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        lastRenderedYaw = entityYaw;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
