/*
 * Draws every active ray segment once per frame after translucent blocks, as four nested tubes
 * along the line from start to end, blended additively. The pose is shifted by the negated camera
 * position so segments are given in world coordinates. Blend, cull and depth state are set before
 * drawing, all segments go into one QUADS buffer that is submitted once, and then the state is
 * restored and the pose popped.
 */
package com.nortevia.effect.FluxRayLine;

import java.util.List;

import com.nortevia.client.SpellPresentationSettings;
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
public final class FluxRayLineRenderer {
    /**
     * Side counts for the tube layers; the outer shell uses the most sides and the core the
     * fewest.
     */
    private static final int OUTER_SIDES = 14;
    private static final int BODY_SIDES = 12;
    private static final int CORE_SIDES = 10;

    private FluxRayLineRenderer() {}

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        // Filtering to one stage keeps segments from being drawn more than once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        List<FluxRayLineEffect.Segment> segments = FluxRayLineEffect.active();
        if (segments.isEmpty()) return;

        PoseStack pose = event.getPoseStack();
        // This push is paired with the pop at the end; both early returns happen before it, so the
        // stack stays balanced.
        pose.m_85836_();

        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds each layer's colour onto what is behind it, so overlapping tubes
        // brighten rather than cover one another.
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
        );
        RenderSystem.disableCull();
        // Depth writes are off so the see-through layers don't hide each other, and culling is off
        // so each tube wall shows from both sides.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // Every segment's quads go into this single batch, which is submitted once after the loop.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (FluxRayLineEffect.Segment segment : segments) {
            Vec3 axis = segment.end().m_82546_(segment.start());
            if (axis.m_82556_() < 1.0e-8D) {
                continue;
            }
            axis = axis.m_82541_();
            // basisA and basisB come from the axis and this reference through m_82537_ and
            // m_82541_, and tube sweeps its circle with them; the reference is (0,1,0) unless the
            // magnitude of the axis's f_82480_ is 0.92 or more, in which case it is (1,0,0).
            Vec3 reference = Math.abs(axis.f_82480_) < 0.92D ? new Vec3(0.0D, 1.0D, 0.0D) : new Vec3(1.0D, 0.0D, 0.0D);
            Vec3 basisA = axis.m_82537_(reference).m_82541_();
            Vec3 basisB = axis.m_82537_(basisA).m_82541_();
            float red = SpellPresentationSettings.red(segment.spellId());
            float green = SpellPresentationSettings.green(segment.spellId());
            float blue = SpellPresentationSettings.blue(segment.spellId());
            // Pulls the spell colour most of the way to white for the core; a channel of 0.5
            // becomes 0.91.
            float whiteRed = red * 0.18F + 0.82F;
            float whiteGreen = green * 0.18F + 0.82F;
            float whiteBlue = blue * 0.18F + 0.82F;
            // Segments on their last tick (ticks of 1) are drawn at 70% alpha.
            float life = segment.ticks() > 1 ? 1.0F : 0.7F;
            // For the default width of 1.0 the radius is 0.5, which gives layer radii of 0.725,
            // 0.5, 0.27 and 0.1.
            double radius = Math.max(0.07D, segment.width() * 0.5D);
            // Layers run from the outside in: a dim, faint shell, the full-colour body, a lighter
            // inner tube and a near-white core, with alpha rising from 0.045 to 0.62.
            tube(buffer, matrix, segment.start(), segment.end(), basisA, basisB, radius * 1.45D, OUTER_SIDES,
                    red * 0.50F, green * 0.50F, blue * 0.50F, 0.045F * life);
            tube(buffer, matrix, segment.start(), segment.end(), basisA, basisB, radius, BODY_SIDES,
                    red, green, blue, 0.105F * life);
            tube(buffer, matrix, segment.start(), segment.end(), basisA, basisB, radius * 0.54D, BODY_SIDES,
                    red * 0.45F + 0.55F, green * 0.45F + 0.55F, blue * 0.45F + 0.55F, 0.22F * life);
            tube(buffer, matrix, segment.start(), segment.end(), basisA, basisB, Math.max(0.018D, radius * 0.20D), CORE_SIDES,
                    whiteRed, whiteGreen, whiteBlue, 0.62F * life);
        }

        tess.m_85914_();

        // Puts the render state back as it was before these changes, so later rendering isn't
        // drawn with additive blending or without depth writes.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Emits one quad per side, each spanning one angular step between the start and end circles,
     * so the tube is an open sleeve with no end caps.
     */
    private static void tube(BufferBuilder buffer, Matrix4f matrix, Vec3 start, Vec3 end, Vec3 basisA, Vec3 basisB, double radius, int sides,
                             float red, float green, float blue, float alpha) {
        // With 12 sides each step is 30 degrees, and the last quad ends at 2π, closing the ring.
        double step = Math.PI * 2.0D / sides;
        for (int i = 0; i < sides; i++) {
            double angleA = i * step;
            double angleB = (i + 1) * step;
            Vec3 offsetA = radialOffset(basisA, basisB, radius, angleA);
            Vec3 offsetB = radialOffset(basisA, basisB, radius, angleB);
            // The corners go start A, start B, end B, end A, so each quad's four vertices trace
            // its outline in order.
            vertex(buffer, matrix, start.m_82549_(offsetA), red, green, blue, alpha);
            vertex(buffer, matrix, start.m_82549_(offsetB), red, green, blue, alpha);
            vertex(buffer, matrix, end.m_82549_(offsetB), red, green, blue, alpha);
            vertex(buffer, matrix, end.m_82549_(offsetA), red, green, blue, alpha);
        }
    }

    /**
     * Places a point on a circle of the given radius by adding basisA weighted by cos(angle) to
     * basisB weighted by sin(angle).
     */
    private static Vec3 radialOffset(Vec3 basisA, Vec3 basisB, double radius, double angle) {
        return basisA.m_82490_(Math.cos(angle) * radius).m_82549_(basisB.m_82490_(Math.sin(angle) * radius));
    }

    /**
     * Writes one vertex through the pose matrix, with its position cast to float and a flat
     * colour.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 point, float red, float green, float blue, float alpha) {
        buffer.m_252986_(matrix, (float) point.f_82479_, (float) point.f_82480_, (float) point.f_82481_)
                .m_85950_(red, green, blue, alpha)
                .m_5752_();
    }
}
