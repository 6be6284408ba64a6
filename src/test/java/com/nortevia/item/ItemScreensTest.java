/*
 * Checks that using the codex or the death knell in a client-backed test server opens the matching
 * screen, by reading the client's current screen and the text lines one rendered frame returns.
 * The knell test also uses it while sneaking to cycle its command scope, checks the chat line that
 * game.act collects, and then uses it normally again to see the new scope drawn. Both tests close
 * the screen at the end so that the next test starts with none open.
 */
package com.nortevia.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.client.screen.CodexScreen;
import com.nortevia.client.screen.DeathKnellScreen;
import com.nortevia.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Items whose use opens a screen: the server sends it, the in-process client shows it. */
class ItemScreensTest {
    /**
     * startClient rather than start gives these tests an in-process client whose screens and drawn
     * text they can read.
     */
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void theCodexOpensItsBookScreenWithItsPages() {
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.RITE_BOOK_0.get()));

        game.player.useItem(InteractionHand.MAIN_HAND);

        assertInstanceOf(CodexScreen.class, Minecraft.m_91087_().f_91080_);
        List<String> drawn = Minecraft.m_91087_().renderFrame(0.0F);
        // Both the title and a page heading must appear in the same frame, so the screen must have
        // received its pages as well as opened.
        assertTrue(drawn.contains("THE CODEX") && drawn.contains("Getting Started"), drawn.toString());
        Minecraft.m_91087_().m_91152_(null);
    }

    @Test
    void theDeathKnellOpensItsCommandScreenAndASneakingUseCyclesItsScope() {
        game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DEATH_KNELL.get()));
        game.act(() -> game.player.useItem(InteractionHand.MAIN_HAND), 6);
        assertInstanceOf(DeathKnellScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(Minecraft.m_91087_().renderFrame(0.0F).contains("Scope: All"));

        // While sneaking, the use cycles the scope instead of opening the screen, moving it from
        // "All" to "Nearby".
        game.player.m_20260_(true);
        List<String> shown = game.act(() -> game.player.useItem(InteractionHand.MAIN_HAND), 6);
        game.player.m_20260_(false);
        assertTrue(shown.toString().contains("Command scope: Nearby."), shown.toString());

        // A plain use opens the screen again, so the changed scope can be read from a newly drawn
        // frame.
        game.act(() -> game.player.useItem(InteractionHand.MAIN_HAND), 0);
        List<String> after = Minecraft.m_91087_().renderFrame(0.0F);
        assertTrue(after.contains("Scope: Nearby"), after.toString());
        Minecraft.m_91087_().m_91152_(null);
        // This class has no after-each cleanup, so the test empties the hand itself.
        game.player.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
    }
}
