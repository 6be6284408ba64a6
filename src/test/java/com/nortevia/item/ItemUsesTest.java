/*
 * Drives mod items through the player's own use calls and checks what each leaves in the level, in
 * the held stack or on the player. Block uses go through useOn, which aims a hit with Direction.UP
 * at a position and hands it to useItemOn; air uses call useItem directly. The floor helper and
 * the hand-built positions give each test its own x coordinate, so the blocks one test places sit
 * apart from another's. The blood tests end by resetting the main hand and the blood they made, so
 * later tests don't find those stacks.
 */
package com.nortevia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.nortevia.IModeTestServer;
import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Items used by the player as the game does it: on a block, or in the air. */
class ItemUsesTest {
    /**
     * Each test instance takes its handle from IModeTestServer.start(), and every check reaches
     * the level, hands and inventory through game.player.
     */
    private final IModeTestServer game = IModeTestServer.start();

    /**
     * Writes Blocks.f_50069_ at (x, 63, 30) and returns that position; z 30 keeps these positions
     * apart from the z 20 ones the chalk tests build by hand.
     */
    private BlockPos floor(int x) {
        BlockPos pos = new BlockPos(x, 63, 30);
        game.player.m_284548_().m_7731_(pos, Blocks.f_50069_.m_49966_(), 3);
        return pos;
    }

    /**
     * Always uses the main hand and returns the InteractionResult unchanged, so tests can assert
     * CONSUME or FAIL on it directly.
     */
    private InteractionResult useOn(BlockPos pos) {
        return game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    @Test
    void chalkDrawsAGlyphFacingUpAndWearsOneUse() {
        ServerLevel level = game.player.m_284548_();
        BlockPos floor = new BlockPos(20, 63, 20);
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        ItemStack chalk = new ItemStack(ModItems.WHITE_CHALK.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, chalk);

        // CONSUME is the result of a use that went through; the next checks confirm the glyph and
        // the wear it left.
        assertEquals(InteractionResult.CONSUME, useOn(floor));

        assertInstanceOf(ChalkGlyphBlock.class, level.m_8055_(floor.m_7494_()).m_60734_());
        assertEquals(Direction.UP, level.m_8055_(floor.m_7494_()).m_61143_(ChalkGlyphBlock.FACING));
        // One use worn: the value read by m_41773_ goes from 0 on the new stack to 1.
        assertEquals(1, chalk.m_41773_());
    }

    @Test
    void chalkDrawsNothingOnAGlyphOrIntoAnOccupiedSpace() {
        ServerLevel level = game.player.m_284548_();
        BlockPos floor = new BlockPos(24, 63, 20);
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        // This second block fills floor.m_7494_(), the space the glyph would take, so the first
        // use must come back FAIL.
        level.m_7731_(floor.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHITE_CHALK.get()));
        assertEquals(InteractionResult.FAIL, useOn(floor));

        BlockPos open = new BlockPos(28, 63, 20);
        level.m_7731_(open, Blocks.f_50069_.m_49966_(), 3);
        // A fresh floor with nothing on it accepts a glyph; aiming the chalk at that glyph's own
        // position then gives FAIL, so chalk draws nothing on a glyph.
        assertEquals(InteractionResult.CONSUME, useOn(open));
        assertEquals(InteractionResult.FAIL, useOn(open.m_7494_()));
    }

    @Test
    void saltLaysASaltLineAndWearsOneUse() {
        BlockPos floor = floor(40);
        ItemStack salt = new ItemStack(ModItems.SALT.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, salt);

        assertEquals(InteractionResult.CONSUME, useOn(floor));

        assertSame(ModBlocks.SALT_LINE.get(), game.player.m_284548_().m_8055_(floor.m_7494_()).m_60734_());
        // As with chalk, one salt line costs one use: 0 to 1.
        assertEquals(1, salt.m_41773_());
    }

    @Test
    void infiniteDirtPlacesDirtAndIsNeverUsedUp() {
        BlockPos floor = floor(44);
        ItemStack dirt = new ItemStack(ModItems.INFINITE_DIRT.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, dirt);

        // The second use targets the block the first one placed, so the dirt stacks up to
        // floor.m_6630_(2).
        useOn(floor);
        useOn(floor.m_7494_());

        assertSame(Blocks.f_50493_, game.player.m_284548_().m_8055_(floor.m_6630_(2)).m_60734_());
        // The count staying at 1 after two placements shows that neither use took anything from
        // the stack.
        assertEquals(1, dirt.m_41613_());
    }

    @Test
    void aSneakingUseOfTheCoordinateStoneRemembersAPlaceThenBindsTwoCorners() {
        ItemStack stone = new ItemStack(ModItems.COORDINATE_STONE.get());
        game.player.m_21008_(InteractionHand.MAIN_HAND, stone);
        // Sneaking is switched on before the uses; the finally block switches it off, so a failed
        // assertion can't leave the player sneaking for later tests.
        game.player.m_20260_(true);
        try {
            // Each sneaking use moves the stone one step: the first records (48, 63, 30) as the
            // purple target, the second records (52, 63, 30) as the second corner and turns CYAN,
            // and the third turns GREY.
            useOn(floor(48));
            assertEquals(CoordinateStoneMode.PURPLE, CoordinateStoneItem.getMode(stone));
            assertEquals(new BlockPos(48, 63, 30), CoordinateStoneItem.getPurpleTarget(stone).orElseThrow().targetPos());

            useOn(floor(52));
            assertEquals(CoordinateStoneMode.CYAN, CoordinateStoneItem.getMode(stone));
            assertEquals(new BlockPos(52, 63, 30), CoordinateStoneItem.getSecondCorner(stone).orElseThrow().targetPos());

            useOn(floor(56));
            assertEquals(CoordinateStoneMode.GREY, CoordinateStoneItem.getMode(stone));
        } finally {
            game.player.m_20260_(false);
        }
    }

    @Test
    void aBrewedWitchPotionIsDrunkOverItsUseTimeAndLeavesAFlask() {
        // The same NIGHTSHADE map of concentration 2 goes both to calculate, which gives the
        // effect values, and to createPotionStack with no extra ingredients.
        ItemStack potion = PotioncraftingManager.createPotionStack(
                PotioncraftingManager.calculate(Map.of(PotioncraftingManager.Herb.NIGHTSHADE, 2)),
                Map.of(PotioncraftingManager.Herb.NIGHTSHADE, 2), List.of());
        game.player.m_21008_(InteractionHand.MAIN_HAND, potion);

        game.player.useItem(InteractionHand.MAIN_HAND);
        // Thirty-two server ticks run after useItem so the drink it started has time to finish
        // before the checks.
        for (int i = 0; i < 32; i++) {
            game.server.tick();
        }

        // Concentration 2: 20 * (35 + 2 * 5) ticks.
        assertEquals(900, game.player.m_21124_(MobEffects.f_19614_).m_19557_());
        // Once the potion is drunk, the main hand holds GLASS_FLASK_EMPTY in its place.
        assertSame(ModItems.GLASS_FLASK_EMPTY.get(), game.player.m_21120_(InteractionHand.MAIN_HAND).m_41720_());
    }

    @Test
    void markedBloodBindsAWeirdCoinHeldInTheOtherHand() {
        ItemStack blood = new ItemStack(ModItems.PLAYER_BLOOD.get());
        // The blood is bound to this player before the coin is used, so the coin can take the
        // player's id from it.
        BloodIdentityData.bindToPlayer(blood, game.player);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WEIRD_COIN.get()));
        game.player.m_21008_(InteractionHand.OFF_HAND, blood);

        // The coin is used from the main hand while the marked blood sits in the off hand.
        assertEquals(InteractionResult.CONSUME, game.player.useItem(InteractionHand.MAIN_HAND));

        // The bound coin is searched for across f_35974_, not in one hand, so the check holds
        // wherever the new coin lands.
        ItemStack coin = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41720_() == ModItems.BLOODBOUND_COIN.get()).findFirst().orElseThrow();
        assertEquals(game.player.m_20148_(), BloodIdentityData.getOwnerId(coin).orElseThrow());
        // An empty off hand shows the blood was spent on the binding.
        assertTrue(game.player.m_21120_(InteractionHand.OFF_HAND).m_41619_());
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    @Test
    void theBindingNeedleDrawsThePlayersOwnMarkedBloodOncePerCooldown() {
        // Health starts at the maximum so the later check that it fell below the maximum proves
        // the needle took health.
        game.player.m_21153_(game.player.m_21233_());
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.BINDING_NEEDLE.get()));

        // Two uses back to back: the cooldown must stop the second, so afterwards exactly one
        // blood stack of count 1 exists.
        game.player.useItem(InteractionHand.MAIN_HAND);
        game.player.useItem(InteractionHand.MAIN_HAND);

        List<ItemStack> blood = game.player.m_150109_().f_35974_.stream()
                .filter(stack -> stack.m_41720_() == ModItems.PLAYER_BLOOD.get()).toList();
        assertEquals(1, blood.size());
        assertEquals(1, blood.get(0).m_41613_());
        assertEquals(game.player.m_20148_(), BloodIdentityData.getOwnerId(blood.get(0)).orElseThrow());
        assertTrue(game.player.m_21223_() < game.player.m_21233_());
        // The drawn blood's count is set to zero and the hand reset, so no stray blood stays in
        // the inventory.
        blood.get(0).m_41764_(0);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }
}
