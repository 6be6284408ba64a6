package com.nortevia.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.nortevia.IModeTestServer;
import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Chalk used on a block's top face draws a glyph above it. */
class ChalkItemTest {
    private final IModeTestServer game = IModeTestServer.start();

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

        assertEquals(InteractionResult.CONSUME, useOn(floor));

        assertInstanceOf(ChalkGlyphBlock.class, level.m_8055_(floor.m_7494_()).m_60734_());
        assertEquals(Direction.UP, level.m_8055_(floor.m_7494_()).m_61143_(ChalkGlyphBlock.FACING));
        assertEquals(1, chalk.m_41773_());
    }

    @Test
    void chalkDrawsNothingOnAGlyphOrIntoAnOccupiedSpace() {
        ServerLevel level = game.player.m_284548_();
        BlockPos floor = new BlockPos(24, 63, 20);
        level.m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
        level.m_7731_(floor.m_7494_(), Blocks.f_50069_.m_49966_(), 3);
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.WHITE_CHALK.get()));
        assertEquals(InteractionResult.FAIL, useOn(floor));

        BlockPos open = new BlockPos(28, 63, 20);
        level.m_7731_(open, Blocks.f_50069_.m_49966_(), 3);
        assertEquals(InteractionResult.CONSUME, useOn(open));
        assertEquals(InteractionResult.FAIL, useOn(open.m_7494_()));
    }
}
