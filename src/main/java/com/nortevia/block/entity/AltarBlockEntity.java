/*
 * Holds up to five single-item relic copies for an altar, saves them to NBT and sends them to
 * clients. Writes go through insertRelic and removeAllRelics, and both call sync so the change is
 * saved and pushed as a block update. The update tag and packet carry the same data that m_183515_
 * saves, and m_142466_ rebuilds the slot list before loading, so clients and saves see the same
 * five slots. It implements GeoBlockEntity with a cache but registers no controllers.
 */
package com.nortevia.block.entity;

import com.nortevia.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class AltarBlockEntity extends BlockEntity implements GeoBlockEntity {
    /**
     * Fixed slot count; relics is always sized to this.
     */
    public static final int SLOT_COUNT = 5;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Empty slots hold the empty stack rather than null.
     */
    private NonNullList<ItemStack> relics = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);

    public AltarBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ALTAR_BLOCK_ENTITY.get(), pos, state);
    }

    public ItemStack getRelic(int slot) {
        // An out-of-range slot gives an empty stack instead of throwing.
        if (slot < 0 || slot >= SLOT_COUNT) {
            return ItemStack.f_41583_;
        }
        // Hands out a copy, so callers cannot change the stored relic.
        return relics.get(slot).m_41777_();
    }

    /**
     * True only when all five slots are non-empty; it reads state and changes nothing.
     */
    public boolean isFull() {
        for (ItemStack stack : relics) {
            if (stack.m_41619_()) {
                return false;
            }
        }
        return true;
    }

    public boolean insertRelic(ItemStack stack) {
        // Null or empty input is rejected, and nothing changes.
        if (stack == null || stack.m_41619_()) {
            return false;
        }

        // Fills the lowest empty slot; when all five are taken the method returns false with no
        // sync.
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (relics.get(slot).m_41619_()) {
                // Stores a one-item copy; the caller's stack is not shrunk, so taking the item
                // from the player is left to the caller.
                ItemStack displayed = stack.m_41777_();
                displayed.m_41764_(1);
                relics.set(slot, displayed);
                sync();
                return true;
            }
        }

        return false;
    }

    /**
     * Returns copies of the non-empty relics in slot order and empties every slot; it syncs even
     * when nothing was stored.
     */
    public List<ItemStack> removeAllRelics() {
        List<ItemStack> removed = new ArrayList<>();
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack stack = relics.get(slot);
            if (!stack.m_41619_()) {
                removed.add(stack.m_41777_());
            }
            relics.set(slot, ItemStack.f_41583_);
        }
        sync();
        return removed;
    }

    /**
     * Marks the entity as changed, then on a non-client level sends a block update with the
     * unchanged state so clients get the new relics.
     */
    private void sync() {
        this.m_6596_();
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, this.relics);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Resets to five empty slots first, so slots absent from the tag end up empty instead of
        // keeping old items.
        this.relics = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, this.relics);
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Expands the block's box by one on each positive axis, then by 0.5 on every side, e.g.
        // block (0,0,0) gives (-0.5,-0.5,-0.5) to (2.5,2.5,2.5).
        return new AABB(this.f_58858_).m_82363_(1.0, 1.0, 1.0).m_82400_(0.5);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    @Nullable
    public Packet m_58483_() {
        // Returns the same packet as getUpdatePacket.
        return getUpdatePacket();
    }
}
