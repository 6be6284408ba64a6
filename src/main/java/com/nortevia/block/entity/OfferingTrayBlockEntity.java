/*
 * Holds a single offering item for rituals and reports its offering tier and instability modifier
 * from the ritual registry. Setting or removing the item keeps a one-item copy and sends a block
 * update only from the server. The item is saved as a flag plus an optional compound, and the same
 * data serves as the client update tag and the content of the data packet.
 */
package com.nortevia.block.entity;

import com.nortevia.registry.ModBlockEntities;
import com.nortevia.ritual.OfferingTier;
import com.nortevia.ritual.RitualOfferingTierRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class OfferingTrayBlockEntity extends IModeGeoBlockEntity {
    private ItemStack storedItem = ItemStack.f_41583_;

    public OfferingTrayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OFFERING_TRAY_BLOCK_ENTITY.get(), pos, state);
    }

    public ItemStack getStoredItem() {
        return storedItem;
    }

    public boolean hasStoredItem() {
        return !storedItem.m_41619_();
    }

    public OfferingTier getOfferingTier() {
        // Looks up the tier even when the tray is empty, leaving the registry to decide what an
        // empty stack means.
        return RitualOfferingTierRegistry.getOfferingTier(storedItem);
    }

    public int getOfferingInstabilityModifier() {
        // An empty tray always contributes 0 instead of asking the registry.
        return hasStoredItem()
            ? RitualOfferingTierRegistry.getOfferingInstabilityModifier(storedItem)
            : 0;
    }

    public void setStoredItem(ItemStack stack) {
        // The tray keeps its own stack with a count of one, however many items the passed stack
        // holds.
        this.storedItem = stack.m_41777_();
        this.storedItem.m_41764_(1);
        updateBlock();
    }

    public ItemStack removeStoredItem() {
        // Returns the held stack and leaves the tray empty; an empty tray returns an empty copy.
        ItemStack result = this.storedItem.m_41777_();
        this.storedItem = ItemStack.f_41583_;
        updateBlock();
        return result;
    }

    private void updateBlock() {
        m_6596_();
        // The entity is marked changed on both sides, but the block update is sent only when the
        // level is not client-side.
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The flag is written even when the tray is empty, so loading can tell an empty tray
        // apart.
        tag.m_128379_("HasStoredItem", !storedItem.m_41619_());
        if (!storedItem.m_41619_()) {
            tag.m_128365_("StoredItem", storedItem.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        boolean hasStoredItem = tag.m_128471_("HasStoredItem");
        // Both the flag and the compound must be present; any other combination loads as an empty
        // tray.
        if (hasStoredItem && tag.m_128441_("StoredItem")) {
            storedItem = ItemStack.m_41712_(tag.m_128469_("StoredItem"));
        } else {
            storedItem = ItemStack.f_41583_;
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag reuses the full save data, so clients receive the stored item as well.
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Nullable
    @Override
    public Packet m_58483_() {
        return getUpdatePacket();
    }
}
