/*
 * Turns server-to-client packets into client-side results: ritual and boss visuals, spell sounds,
 * screens, HUD overlays, and small changes to the local player's data. Each static handler reads
 * the packet's fields and passes them on to a static effect class, manager, overlay, renderer or
 * screen, so this class keeps no state of its own. Most handlers first read the Minecraft
 * instance's ClientLevel field and drop the packet when it is null. Position fields are often
 * turned into Vec3 values with Vec3.m_82512_ before being passed on. Start and stop packets for
 * bombs and vortices share an id, so a later stop packet must carry the id used at start.
 */
package com.nortevia.client;

import com.nortevia.client.effect.ClientDomeEffectManager;
import com.nortevia.client.effect.ClientRitualEffectManager;
import com.nortevia.client.effect.RitualFailureVisuals;
import com.nortevia.client.screen.CodexScreen;
import com.nortevia.client.screen.DeathKnellScreen;
import com.nortevia.client.screen.IModeStatusScreen;
import com.nortevia.client.screen.RiteBookScreen;
import com.nortevia.client.sound.FluxFormSoundController;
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
import com.nortevia.effect.FluxRayLine.FluxRayLineEffect;
import com.nortevia.effect.FluxScanArea.FluxScanAreaEffect;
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
import com.nortevia.effect.SamuraiFlash.SamuraiFlashEffect;
import com.nortevia.effect.SamuraiIai.SamuraiIaiEffect;
import com.nortevia.effect.SamuraiLotus.SamuraiLotusEffect;
import com.nortevia.effect.SamuraiRising.SamuraiRisingEffect;
import com.nortevia.effect.SamuraiTeleport.SamuraiTeleportEffect;
import com.nortevia.effect.SamuraiWave.SamuraiWaveEffect;
import com.nortevia.effect.StampOfDenial.StampOfDenialEffect;
import com.nortevia.effect.WitchDoorPortal.WitchDoorPortalEffect;
import com.nortevia.effect.ZoneClaim.ZoneClaimEffect;
import com.nortevia.effect.hexbomb.HexBombEffect;
import com.nortevia.effect.shockwave.ShockwaveEffect;
import com.nortevia.effect.shockwave.ShockwaveEffectHoly;
import com.nortevia.effect.shrapnelbomb.ShrapnelBombEffect;
import com.nortevia.effect.vortex.VortexEffect;
import com.nortevia.network.packet.BombEffectS2CPacket;
import com.nortevia.network.packet.BoneDomeEffectS2CPacket;
import com.nortevia.network.packet.CaveWhisperXrayS2CPacket;
import com.nortevia.network.packet.CoalMiningEffectS2CPacket;
import com.nortevia.network.packet.ColdFeetStateS2CPacket;
import com.nortevia.network.packet.ContractThrowS2CPacket;
import com.nortevia.network.packet.ContractVortexS2CPacket;
import com.nortevia.network.packet.CorruptedKnightBackhandS2CPacket;
import com.nortevia.network.packet.CorruptedKnightBleedS2CPacket;
import com.nortevia.network.packet.CorruptedKnightComboS2CPacket;
import com.nortevia.network.packet.CorruptedKnightDashS2CPacket;
import com.nortevia.network.packet.CorruptedKnightLightS2CPacket;
import com.nortevia.network.packet.CorruptedKnightRisingS2CPacket;
import com.nortevia.network.packet.CorruptedKnightSlamS2CPacket;
import com.nortevia.network.packet.CorruptedKnightSpinS2CPacket;
import com.nortevia.network.packet.CorruptedKnightThrustS2CPacket;
import com.nortevia.network.packet.DeforestingEffectS2CPacket;
import com.nortevia.network.packet.DomeLightningS2CPacket;
import com.nortevia.network.packet.DomeSyncS2CPacket;
import com.nortevia.network.packet.EnemyHitboxRevealS2CPacket;
import com.nortevia.network.packet.FireExpansionEffectS2CPacket;
import com.nortevia.network.packet.FluxFormSoundS2CPacket;
import com.nortevia.network.packet.FluxRayLineS2CPacket;
import com.nortevia.network.packet.FluxScanAreaS2CPacket;
import com.nortevia.network.packet.FluxSelfActivationS2CPacket;
import com.nortevia.network.packet.FluxWaveS2CPacket;
import com.nortevia.network.packet.FogRitualEffectS2CPacket;
import com.nortevia.network.packet.ForestingEffectS2CPacket;
import com.nortevia.network.packet.GoldenTreeAbilityS2CPacket;
import com.nortevia.network.packet.HeartHudPulseS2CPacket;
import com.nortevia.network.packet.HollowAngelFeathersS2CPacket;
import com.nortevia.network.packet.HollowAngelGazeS2CPacket;
import com.nortevia.network.packet.HollowAngelShockwaveS2CPacket;
import com.nortevia.network.packet.HollowAngelSupernovaS2CPacket;
import com.nortevia.network.packet.HollowAngelTearsS2CPacket;
import com.nortevia.network.packet.IronMiningEffectS2CPacket;
import com.nortevia.network.packet.LightningPunishmentEffectS2CPacket;
import com.nortevia.network.packet.ManaHudS2CPacket;
import com.nortevia.network.packet.MeteorEffectS2CPacket;
import com.nortevia.network.packet.MirrorExchangeEffectS2CPacket;
import com.nortevia.network.packet.NecromancyCountS2CPacket;
import com.nortevia.network.packet.OpenDeathKnellScreenS2CPacket;
import com.nortevia.network.packet.OpenRiteBookS2CPacket;
import com.nortevia.network.packet.OpenStatusScreenS2CPacket;
import com.nortevia.network.packet.PurificationEffectS2CPacket;
import com.nortevia.network.packet.RainRitualEffectS2CPacket;
import com.nortevia.network.packet.RitualCancelPacket;
import com.nortevia.network.packet.RitualFailPacket;
import com.nortevia.network.packet.RitualInvocationStartS2CPacket;
import com.nortevia.network.packet.RitualInvocationVerdictS2CPacket;
import com.nortevia.network.packet.RitualStartPacket;
import com.nortevia.network.packet.SamuraiComboS2CPacket;
import com.nortevia.network.packet.SamuraiDragonS2CPacket;
import com.nortevia.network.packet.SamuraiFlashS2CPacket;
import com.nortevia.network.packet.SamuraiIaiS2CPacket;
import com.nortevia.network.packet.SamuraiLotusS2CPacket;
import com.nortevia.network.packet.SamuraiRisingS2CPacket;
import com.nortevia.network.packet.SamuraiTeleportS2CPacket;
import com.nortevia.network.packet.SamuraiWaveS2CPacket;
import com.nortevia.network.packet.ShockwaveS2CPacket;
import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.network.packet.SpiritRevealS2CPacket;
import com.nortevia.network.packet.StampOfDenialS2CPacket;
import com.nortevia.network.packet.SyncGrimoireS2CPacket;
import com.nortevia.network.packet.TeleportRitualStartPacket;
import com.nortevia.network.packet.VortexS2CPacket;
import com.nortevia.network.packet.WitchDoorPortalS2CPacket;
import com.nortevia.network.packet.WitchSightHoverS2CPacket;
import com.nortevia.network.packet.WitchSightHudS2CPacket;
import com.nortevia.network.packet.ZoneClaimEffectS2CPacket;
import com.nortevia.registry.ModSounds;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Has no fields: every handler reads what it needs from the packet and from the object returned by
 * Minecraft.m_91087_() each time it is called, so calls do not depend on one another here.
 */
public final class ClientPacketHandlers {
    /**
     * The private constructor means the class cannot be instantiated; all of its members are
     * static.
     */
    private ClientPacketHandlers() {
    }

    /**
     * Starts the defence ritual visual at the packet's focus position, sized by shapeSize. If the
     * ClientLevel field is null, the packet is dropped rather than stored for later.
     */
    public static void handleRitualStart(RitualStartPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        ClientRitualEffectManager.startDefenseRitualEffect(level, packet.focusPos(), packet.shapeSize());
    }

    /**
     * The whole packet goes to the ritual manager, which reads the fields it needs.
     * handleRitualInvocationVerdict later resolves the invocation through the same manager.
     */
    public static void handleRitualInvocationStart(RitualInvocationStartS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        ClientRitualEffectManager.startInvocation(level, packet);
    }

    /**
     * There is no level check here, so the verdict reaches resolveInvocation whether or not a
     * ClientLevel is loaded.
     */
    public static void handleRitualInvocationVerdict(RitualInvocationVerdictS2CPacket packet) {
        ClientRitualEffectManager.resolveInvocation(packet);
    }

    /**
     * Same shape as handleRitualStart, but it starts the teleport ritual visual with the packet's
     * focus position and shape size.
     */
    public static void handleTeleportRitualStart(TeleportRitualStartPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        ClientRitualEffectManager.startTeleportRitualEffect(level, packet.focusPos(), packet.shapeSize());
    }

    /**
     * Needs the level only for the failure visual; the cancel step itself does not take the level.
     */
    public static void handleRitualFail(RitualFailPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;

        // Ritual effects registered at this focus position are cancelled first. The failure visual
        // is spawned in the same call, using the packet's type and severity.
        ClientRitualEffectManager.cancelAllRitualEffects(packet.focusPos());
        RitualFailureVisuals.spawnFailureEffect(level, packet.focusPos(), packet.type(), packet.severity());
    }

    /**
     * Only cancels, and spawns nothing new, so this handler does not read or check the level.
     */
    public static void handleRitualCancel(RitualCancelPacket packet) {
        ClientRitualEffectManager.cancelAllRitualEffects(packet.focusPos());
    }

    /**
     * This handler and the similar ones after it only check that the level field is non-null. They
     * then call a static effect method, without a level argument, on a Vec3 built from the
     * packet's position by Vec3.m_82512_.
     */
    public static void handleRainRitualEffect(RainRitualEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        RainRitualEffect.spawnRainRitual(Vec3.m_82512_(packet.focusPos()));
    }

    public static void handleCoalMiningEffect(CoalMiningEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CoalMiningEffect.spawnCoalMining(Vec3.m_82512_(packet.focusPos()));
    }

    public static void handleIronMiningEffect(IronMiningEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        IronMiningEffect.spawnIronMining(Vec3.m_82512_(packet.focusPos()));
    }

    /**
     * The target id is passed through as it is; turning it into an entity is left to
     * LightningPunishmentEffect.
     */
    public static void handleLightningPunishmentEffect(LightningPunishmentEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        LightningPunishmentEffect.startPunishment(Vec3.m_82512_(packet.ritualPos()), packet.targetId());
    }

    public static void handleFogRitualEffect(FogRitualEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        FogRitualEffect.spawnFogRitual(Vec3.m_82512_(packet.focusPos()));
    }

    public static void handleFireExpansionEffect(FireExpansionEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        FireExpansionEffect.spawnFireExpansion(Vec3.m_82512_(packet.focusPos()));
    }

    public static void handleForestingEffect(ForestingEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;

        // Converts each tree position in the packet's list order. An empty list gives an empty
        // list, and spawnForesting still runs with only the focus. Stream.toList() returns a list
        // that cannot be modified.
        List<Vec3> treeLocations = packet.treePositions().stream()
                .map(Vec3::m_82512_)
                .toList();

        ForestingEffect.spawnForesting(
                Vec3.m_82512_(packet.focusPos()),
                treeLocations
        );
    }

    public static void handleDeforestingEffect(DeforestingEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;

        // Builds the list in the same way as handleForestingEffect, but feeds the deforesting
        // effect.
        List<Vec3> treeLocations = packet.treePositions().stream()
                .map(Vec3::m_82512_)
                .toList();

        DeforestingEffect.spawnDeforesting(
                Vec3.m_82512_(packet.focusPos()),
                treeLocations
        );
    }

    /**
     * A dome is kept only while it is active and its radius is positive. For example, an active
     * packet with radius 0, or an inactive one with radius 12, both remove the dome at the core
     * position. An active packet with radius 12 updates it.
     */
    public static void handleDomeSync(DomeSyncS2CPacket packet) {
        if (packet.isActive() && packet.getRadius() > 0) {
            ClientDomeEffectManager.updateDome(packet.getCorePos(), packet.getRadius());
        } else {
            ClientDomeEffectManager.removeDome(packet.getCorePos());
        }
    }

    /**
     * The title is compared with "The Codex" ignoring case. So "the codex" or "THE CODEX" opens
     * CodexScreen, and any other title opens RiteBookScreen, both with the same pages. There is no
     * level check, and whatever screen is showing is replaced through m_91152_.
     */
    public static void handleOpenRiteBook(OpenRiteBookS2CPacket packet) {
        boolean codex = "The Codex".equalsIgnoreCase(packet.title().getString());
        Minecraft.m_91087_().m_91152_(
                codex ? new CodexScreen(packet.title(), packet.pages())
                        : new RiteBookScreen(packet.title(), packet.pages())
        );
    }

    /**
     * The start, end and seed are passed to the dome manager unchanged. No level check is made.
     */
    public static void handleDomeLightning(DomeLightningS2CPacket packet) {
        ClientDomeEffectManager.addLightning(packet.start(), packet.end(), packet.seed());
    }

    /**
     * The holy flag picks the effect class. Both classes get the packet's origin and direction
     * directly, with no Vec3.m_82512_ conversion.
     */
    public static void handleShockwave(ShockwaveS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        if (packet.holy()) {
            ShockwaveEffectHoly.spawnShockwave(packet.origin(), packet.direction());
        } else {
            ShockwaveEffect.spawnShockwave(packet.origin(), packet.direction());
        }
    }

    /**
     * Kind HEX goes to HexBombEffect, and every other kind goes to ShrapnelBombEffect. Within
     * each, START spawns at the position, and any other action stops the effect with the same
     * effectId. A stop packet therefore needs the id used when that bomb started.
     */
    public static void handleBombEffect(BombEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        if (packet.kind() == BombEffectS2CPacket.Kind.HEX) {
            if (packet.action() == BombEffectS2CPacket.Action.START) {
                HexBombEffect.spawnHexBomb(packet.effectId(), packet.position());
            } else {
                HexBombEffect.stopHexBomb(packet.effectId());
            }
        } else {
            if (packet.action() == BombEffectS2CPacket.Action.START) {
                ShrapnelBombEffect.spawnShrapnelBomb(packet.effectId(), packet.position());
            } else {
                ShrapnelBombEffect.stopShrapnelBomb(packet.effectId());
            }
        }
    }

    /**
     * Both the ritual position and the target position are converted with Vec3.m_82512_ before
     * spawnMeteor receives them.
     */
    public static void handleMeteorEffect(MeteorEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        MeteorEffect.spawnMeteor(Vec3.m_82512_(packet.ritualPos()), Vec3.m_82512_(packet.targetPos()));
    }

    /**
     * effectPos is passed without the Vec3.m_82512_ step used by the focus-based handlers.
     */
    public static void handlePurificationEffect(PurificationEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        PurificationEffect.spawnPurification(packet.effectPos());
    }

    public static void handleMirrorExchangeEffect(MirrorExchangeEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        MirrorExchangeEffect.spawnMirrorExchange(Vec3.m_82512_(packet.focusPos()));
    }

    /**
     * The door position, facing and lifetime in ticks are forwarded unchanged to
     * WitchDoorPortalEffect.show.
     */
    public static void handleWitchDoorPortal(WitchDoorPortalS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        WitchDoorPortalEffect.show(packet.doorPos(), packet.facing(), packet.lifetimeTicks());
    }

    /**
     * Follows the focus-position pattern: convert with Vec3.m_82512_, then spawn.
     */
    public static void handleZoneClaimEffect(ZoneClaimEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        ZoneClaimEffect.spawnZoneClaim(Vec3.m_82512_(packet.focusPos()));
    }

    /**
     * Same pattern as handleZoneClaimEffect, but spawns the bone dome.
     */
    public static void handleBoneDomeEffect(BoneDomeEffectS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        BoneDomeEffect.spawnBoneDome(Vec3.m_82512_(packet.focusPos()));
    }

    /**
     * The Hollow Angel handlers pass packet positions through with no conversion. Single-point
     * effects use position(), and feathers use the boss and target positions.
     */
    public static void handleHollowAngelTears(HollowAngelTearsS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        HollowAngelTearsEffect.spawnTears(packet.position());
    }

    public static void handleHollowAngelGaze(HollowAngelGazeS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        HollowAngelGazeEffect.spawnGaze(packet.position());
    }

    public static void handleHollowAngelSupernova(HollowAngelSupernovaS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        HollowAngelSupernovaEffect.spawnSupernova(packet.position());
    }

    public static void handleHollowAngelFeathers(HollowAngelFeathersS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        HollowAngelFeathersEffect.spawnFeathers(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleHollowAngelShockwave(HollowAngelShockwaveS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        HollowAngelShockwaveEffect.spawnShockwave(packet.position());
    }

    /**
     * The contract and stamp handlers pass positions through unconverted, like the Hollow Angel
     * handlers.
     */
    public static void handleContractThrow(ContractThrowS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        ContractThrowEffect.spawnContracts(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleContractVortex(ContractVortexS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        ContractVortexEffect.spawnVortex(packet.position());
    }

    public static void handleStampOfDenial(StampOfDenialS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        StampOfDenialEffect.spawnStamp(packet.bossPosition(), packet.targetPosition());
    }

    /**
     * A start packet begins a persistent vortex under vortexId at the centre, and any other packet
     * stops the vortex with that id. A stop packet with an id that was never started is simply
     * handed to stopPersistent.
     */
    public static void handleVortex(VortexS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        if (packet.start()) {
            VortexEffect.startPersistent(packet.vortexId(), packet.center());
        } else {
            VortexEffect.stopPersistent(packet.vortexId());
        }
    }

    /**
     * Each Corrupted Knight handler below, apart from the spin, forwards the boss and target
     * positions unconverted. The spin takes a single position.
     */
    public static void handleCorruptedKnightDash(CorruptedKnightDashS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightDashEffect.spawnDash(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleCorruptedKnightSlam(CorruptedKnightSlamS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightSlamEffect.spawnSlam(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleCorruptedKnightThrust(CorruptedKnightThrustS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightThrustEffect.spawnThrust(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleCorruptedKnightSpin(CorruptedKnightSpinS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightSpinEffect.spawnSpin(packet.position());
    }

    public static void handleCorruptedKnightRising(CorruptedKnightRisingS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightRisingEffect.spawnRising(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleCorruptedKnightBackhand(CorruptedKnightBackhandS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightBackhandEffect.spawnBackhand(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleCorruptedKnightCombo(CorruptedKnightComboS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightComboEffect.spawnCombo(packet.bossPosition(), packet.targetPosition());
    }

    /**
     * The switch sends each ability type to its own effect class. SEED uses only the target
     * position, and the other cases also pass the boss position. ACCORD is routed to
     * GoldenTreeAcornEffect.spawnBombardment.
     */
    public static void handleGoldenTreeAbility(GoldenTreeAbilityS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        switch (packet.type()) {
            case SEED -> GoldenTreeSeedEffect.spawnSeed(packet.targetPosition());
            case CLEAVE -> GoldenTreeCleaveEffect.spawnCleave(packet.bossPosition(), packet.targetPosition());
            case ACCORD -> GoldenTreeAcornEffect.spawnBombardment(packet.bossPosition(), packet.targetPosition());
            case POLLEN -> GoldenTreePollenEffect.spawnPollen(packet.bossPosition(), packet.targetPosition());
            case SOLAR_PRISM -> GoldenTreeSolarPrismEffect.spawnPrism(packet.bossPosition(), packet.targetPosition());
        }
    }

    /**
     * Unlike the other Corrupted Knight handlers, this one has no null-level guard before
     * spawning.
     */
    public static void handleCorruptedKnightLight(CorruptedKnightLightS2CPacket packet) {
        CorruptedKnightLightEffect.spawnLight(packet.bossPosition(), packet.targetPosition());
    }

    /**
     * Each packet carries one ray segment, keyed by rayId and segmentIndex, with its duration,
     * width and spell id. There is no level guard, so the visual and the sound controller are
     * updated whether or not a level is loaded.
     */
    public static void handleFluxRayLine(FluxRayLineS2CPacket packet) {
        FluxRayLineEffect.add(
                packet.rayId(),
                packet.segmentIndex(),
                packet.start(),
                packet.end(),
                packet.durationTicks(),
                packet.width(),
                packet.spellId()
        );
        // Passes the same rayId to the sound controller with the latest start, end and width, so
        // the ray's sound state is updated by every segment packet.
        FluxFormSoundController.updateRay(
                packet.rayId(),
                packet.start(),
                packet.end(),
                packet.width(),
                packet.spellId()
        );
    }

    /**
     * The centre and radius are forwarded unchanged to start the scan-area visual.
     */
    public static void handleFluxScanArea(FluxScanAreaS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        FluxScanAreaEffect.start(packet.center(), packet.radius());
    }

    /**
     * Starts the self-form visual, a line or sphere as set by the packet's fields, and then plays
     * the activation sound at the origin for the same spell id.
     */
    public static void handleFluxSelfActivation(FluxSelfActivationS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        FluxSelfEffect.start(packet.origin(), packet.direction(), packet.length(), packet.width(), packet.sphere(), packet.radius(), packet.spellId());
        // Passes false and the fixed floats 1.0f and 0.76f to playOneShot. The launch cases below
        // also pass false, while the impact cases pass true.
        FluxFormSoundController.playOneShot(ModSounds.SPELL_FORM_SELF_ACTIVATE.get(), packet.origin(), packet.spellId(), false, 1.0f, 0.76f);
    }

    public static void handleFluxFormSound(FluxFormSoundS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        // Each kind plays a fixed sound event at the packet position for its spell id, with its
        // own flag and two float arguments. Launch kinds pass false and impact kinds pass true.
        switch (packet.kind()) {
            case PROJECTILE_LAUNCH -> FluxFormSoundController.playOneShot(
                    ModSounds.SPELL_FORM_PROJECTILE_LAUNCH.get(),
                    packet.position(),
                    packet.spellId(),
                    false,
                    0.96f,
                    0.88f
            );
            case PROJECTILE_IMPACT -> FluxFormSoundController.playOneShot(
                    ModSounds.SPELL_FORM_PROJECTILE_IMPACT.get(),
                    packet.position(),
                    packet.spellId(),
                    true,
                    1.10f,
                    0.82f
            );
            // This is the only case whose sound event depends on the spell: a LEGACY sound preset
            // for the spell id selects the legacy launch event, and any other preset selects the
            // standard one.
            case AIMED_AREA_LAUNCH -> {
                var event = SpellPresentationSettings.soundPreset(packet.spellId()) == SpellPresentationSettings.SoundPreset.LEGACY
                        ? ModSounds.SPELL_FORM_AIMED_AREA_LAUNCH_LEGACY.get()
                        : ModSounds.SPELL_FORM_AIMED_AREA_LAUNCH.get();
                FluxFormSoundController.playOneShot(
                        event,
                        packet.position(),
                        packet.spellId(),
                        false,
                        0.96f,
                        1.0f
                );
            }
            case AIMED_AREA_IMPACT -> FluxFormSoundController.playOneShot(
                    ModSounds.SPELL_FORM_AIMED_AREA_IMPACT.get(),
                    packet.position(),
                    packet.spellId(),
                    true,
                    1.08f,
                    0.93f
            );
        }
    }

    /**
     * The same wave fields drive both the visual and the sound controller. Only the sound call
     * also receives spellId. No level guard is made.
     */
    public static void handleFluxWave(FluxWaveS2CPacket packet) {
        FluxWaveEffect.update(
                packet.waveId(),
                packet.origin(),
                packet.direction(),
                packet.amplitude(),
                packet.maxDistance(),
                packet.startDistance(),
                packet.currentDistance(),
                packet.frequency(),
                packet.periodTicks()
        );
        // Keyed by waveId, like the visual above. A wave's sound is updated with each packet's
        // currentDistance, alongside the visual.
        FluxFormSoundController.updateWave(
                packet.waveId(),
                packet.origin(),
                packet.direction(),
                packet.amplitude(),
                packet.maxDistance(),
                packet.startDistance(),
                packet.currentDistance(),
                packet.frequency(),
                packet.periodTicks(),
                packet.spellId()
        );
    }

    /**
     * This and the Samurai handlers below follow the boss-and-target pattern: check the level
     * field, then pass both positions unconverted.
     */
    public static void handleCorruptedKnightBleed(CorruptedKnightBleedS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        CorruptedKnightBleedEffect.spawnBleed(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleSamuraiFlash(SamuraiFlashS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        SamuraiFlashEffect.spawnFlash(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleSamuraiLotus(SamuraiLotusS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        SamuraiLotusEffect.spawnLotus(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleSamuraiCombo(SamuraiComboS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        SamuraiComboEffect.spawnCombo(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleSamuraiWave(SamuraiWaveS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        SamuraiWaveEffect.spawnWave(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleSamuraiTeleport(SamuraiTeleportS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        SamuraiTeleportEffect.spawnTeleport(packet.bossPosition(), packet.targetPosition());
    }

    public static void handleSamuraiDragon(SamuraiDragonS2CPacket packet) {
        if (Minecraft.m_91087_().f_91073_ == null) return;
        SamuraiDragonEffect.spawnDragon(packet.bossPosition(), packet.targetPosition());
    }

    /**
     * The level is kept in a local only for the null check; the effect call does not use it.
     */
    public static void handleSamuraiIai(SamuraiIaiS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        SamuraiIaiEffect.spawnIai(packet.bossPosition(), packet.targetPosition());
    }

    /**
     * Same pattern as handleSamuraiIai.
     */
    public static void handleSamuraiRising(SamuraiRisingS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        SamuraiRisingEffect.spawnRising(packet.bossPosition(), packet.targetPosition());
    }

    /**
     * Has no level check; the packet itself is given to the status screen, which replaces the
     * current screen through m_91152_.
     */
    public static void handleOpenStatusScreen(OpenStatusScreenS2CPacket packet) {
        Minecraft.m_91087_().m_91152_(new IModeStatusScreen(packet));
    }

    /**
     * The HUD and renderer handlers below hand the whole packet to a static overlay or renderer,
     * without any null check.
     */
    public static void handleManaHud(ManaHudS2CPacket packet) {
        ManaHudOverlay.update(packet);
    }

    public static void handleHeartHudPulse(HeartHudPulseS2CPacket packet) {
        HeartHudPulseOverlay.trigger(packet);
    }

    public static void handleNecromancyCount(NecromancyCountS2CPacket packet) {
        NecromancyServantHudOverlay.update(packet);
    }

    /**
     * Only the packet's state is passed to the new DeathKnellScreen; the rest of the packet is not
     * read.
     */
    public static void handleOpenDeathKnellScreen(OpenDeathKnellScreenS2CPacket packet) {
        Minecraft.m_91087_().m_91152_(new DeathKnellScreen(packet.state()));
    }

    public static void handleCaveWhisperXray(CaveWhisperXrayS2CPacket packet) {
        CaveWhisperXrayRenderer.show(packet);
    }

    public static void handleEnemyHitboxReveal(EnemyHitboxRevealS2CPacket packet) {
        EnemyHitboxRevealRenderer.show(packet);
    }

    public static void handleWitchSightHud(WitchSightHudS2CPacket packet) {
        WitchSightHudOverlay.activate(packet);
    }

    /**
     * Writes packet.active() into the persistent data of the object at f_91074_, under the key
     * "iModeColdFeetActive", through m_128379_. When f_91074_ is null, the state is dropped rather
     * than kept for later.
     */
    public static void handleColdFeetState(ColdFeetStateS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) {
            minecraft.f_91074_.getPersistentData().m_128379_("iModeColdFeetActive", packet.active());
        }
    }

    /**
     * Passes the hover data to the same overlay that handleWitchSightHud activates.
     */
    public static void handleWitchSightHover(WitchSightHoverS2CPacket packet) {
        WitchSightHudOverlay.showHover(packet);
    }

    /**
     * Looks up the entity id in the level. A null result, a non-living entity, or one that
     * SpiritInteractionHelper does not class as a spirit or ghost is ignored.
     */
    public static void handleSpiritReveal(SpiritRevealS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) return;
        var entity = level.m_6815_(packet.entityId());
        if (entity instanceof net.minecraft.world.entity.LivingEntity living && com.nortevia.entity.SpiritInteractionHelper.isSpiritOrGhost(living)) {
            // The reveal end value is the level's m_46467_() plus durationTicks. For example, 1000
            // plus 200 gives 1200.
            com.nortevia.entity.SpiritInteractionHelper.revealSpirit(living, level.m_46467_() + packet.durationTicks());
        }
    }

    /**
     * Particles spawn only when three things hold: a level is loaded, the Witch Sight overlay
     * reports itself active, and count is positive. A count of 0 or less spawns nothing.
     */
    public static void handleSpiritPossessionParticles(SpiritPossessionParticlesS2CPacket packet) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !WitchSightHudOverlay.isActive() || packet.count() <= 0) return;

        // The switch expression maps each of the five kinds to one particle type and must cover
        // every kind it is given.
        var particle = switch (packet.kind()) {
            case PORTAL -> net.minecraft.core.particles.ParticleTypes.f_123760_;
            case WITCH -> net.minecraft.core.particles.ParticleTypes.f_123771_;
            case SOUL_FIRE_FLAME -> net.minecraft.core.particles.ParticleTypes.f_123745_;
            case SOUL -> net.minecraft.core.particles.ParticleTypes.f_123746_;
            case SCULK_SOUL -> net.minecraft.core.particles.ParticleTypes.f_235898_;
        };
        // The level's own random source supplies every offset and velocity in the loop.
        RandomSource random = level.f_46441_;
        for (int i = 0; i < packet.count(); ++i) {
            // Each axis offset is (r * 2 - 1) times that axis's spread, where r is the value from
            // m_188500_. For example, r = 0.75 gives 0.5, and with xSpread 2.0 the particle sits
            // 1.0 from packet.x().
            double px = packet.x() + (random.m_188500_() * 2.0D - 1.0D) * packet.xSpread();
            double py = packet.y() + (random.m_188500_() * 2.0D - 1.0D) * packet.ySpread();
            double pz = packet.z() + (random.m_188500_() * 2.0D - 1.0D) * packet.zSpread();
            // The velocity uses the same (r * 2 - 1) mapping, scaled by speed on all three axes. A
            // speed of 0 gives particles with zero velocity.
            double vx = (random.m_188500_() * 2.0D - 1.0D) * packet.speed();
            double vy = (random.m_188500_() * 2.0D - 1.0D) * packet.speed();
            double vz = (random.m_188500_() * 2.0D - 1.0D) * packet.speed();
            level.m_7106_(particle, px, py, pz, vx, vy, vz);
        }
    }

    /**
     * Updates the stack in the hand named by the packet, on the object at f_91074_. The handler
     * returns when f_91074_ is null or when m_41619_ is true for the stack.
     */
    public static void handleSyncGrimoire(SyncGrimoireS2CPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return;
        ItemStack stack = minecraft.f_91074_.m_21120_(packet.hand());
        if (stack.m_41619_()) return;
        // When m_128456_ is true for the packet's tag, null is passed to m_41751_. Otherwise the
        // value from m_6426_ on that tag is passed.
        stack.m_41751_(packet.tag().m_128456_() ? null : packet.tag().m_6426_());
    }
}
