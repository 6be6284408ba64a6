/*
 * Checks that using each of the mod's workstation blocks on a test server opens the matching
 * server-side menu, and that the in-process client then shows the matching screen. openOn places
 * the block at y 64, z 140 and at an x of its own (0, 4, 8 or 12), then uses it from above, so
 * every block test starts with the player's menu set. Tests then fill slots and tick the server to
 * check processing, or render to check drawn text. Each test ends with m_6915_ on the player, so
 * the next test starts from the same state.
 */
package com.nortevia.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import com.nortevia.IModeTestServer;
import com.nortevia.block.EssenceExtractorBlock;
import com.nortevia.block.entity.EssenceExtractorBlockEntity;
import com.nortevia.block.entity.OssuaryWorkbenchBlockEntity;
import com.nortevia.client.screen.EssenceExtractorScreen;
import com.nortevia.client.screen.HerbDryingRackScreen;
import com.nortevia.client.screen.OssuaryWorkbenchScreen;
import com.nortevia.client.screen.WitchCraftingScreen;
import com.nortevia.item.AncientRemainsItem;
import com.nortevia.item.CursedItemData;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.junit.jupiter.api.Test;

/** Menus open on their blocks on the server; the in-process client opens the matching screen. */
class MenuScreensTest {
    /**
     * startClient rather than start, because the screen assertions read Minecraft's current
     * screen, which is only set when a client runs in the same process.
     */
    private final IModeTestServer game = IModeTestServer.startClient();

    /**
     * Uses the block's centre on its top face with an empty main hand, so an item left in hand by
     * an earlier test does not take part in the use.
     */
    private void openOn(Block block, int x) {
        BlockPos pos = new BlockPos(x, 64, 140);
        game.player.m_284548_().m_7731_(pos, block.m_49966_(), 3);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void theExtractorMenuTakesAFlaskAndHerbsAndItsScreenShowsItsTitle() {
        openOn(ModBlocks.ESSENCE_EXTRACTOR.get(), 0);
        EssenceExtractorMenu menu = assertInstanceOf(EssenceExtractorMenu.class, game.player.f_36096_);
        assertInstanceOf(EssenceExtractorScreen.class, Minecraft.m_91087_().f_91080_);

        // The last nine slots of the menu are taken as the player's hotbar, so size() - 9 is the
        // first hotbar slot and hotbar + 1 the one after it.
        int hotbar = menu.f_38839_.size() - 9;
        menu.m_38853_(hotbar).m_5852_(new ItemStack(Items.f_42590_));
        menu.m_38853_(hotbar + 1).m_5852_(new ItemStack(ModItems.DRIED_NIGHTSHADE.get(), 2));
        // Quick-moving both hotbar stacks is expected to route them into the extractor's own
        // slots, with the two herbs landing together in slot 1.
        menu.m_7648_(game.player, hotbar);
        menu.m_7648_(game.player, hotbar + 1);
        assertEquals(2, menu.m_38853_(1).m_7993_().m_41613_());
        // Exactly PROCESS_TICKS server ticks, which is meant to be one full processing cycle;
        // after it, slot 2 must hold the extract.
        for (int i = 0; i < EssenceExtractorBlockEntity.PROCESS_TICKS; i++) {
            game.server.tick();
        }

        assertEquals(ModItems.NIGHTSHADE_EXTRACT.get(), menu.m_38853_(2).m_7993_().m_41720_());
        // renderFrame returns the strings drawn in one frame, and the title must be among them; on
        // failure the whole list is printed.
        List<String> drawn = Minecraft.m_91087_().renderFrame(0.0F);
        assertTrue(drawn.contains(EssenceExtractorBlock.TITLE.getString()), drawn.toString());
        game.player.m_6915_();
    }

    @Test
    void theWitchWorkbenchOpensItsTwoGridScreen() {
        openOn(ModBlocks.CRAFTING_WORKBENCH.get(), 4);

        assertInstanceOf(WitchCraftingMenu.class, game.player.f_36096_);
        WitchCraftingScreen screen = assertInstanceOf(WitchCraftingScreen.class, Minecraft.m_91087_().f_91080_);

        // Hovering a cursed sword in the first hotbar slot shows its curse in the tooltip.
        Slot hotbar = screen.m_6262_().m_38853_(screen.m_6262_().f_38839_.size() - 9);
        // The curse is rolled from a Random with seed 7, so every run puts the same curse on the
        // sword.
        hotbar.m_5852_(CursedItemData.applyRandomCurse(new ItemStack(Items.f_42383_), new Random(7), 2));
        GuiGraphics graphics = new GuiGraphics();
        // The workbench's 244 by 202 panel is centred in the window.
        screen.m_88315_(graphics, (screen.f_96543_ - 244) / 2 + hotbar.f_40220_ + 8, (screen.f_96544_ - 202) / 2 + hotbar.f_40221_ + 8, 0.0F);
        assertTrue(graphics.drawnStrings().stream().anyMatch(line -> line.startsWith("Cursed Item: ")), graphics.drawnStrings().toString());
        // The empty stack goes back into the slot, so the cursed sword does not stay in the
        // player's hotbar for later tests.
        hotbar.m_5852_(ItemStack.f_41583_);
        game.player.m_6915_();
    }

    @Test
    void theOssuaryWorkbenchIdentifiesUnidentifiedRemainsIntoItsQueue() {
        openOn(ModBlocks.OSSUARY_WORKBENCH.get(), 8);
        OssuaryWorkbenchMenu menu = assertInstanceOf(OssuaryWorkbenchMenu.class, game.player.f_36096_);
        assertInstanceOf(OssuaryWorkbenchScreen.class, Minecraft.m_91087_().f_91080_);

        // Two unidentified remains go straight into slot 0 with no quick-move; after one
        // IDENTIFY_TICKS period exactly one of them must have been used.
        menu.m_38853_(0).m_5852_(new ItemStack(ModItems.UNIDENTIFIED_ANCIENT_REMAINS.get(), 2));
        for (int i = 0; i < OssuaryWorkbenchBlockEntity.IDENTIFY_TICKS; i++) {
            game.server.tick();
        }

        assertEquals(1, menu.m_38853_(0).m_7993_().m_41613_());
        // The identified result is expected at SLOT_QUEUE_START, not in slot 0, where the second
        // unidentified stack stays.
        assertInstanceOf(AncientRemainsItem.class, menu.m_38853_(OssuaryWorkbenchBlockEntity.SLOT_QUEUE_START).m_7993_().m_41720_());
        game.player.m_6915_();
    }

    @Test
    void theDryingRackMenuOpensTheDryingRackScreen() {
        // No block is placed here: the menu is built with null as its third argument, so only the
        // link from this menu type to HerbDryingRackScreen is checked.
        NetworkHooks.openScreen(game.player, new SimpleMenuProvider(
                (id, inventory, player) -> new HerbDryingRackMenu(id, inventory, null), Component.m_237113_("Herb Drying Rack")));

        assertInstanceOf(HerbDryingRackScreen.class, Minecraft.m_91087_().f_91080_);
        game.player.m_6915_();
    }

    @Test
    void theWitchChestOpensTheSixRowChestScreen() {
        openOn(ModBlocks.WITCH_CHEST.get(), 12);

        // m_39265_ on the chest menu must report six rows.
        assertEquals(6, assertInstanceOf(ChestMenu.class, game.player.f_36096_).m_39265_());
        assertInstanceOf(ContainerScreen.class, Minecraft.m_91087_().f_91080_);
        List<String> drawn = Minecraft.m_91087_().renderFrame(0.0F);
        // The title is looked up by its translation key, so the check holds whatever text that key
        // maps to.
        assertTrue(drawn.contains(Component.m_237115_("container.imode.witch_chest").getString()), drawn.toString());
        game.player.m_6915_();
    }
}
