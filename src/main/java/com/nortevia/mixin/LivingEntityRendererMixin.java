/*
 * Hooks the start of LivingEntityRenderer.getRenderType so that entities the client helpers report
 * as raised and needing replacement get a render type built from a substitute texture.
 * RaisedMobTextureCache picks that texture from the renderer's own texture and a body-type string,
 * and the flag arguments choose which render type wraps it.
 */
package com.nortevia.mixin;

import com.nortevia.client.NecromancyClientVisuals;
import com.nortevia.client.RaisedMobTextureCache;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps the texture of raised Necromancy mobs for a green-tinted variant.
 *
 * Entities that are not raised, or whose texture needs no replacement, return
 * early and keep their normal render type.
 */
@Mixin(LivingEntityRenderer.class)
public abstract class LivingEntityRendererMixin<T extends LivingEntity, M extends EntityModel<T>> {

    /**
     * Shadows the renderer's model field, typed M, so the bodyVisible branch can build its render
     * type through the model.
     */
    @Shadow
    @Final
    protected M f_115290_;

    @Inject(method = "getRenderType", at = @At("HEAD"), cancellable = true)
    private void imode$useRaisedBodyTexture(T entity, boolean bodyVisible, boolean translucent,
                                            boolean glowing, CallbackInfoReturnable<RenderType> cir) {
        if (!NecromancyClientVisuals.isRaised(entity)) return;
        String bodyType = NecromancyClientVisuals.bodyType(entity);
        // When NecromancyClientVisuals gives a blank body type, the path falls back to the
        // ResourceLocation looked up in BuiltInRegistries.f_256780_; a null key leaves an empty
        // string.
        if (bodyType.isBlank()) {
            ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
            bodyType = key == null ? "" : key.m_135815_();
        }
        // Returning without setting a value keeps the callback uncancelled, so the renderer's
        // normal render type is used.
        if (!RaisedMobTextureCache.needsReplacement(entity)) return;

        // Resolve the original texture through the renderer's public API, then redirect
        @SuppressWarnings("unchecked")
        EntityRenderer<T> self = (EntityRenderer<T>)(Object)this;
        ResourceLocation orig = self.m_5478_(entity);
        ResourceLocation sprite = RaisedMobTextureCache.greenTexture(orig, bodyType);

        // The branch order sets priority: translucent beats bodyVisible, which beats glowing. For
        // example, translucent=true with bodyVisible=true still takes the first branch.
        if (translucent) {
            cir.setReturnValue(RenderType.m_110467_(sprite));
        } else if (bodyVisible) {
            cir.setReturnValue(this.f_115290_.m_103119_(sprite));
        } else if (glowing) {
            cir.setReturnValue(RenderType.m_110491_(sprite));
        } else {
            // null render type: nothing is rendered
            cir.setReturnValue(null);
        }
    }
}
