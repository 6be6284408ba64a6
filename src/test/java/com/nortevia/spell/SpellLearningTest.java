/*
 * Reads a WIND scroll on a server started with a client side. The test then checks that the spell
 * is learned and the scroll used up. It checks that the client's learned list holds exactly
 * "Wind", and that a new ServerPlayer loaded from the saved player tag still knows the spell. A
 * second WIND scroll read by a player who already knows it is kept.
 */
package com.nortevia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.client.ClientLearnedSpellData;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** Spell scrolls, read by the player, on the client side of the stand-in. */
class SpellLearningTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void readingAScrollTeachesTheSpellKeepsItAcrossASaveAndSyncsTheClient() {
        ServerPlayer player = game.player;
        player.m_21008_(InteractionHand.MAIN_HAND, SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), SpellDefinition.WIND));

        player.useItem(InteractionHand.MAIN_HAND);

        assertTrue(GrimoireSpellData.knows(player, SpellDefinition.WIND));
        assertTrue(player.m_21120_(InteractionHand.MAIN_HAND).m_41619_(), "the scroll is used up");
        // The client list must hold exactly one entry, so a duplicate or stale definition would
        // fail here.
        assertEquals(List.of("Wind"), ClientLearnedSpellData.definitions().stream().map(UnifiedSpellDefinition::displayName).toList());

        CompoundTag saved = player.m_20240_(new CompoundTag());
        // A fresh player loaded only from the saved tag proves the spell is written into player
        // data.
        ServerPlayer restored = new ServerPlayer(game.server, player.m_284548_(), "Player", 4);
        restored.m_20258_(saved);
        assertTrue(GrimoireSpellData.knows(restored, SpellDefinition.WIND));

        // A second scroll of a known spell is kept.
        ItemStack again = SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), SpellDefinition.WIND);
        player.m_21008_(InteractionHand.MAIN_HAND, again);
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(1, player.m_21120_(InteractionHand.MAIN_HAND).m_41613_());
    }
}
