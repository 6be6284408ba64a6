/*
 * Draws the flat geometry for each queued shockwave, reading the same list and stage timing that
 * the effect class ticks. Once per frame, after translucent blocks, it shifts the pose by the
 * negative camera position so shapes can be placed in world coordinates. It then switches to
 * additive blending with culling and depth writes off, and draws two passes. The first pass puts
 * every ring outline into one line draw, and the second draws each filled disc or band as its own
 * triangle strip, chosen by the instance's age: flare ring and core up to age 20, blast band from
 * 21 to 40, and aftermath ring and disc after 40.
 */
package com.nortevia.effect.HollowAngelShockwave;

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
 * Renderer for Hollow Angel's shockwave.
 * Phase 1: Holy energy flare
 * Phase 2: Void shockwave blast
 * Phase 3: Corrupted residue
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class HollowAngelShockwaveRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The empty check skips every state change on frames with no active shockwave.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (HollowAngelShockwaveEffect.getActiveShockwaves().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end, so the camera translation does not leak out of this
        // handler.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // A destination factor of one adds colours onto the scene, so zero-alpha vertices
        // contribute nothing and overlapping shapes brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so the flat shapes show from above and below, and depth writes are off so
        // these overlays do not hide one another.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken once after the camera translation and shared by every shape in both passes.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Render outlines for each phase
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // Segments from every instance share one batch because each vertex pair is an independent
        // segment; no outline is drawn during the blast stage.
        for (HollowAngelShockwaveEffect.ShockwaveInstance sw : HollowAngelShockwaveEffect.getActiveShockwaves()) {
            if (sw.getAge() <= HollowAngelShockwaveEffect.FLARE_DURATION) {
                renderFlareRing(buffer, matrix, sw);
            }
            if (sw.getAge() > HollowAngelShockwaveEffect.FLARE_DURATION + HollowAngelShockwaveEffect.BLAST_DURATION) {
                renderAftermathRing(buffer, matrix, sw);
            }
        }
        // Ends and draws the line batch, freeing the buffer for the strip passes.
        tesselator.m_85914_();

        // Solid surfaces, each drawn as its own strip so that separate strips are not joined
        for (HollowAngelShockwaveEffect.ShockwaveInstance sw : HollowAngelShockwaveEffect.getActiveShockwaves()) {
            if (sw.getAge() <= HollowAngelShockwaveEffect.FLARE_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderFlareCore(buffer, matrix, sw);
                tesselator.m_85914_();
            }
            // The blast band covers ages 21 to 40 only, matching the blast particles.
            if (sw.getAge() > HollowAngelShockwaveEffect.FLARE_DURATION &&
                sw.getAge() <= HollowAngelShockwaveEffect.FLARE_DURATION + HollowAngelShockwaveEffect.BLAST_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderBlastShockwave(buffer, matrix, sw);
                tesselator.m_85914_();
            }
            if (sw.getAge() > HollowAngelShockwaveEffect.FLARE_DURATION + HollowAngelShockwaveEffect.BLAST_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderAftermathDisc(buffer, matrix, sw);
                tesselator.m_85914_();
            }
        }

        // Restores depth writes, culling and the default blend so later rendering is unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderFlareRing(BufferBuilder buffer, Matrix4f matrix,
                                         HollowAngelShockwaveEffect.ShockwaveInstance sw) {
        // A freshly queued instance at age 0 gives progress 0, so the ring has zero radius and
        // zero alpha until its first tick.
        float progress = sw.getFlareProgress();
        double radius = 3.0 * progress;

        float r = 1.0f, g = 0.9f, b = 0.5f;
        // Alpha grows with the radius: at progress 0.5 the ring has a 1.5-block radius and alpha
        // 0.45.
        float alpha = 0.9f * progress;

        RenderSystem.lineWidth(5.0f);
        int segments = 32;
        // Each of the 32 segments joins angle i to angle i + 1, and the last one ends at 2π, back
        // at the first point, which closes the ring.
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double)(i + 1) / segments * Math.PI * 2;

            addLine(buffer, matrix,
                sw.getPos().f_82479_ + Math.cos(angle1) * radius, sw.getPos().f_82480_ + 1.5, sw.getPos().f_82481_ + Math.sin(angle1) * radius,
                sw.getPos().f_82479_ + Math.cos(angle2) * radius, sw.getPos().f_82480_ + 1.5, sw.getPos().f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha
            );
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderFlareCore(BufferBuilder buffer, Matrix4f matrix,
                                         HollowAngelShockwaveEffect.ShockwaveInstance sw) {
        float progress = sw.getFlareProgress();
        double radius = 2.5 * progress;

        float r = 1.0f, g = 1.0f, b = 0.9f;
        float alpha = 0.8f * progress;

        int segments = 32;
        // The inclusive bound emits 33 centre/rim pairs, repeating angle 0 at the end to close the
        // disc.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = sw.getPos().f_82479_ + Math.cos(angle) * radius;
            double z = sw.getPos().f_82481_ + Math.sin(angle) * radius;

            // Alternating centre and rim vertices in a strip gives wedge triangles between
            // successive rim points plus zero-area triangles that repeat the centre, and the
            // colour fades from the centre alpha to 0 at the rim.
            buffer.m_252986_(matrix, (float) sw.getPos().f_82479_, (float)(sw.getPos().f_82480_ + 1.5), (float) sw.getPos().f_82481_)
                  .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float)(sw.getPos().f_82480_ + 1.5f), (float) z)
                  .m_85950_(r, g, b, 0.0f).m_5752_();
        }
    }

    private static void renderBlastShockwave(BufferBuilder buffer, Matrix4f matrix,
                                              HollowAngelShockwaveEffect.ShockwaveInstance sw) {
        float progress = sw.getBlastProgress();
        double radius = HollowAngelShockwaveEffect.BLAST_RADIUS * progress;
        // The band straddles the moving radius and thins as it grows: at progress 0.5, radius 5
        // and thickness 1.25 give a band from 3.75 to 6.25 blocks at alpha 0.5.
        double thickness = 2.5 * (1.0f - progress);

        // Dark purple/black shockwave
        float r = 0.1f, g = 0.0f, b = 0.2f;
        float alpha = 1.0f - progress;

        int segments = 48;
        // The strip alternates outer and inner points over 49 angles, repeating angle 0 at the end
        // to close the band.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double outerX = sw.getPos().f_82479_ + Math.cos(angle) * (radius + thickness);
            double outerZ = sw.getPos().f_82481_ + Math.sin(angle) * (radius + thickness);
            double innerX = sw.getPos().f_82479_ + Math.cos(angle) * (radius - thickness);
            double innerZ = sw.getPos().f_82481_ + Math.sin(angle) * (radius - thickness);

            // The outer edge is purple at 60% of the band alpha and the inner edge white at full
            // alpha, so the band brightens on its inner side.
            buffer.m_252986_(matrix, (float) outerX, (float)(sw.getPos().f_82480_ + 1.5f), (float) outerZ)
                  .m_85950_(0.2f, 0.0f, 0.4f, alpha * 0.6f).m_5752_();
            buffer.m_252986_(matrix, (float) innerX, (float)(sw.getPos().f_82480_ + 1.5f), (float) innerZ)
                  .m_85950_(1.0f, 1.0f, 1.0f, alpha).m_5752_();
        }
    }

    private static void renderAftermathRing(BufferBuilder buffer, Matrix4f matrix,
                                             HollowAngelShockwaveEffect.ShockwaveInstance sw) {
        float alpha = sw.getAftermathAlpha();
        // The aftermath outline stays at the full blast radius and only fades, drawn at half the
        // aftermath alpha just above the base height.
        double radius = HollowAngelShockwaveEffect.BLAST_RADIUS;

        float r = 0.2f, g = 0.2f, b = 0.25f;

        RenderSystem.lineWidth(2.0f);
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double)(i + 1) / segments * Math.PI * 2;

            addLine(buffer, matrix,
                sw.getPos().f_82479_ + Math.cos(angle1) * radius, sw.getPos().f_82480_ + 0.1, sw.getPos().f_82481_ + Math.sin(angle1) * radius,
                sw.getPos().f_82479_ + Math.cos(angle2) * radius, sw.getPos().f_82480_ + 0.1, sw.getPos().f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha * 0.5f
            );
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderAftermathDisc(BufferBuilder buffer, Matrix4f matrix,
                                             HollowAngelShockwaveEffect.ShockwaveInstance sw) {
        // Centre alpha is 40% of the aftermath fade; at age 60 that is (1 - 20/40) × 0.4 = 0.2.
        float alpha = sw.getAftermathAlpha() * 0.4f;
        double radius = HollowAngelShockwaveEffect.BLAST_RADIUS;

        float r = 0.05f, g = 0.0f, b = 0.1f;

        int segments = 48;
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = sw.getPos().f_82479_ + Math.cos(angle) * radius;
            double z = sw.getPos().f_82481_ + Math.sin(angle) * radius;

            // The disc sits at 0.05 above the base, just under the aftermath ring at 0.1, and its
            // black zero-alpha rim adds nothing under additive blending, so the disc fades out
            // toward its edge.
            buffer.m_252986_(matrix, (float) sw.getPos().f_82479_, (float)(sw.getPos().f_82480_ + 0.05), (float) sw.getPos().f_82481_)
                  .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float)(sw.getPos().f_82480_ + 0.05), (float) z)
                  .m_85950_(0, 0, 0, 0).m_5752_();
        }
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                 double x1, double y1, double z1, double x2, double y2, double z2,
                                 float r, float g, float b, float a) {
        // Both vertices get the same colour, and in the line batch each such pair is one separate
        // segment, which lets rings from several instances share a single draw.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
