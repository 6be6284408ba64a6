/*
 * Lets a client ask the server to run a numbered action in the menu it has open. The container id
 * and action id are written and read in that order. On the server thread, handle checks that there
 * is a sender and that the id matches the menu now open. It then passes the action to the first
 * menu type whose own check accepts the id.
 */
package com.nortevia.network.packet;

import com.nortevia.config.IModeFeatures;
import com.nortevia.menu.GrimoireMenu;
import com.nortevia.menu.LesserGrimoireV2Menu;
import com.nortevia.menu.MagicLecternMenu;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

public record IModeMenuActionC2SPacket(int containerId, int actionId) {
    public static void encode(IModeMenuActionC2SPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.containerId());
        buffer.m_130130_(packet.actionId());
    }

    public static IModeMenuActionC2SPacket decode(FriendlyByteBuf buffer) {
        return new IModeMenuActionC2SPacket(buffer.m_130242_(), buffer.m_130242_());
    }

    public static void handle(IModeMenuActionC2SPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) {
                return;
            }
            AbstractContainerMenu menu = player.f_36096_;
            // A mismatch means the client is referring to a different menu than the one now open,
            // so the action is dropped.
            if (menu.f_38840_ != packet.containerId()) {
                return;
            }
            // Both v2 menus are gated by IModeFeatures.v2SpellSystemEnabled(): when it returns
            // false, m_6915_ is called on the player and the action is not run.
            if (menu instanceof LesserGrimoireV2Menu fluxogramMenu && LesserGrimoireV2Menu.isNetworkActionId(packet.actionId())) {
                if (!IModeFeatures.v2SpellSystemEnabled()) {
                    player.m_6915_();
                    return;
                }
                fluxogramMenu.m_6366_(player, packet.actionId());
            } else if (menu instanceof MagicLecternMenu lecternMenu && MagicLecternMenu.isNetworkActionId(packet.actionId())) {
                if (!IModeFeatures.v2SpellSystemEnabled()) {
                    player.m_6915_();
                    return;
                }
                lecternMenu.m_6366_(player, packet.actionId());
            } else if (menu instanceof GrimoireMenu grimoireMenu && grimoireMenu.isNetworkActionId(packet.actionId())) {
                grimoireMenu.m_6366_(player, packet.actionId());
            }
        });
        // Marked handled at once; the queued work runs later on the server thread.
        context.setPacketHandled(true);
    }
}
