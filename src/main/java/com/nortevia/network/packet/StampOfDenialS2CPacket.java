/*
 * Sends the stamp of denial to clients as two points, six doubles with no framing, boss before
 * target. decode rebuilds them in that order, and handle queues the client handler on the main
 * thread. The two methods share only this order, so a change to one must be made in the other.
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
 * Carries the two points of the contract collector's stamp of denial to nearby clients: where the boss is and
 *  where the attack lands, each written as x, y, z doubles.
 */
public record StampOfDenialS2CPacket(Vec3 bossPosition, Vec3 targetPosition) {
    /**
     * Boss x, y, z go out before target x, y, z, 48 bytes per packet.
     */
    public static void encode(StampOfDenialS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.writeDouble(packet.bossPosition().f_82479_);
        buffer.writeDouble(packet.bossPosition().f_82480_);
        buffer.writeDouble(packet.bossPosition().f_82481_);
        buffer.writeDouble(packet.targetPosition().f_82479_);
        buffer.writeDouble(packet.targetPosition().f_82480_);
        buffer.writeDouble(packet.targetPosition().f_82481_);
    }

    /**
     * Java evaluates the Vec3 arguments left to right, so the first three doubles form
     * bossPosition, as encode wrote them.
     */
    public static StampOfDenialS2CPacket decode(FriendlyByteBuf buffer) {
        return new StampOfDenialS2CPacket(
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble()),
                new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble())
        );
    }

    /**
     * Queued off the network thread, run only on the client, and marked handled before the queued
     * work runs.
     */
    public static void handle(StampOfDenialS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleStampOfDenial(packet)));
        context.setPacketHandled(true);
    }
}
