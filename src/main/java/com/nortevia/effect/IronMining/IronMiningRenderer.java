/*
 * Draws the line and fill shapes for each ritual listed by IronMiningEffect.getActiveRituals(),
 * once per frame at the stage after translucent blocks. onRenderLevel turns on additive blending
 * and turns off depth writes. It then puts both rings of every ritual, plus the ore tethers of
 * rituals aged 61 to 200, into one line batch, and draws a separate triangle-strip core for each
 * ritual older than 200. The ritual's age alone picks the phase and drives the fades, pulses and
 * growth. The helpers only append vertices to the shared buffer under one matrix, and the GL state
 * is reset to defaults at the end.
 */
package com.nortevia.effect.IronMining;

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
public class IronMiningRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens only at this one stage, so each frame draws once. Returning early when
        // there are no rituals skips every state change below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (IronMiningEffect.getActiveRituals().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        
        // Vertices below are built from world coordinates, so the pose first receives the negated
        // camera position.
        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour onto what is already drawn, so overlapping lines brighten
        // and alpha only scales how much they add. With depth writes off, these shapes never hide
        // each other or later geometry.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        
        // Use Position-Color shader for lines
        RenderSystem.setShader(GameRenderer::m_172811_);
        
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        
        // 1. Draw Geometry (Circles & Tethers) using LINES
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // Each ritual adds 96 vertices per ring (48 segments, two vertices each) to the same
        // batch, so all rings of all rituals go out in one draw.
        for (IronMiningEffect.IronMiningInstance ritual : IronMiningEffect.getActiveRituals()) {
            renderShapes(buffer, matrix, ritual.getPos(), ritual.getOuterCircleRadius(), ritual.getInnerCircleRadius(), ritual.getShapeAlpha());
            
            // Render tethers during the mining phase
            if (ritual.getAge() > 60 && ritual.getAge() <= 200) {
                // Ages 61 to 200 become extAge 1 to 140 inside renderMagneticTethers.
                renderMagneticTethers(buffer, matrix, ritual);
            }
        }
        // The line batch has to be finished before the same builder starts the strip batches
        // below.
        tesselator.m_85914_();
        
        // 2. Draw Filled Cylinder using TRIANGLE_STRIP
        for (IronMiningEffect.IronMiningInstance ritual : IronMiningEffect.getActiveRituals()) {
            int totalPhaseTime = 200;
            // Past age 200 the core takes over from the tethers; age 201 gives forgeAge 1.
            if (ritual.getAge() > totalPhaseTime) {
                // Each core gets its own begin and end because a triangle strip joins consecutive
                // vertices. One strip shared by several rituals would stitch stray triangles
                // between their cores.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderForgingCore(buffer, matrix, ritual.getPos(), ritual.getAge());
                tesselator.m_85914_();
            }
        }
        
        // Reset in the reverse order of setup. The pose call comes last to pair with the one made
        // right after fetching the stack.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * The outer ring is drawn at 85% of the shape alpha and the inner ring at full alpha; a shape
     * alpha of 0.6 gives the outer ring 0.51.
     */
    private static void renderShapes(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double outerRadius, double innerRadius, float alpha) {
        int segments = 48;
        // Outer Circle: Cyan
        float cyanR = 0.0f, cyanG = 0.9f, cyanB = 0.9f;
        renderCircle(buffer, matrix, center, outerRadius, cyanR, cyanG, cyanB, alpha * 0.85f, segments);
        
        // Inner Circle: Purple
        float purpleR = 0.6f, purpleG = 0.0f, purpleB = 0.9f;
        renderCircle(buffer, matrix, center, innerRadius, purpleR, purpleG, purpleB, alpha, segments);
    }

    /**
     * Splits the ring into chords, each an independent two-vertex line, since DEBUG_LINES takes
     * vertices in pairs. Chord i runs from angle 2πi/segments to 2π(i+1)/segments, so the last
     * chord ends at 2π and closes the ring. The ring sits 0.1 above center on f_82480_.
     */
    private static void renderCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float r, float g, float b, float alpha, int segments) {
        for (int i = 0; i < segments; i++) {
            double angle1 = ((double) i / segments) * Math.PI * 2.0;
            double angle2 = ((double) (i + 1) / segments) * Math.PI * 2.0;
            
            addLine(buffer, matrix, 
                center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha);
        }
    }

    private static void renderMagneticTethers(BufferBuilder buffer, Matrix4f matrix, IronMiningEffect.IronMiningInstance ritual) {
        // extAge starts at 1 because the caller only passes ages above 60.
        int extAge = ritual.getAge() - 60;
        
        float tetherR = 0.4f, tetherG = 0.0f, tetherB = 0.7f; // Deep Purple
        
        // Outer circumference points for attachment
        double r = ritual.getOuterCircleRadius();
        // Four attachment points on the outer ring, at plus and minus r along f_82481_ and
        // f_82479_, raised 0.1 like the rings.
        Vec3[] corners = new Vec3[]{
            new Vec3(ritual.getPos().f_82479_, ritual.getPos().f_82480_ + 0.1, ritual.getPos().f_82481_ - r),
            new Vec3(ritual.getPos().f_82479_ + r, ritual.getPos().f_82480_ + 0.1, ritual.getPos().f_82481_),
            new Vec3(ritual.getPos().f_82479_, ritual.getPos().f_82480_ + 0.1, ritual.getPos().f_82481_ + r),
            new Vec3(ritual.getPos().f_82479_ - r, ritual.getPos().f_82480_ + 0.1, ritual.getPos().f_82481_)
        };

        // Purple beams connecting from CIRCUMFERENCE (Circle) to Ore directly
        for (int i = 0; i < ritual.getMiningPoints().size(); i++) {
            Vec3 point = ritual.getMiningPoints().get(i);
            
            // Each point pulses once every 50 ticks, staggered by index
            int offset = i * 12;
            // The 12-tick step per index staggers the pulses. With extAge 10, point 0 is at tick
            // 10 and shown, point 1 is at 22 and hidden, and point 4 is at 58 % 50 = 8 and shown.
            int activeTick = (extAge + offset) % 50;
            
            // A beam shows only in the first 20 ticks of each 50-tick cycle. At activeTick 10,
            // alpha is 0.5 (drawn at 0.3 after the 0.6 factor) and the top end is lifted 1.5 plus
            // the fixed 0.5.
            if (activeTick < 20) {
                float alpha = 1.0f - (activeTick / 20.0f);
                // Lift off the ground as it injects
                double liftHeight = 3.0 * (activeTick / 20.0f);
                
                // Start from the closest corner of the outer circle
                Vec3 nearestCorner = corners[0];
                // The corner with the smallest m_82554_ result wins. Because the test is a strict
                // <, a tie keeps the earlier corner, so corners[0] is kept when all distances
                // match.
                double minDist = corners[0].m_82554_(point);
                for(Vec3 c : corners) {
                    double d = c.m_82554_(point);
                    if(d < minDist) { minDist = d; nearestCorner = c; }
                }
                
                // Each beam runs from the ring corner up to a spot above the ore point, so its top
                // end climbs while the pulse fades.
                addLine(buffer, matrix, 
                    nearestCorner.f_82479_, nearestCorner.f_82480_ + 0, nearestCorner.f_82481_,
                    point.f_82479_, point.f_82480_ + liftHeight + 0.5, point.f_82481_, // Point UP towards sky
                    tetherR, tetherG, tetherB, alpha * 0.6f);
            }
        }
    }

    /**
     * Builds an open cylinder wall as one triangle strip by alternating a base vertex and a top
     * vertex around the circle. The base is bright at the core's alpha and the top has alpha 0, so
     * each face fades upward.
     */
    private static void renderForgingCore(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        int forgeAge = age - 200;
        // The core grows over 60 ticks. Age 230 gives progress 0.5, radius 0.75 and height 1.25;
        // from age 260 on it stays at 1.5 by 2.5.
        float progress = forgeAge / 60.0f; // 3 seconds to reach full size
        if (progress > 1.0f) progress = 1.0f;
        
        double coreRadius = 1.5 * progress;
        double coreHeight = 2.5 * progress;
        int segments = 16;
        
        // Define colors for the core (Bright white/yellow at base, fading orange/red)
        float innerR = 1.0f, innerG = 0.9f, innerB = 0.8f; // Nearly white/yellow
        float outerR = 1.0f, outerG = 0.4f, outerB = 0.0f; // Fading to orange/red
        float alpha = 0.95f;
        
        // After age 260, alpha falls linearly over 40 ticks; age 280 gives 0.95 × (1 − 20/40) =
        // 0.475.
        if (age > 260) { 
            // Fade out fast at the end
            int dropAge = age - 260;
            float dropProgress = dropAge / 40.0f; 
            alpha *= (1.0f - dropProgress);
        }

        // i runs up to segments inclusive, so angle 2π repeats the first column and closes the
        // seam. That is 17 base/top pairs, or 34 vertices.
        for (int i = 0; i <= segments; i++) {
            double angle = ((double) i / segments) * Math.PI * 2.0;
            double x = center.f_82479_ + Math.cos(angle) * coreRadius;
            double z = center.f_82481_ + Math.sin(angle) * coreRadius;
            
            // Base - bright
            buffer.m_252986_(matrix, (float)x, (float)(center.f_82480_ + 0.5), (float)z).m_85950_(innerR, innerG, innerB, alpha).m_5752_();
            
            // Top - fades out
            buffer.m_252986_(matrix, (float)x, (float)(center.f_82480_ + 0.5 + coreHeight), (float)z).m_85950_(outerR, outerG, outerB, 0f).m_5752_();
        }
    }

    /**
     * Appends two vertices with the same colour. Every caller adds whole pairs, which keeps
     * DEBUG_LINES start and end points aligned.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
