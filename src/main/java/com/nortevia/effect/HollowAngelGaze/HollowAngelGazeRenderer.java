/*
 * Draws the geometric parts of each active gaze once per frame, after translucent blocks. Using
 * each gaze's age, it adds a line reticle during charge, vertical rim lines and a glowing cylinder
 * during the beam, and a fading grey disc in the aftermath. Lines go into one DEBUG_LINES batch.
 * Cylinders and discs go into TRIANGLE_STRIP batches restarted per gaze. Blend, cull and
 * depth-write state is changed for the whole pass and restored at the end.
 */
package com.nortevia.effect.HollowAngelGaze;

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
public class HollowAngelGazeRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this one stage is handled, so geometry is drawn once per frame and on top of
        // translucent blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning early when nothing is active leaves the pose stack and render state untouched.
        if (HollowAngelGazeEffect.getActiveGazes().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Paired with the poseStack call at the end, so the camera translation below does not
        // carry over to later rendering.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are built from world coordinates; translating by the negated camera position
        // makes them relative to the camera.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE is additive blending: colours add onto what is behind them, so
        // overlapping white layers brighten.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so the cylinder wall and disc show from both sides; depth writes are off
        // so these translucent layers do not hide one another.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken after the translation and passed to every vertex call below.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // First batch: each pair of vertices is one line segment, from the reticle and the beam
        // rim.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (HollowAngelGazeEffect.GazeInstance gaze : HollowAngelGazeEffect.getActiveGazes()) {
            // These age ranges mirror the effect's phases: reticle up to 40, rim and core for 41
            // to 180, dead zone after 180.
            if (gaze.getAge() <= HollowAngelGazeEffect.CHARGE_DURATION) {
                renderTargetingReticle(buffer, matrix, gaze.getPos(), gaze.getChargeProgress());
            }

            if (gaze.getAge() > HollowAngelGazeEffect.CHARGE_DURATION
                    && gaze.getAge() <= HollowAngelGazeEffect.CHARGE_DURATION + HollowAngelGazeEffect.BEAM_DURATION) {
                renderBeamEdges(buffer, matrix, gaze.getPos(), gaze.getAge());
            }
        }

        // Closes the line batch before the buffer is reopened as a triangle strip.
        tesselator.m_85914_();

        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (HollowAngelGazeEffect.GazeInstance gaze : HollowAngelGazeEffect.getActiveGazes()) {
            if (gaze.getAge() > HollowAngelGazeEffect.CHARGE_DURATION
                    && gaze.getAge() <= HollowAngelGazeEffect.CHARGE_DURATION + HollowAngelGazeEffect.BEAM_DURATION) {
                renderBeamCore(buffer, matrix, gaze.getPos(), gaze.getAge());
            }

            if (gaze.getAge() > HollowAngelGazeEffect.CHARGE_DURATION + HollowAngelGazeEffect.BEAM_DURATION) {
                renderDeadZone(buffer, matrix, gaze.getPos(), gaze.getAftermathAlpha());
            }

            // Closing and reopening after each gaze keeps one gaze's last vertex from joining the
            // next gaze's strip.
            tesselator.m_85914_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        }

        // Closes the strip opened at the end of the last iteration.
        tesselator.m_85914_();

        // Puts back the state changed above; otherwise later rendering would inherit no depth
        // writes, no culling and additive blending.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderTargetingReticle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float progress) {
        float r = 1f, g = 1f, b = 1f;
        // Alpha and radius both scale with progress: at 0.5 the reticle has a 5-block radius and
        // 0.4 alpha.
        float alpha = 0.8f * progress;
        double radius = 10.0 * progress;

        RenderSystem.lineWidth(3.0f);

        int segments = 48;
        // 48 chords approximate the circle; on the last pass i + 1 is 48, whose angle is a full
        // turn, closing the loop back to the first point.
        for (int i = 0; i < segments; i++) {
            double angle1 = (i / (double) segments) * Math.PI * 2;
            double angle2 = ((i + 1) / (double) segments) * Math.PI * 2;

            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                    center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                    r, g, b, alpha);
        }

        // Two crosshair lines through the centre, one along each horizontal axis, each spanning
        // the full diameter.
        addLine(buffer, matrix,
                center.f_82479_ - radius, center.f_82480_ + 0.1, center.f_82481_,
                center.f_82479_ + radius, center.f_82480_ + 0.1, center.f_82481_,
                r, g, b, alpha);
        addLine(buffer, matrix,
                center.f_82479_, center.f_82480_ + 0.1, center.f_82481_ - radius,
                center.f_82479_, center.f_82480_ + 0.1, center.f_82481_ + radius,
                r, g, b, alpha);

        RenderSystem.lineWidth(1.0f);
    }

    private static void renderBeamEdges(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        float r = 1f, g = 1f, b = 1f;
        float alpha = 0.9f;
        double radius = 10.0;
        double height = 60.0;
        int segments = 48;

        // Seeding with age makes the jitter identical on every frame within one tick, so the
        // outline changes once per tick instead of flickering each frame.
        Random jitter = new Random(age);
        // Whole-ring swing of up to 0.3 blocks; at age 41, sin(20.5) is about 0.997, giving
        // roughly +0.30.
        double jitterAmount = 0.3 * Math.sin(age * 0.5);

        RenderSystem.lineWidth(4.0f);

        // The inclusive bound gives 49 vertical lines; the last sits at the first line's angle but
        // draws its own jitter value.
        for (int i = 0; i <= segments; i++) {
            double angle = (i / (double) segments) * Math.PI * 2;

            // Per-line offset in [-0.15, 0.15) on top of the shared swing, keeping radii within
            // about 9.55 to 10.45.
            double rJitter = radius + jitterAmount + (jitter.nextDouble() - 0.5) * 0.3;

            double x = center.f_82479_ + Math.cos(angle) * rJitter;
            double z = center.f_82481_ + Math.sin(angle) * rJitter;

            // The bottom vertex is opaque and the top has alpha 0, so each line fades out over its
            // 60-block height.
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1), (float) z)
                    .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1 + height), (float) z)
                    .m_85950_(r, g, b, 0f).m_5752_();
        }

        RenderSystem.lineWidth(1.0f);
    }

    private static void renderBeamCore(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        float r = 1f, g = 1f, b = 1f;
        float alpha = 0.95f;
        double radius = 8.0;
        double height = 60.0;
        int segments = 48;

        // pulse ranges from 0.8 to 1.0 and scales only the bottom colour, so the base of the beam
        // dims and brightens over time.
        float pulse = 0.9f + 0.1f * (float) Math.sin(age * 0.8);

        // Alternating bottom and top vertices around the 8-block circle build the strip into a
        // cylinder wall; the inclusive bound repeats the starting angle to close the seam.
        for (int i = 0; i <= segments; i++) {
            double angle = (i / (double) segments) * Math.PI * 2;

            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1), (float) z)
                    .m_85950_(r * pulse, g * pulse, b * pulse, alpha).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1 + height), (float) z)
                    .m_85950_(r, g, b, 0f).m_5752_();
        }
    }

    /**
     * Each step emits the centre, then a rim point, so successive strip triangles fan out into a
     * disc shaded from the centre to a transparent edge.
     */
    private static void renderDeadZone(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        float r = 0.2f, g = 0.2f, b = 0.2f;
        double radius = 10.0;
        int segments = 48;

        for (int i = 0; i <= segments; i++) {
            double angle = (i / (double) segments) * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            buffer.m_252986_(matrix, (float) center.f_82479_, (float) (center.f_82480_ + 0.05), (float) center.f_82481_)
                    .m_85950_(r, g, b, alpha * 0.6f).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.05), (float) z)
                    .m_85950_(r, g, b, 0f).m_5752_();
        }
    }

    /**
     * Two vertices with one colour; in DEBUG_LINES mode each such pair is one segment.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
