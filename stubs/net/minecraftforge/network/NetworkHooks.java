// Stand-in for Forge 47: not the real NetworkHooks; declares only what the mod uses.
package net.minecraftforge.network;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    /** What a client does with a menu the server opened: the menu, its title and the extra data. */
    public interface ScreenOpener {
        void open(AbstractContainerMenu serverMenu, net.minecraft.network.chat.Component title, FriendlyByteBuf extraData);
    }

    private static int nextContainerId;
    /** Set by the client side of the stand-in, when there is one, to open the matching screen. */
    public static ScreenOpener clientOpener;

    /** Opens a menu with no extra data. */
    public static void openScreen(ServerPlayer player, MenuProvider provider) {
        openScreen(player, provider, buf -> {
        });
    }

    /** Opens a menu; the extra data is the block position. */
    public static void openScreen(ServerPlayer player, MenuProvider provider, BlockPos pos) {
        openScreen(player, provider, buf -> buf.m_130064_(pos));
    }

    /**
     * Opens a menu: the server makes it from the provider and it becomes the player's open menu;
     * the extra data is written for the client, which makes its own copy from it.
     */
    public static void openScreen(ServerPlayer player, MenuProvider provider, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.f_36096_ != null) {
            player.f_36096_.m_6877_(player);
        }
        nextContainerId = nextContainerId % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(nextContainerId, player.m_150109_(), player);
        if (menu == null) {
            return;
        }
        FriendlyByteBuf extraData = new FriendlyByteBuf();
        extraDataWriter.accept(extraData);
        player.f_36096_ = menu;
        if (clientOpener != null) {
            clientOpener.open(menu, provider.m_5446_(), extraData);
        }
    }

    /** getEntitySpawningPacket: nothing travels in the stand-in. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }
}
