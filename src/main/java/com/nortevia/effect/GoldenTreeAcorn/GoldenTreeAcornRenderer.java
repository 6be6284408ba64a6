/*
 * Draws the acorn bombardments from GoldenTreeAcornEffect as additive geometry that writes no
 * depth, once per frame after translucent blocks. It reads the live list from
 * getActiveBombardments and fills two batches. The triangle batch gets a spinning octahedron for
 * each acorn still flying, or a fading puddle and shrinking sap column for each detonated one. The
 * line batch gets expanding rings for acorns whose bounceAge is below 15. Vertices use world
 * coordinates, so the negated camera position goes to the pose stack first, and every render state
 * changed here is reset before returning.
 */
package com.nortevia.effect.GoldenTreeAcorn;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenTreeAcornRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only this stage draws, so shapes are emitted once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) return;

        List<GoldenTreeAcornEffect.BombardmentInstance> bombardments = GoldenTreeAcornEffect.getActiveBombardments();
        // Returns before the pose stack or render state are touched, so an empty frame changes
        // nothing.
        if (bombardments.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        // Every vertex below is in absolute world coordinates, hence the negated camera position
        // here.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE adds colour scaled by alpha onto what is already drawn, so overlaps
        // brighten and alpha 0 adds nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // With depth writes off the translucent shapes do not hide one another; with culling off
        // faces show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken once and shared by both passes; it already carries the camera offset.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // PASS 1: Sólidos
        buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
        // Everything in this batch is TRIANGLES, so each helper here must emit vertices in
        // multiples of three: 24 per octahedron, 6 per geyser segment, 3 per puddle segment.
        for (GoldenTreeAcornEffect.BombardmentInstance b : bombardments) {
            for (GoldenTreeAcornEffect.BombardmentInstance.AcornProjectile acorn : b.getAcorns()) {
                if (!acorn.hasDetonated) {
                    renderOctahedronAcorn(buffer, matrix, acorn.pos, b.getAge());
                } else {
                    // Alpha falls 1/40 per detonation tick: detonationAge 10 gives 0.75, and from
                    // 40 on no puddle is drawn.
                    float alpha = Math.max(0, 1.0f - (acorn.detonationAge / 40.0f));
                    if (alpha > 0) renderMoltenPuddle(buffer, matrix, acorn.pos, alpha);
                    // ✨ Renderiza o geyser de seiva
                    if (acorn.detonationAge < 25) renderSapGeyser(buffer, matrix, acorn.pos, acorn.detonationAge);
                }
            }
        }
        tesselator.m_85914_();

        // PASS 2: Ondas de Impacto
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (GoldenTreeAcornEffect.BombardmentInstance b : bombardments) {
            for (GoldenTreeAcornEffect.BombardmentInstance.AcornProjectile acorn : b.getAcorns()) {
                // The effect's counter sits at 15 for one tick before resetting to -1; this check
                // leaves that tick out.
                if (acorn.bounceAge >= 0 && acorn.bounceAge < 15) {
                    renderImpactRing(buffer, matrix, acorn.lastBouncePos, acorn.bounceAge);
                }
            }
        }
        tesselator.m_85914_();

        // Restores depth writes, culling and the default blend so later rendering is unaffected;
        // it must mirror every change made above.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Octahedron of half-size 1.2 centred on pos: two apexes plus four equatorial points a quarter
     * turn apart. It turns 0.2 rad per tick of bombardment age, about 31 ticks a turn, so all
     * acorns of one bombardment spin in step. Lower faces use 80% colour.
     */
    private static void renderOctahedronAcorn(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int age) {
        float r = 1.0f, g = 0.85f, b = 0.1f, alpha = 0.95f;

        float size = 1.2f;

        float x = (float) pos.f_82479_, y = (float) pos.f_82480_, z = (float) pos.f_82481_;

        // Rotação em torno do eixo vertical conforme a idade
        float theta = age * 0.2f;
        float cos = (float) Math.cos(theta);
        float sin = (float) Math.sin(theta);

        Vec3 top = new Vec3(x, y + size, z);
        Vec3 bottom = new Vec3(x, y - size, z);
        Vec3 p1 = new Vec3(x + size * cos, y, z + size * sin);
        Vec3 p2 = new Vec3(x - size * cos, y, z - size * sin);
        Vec3 p3 = new Vec3(x - size * sin, y, z + size * cos);
        Vec3 p4 = new Vec3(x + size * sin, y, z - size * cos);

        addTriangle(buffer, matrix, top, p1, p3, r, g, b, alpha);
        addTriangle(buffer, matrix, top, p3, p2, r, g, b, alpha);
        addTriangle(buffer, matrix, top, p2, p4, r, g, b, alpha);
        addTriangle(buffer, matrix, top, p4, p1, r, g, b, alpha);

        addTriangle(buffer, matrix, bottom, p3, p1, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
        addTriangle(buffer, matrix, bottom, p2, p3, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
        addTriangle(buffer, matrix, bottom, p4, p2, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
        addTriangle(buffer, matrix, bottom, p1, p4, r * 0.8f, g * 0.8f, b * 0.8f, alpha);
    }

    /**
     * Radius grows to 3.5 and alpha fades to 0 over 15 ticks: bounceAge 6 gives progress 0.4,
     * radius 1.4, alpha 0.6. The ring is a 10-sided polygon 0.1 above pos, two vertices per edge.
     */
    private static void renderImpactRing(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int bounceAge) {
        float progress = bounceAge / 15.0f;
        float radius = 3.5f * progress; // Raio cresce com o progresso
        float alpha = 1.0f - progress;
        float r = 1.0f, g = 0.8f, b = 0.0f;

        RenderSystem.lineWidth(6.0f);
        int segments = 10;
        for (int i = 0; i < segments; i++) {
            double a1 = ((double) i / segments) * Math.PI * 2.0;
            double a2 = ((double) (i + 1) / segments) * Math.PI * 2.0;
            addLine(buffer, matrix, pos.f_82479_ + Math.cos(a1) * radius, pos.f_82480_ + 0.1, pos.f_82481_ + Math.sin(a1) * radius, pos.f_82479_ + Math.cos(a2) * radius, pos.f_82480_ + 0.1, pos.f_82481_ + Math.sin(a2) * radius, r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }

    // ✨ Coluna sólida representando o géiser de lava/seiva
    private static void renderSapGeyser(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int detAge) {
        float progress = detAge / 25.0f;
        float height = 12.0f * (1.0f - progress * 0.5f); // Altura diminui com o tempo
        float radius = 1.8f;
        float alpha = 0.9f * (1.0f - progress);

        float r = 1.0f, g = 0.6f, b = 0.0f; // Laranja âmbar brilhante

        int segments = 10;
        float yBottom = (float) (pos.f_82480_ + 0.1);
        float yTop = (float) (pos.f_82480_ + 0.1 + height);
        for (int i = 0; i < segments; i++) {
            double a1 = ((double) i / segments) * Math.PI * 2.0;
            double a2 = ((double) (i + 1) / segments) * Math.PI * 2.0;
            float x1 = (float) (pos.f_82479_ + Math.cos(a1) * radius);
            float z1 = (float) (pos.f_82481_ + Math.sin(a1) * radius);
            float x2 = (float) (pos.f_82479_ + Math.cos(a2) * radius);
            float z2 = (float) (pos.f_82481_ + Math.sin(a2) * radius);

            // Gradiente de opaco na base para transparente no topo; dois triângulos por segmento
            buffer.m_252986_(matrix, x1, yBottom, z1).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x1, yTop, z1).m_85950_(r, g, b, 0.0f).m_5752_();
            buffer.m_252986_(matrix, x2, yBottom, z2).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, yBottom, z2).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x1, yTop, z1).m_85950_(r, g, b, 0.0f).m_5752_();
            buffer.m_252986_(matrix, x2, yTop, z2).m_85950_(r, g, b, 0.0f).m_5752_();
        }
    }

    /**
     * Three coplanar discs, radius 2.5, 1.5 and 0.5 from outside in, going from dark orange to
     * pale yellow with alpha scaled 0.6, 0.8 and 1.0. Under additive blending the overlap makes
     * the centre brightest.
     */
    private static void renderMoltenPuddle(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, float alpha) {
        float x = (float) pos.f_82479_, y = (float) pos.f_82480_ + 0.05f, z = (float) pos.f_82481_;
        drawPuddleLayer(buffer, matrix, x, y, z, 2.5f, 0.8f, 0.3f, 0.0f, alpha * 0.6f);
        drawPuddleLayer(buffer, matrix, x, y, z, 1.5f, 1.0f, 0.7f, 0.0f, alpha * 0.8f);
        drawPuddleLayer(buffer, matrix, x, y, z, 0.5f, 1.0f, 0.95f, 0.8f, alpha);
    }

    /**
     * Each disc is 10 separate triangles sharing the centre point, since TRIANGLES mode has no
     * fan. The centre gets full colour and alpha, the rim half colour and 40% alpha.
     */
    private static void drawPuddleLayer(BufferBuilder buffer, Matrix4f matrix, float x, float y, float z, float radius, float r, float g, float b, float alpha) {
        int segments = 10;
        for (int i = 0; i < segments; i++) {
            double a1 = ((double) i / segments) * Math.PI * 2.0;
            double a2 = ((double) (i + 1) / segments) * Math.PI * 2.0;
            buffer.m_252986_(matrix, x, y, z).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x + (float)Math.cos(a1)*radius, y, z + (float)Math.sin(a1)*radius).m_85950_(r*0.5f, g*0.5f, b*0.5f, alpha*0.4f).m_5752_();
            buffer.m_252986_(matrix, x + (float)Math.cos(a2)*radius, y, z + (float)Math.sin(a2)*radius).m_85950_(r*0.5f, g*0.5f, b*0.5f, alpha*0.4f).m_5752_();
        }
    }

    /**
     * Emits three vertices with one shared colour, in the given order; winding does not matter
     * while culling is off.
     */
    private static void addTriangle(BufferBuilder buffer, Matrix4f matrix, Vec3 v1, Vec3 v2, Vec3 v3, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) v1.f_82479_, (float) v1.f_82480_, (float) v1.f_82481_).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) v2.f_82479_, (float) v2.f_82480_, (float) v2.f_82481_).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) v3.f_82479_, (float) v3.f_82480_, (float) v3.f_82481_).m_85950_(r, g, b, a).m_5752_();
    }

    /**
     * Emits one segment as a vertex pair for the DEBUG_LINES batch, narrowing the double
     * coordinates to float.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
