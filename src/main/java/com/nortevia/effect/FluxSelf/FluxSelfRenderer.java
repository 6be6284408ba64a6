/*
 * Draws every active flux effect once per frame, after translucent blocks, as additive,
 * depth-ignoring translucent geometry. render takes a snapshot from FluxSelfEffect.activeFrames
 * and offsets the pose by the negative camera position, so frame coordinates stay in world space.
 * It then sets blend, cull and depth state, fills one QUADS buffer for all frames, submits it and
 * puts that state back. renderFrame turns a frame's age into growth and fade factors and takes its
 * colour from SpellPresentationSettings by spell id. Sphere frames become three nested
 * latitude/longitude shells. The others become three square slabs pushed out along the direction,
 * plus a two-layer beam from the origin to the slabs.
 */
package com.nortevia.effect.FluxSelf;

import com.nortevia.client.SpellPresentationSettings;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class FluxSelfRenderer {
    private FluxSelfRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Every other stage returns at once, so the effects are drawn only once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        List<FluxSelfEffect.SelfFrame> frames = FluxSelfEffect.activeFrames();
        if (frames.isEmpty()) {
            return;
        }

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 cameraPos = event.getCamera().m_90583_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds each colour onto what is behind it. Overlapping layers therefore
        // brighten, and draw order between frames does not matter.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // With depth testing off and depth writes off, the effects show through world geometry and
        // do not hide anything drawn after them.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        // One QUADS batch serves every frame, and each quad call appends exactly four vertices to
        // match that mode.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (FluxSelfEffect.SelfFrame frame : frames) {
            renderFrame(buffer, matrix, frame);
        }

        tesselator.m_85914_();

        // These calls undo the state changes made above, so later rendering starts from the usual
        // depth, cull and blend settings.
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderFrame(BufferBuilder buffer, Matrix4f matrix, FluxSelfEffect.SelfFrame frame) {
        // life is (age + 1) / duration, capped at 1. With a duration of 7, age 0 gives about 0.143
        // and age 6 gives 1.
        float life = Math.min(1.0F, (frame.age() + 1.0F) / Math.max(1.0F, frame.durationTicks()));
        // eased = 1 - (1 - life)^2 grows fast at first and then slows, so life 0.5 gives 0.75.
        float eased = (float) (1.0D - Math.pow(1.0D - life, 2.0D));
        // fade stays at 1 while life is at most 0.68, because the negative term is clamped to 0.
        // It then falls linearly to 0 at life 1, so life 0.84 gives 0.5.
        float fade = 1.0F - Math.max(0.0F, (life - 0.68F) / 0.32F);
        float r = SpellPresentationSettings.red(frame.spellId());
        float g = SpellPresentationSettings.green(frame.spellId());
        float b = SpellPresentationSettings.blue(frame.spellId());

        if (frame.sphere()) {
            renderSphere(buffer, matrix, frame.origin(), frame.radius(), eased, fade, r, g, b);
        } else {
            renderDirectional(buffer, matrix, frame.origin(), frame.direction(), frame.length(), frame.width(), eased, fade, r, g, b);
        }
    }

    private static void renderSphere(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius,
                                     float eased, float fade, float r, float g, float b) {
        // The 0.16 floor keeps the sphere visible on its first frames. With radius 3 and eased
        // 0.75 the base is 2.25, giving shells of 2.475, 2.1375 and 1.62.
        double currentRadius = Math.max(0.16D, radius * eased);
        sphereShell(buffer, matrix, center, currentRadius * 1.10D, 10, 20, r, g, b, 0.075F * fade);
        sphereShell(buffer, matrix, center, currentRadius * 0.95D, 12, 24, mixWhite(r, 0.34F), mixWhite(g, 0.34F), mixWhite(b, 0.34F), 0.145F * fade);
        // Inner layers are mixed further toward white than outer ones, and the middle shell has
        // the highest alpha.
        sphereShell(buffer, matrix, center, Math.max(0.13D, currentRadius * 0.72D), 9, 18, mixWhite(r, 0.72F), mixWhite(g, 0.72F), mixWhite(b, 0.72F), 0.115F * fade);
    }

    private static void sphereShell(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius,
                                    int latSteps, int lonSteps, float r, float g, float b, float alpha) {
        // v runs over 0..π from pole to pole and u over 0..2π, and each grid cell becomes one
        // quad. The three shells give 200 + 288 + 162 = 650 quads per sphere frame.
        for (int lat = 0; lat < latSteps; lat++) {
            double v1 = Math.PI * lat / latSteps;
            double v2 = Math.PI * (lat + 1) / latSteps;
            for (int lon = 0; lon < lonSteps; lon++) {
                double u1 = Math.PI * 2.0D * lon / lonSteps;
                double u2 = Math.PI * 2.0D * (lon + 1) / lonSteps;
                Vec3 a = spherePoint(center, radius, v1, u1);
                Vec3 bPoint = spherePoint(center, radius, v1, u2);
                Vec3 c = spherePoint(center, radius, v2, u2);
                Vec3 d = spherePoint(center, radius, v2, u1);
                quad(buffer, matrix, a, bPoint, c, d, r, g, b, alpha);
            }
        }
    }

    private static Vec3 spherePoint(Vec3 center, double radius, double v, double u) {
        double sv = Math.sin(v);
        // The offsets passed to m_82520_ are (r sin v cos u, r cos v, r sin v sin u), with v
        // measured from the +y axis, so v = 0 is the top of the sphere.
        return center.m_82520_(radius * sv * Math.cos(u), radius * Math.cos(v), radius * sv * Math.sin(u));
    }

    private static void renderDirectional(BufferBuilder buffer, Matrix4f matrix, Vec3 origin, Vec3 direction, int size, int thickness,
                                          float eased, float fade, float r, float g, float b) {
        // This applies the same zero-length fallback as start, so the renderer gets a usable
        // direction even from a frame built elsewhere.
        Vec3 dir = direction.m_82556_() < 1.0E-8 ? new Vec3(0, 1, 0) : direction.m_82541_();
        // seed switches to (1, 0, 0) when the y part of dir exceeds 0.92 in magnitude, so seed is
        // never nearly parallel to dir when right and up are built from them.
        Vec3 seed = Math.abs(dir.f_82480_) > 0.92D ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 right = dir.m_82537_(seed).m_82541_();
        // If right still comes out near zero length, the x axis is used so that up can still be
        // computed.
        if (right.m_82556_() < 1.0E-8) {
            right = new Vec3(1, 0, 0);
        }
        Vec3 up = right.m_82537_(dir).m_82541_();

        // The slab travels outward as the effect grows: size 3 with eased 0.75 places it 0.35 +
        // 2.9 × 0.75 = 2.525 along dir.
        double planeDistance = 0.35D + Math.max(0.0D, size - 0.1D) * eased;
        Vec3 center = origin.m_82549_(dir.m_82490_(planeDistance));
        // Thickness 1 gives a half-width of 0.5 and thickness 3 gives 1.5, and no slab is narrower
        // than 0.48.
        double half = Math.max(0.48D, thickness * 0.5D);

        // The three nested slabs shrink in width and depth (halfThickness 0.18, 0.10, 0.055) and
        // grow whiter toward the centre.
        slab(buffer, matrix, center, dir, right, up, half * 1.12D, 0.18D, r, g, b, 0.075F * fade);
        slab(buffer, matrix, center, dir, right, up, half * 0.96D, 0.10D, mixWhite(r, 0.36F), mixWhite(g, 0.36F), mixWhite(b, 0.36F), 0.155F * fade);
        slab(buffer, matrix, center, dir, right, up, half * 0.72D, 0.055D, mixWhite(r, 0.78F), mixWhite(g, 0.78F), mixWhite(b, 0.78F), 0.115F * fade);

        // The beam starts 0.12 past the origin and stops 0.12 short of the slab centre.
        Vec3 start = origin.m_82549_(dir.m_82490_(0.12D));
        Vec3 end = center.m_82546_(dir.m_82490_(0.12D));
        // Example: thickness 3 gives 0.12 + 0.165 = 0.285, while thickness 10 gives 0.67 and is
        // clamped to 0.62.
        double beamHalf = Math.max(0.12D, Math.min(0.62D, 0.12D + thickness * 0.055D));
        prism(buffer, matrix, start, end, right, up, beamHalf, r, g, b, 0.045F * fade);
        prism(buffer, matrix, start, end, right, up, beamHalf * 0.42D, mixWhite(r, 0.70F), mixWhite(g, 0.70F), mixWhite(b, 0.70F), 0.095F * fade);
    }

    /**
     * Builds an eight-corner box that spans halfWidth along right and up and halfThickness along
     * forward. The front and back faces use full alpha and the four sides use 65%. The back face
     * lists its corners in reverse order, which has no visual effect while culling is disabled.
     */
    private static void slab(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 forward, Vec3 right, Vec3 up,
                             double halfWidth, double halfThickness, float r, float g, float b, float alpha) {
        Vec3 frontCenter = center.m_82549_(forward.m_82490_(halfThickness));
        Vec3 backCenter = center.m_82546_(forward.m_82490_(halfThickness));

        Vec3 fr0 = frontCenter.m_82549_(right.m_82490_(-halfWidth)).m_82549_(up.m_82490_(-halfWidth));
        Vec3 fr1 = frontCenter.m_82549_(right.m_82490_(halfWidth)).m_82549_(up.m_82490_(-halfWidth));
        Vec3 fr2 = frontCenter.m_82549_(right.m_82490_(halfWidth)).m_82549_(up.m_82490_(halfWidth));
        Vec3 fr3 = frontCenter.m_82549_(right.m_82490_(-halfWidth)).m_82549_(up.m_82490_(halfWidth));

        Vec3 br0 = backCenter.m_82549_(right.m_82490_(-halfWidth)).m_82549_(up.m_82490_(-halfWidth));
        Vec3 br1 = backCenter.m_82549_(right.m_82490_(halfWidth)).m_82549_(up.m_82490_(-halfWidth));
        Vec3 br2 = backCenter.m_82549_(right.m_82490_(halfWidth)).m_82549_(up.m_82490_(halfWidth));
        Vec3 br3 = backCenter.m_82549_(right.m_82490_(-halfWidth)).m_82549_(up.m_82490_(halfWidth));

        quad(buffer, matrix, fr0, fr1, fr2, fr3, r, g, b, alpha);
        quad(buffer, matrix, br3, br2, br1, br0, r, g, b, alpha);
        quad(buffer, matrix, fr0, br0, br1, fr1, r, g, b, alpha * 0.65F);
        quad(buffer, matrix, fr1, br1, br2, fr2, r, g, b, alpha * 0.65F);
        quad(buffer, matrix, fr2, br2, br3, fr3, r, g, b, alpha * 0.65F);
        quad(buffer, matrix, fr3, br3, br0, fr0, r, g, b, alpha * 0.65F);
    }

    /**
     * Draws only the four side faces of a square tube from start to end, with no end caps, so the
     * beam reads as an open shaft.
     */
    private static void prism(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 right, Vec3 up,
                              double halfSize, float r, float g, float b, float alpha) {
        Vec3 s0 = start.m_82549_(right.m_82490_(-halfSize)).m_82549_(up.m_82490_(-halfSize));
        Vec3 s1 = start.m_82549_(right.m_82490_(halfSize)).m_82549_(up.m_82490_(-halfSize));
        Vec3 s2 = start.m_82549_(right.m_82490_(halfSize)).m_82549_(up.m_82490_(halfSize));
        Vec3 s3 = start.m_82549_(right.m_82490_(-halfSize)).m_82549_(up.m_82490_(halfSize));

        Vec3 e0 = end.m_82549_(right.m_82490_(-halfSize)).m_82549_(up.m_82490_(-halfSize));
        Vec3 e1 = end.m_82549_(right.m_82490_(halfSize)).m_82549_(up.m_82490_(-halfSize));
        Vec3 e2 = end.m_82549_(right.m_82490_(halfSize)).m_82549_(up.m_82490_(halfSize));
        Vec3 e3 = end.m_82549_(right.m_82490_(-halfSize)).m_82549_(up.m_82490_(halfSize));

        quad(buffer, matrix, s0, e0, e1, s1, r, g, b, alpha);
        quad(buffer, matrix, s1, e1, e2, s2, r, g, b, alpha);
        quad(buffer, matrix, s2, e2, e3, s3, r, g, b, alpha);
        quad(buffer, matrix, s3, e3, e0, s0, r, g, b, alpha);
    }

    private static float mixWhite(float value, float amount) {
        // Blends linearly toward 1: value 0.2 with amount 0.5 gives 0.6.
        return value * (1.0F - amount) + amount;
    }

    private static void quad(BufferBuilder buffer, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, float r, float g, float bCol, float alpha) {
        vertex(buffer, matrix, a, r, g, bCol, alpha);
        vertex(buffer, matrix, b, r, g, bCol, alpha);
        vertex(buffer, matrix, c, r, g, bCol, alpha);
        vertex(buffer, matrix, d, r, g, bCol, alpha);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, float r, float g, float b, float alpha) {
        // Positions are passed in world coordinates and narrowed to float; the camera offset comes
        // from the matrix captured in render.
        buffer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_5752_();
    }
}
