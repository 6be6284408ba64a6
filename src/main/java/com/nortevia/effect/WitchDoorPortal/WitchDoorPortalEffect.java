/*
 * Draws timed, translucent textured planes, each a single quad two blocks tall standing at a block
 * position. show adds, replaces or removes an entry in the static PLANES map. The client tick
 * handler counts each entry down and drops it at zero. The render handler draws whatever is left
 * after translucent blocks, so a plane lasts until its count runs out or a later show call with a
 * non-positive lifetime clears it.
 */
package com.nortevia.effect.WitchDoorPortal;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

/**
 * Client-only scripted portal illusion. Renders a translucent Nether-portal texture as a vertical
 * plane on the door face.
 */
@Mod.EventBusSubscriber(modid = "imode", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class WitchDoorPortalEffect {
    /**
     * Holds at most one plane per key; insertion order only sets the order in which quads enter
     * the batch.
     */
    private static final Map<BlockPos, PortalPlane> PLANES = new LinkedHashMap<>();

    private WitchDoorPortalEffect() {}

    /**
     * A positive lifetime replaces any plane at the same key and restarts its countdown. Zero or
     * less removes the plane at that key, and does nothing if there is none.
     */
    public static void show(BlockPos pos, Direction facing, int lifetimeTicks) {
        if (lifetimeTicks <= 0) {
            PLANES.remove(pos.m_7949_());
            return;
        }
        // Lifetimes under 80 are raised to 80: a request of 20 becomes 80, while 100 stays 100.
        PLANES.put(pos.m_7949_(), new PortalPlane(pos.m_7949_(), facing, Math.max(lifetimeTicks, 80)));
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<PortalPlane> it = PLANES.values().iterator();
        while (it.hasNext()) {
            PortalPlane plane = it.next();
            // Handling only END gives one step per client tick, and the pre-decrement removes a
            // plane stored with 80 ticks on its 80th tick.
            if (--plane.ticks <= 0) it.remove();
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || PLANES.isEmpty()) return;
        PoseStack pose = event.getPoseStack();
        Vec3 cam = event.getCamera().m_90583_();
        pose.m_85836_();
        // Quad vertices are absolute block coordinates; offsetting the pose by the negated camera
        // position turns them into camera-relative ones.
        pose.m_85837_(-cam.f_82479_, -cam.f_82480_, -cam.f_82481_);

        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        // Culling off shows the quad from both sides, and depth writes off keep the translucent
        // plane from hiding what is drawn behind it. Both settings are restored after the batch.
        RenderSystem.disableCull();
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118259_);

        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder buffer = tess.m_85915_();
        Matrix4f matrix = pose.m_85850_().m_252922_();
        // All planes share one QUADS batch, four vertices per plane, submitted once after the
        // loop.
        buffer.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        for (PortalPlane plane : PLANES.values()) addDoorQuad(buffer, matrix, plane);
        tess.m_85914_();

        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        pose.m_85849_();
    }

    /**
     * Centers the quad on the block's x and z, from the block's bottom y to 2 above it, 0.96 wide
     * along right and shifted 0.03 along facing. For example, if right's x and z steps were (1, 0)
     * and facing's (0, 1), a plane at (10, 64, 20) spans x 10.02 to 10.98 at z 20.53, y 64 to 66.
     */
    private static void addDoorQuad(BufferBuilder buffer, Matrix4f matrix, PortalPlane plane) {
        Direction right = plane.facing.m_122427_();
        double cx = plane.pos.m_123341_() + 0.5;
        double cy0 = plane.pos.m_123342_();
        double cy1 = plane.pos.m_123342_() + 2.0;
        double cz = plane.pos.m_123343_() + 0.5;
        double halfWidth = 0.48;
        double ox = right.m_122429_() * halfWidth;
        double oz = right.m_122431_() * halfWidth;
        double nx = plane.facing.m_122429_() * 0.03;
        double nz = plane.facing.m_122431_() * 0.03;
        float alpha = 0.86F;
        TextureAtlasSprite sprite = Minecraft.m_91087_().m_91289_().m_110907_().m_110882_(Blocks.f_50142_.m_49966_());
        // The bottom corners use the sprite's V1 and the top corners its V0, so the texture is
        // upright. The order is bottom-left, top-left, top-right, bottom-right.
        vertex(buffer, matrix, cx - ox + nx, cy0, cz - oz + nz, sprite.m_118409_(), sprite.m_118412_(), alpha);
        vertex(buffer, matrix, cx - ox + nx, cy1, cz - oz + nz, sprite.m_118409_(), sprite.m_118411_(), alpha);
        vertex(buffer, matrix, cx + ox + nx, cy1, cz + oz + nz, sprite.m_118410_(), sprite.m_118411_(), alpha);
        vertex(buffer, matrix, cx + ox + nx, cy0, cz + oz + nz, sprite.m_118410_(), sprite.m_118412_(), alpha);
    }

    /**
     * The color channels are fixed at 1.0, so the alpha argument is the only thing that changes
     * the sprite's look.
     */
    private static void vertex(BufferBuilder buffer, Matrix4f matrix, double x, double y, double z, float u, float v, float alpha) {
        buffer.m_252986_(matrix, (float) x, (float) y, (float) z).m_7421_(u, v).m_85950_(1.0F, 1.0F, 1.0F, alpha).m_5752_();
    }

    private static final class PortalPlane {
        final BlockPos pos;
        final Direction facing;
        int ticks;

        PortalPlane(BlockPos pos, Direction facing, int ticks) {
            this.pos = pos;
            this.facing = facing;
            this.ticks = ticks;
        }
    }
}
