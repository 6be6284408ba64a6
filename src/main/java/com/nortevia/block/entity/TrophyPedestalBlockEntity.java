/*
 * Holds at most one item stack on a pedestal and answers ritual queries about it through
 * RitualAnchorRegistry: whether it is an anchor, its power, its relic tier and display names.
 * Placing an item stores it with m_41777_ followed by m_41764_(1), and plays an animation only
 * where the level is present and m_5776_() is false. Every change runs updateBlock, and the save
 * method writes both a presence flag and the item. The update tag reuses that save method, so
 * clients get the same data.
 */
package com.nortevia.block.entity;

import com.nortevia.registry.ModBlockEntities;
import com.nortevia.ritual.RelicTier;
import com.nortevia.ritual.RitualAnchorRegistry;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class TrophyPedestalBlockEntity extends IModeGeoBlockEntity {
    private ItemStack storedItem = ItemStack.f_41583_;

    public TrophyPedestalBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.TROPHY_PEDESTAL_BLOCK_ENTITY.get(), pos, blockState);
    }

    public ItemStack getStoredItem() {
        return this.storedItem.m_41777_();
    }

    public boolean hasStoredItem() {
        return !this.storedItem.m_41619_();
    }

    public boolean hasValidAnchorItem() {
        return RitualAnchorRegistry.isAnchor(this.storedItem);
    }

    /**
     * Non-anchor and missing items yield 0 power.
     */
    public int getAnchorPower() {
        return RitualAnchorRegistry.getAnchor(this.storedItem)
                .map(RitualAnchorRegistry.RitualAnchorInfo::power)
                .orElse(0);
    }

    public Optional<RelicTier> getRelicTier() {
        return RitualAnchorRegistry.getTier(this.storedItem);
    }

    /**
     * Returns the literal "None" when the stored item has no relic tier.
     */
    public String getRelicTierDisplayName() {
        return getRelicTier()
                .map(RelicTier::getDisplayName)
                .orElse("None");
    }

    /**
     * Prefers the registry's anchor name and falls back to the item's own name. "Empty" is
     * returned when m_41619_() is true.
     */
    public String getAnchorDisplayName() {
        if (this.storedItem.m_41619_()) {
            return "Empty";
        }

        return RitualAnchorRegistry.getAnchor(this.storedItem)
                .map(RitualAnchorRegistry.RitualAnchorInfo::displayName)
                .orElse(this.storedItem.m_41786_().getString());
    }

    /**
     * Input for which m_41619_() is true is rejected with false. Any item already held is replaced
     * and not returned, so callers that want it back must call removeStoredItem first.
     */
    public boolean setStoredItem(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }

        this.storedItem = stack.m_41777_();
        this.storedItem.m_41764_(1);
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.triggerAnim("main", "trophy_activate");
        }
        updateBlock();
        return true;
    }

    public ItemStack removeStoredItem() {
        // The result is taken before the field is reset to ItemStack.f_41583_. Calling this when
        // nothing is held returns that stack's m_41777_().
        ItemStack result = this.storedItem.m_41777_();
        this.storedItem = ItemStack.f_41583_;
        updateBlock();
        return result;
    }

    private void updateBlock() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The presence flag is always written, and StoredItem is written only when the flag is
        // true.
        tag.m_128379_("HasStoredItem", !this.storedItem.m_41619_());
        if (!this.storedItem.m_41619_()) {
            tag.m_128365_("StoredItem", this.storedItem.m_41739_(new CompoundTag()));
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Both the flag and the StoredItem key must be present. Otherwise the pedestal loads with
        // ItemStack.f_41583_.
        if (tag.m_128471_("HasStoredItem") && tag.m_128441_("StoredItem")) {
            this.storedItem = ItemStack.m_41712_(tag.m_128469_("StoredItem"));
        } else {
            this.storedItem = ItemStack.f_41583_;
        }
    }

    @Override
    public CompoundTag m_5995_() {
        // Builds a fresh tag through the save method so clients see the stored item.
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
