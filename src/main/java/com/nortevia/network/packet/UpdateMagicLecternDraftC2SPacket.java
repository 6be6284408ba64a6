/*
 * Carries a client edit to a magic lectern's spell draft: a rename, a tradeoff value, or a canvas
 * pan or zoom. Factories build each kind, encode writes the position and operation and then only
 * that operation's payload, and decode reads them back in the same order. On the server, handle
 * applies the edit only after checks on the sender, the feature flag, the open menu and the block
 * entity all pass.
 */
package com.nortevia.network.packet;

import com.nortevia.block.entity.MagicLecternBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.menu.MagicLecternMenu;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.network.NetworkEvent;

/**
 * The first and second slots are shared: TRADEOFF and CANVAS_ZOOM use first alone, CANVAS_PAN uses
 * both as x and y, and NAME uses only text.
 */
public record UpdateMagicLecternDraftC2SPacket(
        BlockPos pos,
        Operation operation,
        String text,
        int first,
        int second
) {
    public enum Operation {
        NAME,
        TRADEOFF,
        CANVAS_PAN,
        CANVAS_ZOOM
    }

    public UpdateMagicLecternDraftC2SPacket {
        // Null text becomes empty, so text() never returns null when encode reads it.
        text = text == null ? "" : text;
    }

    public static UpdateMagicLecternDraftC2SPacket name(BlockPos pos, String text) {
        return new UpdateMagicLecternDraftC2SPacket(pos, Operation.NAME, text, 0, 0);
    }

    public static UpdateMagicLecternDraftC2SPacket tradeoff(BlockPos pos, int tradeoff) {
        return new UpdateMagicLecternDraftC2SPacket(pos, Operation.TRADEOFF, "", tradeoff, 0);
    }

    public static UpdateMagicLecternDraftC2SPacket canvasPan(BlockPos pos, int x, int y) {
        return new UpdateMagicLecternDraftC2SPacket(pos, Operation.CANVAS_PAN, "", x, y);
    }

    public static UpdateMagicLecternDraftC2SPacket canvasZoom(BlockPos pos, int zoomMillis) {
        return new UpdateMagicLecternDraftC2SPacket(pos, Operation.CANVAS_ZOOM, "", zoomMillis, 0);
    }

    public static void encode(UpdateMagicLecternDraftC2SPacket message, FriendlyByteBuf buffer) {
        buffer.m_130064_(message.pos());
        buffer.m_130068_(message.operation());
        // Each case must write exactly what decode reads for the same case, or the bytes after it
        // are read as the wrong fields; the 48 for NAME must equal the 48 in decode.
        switch (message.operation()) {
            case NAME -> buffer.m_130072_(message.text(), 48);
            case TRADEOFF, CANVAS_ZOOM -> buffer.m_130130_(message.first());
            case CANVAS_PAN -> {
                buffer.m_130130_(message.first());
                buffer.m_130130_(message.second());
            }
        }
    }

    public static UpdateMagicLecternDraftC2SPacket decode(FriendlyByteBuf buffer) {
        BlockPos pos = buffer.m_130135_();
        Operation operation = buffer.m_130066_(Operation.class);
        // Rebuilding through the factories puts 0 or empty text in the slots that were never sent,
        // the same values the sender had.
        return switch (operation) {
            case NAME -> name(pos, buffer.m_130136_(48));
            case TRADEOFF -> tradeoff(pos, buffer.m_130242_());
            case CANVAS_ZOOM -> canvasZoom(pos, buffer.m_130242_());
            case CANVAS_PAN -> canvasPan(pos, buffer.m_130242_(), buffer.m_130242_());
        };
    }

    public static void handle(UpdateMagicLecternDraftC2SPacket message, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The checks and the edit run as queued work on the server thread rather than the network
        // thread.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null || !IModeFeatures.v2SpellSystemEnabled()) {
                return;
            }

            if (!hasMatchingOpenMenu(player, message.pos())) {
                return;
            }

            // The block entity is looked up again at the packet's position. Anything other than a
            // MagicLecternBlockEntity, or one whose m_6542_ rejects this player, ends the work
            // with no change.
            BlockEntity blockEntity = player.m_284548_().m_7702_(message.pos());
            if (!(blockEntity instanceof MagicLecternBlockEntity lectern) || !lectern.m_6542_(player)) {
                return;
            }

            switch (message.operation()) {
                case NAME -> lectern.setSpellName(message.text());
                case TRADEOFF -> lectern.setTradeoff(message.first());
                case CANVAS_ZOOM -> lectern.setCanvasZoom(message.first());
                case CANVAS_PAN -> lectern.setCanvasPan(message.first(), message.second());
            }
        });
        // The packet is marked handled at once, even if the queued work later returns early.
        context.setPacketHandled(true);
    }

    // Only accept edits from a player whose open menu belongs to this lectern.
    private static boolean hasMatchingOpenMenu(ServerPlayer player, BlockPos pos) {
        if (player.f_36096_ instanceof MagicLecternMenu menu) {
            return pos.equals(menu.lecternPos());
        }
        // A grimoire menu counts only while it is in lectern draft mode and points at this same
        // position. Any other open menu is refused.
        if (player.f_36096_ instanceof LesserGrimoireV2Menu menu) {
            return menu.isLecternDraft() && pos.equals(menu.lecternPos());
        }
        return false;
    }
}
