/*
 * Draws client-side vortex visuals once per frame, after translucent blocks: each active vortex's
 * lightning bolts become two-layer glowing lines, and each vortex in its pentagram phase gets a
 * pulsing red translucent plane high above it. onRenderLevel sets additive blending, disables
 * culling and depth writes, draws the bolts, then draws the sky quads with depth testing off, and
 * restores the render state at the end. Each bolt's jagged path is rebuilt every frame from its
 * seed by recursive midpoint displacement in subdividePath, so its shape stays stable while a
 * per-tick jitter makes its glow flicker.
 */
package com.nortevia.effect.vortex;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class VortexRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages, and returning for all but this one keeps the drawing
        // to one point per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // Check if we have any active vortices
        if (VortexEffect.getActiveVortices().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cameraPos = event.getCamera().m_90583_();
        // Vertex coordinates below are world positions, so the pose is shifted by the negated
        // camera position to make them camera-relative; this must happen before the matrix is read
        // from the pose stack.
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        // Setup Render State for Tron-like Lightning Line
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // Additive blending for glowing look
        RenderSystem.disableCull();
        // With depth writes off, overlapping glow layers and the sky plane cannot hide one
        // another; depth testing stays on for the lines, so terrain still covers them.
        RenderSystem.depthMask(false);

        RenderSystem.setShader(GameRenderer::m_172811_); // Position + color shader

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // Bolt age is measured in game ticks; with no level loaded the time falls back to 0.
        long gameTime = Minecraft.m_91087_().f_91073_ != null ? Minecraft.m_91087_().f_91073_.m_46467_() : 0L;

        // --- 1. LIGHTNING PASS (Tron Style) ---
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // Bolts flush the DEBUG_LINES batch per pass so each pass draws at its own line width.
        for (VortexEffect vortex : VortexEffect.getActiveVortices()) {
            for (VortexEffect.LightningData data : vortex.getLightnings()) {
                // Each call ends the pending batch and begins a fresh one for each of its two
                // passes, so each bolt's lines are drawn at their own width.
                renderGlowingLightning(buffer, matrix, data, gameTime);
            }
        }

        // Ends the batch still open after the loop, which holds the core lines of the last bolt,
        // or nothing if no vortex had bolts.
        tesselator.m_85914_();

        // --- 2. RED SKY PASS ---
        boolean isPentagram = false;
        // The scan stops at the first vortex in pentagram phase; it only decides whether the sky
        // batch is opened at all.
        for (VortexEffect vortex : VortexEffect.getActiveVortices()) {
            if (vortex.isPentagramPhase()) {
                isPentagram = true;
                break;
            }
        }

        if (isPentagram) {
            RenderSystem.disableDepthTest(); // Draw over sky
            buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

            for (VortexEffect vortex : VortexEffect.getActiveVortices()) {
                if (vortex.isPentagramPhase()) {
                    renderRedSky(buffer, matrix, vortex.getCenter());
                }
            }
            tesselator.m_85914_();
            // Depth testing is turned back on right after the sky batch, so the lines of later
            // frames are depth-tested again.
            RenderSystem.enableDepthTest();
        }

        // Reset Render State
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        // Replaces the additive blend function set above before blending is turned off.
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderRedSky(BufferBuilder buffer, Matrix4f matrix, Vec3 center) {
        // Create a large quad covering the sky area
        float size = 300.0f; // Large enough to fill view
        // The plane is a 600 by 600 square (300 each side of the center), 150 blocks above the
        // vortex center.
        float y = (float) (center.f_82480_ + 150.0); // High up

        double timeOffset = System.currentTimeMillis() * 0.002;
        // Alpha swings between 0.05 and 0.25; it follows the wall clock at 0.002 radians per
        // millisecond, so one pulse takes about 3.1 seconds.
        float pulse = 0.15f + 0.1f * (float) Math.sin(timeOffset);

        float r = 0.8f; // Deep red
        float g = 0.0f;
        float b = 0.0f;

        // Quad (Horizontal plane above)
        buffer.m_252986_(matrix, (float)center.f_82479_ - size, y, (float)center.f_82481_ - size).m_85950_(r, g, b, pulse).m_5752_();
        // The four corners go around the square in order, as QUADS mode expects; with culling off
        // the plane shows from below and above.
        buffer.m_252986_(matrix, (float)center.f_82479_ + size, y, (float)center.f_82481_ - size).m_85950_(r, g, b, pulse).m_5752_();
        buffer.m_252986_(matrix, (float)center.f_82479_ + size, y, (float)center.f_82481_ + size).m_85950_(r, g, b, pulse).m_5752_();
        buffer.m_252986_(matrix, (float)center.f_82479_ - size, y, (float)center.f_82481_ + size).m_85950_(r, g, b, pulse).m_5752_();
    }

    private static void renderGlowingLightning(BufferBuilder buffer, Matrix4f matrix, VortexEffect.LightningData data, long gameTime) {
        long age = gameTime - data.creationTime();
        if (age > 25) return; // Fade out over 1.25 seconds

        // Linear fade from full opacity at age 0 to zero at age 25; for example, age 10 gives 0.6.
        float alpha = 1.0f - ((float) age / 25.0f);

        // Regenerate path based on seed (stable jitter)
        List<Vec3> path = new ArrayList<>();
        path.add(data.start());
        path.add(data.end());

        // Seeding from the bolt's stored seed makes subdividePath draw the same sequence every
        // frame, so the bolt's shape does not change between frames.
        Random random = new Random(data.seed());
        double distance = data.start().m_82554_(data.end());
        // Eight doublings turn the single segment into 256 segments (257 points); the displacement
        // starts at 40% of the bolt length, for example 4 blocks for a 10-block bolt, and halves
        // at each level.
        int subdivisions = 8;
        double offset = distance * 0.4;

        subdividePath(path, subdivisions, offset, random);

        // Colors
        float cp = data.colorProgress();
        // Linear blend on colorProgress: the glow goes from (0.1, 0.4, 1.0) at 0 to (0.9, 0, 0) at
        // 1, and the core below from (0.8, 0.9, 1.0) to (1.0, 0.4, 0.1).
        float startR = 0.1f + 0.79999995f * cp;
        float startG = 0.4f + (-0.4f) * cp;
        float startB = 1.0f + (-1.0f) * cp;

        float endR = 0.8f + 0.19999999f * cp;
        float endG = 0.9f + (-0.49999997f) * cp;
        float endB = 1.0f + (-0.9f) * cp;

        // --- Pass 1: Outer Glow (Tron Aura) ---
        Tesselator.m_85913_().m_85914_();
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // Line width is render state applied when a batch is drawn, which is why the batch is
        // ended and restarted before each width change.
        RenderSystem.lineWidth(15.0f);
        // Adding age to the seed changes the jitter once per tick rather than every frame, and
        // repeats it exactly within one tick.
        Random jitterRandom = new Random(data.seed() + age);
        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 p1 = path.get(i);
            Vec3 p2 = path.get(i+1);

            // Jitter for electric vibrating effect
            double j = 0.3;
            // Each endpoint is moved independently by up to 0.15 per axis, so neighbouring glow
            // segments no longer meet exactly, which gives the vibrating look.
            double x1 = p1.f_82479_ + (jitterRandom.nextDouble() - 0.5) * j;
            double y1 = p1.f_82480_ + (jitterRandom.nextDouble() - 0.5) * j;
            double z1 = p1.f_82481_ + (jitterRandom.nextDouble() - 0.5) * j;
            double x2 = p2.f_82479_ + (jitterRandom.nextDouble() - 0.5) * j;
            double y2 = p2.f_82480_ + (jitterRandom.nextDouble() - 0.5) * j;
            double z2 = p2.f_82481_ + (jitterRandom.nextDouble() - 0.5) * j;

            // The glow is drawn at 60% of the faded alpha so the core stays brighter.
            addLine(buffer, matrix, x1, y1, z1, x2, y2, z2, startR, startG, startB, alpha * 0.6f);
        }

        // --- Pass 2: Inner Core (White/Bright) ---
        Tesselator.m_85913_().m_85914_();
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // The core is thin, unjittered and at full faded alpha; its lines stay in the buffer until
        // the next bolt or the caller ends the batch.
        RenderSystem.lineWidth(4.0f);
        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 p1 = path.get(i);
            Vec3 p2 = path.get(i+1);
            addLine(buffer, matrix, p1.f_82479_, p1.f_82480_, p1.f_82481_, p2.f_82479_, p2.f_82480_, p2.f_82481_, endR, endG, endB, alpha);
        }
    }

    private static void subdividePath(List<Vec3> path, int depth, double offset, Random random) {
        // Depth 0 ends the recursion, and a path of fewer than two points has no segment to split.
        if (depth == 0 || path.size() < 2) return;

        List<Vec3> newPath = new ArrayList<>();
        newPath.add(path.get(0));

        // Every segment is replaced by two, joined at a displaced midpoint, so the point count
        // goes from n to 2n-1 at each level.
        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 p1 = path.get(i);
            Vec3 p2 = path.get(i + 1);

            Vec3 mid = p1.m_82549_(p2).m_82490_(0.5);
            Vec3 dir = p2.m_82546_(p1).m_82541_();
            // The reference axis must not be nearly parallel to the segment, or the cross product
            // would collapse; segments with a vertical component of 0.9 or more use the X axis
            // instead.
            Vec3 arbitrary = Math.abs(dir.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            Vec3 perp1 = dir.m_82537_(arbitrary).m_82541_();
            // perp1 and perp2 are perpendicular to the segment and to each other, so the cosine
            // and sine terms below place the midpoint on a circle around the segment at a random
            // angle.
            Vec3 perp2 = dir.m_82537_(perp1).m_82541_();

            double angle = random.nextDouble() * Math.PI * 2.0;
            // The displacement is between half and all of the current offset.
            double dist = offset * (0.5 + random.nextDouble() * 0.5);

            mid = mid.m_82549_(perp1.m_82490_(Math.cos(angle) * dist).m_82549_(perp2.m_82490_(Math.sin(angle) * dist)));

            newPath.add(mid);
            newPath.add(p2);
        }

        path.clear();
        path.addAll(newPath);
        // Halving the offset at each level makes finer kinks smaller than coarser ones, which
        // gives the fractal look.
        subdividePath(path, depth - 1, offset * 0.5, random);
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        // DEBUG_LINES consumes vertices in pairs, so each call adds exactly one separate segment.
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
