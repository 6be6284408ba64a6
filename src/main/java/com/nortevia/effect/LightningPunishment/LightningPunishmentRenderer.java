/*
 * Draws the punishment visuals as coloured line segments once per frame, after translucent blocks,
 * from the live instance list in LightningPunishmentEffect. Lines for all instances go into one
 * batch that is begun before the loop and drawn once at the end, under additive blending, no
 * culling and no depth writes; that state is reset afterward. For each instance it draws two
 * ground circles whose alpha follows getShapeAlpha. Only when the target entity is found in the
 * client level does it also draw a spinning ring above the target's head and each live bolt, as a
 * jagged path rebuilt from the bolt's stored seed.
 */
package com.nortevia.effect.LightningPunishment;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Custom renderer for the Lightning Punishment (天罚) effect.
 * Uses the Tesselator's BufferBuilder to draw ritual circles,
 * the rotating curse mark ring, and recursive lightning bolts.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class LightningPunishmentRenderer {

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so this filter makes the drawing happen once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;

        List<LightningPunishmentEffect.PunishmentInstance> punishments =
                LightningPunishmentEffect.getActivePunishments();
        // Returns before any render state is changed, so nothing needs restoring.
        if (punishments.isEmpty()) return;

        PoseStack poseStack = event.getPoseStack();
        poseStack.m_85836_();

        // Translate to camera-relative position
        Vec3 cam = event.getCamera().m_90583_();
        poseStack.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        // Enable additive blending for glowing lines
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE
        );
        RenderSystem.disableCull();
        // Depth writes are switched off for these lines and turned back on below. Otherwise later
        // rendering would inherit the disabled state.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172811_);

        Tesselator tesselator = Tesselator.m_85913_();
        BufferBuilder buffer = tesselator.m_85915_();
        Matrix4f matrix = poseStack.m_85850_().m_252922_();

        // In this mode each pair of vertices forms an independent segment, so every addLine call
        // adds one separate line to the batch.
        buffer.m_166779_(VertexFormat.Mode.DEBUG_LINES, DefaultVertexFormat.f_85815_);

        for (LightningPunishmentEffect.PunishmentInstance p : punishments) {
            // Render the ritual circle on the ground
            renderRitualShapes(buffer, matrix, p.getRitualPos(), p.getShapeAlpha());

            // Render curse mark above target
            Entity target = null;
            // Repeats the effect's UUID scan, once per instance per frame.
            for (Entity e :
                    Minecraft.m_91087_().f_91073_.m_104735_()) {
                if (e.m_20148_().equals(p.getTargetUUID())) {
                    target = e;
                    break;
                }
            }
            // The ritual circle above is drawn whether or not the target is found. The mark and
            // bolts need it.
            if (target != null) {
                renderCurseMark(buffer, matrix, target, p.getAge());
                // getActiveBolts drops expired bolts as a side effect, so pruning here happens
                // only while the target is visible.
                for (LightningPunishmentEffect.PunishmentInstance.LightningBoltData bolt : p.getActiveBolts()) {
                    renderMassiveLightningBolt(buffer, matrix, bolt);
                }
            }
        }

        // Every line collected for all instances is drawn in this single call.
        tesselator.m_85914_();

        // Restore render state
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();

        // Pairs with the push before the camera translation, leaving the event's pose stack as it
        // was received.
        poseStack.m_85849_();
    }

    private static void renderRitualShapes(BufferBuilder buffer,
                                            Matrix4f matrix,
                                            Vec3 center, float alpha) {
        // Thirty-two chords, each spanning 11.25 degrees.
        int segments = 32;

        // Outer white circle
        float wR = 1.0f, wG = 1.0f, wB = 1.0f;
        for (int i = 0; i < segments; i++) {
            double angle1 = (i / (double) segments) * Math.PI * 2;
            double angle2 = ((i + 1) / (double) segments) * Math.PI * 2;
            
            // Radii 4 and 3 match the outer and inner particle rings spawned by the effect.
            double r = 4.0;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * r, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * r,
                    center.f_82479_ + Math.cos(angle2) * r, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * r,
                    wR, wG, wB, alpha);
        }

        // Inner purple circle
        float pR = 0.6f, pG = 0.0f, pB = 0.9f;
        for (int i = 0; i < segments; i++) {
            double angle1 = (i / (double) segments) * Math.PI * 2;
            double angle2 = ((i + 1) / (double) segments) * Math.PI * 2;

            double r = 3.0;
            addLine(buffer, matrix,
                    center.f_82479_ + Math.cos(angle1) * r, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle1) * r,
                    center.f_82479_ + Math.cos(angle2) * r, center.f_82480_ + 0.1, center.f_82481_ + Math.sin(angle2) * r,
                    pR, pG, pB, alpha);
        }
    }

    /**
     * Render a rotating, pulsing ring above the target entity.
     */
    private static void renderCurseMark(BufferBuilder buffer,
                                         Matrix4f matrix,
                                         Entity target,
                                         int age) {
        // Feet position plus full height plus 0.5 puts the ring half a block above the head.
        Vec3 pos = target.m_20182_().m_82520_(0, target.m_20206_() + 0.5, 0);
        float r = 0.8f, g = 0.0f, b = 0.2f;
        // Alpha oscillates between 0.2 and 1.0, with a period of about 31 ticks (2π / 0.2).
        float alpha = 0.6f + 0.4f * (float) Math.sin(age * 0.2);

        // Render a rotating circle/polygon above the target
        int segments = 16;
        double radius = 0.6;
        for (int i = 0; i < segments; i++) {
            // Sixteen chords of 22.5 degrees, offset by 0.05 radians per tick so the ring spins.
            double angle1 = (i / (double) segments) * Math.PI * 2 + (age * 0.05);
            double angle2 = ((i + 1) / (double) segments) * Math.PI * 2 + (age * 0.05);
            addLine(buffer, matrix,
                    pos.f_82479_ + Math.cos(angle1) * radius, pos.f_82480_, pos.f_82481_ + Math.sin(angle1) * radius,
                    pos.f_82479_ + Math.cos(angle2) * radius, pos.f_82480_, pos.f_82481_ + Math.sin(angle2) * radius,
                    r, g, b, alpha);
        }
    }

    /**
     * Draws a jagged lightning bolt with a glow approximation, fading over 10 ticks.
     */
    private static void renderMassiveLightningBolt(BufferBuilder buffer,
                                                    Matrix4f matrix,
                                                    LightningPunishmentEffect.PunishmentInstance.LightningBoltData bolt) {
        // Measured on the same game-time clock as the bolt's creation stamp.
        long age = Minecraft.m_91087_().f_91073_.m_46467_() - bolt.creationTime();
        if (age > 10) return;

        // Linear fade: age 0 gives 1, age 5 gives 0.5 and age 10 gives 0.
        float alpha = 1.0f - (float) age / 10f;

        List<Vec3> path = new ArrayList<>();
        path.add(bolt.start());
        path.add(bolt.end());

        Random random = new Random(bolt.seed());
        // Seeding from the stored seed yields the same jagged path on every frame of the bolt's
        // life. Six levels double the segment count each time, from 1 to 64 segments (65 points).
        // For a 25-block bolt the offset starts at 10 and is 0.3125 on the last level.
        double distance = bolt.start().m_82554_(bolt.end());
        
        // Massive lightning has more jitter iterations
        subdividePath(path, 6, distance * 0.4, random);

        // Render the path twice: a wide translucent glow, then a bright core.

        // Outer glow
        RenderSystem.lineWidth(8.0f);
        // First pass is a purple stroke at 60% of the fade alpha.
        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 p1 = path.get(i);
            Vec3 p2 = path.get(i + 1);
            // Deep purple massive bolts
            addLine(buffer, matrix,
                    p1.f_82479_, p1.f_82480_, p1.f_82481_, p2.f_82479_, p2.f_82480_, p2.f_82481_,
                    0.6f,  0.0f, 0.8f, alpha * 0.6f); // massive stroke
        }
        
        // Core White
        RenderSystem.lineWidth(3.0f);
        // Second pass covers the same path in near-white at full fade alpha.
        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 p1 = path.get(i);
            Vec3 p2 = path.get(i + 1);
            addLine(buffer, matrix,
                    p1.f_82479_, p1.f_82480_, p1.f_82481_, p2.f_82479_, p2.f_82480_, p2.f_82481_,
                    0.9f, 0.9f, 1.0f, alpha); // crackling core
        }
    }

    /**
     * Recursively displaces the midpoint of every segment to build a jagged bolt path,
     * halving the offset at each level.
     */
    private static void subdividePath(List<Vec3> path, int depth, double offset, Random random) {
        // Depth zero ends the recursion, and a path with fewer than two points has no segment to
        // split.
        if (depth == 0) return;
        if (path.size() < 2) return;
        
        List<Vec3> newPath = new ArrayList<>();
        // The first point is kept, then each segment appends its displaced midpoint and its end
        // point, so shared endpoints appear once.
        newPath.add(path.get(0));

        for (int i = 0; i < path.size() - 1; i++) {
            Vec3 p1 = path.get(i);
            Vec3 p2 = path.get(i + 1);

            Vec3 mid = p1.m_82549_(p2).m_82490_(0.5);

            Vec3 dir = p2.m_82546_(p1).m_82541_();
            
            // Find a good perpendicular vector
            Vec3 arbitrary = Math.abs(dir.f_82480_) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
            // The helper axis is y unless the segment is nearly vertical (|y| of 0.9 or more),
            // where x is used instead, keeping the cross product away from zero length. perp1 and
            // perp2 are perpendicular to the segment and to each other.
            Vec3 perp1 = dir.m_82537_(arbitrary).m_82541_();
            Vec3 perp2 = dir.m_82537_(perp1).m_82541_();

            // The displacement takes a random direction in the plane across the segment, at 20% to
            // 100% of the current offset.
            double angle = random.nextDouble() * Math.PI * 2;
            double dist = offset * (random.nextDouble() * 0.8 + 0.2);

            mid = mid.m_82549_(perp1.m_82490_(Math.cos(angle) * dist)
                     .m_82549_(perp2.m_82490_(Math.sin(angle) * dist)));

            newPath.add(mid);
            newPath.add(p2);
        }

        path.clear();
        path.addAll(newPath);

        // Recursion depth d receives the initial offset divided by 2 raised to (6 - d).
        subdividePath(path, depth - 1, offset * 0.5, random);
    }

    /**
     * Helper to add a line (two vertices) to the BufferBuilder with color.
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix,
                                 double x1, double y1, double z1,
                                 double x2, double y2, double z2,
                                 float r, float g, float b, float a) {
        // Each vertex goes through the pose matrix, which already includes the camera translation,
        // then gets its colour.
        buffer.m_252986_(matrix, (float) x1, (float) y1, (float) z1)
                .m_85950_(r, g, b, a)
                .m_5752_();
        buffer.m_252986_(matrix, (float) x2, (float) y2, (float) z2)
                .m_85950_(r, g, b, a)
                .m_5752_();
    }
}
