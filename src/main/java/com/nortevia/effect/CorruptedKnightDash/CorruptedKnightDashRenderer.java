/*
 * Draws the geometric part of the dash effect each frame from the instances
 * CorruptedKnightDashEffect keeps and ages. At the after-translucent-blocks stage it switches to
 * additive blending with culling and depth writes off. It then draws, as triangle strips, a trail
 * quad during the dash phase or a crescent ribbon during the slash phase, followed by shatter
 * spokes as line segments. Shapes are recomputed every frame from each instance's positions and
 * getters, and the render state is reset at the end.
 */
package com.nortevia.effect.CorruptedKnightDash;

import java.util.List;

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
 * 腐化骑士闪现攻击渲染器
 * 纯渲染逻辑，基于动画周期进行绘制
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightDashRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this stage is handled, so shapes are drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        
        List<CorruptedKnightDashEffect.DashInstance> dashes = CorruptedKnightDashEffect.getActiveDashes();
        // Returning before the push leaves the pose stack and render state untouched when nothing
        // is active.
        if (dashes.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Paired with m_85849_ at the end; no return sits between them.
        poseStack.m_85836_();
        
        Vec3 cam = event.getCamera().m_90583_();
        // Offsetting by the negated camera coordinates lets the helpers use world positions such
        // as targetPos directly as vertex coordinates.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds color scaled by alpha, so overlaps brighten and the near-black
        // colors add little light.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 1. 渲染黑色闪现残影 (Dash Trail) 和粉色斩击 (Neon Slash)，每个形状单独一个 triangle strip
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        // An instance falls in at most one branch; each branch flushes with m_85914_ and begins a
        // new strip so separate shapes are not stitched into one strip. Ages over 35 draw nothing
        // here.
        for (CorruptedKnightDashEffect.DashInstance dash : dashes) {
            if (dash.getAge() <= CorruptedKnightDashEffect.DASH_DURATION) {
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderDashTrail(buffer, matrix, dash);
            }
            // DASH DURATION < age <= DASH DURATION + SLASH DURATION
            if (dash.getAge() > CorruptedKnightDashEffect.DASH_DURATION && 
                dash.getAge() <= CorruptedKnightDashEffect.DASH_DURATION + CorruptedKnightDashEffect.SLASH_DURATION) {
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderNeonCrescent(buffer, matrix, dash);
            }
        }
        // Flushes the last shape begun in the loop.
        tesselator.m_85914_();

        // 2. 渲染碎裂效果 (Shatter Lines)
        // 爆炸在最后一个动画阶段
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // DEBUG_LINES reads vertices in pairs, so every instance's spokes share one batch.
        for (CorruptedKnightDashEffect.DashInstance dash : dashes) {
            if (dash.getAge() > CorruptedKnightDashEffect.DASH_DURATION + CorruptedKnightDashEffect.SLASH_DURATION) {
                renderShatterLines(buffer, matrix, dash);
            }
        }
        tesselator.m_85914_();

        // Restores the defaults so later rendering gets normal blending, culling and depth writes.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderDashTrail(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightDashEffect.DashInstance dash) {
        float progress = dash.getDashProgress();
        // 残影效果：从起点延伸到当前位置
        Vec3 currentPos = dash.getBossPos().m_165921_(dash.getTargetPos(), progress);
        
        // 颜色：纯黑/深紫
        float r = 0.1f, g = 0.0f, b = 0.2f;
        // Fades from 0.8 toward 0.4: progress 0.2 gives 0.72, progress 1 gives 0.4.
        float alpha = 0.8f * (1.0f - progress * 0.5f); // 逐渐变淡

        // 宽度
        float width = 1.5f;
        Vec3 dir = dash.getTargetPos().m_82546_(dash.getBossPos()).m_82541_();
        // Horizontal and perpendicular to the dash, since (-dz, 0, dx) has zero dot product with
        // dir; scaled by width.
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(width);
        
        // 绘制横向的拖尾面
        buffer.m_252986_(matrix, (float)(dash.getBossPos().f_82479_ + right.f_82479_), (float)(dash.getBossPos().f_82480_ + 0.5), (float)(dash.getBossPos().f_82481_ + right.f_82481_)).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, (float)(currentPos.f_82479_ + right.f_82479_), (float)(currentPos.f_82480_ + 0.5), (float)(currentPos.f_82481_ + right.f_82481_)).m_85950_(r, g, b, alpha).m_5752_();
        
        buffer.m_252986_(matrix, (float)(dash.getBossPos().f_82479_ - right.f_82479_), (float)(dash.getBossPos().f_82480_ + 2.5), (float)(dash.getBossPos().f_82481_ - right.f_82481_)).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, (float)(currentPos.f_82479_ - right.f_82479_), (float)(currentPos.f_82480_ + 2.5), (float)(currentPos.f_82481_ - right.f_82481_)).m_85950_(r, g, b, alpha).m_5752_();
    }

    // 月牙形斩击
    private static void renderNeonCrescent(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightDashEffect.DashInstance dash) {
        float alpha = dash.getSlashAlpha();
        // getSlashAlpha is 1 throughout this phase, so only pulse varies: sin swings ±1, giving
        // 0.6 to 1.0 on all channels with a period of about 12.6 ticks.
        float pulse = 0.8f + 0.2f * (float)Math.sin(dash.getAge() * 0.5);
        float r = 1.0f * pulse;
        float g = 0.2f * pulse;
        float b = 0.8f * pulse;

        Vec3 center = dash.getTargetPos().m_82520_(0, 1.2, 0);
        Vec3 dir = dash.getTargetPos().m_82546_(dash.getBossPos()).m_82541_();
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);

        float outerRadius = 3.0f;
        float innerRadius = 2.2f;
        // 24 segments need 25 outer/inner pairs, i from 0 to 24 inclusive, 50 vertices in all.
        int segments = 24;
        
        // 绘制外环到内环的环形带
        // 使用 triangle strip
        for (int i = 0; i <= segments; i++) {
            double t = (double)i / segments;
            // 角度从 -60度 到 60度
            double angle = -Math.PI/3 + t * (2 * Math.PI/3);
            
            float cosA = (float)Math.cos(angle);
            float sinA = (float)Math.sin(angle);
            
            // 外圈点
            float ox = (float)(center.f_82479_ + right.f_82479_ * cosA * outerRadius + up.f_82479_ * sinA * outerRadius);
            float oy = (float)(center.f_82480_ + right.f_82480_ * cosA * outerRadius + up.f_82480_ * sinA * outerRadius);
            float oz = (float)(center.f_82481_ + right.f_82481_ * cosA * outerRadius + up.f_82481_ * sinA * outerRadius);
            
            // 内圈点
            float ix = (float)(center.f_82479_ + right.f_82479_ * cosA * innerRadius + up.f_82479_ * sinA * innerRadius);
            float iy = (float)(center.f_82480_ + right.f_82480_ * cosA * innerRadius + up.f_82480_ * sinA * innerRadius);
            float iz = (float)(center.f_82481_ + right.f_82481_ * cosA * innerRadius + up.f_82481_ * sinA * innerRadius);
            
            buffer.m_252986_(matrix, ox, oy, oz).m_85950_(r, g, b, alpha).m_5752_();
            // Half color and 30% alpha on the inner edge fade the ribbon toward its concave side.
            buffer.m_252986_(matrix, ix, iy, iz).m_85950_(r * 0.5f, g * 0.5f, b * 0.5f, alpha * 0.3f).m_5752_();
        }
    }

    private static void renderShatterLines(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightDashEffect.DashInstance dash) {
        // Age 45 gives progress 0.4, alpha 0.6 and spokes ending 1.5 + 0.4 × 4 = 3.1 from center;
        // age 59, the last drawn, gives about 5.3 with alpha 0.04.
        float progress = dash.getShatterProgress();
        float alpha = 1.0f - progress;
        Vec3 center = dash.getTargetPos().m_82520_(0, 1.2, 0);
        
        RenderSystem.lineWidth(3.0f);

        // 放射状碎裂线
        for (int i = 0; i < 12; i++) {
            // 12 spokes at 30° steps around center in the horizontal plane.
            double angle = (i / 12.0) * Math.PI * 2.0;
            
            // 线段随进度变长消失
            float startDist = 1.5f;
            float endDist = 1.5f + progress * 4.0f;
            
            float sx = (float)(center.f_82479_ + Math.cos(angle) * startDist);
            // Math.random is drawn anew each frame, so heights jitter every redraw: starts ±0.5,
            // ends ±1.
            float sy = (float)(center.f_82480_ + (Math.random() - 0.5) * 1.0); // 高度随机
            float sz = (float)(center.f_82481_ + Math.sin(angle) * startDist);
            
            float ex = (float)(center.f_82479_ + Math.cos(angle) * endDist);
            float ey = (float)(center.f_82480_ + (Math.random() - 0.5) * 2.0);
            float ez = (float)(center.f_82481_ + Math.sin(angle) * endDist);
            
            // 粉色碎片
            if (i % 2 == 0) {
                addLine(buffer, matrix, sx, sy, sz, ex, ey, ez, 1.0f, 0.2f, 0.8f, alpha);
            } else {
                // 黑色碎片
                addLine(buffer, matrix, sx, sy, sz, ex, ey, ez, 0.1f, 0.0f, 0.2f, alpha);
            }
        }
        
        RenderSystem.lineWidth(1.0f);
    }
    
    /**
     * Two vertices in one color make one DEBUG_LINES segment; emitting them together keeps later
     * pairs aligned.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
