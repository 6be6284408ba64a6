/*
 * Draws each active ritual as coloured line segments after translucent blocks. It draws three
 * concentric rings faded by the instance's circle alpha, a cross with four slanted strokes at the
 * north point, and an upright stroke with a cross base at each brazier. onRenderLevel sets blend
 * and depth state once and gathers every segment of every ritual into one DEBUG_LINES buffer
 * through drawCircle, renderOfferings and addLine. It then submits the buffer in one call and
 * restores the state. Positions come from the live ritual list in FireExpansionEffect and are
 * shifted by the camera through the pose matrix.
 */
package com.nortevia.effect.FireExpansion;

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
 * 客户端火焰扩张仪式渲染器
 * 渲染三个同心圆和祭品符号
 * 应用渐变效果：逐渐亮起→充满→逐渐熄灭
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class FireExpansionRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each of several stages per frame, so without this check the
        // lines would be drawn more than once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        var ritualList = FireExpansionEffect.getActiveRituals();
        // Returning here skips every state change when nothing is active.
        if (ritualList.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Subtracting the camera position lets each ritual's world coordinates go unchanged into
        // addLine. The matrix read below already carries this shift.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // 渲染状态设置
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds each line's colour, scaled by its alpha, onto what lies behind
        // it, so overlaps brighten. Depth writes are off, so the lines never hide one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 开始线条渲染
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // 渲染每个活跃仪式
        for (FireExpansionEffect.FireExpansionInstance ritual : ritualList) {
            // All rituals share the one buffer opened above, so the single submit after the loop
            // draws everything.
            Vec3 center = ritual.getPos();
            float alpha = ritual.getCircleAlpha();

            // 渲染三个同心圆
            renderThreeCircles(buffer, matrix, center, alpha);

            // 渲染祭品符号
            renderOfferings(buffer, matrix, ritual);
        }

        // 提交渲染
        tesselator.m_85914_();

        // 恢复状态
        RenderSystem.depthMask(true);
        // State is restored in reverse order of setup. Both early returns come before any state
        // change, so nothing is left half set.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * 渲染三个同心圆
     */
    private static void renderThreeCircles(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        // 白色圆颜色（带alpha）
        float r = 1.0f, g = 1.0f, b = 1.0f;
        // Each ring has 32 segments. With factors 0.6, 0.8 and 1.0, a circle alpha of 0.5 gives
        // 0.3, 0.4 and 0.5 from the inner ring to the outer.
        int segments = 32;

        // 第一个圆（半径4格）- 中心圆
        drawCircle(buffer, matrix, center, FireExpansionEffect.CIRCLE_1_RADIUS,
                segments, r, g, b, alpha * 0.6f);

        // 第二个圆（半径8格）- 中圆
        drawCircle(buffer, matrix, center, FireExpansionEffect.CIRCLE_2_RADIUS,
                segments, r, g, b, alpha * 0.8f);

        // 第三个圆（半径12格）- 外圈
        drawCircle(buffer, matrix, center, FireExpansionEffect.CIRCLE_3_RADIUS,
                segments, r, g, b, alpha);
    }

    /**
     * 绘制单个圆
     */
    private static void drawCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center,
                                   double radius, int segments, float r, float g, float b, float alpha) {
        // Every segment of the ring sits 0.1 above the centre height.
        double y = center.f_82480_ + 0.1;  // 略微抬高

        for (int i = 0; i < segments; i++) {
            // Segment i spans fractions i/32 and (i+1)/32 of a full turn. The last segment ends at
            // 2π, back at the start point, which closes the ring.
            double angle1 = (double) i / segments * Math.PI * 2.0;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2.0;

            double x1 = center.f_82479_ + Math.cos(angle1) * radius;
            double z1 = center.f_82481_ + Math.sin(angle1) * radius;
            double x2 = center.f_82479_ + Math.cos(angle2) * radius;
            double z2 = center.f_82481_ + Math.sin(angle2) * radius;

            addLine(buffer, matrix, x1, y, z1, x2, y, z2, r, g, b, alpha);
        }
    }

    /**
     * 渲染祭品符号
     */
    private static void renderOfferings(BufferBuilder buffer, Matrix4f matrix,
                                        FireExpansionEffect.FireExpansionInstance ritual) {
        // 北方：玛拉卡什的灰烬（灰白色）
        Vec3 north = ritual.getNorthAsh();
        // The offering marks use fixed alphas (0.8, 0.6 and 0.9) and ignore getCircleAlpha, so
        // they show at full strength from the first frame until removal.
        float ashR = 0.9f, ashG = 0.9f, ashB = 0.9f;
        // 绘制灰烬符号（十字）
        addLine(buffer, matrix, north.f_82479_ - 0.5, north.f_82480_ + 0.1, north.f_82481_,
                north.f_82479_ + 0.5, north.f_82480_ + 0.1, north.f_82481_, ashR, ashG, ashB, 0.8f);
        addLine(buffer, matrix, north.f_82479_, north.f_82480_ + 0.1, north.f_82481_ - 0.5,
                north.f_82479_, north.f_82480_ + 0.1, north.f_82481_ + 0.5, ashR, ashG, ashB, 0.8f);
        // 灰烬向上飘散（多个短线模拟）
        addLine(buffer, matrix, north.f_82479_ - 0.5, north.f_82480_ + 0.1, north.f_82481_,
                north.f_82479_, north.f_82480_ + 0.6, north.f_82481_, ashR, ashG, ashB, 0.6f);
        // These four strokes run from each arm tip of the cross up to one point 0.5 above the
        // cross centre, forming a pyramid outline.
        addLine(buffer, matrix, north.f_82479_ + 0.5, north.f_82480_ + 0.1, north.f_82481_,
                north.f_82479_, north.f_82480_ + 0.6, north.f_82481_, ashR, ashG, ashB, 0.6f);
        addLine(buffer, matrix, north.f_82479_, north.f_82480_ + 0.1, north.f_82481_ - 0.5,
                north.f_82479_, north.f_82480_ + 0.6, north.f_82481_, ashR, ashG, ashB, 0.6f);
        addLine(buffer, matrix, north.f_82479_, north.f_82480_ + 0.1, north.f_82481_ + 0.5,
                north.f_82479_, north.f_82480_ + 0.6, north.f_82481_, ashR, ashG, ashB, 0.6f);

        // 西方、南方、东方：三座篝火（橙色）
        Vec3[] braziers = {ritual.getWestBrazier(), ritual.getSouthBrazier(), ritual.getEastBrazier()};
        // The base cross halves green to 0.2, so it looks redder than the upright stroke.
        float fireR = 1.0f, fireG = 0.4f, fireB = 0.0f;

        // 加粗线条（篝火更醒目）
        RenderSystem.lineWidth(3.0f);
        for (Vec3 brazier : braziers) {
            // 绘制篝火符号（一条向上的火焰线条和十字底座）
            addLine(buffer, matrix, brazier.f_82479_, brazier.f_82480_ + 0.1, brazier.f_82481_,
                    brazier.f_82479_, brazier.f_82480_ + 2.0, brazier.f_82481_, fireR, fireG, fireB, 0.9f);
            addLine(buffer, matrix, brazier.f_82479_ - 0.4, brazier.f_82480_ + 0.1, brazier.f_82481_,
                    brazier.f_82479_ + 0.4, brazier.f_82480_ + 0.1, brazier.f_82481_, fireR, fireG * 0.5f, fireB, 0.8f);
            addLine(buffer, matrix, brazier.f_82479_, brazier.f_82480_ + 0.1, brazier.f_82481_ - 0.4,
                    brazier.f_82479_, brazier.f_82480_ + 0.1, brazier.f_82481_ + 0.4, fireR, fireG * 0.5f, fireB, 0.8f);
        }
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * 添加线条顶点
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // Each call writes exactly two vertices, which DEBUG_LINES pairs into one segment. Every
        // writer must keep this pairing, or later segments join the wrong ends.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
