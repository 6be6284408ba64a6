/*
 * Draws the geometric side of each active supernova in world space after translucent blocks, using
 * HollowAngelSupernovaEffect's instance list and progress getters. One pass gathers halo strokes
 * for every instance in summon or collapse into a single line batch. Each detonating instance then
 * gets its own shockwave strip, and each aftermath instance its own crater strip. Blending is
 * additive and depth writes are off for all of it, and the changed render state is restored before
 * the method returns.
 */
package com.nortevia.effect.HollowAngelSupernova;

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
public class HollowAngelSupernovaRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Returning early when nothing is active leaves the pose stack and render state untouched.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (HollowAngelSupernovaEffect.getActiveSupernovas().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // The pose is pushed here and popped at the end. Translating by the negated camera
        // position lets every vertex below be written in absolute world coordinates.
        poseStack.m_85836_();

        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE is additive: colours brighten whatever is behind them, and alpha
        // scales that brightness. Culling is off so rings show from both sides, and depth writes
        // are off so overlapping translucent layers do not hide each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 光线（线条）
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);
        // Halo strokes for all instances share one batch, because line pairs never join the way
        // strip vertices do.
        for (HollowAngelSupernovaEffect.SupernovaInstance sn : HollowAngelSupernovaEffect.getActiveSupernovas()) {

            // 1. 光环（阶段1、2：0-100）
            if (sn.getAge() <= HollowAngelSupernovaEffect.SUMMON_DURATION + HollowAngelSupernovaEffect.COLLAPSE_DURATION) {
                renderHalo(buffer, matrix, sn.getPos(), sn.getSummonProgress(), sn.getCollapseProgress(), sn.getAge());
            }
        }
        tesselator.m_85914_();

        // Each strip is drawn as its own batch so that separate strips are not joined.
        for (HollowAngelSupernovaEffect.SupernovaInstance sn : HollowAngelSupernovaEffect.getActiveSupernovas()) {
            // 2. 冲击波环（阶段3：100-160）
            if (sn.getAge() > HollowAngelSupernovaEffect.SUMMON_DURATION + HollowAngelSupernovaEffect.COLLAPSE_DURATION &&
                    sn.getAge() <= HollowAngelSupernovaEffect.SUMMON_DURATION + HollowAngelSupernovaEffect.COLLAPSE_DURATION + HollowAngelSupernovaEffect.DETONATION_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderShockwaveRing(buffer, matrix, sn.getPos(), sn.getDetonationProgress());
                tesselator.m_85914_();
            }

            // 3. 弹坑残留（阶段4：160-240）
            if (sn.getAge() > HollowAngelSupernovaEffect.SUMMON_DURATION + HollowAngelSupernovaEffect.COLLAPSE_DURATION + HollowAngelSupernovaEffect.DETONATION_DURATION) {
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderCraterDisc(buffer, matrix, sn.getPos(), sn.getAftermathAlpha());
                tesselator.m_85914_();
            }
        }

        // Puts back the state changed above; leaving depth writes off or additive blending on
        // would affect whatever renders later in the frame.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        poseStack.m_85849_();
    }

    /**
     * Each of the 65 iterations emits a vertex on the ring and one 3 blocks off it, and line mode
     * draws each pair as a short vertical stroke. Because i runs up to segments inclusive, the
     * last stroke repeats angle 0. The far vertex is fully transparent, so each stroke fades along
     * its length.
     */
    private static void renderHalo(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float summonProgress, float collapseProgress, int age) {
        double height = HollowAngelSupernovaEffect.HALO_HEIGHT; // 50格高度
        double maxRadius = HollowAngelSupernovaEffect.HALO_RADIUS; // 30格半径
        int segments = 64;

        // The wide line is set for these strokes only and reset to 1 at the end.
        RenderSystem.lineWidth(20.0f);

        if (collapseProgress <= 0) {
            // 阶段1：光环扩大
            float r = 1.0f, g = 1.0f, b = 0.8f;
            // Opacity and radius both scale with summon progress, giving 0.49 and 15 at progress
            // 0.5. The pulse then sways brightness between 0.8 and 1.0 with age.
            float alpha = 0.98f * summonProgress;
            double radius = maxRadius * summonProgress;

            // 脉冲效果
            float pulse = 0.9f + 0.1f * (float) Math.sin(age * 0.2);

            for (int i = 0; i <= segments; i++) {
                double angle = (double) i / segments * Math.PI * 2;
                double x = center.f_82479_ + Math.cos(angle) * radius;
                double z = center.f_82481_ + Math.sin(angle) * radius;
                // 注意：这里是在 center.y (即爆炸点位置) + height 的高度绘制
                buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + height), (float) z)
                        .m_85950_(r * pulse, g * pulse, b * pulse, alpha).m_5752_();
                // Strokes rise above the ring during summon and hang below it during collapse.
                buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + height + 3), (float) z)
                        .m_85950_(r, g, b, 0.0f).m_5752_();
            }
        } else {
            // 阶段2：光环缩小并消失
            float r = 0.2f, g = 0.0f, b = 0.4f;
            // Opacity and radius both reach 0 as collapse completes, while the jitter adds up to
            // ±0.5 to the radius, growing with progress.
            float alpha = 0.98f * (1 - collapseProgress);
            double radius = maxRadius * (1 - collapseProgress);

            // 震动效果
            double jitter = Math.sin(age * 0.8) * 0.5 * collapseProgress;

            for (int i = 0; i <= segments; i++) {
                double angle = (double) i / segments * Math.PI * 2;
                double x = center.f_82479_ + Math.cos(angle) * (radius + jitter);
                double z = center.f_82481_ + Math.sin(angle) * (radius + jitter);
                buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + height), (float) z)
                        .m_85950_(r, g, b, alpha).m_5752_();
                buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + height - 3), (float) z)
                        .m_85950_(0.0f, 0.0f, 0.0f, 0.0f).m_5752_();
            }
        }

        // 恢复线宽
        RenderSystem.lineWidth(1.0f);
    }

    private static void renderShockwaveRing(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float progress) {
        // 地面冲击波（在爆炸点地面绘制）
        double radius = HollowAngelSupernovaEffect.AREA_RADIUS * progress;
        // The band's half-width shrinks as the ring grows: at progress 0.5 it spans radius 17 to
        // 23 at alpha 0.5.
        double thickness = 6.0 * (1 - progress);
        float r = 1.0f, g = 0.9f, b = 0.8f;
        float alpha = 1.0f - progress;
        int segments = 64;

        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double outerX = center.f_82479_ + Math.cos(angle) * (radius + thickness);
            double outerZ = center.f_82481_ + Math.sin(angle) * (radius + thickness);
            double innerX = center.f_82479_ + Math.cos(angle) * (radius - thickness);
            double innerZ = center.f_82481_ + Math.sin(angle) * (radius - thickness);

            // Outer and inner vertices alternate, so the strip forms a band between the two edges.
            buffer.m_252986_(matrix, (float) outerX, (float) (center.f_82480_ + 0.5), (float) outerZ)
                    .m_85950_(0.4f, 0.0f, 0.6f, alpha * 0.6f).m_5752_();
            // The inner edge is white at full alpha and the outer edge purple at 60%, so the band
            // brightens toward its inside.
            buffer.m_252986_(matrix, (float) innerX, (float) (center.f_82480_ + 0.5), (float) innerZ)
                    .m_85950_(1.0f, 1.0f, 1.0f, alpha).m_5752_();
        }
    }

    private static void renderCraterDisc(BufferBuilder buffer, Matrix4f matrix, Vec3 center, float alpha) {
        float r = 0.1f, g = 0.0f, b = 0.2f;
        // Covers the same 40-block radius as the aftermath particles.
        double radius = 40.0;
        int segments = 64;

        // Wall-clock time drives this pulse, so it cycles about every 1.26 seconds regardless of
        // game ticks, swinging between 0 and 1.
        float pulse = 0.5f + 0.5f * (float) Math.sin(System.currentTimeMillis() * 0.005);

        for (int i = 0; i <= segments; i++) {
            double angle = (double) i / segments * Math.PI * 2;
            double x = center.f_82479_ + Math.cos(angle) * radius;
            double z = center.f_82481_ + Math.sin(angle) * radius;

            // Each iteration pairs the centre with a rim point, so the strip fans out into a disc.
            // The rim vertex is transparent, which fades the tint from the centre to the edge.
            buffer.m_252986_(matrix, (float) center.f_82479_, (float) (center.f_82480_ + 0.05), (float) center.f_82481_)
                    .m_85950_(r * pulse, g, b * pulse, alpha * 0.7f).m_5752_();
            buffer.m_252986_(matrix, (float) x, (float) (center.f_82480_ + 0.05), (float) z)
                    .m_85950_(0.0f, 0.0f, 0.0f, 0.0f).m_5752_();
        }
    }
}
