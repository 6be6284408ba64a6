/*
 * Sends each server-to-client effect packet through IModeNetworking to the in-process client and
 * checks it through the client-side collection its effect registers in. Each map entry pairs a
 * packet with a supplier of that collection: the collection must be non-empty right after the
 * send, must survive a rendered frame, and must be empty again 600 client ticks later. Effects
 * that run until told to stop, the two bombs and the vortex, are sent their stop packets first.
 * The witch sight HUD and the form sound have no collection, so they get their own checks, and a
 * second test times a spirit reveal tick by tick.
 */
package com.nortevia.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import com.nortevia.IModeTestServer;
import com.nortevia.client.CaveWhisperXrayRenderer;
import com.nortevia.client.EnemyHitboxRevealRenderer;
import com.nortevia.client.WitchSightHudOverlay;
import com.nortevia.client.effect.ClientDomeEffectManager;
import com.nortevia.effect.BoneDome.BoneDomeEffect;
import com.nortevia.effect.CoalMining.CoalMiningEffect;
import com.nortevia.effect.ContractThrow.ContractThrowEffect;
import com.nortevia.effect.ContractVortex.ContractVortexEffect;
import com.nortevia.effect.CorruptedKnightBackhand.CorruptedKnightBackhandEffect;
import com.nortevia.effect.CorruptedKnightBleed.CorruptedKnightBleedEffect;
import com.nortevia.effect.CorruptedKnightCombo.CorruptedKnightComboEffect;
import com.nortevia.effect.CorruptedKnightDash.CorruptedKnightDashEffect;
import com.nortevia.effect.CorruptedKnightLight.CorruptedKnightLightEffect;
import com.nortevia.effect.CorruptedKnightRising.CorruptedKnightRisingEffect;
import com.nortevia.effect.CorruptedKnightSlam.CorruptedKnightSlamEffect;
import com.nortevia.effect.CorruptedKnightSpin.CorruptedKnightSpinEffect;
import com.nortevia.effect.CorruptedKnightThrust.CorruptedKnightThrustEffect;
import com.nortevia.effect.Deforesting.DeforestingEffect;
import com.nortevia.effect.FireExpansion.FireExpansionEffect;
import com.nortevia.effect.FluxSelf.FluxSelfEffect;
import com.nortevia.effect.FluxWave.FluxWaveEffect;
import com.nortevia.effect.FogRitual.FogRitualEffect;
import com.nortevia.effect.Foresting.ForestingEffect;
import com.nortevia.effect.GoldenTreeAcorn.GoldenTreeAcornEffect;
import com.nortevia.effect.GoldenTreeCleave.GoldenTreeCleaveEffect;
import com.nortevia.effect.GoldenTreePollen.GoldenTreePollenEffect;
import com.nortevia.effect.GoldenTreeSeed.GoldenTreeSeedEffect;
import com.nortevia.effect.GoldenTreeSolarPrism.GoldenTreeSolarPrismEffect;
import com.nortevia.effect.HollowAngelFeathers.HollowAngelFeathersEffect;
import com.nortevia.effect.HollowAngelGaze.HollowAngelGazeEffect;
import com.nortevia.effect.HollowAngelShockwave.HollowAngelShockwaveEffect;
import com.nortevia.effect.HollowAngelSupernova.HollowAngelSupernovaEffect;
import com.nortevia.effect.HollowAngelTears.HollowAngelTearsEffect;
import com.nortevia.effect.IronMining.IronMiningEffect;
import com.nortevia.effect.LightningPunishment.LightningPunishmentEffect;
import com.nortevia.effect.Meteor.MeteorEffect;
import com.nortevia.effect.MirrorExchange.MirrorExchangeEffect;
import com.nortevia.effect.Purification.PurificationEffect;
import com.nortevia.effect.RainRitual.RainRitualEffect;
import com.nortevia.effect.SamuraiCombo.SamuraiComboEffect;
import com.nortevia.effect.SamuraiDragon.SamuraiDragonEffect;
import com.nortevia.effect.SamuraiIai.SamuraiIaiEffect;
import com.nortevia.effect.SamuraiLotus.SamuraiLotusEffect;
import com.nortevia.effect.SamuraiRising.SamuraiRisingEffect;
import com.nortevia.effect.SamuraiTeleport.SamuraiTeleportEffect;
import com.nortevia.effect.SamuraiWave.SamuraiWaveEffect;
import com.nortevia.effect.StampOfDenial.StampOfDenialEffect;
import com.nortevia.effect.ZoneClaim.ZoneClaimEffect;
import com.nortevia.effect.hexbomb.HexBombEffect;
import com.nortevia.effect.shockwave.ShockwaveEffect;
import com.nortevia.effect.shockwave.ShockwaveEffectHoly;
import com.nortevia.effect.shrapnelbomb.ShrapnelBombEffect;
import com.nortevia.effect.vortex.VortexEffect;
import com.nortevia.network.packet.*;

import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.entity.WispEntity;
import com.nortevia.registry.ModEntities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Every effect packet the server sends reaches the in-process client, starts its effect, which then ends. */
class AllEffectPacketsTest {
    private final IModeTestServer game = IModeTestServer.startClient();

    @Test
    void eachEffectPacketStartsItsClientEffectWhichEndsAfterItsDuration() {
        game.clientTicks(1);
        // focus is a block position for the ritual and area effects; boss and target are 10 blocks
        // apart along x, giving the boss attacks a start and an end point.
        BlockPos focus = new BlockPos(4, 64, 4);
        Vec3 boss = new Vec3(10.5, 64, 0.5);
        Vec3 target = new Vec3(0.5, 64, 0.5);
        // The three ids are kept because the stop packets must name the same bomb and vortex that
        // the start packets began.
        UUID hex = UUID.randomUUID();
        UUID shrapnel = UUID.randomUUID();
        UUID vortex = UUID.randomUUID();

        // A LinkedHashMap keeps insertion order, so packets go out in the listed order and a
        // failure names the first effect that misbehaved.
        Map<Object, Supplier<? extends java.util.Collection<?>>> sent = new LinkedHashMap<>();
        sent.put(new RainRitualEffectS2CPacket(focus), RainRitualEffect::getActiveRituals);
        sent.put(new FogRitualEffectS2CPacket(focus), FogRitualEffect::getActiveFogs);
        sent.put(new FireExpansionEffectS2CPacket(focus), FireExpansionEffect::getActiveRituals);
        sent.put(new CoalMiningEffectS2CPacket(focus), CoalMiningEffect::getActiveRituals);
        sent.put(new IronMiningEffectS2CPacket(focus), IronMiningEffect::getActiveRituals);
        // Foresting and deforesting each get a one-entry list, three blocks to either side of the
        // focus.
        sent.put(new ForestingEffectS2CPacket(focus, List.of(focus.m_7918_(3, 0, 0))), ForestingEffect::getActiveRituals);
        sent.put(new DeforestingEffectS2CPacket(focus, List.of(focus.m_7918_(-3, 0, 0))), DeforestingEffect::getActiveRituals);
        sent.put(new PurificationEffectS2CPacket(Vec3.m_82512_(focus)), PurificationEffect::getActiveRituals);
        sent.put(new MeteorEffectS2CPacket(focus, focus.m_7918_(20, 0, 0)), MeteorEffect::getActiveMeteors);
        // Lightning punishment carries the test player's id along with the focus.
        sent.put(new LightningPunishmentEffectS2CPacket(focus, game.player.m_20148_()), LightningPunishmentEffect::getActivePunishments);
        sent.put(new MirrorExchangeEffectS2CPacket(focus), MirrorExchangeEffect::getActiveRituals);
        sent.put(new ZoneClaimEffectS2CPacket(focus), ZoneClaimEffect::getActiveZones);
        sent.put(new BoneDomeEffectS2CPacket(focus), BoneDomeEffect::getActiveDomes);
        sent.put(new CorruptedKnightBackhandS2CPacket(boss, target), CorruptedKnightBackhandEffect::getActiveBackhands);
        sent.put(new CorruptedKnightBleedS2CPacket(boss, target), CorruptedKnightBleedEffect::getActiveBleeds);
        sent.put(new CorruptedKnightComboS2CPacket(boss, target), CorruptedKnightComboEffect::getActiveCombos);
        sent.put(new CorruptedKnightDashS2CPacket(boss, target), CorruptedKnightDashEffect::getActiveDashes);
        sent.put(new CorruptedKnightLightS2CPacket(boss, target), CorruptedKnightLightEffect::getActiveLights);
        sent.put(new CorruptedKnightRisingS2CPacket(boss, target), CorruptedKnightRisingEffect::getActiveRisings);
        sent.put(new CorruptedKnightSlamS2CPacket(boss, target), CorruptedKnightSlamEffect::getActiveSlams);
        sent.put(new CorruptedKnightSpinS2CPacket(boss), CorruptedKnightSpinEffect::getActiveSpins);
        sent.put(new CorruptedKnightThrustS2CPacket(boss, target), CorruptedKnightThrustEffect::getActiveThrusts);
        sent.put(new SamuraiComboS2CPacket(boss, target), SamuraiComboEffect::getActiveCombos);
        sent.put(new SamuraiDragonS2CPacket(boss, target), SamuraiDragonEffect::getActiveDragons);
        sent.put(new SamuraiIaiS2CPacket(boss, target), SamuraiIaiEffect::getActiveIais);
        sent.put(new SamuraiLotusS2CPacket(boss, target), SamuraiLotusEffect::getActiveLotuses);
        sent.put(new SamuraiRisingS2CPacket(boss, target), SamuraiRisingEffect::getActiveRisings);
        sent.put(new SamuraiTeleportS2CPacket(boss, target), SamuraiTeleportEffect::getActiveTeleports);
        sent.put(new SamuraiWaveS2CPacket(boss, target), SamuraiWaveEffect::getActiveWaves);
        sent.put(new HollowAngelFeathersS2CPacket(boss, target), HollowAngelFeathersEffect::getActiveVolleys);
        sent.put(new HollowAngelGazeS2CPacket(boss), HollowAngelGazeEffect::getActiveGazes);
        sent.put(new HollowAngelShockwaveS2CPacket(boss), HollowAngelShockwaveEffect::getActiveShockwaves);
        sent.put(new HollowAngelSupernovaS2CPacket(boss), HollowAngelSupernovaEffect::getActiveSupernovas);
        sent.put(new HollowAngelTearsS2CPacket(boss), HollowAngelTearsEffect::getActiveTears);
        // The five golden tree packets share one class and differ only by Type; each Type is
        // checked against its own effect collection, ACCORD against GoldenTreeAcornEffect.
        sent.put(new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.SEED, boss, target), GoldenTreeSeedEffect::getActiveSeeds);
        sent.put(new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.CLEAVE, boss, target), GoldenTreeCleaveEffect::getActiveCleaves);
        sent.put(new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.ACCORD, boss, target), GoldenTreeAcornEffect::getActiveBombardments);
        sent.put(new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.POLLEN, boss, target), GoldenTreePollenEffect::getActivePollen);
        sent.put(new GoldenTreeAbilityS2CPacket(GoldenTreeAbilityS2CPacket.Type.SOLAR_PRISM, boss, target), GoldenTreeSolarPrismEffect::getActivePrisms);
        sent.put(new StampOfDenialS2CPacket(boss, target), StampOfDenialEffect::getActiveStamps);
        sent.put(new ContractThrowS2CPacket(boss, target), ContractThrowEffect::getActiveVolleys);
        sent.put(new ContractVortexS2CPacket(boss), ContractVortexEffect::getActiveVortexes);
        // The flux packets take their literal arguments as given; only the start and end of each
        // effect are checked here.
        sent.put(new FluxWaveS2CPacket(5L, target, new Vec3(1, 0, 0), 1.0, 12.0, 0.0, 2.0, 2, 20, "flux_wave"), FluxWaveEffect::active);
        sent.put(new FluxSelfActivationS2CPacket(target, new Vec3(0, 1, 0), 4, 2, false, 0.0, "self"), FluxSelfEffect::activeFrames);
        sent.put(new FluxScanAreaS2CPacket(focus, 6), com.nortevia.effect.FluxScanArea.FluxScanAreaEffect::activeFrames);
        sent.put(new DomeLightningS2CPacket(new Vec3(0, 74, 0), target, 3L), ClientDomeEffectManager::getActiveLightnings);
        // The same packet class with false or true feeds two collections, ShockwaveEffect and
        // ShockwaveEffectHoly.
        sent.put(new ShockwaveS2CPacket(false, target, new Vec3(1, 0, 0)), ShockwaveEffect::getActiveShockwaves);
        sent.put(new ShockwaveS2CPacket(true, target, new Vec3(0, 0, 1)), ShockwaveEffectHoly::getActiveShockwaves);
        // START begins each bomb under its id, and a matching STOP further down is what ends it.
        sent.put(new BombEffectS2CPacket(BombEffectS2CPacket.Kind.HEX, BombEffectS2CPacket.Action.START, hex, target), HexBombEffect::getActiveBombs);
        sent.put(new BombEffectS2CPacket(BombEffectS2CPacket.Kind.SHRAPNEL, BombEffectS2CPacket.Action.START, shrapnel, target), ShrapnelBombEffect::getActiveBombs);
        // true starts the vortex under its id; the later packet with false for the same id stops
        // it.
        sent.put(new VortexS2CPacket(vortex, focus, true), VortexEffect::getActiveVortices);
        // The xray reveal and the hitbox reveal each carry one entry and a duration of 40.
        sent.put(new CaveWhisperXrayS2CPacket(List.of(focus.m_7495_()), 40), CaveWhisperXrayRenderer::activeReveals);
        sent.put(new EnemyHitboxRevealS2CPacket(List.of(new EnemyHitboxRevealS2CPacket.Hitbox(0, 64, 0, 1, 66, 1)), 40), EnemyHitboxRevealRenderer::activeHitboxes);

        // No tick runs between sending and checking, so each packet's effect must already be
        // registered when sendToPlayer returns.
        sent.forEach((packet, active) -> {
            IModeNetworking.sendToPlayer(game.player, packet);
            assertFalse(active.get().isEmpty(), packet.getClass().getSimpleName() + " started no effect");
        });
        // Witch sight reports only an on or off flag, so it is checked directly rather than
        // through the map.
        IModeNetworking.sendToPlayer(game.player, new WitchSightHudS2CPacket(40));
        assertTrue(WitchSightHudOverlay.isActive());
        // The sound count is read before and after, so exactly one sound must come from the impact
        // packet.
        int sounds = Minecraft.m_91087_().m_91106_().played().size();
        IModeNetworking.sendToPlayer(game.player, new FluxFormSoundS2CPacket(FluxFormSoundS2CPacket.Kind.PROJECTILE_IMPACT, target, "fireball"));
        assertEquals(sounds + 1, Minecraft.m_91087_().m_91106_().played().size());

        // The renderers draw every live effect without failing.
        Minecraft.m_91087_().renderFrame(0.5F);

        // Bombs and the vortex last until the server stops them.
        IModeNetworking.sendToPlayer(game.player, new BombEffectS2CPacket(BombEffectS2CPacket.Kind.HEX, BombEffectS2CPacket.Action.STOP, hex, target));
        IModeNetworking.sendToPlayer(game.player, new BombEffectS2CPacket(BombEffectS2CPacket.Kind.SHRAPNEL, BombEffectS2CPacket.Action.STOP, shrapnel, target));
        // Stopping before the wait matters: without these three stop packets the bombs and vortex
        // would still be live and the final check would fail.
        IModeNetworking.sendToPlayer(game.player, new VortexS2CPacket(vortex, focus, false));
        // 600 client ticks, 30 seconds at 20 ticks a second, must empty every collection and turn
        // the witch sight flag off.
        game.clientTicks(600);
        sent.forEach((packet, active) -> assertTrue(active.get().isEmpty(), packet.getClass().getSimpleName() + " effect did not end"));
        assertFalse(WitchSightHudOverlay.isActive());
    }

    @Test
    void aSpiritRevealHoldsForItsDurationOnTheClientLevel() {
        // The wisp is created and added on the client level itself, where the reveal is tracked.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        WispEntity wisp = ModEntities.WISP.get().m_20615_(level);
        level.m_7967_(wisp);
        // A 40-tick reveal for this wisp's id shows at once, with no tick in between.
        IModeNetworking.sendToPlayer(game.player, new SpiritRevealS2CPacket(wisp.m_19879_(), 40));
        assertTrue(SpiritInteractionHelper.isTemporarilyRevealed(wisp));
        // After 40 ticks the reveal still holds, and one more ends it: it lasts through the 40th
        // tick and is gone on the 41st.
        game.clientTicks(40);
        assertTrue(SpiritInteractionHelper.isTemporarilyRevealed(wisp));
        game.clientTicks(1);
        assertFalse(SpiritInteractionHelper.isTemporarilyRevealed(wisp));
    }
}
