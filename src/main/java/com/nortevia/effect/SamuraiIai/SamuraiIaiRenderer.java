/*
 * Draws the glowing shapes of every active iai effect once per frame, after translucent blocks,
 * from the list kept by SamuraiIaiEffect. For each instance, every one of the draw alpha, sever
 * alpha and sheath progress that is above zero becomes its own triangle strip, built by a helper
 * and drawn straight away. The helpers work in world coordinates because the pose stack is shifted
 * by the camera position, and the render state is set once before the loop and restored
 * afterwards.
 */
package com.nortevia.effect.SamuraiIai;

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
public class SamuraiIaiRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Rendering at one stage only keeps the shapes from being drawn again on other stage
        // events; an empty list skips every state change.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (SamuraiIaiEffect.getActiveIais().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // The push is paired with the pop at the end so that the camera translation does not leak
        // into later rendering.
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds colour onto the scene, so overlapping strips brighten, and alpha
        // only scales how strongly they do.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so a strip shows from either side whatever its winding, and depth writes
        // are off so the strips do not hide each other.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Each shape is drawn as its own triangle strip, so separate shapes are not joined.

        for (SamuraiIaiEffect.IaiInstance iai : SamuraiIaiEffect.getActiveIais()) {
            Vec3 dir = iai.getDir();
            // Same anchor as the draw-phase particles, 1.5 blocks ahead along dir and 1.2 up, so
            // the cuts line up with them.
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
            Vec3 center = iai.getBossPos().m_82549_(dir.m_82490_(1.5)).m_82520_(0, 1.2, 0);

            // ===== 效果1：拔刀横斩（前6tick）—— 一道炽热水平剑气，远离 Boss =====
            float a1 = iai.getDrawAlpha();
            if (a1 > 0) {
                // Every vertex the helpers write carries a position and an RGBA colour, which is
                // what this format must hold.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderDrawCut(buffer, matrix, center, right, a1);
                tesselator.m_85914_();
            }

            // ===== 效果2：阔剑斜劈（7~24tick）=====
            float a2 = iai.getSeverAlpha();
            if (a2 > 0) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderSeverCut(buffer, matrix, center, right, a2);
                tesselator.m_85914_();
            }

            // ===== 效果3：入鞘环（17~40tick）—— 剑气归鞘，能量收束 =====
            float p3 = iai.getSheathProgress();
            if (p3 > 0) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderSheathRing(buffer, matrix, iai.getTargetPos(), p3);
                tesselator.m_85914_();
            }
        }

        // Restores the state in reverse of the setup, so the additive blend function is reset
        // before blending is switched off.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * 效果1：拔刀横斩 —— 一道炽热的水平剑气，远离 Boss 剖开空气
     */
    private static void renderDrawCut(BufferBuilder buffer, Matrix4f matrix,
                                       Vec3 center, Vec3 right, float alpha) {
        // 横斩宽度（横向展开感）
        float width = 4.0f;
        // 厚度
        float thickness = 0.15f;
        // 颜色：炽红 + 白金刃锋
        float r = 0.9f, g = 0.1f, b = 0.15f;
        // The +right end takes this pale edge colour and the −right end the crimson, so the colour
        // blends along the strip's length.
        float edgeR = 1.0f, edgeG = 0.95f, edgeB = 0.8f;

        // 剑气是薄的发光带，纯净的刃光，不发散
        float px = (float) (center.f_82479_ + right.f_82479_ * width);
        // The ends lie 4 blocks either side of center, twice the particles' ±2 spread. The four
        // vertices in strip order make one quad 0.3 tall.
        float py = (float) center.f_82480_;
        float pz = (float) (center.f_82481_ + right.f_82481_ * width);
        float nx = (float) (center.f_82479_ - right.f_82479_ * width);
        float ny = (float) center.f_82480_;
        float nz = (float) (center.f_82481_ - right.f_82481_ * width);

        // 上边
        buffer.m_252986_(matrix, px, py + thickness, pz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        buffer.m_252986_(matrix, nx, ny + thickness, nz).m_85950_(r, g, b, alpha).m_5752_();
        // 下边
        buffer.m_252986_(matrix, px, py - thickness, pz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        buffer.m_252986_(matrix, nx, ny - thickness, nz).m_85950_(r, g, b, alpha).m_5752_();
    }

    /**
     * 效果2：阔剑斜劈 —— 从左下到右上的巨剑斜斩
     */
    private static void renderSeverCut(BufferBuilder buffer, Matrix4f matrix,
                                        Vec3 center, Vec3 right, float alpha) {
        float width = 3.0f; // 每侧宽度
        float height = 2.5f; // 上下跨度
        // 从下到上从左到右
        // 大剑气斩是重、厚的一击——比单纯的线要厚
        float thickness = 0.4f;

        // 颜色：炽红 + 金色描边
        float r = 0.9f, g = 0.1f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        // 斜向的 Y 偏移
        float p1x = (float) (center.f_82479_ - right.f_82479_ * width);
        // p1 sits 3 blocks to the −right side and 1 down, and p2 sits 3 to the +right side and 2.5
        // up, so the slash rises 3.5 over 6.
        float p1y = (float) (center.f_82480_ - 1.0);
        float p1z = (float) (center.f_82481_ - right.f_82481_ * width);
        float p2x = (float) (center.f_82479_ + right.f_82479_ * width);
        float p2y = (float) (center.f_82480_ + height);
        float p2z = (float) (center.f_82481_ + right.f_82481_ * width);

        // 斜斩方向
        Vec3 dir = new Vec3(p2x - p1x, p2y - p1y, p2z - p1z).m_82541_();
        // 用一个垂直于斩方向的水平向量来拉伸厚度
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(thickness);

        // 剑气面：一个薄的厚片
        buffer.m_252986_(matrix, p1x + (float) perp.f_82479_, p1y + (float) perp.f_82480_, p1z + (float) perp.f_82481_).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        buffer.m_252986_(matrix, p2x + (float) perp.f_82479_, p2y + (float) perp.f_82480_, p2z + (float) perp.f_82481_).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        // The −perp pair repeats p1 then p2, so the strip's two triangles cover one slab that is
        // gold on the +perp side and crimson on the −perp side.
        buffer.m_252986_(matrix, p1x - (float) perp.f_82479_, p1y - (float) perp.f_82480_, p1z - (float) perp.f_82481_).m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, p2x - (float) perp.f_82479_, p2y - (float) perp.f_82480_, p2z - (float) perp.f_82481_).m_85950_(r, g, b, alpha).m_5752_();
    }

    /**
     * 效果3：入鞘环 —— 从命中位置向外扩张，同时变细变淡
     */
    private static void renderSheathRing(BufferBuilder buffer, Matrix4f matrix,
                                          Vec3 center, float progress) {
        // 环的半径随进度从 0 膨胀到最大，厚度和透明度随之减弱
        float radius = 6.0f * progress;
        // Thickness and alpha fall to half by the end: at progress 0.5 the radius is 3, the
        // thickness 0.6 and the alpha 0.675.
        float thickness = 0.8f * (1.0f - progress * 0.5f);
        float alpha = 0.9f * (1.0f - progress * 0.5f);

        float r = 0.9f, g = 0.1f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        // Each loop runs segments + 1 times, so the angle-2π vertex repeats the first one and each
        // wall closes on itself.
        int segments = 32;
        float cx = (float) center.f_82479_;
        // The ring sits 1 block above the target, the same height as the sheath petals.
        float cy = (float) center.f_82480_ + 1.0f;
        float cz = (float) center.f_82481_;

        // 环（ring）形：用两层圆环叠加，中空，通透
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2.0;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // 外缘
            float ox = cx + cosA * (radius + thickness);
            float oz = cz + sinA * (radius + thickness);
            // The bottom vertex is at full alpha and the one 0.2 above it at 0, so the outer rim
            // is a short gold wall that fades upward.
            buffer.m_252986_(matrix, ox, cy, oz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, ox, cy + 0.2f, oz).m_85950_(edgeR, edgeG, edgeB, 0f).m_5752_();
        }
        // Repeating the last outer vertex and the first inner vertex keeps the joint between the
        // two edges degenerate.
        buffer.m_252986_(matrix, cx + radius + thickness, cy + 0.2f, cz).m_85950_(edgeR, edgeG, edgeB, 0f).m_5752_();
        buffer.m_252986_(matrix, cx + radius - thickness, cy, cz).m_85950_(r, g, b, alpha).m_5752_();
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2.0;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // 内缘
            float ix = cx + cosA * (radius - thickness);
            float iz = cz + sinA * (radius - thickness);
            // The inner crimson wall repeats this pattern at radius − thickness, leaving an open
            // gap of 2·thickness, for example 1.2 at progress 0.5.
            buffer.m_252986_(matrix, ix, cy, iz).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, ix, cy + 0.2f, iz).m_85950_(r, g, b, 0f).m_5752_();
        }
    }
}
