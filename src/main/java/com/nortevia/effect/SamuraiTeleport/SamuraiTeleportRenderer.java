/*
 * Draws the geometry half of the teleport effect each frame, reading the list held by
 * SamuraiTeleportEffect once translucent blocks have been rendered. During the travel ages it
 * draws a tapered ribbon from the start point to the moving head. During the strike ages it draws
 * an X of two crossed bars at the target, which fades with getStrikeAlpha. All shapes use additive
 * blending with depth writes off, and the render state changed at the start is set back at the
 * end.
 */
package com.nortevia.effect.SamuraiTeleport;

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
public class SamuraiTeleportRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages. Drawing only at this one stops the effect from being
        // drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        var teleports = SamuraiTeleportEffect.getActiveTeleports();
        if (teleports.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are given in world coordinates, so the pose is shifted by the negative camera
        // position to make them relative to the camera. The pose pushed here is popped again at
        // the end.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour on top of the scene, so overlapping shapes brighten
        // instead of hiding each other. Depth writes are off so translucent shapes do not clip one
        // another. Culling is off because the slash quads lie in a fixed x-y plane and must stay
        // visible from behind.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);

        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Each shape is drawn in its own batch, so the end of one shape is never joined to the
        // start of the next.
        for (var tp : teleports) {
            // Ages 11–20 match the travel phase in SamuraiTeleportEffect, and ages from 21 on draw
            // the slash.
            if (tp.getAge() > SamuraiTeleportEffect.VANISH_DURATION && tp.getAge() <= SamuraiTeleportEffect.VANISH_DURATION + SamuraiTeleportEffect.TRAVEL_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderPetalComet(buffer, matrix, tp);
                tesselator.m_85914_();
            }
            if (tp.getAge() > SamuraiTeleportEffect.VANISH_DURATION + SamuraiTeleportEffect.TRAVEL_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
                renderBackstabSlash(buffer, matrix, tp);
                tesselator.m_85914_();
            }
        }

        // State is put back in reverse order. Without this, additive blending and disabled depth
        // writes would stay active for later rendering.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderPetalComet(BufferBuilder buffer, Matrix4f matrix, SamuraiTeleportEffect.TeleportInstance tp) {
        float progress = tp.getTravelProgress();
        Vec3 bossPos = tp.getBossPos();
        Vec3 targetPos = tp.getTargetPos();
        // The ribbon spans from bossPos to the current head, so it grows along the path as
        // progress rises.
        Vec3 currentPos = bossPos.m_165921_(targetPos, progress);

        float width = 1.2f;
        float alpha = 0.9f;

        Vec3 dir = targetPos.m_82546_(bossPos).m_82541_();
        // right is dir rotated 90 degrees in the horizontal plane. Combined with the vertical up
        // offset, each pair of vertices sits on a diagonal across the path.
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);

        float r = 0.95f, g = 0.40f, b = 0.50f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        int segments = 10;
        // With segments at 10 the loop yields 11 vertex pairs, which is 22 vertices in one
        // triangle strip.
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            Vec3 point = bossPos.m_165921_(currentPos, t);

            // Width rises from 0 at the tail (t=0) to 1.2 at the head (t=1), and at t=0.5 it is
            // about 0.85.
            float currentWidth = width * (float) Math.sin(t * Math.PI / 2);

            float px = (float) (point.f_82479_ + right.f_82479_ * currentWidth);
            float py = (float) (point.f_82480_ + 1.0 + up.f_82480_ * currentWidth);
            float pz = (float) (point.f_82481_ + right.f_82481_ * currentWidth);

            float nx = (float) (point.f_82479_ - right.f_82479_ * currentWidth);
            float ny = (float) (point.f_82480_ + 1.0 - up.f_82480_ * currentWidth);
            float nz = (float) (point.f_82481_ - right.f_82481_ * currentWidth);

            // The +right side is gold and the other side pink, so the strip shades across its
            // width.
            buffer.m_252986_(matrix, px, py, pz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, nx, ny, nz).m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    private static void renderBackstabSlash(BufferBuilder buffer, Matrix4f matrix, SamuraiTeleportEffect.TeleportInstance tp) {
        float alpha = tp.getStrikeAlpha();
        // Drawing stops once the fade is near zero, but the caller still begins and ends a batch
        // for this instance.
        if (alpha <= 0.01f) return;

        Vec3 center = tp.getTargetPos().m_82520_(0, 1.2, 0);
        float size = 3.5f;

        float r = 0.90f, g = 0.10f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;

        // The two bars at +45 and -45 degrees cross at center, 1.2 blocks above the target, to
        // form an X.
        drawSlashQuad(buffer, matrix, center, size, 45, r, g, b, edgeR, edgeG, edgeB, alpha);
        drawSlashQuad(buffer, matrix, center, size, -45, r, g, b, edgeR, edgeG, edgeB, alpha);
    }

    /**
     * Builds a rectangle centred on center with its long axis at angleDeg in the x-y plane. It has
     * half-length size along (cos, sin) and half-thickness 0.4 along the perpendicular (-sin,
     * cos), and z stays fixed. At 45 degrees with size 3.5, p1 lies about 2.19 to the right of
     * center and 2.76 above it.
     */
    private static void drawSlashQuad(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float size, float angleDeg,
                                      float r, float g, float b, float edgeR, float edgeG, float edgeB, float alpha) {
        float angleRad = (float) Math.toRadians(angleDeg);
        float cos = (float) Math.cos(angleRad);
        float sin = (float) Math.sin(angleRad);

        float thickness = 0.4f;

        float p1x = (float) (center.f_82479_ + cos * size - sin * thickness);
        float p1y = (float) (center.f_82480_ + sin * size + cos * thickness);
        float p1z = (float) center.f_82481_;

        float p2x = (float) (center.f_82479_ - cos * size - sin * thickness);
        float p2y = (float) (center.f_82480_ - sin * size + cos * thickness);
        float p2z = (float) center.f_82481_;

        float p3x = (float) (center.f_82479_ - cos * size + sin * thickness);
        float p3y = (float) (center.f_82480_ - sin * size - cos * thickness);
        float p3z = (float) center.f_82481_;

        float p4x = (float) (center.f_82479_ + cos * size + sin * thickness);
        float p4y = (float) (center.f_82480_ + sin * size - cos * thickness);
        float p4z = (float) center.f_82481_;

        // Two triangles (1,2,3) and (1,3,4) make up the quad. These six vertices are drawn as a
        // plain triangle list.
        buffer.m_252986_(matrix, p1x, p1y, p1z).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        buffer.m_252986_(matrix, p2x, p2y, p2z).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        // Only p3 takes the core colour, so the colour blends from the gold edge toward red near
        // that corner.
        buffer.m_252986_(matrix, p3x, p3y, p3z).m_85950_(r, g, b, alpha).m_5752_();

        buffer.m_252986_(matrix, p1x, p1y, p1z).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        buffer.m_252986_(matrix, p3x, p3y, p3z).m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, p4x, p4y, p4z).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
    }
}
