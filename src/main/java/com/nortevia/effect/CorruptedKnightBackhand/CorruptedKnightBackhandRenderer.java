/*
 * Draws the line part of the backhand effect each frame, reading the live instance list from
 * CorruptedKnightBackhandEffect. onRenderLevel sets up a camera-relative pose and additive
 * blending without depth writes, then opens one line batch and lets each instance add segments for
 * its phase. It then draws the batch and restores the render state. Trail-phase instances get a
 * seeded zig-zag arc across the boss, and static-phase instances get short random sparks whose
 * alpha follows getStaticProgress. Snap-phase instances add nothing here.
 */
package com.nortevia.effect.CorruptedKnightBackhand;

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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightBackhandRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing after translucent blocks lets the glowing lines blend over terrain and water
        // that are already drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        List<CorruptedKnightBackhandEffect.BackhandInstance> backhands =
                CorruptedKnightBackhandEffect.getActiveBackhands();
        // Returning before the push skips every state change when nothing is active, which keeps
        // the push and pop paired.
        if (backhands.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are given in world coordinates, so shifting by the negated camera position
        // makes them camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE is additive blending: the lines brighten whatever is behind them, and
        // alpha scales how strongly.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Depth writes are off so that overlapping lines do not hide each other. Culling is
        // disabled so the lines show from either side.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // A single DEBUG_LINES batch pairs every two vertices into one segment, which is why
        // addLine always writes exactly two.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightBackhandEffect.BackhandInstance backhand : backhands) {
            // 阶段1：喷火手（无额外渲染）
            // 阶段2：放电手
            if (backhand.getAge() > CorruptedKnightBackhandEffect.SNAP_DURATION &&
                    backhand.getAge() <= CorruptedKnightBackhandEffect.SNAP_DURATION + CorruptedKnightBackhandEffect.TRAIL_DURATION) {
                // Uses the same age bounds as tick in the effect, so ages 11–25 get the arc.
                renderZigZagTrail(buffer, matrix, backhand);
            }

            // 阶段3：退场
            if (backhand.getAge() > CorruptedKnightBackhandEffect.SNAP_DURATION + CorruptedKnightBackhandEffect.TRAIL_DURATION) {
                // Covers ages 26 and up. The upper bound is implicit, because instances are
                // removed at age 40.
                renderGlitchStatic(buffer, matrix, backhand);
            }
        }

        // Ending the batch draws it. The calls below then undo the setup in reverse order, so
        // later rendering is not left additive or without depth writes.
        tesselator.m_85914_();
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    // ==================== 阶段2: 放电手 - 电弧轨迹 ====================
    private static void renderZigZagTrail(BufferBuilder buffer, Matrix4f matrix,
                                          CorruptedKnightBackhandEffect.BackhandInstance backhand) {
        // In the trail phase getTrailAlpha returns 1, so the arc is drawn fully opaque.
        float alpha = backhand.getTrailAlpha();
        float r = 1.0f;
        float g = 0.2f;
        float b = 0.8f;

        RenderSystem.lineWidth(4.0f);

        Vec3 center = backhand.getBossPos().m_82520_(0, 1.2, 0);
        Vec3 dir = backhand.getTargetPos().m_82546_(backhand.getBossPos()).m_82541_();
        // Horizontal perpendicular to the boss-to-target direction. The arc runs along it, across
        // the line of the attack.
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        // 之字形轨迹
        int segments = 6;
        float width = 3.0f;
        // Seeding with age/3 keeps the same jagged shape for three ticks and for every frame in
        // between. For example, ages 12, 13 and 14 all use seed 4, so the arc jumps in steps
        // instead of changing every frame.
        Random zigRand = new Random(backhand.getAge() / 3);

        // The arc starts half the width from the center along the perpendicular, at offset -1.5.
        float prevX = (float)(center.f_82479_ - perp.f_82479_ * (width / 2f));
        float prevY = (float)(center.f_82480_ + (zigRand.nextDouble() - 0.5) * 0.5);
        float prevZ = (float)(center.f_82481_ - perp.f_82481_ * (width / 2f));

        for (int i = 1; i <= segments; i++) {
            float t = (float) i / segments;
            // With six segments, offset runs from (1/6 - 0.5) * 3 = -1.0 up to 1.5, so the arc
            // spans 3 blocks from its start point.
            float offset = (t - 0.5f) * width;
            float jagX = (float)((zigRand.nextDouble() - 0.5) * 0.6);
            float jagY = (float)((zigRand.nextDouble() - 0.5) * 1.2);

            float currX = (float)(center.f_82479_ + perp.f_82479_ * offset) + jagX;
            float currY = (float)center.f_82480_ + jagY;
            // jagX is added to both X and Z, so the horizontal jitter runs diagonally rather than
            // along the perpendicular.
            float currZ = (float)(center.f_82481_ + perp.f_82481_ * offset) + jagX;

            addLine(buffer, matrix, prevX, prevY, prevZ, currX, currY, currZ, r, g, b, alpha);
            prevX = currX;
            prevY = currY;
            prevZ = currZ;
        }

        RenderSystem.lineWidth(1.0f);
    }

    // ==================== 阶段3: 退场 - 静态崩坏 ====================
    private static void renderGlitchStatic(BufferBuilder buffer, Matrix4f matrix,
                                            CorruptedKnightBackhandEffect.BackhandInstance backhand) {
        float progress = backhand.getStaticProgress();
        // Alpha equals 1 - progress, which matches getTrailAlpha in this phase. For example, age
        // 30 gives progress 1/3 and alpha about 0.67.
        float alpha = 1.0f - progress;

        Vec3 center = backhand.getBossPos().m_82520_(0, 1.2, 0);
        Vec3 dir = backhand.getTargetPos().m_82546_(backhand.getBossPos()).m_82541_();
        Vec3 perp = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

        RenderSystem.lineWidth(2.0f);

        // 碎裂闪光点
        for (int i = 0; i < 15; i++) {
            // Math.random is unseeded, so unlike the arc the 15 sparks move to new spots every
            // frame. Each spark starts within ±1.5 along the perpendicular and within ±0.75
            // vertically.
            float offsetW = (float)((Math.random() - 0.5f) * 3.0f);
            float offsetH = (float)((Math.random() - 0.5f) * 1.5f);

            float startX = (float)(center.f_82479_ + perp.f_82479_ * offsetW);
            float startY = (float)(center.f_82480_ + offsetH);
            float startZ = (float)(center.f_82481_ + perp.f_82481_ * offsetW);

            // Spark length is 0.2–0.6. The horizontal heading is a random angle, and the vertical
            // change is at most half the length either way.
            float len = 0.2f + (float)Math.random() * 0.4f;
            float angle = (float)(Math.random() * Math.PI * 2);
            float endX = startX + (float)Math.cos(angle) * len;
            float endY = startY + (float)(Math.random() - 0.5f) * len;
            float endZ = startZ + (float)Math.sin(angle) * len;

            // Even sparks use the trail's pink and odd ones a darker purple.
            if (i % 2 == 0) {
                addLine(buffer, matrix, startX, startY, startZ, endX, endY, endZ,
                        1.0f, 0.2f, 0.8f, alpha);
            } else {
                addLine(buffer, matrix, startX, startY, startZ, endX, endY, endZ,
                        0.4f, 0.0f, 0.8f, alpha);
            }
        }

        RenderSystem.lineWidth(1.0f);
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                 double x1, double y1, double z1,
                                 double x2, double y2, double z2,
                                 float r, float g, float b, float a) {
        // Both vertices are transformed by the pose matrix and given the same color, so a segment
        // has no gradient.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
