/*
 * Exercises the rules that gate custom and learned spells on the test server. A scroll teaches a
 * custom spell only when its fluxogram is complete, and the custom definition is still resolved by
 * name after the overworld's saved data is written and reloaded. A grimoire refuses to cast
 * without enough mana or while the iModeContractSilenced flag is set, and neither refusal spends
 * mana or starts a cooldown. Using a lesser grimoire turns its own fluxogram into a registered,
 * learned spell, and a second use reuses the same id. The silence flag and the m_20260_ state are
 * cleared after each test.
 */
package com.nortevia.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.mana.ManaData;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.unified.SpellIconRegistry;
import com.nortevia.spell.unified.SpellSlotType;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellRegistry;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.LesserGrimoireFluxData;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** What a grimoire and a scroll refuse, and what learned custom spells keep. */
class GrimoireSpellRulesTest {
    private final IModeTestServer game = IModeTestServer.start();

    @AfterEach
    void reset() {
        // Cleared after every test, so a failed assertion in the silence test cannot leave later
        // casts refused.
        game.player.getPersistentData().m_128473_("iModeContractSilenced");
        game.player.m_20260_(false);
    }

    /** A fluxogram whose ray heals the caster; complete unless the event is left without its action. */
    private static ItemStack healDraft(boolean complete) {
        ItemStack draft = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        LesserGrimoireFluxData.appendForm(draft, FluxForm.SELF);
        LesserGrimoireFluxData.appendMainEvent(draft, FluxHitType.ENTITY_HIT);
        // Event 0 targets any hit entity and the caster, so the heal can reach the player who
        // casts it.
        LesserGrimoireFluxData.setEventTarget(draft, 0, FluxTargetGroup.ANY_AND_CASTER);
        // Without these three calls event 0 has no action; that draft is the incomplete one a
        // scroll must refuse to teach.
        if (complete) {
            LesserGrimoireFluxData.setActionType(draft, 0, FluxAction.CAST);
            LesserGrimoireFluxData.setActionSpell(draft, 0, FluxSpellEffect.HEAL);
            LesserGrimoireFluxData.setSpellStrength(draft, 0, 1);
        }
        return draft;
    }

    private static UnifiedSpellDefinition custom(String name, ItemStack draft, int mana) {
        // Each call draws a new random id, so two definitions with the same name, such as both
        // "Mend" drafts, never collide. The fluxogram is copied from the draft's ROOT sub-tag.
        return UnifiedSpellDefinition.custom(UnifiedSpellDefinition.customId(UUID.randomUUID()), name,
                SpellIconRegistry.defaultIconId(), mana, 30_000L, SpellSlotType.ANY,
                draft.m_41784_().m_128469_(LesserGrimoireFluxData.ROOT));
    }

    private void read(ItemStack scroll) {
        game.player.m_21008_(InteractionHand.MAIN_HAND, scroll);
        game.player.useItem(InteractionHand.MAIN_HAND);
    }

    @Test
    void aCustomScrollIsLearnedOnlyWhenComplete_andTheSpellOutlivesARestart() {
        ServerPlayer player = game.player;
        UnifiedSpellDefinition broken = custom("Broken", healDraft(false), 4);
        // The broken draft costs 4 mana, the same as the complete one, so only the missing action
        // can explain the refusal.
        read(SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), broken));
        assertFalse(GrimoireSpellData.knows(player, broken.id()));
        assertEquals(1, player.m_21205_().m_41613_(), "the incomplete scroll is kept");

        UnifiedSpellDefinition mend = custom("Mend", healDraft(true), 4);
        read(SpellScrollItem.create(ModItems.SPELL_SCROLL.get(), mend));
        assertTrue(GrimoireSpellData.knows(player, mend.id()));

        // The custom definition lives in the overworld's saved data, which a restart reads back.
        game.server.m_129880_(Level.f_46428_).m_8895_().m_78151_();
        game.server.m_129880_(Level.f_46428_).m_8895_().reload();
        assertEquals("Mend", UnifiedSpellRegistry.resolve(game.server, mend.id()).orElseThrow().displayName());
        assertTrue(UnifiedSpellRegistry.learnedDefinitions(player).stream().anyMatch(spell -> spell.id().equals(mend.id()) && !spell.isMissing()));
    }

    @Test
    void aGrimoireCastsNothingWithoutManaOrWhileSilencedAndStartsNoCooldown() {
        ServerPlayer player = game.player;
        // Registered on the server first, so the spell resolves when the grimoire casts; it costs
        // 10 mana.
        UnifiedSpellDefinition mend = UnifiedSpellRegistry.registerCustom(game.server, custom("Mend", healDraft(true), 10)).orElseThrow();
        GrimoireSpellData.learn(player, mend);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.equip(player, grimoire, mend);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        player.m_21153_(10.0F);

        // 5 mana is below the cost of 10, so nothing is spent and health stays at 10.
        ManaData.set(player, 5);
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(5, ManaData.get(player));
        assertEquals(10.0F, player.m_21223_());

        ManaData.set(player, 50);
        // With 50 mana the cost is covered, leaving the silence flag as the only reason to refuse.
        player.getPersistentData().m_128379_("iModeContractSilenced", true);
        player.useItem(InteractionHand.MAIN_HAND);
        assertEquals(50, ManaData.get(player));
        player.getPersistentData().m_128473_("iModeContractSilenced");

        // The refused casts started no cooldown: now it casts.
        player.useItem(InteractionHand.MAIN_HAND);
        // 50 - 10 = 40 shows exactly one paid cast, and the heal lifted health above 10.
        assertEquals(40, ManaData.get(player));
        assertTrue(player.m_21223_() > 10.0F);
    }

    @Test
    void aLesserGrimoiresOwnFluxogramBecomesALearnedSpellInItsFirstSlot() {
        ServerPlayer player = game.player;
        ItemStack lesser = healDraft(true);
        lesser.m_41714_(net.minecraft.network.chat.Component.m_237113_("Old Mend"));
        player.m_21008_(InteractionHand.MAIN_HAND, lesser);
        player.m_20260_(true);

        player.useItem(InteractionHand.MAIN_HAND);

        // Slot 0 of the held stack now names a spell made from the draft, displayed under the
        // stack's custom name.
        String id = GrimoireSpellData.equippedIdAt(player.m_21205_(), 0);
        assertTrue(GrimoireSpellData.knows(player, id));
        assertEquals("Old Mend", UnifiedSpellRegistry.resolve(game.server, id).orElseThrow().displayName());
        // Used again, the same spell is found, not a second copy.
        player.useItem(InteractionHand.MAIN_HAND);
        // The second use must give back the same id, and the stack must carry the
        // iModeLegacyFluxSpellId tag.
        assertEquals(id, GrimoireSpellData.equippedIdAt(player.m_21205_(), 0));
        assertTrue(player.m_21205_().m_41783_().m_128403_("iModeLegacyFluxSpellId"));
    }
}
