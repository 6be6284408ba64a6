/*
 * Sends each client-bound effect packet through the IModeNetworking helpers the server uses: near
 * a position, to one player, or to a whole dimension. It then inspects the client's static effect
 * lists to see each effect start, advance with client ticks and be removed. Tick counts are taken
 * from the effect classes' own duration constants, so changing a duration there moves the counts
 * here with it. The ritual test also covers arrival order: a verdict sent before its start packet
 * is held by the client manager and applied once the start with the same focus and id arrives.
 */
package com.nortevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.nortevia.IModeTestServer;
import com.nortevia.client.effect.ClientDomeEffectManager;
import com.nortevia.client.effect.ClientRitualEffectManager;
import com.nortevia.client.effect.ClientRitualInvocationEffect;
import com.nortevia.effect.FluxRayLine.FluxRayLineEffect;
import com.nortevia.effect.HollowAngelFeathers.HollowAngelFeathersEffect;
import com.nortevia.effect.SamuraiFlash.SamuraiFlashEffect;
import com.nortevia.effect.StampOfDenial.StampOfDenialEffect;
import com.nortevia.network.packet.DomeSyncS2CPacket;
import com.nortevia.network.packet.FluxRayLineS2CPacket;
import com.nortevia.network.packet.HollowAngelFeathersS2CPacket;
import com.nortevia.network.packet.RitualInvocationStartS2CPacket;
import com.nortevia.network.packet.RitualInvocationStartS2CPacket.GlyphOffset;
import com.nortevia.network.packet.RitualInvocationStartS2CPacket.ShapeLayer;
import com.nortevia.network.packet.RitualInvocationVerdictS2CPacket;
import com.nortevia.network.packet.SamuraiFlashS2CPacket;
import com.nortevia.network.packet.StampOfDenialS2CPacket;
import com.nortevia.registry.ModDimensions;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Effect packets sent as the server sends them start their client effect, which runs its course and ends. */
class EffectPacketsTest {
    /**
     * startClient is needed because every assertion reads client-side effect state that the packet
     * handlers fill.
     */
    private final IModeTestServer game = IModeTestServer.startClient();

    /**
     * Every send that should reach the player goes through this level; the one send meant to miss
     * by dimension uses DUNGEON instead.
     */
    private ServerLevel overworld() {
        return game.server.m_129880_(Level.f_46428_);
    }

    @Test
    void aBossAttackReachesPlayersInRangeAndItsEffectEndsAfterItsDuration() {
        BlockPos boss = new BlockPos(10, 64, 0);
        Vec3 target = new Vec3(0.5, 64, 0.5);
        // Sent from the boss's block centre with a 96-block radius; the player is in range, so
        // exactly one flash becomes active.
        IModeNetworking.sendToAllNear(overworld(), boss, 96.0, new SamuraiFlashS2CPacket(Vec3.m_82512_(boss), target));
        assertEquals(1, SamuraiFlashEffect.getActiveFlashes().size());

        // Out of range, or in another dimension, the player's client gets nothing.
        IModeNetworking.sendToAllNear(overworld(), new BlockPos(200, 64, 0), 96.0, new StampOfDenialS2CPacket(target, target));
        // Both StampOfDenial sends must miss, one by distance and one by level, for the stamp list
        // to stay empty.
        IModeNetworking.sendToAllNear(game.server.m_129880_(ModDimensions.DUNGEON), boss, 96.0, new StampOfDenialS2CPacket(target, target));
        assertTrue(StampOfDenialEffect.getActiveStamps().isEmpty());

        // The flash lives for the sum of its three phase durations: after life - 1 ticks it is
        // still active, and the next tick removes it, so removal lands exactly on the sum.
        int life = SamuraiFlashEffect.DRAW_DURATION + SamuraiFlashEffect.FLASH_DURATION + SamuraiFlashEffect.PETAL_DURATION;
        game.clientTicks(life - 1);
        assertEquals(1, SamuraiFlashEffect.getActiveFlashes().size());
        // One frame is rendered at partial tick 0.5 before the final tick, so the removal checked
        // next follows a render of the almost-finished flash.
        Minecraft.m_91087_().renderFrame(0.5F);
        game.clientTicks(1);
        assertTrue(SamuraiFlashEffect.getActiveFlashes().isEmpty());
    }

    @Test
    void eachFeatherOfAVolleyEndsItsFlightOnItsImpactPoint() {
        game.clientTicks(1);
        IModeNetworking.sendToPlayer(game.player, new HollowAngelFeathersS2CPacket(new Vec3(10.5, 64, 0.5), new Vec3(0.5, 64, 0.5)));
        List<HollowAngelFeathersEffect.FeatherVolleyInstance> volleys = HollowAngelFeathersEffect.getActiveVolleys();
        // The last entry is taken as the volley just sent, so any other volley still in the static
        // list does not affect the check.
        HollowAngelFeathersEffect.FeatherVolleyInstance volley = volleys.get(volleys.size() - 1);
        game.clientTicks(HollowAngelFeathersEffect.FLIGHT_DURATION);
        for (HollowAngelFeathersEffect.FeatherVolleyInstance.FeatherProjectile feather : volley.getFeathers()) {
            // After FLIGHT_DURATION ticks each feather must be within 1.0E-6 of its impact point,
            // so a flight that stops short or overshoots fails.
            assertEquals(0.0, feather.currentPos.m_82554_(feather.impactPos), 1.0E-6);
        }
    }

    @Test
    void aRitualInvocationHoldsForItsVerdictEvenOneThatArrivedFirstThenEnds() {
        // The client has been ticking in its level before the ritual starts.
        game.clientTicks(1);
        BlockPos focus = new BlockPos(4, 64, 4);
        ShapeLayer circle = new ShapeLayer(0xFF8661C7, List.of(new GlyphOffset(1, 0), new GlyphOffset(-1, 0)));
        // The verdict overtakes its start packet; it is kept and applied when the start arrives.
        IModeNetworking.sendToDimension(overworld(), new RitualInvocationVerdictS2CPacket(focus, 7L, true));
        IModeNetworking.sendToDimension(overworld(), new RitualInvocationStartS2CPacket(focus, 7L, List.of(circle)));

        // get(0) is taken as the invocation just started, so the list must be empty before this
        // test; success() already reads TRUE because the early verdict was applied at start.
        ClientRitualInvocationEffect effect = ClientRitualEffectManager.activeInvocations().get(0);
        assertEquals(focus, effect.focusPos());
        assertEquals(Boolean.TRUE, effect.success());

        // With its verdict in hand, an invocation is finished and gone from the manager
        // TOTAL_TICKS after its start.
        game.clientTicks(ClientRitualInvocationEffect.TOTAL_TICKS);
        assertTrue(effect.isFinished());
        assertTrue(ClientRitualEffectManager.activeInvocations().isEmpty());

        // Without a verdict the invocation waits.
        IModeNetworking.sendToDimension(overworld(), new RitualInvocationStartS2CPacket(focus, 8L, List.of(circle)));
        // Twice TOTAL_TICKS without a verdict and the invocation is still listed, so it does not
        // time out on its own.
        game.clientTicks(ClientRitualInvocationEffect.TOTAL_TICKS * 2);
        assertFalse(ClientRitualEffectManager.activeInvocations().isEmpty());
        IModeNetworking.sendToDimension(overworld(), new RitualInvocationVerdictS2CPacket(focus, 8L, false));
        // After the false verdict, TOTAL_TICKS more ticks are enough for the invocation to end and
        // be removed.
        game.clientTicks(ClientRitualInvocationEffect.TOTAL_TICKS);
        assertTrue(ClientRitualEffectManager.activeInvocations().isEmpty());
    }

    @Test
    void aSpellRayIsUpdatedUnderItsIdAndADomeOfRadiusZeroIsRemoved() {
        Vec3 origin = new Vec3(0.5, 65, 0.5);
        // Both packets carry id 9L, index 0 and the same origin; only the end point differs, which
        // is what the list of one and its end check rely on.
        IModeNetworking.sendToPlayer(game.player, new FluxRayLineS2CPacket(9L, 0, origin, new Vec3(8, 65, 0), 3, 1.5, "fireball"));
        // The next packet of the same ray replaces its segment.
        IModeNetworking.sendToPlayer(game.player, new FluxRayLineS2CPacket(9L, 0, origin, new Vec3(12, 65, 0), 3, 1.5, "fireball"));
        assertEquals(1, FluxRayLineEffect.active().size());
        assertEquals(new Vec3(12, 65, 0), FluxRayLineEffect.active().get(0).end());
        // Both packets pass 3 after the end point, and three ticks after the second packet the ray
        // is gone.
        game.clientTicks(3);
        assertTrue(FluxRayLineEffect.active().isEmpty());

        // The dome is found by corePos, so any other dome on the client does not change the two
        // checks.
        BlockPos core = new BlockPos(-40, 64, 0);
        IModeNetworking.sendToPlayer(game.player, new DomeSyncS2CPacket(core, 12, true));
        assertTrue(ClientDomeEffectManager.getActiveDomes().stream().anyMatch(d -> d.corePos().equals(core)));
        // Active but with no radius counts as gone.
        IModeNetworking.sendToPlayer(game.player, new DomeSyncS2CPacket(core, 0, true));
        assertFalse(ClientDomeEffectManager.getActiveDomes().stream().anyMatch(d -> d.corePos().equals(core)));
    }
}
