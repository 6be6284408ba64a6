/*
 * Draws ribbon geometry every frame, after translucent blocks, for each instance in
 * SamuraiComboEffect's shared list. onRenderLevel turns on additive blending, turns off depth
 * writes and culling, and opens one triangle-strip batch. Into that batch, renderCalligraphyStroke
 * adds an arc for each strike whose alpha is positive, and renderVortex adds a spiral from strike
 * 4 on. renderVortex draws nothing until the fade gives it alpha. The batch is then drawn once and
 * the render state restored. Both helpers pad each ribbon with duplicated end vertices, so
 * separate ribbons in the one strip are joined only by zero-area triangles.
 */
package com.nortevia.effect.SamuraiCombo;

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
 * 武士连斩特效渲染器。
 *
 * 绘制策略：
 * 1. 前三刀各在角色前方绘制一个圆弧笔锋；
 * 2. 第四刀起在目标周围形成旋转樱花漩涡；
 * 3. 透明度由动画计时器控制，淡出阶段自动消散。
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiComboRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this stage draws; every other stage returns at once. An empty list also returns
        // before any render state is touched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (SamuraiComboEffect.getActiveCombos().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Paired with the m_85849_ call at the end. Vertices below use absolute world positions
        // from the instances, which is why the negated cam position is applied to poseStack before
        // the matrix is read.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE is additive blending, so overlapping strokes brighten instead of
        // covering each other. With depth writes off, these translucent strips do not hide one
        // another. Culling is off so each strip shows from both sides.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Read once after the shift and shared by every vertex of every combo.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // One strip holds every ribbon of every combo, which is why the helpers duplicate end
        // vertices. A 16-segment stroke adds 17 pairs plus 2 duplicates, which is 36 vertices, and
        // the 24-segment vortex adds 52.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (SamuraiComboEffect.ComboInstance combo : SamuraiComboEffect.getActiveCombos()) {
            // Strokes are centred 1.2 above the boss, the height the strike 1 particles use.
            Vec3 center = combo.getBossPos().m_82520_(0, 1.2, 0);
            Vec3 dir = combo.getTargetPos().m_82546_(combo.getBossPos()).m_82541_();
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            // --- 第一刀：赤墨/金边笔锋刀光 ---
            float strike1Alpha = combo.getStrikeAlpha(1);
            if (strike1Alpha > 0) {
                // 圆弧笔锋 - 赤墨为主，金色边缘
                renderCalligraphyStroke(buffer, matrix, center, right,
                    -1.5f, 1.5f, 0.0f, 2.5f, 0.85f, 0.05f, 0.1f, strike1Alpha);
            }

            // --- 第二刀：烈焰冲击 ---
            float strike2Alpha = combo.getStrikeAlpha(2);
            if (strike2Alpha > 0) {
                // 抬高且更大的圆弧
                renderCalligraphyStroke(buffer, matrix, center, right,
                    -1.5f, 1.5f, 1.0f, 3.0f, 0.85f, 0.05f, 0.1f, strike2Alpha);
            }

            // --- 第三刀：锋刃压制 ---
            float strike3Alpha = combo.getStrikeAlpha(3);
            if (strike3Alpha > 0) {
                // 下劈刀光
                renderCalligraphyStroke(buffer, matrix, center, dir,
                    -1.5f, 1.5f, 0.0f, 3.5f, 0.85f, 0.05f, 0.1f, strike3Alpha);
            }

            // --- 第四刀：樱花漩涡爆发 ---
            if (combo.getCurrentStrike() == 4 || combo.getCurrentStrike() == 5) {
                renderVortex(buffer, matrix, combo);
            }
        }

        // Draws the whole batch at once; the strip begun above is ended here even when no combo
        // added a vertex.
        tesselator.m_85914_();

        // Restores depth writes, culling and the default blend factors so later rendering does not
        // inherit the additive state.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    /**
     * 渲染书法毛笔笔触效果
     */
    private static void renderCalligraphyStroke(BufferBuilder buffer, Matrix4f matrix,
                                                 Vec3 center, Vec3 axis,
                                                 float startAngle, float endAngle,
                                                 float yOffset, float radius,
                                                 float r, float g, float b, float alpha) {
        // For the -1.5 to 1.5 range every caller passes, each of the 16 steps is 3/16 = 0.1875
        // rad.
        int segments = 16;
        float thickness = 0.5f;

        // 金色边缘颜色
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double angle = startAngle + t * (endAngle - startAngle);

            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // 外缘（带金色）
            float ox = (float) (center.f_82479_ + axis.f_82479_ * cosA * radius);
            float oy = (float) (center.f_82480_ + yOffset + sinA * radius);
            float oz = (float) (center.f_82481_ + axis.f_82481_ * cosA * radius);

            // The inner edge sits 0.5 closer to center. Outer vertices take gold at 80% alpha and
            // inner ones the caller's colour at full alpha, so each segment blends gold into
            // crimson across its width.
            float ix = (float) (center.f_82479_ + axis.f_82479_ * cosA * (radius - thickness));
            float iy = (float) (center.f_82480_ + yOffset + sinA * (radius - thickness));
            float iz = (float) (center.f_82481_ + axis.f_82481_ * cosA * (radius - thickness));

            if (i == 0) {
                // 重复首顶点，使与前一段之间的三角形退化
                buffer.m_252986_(matrix, ox, oy, oz)
                    .m_85950_(edgeR, edgeG, edgeB, alpha * 0.8f)
                    .m_5752_();
            }
            buffer.m_252986_(matrix, ox, oy, oz)
                .m_85950_(edgeR, edgeG, edgeB, alpha * 0.8f)
                .m_5752_();
            buffer.m_252986_(matrix, ix, iy, iz)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
            if (i == segments) {
                // 重复末顶点，使与下一段之间的三角形退化
                buffer.m_252986_(matrix, ix, iy, iz)
                    .m_85950_(r, g, b, alpha)
                    .m_5752_();
            }
        }
    }

    /**
     * 渲染樱花漩涡
     */
    private static void renderVortex(BufferBuilder buffer, Matrix4f matrix, SamuraiComboEffect.ComboInstance combo) {
        float alpha = combo.getVortexAlpha();
        // This cutoff also skips all of strike 4, where getVortexAlpha returns 0.
        if (alpha <= 0.01f) return;

        int vortexAge = combo.getAge() - SamuraiComboEffect.STRIKE_1_DURATION -
                        SamuraiComboEffect.STRIKE_2_DURATION -
                        SamuraiComboEffect.STRIKE_3_DURATION;

        // vortexAge is age minus 30, so at the first fade tick (age 46) the rotation is 16 * 0.3 =
        // 4.8 rad.
        float rotation = vortexAge * 0.3f; // 旋转速度
        Vec3 center = combo.getTargetPos().m_82520_(0, 1.5, 0);
        float maxRadius = 4.0f;
        float height = 3.0f;
        int segments = 24;

        float r = 0.95f, g = 0.4f, b = 0.5f; // 樱花粉

        for (int i = 0; i <= segments; i++) {
            // One full turn over 24 segments while the radius shrinks from 4 to 2 and the height
            // climbs from 0 to 3, giving a single-loop conical spiral. For example, i = 12 gives t
            // = 0.5, radius 3, height 1.5 and an inner edge at 2.1.
            double angle = (double) i / segments * Math.PI * 2 + rotation;
            float t = (float) i / segments;
            float currentRadius = maxRadius * (1 - t * 0.5f);
            float currentHeight = height * t;

            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            float x = (float) (center.f_82479_ + cosA * currentRadius);
            float y = (float) (center.f_82480_ + currentHeight);
            float z = (float) (center.f_82481_ + sinA * currentRadius);

            if (i == 0) {
                // 重复首顶点，使与前一段之间的三角形退化
                buffer.m_252986_(matrix, x, y, z)
                    .m_85950_(r, g, b, alpha)
                    .m_5752_();
            }
            buffer.m_252986_(matrix, x, y, z)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
            // The inner edge at 70% of the radius is gold at half alpha, so the ribbon shades from
            // pink outside to gold inside.
            float innerR = currentRadius * 0.7f;
            buffer.m_252986_(matrix, (float)(center.f_82479_ + cosA * innerR),
                          (float)(center.f_82480_ + currentHeight),
                          (float)(center.f_82481_ + sinA * innerR))
                .m_85950_(1.0f, 0.85f, 0.0f, alpha * 0.5f) // 金边
                .m_5752_();
            if (i == segments) {
                // 重复末顶点，使与下一段之间的三角形退化
                buffer.m_252986_(matrix, (float)(center.f_82479_ + cosA * innerR),
                              (float)(center.f_82480_ + currentHeight),
                              (float)(center.f_82481_ + sinA * innerR))
                    .m_85950_(1.0f, 0.85f, 0.0f, alpha * 0.5f)
                    .m_5752_();
            }
        }
    }
}
