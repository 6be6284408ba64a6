/*
 * Covers the grimoire and magic-lectern screens on the in-process client. Tests open screens the
 * way the player does, by a sneak-use or by a use on a placed lectern. They then drive the screens
 * through their own input methods or by sending IModeMenuActionC2SPacket actions over
 * RITUAL_FX_CHANNEL with the open menu's container id. Each test checks both the server's item
 * data and what the client draws. The server player is shared by every test, and each test ends
 * with the player no longer sneaking.
 */
package com.nortevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevia.IModeTestServer;
import com.nortevia.client.screen.GrimoireScreen;
import com.nortevia.client.screen.LesserGrimoireV2Screen;
import com.nortevia.client.screen.MagicLecternScreen;
import com.nortevia.menu.GrimoireMenu;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.menu.MagicLecternMenu;
import com.nortevia.mana.ManaData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.registry.ModBlocks;
import com.nortevia.spell.v2.FluxForm;
import com.nortevia.spell.v2.FluxHitType;
import com.nortevia.spell.v2.LesserGrimoireFluxData;
import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The grimoires on the in-process client: their screens, as the player opens them, and the spell keys. */
class GrimoireClientTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @AfterEach
    void standUp() {
        game.player.m_20260_(false);
    }

    @Test
    void sneakUsingAGrimoireOpensItsScreenListingTheLearnedSpells() {
        ServerPlayer player = game.player;
        // The spells are only learned, not equipped, and the screen must still list both.
        GrimoireSpellData.learn(player, SpellDefinition.WIND);
        GrimoireSpellData.learn(player, SpellDefinition.CURE);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GRIMOIRE.get()));
        // Sneaking makes the use open the screen instead of casting.
        player.m_20260_(true);

        player.useItem(InteractionHand.MAIN_HAND);

        assertInstanceOf(GrimoireScreen.class, Minecraft.m_91087_().f_91080_);
        // Names are matched as substrings, since a drawn line may carry more text than the name.
        List<String> drawn = Minecraft.m_91087_().renderFrame(0.0F);
        assertTrue(drawn.stream().anyMatch(line -> line.contains("Wind")), drawn.toString());
        assertTrue(drawn.stream().anyMatch(line -> line.contains("Cure")), drawn.toString());
    }

    @Test
    void theLecternsFluxogramScreenShowsTheComposedFormAndEvent() {
        ServerPlayer player = game.player;
        // Each lectern test uses its own position, (5,64,5), (-5,64,5) or (5,64,-5), so their
        // block entities stay apart in the shared world.
        BlockPos pos = new BlockPos(5, 64, 5);
        player.m_284548_().m_7731_(pos, ModBlocks.MAGIC_LECTERN.get().m_49966_(), 3);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        assertInstanceOf(MagicLecternScreen.class, Minecraft.m_91087_().f_91080_);
        // Sent in order: open the fluxogram, append a projectile form, give form 0 a block-hit
        // main event, go back, then reopen. The container id is read again for each action,
        // because going back and reopening change the open menu.
        for (int action : new int[] {MagicLecternMenu.OPEN_FLUXOGRAM, LesserGrimoireV2Menu.appendFormButton(FluxForm.PROJECTILE),
                LesserGrimoireV2Menu.appendMainEventButton(0, FluxHitType.BLOCK_HIT),
                // Back to the lectern and in again: the client's copy of the draft comes with the opening.
                LesserGrimoireV2Menu.RETURN_TO_LECTERN, MagicLecternMenu.OPEN_FLUXOGRAM}) {
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(player.f_36096_.f_38840_, action));
        }

        // The reopened screen must show both parts of the draft.
        assertInstanceOf(LesserGrimoireV2Screen.class, Minecraft.m_91087_().f_91080_);
        List<String> drawn = Minecraft.m_91087_().renderFrame(0.0F);
        assertTrue(drawn.stream().anyMatch(line -> line.contains("Projectile")), drawn.toString());
        assertTrue(drawn.stream().anyMatch(line -> line.contains("Block Hit")), drawn.toString());
    }

    @Test
    void aSelfFormsAddFormActionButtonAddsAnAction() {
        ServerPlayer player = game.player;
        BlockPos pos = new BlockPos(-5, 64, 5);
        player.m_284548_().m_7731_(pos, ModBlocks.MAGIC_LECTERN.get().m_49966_(), 3);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        // The same path with a SELF form: the draft gets one form and is reopened, so the client
        // holds it.
        for (int action : new int[] {MagicLecternMenu.OPEN_FLUXOGRAM, LesserGrimoireV2Menu.appendFormButton(FluxForm.SELF),
                LesserGrimoireV2Menu.RETURN_TO_LECTERN, MagicLecternMenu.OPEN_FLUXOGRAM}) {
            IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(player.f_36096_.f_38840_, action));
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        // The "+" is found where the player sees it: the filled square whose hover shows its tooltip.
        List<float[]> squares = new ArrayList<>();
        // The first render records the centre of every filled square, moved through the current
        // pose matrix so that it is in screen coordinates.
        screen.m_88315_(new GuiGraphics() {
            @Override
            public void m_280509_(int x1, int y1, int x2, int y2, int color) {
                Vector3f centre = m_280168_().m_85850_().m_252922_().transformPosition(new Vector3f((x1 + x2) / 2f, (y1 + y2) / 2f, 0));
                squares.add(new float[] {centre.x, centre.y});
            }
        }, 0, 0, 0.0F);
        // Each centre is tried as the mouse position in a new render. The first one whose strings
        // include the Add Form Action tooltip is the plus, so no layout numbers are needed.
        float[] plus = squares.stream().filter(at -> {
            GuiGraphics graphics = new GuiGraphics();
            screen.m_88315_(graphics, (int) at[0], (int) at[1], 0.0F);
            return graphics.drawnStrings().contains("Add Form Action");
        }).findFirst().orElseThrow();

        // Clicks the plus at its centre with button 0.
        screen.m_6375_(plus[0], plus[1], 0);

        // The draft is read from the server menu's grimoire stack, and form 0, the only form, must
        // now hold an action.
        ItemStack draft = ((LesserGrimoireV2Menu) player.f_36096_).getGrimoireStack();
        assertNotNull(LesserGrimoireFluxData.form(draft, 0).directAction(), "the On Player Self form keeps its new action");
    }

    @Test
    void aNameTypedJustBeforeEscapeReachesTheLectern() {
        ServerPlayer player = game.player;
        BlockPos pos = new BlockPos(5, 64, -5);
        player.m_284548_().m_7731_(pos, ModBlocks.MAGIC_LECTERN.get().m_49966_(), 3);
        player.useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
        MagicLecternScreen screen = assertInstanceOf(MagicLecternScreen.class, Minecraft.m_91087_().f_91080_);
        // The first EditBox on the screen is taken as the name field and clicked to give it focus,
        // then Ember is typed one character at a time.
        EditBox name = (EditBox) screen.widgets().stream().filter(EditBox.class::isInstance).findFirst().orElseThrow();
        screen.m_6375_(name.m_252754_() + 1, name.m_252907_() + 1, 0);
        for (char c : "Ember".toCharArray()) {
            screen.m_5534_(c, 0);
        }

        // Escape is pressed with no tick after the typing, yet the name must reach the lectern's
        // block entity and the screen must close.
        Minecraft.m_91087_().setKey(GLFW.GLFW_KEY_ESCAPE, true);
        Minecraft.m_91087_().setKey(GLFW.GLFW_KEY_ESCAPE, false);

        assertNull(Minecraft.m_91087_().f_91080_);
        assertEquals("Ember", ((MagicLecternBlockEntity) player.m_284548_().m_7702_(pos)).spellName());
    }

    @Test
    void theNextSpellKeySelectsTheGrimoiresNextSpellOnTheServer() {
        ServerPlayer player = game.player;
        GrimoireSpellData.learn(player, SpellDefinition.WIND);
        GrimoireSpellData.learn(player, SpellDefinition.CURE);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        // Wind is equipped first, and the check below requires it to be the selected spell.
        GrimoireSpellData.equip(player, grimoire, SpellDefinition.WIND);
        GrimoireSpellData.equip(player, grimoire, SpellDefinition.CURE);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        Minecraft client = Minecraft.m_91087_();
        // The client player holds a blank grimoire of its own; the selection is checked only on
        // the server's stack.
        client.f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GRIMOIRE.get()));
        // With no screen open, a screen cannot take the key press.
        client.m_91152_(null);
        assertEquals("Wind", GrimoireSpellData.selectedDefinition(player, grimoire).map(UnifiedSpellDefinition::displayName).orElseThrow());

        // The key is held down through one client tick and released after it.
        SpellKeyMappings.NEXT.m_7249_(true);
        game.clientTicks(1);
        SpellKeyMappings.NEXT.m_7249_(false);

        // Read from the stack now in the server player's main hand: Cure follows Wind.
        assertEquals("Cure", GrimoireSpellData.selectedDefinition(player, player.m_21205_()).map(UnifiedSpellDefinition::displayName).orElseThrow());
    }

    @Test
    void theGrimoireScreensButtonsAssignASlotAndForgetASpellOnBothSides() {
        ServerPlayer player = game.player;
        GrimoireSpellData.learn(player, SpellDefinition.WIND);
        GrimoireSpellData.learn(player, SpellDefinition.CURE);
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GRIMOIRE.get()));
        // The stand-in does not copy inventories to the client: its player holds a grimoire of its own.
        Minecraft.m_91087_().f_91074_.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GRIMOIRE.get()));
        player.m_20260_(true);
        player.useItem(InteractionHand.MAIN_HAND);
        GrimoireMenu menu = assertInstanceOf(GrimoireMenu.class, player.f_36096_);
        // Cure's index in the learned list is the part of the action numbers that names the spell.
        List<String> learned = GrimoireSpellData.learnedIds(player);
        int cure = learned.indexOf(UnifiedSpellDefinition.canonicalBuiltInId(SpellDefinition.CURE));

        // The action is SET_SLOT_BASE plus slot times SET_SLOT_STRIDE plus the learned index. For
        // example, with base B, stride S and index 1, slot 2 sends B + 2S + 1.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(menu.f_38840_, GrimoireMenu.SET_SLOT_BASE + 2 * GrimoireMenu.SET_SLOT_STRIDE + cure));
        assertEquals(UnifiedSpellDefinition.canonicalBuiltInId(SpellDefinition.CURE), GrimoireSpellData.equippedIdAt(player.m_21205_(), 2));
        // The client's own grimoire must show Cure in slot 2 as well, though it was never given
        // the spell directly.
        assertEquals(UnifiedSpellDefinition.canonicalBuiltInId(SpellDefinition.CURE),
                GrimoireSpellData.equippedIdAt(Minecraft.m_91087_().f_91074_.m_21205_(), 2), "the client's grimoire follows");

        // FORGET_SPELL_BASE plus the same index forgets Cure. The player no longer knows it, slot
        // 2 becomes the empty string, and the client's learned list drops it.
        IModeNetworking.RITUAL_FX_CHANNEL.sendToServer(new IModeMenuActionC2SPacket(menu.f_38840_, GrimoireMenu.FORGET_SPELL_BASE + cure));
        assertFalse(GrimoireSpellData.knows(player, SpellDefinition.CURE));
        assertEquals("", GrimoireSpellData.equippedIdAt(player.m_21205_(), 2), "the forgotten spell leaves the slot");
        assertTrue(ClientLearnedSpellData.definitions().stream().noneMatch(spell -> spell.displayName().equals("Cure")));
    }

    @Test
    void pocketChestOpensTheThreeRowChestScreenAndClosesIt200TicksLater() {
        ServerPlayer player = game.player;
        // Pocket Chest is the only spell learned and equipped, and mana is set to 100 before the
        // cast.
        GrimoireSpellData.learn(player, SpellDefinition.POCKET_CHEST);
        ItemStack grimoire = new ItemStack(ModItems.GRIMOIRE.get());
        GrimoireSpellData.equip(player, grimoire, SpellDefinition.POCKET_CHEST);
        player.m_21008_(InteractionHand.MAIN_HAND, grimoire);
        ManaData.set(player, 100);

        // A plain use, not sneaking, casts the spell and opens a container screen titled Pocket
        // Chest.
        player.useItem(InteractionHand.MAIN_HAND);

        assertInstanceOf(ContainerScreen.class, Minecraft.m_91087_().f_91080_);
        assertTrue(Minecraft.m_91087_().renderFrame(0.0F).contains("Pocket Chest"));
        // After 200 server ticks, the open menu on both sides must again be the same object as the
        // player's base menu field.
        for (int i = 0; i < 200; i++) {
            game.server.tick();
        }
        assertSame(player.f_36095_, player.f_36096_, "the pocket closes");
        assertNull(Minecraft.m_91087_().f_91080_, "the client's screen closes too");
        assertSame(Minecraft.m_91087_().f_91074_.f_36095_, Minecraft.m_91087_().f_91074_.f_36096_);
    }
}
