/*
 * Draws each active hex bomb from HexBombEffect as additive, translucent geometry once per frame,
 * after translucent blocks. onRenderLevel sets the render state and pose once. For each bomb it
 * then builds up to two triangle strips: a flat ring from renderHexShockwave and a flat disc from
 * renderCursedPool. Each strip is submitted before the next one begins. Both shapes lie at the
 * bomb position's f_82480_ coordinate, with the pool raised slightly. The render state changed at
 * the start is put back at the end so that later world rendering is not affected.
 */
package com.nortevia.effect.hexbomb;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-side rendering for hex bomb effects
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HexBombRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages in each frame. Drawing only at this stage keeps each
        // bomb from being drawn more than once and places it after translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (HexBombEffect.getActiveBombs().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // The pose is offset by the negated camera position so that the world-space coordinates
        // written below end up relative to the camera.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // Source alpha with a destination factor of one adds colour onto whatever is behind, so
        // overlapping rings and pools brighten rather than hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes are off so these translucent layers do not hide each other or later
        // translucent geometry. Culling is off so the flat shapes show from both above and below.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Render each active bomb
        for (HexBombEffect.HexBombInstance bomb : HexBombEffect.getActiveBombs()) {
            // Render shockwave first
            if (bomb.getShockwaveAlpha() > 0) {
                // Each shape gets its own strip, because one strip shared across shapes would join
                // the end of one shape to the start of the next with stray triangles.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderHexShockwave(buffer, matrix, bomb.getPos(), bomb.getShockwaveRadius(), bomb.getShockwaveAlpha());
                tesselator.m_85914_();
            }

            // Render cursed pool (flat)
            if (bomb.getPoolAlpha() > 0) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderCursedPool(buffer, matrix, bomb.getPos(), bomb.getPoolRadius(), bomb.getPoolAlpha());
                tesselator.m_85914_();
            }
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Renders the ring-shaped shockwave around the bomb
     */
    private static void renderHexShockwave(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float alpha) {
        // Below 0.1 nothing is written, and the strip the caller began stays empty.
        if (radius < 0.1) return;

        int segments = 32;
        double thickness = 0.6;

        // Shockwave color: purple/dark fire
        float outerR = 0.3f, outerG = 0.0f, outerB = 0.5f;
        float innerR = 0.1f, innerG = 0.0f, innerB = 0.2f;

        // Running i up to and including segments emits 33 vertex pairs, and the last pair, at
        // angle 2π, repeats the first so the ring closes. With radius 5 and thickness 0.6, the
        // outer edge sits at 5.6 and the inner edge at 4.4.
        for (int i = 0; i <= segments; i++) {
            double angle = ((double) i / segments) * Math.PI * 2.0;

            // Outer ring
            double outerX = center.f_82479_ + Math.cos(angle) * (radius + thickness);
            double outerZ = center.f_82481_ + Math.sin(angle) * (radius + thickness);

            // Inner ring
            double innerX = center.f_82479_ + Math.cos(angle) * (radius - thickness);
            double innerZ = center.f_82481_ + Math.sin(angle) * (radius - thickness);

            // Add vertices
            buffer.m_252986_(matrix, (float) outerX, (float) center.f_82480_, (float) outerZ)
                    .m_85950_(outerR, outerG, outerB, alpha * 0.8f)
                    .m_5752_();
            // Outer and inner vertices alternate, so each consecutive triple forms one triangle of
            // the band. The outer edge has the brighter colour but only 80 percent of the alpha.
            buffer.m_252986_(matrix, (float) innerX, (float) center.f_82480_, (float) innerZ)
                    .m_85950_(innerR, innerG, innerB, alpha)
                    .m_5752_();
        }
    }

    /**
     * Renders the cursed pool that remains on the ground
     */
    private static void renderCursedPool(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float alpha) {
        if (radius < 0.1) return;

        int segments = 32;
        float yOffset = 0.05f; // Slightly above ground

        // Pool pulses with purple energy
        float pulse = 0.8f + 0.2f * (float) Math.sin(System.currentTimeMillis() * 0.005);
        float r = 0.4f;
        float g = 0.0f;
        float b = 0.7f;

        // This is the same 33-step sweep as the ring, closing the disc at 2π. With alpha 1 and
        // pulse 1, the centre is drawn at alpha 0.6 and the rim at 0.3, so the pool fades outward.
        for (int i = 0; i <= segments; i++) {
            double angle = ((double) i / segments) * Math.PI * 2.0;

            // Border vertices
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            // Center vertex, repeated so the strip forms a fan
            buffer.m_252986_(matrix, (float) center.f_82479_, (float) center.f_82480_ + yOffset, (float) center.f_82481_)
                    .m_85950_(r, g, b, alpha * 0.6f * pulse)
                    .m_5752_();

            // Edge vertex
            buffer.m_252986_(matrix, (float) x, (float) center.f_82480_ + yOffset, (float) z)
                    .m_85950_(r * 0.5f, g, b * 0.5f, alpha * 0.3f * pulse)
                    .m_5752_();
        }
    }
}
