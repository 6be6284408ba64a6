/*
 * Sends a focus block position and a list of tree positions from server to client for
 * ClientPacketHandlers.handleForestingEffect. The wire layout is the focus, the count, then each
 * position. decode reads it in that order and stores an immutable copy. The one-argument
 * constructor sends an empty list, encoded as count 0.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ForestingEffectS2CPacket(BlockPos focusPos, List<BlockPos> treePositions) {
    public ForestingEffectS2CPacket(BlockPos focusPos) {
        // The list is sent as count 0, so the client receives an empty list.
        this(focusPos, List.of());
    }

    public static void encode(ForestingEffectS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        buffer.m_130130_(packet.treePositions().size());
        for (BlockPos treePos : packet.treePositions()) {
            buffer.m_130064_(treePos);
        }
    }

    public static ForestingEffectS2CPacket decode(FriendlyByteBuf buffer) {
        BlockPos focusPos = buffer.m_130135_();
        // The count written in encode both sizes the list and drives the read loop.
        int count = buffer.m_130242_();
        ArrayList<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buffer.m_130135_());
        }
        // List.copyOf makes the decoded list unmodifiable.
        return new ForestingEffectS2CPacket(focusPos, List.copyOf(positions));
    }

    public static void handle(ForestingEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleForestingEffect(packet)));
        context.setPacketHandled(true);
    }
}
