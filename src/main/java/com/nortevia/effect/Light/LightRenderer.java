/*
 * Draws LightEffect's rituals as additive lines, once per frame at the stage after translucent
 * blocks. For each active ritual it adds the yellow circle, faded by getShapeAlpha. During the
 * expansion phase it also adds a short vertical beam at every torch the wave is crossing, and all
 * of these lines go into one DEBUG_LINES batch drawn together. The wave radius and the 1.5 band
 * repeat LightEffect's expansion test, so beams appear at the same torches that burst particles on
 * that tick.
 */
package com.nortevia.effect.Light;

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
public class LightRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing happens only at this stage, and nothing is touched when the list is empty.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (LightEffect.getActiveRituals().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        
        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are built from world coordinates, so the pose first receives the negated camera
        // position.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);
        
        RenderSystem.enableBlend();
        // Additive blending with depth writes off lets overlapping lines brighten without hiding
        // one another.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        
        RenderSystem.setShader(GameRenderer::m_172811_);
        
        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        
        // 渲染黄色圆形和火把光柱
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, 
            DefaultVertexFormat.f_85815_);
            
        // Every ritual's lines share one batch and one draw call.
        for (LightEffect.LightInstance ritual : LightEffect.getActiveRituals()) {
            renderYellowCircle(buffer, matrix, ritual.getPos(), ritual.getCircleRadius(), ritual.getShapeAlpha());
            
            // Phase 2: 渲染波阵面上的火把光柱
            if (ritual.getAge() > LightEffect.ACTIVATION_DURATION && 
                ritual.getAge() <= LightEffect.ACTIVATION_DURATION + LightEffect.EXPANSION_DURATION) {
                // Ages 41 to 120 match the expansion phase selected in LightEffect's tick.
                renderTorchBeams(buffer, matrix, ritual);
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
     * Draws 32 chords (64 vertices) 0.1 above the centre. The last chord ends at angle 2π, which
     * closes the circle.
     */
    private static void renderYellowCircle(BufferBuilder buffer, Matrix4f matrix, Vec3 center, double radius, float alpha) {
        float r = 1.0f, g = 0.9f, b = 0.2f;
        int segments = 32;
        RenderSystem.lineWidth(3.0f);
        for (int i = 0; i < segments; i++) {
            double angle1 = ((double) i / segments) * Math.PI * 2.0;
            double angle2 = ((double) (i + 1) / segments) * Math.PI * 2.0;
            addLine(buffer, matrix, 
                center.f_82479_ + Math.cos(angle1) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * radius,
                center.f_82479_ + Math.cos(angle2) * radius, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * radius,
                r, g, b, alpha);
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderTorchBeams(BufferBuilder buffer, Matrix4f matrix, LightEffect.LightInstance ritual) {
        // Same derivation as LightEffect's expansion wave; age 80 gives a radius of 12.5.
        int expandAge = ritual.getAge() - LightEffect.ACTIVATION_DURATION;
        float progress = expandAge / (float) LightEffect.EXPANSION_DURATION;
        double waveRadius = LightEffect.AREA_RADIUS * progress;
        
        // 仅渲染波阵面上的火把连线
        float r = 1.0f, g = 0.95f, b = 0.5f;
        float alpha = 0.8f;
        
        RenderSystem.lineWidth(2.0f);
        
        for (Vec3 torch : ritual.getTorchLocations()) {
            double dist = ritual.getPos().m_82554_(torch);
            
            // A beam shows while the torch's distance is within 1.5 of the wave radius, the same
            // test that triggers the particle burst.
            if (Math.abs(dist - waveRadius) < 1.5) {
                // A vertical beam from 0.1 to 1.5 above the torch on f_82480_.
                addLine(buffer, matrix,
                    torch.f_82479_, torch.f_82480_ + 0.1, torch.f_82481_,
                    torch.f_82479_, torch.f_82480_ + 1.5, torch.f_82481_,
                    r, g, b, alpha);
            }
        }
        
        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Appends two vertices with the same colour. Callers always add whole pairs, so DEBUG_LINES
     * keeps start and end points aligned.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2).m_85950_(r, g, b, a).m_5752_();
    }
}
