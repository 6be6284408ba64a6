/*
 * Draws the Deforesting ritual as colored line segments on each frame, reading the same shared
 * list of active rituals that DeforestingEffect ticks and prunes. All rituals go into one
 * DEBUG_LINES batch, with additive blending and no depth writes. The render state is restored
 * afterwards. Each ritual's age selects its shapes with the same phase bounds that its tick uses.
 * The random beam and slash choices are reseeded from age, so every frame within one tick shows
 * the same set.
 */
package com.nortevia.effect.Deforesting;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Renders the Deforesting ritual effect as line shapes: a large cyan circle,
 * the offerings, targeting beams and chop slashes.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class DeforestingRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage in each frame, so without this filter the shapes would be
        // drawn several times per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        List<DeforestingEffect.DeforestingInstance> rituals = DeforestingEffect.getActiveRituals();
        // Returning here skips all the pose and render-state changes when there is nothing to
        // draw.
        if (rituals.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // The negated camera position goes on the pose stack, so the absolute world coordinates
        // given to addLine are placed relative to the camera.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // With SRC_ALPHA and ONE, lines add light to what is behind them, and alpha only scales
        // their brightness. Turning off depth writes keeps the lines from hiding each other or
        // later translucent geometry.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // One batch holds every ritual's segments. Each addLine call appends exactly two vertices,
        // so the vertices always pair up into segments.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (DeforestingEffect.DeforestingInstance ritual : rituals) {
            // The circle fades with getShapeAlpha. For example, age 20 gives 20/40 = 0.5. Age 190
            // is 30 ticks into the aftermath and gives 1 - 30/60 = 0.5.
            renderCyanCircle(buffer, matrix, ritual.getPos(), ritual.getAreaRadius(), ritual.getShapeAlpha());

            // Render offering positions
            renderOfferings(buffer, matrix, ritual);

            // Render targeting lasers during phase 2
            if (ritual.getAge() > DeforestingEffect.ACTIVATION_DURATION &&
                ritual.getAge() <= DeforestingEffect.ACTIVATION_DURATION + DeforestingEffect.TARGETING_DURATION) {
                // This matches the targeting branch of tick, ages 41 to 80.
                renderTargetingBeams(buffer, matrix, ritual);
            }

            // Render chop slashes during phase 3
            if (ritual.getAge() > DeforestingEffect.ACTIVATION_DURATION + DeforestingEffect.TARGETING_DURATION &&
                ritual.getAge() <= DeforestingEffect.ACTIVATION_DURATION + DeforestingEffect.TARGETING_DURATION + DeforestingEffect.CHOPPING_DURATION) {
                // This matches the chopping branch of tick, ages 81 to 160.
                renderChopSlashes(buffer, matrix, ritual);
            }
        }

        tesselator.m_85914_();

        // These settings are put back to their defaults so that later render stages do not inherit
        // additive blending, disabled culling or a read-only depth buffer.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Segment i runs from angle i/48 to (i+1)/48 of a full turn, so the last segment ends where
     * the first begins and closes the loop. At radius 25 each chord is about 2*25*sin(pi/48),
     * roughly 3.3 blocks. The ring sits 0.1 above the center's height.
     */
    private static void renderCyanCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float alpha) {
        float r = 0.0f;
        float g = 0.9f;
        float b = 0.9f;

        int segments = 48;

        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;

            addLine(buffer, matrix,
                center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha);
        }
    }

    /**
     * The ash mark is a flat cross with two lines rising to a peak 0.5 up. The axe is a slanted
     * handle with two blade strokes. Each brazier is a pole 1.9 high over a base cross, and the
     * cross halves the green channel to give a deeper orange.
     */
    private static void renderOfferings(BufferBuilder buffer, Matrix4f matrix, DeforestingEffect.DeforestingInstance ritual) {
        float ashR = 0.7f, ashG = 0.7f, ashB = 0.7f;
        Vec3 north = ritual.getNorthAsh();
        addLine(buffer, matrix, north.f_82479_ - 0.4, north.f_82480_ + 0.1, north.f_82481_, north.f_82479_ + 0.4, north.f_82480_ + 0.1, north.f_82481_, ashR, ashG, ashB, 0.8f);
        addLine(buffer, matrix, north.f_82479_, north.f_82480_ + 0.1, north.f_82481_ - 0.4, north.f_82479_, north.f_82480_ + 0.1, north.f_82481_ + 0.4, ashR, ashG, ashB, 0.8f);
        addLine(buffer, matrix, north.f_82479_ - 0.4, north.f_82480_ + 0.1, north.f_82481_, north.f_82479_, north.f_82480_ + 0.5, north.f_82481_, ashR, ashG, ashB, 0.6f);
        addLine(buffer, matrix, north.f_82479_ + 0.4, north.f_82480_ + 0.1, north.f_82481_, north.f_82479_, north.f_82480_ + 0.5, north.f_82481_, ashR, ashG, ashB, 0.6f);

        // South: Axe shape
        float bladeR = 0.8f, bladeG = 0.9f, bladeB = 1.0f; // Iron/steel
        float handleR = 0.4f, handleG = 0.2f, handleB = 0.1f; // Wood brown
        Vec3 south = ritual.getSouthAxe();
        addLine(buffer, matrix, south.f_82479_ - 0.3, south.f_82480_ + 0.1, south.f_82481_, south.f_82479_ + 0.3, south.f_82480_ + 0.6, south.f_82481_, handleR, handleG, handleB, 0.8f);
        addLine(buffer, matrix, south.f_82479_ + 0.1, south.f_82480_ + 0.4, south.f_82481_, south.f_82479_ + 0.5, south.f_82480_ + 0.7, south.f_82481_, bladeR, bladeG, bladeB, 0.9f);
        addLine(buffer, matrix, south.f_82479_ + 0.1, south.f_82480_ + 0.4, south.f_82481_, south.f_82479_ + 0.3, south.f_82480_ + 0.9, south.f_82481_, bladeR, bladeG, bladeB, 0.9f);

        // West and East: Braziers
        float fireR = 1.0f, fireG = 0.4f, fireB = 0.0f; // Orange fire
        Vec3[] braziers = { ritual.getWestBrazier(), ritual.getEastBrazier() };
        RenderSystem.lineWidth(3.0f);
        for (Vec3 brazier : braziers) {
            // Pole
            addLine(buffer, matrix, brazier.f_82479_, brazier.f_82480_ + 0.1, brazier.f_82481_, brazier.f_82479_, brazier.f_82480_ + 2.0, brazier.f_82481_, fireR, fireG, fireB, 0.9f);
            // Base cross
            addLine(buffer, matrix, brazier.f_82479_ - 0.4, brazier.f_82480_ + 0.1, brazier.f_82481_, brazier.f_82479_ + 0.4, brazier.f_82480_ + 0.1, brazier.f_82481_, fireR, fireG * 0.5f, fireB, 0.8f);
            addLine(buffer, matrix, brazier.f_82479_, brazier.f_82480_ + 0.1, brazier.f_82481_ - 0.4, brazier.f_82479_, brazier.f_82480_ + 0.1, brazier.f_82481_ + 0.4, fireR, fireG * 0.5f, fireB, 0.8f);
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderTargetingBeams(BufferBuilder buffer, Matrix4f matrix, DeforestingEffect.DeforestingInstance ritual) {
        float r = 0.0f;
        float g = 0.9f;
        float b = 0.9f;
        float alpha = 0.6f;

        // Seeded by age so the beam selection is stable within a tick
        Random random = new Random(ritual.getAge());
        // Each tree has a 0.3 chance of a beam. With the 80 generated trees that averages about 24
        // beams, each running from 0.5 above the center to 1.0 above the tree's base.
        for (Vec3 tree : ritual.getTreeLocations()) {
            if (random.nextFloat() < 0.3f) {
                addLine(buffer, matrix,
                    ritual.getPos().f_82479_, ritual.getPos().f_82480_ + 0.5, ritual.getPos().f_82481_,
                    tree.f_82479_, tree.f_82480_ + 1.0, tree.f_82481_,
                    r, g, b, alpha);
            }
        }
    }

    private static void renderChopSlashes(BufferBuilder buffer, Matrix4f matrix, DeforestingEffect.DeforestingInstance ritual) {
        float r = 0.5f;
        float g = 1.0f;
        float b = 1.0f;
        float alpha = 0.9f;

        // Multiplying by 31 keeps this seed apart from the targeting seed for the same age. The
        // angle is drawn only for chosen trees, so the angles depend on which trees were chosen
        // before.
        Random random = new Random(ritual.getAge() * 31);
        RenderSystem.lineWidth(2.0f);
        for (Vec3 tree : ritual.getTreeLocations()) {
            // The 0.08 chance averages about 6 slashes per tick over 80 trees. Each slash crosses
            // the tree 2.4 blocks wide and rises from 0.8 to 1.5 above its base.
            if (random.nextFloat() < 0.08f) {
                double angle = random.nextDouble() * Math.PI * 2;
                double slashLength = 1.2;

                addLine(buffer, matrix,
                    tree.f_82479_ - Math.cos(angle) * slashLength, tree.f_82480_ + 0.8, tree.f_82481_ - Math.sin(angle) * slashLength,
                    tree.f_82479_ + Math.cos(angle) * slashLength, tree.f_82480_ + 1.5, tree.f_82481_ + Math.sin(angle) * slashLength,
                    r, g, b, alpha);
            }
        }
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Each call writes both endpoints with the same color and sends them through the pose matrix.
     * The double coordinates are cast to float, the precision the vertex buffer takes.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1, double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
