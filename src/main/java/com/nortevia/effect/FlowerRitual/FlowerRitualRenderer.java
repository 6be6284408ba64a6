/*
 * Draws the line and ring geometry that accompanies each running ritual, once per frame after
 * translucent blocks. It reads the same shared list the tick handler advances and picks what to
 * draw from each ritual's age: phase 1 rituals share one line batch, each phase 2 ritual gets its
 * own strip batch, and phase 3 rituals draw nothing here. Blend, cull and depth-write state are
 * changed for the draw and put back before returning.
 */
package com.nortevia.effect.FlowerRitual;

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
 * 花之仪式的2D几何线条渲染器。
 * 渲染三阶段特效：
 *   阶段1 (0-30tick)  - 绿荫像封几何结界（白色正方形+圆）
 *   阶段2 (30-90tick) - 绿荫波从中心扩散（白色发光圆环）
 *   阶段3 (90-190tick)- 残留生机（仅粒子，无线条）
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FlowerRitualRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame; without this filter the geometry would be
        // drawn once per stage.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // 仅当存在活跃的花之仪式时渲染
        if (FlowerRitualEffect.getActiveRituals().isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        // 以摄像机为原点渲染
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices below are built from absolute world coordinates, so this offset by the negated
        // camera position is what places them relative to the view.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // ===== 渲染状态设置 =====
        RenderSystem.enableBlend();
        // Source-alpha with ONE is additive blending: overlapping shapes brighten instead of
        // covering each other, and a falling alpha fades them toward nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes are off so these translucent shapes do not hide each other or later
        // geometry; culling is off so the flat ring shows from above and below.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken after the camera offset so the matrix includes it; every vertex in both phases
        // goes through this one matrix.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // ===== 阶段1：几何结界成型（DEBUG_LINES） =====
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (FlowerRitualEffect.FlowerRitualInstance ritual : FlowerRitualEffect.getActiveRituals()) {
            // Unlike the particle version, which grows in size, the lines are drawn full size and
            // fade in by alpha (0.5 at age 15). All qualifying rituals go into this single batch.
            if (ritual.getAge() <= FlowerRitualEffect.SYMBOL_DURATION) {
                renderGeometricSymbol(buffer, matrix, ritual.getPos(), ritual.getSymbolAlpha());
            }
        }
        tesselator.m_85914_();

        // ===== 阶段2：绿荫波扩散（TRIANGLE_STRIP） =====
        // Each ring gets its own TRIANGLE_STRIP batch, so separate rituals' rings are not
        // joined by stray triangles between them.
        for (FlowerRitualEffect.FlowerRitualInstance ritual : FlowerRitualEffect.getActiveRituals()) {
            // Rituals in the linger phase have negative wave alpha and are skipped.
            if (ritual.getAge() > FlowerRitualEffect.SYMBOL_DURATION && ritual.getWaveAlpha() > 0) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderBloomWave(buffer, matrix, ritual.getPos(),
                        ritual.getWaveRadius(), ritual.getWaveAlpha());
                tesselator.m_85914_();
            }
        }

        // ===== 恢复渲染状态 =====
        RenderSystem.depthMask(true);
        // Without these resets, later rendering would keep additive blending, no culling and no
        // depth writes.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    // =========================================================================
    // 阶段1渲染：绿荫像几何结界
    // =========================================================================

    /**
     * 渲染绿荫封像阵的 2D 线条（正方形与内圆）。
     *
     * @param buffer  顶点缓冲
     * @param matrix  变换矩阵
     * @param center  法阵中心位置
     * @param alpha   透明度 (0~1)
     */
    private static void renderGeometricSymbol(BufferBuilder buffer, Matrix4f matrix,
                                              Vec3 center, float alpha) {
        // Half-width of the square in blocks; the circle uses 70% of it, a radius of 2.8.
        double maxRadius = 4.0;

        // ===== 纯白色系 =====
        float r = 0.95f, g = 1.0f, b = 0.95f;

        // ===== 正方形（4条边） =====
        double[] squareX = { -maxRadius, maxRadius, maxRadius, -maxRadius };
        double[] squareZ = { -maxRadius, -maxRadius, maxRadius, maxRadius };
        // Edge i joins corner i to corner i+1, with the modulo wrapping the last edge back to the
        // first corner so the square closes.
        for (int i = 0; i < 4; i++) {
            double p1x = center.f_82479_ + squareX[i];
            double p1z = center.f_82481_ + squareZ[i];
            double p2x = center.f_82479_ + squareX[(i + 1) % 4];
            double p2z = center.f_82481_ + squareZ[(i + 1) % 4];
            addLine(buffer, matrix,
                    p1x, center.f_82480_ + 0.1, p1z,
                    p2x, center.f_82480_ + 0.1, p2z,
                    r, g, b, alpha);
        }

        // ===== 内圆 =====
        int segments = 32;
        double circleRadius = maxRadius * 0.7;
        // Each segment joins point i to point i+1, so the 32nd segment ends back at angle 2π and
        // the circle closes.
        for (int i = 0; i < segments; i++) {
            double angle1 = (i / (double) segments) * Math.PI * 2;
            double angle2 = ((i + 1) / (double) segments) * Math.PI * 2;
            double x1 = center.f_82479_ + Math.cos(angle1) * circleRadius;
            double z1 = center.f_82481_ + Math.sin(angle1) * circleRadius;
            double x2 = center.f_82479_ + Math.cos(angle2) * circleRadius;
            double z2 = center.f_82481_ + Math.sin(angle2) * circleRadius;
            addLine(buffer, matrix,
                    x1, center.f_82480_ + 0.1, z1,
                    x2, center.f_82480_ + 0.1, z2,
                    r, g, b, alpha);
        }
    }

    // =========================================================================
    // 阶段2渲染：绿荫波扩散
    // =========================================================================

    /**
     * 渲染绿荫波（发光的白色圆环，带绿色尾迹）。
     * 绿荫从中心向外扩散，逐渐消散。
     *
     * @param buffer 顶点缓冲
     * @param matrix 变换矩阵
     * @param center 法阵中心位置
     * @param radius 当前扩散半径
     * @param alpha  波的透明度 (逐渐消散)
     */
    private static void renderBloomWave(BufferBuilder buffer, Matrix4f matrix,
                                        Vec3 center, double radius, float alpha) {
        // With the shown caller this never returns early, since any age above 30 already gives a
        // radius of at least 16/60, about 0.27.
        if (radius < 0.1) return;

        int segments = 48;
        double thickness = 1.2;

        // 内波颜色：纯白色
        float innerR = 0.95f, innerG = 1.0f, innerB = 0.95f;
        // 外波拖尾：淡白绿色
        float outerR = 0.6f, outerG = 0.9f, outerB = 0.6f;

        // i runs 0 to 48 inclusive, so the last pair repeats angle 0 as 2π and closes the ring.
        // Each angle adds an inner then an outer vertex, and the strip turns the 98 vertices into
        // 96 triangles.
        for (int i = 0; i <= segments; i++) {
            double angle = (i / (double) segments) * Math.PI * 2;

            // 外环顶点
            double outerX = center.f_82479_ + Math.cos(angle) * (radius + thickness);
            double outerZ = center.f_82481_ + Math.sin(angle) * (radius + thickness);
            // 内环顶点
            double innerX = center.f_82479_ + Math.cos(angle) * (radius - thickness);
            // The band spans 1.2 blocks either side of the radius; at radius 8 it covers 6.8 to
            // 9.2.
            double innerZ = center.f_82481_ + Math.sin(angle) * (radius - thickness);

            // 内环（白色核心）
            buffer.m_252986_(matrix, (float) innerX, (float) center.f_82480_ + 0.15f, (float) innerZ)
                    .m_85950_(innerR, innerG, innerB, alpha)
                    .m_5752_();

            // 外环（绿色拖尾浅透明）
            buffer.m_252986_(matrix, (float) outerX, (float) center.f_82480_ + 0.15f, (float) outerZ)
                    .m_85950_(outerR, outerG, outerB, alpha * 0.4f)
                    .m_5752_();
        }
    }

    // =========================================================================
    // 辅助方法
    // =========================================================================

    /**
     * 向缓冲区添加一条彩色线段顶点。
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // Adds exactly two vertices, the pair DEBUG_LINES reads as one segment; any other count
        // would shift the pairing of every later segment.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1)
                .m_85950_(r, g, b, a)
                .m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }
}
