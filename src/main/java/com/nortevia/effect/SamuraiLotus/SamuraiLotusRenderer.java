/*
 * Draws the blooming lotus shape for every queued instance past its impact phase, as additively
 * blended, translucent coloured triangles in world space. onRenderLevel acts once per frame at the
 * after-translucent-blocks stage. It sets blend, cull and depth state, writes all lotuses into one
 * triangle batch, then restores that state. renderLotus takes bloom and fade from the instance's
 * age and emits a golden core column plus two rings of eight petals. Each petal is shaped by
 * interpolating between a closed profile and an open one.
 */
package com.nortevia.effect.SamuraiLotus;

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
 * 狂骨第五式：武士莲 - 客户端渲染
 * 在 RenderLevelStageEvent.AFTER_TRANSLUCENT_BLOCKS 阶段渲染
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiLotusRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Other stages are skipped, so the geometry is drawn once per frame, after translucent
        // blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }
        // Returning before the push means no render state changes when nothing is active.
        if (SamuraiLotusEffect.getActiveLotuses().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // This push is balanced by the pop at the end, so any return added between the two would
        // leave the pose stack unbalanced.
        poseStack.m_85836_();

        // 将坐标系转换到世界坐标
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are given in absolute world coordinates, so translating by the negated camera
        // position makes them camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        
        RenderSystem.enableBlend();
        // 混合模式：SourceAlpha + One - 保持透明度效果同时增加亮度（加法混合）
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so petals and the core stay visible from both sides, whatever their
        // winding.
        RenderSystem.disableCull();
        // Depth writes are off so overlapping translucent triangles do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // One triangle-mode batch holds every lotus, so each helper must emit vertices in
        // multiples of three, and each vertex supplies a position followed by an RGBA colour.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        for (SamuraiLotusEffect.LotusInstance lotus : SamuraiLotusEffect.getActiveLotuses()) {
            // Only instances older than 30 ticks, that is, in bloom or linger, get geometry; the
            // earlier phases are particles only.
            if (lotus.getAge() > SamuraiLotusEffect.IGNITE_DURATION + SamuraiLotusEffect.IMPACT_DURATION) {
                renderLotus(buffer, matrix, lotus);
            }
        }

        tesselator.m_85914_();
        
        // State is restored in reverse order of setup, so later rendering sees depth writes,
        // culling and default blending again.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderLotus(BufferBuilder buffer, Matrix4f matrix, SamuraiLotusEffect.LotusInstance lotus) {
        float bloom = lotus.getBloomProgress();
        // Fade is capped at 0.9, and lotuses below 0.01 are skipped; at age 119 the alpha is (1 -
        // 59/60) * 0.9 ≈ 0.015, so it is still drawn.
        float alpha = lotus.getLingerAlpha() * 0.9f;
        if (alpha <= 0.01f) return;

        // The base is lifted 0.1 above the target position.
        Vec3 center = lotus.getTargetPos().m_82520_(0, 0.1, 0);

        // 1. 中央金色能量核心（气旋态）
        renderGoldenCore(buffer, matrix, center, bloom, alpha);

        // 2. 第一圈 8 瓣花瓣
        for (int i = 0; i < 8; i++) {
            double azimuth = (i / 8.0) * Math.PI * 2;
            drawPetal(buffer, matrix, center, azimuth, 1.0f, bloom, alpha);
        }

        // 3. 第二圈 8 瓣较大花瓣，与第一圈错开半个间隔
        for (int i = 0; i < 8; i++) {
            // The outer ring is offset by π/8 (22.5°), which is half the 45° spacing, and is 1.3
            // times larger, so its petals sit between those of the inner ring.
            double azimuth = (i / 8.0) * Math.PI * 2 + (Math.PI / 8.0);
            drawPetal(buffer, matrix, center, azimuth, 1.3f, bloom, alpha);
        }
    }

    private static void renderGoldenCore(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float bloom, float alpha) {
        // 高度从 1.5 增加到 2.5
        float height = 1.5f + bloom * 1.0f; 
        float radius = 0.6f;
        int segments = 16;
        
        // 动态颜色
        float pulse = 0.8f + 0.2f * (float)Math.sin(System.currentTimeMillis() * 0.01);
        float r = 1.0f * pulse;
        float g = 0.8f * pulse;
        float b = 0.2f * pulse;

        float cx = (float)center.f_82479_;
        float cy = (float)center.f_82480_;
        float cz = (float)center.f_82481_;

        // Each of the 16 segments emits 12 vertices: a bottom wedge, a top wedge and two side
        // triangles.
        for (int i = 0; i < segments; i++) {
            double a1 = (i / (double)segments) * Math.PI * 2;
            double a2 = ((i + 1) / (double)segments) * Math.PI * 2;

            float x1 = cx + (float)Math.cos(a1) * radius;
            float z1 = cz + (float)Math.sin(a1) * radius;
            float x2 = cx + (float)Math.cos(a2) * radius;
            float z2 = cz + (float)Math.sin(a2) * radius;

            // 底部
            buffer.m_252986_(matrix, cx, cy, cz).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x1, cy, z1).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, cy, z2).m_85950_(r, g, b, alpha).m_5752_();

            // 顶部
            buffer.m_252986_(matrix, cx, cy + height, cz).m_85950_(r, g, b, 0.0f).m_5752_();
            buffer.m_252986_(matrix, x2, cy + height, z2).m_85950_(r, g, b, 0.0f).m_5752_();
            buffer.m_252986_(matrix, x1, cy + height, z1).m_85950_(r, g, b, 0.0f).m_5752_();

            // 侧面
            buffer.m_252986_(matrix, x1, cy, z1).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, cy, z2).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, cy + height, z2).m_85950_(r, g, b, 0.0f).m_5752_();
            buffer.m_252986_(matrix, x1, cy, z1).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, cy + height, z2).m_85950_(r, g, b, 0.0f).m_5752_();
            buffer.m_252986_(matrix, x1, cy + height, z1).m_85950_(r, g, b, 0.0f).m_5752_();
        }
    }

    private static void drawPetal(BufferBuilder buffer, Matrix4f matrix, Vec3 center, 
                                  double azimuth, float sizeMultiplier, float bloom, float alpha) {
        // Four control points run along the petal; tVals is used only for the root-to-tip colour
        // gradient.
        float[] tVals = {0.0f, 0.3f, 0.7f, 1.0f};
        // The closed profile is a tall, narrow spike, and the open profile lies low and reaches
        // 4.5 outward; width is 0 at both ends, so the petal tapers to a point at root and tip.
        float[] closedX = {0, 0.1f, 0.2f, 0.3f};
        float[] closedY = {0, 1.5f, 3.0f, 4.0f};
        float[] closedW = {0, 0.4f, 0.3f, 0};
        
        float[] openX = {0, 1.2f, 3.0f, 4.5f};
        float[] openY = {0, 0.2f, 0.5f, 0.8f};
        float[] openW = {0, 1.2f, 1.0f, 0};
        
        float cosAz = (float)Math.cos(azimuth);
        float sinAz = (float)Math.sin(azimuth);

        float cx = (float)center.f_82479_;
        float cy = (float)center.f_82480_;
        float cz = (float)center.f_82481_;

        for (int i = 0; i < tVals.length - 1; i++) {
            // Each control point blends from closed to open by bloom and is then scaled by size;
            // at bloom 0.5 and size 1.0, point 1 becomes x 0.65, y 0.85 and width 0.8.
            float lx1 = (closedX[i] + (openX[i] - closedX[i]) * bloom) * sizeMultiplier;
            float ly1 = (closedY[i] + (openY[i] - closedY[i]) * bloom) * sizeMultiplier;
            float lw1 = (closedW[i] + (openW[i] - closedW[i]) * bloom) * sizeMultiplier;

            float lx2 = (closedX[i+1] + (openX[i+1] - closedX[i+1]) * bloom) * sizeMultiplier;
            float ly2 = (closedY[i+1] + (openY[i+1] - closedY[i+1]) * bloom) * sizeMultiplier;
            float lw2 = (closedW[i+1] + (openW[i+1] - closedW[i+1]) * bloom) * sizeMultiplier;

            // 颜色插值：从花瓣根部的红色过渡到尖端的金黄色
            float r1 = 0.8f + tVals[i] * 0.2f;        // 0.8 -> 1.0
            float g1 = 0.0f + tVals[i] * 0.8f;        // 0.0 -> 0.8
            float b1 = 0.1f - tVals[i] * 0.1f;        // 0.1 -> 0.0
            float r2 = 0.8f + tVals[i+1] * 0.2f;
            float g2 = 0.0f + tVals[i+1] * 0.8f;
            float b2 = 0.1f - tVals[i+1] * 0.1f;

            // World Pos P1: (x=lx1, z=-lw1)
            float p1x = cx + lx1 * cosAz - (-lw1) * sinAz;
            float p1y = cy + ly1;
            float p1z = cz + lx1 * sinAz + (-lw1) * cosAz;
            
            // World Pos P2: (x=lx2, z=-lw2)
            float p2x = cx + lx2 * cosAz - (-lw2) * sinAz;
            float p2y = cy + ly2;
            float p2z = cz + lx2 * sinAz + (-lw2) * cosAz;
            
            // World Pos P3: (x=lx1, z=+lw1)
            float p3x = cx + lx1 * cosAz - (lw1) * sinAz;
            float p3y = cy + ly1;
            float p3z = cz + lx1 * sinAz + (lw1) * cosAz;
            
            // World Pos P4: (x=lx2, z=+lw2)
            float p4x = cx + lx2 * cosAz - (lw2) * sinAz;
            float p4y = cy + ly2;
            float p4z = cz + lx2 * sinAz + (lw2) * cosAz;

            // Triangle 1: P1 -> P2 -> P4
            buffer.m_252986_(matrix, p1x, p1y, p1z).m_85950_(r1, g1, b1, alpha).m_5752_();
            buffer.m_252986_(matrix, p2x, p2y, p2z).m_85950_(r2, g2, b2, alpha).m_5752_();
            buffer.m_252986_(matrix, p4x, p4y, p4z).m_85950_(r2, g2, b2, alpha).m_5752_();

            // Triangle 2: P1 -> P4 -> P3
            buffer.m_252986_(matrix, p1x, p1y, p1z).m_85950_(r1, g1, b1, alpha).m_5752_();
            buffer.m_252986_(matrix, p4x, p4y, p4z).m_85950_(r2, g2, b2, alpha).m_5752_();
            buffer.m_252986_(matrix, p3x, p3y, p3z).m_85950_(r1, g1, b1, alpha).m_5752_();
        }
    }
}
