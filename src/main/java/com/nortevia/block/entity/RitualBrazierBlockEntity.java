/*
 * Runs a brazier on the server that burns fuel from slot 0 and collects ritual ash in slot 1.
 * While idle, each tick tries to take one fuel item, copies that fuel's data into the burn fields
 * and counts burnTime down. When burnTime runs out it deposits the fuel's ash and tries to light
 * the next item at once. The burn fields are the shared state: the getters read them, dataAccess
 * exposes them to the menu, and the same tag writer both saves them and syncs them to clients. The
 * lists of nearby tray and lit-brazier positions are filled only through setScannedPositions and
 * clearScannedPositions.
 */
package com.nortevia.block.entity;

import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.menu.RitualBrazierMenu;
import com.nortevia.registry.ModBlockEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.RitualFireMode;
import com.nortevia.ritual.RitualFuelData;
import com.nortevia.ritual.RitualFuelRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

public class RitualBrazierBlockEntity extends IModeGeoBlockEntity implements MenuProvider {
    public static final int FUEL_SLOT = 0;
    public static final int ASH_SLOT = 1;
    public static final int SLOT_COUNT = 2;

    /**
     * Filled and emptied only by outside callers through setScannedPositions and
     * clearScannedPositions. They are saved and synced but never read by this class's own logic.
     */
    private final List<BlockPos> nearbyTrayPositions = new ArrayList<>();
    private final List<BlockPos> nearbyLitBrazierPositions = new ArrayList<>();

    /**
     * The burn fields hold the current fuel's values while isBurning() is true, and clearBurnState
     * resets them together. burnTime counts down once per server tick from maxBurnTime.
     */
    private int burnTime;
    private int maxBurnTime;
    private int ritualFuelPower;
    private int fuelTier;
    private int ashOutput;
    private RitualFireMode fireMode = RitualFireMode.NONE;
    private boolean soulBeingConsumed;

    private final ItemStackHandler itemHandler = new ItemStackHandler(SLOT_COUNT) {
        @Override
        protected void onContentsChanged(int slot) {
            // Every slot change, including the write-back in tryStartBurning and the ash deposit
            // in finishBurnCycle, goes through here and triggers a block update.
            m_6596_();
            updateBlock();
        }

        @Override
        public int getSlotLimit(int slot) {
            return slot == ASH_SLOT ? 64 : 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Fuel is accepted only if the fuel registry recognizes it, and ash only if it is
            // RITUAL_ASH. Any other slot index is rejected.
            if (slot == FUEL_SLOT) {
                return RitualFuelRegistry.isFuel(stack);
            }
            if (slot == ASH_SLOT) {
                return stack.m_150930_(ModItems.RITUAL_ASH.get());
            }
            return false;
        }
    };

    private final ContainerData dataAccess = new ContainerData() {
        @Override
        public int m_6413_(int index) {
            // The indices 0–6 are the layout the menu reads, so adding a field means changing the
            // count in m_6499_ as well.
            return switch (index) {
                case 0 -> burnTime;
                case 1 -> maxBurnTime;
                case 2 -> ritualFuelPower;
                case 3 -> fuelTier;
                case 4 -> fireMode.ordinal();
                case 5 -> soulBeingConsumed ? 1 : 0;
                case 6 -> ashOutput;
                default -> 0;
            };
        }

        @Override
        public void m_8050_(int index, int value) {
            switch (index) {
                case 0 -> burnTime = value;
                case 1 -> maxBurnTime = value;
                case 2 -> ritualFuelPower = value;
                case 3 -> fuelTier = value;
                // Clamps an out-of-range ordinal instead of throwing. For example, -2 maps to
                // ordinal 0 and 99 maps to the last constant.
                case 4 -> fireMode = RitualFireMode.values()[Math.max(0, Math.min(value, RitualFireMode.values().length - 1))];
                case 5 -> soulBeingConsumed = value != 0;
                case 6 -> ashOutput = value;
            }
        }

        @Override
        public int m_6499_() {
            return 7;
        }
    };

    public RitualBrazierBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.RITUAL_BRAZIER_BLOCK_ENTITY.get(), pos, blockState);
    }

    public static void tick(Level level, BlockPos pos, BlockState state, RitualBrazierBlockEntity brazier) {
        // All burning logic runs only where m_5776_() is false.
        if (level.m_5776_()) {
            return;
        }

        boolean wasBurning = brazier.isBurning();

        // Normal fire on a block whose position above makes m_46758_ true goes out at once with no
        // ash and no refund. The LIT property is then cleared.
        if (brazier.isNormalFire() && level.m_46758_(pos.m_7494_())) {
            brazier.extinguishWithoutRefund();
            BlockState currentState = level.m_8055_(pos);
            if (currentState.m_61138_(RitualBrazierBlock.LIT)) {
                level.m_7731_(pos, currentState.m_61124_(RitualBrazierBlock.LIT, false), 3);
            }
            return;
        }

        // An idle brazier only tries to ignite this tick. It counts down starting the next tick.
        if (!brazier.isBurning()) {
            brazier.tryStartBurning(level, pos);
            if (brazier.isBurning() && state.m_61138_(RitualBrazierBlock.LIT)) {
                level.m_7731_(pos, state.m_61124_(RitualBrazierBlock.LIT, true), 3);
            }
            return;
        }

        // On the tick burnTime reaches 0, the ash is deposited and LIT is turned off. The next
        // fuel item is then tried right away, so a full fuel slot keeps burning with no idle tick
        // in between.
        brazier.burnTime--;
        if (brazier.burnTime <= 0) {
            brazier.finishBurnCycle();
            BlockState currentState = level.m_8055_(pos);
            if (currentState.m_61138_(RitualBrazierBlock.LIT)) {
                level.m_7731_(pos, currentState.m_61124_(RitualBrazierBlock.LIT, false), 3);
            }

            brazier.tryStartBurning(level, pos);

            // The state is read again because the block was just changed to unlit above, so
            // `state` is stale.
            BlockState refreshedState = level.m_8055_(pos);
            if (brazier.isBurning() && refreshedState.m_61138_(RitualBrazierBlock.LIT)) {
                level.m_7731_(pos, refreshedState.m_61124_(RitualBrazierBlock.LIT, true), 3);
            }
            return;
        }

        // While burning with time left, clients are resynced only when m_46467_() is a multiple of
        // 20, meaning once every 20 game ticks.
        if (level.m_46467_() % 20L == 0L || wasBurning != brazier.isBurning()) {
            brazier.updateBlock();
        }
    }

    private void tryStartBurning(Level level, BlockPos pos) {
        if (isBurning()) {
            return;
        }

        // Each failed check calls clearBurnState, which leaves the brazier idle with zeroed
        // fields.
        ItemStack fuelStack = itemHandler.getStackInSlot(FUEL_SLOT);
        Optional<RitualFuelData> optionalFuel = RitualFuelRegistry.getFuel(fuelStack);
        if (optionalFuel.isEmpty()) {
            clearBurnState();
            return;
        }

        RitualFuelData fuelData = optionalFuel.get();
        // This repeats the extinguish condition from tick, so normal-fire fuel is not consumed
        // when it would go out immediately.
        if (fuelData.getFireMode() == RitualFireMode.NORMAL_FIRE && level.m_46758_(pos.m_7494_())) {
            clearBurnState();
            return;
        }

        // Room for the full ash output is reserved before ignition so that finishBurnCycle can add
        // it later. If there isn't room, the fuel stays in the slot.
        if (!canFitAsh(fuelData.getAshOutput())) {
            clearBurnState();
            return;
        }

        // Takes one item and writes the stack back so the handler's change callback runs.
        fuelStack.m_41774_(1);
        itemHandler.setStackInSlot(FUEL_SLOT, fuelStack);
        burnTime = fuelData.getBurnTimeTicks();
        maxBurnTime = fuelData.getBurnTimeTicks();
        ritualFuelPower = fuelData.getFuelPower();
        fuelTier = fuelData.getTier();
        ashOutput = fuelData.getAshOutput();
        fireMode = fuelData.getFireMode();
        soulBeingConsumed = fuelData.isSoulBeingConsumed();
        // The ignite animation is triggered only where m_5776_() is false.
        if (this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.triggerAnim("main", "brazier_ignite");
        }
        updateBlock();
    }

    /**
     * Example: with 60 ash stored and an output of 5, 65 > 64 and the check fails. An empty slot
     * accepts up to 64. A slot holding any other item always fails.
     */
    private boolean canFitAsh(int amount) {
        ItemStack ashStack = itemHandler.getStackInSlot(ASH_SLOT);
        if (ashStack.m_41619_()) {
            return amount <= 64;
        }
        if (!ashStack.m_150930_(ModItems.RITUAL_ASH.get())) {
            return false;
        }
        return ashStack.m_41613_() + amount <= Math.min(64, ashStack.m_41741_());
    }

    private void finishBurnCycle() {
        // Ash is added only when the slot is empty or already holds RITUAL_ASH. With any other
        // item there, the output is not placed.
        if (ashOutput > 0) {
            ItemStack ashStack = itemHandler.getStackInSlot(ASH_SLOT);
            if (ashStack.m_41619_()) {
                itemHandler.setStackInSlot(ASH_SLOT, new ItemStack(ModItems.RITUAL_ASH.get(), ashOutput));
            } else if (ashStack.m_150930_(ModItems.RITUAL_ASH.get())) {
                ashStack.m_41769_(ashOutput);
                itemHandler.setStackInSlot(ASH_SLOT, ashStack);
            }
        }

        clearBurnState();
        updateBlock();
    }

    public void extinguishWithoutRefund() {
        clearBurnState();
        updateBlock();
    }

    private void clearBurnState() {
        // Captured before zeroing so that the extinguish animation plays only on a real
        // burning-to-idle change. This method does not sync the block itself; its callers do.
        boolean wasBurning = isBurning();
        this.burnTime = 0;
        this.maxBurnTime = 0;
        this.ritualFuelPower = 0;
        this.fuelTier = 0;
        this.ashOutput = 0;
        this.fireMode = RitualFireMode.NONE;
        this.soulBeingConsumed = false;
        if (wasBurning && this.f_58857_ != null && !this.f_58857_.m_5776_()) {
            this.triggerAnim("main", "brazier_extinguish");
        }
    }

    public boolean isBurning() {
        // Both a positive burnTime and a mode other than NONE are required. Getters that depend on
        // this return neutral values while idle.
        return burnTime > 0 && fireMode != RitualFireMode.NONE;
    }

    public boolean isSoulFire() {
        return isBurning() && fireMode == RitualFireMode.SOUL_FIRE;
    }

    public boolean isNormalFire() {
        return isBurning() && fireMode == RitualFireMode.NORMAL_FIRE;
    }

    public boolean isSoulBeingConsumed() {
        return isBurning() && soulBeingConsumed;
    }

    public RitualFireMode getFireMode() {
        return isBurning() ? fireMode : RitualFireMode.NONE;
    }

    public int getBurnTime() {
        return burnTime;
    }

    public int getMaxBurnTime() {
        return maxBurnTime;
    }

    public int getRitualFuelPower() {
        return isBurning() ? ritualFuelPower : 0;
    }

    public int getFuelTier() {
        return isBurning() ? fuelTier : 0;
    }

    public int getRemainingSeconds() {
        if (!isBurning()) {
            return 0;
        }
        // Rounds up to whole seconds and never reports 0 while burning. For example, 21 ticks →
        // ceil(1.05) = 2 and 1 tick → 1.
        return Math.max(1, (int) Math.ceil(burnTime / 20.0));
    }

    public int getStoredAshCount() {
        ItemStack ashStack = itemHandler.getStackInSlot(ASH_SLOT);
        return (!ashStack.m_41619_() && ashStack.m_150930_(ModItems.RITUAL_ASH.get())) ? ashStack.m_41613_() : 0;
    }

    public ItemStackHandler getItemHandler() {
        return itemHandler;
    }

    public ContainerData getDataAccess() {
        return dataAccess;
    }

    /**
     * Returns read-only views over the live lists, so later scans show through in views already
     * handed out.
     */
    public List<BlockPos> getNearbyTrayPositions() {
        return Collections.unmodifiableList(nearbyTrayPositions);
    }

    public List<BlockPos> getNearbyLitBrazierPositions() {
        return Collections.unmodifiableList(nearbyLitBrazierPositions);
    }

    /**
     * Copies the given entries into the internal lists, replacing the old contents. It then syncs
     * the block.
     */
    public void setScannedPositions(List<BlockPos> trayPositions, List<BlockPos> litBrazierPositions) {
        nearbyTrayPositions.clear();
        nearbyTrayPositions.addAll(trayPositions);
        nearbyLitBrazierPositions.clear();
        nearbyLitBrazierPositions.addAll(litBrazierPositions);
        updateBlock();
    }

    public void clearScannedPositions() {
        nearbyTrayPositions.clear();
        nearbyLitBrazierPositions.clear();
        updateBlock();
    }

    /**
     * Copies both slots into a temporary SimpleContainer so that Containers.m_19002_ can take them
     * at pos.
     */
    public void dropContents(Level level, BlockPos pos) {
        SimpleContainer container = new SimpleContainer(SLOT_COUNT);
        for (int i = 0; i < SLOT_COUNT; i++) {
            container.m_6836_(i, itemHandler.getStackInSlot(i));
        }
        Containers.m_19002_(level, pos, container);
    }

    private void updateBlock() {
        m_6596_();
        if (f_58857_ != null && !f_58857_.m_5776_()) {
            // Syncs clients only where the level is present and m_5776_() is false. The same block
            // state is passed as both the old and the new state.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    public Component m_5446_() {
        return Component.m_237113_("Ritual Brazier");
    }

    @Nullable
    @Override
    public AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player) {
        return new RitualBrazierMenu(containerId, inventory, this, dataAccess);
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // The inventory, burn fields and scanned positions are all written here. The update tag in
        // m_5995_ reuses this method, so clients receive the same full state.
        tag.m_128365_("NearbyTrays", saveBlockPosList(nearbyTrayPositions));
        tag.m_128365_("NearbyLitBraziers", saveBlockPosList(nearbyLitBrazierPositions));
        tag.m_128365_("Inventory", itemHandler.serializeNBT());
        tag.m_128405_("BurnTime", burnTime);
        tag.m_128405_("MaxBurnTime", maxBurnTime);
        tag.m_128405_("RitualFuelPower", ritualFuelPower);
        tag.m_128405_("FuelTier", fuelTier);
        tag.m_128405_("AshOutput", ashOutput);
        tag.m_128359_("FireMode", fireMode.name());
        tag.m_128379_("SoulBeingConsumed", soulBeingConsumed);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        nearbyTrayPositions.clear();
        nearbyTrayPositions.addAll(loadBlockPosList(tag.m_128437_("NearbyTrays", 10)));
        nearbyLitBrazierPositions.clear();
        nearbyLitBrazierPositions.addAll(loadBlockPosList(tag.m_128437_("NearbyLitBraziers", 10)));
        if (tag.m_128441_("Inventory")) {
            itemHandler.deserializeNBT(tag.m_128469_("Inventory"));
        }
        burnTime = tag.m_128451_("BurnTime");
        maxBurnTime = tag.m_128451_("MaxBurnTime");
        // Reads "RitualFuelPower" when present and otherwise falls back to the "RitualFuelEnergy"
        // key.
        ritualFuelPower = tag.m_128441_("RitualFuelPower") ? tag.m_128451_("RitualFuelPower") : tag.m_128451_("RitualFuelEnergy");
        fuelTier = tag.m_128451_("FuelTier");
        ashOutput = tag.m_128451_("AshOutput");
        // A FireMode name that valueOf rejects loads as NONE instead of failing the load.
        try {
            fireMode = RitualFireMode.valueOf(tag.m_128461_("FireMode"));
        } catch (IllegalArgumentException exception) {
            fireMode = RitualFireMode.NONE;
        }
        soulBeingConsumed = tag.m_128471_("SoulBeingConsumed");
        // Normalizes a finished or missing burn so that stale fields never survive loading. No
        // animation plays, because isBurning() is already false here.
        if (burnTime <= 0) {
            clearBurnState();
        }
    }

    /**
     * Writes each position as its own tag with X, Y and Z ints, in list order. loadBlockPosList
     * reads the same layout back.
     */
    private static ListTag saveBlockPosList(List<BlockPos> positions) {
        ListTag listTag = new ListTag();
        for (BlockPos pos : positions) {
            CompoundTag posTag = new CompoundTag();
            posTag.m_128405_("X", pos.m_123341_());
            posTag.m_128405_("Y", pos.m_123342_());
            posTag.m_128405_("Z", pos.m_123343_());
            listTag.add(posTag);
        }
        return listTag;
    }

    private static List<BlockPos> loadBlockPosList(ListTag listTag) {
        List<BlockPos> positions = new ArrayList<>();
        for (int i = 0; i < listTag.size(); i++) {
            CompoundTag posTag = listTag.m_128728_(i);
            positions.add(new BlockPos(posTag.m_128451_("X"), posTag.m_128451_("Y"), posTag.m_128451_("Z")));
        }
        return positions;
    }

    @Override
    public CompoundTag m_5995_() {
        // Builds a fresh tag through the save method so clients receive every saved field.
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
