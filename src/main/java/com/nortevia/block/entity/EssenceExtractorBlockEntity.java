/*
 * A three-slot herb processing container: a glass vessel slot, a dried herb slot and an output
 * slot. While herbology is enabled and a batch can run, each server tick raises progress toward
 * PROCESS_TICKS (1200 ticks). At that point one vessel and two herbs become the output from
 * HerbProcessing.extractOutputFor. Progress returns to 0 when processing becomes impossible or an
 * input slot changes. The ContainerData field exposes progress and the fixed total to
 * EssenceExtractorMenu, and items and progress are saved with the block.
 */
package com.nortevia.block.entity;

import com.nortevia.block.EssenceExtractorBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.menu.EssenceExtractorMenu;
import com.nortevia.potioncraft.HerbProcessing;
import com.nortevia.registry.ModBlockEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class EssenceExtractorBlockEntity extends IModeGeoBlockEntity implements Container, MenuProvider {
    public static final int SLOT_FLASK = 0;
    public static final int SLOT_HERB = 1;
    public static final int SLOT_RESULT = 2;
    public static final int PROCESS_TICKS = 20 * 60;

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(3, ItemStack.f_41583_);
    private int progress;
    /**
     * Index 0 is the live progress and can be written. Any other index reads as PROCESS_TICKS, and
     * writes to it are ignored.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            return index == 0 ? progress : PROCESS_TICKS;
        }

        @Override
        public void m_8050_(int index, int value) {
            if (index == 0) {
                progress = value;
            }
        }

        @Override
        public int m_6499_() {
            return 2;
        }
    };

    public EssenceExtractorBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.ESSENCE_EXTRACTOR_BLOCK_ENTITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, EssenceExtractorBlockEntity extractor) {
        extractor.tickServer();
    }

    private void tickServer() {
        // With herbology disabled the method returns before anything else, so progress is frozen
        // rather than reset.
        if (!IModeFeatures.herbologyEnabled()) {
            return;
        }

        boolean changed = false;
        // The 1200th increment runs the batch and resets progress, so the next batch counts from 0
        // again. Progress is also reset as soon as canProcess fails.
        if (canProcess()) {
            progress++;
            changed = true;
            if (progress >= PROCESS_TICKS) {
                processOneBatch();
                progress = 0;
            }
        } else if (progress != 0) {
            progress = 0;
            changed = true;
        }

        if (changed) {
            setChangedAndSync();
        }
    }

    public boolean isProcessing() {
        return progress > 0 && canProcess();
    }

    private boolean canProcess() {
        ItemStack vessel = items.get(SLOT_FLASK);
        ItemStack herb = items.get(SLOT_HERB);
        // A batch needs a glass vessel, at least two herbs and a known output. The output slot
        // must be empty, or match the output per m_150942_ with room for it: a result of 63 with
        // an output of 2 and a limit of 64 blocks processing.
        if (!HerbProcessing.isGlassVessel(vessel) || herb.m_41613_() < 2) {
            return false;
        }
        Optional<ItemStack> output = HerbProcessing.extractOutputFor(herb);
        if (output.isEmpty()) {
            return false;
        }
        ItemStack result = items.get(SLOT_RESULT);
        ItemStack out = output.get();
        return result.m_41619_() || ItemStack.m_150942_(result, out) && result.m_41613_() + out.m_41613_() <= result.m_41741_();
    }

    private void processOneBatch() {
        // canProcess is checked again here as a guard, since this method takes items.
        if (!canProcess()) {
            return;
        }
        ItemStack output = HerbProcessing.extractOutputFor(items.get(SLOT_HERB)).orElse(ItemStack.f_41583_);
        if (output.m_41619_()) {
            return;
        }
        // A copy of the output goes into an empty result slot, so the stack returned by
        // extractOutputFor is never stored directly.
        items.get(SLOT_FLASK).m_41774_(1);
        items.get(SLOT_HERB).m_41774_(2);
        ItemStack result = items.get(SLOT_RESULT);
        if (result.m_41619_()) {
            items.set(SLOT_RESULT, output.m_41777_());
        } else {
            result.m_41769_(output.m_41613_());
        }
    }

    public ContainerData data() {
        return data;
    }

    /**
     * Unlike the other block entities, this sends the block update on whichever side owns the
     * level, not only the server.
     */
    private void setChangedAndSync() {
        m_6596_();
        if (f_58857_ != null) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public int m_6643_() {
        return items.size();
    }

    @Override
    public boolean m_7983_() {
        return items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        ItemStack stack = ContainerHelper.m_18969_(items, slot, amount);
        if (!stack.m_41619_()) {
            // Taking from an input slot restarts progress; taking from the output slot does not.
            if (slot != SLOT_RESULT) {
                progress = 0;
            }
            setChangedAndSync();
        }
        return stack;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Applies the same progress reset as m_7407_, but does not mark the entity changed or sync
        // it.
        ItemStack stack = ContainerHelper.m_18966_(items, slot);
        if (slot != SLOT_RESULT) {
            progress = 0;
        }
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
        // The stored stack object itself is trimmed to the slot limit after it has been placed.
        if (stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        if (slot != SLOT_RESULT) {
            progress = 0;
        }
        setChangedAndSync();
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        if (!IModeFeatures.herbologyEnabled()) {
            return false;
        }
        if (slot == SLOT_FLASK) {
            return HerbProcessing.isGlassVessel(stack);
        }
        if (slot == SLOT_HERB) {
            return HerbProcessing.isDriedHerb(stack);
        }
        return false;
    }

    @Override
    public boolean m_6542_(Player player) {
        // The menu stays usable only while this exact entity is still at its position and the
        // player is within 8 blocks (64 is 8 squared) of the block centre.
        return f_58857_ != null && f_58857_.m_7702_(f_58858_) == this
                && player.m_20275_(f_58858_.m_123341_() + 0.5D, f_58858_.m_123342_() + 0.5D, f_58858_.m_123343_() + 0.5D) <= 64.0D;
    }

    @Override
    public void m_6211_() {
        items.clear();
        progress = 0;
        setChangedAndSync();
    }

    @Override
    public Component m_5446_() {
        return EssenceExtractorBlock.TITLE;
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new EssenceExtractorMenu(containerId, inventory, this, data, ContainerLevelAccess.m_39289_(f_58857_, f_58858_));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Slots are cleared first, so any slot missing from the tag loads as empty.
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        progress = tag.m_128451_("Progress");
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
        tag.m_128405_("Progress", progress);
    }
}
