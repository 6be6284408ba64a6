/*
 * Opens screens on the in-process client the way the server does, through a command or a held
 * item, then reads the strings one rendered frame returns. After each test the screen is cleared
 * and the main hand emptied, because every test in the JVM shares the server and its player.
 */
package com.nortevia.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.client.screen.CodexScreen;
import com.nortevia.client.screen.DeathKnellScreen;
import com.nortevia.client.screen.IModeStatusScreen;
import com.nortevia.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Screens the server opens on the in-process client through its packets, and what they show. */
class ClientScreensTest {
    private final IModeTestServer game = IModeTestServer.startClient();
    private final Minecraft minecraft = Minecraft.m_91087_();

    @AfterEach
    void closeScreen() {
        minecraft.m_91152_(null);
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }

    private List<String> frame() {
        return minecraft.renderFrame(0.0F);
    }

    @Test
    void theStatusCommandOpensTheStatusPageWithThePlayersValues() {
        // run sends the command as the player and then ticks the server 20 times before the screen
        // is checked.
        game.run("/imode status");

        assertInstanceOf(IModeStatusScreen.class, minecraft.f_91080_);
        List<String> drawn = frame();
        assertTrue(drawn.contains("Player"), drawn::toString);
        // Spawn lies in zone 0; the player has full health and mana.
        assertTrue(drawn.contains("Zone 0"), drawn::toString);
        assertTrue(drawn.contains("20.0 / 20.0"), drawn::toString);
        assertTrue(drawn.contains("100 / 100"), drawn::toString);
    }

    @Test
    void readingTheCodexOpensTheCodexScreen() {
        // RITE_BOOK_0 is the item whose use must open the codex.
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RITE_BOOK_0.get()));
        game.player.useItem(InteractionHand.MAIN_HAND);

        assertInstanceOf(CodexScreen.class, minecraft.f_91080_);
        List<String> drawn = frame();
        assertTrue(drawn.contains("THE CODEX"), drawn::toString);
        assertTrue(drawn.contains("Getting Started"), drawn::toString);
    }

    @Test
    void theDeathKnellScreenSendsItsCommandsAndShowsTheServersAnswer() {
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        game.player.useItem(InteractionHand.MAIN_HAND);

        assertInstanceOf(DeathKnellScreen.class, minecraft.f_91080_);
        // The screen must first show a guard radius of 12.
        assertTrue(frame().contains("Guard radius: 12 blocks"), frame()::toString);

        // The radius button goes to the server, which cycles the radius and reopens the screen.
        AbstractWidget radius = minecraft.f_91080_.widgets().stream()
                .filter(w -> w.m_6035_().getString().startsWith("Radius: ")).findFirst().orElseThrow();
        minecraft.f_91080_.m_6375_(radius.m_252754_() + 1, radius.m_252907_() + 1, 0);

        // One press moves the radius from 12 to 20, as the reopened screen shows.
        assertTrue(frame().contains("Guard radius: 20 blocks"), frame()::toString);
    }
}
