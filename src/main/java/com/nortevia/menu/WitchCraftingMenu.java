/*
 * Builds a menu of two 3x3 crafting grids, each feeding its own result slot, above the player's 36
 * inventory slots. On the server, a change to either grid recomputes only that grid's result from
 * the first matching crafting recipe and pushes it to the client. Shift-clicks move stacks by
 * fixed slot ranges, and closing the menu hands both grids' contents back.
 */
package com.nortevia.menu;

import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModMenus;

import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeType;

/**
 * Witch Crafting UI: TWO full 3x3 crafting grids side by side, each with its
 * own result slot, plus a shared player inventory.
 */
public class WitchCraftingMenu extends AbstractContainerMenu {

    /**
     * These menu slot indices hold only because the constructor adds slots in this order: result
     * A, nine grid A slots, result B, nine grid B slots, then 27 inventory and 9 hotbar slots.
     */
    private static final int RESULT_A = 0;
    private static final int GRID_A_START = 1;
    private static final int GRID_A_END = 10; // exclusive
    private static final int RESULT_B = 10;
    private static final int GRID_B_START = 11;
    private static final int GRID_B_END = 20; // exclusive
    private static final int PLAYER_START = 20;
    private static final int PLAYER_END = 56; // exclusive (27 inv + 9 hotbar)

    private final ContainerLevelAccess access;
    private final Player player;

    private final CraftingContainer gridA = new TransientCraftingContainer(this, 3, 3);
    private final CraftingContainer gridB = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer resultA = new ResultContainer();
    private final ResultContainer resultB = new ResultContainer();

    public WitchCraftingMenu(int containerId, Inventory playerInventory, FriendlyByteBuf data) {
        // The buffer is never read. Grid results and the close-time return only happen if m_39292_
        // of the access passed here runs its callback.
        this(containerId, playerInventory, ContainerLevelAccess.f_39287_);
    }

    public WitchCraftingMenu(int containerId, Inventory playerInventory, ContainerLevelAccess access) {
        super(ModMenus.WITCH_CRAFTING_MENU.get(), containerId);
        this.access = access;
        this.player = playerInventory.f_35978_;

        // Grid A (left side)
        this.m_38897_(new ResultSlot(playerInventory.f_35978_, gridA, resultA, RESULT_A, 93, 46));
        addGrid(gridA, 16, 28);

        // Grid B (right side)
        this.m_38897_(new ResultSlot(playerInventory.f_35978_, gridB, resultB, 0, 215, 46));
        addGrid(gridB, 138, 28);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices run from 9 to 35: row 1, col 2 gives 2 + 9 + 9 = 20, drawn at
                // x 77, y 136.
                this.m_38897_(new Slot(playerInventory, col + row * 9 + 9, 41 + col * 18, 118 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            this.m_38897_(new Slot(playerInventory, col, 41 + col * 18, 176));
        }
    }

    private void addGrid(CraftingContainer grid, int startX, int startY) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                this.m_38897_(new Slot(grid, col + row * 3, startX + col * 18, startY + row * 18));
            }
        }
    }

    @Override
    public void m_6199_(Container container) {
        access.m_39292_((level, pos) -> {
            // Only the changed grid is recomputed, and a client level becomes null so updateResult
            // returns at once.
            if (container == gridA) {
                updateResult(level instanceof ServerLevel s ? s : null, gridA, resultA, RESULT_A);
            } else if (container == gridB) {
                updateResult(level instanceof ServerLevel s ? s : null, gridB, resultB, RESULT_B);
            }
        });
    }

    private void updateResult(ServerLevel level, CraftingContainer grid, ResultContainer result, int firstSlot) {
        if (level == null || !(player instanceof ServerPlayer sp)) return;
        ItemStack output = ItemStack.f_41583_;

        Optional<CraftingRecipe> recipe = level.m_7465_()
                .m_44015_(RecipeType.f_44107_, grid, level);
        // Output stays empty unless a recipe matches and result.m_40135_ accepts it for this
        // player. The assembled stack is also dropped if m_246617_ rejects it for the level's
        // m_246046_().
        if (recipe.isPresent() && result.m_40135_(level, sp, recipe.get())) {
            ItemStack assembled = recipe.get().m_5874_(grid, level.m_9598_());
            if (assembled.m_246617_(level.m_246046_())) output = assembled;
        }

        result.m_6836_(0, output);
        m_150404_(firstSlot, output);

        // Explicit packet so the client-side result slot is guaranteed to update.
        sp.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(this.f_38840_, this.m_182425_(), firstSlot, output));
    }

    @Override
    public boolean m_6875_(Player player) {
        return m_38889_(access, player, ModBlocks.CRAFTING_WORKBENCH.get());
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        Slot slot = f_38839_.get(index);
        if (!slot.m_6657_()) return ItemStack.f_41583_;
        ItemStack stack = slot.m_7993_();
        ItemStack copy = stack.m_41777_();

        if (index == RESULT_A || index == RESULT_B) {
            // The reverse flag fills hotbar slots 47 to 55 before the main inventory. m_40234_
            // then receives the moved stack and the original.
            if (!m_38903_(stack, PLAYER_START, PLAYER_END, true)) return ItemStack.f_41583_;
            slot.m_40234_(stack, copy);
        } else if (index >= PLAYER_START) {
            // Grid B is tried only if nothing at all merged into grid A.
            if (!m_38903_(stack, GRID_A_START, GRID_A_END, false)
                    && !m_38903_(stack, GRID_B_START, GRID_B_END, false)) {
                return ItemStack.f_41583_;
            }
        } else {
            if (!m_38903_(stack, PLAYER_START, PLAYER_END, false)) return ItemStack.f_41583_;
        }

        if (stack.m_41619_()) slot.m_269060_(ItemStack.f_41583_); else slot.m_6654_();
        // An unchanged count means nothing moved, and returning empty stops the caller from
        // repeating the move.
        if (stack.m_41613_() == copy.m_41613_()) return ItemStack.f_41583_;
        slot.m_142406_(player, stack);
        return copy;
    }

    @Override
    public void m_6877_(Player player) {
        super.m_6877_(player);
        access.m_39292_((level, pos) -> {
            this.m_150411_(player, gridA);
            this.m_150411_(player, gridB);
        });
    }

    @Override
    public boolean m_5882_(ItemStack stack, Slot slot) {
        // Excluding result slots keeps double-click gathering from pulling crafted outputs.
        return slot.f_40218_ != resultA && slot.f_40218_ != resultB && super.m_5882_(stack, slot);
    }
}
