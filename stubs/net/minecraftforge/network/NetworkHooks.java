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
        extraData.accept(buffer);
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
}
