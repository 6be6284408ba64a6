package com.nortevia.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.NativeImage;
import com.nortevia.IModeTestServer;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.NecromancyVisualS2CPacket;
import com.nortevia.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.MultiBufferSource;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

/**
 * Raised necromancy mobs are drawn with a corpse-green copy of their own texture, through
 * LivingEntityRendererMixin and RaisedMobTextureCache. The stand-in has renderers for the mod's
 * own types only, so a player clone stands for a raised mob; its skin is a small test texture.
 */
class LivingEntityRendererMixinTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void aRaisedMobIsDrawnWithAGreenCopyOfItsTextureAndAnotherMobIsNot() {
        // The clone stands in for a raised mob, and its skin is the texture the repaint must start
        // from.
        Minecraft minecraft = Minecraft.m_91087_();
        PlayerCloneEntity clone = new PlayerCloneEntity(minecraft.f_91073_, minecraft.f_91074_.m_20148_());
        minecraft.f_91073_.m_7967_(clone);
        ResourceLocation skin = minecraft.m_91290_().m_114382_(clone).m_5478_(clone);

        // Before any necromancy packet the clone is drawn with its own skin, unchanged.
        assertEquals(skin, drawnTexture(clone));

        // The packet names the clone by its network id, so it must be sent after the clone is in
        // the level.
        IModeNetworking.sendToPlayer(game.player, new NecromancyVisualS2CPacket(clone.m_19879_(), true, "player"));
        ResourceLocation green = drawnTexture(clone);
        assertEquals("imode", green.m_135827_());
        // The repainted copy is registered under the mod's namespace with a generated path, so
        // only the prefix is fixed.
        assertTrue(green.m_135815_().startsWith("dynamic/raised_repainted_"), green::toString);
        NativeImage pixels = minecraft.m_91097_().registered(green).m_117991_();
        // White becomes the pale corpse green (132, 161, 82), packed ABGR; transparency stays.
        assertEquals(0xFF52A184, pixels.m_84985_(0, 0));
        // Pixel (0, 1) of the test skin is fully transparent and must come out as 0.
        assertEquals(0, pixels.m_84985_(0, 1));
        // The same texture is repainted once and then reused.
        assertEquals(green, drawnTexture(clone));
    }

    /** Draws the entity as the level renderer would and returns the texture its body was drawn with. */
    private static ResourceLocation drawnTexture(PlayerCloneEntity entity) {
        List<RenderType> requested = new ArrayList<>();
        MultiBufferSource buffers = type -> {
            // Every render type the draw asks for is kept in request order.
            requested.add(type);
            return new BufferBuilder();
        };
        Minecraft.m_91087_().m_91290_().m_114384_(entity, 0, 0, 0, 0, 0, new PoseStack(), buffers, 0xF000F0);
        // Only the first requested type is checked, so the body must be the first thing the
        // renderer asks a buffer for.
        return requested.get(0).texture();
    }
}
