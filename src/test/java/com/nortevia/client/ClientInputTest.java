/*
 * Presses the mod's keys and the use action on the in-process client and checks the effect on the
 * server player's grimoire and open menu. Each test starts holding a grimoire with Fireball and
 * then Wind equipped. Each ends with no screen, the server menu closed and the client player not
 * sneaking, since the world is shared by every test in the JVM.
 */
package com.nortevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.client.screen.GrimoireScreen;
import com.nortevia.menu.GrimoireMenu;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The mod's key mappings and client input handlers, pressed on the in-process client. */
class ClientInputTest {
    private final IModeTestServer game = IModeTestServer.startClient();
    private final Minecraft minecraft = Minecraft.m_91087_();
    private final LocalPlayer local = minecraft.f_91074_;
    private ItemStack grimoire;

    @BeforeEach
    void holdAGrimoireWithTwoSpells() {
        grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        // Spells are learned before they are equipped. Both equips are asserted, so a setup
        // failure shows here and not in a key test.
        GrimoireSpellData.learn(game.player, SpellDefinition.FIREBALL);
        GrimoireSpellData.learn(game.player, SpellDefinition.WIND);
        assertTrue(GrimoireSpellData.equip(game.player, grimoire, SpellDefinition.FIREBALL));
        assertTrue(GrimoireSpellData.equip(game.player, grimoire, SpellDefinition.WIND));
        game.player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        // The client sees the same stack, as the inventory sync would show it.
        local.m_21008_(InteractionHand.MAIN_HAND, grimoire.m_41777_());
    }

    @AfterEach
    void letGo() {
        minecraft.m_91152_(null);
        game.player.m_6915_();
        local.m_20260_(false);
    }

    @Test
    void theNextSpellKeySelectsTheNextSpellOnTheServerAndSyncsTheBookBack() {
        // Period is the next-spell key. Pressed and released before one client tick, it moves the
        // server's selection from Fireball to Wind.
        minecraft.setKey(GLFW.GLFW_KEY_PERIOD, true);
        minecraft.setKey(GLFW.GLFW_KEY_PERIOD, false);
        game.clientTicks(1);

        assertEquals(SpellDefinition.WIND, GrimoireSpellData.selectedRaw(grimoire).orElseThrow());
        // The server's answer reached the client's copy of the book.
        assertEquals(grimoire.m_41783_(), local.m_21205_().m_41783_());

        // Comma steps back, from Wind to Fireball.
        minecraft.setKey(GLFW.GLFW_KEY_COMMA, true);
        minecraft.setKey(GLFW.GLFW_KEY_COMMA, false);
        game.clientTicks(1);
        assertEquals(SpellDefinition.FIREBALL, GrimoireSpellData.selectedRaw(grimoire).orElseThrow());
    }

    @Test
    void sneakUsingTheGrimoireOpensItsMenuInsteadOfCasting() {
        // A plain use goes on to the item's own use.
        assertTrue(minecraft.startUseItem(InteractionHand.MAIN_HAND));
        // Without sneaking, the use must leave the server without a GrimoireMenu open.
        assertFalse(game.player.f_36096_ instanceof GrimoireMenu);

        local.m_20260_(true);

        // While sneaking, the use returns false, the server opens GrimoireMenu, and the client
        // shows GrimoireScreen.
        assertFalse(minecraft.startUseItem(InteractionHand.MAIN_HAND));
        assertInstanceOf(GrimoireMenu.class, game.player.f_36096_);
        assertInstanceOf(GrimoireScreen.class, minecraft.f_91080_);
    }
}
