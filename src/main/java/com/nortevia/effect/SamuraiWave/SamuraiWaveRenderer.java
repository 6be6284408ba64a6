/*
 * Draws the geometric half of the effect each frame, after translucent blocks, from the live wave
 * list kept by SamuraiWaveEffect. The frame is shifted by the camera position, additive blending
 * is enabled with culling and depth writes off, then two batches are built: triangle strips for
 * the travelling crescent and the fire pillars, then line pairs for the rune crosses. Which shapes
 * each wave gets is chosen from its age with the same duration constants the particle side uses,
 * and their placement and fades come from the wave's progress and alpha methods. Blend, cull and
 * depth settings are set back before returning.
 */
package com.nortevia.effect.SamuraiWave;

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

/**
 * Renderer imersivo seguindo a Visão do Boss:
 * 1. Onda (Viaja do Boss até o alvo)
 * 2. Runas (Aparecem no chão)
 * 3. Pilares (Eclodem das runas após a fase das runas)
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiWaveRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // This event fires once per stage; without the check every shape would be drawn several
        // times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        
        List<SamuraiWaveEffect.WaveInstance> waves = SamuraiWaveEffect.getActiveWaves();
        // Returning here leaves the pose stack and render state untouched when nothing is active.
        if (waves.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Wave positions are in world coordinates, so subtracting the camera position makes every
        // vertex relative to the view.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour onto what is behind, so overlapping crimson and gold
        // brighten instead of covering each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so strips show from both sides whatever their winding, and depth writes
        // are off so one translucent layer does not hide the ones behind it.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        // Captured once after the camera translation and passed to every vertex call below.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // --- PASSO 1: TRIANGLE STRIPS (Onda e Pilares) ---
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (SamuraiWaveEffect.WaveInstance wave : waves) {
            // Renderiza a onda se ainda estiver viajando
            if (wave.getAge() <= SamuraiWaveEffect.WAVE_DURATION) {
                renderWaveCrescent(buffer, matrix, wave);
            }
            // Renderiza pilares enquanto existem
            if (wave.getAge() > SamuraiWaveEffect.WAVE_DURATION + SamuraiWaveEffect.RUNE_DURATION) {
                renderFirePillars(buffer, matrix, wave);
            }
        }

        tesselator.m_85914_();

        // --- PASSO 2: LINES (Runas Iniciais) ---
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (SamuraiWaveEffect.WaveInstance wave : waves) {
            // Runas são visíveis no chão a partir do momento que a onda termina de viajar
            // Elas desaparecem gradualmente durante a fase dos pilares
            if (wave.getAge() > SamuraiWaveEffect.WAVE_DURATION && wave.getAge() <= SamuraiWaveEffect.WAVE_DURATION + SamuraiWaveEffect.RUNE_DURATION + SamuraiWaveEffect.PILLAR_DURATION) {
                renderGoldenRunes(buffer, matrix, wave);
            }
        }

        tesselator.m_85914_();

        // Settings are put back so later render stages get normal blending, culling and depth
        // writes.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderWaveCrescent(BufferBuilder buffer, Matrix4f matrix, SamuraiWaveEffect.WaveInstance wave) {
        float progress = wave.getWaveProgress();
        float alpha = 0.9f;

        // Same position formula as the particle disc, so the crescent tracks it: progress 1/3 puts
        // it a third of the way to the target.
        Vec3 currentPos = wave.getBossPos().m_82549_(wave.getDirection().m_82490_(progress * wave.getTotalDistance()));
        Vec3 dir = wave.getDirection();
        // right swaps the first and third components of dir, negates one and zeroes the middle
        // one, so it is perpendicular to dir in that plane and spans the crescent's width.
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        float radius = 3.0f;
        int segments = 16;
        float r = 0.9f, g = 0.1f, b = 0.15f; // Carmesim
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f; // Dourado

        // Each shape is drawn as its own strip so it is not joined to the previous one.
        Tesselator.m_85913_().m_85914_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        for (int i = 0; i <= segments; i++) {
            // Angles run from -π/2 to π/2 in 16 steps: at the ends cos is 0 and the point lies
            // sideways along right, at step 8 it lies straight ahead along dir, giving a half ring
            // that opens back toward the start.
            double angle = -Math.PI / 2 + (double) i / segments * Math.PI;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            float ox = (float) (currentPos.f_82479_ + dir.f_82479_ * cosA * radius + right.f_82479_ * sinA * radius);
            float oy = (float) (currentPos.f_82480_ + 0.5);
            float oz = (float) (currentPos.f_82481_ + dir.f_82481_ * cosA * radius + right.f_82481_ * sinA * radius);

            // Inner edge at 60% of the radius, 1.8 against the outer 3, so the band is 1.2 wide.
            float innerR = radius * 0.6f;
            float ix = (float) (currentPos.f_82479_ + dir.f_82479_ * cosA * innerR + right.f_82479_ * sinA * innerR);
            float iy = (float) (currentPos.f_82480_ + 0.5);
            float iz = (float) (currentPos.f_82481_ + dir.f_82481_ * cosA * innerR + right.f_82481_ * sinA * innerR);

            // Outer and inner vertices alternate, so the strip fills the band, gold on the outer
            // edge blending to crimson inside; 17 steps give 34 vertices.
            buffer.m_252986_(matrix, ox, oy, oz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, ix, iy, iz).m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    private static void renderGoldenRunes(BufferBuilder buffer, Matrix4f matrix, SamuraiWaveEffect.WaveInstance wave) {
        float alpha = wave.getRuneAlpha();
        // Runes are full during ages 16–30 and fade with the pillars after that; near-zero alpha
        // skips their vertices entirely.
        if (alpha <= 0.01f) return;

        float r = 1.0f, g = 0.85f, b = 0.0f; // Ouro pleno
        // Line width is raised only around these lines and reset to 1 afterwards.
        RenderSystem.lineWidth(4.0F);

        for (Vec3 runePos : wave.getRunePositions()) {
            float x = (float) runePos.f_82479_;
            float y = (float) runePos.f_82480_ + 0.05f;
            float z = (float) runePos.f_82481_;
            float size = 0.8f;

            // Three segments per rune, all 0.05 above its point: a bar 1.6 long, a crossing bar
            // 1.28 long, and a shorter diagonal at 60% alpha.
            addLine(buffer, matrix, x - size, y, z, x + size, y, z, r, g, b, alpha);
            addLine(buffer, matrix, x, y, z - size * 0.8f, x, y, z + size * 0.8f, r, g, b, alpha);
            addLine(buffer, matrix, x - size * 0.5f, y, z - size * 0.5f, x + size * 0.5f, y, z + size * 0.5f, r, g, b, alpha * 0.6f);
        }
        RenderSystem.lineWidth(1.0F);
    }

    private static void renderFirePillars(BufferBuilder buffer, Matrix4f matrix, SamuraiWaveEffect.WaveInstance wave) {
        float progress = wave.getPillarProgress();
        // Alpha goes from 0.8 toward 0 as pillar progress rises: at age 45 progress is 0.5 and
        // alpha 0.4.
        float alpha = 0.8f * (1.0f - progress); // Pilares desfazem ao longo do tempo
        if (alpha <= 0.01f) return;

        float height = 4.0f;
        float radius = 1.2f;
        int segments = 12;
        float r = 0.9f, g = 0.1f, b = 0.15f; // Carmesim
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f; // Dourado

        for (Vec3 runePos : wave.getRunePositions()) {
            float x = (float) runePos.f_82479_;
            float y = (float) runePos.f_82480_ + 0.1f;
            float z = (float) runePos.f_82481_;

            // Each pillar is drawn as its own strip so it is not joined to the previous shape.
            Tesselator.m_85913_().m_85914_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            for (int i = 0; i <= segments; i++) {
                // Angle steps from 0 to 2π in 12 segments; the 13th step repeats the first point
                // so the ring closes.
                double angle = (double) i / segments * Math.PI * 2;
                float cosA = (float) Math.cos(angle);
                float sinA = (float) Math.sin(angle);

                float ox = x + cosA * radius;
                float oz = z + sinA * radius;
                // Each step gives a bottom vertex at the pillar alpha and a top vertex 4 higher
                // with alpha 0, so the wall fades out toward its top.
                buffer.m_252986_(matrix, ox, y, oz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
                buffer.m_252986_(matrix, ox, y + height, oz).m_85950_(edgeR, edgeG, edgeB, 0.0f).m_5752_();
            }
            // The inner wall is its own strip so it is not joined to the outer wall.
            Tesselator.m_85913_().m_85914_();
            buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
            for (int i = 0; i <= segments; i++) {
                double angle = (double) i / segments * Math.PI * 2;
                float cosA = (float) Math.cos(angle);
                float sinA = (float) Math.sin(angle);

                // Inner wall at half the radius (0.6) in crimson, inside the gold outer wall of
                // radius 1.2.
                float ix = x + cosA * (radius * 0.5f);
                float iz = z + sinA * (radius * 0.5f);
                buffer.m_252986_(matrix, ix, y, iz).m_85950_(r, g, b, alpha).m_5752_();
                buffer.m_252986_(matrix, ix, y + height, iz).m_85950_(r, g, b, 0.0f).m_5752_();
            }
        }
    }

    /**
     * Appends one coloured two-vertex segment; in DEBUG_LINES mode consecutive vertices pair into
     * lines, so every call must add exactly two to keep the pairs aligned.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1, double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
