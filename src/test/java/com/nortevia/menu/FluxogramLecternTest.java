/*
 * Builds flux spells at the magic lectern the way the client does, sending menu action and draft
 * packets over RITUAL_FX_CHANNEL and reading the server's open menu and block entity after each.
 * openLectern places a lectern and opens its menu, and click sends a button id to whatever menu is
 * open at that moment. The draft, the spell name and the balance slider belong to the lectern, so
 * they survive moving between the lectern menu and the fluxogram menu. The V2 spell system setting
 * gates the whole path, and closeMenus turns it back on and closes the menu after each test.
 */
package com.nortevia.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.item.SpellScrollItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.v2.FluxAction;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.FluxSpellEffect;
import com.nortevia.spell.v2.FluxTargetGroup;
import com.nortevia.spell.v2.LesserGrimoireFluxData;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import com.nortevia.config.IModeServerConfig;
import com.nortevia.spell.unified.FluxSpellBalance;

import net.minecraft.world.inventory.InventoryMenu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A flux spell composed at the magic lectern, through the client's menu actions. */
class FluxogramLecternTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @AfterEach
    void closeMenus() {
        // The third test turns the setting off; restoring it here stops later tests finding the
        // lectern closed to them.
        IModeServerConfig.V2_SPELL_SYSTEM.set(true);
        game.player.m_6915_();
    }

    private void click(int actionId) {
        // The packet carries the id of the player's current menu, so one helper serves the lectern
        // menu and the fluxogram menu alike.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(game.player.f_36096_.f_38840_, actionId));
    }

    private MagicLecternBlockEntity openLectern(BlockPos pos) {
        ServerPlayer player = game.player;
        player.m_284548_().m_7731_(pos, ModBlocks.MAGIC_LECTERN.get().m_49966_(), 3);
        // Using the held item on the lectern's top face is what opens its menu; the assertion
        // fails the test early if no MagicLecternMenu opened.
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertInstanceOf(MagicLecternMenu.class, player.f_36096_);
        return (MagicLecternBlockEntity) player.m_284548_().m_7702_(pos);
    }

    @Test
    void composingARayThatDamagesWhatItHitsMakesASpellScroll() {
        BlockPos pos = new BlockPos(3, 64, 3);
        MagicLecternBlockEntity lectern = openLectern(pos);
        // The name goes to the lectern before the fluxogram opens, and it is still there when the
        // scroll is made.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.name(pos, "Zap"));
        click(MagicLecternMenu.OPEN_FLUXOGRAM);
        // OPEN_FLUXOGRAM swaps the open menu for a LesserGrimoireV2Menu; the reference is kept so
        // validity can be read after each edit.
        LesserGrimoireV2Menu menu = assertInstanceOf(LesserGrimoireV2Menu.class, game.player.f_36096_);

        // Index 0 in the later buttons refers to this first form and its first main event.
        click(LesserGrimoireV2Menu.appendFormButton(FluxForm.RAY));
        click(LesserGrimoireV2Menu.appendMainEventButton(0, FluxHitType.ENTITY_HIT));
        // An event without its action is an invalid graph: no scroll can be made from it.
        assertFalse(menu.isFluxogramValid());
        assertFalse(lectern.canCreate());

        // Target ANY, action CAST, spell DAMAGE and strength 3 for event 0 complete the graph, and
        // it turns valid.
        click(LesserGrimoireV2Menu.eventTargetButton(0, FluxTargetGroup.ANY));
        click(LesserGrimoireV2Menu.actionTypeButton(0, FluxAction.CAST));
        click(LesserGrimoireV2Menu.actionSpellButton(0, FluxSpellEffect.DAMAGE));
        click(LesserGrimoireV2Menu.spellStrengthButton(0, 3));
        assertTrue(menu.isFluxogramValid());
        // The form is read from the lectern's fluxDraft, not the menu, so the menu's edits were
        // written into the lectern.
        assertEquals(FluxForm.RAY, LesserGrimoireFluxData.form(lectern.fluxDraft(), 0).form());

        // The draft is the lectern's: it is kept when the lectern is saved and loaded again.
        MagicLecternBlockEntity reloaded = new MagicLecternBlockEntity(pos, lectern.m_58900_());
        reloaded.m_142466_(lectern.m_187482_());
        // The copy reports a valid fluxogram and the name Zap, so both live in the lectern's saved
        // data, not only in the open menu.
        assertTrue(reloaded.hasValidFluxogram());
        assertEquals("Zap", reloaded.spellName());

        // The scroll can only be made from the lectern menu, so the test returns there before
        // CREATE_SCROLL.
        click(LesserGrimoireV2Menu.RETURN_TO_LECTERN);
        click(MagicLecternMenu.CREATE_SCROLL);
        // The new scroll lands in OUTPUT_SLOT, and its definition carries the name, the custom
        // flag and a positive mana cost.
        UnifiedSpellDefinition spell = SpellScrollItem.getDefinition(lectern.m_8020_(MagicLecternBlockEntity.OUTPUT_SLOT)).orElseThrow();
        assertEquals("Zap", spell.displayName());
        assertTrue(spell.isCustom());
        assertTrue(spell.manaCost() > 0);
    }

    @Test
    void theBalanceSliderTradesManaForCooldownAndNoScrollComesWithoutAName() {
        BlockPos pos = new BlockPos(-3, 64, 3);
        MagicLecternBlockEntity lectern = openLectern(pos);
        click(MagicLecternMenu.OPEN_FLUXOGRAM);
        // A SELF form with no events is already a valid graph, as the check further down confirms.
        click(LesserGrimoireV2Menu.appendFormButton(FluxForm.SELF));
        click(LesserGrimoireV2Menu.RETURN_TO_LECTERN);

        // Slider values 0 and 1000 are tried, and balanceValues is read after each packet, so each
        // Values reflects the slider at that moment.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.tradeoff(pos, 0));
        FluxSpellBalance.Values cheap = lectern.balanceValues();
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(UpdateMagicLecternDraftC2SPacket.tradeoff(pos, 1000));
        FluxSpellBalance.Values rapid = lectern.balanceValues();
        // Moving from 0 to 1000 raises the mana cost and shortens the cooldown.
        assertTrue(cheap.manaCost() < rapid.manaCost());
        assertTrue(cheap.cooldownMillis() > rapid.cooldownMillis());

        assertTrue(lectern.hasValidFluxogram());
        // No name packet was sent in this test, so CREATE_SCROLL leaves the output empty even with
        // a valid graph.
        click(MagicLecternMenu.CREATE_SCROLL);
        assertTrue(lectern.m_8020_(MagicLecternBlockEntity.OUTPUT_SLOT).m_41619_(), "a spell needs a name");
    }

    @Test
    void withTheV2SystemOffTheLecternOpensNoMenuAndAnOpenOneCloses() {
        BlockPos pos = new BlockPos(-3, 64, -3);
        openLectern(pos);
        // Once the setting is off, OPEN_FLUXOGRAM closes the open lectern menu instead of moving
        // on, leaving InventoryMenu.
        IModeServerConfig.V2_SPELL_SYSTEM.set(false);
        click(MagicLecternMenu.OPEN_FLUXOGRAM);
        assertInstanceOf(InventoryMenu.class, game.player.f_36096_);

        // Using the lectern again while the setting is off opens no menu at all.
        game.player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertInstanceOf(InventoryMenu.class, game.player.f_36096_);
    }
}
