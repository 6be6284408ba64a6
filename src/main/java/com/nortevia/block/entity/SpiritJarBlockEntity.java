/*
 * Stores an optional compound tag called the spirit and persists it under "iModeStoredSpirit". A
 * null field means empty, and an empty tag is never kept. Setting or removing the spirit triggers
 * a change update and, where the level is present and m_5776_() is false, a block update. The
 * update tag and packet come from the standard helpers, so clients see the same saved tag.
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

public class SpiritJarBlockEntity extends BlockEntity {
    private CompoundTag storedSpirit;

    public SpiritJarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SPIRIT_JAR_BLOCK_ENTITY.get(), pos, state);
    }

    public boolean hasSpirit() {
        // Both a null field and a tag for which m_128456_() is true count as holding no spirit.
        return storedSpirit != null && !storedSpirit.m_128456_();
    }

    public CompoundTag getSpirit() {
        // Returns a new empty tag rather than null when nothing is stored.
        return hasSpirit() ? storedSpirit.m_6426_() : new CompoundTag();
    }

    public void setSpirit(CompoundTag spirit) {
        // Null input and input for which m_128456_() is true both clear the jar, so hasSpirit()
        // stays consistent with the field.
        storedSpirit = spirit == null || spirit.m_128456_() ? null : spirit.m_6426_();
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    public CompoundTag removeSpirit() {
        // The result is read before the field is cleared. With no spirit stored, this returns a
        // new empty tag.
        CompoundTag result = getSpirit();
        storedSpirit = null;
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
        return result;
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (hasSpirit()) {
            tag.m_128365_("iModeStoredSpirit", storedSpirit.m_6426_());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The spirit is restored only when the key exists with the type m_128425_ checks for.
        // Anything else loads as empty.
        storedSpirit = tag.m_128425_("iModeStoredSpirit", 10)
                ? tag.m_128469_("iModeStoredSpirit").m_6426_()
                : null;
    }

    @Override
    public CompoundTag m_5995_() {
        return m_187482_();
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }
}
