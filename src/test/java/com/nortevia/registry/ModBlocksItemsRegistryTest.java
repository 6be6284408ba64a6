/*
 * Starts the test server, then checks that each entry of the mod's block and item deferred
 * registers is the same instance the Forge registry holds under its id. It then checks that the
 * altar's block item and the altar block point to each other. Last, it checks that every
 * creative-tab entry has an item, that the tab lists white chalk and the altar, and that its icon
 * has an item.
 */
package com.nortevia.registry;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

/** IMode registers the blocks, items and creative tab; the register phase fills them. */
class ModBlocksItemsRegistryTest {
    @Test
    void everyBlockAndItemStandsUnderItsIdWithItsBlockItemAndTabEntry() {
        // Must run before the loops, because RegistryObject.get() fails until registration has
        // filled the entry.
        IModeTestServer.start();

        for (RegistryObject<Block> block : ModBlocks.BLOCKS.getEntries()) {
            assertSame(block.get(), ForgeRegistries.BLOCKS.getValue(block.getId()), block.getId().toString());
        }
        for (RegistryObject<Item> item : ModItems.ITEMS.getEntries()) {
            assertSame(item.get(), ForgeRegistries.ITEMS.getValue(item.getId()), item.getId().toString());
        }
        Item altarItem = ForgeRegistries.ITEMS.getValue(new ResourceLocation("imode", "altar"));
        // The item at imode:altar is cast to BlockItem, and its block must be the ALTAR block,
        // while the block's item must be that same item.
        assertSame(ModBlocks.ALTAR.get(), ((BlockItem) altarItem).m_40614_());
        assertSame(altarItem, ModBlocks.ALTAR.get().m_5456_());

        List<ItemStack> tab = ModCreativeTabs.IMODE_TAB.get().displayItems();
        assertTrue(tab.stream().noneMatch(ItemStack::m_41619_), "a tab entry without an item");
        assertTrue(tab.stream().anyMatch(stack -> stack.m_41720_() == ModItems.WHITE_CHALK.get()));
        assertTrue(tab.stream().anyMatch(stack -> stack.m_41720_() == altarItem));
        assertFalse(ModCreativeTabs.IMODE_TAB.get().icon().m_41619_());
    }
}
