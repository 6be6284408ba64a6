/*
 * Draws the feather volleys as coloured line segments in the world each frame, reading the shared
 * list of active volleys that the effect class's client tick advances and prunes. A volley still
 * in flight gets a short white streak and a purple tail per feather; one in its impact phase gets
 * a fading ring around each impact point. All lines go into one buffer and are drawn in a single
 * call, with additive blending and depth writes off, and render state is put back afterwards.
 */
package com.nortevia.effect.HollowAngelFeathers;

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
public class HollowAngelFeathersRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage each frame, so without this filter the lines would be
        // drawn several times.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        var volleys = HollowAngelFeathersEffect.getActiveVolleys();
        // Skipping early avoids changing render state when nothing is drawn.
        if (volleys.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        var cam = event.getCamera().m_90583_();
        // Feather positions are world coordinates, so shifting by the negated camera position
        // places them relative to the viewer.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // Source alpha added onto the destination makes the lines glow and lets overlapping lines
        // brighten rather than hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // In this mode every two vertices form one separate segment, which is the pairing that
        // addLine writes.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (HollowAngelFeathersEffect.FeatherVolleyInstance volley : volleys) {
            // Render feather streaks (short lines behind each feather)
            if (volley.getAge() <= HollowAngelFeathersEffect.FLIGHT_DURATION) {
                renderFeatherStreaks(buffer, matrix, volley);
            }

            // Render impact circle rings
            if (volley.getAge() > HollowAngelFeathersEffect.FLIGHT_DURATION &&
                    volley.getAge() <= HollowAngelFeathersEffect.FLIGHT_DURATION + HollowAngelFeathersEffect.IMPACT_DURATION) {
                renderImpactRings(buffer, matrix, volley);
            }
        }

        // Only this call submits the batch, after every volley has added its lines.
        tesselator.m_85914_();
        // Restores the defaults changed above so later rendering is unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderFeatherStreaks(BufferBuilder buffer, Matrix4f matrix, HollowAngelFeathersEffect.FeatherVolleyInstance volley) {
        float r = 0.9f, g = 0.95f, b = 1.0f, alpha = 0.9f;

        RenderSystem.lineWidth(4.0f);

        for (HollowAngelFeathersEffect.FeatherVolleyInstance.FeatherProjectile f : volley.getFeathers()) {
            // Draw line from previous to current position
            Vec3 prevPos = f.currentPos.m_82546_(f.velocity);

            addLine(buffer, matrix,
                    prevPos.f_82479_, prevPos.f_82480_, prevPos.f_82481_,
                    f.currentPos.f_82479_, f.currentPos.f_82480_, f.currentPos.f_82481_,
                    r, g, b, alpha);

            // Add void-colored tail
            Vec3 trailEnd = prevPos.m_82546_(f.velocity.m_82490_(2));
            addLine(buffer, matrix,
                    trailEnd.f_82479_, trailEnd.f_82480_, trailEnd.f_82481_,
                    prevPos.f_82479_, prevPos.f_82480_, prevPos.f_82481_,
                    0.4f, 0.0f, 0.6f, alpha * 0.5f);
        }

        RenderSystem.lineWidth(1.0f);
    }

    private static void renderImpactRings(BufferBuilder buffer, Matrix4f matrix, HollowAngelFeathersEffect.FeatherVolleyInstance volley) {
        // At impactAge 5, progress is 0.25, giving radius 0.375 and alpha 0.75; at 20 the ring
        // reaches 1.5 blocks with alpha 0.
        int impactAge = volley.getAge() - HollowAngelFeathersEffect.FLIGHT_DURATION;
        float progress = (float) impactAge / HollowAngelFeathersEffect.IMPACT_DURATION;
        double radius = 1.5 * progress;
        float alpha = 1.0f - progress;

        float r = 0.4f, g = 0.0f, b = 0.6f;

        RenderSystem.lineWidth(3.0f);

        // Sixteen chords of 22.5 degrees each approximate the circle, drawn 0.1 above the impact
        // point.
        int segments = 16;
        for (HollowAngelFeathersEffect.FeatherVolleyInstance.FeatherProjectile f : volley.getFeathers()) {
            for (int i = 0; i < segments; i++) {
                double angle1 = (double) i / segments * Math.PI * 2;
                double angle2 = (double) (i + 1) / segments * Math.PI * 2;

                addLine(buffer, matrix,
                        f.impactPos.f_82479_ + Math.cos(angle1) * radius, f.impactPos.f_82480_ + 0.1, f.impactPos.f_82481_ + Math.sin(angle1) * radius,
                        f.impactPos.f_82479_ + Math.cos(angle2) * radius, f.impactPos.f_82480_ + 0.1, f.impactPos.f_82481_ + Math.sin(angle2) * radius,
                        r, g, b, alpha);
            }
        }

        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Both vertices share one colour, so each segment is drawn in a flat colour.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
