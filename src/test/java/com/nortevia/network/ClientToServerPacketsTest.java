/*
 * Sends server-bound packets through the networking channel while a client session runs, then
 * checks the server-side objects each packet should change. Each test first sets up the state a
 * handler checks: an open lectern screen, a contract in the main hand, or an open grimoire menu.
 * It also sends one packet without that state, with a value the handler refuses or with an
 * outdated menu id, so it shows both that the edit lands and that it is refused otherwise.
 * closeMenus runs after every test so one test's open menu, screen or held item cannot satisfy the
 * next test's precondition.
 */
package com.nortevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.client.screen.GrimoireScreen;
import com.nortevia.client.screen.MagicLecternScreen;
import com.nortevia.client.screen.RiteBookScreen;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.menu.GrimoireMenu;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.network.packet.SelectSetTermsBuffC2SPacket;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What the client's screens send to the server changes the server's state as the handlers say. */
class ClientToServerPacketsTest {
    /**
     * JUnit makes a new test instance per test method, so this initializer runs before each test;
     * the tests read both game.player on the server side and the Minecraft client, so both sides
     * must be running.
     */
    private final IModeTestServer game = IModeTestServer.startClient();
    private final Minecraft minecraft = Minecraft.m_91087_();

    @AfterEach
    void closeMenus() {
        game.player.m_6915_();
        minecraft.m_91152_(null);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    /**
     * Every server-bound packet here goes through RITUAL_FX_CHANNEL, and the assertions right
     * after each send expect the handler to have run by the time sendToServer returns.
     */
    private static void send(Object packet) {
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(packet);
    }

    @Test
    void lecternDraftEditsReachOnlyTheLecternWhoseMenuIsOpen() {
        ServerLevel level = game.server.m_129783_();
        BlockPos pos = new BlockPos(2, 64, 2);
        BlockState state = ModBlocks.MAGIC_LECTERN.get().m_49966_();
        level.m_7731_(pos, state, 3);
        // The block entity is built through the block's EntityBlock factory and added to the
        // level, so the cast on the next line finds a MagicLecternBlockEntity at pos.
        level.m_151523_(((EntityBlock) state.m_60734_()).m_142194_(pos, state));
        MagicLecternBlockEntity lectern = (MagicLecternBlockEntity) level.m_7702_(pos);

        // With no lectern menu open the edit is dropped.
        send(UpdateMagicLecternDraftC2SPacket.name(pos, "Ember"));
        assertEquals("", lectern.spellName());

        // Using the lectern at its centre from above opens MagicLecternScreen on the client, and
        // only after that are the draft edits below accepted.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertInstanceOf(MagicLecternScreen.class, minecraft.f_91080_);
        send(UpdateMagicLecternDraftC2SPacket.name(pos, "Ember"));
        send(UpdateMagicLecternDraftC2SPacket.tradeoff(pos, 5_000));
        send(UpdateMagicLecternDraftC2SPacket.canvasPan(pos, 40, 60));

        assertEquals("Ember", lectern.spellName());
        // The tradeoff was sent as 5_000 but reads back as 1_000, so the handler caps the value
        // instead of storing it as sent.
        assertEquals(1_000, lectern.tradeoff());
        assertEquals(40, lectern.panX());
        assertEquals(60, lectern.panY());
    }

    @Test
    void contractTermsChangeOnlyToAnAllowedBuffAndReopenTheContract() {
        ItemStack contract = new ItemStack(ModItems.CONTRACT.get());
        // The packet names no item, so the contract must be prepared and held in the main hand
        // before the packet is sent.
        ReworkedContractData.prepareSetTerms(contract, 2, "max_health");
        game.player.m_21008_(InteractionHand.MAIN_HAND, contract);

        send(new SelectSetTermsBuffC2SPacket("night_vision", null));
        assertEquals("night_vision", contract.m_41783_().m_128461_(ReworkedContractData.SET_TERMS_SELECTED_BUFF_TAG));
        // An accepted choice also opens RiteBookScreen on the client, which is the reopening the
        // test name refers to.
        assertInstanceOf(RiteBookScreen.class, minecraft.f_91080_);

        send(new SelectSetTermsBuffC2SPacket("flight", null));
        // flight is refused, and the earlier choice night_vision stays in the tag rather than
        // being cleared or overwritten.
        assertEquals("night_vision", contract.m_41783_().m_128461_(ReworkedContractData.SET_TERMS_SELECTED_BUFF_TAG));
    }

    @Test
    void aMenuActionRunsInTheOpenMenuAndAStaleOneIsIgnored() {
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.learn(game.player, SpellDefinition.FIREBALL);
        assertTrue(GrimoireSpellData.equip(game.player, grimoire, SpellDefinition.FIREBALL));
        game.player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        // The client player holds a copy of the grimoire, and m_20260_ is true only for the
        // duration of startUseItem; the test then checks both the client GrimoireScreen and the
        // server GrimoireMenu.
        minecraft.f_91074_.m_21008_(InteractionHand.MAIN_HAND, grimoire.m_41777_());
        minecraft.f_91074_.m_20260_(true);
        minecraft.startUseItem(InteractionHand.MAIN_HAND);
        minecraft.f_91074_.m_20260_(false);
        GrimoireScreen screen = assertInstanceOf(GrimoireScreen.class, minecraft.f_91080_);
        // The server menu's id is read here so the stale packet can use containerId + 1, an id
        // that matches no open menu.
        int containerId = assertInstanceOf(GrimoireMenu.class, game.player.f_36096_).f_38840_;

        // An action for a menu the player no longer has open does nothing.
        send(new IModeMenuActionC2SPacket(containerId + 1, GrimoireMenu.CLEAR_SLOT_BASE));
        assertTrue(GrimoireSpellData.isEquipped(grimoire, "fireball"));

        // The accepted action takes its id from the client screen's menu, which matches the
        // server's open menu; CLEAR_SLOT_BASE with no offset clears slot 0, where FIREBALL was
        // equipped.
        send(new IModeMenuActionC2SPacket(screen.m_6262_().f_38840_, GrimoireMenu.CLEAR_SLOT_BASE));
        assertEquals("", GrimoireSpellData.equippedIdAt(grimoire, 0));
    }
}
