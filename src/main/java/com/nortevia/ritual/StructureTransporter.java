/*
 * Moves a cuboid of blocks, along with their block entity data, from a ritual target to an
 * equal-sized box centred above a focus position. transport runs every check before it changes the
 * world: dimension, size limits, ritual blocks and protected positions, the destination bounds,
 * overlap with the source, an empty destination, each source block, and whether each inventory can
 * be emptied. If any check fails it returns Result.failure() with nothing modified. Only after all
 * checks pass does it empty inventories, clear the source top-down and rebuild the snapshot
 * bottom-up at the destination, reloading saved block entity data with rewritten coordinates.
 */
package com.nortevia.ritual;

import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.block.ContractBlock;
import com.nortevia.block.DefenseDomeCoreBlock;
import com.nortevia.block.OfferingTrayBlock;
import com.nortevia.block.RiteAnchorBlock;
import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.block.TrophyPedestalBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.block.entity.DefenseDomeCoreBlockEntity;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.contract.ContractData;
import com.nortevia.ritual.target.CuboidRitualTarget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.IItemHandlerModifiable;

public final class StructureTransporter {
    /**
     * Upper bound on cells moved in one call. A 16x16x16 box reaches it exactly, while 32x32x32
     * passes the side limit but fails this one.
     */
    public static final int MAX_VOLUME = 4096;
    /**
     * Largest extent on any axis, checked alongside MAX_VOLUME so that a long thin box such as
     * 64x1x1 (volume 64) is still rejected.
     */
    public static final int MAX_SIDE = 32;

    private StructureTransporter() {
    }

    /**
     * Convenience overload: the destination starts two blocks above the focus, and only the focus
     * itself is treated as protected.
     */
    public static Result transport(ServerLevel level, CuboidRitualTarget target, BlockPos focusPos) {
        return transport(level, target, focusPos, 2, Set.of());
    }

    /**
     * On success the Result holds the destination corners and the cuboid's full cell count,
     * because every cell is snapshotted whatever its state.
     */
    public static Result transport(ServerLevel level, CuboidRitualTarget target, BlockPos focusPos, int destinationYOffset, Set<BlockPos> protectedRitualPositions) {
        if (!target.targetDimension().equals(level.m_46472_())) {
            return Result.failure();
        }
        BlockPos sourceMin = target.min();
        BlockPos sourceMax = target.max();
        // Sizes are inclusive, so a min and max that are equal on an axis give a size of 1.
        int sizeX = sourceMax.m_123341_() - sourceMin.m_123341_() + 1;
        int sizeY = sourceMax.m_123342_() - sourceMin.m_123342_() + 1;
        int sizeZ = sourceMax.m_123343_() - sourceMin.m_123343_() + 1;
        // Multiplied as long so the product of three ints cannot overflow before the limit check.
        long volume = (long) sizeX * sizeY * sizeZ;
        if (volume <= 0 || volume > MAX_VOLUME || sizeX > MAX_SIDE || sizeY > MAX_SIDE || sizeZ > MAX_SIDE) {
            return Result.failure();
        }
        // Refuses to move the focus, any protected position, any ritual block, an active contract
        // or an active dome core.
        if (wouldTransportActiveRitual(level, target, focusPos, protectedRitualPositions)) {
            return Result.failure();
        }

        // Centred on the focus in X and Z and lifted by destinationYOffset. For sizeX 5, (5-1)/2 =
        // 2, so X runs from focus-2 to focus+2. For size 4, (4-1)/2 = 1 gives focus-1 to focus+2,
        // which puts the extra cell on the positive side.
        BlockPos destinationMin = new BlockPos(
                focusPos.m_123341_() - (sizeX - 1) / 2,
                focusPos.m_123342_() + destinationYOffset,
                focusPos.m_123343_() - (sizeZ - 1) / 2
        );
        BlockPos destinationMax = destinationMin.m_7918_(sizeX - 1, sizeY - 1, sizeZ - 1);
        // Only the two corners go through the level's m_151570_ and m_6857_ checks. Rejecting
        // overlap keeps every destination cell distinct from every source cell, and no protected
        // position may end up inside the moved box.
        if (level.m_151570_(destinationMin) || level.m_151570_(destinationMax)
                || !level.m_6857_().m_61937_(destinationMin)
                || !level.m_6857_().m_61937_(destinationMax)
                || boxesOverlap(sourceMin, sourceMax, destinationMin, destinationMax)
                || boxContainsAny(destinationMin, destinationMax, protectedRitualPositions)) {
            return Result.failure();
        }

        // Every destination cell must pass m_60795_. A single failing cell aborts the move before
        // anything changes.
        for (BlockPos pos : BlockPos.m_121940_(destinationMin, destinationMax)) {
            BlockState destinationState = level.m_8055_(pos);
            if (!destinationState.m_60795_()) {
                return Result.failure();
            }
        }

        // Snapshot pass. The int cast cannot truncate, because volume is at most 4096 by this
        // point.
        List<MovingBlock> blocks = new ArrayList<>((int) volume);
        for (BlockPos source : BlockPos.m_121940_(sourceMin, sourceMax)) {
            BlockState state = level.m_8055_(source);
            // Cells that pass m_60795_ skip this test. Any other cell with a negative m_60800_
            // value aborts the whole move.
            if (!state.m_60795_() && state.m_60800_(level, source) < 0) {
                return Result.failure();
            }
            BlockEntity blockEntity = level.m_7702_(source);
            // Checked for every cell before any inventory is touched, so one handler that cannot
            // be fully emptied stops the move with nothing lost.
            if (!canClearInventoryWithoutDrops(blockEntity)) {
                return Result.failure();
            }
            // Captured before the clearing loop below, so the tag reflects the block entity before
            // its inventory is emptied.
            CompoundTag data = blockEntity == null ? null : blockEntity.m_187480_();
            // Stored relative to sourceMin. The removal pass adds it back to sourceMin and the
            // placement pass adds it to destinationMin.
            blocks.add(new MovingBlock(source.m_121996_(sourceMin).m_7949_(), state, data));
        }

        // Inventories are emptied first, so the block removal that follows finds no items left in
        // them.
        for (BlockPos source : BlockPos.m_121940_(sourceMin, sourceMax)) {
            clearInventoryWithoutDrops(level.m_7702_(source));
        }

        // Remove from the top down, then rebuild from the bottom up.
        blocks.stream()
                .sorted(Comparator.comparingInt((MovingBlock block) -> block.relative().m_123342_()).reversed())
                .forEach(block -> level.m_7731_(sourceMin.m_121955_(block.relative()), Blocks.f_50016_.m_49966_(), 2 | 16));

        // Placement runs from the lowest relative Y upward with flag 3, whereas removal used 2 |
        // 16.
        blocks.stream()
                .sorted(Comparator.comparingInt(block -> block.relative().m_123342_()))
                .forEach(block -> {
                    BlockPos destination = destinationMin.m_121955_(block.relative());
                    level.m_7731_(destination, block.state(), 3);
                    if (block.blockEntityData() != null) {
                        // Saved data is loaded only if the placed state produced a block entity.
                        // Otherwise the data is dropped.
                        BlockEntity destinationEntity = level.m_7702_(destination);
                        if (destinationEntity != null) {
                            // A copy is loaded with x, y and z set to the destination, so the
                            // entity does not keep its source coordinates, and the snapshot tag
                            // itself stays unchanged.
                            CompoundTag copied = block.blockEntityData().m_6426_();
                            copied.m_128405_("x", destination.m_123341_());
                            copied.m_128405_("y", destination.m_123342_());
                            copied.m_128405_("z", destination.m_123343_());
                            destinationEntity.m_142466_(copied);
                            destinationEntity.m_6596_();
                        }
                    }
                });

        // movedBlocks is the full volume, empty cells included.
        return new Result(true, destinationMin, destinationMax, (int) volume);
    }

    /**
     * The block-type list rejects those blocks whether or not they are active. The two entity
     * checks catch an active contract or dome core that sits under a block type outside that list.
     */
    public static boolean wouldTransportActiveRitual(ServerLevel level, CuboidRitualTarget target, BlockPos activeFocus, Set<BlockPos> protectedPositions) {
        if (contains(target, activeFocus) || containsAny(target, protectedPositions)) {
            return true;
        }
        for (BlockPos pos : BlockPos.m_121940_(target.min(), target.max())) {
            BlockState state = level.m_8055_(pos);
            Block block = state.m_60734_();
            BlockEntity blockEntity = level.m_7702_(pos);
            if (block instanceof RiteAnchorBlock
                    || block instanceof ChalkGlyphBlock
                    || block instanceof OfferingTrayBlock
                    || block instanceof RitualBrazierBlock
                    || block instanceof DefenseDomeCoreBlock
                    || block instanceof TrophyPedestalBlock
                    || block instanceof ContractBlock) {
                return true;
            }
            if (blockEntity instanceof ContractBlockEntity contract && ContractData.isActive(contract.getContractStack())) {
                return true;
            }
            if (blockEntity instanceof DefenseDomeCoreBlockEntity domeCore && domeCore.isActive()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive on both ends of each axis, so a position on a face of the box counts as inside.
     */
    private static boolean contains(CuboidRitualTarget target, BlockPos pos) {
        return pos.m_123341_() >= target.min().m_123341_() && pos.m_123341_() <= target.max().m_123341_()
                && pos.m_123342_() >= target.min().m_123342_() && pos.m_123342_() <= target.max().m_123342_()
                && pos.m_123343_() >= target.min().m_123343_() && pos.m_123343_() <= target.max().m_123343_();
    }

    /**
     * Same inclusive test as contains, applied to an explicit min/max box. An empty set gives
     * false.
     */
    private static boolean boxContainsAny(BlockPos min, BlockPos max, Set<BlockPos> protectedPositions) {
        for (BlockPos pos : protectedPositions) {
            if (pos.m_123341_() >= min.m_123341_() && pos.m_123341_() <= max.m_123341_()
                    && pos.m_123342_() >= min.m_123342_() && pos.m_123342_() <= max.m_123342_()
                    && pos.m_123343_() >= min.m_123343_() && pos.m_123343_() <= max.m_123343_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Predicts whether clearInventoryWithoutDrops can empty this entity. The listed ritual
     * entities, Container implementations and entities without an item handler pass, and a
     * modifiable handler passes because its slots can be overwritten. For any other handler, every
     * non-empty slot must be able to give up its full count.
     */
    private static boolean canClearInventoryWithoutDrops(BlockEntity blockEntity) {
        if (blockEntity == null
                || blockEntity instanceof OfferingTrayBlockEntity
                || blockEntity instanceof TrophyPedestalBlockEntity
                || blockEntity instanceof ContractBlockEntity
                || blockEntity instanceof RitualBrazierBlockEntity
                || blockEntity instanceof Container) {
            return true;
        }
        return blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).map(handler -> {
            if (handler instanceof IItemHandlerModifiable) {
                return true;
            }
            for (int slot = 0; slot < handler.getSlots(); slot++) {
                ItemStack present = handler.getStackInSlot(slot);
                if (!present.m_41619_()) {
                    // Simulated (last argument true), so nothing leaves the handler here. For
                    // example, a slot holding 16 that would release only 10 fails the move.
                    ItemStack extractable = handler.extractItem(slot, present.m_41613_(), true);
                    if (extractable.m_41613_() != present.m_41613_()) {
                        return false;
                    }
                }
            }
            return true;
        }).orElse(true);
    }

    /**
     * Branches in the same type order as canClearInventoryWithoutDrops, so each case it approved
     * is cleared here by the matching branch. Return values are ignored, so the removed items are
     * discarded.
     */
    private static void clearInventoryWithoutDrops(BlockEntity blockEntity) {
        if (blockEntity == null) {
            return;
        }
        if (blockEntity instanceof OfferingTrayBlockEntity tray) {
            tray.removeStoredItem();
            return;
        }
        if (blockEntity instanceof TrophyPedestalBlockEntity altar) {
            altar.removeStoredItem();
            return;
        }
        if (blockEntity instanceof ContractBlockEntity contract) {
            contract.removeContractStack();
            return;
        }
        if (blockEntity instanceof RitualBrazierBlockEntity brazier) {
            for (int slot = 0; slot < brazier.getItemHandler().getSlots(); slot++) {
                brazier.getItemHandler().setStackInSlot(slot, ItemStack.f_41583_);
            }
            return;
        }
        if (blockEntity instanceof Container container) {
            container.m_6211_();
            blockEntity.m_6596_();
            return;
        }
        // Fallback for other entities. A modifiable handler has every slot overwritten; any other
        // handler gets real extraction, mirroring the earlier simulation.
        blockEntity.getCapability(ForgeCapabilities.ITEM_HANDLER).ifPresent(handler -> {
            if (handler instanceof IItemHandlerModifiable modifiable) {
                for (int slot = 0; slot < modifiable.getSlots(); slot++) {
                    modifiable.setStackInSlot(slot, ItemStack.f_41583_);
                }
            } else {
                clearExtractableSlots(handler);
            }
            blockEntity.m_6596_();
        });
    }

    /**
     * Extracts each non-empty slot's whole count for real (last argument false), and the stacks
     * returned are discarded.
     */
    private static void clearExtractableSlots(IItemHandler handler) {
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack present = handler.getStackInSlot(slot);
            if (!present.m_41619_()) {
                handler.extractItem(slot, present.m_41613_(), false);
            }
        }
    }

    /**
     * Public form of the inclusive box test against the target's corners, used by
     * wouldTransportActiveRitual for the protected positions.
     */
    public static boolean containsAny(CuboidRitualTarget target, Set<BlockPos> protectedPositions) {
        BlockPos min = target.min();
        BlockPos max = target.max();
        for (BlockPos pos : protectedPositions) {
            if (pos.m_123341_() >= min.m_123341_() && pos.m_123341_() <= max.m_123341_()
                    && pos.m_123342_() >= min.m_123342_() && pos.m_123342_() <= max.m_123342_()
                    && pos.m_123343_() >= min.m_123343_() && pos.m_123343_() <= max.m_123343_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Inclusive overlap on all three axes: boxes that share one layer, for example aMax.x 10 and
     * bMin.x 10, count as overlapping.
     */
    private static boolean boxesOverlap(BlockPos aMin, BlockPos aMax, BlockPos bMin, BlockPos bMax) {
        return aMin.m_123341_() <= bMax.m_123341_() && aMax.m_123341_() >= bMin.m_123341_()
                && aMin.m_123342_() <= bMax.m_123342_() && aMax.m_123342_() >= bMin.m_123342_()
                && aMin.m_123343_() <= bMax.m_123343_() && aMax.m_123343_() >= bMin.m_123343_();
    }

    /**
     * One snapshot entry. blockEntityData is null when the cell had no block entity.
     */
    private record MovingBlock(BlockPos relative, BlockState state, CompoundTag blockEntityData) {
    }

    public record Result(boolean success, BlockPos destinationMin, BlockPos destinationMax, int movedBlocks) {
        public static Result failure() {
            // A failure carries f_121853_ for both corners and zero moved blocks, so callers must
            // read success rather than the corners.
            return new Result(false, BlockPos.f_121853_, BlockPos.f_121853_, 0);
        }
    }
}
