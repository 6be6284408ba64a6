/*
 * Draws each active slam's see-through geometry once per frame, after translucent blocks, from the
 * live list in CorruptedKnightSlamEffect. Each instance's age picks its shapes: a dark ring wall
 * above the boss during windup, an expanding flat ring at the target during impact, and a pulsing
 * pink strip along the boss-to-target line afterward. Each shape is its own triangle strip in
 * position-colour format, built with one matrix taken after a camera-offset translation. Blend,
 * cull and depth-write state are changed for the whole pass and reset at the end.
 */
package com.nortevia.effect.CorruptedKnightSlam;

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
public class CorruptedKnightSlamRenderer
{
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event)
    {
        // Drawing only at this stage composites the shapes over translucent blocks once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
            return;

        List<CorruptedKnightSlamEffect.SlamInstance> slams = CorruptedKnightSlamEffect.getActiveSlams();
        // Returning here also skips every render-state change when nothing is active.
        if (slams.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Paired with m_85849_ at the end so the camera translation does not leak into later users
        // of this stack.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        // Vertices are given in world coordinates, so subtracting the camera position makes them
        // camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour onto what lies behind, so overlaps brighten and very dark
        // colours such as the void ring's add little.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Culling is off so each strip shows from both sides, whatever its vertex winding.
        RenderSystem.disableCull();
        // Depth writes are off so these see-through shapes do not hide one another; the depth test
        // is not touched here.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();

        // 从 poseStack 提取最终矩阵
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // Each shape gets its own strip, so it is begun before and finished after every shape.
        for (CorruptedKnightSlamEffect.SlamInstance slam : slams)
        {
            // Covers ages 0–30, including the zero-size frame before the first tick.
            if (slam.getAge() <= CorruptedKnightSlamEffect.WINDUP_DURATION)
            {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderVoidSphere(buffer, matrix, slam);
                tesselator.m_85914_();
            }

            if (slam.getAge() > CorruptedKnightSlamEffect.WINDUP_DURATION && slam.getAge() <= CorruptedKnightSlamEffect.WINDUP_DURATION + CorruptedKnightSlamEffect.IMPACT_DURATION)
            {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderShockwave(buffer, matrix, slam);
                tesselator.m_85914_();
            }

            // Starts at age 31, but getFissureAlpha stays 0 until age 51, so during the impact
            // window renderNeonFissure returns without adding vertices.
            if (slam.getAge() > CorruptedKnightSlamEffect.WINDUP_DURATION)
            {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderNeonFissure(buffer, matrix, slam);
                tesselator.m_85914_();
            }
        }

        // Resets depth writes, culling and blending so later rendering is unaffected.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    // ─── 阶段一：虚空能量球体 ───

    private static void renderVoidSphere(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSlamEffect.SlamInstance slam)
    {
        float progress = slam.getWindupProgress();
        // Both grow linearly with windup progress; at age 15 the ring is 0.75 blocks in radius and
        // 0.425 opaque at its base.
        float radius = 1.5F * progress;
        float alpha = 0.85F * progress;

        float r = 0.02F, g = 0.00F, b = 0.05F;

        int segments = 24;
        // 2.5 above the boss, the same point the windup particles drift toward.
        Vec3 center = slam.getBossPos().m_82520_(0, 2.5, 0);

        // Makes segments + 1 vertex pairs; i = segments lands on angle 2π, the same spot as angle
        // 0, which closes the loop.
        for (int i = 0; i <= segments; i++)
        {
            double angle = (double) i / segments * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            // Each pair joins a top vertex radius above the centre at alpha 0 with a base vertex
            // at full alpha, so the wall fades toward its top.
            buffer.m_252986_(matrix, (float) x, (float)(center.f_82480_ + radius), (float) z)
                    .m_85950_(r, g, b, 0.0F).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) center.f_82480_, (float) z)
                    .m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    // ─── 阶段二：冲击波 ───

    private static void renderShockwave(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSlamEffect.SlamInstance slam)
    {
        float progress = slam.getImpactProgress();
        // The ring's middle grows from 0 to 5 blocks while its half-width shrinks from 1.5 to 0;
        // progress 0.5 gives a band from 1.75 to 3.25.
        double radius = 5.0 * progress;
        double thickness = 1.5 * (1.0F - progress);

        float r = 0.05F, g = 0.0F, b = 0.1F;
        float alpha = 1.0F - progress;

        int segments = 32;
        Vec3 center = slam.getTargetPos();

        for (int i = 0; i <= segments; i++)
        {
            double angle = (double) i / segments * Math.PI * 2;

            double outerX = center.f_82479_ + Math.cos(angle) * (radius + thickness);
            double outerZ = center.f_82481_ + Math.sin(angle) * (radius + thickness);
            // Early on, radius − thickness is negative (age 31: 0.25 − 1.425 = −1.175), which puts
            // inner vertices across the centre so the band covers the middle.
            double innerX = center.f_82479_ + Math.cos(angle) * (radius - thickness);
            double innerZ = center.f_82481_ + Math.sin(angle) * (radius - thickness);

            // The outer edge gets 30% of the inner alpha, so the ring is brightest on its inside.
            buffer.m_252986_(matrix, (float) outerX, (float)(center.f_82480_ + 0.2), (float) outerZ)
                    .m_85950_(r, g, b, alpha * 0.3F).m_5752_();
            buffer.m_252986_(matrix, (float) innerX, (float)(center.f_82480_ + 0.2), (float) innerZ)
                    .m_85950_(r, g, b, alpha).m_5752_();
        }
    }

    // ─── 阶段三：霓虹裂痕（贯穿战场的粉紫熔岩光）───

    private static void renderNeonFissure(BufferBuilder buffer, Matrix4f matrix, CorruptedKnightSlamEffect.SlamInstance slam)
    {
        float alpha = slam.getFissureAlpha();
        // Skips near-invisible strips, including every age up to 50, where alpha is exactly 0.
        if (alpha <= 0.01F) return;

        Vec3 start = slam.getBossPos();
        Vec3 end = start.m_82549_(slam.getDirection().m_82490_(CorruptedKnightSlamEffect.FISSURE_LENGTH));

        Vec3 perp = new Vec3(-slam.getDirection().f_82481_, 0, slam.getDirection().f_82479_);
        double width = 1.2;

        // The strip reads p1, p2, p3, then p2, p3, p4, which forms one quad 2.4 blocks wide and
        // FISSURE_LENGTH long.
        Vec3 p1 = start.m_82549_(perp.m_82490_(width));
        Vec3 p2 = start.m_82546_(perp.m_82490_(width));
        Vec3 p3 = end.m_82549_(perp.m_82490_(width));
        Vec3 p4 = end.m_82546_(perp.m_82490_(width));

        // 霓虹粉色（RGB 归一化）
        float pulse = 0.8F + 0.2F * (float) Math.sin(slam.getAge() * 0.3);
        float r = 1.0F * pulse, g = 0.2F * pulse, b = 0.8F * pulse;

        // 裂痕条带：起点较暗，终点较亮
        buffer.m_252986_(matrix, (float) p1.f_82479_, (float)(start.f_82480_ + 0.05), (float) p1.f_82481_)
                .m_85950_(r * 0.4F, g * 0.4F, b * 0.4F, alpha * 0.5F).m_5752_();
        buffer.m_252986_(matrix, (float) p2.f_82479_, (float)(start.f_82480_ + 0.05), (float) p2.f_82481_)
                .m_85950_(r * 0.4F, g * 0.4F, b * 0.4F, alpha * 0.5F).m_5752_();
        buffer.m_252986_(matrix, (float) p3.f_82479_, (float)(end.f_82480_ + 0.05), (float) p3.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
        buffer.m_252986_(matrix, (float) p4.f_82479_, (float)(end.f_82480_ + 0.05), (float) p4.f_82481_)
                .m_85950_(r, g, b, alpha).m_5752_();
    }
}
