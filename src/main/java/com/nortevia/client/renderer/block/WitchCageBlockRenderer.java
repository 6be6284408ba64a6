/*
 * Draws a cage's model, then a small copy of the captured entity inside it. On each render the
 * stored tag is turned into a new Entity of the tag's type, placed at the cage, turned with game
 * time and scaled to fit. Only the model is drawn when there is no capture, no level, a blank id,
 * an id EntityType cannot resolve, or a type that yields no entity.
 */
package com.nortevia.client.renderer.block;

import com.nortevia.block.entity.WitchCageBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class WitchCageBlockRenderer implements BlockEntityRenderer<WitchCageBlockEntity> {

    private final IModeGeoBlockRenderer<WitchCageBlockEntity> cageRenderer;

    public WitchCageBlockRenderer(BlockEntityRendererProvider.Context context) {
        this.cageRenderer = new IModeGeoBlockRenderer<>(context);
    }

    @Override
    public void m_6922_(WitchCageBlockEntity cage, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        cageRenderer.m_6922_(cage, partialTick, poseStack, bufferSource, packedLight, packedOverlay);
        renderCapturedMonster(cage, partialTick, poseStack, bufferSource, packedLight);
    }

    private void renderCapturedMonster(WitchCageBlockEntity cage, float partialTick, PoseStack poseStack,
                                       MultiBufferSource bufferSource, int packedLight) {
        if (!cage.hasCapturedEntity()) {
            return;
        }

        Level level = cage.m_58904_();
        if (level == null) {
            return;
        }

        CompoundTag entityTag = cage.getCapturedEntity();
        // The tag's "id" string picks the entity type; a blank one ends rendering.
        String entityId = entityTag.m_128461_("id");
        if (entityId.isBlank()) {
            return;
        }

        EntityType.m_20632_(entityId).ifPresent(type -> {
            Entity entity = type.m_20615_(level);
            // A type can yield no entity, and then nothing extra is drawn.
            if (entity == null) {
                return;
            }

            // UUID and Passengers are removed before loading, so the displayed copy does not carry
            // them.
            CompoundTag renderTag = entityTag.m_6426_();
            renderTag.m_128473_("UUID");
            renderTag.m_128473_("Passengers");
            entity.m_20258_(renderTag);
            entity.m_6034_(cage.m_58899_().m_123341_() + 0.5D, cage.m_58899_().m_123342_() + 0.15D, cage.m_58899_().m_123343_() + 0.5D);
            // One angle advances by 2 per tick of game time plus partialTick, so the creature
            // slowly turns; the other is held at 0.
            entity.m_146922_((level.m_46467_() + partialTick) * 2.0F);
            entity.m_146926_(0.0F);

            // Sizes below 0.35 are raised to 0.35 so tiny entities are not blown up; scale fits
            // width into 0.54 and height into 0.72, then is held within 0.08 to 0.72. Example: 0.6
            // wide and 1.95 tall gives min(0.9, 0.369) = 0.369, while a 0.35 cube reaches 1.54 and
            // is cut to 0.72.
            float height = Math.max(0.35F, entity.m_20206_());
            float width = Math.max(0.35F, entity.m_20205_());
            float scale = Math.min(0.54F / width, 0.72F / height);
            scale = Math.max(0.08F, Math.min(scale, 0.72F));

            poseStack.m_85836_();
            // The pose places the entity at (0.5, 0.10, 0.5) from the block origin and turns it
            // 180 degrees before scaling; the dispatcher is then given a zero offset.
            poseStack.m_85837_(0.5D, 0.10D, 0.5D);
            poseStack.m_85841_(scale, scale, scale);
            poseStack.m_252781_(Axis.f_252436_.m_252977_(180.0F));
            Minecraft.m_91087_().m_91290_().m_114384_(entity, 0.0D, 0.0D, 0.0D, 0.0F, partialTick, poseStack, bufferSource, packedLight);
            poseStack.m_85849_();
        });
    }
}
