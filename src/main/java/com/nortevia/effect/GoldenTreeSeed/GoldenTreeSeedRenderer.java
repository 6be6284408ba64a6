/*
 * Draws solid geometry to go with GoldenTreeSeedEffect's particles, reading each live seed's age
 * and phase progress through getActiveSeeds after translucent blocks are rendered. In one pass
 * with additive blending, no culling and no depth writes, it first fills a triangle batch: a
 * spinning octahedron for seeds still descending, and vertical wall strips along the root chains
 * for later seeds. It then fills a line batch with expanding rings for detonating seeds. The
 * blend, cull and depth-write settings are reset at the end, and the pose pushed at the start is
 * popped.
 */
package com.nortevia.effect.GoldenTreeSeed;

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

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class GoldenTreeSeedRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Other stages return at once, so the geometry is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (Minecraft.m_91087_().f_91073_ == null
                || Minecraft.m_91087_().f_91074_ == null) {
            return;
        }
        // Returning on an empty list avoids building empty batches and changing render state.
        if (GoldenTreeSeedEffect.getActiveSeeds().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Matched by m_85849_ at the end, so the camera offset below does not carry over to later
        // rendering.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Shifting by the negated camera position lets the helpers pass absolute world coordinates
        // as vertices.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE is additive: colours add onto what lies behind them, so overlapping
        // faces brighten rather than hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off, so faces show from either side regardless of their vertex order.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken once after the translate, so every vertex in both batches uses the camera-relative
        // transform.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 1. 绘制种子及树根迷宫 (三角形)
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);

        // The two age tests never overlap, so each seed adds at most one of the two shapes to this
        // batch.
        for (GoldenTreeSeedEffect.SeedInstance s : GoldenTreeSeedEffect.getActiveSeeds()) {
            if (s.getAge() <= GoldenTreeSeedEffect.DESCENT_DURATION) {
                renderFallingSeed(buffer, matrix, s);
            }
            if (s.getAge() > GoldenTreeSeedEffect.DESCENT_DURATION) {
                renderRootMaze(buffer, matrix, s);
            }
        }
        // Ends and draws the triangle batch before the same buffer is restarted for lines.
        tesselator.m_85914_();

        // 2. 绘制治愈爆炸冲击波 (线条)
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (GoldenTreeSeedEffect.SeedInstance s : GoldenTreeSeedEffect.getActiveSeeds()) {
            // Only seeds older than 140 ticks draw rings.
            if (s.getAge() > GoldenTreeSeedEffect.DESCENT_DURATION + GoldenTreeSeedEffect.ROOTING_DURATION) {
                renderDetonationWaves(buffer, matrix, s);
            }
        }
        tesselator.m_85914_();

        // Resets the state changed above; the line width is reset inside renderDetonationWaves.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * 渲染坠落中的种子
     */
    private static void renderFallingSeed(BufferBuilder buffer, Matrix4f matrix, GoldenTreeSeedEffect.SeedInstance s) {
        // Uses the same height formula as spawnDescent, so the octahedron tracks the particle
        // column.
        float progress = s.getDescentProgress();
        double seedY = s.getPos().f_82480_ + 60.0 - (progress * 60.0);

        // 种子本体 — 一个发光的八面体
        float r = 1.0f, g = 0.95f, b = 0.6f;
        float alpha = 0.95f;
        float size = 3.0f;

        float x = (float) s.getPos().f_82479_;
        float y = (float) seedY;
        float z = (float) s.getPos().f_82481_;

        // Spins 0.05 rad per tick, about 3 rad over the 60-tick fall.
        float theta = s.getAge() * 0.05f;
        float cos = (float) Math.cos(theta);
        float sin = (float) Math.sin(theta);

        // 八面体的六个顶点，水平四点绕 Y 轴旋转
        Vec3 top = new Vec3(x, y + size, z);
        Vec3 bottom = new Vec3(x, y - size, z);
        // p1/p2 and p3/p4 are opposite pairs on a radius-3 circle, 90° apart, and together form
        // the octahedron's equator.
        Vec3 p1 = new Vec3(x + size * cos, y, z + size * sin);
        Vec3 p2 = new Vec3(x - size * cos, y, z - size * sin);
        Vec3 p3 = new Vec3(x - size * sin, y, z + size * cos);
        Vec3 p4 = new Vec3(x + size * sin, y, z - size * cos);

        // 绘制 8 个三角面
        addTriangle(buffer, matrix, top, p1, p3, r, g, b, alpha);
        addTriangle(buffer, matrix, top, p3, p2, r, g, b, alpha);
        addTriangle(buffer, matrix, top, p2, p4, r, g, b, alpha);
        addTriangle(buffer, matrix, top, p4, p1, r, g, b, alpha);
        // The lower four faces use 80% of the colour, so the two halves read apart.
        addTriangle(buffer, matrix, bottom, p3, p1, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
        addTriangle(buffer, matrix, bottom, p2, p3, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
        addTriangle(buffer, matrix, bottom, p4, p2, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
        addTriangle(buffer, matrix, bottom, p1, p4, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
    }

    /**
     * 渲染地面的三角面根系迷宫
     */
    private static void renderRootMaze(BufferBuilder buffer, Matrix4f matrix, GoldenTreeSeedEffect.SeedInstance s) {
        // progress is 0 until age 60 and reaches 1 at age 140; detProgress then runs from 0 to 1
        // over ages 141–200.
        float progress = s.getRootingProgress();
        float detProgress = s.getDetonationProgress();

        // 爆发时快速淡出
        float alpha = 0.9f;
        // Alpha falls linearly during detonation; detProgress 0.5 gives 0.45. At age 200 alpha is
        // 0 and the 0.01 check skips the walls.
        if (detProgress > 0f) {
             alpha = 0.9f * (1.0f - detProgress);
        }
        if (alpha <= 0.01f) return;

        // The colour pulses between 0.6 and 1.0 of its base, with a period of about 31 ticks (2π /
        // 0.2).
        float pulse = 0.8f + 0.2f * (float)Math.sin(s.getAge() * 0.2);
        float r = 0.9f * pulse, g = 0.6f * pulse, b = 0.1f * pulse;

        // During detonation a fixed pale colour replaces the pulsing one.
        if (detProgress > 0f) {
            r = 1.0f; g = 1.0f; b = 0.8f;
        }

        for (GoldenTreeSeedEffect.RootPath root : s.getRoots()) {
            // Nodes are counted as in spawnRooting, and n visible nodes give n − 1 segments. Walls
            // therefore first appear at rootAge 23, when (int)(7 × 23/80) = 2.
            int segmentsToDraw = (int) (root.nodes.size() * progress);

            for (int i = 0; i < segmentsToDraw - 1; i++) {
                Vec3 n1 = root.nodes.get(i);
                Vec3 n2 = root.nodes.get(i+1);

                // 计算与线段垂直的方向以产生宽度
                Vec3 dir = n2.m_82546_(n1).m_82541_();
                // dir keeps its Y component, so this offset is 1.5 times the horizontal share of
                // the unit direction, slightly under 1.5 when the two nodes differ in height.
                Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(1.5);

                Vec3 p1 = n1.m_82549_(perp);
                Vec3 p2 = n1.m_82546_(perp);
                Vec3 p3 = n2.m_82549_(perp);
                Vec3 p4 = n2.m_82546_(perp);

                // 各点在种子落点高度上的对应点
                Vec3 ground1 = new Vec3(p1.f_82479_, s.getPos().f_82480_, p1.f_82481_);
                // Ground points take the seed's Y, so each wall spans from there up to the node
                // heights, 1–4 units above.
                Vec3 ground2 = new Vec3(p2.f_82479_, s.getPos().f_82480_, p2.f_82481_);
                Vec3 ground3 = new Vec3(p3.f_82479_, s.getPos().f_82480_, p3.f_82481_);
                Vec3 ground4 = new Vec3(p4.f_82479_, s.getPos().f_82480_, p4.f_82481_);

                // 两侧各由两个三角面构成一面竖直的墙
                addTriangle(buffer, matrix, ground1, p1, p3, r, g, b, alpha);
                addTriangle(buffer, matrix, ground1, p3, ground3, r, g, b, alpha);
                addTriangle(buffer, matrix, ground2, ground4, p4, r, g, b, alpha);
                addTriangle(buffer, matrix, ground2, p4, p2, r, g, b, alpha);
            }
        }
    }

    /**
     * 渲染治愈爆炸冲击波 (扩散的圆环)
     */
    private static void renderDetonationWaves(BufferBuilder buffer, Matrix4f matrix, GoldenTreeSeedEffect.SeedInstance s) {
        float progress = s.getDetonationProgress();

        for (int i = 0; i < 2; i++) {
            // The second ring trails the first by 0.15 progress (9 ticks). At progress 0.5 the
            // radii are 26 and 18.2, with alpha 0.5 and 0.65.
            float waveProgress = progress - i * 0.15f;
            // A ring is skipped until its own progress turns positive.
            if (waveProgress <= 0f || waveProgress > 1f) continue;

            double radius = GoldenTreeSeedEffect.MAZE_RADIUS * waveProgress;
            float alpha = 1.0f - waveProgress;
            float r = 1.0f, g = 0.9f, b = 0.5f;

            // 以线段绘制一个水平圆环
            RenderSystem.lineWidth(8.0f);
            // 28 chords approximate the circle, each spanning 2π/28 ≈ 0.224 rad, one unit above
            // the seed's Y.
            int segments = 28;
            for (int j = 0; j < segments; j++) {
                double a1 = (j / (double)segments) * Math.PI * 2;
                double a2 = ((j + 1) / (double)segments) * Math.PI * 2;

                addLine(buffer, matrix,
                        s.getPos().f_82479_ + Math.cos(a1) * radius, s.getPos().f_82480_ + 1, s.getPos().f_82481_ + Math.sin(a1) * radius,
                        s.getPos().f_82479_ + Math.cos(a2) * radius, s.getPos().f_82480_ + 1, s.getPos().f_82481_ + Math.sin(a2) * radius,
                        r, g, b, alpha);
            }
            RenderSystem.lineWidth(1.0f);
        }
    }

    /**
     * Writes three vertices of one colour, transformed by matrix, into the TRIANGLES batch begun
     * in onRenderLevel.
     */
    private static void addTriangle(BufferBuilder buffer, Matrix4f matrix, Vec3 v1, Vec3 v2, Vec3 v3, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)v1.f_82479_, (float)v1.f_82480_, (float)v1.f_82481_).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)v2.f_82479_, (float)v2.f_82480_, (float)v2.f_82481_).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)v3.f_82479_, (float)v3.f_82480_, (float)v3.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Writes two vertices per call into the DEBUG_LINES batch.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
