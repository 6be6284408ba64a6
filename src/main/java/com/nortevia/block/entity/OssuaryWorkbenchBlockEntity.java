/*
 * Runs a workbench that, on each server tick, turns unidentified ancient remains from two input
 * slots into rolled ancient remains items and then salvages those into tier-one ossuary cores.
 * Each input lane counts to IDENTIFY_TICKS and appends one result to a 27-slot queue. The queue is
 * kept compacted, so its first slot holds the next salvage target. Salvage counts to
 * SALVAGE_TICKS, empties that first slot and adds one core to the output slot. The three counters
 * are shared with the menu through a ContainerData view and saved with the slots.
 */
package com.nortevia.block.entity;

import com.nortevia.block.OssuaryWorkbenchBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.item.AncientRemainsItem;
import com.nortevia.menu.OssuaryWorkbenchMenu;
import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyFossilSelections;
import com.nortevia.necromancy.NecromancyPreservationTier;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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

public class OssuaryWorkbenchBlockEntity extends IModeGeoBlockEntity implements Container, MenuProvider {
    public static final int SLOT_INPUT_1 = 0;
    public static final int SLOT_INPUT_2 = 1;
    public static final int SLOT_QUEUE_START = 2;
    public static final int QUEUE_SIZE = 27;
    /**
     * The queue end index is exclusive: 2 + 27 = 29, which is also the output slot, so SLOT_COUNT
     * is 30.
     */
    public static final int SLOT_QUEUE_END = SLOT_QUEUE_START + QUEUE_SIZE;
    public static final int SLOT_OUTPUT = SLOT_QUEUE_END;
    public static final int SLOT_COUNT = SLOT_OUTPUT + 1;
    public static final int IDENTIFY_TICKS = 200;
    public static final int SALVAGE_TICKS = 400;

    /**
     * Every slot starts as the empty stack, and the list's size stays fixed at SLOT_COUNT.
     */
    private final NonNullList<ItemStack> items = NonNullList.m_122780_(SLOT_COUNT, ItemStack.f_41583_);
    private int identifyProgress1;
    private int identifyProgress2;
    private int salvageProgress;

    /**
     * Gives the menu live progress. Indices 0 to 2 are the counters and 3 to 4 are the fixed
     * totals, so a screen can compute fractions such as 100 / 200 for half-identified.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            return switch (index) {
                case 0 -> identifyProgress1;
                case 1 -> identifyProgress2;
                case 2 -> salvageProgress;
                case 3 -> IDENTIFY_TICKS;
                case 4 -> SALVAGE_TICKS;
                default -> 0;
            };
        }

        // Only the three counters can be written; writes to the totals or to any other index are
        // ignored.
        @Override
        public void m_8050_(int index, int value) {
            if (index == 0) {
                identifyProgress1 = value;
            } else if (index == 1) {
                identifyProgress2 = value;
            } else if (index == 2) {
                salvageProgress = value;
            }
        }

        @Override
        public int m_6499_() {
            return 5;
        }
    };

    public OssuaryWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.OSSUARY_WORKBENCH_BLOCK_ENTITY.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, OssuaryWorkbenchBlockEntity workbench) {
        workbench.tickServer();
    }

    private void tickServer() {
        // While the feature is off, all counters are zeroed. The save and sync happen only on the
        // first such tick, because later ticks already see zeros.
        if (!IModeFeatures.necromancyEnabled()) {
            if (identifyProgress1 != 0 || identifyProgress2 != 0 || salvageProgress != 0) {
                salvageProgress = 0;
                identifyProgress1 = 0;
                identifyProgress2 = 0;
                m_6596_();
                syncClient();
            }
            return;
        }

        // The working state is captured before any step so that a client sync is sent only when it
        // flips, not on every tick of progress.
        boolean wasWorking = isWorking();
        // Compaction runs first. If anything moved, the queue head may be a different stack, so
        // salvage restarts from zero.
        boolean changed = compactQueue();
        if (changed) {
            salvageProgress = 0;
        }
        // Lane 1 runs before lane 2. If both are at 199 with one queue slot left, lane 1 fills it
        // at 200 and lane 2 then finds no space and holds at 199.
        changed |= tickIdentification(SLOT_INPUT_1, true);
        changed |= tickIdentification(SLOT_INPUT_2, false);
        changed |= tickSalvage();

        if (changed) {
            m_6596_();
            if (wasWorking != isWorking()) {
                syncClient();
            }
        }
    }

    private boolean tickIdentification(int inputSlot, boolean firstLane) {
        int progress = firstLane ? identifyProgress1 : identifyProgress2;
        ItemStack input = this.items.get(inputSlot);
        if (!input.m_150930_(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get())) {
            // Removing the input resets the lane once; later ticks with the slot still empty
            // report no change.
            if (progress != 0) {
                setIdentifyProgress(firstLane, 0);
                return true;
            }
            return false;
        }
        // A full queue pauses the lane without resetting it, so the progress already made is kept
        // until space frees up.
        if (!hasQueueSpace()) {
            return false;
        }

        progress++;
        // At 200 ticks exactly one remains item is consumed and the lane restarts at 0.
        if (progress >= IDENTIFY_TICKS) {
            identifyOne(input);
            progress = 0;
        }
        setIdentifyProgress(firstLane, progress);
        return true;
    }

    private void identifyOne(ItemStack input) {
        // Nothing is rolled or consumed on the client, without a level, or when the queue is full.
        if (this.f_58857_ == null || this.f_58857_.m_5776_() || !hasQueueSpace()) {
            return;
        }

        // The body type is rolled from a context inferred from the workbench's own position, and
        // the tier and item from the level's random source.
        NecromancyFossilSelections.FossilContext context = NecromancyFossilSelections.inferContext(this.f_58857_, this.f_58858_, false, false);
        NecromancyBodyType body = NecromancyFossilSelections.rollBodyType(this.f_58857_.f_46441_, context);
        NecromancyPreservationTier tier = NecromancyFossilSelections.rollTier(this.f_58857_.f_46441_);
        appendToQueue(AncientRemainsItem.create(body, tier, this.f_58857_.f_46441_));
        // The input is shrunk only after the new item is queued, so one unidentified item becomes
        // one queued item.
        input.m_41774_(1);
        this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11887_, SoundSource.BLOCKS, 0.35F, 1.35F);
    }

    private boolean tickSalvage() {
        ItemStack first = this.items.get(SLOT_QUEUE_START);
        ItemStack output = this.items.get(SLOT_OUTPUT);
        // Output is possible into an empty slot, or into a tier-one core stack that is below its
        // max size.
        boolean canOutput = output.m_41619_()
                || output.m_150930_(ModItems.OSSUARY_CORE_TIER_1.get()) && output.m_41613_() < output.m_41741_();
        // Salvage advances only while the queue head is a valid remains item and the output has
        // room; otherwise the progress drops to 0.
        if (!first.m_41619_() && AncientRemainsItem.isValid(first) && canOutput) {
            salvageProgress++;
            if (salvageProgress >= SALVAGE_TICKS) {
                if (output.m_41619_()) {
                    this.items.set(SLOT_OUTPUT, new ItemStack(ModItems.OSSUARY_CORE_TIER_1.get()));
                } else {
                    output.m_41769_(1);
                }
                this.items.set(SLOT_QUEUE_START, ItemStack.f_41583_);
                // Compacting right after emptying the head moves the next queued stack into the
                // head slot for the next cycle.
                compactQueue();
                salvageProgress = 0;
                if (this.f_58857_ != null) {
                    this.f_58857_.m_5594_(null, this.f_58858_, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.3F, 1.6F);
                }
            }
            // It reports a change on every working tick so the caller saves the block each tick.
            return true;
        }
        if (salvageProgress != 0) {
            salvageProgress = 0;
            return true;
        }
        return false;
    }

    private void setIdentifyProgress(boolean firstLane, int value) {
        if (firstLane) {
            identifyProgress1 = value;
        } else {
            identifyProgress2 = value;
        }
    }

    // The queue is kept compacted, so it has room as long as its last slot is empty.
    private boolean hasQueueSpace() {
        return this.items.get(SLOT_QUEUE_END - 1).m_41619_();
    }

    private void appendToQueue(ItemStack stack) {
        for (int i = SLOT_QUEUE_START; i < SLOT_QUEUE_END; i++) {
            if (this.items.get(i).m_41619_()) {
                this.items.set(i, stack);
                return;
            }
        }
    }

    // Shifts queued stacks toward the queue start, closing gaps; returns whether anything moved.
    private boolean compactQueue() {
        boolean changed = false;
        // The write index trails the read index; each non-empty stack is moved down to the next
        // free position, keeping its order.
        int write = SLOT_QUEUE_START;
        for (int read = SLOT_QUEUE_START; read < SLOT_QUEUE_END; read++) {
            ItemStack stack = this.items.get(read);
            if (!stack.m_41619_()) {
                if (write != read) {
                    this.items.set(write, stack);
                    this.items.set(read, ItemStack.f_41583_);
                    changed = true;
                }
                write++;
            }
        }
        // This tail pass clears the slots past the last kept stack. It flags a change only if one
        // of them still held an item.
        while (write < SLOT_QUEUE_END) {
            if (!this.items.get(write).m_41619_()) {
                changed = true;
            }
            this.items.set(write++, ItemStack.f_41583_);
        }
        return changed;
    }

    public boolean isWorking() {
        return identifyProgress1 > 0 || identifyProgress2 > 0 || salvageProgress > 0;
    }

    public ContainerData data() {
        return data;
    }

    private void syncClient() {
        if (this.f_58857_ != null) {
            // Sends a block update with the same state as both old and new, which pushes the
            // entity's data to clients.
            this.f_58857_.m_7260_(this.f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    private void setChangedAndSync() {
        m_6596_();
        syncClient();
    }

    @Override
    public int m_6643_() {
        return this.items.size();
    }

    @Override
    public boolean m_7983_() {
        return this.items.stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return this.items.get(slot);
    }

    @Override
    public ItemStack m_7407_(int slot, int amount) {
        // A non-empty result taken from the queue restarts salvage and closes the gap it left, so
        // the head and hasQueueSpace stay accurate.
        ItemStack stack = ContainerHelper.m_18969_(this.items, slot, amount);
        if (!stack.m_41619_()) {
            if (slot >= SLOT_QUEUE_START && slot < SLOT_QUEUE_END) {
                salvageProgress = 0;
                compactQueue();
            }
            setChangedAndSync();
        }
        return stack;
    }

    @Override
    public ItemStack m_8016_(int slot) {
        // Unlike the partial removal above, this path neither marks the entity changed nor syncs.
        ItemStack stack = ContainerHelper.m_18966_(this.items, slot);
        if (slot >= SLOT_QUEUE_START && slot < SLOT_QUEUE_END) {
            salvageProgress = 0;
            compactQueue();
        }
        return stack;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        this.items.set(slot, stack);
        // The stored stack is clamped in place to the container's size limit after it is placed.
        if (stack.m_41613_() > m_6893_()) {
            stack.m_41764_(m_6893_());
        }
        // Replacing an input stack restarts that lane's identification.
        if (slot == SLOT_INPUT_1) {
            identifyProgress1 = 0;
        }
        if (slot == SLOT_INPUT_2) {
            identifyProgress2 = 0;
        }
        setChangedAndSync();
    }

    @Override
    public boolean m_7013_(int slot, ItemStack stack) {
        // Automatic insertion is limited to the two input slots, only for unidentified remains,
        // and only while the feature is enabled; the queue and output never accept items.
        return IModeFeatures.necromancyEnabled() && (slot == SLOT_INPUT_1 || slot == SLOT_INPUT_2)
                && stack.m_150930_(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get());
    }

    @Override
    public boolean m_6542_(Player player) {
        // The menu stays open only while this exact entity still sits at its position and the
        // player stays within the 64.0 limit measured from the block's centre.
        return this.f_58857_ != null
                && this.f_58857_.m_7702_(this.f_58858_) == this
                && player.m_20275_(this.f_58858_.m_123341_() + 0.5, this.f_58858_.m_123342_() + 0.5, this.f_58858_.m_123343_() + 0.5) <= 64.0;
    }

    @Override
    public void m_6211_() {
        this.items.clear();
        identifyProgress1 = 0;
        identifyProgress2 = 0;
        salvageProgress = 0;
        setChangedAndSync();
    }

    @Override
    public Component m_5446_() {
        return OssuaryWorkbenchBlock.TITLE;
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        return new OssuaryWorkbenchMenu(id, inventory, this, data, ContainerLevelAccess.m_39289_(this.f_58857_, this.f_58858_));
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Slots are cleared first, so any slot absent from the tag loads as empty rather than
        // keeping an old stack.
        this.items.clear();
        ContainerHelper.m_18980_(tag, this.items);
        identifyProgress1 = tag.m_128451_("IdentifyProgress1");
        identifyProgress2 = tag.m_128451_("IdentifyProgress2");
        salvageProgress = tag.m_128451_("SalvageProgress");
        // Loaded data is compacted so the invariant behind hasQueueSpace holds even if saved slots
        // had gaps.
        compactQueue();
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ContainerHelper.m_18973_(tag, this.items);
        // The keys written here must match the ones read back on load.
        tag.m_128405_("IdentifyProgress1", identifyProgress1);
        tag.m_128405_("IdentifyProgress2", identifyProgress2);
        tag.m_128405_("SalvageProgress", salvageProgress);
    }
}
