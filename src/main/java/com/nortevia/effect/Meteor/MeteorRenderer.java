/*
 * Draws the client-side meteor visuals for every entry in MeteorEffect.getActiveMeteors() at the
 * after-translucent-blocks stage of the level render event. onRenderLevel sets additive blending,
 * turns off depth writes and culling, and fills one line batch through addLine with the ritual
 * circle and pillars, the three-leg beam and the growing target ring. It then draws a separate
 * triangle-strip batch for each post-impact surface: shockwave, crater disc and cloud cone. Each
 * meteor's age picks which pieces appear and drives their size and fade. The helpers only append
 * vertices, while onRenderLevel begins and ends every batch and restores render state.
 */
package com.nortevia.effect.Meteor;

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
public class MeteorRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once for each render stage, so this check keeps the meteors from being
        // drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returns before any render state is changed when no meteor is active, so nothing needs
        // restoring.
        if (MeteorEffect.getActiveMeteors().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // Additive blending: each fragment's colour is scaled by its alpha and added to the scene,
        // so vertices with alpha 0 contribute nothing and dark colours barely show.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes are off so the overlapping translucent layers do not hide each other. They
        // are switched back on at the end.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // In DEBUG_LINES mode every two consecutive vertices form one line, which matches the two
        // vertices that addLine appends per call.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        
        // Line pass: ritual site, beam and target omen
        for (MeteorEffect.MeteorInstance m : MeteorEffect.getActiveMeteors()) {
            renderRitualSite(buffer, matrix, m.getRitualPos(), m.getShapeAlpha());
            renderChaoticBeam(buffer, matrix, m.getRitualPos(), m.getTargetPos(), m.getAge());
            // The omen ring shows only before impact. For example, age 30 gives progress 0.5
            // (radius 4, alpha 0.4), and from age 60 to 100 it stays full size.
            if (m.getAge() <= 100) {
                float omenProgress = (float) m.getAge() / 60.0f;
                if (omenProgress > 1.0f) omenProgress = 1.0f;
                renderTargetOmen(buffer, matrix, m.getTargetPos(), omenProgress);
            }
        }
        tesselator.m_85914_();
        
        // Surface pass: shockwave, molten crater and mushroom cloud after impact. Each strip is
        // drawn as its own batch so that separate strips are not joined.
        for (MeteorEffect.MeteorInstance m : MeteorEffect.getActiveMeteors()) {
            // Impact visuals start once age passes 100, which is where the helpers' age - 60 - 40
            // becomes positive.
            if (m.getAge() > 100) {
                // The shockwave stops at age 180, where its progress reaches 1 and its alpha falls
                // to 0.
                if (m.getAge() <= 180) {
                    buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                    renderImpactShockwave(buffer, matrix, m.getTargetPos(), m.getAge());
                    tesselator.m_85914_();
                }
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderMoltenCrater(buffer, matrix, m.getTargetPos(), m.getAge());
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderMushroomCloudStem(buffer, matrix, m.getTargetPos(), m.getAge());
                tesselator.m_85914_();
            }
        }

        // Restores the state changed above, because the rest of the frame shares the same global
        // render state.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }
    
    /**
     * Appends a dark ring of radius 3 just above the ritual position, plus four vertical pillars 5
     * blocks out. The north pillar rises 1.4, the south pillar 0.9 and the west and east pillars
     * 2.9.
     */
    private static void renderRitualSite(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        float r = 0.05f, g = 0.05f, b = 0.1f;
        int segments = 32;
    
        RenderSystem.lineWidth(3.0f);
        for (int i = 0; i < segments; i++) {
            // With 32 segments, each chord spans 2π/32. Segment i = 31 ends at angle 2π, which
            // closes the circle.
            double angle1 = ((double) i / segments) * Math.PI * 2;
            double angle2 = ((double) (i + 1) / segments) * Math.PI * 2;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * 3.0, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * 3.0,
                    center.f_82479_ + Math.cos(angle2) * 3.0, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * 3.0,
                    r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    
        float soulR = 0.4f, soulG = 0.8f, soulB = 1.0f;
        RenderSystem.lineWidth(2.0f);
        // North and south pillars
        addLine(buffer, matrix, center.f_82479_, center.f_82480_+0.1, center.f_82481_-5, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_-5, soulR, soulG, soulB, alpha);
        // The south pillar uses its own warmer colour instead of the shared soul colour.
        addLine(buffer, matrix, center.f_82479_, center.f_82480_+0.1, center.f_82481_+5, center.f_82479_, center.f_82480_ + 1.0, center.f_82481_+5, 1.0f, 0.8f, 0.5f, alpha);
        RenderSystem.lineWidth(4.0f);
        // West and east pillars
        addLine(buffer, matrix, center.f_82479_ - 5, center.f_82480_ + 0.1, center.f_82481_, center.f_82479_ - 5, center.f_82480_ + 3.0, center.f_82481_, soulR, soulG, soulB, alpha);
        addLine(buffer, matrix, center.f_82479_ + 5, center.f_82480_ + 0.1, center.f_82481_, center.f_82479_ + 5, center.f_82480_ + 3.0, center.f_82481_, soulR, soulG, soulB, alpha);
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Appends three stacked copies of a path. The path rises 25 blocks above the ritual, crosses
     * at that height to above the target, then drops to the target. Each leg is dimmer than the
     * last, at alpha factors 1, 0.8 and 0.6.
     */
    private static void renderChaoticBeam(BufferBuilder buffer, Matrix4f matrix, Vec3 ritual, Vec3 target, int age) {
        float r = 0.4f, g = 0.8f, b = 1.0f;
        // The base alpha swings between 0.4 and 1.0 as age advances.
        float alpha = 0.7f + 0.3f * (float)Math.sin(age * 0.3);
        // Seeding with age makes the jitter identical for every meteor of the same age, and it
        // changes only when age changes.
        Random random = new Random(age);
        Vec3 skyPoint = new Vec3(ritual.f_82479_, ritual.f_82480_ + 25, ritual.f_82481_);
        Vec3 targetSky = new Vec3(target.f_82479_, target.f_82480_ + 25, target.f_82481_);
        
        RenderSystem.lineWidth(6.0f);
        for (int layer = 0; layer < 3; layer++) {
            // Layer alphas are 1.0, 0.8 and 0.6 times the base. Jitter is scaled by the layer
            // index, so layer 0 is perfectly straight, while layers 1 and 2 wander by up to ±0.5
            // and ±1 block.
            float layerAlpha = alpha * (1.0f - layer * 0.2f);
            addLine(buffer, matrix,
                ritual.f_82479_ + (random.nextDouble()-0.5)*layer, ritual.f_82480_ + 0.5, ritual.f_82481_ + (random.nextDouble()-0.5)*layer,
                skyPoint.f_82479_ + (random.nextDouble()-0.5)*layer, skyPoint.f_82480_, skyPoint.f_82481_ + (random.nextDouble()-0.5)*layer,
                r, g, b, layerAlpha);
            addLine(buffer, matrix,
                skyPoint.f_82479_ + (random.nextDouble()-0.5)*layer, skyPoint.f_82480_, skyPoint.f_82481_ + (random.nextDouble()-0.5)*layer,
                targetSky.f_82479_ + (random.nextDouble()-0.5)*layer, targetSky.f_82480_, targetSky.f_82481_ + (random.nextDouble()-0.5)*layer,
                r, g, b, layerAlpha * 0.8f);
            addLine(buffer, matrix,
                targetSky.f_82479_ + (random.nextDouble()-0.5)*layer, targetSky.f_82480_, targetSky.f_82481_ + (random.nextDouble()-0.5)*layer,
                target.f_82479_ + (random.nextDouble()-0.5)*layer, target.f_82480_ + 0.5, target.f_82481_ + (random.nextDouble()-0.5)*layer,
                r, g, b, layerAlpha * 0.6f);
        }
        RenderSystem.lineWidth(1.0f);
    }
    
    /**
     * Appends a 32-segment ring at the target whose radius (up to 8) and alpha (up to 0.8) both
     * scale with progress, which the caller keeps within 0..1.
     */
    private static void renderTargetOmen(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float progress) {
        float r = 1.0f, g = 0.2f, b = 0.0f;
        float alpha = 0.8f * progress;
        double radius = 8.0 * progress;

        RenderSystem.lineWidth(4.0f);
        int segments = 32;
        for (int i = 0; i < segments; i++) {
            double angle1 = ((double) i / segments) * Math.PI * 2;
            double angle2 = ((double) (i + 1) / segments) * Math.PI * 2;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                    center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                    r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }
    
    /**
     * Appends one strip of alternating outer and inner vertices, forming an expanding band. At age
     * 140, impactAge is 40 and progress is 0.5, giving a radius of 21, a half-thickness of 1.5 and
     * an alpha of 0.5.
     */
    private static void renderImpactShockwave(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        int impactAge = age - 60 - 40;
        float progress = (float) impactAge / 80.0f;
        double radius = 42.0 * progress;
        double thickness = 3.0 * (1.0f - progress);
        float r = 1.0f, g = 0.9f, b = 0.8f;
        float alpha = 1.0f - progress;
        int segments = 48;
        // Using <= repeats angle 0 at 2π, so the last quad joins the first.
        for (int i = 0; i <= segments; i++) {
            double angle = ((double) i / segments) * Math.PI * 2;
            double outerX = center.f_82479_ + Math.cos(angle) * (radius + thickness);
            double outerZ = center.f_82481_ + Math.sin(angle) * (radius + thickness);
            double innerX = center.f_82479_ + Math.cos(angle) * (radius - thickness);
            double innerZ = center.f_82481_ + Math.sin(angle) * (radius - thickness);
            
            // The outer edge gets half the alpha of the white inner edge, so the band fades
            // outward.
            buffer.m_252986_(matrix, (float)outerX, (float)(center.f_82480_ + 0.5), (float)outerZ).m_85950_(r, g, b, alpha * 0.5f).m_5752_();
            buffer.m_252986_(matrix, (float)innerX, (float)(center.f_82480_ + 0.5), (float)innerZ).m_85950_(1.0f, 1.0f, 1.0f, alpha).m_5752_();
        }
    }

    /**
     * Appends an open cone from radius 5 at the ground to radius 15 at 45 blocks up. Its top
     * vertices have alpha 0, so the cone fades upward.
     */
    private static void renderMushroomCloudStem(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        int impactAge = age - 60 - 40;
        // The cone fades in over impactAge 0 to 20 and fades out over 60 to 120. For example,
        // impactAge 10 gives alpha 0.35, 40 gives 0.7 and 90 gives 0.35.
        float growProgress = Math.min(1.0f, (float)impactAge / 20.0f);
        float fadeProgress = 0.0f;
        if (impactAge > 60) {
            fadeProgress = Math.min(1.0f, (float)(impactAge - 60) / 60.0f);
        }
        float alpha = 0.7f * growProgress * (1.0f - fadeProgress);
        // Nearly invisible stems add no vertices. From impactAge 120 on, alpha is 0, so the
        // caller's batch stays empty.
        if (alpha <= 0.01f) return;

        double baseRadius = 5.0;
        double topRadius = 15.0;
        double height = 45.0;
        int segments = 32;

        for (int i = 0; i <= segments; i++) {
            double angle = ((double) i / segments) * Math.PI * 2;
            double bottomX = center.f_82479_ + Math.cos(angle) * baseRadius;
            double bottomZ = center.f_82481_ + Math.sin(angle) * baseRadius;
            double topX = center.f_82479_ + Math.cos(angle) * topRadius;
            double topZ = center.f_82481_ + Math.sin(angle) * topRadius;
            
            buffer.m_252986_(matrix, (float)bottomX, (float)(center.f_82480_ + 0.5), (float)bottomZ)
                .m_85950_(1.0f, 0.4f, 0.1f, alpha).m_5752_();
            buffer.m_252986_(matrix, (float)topX, (float)(center.f_82480_ + 0.5 + height), (float)topZ)
                .m_85950_(0.1f, 0.1f, 0.1f, 0.0f).m_5752_();
        }
    }
    
    /**
     * Appends a disc whose radius grows to 36 over the first 80 ticks after age 100. Its colour
     * pulses between 0.8 and 1.0 brightness.
     */
    private static void renderMoltenCrater(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        int totalAge = age - 60 - 40;
        float progress = Math.min(1.0f, (float)totalAge / 80.0f);
        double radius = 36.0 * progress;
        float pulse = 0.8f + 0.2f * (float)Math.sin(age * 0.1);
        
        float r = 0.9f * pulse;
        float g = 0.3f * pulse;
        float b = 0.05f * pulse;
        float alpha = 0.9f;
        
        // After age 180 the disc fades linearly, for example to alpha 0.45 at age 240.
        if (age > 180) {
            int aftermathAge = age - 60 - 40 - 80;
            alpha *= (1.0f - (float)aftermathAge / 120.0f);
        }

        int segments = 48;
        for (int i = 0; i <= segments; i++) {
            double angle = ((double) i / segments) * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            
            // Alternate between the glowing center and the transparent rim
            buffer.m_252986_(matrix, (float)center.f_82479_, (float)(center.f_82480_ + 0.05), (float)center.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float)x, (float)(center.f_82480_ + 0.05), (float)z)
                .m_85950_(r * 0.3f, g * 0.1f, b * 0.05f, 0.0f).m_5752_();
        }
    }
    
    /**
     * Appends one line segment as two vertices of the same colour, in the pairs that the
     * DEBUG_LINES batch expects.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
