/*
 * Draws per-frame geometry for every thrust in CorruptedKnightThrustEffect's active list once
 * translucent blocks have been rendered. Each frame it shifts the pose into camera-relative space,
 * switches to additive, unculled blending without depth writes, and builds two batches: triangle
 * strips for the lunge streak and the rift vortex, then line pairs for the windup ring and the
 * puncture cracks. Which shapes a thrust adds is chosen from its tick age using the same phase
 * thresholds as the effect class, so the geometry and the particles change together. Only
 * whole-tick ages are read, so the shapes step once per tick, not once per frame. At the end the
 * render state is restored and the pose is popped.
 */
package com.nortevia.effect.CorruptedKnightThrust;

import java.util.List;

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
public class CorruptedKnightThrustRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the shapes are drawn a single time per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        List<CorruptedKnightThrustEffect.ThrustInstance> thrusts = CorruptedKnightThrustEffect.getActiveThrusts();
        // Returning here skips every state change, so there is nothing to restore.
        if (thrusts.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Shifting by the negated camera position lets all the vertices below be given in world
        // coordinates.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // The source colour weighted by its alpha is added onto what is already drawn, so
        // overlapping shapes brighten; depthMask(false) keeps these translucent shapes from hiding
        // each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 1. Dibujo de Mascarillas / Rastros de onda (TRIANGLE_STRIP)
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightThrustEffect.ThrustInstance thrust : thrusts) {
            // Lunge ages 21–35 only, the same window spawnLunge uses.
            if (thrust.getAge() > CorruptedKnightThrustEffect.WINDUP_DURATION && thrust.getAge() <= CorruptedKnightThrustEffect.WINDUP_DURATION + CorruptedKnightThrustEffect.LUNGE_DURATION) {
                // Each shape gets its own strip so no triangles join separate shapes.
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderLungeStreak(buffer, matrix, thrust);
            }
            
            // Vórtice de fisura corrupto en la base
            if (thrust.getAge() > CorruptedKnightThrustEffect.WINDUP_DURATION + CorruptedKnightThrustEffect.LUNGE_DURATION + CorruptedKnightThrustEffect.PUNCTURE_DURATION) {
                // Rift ages 51 onward; renderVoidVortex itself skips the final, almost invisible
                // ticks.
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderVoidVortex(buffer, matrix, thrust);
            }
        }
        // Ends the buffer and draws the last strip before a new batch starts in a different mode.
        tesselator.m_85914_();

        // 2. Dibujo de Líneas / Grietas de la explosión (DEBUG_LINES)
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // DEBUG_LINES takes vertices two at a time, so every shape in this batch goes through
        // addLine.
        for (CorruptedKnightThrustEffect.ThrustInstance thrust : thrusts) {
            // Primera etapa: animando la punta de lanza del Corrupted Knight (0.0s a 1.0s => age 0 a 20)
            if (thrust.getAge() <= CorruptedKnightThrustEffect.WINDUP_DURATION) {
                // Ages 1–20, the same window as the windup particles.
                renderGlitchTip(buffer, matrix, thrust);
            }

            // Grietas en el suelo (1.75s a 2.5s)
            if (thrust.getAge() > CorruptedKnightThrustEffect.WINDUP_DURATION + CorruptedKnightThrustEffect.LUNGE_DURATION && 
                thrust.getAge() <= CorruptedKnightThrustEffect.WINDUP_DURATION + CorruptedKnightThrustEffect.LUNGE_DURATION + CorruptedKnightThrustEffect.PUNCTURE_DURATION) {
                // Ages 36–50, the same window as spawnPuncture.
                renderPunctureCracks(buffer, matrix, thrust);
            }
        }
        tesselator.m_85914_();

        // Undoes each state change made above so later rendering is not left with additive
        // blending, no culling or no depth writes.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Pairs with the push at the start, so the camera translation does not carry over to later
        // rendering.
        poseStack.m_85849_();
    }

    private static void renderGlitchTip(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightThrustEffect.ThrustInstance thrust) {
        // The windup fraction runs from 1/20 to 1, and the radius grows linearly from 0.5 to 1.0;
        // e.g. age 10 gives 0.75.
        float progress = (float) thrust.getAge() / CorruptedKnightThrustEffect.WINDUP_DURATION;
        float radius = 0.5f + progress * 0.5f;
        float alpha = 0.9f;

        Vec3 tip = thrust.getBossPos().m_82520_(0.0, 1.2, 0.0);

        // Dibujar un círculo de brillo neón que gira y se ensancha
        int segments = 16;
        RenderSystem.lineWidth(3.0f);
        for (int i = 0; i < segments; i++) {
            // Sixteen chords of a horizontal ring at bossPos + 1.2 that rotates 0.3 radians per
            // tick.
            double angle1 = (double) i / segments * Math.PI * 2.0 + thrust.getAge() * 0.3;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2.0 + thrust.getAge() * 0.3;

            // Añadir un poco de jitter para el "glitch" 8-bit
            float jitter1 = (float) (Math.sin(thrust.getAge() * 0.8 + i) * 0.2);
            // Each chord end gets up to ±0.2 of jitter from a sine of age and index; the second
            // end of segment i uses i + 1, as the first end of segment i + 1 does, so neighbouring
            // chords meet.
            float jitter2 = (float) (Math.sin(thrust.getAge() * 0.8 + i + 1.0) * 0.2);

            addLine(buffer, matrix,
                tip.f_82479_ + Math.cos(angle1) * (radius + jitter1), tip.f_82480_, tip.f_82481_ + Math.sin(angle1) * (radius + jitter1),
                tip.f_82479_ + Math.cos(angle2) * (radius + jitter2), tip.f_82480_, tip.f_82481_ + Math.sin(angle2) * (radius + jitter2),
                1.0f, 0.2f, 0.8f, alpha
            );
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderLungeStreak(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightThrustEffect.ThrustInstance thrust) {
        // Uses the clamped progress, so the front edge tracks the same moving point as spawnLunge.
        float progress = thrust.getLungeProgress();
        Vec3 currentPos = thrust.getBossPos().m_165921_(thrust.getTargetPos(), progress);

        float r = 1.0f, g = 0.2f, b = 0.8f;
        float alpha = 0.8f;
        float width = 0.8f;

        Vec3 dir = thrust.getTargetPos().m_82546_(thrust.getBossPos()).m_82541_();
        // Built from dir's third and first components, so its dot product with dir is zero and it
        // points sideways in the horizontal plane; scaled by width, it offsets the two edges of
        // the strip.
        Vec3 right = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_).m_82490_(width);

        // Cuadro 1: Borde de onda de neón saliente
        buffer.m_252986_(matrix, (float) (thrust.getBossPos().f_82479_ + right.f_82479_), (float) (thrust.getBossPos().f_82480_ + 0.8), (float) (thrust.getBossPos().f_82481_ + right.f_82481_)).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, (float) (currentPos.f_82479_ + right.f_82479_), (float) (currentPos.f_82480_ + 0.8), (float) (currentPos.f_82481_ + right.f_82481_)).m_85950_(r, g, b, alpha).m_5752_();

        buffer.m_252986_(matrix, (float) (thrust.getBossPos().f_82479_ - right.f_82479_), (float) (thrust.getBossPos().f_82480_ + 1.6), (float) (thrust.getBossPos().f_82481_ - right.f_82481_)).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, (float) (currentPos.f_82479_ - right.f_82479_), (float) (currentPos.f_82480_ + 1.6), (float) (currentPos.f_82481_ - right.f_82481_)).m_85950_(r, g, b, alpha).m_5752_();
    }

    private static void renderPunctureCracks(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightThrustEffect.ThrustInstance thrust) {
        // (age − 35) / 15 runs from 1/15 at age 36 to 1 at age 50, where alpha reaches 0.
        float progress = (float) (thrust.getAge() - CorruptedKnightThrustEffect.WINDUP_DURATION - CorruptedKnightThrustEffect.LUNGE_DURATION) / CorruptedKnightThrustEffect.PUNCTURE_DURATION;
        float alpha = 1.0f - progress;

        Vec3 center = thrust.getTargetPos().m_82520_(0.0, 0.5, 0.0);

        // Rayos eléctricos / grietas expandiéndose por el suelo
        RenderSystem.lineWidth(4.0f);
        for (int i = 0; i < 8; i++) {
            double angle = (i / 8.0) * Math.PI * 2.0;
            float startDist = 0.5f;
            // Each of the 8 rays, 45° apart, starts 0.5 from the center and grows to 3.5; e.g. age
            // 43 gives progress 8/15 and an end distance of about 2.1.
            float endDist = 0.5f + progress * 3.0f;

            float sx = (float) (center.f_82479_ + Math.cos(angle) * startDist);
            float sz = (float) (center.f_82481_ + Math.sin(angle) * startDist);
            float ex = (float) (center.f_82479_ + Math.cos(angle) * endDist);
            float ez = (float) (center.f_82481_ + Math.sin(angle) * endDist);

            addLine(buffer, matrix, sx, center.f_82480_, sz, ex, center.f_82480_, ez, 1.0f, 0.2f, 0.8f, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderVoidVortex(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightThrustEffect.ThrustInstance thrust) {
        float alpha = thrust.getRiftAlpha();
        // During the fade-out ticks, where alpha is at most 0.01, no vertices are added for this
        // thrust.
        if (alpha <= 0.01f) return;

        Vec3 center = thrust.getTargetPos();
        float height = 3.5f;
        float topRadius = 1.5f;
        float bottomRadius = 0.2f;
        int segments = 24;

        // Turns the funnel 0.2 radians per tick.
        float rotation = thrust.getAge() * 0.2f;

        float coreR = 0.02f, coreG = 0.00f, coreB = 0.05f; // Vacío Negro Puro

        // The inclusive bound gives 25 vertex pairs; the last pair is the first turned a full
        // circle, and its jitter is the same because angle · 3 shifts by 6π, so the funnel closes.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2.0 + rotation;
            // The top rim radius wobbles between 1.3 and 1.7, while the bottom stays at 0.2.
            float jitter = (float) Math.sin(thrust.getAge() * 0.5 + angle * 3.0) * 0.2f;

            float topX = (float) (center.f_82479_ + Math.cos(angle) * (topRadius + jitter));
            float topZ = (float) (center.f_82481_ + Math.sin(angle) * (topRadius + jitter));
            float bottomX = (float) (center.f_82479_ + Math.cos(angle) * bottomRadius);
            float bottomZ = (float) (center.f_82481_ + Math.sin(angle) * bottomRadius);

            // Corona superior (Neón Rosa)
            buffer.m_252986_(matrix, topX, (float) (center.f_82480_ + height), topZ).m_85950_(1.0f, 0.2f, 0.8f, alpha * 0.9f).m_5752_();
            // Centro de la base (Negro puro)
            buffer.m_252986_(matrix, bottomX, (float) (center.f_82480_ + 0.1f), bottomZ).m_85950_(coreR, coreG, coreB, alpha).m_5752_();
        }
    }

    /**
     * Appends one segment as two same-coloured vertices, which suits only a lines batch that pairs
     * vertices.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
