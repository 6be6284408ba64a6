/*
 * Carries the start of a ritual invocation from server to client: a focus position, an invocation
 * id, and colored layers of x/z glyph offsets. encode writes these in a fixed order and decode
 * reads them back in the same order. Both sides cap layers at 8 and glyphs per layer at 512, so
 * entries past the caps are dropped. handle queues the client handler through enqueueWork and runs
 * it only on the client dist.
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

/**
 * Starts a ritual invocation on the client, carrying the layered glyph shapes
 * of the invocation.
 */
public record RitualInvocationStartS2CPacket(BlockPos focusPos, long invocationId, List<ShapeLayer> shapes) {
    /**
     * These caps are applied in both encode and decode. For example, a list of 10 layers sends
     * only its first 8.
     */
    private static final int MAX_SHAPES = 8;
    private static final int MAX_GLYPHS_PER_SHAPE = 512;

    public RitualInvocationStartS2CPacket {
        // The position is replaced by its m_7949_ result. List.copyOf gives an unmodifiable list
        // that later changes to the caller's list cannot alter, and it rejects null layers.
        focusPos = focusPos.m_7949_();
        shapes = List.copyOf(shapes);
    }

    public static void encode(RitualInvocationStartS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130064_(packet.focusPos());
        buffer.writeLong(packet.invocationId());
        // The count written here must equal the number of layers the loop writes, so both use the
        // same cap.
        buffer.m_130130_(Math.min(MAX_SHAPES, packet.shapes().size()));
        for (int shapeIndex = 0; shapeIndex < packet.shapes().size() && shapeIndex < MAX_SHAPES; shapeIndex++) {
            ShapeLayer shape = packet.shapes().get(shapeIndex);
            buffer.writeInt(shape.rgb());
            // A layer with 600 glyphs writes a count of 512 and sends only its first 512 glyphs.
            int glyphCount = Math.min(MAX_GLYPHS_PER_SHAPE, shape.glyphs().size());
            buffer.m_130130_(glyphCount);
            for (int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++) {
                GlyphOffset glyph = shape.glyphs().get(glyphIndex);
                buffer.writeInt(glyph.x());
                buffer.writeInt(glyph.z());
            }
        }
    }

    public static RitualInvocationStartS2CPacket decode(FriendlyByteBuf buffer) {
        BlockPos focusPos = buffer.m_130135_();
        long invocationId = buffer.readLong();
        // The count is clamped to 0..8, so a negative or oversized value read from the buffer
        // cannot size the list or drive the loop past the cap.
        int shapeCount = Math.min(MAX_SHAPES, Math.max(0, buffer.m_130242_()));
        List<ShapeLayer> shapes = new ArrayList<>(shapeCount);
        for (int shapeIndex = 0; shapeIndex < shapeCount; shapeIndex++) {
            // The top byte is masked off here, and ShapeLayer masks it again. For example,
            // 0xFF123456 becomes 0x123456.
            int rgb = buffer.readInt() & 0x00FFFFFF;
            int glyphCount = Math.min(MAX_GLYPHS_PER_SHAPE, Math.max(0, buffer.m_130242_()));
            List<GlyphOffset> glyphs = new ArrayList<>(glyphCount);
            for (int glyphIndex = 0; glyphIndex < glyphCount; glyphIndex++) {
                // Java evaluates arguments left to right, so x is read before z, which matches the
                // order encode writes them.
                glyphs.add(new GlyphOffset(buffer.readInt(), buffer.readInt()));
            }
            shapes.add(new ShapeLayer(rgb, glyphs));
        }
        return new RitualInvocationStartS2CPacket(focusPos, invocationId, shapes);
    }

    public static void handle(RitualInvocationStartS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The supplier-of-supplier form lets the handler run only on the client dist. The packet
        // is marked handled on either side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleRitualInvocationStart(packet)));
        context.setPacketHandled(true);
    }

    /**
     * The constructor keeps only the low 24 bits of rgb and copies glyphs into an unmodifiable
     * list, so every layer holds plain RGB and fixed offsets.
     */
    public record ShapeLayer(int rgb, List<GlyphOffset> glyphs) {
        public ShapeLayer {
            rgb &= 0x00FFFFFF;
            glyphs = List.copyOf(glyphs);
        }
    }

    public record GlyphOffset(int x, int z) {
    }
}
