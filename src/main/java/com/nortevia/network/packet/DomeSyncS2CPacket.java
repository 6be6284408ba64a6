/*
 * Syncs a dome's core position, radius and active flag from server to client for
 * ClientPacketHandlers.handleDomeSync. Unlike the record packets, it is a plain immutable class
 * with getters and applies no clamping. encode writes position, radius, then flag, and decode
 * reads them in that same order.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public class DomeSyncS2CPacket {
    private final BlockPos corePos;
    private final int radius;
    private final boolean active;

    public DomeSyncS2CPacket(BlockPos corePos, int radius, boolean active) {
        this.corePos = corePos;
        this.radius = radius;
        this.active = active;
    }

    public BlockPos getCorePos() {
        return this.corePos;
    }

    public int getRadius() {
        return this.radius;
    }

    public boolean isActive() {
        return this.active;
    }

    public static void encode(DomeSyncS2CPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.corePos);
        // The radius goes out as a fixed-width int and the flag as a single boolean, and decode
        // must use readInt and readBoolean to match.
        buf.writeInt(msg.radius);
        buf.writeBoolean(msg.active);
    }

    public static DomeSyncS2CPacket decode(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so position, radius and flag are read in the
        // order encode wrote them.
        return new DomeSyncS2CPacket(buf.m_130135_(), buf.readInt(), buf.readBoolean());
    }

    public static void handle(DomeSyncS2CPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleDomeSync(msg)));
        context.setPacketHandled(true);
    }
}
