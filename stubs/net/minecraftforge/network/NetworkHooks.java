// Stand-in for Forge: not the real NetworkHooks; only what the mod uses.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;

/** Opens a menu for a player with extra data for the client's copy of it. */
public class NetworkHooks {
    private NetworkHooks() {
    }

    /** Opens a menu without extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buffer -> {
        });
    }

    /**
     * Makes the server's menu and makes it the player's open menu; then, as the opening packet
     * would, the client makes its own copy from the menu type and the data written here, and the
     * screen bound to that type opens on the stand-in client (when it has a player).
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraData) {
        if (player.f_36096_ != player.f_36095_) {
            player.m_6915_();
        }
        int id = player.nextContainerId();
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        // Extra data of any size is accepted here; Forge refuses a buffer over 32600 bytes.
        extraData.accept(buffer);
        // Forge also initialises the menu and posts PlayerContainerEvent.Open here; this stub does
        // neither.
        player.f_36096_ = menu;
        Component title = provider.m_5446_();
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null) {
            return;
        }
        MenuType<?> type = menu.m_6772_();
        AbstractContainerMenu clientMenu = type.create(id, client.f_91074_.m_150109_(), buffer);
        client.f_91074_.f_36096_ = clientMenu;
        MenuScreens.open(type, clientMenu, client.f_91074_.m_150109_(), title);
    }

    /** What a client does with a menu the server opened: the menu, its title and the extra data. */
    public interface ScreenOpener {
        void open(AbstractContainerMenu serverMenu, net.minecraft.network.chat.Component title, FriendlyByteBuf extraData);
    }

    private static int nextContainerId;

    /** Set by the client side of the stand-in, when there is one, to open the matching screen. */
    public static ScreenOpener clientOpener;

    /** Opens a menu; the extra data is the block position. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /** getEntitySpawningPacket: nothing travels in the stand-in. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }
}
