package com.nortevia.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.HerbDryingRackBlockEntity;
import com.nortevia.block.entity.TrophyPedestalBlockEntity;
import com.nortevia.entity.WitchChairSeatEntity;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Blocks placed in the world and used by the player as the game does it. */
class UsableBlocksTest {
    private final IModeTestServer game = IModeTestServer.start();

    private BlockPos place(Block block, int x) {
        BlockPos pos = new BlockPos(x, 64, 80);
        game.player.m_284548_().m_7731_(pos, block.m_49966_(), 3);
        return pos;
    }

    private int carried(Item item) {
        return game.player.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == item).mapToInt(ItemStack::m_41613_).sum();
    }

    private void use(BlockPos pos, ItemStack held) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, held);
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void theChairSeatsThePlayer() {
        BlockPos chair = place(ModBlocks.WITCH_CHAIR.get(), 100);

        use(chair, ItemStack.f_41583_);

        assertInstanceOf(WitchChairSeatEntity.class, game.player.m_20202_());
        game.player.m_8127_();
    }

    @Test
    void theWitchChestOpensAChestMenuThatTakesItemsAndSpillsThemWhenBroken() {
        BlockPos chest = place(ModBlocks.WITCH_CHEST.get(), 104);

        use(chest, ItemStack.f_41583_);

        ChestMenu menu = assertInstanceOf(ChestMenu.class, game.player.f_36096_);
        int playerSlot = menu.f_38839_.size() - 9;
        menu.m_38853_(playerSlot).m_5852_(new ItemStack(Items.f_42415_, 5));
        menu.m_7648_(game.player, playerSlot);
        assertEquals(5, menu.m_39261_().m_8020_(0).m_41613_());
        game.player.m_6915_();

        game.player.destroyBlock(chest);
        List<ItemEntity> spilled = game.player.m_284548_().m_45976_(ItemEntity.class, new AABB(chest).m_82400_(1.0));
        assertTrue(spilled.stream().anyMatch(drop -> drop.m_32055_().m_41720_() == Items.f_42415_ && drop.m_32055_().m_41613_() == 5));
    }

    @Test
    void theDryingRackTurnsAFreshHerbIntoADriedOne() {
        BlockPos rack = place(ModBlocks.HERB_DRYING_RACK.get(), 108);

        use(rack, new ItemStack(ModItems.NIGHTSHADE_HERB.get()));
        assertInstanceOf(HerbDryingRackBlockEntity.class, game.player.m_284548_().m_7702_(rack));
        for (int i = 0; i < HerbDryingRackBlockEntity.PROCESS_TICKS; i++) {
            game.server.tick();
        }
        use(rack, ItemStack.f_41583_);

        assertEquals(1, carried(ModItems.DRIED_NIGHTSHADE.get()));
    }

    @Test
    void thePedestalHoldsOneOfTheHeldItemAndGivesBackTheLastOnASwap() {
        BlockPos pedestal = place(ModBlocks.TROPHY_PEDESTAL.get(), 112);
        ItemStack diamonds = new ItemStack(Items.f_42415_, 3);

        use(pedestal, diamonds);
        TrophyPedestalBlockEntity stand = (TrophyPedestalBlockEntity) game.player.m_284548_().m_7702_(pedestal);
        assertSame(Items.f_42415_, stand.getStoredItem().m_41720_());
        assertEquals(1, stand.getStoredItem().m_41613_());

        use(pedestal, new ItemStack(Items.f_42416_));
        assertSame(Items.f_42416_, stand.getStoredItem().m_41720_());
        assertTrue(carried(Items.f_42415_) >= 1);
    }

    @Test
    void theCauldronBrewsAHerbInWaterAndBottlesItInAFlask() {
        BlockPos cauldron = place(ModBlocks.WITCH_CAULDRON.get(), 116);

        use(cauldron, new ItemStack(Items.f_42447_));
        assertTrue(game.player.m_284548_().m_8055_(cauldron).m_61143_(WitchCauldronBlock.HAS_WATER));
        use(cauldron, new ItemStack(ModItems.DRIED_NIGHTSHADE.get()));
        for (int i = 0; i < 1200; i++) {
            game.server.tick();
        }
        ItemStack flasks = new ItemStack(ModItems.GLASS_FLASK_EMPTY.get(), 2);
        use(cauldron, flasks);

        assertEquals(1, flasks.m_41613_());
        ItemStack potion = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41782_() && stack.m_41783_().m_128441_(PotioncraftingManager.PRIMARY_TAG)).findFirst().orElseThrow();
        assertEquals("nightshade", potion.m_41783_().m_128461_(PotioncraftingManager.PRIMARY_TAG));
    }

    @Test
    void theBellCallsBatsAndTheDoorOpensAndCloses() {
        BlockPos bell = place(ModBlocks.WITCH_BELL.get(), 120);
        use(bell, ItemStack.f_41583_);
        List<Bat> bats = game.player.m_284548_().m_45976_(Bat.class, new AABB(bell).m_82400_(64.0));
        assertFalse(bats.isEmpty());
        bats.forEach(Bat::m_146870_);

        BlockPos door = place(ModBlocks.MYSTICAL_WITCH_DOOR.get(), 124);
        use(door, ItemStack.f_41583_);
        assertTrue(game.player.m_284548_().m_8055_(door).m_61143_(MysticalWitchDoorBlock.OPEN));
        use(door, ItemStack.f_41583_);
        assertFalse(game.player.m_284548_().m_8055_(door).m_61143_(MysticalWitchDoorBlock.OPEN));
    }

    @Test
    void theCenserBurnsOneHerbAtATimeAndItsSmokeReachesThePlayer() {
        game.player.m_6034_(128.5, 64.0, 81.5);
        BlockPos censer = place(ModBlocks.WITCH_CENSER.get(), 128);
        ItemStack herbs = new ItemStack(ModItems.DRIED_MUGWORT.get(), 2);

        use(censer, herbs);
        use(censer, herbs);
        assertEquals(1, herbs.m_41613_());
        assertTrue(game.player.m_284548_().m_8055_(censer).m_61143_(WitchCenserBlock.BURNING));
        for (int i = 0; i < 40; i++) {
            game.server.tick();
        }
        assertNotNull(game.player.m_21124_(MobEffects.f_19611_));
        game.player.m_284548_().m_7731_(censer, Blocks.f_50016_.m_49966_(), 3);
    }

    @Test
    void aSneakingUseOpensAndClosesTheCoffin() {
        BlockPos coffin = place(ModBlocks.WITCH_COFFIN.get(), 132);
        game.player.m_20260_(true);
        try {
            use(coffin, ItemStack.f_41583_);
            assertTrue(game.player.m_284548_().m_8055_(coffin).m_61143_(WitchCoffinBlock.OPEN));
            use(coffin, ItemStack.f_41583_);
            assertFalse(game.player.m_284548_().m_8055_(coffin).m_61143_(WitchCoffinBlock.OPEN));
        } finally {
            game.player.m_20260_(false);
        }
    }
}
