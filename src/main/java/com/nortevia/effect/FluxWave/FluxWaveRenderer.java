/*
 * Draws each active flux wave as a ribbon of additive, translucent quads that undulates along the
 * wave's direction. render sets the blend and depth state once, batches all waves into a single
 * QUADS buffer and restores the state afterwards. For each wave, renderWave slices it into
 * segments, center places each slice on a sine curve animated by the shared client tick, and
 * orthogonal supplies the sideways axis that sets the ribbon's width.
 */
package com.nortevia.effect.FluxWave;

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
public final class FluxWaveRenderer {
    private FluxWaveRenderer() {
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                || FluxWaveEffect.active().isEmpty()) {
            return;
        }

        PoseStack pose = event.getPoseStack();
        pose.m_85836_();
        Vec3 camera = event.getCamera().m_90583_();
        pose.m_85837_(-camera.f_82479_, -camera.f_82480_, -camera.f_82481_);
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds the ribbon's colour onto what lies behind it, so overlapping
        // waves brighten. Depth writes are off so the translucent quads do not hide one another,
        // and culling is off so both faces show.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);

        for (FluxWaveEffect.Wave wave : FluxWaveEffect.active()) {
            renderWave(buffer, matrix, wave);
        }

        tess.m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    private static void renderWave(BufferBuilder buffer, Matrix4f matrix, FluxWaveEffect.Wave wave) {
        // This also skips a wave whose start was clamped up to its end in FluxWaveEffect.update.
        if (wave.currentDistance() - wave.startDistance() <= 0.01) {
            return;
        }
        Vec3 forward = wave.direction().m_82541_();
        Vec3 side = orthogonal(forward);
        Vec3 waveUp = side.m_82537_(forward).m_82541_();

        double start = Math.max(0.0, wave.startDistance());
        double length = Math.max(0.01, wave.currentDistance() - start);
        // About four slices per unit of length, kept within [12, 320]: a length of 10 gives 40, 2
        // gives 12, and 100 is capped at 320.
        int segments = Math.max(12, Math.min(320, (int) Math.ceil(length * 4.0)));
        // Half-width grows with amplitude: 2.0 gives 1.15; the smallest stored amplitude, 0.25,
        // gives 0.5375 and is raised to 0.55; and 5.0 is capped at 2.0.
        double width = Math.max(0.55, Math.min(2.0, 0.45 + wave.amplitude() * 0.35));
        // One full cycle every periodTicks ticks; update keeps periodTicks at 2 or more, so this
        // never divides by zero.
        double phase = ((double) FluxWaveEffect.clientTick() / wave.periodTicks()) * Math.PI * 2.0;
        float red = SpellPresentationSettings.red();
        float green = SpellPresentationSettings.green();
        float blue = SpellPresentationSettings.blue();
        // Each channel moves halfway toward white, so a red of 0.2 becomes 0.6; these brighter
        // values colour the far edge of each slice.
        float brightRed = red * 0.5F + 0.5F;
        float brightGreen = green * 0.5F + 0.5F;
        float brightBlue = blue * 0.5F + 0.5F;

        for (int i = 0; i < segments; i++) {
            double d0 = start + length * i / segments;
            double d1 = start + length * (i + 1) / segments;
            Vec3 c0 = center(wave, forward, waveUp, d0, phase);
            Vec3 c1 = center(wave, forward, waveUp, d1, phase);
            Vec3 a = c0.m_82549_(side.m_82490_(-width));
            Vec3 b = c0.m_82549_(side.m_82490_(width));
            Vec3 c = c1.m_82549_(side.m_82490_(width));
            Vec3 d = c1.m_82549_(side.m_82490_(-width));

            float alpha0 = 0.42F;
            float alpha1 = 0.58F;
            // The near edge a,b uses the base colour at alpha 0.42 and the far edge c,d uses the
            // brighter colour at 0.58, with the four corners listed in order around the quad.
            vertex(buffer, matrix, a, red, green, blue, alpha0);
            vertex(buffer, matrix, b, red, green, blue, alpha0);
            vertex(buffer, matrix, c, brightRed, brightGreen, brightBlue, alpha1);
            vertex(buffer, matrix, d, brightRed, brightGreen, brightBlue, alpha1);
        }
    }

    private static Vec3 center(FluxWaveEffect.Wave wave, Vec3 forward, Vec3 waveUp, double d, double phase) {
        // progress is d divided by maxDistance, so the sine completes frequency cycles across
        // maxDistance: a frequency of 3 over a distance of 30 puts crests 10 apart. Subtracting
        // phase moves the crests forward along the direction as the tick rises, by one wavelength
        // per period.
        double progress = d / Math.max(1.0, wave.maxDistance());
        double offset = Math.sin(progress * Math.PI * 2.0 * wave.frequency() - phase) * wave.amplitude();
        return wave.origin().m_82549_(forward.m_82490_(d)).m_82549_(waveUp.m_82490_(offset));
    }

    private static Vec3 orthogonal(Vec3 direction) {
        // When the direction's f_82480_ component exceeds 0.92 in magnitude, the reference
        // switches from (0,1,0) to (1,0,0). A near-zero result still falls back to (1,0,0), so the
        // ribbon keeps a width axis.
        Vec3 reference = Math.abs(direction.f_82480_) > 0.92 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(0.0, 1.0, 0.0);
        Vec3 side = direction.m_82537_(reference);
        if (side.m_82556_() < 1.0E-6) {
            side = new Vec3(1.0, 0.0, 0.0);
        }
        return side.m_82541_();
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 p,
                               float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) p.f_82479_, (float) p.f_82480_, (float) p.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }
}
