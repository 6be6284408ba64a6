/*
 * Draws every active ShockwaveEffect wave as additive red crescent ribbons in world space, once
 * per frame after translucent blocks. onRenderLevel sets a camera-relative pose and blend state,
 * then for each wave calls renderDenseRibbon once per stored trail position and twice at the
 * current position: a wider band, then a smaller, thinner, brighter core. Each renderDenseRibbon
 * call builds and flushes one triangle strip, and the state changes made before the wave loop are
 * undone after it.
 */
package com.nortevia.effect.shockwave;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedList;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Renders the shockwave as a DENSE 3D slash ribbon - no lines, no streaks.
 * Shows multiple slash strips in arc formation at the front, fading trail behind.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShockwaveRenderer {

    private ShockwaveRenderer() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages, so filtering to this one keeps the ribbons to a
        // single draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        // Returning before any pose or state change leaves nothing to restore.
        if (ShockwaveEffect.getActiveShockwaves().isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cameraPos = event.getCamera().m_90583_();
        // Shifting by the negated camera position lets vertices be given in world coordinates.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour, so overlaps brighten; with depth writes off and culling
        // off, strips never hide each other and show from both sides.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Captured after the camera shift, so it carries that offset into every vertex.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tesselator = Tesselator.m_85913_();

        for (ShockwaveEffect.ShockwaveInstance wave : ShockwaveEffect.getActiveShockwaves()) {
            LinkedList<Vec3> trailHistory = wave.getTrailHistory();
            int trailSize = trailHistory.size();

            // Render trail behind (older = more faded)
            for (int i = 0; i < trailSize; i++) {
                Vec3 pastPos = trailHistory.get(i);
                // Alpha rises with list index from 0.15 toward 0.6: four entries give 0.15,
                // 0.2625, 0.375 and 0.4875. An empty list skips the loop, so there is no division
                // by zero.
                float trailFade = 0.15f + (0.45f * ((float) i / trailSize));

                renderDenseRibbon(tesselator, matrix, pastPos,
                    wave.getDirection(), wave.getArcHeight(), wave.getArcWidth(),
                    wave.getRibbonThickness(), 0.7f, 0.0f, 0.0f, trailFade);
            }

            // Render main leading slash (bright)
            renderDenseRibbon(tesselator, matrix, wave.getCurrentPos(),
                wave.getDirection(), wave.getArcHeight(), wave.getArcWidth(),
                wave.getRibbonThickness() * 1.5, 0.6f, 0.0f, 0.0f, 0.7f);

            // Render ultra-bright core
            renderDenseRibbon(tesselator, matrix, wave.getCurrentPos(),
                wave.getDirection(), wave.getArcHeight() * 0.85, wave.getArcWidth() * 0.85,
                wave.getRibbonThickness() * 0.5, 1.0f, 0.5f, 0.5f, 0.95f);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Undoes the setup before the loop; m_85849_ closes the m_85836_ opened at the top.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Render a DENSE ribbon - a solid curved strip of a single color.
     */
    private static void renderDenseRibbon(Tesselator tesselator, Matrix4f matrix,
                                         Vec3 center, Vec3 forward, double arcHeight,
                                         double arcWidth, double ribbonThickness,
                                         float r, float g, float b, float alpha) {
        Vector3f worldUp = new Vector3f(0, 1, 0);
        Vector3f forwardDir = new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_).normalize();
        // right is horizontal and perpendicular to forwardDir, and up lies in the plane of
        // forwardDir and world up, giving the ribbon its own frame.
        Vector3f right = new Vector3f(worldUp).cross(forwardDir).normalize();
        Vector3f up = new Vector3f(forwardDir).cross(right).normalize();

        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        // Create dense arc with many points
        int densePoints = 24;  // More points = denser appearance
        // There are 25 sections over t = 0..1. Height runs from -arcHeight/2 to +arcHeight/2 along
        // up, while sin(πt) bows the middle forward: at t = 0.25 a point sits 0.25·arcHeight below
        // center and about 0.71·arcWidth ahead, and at t = 0.5 it is a full arcWidth ahead.
        for (int i = 0; i <= densePoints; i++) {
            double t = (double) i / densePoints;
            double heightOffset = (t - 0.5) * arcHeight;
            double forwardOffset = Math.sin(t * Math.PI) * arcWidth;

            Vector3f localPos = new Vector3f(up).mul((float) heightOffset)
                .add(new Vector3f(forwardDir).mul((float) forwardOffset));

            Vec3 vertexPos = center.m_82520_(localPos.x, localPos.y, localPos.z);
            // The vertices sit ribbonThickness/2 either side along right, so the strip is
            // ribbonThickness wide and its 50 vertices form 24 quads.
            Vector3f offset = new Vector3f(right).mul((float) (ribbonThickness * 0.5));

            // Two vertices per cross-section - creates solid ribbon
            builder.m_252986_(matrix, (float) (vertexPos.f_82479_ - offset.x),
                         (float) (vertexPos.f_82480_ - offset.y),
                         (float) (vertexPos.f_82481_ - offset.z))
                   .m_85950_(r, g, b, alpha)
                   .m_5752_();

            builder.m_252986_(matrix, (float) (vertexPos.f_82479_ + offset.x),
                         (float) (vertexPos.f_82480_ + offset.y),
                         (float) (vertexPos.f_82481_ + offset.z))
                   .m_85950_(r, g, b, alpha)
                   .m_5752_();
        }

        // Each call finishes its own batch, so separate ribbons are never joined into one strip.
        tesselator.m_85914_();
    }
}
