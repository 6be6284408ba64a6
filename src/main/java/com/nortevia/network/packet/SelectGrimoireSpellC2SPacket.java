/*
 * Carries a client request to step the selected spell of a held grimoire; the server makes the
 * change and echoes the result back. On the main thread, handle finds a grimoire, checking the
 * main hand before the off hand. It cycles the selection by the signed direction, triggers the
 * page flip, and sends the player a message naming the selected spell. It then calls m_6596_ and
 * m_38946_ and sends a SyncGrimoireS2CPacket for that hand.
 */
package com.nortevia.network.packet;

import com.nortevia.item.GrimoireItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.unified.UnifiedSpellDefinition;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Cycles the selected spell of the held grimoire on the server and syncs the
 * result back to the client.
 */
public record SelectGrimoireSpellC2SPacket(int direction) {
    public static void encode(SelectGrimoireSpellC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.writeInt(packet.direction());
    }

    public static SelectGrimoireSpellC2SPacket decode(FriendlyByteBuf buffer) {
        return new SelectGrimoireSpellC2SPacket(buffer.readInt());
    }

    public static void handle(SelectGrimoireSpellC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Without a sender there is no player to act on.
            if (player == null) return;

            HeldGrimoire held = heldGrimoire(player);
            // A direction of 0 would not move the selection, so it is ignored. Holding no grimoire
            // in either hand also stops the handler here.
            if (held == null || packet.direction() == 0) return;

            ItemStack stack = held.stack();
            // This is empty when the grimoire has no equipped spells, which selects the gray
            // fallback message below.
            Optional<UnifiedSpellDefinition> selected = GrimoireSpellData.cycleDefinition(player, stack, packet.direction());
            Item item = stack.m_41720_();
            if (item instanceof GrimoireItem grimoireItem) {
                grimoireItem.triggerPageFlip(player, stack);
            }
            player.m_5661_(selected
                    .map(spell -> (Component) Component.m_237113_("Selected: ").m_7220_(spell.displayComponent()))
                    .orElseGet(() -> Component.m_237113_("No equipped spells in this grimoire.").m_130940_(ChatFormatting.DARK_GRAY)), true);
            player.m_150109_().m_6596_();
            player.f_36095_.m_38946_();

            // The sync carries the hand that heldGrimoire found plus a tag taken from the stack
            // after cycling, so the client's copy reflects the new selection.
            IModeNetworking.sendToPlayer(player, new SyncGrimoireS2CPacket(held.hand(), stack.m_41784_().m_6426_()));
        });
        context.setPacketHandled(true);
    }

    /**
     * When both hands hold a grimoire, the main hand wins. Returns null when neither hand does.
     */
    private static HeldGrimoire heldGrimoire(ServerPlayer player) {
        ItemStack main = player.m_21205_();
        if (main.m_41720_() instanceof GrimoireItem) {
            return new HeldGrimoire(InteractionHand.MAIN_HAND, main);
        }

        ItemStack off = player.m_21206_();
        if (off.m_41720_() instanceof GrimoireItem) {
            return new HeldGrimoire(InteractionHand.OFF_HAND, off);
        }

        return null;
    }

    private record HeldGrimoire(InteractionHand hand, ItemStack stack) {
    }
}
