/*
 * Renders every active ShockwaveEffectHoly wave as additive gold crescent ribbons, once per frame
 * after translucent blocks. Each wave's trail positions are drawn faint, then two strips at the
 * current position: a wide amber band and a smaller near-white core. renderDenseRibbon flushes one
 * triangle strip per call, inside render state set before the wave loop and reset after it.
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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ShockwaveRendererHoly {

    private ShockwaveRendererHoly() {}

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Other stages of the same event return at once, giving one draw per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        // With no waves, no state is touched, so there is nothing to undo.
        if (ShockwaveEffectHoly.getActiveShockwaves().isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cameraPos = event.getCamera().m_90583_();
        // With the camera offset on the pose, wave positions can be used as world coordinates.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes stay off so overlapping translucent strips all show, and SRC_ALPHA, ONE
        // blending sums their colours.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        Tesselator tesselator = Tesselator.m_85913_();

        for (ShockwaveEffectHoly.ShockwaveInstance wave : ShockwaveEffectHoly.getActiveShockwaves()) {
            LinkedList<Vec3> trailHistory = wave.getTrailHistory();
            int trailSize = trailHistory.size();

            // Older trail entries are drawn more faded
            for (int i = 0; i < trailSize; i++) {
                Vec3 pastPos = trailHistory.get(i);
                // A trail of 5 gives 0.15, 0.24, 0.33, 0.42 and 0.51; 0.6 is never reached because
                // i stays below trailSize.
                float trailFade = 0.15f + (0.45f * ((float) i / trailSize));

                renderDenseRibbon(tesselator, matrix, pastPos,
                        wave.getDirection(), wave.getArcHeight(), wave.getArcWidth(),
                        wave.getRibbonThickness(), 1.0f, 0.72f, 0.18f, trailFade);
            }

            // Outer band: 1.5 times the thickness at alpha 0.72, drawn at the wave's current
            // position.
            renderDenseRibbon(tesselator, matrix, wave.getCurrentPos(),
                    wave.getDirection(), wave.getArcHeight(), wave.getArcWidth(),
                    wave.getRibbonThickness() * 1.5, 0.95f, 0.62f, 0.08f, 0.72f);

            // Core: a shorter, shallower crescent at half thickness, nearly white and almost
            // opaque.
            renderDenseRibbon(tesselator, matrix, wave.getCurrentPos(),
                    wave.getDirection(), wave.getArcHeight() * 0.85, wave.getArcWidth() * 0.85,
                    wave.getRibbonThickness() * 0.5, 1.0f, 0.96f, 0.72f, 0.98f);
        }

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // The reset mirrors the setup, and m_85849_ matches the m_85836_ call at the top.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderDenseRibbon(Tesselator tesselator, Matrix4f matrix,
                                          Vec3 center, Vec3 forward, double arcHeight,
                                          double arcWidth, double ribbonThickness,
                                          float r, float g, float b, float alpha) {
        Vector3f worldUp = new Vector3f(0, 1, 0);
        Vector3f forwardDir = new Vector3f((float) forward.f_82479_, (float) forward.f_82480_, (float) forward.f_82481_).normalize();
        // worldUp × forwardDir gives a horizontal sideways axis, and crossing forward with it
        // gives an up axis that tilts with the travel direction.
        Vector3f right = new Vector3f(worldUp).cross(forwardDir).normalize();
        Vector3f up = new Vector3f(forwardDir).cross(right).normalize();

        BufferBuilder builder = tesselator.m_85915_();
        builder.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        int densePoints = 24;
        // i runs 0..24 inclusive, giving 25 sections. At t = 0.75, heightOffset is 0.25·arcHeight
        // and forwardOffset is about 0.71·arcWidth, mirroring t = 0.25 above center.
        for (int i = 0; i <= densePoints; i++) {
            double t = (double) i / densePoints;
            double heightOffset = (t - 0.5) * arcHeight;
            double forwardOffset = Math.sin(t * Math.PI) * arcWidth;

            Vector3f localPos = new Vector3f(up).mul((float) heightOffset)
                    .add(new Vector3f(forwardDir).mul((float) forwardOffset));

            Vec3 vertexPos = center.m_82520_(localPos.x, localPos.y, localPos.z);
            Vector3f offset = new Vector3f(right).mul((float) (ribbonThickness * 0.5));

            // Each section adds its left edge, then its right edge; in strip order, each new pair
            // closes one quad with the previous pair.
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

        // Flushing here ends this strip, so the next ribbon starts a fresh one.
        tesselator.m_85914_();
    }
}
