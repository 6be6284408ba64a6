/*
 * Syncs the player's learned unified spells to the client. encode sends at most 512 definitions,
 * each as its saveClientSummary tag. decode loads each tag back and skips any that load returns
 * empty for, so the decoded list can be shorter than the count sent. handle replaces the client
 * learned-spell store with the decoded list on the main thread, only on the client dist.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientLearnedSpellData;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sends the player's learned unified spells to the client as client summaries,
 * capped at 512 entries.
 */
public record SyncLearnedSpellsS2CPacket(List<UnifiedSpellDefinition> definitions) {
    public SyncLearnedSpellsS2CPacket {
        // A null list becomes an empty one, and otherwise the list is copied as unmodifiable, so
        // definitions is never null.
        definitions = definitions == null ? List.of() : List.copyOf(definitions);
    }

    public static void encode(SyncLearnedSpellsS2CPacket packet, FriendlyByteBuf buffer) {
        int size = Math.min(512, packet.definitions().size());
        buffer.m_130130_(size);
        for (int i = 0; i < size; i++) {
            buffer.m_130079_(packet.definitions().get(i).saveClientSummary());
        }
    }

    public static SyncLearnedSpellsS2CPacket decode(FriendlyByteBuf buffer) {
        // A negative count reads as 0 and anything above 512 as 512, which bounds the loop.
        int size = Math.min(512, Math.max(0, buffer.m_130242_()));
        ArrayList<UnifiedSpellDefinition> definitions = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            CompoundTag tag = buffer.m_130260_();
            // A null tag is passed to load as an empty tag, so one missing entry does not stop the
            // rest from being read.
            UnifiedSpellDefinition.load(tag == null ? new CompoundTag() : tag).ifPresent(definitions::add);
        }
        return new SyncLearnedSpellsS2CPacket(definitions);
    }

    public static void handle(SyncLearnedSpellsS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientLearnedSpellData.set(packet.definitions())));
        context.setPacketHandled(true);
    }
}
