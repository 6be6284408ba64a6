package com.nortevia.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.registry.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import java.util.List;

import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A signed contract enforced when its signer dies on the stand-in server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContractEnforcementTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
    @Order(1)
    void breakingTheWallUnderAPlacedSignedContractIsCountedByTheCollector() {
        ServerPlayer player = game.player;
        var level = player.m_284548_();
        BlockPos support = new BlockPos(20, 64, 20);
        level.m_7731_(support, Blocks.f_50069_.m_49966_(), 3);
        BlockPos placed = support.m_121945_(Direction.NORTH);
        BlockState state = ModBlocks.CONTRACT_BLOCK.get().m_49966_().m_61124_(ContractBlock.FACING, Direction.NORTH);
        level.m_7731_(placed, state, 3);
        if (!(level.m_7702_(placed) instanceof ContractBlockEntity)) {
            level.m_151523_(new ContractBlockEntity(placed, state));
        }
        ItemStack contract = ContractData.makeUnsigned(new ItemStack(ModItems.CONTRACT.get()), "iron_skin", new CompoundTag());
        ContractData.activate(contract, player.m_20148_(), "Player", System.currentTimeMillis(), 0L, level, placed);
        ((ContractBlockEntity) level.m_7702_(placed)).setContractStack(contract);

        List<String> shown = game.act(() -> player.destroyBlock(support), 1);

        assertTrue(shown.contains("Contract support broken. The Collector is counting it."), shown.toString());
        assertEquals(1, player.getPersistentData().m_128451_("iModeBrokenContractCount"));
        assertEquals(10, player.getPersistentData().m_128451_("iModeCollectorRisk"));
    }

    @Test
    @Order(2)
    void aSignersDeathTearsTheirContractAndTheCollectorCountsIt() {
        ServerPlayer player = game.player;
        ItemStack contract = ContractData.makeUnsigned(new ItemStack(ModItems.CONTRACT.get()), "iron_skin", new CompoundTag());
        ContractData.activate(contract, player.m_20148_(), "Player", System.currentTimeMillis(), 0L,
                player.m_284548_(), BlockPos.f_121853_);
        player.m_150109_().m_36054_(contract);
        ItemStack carried = player.m_150109_().f_35974_.stream().filter(ContractData::isActive).findFirst().orElseThrow();

        player.m_6469_(player.m_284548_().m_269111_().m_269264_(), 1000.0F);

        assertFalse(player.m_6084_());
        assertTrue(ReworkedContractData.isBroken(carried));
        assertEquals(2, player.getPersistentData().m_128451_("iModeBrokenContractCount"));
        assertEquals(20, player.getPersistentData().m_128451_("iModeCollectorRisk"));
    }
}
