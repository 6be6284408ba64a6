/*
 * Each frame it fetches the active domes and bolts from ClientDomeEffectManager and returns early
 * when both are empty. Otherwise it turns on additive blending, turns off culling and depth
 * writes, draws every dome in one quad batch and every bolt in one line batch, then restores the
 * state. Sphere corners come from spherePoint, and bolt points are replayed from a Random seeded
 * per bolt, so no state is kept here between frames.
 */
package com.nortevia.client.effect;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Collection;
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
 * Draws the domes and bolts of ClientDomeEffectManager after translucent blocks: each dome as a
 * translucent sphere around its core's centre, each bolt as a jagged line rebuilt from its seed.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DomeEffectRenderer {
    /**
     * Bands from the top pole to the bottom pole, 15 degrees each. With 24 slices of 15 degrees, a
     * dome costs 288 quads, or 1152 vertices.
     */
    private static final int STACKS = 12;
    private static final int SLICES = 24;
    /**
     * Eight segments give the start, seven jittered inner points and the exact end.
     */
    private static final int BOLT_SEGMENTS = 8;
    private static final float[] DOME_COLOR = {0.35F, 0.65F, 1.0F, 0.18F};
    private static final float[] BOLT_COLOR = {0.8F, 0.9F, 1.0F, 1.0F};

    private DomeEffectRenderer() {
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires for each stage, so without this check the effects would be drawn more
        // than once a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        // Reading the bolts also prunes the expired ones.
        Collection<ClientDomeEffectManager.DomeRenderData> domes = ClientDomeEffectManager.getActiveDomes();
        List<ClientDomeEffectManager.LightningData> bolts = ClientDomeEffectManager.getActiveLightnings();
        if (domes.isEmpty() && bolts.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so a dome's inside still shows when the camera is within it. Depth writes
        // are off so the translucent shell does not hide what is drawn after it.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        for (ClientDomeEffectManager.DomeRenderData dome : domes) {
            renderSphere(buffer, matrix, Vec3.m_82512_(dome.corePos()), dome.radius());
        }
        tesselator.m_85914_();

        RenderSystem.lineWidth(3.0F);
        // DEBUG_LINES pairs vertices into separate segments, so renderBolt emits both ends of each
        // segment.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (ClientDomeEffectManager.LightningData bolt : bolts) {
            renderBolt(buffer, matrix, bolt);
        }
        tesselator.m_85914_();
        RenderSystem.lineWidth(1.0F);

        // Undoes the changes above in turn; a skipped step would carry additive blending, no
        // culling or no depth writes into later rendering.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /** One quad per stack and slice of a latitude-longitude sphere. */
    private static void renderSphere(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int radius) {
        for (int stack = 0; stack < STACKS; stack++) {
            for (int slice = 0; slice < SLICES; slice++) {
                vertex(buffer, matrix, spherePoint(center, radius, stack, slice), DOME_COLOR);
                vertex(buffer, matrix, spherePoint(center, radius, stack + 1, slice), DOME_COLOR);
                vertex(buffer, matrix, spherePoint(center, radius, stack + 1, slice + 1), DOME_COLOR);
                vertex(buffer, matrix, spherePoint(center, radius, stack, slice + 1), DOME_COLOR);
            }
        }
    }

    private static Vec3 spherePoint(Vec3 center, int radius, int stack, int slice) {
        double polar = Math.PI * stack / STACKS;
        double azimuth = Math.PI * 2.0D * slice / SLICES;
        // The offsets put stack 0 at the top pole (0, radius, 0) and stack 12 at the bottom, so
        // the shape is a full sphere; radius 5, stack 6, slice 0 gives offsets (5, 0, 0).
        return center.m_82520_(radius * Math.sin(polar) * Math.cos(azimuth), radius * Math.cos(polar),
                radius * Math.sin(polar) * Math.sin(azimuth));
    }

    /** Seeding from the bolt's seed gives the same zigzag every frame. */
    private static void renderBolt(BufferBuilder buffer, Matrix4f matrix, ClientDomeEffectManager.LightningData bolt) {
        Random random = new Random(bolt.seed());
        Vec3 step = bolt.end().m_82546_(bolt.start()).m_82490_(1.0D / BOLT_SEGMENTS);
        double jitter = step.m_82553_();
        Vec3 from = bolt.start();
        for (int i = 1; i <= BOLT_SEGMENTS; i++) {
            // Only inner points get offsets, each axis within plus or minus jitter/2, drawn in x,
            // y, z order. The last point is exactly end, and changing the number or order of draws
            // changes every bolt's shape.
            Vec3 to = i == BOLT_SEGMENTS ? bolt.end() : bolt.start().m_82549_(step.m_82490_(i)).m_82520_(
                    (random.nextDouble() - 0.5D) * jitter, (random.nextDouble() - 0.5D) * jitter, (random.nextDouble() - 0.5D) * jitter);
            vertex(buffer, matrix, from, BOLT_COLOR);
            vertex(buffer, matrix, to, BOLT_COLOR);
            from = to;
        }
    }

    private static void vertex(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, float[] color) {
        buffer.m_252986_(matrix, (float) pos.f_82479_, (float) pos.f_82480_, (float) pos.f_82481_)
                .m_85950_(color[0], color[1], color[2], color[3]).m_5752_();
    }
}
