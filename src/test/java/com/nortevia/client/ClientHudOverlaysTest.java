/*
 * Drives the HUD of the in-process client that startClient boots. State is changed on the server
 * player, then a frame or a HUD render event shows what the client drew. Text checks read the
 * strings a frame returns, and heart checks count filled rectangles of one colour. Overlays that
 * expire are advanced with client ticks, because frames alone do not end them.
 */
package com.nortevia.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.mana.ManaData;
import com.nortevia.mana.ManaEvents;
import com.nortevia.necromancy.NecromancyRitualManager;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellWorldEffectManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** State the server syncs to the in-process client: the HUD overlays draw it, the local player acts on it. */
class ClientHudOverlaysTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    /**
     * Posting RenderGuiEvent.Post with a new GuiGraphics lets every registered overlay subscriber
     * draw into it; the graphics is returned so its contents can be inspected.
     */
    private static GuiGraphics hud() {
        GuiGraphics graphics = new GuiGraphics();
        MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, 0.0F));
        return graphics;
    }

    /**
     * Element 4 of each rectangle is its colour. Masking to the low 24 bits ignores alpha, so a
     * heart of any opacity in 0xFF4AB7 counts.
     */
    private static long heartRects(GuiGraphics graphics) {
        return graphics.filledRects().stream().filter(r -> (r[4] & 0xFFFFFF) == 0xFF4AB7).count();
    }

    private static List<String> frame() {
        return Minecraft.m_91087_().renderFrame(0.0F);
    }

    @Test
    void manaBarShowsTheServersManaAndTheChange() {
        // Mana is set on the server player only, so the bar must show the value the server synced.
        ManaData.set(game.player, 40);

        List<String> drawn = frame();
        assertTrue(drawn.contains("Mana"), drawn::toString);
        // The text must start with 40/ and the player's maximum, for example 40/100 when the
        // maximum is 100.
        assertTrue(drawn.stream().anyMatch(s -> s.startsWith("40/" + ManaData.getMax(game.player))), drawn::toString);
        // The bar stays for 140 client ticks, however many frames are drawn meanwhile.
        for (int i = 0; i < 200; i++) {
            frame();
        }
        assertTrue(frame().contains("Mana"));
        // After the 140 ticks the comment above gives, the label must be gone.
        game.clientTicks(140);
        assertFalse(frame().contains("Mana"));
    }

    @Test
    void eatingNightshadePulsesTheHearts() {
        ItemStack berries = new ItemStack(ModItems.NIGHTSHADE_BERRIES.get());
        // The host calls finishUsingItem when the player is done eating.
        berries.m_41720_().m_5922_(berries, game.player.m_9236_(), game.player);
        // The first frame of the pulse draws one heart, four rectangles in the pulse's pink.
        assertEquals(4, heartRects(hud()));
        // The first render above plus these 27 and the render below are 29 frames, so the last one
        // is 28 frames after the first.
        for (int i = 0; i < 27; i++) {
            hud();
        }
        // 28 frames later the pulse is over.
        assertEquals(0, heartRects(hud()));
    }

    @Test
    void theServantCounterShowsOnlyWhileTheNecromancerHasServants() {
        // With no servants the frame must not show 0. The counter is then looked for as the lone
        // string 1.
        NecromancyRitualManager.syncPlayer(game.player);
        assertFalse(frame().contains("0"));

        ServerLevel level = game.server.m_129783_();
        Zombie servant = EntityType.f_20501_.m_20615_(level);
        servant.m_6034_(3, 64, 3);
        // The zombie is made a servant only through its persistent data: the servant flag, the
        // player's id as owner, and a deadline 100000 past the level's time, so it stays valid
        // through the test.
        CompoundTag data = servant.getPersistentData();
        data.m_128379_(NecromancyServantData.NECROMANCY_SERVANT_TAG, true);
        data.m_128362_(NecromancyServantData.OWNER_UUID_TAG, game.player.m_20148_());
        data.m_128356_(NecromancyServantData.DEADLINE_TAG, level.m_46467_() + 100_000L);
        level.m_7967_(servant);
        game.server.tick();
        game.server.tick();

        assertTrue(frame().contains("1"), frame()::toString);
    }

    @Test
    void witchSightFramesTheScreenUntilItRunsOut() {
        // Witch sight is added on the server's main level, and the overlay's active flag is read
        // straight from the client class.
        SpellWorldEffectManager.addWitchSight(game.server.m_129783_(), game.player);
        assertTrue(WitchSightHudOverlay.isActive());
        assertTrue(frame().contains("Witch Sight"));

        // 1200 client ticks let the effect run out, so both the flag and the label must clear.
        game.clientTicks(1200);
        assertFalse(WitchSightHudOverlay.isActive());
        assertFalse(frame().contains("Witch Sight"));
    }

    @Test
    void coldFeetSyncedFromTheServerLetTheClientsPlayerStandOnLava() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        // The flag is set in the server player's persistent data and pushed with
        // syncColdFeetState. The client player's check against the lava state follows it both on
        // and off.
        game.player.getPersistentData().m_128379_("iModeColdFeetActive", true);
        ManaEvents.syncColdFeetState(game.player);
        assertTrue(local.m_203441_(Fluids.f_76195_.m_76145_()));

        game.player.getPersistentData().m_128379_("iModeColdFeetActive", false);
        ManaEvents.syncColdFeetState(game.player);
        assertFalse(local.m_203441_(Fluids.f_76195_.m_76145_()));
    }
}
