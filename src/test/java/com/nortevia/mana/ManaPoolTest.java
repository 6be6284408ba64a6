/*
 * Follows one player's mana from the server store, ManaData, to the lines the client's renderFrame
 * returns, through spending, a spell toggle, a respawn and an altar. The methods run in the @Order
 * sequence given, and test 4 takes the player from the server's player list rather than
 * game.player, after test 3's respawn.
 */
package com.nortevia.mana;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;

import net.minecraft.client.Minecraft;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import com.nortevia.registry.ModBlocks;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluids;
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
        // The in-process client is this player, as joining the level made it.
        SimpleChannel.clientPlayer = player;
        // One server tick runs before the first read; the pool then holds its full 100.
        game.server.tick();
        assertEquals(100, ManaData.get(player));

        assertTrue(ManaData.consume(player, 30));
        assertEquals(70, ManaData.get(player));
        List<String> hud = Minecraft.m_91087_().renderFrame(0.0F);
        // The HUD line carries value, maximum and the last change: spending 30 from 100 shows
        // "70/100  -30".
        assertTrue(hud.contains("70/100  -30"), hud.toString());

        // 71 is one more than the 70 held, so consume returns false and leaves the pool at 70.
        assertFalse(ManaData.consume(player, 71));
        assertEquals(70, ManaData.get(player));
        // add returns what it actually added: 70 plus 50 would pass 100, so only 30 goes in.
        assertEquals(30, ManaData.add(player, 50), "refills stop at the maximum");
    }

    @Test
    @Order(2)
    void coldFeetToggledWithItsSpellEquippedCostsManaAndLetsTheClientPlayerStandOnLava() {
        ServerPlayer player = game.player;
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        // The spell is learned, equipped in the grimoire, and the grimoire is handed to m_36054_
        // before the toggle tag is set.
        GrimoireSpellData.learn(player, SpellDefinition.COLD_FEET);
        assertTrue(GrimoireSpellData.equip(player, grimoire, SpellDefinition.COLD_FEET));
        player.m_150109_().m_36054_(grimoire);
        // Mana is set to 100 here so the cost check doesn't depend on what test 1 left.
        ManaData.set(player, 100);
        player.getPersistentData().m_128379_(ManaEvents.COLD_FEET_TOGGLED_TAG, true);

        game.run("/imode damagelog");

        assertTrue(player.getPersistentData().m_128471_(ManaEvents.COLD_FEET_ACTIVE_TAG));
        // One second of cold feet takes the 100 set above down to 80.
        assertEquals(80, ManaData.get(player), "one second of cold feet costs 20 mana");
        // The client's own player now gets true for lava, showing the active flag reached the
        // client side.
        assertTrue(Minecraft.m_91087_().f_91074_.m_203441_(Fluids.f_76195_.m_76145_()));
    }

    @Test
    @Order(3)
    void deathEmptiesThePoolAndTheHudIsResent() {
        ServerPlayer respawned = game.server.m_6846_().respawn(game.player, false);
        // The player that respawn returns starts with 0 mana, and the next frame shows 0/100, so
        // the new value was sent to the client.
        assertEquals(0, ManaData.get(respawned));
        assertTrue(Minecraft.m_91087_().renderFrame(0.0F).contains("0/100"));
    }

    @Test
    @Order(4)
    void anAltarFillsWhileAPlayerIsNearAndPaysForHisCostsFirst() {
        ServerPlayer player = game.server.m_6846_().m_11314_().get(0);
        ServerLevel level = player.m_284548_();
        // The altar sits at x 1000, well away from the positions other tests use.
        BlockPos altar = new BlockPos(1000, 64, 0);
        level.m_7731_(altar, ModBlocks.ALTAR.get().m_49966_(), 3);
        // The player stands 2.5 blocks from the altar along x, close enough to count as near.
        player.m_6034_(1002.5, 64, 0.5);
        try {
            // Forty server ticks pass, after which the bare altar holds 1, as the message states.
            for (int tick = 0; tick < 40; tick++) {
                game.server.tick();
            }
            int stored = AltarManaManager.storedManaAt(level, altar);
            assertEquals(1, stored, "a bare altar gains its least recharge once a pass");

            ManaData.set(player, 50);
            // A cost of 3 against an altar holding 1: the altar pays its 1 and drops to 0, and the
            // player pays the other 2, 50 to 48.
            assertTrue(ManaData.consumeWithAltar(player, 3));
            assertEquals(0, AltarManaManager.storedManaAt(level, altar));
            assertEquals(48, ManaData.get(player), "the player pays what the altar could not");
        } finally {
            // The finally block moves the player back to (0.5, 64, 0.5) even when an assertion
            // fails.
            player.m_6034_(0.5, 64, 0.5);
        }
    }
}
