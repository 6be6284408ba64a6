/*
 * Draws the geometric layer of the effect each frame after translucent blocks, reading the
 * instance list the tick handler maintains. onRenderLevel shifts the pose to camera-relative space
 * and sets additive, double-sided blending that writes no depth. It then draws each slash-phase
 * instance as a curved band and each rift-phase instance as two stacked fading rectangles, and
 * finally draws crouch-phase instances as a ring of line segments. The helpers only append
 * vertices to a buffer the caller has begun. Flushing happens in onRenderLevel, apart from one
 * flush inside renderVerticalRift between its two layers.
 */
package com.nortevia.effect.CorruptedKnightRising;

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
 * 渲染：下蹲聚气 → 垂直弧形刀光（快速向上） → 垂直黑暗裂痕（粗矩形，逐渐消散）
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightRisingRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // With nothing active, the method returns before changing any render state.
        if (CorruptedKnightRisingEffect.getActiveRisings().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        // Offsetting the pose by the negated camera position lets every helper pass world
        // coordinates straight through the matrix.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE is additive blending: each fragment's colour, scaled by its alpha, is
        // added to what is already drawn. Vertices with alpha 0 therefore contribute nothing, and
        // overlapping layers brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // With culling off, the shapes are visible from both sides. With depth writes off,
        // overlapping translucent shapes don't hide each other. Both settings are restored below.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        // Every flush, including the one inside renderVerticalRift, must go through this same
        // tesselator, because the buffer being filled is this tesselator's.
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        // 渲染刀光和裂痕（双面）
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Each crescent and each rift layer is drawn as its own triangle strip, flushed before the
        // next one begins, so separate shapes are not joined by connecting triangles.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightRisingEffect.RisingInstance rising : CorruptedKnightRisingEffect.getActiveRisings()) {
            // The two age checks never overlap: ages 21–40 get the crescent and ages above 40 get
            // the rift. Each shape is flushed and a fresh strip is begun, so the buffer is always
            // begun when the loop ends.
            if (rising.getAge() > CorruptedKnightRisingEffect.CROUCH_DURATION &&
                rising.getAge() <= CorruptedKnightRisingEffect.CROUCH_DURATION + CorruptedKnightRisingEffect.SLASH_DURATION) {
                renderVerticalCrescent(buffer, matrix, rising);
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            }
            if (rising.getAge() > CorruptedKnightRisingEffect.CROUCH_DURATION + CorruptedKnightRisingEffect.SLASH_DURATION) {
                renderVerticalRift(buffer, matrix, rising);
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            }
        }

        // Flushes the last begun strip, which may hold no vertices, before the buffer switches to
        // line mode.
        tesselator.m_85914_();
        // 渲染线段（下蹲光圈）
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightRisingEffect.RisingInstance rising : CorruptedKnightRisingEffect.getActiveRisings()) {
            // This includes age 0, before the first tick, when the ring has radius 0.
            if (rising.getAge() <= CorruptedKnightRisingEffect.CROUCH_DURATION) {
                renderCrouchCircle(buffer, matrix, rising);
            }
        }

        tesselator.m_85914_();

        // 恢复渲染状态
        RenderSystem.depthMask(true);
        // Restores the state changed above, so the rest of the frame is drawn with normal
        // blending, culling and depth writes.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderCrouchCircle(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightRisingEffect.RisingInstance rising) {
        float progress = rising.getCrouchProgress();
        // The radius grows with crouch progress; for example, age 10 gives 1.5·0.5 = 0.75 blocks.
        // The ring sits 0.1 above the boss's feet.
        double radius = 1.5 * progress;
        float r = 1.0f, g = 0.2f, b = 0.8f, alpha = 0.8f;
        com.mojang.blaze3d.systems.RenderSystem.lineWidth(3.0f);
        int segments = 24;
        // The circle is drawn as 24 chords, from i/24 to (i+1)/24 of a full turn. The last chord
        // ends at 2π, which closes the circle.
        for (int i = 0; i < segments; i++) {
            double angle1 = (i / (double) segments) * Math.PI * 2;
            double angle2 = ((i + 1) / (double) segments) * Math.PI * 2;
            addLine(buffer, matrix,
                rising.getBossPos().f_82479_ + Math.cos(angle1) * radius, rising.getBossPos().f_82480_ + 0.1, rising.getBossPos().f_82481_ + Math.sin(angle1) * radius,
                rising.getBossPos().f_82479_ + Math.cos(angle2) * radius, rising.getBossPos().f_82480_ + 0.1, rising.getBossPos().f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha);
        }
        com.mojang.blaze3d.systems.RenderSystem.lineWidth(1.0f);
    }

    private static void renderVerticalCrescent(BufferBuilder buffer, Matrix4f matrix,
                                               CorruptedKnightRisingEffect.RisingInstance rising) {
        float progress = rising.getSlashProgress();
        // Alpha falls from about 0.93 on the first slash tick (p = 0.05) to 0.475 on the last.
        // pulse swings between 0.6 and 1.0 with age and scales all three colour channels together.
        float alpha = 0.95f * (1.0f - progress * 0.5f);
        float pulse = 0.8f + 0.2f * (float) Math.sin(rising.getAge() * 0.6);
        float r = 1.0f * pulse;
        float g = 0.2f * pulse;
        float b = 0.8f * pulse;

        // 刀光中心位于boss上方1.5格，随进度升高
        Vec3 center = rising.getBossPos().m_82520_(0, 1.5 + progress * 2.0, 0);
        // The arc lies in the vertical plane spanned by right and straight up, so it stands across
        // the line to the target.
        Vec3 dir = rising.getTargetPos().m_82546_(rising.getBossPos()).m_82541_();
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        float outerRadius = 3.5f;
        float innerRadius = 2.5f;
        int segments = 20;
        // Each of the 21 samples emits an outer and an inner vertex, and these pairs form a band 1
        // block thick. cos moves a point along right and sin lifts it. At 0° the outer point is
        // 3.5 blocks to the side at centre height; at ±60° it is 1.75 to the side and about 3.03
        // above or below.
        for (int i = 0; i <= segments; i++) {
            double t = i / (double) segments;
            double angle = -Math.PI / 3 + t * (2 * Math.PI / 3); // -60° 到 60°
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            // 外圈顶点
            float ox = (float) (center.f_82479_ + right.f_82479_ * cosA * outerRadius);
            float oy = (float) (center.f_82480_ + sinA * outerRadius);
            float oz = (float) (center.f_82481_ + right.f_82481_ * cosA * outerRadius);
            // 内圈顶点
            float ix = (float) (center.f_82479_ + right.f_82479_ * cosA * innerRadius);
            float iy = (float) (center.f_82480_ + sinA * innerRadius);
            float iz = (float) (center.f_82481_ + right.f_82481_ * cosA * innerRadius);
            buffer.m_252986_(matrix, ox, oy, oz).m_85950_(r, g, b, alpha).m_5752_();
            // The inner vertex has 40% of the colour and 30% of the alpha, so the band fades
            // toward its inner edge.
            buffer.m_252986_(matrix, ix, iy, iz).m_85950_(r * 0.4f, g * 0.4f, b * 0.4f, alpha * 0.3f).m_5752_();
        }
    }
    /**
     * 从底部垂直升起的、宽而高的黑暗裂痕
     */
    private static void renderVerticalRift(BufferBuilder buffer, Matrix4f matrix,
                                           CorruptedKnightRisingEffect.RisingInstance rising) {
        float alpha = rising.getRiftAlpha();
        // Near the end of the fade no vertices are added, leaving the caller's strip empty.
        if (alpha <= 0.01f) return;

        // 基础参数
        Vec3 center = rising.getBossPos().m_82520_(0, 0.5, 0);
        // This uses the same horizontal perpendicular as the crescent and the rift particles, so
        // the rectangle stands across the boss-to-target line.
        Vec3 dir = rising.getTargetPos().m_82546_(rising.getBossPos()).m_82541_();
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        // 裂痕尺寸
        float width = 1.2f;        // 半宽（总宽2.4格）
        // Matches RIFT_HEIGHT, the height of the particle band.
        float height = 10.0f;      // 高度

        // 颜色参数
        float pulse = 0.7f + 0.3f * (float) Math.sin(rising.getAge() * 0.2);
        // 内部核心：几乎纯黑，带一点紫色暗光
        float coreR = 0.02f * pulse;
        // The core colour is scaled by a pulse between 0.4 and 1.0 that cycles with age; green
        // stays 0.
        float coreG = 0.0f;
        float coreB = 0.05f * pulse;
        // 边缘亮边：鲜艳的粉色
        float edgeR = 1.0f;
        float edgeG = 0.2f;
        float edgeB = 0.8f;

        // 四个顶点（从底部向上延伸height格）
        Vec3 bottomLeft = center.m_82549_(right.m_82490_(width));
        // The bottom corners sit 1.2 blocks either side of the centre along right, and the top
        // corners are the same points raised by height.
        Vec3 bottomRight = center.m_82546_(right.m_82490_(width));
        Vec3 topLeft = bottomLeft.m_82520_(0, height, 0);
        Vec3 topRight = bottomRight.m_82520_(0, height, 0);

        // 垂直矩形
        // 第一层：底部亮色，向上渐变为暗色（用顶点颜色插值实现）
        // 底边两顶点（亮边）
        buffer.m_252986_(matrix, (float) bottomLeft.f_82479_, (float) bottomLeft.f_82480_, (float) bottomLeft.f_82481_)
            .m_85950_(edgeR, edgeG, edgeB, alpha * 0.8f).m_5752_();
        // The strip needs this zig-zag order (bottom pair first, then top pair) to cover the
        // rectangle with two triangles.
        buffer.m_252986_(matrix, (float) bottomRight.f_82479_, (float) bottomRight.f_82480_, (float) bottomRight.f_82481_)
            .m_85950_(edgeR, edgeG, edgeB, alpha * 0.8f).m_5752_();
        // 顶边两顶点（暗色、透明）——用于产生渐变
        buffer.m_252986_(matrix, (float) topLeft.f_82479_, (float) topLeft.f_82480_, (float) topLeft.f_82481_)
            .m_85950_(coreR, coreG, coreB, 0.0f).m_5752_();
        buffer.m_252986_(matrix, (float) topRight.f_82479_, (float) topRight.f_82480_, (float) topRight.f_82481_)
            .m_85950_(coreR, coreG, coreB, 0.0f).m_5752_();

        // 第二层：暗色核心矩形（比第一层窄一些）
        float innerWidth = width * 0.6f;
        // The inner layer is 0.6 as wide (half-width 0.72) and 0.9 as tall (9 blocks), on the same
        // base.
        Vec3 iBottomLeft = center.m_82549_(right.m_82490_(innerWidth));
        Vec3 iBottomRight = center.m_82546_(right.m_82490_(innerWidth));
        Vec3 iTopLeft = iBottomLeft.m_82520_(0, height * 0.9f, 0);
        Vec3 iTopRight = iBottomRight.m_82520_(0, height * 0.9f, 0);

        // The inner layer starts its own strip, so it is not joined to the outer quad's top edge.
        Tesselator.m_85913_().m_85914_();
        // This assumes the caller began this tesselator's buffer in strip mode. The caller flushes
        // the second layer after this method returns.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        buffer.m_252986_(matrix, (float) iBottomLeft.f_82479_, (float) iBottomLeft.f_82480_, (float) iBottomLeft.f_82481_)
            .m_85950_(coreR, coreG, coreB, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) iBottomRight.f_82479_, (float) iBottomRight.f_82480_, (float) iBottomRight.f_82481_)
            .m_85950_(coreR, coreG, coreB, alpha).m_5752_();
        // The bottom edge is drawn at full rift alpha and the top at 0, so under additive blending
        // the core fades out with height.
        buffer.m_252986_(matrix, (float) iTopLeft.f_82479_, (float) iTopLeft.f_82480_, (float) iTopLeft.f_82481_)
            .m_85950_(0f, 0f, 0f, 0f).m_5752_();  // 内层顶边透明，形成渐变
        buffer.m_252986_(matrix, (float) iTopRight.f_82479_, (float) iTopRight.f_82480_, (float) iTopRight.f_82481_)
            .m_85950_(0f, 0f, 0f, 0f).m_5752_();
    }

    /**
     * Appends one single-coloured segment as a vertex pair for the line-mode buffer begun in
     * onRenderLevel.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
