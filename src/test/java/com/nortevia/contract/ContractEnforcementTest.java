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

import org.junit.jupiter.api.Test;

/** A signed contract enforced when its signer dies on the stand-in server. */
class ContractEnforcementTest {
    private final IModeTestServer game = IModeTestServer.start();

    @Test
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
        assertEquals(1, player.getPersistentData().m_128451_("iModeBrokenContractCount"));
        assertEquals(10, player.getPersistentData().m_128451_("iModeCollectorRisk"));
    }
}
