// Stand-in for Minecraft 1.20.1: not the real MenuScreens; declares only what the mod uses.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** The screen factory bound to each menu type. */
public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    static {
        // The game's own screens: the three- and six-row chests show the plain container screen.
        m_96206_(MenuType.f_39962_, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
        m_96206_(MenuType.f_39959_, net.minecraft.client.gui.screens.inventory.ContainerScreen::new);
    }

    /** register */
    public static <M extends AbstractContainerMenu, U extends Screen> void m_96206_(MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        // A second factory for the same type replaces the first here. Minecraft throws on a
        // duplicate registration.
        SCREENS.put(type, factory);
    }

    /** create: opens the screen bound to the menu's type; false when none is bound */
    @SuppressWarnings("unchecked")
    public static <M extends AbstractContainerMenu> boolean open(MenuType<?> type, M menu, Inventory inventory, Component title) {
        ScreenConstructor<M, ?> factory = (ScreenConstructor<M, ?>) SCREENS.get(type);
        if (factory == null) {
            return false;
        }
        Minecraft.m_91087_().m_91152_(factory.m_96214_(menu, inventory, title));
        return true;
    }

    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        /** create */
        U m_96214_(T menu, Inventory inventory, Component title);
    }
}
