/*
 * Draws the geometric layer of each active slash once per frame, reading the shared flash list and
 * each instance's age-based getters. Translating the pose by the camera lets vertices be given in
 * world coordinates. Additive blending with culling and depth writes off makes overlapping strokes
 * brighten rather than hide each other. Each visible ribbon is flushed as its own triangle strip,
 * then one line batch gathers the blade line and the fragments of every flash. State and pose are
 * restored in reverse at the end.
 */
package com.nortevia.effect.SamuraiFlash;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiFlashRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so without this check everything would be drawn several
        // times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning before the push leaves the pose and render state untouched when nothing is
        // active.
        if (SamuraiFlashEffect.getActiveFlashes().isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // Source color scaled by alpha is added onto the destination, so fading strokes give less
        // light and never darken what lies behind them.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // With depth writes off, the strokes still test against the world but neither block each
        // other nor later geometry.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buf = tess.m_85915_();
        Matrix4f mat = pose.m_85850_().m_252922_();

        // --- 按顺序开始绘制 ---

        // 1. 斩击轨迹 (Slash Path)
        // Each ribbon is drawn as its own strip, so separate ribbons are not joined.
        for (SamuraiFlashEffect.FlashInstance flash : SamuraiFlashEffect.getActiveFlashes()) {
            // The threshold makes ribbons show for ages 11–23, nine ticks past the particle flash,
            // since age 24 gives alpha 0.
            if (flash.getFlashAlpha() > 0.01f) {
                buf.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderSlashRibbon(buf, mat, flash);
                tess.m_85914_();
            }
        }

        // 2. 拔刀时：绘制颤抖刀刃 (仅在 age <= 10 时有效)
        buf.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // Every flash's lines share the one batch begun above and flushed after the loop, with
        // each vertex pair forming one segment.
        for (SamuraiFlashEffect.FlashInstance flash : SamuraiFlashEffect.getActiveFlashes()) {
            // Draw alpha exceeds 0.01 only for ages 1–10.
            if (flash.getDrawAlpha() > 0.01f) {
                renderScabbardVibration(buf, mat, flash);
            }

            // 3. 斩击后消散：绘制碎屑
            // 路径形状固定，通过 renderSlashRibbon 的 Alpha 控制
            // 这里补充碎片效果 (花瓣进度前半段)
            if (flash.getAge() > SamuraiFlashEffect.DRAW_DURATION + SamuraiFlashEffect.FLASH_DURATION
                    && flash.getPetalProgress() < 0.5f) {
                // Together, the two conditions mean ages 15–43, because age 44 gives a progress of
                // exactly 0.5.
                renderShatterFragments(buf, mat, flash);
            }
        }
        // The batch is flushed even when no flash added a vertex, since it was begun
        // unconditionally.
        tess.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * 拔刀时：绘制颤抖的刀刃
     */
    private static void renderScabbardVibration(BufferBuilder buf, Matrix4f mat, SamuraiFlashEffect.FlashInstance flash) {
        float alpha = flash.getDrawAlpha();
        Vec3 scabbard = flash.getBossPos().m_82520_(0, 1.1, 0); // 刀鞘在腰间
        Vec3 dir = flash.getSlashDir();
        // The perpendicular is built the same way as in the effect class: a horizontal vector at
        // right angles to dir, used for the sideways wobble.
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        // 绘制一条正在颤抖的金色刀鞘线
        // 长度约为 1 格 (0.5 * 2)
        RenderSystem.lineWidth(3.0f);

        // 每帧随机抖动
        float vibe = (float) ((Math.random() - 0.5) * 0.3);

        // Math.random is drawn once per call, so the ±0.15 wobble changes every rendered frame,
        // not every tick.
        float sx = (float) (scabbard.f_82479_ - dir.f_82479_ * 0.5 + perp.f_82479_ * vibe);
        float sy = (float) (scabbard.f_82480_ + vibe);
        float sz = (float) (scabbard.f_82481_ - dir.f_82481_ * 0.5 + perp.f_82481_ * vibe);

        float ex = (float) (scabbard.f_82479_ + dir.f_82479_ * 0.5 + perp.f_82479_ * vibe);
        float ey = (float) (scabbard.f_82480_ + vibe);
        float ez = (float) (scabbard.f_82481_ + dir.f_82481_ * 0.5 + perp.f_82481_ * vibe);

        // The ends sit 0.5 before and after the scabbard point along dir, giving a one-unit line
        // that fades with getDrawAlpha.
        addLine(buf, mat, sx, sy, sz, ex, ey, ez, 1.0f, 0.85f, 0.0f, alpha);
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * 瞬间路径：血红色的刀锋带
     */
    private static void renderSlashRibbon(BufferBuilder buf, Matrix4f mat, SamuraiFlashEffect.FlashInstance flash) {
        float alpha = flash.getFlashAlpha();
        Vec3 start = flash.getBossPos().m_82520_(0, 1.2, 0);
        Vec3 end = flash.getTargetPos().m_82549_(flash.getSlashDir().m_82490_(15.0));
        // dir is recomputed from the raised start, so it may tilt vertically. perp still has a
        // zero middle term, so ya and yb both equal the center height and the ribbon widens only
        // horizontally.
        Vec3 dir = end.m_82546_(start).m_82541_();
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        float halfWidth = 0.8f;
        int segments = 20;

        // Twenty segments give 21 points of two vertices each, so the strip has 42 vertices and 40
        // triangles.
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 center = start.m_165921_(end, t);

            // 锋利的刀锋形状 (两头细中间粗)
            float currWidth = halfWidth * (float) Math.sin(t * Math.PI);

            // Width follows sin(t·π): 0 at both ends, 0.8 at t = 0.5 and about 0.47 at t = 0.2.
            float xa = (float)(center.f_82479_ + perp.f_82479_ * currWidth);
            float ya = (float)(center.f_82480_ + perp.f_82480_ * currWidth);
            float za = (float)(center.f_82481_ + perp.f_82481_ * currWidth);
            float xb = (float)(center.f_82479_ - perp.f_82479_ * currWidth);
            float yb = (float)(center.f_82480_ - perp.f_82480_ * currWidth);
            float zb = (float)(center.f_82481_ - perp.f_82481_ * currWidth);

            // 血色到浅金色的渐变
            buf.m_252986_(mat, xa, ya, za).m_85950_(0.9f, 0.1f, 0.15f, alpha).m_5752_();
            // Side a is always crimson and side b pale gold, so the gradient runs across the
            // blade, not along it.
            buf.m_252986_(mat, xb, yb, zb).m_85950_(1.0f, 0.95f, 0.8f, alpha).m_5752_();
        }
    }

    /**
     * 斩击后：碎屑爆炸感
     */
    private static void renderShatterFragments(BufferBuilder buf, Matrix4f mat, SamuraiFlashEffect.FlashInstance flash) {
        float progress = flash.getPetalProgress();
        // 花瓣进度达到 0.5 时完全消失
        float alpha = 1.0f - (progress * 2.0f);
        // Alpha is 1 − 2·progress, so progress 0.25 gives 0.5. This return triggers only from
        // progress 0.5, which the caller already excludes.
        if (alpha <= 0) return;

        Vec3 start = flash.getBossPos().m_82520_(0, 1.2, 0);
        Vec3 end = flash.getTargetPos().m_82549_(flash.getSlashDir().m_82490_(15.0));

        RenderSystem.lineWidth(2.0f);
        // The seed is fixed within a tick and shared by paired ages such as 16 and 17 (seed 8), so
        // the fragments hold still between frames and jump every two ticks.
        Random shatterRand = new Random(flash.getAge() / 2); // 每 2 tick 更换一次随机种子

        for (int i = 0; i < 15; i++) {
            double t = shatterRand.nextDouble();
            Vec3 center = start.m_165921_(end, t);

            // 碎屑向四周扩散并下沉
            float drift = progress * 2.0f;
            // drift is 2·progress, so offsets span ±progress and the center sinks by progress,
            // e.g. by 0.3 at progress 0.3.
            float ox = (float) ((shatterRand.nextDouble() - 0.5) * drift);
            float oy = (float) (-drift * 0.5f + (shatterRand.nextDouble() - 0.5) * drift);
            float oz = (float) ((shatterRand.nextDouble() - 0.5) * drift);

            float x1 = (float)center.f_82479_ + ox;
            float y1 = (float)center.f_82480_ + oy;
            float z1 = (float)center.f_82481_ + oz;

            float fragLen = 0.2f + shatterRand.nextFloat() * 0.4f;
            float angle = shatterRand.nextFloat() * (float)Math.PI * 2.0f;

            // The cos, sin and shifted-sin offsets do not form a unit vector, so each segment's
            // real length runs from fragLen to about 1.41·fragLen, or 0.2 to roughly 0.85.
            float x2 = x1 + (float)Math.cos(angle) * fragLen;
            float y2 = y1 + (float)Math.sin(angle) * fragLen;
            float z2 = z1 + (float)Math.sin(angle + 1.0f) * fragLen;

            // Even indexes are crimson and odd ones gold, so 8 of the 15 fragments are crimson.
            if (i % 2 == 0) {
                addLine(buf, mat, x1, y1, z1, x2, y2, z2, 0.9f, 0.1f, 0.15f, alpha);
            } else {
                addLine(buf, mat, x1, y1, z1, x2, y2, z2, 1.0f, 0.85f, 0.0f, alpha);
            }
        }
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Appends one segment as two vertices of one color, casting the doubles to float. It relies on
     * the caller having begun a lines batch.
     */
    private static void addLine(BufferBuilder buf, Matrix4f mat, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float alpha) {
        buf.m_252986_(mat, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, alpha).m_5752_();
        buf.m_252986_(mat, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, alpha).m_5752_();
    }
}
