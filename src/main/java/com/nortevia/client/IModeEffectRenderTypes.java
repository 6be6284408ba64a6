/*
 * Builds four translucent RenderType instances from one recipe: quads in a fixed vertex format,
 * the white texture, and GL state set before drawing and restored afterwards. They differ only in
 * name, the depth function value and whether blending is additive.
 */
package com.nortevia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class IModeEffectRenderTypes {
   public static final ResourceLocation WHITE_TEXTURE = new ResourceLocation("minecraft", "textures/misc/white.png");
   public static final RenderType DEFENSE_DOME = translucentEntityLike("imode_defense_dome", 515, false);
   public static final RenderType CAVE_WHISPER_VISIBLE = translucentEntityLike("imode_cave_whisper_visible", 515, false);
   public static final RenderType CAVE_WHISPER_XRAY = translucentEntityLike("imode_cave_whisper_xray", 516, true);
   public static final RenderType FLUX_PROJECTILE_LIGHT = translucentEntityLike("imode_flux_projectile_light", 515, true);

   private IModeEffectRenderTypes() {
   }

   /**
    * The buffer size 4096 and the crumbling (false) and sort-on-upload (true) flags pass straight
    * to RenderType's constructor along with the setup and clear steps.
    */
   private static RenderType translucentEntityLike(String name, int depthFunc, boolean additive) {
      return new RenderType(
         name,
         DefaultVertexFormat.f_85812_,
         VertexFormat.Mode.QUADS,
         4096,
         false,
         true,
         () -> {
            RenderSystem.enableBlend();
            if (additive) {
               // Source alpha with a destination factor of ONE adds the colour onto what is
               // already drawn, so overlaps brighten instead of covering.
               RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            } else {
               RenderSystem.defaultBlendFunc();
            }

            RenderSystem.enableDepthTest();
            RenderSystem.depthFunc(depthFunc);
            // Depth is still tested but not written, so these surfaces don't hide one another or
            // later translucent geometry; culling off shows both faces.
            RenderSystem.depthMask(false);
            RenderSystem.disableCull();
            RenderSystem.setShader(GameRenderer::m_172679_);
            RenderSystem.setShaderTexture(0, WHITE_TEXTURE);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
         },
         () -> {
            // The clear step puts back depth function 515, depth writes, culling, default blending
            // and a white shader colour, so geometry drawn afterwards doesn't inherit this state.
            RenderSystem.depthFunc(515);
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
         }
      ) {};
   }
}
