package com.nortevia.effect.shrapnelbomb;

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

/**
 * Renders the shrapnel bomb's detonation as a burst of spiky lines radiating from the bomb location.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ShrapnelBombRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Same stage as the other effect renderers, so these lines also draw over translucent
        // blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        if (ShrapnelBombEffect.getActiveBombs().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        Vec3 cameraPos = event.getCamera().m_90583_();
        poseStack.m_85837_(-cameraPos.f_82479_, -cameraPos.f_82480_, -cameraPos.f_82481_);

        RenderSystem.enableBlend();
        // Additive blending makes crossing spikes brighter.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder builder = tesselator.m_85915_();
        // DEBUG_LINES takes two vertices per segment. All bombs go into this single batch and are
        // drawn once.
        builder.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        Matrix4f matrix = poseStack.m_85850_().m_252922_();
        long time = System.currentTimeMillis();

        // Render shockwaves at post-explosion locations only
        for (ShrapnelBombEffect.ShrapnelBombInstance bomb : ShrapnelBombEffect.getActiveBombs()) {
            // Bombs still on their fuse contribute no lines.
            if (bomb.hasDetonated()) {
                renderChaoticShockwave(builder, matrix, bomb.getPos(), bomb.getAge(), time);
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
     * Render catastrophic spiky shockwave bursts outward from bomb location
     * Creates an abstract chaotic explosion pattern with violent spikes
     */
    private static void renderChaoticShockwave(BufferBuilder builder, Matrix4f matrix, Vec3 center, int age, long time) {
        // detonationAge is 1 on the detonation tick (age 16). Lines appear only for ages 16 to 30
        // and vanish after that.
        int detonationAge = age - ShrapnelBombEffect.FUSE_DURATION;
        if (detonationAge <= 0 || detonationAge > 15) return;

        // Progress runs from 1/15 to 1, so alpha drops to 0 on the last drawn tick.
        float detonationProgress = (float) detonationAge / 15;
        float detonationFade = 1.0f - detonationProgress;
        
        // Wave expands outward over the burst
        float waveRadius = 2.0f + (detonationProgress * 5.0f);
        
        // Seed based on position so the spike pattern stays the same every frame
        Random random = new Random((long)(center.f_82479_ * 1000 + center.f_82481_));
        
        // Render sharp, jagged spike lines radiating from center
        int numSpikes = 40;
        
        for (int i = 0; i < numSpikes; i++) {
            // Random direction for each spike
            double angle = random.nextDouble() * Math.PI * 2;
            // The ±0.4π elevation keeps spikes away from straight up and straight down.
            double elevation = (random.nextDouble() - 0.5) * Math.PI * 0.8;
            
            // Jagged distance - some spikes go further, others are shorter
            double jaggedLength = 0.3 + (random.nextDouble() * 0.4);  // 0.3 to 0.7 range
            
            // Calculate spike start (close to center) and end (far out)
            double startX = center.f_82479_ + Math.cos(angle) * Math.cos(elevation) * (waveRadius * 0.2);
            // Spikes start at 0.2 of the radius and end at 0.3 to 0.7 of it, so each end is always
            // farther out than its start.
            double startY = center.f_82480_ + 0.5 + Math.sin(elevation) * (waveRadius * 0.2);
            double startZ = center.f_82481_ + Math.sin(angle) * Math.cos(elevation) * (waveRadius * 0.2);
            
            double endX = center.f_82479_ + Math.cos(angle) * Math.cos(elevation) * (waveRadius * jaggedLength);
            double endY = center.f_82480_ + 0.5 + Math.sin(elevation) * (waveRadius * jaggedLength);
            double endZ = center.f_82481_ + Math.sin(angle) * Math.cos(elevation) * (waveRadius * jaggedLength);
            
            // Bright angry red/orange spikes
            float r = 1.0f;
            // Green falls from about 0.67 toward 0.3 as the burst progresses, shifting the colour
            // from orange to red.
            float g = 0.3f + (1.0f - detonationProgress) * 0.4f;  // Orange fading to red
            float b = 0.1f;
            float alpha = detonationFade;
            
            addLine(builder, matrix, startX, startY, startZ, endX, endY, endZ, r, g, b, alpha);
        }
    }

    /**
     * Writes one segment as two vertices, matching the line mode set up for the batch.
     */
    private static void addLine(BufferBuilder builder, Matrix4f matrix, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float b, float a) {
        builder.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        builder.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
