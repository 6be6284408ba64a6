/*
 * Relays a golden tree ability to clients as an ability type plus two positions. encode writes the
 * type before the six doubles; decode reads the type back with the same Type class, then rebuilds
 * the points. handle forwards the record to ClientPacketHandlers.handleGoldenTreeAbility on the
 * main thread, client side only.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Carries one of the golden tree's abilities to nearby clients: which ability, where the boss
 * is and where it aims.
 */
public record GoldenTreeAbilityS2CPacket(Type type, Vec3 bossPosition, Vec3 targetPosition) {
    /**
     * Written by the enum codec, so the declaration order is part of the wire format.
     */
    public enum Type {
        /**
         * Constants should be appended after SOLAR_PRISM. Inserting or reordering earlier ones
         * changes what an old peer decodes for every later constant.
         */
        SEED,
        CLEAVE,
        ACCORD,
        POLLEN,
        SOLAR_PRISM
    }

    /**
     * The type goes first via m_130068_, then 48 bytes of coordinates: boss then target.
     */
    public static void encode(GoldenTreeAbilityS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.type());
        buffer.writeDouble(packet.bossPosition().f_82479_);
        buffer.writeDouble(packet.bossPosition().f_82480_);
        buffer.writeDouble(packet.bossPosition().f_82481_);
        buffer.writeDouble(packet.targetPosition().f_82479_);
        buffer.writeDouble(packet.targetPosition().f_82480_);
        buffer.writeDouble(packet.targetPosition().f_82481_);
    }

    public static GoldenTreeAbilityS2CPacket decode(FriendlyByteBuf buffer) {
        // m_130066_ must receive Type.class to map the value back to a constant. The following
        // reads run left to right to rebuild boss then target.
        return new GoldenTreeAbilityS2CPacket(
                buffer.m_130066_(Type.class),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );
    }

    public static void handle(GoldenTreeAbilityS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // enqueueWork shifts the call to the main thread. DistExecutor skips it outside
        // Dist.CLIENT.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleGoldenTreeAbility(packet)));
        context.setPacketHandled(true);
    }
}
