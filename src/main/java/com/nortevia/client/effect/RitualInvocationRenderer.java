/*
 * Draws each active ritual invocation as glowing additive geometry after translucent blocks.
 * render sets the blend, cull and depth state once, opens a single QUADS buffer and passes each
 * effect to renderEffect. renderEffect draws four timed layers from one shared age given by
 * renderAge: hologram shapes, a ground charge, a rising double helix with rings, and a verdict
 * burst. Every layer is built from a few primitives (ribbon, ring, diamonds, cross). All of them
 * end in vertex and add whole groups of four vertices. The buffer is drawn and GL state is
 * restored only after every effect has been emitted.
 */
package com.nortevia.client.effect;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RitualInvocationRenderer {
    /**
     * Base purple for the ground charge and for the helix before a verdict; core() turns it into
     * about 0.897, 0.774, 1.0.
     */
    private static final float PURPLE_R = 0.57F;
    private static final float PURPLE_G = 0.06F;
    private static final float PURPLE_B = 1.0F;

    private RitualInvocationRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        List<ClientRitualInvocationEffect> effects = ClientRitualEffectManager.activeInvocations();
        // Draws once per frame, at the after-translucent stage only, and not during a shader
        // pack's shadow pass; an empty list also skips every state change below.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || effects.isEmpty() || ShaderRenderPassCompat.isRenderingShadowPass()) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        var camera = event.getCamera().m_90583_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE is additive, so overlapping layers brighten instead of covering each
        // other; every layer is drawn as a wide faint pass under a thin bright core.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Diamonds, rings and ribbons are seen from both sides and wound either way, so back faces
        // must not be dropped.
        RenderSystem.disableCull();
        RenderSystem.enableDepthTest();
        // Depth testing stays on so terrain still hides the effect, but depth writes are off so
        // the stacked translucent quads do not hide one another.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        float partialTick = event.getPartialTick();
        // One QUADS batch holds every effect, so each helper must add vertices in multiples of
        // four or later quads would take corners from earlier ones.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (ClientRitualInvocationEffect effect : effects) {
            renderEffect(buffer, matrix, effect, partialTick);
        }

        // The batch is drawn before defaults come back, because the draw depends on the blend and
        // depth settings set above.
        tesselator.m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * All layers share one age so their timings line up: shapes start at each appearTick and fade
     * from 28 to 50, the ground starts at 10, the helix at 12 and the verdict at 50, and those
     * three fade out between 50 and 60.
     */
    private static void renderEffect(BufferBuilder buffer, Matrix4f matrix, ClientRitualInvocationEffect effect, float partialTick) {
        float age = effect.renderAge(partialTick);
        renderHologramShapes(buffer, matrix, effect, age);
        renderGroundCharge(buffer, matrix, effect, age);
        renderRisingEnergy(buffer, matrix, effect, age);
        renderVerdict(buffer, matrix, effect, age);
    }

    private static void renderHologramShapes(BufferBuilder buffer, Matrix4f matrix, ClientRitualInvocationEffect effect, float age) {
        for (ClientRitualInvocationEffect.ShapeVisual shape : effect.shapes()) {
            float localAge = age - shape.appearTick();
            if (localAge < 0.0F) {
                continue;
            }

            // Fades in over 3.5 age units from the shape's own appearTick; at localAge 1.75,
            // smoothstep(0.5) gives 0.5.
            float appear = smoothstep(Mth.m_14036_(localAge / 3.5F, 0.0F, 1.0F));
            float fade = 1.0F;
            // Fade uses the global age, so every shape leaves between 28 and 50 whenever it
            // appeared.
            if (age > 28.0F) {
                fade = 1.0F - smoothstep(Mth.m_14036_((age - 28.0F) / 22.0F, 0.0F, 1.0F));
            }
            // Pulse swings between 0.72 and 1.0, and the index * 1.7 phase keeps shapes out of
            // step.
            float pulse = 0.86F + 0.14F * (float) Math.sin(age * 0.46F + shape.index() * 1.7F);
            float alpha = appear * fade * pulse;
            // Shapes that are almost invisible emit no vertices at all.
            if (alpha <= 0.002F) {
                continue;
            }

            // Each edge is a wide faint ribbon (half-width 0.20, 27% alpha) under a thin core
            // ribbon (0.065, 92% alpha) with core colours.
            for (ClientRitualInvocationEffect.Edge edge : shape.edges()) {
                ribbon(buffer, matrix, edge.start(), edge.end(), 0.20D,
                        shape.red(), shape.green(), shape.blue(), alpha * 0.27F);
                ribbon(buffer, matrix, edge.start().m_82520_(0.0D, 0.025D, 0.0D), edge.end().m_82520_(0.0D, 0.025D, 0.0D), 0.065D,
                        core(shape.red()), core(shape.green()), core(shape.blue()), alpha * 0.92F);
            }

            for (Vec3 glyph : shape.glyphs()) {
                glowNode(buffer, matrix, glyph, 0.49D,
                        shape.red(), shape.green(), shape.blue(), alpha * 0.34F);
                glowNode(buffer, matrix, glyph.m_82520_(0.0D, 0.018D, 0.0D), 0.19D,
                        core(shape.red()), core(shape.green()), core(shape.blue()), alpha);
            }

            // Each shape sends out one expanding ring as it appears: at localAge 4 the radius is
            // 0.7 + 4·0.72 = 3.58 and alpha is (1 − 0.5)·0.72 = 0.36; after 8 no ring is drawn.
            float shockAge = localAge;
            if (shockAge <= 8.0F) {
                double radius = 0.7D + shockAge * 0.72D;
                float shockAlpha = (1.0F - shockAge / 8.0F) * 0.72F;
                ring(buffer, matrix, effect.center().m_82520_(0.0D, 10.04D, 0.0D), radius, 0.14D, 48,
                        shape.red(), shape.green(), shape.blue(), shockAlpha);
            }
        }
    }

    /**
     * Fades in over 12 units from age 10, then fades out linearly from 50 to 60, so age 55 gives
     * half strength.
     */
    private static void renderGroundCharge(BufferBuilder buffer, Matrix4f matrix, ClientRitualInvocationEffect effect, float age) {
        if (age < 10.0F) {
            return;
        }

        float rise = smoothstep(Mth.m_14036_((age - 10.0F) / 12.0F, 0.0F, 1.0F));
        float verdictFade = age <= 50.0F ? 1.0F : 1.0F - Mth.m_14036_((age - 50.0F) / 10.0F, 0.0F, 1.0F);
        float alpha = rise * verdictFade;
        Vec3 ground = effect.center().m_82520_(0.0D, -0.34D, 0.0D);
        // The ring radius breathes between 0.98 and 1.42.
        double pulseRadius = 1.2D + 0.22D * Math.sin(age * 0.42D);
        ring(buffer, matrix, ground, pulseRadius, 0.34D, 64, PURPLE_R, PURPLE_G, PURPLE_B, alpha * 0.33F);
        ring(buffer, matrix, ground.m_82520_(0.0D, 0.025D, 0.0D), pulseRadius, 0.085D, 64,
                0.92F, 0.70F, 1.0F, alpha * 0.95F);

        // Kept at least 1 so the division is defined; dividing by the shape count keeps the total
        // glyph glow about equally bright however many shapes overlap.
        int shapeCount = Math.max(1, effect.shapes().size());
        for (ClientRitualInvocationEffect.ShapeVisual shape : effect.shapes()) {
            // Thins the glyphs to at most 143 per shape: 200 glyphs give stride 2 and 100 nodes,
            // while 50 glyphs give stride 1 and all 50.
            int stride = Math.max(1, shape.glyphs().size() / 72);
            for (int index = 0; index < shape.glyphs().size(); index += stride) {
                Vec3 skyGlyph = shape.glyphs().get(index);
                // Keeps the glyph's x and z but takes the ground ring's y, so each glyph is echoed
                // on the floor.
                Vec3 groundGlyph = new Vec3(skyGlyph.f_82479_, ground.f_82480_, skyGlyph.f_82481_);
                glowNode(buffer, matrix, groundGlyph, 0.23D, PURPLE_R, PURPLE_G, PURPLE_B, alpha * 0.24F / shapeCount);
            }
        }
    }

    /**
     * Builds a beam, a two-strand helix, stacked rings and a crown orb whose height, spin, radius
     * and colour all follow age.
     */
    private static void renderRisingEnergy(BufferBuilder buffer, Matrix4f matrix, ClientRitualInvocationEffect effect, float age) {
        if (age < 12.0F) {
            return;
        }

        Vec3 center = effect.center();
        float riseProgress = smoothstep(Mth.m_14036_((age - 12.0F) / 12.0F, 0.0F, 1.0F));
        // Height grows from 0.4 to 10.4 between ages 12 and 24; at age 18, smoothstep(0.5) = 0.5
        // gives 5.4.
        double height = 0.4D + 10.0D * riseProgress;
        // The colour shift takes only 3 units after 50 while the fade takes 10, so the verdict
        // colour shows clearly before the helix disappears.
        float verdictProgress = age <= 50.0F ? 0.0F : smoothstep(Mth.m_14036_((age - 50.0F) / 3.0F, 0.0F, 1.0F));
        float fade = age <= 50.0F ? 1.0F : 1.0F - smoothstep(Mth.m_14036_((age - 50.0F) / 10.0F, 0.0F, 1.0F));

        // A null success makes each target equal the purple start, so the blend leaves the colour
        // as it is; true moves toward green and false toward red.
        float targetR = effect.success() == null ? PURPLE_R : effect.success() ? 0.10F : 1.0F;
        float targetG = effect.success() == null ? PURPLE_G : effect.success() ? 1.0F : 0.02F;
        float targetB = effect.success() == null ? PURPLE_B : effect.success() ? 0.30F : 0.03F;
        float red = Mth.m_14179_(verdictProgress, PURPLE_R, targetR);
        float green = Mth.m_14179_(verdictProgress, PURPLE_G, targetG);
        float blue = Mth.m_14179_(verdictProgress, PURPLE_B, targetB);

        // Spin builds from age 24 to 50 on a cubic curve: at age 37, spinProgress 0.5 gives
        // acceleration 0.125, adding 2.375 radians and shrinking the radius to 1.6725; at 50 it
        // adds 19 radians and the radius is 1.13.
        float spinProgress = Mth.m_14036_((age - 24.0F) / 26.0F, 0.0F, 1.0F);
        double acceleration = spinProgress * spinProgress * spinProgress;
        double rotation = age * 0.12D + acceleration * 19.0D;
        double radius = 1.75D - acceleration * 0.62D;

        // Two crossed upright beams, one wide and faint and one narrow and bright, rising to the
        // current height.
        verticalCross(buffer, matrix, center.m_82520_(0.0D, -0.26D, 0.0D), height, 0.72D,
                red, green, blue, 0.16F * fade);
        verticalCross(buffer, matrix, center.m_82520_(0.0D, -0.24D, 0.0D), height, 0.20D,
                core(red), core(green), core(blue), 0.66F * fade);

        int segments = 88;
        Vec3 previousA = null;
        Vec3 previousB = null;
        // 89 points make 88 segments per strand; the first point only seeds previousA and
        // previousB, so no ribbon starts from null.
        for (int segment = 0; segment <= segments; segment++) {
            double progress = segment / (double) segments;
            double y = center.f_82480_ - 0.22D + height * progress;
            // The radius bulges from 0.68 of the radius at both ends to the full radius at
            // mid-height.
            double localRadius = radius * (0.68D + Math.sin(progress * Math.PI) * 0.32D);
            // Progress from 0 to 1 covers 8π, which is four full turns, and strand B stays π away
            // on the opposite side.
            double angleA = rotation + progress * Math.PI * 8.0D;
            double angleB = angleA + Math.PI;
            Vec3 pointA = new Vec3(center.f_82479_ + Math.cos(angleA) * localRadius, y,
                    center.f_82481_ + Math.sin(angleA) * localRadius);
            Vec3 pointB = new Vec3(center.f_82479_ + Math.cos(angleB) * localRadius, y,
                    center.f_82481_ + Math.sin(angleB) * localRadius);

            if (previousA != null) {
                ribbon(buffer, matrix, previousA, pointA, 0.16D, red, green, blue, 0.36F * fade);
                ribbon(buffer, matrix, previousA.m_82520_(0.0D, 0.012D, 0.0D), pointA.m_82520_(0.0D, 0.012D, 0.0D), 0.045D,
                        core(red), core(green), core(blue), 0.95F * fade);
                ribbon(buffer, matrix, previousB, pointB, 0.16D, red, green, blue, 0.36F * fade);
                ribbon(buffer, matrix, previousB.m_82520_(0.0D, 0.012D, 0.0D), pointB.m_82520_(0.0D, 0.012D, 0.0D), 0.045D,
                        core(red), core(green), core(blue), 0.95F * fade);
            }
            previousA = pointA;
            previousB = pointB;
        }

        // Three rings while the spin is starting, rising to six once spinProgress reaches 1.
        int rings = 3 + (int) Math.floor(spinProgress * 3.0F);
        for (int ringIndex = 0; ringIndex < rings; ringIndex++) {
            // Rings are spaced evenly strictly between base and top: three rings at height 10.4
            // sit 2.6, 5.2 and 7.8 above the center.
            double ringY = center.f_82480_ + height * (ringIndex + 1.0D) / (rings + 1.0D);
            double ringRadius = radius * (0.85D + 0.12D * Math.sin(rotation + ringIndex));
            ring(buffer, matrix, new Vec3(center.f_82479_, ringY, center.f_82481_), ringRadius, 0.11D, 56,
                    red, green, blue, 0.42F * fade);
            ring(buffer, matrix, new Vec3(center.f_82479_, ringY + 0.018D, center.f_82481_), ringRadius, 0.035D, 56,
                    core(red), core(green), core(blue), 0.92F * fade);
        }

        Vec3 crown = center.m_82520_(0.0D, height - 0.18D, 0.0D);
        // The outer orb grows from 0.82 to 1.27 as the spin accelerates.
        glowOrb(buffer, matrix, crown, 0.82D + acceleration * 0.45D,
                red, green, blue, 0.34F * fade);
        glowOrb(buffer, matrix, crown, 0.28D + acceleration * 0.18D,
                core(red), core(green), core(blue), 0.98F * fade);
    }

    /**
     * Draws nothing until age 50 or while success is null.
     */
    private static void renderVerdict(BufferBuilder buffer, Matrix4f matrix, ClientRitualInvocationEffect effect, float age) {
        if (age < 50.0F || effect.success() == null) {
            return;
        }

        float progress = Mth.m_14036_((age - 50.0F) / 10.0F, 0.0F, 1.0F);
        float fade = 1.0F - smoothstep(progress);
        float red = effect.success() ? 0.08F : 1.0F;
        float green = effect.success() ? 1.0F : 0.01F;
        float blue = effect.success() ? 0.24F : 0.02F;

        Vec3 center = effect.center().m_82520_(0.0D, 4.8D, 0.0D);
        // The ring widens from 1 to 12 over ages 50 to 60 while fading; at age 55 the radius is
        // 6.5 and fade is 0.5.
        double radius = 1.0D + progress * 11.0D;
        ring(buffer, matrix, center, radius, 0.42D, 80, red, green, blue, 0.30F * fade);
        ring(buffer, matrix, center.m_82520_(0.0D, 0.03D, 0.0D), radius, 0.10D, 80,
                core(red), core(green), core(blue), 0.96F * fade);

        if (!effect.success()) {
            // Failure adds 18 shards whose angle steps by the same constant, with distance, drop
            // and size taken from shard % 5, % 4 and % 3 so neighbours rarely match; shard 7 gets
            // a distance factor of 3.44, a drop of 4.7 and a size of 0.30.
            for (int shard = 0; shard < 18; shard++) {
                double angle = shard * 2.399963229728653D;
                double distance = progress * (2.0D + (shard % 5) * 0.72D);
                // Shards start 3.2 above the ring center and fall further as progress grows.
                double y = center.f_82480_ + 3.2D - progress * (2.0D + (shard % 4) * 0.90D);
                Vec3 shardCenter = new Vec3(center.f_82479_ + Math.cos(angle) * distance, y, center.f_82481_ + Math.sin(angle) * distance);
                glowNode(buffer, matrix, shardCenter, 0.24D + (shard % 3) * 0.06D,
                        red, green, blue, 0.78F * fade);
            }
        }
    }

    /**
     * A flat diamond plus two upright ones at 78% size and 72% alpha, so the node reads as a star
     * from any side.
     */
    private static void glowNode(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius,
                                 float red, float green, float blue, float alpha) {
        horizontalDiamond(buffer, matrix, center, radius, red, green, blue, alpha);
        verticalDiamondX(buffer, matrix, center, radius * 0.78D, red, green, blue, alpha * 0.72F);
        verticalDiamondZ(buffer, matrix, center, radius * 0.78D, red, green, blue, alpha * 0.72F);
    }

    /**
     * Unlike glowNode, all three diamonds have full size and alpha.
     */
    private static void glowOrb(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius,
                                float red, float green, float blue, float alpha) {
        horizontalDiamond(buffer, matrix, center, radius, red, green, blue, alpha);
        verticalDiamondX(buffer, matrix, center, radius, red, green, blue, alpha);
        verticalDiamondZ(buffer, matrix, center, radius, red, green, blue, alpha);
    }

    /**
     * Corners go around in order so the four vertices form one convex quad.
     */
    private static void horizontalDiamond(BufferBuilder buffer, Matrix4f matrix, Vec3 c, double radius,
                                          float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, c.f_82479_, c.f_82480_, c.f_82481_ - radius, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_ + radius, c.f_82480_, c.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_, c.f_82480_, c.f_82481_ + radius, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_ - radius, c.f_82480_, c.f_82481_, red, green, blue, alpha);
    }

    private static void verticalDiamondX(BufferBuilder buffer, Matrix4f matrix, Vec3 c, double radius,
                                         float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, c.f_82479_, c.f_82480_ + radius, c.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_ + radius, c.f_82480_, c.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_, c.f_82480_ - radius, c.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_ - radius, c.f_82480_, c.f_82481_, red, green, blue, alpha);
    }

    private static void verticalDiamondZ(BufferBuilder buffer, Matrix4f matrix, Vec3 c, double radius,
                                         float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, c.f_82479_, c.f_82480_ + radius, c.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_, c.f_82480_, c.f_82481_ + radius, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_, c.f_82480_ - radius, c.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, c.f_82479_, c.f_82480_, c.f_82481_ - radius, red, green, blue, alpha);
    }

    /**
     * Two quads, one along x and one along z; alpha is 0 at the base and full at the top, where
     * the width narrows to 0.35 of halfWidth.
     */
    private static void verticalCross(BufferBuilder buffer, Matrix4f matrix, Vec3 base, double height,
                                      double halfWidth, float red, float green, float blue, float alpha) {
        vertex(buffer, matrix, base.f_82479_ - halfWidth, base.f_82480_, base.f_82481_, red, green, blue, 0.0F);
        vertex(buffer, matrix, base.f_82479_ + halfWidth, base.f_82480_, base.f_82481_, red, green, blue, 0.0F);
        vertex(buffer, matrix, base.f_82479_ + halfWidth * 0.35D, base.f_82480_ + height, base.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, base.f_82479_ - halfWidth * 0.35D, base.f_82480_ + height, base.f_82481_, red, green, blue, alpha);

        vertex(buffer, matrix, base.f_82479_, base.f_82480_, base.f_82481_ - halfWidth, red, green, blue, 0.0F);
        vertex(buffer, matrix, base.f_82479_, base.f_82480_, base.f_82481_ + halfWidth, red, green, blue, 0.0F);
        vertex(buffer, matrix, base.f_82479_, base.f_82480_ + height, base.f_82481_ + halfWidth * 0.35D, red, green, blue, alpha);
        vertex(buffer, matrix, base.f_82479_, base.f_82480_ + height, base.f_82481_ - halfWidth * 0.35D, red, green, blue, alpha);
    }

    private static void ring(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, double halfWidth,
                             int segments, float red, float green, float blue, float alpha) {
        // The inner edge is never below 0, so a small radius gives a filled disc instead of a
        // crossed band; radius 0.7 with halfWidth 0.14 spans 0.56 to 0.84.
        double inner = Math.max(0.0D, radius - halfWidth);
        double outer = radius + halfWidth;
        // Each segment is one quad between two consecutive angles, so more segments give a rounder
        // ring.
        for (int segment = 0; segment < segments; segment++) {
            double angle0 = Math.PI * 2.0D * segment / segments;
            double angle1 = Math.PI * 2.0D * (segment + 1) / segments;
            vertex(buffer, matrix, center.f_82479_ + Math.cos(angle0) * inner, center.f_82480_, center.f_82481_ + Math.sin(angle0) * inner,
                    red, green, blue, alpha);
            vertex(buffer, matrix, center.f_82479_ + Math.cos(angle0) * outer, center.f_82480_, center.f_82481_ + Math.sin(angle0) * outer,
                    red, green, blue, alpha);
            vertex(buffer, matrix, center.f_82479_ + Math.cos(angle1) * outer, center.f_82480_, center.f_82481_ + Math.sin(angle1) * outer,
                    red, green, blue, alpha);
            vertex(buffer, matrix, center.f_82479_ + Math.cos(angle1) * inner, center.f_82480_, center.f_82481_ + Math.sin(angle1) * inner,
                    red, green, blue, alpha);
        }
    }

    private static void ribbon(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, double halfWidth,
                               float red, float green, float blue, float alpha) {
        Vec3 direction = end.m_82546_(start);
        // (−dz, 0, dx) is horizontal and at right angles to the edge's x/z direction, so ribbons
        // lie flat whatever their slope.
        Vec3 side = new Vec3(-direction.f_82481_, 0.0D, direction.f_82479_);
        // A vertical or zero-length edge has almost no x or z part, so the perpendicular falls
        // back to a fixed offset of halfWidth along x.
        if (side.m_82556_() < 0.0000001D) {
            side = new Vec3(halfWidth, 0.0D, 0.0D);
        } else {
            side = side.m_82541_().m_82490_(halfWidth);
        }

        vertex(buffer, matrix, start.f_82479_ - side.f_82479_, start.f_82480_, start.f_82481_ - side.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, start.f_82479_ + side.f_82479_, start.f_82480_, start.f_82481_ + side.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, end.f_82479_ + side.f_82479_, end.f_82480_, end.f_82481_ + side.f_82481_, red, green, blue, alpha);
        vertex(buffer, matrix, end.f_82479_ - side.f_82479_, end.f_82480_, end.f_82481_ - side.f_82481_, red, green, blue, alpha);
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z,
                               float red, float green, float blue, float alpha) {
        // Every primitive ends here; positions go through the matrix from render and are cast to
        // float, and alpha passes through m_14036_ with bounds 0 and 1.
        buffer.m_252986_(matrix, (float) x, (float) y, (float) z)
                .m_85950_(red, green, blue, Mth.m_14036_(alpha, 0.0F, 1.0F))
                .m_5752_();
    }

    private static float core(float channel) {
        // Pulls a channel toward white for the bright inner passes: 0 becomes 0.76 and 1 stays 1.
        return channel * 0.24F + 0.76F;
    }

    private static float smoothstep(float value) {
        float clamped = Mth.m_14036_(value, 0.0F, 1.0F);
        // Computes 3x² − 2x³, so 0.25 maps to 0.15625 and 0.5 to 0.5, easing both ends.
        return clamped * clamped * (3.0F - 2.0F * clamped);
    }
}
