/*
 * Runs client-side visual effects on the in-process client and ages them with client ticks: a boss
 * attack volley, flux scan frames, and the dome and lightning visuals. The tests check that each
 * effect's life is counted in client ticks, the scan list's rules for dropping, replacing and
 * capping entries, that pausing freezes ages, that rendering draws more vertices with a bolt than
 * without, and that joining a new level clears the domes. Vertex counts come from the Tesselator's
 * running total taken before and after one rendered frame.
 */
package com.nortevia.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.Tesselator;
import com.nortevia.IModeTestServer;
import com.nortevia.client.effect.ClientDomeEffectManager;
import com.nortevia.effect.ContractThrow.ContractThrowEffect;
import com.nortevia.effect.FluxScanArea.FluxScanAreaEffect;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Client effects run on the in-process client: started, aged by client ticks, then gone. */
class ClientEffectsTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void bossAttackEffectLivesForItsDurationThenEnds() {
        // One volley from above the origin to a target a few blocks away.
        ContractThrowEffect.spawnContracts(new Vec3(0, 70, 0), new Vec3(8, 64, 3));
        assertEquals(1, ContractThrowEffect.getActiveVolleys().size());

        // One tick short of flight plus impact the volley is still live; the next tick ends it.
        game.clientTicks(ContractThrowEffect.FLIGHT_DURATION + ContractThrowEffect.IMPACT_DURATION - 1);
        assertEquals(1, ContractThrowEffect.getActiveVolleys().size());
        // The renderer draws the live volley without failing.
        Minecraft.m_91087_().renderFrame(0.5F);

        game.clientTicks(1);
        assertTrue(ContractThrowEffect.getActiveVolleys().isEmpty());
    }

    @Test
    void fluxScansAreDedupedReplacedCappedAndStopAgingWhilePaused() {
        BlockPos a = new BlockPos(0, 64, 0);
        // Range 99 is asked for; it is clamped to 25 below.
        FluxScanAreaEffect.start(a, 99);
        // A second request in the same game tick is dropped.
        FluxScanAreaEffect.start(new BlockPos(40, 64, 0), 3);
        assertEquals(1, FluxScanAreaEffect.activeFrames().size());
        // Range is clamped to 25, and the duration follows it: 5 + 25 / 3 = 13, within 6..14.
        assertEquals(25, FluxScanAreaEffect.activeFrames().get(0).radius());
        assertEquals(13, FluxScanAreaEffect.activeFrames().get(0).durationTicks());

        // A tick passes, so the next start is not dropped as a same-tick request.
        game.clientTicks(1);
        // A scan at the neighbouring block replaces the first one.
        FluxScanAreaEffect.start(a.m_7494_(), 3);
        assertEquals(1, FluxScanAreaEffect.activeFrames().size());
        assertEquals(3, FluxScanAreaEffect.activeFrames().get(0).radius());

        game.clientTicks(1);
        // Ticks between the starts keep either from being dropped as same-tick; after the third
        // start three scans would be live, and the cap of two drops the oldest.
        FluxScanAreaEffect.start(new BlockPos(20, 64, 0), 3);
        game.clientTicks(1);
        FluxScanAreaEffect.start(new BlockPos(40, 64, 0), 3);
        // At most two scans: the oldest goes.
        assertEquals(2, FluxScanAreaEffect.activeFrames().size());
        // Frames are kept oldest first, so index 0 is the scan at x 20 once the first one is gone.
        assertEquals(new BlockPos(20, 64, 0), FluxScanAreaEffect.activeFrames().get(0).center());

        Minecraft.m_91087_().setPaused(true);
        // Frames are read while paused; 20 paused ticks leave the oldest frame's age unchanged.
        int age = FluxScanAreaEffect.activeFrames().get(0).age();
        game.clientTicks(20);
        assertEquals(age, FluxScanAreaEffect.activeFrames().get(0).age());
        Minecraft.m_91087_().setPaused(false);

        // Scans of range 3 last 5 + 3 / 3 = 6 ticks, so 20 unpaused ticks end both.
        game.clientTicks(20);
        assertTrue(FluxScanAreaEffect.activeFrames().isEmpty());
    }

    @Test
    void domeAndBoltAreDrawnBoltsFadeAfterTwelveTicksAndLeavingTheLevelWipesTheDomes() {
        Minecraft minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        BlockPos core = new BlockPos(100, 64, 100);
        // A dome of radius 10 at the core, with a bolt 10 blocks above it striking 4 blocks east.
        ClientDomeEffectManager.updateDome(core, 10);
        ClientDomeEffectManager.addLightning(new Vec3(100, 74, 100), new Vec3(104, 64, 100), 7L);
        // Only a segment with one end inside and one outside crosses the dome.
        assertTrue(ClientDomeEffectManager.crossesActiveDomeBoundary(new Vec3(100.5, 64.5, 100.5), new Vec3(100.5, 64.5, 120)));
        assertFalse(ClientDomeEffectManager.crossesActiveDomeBoundary(new Vec3(100.5, 64.5, 80), new Vec3(100.5, 64.5, 120)));
        long domeAndBolt = drawnVertices(minecraft);

        // The bolt lives through 12 client ticks and is gone on the 13th, while the dome stays.
        game.clientTicks(12);
        assertEquals(1, ClientDomeEffectManager.getActiveLightnings().size());
        game.clientTicks(1);
        assertTrue(ClientDomeEffectManager.getActiveLightnings().isEmpty());
        assertEquals(1, ClientDomeEffectManager.getActiveDomes().size());
        long domeOnly = drawnVertices(minecraft);
        // The dome alone still draws something, but fewer vertices than dome and bolt together.
        assertTrue(domeOnly > 0 && domeAndBolt > domeOnly, domeAndBolt + " then " + domeOnly);

        try {
            // Joins a fresh level of the same dimension, which must wipe the domes; finally
            // rejoins the original level so the client keeps it.
            minecraft.joinLevel(new ClientLevel(level.m_46472_()), minecraft.f_91074_);
            assertTrue(ClientDomeEffectManager.getActiveDomes().isEmpty());
        } finally {
            minecraft.joinLevel(level, minecraft.f_91074_);
        }
    }

    /**
     * Counts the vertices one frame at partial tick 0 draws, as the difference in the Tesselator's
     * running total.
     */
    private static long drawnVertices(Minecraft minecraft) {
        long before = Tesselator.m_85913_().drawnVertices();
        minecraft.renderFrame(0.0F);
        return Tesselator.m_85913_().drawnVertices() - before;
    }
}
