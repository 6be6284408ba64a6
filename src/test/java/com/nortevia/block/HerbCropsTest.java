package com.nortevia.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The mod's crops on farmland: random ticks grow them, breaking them gives their harvest. */
class HerbCropsTest {
    private final IModeTestServer game = IModeTestServer.start();

    private static BlockPos plant(ServerLevel level, BlockPos pos, CropBlock crop) {
        level.m_7731_(pos.m_7495_(), Blocks.f_50093_.m_49966_(), 3);
        level.m_7731_(pos, crop.m_49966_(), 3);
        return pos;
    }

    @Test
    void aMandrakeGrowsToRipeWithRandomTicksAtNight() {
        ServerLevel level = game.player.m_284548_();
        level.m_8615_(18000L);
        BlockPos pos = plant(level, new BlockPos(40, 64, 40), ModBlocks.MANDRAKE_CROP.get());

        for (int i = 0; i < 5000 && level.m_8055_(pos).m_61143_(MandrakeCropBlock.AGE) < MandrakeCropBlock.MAX_AGE; i++) {
            BlockState state = level.m_8055_(pos);
            state.m_60734_().m_213898_(state, level, pos, level.m_213780_());
        }

        assertEquals(MandrakeCropBlock.MAX_AGE, level.m_8055_(pos).m_61143_(MandrakeCropBlock.AGE));
    }

    @Test
    void aNightCropBrokenByDayGivesOnlyItsSeed() {
        ServerLevel level = game.player.m_284548_();
        level.m_8615_(6000L);
        BlockPos pos = plant(level, new BlockPos(50, 64, 50), ModBlocks.NIGHTSHADE_CROP.get());

        assertTrue(level.m_46953_(pos, true, game.player));

        List<ItemEntity> drops = level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(1.0));
        assertEquals(1, drops.size());
        assertEquals(ModItems.NIGHTSHADE_SEEDS.get(), drops.get(0).m_32055_().m_41720_());
        assertEquals(1, drops.get(0).m_32055_().m_41613_());
    }
}
