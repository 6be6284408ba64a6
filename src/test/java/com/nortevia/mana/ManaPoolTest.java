package com.nortevia.mana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The player's mana pool on the server, shown by the client's mana HUD (booted on the client side). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ManaPoolTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    @Order(1)
    void spentManaIsShownOnTheHudAndAPlayerCannotSpendMoreThanTheyHave() {
        ServerPlayer player = game.player;
        // The in-process client is this player (the client part's branch makes joining set this).
        SimpleChannel.clientPlayer = player;
        game.server.tick();
        assertEquals(100, ManaData.get(player));

        assertTrue(ManaData.consume(player, 30));
        assertEquals(70, ManaData.get(player));
        List<String> hud = Minecraft.m_91087_().renderFrame(0.0F);
        assertTrue(hud.contains("70/100  -30"), hud.toString());

        assertFalse(ManaData.consume(player, 71));
        assertEquals(70, ManaData.get(player));
        assertEquals(30, ManaData.add(player, 50), "refills stop at the maximum");
    }

    @Test
    @Order(2)
    void deathEmptiesThePoolAndTheHudIsResent() {
        ServerPlayer respawned = game.server.m_6846_().respawn(game.player, false);
        assertEquals(0, ManaData.get(respawned));
        assertTrue(Minecraft.m_91087_().renderFrame(0.0F).contains("0/100"));
    }
}
