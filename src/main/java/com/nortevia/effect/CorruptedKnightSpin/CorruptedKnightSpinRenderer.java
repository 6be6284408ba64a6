/*
 * Draws geometric overlays for every spin in CorruptedKnightSpinEffect's active list at the
 * after-translucent-blocks render stage, alongside its particles. One handler sets additive
 * blending with culling and depth writes off, then fills two batches. The first is a triangle
 * strip with the spin-phase rings and shockwave discs; the second is a line batch with the windup
 * circle and shockwave rays. Each helper derives size and fade from the instance's age or progress
 * and writes world coordinates, which a camera translation on the pose stack makes relative to the
 * view. After both batches, render state is restored and the pose is popped.
 */
package com.nortevia.effect.CorruptedKnightSpin;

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
public class CorruptedKnightSpinRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning early skips all state changes when there is nothing to draw.
        if (CorruptedKnightSpinEffect.getActiveSpins().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end, so the camera translation does not leak into later
        // rendering.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Every helper writes world coordinates; subtracting the camera position turns them into
        // camera-relative ones.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds each colour, scaled by its alpha, onto what is already drawn, so
        // overlaps brighten and alpha acts as intensity.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // With culling off, both faces of the rings and disc show whichever side the camera is on.
        RenderSystem.disableCull();
        // Depth writes are off, so these translucent shapes do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken after the translation and shared by every vertex in both passes.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // --- Pass 1: Render 3D Surfaces (Triangles) ---
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        // Every qualifying spin goes into one shared TRIANGLE_STRIP; each shape repeats its first
        // and last vertex so the triangles joining one shape to the next have zero area.
        for (CorruptedKnightSpinEffect.SpinInstance spin : CorruptedKnightSpinEffect.getActiveSpins()) {
            // Spin phase, ages 16–40, the same window in which spin particles are spawned.
            if (spin.getAge() > CorruptedKnightSpinEffect.WINDUP_DURATION && spin.getAge() <= CorruptedKnightSpinEffect.WINDUP_DURATION + CorruptedKnightSpinEffect.SPIN_DURATION) {
                renderGyroscopeRings(buffer, matrix, spin);
            }
            // Shockwave phase, from age 41; an instance is removed at age 75, so at most age 74 is
            // drawn.
            if (spin.getAge() > CorruptedKnightSpinEffect.WINDUP_DURATION + CorruptedKnightSpinEffect.SPIN_DURATION) {
                renderShockwaveDisc(buffer, matrix, spin);
            }
        }

        tesselator.m_85914_();

        // --- Pass 2: Render Lines (Wireframe/Ground) ---
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightSpinEffect.SpinInstance spin : CorruptedKnightSpinEffect.getActiveSpins()) {
            // Windup phase, ages 1–15.
            if (spin.getAge() <= CorruptedKnightSpinEffect.WINDUP_DURATION) {
                renderWindupCircle(buffer, matrix, spin);
            }
            if (spin.getAge() > CorruptedKnightSpinEffect.WINDUP_DURATION + CorruptedKnightSpinEffect.SPIN_DURATION) {
                renderShockwaveLines(buffer, matrix, spin);
            }
        }

        tesselator.m_85914_();

        // State is undone roughly in reverse, with the default blend function reset before
        // blending is disabled, so later rendering does not inherit additive blending.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderWindupCircle(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSpinEffect.SpinInstance spin) {
        // The radius grows to 2.0 at age 15; for example, age 6 gives 0.4 × 2.0 = 0.8, drawn 0.1
        // above pos.
        float progress = (float) spin.getAge() / CorruptedKnightSpinEffect.WINDUP_DURATION;
        double radius = 2.0 * progress;
        float r = 1.0f, g = 0.2f, b = 0.8f, alpha = 0.8f;

        RenderSystem.lineWidth(4.0f);
        // Each of the 32 chords is written as its own pair of endpoints, because DEBUG_LINES takes
        // two vertices per segment.
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double angle1 = ((double)i / segments) * Math.PI * 2;
            double angle2 = ((double)(i + 1) / segments) * Math.PI * 2;
            addLine(buffer, matrix, spin.getPos().f_82479_ + Math.cos(angle1)*radius, spin.getPos().f_82480_ + 0.1, spin.getPos().f_82481_ + Math.sin(angle1)*radius, spin.getPos().f_82479_ + Math.cos(angle2)*radius, spin.getPos().f_82480_ + 0.1, spin.getPos().f_82481_ + Math.sin(angle2)*radius, r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderGyroscopeRings(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSpinEffect.SpinInstance spin) {
        float progress = spin.getSpinProgress();
        // The radius grows from 2.5 to 4.0 with spin progress, for example 3.25 at progress 0.5;
        // the rotation advances 0.4 rad per tick of age.
        float radius = 2.5f + progress * 1.5f;
        float alpha = 0.9f;
        float r = 1.0f, g = 0.2f, b = 0.8f;
        int segments = 32;

        float rotation = spin.getAge() * 0.4f;

        render3DRing(buffer, matrix, spin.getPos(), radius, 0, 0, rotation, r, g, b, alpha, segments);
        // The second ring is turned π/2 about the first axis so it stands perpendicular to the
        // first; it spins 1.5× faster at half brightness and 70% alpha.
        render3DRing(buffer, matrix, spin.getPos(), radius, (float)Math.PI/2, 0, rotation * 1.5f, r * 0.5f, g * 0.5f, b * 0.5f, alpha * 0.7f, segments);
    }

    private static void render3DRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float radius, float rotX, float rotY, float rotZ, float r, float g, float b, float alpha, int segments) {
        // The band extends 0.4 inward from the radius; i runs to segments inclusive, so the last
        // pair repeats the first and closes the loop.
        float thickness = 0.4f;
        for (int i = 0; i <= segments; i++) {
            double angle = ((double)i / segments) * Math.PI * 2;
            float x = (float)Math.cos(angle) * radius;
            float y = (float)Math.sin(angle) * radius;
            float z = 0;

            // The circle point is rotated about the first axis by rotX, then the second by rotY,
            // then the third by rotZ, before being offset to the centre and raised by 1.0.
            float y1 = y * (float)Math.cos(rotX) - z * (float)Math.sin(rotX);
            float z1 = y * (float)Math.sin(rotX) + z * (float)Math.cos(rotX);
            y = y1; z = z1;

            float x1 = x * (float)Math.cos(rotY) + z * (float)Math.sin(rotY);
            float z2 = -x * (float)Math.sin(rotY) + z * (float)Math.cos(rotY);
            x = x1; z = z2;

            float x2 = x * (float)Math.cos(rotZ) - y * (float)Math.sin(rotZ);
            float y2 = x * (float)Math.sin(rotZ) + y * (float)Math.cos(rotZ);
            x = x2; y = y2;

            if (i == 0) buffer.m_252986_(matrix, (float)center.f_82479_ + x, (float)center.f_82480_ + 1.0f + y, (float)center.f_82481_ + z).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float)center.f_82479_ + x, (float)center.f_82480_ + 1.0f + y, (float)center.f_82481_ + z).m_85950_(r, g, b, alpha).m_5752_();
            // Inner edge of the ring band, darker and more transparent
            float innerScale = (radius - thickness) / radius;
            // Outer and inner vertices alternate, so every three consecutive vertices form half of
            // one segment's quad; at radius 2.5, innerScale is 2.1 / 2.5 = 0.84.
            buffer.m_252986_(matrix, (float)center.f_82479_ + x * innerScale, (float)center.f_82480_ + 1.0f + y * innerScale, (float)center.f_82481_ + z * innerScale).m_85950_(r * 0.3f, g * 0.3f, b * 0.3f, alpha * 0.4f).m_5752_();
            if (i == segments) buffer.m_252986_(matrix, (float)center.f_82479_ + x * innerScale, (float)center.f_82480_ + 1.0f + y * innerScale, (float)center.f_82481_ + z * innerScale).m_85950_(r * 0.3f, g * 0.3f, b * 0.3f, alpha * 0.4f).m_5752_();
        }
    }

    private static void renderShockwaveDisc(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSpinEffect.SpinInstance spin) {
        float progress = spin.getShockwaveProgress();
        double radius = CorruptedKnightSpinEffect.MAX_RADIUS * progress;
        // Both size and fade follow shockwave progress; at progress 0.5, the radius is 3.0 and the
        // alpha 0.3.
        float alpha = 0.6f * (1.0f - progress);
        float r = 0.05f, g = 0.0f, b = 0.1f;
        int segments = 32;

        for (int i = 0; i <= segments; i++) {
            double angle = ((double)i / segments) * Math.PI * 2;
            double x = spin.getPos().f_82479_ + Math.cos(angle) * radius;
            double z = spin.getPos().f_82481_ + Math.sin(angle) * radius;

            // The strip alternates centre and rim vertices, so each consecutive triple is a wedge;
            // rim vertices have zero colour and alpha, so the disc fades toward its edge.
            if (i == 0) buffer.m_252986_(matrix, (float)spin.getPos().f_82479_, (float)(spin.getPos().f_82480_ + 0.05), (float)spin.getPos().f_82481_).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float)spin.getPos().f_82479_, (float)(spin.getPos().f_82480_ + 0.05), (float)spin.getPos().f_82481_).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float)x, (float)(spin.getPos().f_82480_ + 0.05), (float)z).m_85950_(0.0f, 0.0f, 0.0f, 0.0f).m_5752_();
            if (i == segments) buffer.m_252986_(matrix, (float)x, (float)(spin.getPos().f_82480_ + 0.05), (float)z).m_85950_(0.0f, 0.0f, 0.0f, 0.0f).m_5752_();
        }
    }

    private static void renderShockwaveLines(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSpinEffect.SpinInstance spin) {
        float progress = spin.getShockwaveProgress();
        // Rays fade as 1 − progress; each spans from half to all of the current radius, for
        // example 1.5 to 3.0 at progress 0.5.
        float alpha = 1.0f - progress;
        double maxRadius = CorruptedKnightSpinEffect.MAX_RADIUS;

        RenderSystem.lineWidth(3.0f);
        for (int i = 0; i < 12; i++) {
            // Twelve rays spaced 30° apart, drawn 0.2 above pos.
            double angle = (i / 12.0) * Math.PI * 2;
            float startDist = (float)(maxRadius * progress * 0.5);
            float endDist = (float)(maxRadius * progress);

            float sx = (float)(spin.getPos().f_82479_ + Math.cos(angle) * startDist);
            float sz = (float)(spin.getPos().f_82481_ + Math.sin(angle) * startDist);
            float ex = (float)(spin.getPos().f_82479_ + Math.cos(angle) * endDist);
            float ez = (float)(spin.getPos().f_82481_ + Math.sin(angle) * endDist);

            // Even-numbered rays are bright pink and odd ones dark purple, so the colours
            // alternate around the circle.
            if (i % 2 == 0) {
                addLine(buffer, matrix, sx, spin.getPos().f_82480_ + 0.2f, sz, ex, spin.getPos().f_82480_ + 0.2f, ez, 1.0f, 0.2f, 0.8f, alpha);
            } else {
                addLine(buffer, matrix, sx, spin.getPos().f_82480_ + 0.2f, sz, ex, spin.getPos().f_82480_ + 0.2f, ez, 0.1f, 0.0f, 0.2f, alpha);
            }
        }
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Writes the two endpoints of one DEBUG_LINES segment, narrowing the double coordinates to
     * float.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
