/*
 * Opens the witch workbench as the server player, puts items straight into its slots and reads
 * slot 0 for the crafted result. The first test binds blood to the player and checks that the coin
 * it makes names that player as owner. The second shows that unbound blood, or a second coin,
 * gives nothing. The result is read right after the slots are set, with no tick in between.
 */
package com.nortevia.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.item.BloodIdentityData;
import com.nortevia.menu.WitchCraftingMenu;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The bloodbound coin recipe, loaded from the mod's data pack, crafts on the witch workbench. */
class BloodboundCoinRecipeTest {
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Places a workbench at (x, 64, -40), sets the main hand and uses the block from above; each
     * test passes its own x so it opens its own block.
     */
    private WitchCraftingMenu openWorkbench(int x) {
        BlockPos pos = new BlockPos(x, 64, -40);
        game.player.m_284548_().m_7731_(pos, ModBlocks.CRAFTING_WORKBENCH.get().m_49966_(), 3);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        return assertInstanceOf(WitchCraftingMenu.class, game.player.f_36096_);
    }

    @Test
    void bloodOfAPlayerAndAWeirdCoinCraftACoinBoundToThatPlayer() {
        WitchCraftingMenu menu = openWorkbench(0);
        ItemStack blood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        BloodIdentityData.bindToPlayer(blood, game.player);

        menu.m_38853_(1).m_5852_(blood);
        // Blood in slot 1 and a coin in slot 5 are enough for a result.
        menu.m_38853_(5).m_5852_(new ItemStack(ModItems.WEIRD_COIN.get()));

        ItemStack result = menu.m_38853_(0).m_7993_();
        assertEquals(ModItems.BLOODBOUND_COIN.get(), result.m_41720_());
        // The result's owner must be the UUID of the player the blood was bound to.
        assertEquals(game.player.m_20148_(), BloodIdentityData.getOwnerId(result).orElseThrow());
        game.player.m_6915_();
    }

    @Test
    void unboundBloodOrASecondCoinCraftsNothing() {
        WitchCraftingMenu menu = openWorkbench(4);
        menu.m_38853_(1).m_5852_(new ItemStack(ModItems.PLAYER_BLOOD.get()));
        menu.m_38853_(2).m_5852_(new ItemStack(ModItems.WEIRD_COIN.get()));
        // Unbound blood with one coin crafts nothing.
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_());

        ItemStack blood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        BloodIdentityData.bindToPlayer(blood, game.player);
        menu.m_38853_(1).m_5852_(blood);
        menu.m_38853_(3).m_5852_(new ItemStack(ModItems.WEIRD_COIN.get()));
        // Bound blood with coins in slots 2 and 3 still crafts nothing, so a second coin blocks
        // the recipe.
        assertTrue(menu.m_38853_(0).m_7993_().m_41619_());
        game.player.m_6915_();
    }
}
