/*
 * Draws translucent geometry once per frame for each active dragon in SamuraiDragonEffect,
 * choosing the shape from the dragon's age. During windup it draws a growing gold ground ring,
 * during flight a twisting ribbon that follows the particle body, and during detonation a fading
 * double-walled cylinder at targetPos. onRenderLevel sets additive blending with culling and depth
 * writes off. It draws each ribbon and shockwave as its own triangle strip, then gathers all rings
 * into one line batch and restores the render state. Positions are built in world space and
 * shifted by the camera position through the pose stack.
 */
package com.nortevia.effect.SamuraiDragon;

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
 * 【神之阿修罗】太刀龙渲染器
 * 
 * 渲染壳：
 * 1. Phase 1: 蓄能光环 (金色地面圆环)
 * 2. Phase 2: 贯穿飞行 (赤晶/金色律动龙身)
 * 3. Phase 3: 冲击波 (赤晶/金色圆柱壳)
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SamuraiDragonRenderer {
    
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage each frame, and drawing only at this stage keeps the
        // geometry from being emitted several times.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        
        // Returning before the push leaves the pose stack and render state untouched when nothing
        // is active.
        if (SamuraiDragonEffect.getActiveDragons().isEmpty()) return;
        
        PoseStack poseStack = event.getPoseStack();
        // Paired with the pop at the end, which every path past this point reaches.
        poseStack.m_85836_();
        
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are given in world coordinates, so translating by the negated camera position
        // makes them camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        
        RenderSystem.enableBlend();
        // Source alpha by one gives additive blending: each vertex colour is scaled by its alpha
        // and added to what is already drawn. Overlapping layers therefore brighten, and
        // zero-alpha vertices contribute nothing.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so the ribbon and shockwave walls show from both sides. Depth writes are
        // off so these layers do not hide one another.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);
        
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // Taken once after the translation, and all three shapes use this one matrix.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        
        // 渲染龙的身体 (飞行阶段)
        for (SamuraiDragonEffect.DragonInstance dragon : SamuraiDragonEffect.getActiveDragons()) {
            // Ages 21..80 with the current durations, the same window as spawnFlight. Each dragon
            // gets its own begin/end, because a single triangle strip would join the end of one
            // ribbon to the start of the next.
            if (dragon.getAge() > SamuraiDragonEffect.WINDUP_DURATION && dragon.getAge() <= SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderDragonBody(buffer, matrix, dragon);
                tesselator.m_85914_();
            }
            
            // 渲染爆炸冲击波
            if (dragon.getAge() > SamuraiDragonEffect.WINDUP_DURATION + SamuraiDragonEffect.FLIGHT_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderDetonationShockwave(buffer, matrix, dragon);
                tesselator.m_85914_();
            }
        }
        
        // 渲染蓄能光环 (线条)
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        for (SamuraiDragonEffect.DragonInstance dragon : SamuraiDragonEffect.getActiveDragons()) {
            if (dragon.getAge() <= SamuraiDragonEffect.WINDUP_DURATION) {
                renderWindupAura(buffer, matrix, dragon);
            }
        }
        tesselator.m_85914_();
        
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        
        poseStack.m_85849_();
    }
    
    /**
     * Phase 1: 蓄能光环
     */
    private static void renderWindupAura(BufferBuilder buffer, Matrix4f matrix, SamuraiDragonEffect.DragonInstance dragon) {
        // Age 1..20 gives progress 0.05..1; e.g. age 10 gives alpha 0.4 and radius 1.25, and age
        // 20 gives the full 0.8 and 2.5.
        float progress = (float) dragon.getAge() / SamuraiDragonEffect.WINDUP_DURATION;
        float alpha = 0.8f * progress;
        float radius = 2.5f * progress;
        
        float r = 1.0f, g = 0.85f, b = 0.0f; // 金色
        
        // 地面光环
        RenderSystem.lineWidth(3.0f);
        // 24 chords of 15 degrees each, drawn 0.1 above bossPos. The last chord ends at angle 2π,
        // the first start point, which closes the ring.
        int segments = 24;
        for (int i = 0; i < segments; i++) {
            double angle1 = (double) i / segments * Math.PI * 2;
            double angle2 = (double) (i + 1) / segments * Math.PI * 2;
            
            addLine(buffer, matrix,
                dragon.getBossPos().f_82479_ + Math.cos(angle1) * radius, dragon.getBossPos().f_82480_ + 0.1, dragon.getBossPos().f_82481_ + Math.sin(angle1) * radius,
                dragon.getBossPos().f_82479_ + Math.cos(angle2) * radius, dragon.getBossPos().f_82480_ + 0.1, dragon.getBossPos().f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }
    
    /**
     * Phase 2: 龙的躯体渲染 (完整龙)
     */
    private static void renderDragonBody(BufferBuilder buffer, Matrix4f matrix, SamuraiDragonEffect.DragonInstance dragon) {
        // Matches the progress spawnFlight computes, so the head of the ribbon lines up with the
        // particle body.
        float progress = dragon.getFlightProgress();
        float alpha = 0.9f;
        
        Vec3 currentPos = dragon.getBossPos().m_165921_(dragon.getTargetPos(), progress);
        // dir is the unit path direction. right is its horizontal perpendicular, a quarter turn
        // about the vertical, and the ribbon's width lies along it.
        Vec3 dir = dragon.getTargetPos().m_82546_(dragon.getBossPos()).m_82541_();
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        
        // 龙的身体参数
        float baseRadius = 2.5f;
        // 31 cross-sections from t = 0 (tail) to t = 1 (head), with two vertices each, giving 62
        // in the strip.
        int segments = 30;
        
        // 赤晶烈焰色
        float r = 0.9f, g = 0.1f, b = 0.15f;
        // 金色纹理色
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;
        
        // 绘制龙的身体 (带律动)
        for (int i = 0; i <= segments; i++) {
            double t = (double) i / segments;
            
            // 基础位置 (沿飞行路径)
            float pathOffset = 0.15f; // 龙尾拖后
            // The head (t = 1) sits at progress and the tail lags 0.15 of the path behind; e.g.
            // progress 0.5 puts the tail at 0.35. Early in flight the clamp at 0 piles the rear
            // sections onto bossPos.
            float currentT = (float) Math.max(0, progress - (1.0 - t) * pathOffset);
            Vec3 point = dragon.getBossPos().m_165921_(dragon.getTargetPos(), currentT);
            
            // 获取当前位置处的半径 (两端细 + 中间丰满)
            float currentRadius = baseRadius * (float) Math.sin(t * Math.PI);
            
            // 躯体律动 (蜿蜒游动效果)
            float waveTime = dragon.getAge() * 0.3f;
            // The phase t·4π gives two full waves along the body. It shifts by 0.3 radians per
            // tick of age so the wave travels, and both offsets swing up to ±1.5.
            float yOffset = (float) Math.sin(t * Math.PI * 4 + waveTime) * 1.5f;
            float zOffset = (float) Math.cos(t * Math.PI * 4 + waveTime) * 1.5f;
            
            // 基准顶点 (带律动)
            float px = (float) (point.f_82479_ + right.f_82479_ * currentRadius + up.f_82479_ * yOffset);
            // up is (0,1,0) and right has no vertical part, so this height reduces to the path
            // point plus 2.0 plus yOffset for both edges. That matches the particle body's centre
            // height.
            float py = (float) (point.f_82480_ + 2.0 + right.f_82480_ * currentRadius + up.f_82480_ * yOffset);
            // The zOffset sway acts only through the f_82481_ component of dir, with opposite
            // signs on the two edges.
            float pz = (float) (point.f_82481_ + right.f_82481_ * currentRadius + up.f_82481_ * yOffset + zOffset * dir.f_82481_);
            
            // Mirror edge across the path point. The gold p-vertex and the crimson n-vertex are
            // emitted in that order for each section, so consecutive strip triangles span the
            // width and the colour blends between the edges.
            float nx = (float) (point.f_82479_ - right.f_82479_ * currentRadius + up.f_82479_ * yOffset);
            float ny = (float) (point.f_82480_ + 2.0 - right.f_82480_ * currentRadius + up.f_82480_ * yOffset);
            float nz = (float) (point.f_82481_ - right.f_82481_ * currentRadius + up.f_82481_ * yOffset - zOffset * dir.f_82481_);
            
            // 条带顶点 (交错渲染)
            // 一侧金色边缘
            buffer.m_252986_(matrix, px, py, pz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            // 另一侧赤晶火焰
            buffer.m_252986_(matrix, nx, ny, nz).m_85950_(r, g, b, alpha).m_5752_();
        }
    }
    
    /**
     * Phase 3: 冲击波
     */
    private static void renderDetonationShockwave(BufferBuilder buffer, Matrix4f matrix, SamuraiDragonEffect.DragonInstance dragon) {
        // getDetonationAlpha falls from 0.95 at age 81 to 0.05 at age 99. So alpha runs
        // 0.76..0.04, while the radius 8·(1-progress) grows from 0.4 to 7.6 as the wall fades.
        float progress = dragon.getDetonationAlpha();
        float alpha = 0.8f * progress;
        
        // Skips all vertices once alpha is at or below 0.01 (progress at most 0.0125); begin and
        // end still run, around an empty strip.
        if (alpha <= 0.01f) return;
        
        float radius = 8.0f * (1.0f - progress);
        float height = 5.0f;
        // 33 columns per wall. The final column at 2π repeats the first, which closes each
        // cylinder.
        int segments = 32;
        
        float r = 0.9f, g = 0.1f, b = 0.15f;
        float edgeR = 1.0f, edgeG = 0.85f, edgeB = 0.0f;
        
        Vec3 center = dragon.getTargetPos();
        
        // 冲击波壳
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            
            float ox = (float) (center.f_82479_ + cosA * radius);
            float oz = (float) (center.f_82481_ + sinA * radius);
            
            // 外层 (金色)
            buffer.m_252986_(matrix, ox, (float) center.f_82480_ + 0.1f, oz).m_85950_(edgeR, edgeG, edgeB, alpha).m_5752_();
            // Each column pairs a bottom vertex at 0.1 with full alpha and a top vertex at height
            // with alpha 0, so each wall fades out upward.
            buffer.m_252986_(matrix, ox, (float) center.f_82480_ + height, oz).m_85950_(edgeR, edgeG, edgeB, 0.0f).m_5752_();
        }
        // Repeating the last outer vertex and the first inner vertex keeps the joint between the
        // two walls degenerate.
        buffer.m_252986_(matrix, (float) (center.f_82479_ + radius), (float) center.f_82480_ + height, (float) center.f_82481_).m_85950_(edgeR, edgeG, edgeB, 0.0f).m_5752_();
        // The inner wall uses 0.6 of the outer radius and is crimson; e.g. an outer radius of 5
        // puts it at 3.
        buffer.m_252986_(matrix, (float) (center.f_82479_ + radius * 0.6f), (float) center.f_82480_ + 0.1f, (float) center.f_82481_).m_85950_(r, g, b, alpha).m_5752_();
        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            float cosA = (float) Math.cos(angle);
            float sinA = (float) Math.sin(angle);
            
            // 内层
            float ix = (float) (center.f_82479_ + cosA * (radius * 0.6f));
            float iz = (float) (center.f_82481_ + sinA * (radius * 0.6f));
            
            buffer.m_252986_(matrix, ix, (float) center.f_82480_ + 0.1f, iz).m_85950_(r, g, b, alpha).m_5752_();
            buffer.m_252986_(matrix, ix, (float) center.f_82480_ + height, iz).m_85950_(r, g, b, 0.0f).m_5752_();
        }
    }
    
    /**
     * Emits both endpoints of one line in the same colour. DEBUG_LINES pairs consecutive vertices,
     * so callers must add whole lines.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
