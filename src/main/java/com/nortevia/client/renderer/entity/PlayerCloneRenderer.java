/*
 * Draws a PlayerCloneEntity with the humanoid player model, taking its skin from its owner. The
 * lookup tries three sources in order: the local player when that player is the owner, then the
 * owner's entry in the client connection's player list, then a default skin derived from the
 * owner's UUID. A clone without an owner borrows the local player's skin, or uses FALLBACK_TEXTURE
 * when there is no local player.
 */
package com.nortevia.client.renderer.entity;

import com.nortevia.entity.PlayerCloneEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.resources.ResourceLocation;

public class PlayerCloneRenderer extends HumanoidMobRenderer<PlayerCloneEntity, PlayerModel<PlayerCloneEntity>> {
    private static final ResourceLocation FALLBACK_TEXTURE = new ResourceLocation(
            "imode",
            "textures/entity/spell_clone.png"
    );

    public PlayerCloneRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5f);
    }

    @Override
    public ResourceLocation m_5478_(PlayerCloneEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        return entity.getOwnerId()
                .map(ownerId -> {
                    if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(ownerId)) {
                        return minecraft.f_91074_.m_108560_();
                    }
                    if (minecraft.m_91403_() != null) {
                        PlayerInfo playerInfo = minecraft.m_91403_().m_104949_(ownerId);
                        if (playerInfo != null) {
                            return playerInfo.m_105337_();
                        }
                    }
                    return DefaultPlayerSkin.m_118627_(ownerId);
                })
                .orElseGet(() -> minecraft.f_91074_ != null
                        ? minecraft.f_91074_.m_108560_()
                        : FALLBACK_TEXTURE);
    }

    @Override
    protected void m_7523_(PlayerCloneEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw, partialTick);
        // Mirror clones are turned 180 degrees about Axis.f_252403_ around their mid-height.
        // Shifting up by half the height, rotating, and shifting back puts the pivot at the body's
        // centre, so the turned model stays in the same space instead of swinging around its feet.
        if (entity.isPuzzleMirrorClone()) {
            poseStack.m_85837_(0.0D, entity.m_20206_() * 0.5D, 0.0D);
            poseStack.m_252781_(Axis.f_252403_.m_252977_(180.0f));
            poseStack.m_85837_(0.0D, -entity.m_20206_() * 0.5D, 0.0D);
        }
    }
}
