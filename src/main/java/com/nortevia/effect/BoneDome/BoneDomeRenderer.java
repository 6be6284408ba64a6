/*
 * Draws every active bone dome as up to five nested wireframe spheres after translucent blocks,
 * reading the live list kept by BoneDomeEffect. onRenderLevel sets additive blending with depth
 * writes off and opens one line batch. renderBoneDomes then adds each dome's shells, which grow on
 * the same schedule as the formation particles, turn slowly about the vertical axis and pulse in
 * opacity. drawGeodesicSphere builds a once-subdivided icosahedron, and drawRotatedLine places
 * each of its edges in the world.
 */
package com.nortevia.effect.BoneDome;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3d;

@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BoneDomeRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        if (BoneDomeEffect.getActiveDomes().isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        // 获取相机位置并平移
        Vec3 cam = event.getCamera().m_90583_();
        // Offsetting by the negative camera position lets drawRotatedLine write plain world
        // coordinates that end up camera-relative.
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // 渲染状态设置
        RenderSystem.enableBlend();
        // A destination factor of ONE adds each line's colour onto what is already drawn, so
        // overlapping shells brighten instead of covering each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableCull();
        // Without depth writes, lines of one shell do not hide shells behind them; every state
        // changed here is reset after drawing.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // In DEBUG_LINES mode each pair of consecutive vertices forms one segment. This matches
        // drawRotatedLine, which writes exactly two vertices per call.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (BoneDomeEffect.BoneDomeInstance dome : BoneDomeEffect.getActiveDomes()) {
            renderBoneDomes(buffer, matrix, dome.getPos(), dome.getAge());
        }

        tesselator.m_85914_();

        // 恢复渲染状态
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    private static void renderBoneDomes(BufferBuilder buffer, Matrix4f matrix, Vec3 pos, int age) {
        RenderSystem.lineWidth(2.0f);

        // 骨色：浅白色带一点黄
        float boneR = 0.95f;
        float boneG = 0.90f;
        float boneB = 0.80f;

        // 旋转角度
        float rotY = age * 0.005f;
        // The turn is 0.005 radians per tick of age, reaching 1 radian at age 200; only its cosine
        // and sine are passed on.
        float cosY = (float) Math.cos(rotY);
        float sinY = (float) Math.sin(rotY);

        // 脉冲透明度
        float pulse = 0.7f + 0.3f * (float) Math.sin(age * 0.05);
        // pulse ranges from 0.4 to 1.0, so alpha ranges from 0.32 to 0.8, peaking near age 31
        // where sin(age*0.05) is about 1.
        float alpha = 0.8f * pulse;

        double[] radii = BoneDomeEffect.RADII;

        // 动态渲染穹顶
        for (int i = 0; i < 5; i++) {
            // Layer i is at 0 until age i*10, then grows by a tenth per tick and is pinned at 1
            // once age passes i*10+10.
            int startTick = i * 10;
            double progress = 0;
            if (age > startTick + 10) progress = 1.0;
            else if (age > startTick) progress = (double)(age - startTick) / 10.0;

            double currentRadius = radii[i] * progress;
            // Progress is either 0 or at least 0.1, so the smallest started shell has radius 0.5
            // and this check only skips layers that have not started.
            if (currentRadius > 0.1) {
                drawGeodesicSphere(buffer, matrix, pos.f_82479_, pos.f_82480_, pos.f_82481_, currentRadius, boneR, boneG, boneB, alpha, cosY, sinY);
            }
        }

        RenderSystem.lineWidth(1.0f);
    }

    private static void drawGeodesicSphere(BufferBuilder buffer, Matrix4f matrix, double cx, double cy, double cz, double radius, float r, float g, float b, float a, float cosY, float sinY) {
        // The twelve points (0, ±1, ±phi) and their cyclic permutations, with phi the golden
        // ratio, form a regular icosahedron; normalizing puts them on the unit sphere.
        double phi = (1.0 + Math.sqrt(5.0)) / 2.0;
        List<Vector3d> verts = new ArrayList<>();

        verts.add(new Vector3d(0.0, 1.0, phi).normalize());
        verts.add(new Vector3d(0.0, 1.0, -phi).normalize());
        verts.add(new Vector3d(0.0, -1.0, phi).normalize());
        verts.add(new Vector3d(0.0, -1.0, -phi).normalize());
        verts.add(new Vector3d(1.0, phi, 0.0).normalize());
        verts.add(new Vector3d(1.0, -phi, 0.0).normalize());
        verts.add(new Vector3d(-1.0, phi, 0.0).normalize());
        verts.add(new Vector3d(-1.0, -phi, 0.0).normalize());
        verts.add(new Vector3d(phi, 0.0, 1.0).normalize());
        verts.add(new Vector3d(phi, 0.0, -1.0).normalize());
        verts.add(new Vector3d(-phi, 0.0, 1.0).normalize());
        verts.add(new Vector3d(-phi, 0.0, -1.0).normalize());

        int[][] faces = {
            {0, 2, 8}, {0, 8, 4}, {0, 4, 6}, {0, 6, 10}, {0, 10, 2},
            {3, 1, 9}, {3, 9, 5}, {3, 5, 7}, {3, 7, 11}, {3, 11, 1},
            {2, 5, 8}, {8, 5, 9}, {8, 9, 4}, {4, 9, 1}, {4, 1, 6},
            {6, 1, 11}, {6, 11, 10}, {10, 11, 7}, {10, 7, 2}, {2, 7, 5}
        };

        // Each of the 20 faces splits into three corner triangles and a middle one. getMidpoint
        // appends a new vertex on every call, so verts ends with 12 + 60 = 72 entries, and 80
        // triangles are outlined as 240 segments per shell.
        List<int[]> subFaces = new ArrayList<>();
        for (int[] face : faces) {
            int a_idx = face[0];
            int b_idx = face[1];
            int c_idx = face[2];

            int ab = getMidpoint(verts, a_idx, b_idx);
            int bc = getMidpoint(verts, b_idx, c_idx);
            int ca = getMidpoint(verts, c_idx, a_idx);

            subFaces.add(new int[]{a_idx, ab, ca});
            subFaces.add(new int[]{b_idx, bc, ab});
            subFaces.add(new int[]{c_idx, ca, bc});
            subFaces.add(new int[]{ab, bc, ca});
        }

        for (int[] face : subFaces) {
            drawRotatedLine(buffer, matrix, cx, cy, cz, radius, verts.get(face[0]), verts.get(face[1]), r, g, b, a, cosY, sinY);
            drawRotatedLine(buffer, matrix, cx, cy, cz, radius, verts.get(face[1]), verts.get(face[2]), r, g, b, a, cosY, sinY);
            drawRotatedLine(buffer, matrix, cx, cy, cz, radius, verts.get(face[2]), verts.get(face[0]), r, g, b, a, cosY, sinY);
        }
    }

    private static int getMidpoint(List<Vector3d> verts, int i1, int i2) {
        Vector3d v1 = verts.get(i1);
        Vector3d v2 = verts.get(i2);
        // Normalizing moves the midpoint from the flat face out to the unit sphere, which makes
        // the mesh rounder than the icosahedron.
        Vector3d mid = new Vector3d((v1.x + v2.x) / 2.0, (v1.y + v2.y) / 2.0, (v1.z + v2.z) / 2.0).normalize();
        verts.add(mid);
        return verts.size() - 1;
    }

    private static void drawRotatedLine(BufferBuilder buffer, Matrix4f matrix, double cx, double cy, double cz, double radius,
                                        Vector3d v1, Vector3d v2, float r, float g, float b, float a, float cosY, float sinY) {
        // Rotates the unit vertex about the Y axis, then scales it by the radius and offsets it to
        // the centre; y only scales. For example, v = (1, 0, 0) with cosY 0 and sinY 1 lands at
        // (cx, cy, cz + radius).
        double x1 = cx + (v1.x * radius * cosY - v1.z * radius * sinY);
        double y1 = cy + v1.y * radius;
        double z1 = cz + (v1.x * radius * sinY + v1.z * radius * cosY);

        double x2 = cx + (v2.x * radius * cosY - v2.z * radius * sinY);
        double y2 = cy + v2.y * radius;
        double z2 = cz + (v2.x * radius * sinY + v2.z * radius * cosY);

        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1).m_85950_(r, g, b, a).m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2).m_85950_(r, g, b, a).m_5752_();
    }
}
