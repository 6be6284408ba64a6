/*
 * Draws translucent geometry once per frame, after translucent blocks, for each prism in the
 * shared list from GoldenTreeSolarPrismEffect. The frame handler offsets the pose stack by the
 * negated camera position and changes the GL state. It then chooses geometry for each prism by
 * age. While charging, that is a ring pillar that fades upward above the boss. During the sweep,
 * it is a two-walled beam plus a flat ground strip, both aimed at getSweepAngle. The GL state is
 * restored afterwards, and nothing is drawn in the fade phase, which is left to particles.
 */
package com.nortevia.effect.GoldenTreeSolarPrism;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenTreeSolarPrismRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this one stage is handled, so the geometry is drawn once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) return;

        // Returning before any state change means frames without prisms leave the pose stack and
        // GL state untouched.
        if (GoldenTreeSolarPrismEffect.getActivePrisms().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Offsetting by the negated camera position lets the helpers pass world coordinates taken
        // straight from the prism positions.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // Additive blending, no culling and no depth writes for the glowing geometry
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Read once after the offset and shared by every vertex of every prism this frame.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Each prism part is drawn as its own TRIANGLE_STRIP batch, so strips from separate
        // prisms and parts are not joined.
        for (GoldenTreeSolarPrismEffect.PrismInstance p : GoldenTreeSolarPrismEffect.getActivePrisms()) {
            // Age 0, possible for a prism added since the last tick, also lands here and draws a
            // pillar with alpha 0.
            if (p.getAge() <= GoldenTreeSolarPrismEffect.CHARGE_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderSkyPillar(buffer, matrix, p);
                tesselator.m_85914_();
            }

            if (p.getAge() > GoldenTreeSolarPrismEffect.CHARGE_DURATION &&
                    p.getAge() <= GoldenTreeSolarPrismEffect.CHARGE_DURATION + GoldenTreeSolarPrismEffect.SWEEP_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderLaserBeam(buffer, matrix, p);
                tesselator.m_85914_();
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderScorchMark(buffer, matrix, p);
                // Each draw needs the GL state above to stay changed until it returns.
                tesselator.m_85914_();
            }
        }

        // Puts depth writes, culling and blending back to their defaults so the additive setup
        // does not carry into later rendering this frame.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Matches m_85836_ at the start so the camera offset does not remain on the event's pose
        // stack.
        poseStack.m_85849_();
    }

    /**
     * Emits 11 vertex pairs for i from 0 to 10, the last repeating the first angle to close a
     * ten-sided tube of radius 2 running from 30 to 80 above the boss. Bottom vertices carry alpha
     * 0.8 times charge progress and top ones alpha 0, so progress 0.5 gives a bottom alpha of 0.4
     * fading to nothing at the top.
     */
    private static void renderSkyPillar(BufferBuilder buffer, Matrix4f matrix,
                                        GoldenTreeSolarPrismEffect.PrismInstance p) {
        float progress = p.getChargeProgress();
        float alpha = 0.8f * progress;

        float r = 1.0f, g = 0.9f, b = 0.5f;
        float radius = 2.0f;

        int segments = 10;
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            float x = (float) (p.getBossPos().f_82479_ + Math.cos(angle) * radius);
            float z = (float) (p.getBossPos().f_82481_ + Math.sin(angle) * radius);

            buffer.m_252986_(matrix, x, (float) p.getBossPos().f_82480_ + 30.0f, z)
                    .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x, (float) p.getBossPos().f_82480_ + 80.0f, z)
                    .m_85950_(r, g, b, 0.0f).m_5752_();
        }
    }

    private static void renderLaserBeam(BufferBuilder buffer, Matrix4f matrix,
                                        GoldenTreeSolarPrismEffect.PrismInstance p) {
        float alpha = p.getFadeAlpha();
        float r = 1.0f, g = 0.95f, b = 0.7f;
        float halfWidth = (float) GoldenTreeSolarPrismEffect.BEAM_WIDTH / 2.0f;
        float height = 3.0f;

        float angle = p.getSweepAngle();
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        float bx = (float) p.getBossPos().f_82479_;
        float by = (float) p.getBossPos().f_82480_ + 3.0f;
        float bz = (float) p.getBossPos().f_82481_;

        float ex = bx + cos * (float) GoldenTreeSolarPrismEffect.BEAM_LENGTH;
        float ez = bz + sin * (float) GoldenTreeSolarPrismEffect.BEAM_LENGTH;

        // The heading rotated 90 degrees and scaled to half the width, 8 units; at angle 0 it is
        // (0, 8), which puts the walls at boss z plus and minus 8.
        float lx = -sin * halfWidth;
        float lz = cos * halfWidth;

        buffer.m_252986_(matrix, bx + lx, by - height, bz + lz).m_85950_(r, g, b, alpha * 0.6f).m_5752_();
        buffer.m_252986_(matrix, bx + lx, by + height, bz + lz).m_85950_(r, g, b, alpha * 0.2f).m_5752_();
        buffer.m_252986_(matrix, ex + lx, by - height, ez + lz).m_85950_(r, g, b, alpha * 0.6f).m_5752_();
        buffer.m_252986_(matrix, ex + lx, by + height, ez + lz).m_85950_(r, g, b, 0.0f).m_5752_();
        // Repeated vertices form zero-area triangles, so the two walls are not joined.
        buffer.m_252986_(matrix, ex + lx, by + height, ez + lz).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, bx - lx, by - height, bz - lz).m_85950_(r, g, b, alpha * 0.6f).m_5752_();

        // Second wall, mirrored to the other side with -lx and -lz.
        buffer.m_252986_(matrix, bx - lx, by - height, bz - lz).m_85950_(r, g, b, alpha * 0.6f).m_5752_();
        buffer.m_252986_(matrix, bx - lx, by + height, bz - lz).m_85950_(r, g, b, alpha * 0.2f).m_5752_();
        buffer.m_252986_(matrix, ex - lx, by - height, ez - lz).m_85950_(r, g, b, alpha * 0.6f).m_5752_();
        buffer.m_252986_(matrix, ex - lx, by + height, ez - lz).m_85950_(r, g, b, 0.0f).m_5752_();
    }

    /**
     * Lays a flat quad just above boss height over the beam's footprint, transparent at the boss
     * end and reaching alpha 0.7 at the far end, since fade alpha is 1 during the sweep.
     */
    private static void renderScorchMark(BufferBuilder buffer, Matrix4f matrix,
                                         GoldenTreeSolarPrismEffect.PrismInstance p) {
        float alpha = p.getFadeAlpha() * 0.7f;
        float r = 0.15f, g = 0.05f, b = 0.0f;
        float halfWidth = (float) GoldenTreeSolarPrismEffect.BEAM_WIDTH / 2.0f;

        float angle = p.getSweepAngle();
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);

        float bx = (float) p.getBossPos().f_82479_;
        float by = (float) p.getBossPos().f_82480_ + 0.05f;
        float bz = (float) p.getBossPos().f_82481_;

        float ex = bx + cos * (float) GoldenTreeSolarPrismEffect.BEAM_LENGTH;
        float ez = bz + sin * (float) GoldenTreeSolarPrismEffect.BEAM_LENGTH;

        float lx = -sin * halfWidth;
        float lz = cos * halfWidth;

        // The order near-left, near-right, far-left, far-right yields two triangles that fill the
        // rectangle.
        buffer.m_252986_(matrix, bx + lx, by, bz + lz).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, bx - lx, by, bz - lz).m_85950_(r, g, b, 0.0f).m_5752_();
        buffer.m_252986_(matrix, ex + lx, by, ez + lz).m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, ex - lx, by, ez - lz).m_85950_(r, g, b, alpha).m_5752_();
    }
}
