/*
 * Draws the line and solid geometry that goes with each active coal mining effect, after
 * translucent blocks are rendered. It reads CoalMiningEffect's shared instance list and relies on
 * the same timing constants. For every instance it draws a cyan range circle, plus downward beams
 * at active mining points during excavation and a growing, fading coal core from the collection
 * phase on. Render state is set once before the loops and restored after them.
 */
package com.nortevia.effect.CoalMining;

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

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CoalMiningRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Filtering to one stage keeps the geometry from being drawn at every stage the event
        // fires for.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        
        List<CoalMiningEffect.CoalMiningInstance> rituals = CoalMiningEffect.getActiveRituals();
        // Returning before the push leaves the pose and render state untouched when nothing is
        // active.
        if (rituals.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 camPos = event.getCamera().m_90583_();
        // Offsetting by the negative camera position lets the helpers pass world coordinates
        // straight in.
        poseStack.m_85837_(-camPos.f_82479_, -camPos.f_82480_, -camPos.f_82481_);

        RenderSystem.enableBlend();
        // A destination factor of ONE makes colors add, so alpha scales brightness and overlapping
        // lines brighten. With depth writes off, these translucent shapes do not hide one another,
        // and with culling off the core strip shows from both sides.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // ====================================================
        // 1. 范围圆圈与挖掘光柱：使用细线条 (DEBUG_LINES)
        // ====================================================
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // All rituals share one DEBUG_LINES batch that is submitted once after the loop. The
        // circle is drawn on every tick of an instance's life, with alpha from getCircleAlpha.
        for (CoalMiningEffect.CoalMiningInstance ritual : rituals) {
            renderCyanCircle(buffer, matrix, ritual.getPos(), ritual.getMiningRadius(), ritual.getCircleAlpha());
            
            // 挖掘阶段在各挖矿点渲染竖直的青色光柱
            if (ritual.getAge() > CoalMiningEffect.SCAN_DURATION && 
                ritual.getAge() <= CoalMiningEffect.SCAN_DURATION + CoalMiningEffect.EXCAVATE_DURATION) {
                // The beam window matches the excavate phase, ages 61 to 200.
                renderMiningBeams(buffer, matrix, ritual);
            }
        }

        tesselator.m_85914_();

        // ====================================================
        // 2. 中心煤炭核心：生长的柱体
        // ====================================================
        for (CoalMiningEffect.CoalMiningInstance ritual : rituals) {
            int totalPhaseTime = CoalMiningEffect.SCAN_DURATION + 
                                 CoalMiningEffect.EXCAVATE_DURATION;
            
            // 从回收阶段开始生长煤炭核心
            if (ritual.getAge() > totalPhaseTime) {
                // Each core gets its own TRIANGLE_STRIP batch, because a shared strip would join
                // the last vertex of one core to the first vertex of the next.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderCoalCore(buffer, matrix, ritual.getPos(), ritual.getAge());
                tesselator.m_85914_();
            }
        }

        // State Restore
        RenderSystem.depthMask(true);
        // Undoes the setup so later stages get default state. The pop below must match the push
        // made at the start.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * 绘制范围区域
     */
    private static void renderCyanCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float alpha) {
        float r = 0.0f, g = 0.9f, b = 0.9f; // 蓝青色
        // 48 segments give 7.5-degree steps, and segment i ends where segment i + 1 starts, which
        // closes the ring at 2π. Lines sit 0.1 above the center height.
        int segments = 48;
        
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2.0;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2.0;

            double x1 = center.f_82479_ + Math.cos(angle1) * radius;
            double z1 = center.f_82481_ + Math.sin(angle1) * radius;
            double x2 = center.f_82479_ + Math.cos(angle2) * radius;
            double z2 = center.f_82481_ + Math.sin(angle2) * radius;

            addLine(buffer, matrix, x1, center.f_82480_ + 0.1, z1, x2, center.f_82480_ + 0.1, z2,
                    r, g, b, alpha);
        }
    }
    
    /**
     * 绘制向下的射线光柱
     */
    private static void renderMiningBeams(BufferBuilder buffer, Matrix4f matrix, CoalMiningEffect.CoalMiningInstance ritual) {
        int excAge = ritual.getAge() - CoalMiningEffect.SCAN_DURATION;
        float r = 0.0f, g = 1.0f, b = 1.0f;
        
        // 光柱挖掘逻辑
        for (int i = 0; i < ritual.getMiningPoints().size(); i++) {
            Vec3 point = ritual.getMiningPoints().get(i);
            // Uses the same formula as spawnExcavation, so a beam shows exactly while that point's
            // drill particles fire.
            int activeTick = (excAge + i * 10) % 40;
            
            if (activeTick < 15) {
                float alpha = 1.0f - ((float)activeTick / 15.0f);
                // At activeTick 0 the beam runs from 4.0 above the point down to 0.1 and is fully
                // opaque. At 14 its top is at 1.2 and its alpha is 1/15.
                double beamHeight = 4.0 - (activeTick * 0.2); // 向下深钻
                
                addLine(buffer, matrix, 
                    point.f_82479_, point.f_82480_ + beamHeight, point.f_82481_, 
                    point.f_82479_, point.f_82480_ + 0.1, point.f_82481_, 
                    r, g, b, alpha);
            }
        }
    }

    /**
     * 绘制生长的煤炭核心柱体
     */
    private static void renderCoalCore(BufferBuilder buffer, Matrix4f matrix, Vec3 center, int age) {
        int totalPhaseTime = CoalMiningEffect.SCAN_DURATION + 
                             CoalMiningEffect.EXCAVATE_DURATION;
        int collectAge = age - totalPhaseTime;
        
        // Capped at 1 so the core stays full size through the finish phase. Example: age 230 gives
        // progress 0.5, radius 0.75 and height 1.25.
        float progress = (float)collectAge / CoalMiningEffect.COLLECT_DURATION;
        if (progress > 1.0f) progress = 1.0f;
        
        double coreRadius = 1.5 * progress;
        double coreHeight = 2.5 * progress;
        
        int segments = 16;
        // 底部炭黑色，顶部青色
        float r1 = 0.05f, g1 = 0.05f, b1 = 0.05f; 
        float r2 = 0.00f, g2 = 0.8f, b2 = 0.8f;
        
        float alpha = 0.9f;
        if (age > CoalMiningEffect.SCAN_DURATION + CoalMiningEffect.EXCAVATE_DURATION + CoalMiningEffect.COLLECT_DURATION) {
            int finishAge = age - (CoalMiningEffect.SCAN_DURATION + CoalMiningEffect.EXCAVATE_DURATION + CoalMiningEffect.COLLECT_DURATION);
            // Fades the 0.9 alpha during finish: age 280 gives 0.9 * 0.5 = 0.45, and age 300 gives
            // 0.
            alpha *= (1.0f - (float)finishAge / CoalMiningEffect.FINISH_DURATION);
        }
        
        // 制造一个拉伸的柱体
        for (int i = 0; i <= segments; i++) {
            // Looping up to i == segments repeats angle 0 as 2π and closes the strip. The 17
            // bottom/top pairs make 32 triangles, dark and opaque at height + 0.5 and fully
            // transparent at the top, so the sides fade upward.
            double angle = (double) i / segments * Math.PI * 2.0;
            double x = center.f_82479_ + Math.cos(angle) * coreRadius;
            double z = center.f_82481_ + Math.sin(angle) * coreRadius;
            
            // 底部（炭黑色）
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.5), (float) z).m_85950_(r1, g1, b1, alpha).m_5752_();
            // 顶部（青色，完全透明）
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.5 + coreHeight), (float) z).m_85950_(r2, g2, b2, 0.0f).m_5752_();
        }
    }

    /**
     * Adds both endpoints with one color, which forms a single line segment in the DEBUG_LINES
     * batch.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
