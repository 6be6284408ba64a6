/*
 * Draws the geometry half of the claim effect after translucent blocks, using untextured colored
 * vertices built from the live instance list in ZoneClaimEffect. A first pass writes every
 * instance's ground circle and square into one line batch, plus the expanding ring during the wave
 * phase. A second pass draws the cylindrical wall of each ward-phase instance as its own
 * triangle-strip batch. Alpha and radius come from each instance's age through its getters, so the
 * drawing follows the same phase boundaries as the particles. Render state and the pose are set
 * once around both passes and restored at the end.
 */
package com.nortevia.effect.ZoneClaim;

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
 * 讨伐领域展开特效的世界渲染器。
 * <p>
 * 使用 Tesselator + BufferBuilder 直接渲染纯色几何体。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ZoneClaimRenderer {

    // ═══════════════════════════════════════════════
    //  渲染器主事件
    // ═══════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // When nothing is active, this returns before any render state changes.
        if (ZoneClaimEffect.getActiveZones().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        // ── 相机相对坐标系 ──
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are built from absolute world coordinates; the negated camera offset on the
        // pose makes them camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // ── 渲染状态设置 ──
        RenderSystem.enableBlend();
        // Source alpha with ONE is additive blending: shapes brighten what lies behind them
        // instead of covering it, and alpha only scales how much is added. Overlapping rings and
        // walls therefore glow rather than stack.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
        );
        // Culling off makes the wall visible from inside and outside the cylinder, and depth
        // writes off keep these shapes from hiding what is drawn behind them.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        // ── 线条渲染（中央金色纹章 + 冲击波环） ──
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // DEBUG_LINES takes vertices in pairs, one segment per pair, which is why addLine always
        // writes exactly two.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (ZoneClaimEffect.ZoneClaimInstance zone : ZoneClaimEffect.getActiveZones()) {
            // Ground shapes are added for every active instance in every phase, with getShapeAlpha
            // fading them in and out; at age 200 their alpha is 0.
            renderSacredShapes(buffer, matrix, zone.getPos(),
                    zone.getShapeAlpha());
            // The ring is added only for ages 41 to 100, the range in which getWaveProgress lies
            // between 0 and 1.
            if (zone.getAge() > ZoneClaimEffect.INSCRIPTION_DURATION &&
                zone.getAge() <= ZoneClaimEffect.INSCRIPTION_DURATION + ZoneClaimEffect.WAVE_DURATION) {
                renderShockwaveRing(buffer, matrix, zone.getPos(),
                        zone.getWaveProgress());
            }
        }

        // Closes the shared line batch before the buffer is restarted in triangle-strip mode.
        tesselator.m_85914_();

        // ── 填充渲染（领域结界围墙） ──
        // Walls exist only in the ward phase, ages 101–200.
        for (ZoneClaimEffect.ZoneClaimInstance zone : ZoneClaimEffect.getActiveZones()) {
            // Each wall gets its own begin and submit because a triangle strip joins every
            // consecutive vertex; one shared strip would stretch triangles between separate zones.
            if (zone.getAge() > ZoneClaimEffect.INSCRIPTION_DURATION + ZoneClaimEffect.WAVE_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderGoldenWardWall(buffer, matrix, zone.getPos(), zone.getAge());
                tesselator.m_85914_();
            }
        }

        // ── 状态复原 ──
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Balances the pose call at the start, so the camera offset does not carry into later
        // rendering.
        poseStack.m_85849_();
    }

    // ═══════════════════════════════════════════════
    //  圣洁领域图形渲染
    // ═══════════════════════════════════════════════

    /**
     * 渲染圣洁纹章：
     * <ul>
     *   <li>中央：金色圆环（6 格半径） — 贴地</li>
     *   <li>外围：金色圣洁方框（16 格宽） — 贴地</li>
     * </ul>
     */
    private static void renderSacredShapes(BufferBuilder buffer, Matrix4f matrix,
                                            Vec3 center, float alpha) {
        float r = 1.0f;   // 金色
        float g = 0.9f;
        float b = 0.2f;

        int segments = 32;
        RenderSystem.lineWidth(3.0f);

        // ── 中央金色圆环 ──
        double circleRadius = 6.0;
        // There are 32 segments of 11.25 degrees each; the last one ends at exactly 2π, which
        // closes the circle on its start point.
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;
            double x1 = center.f_82479_ + Math.cos(angle1) * circleRadius;
            double y1 = center.f_82480_ + 0.1;
            double z1 = center.f_82481_ + Math.sin(angle1) * circleRadius;
            double x2 = center.f_82479_ + Math.cos(angle2) * circleRadius;
            double y2 = center.f_82480_ + 0.1;
            double z2 = center.f_82481_ + Math.sin(angle2) * circleRadius;
            addLine(buffer, matrix, x1, y1, z1, x2, y2, z2, r, g, b, alpha);
        }

        // ── 金色圣洁方框 ──
        double squareHalfSide = 8.0;
        // The corners are listed in order around the square, so consecutive entries form its
        // edges, and (i + 1) % 4 wraps the last corner back to the first to close the fourth edge.
        double[] squareX = { -squareHalfSide, squareHalfSide, squareHalfSide, -squareHalfSide };
        double[] squareZ = { -squareHalfSide, -squareHalfSide, squareHalfSide, squareHalfSide };
        for (int i = 0; i < 4; i++) {
            addLine(buffer, matrix,
                    center.f_82479_ + squareX[i], center.f_82480_ + 0.1, center.f_82481_ + squareZ[i],
                    center.f_82479_ + squareX[(i + 1) % 4], center.f_82480_ + 0.1, center.f_82481_ + squareZ[(i + 1) % 4],
                    r, g, b, alpha);
        }

        RenderSystem.lineWidth(1.0f);
    }

    /**
     * 渲染第二阶段冲击波扩散环（明黄色）。
     */
    private static void renderShockwaveRing(BufferBuilder buffer, Matrix4f matrix,
                                             Vec3 center, float progress) {
        // Uses the same radius as the wave's particle ring. Progress 0.5 gives 15 blocks and alpha
        // 0.5. At progress 1 the ring reaches 30 blocks with alpha 0, so it adds nothing under the
        // additive blend.
        double radius = ZoneClaimEffect.AREA_RADIUS * progress;
        float r = 1.0f;   // 明黄色
        float g = 1.0f;
        float b = 0.6f;
        float alpha = 1.0f - progress;   // 冲击波随扩散逐渐淡化

        RenderSystem.lineWidth(4.0f);
        // 48 segments of 7.5 degrees each, ending at 2π to close the ring.
        int segments = 48;
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;
            double x1 = center.f_82479_ + Math.cos(angle1) * radius;
            double y1 = center.f_82480_ + 0.2;
            double z1 = center.f_82481_ + Math.sin(angle1) * radius;
            double x2 = center.f_82479_ + Math.cos(angle2) * radius;
            double y2 = center.f_82480_ + 0.2;
            double z2 = center.f_82481_ + Math.sin(angle2) * radius;
            addLine(buffer, matrix, x1, y1, z1, x2, y2, z2, r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }

    // ═══════════════════════════════════════════════
    //  圣洁领域结界渲染
    // ═══════════════════════════════════════════════

    /**
     * 渲染领域覆盖阶段的金色领域围墙 — 一圈圆柱形结界。
     * 仅侧面墙体，无顶面。最大 40% 不透明度。
     */
    private static void renderGoldenWardWall(BufferBuilder buffer, Matrix4f matrix,
                                              Vec3 center, int age) {
        // 结界渐入渐出
        int wardAge = age - ZoneClaimEffect.INSCRIPTION_DURATION - ZoneClaimEffect.WAVE_DURATION;
        // wardAge runs from 1 to 100, so progress runs from 0.01 to 1.
        float progress = (float) wardAge / ZoneClaimEffect.WARD_DURATION;
        float alpha = 0.4f;   // 40% 不透明度
        // The wall fades in over the first tenth and out over the last fifth, capped at 0.4.
        // Progress 0.05 gives 0.2, 0.5 gives 0.4, 0.9 gives 0.2 and 1.0 gives 0.
        if (progress < 0.1f) {
            alpha = progress / 0.1f * 0.4f;
        } else if (progress > 0.8f) {
            alpha = (1.0f - progress) / 0.2f * 0.4f;
        }

        double radius = ZoneClaimEffect.AREA_RADIUS;
        double height = 4.0;
        int segments = 64;

        // 金色基础色 + 轻微脉冲
        float pulse = 0.8f + 0.2f * (float) Math.sin(age * 0.1);
        // The pulse swings between 0.6 and 1.0 with a period of about 63 ticks (2π / 0.1). It
        // scales all three channels together, so under additive blending it dims the wall without
        // changing its hue.
        float r = 1.0f * pulse;
        float g = 0.85f * pulse;
        float b = 0.2f * pulse;

        // The loop runs to segments inclusive, writing 65 bottom-and-top pairs. The last pair
        // repeats the first angle at 2π, so the strip closes the cylinder, and each further pair
        // adds two triangles.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            // 底部 — 当前不透明度
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1), (float) z)
                    .m_85950_(r, g, b, alpha).m_5752_();
            // 顶部 — 透明自然消失
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1 + height), (float) z)
                    .m_85950_(r, g, b, 0f).m_5752_();
        }
    }

    // ═══════════════════════════════════════════════
    //  工具方法
    // ═══════════════════════════════════════════════

    /**
     * 向缓冲区添加一条线段（两个顶点）。
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                 double x1, double y1, double z1,
                                 double x2, double y2, double z2,
                                 float r, float g, float b, float a) {
        // Both endpoints take the same color, so each segment is tinted evenly along its length.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }

}
