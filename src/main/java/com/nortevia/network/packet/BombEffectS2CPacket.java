package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Starts or stops a bomb's visual on clients. Start and stop are paired by effectId.
 */
public record BombEffectS2CPacket(Kind kind, Action action, UUID effectId, Vec3 position) {
    /**
     * The kind of bomb; written by the enum codec.
     */
    public enum Kind {
        HEX,
        SHRAPNEL
    }

    /**
     * Whether the visual starts or stops; written by the enum codec.
     */
    public enum Action {
        START,
        STOP
    }

    public static void encode(BombEffectS2CPacket packet, FriendlyByteBuf buffer) {
        // The field order here must match decode: kind, action, id, then x, y, z.
        buffer.m_130068_(packet.kind());
        buffer.m_130068_(packet.action());
        buffer.m_130077_(packet.effectId());
        buffer.writeDouble(packet.position().f_82479_);
        buffer.writeDouble(packet.position().f_82480_);
        buffer.writeDouble(packet.position().f_82481_);
    }

    public static BombEffectS2CPacket decode(FriendlyByteBuf buffer) {
        return new BombEffectS2CPacket(
                buffer.m_130066_(Kind.class),
                buffer.m_130066_(Action.class),
                buffer.m_130259_(),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );
    }

    public static void handle(BombEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Runs on the main thread, and the handler is reached only on a client, so a server never
        // loads the client class.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleBombEffect(packet)));
        // Marked handled at once; the queued work runs later.
        context.setPacketHandled(true);
    }
}
