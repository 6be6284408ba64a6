/*
 * Draws line and tube shapes for every active ritual from PurificationEffect in the world render
 * stage after translucent blocks. Each frame it shifts the pose stack by the negative camera
 * position so world coordinates can be used, then switches to additive blending with no culling
 * and no depth writes. It batches all crosses and offering marks into one DEBUG_LINES buffer, then
 * draws a separate triangle-strip pillar for each ritual in its ascension window. The shapes fade
 * with getShapeAlpha, while the pillar computes its own fade from age. Blending, culling and depth
 * writes are reset before returning.
 */
package com.nortevia.effect.Purification;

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
public class PurificationRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The handler is called for other stages too, and this filter keeps the shapes to one draw
        // per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) {
            return;
        }

        // Returning here leaves pose and render state untouched when nothing would be drawn.
        if (PurificationEffect.getActiveRituals().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Vertices below are given in absolute world coordinates, and this negative camera offset
        // makes them camera-relative. The matching call at the end removes the offset again.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour on top of the scene, so shapes only brighten what is
        // behind them and overlapping shapes never darken each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes are off so the glow does not hide things drawn after it. Culling is off so
        // the pillar's strip shows from both sides.
        RenderSystem.depthMask(false);

        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Each addLine call adds exactly two vertices, which DEBUG_LINES pairs into one segment,
        // so both shapes of every ritual share this single batch.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (PurificationEffect.PurificationInstance ritual : PurificationEffect.getActiveRituals()) {
            renderHolyCross(buffer, matrix, ritual.getPos(), ritual.getShapeAlpha());
            renderOfferings(buffer, matrix, ritual.getPos(), ritual.getShapeAlpha());
        }
        tesselator.m_85914_();

        for (PurificationEffect.PurificationInstance ritual : PurificationEffect.getActiveRituals()) {
            // Uses the same window as spawnAscension, ages 41 to 80. Each pillar begins and ends
            // its own strip because one continuous strip would join neighbouring rituals with
            // stray triangles.
            if (ritual.getAge() > PurificationEffect.CLEANSE_DURATION && ritual.getAge() <= PurificationEffect.CLEANSE_DURATION + PurificationEffect.ASCENSION_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderHolyPillar(buffer, matrix, ritual.getPos(), ritual.getAge());
                tesselator.m_85914_();
            }
        }

        // Puts back the defaults so later world rendering gets normal blending, culling and depth
        // writes.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderHolyCross(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        float r = 1.0f, g = 0.95f, b = 0.8f;
        RenderSystem.lineWidth(3.0f);

        double length = 4.0;
        // An 8-block line along z and a 6-block line along x, both 0.1 above the centre, form the
        // cross, with the shorter x bar as the cross-piece.
        addLine(buffer, matrix, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_ - length, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_ + length, r, g, b, alpha);
        double width = 3.0;
        addLine(buffer, matrix, center.f_82479_ - width, center.f_82480_ + 0.1, center.f_82481_, center.f_82479_ + width, center.f_82480_ + 0.1, center.f_82481_, r, g, b, alpha);

        RenderSystem.lineWidth(1.0f);
    }

    private static void renderOfferings(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        float coinR = 0.8f, coinG = 0.9f, coinB = 1.0f;
        RenderSystem.lineWidth(2.0f);

        // Three strokes at 4 blocks toward negative z: a 0.6-wide bar along x, a 0.6-long bar
        // along z, and a 0.6-tall upright drawn at 60% of the alpha.
        addLine(buffer, matrix, center.f_82479_ - 0.3, center.f_82480_ + 0.2, center.f_82481_ - 4, center.f_82479_ + 0.3, center.f_82480_ + 0.2, center.f_82481_ - 4, coinR, coinG, coinB, alpha);
        addLine(buffer, matrix, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_ - 4.3, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_ - 3.7, coinR, coinG, coinB, alpha);
        addLine(buffer, matrix, center.f_82479_, center.f_82480_ + 0.2, center.f_82481_ - 4, center.f_82479_, center.f_82480_ + 0.8, center.f_82481_ - 4, coinR, coinG, coinB, alpha * 0.6f);

        float fireR = 1.0f, fireG = 0.6f, fireB = 0.2f;
        RenderSystem.lineWidth(3.0f);
        // Three 1.7-tall orange uprights stand 4 blocks out on +x, -x and +z, leaving -z to the
        // mark above.
        addLine(buffer, matrix, center.f_82479_ + 4, center.f_82480_ + 0.1, center.f_82481_, center.f_82479_ + 4, center.f_82480_ + 1.8, center.f_82481_, fireR, fireG, fireB, alpha);
        addLine(buffer, matrix, center.f_82479_ - 4, center.f_82480_ + 0.1, center.f_82481_, center.f_82479_ - 4, center.f_82480_ + 1.8, center.f_82481_, fireR, fireG, fireB, alpha);
        addLine(buffer, matrix, center.f_82479_, center.f_82480_ + 0.1, center.f_82481_ + 4, center.f_82479_, center.f_82480_ + 1.8, center.f_82481_ + 4, fireR, fireG, fireB, alpha);

        RenderSystem.lineWidth(1.0f);
    }

    private static void renderHolyPillar(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        // Maps ages 41..80 to progress 0.025..1.0. Alpha ramps over the first and last fifth and
        // holds 0.8 between. Age 44 gives progress 0.1 and alpha 0.5, age 48 gives 0.2 and alpha
        // 0.8, and age 76 gives 0.9 and alpha 0.5.
        float progress = (float)(age - PurificationEffect.CLEANSE_DURATION) / PurificationEffect.ASCENSION_DURATION;
        float alpha = 0.8f;
        if (progress < 0.2f) alpha = progress / 0.2f;
        else if (progress > 0.8f) alpha = (1.0f - progress) / 0.2f;

        double radius = 0.8;
        double height = 3.0;
        int segments = 24;

        float innerR = 1.0f, innerG = 1.0f, innerB = 1.0f;
        float outerR = 1.0f, outerG = 0.9f, outerB = 0.5f;

        // Runs segments + 1 times, so the last pair repeats angle 2π and closes the tube. Each
        // pair puts a gold bottom vertex at alpha * 0.6 and a white top vertex 3 blocks up at
        // alpha 0, so the wall fades out upward.
        for (int i = 0; i <= segments; i++) {
            double angle = (double)i / segments * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1), (float) z).m_85950_(outerR, outerG, outerB, alpha * 0.6f).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.1 + height), (float) z).m_85950_(innerR, innerG, innerB, 0.0f).m_5752_();
        }
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        // Both ends share one colour, so each segment is drawn in a single flat colour.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
