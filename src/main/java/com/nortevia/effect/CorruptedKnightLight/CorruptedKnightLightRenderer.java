/*
 * Draws the additive geometry of every active LightInstance after translucent blocks. Each light
 * gets a tapered pink arc while getSlashAlpha is above zero, two crossed rotating quads at each
 * shard point once the slash phase ends, and radiating lines once shard progress passes 0.7. Each
 * frame it reads the list and getters of CorruptedKnightLightEffect, and it rebuilds the arc
 * centre and axis with the same 2.25 offset the effect uses for its shards. Blend, cull and
 * depth-write state is changed for the frame and restored at the end. Each batch is begun, filled
 * and ended in turn on the shared Tesselator buffer.
 */
package com.nortevia.effect.CorruptedKnightLight;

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
public class CorruptedKnightLightRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Accepting only this stage makes the effect draw once per frame, on top of translucent
        // terrain.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning early skips every render-state change when nothing is active.
        if (CorruptedKnightLightEffect.getActiveLights().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // This push is paired with the m_85849_ at the end, and every path past this point reaches
        // it.
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices below are given in world coordinates, so the pose is offset by the negative
        // camera position to make them camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA, ONE blending adds colour scaled by alpha, so near-black, low-alpha vertices
        // fade out instead of darkening the scene. Depth writes are off so overlapping pieces
        // don't hide each other, and culling is off so faces show from both sides.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        // Must match the position-color vertex format given to every buffer begin call below.
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Renderizar slashs e shards
        for (CorruptedKnightLightEffect.LightInstance light : CorruptedKnightLightEffect.getActiveLights()) {
            // Slash alpha reaches zero at age 15, so the fading arc overlaps the first shard ticks
            // (ages 11 to 14).
            if (light.getSlashAlpha() > 0.0f) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderTaperedSlash(buffer, matrix, light);
                tesselator.m_85914_();
            }
            if (light.getAge() > CorruptedKnightLightEffect.SLASH_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.f_85815_);
                renderVoidShards(buffer, matrix, light);
                // Each batch has to end before the buffer starts again in another mode.
                tesselator.m_85914_();
            }
        }

        // Renderizar linhas de quebra de shards
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // The line batch begins and ends even when no light is in its shatter window.
        for (CorruptedKnightLightEffect.LightInstance light : CorruptedKnightLightEffect.getActiveLights()) {
            float progress = light.getShardProgress();
            // Lights are removed at age 30 before any frame sees them, so rendered progress tops
            // out at 0.95, and lines show at ages 25 to 29.
            if (progress > 0.7f && progress < 1.0f) {
                renderShatterLines(buffer, matrix, light);
            }
        }
        tesselator.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    private static void renderTaperedSlash(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightLightEffect.LightInstance light) {
        float alpha = light.getSlashAlpha();
        // Inner vertices get 20% of this colour and 10% of the alpha, so the arc fades toward its
        // centre.
        float r = 1.0f, g = 0.2f, b = 0.8f; // Neon Pink

        Vec3 dir = horizontalDirection(light.getBossPos(), light.getTargetPos());
        Vec3 center = light.getBossPos().m_82549_(dir.m_82490_(2.25)).m_82520_(0.0, 1.25, 0.0);
        Vec3 slashAxis = new Vec3(-dir.f_82481_, 0.0, dir.f_82479_);

        float startAngle = -0.8f;
        float endAngle = 0.8f;
        float maxRadius = 3.0f;
        float maxWidth = 0.8f;

        // 16 segments give 17 outer/inner pairs, which is 34 strip vertices.
        int segments = 16;

        // Renderizar tapered geometry
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double angle = startAngle + t * (endAngle - startAngle);

            // Width tapers linearly from 0.8 at angle -0.8 to 0 at 0.8; for example, i = 8 gives t
            // = 0.5, width 0.4 and an inner radius of 2.6.
            float currentWidth = maxWidth * (1.0f - (float) t);

            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);

            // Outside vertex (longo)
            float ox = (float)(center.f_82479_ + slashAxis.f_82479_ * cosA * maxRadius);
            float oy = (float)(center.f_82480_ + sinA * maxRadius);
            float oz = (float)(center.f_82481_ + slashAxis.f_82481_ * cosA * maxRadius);

            // Inside vertex (perto ao centro)
            float innerR = maxRadius - currentWidth;
            float ix = (float)(center.f_82479_ + slashAxis.f_82479_ * cosA * innerR);
            float iy = (float)(center.f_82480_ + sinA * innerR);
            float iz = (float)(center.f_82481_ + slashAxis.f_82481_ * cosA * innerR);

            // Outer and inner vertices alternate so that each consecutive pair closes a
            // triangle-strip segment.
            buffer.m_252986_(matrix, ox, oy, oz).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, ix, iy, iz).m_85950_(r * 0.2f, g * 0.2f, b * 0.2f, alpha * 0.1f).m_5752_();
        }
    }

    private static void renderVoidShards(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightLightEffect.LightInstance light) {
        float progress = light.getShardProgress();
        // Alpha falls from 0.9 toward 0; for example, progress 0.5 gives 0.45.
        float alpha = 0.9f * (1.0f - progress);
        float r = 0.05f, g = 0.0f, b = 0.1f;
        float edgeR = 1.0f, edgeG = 0.2f, edgeB = 0.8f;

        float size = 0.4f;
        // The quads turn 0.15 radians per tick of age, e.g. 3.0 radians at age 20, and all shards
        // of a light spin together.
        float rotation = light.getAge() * 0.15f;

        for (Vec3 shardPos : light.getShardPositions()) {
            float x = (float) shardPos.f_82479_;
            float y = (float) shardPos.f_82480_;
            float z = (float) shardPos.f_82481_;

            float cos = (float) Math.cos(rotation);
            float sin = (float) Math.sin(rotation);

            // Each face is six vertices written as two triangles.
            float x1 = x - size * cos, z1 = z - size * sin;
            // Each face is 2 × 0.4 = 0.8 wide and tall and centred on the shard. Bottom vertices
            // use the dark colour and top vertices the pink edge colour, giving a vertical
            // gradient.
            float x2 = x + size * cos, z2 = z + size * sin;

            // Fazer face frontal
            buffer.m_252986_(matrix, x1, y - size, z1).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, y - size, z2).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, y + size, z2).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, x1, y - size, z1).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x2, y + size, z2).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, x1, y + size, z1).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();

            // Fazer face perpendicular
            float x3 = x - size * sin, z3 = z + size * cos;
            float x4 = x + size * sin, z4 = z - size * cos;

            buffer.m_252986_(matrix, x3, y - size, z3).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x4, y - size, z4).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x4, y + size, z4).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, x3, y - size, z3).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, x4, y + size, z4).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            buffer.m_252986_(matrix, x3, y + size, z3).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
        }
    }

    private static void renderShatterLines(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightLightEffect.LightInstance light) {
        float progress = light.getShardProgress();
        // This maps progress 0.7 to 1.0 onto 0 to 1: progress 0.75 gives 0.1667, an alpha of 0.833
        // and a ray length of 0.25.
        float shatterProgress = (progress - 0.7f) / 0.3f;
        float alpha = 1.0f - shatterProgress;

        RenderSystem.lineWidth(2.0f);

        for (Vec3 shardPos : light.getShardPositions()) {
            for (int i = 0; i < 6; i++) {
                // The six rays step 60° apart around the shard, and sin(angle + i) gives each ray
                // a different vertical reach.
                double angle = (i / 6.0) * Math.PI * 2.0;
                float dist = shatterProgress * 1.5f;

                float sx = (float) shardPos.f_82479_;
                float sy = (float) shardPos.f_82480_;
                float sz = (float) shardPos.f_82481_;

                float ex = sx + (float) Math.cos(angle) * dist;
                float ey = sy + (float)(Math.sin(angle + i) * dist);
                float ez = sz + (float) Math.sin(angle) * dist;

                addLine(buffer, matrix, sx, sy, sz, ex, ey, ez, 1.0f, 0.2f, 0.8f, alpha);
            }
        }

        RenderSystem.lineWidth(1.0f);
    }

    private static Vec3 horizontalDirection(Vec3 from, Vec3 to) {
        Vec3 direction = to.m_82546_(from).m_82542_(1.0, 0.0, 1.0);
        // The same near-zero fallback as the effect's copy keeps the arc aligned with the shard
        // positions it generated.
        if (direction.m_82556_() < 0.001) {
            return new Vec3(0.0, 0.0, 1.0);
        }
        return direction.m_82541_();
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // Each line takes exactly two vertices, which matches the segment pairing of the
        // DEBUG_LINES batch.
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
