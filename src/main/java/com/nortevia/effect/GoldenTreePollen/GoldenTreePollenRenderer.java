/*
 * Draws shapes that accompany the pollen particles. After translucent blocks are rendered,
 * onRenderLevel reads the list from GoldenTreePollenEffect.getActivePollen and draws a translucent
 * gold sphere for each instance in its drift phase. It also draws green double-helix lines for
 * each instance past drift. Positions come from getCloudCenter, getTargetPos and
 * getOvergrowthProgress, so the shapes follow the same age timing as the particles. Blend, cull
 * and depth-write state is changed for the whole pass and set back at the end, and the pose push
 * is paired with the pop at the end.
 */
package com.nortevia.effect.GoldenTreePollen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class GoldenTreePollenRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (Minecraft.m_91087_().f_91073_ == null || Minecraft.m_91087_().f_91074_ == null) return;
        // With nothing to draw, no render state is touched and no buffer is begun.
        if (GoldenTreePollenEffect.getActivePollen().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        // Pushed here and popped at the end, so the camera translation does not carry over into
        // later rendering.
        poseStack.m_85836_();

        // 获取摄像机位置并偏移
        Vec3 cam = event.getCamera().m_90583_();
        // Shifting by minus the camera position lets vertices be written in world coordinates,
        // which is how the instance positions are stored.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // 设置渲染状态
        RenderSystem.enableBlend();
        // Additive blending (destination factor ONE) brightens whatever lies behind. With depth
        // writes off, these translucent shapes do not hide each other or later geometry by depth.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        // The matrix is taken once, after the translation, and every vertex below is transformed
        // by it.
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // 渲染花粉云球体（POSITION_COLOR + TRIANGLE_STRIP）
        for (GoldenTreePollenEffect.PollenInstance p : GoldenTreePollenEffect.getActivePollen()) {
            // Ages 31 to 130, the same window in which the effect spawns its drift particles.
            if (p.getAge() > GoldenTreePollenEffect.RELEASE_DURATION && p.getAge() <= GoldenTreePollenEffect.RELEASE_DURATION + GoldenTreePollenEffect.DRIFT_DURATION) {
                // Each cloud gets its own strip, so separate clouds are not joined by stray
                // triangles.
                buffer.m_166779_(VertexFormat.Mode.TRIANGLE_STRIP, DefaultVertexFormat.f_85815_);
                renderPollenCloud(buffer, matrix, p);
                tesselator.m_85914_();
            }
        }

        // 渲染枯萎缠绕效果（用 LINES）
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        // Vine lines from every instance past age 130 share one DEBUG_LINES batch, which is ended
        // once below; in that mode each consecutive vertex pair forms one segment, matching what
        // addLine writes.
        for (GoldenTreePollenEffect.PollenInstance p : GoldenTreePollenEffect.getActivePollen()) {
            if (p.getAge() > GoldenTreePollenEffect.RELEASE_DURATION + GoldenTreePollenEffect.DRIFT_DURATION) {
                renderOvergrowthVines(buffer, matrix, p);
            }
        }

        tesselator.m_85914_();

        // 恢复状态
        RenderSystem.depthMask(true);
        // Restores depth writes, culling and default blending once both batches have been ended.
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderPollenCloud(BufferBuilder buffer, Matrix4f matrix, GoldenTreePollenEffect.PollenInstance p) {
        Vec3 center = p.getCloudCenter();
        // The sphere has a fixed 13-block radius, independent of the 18-block particle disc.
        float radius = 13.0f;
        float alpha = 0.4f; // 半透明
        float r = 1.0f, g = 0.85f, b = 0.2f; // 金色花粉
        int stacks = 7; // 纵向分段
        int slices = 12; // 横向分段

        // Eight latitude rings (i from 0 to 7) from the bottom pole upward. For each of 13
        // longitudes (j from 0 to 12, with the last repeating j = 0 to close the ring), it writes
        // a vertex on ring i at alpha 0.4 and one on ring i + 1 at alpha 0.2. Consecutive pairs
        // therefore zig-zag into a band of triangles, giving 8 × 13 × 2 = 208 vertices per cloud.
        for (int i = 0; i <= stacks; i++) {
            // i = 0 gives -π/2 (y = centre − 13, ring radius 0), and i = 7 gives π/2 (y = centre +
            // 13).
            double stackAngle = Math.PI * ((double) i / stacks - 0.5); // -π/2 到 π/2
            double y = center.f_82480_ + Math.sin(stackAngle) * radius;
            double sliceRadius = Math.cos(stackAngle) * radius;

            for (int j = 0; j <= slices; j++) {
                double sliceAngle = 2.0 * Math.PI * j / slices;
                float x = (float) (center.f_82479_ + Math.cos(sliceAngle) * sliceRadius);
                float z = (float) (center.f_82481_ + Math.sin(sliceAngle) * sliceRadius);

                buffer.m_252986_(matrix, x, (float) y, z)
                        .m_85950_(r, g, b, alpha)
                        .m_5752_();

                // 下一个点（同一经线）
                double nextStackAngle = Math.PI * ((double) (i + 1) / stacks - 0.5);
                double nextY = center.f_82480_ + Math.sin(nextStackAngle) * radius;
                double nextSliceRadius = Math.cos(nextStackAngle) * radius;
                float nextX = (float) (center.f_82479_ + Math.cos(sliceAngle) * nextSliceRadius);
                float nextZ = (float) (center.f_82481_ + Math.sin(sliceAngle) * nextSliceRadius);

                buffer.m_252986_(matrix, nextX, (float) nextY, nextZ)
                        .m_85950_(r, g, b, alpha * 0.5f)
                        .m_5752_();
            }
        }
    }

    private static void renderOvergrowthVines(BufferBuilder buffer, Matrix4f matrix, GoldenTreePollenEffect.PollenInstance p) {
        float progress = p.getOvergrowthProgress(); // 0~1 从下往上生长
        float alpha = 0.9f;
        float r = 0.2f, g = 0.8f, b = 0.1f;

        RenderSystem.lineWidth(3.0f);

        Vec3 target = p.getTargetPos();
        // Spiral height scales with progress; for example, progress 0.5 gives 1.25 blocks.
        float height = 2.5f * progress; // 缠绕高度随进度增长
        float radius = 0.6f;

        // 绘制螺旋缠绕线
        int segments = 18;
        // Draws two helices; the second is offset by π so it sits opposite the first.
        for (int helix = 0; helix < 2; helix++) {
            float offset = helix * (float)Math.PI;

            for (int i = 0; i < segments; i++) {
                double t1 = (double) i / segments;
                double t2 = (double) (i + 1) / segments;
                // Each helix spans three turns (6π) over t from 0 to 1, and only segments starting
                // at or below progress are drawn. At progress 0.5, segments 0 to 9 are drawn, the
                // last ending at t2 = 10/18.
                if (t1 > progress) break;

                double angle1 = t1 * Math.PI * 6.0 + offset;
                double angle2 = t2 * Math.PI * 6.0 + offset;

                float y1 = (float) (target.f_82480_ + t1 * height);
                float y2 = (float) (target.f_82480_ + t2 * height);
                float x1 = (float) (target.f_82479_ + Math.cos(angle1) * radius);
                float z1 = (float) (target.f_82481_ + Math.sin(angle1) * radius);
                float x2 = (float) (target.f_82479_ + Math.cos(angle2) * radius);
                float z2 = (float) (target.f_82481_ + Math.sin(angle2) * radius);

                addLine(buffer, matrix, x1, y1, z1, x2, y2, z2, r, g, b, alpha);
            }
        }

        RenderSystem.lineWidth(1.0f);
    }

    /**
     * Writes the two endpoints of one segment in the same colour; it never begins or ends the
     * batch.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                double x1, double y1, double z1,
                                double x2, double y2, double z2,
                                float r, float g, float b, float a) {
        buffer.m_252986_(matrix, (float)x1, (float)y1, (float)z1)
                .m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float)x2, (float)y2, (float)z2)
                .m_85950_(r, g, b, a).m_5752_();
    }
}
