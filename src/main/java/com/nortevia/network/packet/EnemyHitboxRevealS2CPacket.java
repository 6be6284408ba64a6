/*
 * Sends up to 128 axis-aligned boxes and a display duration from server to client for
 * ClientPacketHandlers.handleEnemyHitboxReveal. The compact constructor trims the box list and
 * clamps the duration into 5..80. decode goes through that constructor too, so received packets
 * obey the same limits. On the wire come the duration, the box count, then six doubles per box.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EnemyHitboxRevealS2CPacket(List<EnemyHitboxRevealS2CPacket.Hitbox> hitboxes, int durationTicks) {
    /**
     * Box limit, applied by sanitize and to the count read in decode.
     */
    private static final int MAX_HITBOXES = 128;

    public EnemyHitboxRevealS2CPacket {
        hitboxes = sanitize(hitboxes);
        // Clamps into 5..80: 2 becomes 5, 200 becomes 80.
        durationTicks = Math.max(5, Math.min(80, durationTicks));
    }

    private static List<Hitbox> sanitize(List<Hitbox> hitboxes) {
        if (hitboxes == null || hitboxes.isEmpty()) {
            return List.of();
        }
        // Keeps only the first 128 boxes; null or empty input yields an empty immutable list.
        return List.copyOf(hitboxes.subList(0, Math.min(MAX_HITBOXES, hitboxes.size())));
    }

    public static void encode(EnemyHitboxRevealS2CPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.durationTicks());
        buffer.m_130130_(packet.hitboxes().size());
        for (Hitbox hitbox : packet.hitboxes()) {
            // The order is the three minimum values and then the three maximum values, which
            // decode reads back into Hitbox's constructor in the same sequence.
            buffer.writeDouble(hitbox.minX());
            buffer.writeDouble(hitbox.minY());
            buffer.writeDouble(hitbox.minZ());
            buffer.writeDouble(hitbox.maxX());
            buffer.writeDouble(hitbox.maxY());
            buffer.writeDouble(hitbox.maxZ());
        }
    }

    public static EnemyHitboxRevealS2CPacket decode(FriendlyByteBuf buffer) {
        int duration = buffer.m_130242_();
        // Caps the count at 128 before any box is read.
        int count = Math.min(MAX_HITBOXES, buffer.m_130242_());
        List<Hitbox> hitboxes = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            hitboxes.add(new Hitbox(
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble()));
        }
        return new EnemyHitboxRevealS2CPacket(hitboxes, duration);
    }

    public static void handle(EnemyHitboxRevealS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientPacketHandlers.handleEnemyHitboxReveal(packet)));
        context.setPacketHandled(true);
    }

    /**
     * One box given by its minimum and maximum corner coordinates.
     */
    public record Hitbox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
