/*
 * A 54-slot chest block entity that opens a six-row chest menu, saves its items through the
 * standard container helper, and plays GeckoLib open, close and idle animations. startOpen and
 * stopOpen keep a count of non-spectator viewers. On the server, the first opener and the last
 * closer trigger the animation and sound and send a block update whose tag carries only that
 * count. Clients use the count to choose between the open and closed idle loops.
 */
package com.nortevia.block.entity;

import com.nortevia.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchChestBlockEntity extends BlockEntity implements Container, GeoBlockEntity, MenuProvider {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.witch_reliquary_chest.idle");
    private static final RawAnimation OPEN_IDLE = RawAnimation.begin().thenLoop("animation.witch_reliquary_chest.open_idle");
    private static final RawAnimation OPEN = RawAnimation.begin().thenPlayAndHold("animation.witch_reliquary_chest.open");
    private static final RawAnimation CLOSE = RawAnimation.begin().thenPlayAndHold("animation.witch_reliquary_chest.close");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Fixed at 54 slots, each starting as the empty stack.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(54, ItemStack.f_41583_);
    /**
     * Number of non-spectator viewers; it reaches clients only through the update tag.
     */
    private int openers;

    public WitchChestBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WITCH_CHEST_BLOCK_ENTITY.get(), pos, state);
    }

    @Override
    public Component m_5446_() {
        return Component.m_237115_("container.imode.witch_chest");
    }

    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        // Six rows of nine slots, matching the container size of 54.
        return ChestMenu.m_39246_(containerId, inventory, this);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A fresh list is made before loading, so slots absent from the tag end up empty instead
        // of keeping old stacks.
        items = NonNullList.m_122780_(m_6643_(), ItemStack.f_41583_);
        ContainerHelper.m_18980_(tag, items);
        // Only the update tag holds the open count, so a chest loaded from disk has no viewers.
        openers = tag.m_128451_("Openers");
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag omits the items and holds only the viewer count.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Openers", openers);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public int m_6643_() {
        return 54;
    }

    @Override
    public boolean m_7983_() {
        // True only when every slot holds an empty stack.
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack result = ContainerHelper.m_18969_(items, slot, amount);
        // The chest is marked changed only when something was actually taken.
        if (!result.m_41619_()) m_6596_();
        return result;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Takes the whole stack from the slot without marking the chest changed.
        return ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stack is stored first and then trimmed to the container's maximum stack size; the
        // trim changes the stored object.
        if (stack.m_41613_() > m_6893_()) stack.m_41764_(m_6893_());
        m_6596_();
    }

    @Override
    public boolean m_6542_(Player player) {
        // 64 is 8 squared: the chest stays usable while the player is within 8 blocks of the block
        // centre and the block entity at this position is still this one.
        return f_58857_ != null
            && f_58857_.m_7702_(f_58858_) == this
            && player.m_20275_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.5D, f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        // Clearing fills every slot with the empty stack; the size stays 54.
        items.clear();
        m_6596_();
    }

    @Override
    public void m_5856_(Player player) {
        // Spectators are neither counted nor able to trigger the animation.
        if (player.m_5833_()) return;
        // Open animation, sound and the open count sent to clients only for the first viewer, and
        // only on the server.
        if (openers++ == 0 && f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            triggerAnim("main", "open");
            // Pitch varies randomly between 0.9 and 1.0.
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.65F, 0.9F + f_58857_.f_46441_.m_188501_() * 0.1F);
        }
    }

    @Override
    public void m_5785_(Player player) {
        if (player.m_5833_()) return;
        // Clamped so an extra close never drives the count below zero.
        openers = Math.max(0, openers - 1);
        // Closes, and tells clients so, only when the last viewer leaves.
        if (openers == 0 && f_58857_ != null && !f_58857_.m_5776_()) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
            triggerAnim("main", "close");
            f_58857_.m_5594_(null, f_58858_, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.65F, 0.9F + f_58857_.f_46441_.m_188501_() * 0.1F);
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle loop is picked from openers each time the controller runs; open and close are
        // one-shot triggers that hold their last frame.
        controllers.add(new AnimationController<>(this, "main", 2, state ->
            state.setAndContinue(openers > 0 ? OPEN_IDLE : IDLE))
            .triggerableAnim("open", OPEN)
            .triggerableAnim("close", CLOSE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
