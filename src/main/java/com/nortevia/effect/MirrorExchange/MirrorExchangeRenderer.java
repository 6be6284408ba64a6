/*
 * Draws the ritual geometry for every active MirrorExchangeEffect instance once the translucent
 * blocks have rendered. Each instance gets three flat line circles that fade with its shape alpha.
 * It also gets a vertical glowing quad that grows during the first stage and shrinks during the
 * second. The render state is set to additive blending with no culling and no depth writes, and it
 * is restored before the handler returns. The pose stack is pushed and popped around the whole
 * pass.
 */
package com.nortevia.effect.MirrorExchange;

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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)

public class MirrorExchangeRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Runs in one render stage only, and skips all state changes when no ritual is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (MirrorExchangeEffect.getActiveRituals().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        // Translating by the negative camera position lets the vertices below be given in world
        // coordinates.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE gives additive blending, so the glow only brightens what is behind
        // it. With culling off, the quad is visible from both sides, and depth writes are off so
        // the effect does not hide geometry drawn after it.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 1. 同心圆边界
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // All circles from all rituals go into one DEBUG_LINES batch, where every pair of vertices
        // forms a separate segment.
        for (MirrorExchangeEffect.MirrorInstance ritual : MirrorExchangeEffect.getActiveRituals()) {
            renderConcentricCircles(buffer, matrix, ritual.getPos(), ritual.getShapeAlpha());
        }
        tesselator.m_85914_();

        // 2. 镜面
        for (MirrorExchangeEffect.MirrorInstance ritual : MirrorExchangeEffect.getActiveRituals()) {
            // Once age passes 80 the plane has shrunk to nothing and is skipped. Each plane gets
            // its own TRIANGLE_STRIP batch, because a single strip shared by several rituals would
            // join their quads with extra triangles.
            if (ritual.getAge() <= MirrorExchangeEffect.MIRROR_DURATION + MirrorExchangeEffect.SWAP_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderMirrorPlane(buffer, matrix, ritual.getPos(), ritual.getAge());
                tesselator.m_85914_();
            }
        }

        // Restores the state changes above, ending with the pop that matches the earlier push.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    // 渲染同心圆（外圆青色，中圆紫色，内圆青色）
    private static void renderConcentricCircles(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        int segments = 32;
        // 外圆 - 青色
        float cR = 0.0f, cG = 0.9f, cB = 0.9f;
        drawCircle(buffer, matrix, center, MirrorExchangeEffect.RADIUS_OUTER, segments, cR, cG, cB, alpha);
        // 中圆 - 紫色
        float pR = 0.6f, pG = 0.0f, pB = 0.9f;
        drawCircle(buffer, matrix, center, MirrorExchangeEffect.RADIUS_MID, segments, pR, pG, pB, alpha);
        // 内圆 - 青色
        drawCircle(buffer, matrix, center, MirrorExchangeEffect.RADIUS_INNER, segments, cR, cG, cB, alpha);
    }

    private static void drawCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius,
                                   int segments, float r, float g, float b, float alpha) {
        // Each circle is 32 chords between consecutive points on its circumference, giving 64 line
        // vertices. They sit 0.1 above the centre's height so they are not hidden in the floor.
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2.0;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2.0;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                    center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                    r, g, b, alpha);
        }
    }

    private static void renderMirrorPlane(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        // Progress rises from 0 to 1 over the first stage and falls back to 0 over the second. At
        // age 60, for example, swapProgress is 0.5, which gives a height of 2.0 and an alpha of
        // 0.3.
        float progress = 1.0f;
        if (age <= MirrorExchangeEffect.MIRROR_DURATION) {
            progress = age / (float) MirrorExchangeEffect.MIRROR_DURATION;
        } else {
            float swapProgress = (age - MirrorExchangeEffect.MIRROR_DURATION) / (float) MirrorExchangeEffect.SWAP_DURATION;
            progress = 1.0f - swapProgress;
        }
        double height = 4.0 * progress;
        double width = MirrorExchangeEffect.RADIUS_INNER;
        float alpha = 0.6f * progress;
        // Shimmer oscillates between 0.6 and 1.0, scaling the colour rather than the alpha.
        float shimmer = 0.8f + 0.2f * (float) Math.sin(age * 0.3);
        float r = 0.8f * shimmer, g = 0.9f * shimmer, b = 1.0f * shimmer;

        double x1 = center.f_82479_ - width, x2 = center.f_82479_ + width;
        double z = center.f_82481_;
        double y1 = center.f_82480_ + 0.5, y2 = center.f_82480_ + 0.5 + height;

        // The vertex order bottom-left, top-left, bottom-right, top-right makes the strip form two
        // triangles covering the quad. The bottom vertices use 40% of the alpha, so the plane
        // fades toward its base.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z).m_85950_(r, g, b, alpha * 0.4f).m_5752_();
        buffer.m_252986_(matrix, (float) x1, (float) y2, (float) z).m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y1, (float) z).m_85950_(r, g, b, alpha * 0.4f).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z).m_85950_(r, g, b, alpha).m_5752_();
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1,
                                double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
