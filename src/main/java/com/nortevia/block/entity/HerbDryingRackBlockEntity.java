/*
 * Dries herbs on a five-slot rack. On each server tick, a slot that holds exactly one item with a
 * known dried form moves its own tick counter forward, and at PROCESS_TICKS the item is swapped
 * for that dried form. The progress array is shared with the ContainerData view, which hands the
 * per-slot counters to a menu, and it is saved under "Progress" next to the items. The insertion,
 * extraction and container methods reset the touched slot's counter, so progress never carries
 * over to a different item. While herbology is disabled, ticking stops but the counters keep their
 * values.
 */
package com.nortevia.block.entity;

import com.nortevia.config.IModeFeatures;
import com.nortevia.potioncraft.HerbProcessing;
import com.nortevia.registry.ModBlockEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class HerbDryingRackBlockEntity extends IModeGeoBlockEntity implements Container {
    /**
     * Sizes both items and progress, which are indexed together: progress[i] always belongs to the
     * stack in items slot i.
     */
    public static final int SLOT_COUNT = 5;
    /**
     * At the usual 20 ticks per second this is 60 seconds of drying per herb.
     */
    public static final int PROCESS_TICKS = 1200;

    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    /**
     * Ticks of drying for each slot; 0 means idle, freshly inserted or just finished.
     */
    private final int[] progress = new int[SLOT_COUNT];
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            // An index outside 0..4 reads as PROCESS_TICKS, so any such slot looks fully dried
            // instead of throwing.
            return index >= 0 && index < SLOT_COUNT ? progress[index] : PROCESS_TICKS;
        }

        @Override
        public void m_8050_(int index, int value) {
            // Writes to an index outside the slot range are ignored.
            if (index >= 0 && index < SLOT_COUNT) {
                progress[index] = value;
            }
        }

        @Override
        public int m_6499_() {
            return SLOT_COUNT;
        }
    };

    public HerbDryingRackBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.HERB_DRYING_RACK_BLOCK_ENTITY.get(), pos, state);
    }

    /**
     * Static entry point for a block ticker; level, position and state are unused because the rack
     * reads its own fields.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, HerbDryingRackBlockEntity rack) {
        rack.tickServer();
    }

    private void tickServer() {
        // Returning here freezes the counters instead of clearing them, so drying resumes where it
        // stopped once the feature is on again.
        if (!IModeFeatures.herbologyEnabled()) {
            return;
        }

        boolean changed = false;
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack input = items.get(slot);
            Optional<ItemStack> output = HerbProcessing.driedOutputFor(input);
            // Slots that are empty, hold more than one item or hold something with no dried form
            // do not progress. Their counter is cleared, and changed is set only if it was
            // non-zero, so idle racks do not sync every tick.
            if (output.isEmpty() || input.m_41613_() != 1) {
                if (progress[slot] != 0) {
                    progress[slot] = 0;
                    changed = true;
                }
                continue;
            }

            // Every drying slot sets changed, so a rack with any herb drying sends a block update
            // on every tick.
            progress[slot]++;
            changed = true;
            // Example: a herb inserted with counter 0 reaches 1200 on its 1200th tick and is
            // replaced. The counter returns to 0, and the dried item then idles unless it has a
            // dried form of its own.
            if (progress[slot] >= PROCESS_TICKS) {
                items.set(slot, output.get());
                progress[slot] = 0;
            }
        }

        if (changed) {
            setChangedAndSync();
        }
    }

    /**
     * Places one copy of the item in the first empty slot with a fresh counter. Returns false for
     * anything that is not a fresh herb, or when all five slots are filled.
     */
    public boolean tryInsertFreshHerb(ItemStack stack) {
        if (!HerbProcessing.isFreshHerb(stack)) {
            return false;
        }
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            if (items.get(slot).m_41619_()) {
                ItemStack inserted = stack.m_41777_();
                inserted.m_41764_(1);
                items.set(slot, inserted);
                progress[slot] = 0;
                setChangedAndSync();
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first dried herb in slot order and empties its slot. Returns the empty stack when
     * no slot holds one.
     */
    public ItemStack extractFinishedHerb() {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            ItemStack stack = items.get(slot);
            if (!stack.m_41619_() && HerbProcessing.isDriedHerb(stack)) {
                ItemStack extracted = stack.m_41777_();
                items.set(slot, ItemStack.f_41583_);
                progress[slot] = 0;
                setChangedAndSync();
                return extracted;
            }
        }
        return ItemStack.f_41583_;
    }

    /**
     * True while any counter is above 0. A finished swap resets its counter, so a rack that holds
     * only dried herbs reports false.
     */
    public boolean isProcessing() {
        for (int value : progress) {
            if (value > 0) {
                return true;
            }
        }
        return false;
    }

    public boolean hasFinishedHerbs() {
        for (ItemStack stack : items) {
            if (HerbProcessing.isDriedHerb(stack)) {
                return true;
            }
        }
        return false;
    }

    public ContainerData data() {
        return data;
    }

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
        // The counter is reset, and a sync sent, only when something was actually removed.
        ItemStack stack = ContainerHelper.m_18969_(items, slot, amount);
        if (!stack.m_41619_()) {
            progress[slot] = 0;
            setChangedAndSync();
        }
        return stack;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Clears the counter and takes the whole stack without sending a block update.
        progress[slot] = 0;
        return ContainerHelper.m_18966_(items, slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        // Any non-empty stack placed here is cut to a count of one, matching the single-item rule
        // tickServer needs before drying starts. The passed stack object itself is changed and
        // stored.
        if (!stack.m_41619_()) {
            stack.m_41764_(1);
        }
        items.set(slot, stack);
        progress[slot] = 0;
        setChangedAndSync();
    }

    @Override
    public int m_6893_() {
        return 1;
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Only fresh herbs are accepted, and nothing is accepted while herbology is off.
        return IModeFeatures.herbologyEnabled() && HerbProcessing.isFreshHerb(stack);
    }

    @Override
    public boolean m_6542_(Player player) {
        // Access ends once a different block entity occupies this position. The player's distance
        // is then measured to the block centre, found by adding 0.5 on each axis.
        if (f_58857_ == null || f_58857_.m_7702_(f_58858_) != this) {
            return false;
        }
        return player.m_20275_(f_58858_.m_123341_() + 0.5, f_58858_.m_123342_() + 0.5, f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        items.clear();
        for (int i = 0; i < progress.length; i++) {
            progress[i] = 0;
        }
        setChangedAndSync();
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Clearing first means slots missing from the tag load as empty instead of keeping their
        // old stacks.
        items.clear();
        ContainerHelper.m_18980_(tag, items);
        int[] stored = tag.m_128465_("Progress");
        for (int i = 0; i < progress.length; i++) {
            // A missing or short array fills the rest with 0 and extra entries are ignored.
            // Example: a stored length of 3 leaves slots 3 and 4 at 0.
            progress[i] = i < stored.length ? stored[i] : 0;
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, items);
        tag.m_128385_("Progress", progress);
    }
}
