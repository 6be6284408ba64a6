/*
 * Creates one Forge SimpleChannel, registers 78 packet types on it, and provides server-side
 * helpers that choose which clients receive a packet. register() walks the packet classes in a
 * fixed order and gives each the next value of packetId as its wire discriminator. The registered
 * flag makes any later call do nothing. Every send helper goes through the same channel, so a
 * packet's class must already be registered when a helper is called with it. Discriminators only
 * match between client and server when both ran this exact registration sequence.
 */
package com.nortevia.network;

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
import com.nortevia.network.packet.DeathKnellCommandC2SPacket;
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
import com.nortevia.network.packet.IModeMenuActionC2SPacket;
import com.nortevia.network.packet.IronMiningEffectS2CPacket;
import com.nortevia.network.packet.LightningPunishmentEffectS2CPacket;
import com.nortevia.network.packet.ManaHudS2CPacket;
import com.nortevia.network.packet.MeteorEffectS2CPacket;
import com.nortevia.network.packet.MirrorExchangeEffectS2CPacket;
import com.nortevia.network.packet.NecromancyCountS2CPacket;
import com.nortevia.network.packet.NecromancyVisualS2CPacket;
import com.nortevia.network.packet.OpenDeathKnellScreenS2CPacket;
import com.nortevia.network.packet.OpenGrimoireMenuC2SPacket;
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
import com.nortevia.network.packet.SelectGrimoireSpellC2SPacket;
import com.nortevia.network.packet.SelectSetTermsBuffC2SPacket;
import com.nortevia.network.packet.ShockwaveS2CPacket;
import com.nortevia.network.packet.SpiritPossessionParticlesS2CPacket;
import com.nortevia.network.packet.SpiritRevealS2CPacket;
import com.nortevia.network.packet.StampOfDenialS2CPacket;
import com.nortevia.network.packet.SyncGrimoireS2CPacket;
import com.nortevia.network.packet.SyncLearnedSpellsS2CPacket;
import com.nortevia.network.packet.TeleportRitualStartPacket;
import com.nortevia.network.packet.UpdateMagicLecternDraftC2SPacket;
import com.nortevia.network.packet.VortexS2CPacket;
import com.nortevia.network.packet.WitchDoorPortalS2CPacket;
import com.nortevia.network.packet.WitchSightHoverS2CPacket;
import com.nortevia.network.packet.WitchSightHudS2CPacket;
import com.nortevia.network.packet.ZoneClaimEffectS2CPacket;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Holds only static state: the channel, the ID counter and the flag are shared by register() and
 * the send helpers for the whole process.
 */
public final class IModeNetworking {
    /**
     * Both sides compare this exact string during the handshake. The acceptance tests below use
     * equals, so even "1.3" against "1.30" is treated as a mismatch. Changing the order or the set
     * of registrations changes the wire IDs, and this string is the only value here that lets
     * peers with different layouts tell each other apart.
     */
    private static final String PROTOCOL_VERSION = "1.3";

    /**
     * The channel is named imode:ritual_fx. The supplier reports this side's version. The next two
     * arguments are the client-side and server-side acceptance tests, and both require an exact
     * match, so neither side accepts a peer that reports any other string.
     */
    public static final SimpleChannel RITUAL_FX_CHANNEL = NetworkRegistry.newSimpleChannel(
        new ResourceLocation("imode", "ritual_fx"),
        () -> PROTOCOL_VERSION,
        version -> PROTOCOL_VERSION.equals(version),
        version -> PROTOCOL_VERSION.equals(version)
    );

    /**
     * Next discriminator to hand out. It starts at 0 and is post-incremented once per
     * registration, so after a full register() it holds 78 and the last entry received 77. An ID
     * depends only on the call's position in register(), never on the class.
     */
    private static int packetId = 0;
    /**
     * Guards against a second run. Without it, a repeat call would continue from packetId 78 and
     * register the same classes again under new IDs.
     */
    private static boolean registered = false;

    /**
     * Private, so the class is used only through its static members and is never instantiated.
     */
    private IModeNetworking() {}

    /**
     * Registers each packet class with its encoder, decoder, handler and allowed direction. It has
     * to finish before any helper below sends one of these types, because the channel finds a
     * packet's codec by its class.
     */
    public static void register() {
        // Returning early keeps every ID fixed no matter how many times the method is called.
        if (registered) {
            return;
        }

        // Gets ID 0 because the value is read before the increment. Every entry has the same
        // shape. encode writes the object into the buffer. decode builds a new object and must
        // read the fields in the same order encode wrote them. handle runs on receipt with the
        // network context. PLAY_TO_CLIENT means this type is accepted only when it travels from
        // server to client.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            RitualStartPacket.class,
            RitualStartPacket::encode,
            RitualStartPacket::decode,
            RitualStartPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 1. As with ID 0, the class name has no S2C suffix, but the direction argument still
        // makes it client-bound only.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            RitualFailPacket.class,
            RitualFailPacket::encode,
            RitualFailPacket::decode,
            RitualFailPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 2, the last of the three opening ritual entries. The direction argument, not the
        // class name, is what restricts which way the packet travels.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            RitualCancelPacket.class,
            RitualCancelPacket::encode,
            RitualCancelPacket::decode,
            RitualCancelPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 3 and 4 belong to the two dome packets. Inserting any entry above this point shifts
        // these and every later ID by one, so DomeSync would become 4.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            DomeSyncS2CPacket.class,
            DomeSyncS2CPacket::encode,
            DomeSyncS2CPacket::decode,
            DomeSyncS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 4. Its position right after DomeSync is what gives it this number; the two classes
        // share nothing else in the channel.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            DomeLightningS2CPacket.class,
            DomeLightningS2CPacket::encode,
            DomeLightningS2CPacket::decode,
            DomeLightningS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 5. Like IDs 0 to 2, this name has no S2C suffix, yet it is registered client-bound.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            TeleportRitualStartPacket.class,
            TeleportRitualStartPacket::encode,
            TeleportRitualStartPacket::decode,
            TeleportRitualStartPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 6 and 7 are two client-bound entries in a row. Swapping them would swap their
        // discriminators on the wire.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            OpenRiteBookS2CPacket.class,
            OpenRiteBookS2CPacket::encode,
            OpenRiteBookS2CPacket::decode,
            OpenRiteBookS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            OpenStatusScreenS2CPacket.class,
            OpenStatusScreenS2CPacket::encode,
            OpenStatusScreenS2CPacket::decode,
            OpenStatusScreenS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 8, followed by 9. The channel does not group related packets; only their order in
        // this method ties their numbers together.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            ManaHudS2CPacket.class,
            ManaHudS2CPacket::encode,
            ManaHudS2CPacket::decode,
            ManaHudS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 9. If the entry above were removed, this class would take 8 and every later ID would
        // drop by one.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            HeartHudPulseS2CPacket.class,
            HeartHudPulseS2CPacket::encode,
            HeartHudPulseS2CPacket::decode,
            HeartHudPulseS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 10 and 11 go to the two Necromancy classes. Each is a separate type, so each has its
        // own codec and discriminator.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            NecromancyCountS2CPacket.class,
            NecromancyCountS2CPacket::encode,
            NecromancyCountS2CPacket::decode,
            NecromancyCountS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            NecromancyVisualS2CPacket.class,
            NecromancyVisualS2CPacket::encode,
            NecromancyVisualS2CPacket::decode,
            NecromancyVisualS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 12. DeathKnellCommandC2SPacket, registered much later at 72, travels the other way.
        // Each direction here uses its own class and its own entry.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            OpenDeathKnellScreenS2CPacket.class,
            OpenDeathKnellScreenS2CPacket::encode,
            OpenDeathKnellScreenS2CPacket::decode,
            OpenDeathKnellScreenS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 13. From here to ID 17 there are five consecutive client-bound registrations.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CaveWhisperXrayS2CPacket.class,
            CaveWhisperXrayS2CPacket::encode,
            CaveWhisperXrayS2CPacket::decode,
            CaveWhisperXrayS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 14, registered client-bound like every entry from 0 through 68.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            EnemyHitboxRevealS2CPacket.class,
            EnemyHitboxRevealS2CPacket::encode,
            EnemyHitboxRevealS2CPacket::decode,
            EnemyHitboxRevealS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            WitchSightHudS2CPacket.class,
            WitchSightHudS2CPacket::encode,
            WitchSightHudS2CPacket::decode,
            WitchSightHudS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 16, placed between the two WitchSight entries at 15 and 17. The deeper indentation of
        // this call has no effect; only the call order matters.
        RITUAL_FX_CHANNEL.registerMessage(
                packetId++,
                ColdFeetStateS2CPacket.class,
                ColdFeetStateS2CPacket::encode,
                ColdFeetStateS2CPacket::decode,
                ColdFeetStateS2CPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            WitchSightHoverS2CPacket.class,
            WitchSightHoverS2CPacket::encode,
            WitchSightHoverS2CPacket::decode,
            WitchSightHoverS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 18. SyncLearnedSpellsS2CPacket at ID 73 is a separate class with its own entry. No
        // class appears twice in this method, so each class maps to exactly one discriminator.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SyncGrimoireS2CPacket.class,
            SyncGrimoireS2CPacket::encode,
            SyncGrimoireS2CPacket::decode,
            SyncGrimoireS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 19. This class is distinct from HollowAngelShockwaveS2CPacket at ID 39, so the two
        // similar names have different IDs.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            ShockwaveS2CPacket.class,
            ShockwaveS2CPacket::encode,
            ShockwaveS2CPacket::decode,
            ShockwaveS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            BombEffectS2CPacket.class,
            BombEffectS2CPacket::encode,
            BombEffectS2CPacket::decode,
            BombEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 21. It is the 23rd call counting from ID 0 at the top of the method. The ID is always
        // one less than the call's position, which makes an entry easy to look up by counting.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            RainRitualEffectS2CPacket.class,
            RainRitualEffectS2CPacket::encode,
            RainRitualEffectS2CPacket::decode,
            RainRitualEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CoalMiningEffectS2CPacket.class,
            CoalMiningEffectS2CPacket::encode,
            CoalMiningEffectS2CPacket::decode,
            CoalMiningEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            IronMiningEffectS2CPacket.class,
            IronMiningEffectS2CPacket::encode,
            IronMiningEffectS2CPacket::decode,
            IronMiningEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            LightningPunishmentEffectS2CPacket.class,
            LightningPunishmentEffectS2CPacket::encode,
            LightningPunishmentEffectS2CPacket::decode,
            LightningPunishmentEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 25, in the middle of a long run of client-bound effect entries that continues through
        // ID 34.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FogRitualEffectS2CPacket.class,
            FogRitualEffectS2CPacket::encode,
            FogRitualEffectS2CPacket::decode,
            FogRitualEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FireExpansionEffectS2CPacket.class,
            FireExpansionEffectS2CPacket::encode,
            FireExpansionEffectS2CPacket::decode,
            FireExpansionEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            ForestingEffectS2CPacket.class,
            ForestingEffectS2CPacket::encode,
            ForestingEffectS2CPacket::decode,
            ForestingEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            DeforestingEffectS2CPacket.class,
            DeforestingEffectS2CPacket::encode,
            DeforestingEffectS2CPacket::decode,
            DeforestingEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 29. Working it out from the top: 29 calls come before this one, and each added one to
        // packetId.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            MeteorEffectS2CPacket.class,
            MeteorEffectS2CPacket::encode,
            MeteorEffectS2CPacket::decode,
            MeteorEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            PurificationEffectS2CPacket.class,
            PurificationEffectS2CPacket::encode,
            PurificationEffectS2CPacket::decode,
            PurificationEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            MirrorExchangeEffectS2CPacket.class,
            MirrorExchangeEffectS2CPacket::encode,
            MirrorExchangeEffectS2CPacket::decode,
            MirrorExchangeEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            WitchDoorPortalS2CPacket.class,
            WitchDoorPortalS2CPacket::encode,
            WitchDoorPortalS2CPacket::decode,
            WitchDoorPortalS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 33. WitchDoorPortal just above took 32, and BoneDome below takes 34.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            ZoneClaimEffectS2CPacket.class,
            ZoneClaimEffectS2CPacket::encode,
            ZoneClaimEffectS2CPacket::decode,
            ZoneClaimEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            BoneDomeEffectS2CPacket.class,
            BoneDomeEffectS2CPacket::encode,
            BoneDomeEffectS2CPacket::decode,
            BoneDomeEffectS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 35 to 39 are the five HollowAngel classes in one consecutive block, in the order
        // Tears, Gaze, Supernova, Feathers, Shockwave.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            HollowAngelTearsS2CPacket.class,
            HollowAngelTearsS2CPacket::encode,
            HollowAngelTearsS2CPacket::decode,
            HollowAngelTearsS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            HollowAngelGazeS2CPacket.class,
            HollowAngelGazeS2CPacket::encode,
            HollowAngelGazeS2CPacket::decode,
            HollowAngelGazeS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 37, the middle entry of the HollowAngel block.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            HollowAngelSupernovaS2CPacket.class,
            HollowAngelSupernovaS2CPacket::encode,
            HollowAngelSupernovaS2CPacket::decode,
            HollowAngelSupernovaS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            HollowAngelFeathersS2CPacket.class,
            HollowAngelFeathersS2CPacket::encode,
            HollowAngelFeathersS2CPacket::decode,
            HollowAngelFeathersS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            HollowAngelShockwaveS2CPacket.class,
            HollowAngelShockwaveS2CPacket::encode,
            HollowAngelShockwaveS2CPacket::decode,
            HollowAngelShockwaveS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 40 and 41 are the two Contract classes. VortexS2CPacket at 42 is a different class
        // from ContractVortexS2CPacket and has its own ID.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            ContractThrowS2CPacket.class,
            ContractThrowS2CPacket::encode,
            ContractThrowS2CPacket::decode,
            ContractThrowS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            ContractVortexS2CPacket.class,
            ContractVortexS2CPacket::encode,
            ContractVortexS2CPacket::decode,
            ContractVortexS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            VortexS2CPacket.class,
            VortexS2CPacket::encode,
            VortexS2CPacket::decode,
            VortexS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 43, the last entry before the CorruptedKnight block.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            StampOfDenialS2CPacket.class,
            StampOfDenialS2CPacket::encode,
            StampOfDenialS2CPacket::decode,
            StampOfDenialS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 44 to 51 are eight CorruptedKnight classes. The ninth, Bleed, is registered at 57
        // after the Flux block. Moving Bleed up beside these would renumber IDs 52 to 57, which
        // changes the wire format.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightDashS2CPacket.class,
            CorruptedKnightDashS2CPacket::encode,
            CorruptedKnightDashS2CPacket::decode,
            CorruptedKnightDashS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightSlamS2CPacket.class,
            CorruptedKnightSlamS2CPacket::encode,
            CorruptedKnightSlamS2CPacket::decode,
            CorruptedKnightSlamS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightThrustS2CPacket.class,
            CorruptedKnightThrustS2CPacket::encode,
            CorruptedKnightThrustS2CPacket::decode,
            CorruptedKnightThrustS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightSpinS2CPacket.class,
            CorruptedKnightSpinS2CPacket::encode,
            CorruptedKnightSpinS2CPacket::decode,
            CorruptedKnightSpinS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightRisingS2CPacket.class,
            CorruptedKnightRisingS2CPacket::encode,
            CorruptedKnightRisingS2CPacket::decode,
            CorruptedKnightRisingS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 49, the sixth of the eight consecutive CorruptedKnight entries.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightBackhandS2CPacket.class,
            CorruptedKnightBackhandS2CPacket::encode,
            CorruptedKnightBackhandS2CPacket::decode,
            CorruptedKnightBackhandS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightComboS2CPacket.class,
            CorruptedKnightComboS2CPacket::encode,
            CorruptedKnightComboS2CPacket::decode,
            CorruptedKnightComboS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightLightS2CPacket.class,
            CorruptedKnightLightS2CPacket::encode,
            CorruptedKnightLightS2CPacket::decode,
            CorruptedKnightLightS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 52 to 56 are the five Flux classes: RayLine, ScanArea, SelfActivation, FormSound,
        // Wave.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FluxRayLineS2CPacket.class,
            FluxRayLineS2CPacket::encode,
            FluxRayLineS2CPacket::decode,
            FluxRayLineS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FluxScanAreaS2CPacket.class,
            FluxScanAreaS2CPacket::encode,
            FluxScanAreaS2CPacket::decode,
            FluxScanAreaS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FluxSelfActivationS2CPacket.class,
            FluxSelfActivationS2CPacket::encode,
            FluxSelfActivationS2CPacket::decode,
            FluxSelfActivationS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FluxFormSoundS2CPacket.class,
            FluxFormSoundS2CPacket::encode,
            FluxFormSoundS2CPacket::decode,
            FluxFormSoundS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            FluxWaveS2CPacket.class,
            FluxWaveS2CPacket::encode,
            FluxWaveS2CPacket::decode,
            FluxWaveS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 57. It sits apart from the other CorruptedKnight entries at 44 to 51, and only this
        // position decides its number.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            CorruptedKnightBleedS2CPacket.class,
            CorruptedKnightBleedS2CPacket::encode,
            CorruptedKnightBleedS2CPacket::decode,
            CorruptedKnightBleedS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 58 to 65 are the eight Samurai classes, in call order Flash, Lotus, Combo, Wave,
        // Teleport, Dragon, Iai, Rising.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiFlashS2CPacket.class,
            SamuraiFlashS2CPacket::encode,
            SamuraiFlashS2CPacket::decode,
            SamuraiFlashS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 59. SamuraiComboS2CPacket below at 60 is a different class from
        // CorruptedKnightComboS2CPacket at 50.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiLotusS2CPacket.class,
            SamuraiLotusS2CPacket::encode,
            SamuraiLotusS2CPacket::decode,
            SamuraiLotusS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiComboS2CPacket.class,
            SamuraiComboS2CPacket::encode,
            SamuraiComboS2CPacket::decode,
            SamuraiComboS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiWaveS2CPacket.class,
            SamuraiWaveS2CPacket::encode,
            SamuraiWaveS2CPacket::decode,
            SamuraiWaveS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiTeleportS2CPacket.class,
            SamuraiTeleportS2CPacket::encode,
            SamuraiTeleportS2CPacket::decode,
            SamuraiTeleportS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiDragonS2CPacket.class,
            SamuraiDragonS2CPacket::encode,
            SamuraiDragonS2CPacket::decode,
            SamuraiDragonS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 64, followed by SamuraiRising at 65. That is a separate class from
        // CorruptedKnightRising at 48.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiIaiS2CPacket.class,
            SamuraiIaiS2CPacket::encode,
            SamuraiIaiS2CPacket::decode,
            SamuraiIaiS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SamuraiRisingS2CPacket.class,
            SamuraiRisingS2CPacket::encode,
            SamuraiRisingS2CPacket::decode,
            SamuraiRisingS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            GoldenTreeAbilityS2CPacket.class,
            GoldenTreeAbilityS2CPacket::encode,
            GoldenTreeAbilityS2CPacket::decode,
            GoldenTreeAbilityS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 67 and 68 are the two Spirit classes. ID 68 ends the unbroken client-bound run that
        // began at 0, 69 entries in all.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SpiritPossessionParticlesS2CPacket.class,
            SpiritPossessionParticlesS2CPacket::encode,
            SpiritPossessionParticlesS2CPacket::decode,
            SpiritPossessionParticlesS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SpiritRevealS2CPacket.class,
            SpiritRevealS2CPacket::encode,
            SpiritRevealS2CPacket::decode,
            SpiritRevealS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 69 is the first PLAY_TO_SERVER entry, so clients send it and only the server accepts
        // it. IDs 69 to 72 form four consecutive server-bound registrations.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SelectGrimoireSpellC2SPacket.class,
            SelectGrimoireSpellC2SPacket::encode,
            SelectGrimoireSpellC2SPacket::decode,
            SelectGrimoireSpellC2SPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // ID 70, also accepted only when it arrives at the server.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            OpenGrimoireMenuC2SPacket.class,
            OpenGrimoireMenuC2SPacket::encode,
            OpenGrimoireMenuC2SPacket::decode,
            OpenGrimoireMenuC2SPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // ID 71. It is server-bound like its neighbours at 70 and 72.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SelectSetTermsBuffC2SPacket.class,
            SelectSetTermsBuffC2SPacket::encode,
            SelectSetTermsBuffC2SPacket::decode,
            SelectSetTermsBuffC2SPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // ID 72, the last of the four server-bound entries in a row.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            DeathKnellCommandC2SPacket.class,
            DeathKnellCommandC2SPacket::encode,
            DeathKnellCommandC2SPacket::decode,
            DeathKnellCommandC2SPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // ID 73 breaks the server-bound run and is client-bound again. The direction has to be
        // read for each entry, not assumed from the entries around it.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            SyncLearnedSpellsS2CPacket.class,
            SyncLearnedSpellsS2CPacket::encode,
            SyncLearnedSpellsS2CPacket::decode,
            SyncLearnedSpellsS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // IDs 74 and 75 are server-bound, which brings the total of client-to-server types to six:
        // 69 to 72, 74 and 75. None of the helpers below send in this direction, since they all
        // take server-side objects.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            UpdateMagicLecternDraftC2SPacket.class,
            UpdateMagicLecternDraftC2SPacket::encode,
            UpdateMagicLecternDraftC2SPacket::decode,
            UpdateMagicLecternDraftC2SPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // ID 75, the last server-bound entry in the method.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            IModeMenuActionC2SPacket.class,
            IModeMenuActionC2SPacket::encode,
            IModeMenuActionC2SPacket::decode,
            IModeMenuActionC2SPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_SERVER)
        );

        // IDs 76 and 77 are the final two entries, both client-bound. Adding new types after 77 is
        // the only kind of change that leaves every existing ID the same.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            RitualInvocationStartS2CPacket.class,
            RitualInvocationStartS2CPacket::encode,
            RitualInvocationStartS2CPacket::decode,
            RitualInvocationStartS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // ID 77, the highest discriminator. After this call packetId holds 78.
        RITUAL_FX_CHANNEL.registerMessage(
            packetId++,
            RitualInvocationVerdictS2CPacket.class,
            RitualInvocationVerdictS2CPacket::encode,
            RitualInvocationVerdictS2CPacket::decode,
            RitualInvocationVerdictS2CPacket::handle,
            Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );

        // Set only after all 78 calls return. If one of them throws partway, the flag stays false
        // while packetId has already moved past the entries that succeeded, so a later call would
        // number its registrations starting from that higher value.
        registered = true;
    }

    /**
     * Sends to a single player's connection. The packet's class has to be one registered above,
     * because the channel chooses the encoder by class.
     */
    public static void sendToPlayer(ServerPlayer player, Object packet) {
        RITUAL_FX_CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Sends to players in this level's dimension who are within radius of the block's centre. For
     * example, focusPos (10, 64, -3) gives the centre (10.5, 64.5, -2.5). With radius 32, a player
     * 20 blocks from that point receives the packet and one 40 blocks away does not.
     */
    public static void sendToAllNear(ServerLevel level, BlockPos focusPos, double radius, Object packet) {
        // The 0.5 offsets move from the block's minimum corner to its centre, so the sphere is
        // evenly spaced around the block. The last argument restricts delivery to this level's
        // dimension, so a player at the same coordinates in another dimension is left out.
        PacketDistributor.TargetPoint targetPoint = new PacketDistributor.TargetPoint(
            focusPos.m_123341_() + 0.5,
            focusPos.m_123342_() + 0.5,
            focusPos.m_123343_() + 0.5,
            radius,
            level.m_46472_()
        );
        RITUAL_FX_CHANNEL.send(PacketDistributor.NEAR.with(() -> targetPoint), packet);
    }

    /**
     * Uses a default radius of 128 blocks around the block's centre by passing through to the
     * four-argument form above.
     */
    public static void sendToAllNear(ServerLevel level, BlockPos focusPos, Object packet) {
        sendToAllNear(level, focusPos, 128.0, packet);
    }

    /**
     * Sends to every player whose client is tracking the entity. TRACKING_ENTITY does not include
     * a player passed as the entity itself; TRACKING_ENTITY_AND_SELF would include them.
     */
    public static void sendToTracking(Entity entity, Object packet) {
        RITUAL_FX_CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> entity), packet);
    }

    /**
     * Sends to every player in this level's dimension, with no distance limit. The method
     * reference acts as the supplier that DIMENSION expects, and the level's key is read when the
     * packet is sent.
     */
    public static void sendToDimension(ServerLevel level, Object packet) {
        RITUAL_FX_CHANNEL.send(PacketDistributor.DIMENSION.with(level::m_46472_), packet);
    }
}
