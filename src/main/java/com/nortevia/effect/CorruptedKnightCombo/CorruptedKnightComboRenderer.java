/*
 * Draws the combo's geometry each frame after translucent blocks, reading the shared list of
 * active ComboInstances. A first pass builds additive triangle-strip slash arcs around the boss,
 * each faded by the instance's per-strike alpha. A second pass draws a jittered line ring around
 * the target once an instance reaches its mark phase. Render state is changed for both passes and
 * reset afterwards, and the pose stack is pushed and popped around the whole draw.
 */
package com.nortevia.effect.CorruptedKnightCombo;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CorruptedKnightComboRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returning early when nothing is active skips the state changes and the empty draws
        // below.
        if (CorruptedKnightComboEffect.getActiveCombos().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        
        Vec3 cam = event.getCamera().m_90583_();
        // Translating by the negated camera position lets every vertex be given in world
        // coordinates.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        
        // 准备渲染状态
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE); // 加法混合
        RenderSystem.disableCull();
        // Under additive blending the arcs only brighten what lies behind them, so the near-black
        // void colour adds little. Culling is off so arcs show from both sides, and depth writes
        // are off so overlapping strips don't hide one another.
        RenderSystem.depthMask(false);
        
        // --- 第一遍：渲染斩击弧线 (实体面) ---
        RenderSystem.setShader(GameRenderer::m_172811_);
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Captured once, after the camera translation, and shared by both passes.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Each arc draws its own triangle strip, so no triangles connect one arc to the next.
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightComboEffect.ComboInstance combo : CorruptedKnightComboEffect.getActiveCombos()) {
            // Arcs are centred 1.2 above the boss, in the vertical plane spanned by right and
            // world up.
            Vec3 center = combo.getBossPos().m_82520_(0, 1.2, 0);
            Vec3 dir = combo.getTargetPos().m_82546_(combo.getBossPos()).m_82541_();
            Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);

            // 第一击：虚空撕裂 (暗紫色巨大弧光)
            float a1 = combo.getStrikeAlpha(1);
            if (a1 > 0) {
                // Angles are radians measured from right toward up. Strike 1 sweeps -0.5 to 1.0 at
                // radius 2.5, strike 2 sweeps 1.5 to 3.0 at radius 3 across the opposite side, and
                // strike 3 sweeps -1.2 to 1.2 at radius 3.5.
                renderSlashArc(buffer, matrix, center, right, -0.5f, 1.0f, 2.5f, 0.02f, 0.00f, 0.1f, a1);
            }

            // 第二击：式神反噬 (电紫色细长弧光)
            float a2 = combo.getStrikeAlpha(2);
            if (a2 > 0) {
                renderSlashArc(buffer, matrix, center, right, 1.5f, 3.0f, 3.0f, 0.7f, 0.1f, 1.0f, a2);
            }

            // 第三击：向心引爆 (霓虹粉巨大弧光)
            float a3 = combo.getStrikeAlpha(3);
            if (a3 > 0) {
                renderSlashArc(buffer, matrix, center, right, -1.2f, 1.2f, 3.5f, 1.0f, 0.2f, 0.8f, a3);
            }
        }

        // Flushes the last arc's strip; each earlier strip is flushed by the next renderSlashArc
        // call.
        tesselator.m_85914_();

        // --- 第二遍：渲染腐蚀印记 (线条面) ---
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (CorruptedKnightComboEffect.ComboInstance combo : CorruptedKnightComboEffect.getActiveCombos()) {
            // Phase 4 begins at age 32, once strike 3's full-opacity window has ended.
            if (combo.getCurrentStrike() == 4) {
                renderCorruptionMark(buffer, matrix, combo);
            }
        }

        tesselator.m_85914_();

        // 恢复渲染状态
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderSlashArc(BufferBuilder buffer, Matrix4f matrix, Vec3 center, Vec3 right, float startAngle, float endAngle, float radius, float r, float g, float b, float alpha) {
        // Ending first flushes whatever strip is pending (an empty one on the first call), so a
        // new strip starts here.
        Tesselator.m_85913_().m_85914_();
        buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
        int segments = 16;
        float thickness = 0.6f; // 弧线厚度
        
        // The 16 segments produce 17 outer/inner vertex pairs, 34 vertices forming 32 triangles.
        // For strike 1, step 8 has t = 0.5 and angle 0.25.
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            double angle = startAngle + t * (endAngle - startAngle);
            
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            
            // cosA scales along right and sinA lifts vertically, so angle 0 points sideways and
            // pi/2 straight up.
            float ox = (float) (center.f_82479_ + right.f_82479_ * cosA * radius);
            float oy = (float) (center.f_82480_ + sinA * radius);
            float oz = (float) (center.f_82481_ + right.f_82481_ * cosA * radius);
            
            float innerR = radius - thickness;
            float ix = (float) (center.f_82479_ + right.f_82479_ * cosA * innerR);
            float iy = (float) (center.f_82480_ + sinA * innerR);
            float iz = (float) (center.f_82481_ + right.f_82481_ * cosA * innerR);
            
            buffer.m_252986_(matrix, ox, oy, oz).m_85950_(r, g, b, alpha).m_5752_();
            // The inner edge, 0.6 closer to the centre, gets 30% of the colour at 20% alpha,
            // giving a bright outer rim that fades inward.
            buffer.m_252986_(matrix, ix, iy, iz).m_85950_(r * 0.3f, g * 0.3f, b * 0.3f, alpha * 0.2f).m_5752_();
        }
    }

    private static void renderCorruptionMark(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightComboEffect.ComboInstance combo) {
        float alpha = combo.getMarkAlpha();
        // Near-zero alphas skip the ring entirely.
        if (alpha <= 0.01f) return;

        Vec3 center = combo.getTargetPos();
        float radius = 2.5f; // 印记半径
        RenderSystem.lineWidth(3.0f);

        // 扭曲的世界裂痕圆环
        int segments = 24;
        // Seeding with age / 2 makes the jitter identical across every frame of two consecutive
        // ticks (ages 32 and 33 share seed 16). The ring therefore changes shape every two ticks,
        // and combos of equal age share one shape.
        Random glitchRand = new Random(combo.getAge() / 2);
        
        for (int i = 0; i < segments; i++) {
            // 核心逻辑：高频扰动
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;
            
            // 半径随机抖动增加“不稳定感”
            float jag1 = (float)(glitchRand.nextDouble() * 0.8);
            float jag2 = (float)(glitchRand.nextDouble() * 0.8);
            // Each segment draws fresh jitter for both of its endpoints, so neighbouring segments
            // don't meet. Radii range from 2.5 to 3.3, which gives a broken, jagged ring.
            float r1 = radius + jag1;
            float r2 = radius + jag2;
            
            float x1 = (float) (center.f_82479_ + Math.cos(angle1) * r1);
            float z1 = (float) (center.f_82481_ + Math.sin(angle1) * r1);
            float x2 = (float) (center.f_82479_ + Math.cos(angle2) * r2);
            float z2 = (float) (center.f_82481_ + Math.sin(angle2) * r2);

            // 错位绘制霓虹粉和虚空烟
            if (i % 2 == 0) {
                addLine(buffer, matrix, x1, center.f_82480_ + 0.1f, z1, x2, center.f_82480_ + 0.1f, z2, 1.0f, 0.2f, 0.8f, alpha);
            } else {
                addLine(buffer, matrix, x1, center.f_82480_ + 0.1f, z1, x2, center.f_82480_ + 0.1f, z2, 0.05f, 0.0f, 0.1f, alpha);
            }
        }

        RenderSystem.lineWidth(1.0f);
    }

    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        // In DEBUG_LINES mode each pair of vertices forms one independent segment.
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
