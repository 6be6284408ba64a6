// Stand-in for Minecraft 1.20.1: not the real LivingEntityRenderer; declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.LivingEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T> {
    /** model */
    protected M f_115290_;

    protected LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    /** getModel */
    public M m_7200_() {
        return f_115290_;
    }

    /** setupRotations: turns the body to face its yaw */
    protected void m_7523_(T entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // No death tilt, sleeping or spin-attack turns here, unlike Minecraft.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F - rotationYaw));
    }

    /**
     * getRenderType: mixins' HEAD injections first; then a translucent body gets the translucent
     * item type, a visible body the model's own type, a glowing one the outline, else nothing.
     */
    protected net.minecraft.client.renderer.RenderType m_7225_(T entity, boolean bodyVisible, boolean translucent, boolean glowing) {
        org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable<net.minecraft.client.renderer.RenderType> info =
                org.spongepowered.asm.mixin.Mixins.callHead(this, "getRenderType", entity, bodyVisible, translucent, glowing);
        if (info.isCancelled()) {
            return info.getReturnValue();
        }
        net.minecraft.resources.ResourceLocation texture = m_5478_(entity);
        if (translucent) {
            return net.minecraft.client.renderer.RenderType.m_110467_(texture);
        } else if (bodyVisible) {
            return f_115290_.m_103119_(texture);
        } else if (glowing) {
            return net.minecraft.client.renderer.RenderType.m_110491_(texture);
        }
        return null;
    }

    /** render: the body is drawn with the type getRenderType gives (visible unless invisible); vertices are dropped */
    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        // Translucent and glowing are always false here; Minecraft derives them from the viewer.
        net.minecraft.client.renderer.RenderType type = m_7225_(entity, !entity.m_20145_(), false, false);
        if (type != null) {
            bufferSource.m_6299_(type);
        }
    }
}
