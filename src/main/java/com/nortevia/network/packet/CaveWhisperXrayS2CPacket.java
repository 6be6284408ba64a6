/*
 * Carries two lists of block positions, a duration and a full-alpha span from server to client,
 * where ClientPacketHandlers.handleCaveWhisperXray receives the decoded record. Every constructor
 * path, including decode, ends in the compact constructor. That constructor trims each list to at
 * most 2048 entries and clamps the duration into 20..1200. It also clamps the full-alpha span into
 * 0..duration. encode writes duration, full-alpha, then each list as a count followed by its
 * positions, and decode reads them back in exactly that order.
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

public record CaveWhisperXrayS2CPacket(List<BlockPos> positions,
        List<BlockPos> warningPositions,
        int durationTicks,
        int fullAlphaTicks) {
    /**
     * Per-list entry limit, enforced both by sanitize and by the counts read in decode.
     */
    private static final int MAX_POSITIONS = 2048;

    public CaveWhisperXrayS2CPacket(List<BlockPos> positions, int durationTicks) {
        // Sends no warning positions and a full-alpha span of 0.
        this(positions, List.of(), durationTicks, 0);
    }

    public CaveWhisperXrayS2CPacket(List<BlockPos> positions, List<BlockPos> warningPositions, int durationTicks) {
        this(positions, warningPositions, durationTicks, 0);
    }

    public CaveWhisperXrayS2CPacket {
        positions = sanitize(positions);
        warningPositions = sanitize(warningPositions);
        // Clamps into 20..1200: 5 becomes 20, 5000 becomes 1200, 300 stays 300.
        durationTicks = Math.max(20, Math.min(1200, durationTicks));
        // Runs after the duration clamp, so the span can never exceed the final duration: a
        // duration of 5 and a span of 100 end up as 20 and 20.
        fullAlphaTicks = Math.max(0, Math.min(durationTicks, fullAlphaTicks));
    }

    private static List<BlockPos> sanitize(List<BlockPos> positions) {
        if (positions == null || positions.isEmpty()) {
            return List.of();
        }
        // A null or empty list becomes an empty immutable list; a 3000-entry list keeps only its
        // first 2048 entries. List.copyOf throws on null elements.
        return List.copyOf(positions.subList(0, Math.min(MAX_POSITIONS, positions.size())));
    }

    public static void encode(CaveWhisperXrayS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.durationTicks());
        buffer.m_130130_(packet.fullAlphaTicks());
        buffer.m_130130_(packet.positions().size());
        for (BlockPos pos : packet.positions()) {
            buffer.m_130064_(pos);
        }
        buffer.m_130130_(packet.warningPositions().size());
        for (BlockPos pos : packet.warningPositions()) {
            buffer.m_130064_(pos);
        }
    }

    public static CaveWhisperXrayS2CPacket decode(FriendlyByteBuf buffer) {
        int duration = buffer.m_130242_();
        int fullAlpha = buffer.m_130242_();
        // Caps the count before reading, so a larger count reads only the first 2048 positions.
        int count = Math.min(MAX_POSITIONS, buffer.m_130242_());
        List<BlockPos> positions = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            positions.add(buffer.m_130135_());
        }
        int warningCount = Math.min(MAX_POSITIONS, buffer.m_130242_());
        List<BlockPos> warningPositions = new ArrayList<>(warningCount);
        for (int i = 0; i < warningCount; i++) {
            warningPositions.add(buffer.m_130135_());
        }
        return new CaveWhisperXrayS2CPacket(positions, warningPositions, duration, fullAlpha);
    }

    public static void handle(CaveWhisperXrayS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleCaveWhisperXray(packet)));
        context.setPacketHandled(true);
    }
}
