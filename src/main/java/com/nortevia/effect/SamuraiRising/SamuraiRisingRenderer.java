/*
 * Draws translucent slash geometry for every active effect instance each frame, reading the
 * instance list and timing getters from SamuraiRisingEffect. For each instance it turns the ground
 * alpha, the three rise alphas and the apex progress into a ring at the boss, three diagonal
 * blades and a crescent above the target, skipping any part whose value is zero. Each shape goes
 * into its own triangle-strip batch, which is drawn before the next batch begins. Drawing uses
 * additive blending with culling off and depth writes disabled, and the render state and pose
 * stack are restored at the end.
 */
package com.nortevia.effect.SamuraiRising;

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
public class SamuraiRisingRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returning early on an empty list avoids touching render state on frames with no effect.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (SamuraiRisingEffect.getActiveRisings().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // This push is paired with the pop at the end. The translate that follows makes
        // coordinates camera-relative, so every vertex below can be given in world space.
        poseStack.m_85836_();

        net.minecraft.world.phys.Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // Additive blending (source alpha, one) brightens what lies behind instead of covering it.
        // Culling is off so the flat shapes show from both sides, and depth writes are off so
        // overlapping translucent pieces don't hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken once, after the camera translate, and passed to every shape.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 使用三角形条带渲染
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (SamuraiRisingEffect.RisingInstance rising : SamuraiRisingEffect.getActiveRisings()) {
            // Same horizontal right axis as RisingInstance.spawnRise, so the blades line up with
            // the particle slashes.
            Vec3 dir = rising.getTargetPos().m_82546_(rising.getBossPos()).m_82541_();
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            // 渲染地面扫砍
            float ga = rising.getGroundAlpha();
            if (ga > 0) {
                renderGroundSweep(buffer, matrix, rising.getBossPos(), ga);
                // Drawing and restarting the strip after each shape keeps the last vertex of one
                // shape from being joined to the first vertex of the next.
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            }

            // 渲染三段上挑
            for (int i = 1; i <= 3; i++) {
                float ra = rising.getRiseAlpha(i);
                if (ra > 0) {
                    // Mirrors spawnRise's center: height 1.0 plus 1.5 per hit, and 0.5 per hit
                    // forward toward the target.
                    double yOffset = 1.0 + i * 1.5;
                    double forwardOffset = i * 0.5;
                    Vec3 center = rising.getBossPos().m_82549_(dir.m_82490_(forwardOffset)).m_82520_(0, yOffset, 0);
                    renderRisingSlash(buffer, matrix, center, right, ra, i);
                    tesselator.m_85914_();
                    buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                }
            }

            // 渲染头顶月牙
            float ap = rising.getApexProgress();
            if (ap > 0) {
                renderApexCrescent(buffer, matrix, rising.getTargetPos(), ap);
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            }
        }

        // Ends the batch that was opened last, either at the top or after the final shape.
        tesselator.m_85914_();

        // Restores the state changed above, so later rendering runs with depth writes, culling and
        // default blending.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    // 渲染地面扫砍
    private static void renderGroundSweep(BufferBuilder buffer, Matrix4f matrix,
                                          Vec3 center, float alpha) {
        // The ring keeps a fixed 2.5 radius, unlike the shrinking particle radius in spawnGround,
        // and fades only through alpha.
        float radius = 2.5f;  // 扫砍半径
        int segments = 32;

        // 淡金外缘、深红内缘
        float r = 0.9f, g = 0.1f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        // 圆形条带
        for (int i = 0; i <= segments; i++) {
            // Running i up to segments inclusive repeats angle 0 as the last pair, which closes
            // the ring. This gives 33 vertex pairs per edge.
            double angle = (double) i / segments * Math.PI * 2;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // 外边缘
            float ox = (float) (center.f_82479_ + cosA * radius);
            float oz = (float) (center.f_82481_ + sinA * radius);

            // Each pair makes a vertical band 0.2 tall that is at full alpha at the bottom and
            // transparent at the top, so it fades upward.
            buffer.m_252986_(matrix, ox, (float) center.f_82480_ + 0.1f, oz)
                    .m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, ox, (float) center.f_82480_ + 0.3f, oz)
                    .m_85950_(edgeR, edgeG, edgeB, 0f).m_5752_();
        }
        // Repeating the last outer vertex and the first inner vertex keeps the joint between the
        // two edges degenerate.
        buffer.m_252986_(matrix, (float) (center.f_82479_ + radius), (float) center.f_82480_ + 0.3f, (float) center.f_82481_)
                .m_85950_(edgeR, edgeG, edgeB, 0f).m_5752_();
        // The first inner vertex at angle 0 and radius 1.5, the same vertex the loop below emits
        // first.
        buffer.m_252986_(matrix, (float) (center.f_82479_ + radius * 0.6f), (float) center.f_82480_ + 0.1f, (float) center.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // 内边缘
            float ix = (float) (center.f_82479_ + cosA * (radius * 0.6f));
            float iz = (float) (center.f_82481_ + sinA * (radius * 0.6f));

            buffer.m_252986_(matrix, ix, (float) center.f_82480_ + 0.1f, iz)
                    .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, ix, (float) center.f_82480_ + 0.3f, iz)
                    .m_85950_(r, g, b, 0f).m_5752_();
        }
    }

    // 渲染上挑月牙
    private static void renderRisingSlash(BufferBuilder buffer, Matrix4f matrix,
                                          Vec3 center, Vec3 right, float alpha, int hitNum) {
        float width = 2.5f;   // 月牙宽度（横向）
        float height = 2.0f;  // 月牙高度
        float thickness = 0.3f;

        // 一侧淡金、另一侧深红
        float r = 0.9f, g = 0.1f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        // 斜向条带，横向贯穿Boss体侧
        float p1x = (float) (center.f_82479_ - right.f_82479_ * width);
        // The blade runs from 2.5 blocks to one side and 1 block below center to 2.5 blocks to the
        // other side and 2 blocks above, a diagonal upward cut.
        float p1y = (float) (center.f_82480_ - 1.0);
        float p1z = (float) (center.f_82481_ - right.f_82481_ * width);
        float p2x = (float) (center.f_82479_ + right.f_82479_ * width);
        float p2y = (float) (center.f_82480_ + height);
        float p2z = (float) (center.f_82481_ + right.f_82481_ * width);

        Vec3 dir = new Vec3(p2x - p1x, p2y - p1y, p2z - p1z).m_82541_();
        // perp is horizontal, and because dir's horizontal part lies along right, perp points
        // along the boss–target line. Its length is 0.3 times that horizontal part, about 0.26
        // when right is a unit vector, so the blade's thickness runs front to back.
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82490_(thickness);

        // 淡金侧
        buffer.m_252986_(matrix, p1x + (float) perp.f_82479_, p1y + (float) perp.f_82480_, p1z + (float) perp.f_82481_)
                .m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        // The vertex order p1+, p2+, p1−, p2− lets the strip's two triangles cover the quad
        // between the gold edge and the crimson edge.
        buffer.m_252986_(matrix, p2x + (float) perp.f_82479_, p2y + (float) perp.f_82480_, p2z + (float) perp.f_82481_)
                .m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        // 深红侧
        buffer.m_252986_(matrix, p1x - (float) perp.f_82479_, p1y - (float) perp.f_82480_, p1z - (float) perp.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, p2x - (float) perp.f_82479_, p2y - (float) perp.f_82480_, p2z - (float) perp.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
    }

    // 渲染头顶爆炸月牙
    private static void renderApexCrescent(BufferBuilder buffer, Matrix4f matrix,
                                           Vec3 center, float progress) {
        // Alpha eases from 0.95 at progress 0 to 0.475 at progress 1, so the crescent dims to half
        // instead of vanishing.
        float alpha = 0.95f * (1.0f - progress * 0.5f);
        float radius = 4.0f;  // 月牙半径
        float curveHeight = 2.5f;
        float thickness = 0.6f;

        // 更亮的月牙
        float r = 0.9f, g = 0.1f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.95f, edgeB = 0.8f;

        int segments = 24;

        // 头顶位置
        float cx = (float) center.f_82479_;
        // Raised 2 blocks above the target, the same height as the second one-off apex particle.
        float cy = (float) center.f_82480_ + 2.0f;
        float cz = (float) center.f_82481_;

        // 月牙形状
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            // Sweeping from −π/2 to π/2 traces the right half of a circle: x goes from cx to cx+4
            // and back to cx, while y goes from cy−4 to cy+4.
            double angle = -Math.PI / 2 + t * Math.PI;  // 半圆

            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // Adds a bulge of up to 2.5 at t = 0.5, so the middle point lands at (cx+4, cy+2.5).
            float curveY = (float) Math.sin(t * Math.PI) * curveHeight;

            // 外边
            float px = cx + cosA * radius;
            float py = cy + sinA * radius + curveY;
            // Every point shares z = cz, so the crescent lies in a fixed x–y plane and does not
            // turn toward the boss, the target or the camera.
            float pz = cz;

            // 内边（稍窄）
            float nx = cx + cosA * (radius - thickness);
            // The inner edge is 0.6 closer to the center but gets the same bulge, which gives a
            // band 0.6 wide.
            float ny = cy + sinA * (radius - thickness) + curveY;
            float nz = cz;

            // Alternating the gold-white outer vertex with the crimson inner vertex builds 24
            // quads along the arc from 25 pairs.
            buffer.m_252986_(matrix, px, py, pz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, nx, ny, nz).m_85950_(r, g, b, alpha).m_5752_();
        }
    }
}
