/*
 * Draws the vortex shapes each frame at the AFTER_TRANSLUCENT_BLOCKS stage from the instances held
 * by ContractVortexEffect, choosing shapes by each instance's age. Vertices are given in world
 * coordinates, and the pose stack is shifted by the negated camera position so they land relative
 * to the camera. One batch of line segments holds the expanding gold border (ages up to 40) and
 * the turning ground spiral (41–140). Then each instance older than 40 gets two triangle strips: a
 * ground fan, plus either the funnel (up to 140) or the collapse column. Additive blending with
 * depth writes off is set before drawing and reset afterwards.
 */
package com.nortevia.effect.ContractVortex;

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
 * {@code ContractVortexRenderer} 渲染契约旋涡的线框与面片效果。
 *
 * <h3>视觉构成</h3>
 * <ul>
 *   <li><b>展开边框</b>：展开阶段的金线圆形，从中心扩张到最大半径</li>
 *   <li><b>地面螺旋</b>：旋转阶段随时间转动的金色螺旋线</li>
 *   <li><b>地面阵列</b>：展开后的深色渐变扇形条带</li>
 *   <li><b>漩涡漏斗</b>：旋转阶段向中心收束的倒锥形</li>
 *   <li><b>收束喷发</b>：收束阶段逐渐变细、变淡的竖直柱体</li>
 * </ul>
 *
 * <h3>渲染管线</h3>
 * <p>
 * 使用 DEBUG_LINES（线框）+ TRIANGLE_STRIP（面片）两次绘制。
 * </p>
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ContractVortexRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returning early leaves render state and the pose stack untouched on other stages and
        // when no vortex is active.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (ContractVortexEffect.getActiveVortexes().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // This pose stack call is paired with the one at the end of the method, so the camera
        // translation applied between them stays local to this handler.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // SRC_ALPHA/ONE blending is additive, so overlapping shapes brighten rather than cover
        // each other. Depth writes are off so these translucent layers do not hide one another,
        // and culling is off so strips show from both sides.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // The matrix is taken once after the camera shift and passed to every helper, so each
        // vertex call applies it to world-space coordinates.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // ===== Pass 1: 金线边框 + 地面螺旋 =====
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (ContractVortexEffect.VortexInstance v : ContractVortexEffect.getActiveVortexes()) {
            // These age ranges match the effect's phase windows: border up to 40, spiral for
            // 41–140, and nothing in this pass during collapse.
            if (v.getAge() <= ContractVortexEffect.UNROLL_DURATION) {
                renderUnrollBorder(buffer, matrix, v);
            }
            if (v.getAge() > ContractVortexEffect.UNROLL_DURATION
                    && v.getAge() <= ContractVortexEffect.UNROLL_DURATION + ContractVortexEffect.VORTEX_DURATION) {
                renderGroundSpiral(buffer, matrix, v);
            }
        }

        // Ending the buffer here draws the line segments of every vortex in one batch before the
        // strip batches begin.
        tesselator.m_85914_();

        // ===== Pass 2: 地面阵列 + 漩涡漏斗 / 收束喷发 =====
        for (ContractVortexEffect.VortexInstance v : ContractVortexEffect.getActiveVortexes()) {
            if (v.getAge() > ContractVortexEffect.UNROLL_DURATION) {
                // Each shape is drawn as its own TRIANGLE_STRIP, so no triangles join the last
                // vertex of one shape to the first of the next.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderGroundContract(buffer, matrix, v);
                tesselator.m_85914_();
            }
            // During collapse the ground fan is still drawn before the column, with its colour
            // held at the end value because getVortexProgress stays at 1.
            if (v.getAge() > ContractVortexEffect.UNROLL_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                if (v.getAge() <= ContractVortexEffect.UNROLL_DURATION + ContractVortexEffect.VORTEX_DURATION) {
                    render3DFunnel(buffer, matrix, v);
                } else {
                    renderCollapseGeyser(buffer, matrix, v);
                }
                tesselator.m_85914_();
            }
        }

        // Restores each state changed above; defaultBlendFunc undoes the additive function and
        // depth writes and culling are switched back on.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    // ========== Pass 1: 展开边框（粗金线） ==========

    private static void renderUnrollBorder(BufferBuilder buffer, Matrix4f matrix, ContractVortexEffect.VortexInstance v) {
        float progress = v.getUnrollProgress();
        // Radius grows linearly with getUnrollProgress: at age 20 it is 6, the same ring where the
        // effect scatters its unroll dust.
        double radius = ContractVortexEffect.VORTEX_RADIUS * progress;

        // 粗金线：模拟 4px
        float r = 0.90f, g = 0.70f, b = 0.10f;
        float alpha = 0.8f;

        // Width is set to 4 here and back to 1 before returning, so the change does not carry over
        // to other drawing.
        RenderSystem.lineWidth(4.0f);

        // 外圈：标准边框
        int segments = 48;
        // 48 chords approximate the circle: segment i joins angles i/48 and (i+1)/48 of a full
        // turn, so the last segment ends where the first starts.
        for (int i = 0; i < segments; i++) {
            double a1 = (double) i / segments * Math.PI * 2;
            double a2 = (double) (i + 1) / segments * Math.PI * 2;

            addLine(buffer, matrix,
                    v.getPos().f_82479_ + Math.cos(a1) * radius, v.getPos().f_82480_ + 0.1, v.getPos().f_82481_ + Math.sin(a1) * radius,
                    v.getPos().f_82479_ + Math.cos(a2) * radius, v.getPos().f_82480_ + 0.1, v.getPos().f_82481_ + Math.sin(a2) * radius,
                    r, g, b, alpha);
        }

        RenderSystem.lineWidth(1.0f);
    }

    // ========== Pass 1 附加: 地面螺旋 ==========

    private static void renderGroundSpiral(BufferBuilder buffer, Matrix4f matrix, ContractVortexEffect.VortexInstance v) {
        float progress = v.getVortexProgress();
        // spinOffset multiplies age by a rate that grows from 0.1 to 0.4; at age 90 (progress 0.5)
        // it is 90*0.25 = 22.5 radians.
        float spinOffset = v.getAge() * (0.1f + progress * 0.3f);

        // Green and blue fade to 0 as progress reaches 1, shifting the spiral from gold to pure
        // red by the end of the spin phase.
        float r = 0.90f, g = 0.70f * (1f - progress), b = 0.10f * (1f - progress);
        float alpha = 0.9f;

        RenderSystem.lineWidth(3.0f);
        double maxRadius = ContractVortexEffect.VORTEX_RADIUS;
        int steps = 100;

        for (int i = 0; i < steps; i++) {
            double t1 = (double) i / steps;
            double t2 = (double) (i + 1) / steps;

            // 螺旋角度随时间旋转
            double a1 = t1 * Math.PI * 8 + spinOffset;
            // t runs 0–1 over 100 steps, so the angle sweeps 8π (four turns) while the radius
            // grows from 0 at the centre to 12 at the rim.
            double a2 = t2 * Math.PI * 8 + spinOffset;
            double r1 = t1 * maxRadius;
            double r2 = t2 * maxRadius;

            addLine(buffer, matrix,
                    v.getPos().f_82479_ + Math.cos(a1) * r1, v.getPos().f_82480_ + 0.08, v.getPos().f_82481_ + Math.sin(a1) * r1,
                    v.getPos().f_82479_ + Math.cos(a2) * r2, v.getPos().f_82480_ + 0.08, v.getPos().f_82481_ + Math.sin(a2) * r2,
                    r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }

    // ========== Pass 2: 深色地面阵列 ==========

    private static void renderGroundContract(BufferBuilder buffer, Matrix4f matrix, ContractVortexEffect.VortexInstance v) {
        float progress = v.getVortexProgress();
        // Red rises from 0.10 to 0.30 over the spin phase and stays at 0.30 during collapse.
        float r = 0.10f + progress * 0.20f;
        float g = 0.05f, b = 0.10f;
        float alpha = 0.85f;

        double radius = ContractVortexEffect.VORTEX_RADIUS;
        int segments = 48;

        // 中心到外圈的扇形条带，向外渐隐
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = v.getPos().f_82479_ + Math.cos(angle) * radius;
            double z = v.getPos().f_82481_ + Math.sin(angle) * radius;

            buffer.m_252986_(matrix, (float) v.getPos().f_82479_, (float) (v.getPos().f_82480_ + 0.05), (float) v.getPos().f_82481_)
                    .m_85950_(r, g, b, alpha).m_5752_();
            // Rim vertices carry alpha 0 and 30% of the colour, so under additive blending the
            // disc fades from the centre outward.
            buffer.m_252986_(matrix, (float) x, (float) (v.getPos().f_82480_ + 0.05), (float) z)
                    .m_85950_(r * 0.3f, g * 0.3f, b * 0.3f, 0.0f).m_5752_();
        }
    }

    // ========== Pass 2: 3D 漩涡漏斗 ==========

    private static void render3DFunnel(BufferBuilder buffer, Matrix4f matrix, ContractVortexEffect.VortexInstance v) {
        float progress = v.getVortexProgress();
        float height = (float) ContractVortexEffect.VORTEX_HEIGHT;
        double topRadius = ContractVortexEffect.VORTEX_RADIUS;
        double bottomRadius = 0.5;

        // 从上到下收束：模拟一个倒锥形漏斗
        float r = 0.02f, g = 0f, b = 0.05f;
        // Alpha rises from 0.5 to 0.9 over the spin phase. The wide top rim uses 30% of it and the
        // narrow bottom ring the full value, so the cone is most opaque near the ground.
        float alpha = 0.5f + progress * 0.4f;

        int segments = 48;

        // As in the ground fan, the inclusive bound emits 49 top/bottom pairs and closes the seam.
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;

            // 顶部边缘波动
            double jitter = Math.sin(v.getAge() * 0.3 + angle * 4) * 0.3 * progress;
            double topX = v.getPos().f_82479_ + Math.cos(angle) * (topRadius + jitter);
            double topZ = v.getPos().f_82481_ + Math.sin(angle) * (topRadius + jitter);
            double bottomX = v.getPos().f_82479_ + Math.cos(angle) * bottomRadius;
            double bottomZ = v.getPos().f_82481_ + Math.sin(angle) * bottomRadius;

            buffer.m_252986_(matrix, (float) topX, (float) (v.getPos().f_82480_ + height), (float) topZ)
                    .m_85950_(r, g, b, alpha * 0.3f).m_5752_();
            buffer.m_252986_(matrix, (float) bottomX, (float) (v.getPos().f_82480_ + 0.1), (float) bottomZ)
                    .m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    // ========== Pass 2: 收束喷发 ==========

    private static void renderCollapseGeyser(BufferBuilder buffer, Matrix4f matrix, ContractVortexEffect.VortexInstance v) {
        // Over collapse progress 0→1 the column fades from alpha 0.9 to 0, narrows from radius 1.5
        // to 0.75 and brightens its red. At progress 0.5 it has alpha 0.45, radius 1.125 and red
        // 0.5.
        float progress = v.getCollapseProgress();
        float alpha = 0.9f * (1.0f - progress);
        double height = 20.0;
        double radius = 1.5 * (1.0f - progress * 0.5f);

        // 从底部到高空的狭长柱体，顶端透明
        float r = 0.10f + progress * 0.80f;
        float g = 0f, b = 0.10f;

        int segments = 24;
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = v.getPos().f_82479_ + Math.cos(angle) * radius;
            double z = v.getPos().f_82481_ + Math.sin(angle) * radius;

            // Bottom vertices carry the alpha and top vertices 20 units higher are fully
            // transparent, so the 25 pairs form an open tube that fades upward.
            buffer.m_252986_(matrix, (float) x, (float) (v.getPos().f_82480_ + 0.1), (float) z)
                    .m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) (v.getPos().f_82480_ + 0.1 + height), (float) z)
                    .m_85950_(r, g, b, 0f).m_5752_();
        }
    }

    // ========== 工具方法 ==========

    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        // Both endpoints get the same colour, so each segment is drawn in one flat colour.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
