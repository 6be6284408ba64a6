/*
 * Draws the active contract volleys as coloured lines in world space once per frame, after
 * translucent blocks. The frame handler shifts the pose by the camera position, sets blending and
 * depth state, then fills one line batch. Volleys in flight get a paper and a gold segment along
 * each contract's last step. Volleys in the impact phase get a jagged ring per impact point that
 * grows and fades. The batch is completed once before the render state and pose are put back.
 */
package com.nortevia.effect.ContractThrow;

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
public class ContractThrowRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        // Returns before the pose push, so nothing has to be undone when there is nothing to draw.
        if (ContractThrowEffect.getActiveVolleys().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();
        
        Vec3 cam = event.getCamera().m_90583_();
        // Translating by the negative camera position makes the world coordinates written below
        // camera-relative; the matrix taken afterwards carries this shift.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // Alpha blending with depth writes off lets dark lines show over what is behind them and
        // not hide later translucent geometry.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Segments from every volley go into this one batch, which is finished once below.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (ContractThrowEffect.ContractVolleyInstance volley : ContractThrowEffect.getActiveVolleys()) {
            // Age 0, before the first tick, also counts as flight.
            if (volley.getAge() <= ContractThrowEffect.FLIGHT_DURATION) {
                renderFlyingContracts(buffer, matrix, volley);
            }
            // The renderer never sees age 40, because the tick that sets it also removes the
            // volley, so splats are drawn for impact ages 1 to 19.
            if (volley.getAge() > ContractThrowEffect.FLIGHT_DURATION && volley.getAge() <= ContractThrowEffect.FLIGHT_DURATION + ContractThrowEffect.IMPACT_DURATION) {
                renderInkSplats(buffer, matrix, volley);
            }
        }

        // Comes before the state reset so the batch is completed under the blend and depth
        // settings above.
        tesselator.m_85914_();

        // Puts back cull, depth and blend state so later rendering is not left with this blend or
        // unculled.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
                RenderSystem.disableBlend();
        // Matches the push above, removing the camera translation.
        poseStack.m_85849_();
    }

    private static void renderFlyingContracts(BufferBuilder buffer, Matrix4f matrix, ContractThrowEffect.ContractVolleyInstance volley) {
        float paperR = 1.0f, paperG = 0.95f, paperB = 0.85f;
        float goldR = 0.9f, goldG = 0.7f, goldB = 0.2f;
        float alpha = 0.95f;

        for (ContractThrowEffect.ContractVolleyInstance.ContractProjectile c : volley.getContracts()) {
            // Draw the contract as a line segment along its last step
            Vec3 prevPos = c.currentPos.m_82546_(c.velocity);

            RenderSystem.lineWidth(4.0f);
            // Paper and gold lines share endpoints and alpha; only the colour and the width set
            // before each differ.
            addLine(buffer, matrix, prevPos.f_82479_, prevPos.f_82480_, prevPos.f_82481_, c.currentPos.f_82479_, c.currentPos.f_82480_, c.currentPos.f_82481_, paperR, paperG, paperB, alpha);
            RenderSystem.lineWidth(2.0f);
            addLine(buffer, matrix, prevPos.f_82479_, prevPos.f_82480_, prevPos.f_82481_, c.currentPos.f_82479_, c.currentPos.f_82480_, c.currentPos.f_82481_, goldR, goldG, goldB, alpha);
        }
        // Width is set back to 1 so later line drawing starts from that value.
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderInkSplats(BufferBuilder buffer, Matrix4f matrix, ContractThrowEffect.ContractVolleyInstance volley) {
        int impactAge = volley.getAge() - ContractThrowEffect.FLIGHT_DURATION;
        // Example: impact age 10 gives progress 0.5, radius 0.6 and alpha 0.5; at age 19, radius
        // 1.14 and alpha 0.05.
        float progress = (float) impactAge / ContractThrowEffect.IMPACT_DURATION;
        double radius = 1.2 * progress;
        float alpha = 1.0f - progress;

        float inkR = 0.05f, inkG = 0.02f, inkB = 0.05f;
        RenderSystem.lineWidth(3.0f);

        // Each of the 16 segments spans 22.5 degrees, so the ring closes when i+1 reaches 16 and
        // angle2 is a full turn.
        int segments = 16;
        for (ContractThrowEffect.ContractVolleyInstance.ContractProjectile c : volley.getContracts()) {
            for (int i = 0; i < segments; i++) {
                double angle1 = (double) i / segments * Math.PI * 2;
                double angle2 = (double) (i + 1) / segments * Math.PI * 2;
                
                // Scales the radius between 0.8 and 1.0 with three lobes per turn, giving the
                // uneven edge; both endpoints use the same formula, so adjacent segments meet.
                double jagged1 = 0.9 + Math.sin(angle1 * 3) * 0.1;
                double jagged2 = 0.9 + Math.sin(angle2 * 3) * 0.1;

                // The ring lies flat, 0.1 above the impact point's height.
                addLine(buffer, matrix, 
                    c.impactPos.f_82479_ + Math.cos(angle1) * radius * jagged1, c.impactPos.f_82480_ + 0.1, c.impactPos.f_82481_ + Math.sin(angle1) * radius * jagged1,
                    c.impactPos.f_82479_ + Math.cos(angle2) * radius * jagged2, c.impactPos.f_82480_ + 0.1, c.impactPos.f_82481_ + Math.sin(angle2) * radius * jagged2,
                    inkR, inkG, inkB, alpha
                );
            }
        }
        RenderSystem.lineWidth(1.0f);
    }

    private static void addLine(BufferBuilder b, Matrix4f m, double x1, double y1, double z1, double x2, double y2, double z2, float r, float g, float bl, float a) {
        // Both endpoints use the same matrix and colour, so each call pair forms one segment of
        // the lines batch.
        b.m_252986_(m, (float) x1, (float) y1, (float) z1).m_85950_(r, g, bl, a).m_5752_();
        b.m_252986_(m, (float) x2, (float) y2, (float) z2).m_85950_(r, g, bl, a).m_5752_();
    }
}
