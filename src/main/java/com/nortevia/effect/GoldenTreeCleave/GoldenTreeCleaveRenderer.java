/*
 * Draws the arc and trench of each active cleave in world space after translucent blocks, reading
 * the list that GoldenTreeCleaveEffect keeps. onRenderLevel sets additive blending with culling
 * and depth writes off. It draws all arcs in one line batch and each trench as its own triangle
 * strip, then restores the render state and the pose. renderCleaveArc traces a quadratic curve
 * through bezierCurve and emits it as line pairs via addLine. renderMoltenTrench emits one
 * four-vertex quad whose brightness pulses with age.
 */
package com.nortevia.effect.GoldenTreeCleave;

import java.util.List;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenTreeCleaveRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this stage is handled, so the effect is drawn once per frame after translucent
        // blocks rather than at every stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) return;

        List<GoldenTreeCleaveEffect.CleaveInstance> cleaves = GoldenTreeCleaveEffect.getActiveCleaves();
        if (cleaves.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end so the camera translation does not leak into later
        // rendering.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Shifting by minus the camera position lets vertices be given in world coordinates.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // SRC_ALPHA with ONE adds color onto whatever is behind, so overlapping parts glow
        // brighter. Culling is off so quads show from both sides. Depth writes are off so the
        // effect does not hide things drawn after it.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // All arcs in the cleave phase (ages 41–60) share one DEBUG_LINES batch, in which each
        // pair of vertices forms a separate segment.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (GoldenTreeCleaveEffect.CleaveInstance c : cleaves) {
            if (c.getAge() > GoldenTreeCleaveEffect.WINDUP_DURATION &&
                    c.getAge() <= GoldenTreeCleaveEffect.WINDUP_DURATION + GoldenTreeCleaveEffect.CLEAVE_DURATION) {
                renderCleaveArc(buffer, matrix, c);
            }
        }
        // The wide line width is set only around this draw and reset to 1 right after, so other
        // line drawing is unaffected.
        RenderSystem.lineWidth(12.0F);
        tesselator.m_85914_();
        RenderSystem.lineWidth(1.0F);

        // Each trench gets its own TRIANGLE_STRIP batch, because one strip across instances would
        // join one trench's last vertices to the next trench's first. During the cleave phase
        // getTrenchAlpha returns 0, so no trench vertices are added until age 61.
        for (GoldenTreeCleaveEffect.CleaveInstance c : cleaves) {
            if (c.getAge() > GoldenTreeCleaveEffect.WINDUP_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderMoltenTrench(buffer, matrix, c);
                tesselator.m_85914_();
            }
        }

        // Undoes the setup in reverse order.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderCleaveArc(BufferBuilder buffer, Matrix4f matrix,
                                        GoldenTreeCleaveEffect.CleaveInstance c) {
        float progress = c.getCleaveProgress();
        // The arc starts 25 blocks above the boss and ends at the target, with the control point
        // 10 blocks above the midpoint. Example: boss and target both at y 64 give start y 89 and
        // control y 86.5. The halfway point is then at y 0.25·89 + 0.5·86.5 + 0.25·64 = 81.5.
        Vec3 startPos = c.getBossPos().m_82520_(0, 25, 0);
        Vec3 endPos = c.getTargetPos();
        Vec3 midPos = startPos.m_165921_(endPos, 0.5).m_82520_(0, 10, 0);

        float r = 1.0f, g = 0.9f, b = 0.3f;
        // The arc fades as it extends and reaches alpha 0 at progress 1, which is age 60.
        float alpha = 1.0f - progress;

        // Draw only the part of the arc reached so far, cutting the last segment at the progress point
        int segments = 14;
        for (int i = 0; i < segments; i++) {
            double t1 = (double) i / segments;
            double t2 = (double) (i + 1) / segments;
            Vec3 p1 = bezierCurve(startPos, midPos, endPos, t1);
            Vec3 p2 = bezierCurve(startPos, midPos, endPos, t2);

            // Example at progress 0.5: segments 0–6 end at or before t = 7/14 = 0.5 and are drawn
            // whole. Segment 7 starts at 0.5 and is cut at 0.5, giving a zero-length line, and
            // later segments are skipped.
            if (t1 <= progress && t2 <= progress) {
                addLine(buffer, matrix, p1.f_82479_, p1.f_82480_, p1.f_82481_, p2.f_82479_, p2.f_82480_, p2.f_82481_, r, g, b, alpha);
            } else if (t1 <= progress) {
                Vec3 pCut = bezierCurve(startPos, midPos, endPos, progress);
                addLine(buffer, matrix, p1.f_82479_, p1.f_82480_, p1.f_82481_, pCut.f_82479_, pCut.f_82480_, pCut.f_82481_, r, g, b, alpha);
            }
        }
    }

    // Point on a quadratic Bezier curve at parameter t
    private static Vec3 bezierCurve(Vec3 start, Vec3 control, Vec3 end, double t) {
        // At t = 0 the result is start and at t = 1 it is end. The control point bends the curve
        // but is not on it.
        double u = 1 - t;
        double tt = t * t;
        double uu = u * u;
        double x = uu * start.f_82479_ + 2 * u * t * control.f_82479_ + tt * end.f_82479_;
        double y = uu * start.f_82480_ + 2 * u * t * control.f_82480_ + tt * end.f_82480_;
        double z = uu * start.f_82481_ + 2 * u * t * control.f_82481_ + tt * end.f_82481_;
        return new Vec3(x, y, z);
    }

    private static void renderMoltenTrench(BufferBuilder buffer, Matrix4f matrix,
                                           GoldenTreeCleaveEffect.CleaveInstance c) {
        float alpha = c.getTrenchAlpha();
        // Skips nearly invisible trenches, which covers every age up to 60 and age 130.
        if (alpha <= 0.01f) return;

        Vec3 start = c.getTrenchStart();
        Vec3 end = c.getTrenchEnd();
        Vec3 perp = c.getPerpendicular();

        // Half of TRENCH_WIDTH on each side of the centerline, so the quad is 8 blocks wide, or
        // less when perpendicular is shorter than 1.
        double width = GoldenTreeCleaveEffect.TRENCH_WIDTH / 2;

        Vec3 p1 = start.m_82549_(perp.m_82490_(width));
        Vec3 p2 = start.m_82546_(perp.m_82490_(width));
        Vec3 p3 = end.m_82549_(perp.m_82490_(width));
        Vec3 p4 = end.m_82546_(perp.m_82490_(width));

        // pulse swings between 0.6 and 1.0 with a period of about 21 ticks (2π / 0.3) and scales
        // every color below.
        float pulse = 0.8f + 0.2f * (float)Math.sin(c.getAge() * 0.3);

        float rCenter = 1.0f * pulse;
        float gCenter = 0.95f * pulse;
        float bCenter = 0.6f * pulse;
        float rEdge = 0.8f * pulse;
        float gEdge = 0.3f * pulse;
        float bEdge = 0.0f;

        // The vertex order start+perp, start−perp, end+perp, end−perp makes the strip's two
        // triangles cover one quad. The start edge gets the darker edge color at 60% alpha and the
        // end edge the bright center color, so the gradient runs along the trench, not across it.
        // The 0.05 lift keeps the quad just above the trench's own height.
        buffer.m_252986_(matrix, (float)p1.f_82479_, (float)(start.f_82480_ + 0.05), (float)p1.f_82481_)
                .m_85950_(rEdge, gEdge, bEdge, alpha * 0.6f).m_5752_();
        buffer.m_252986_(matrix, (float)p2.f_82479_, (float)(start.f_82480_ + 0.05), (float)p2.f_82481_)
                .m_85950_(rEdge, gEdge, bEdge, alpha * 0.6f).m_5752_();

        buffer.m_252986_(matrix, (float)p3.f_82479_, (float)(end.f_82480_ + 0.05), (float)p3.f_82481_)
                .m_85950_(rCenter, gCenter, bCenter, alpha).m_5752_();

        buffer.m_252986_(matrix, (float)p4.f_82479_, (float)(end.f_82480_ + 0.05), (float)p4.f_82481_)
                .m_85950_(rCenter, gCenter, bCenter, alpha).m_5752_();
    }

    /**
     * Writes one segment as two vertices of the same color, matching the pairing that DEBUG_LINES
     * expects.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
