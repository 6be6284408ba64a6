/*
 * Sends a rite book title and its pages to the client to open a book view. encode refuses more
 * than MAX_PAGES pages, and decode rejects a count below zero or above that limit, so both ends
 * bound the list before building it. Pages follow the title and the count in order. handle runs
 * the client handler on the main thread, on the client only.
 */
package com.nortevia.network.packet;

import com.nortevia.client.ClientPacketHandlers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record OpenRiteBookS2CPacket(Component title, List<Component> pages) {
    private static final int MAX_PAGES = 1024;

    /**
     * List.copyOf gives an unmodifiable copy, so later changes to the caller's list don't reach
     * the packet. It throws on a null list or a null page.
     */
    public OpenRiteBookS2CPacket {
        title = title.m_6881_();
        pages = List.copyOf(pages);
    }

    public static void encode(OpenRiteBookS2CPacket packet, FriendlyByteBuf buffer) {
        int pageCount = packet.pages().size();
        // Failing before anything is written stops an oversized book from producing bytes that
        // decode would reject.
        if (pageCount > MAX_PAGES) {
            throw new IllegalArgumentException("Rite book contains " + pageCount
                + " pages, exceeding the network safety limit of " + MAX_PAGES + ".");
        }
        buffer.m_130083_(packet.title());
        buffer.m_130130_(pageCount);
        for (Component page : packet.pages()) {
            buffer.m_130083_(page);
        }
    }

    public static OpenRiteBookS2CPacket decode(FriendlyByteBuf buffer) {
        Component title = buffer.m_130238_();
        int pageCount = buffer.m_130242_();
        // The count comes off the wire, so it is checked before it sizes the ArrayList. A negative
        // value would make that constructor throw, and a huge one would allocate before any page
        // is read.
        if (pageCount < 0 || pageCount > MAX_PAGES) {
            throw new IllegalArgumentException("Invalid rite-book page count: " + pageCount);
        }
        List<Component> pages = new ArrayList<>(pageCount);
        for (int index = 0; index < pageCount; index++) {
            pages.add(buffer.m_130238_());
        }
        return new OpenRiteBookS2CPacket(title, pages);
    }

    public static void handle(OpenRiteBookS2CPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientPacketHandlers.handleOpenRiteBook(packet)));
        context.setPacketHandled(true);
    }
}
