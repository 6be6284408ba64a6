/*
 * Backs the essence extractor's screen. It has three block slots: a glass vessel input, a dried
 * herb input and an output that only gives items out. These are followed by the player's 36
 * inventory slots, plus two synced integers that are read back as progress and maximum progress.
 * The server passes in the block's own container, data and access. The buffer constructor builds
 * empty ones instead. Shift-clicking sends items between the block slots and the player slots
 * according to their type.
 */
package com.nortevia.menu;

import com.nortevia.potioncraft.HerbProcessing;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModMenus;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Two input slots (glass vessel and dried herb) feeding a single essence
 * output. The output slot refuses all placement, so it is take-only.
 */
public class EssenceExtractorMenu extends AbstractContainerMenu {
    /**
     * Menu slot layout: 0 to 2 are the block slots, 3 to 29 the main inventory and 30 to 38 the
     * hotbar. PLAYER_END is the exclusive end, 3 + 36 = 39.
     */
    private static final int BLOCK_SLOT_COUNT = 3;
    private static final int PLAYER_START = BLOCK_SLOT_COUNT;
    private static final int PLAYER_END = 39;

    private final Container container;
    private final ContainerData data;
    private final ContainerLevelAccess access;

    /**
     * The buffer is not read. The menu gets a fresh three-slot container and a two-value data
     * holder, and the data slots registered at the end of the other constructor keep that holder
     * in step.
     */
    public EssenceExtractorMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        this(id, inventory, new SimpleContainer(BLOCK_SLOT_COUNT), new SimpleContainerData(2), ContainerLevelAccess.f_39287_);
    }

    public EssenceExtractorMenu(int id, Inventory inventory, Container container, ContainerData data, ContainerLevelAccess access) {
        super(ModMenus.ESSENCE_EXTRACTOR_MENU.get(), id);
        // Checks that the supplied container has at least the three slots indexed below, before
        // any slot is built on it.
        m_38869_(container, BLOCK_SLOT_COUNT);
        this.container = container;
        this.data = data;
        this.access = access;

        // Input: glass vessel.
        this.m_38897_(new Slot(container, 0, 80, 39) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return HerbProcessing.isGlassVessel(stack);
            }
        });
        // Input: dried herb.
        this.m_38897_(new Slot(container, 1, 116, 39) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return HerbProcessing.isDriedHerb(stack);
            }

            // Dried herbs stack up to 64 in this slot.
            @Override
            public int m_6641_() {
                return 64;
            }
        });
        // Output: take only.
        this.m_38897_(new Slot(container, 2, 44, 39) {
            @Override
            public boolean m_5857_(ItemStack stack) {
                return false;
            }
        });

        // The main inventory uses container indexes 9 to 35 in three rows, 18 pixels apart,
        // starting at y 136. The hotbar below uses indexes 0 to 8 at y 194, 58 pixels below the
        // first row.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.m_38897_(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, 136 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(inventory, col, 8 + col * 18, 194));
        }

        // Registers both data values, so the progress numbers follow the supplied data.
        this.m_38884_(data);
    }

    /**
     * Data index 0 is the current progress and index 1 the maximum. Both are returned exactly as
     * the data holds them, with no scaling here.
     */
    public int progress() {
        return data.m_6413_(0);
    }

    public int maxProgress() {
        return data.m_6413_(1);
    }

    @Override
    public boolean m_6875_(Player player) {
        // Valid only while the container accepts the player and the access still checks out
        // against the essence extractor block.
        return container.m_6542_(player) && m_38889_(access, player, ModBlocks.ESSENCE_EXTRACTOR.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) {
            return ItemStack.f_41583_;
        }
        ItemStack stack = slot.m_7993_();
        ItemStack original = stack.m_41777_();

        // Block slots, including the output, move into player slots 3 to 38, searching backwards
        // from the last one. Player-side items go only to the single slot for their type. A stack
        // that passes both checks goes to the vessel slot, because that test comes first.
        if (index < BLOCK_SLOT_COUNT) {
            if (!m_38903_(stack, PLAYER_START, PLAYER_END, true)) {
                return ItemStack.f_41583_;
            }
        } else if (HerbProcessing.isGlassVessel(stack)) {
            if (!m_38903_(stack, 0, 1, false)) {
                return ItemStack.f_41583_;
            }
        } else if (HerbProcessing.isDriedHerb(stack)) {
            if (!m_38903_(stack, 1, 2, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            // Anything else in the player inventory is not moved at all.
            return ItemStack.f_41583_;
        }

        // An emptied source slot is cleared, and a partly moved one is only marked changed. If the
        // count did not change, the empty result tells the caller nothing moved, so it stops
        // repeating the move. Otherwise the copy taken before the move is returned.
        if (stack.m_41619_()) {
            slot.m_269060_(ItemStack.f_41583_);
        } else {
            slot.m_6654_();
        }
        if (stack.m_41613_() == original.m_41613_()) {
            return ItemStack.f_41583_;
        }
        slot.m_142406_(player, stack);
        return original;
    }
}
