/*
 * Holds one captured entity as a compound tag on a cage block, and saves and loads it with the
 * block. Data is copied on the way in and out, and a null or empty tag counts as no capture. Each
 * change marks the block dirty and, on the server, sends a block update whose update tag is the
 * full save data, so clients hold the same capture. It has an animation cache but registers no
 * controllers.
 */
package com.nortevia.block.entity;

import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchCageBlockEntity extends BlockEntity implements GeoBlockEntity {
    private static final String CAPTURED_ENTITY_TAG = "CapturedEntity";

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private CompoundTag capturedEntity;

    public WitchCageBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WITCH_CAGE_BLOCK_ENTITY.get(), pos, state);
    }

    public boolean hasCapturedEntity() {
        // A null field and an empty tag both mean nothing is captured.
        return capturedEntity != null && !capturedEntity.m_128456_();
    }

    public CompoundTag getCapturedEntity() {
        // Callers get a copy, so changing it leaves the stored tag alone; with no capture they get
        // a new empty tag.
        return hasCapturedEntity() ? capturedEntity.m_6426_() : new CompoundTag();
    }

    public void setCapturedEntity(CompoundTag entityData) {
        // Stores a copy of the data; null or empty input clears the capture.
        this.capturedEntity = entityData != null && !entityData.m_128456_() ? entityData.m_6426_() : null;
        m_6596_();
        // Only the server sends the update; on a client the call changes just the local copy.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public CompoundTag removeCapturedEntity() {
        // The result is copied before the field is cleared, and it is an empty tag when nothing
        // was held.
        CompoundTag result = getCapturedEntity();
        this.capturedEntity = null;
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
        return result;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The key is written only when something is captured, so load finds it absent and sets the
        // field to null.
        if (hasCapturedEntity()) {
            tag.m_128365_(CAPTURED_ENTITY_TAG, capturedEntity.m_6426_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        this.capturedEntity = tag.m_128441_(CAPTURED_ENTITY_TAG) ? tag.m_128469_(CAPTURED_ENTITY_TAG).m_6426_() : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag is the full save data, so the capture reaches clients together with the
        // block's saved fields.
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
