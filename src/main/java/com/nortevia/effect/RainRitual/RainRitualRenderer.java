/*
 * Draws shapes for each ritual in the shared list of RainRitualEffect at the
 * after-translucent-blocks stage. One line batch holds both ground circles of every ritual. Then,
 * per ritual, a translucent core strip is drawn during the spiral phase and a cloud disc from the
 * spiral phase on, each in its own strip. Blend, cull and depth-write state is set once for all
 * batches and reset at the end. Sizes, timings and fades are derived from the same constants and
 * ages as the particles, so the two stay in step.
 */
package com.nortevia.effect.RainRitual;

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
public class RainRitualRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages; only this one draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        var ritualsList = RainRitualEffect.getActiveRituals();
        // Returns before touching the pose or render state, so nothing needs restoring.
        if (ritualsList.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        // 移动到相机坐标系
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices below are in world coordinates; shifting by the negated camera position makes
        // them relative to the camera.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // --- 统一渲染环境设置 ---
        RenderSystem.enableBlend();
        // Additive blending: the source colour scaled by its alpha is added to what is behind, so
        // overlaps brighten and alpha 0 adds nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so the strips show from both sides. Depth writes are off so the
        // translucent shapes do not hide one another.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        var matrix = poseStack.m_85850_().m_252922_();

        // 1. 渲染地面 AOE 同心圆
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // All rituals share one line batch because each vertex pair is a separate segment, so
        // circles from different rituals never join.
        for (RainRitualEffect.RainRitualInstance ritual : ritualsList) {
            renderGroundCircles(buffer, matrix, ritual.getPos(), ritual.getGroundAlpha());
        }
        tesselator.m_85914_();

        // 2. 渲染体积感强的云和核心
        for (RainRitualEffect.RainRitualInstance ritual : ritualsList) {
            int age = ritual.getAge();

            // 仅在螺旋和降雨阶段渲染 (age 41 - 180)
            if (age > RainRitualEffect.CONVERGE_DURATION) {
                // 只在螺旋旋转阶段渲染半透明核心 (age <= 120)，
                // 到了降雨阶段 (age > 120)，核心不再渲染
                if (age <= RainRitualEffect.CONVERGE_DURATION + RainRitualEffect.CYCLONE_DURATION) {
                    // Each strip is begun and ended per ritual; in one shared strip, consecutive
                    // vertices would link triangles between different rituals.
                    buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                    renderCycloneCore(buffer, matrix, ritual.getPos(), age);
                    tesselator.m_85914_();
                }

                // 云层在整个生命周期(除了最开始汇聚)都要渲染
                if (age <= RainRitualEffect.CONVERGE_DURATION + RainRitualEffect.CYCLONE_DURATION + RainRitualEffect.RAIN_DURATION) {
                    // Listed rituals are always below age 180, so this holds and the cloud is
                    // drawn from age 41 until removal.
                    buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                    renderCloud(buffer, matrix, ritual.getPos(), age);
                    tesselator.m_85914_();
                }
            }
        }

        // 清理渲染状态
        RenderSystem.depthMask(true);
        // Puts back depth writes, culling and the default blend so later rendering is unaffected.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }


    /**
     * 渲染两层同心圆
     */
    private static void renderGroundCircles(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        // 颜色：淡蓝色/白色
        float r = 0.9f, g = 0.95f, b = 1.0f;
        // 32 segments per ring, with segment i joining angles i/32 and (i+1)/32 of a turn, so i =
        // 31 ends at 2π and closes the ring. Both rings lie 0.1 above the centre; the inner ring
        // uses 80% of the alpha.
        int segments = 32;

        // 第一层小圆 (半径 3.0)
        double innerRadius = 3.0;
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * innerRadius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * innerRadius,
                    center.f_82479_ + Math.cos(angle2) * innerRadius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * innerRadius,
                    r, g, b, alpha * 0.8f);
        }

        // 第二层大圆 (半径 4.0)
        double outerRadius = 4.0;
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * outerRadius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * outerRadius,
                    center.f_82479_ + Math.cos(angle2) * outerRadius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * outerRadius,
                    r, g, b, alpha);
        }
    }

    /**
     * 渲染半透明旋转体积核心 (带有淡出逻辑)
     */
    private static void renderCycloneCore(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        // Same progress and fade as the spiral particles. For example, age 80 gives progress 0.5,
        // height 6 and radius 5 × 0.6 × 0.3 = 0.9.
        float progress = (float) (age - RainRitualEffect.CONVERGE_DURATION) / RainRitualEffect.CYCLONE_DURATION;
        // 跟随螺旋粒子淡出
        float fadeMultiplier = 1.0f;
        if (progress > 0.75f) {
            fadeMultiplier = 1.0f - (progress - 0.75f) / 0.25f;
        }

        double currentHeight = RainRitualEffect.CYCLONE_HEIGHT * Math.min(progress * 1.2f, 1.0);
        double currentRadius = RainRitualEffect.CYCLONE_MAX_RADIUS * Math.min(progress * 1.2f, 1.0) * 0.3; // 核心半径为螺旋的 30%
        double baseY = center.f_82480_ + RainRitualEffect.BASE_Y_OFFSET;
        int segments = 16;

        // 核心颜色：底部最浓，向上渐淡
        float r = 0.6f, g = 0.8f, b = 1.0f;
        // Alpha is 0.4 × fade at the base and 0 at the top, so the tube fades upward.
        float alpha = 0.4f * fadeMultiplier;

        // Runs up to i == segments so the last pair repeats angle 0 and closes the tube: 17
        // bottom/top pairs, 34 vertices.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * currentRadius;
            double z = center.f_82481_ + Math.sin(angle) * currentRadius;

            // 底部有颜色
            buffer.m_252986_(matrix, (float) x, (float) baseY, (float) z).m_85950_(r, g, b, alpha).m_5752_();
            // 顶部完全透明
            buffer.m_252986_(matrix, (float) x, (float) (baseY + currentHeight), (float) z).m_85950_(r, g, b, 0f).m_5752_();
        }
    }


    /**
     * 渲染水雾云
     */
    private static void renderCloud(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        double cloudY = center.f_82480_ + RainRitualEffect.BASE_Y_OFFSET + RainRitualEffect.CYCLONE_HEIGHT;
        double cloudRadius = RainRitualEffect.CYCLONE_MAX_RADIUS + 1.0;
        int segments = 32;

        // 计算透明度
        float progress;
        boolean isRaining = false;
        // Progress rises from 0 to 1 across the spiral phase and stays 1 during rain.
        if (age <= RainRitualEffect.CONVERGE_DURATION + RainRitualEffect.CYCLONE_DURATION) {
            progress = (float) (age - RainRitualEffect.CONVERGE_DURATION) / RainRitualEffect.CYCLONE_DURATION;
        } else {
            progress = 1.0f;
            isRaining = true; // 进入落雨阶段
        }

        float alpha = 0.6f * progress;
        // 降雨时闪烁感
        if (isRaining) {
            // During rain the alpha pulses between 0.5 and 0.7 with age.
            alpha = 0.6f + 0.1f * (float) Math.sin(age * 0.2);
        }

        // 颜色：从冷白色到浅灰蓝色，增加厚重感
        float innerR = 0.9f, innerG = 0.95f, innerB = 1.0f; // 中心
        float outerR = 0.7f, outerG = 0.8f, outerB = 0.9f; // 边缘稍微深一点

        // Vertices alternate between the centre and 33 rim points, the last repeating the first.
        // Every other strip triangle repeats the centre and covers no area; the rest span the
        // centre and two neighbouring rim points, filling the disc.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * cloudRadius;
            double z = center.f_82481_ + Math.sin(angle) * cloudRadius;

            // 中心点变亮，边缘变淡
            buffer.m_252986_(matrix, (float) center.f_82479_, (float) cloudY, (float) center.f_82481_)
                    .m_85950_(innerR, innerG, innerB, alpha).m_5752_();
            // Rim vertices get alpha 0, so the disc fades from its centre to its edge.
            buffer.m_252986_(matrix, (float) x, (float) cloudY, (float) z)
                    .m_85950_(outerR, outerG, outerB, 0f).m_5752_();
        }
    }


    // 辅助：画带颜色的线段
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1, double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // Adds one segment as two vertices with the same colour; the line batch draws each such
        // pair on its own.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
