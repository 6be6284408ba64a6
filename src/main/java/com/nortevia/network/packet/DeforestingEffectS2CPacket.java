/*
 * Sends a focus block position and a list of tree positions from server to client for
 * ClientPacketHandlers.handleDeforestingEffect. encode writes the focus, then the list count, then
 * each position. decode reads them back in that order and wraps the list in an immutable copy. The
 * one-argument constructor sends an empty list, which travels as a count of 0.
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

public record DeforestingEffectS2CPacket(BlockPos focusPos, List<BlockPos> treePositions) {
    public DeforestingEffectS2CPacket(BlockPos focusPos) {
        // The list is written as count 0, so decode yields an empty list.
        this(focusPos, List.of());
    }

    public static void encode(DeforestingEffectS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        buffer.m_130130_(packet.treePositions().size());
        for (BlockPos treePos : packet.treePositions()) {
            buffer.m_130064_(treePos);
        }
    }

    public static DeforestingEffectS2CPacket decode(FriendlyByteBuf buffer) {
        BlockPos focusPos = buffer.m_130135_();
        // Read after the focus position, matching encode. This count both sizes the list and
        // bounds the loop.
        int count = buffer.m_130242_();
        ArrayList<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buffer.m_130135_());
        }
        // List.copyOf makes the received list unmodifiable.
        return new DeforestingEffectS2CPacket(focusPos, List.copyOf(positions));
    }

    public static void handle(DeforestingEffectS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleDeforestingEffect(packet)));
        context.setPacketHandled(true);
    }
}
