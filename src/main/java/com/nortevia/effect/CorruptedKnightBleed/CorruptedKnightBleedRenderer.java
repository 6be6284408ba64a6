/*
 * Draws every active bleed held by CorruptedKnightBleedEffect once per frame, after translucent
 * blocks. A first pass puts all tears into one DEBUG_LINES batch of pink jagged segments above the
 * boss, faded by getTearAlpha. A second pass draws each bleed past its tear phase as its own
 * triangle-strip ring wall around the target, sized by getPoolProgress and faded during the fade
 * phase. Additive blending is set and culling and depth writes are turned off before drawing, then
 * all restored afterwards. The bleed list is read here but filled and emptied by the effect's tick
 * handler.
 */
package com.nortevia.effect.CorruptedKnightBleed;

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
 * Renders jagged air tears and void pools for Corrupted Knight bleed effect
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightBleedRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for several stages each frame, so without this check the bleeds would be
        // drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning here skips every render state change when no bleed is active.
        if (CorruptedKnightBleedEffect.getActiveBleeds().isEmpty()) return;
        
        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        
        // Camera offset
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are given in world coordinates, so translating by the negated camera position
        // makes them relative to the camera.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        
        RenderSystem.enableBlend();
        // With SRC_ALPHA and ONE, each fragment's color, scaled by its alpha, is added to what is
        // already drawn.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes stay off so that overlapping translucent tears and pools do not hide each
        // other; they are turned back on further down.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // This matrix is taken once, after the translation, and reused for every vertex in both
        // passes.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        
        // Pass 1: Render Air Tears (Lines)
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (CorruptedKnightBleedEffect.BleedInstance bleed : CorruptedKnightBleedEffect.getActiveBleeds()) {
             // At age 160 the alpha is 1 - 20/20 = 0, so the tear is skipped; at age 159 it is
             // 0.05 and is still drawn.
             if (bleed.getTearAlpha() > 0.01f) {
                 renderAirTear(buffer, matrix, bleed);
             }
        }
        // All tears are drawn together here, because DEBUG_LINES treats each pair of vertices as a
        // separate segment.
        tesselator.m_85914_();
        
        // Pass 2: Render Void Pools (Triangle Strip)
        for (CorruptedKnightBleedEffect.BleedInstance bleed : CorruptedKnightBleedEffect.getActiveBleeds()) {
             // This check only lets pools through once the age passes TEAR_DURATION, so
             // getPoolProgress is already above zero.
             if (bleed.getAge() > CorruptedKnightBleedEffect.TEAR_DURATION) {
                 // Each pool gets its own TRIANGLE_STRIP batch, so consecutive pools are not
                 // joined by connecting triangles.
                 buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                 renderVoidPool(buffer, matrix, bleed);
                 tesselator.m_85914_();
             }
        }
        
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        
        poseStack.m_85849_();
    }
    
    /**
     * Renders a jagged "air tear" - a crack line above the boss.
     */
    private static void renderAirTear(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightBleedEffect.BleedInstance bleed) {
        float alpha = bleed.getTearAlpha();
        float r = 1.0f, g = 0.2f, b = 0.8f; // Pink for tear
        
        RenderSystem.lineWidth(4.0f);
        
        Vec3 center = bleed.getBossPos().m_82520_(0, 1.5, 0);
        // The normalized boss-to-target direction (x, z) is turned 90 degrees to (-z, 0, x),
        // giving a horizontal perpendicular; for example, a dir of (1,0,0) gives a right of
        // (0,0,1).
        Vec3 dir = bleed.getTargetPos().m_82546_(bleed.getBossPos()).m_82541_();
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        
        // Jagged line perpendicular to the target direction
        int segments = 12;
        float width = 4.0f;
        
        for (int i = 0; i < segments; i++) {
            // The value of t runs from -0.5 to 0.5 across 12 steps, so multiplying by a width of 4
            // spans 2 blocks on each side of the center; for i=0, t1 is -0.5 and t2 is about
            // -0.417.
            float t1 = (float)i / segments - 0.5f;
            float t2 = (float)(i + 1) / segments - 0.5f;
            
            // Jaggedness
            float jag1 = (float)((Math.random() - 0.5) * 0.3);
            // New jags in the range ±0.15 are drawn every frame, so the line flickers, and the end
            // of one segment need not meet the start of the next.
            float jag2 = (float)((Math.random() - 0.5) * 0.3);
            
            float x1 = (float)(center.f_82479_ + right.f_82479_ * (t1 * width)) + jag1;
            float y1 = (float)center.f_82480_ + jag1; // Vertical jaggedness
            float z1 = (float)(center.f_82481_ + right.f_82481_ * (t1 * width)) + jag1;
            
            float x2 = (float)(center.f_82479_ + right.f_82479_ * (t2 * width)) + jag2;
            float y2 = (float)center.f_82480_ + jag2;
            float z2 = (float)(center.f_82481_ + right.f_82481_ * (t2 * width)) + jag2;
            
            // Render line segment
            addLine(buffer, matrix, x1, y1, z1, x2, y2, z2, r, g, b, alpha);
        }
        
        RenderSystem.lineWidth(1.0f);
    }
    
    /**
     * Renders the void liquid pool.
     */
    private static void renderVoidPool(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightBleedEffect.BleedInstance bleed) {
        float progress = bleed.getPoolProgress();
        float fadeAlpha = 1.0f;
        
        if (bleed.getAge() > CorruptedKnightBleedEffect.TEAR_DURATION + CorruptedKnightBleedEffect.BLEED_DURATION) {
            // For example, at age 150 this gives 1 - 10/20 = 0.5.
            fadeAlpha = 1.0f - (float)(bleed.getAge() - CorruptedKnightBleedEffect.TEAR_DURATION - CorruptedKnightBleedEffect.BLEED_DURATION) / CorruptedKnightBleedEffect.FADE_DURATION;
        }
        
        // Interpolate radius and height based on progress
        double radius = CorruptedKnightBleedEffect.MAX_POOL_RADIUS * progress;
        // At a progress of 0.5, the radius is 6 blocks and the height is 0.4.
        float height = 0.8f * progress; // Max 0.8 height
        
        // Nearly black/dark purple
        float r = 0.05f;
        float g = 0.00f;
        float b = 0.10f;
        float alpha = 0.6f * fadeAlpha; // slightly transparent
        
        int segments = 32;
        
        Vec3 center = bleed.getTargetPos();
        
        // Triangle strip forming a ring wall around the pool edge
        for (int i = 0; i <= segments; i++) {
            // Because i runs up to and including segments, the final angle of 2π repeats the first
            // point and closes the ring, giving 33 vertex pairs, or 66 vertices.
            double angle = ((double)i / segments) * Math.PI * 2;
            float x = (float)(center.f_82479_ + Math.cos(angle) * radius);
            // Each angle adds a bottom vertex at the pool alpha and a top vertex with alpha 0, so
            // the wall fades out toward its top edge.
            float z = (float)(center.f_82481_ + Math.sin(angle) * radius);
            
            // Bottom vertex (fixed floor height 0.05 offset)
            buffer.m_252986_(matrix, x, (float)center.f_82480_ + 0.05f, z).m_85950_(r, g, b, alpha).m_5752_();
            
            // Top vertex (growing height)
             buffer.m_252986_(matrix, x, (float)center.f_82480_ + height, z).m_85950_(r, g, b, 0.0f).m_5752_();
        }
    }
    
    // --- HELPERS ---
    
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, 
                                double x1, double y1, double z1, 
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // The two endpoints share one color, and the DEBUG_LINES batch pairs them into one
        // segment.
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
