package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A one-shot flux spell form sound at a position: which sound, where, and the spell it
 * belongs to (empty when none), which picks the sound preset.
 */
public record FluxFormSoundS2CPacket(Kind kind, Vec3 position, String spellId) {
    /**
     * The sound to play; written by the enum codec.
     */
    public enum Kind {
        /**
         * Both sides must share this declaration order, so add new kinds only at the end.
         */
        PROJECTILE_LAUNCH,
        PROJECTILE_IMPACT,
        AIMED_AREA_LAUNCH,
        AIMED_AREA_IMPACT
    }

    public static void encode(FluxFormSoundS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.kind());
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
        // A null spell id is sent as an empty string. Decode passes the same 256, and the two
        // values must stay equal.
        buffer.m_130072_(packet.spellId() == null ? "" : packet.spellId(), 256);
    }

    public static FluxFormSoundS2CPacket decode(FriendlyByteBuf buffer) {
        // Arguments evaluate left to right, so the kind is read before the position, as encode
        // wrote it.
        return new FluxFormSoundS2CPacket(
                buffer.m_130066_(Kind.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                buffer.m_130136_(256)
        );
    }

    public static void handle(FluxFormSoundS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // This runs on the main thread, and only on a client, so a dedicated server never loads
        // the client handlers.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleFluxFormSound(packet)));
        context.setPacketHandled(true);
    }
}
