/*
 * Draws each active ritual as lines once per frame, at the stage after translucent blocks. The
 * pose stack is pushed and shifted by the negative camera position, so world coordinates can be
 * passed directly. Blend, cull, depth-write and shader state are then set, and all line vertices
 * go into one DEBUG_LINES batch. That batch holds every ritual's outline circle and squares, plus
 * vertical beams during the trunk-growth ages. After the batch ends, the state changes are undone
 * and the pose is popped.
 */
package com.nortevia.effect.Foresting;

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
public class ForestingRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Both early returns happen before the push, so the pose stack stays balanced.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (ForestingEffect.getActiveRituals().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Shifting by the negative camera position turns world positions into camera-relative
        // ones.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE blends additively, so overlapping lines brighten. Turning off depth
        // writes keeps these lines from writing depth.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // One batch serves every ritual; each addLine call adds a two-vertex segment to it.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (ForestingEffect.ForestingInstance ritual : ForestingEffect.getActiveRituals()) {

            renderRitualGeometry(buffer, matrix, ritual.getPos(), ritual.getShapeAlpha());

            // Growth beams only during the trunk growth phase
            if (ritual.getAge() > ForestingEffect.ACTIVATION_DURATION + ForestingEffect.ROOTS_DURATION &&
                    ritual.getAge() <= ForestingEffect.ACTIVATION_DURATION + ForestingEffect.ROOTS_DURATION + ForestingEffect.GROWTH_DURATION) {
                renderGrowthBeams(buffer, matrix, ritual);
            }
        }

        // Ends the batch after all vertices are written and before the state below is restored.
        tesselator.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Draws a radius-8 circle at 60% alpha and squares with half-sides 12 and 16 at 80% and full
     * alpha, all scaled by getShapeAlpha.
     */
    private static void renderRitualGeometry(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        float r = 1.0f, g = 1.0f, b = 1.0f;
        int segments = 32;

        drawCircle(buffer, matrix, center, 8.0, segments, r, g, b, alpha * 0.6f);

        drawSquare(buffer, matrix, center, 12.0, r, g, b, alpha * 0.8f);

        drawSquare(buffer, matrix, center, 16.0, r, g, b, alpha);
    }

    private static void drawCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, int segments, float r, float g, float b, float alpha) {
        for (int i = 0; i < segments; i++) {
            // With 32 segments, segment i runs from i/32 to (i+1)/32 of a full turn; the last
            // segment ends at 2π, closing the loop 0.1 above the centre.
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;

            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                    center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                    r, g, b, alpha);
        }
    }

    private static void drawSquare(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double halfSide, float r, float g, float b, float alpha) {
        // Corners are listed in order around the square, and (i + 1) % 4 joins the fourth corner
        // back to the first.
        double[] x = {-halfSide, halfSide, halfSide, -halfSide};
        double[] z = {-halfSide, -halfSide, halfSide, halfSide};

        for (int i = 0; i < 4; i++) {
            addLine(buffer, matrix,
                    center.f_82479_ + x[i], center.f_82480_ + 0.1, center.f_82481_ + z[i],
                    center.f_82479_ + x[(i + 1) % 4], center.f_82480_ + 0.1, center.f_82481_ + z[(i + 1) % 4],
                    r, g, b, alpha);
        }
    }

    private static void renderGrowthBeams(BufferBuilder buffer, Matrix4f matrix, ForestingEffect.ForestingInstance ritual) {
        // Uses the same progress and 7-block top as spawnTrunks. Alpha falls from 0.8 toward 0.4
        // as progress nears 1.
        int growthAge = ritual.getAge() - ForestingEffect.ACTIVATION_DURATION - ForestingEffect.ROOTS_DURATION;
        float progress = growthAge / (float) ForestingEffect.GROWTH_DURATION;
        double beamHeight = 7.0 * progress;

        float r = 0.4f, g = 1.0f, b = 0.6f;
        float alpha = 0.8f * (1.0f - progress * 0.5f);

        // Draws at most 20 beams per frame, with a starting index that moves by 7 each tick to
        // rotate which trees are shown. With 80 trees at age 110, the offset is 770 % 80 = 50,
        // covering trees 50–69.
        int beamsToRender = Math.min(20, ritual.getTreeLocations().size());
        int offset = (ritual.getAge() * 7) % ritual.getTreeLocations().size();

        for (int i = 0; i < beamsToRender; i++) {
            int index = (offset + i) % ritual.getTreeLocations().size();
            Vec3 tree = ritual.getTreeLocations().get(index);

            // Each index gets a fixed delay in tenths from index % 10. For index 25 at progress
            // 0.4: 0.8 − 0.5 = 0.3, so height = 2.8 * 0.3 = 0.84. Beams of 0.1 or less are
            // skipped, and beams start at the tree's own y.
            double stagger = (index % 10) / 10.0;
            double currentHeight = beamHeight * Math.min(1.0, progress * 2 - stagger);

            if (currentHeight > 0.1) {
                addLine(buffer, matrix,
                        tree.f_82479_, tree.f_82480_ + 0.1, tree.f_82481_,
                        tree.f_82479_, tree.f_82480_ + 0.1 + currentHeight, tree.f_82481_,
                        r, g, b, alpha);
            }
        }
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // Both vertices carry the same r, g, b, a values; the matrix includes the camera shift
        // applied earlier.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
