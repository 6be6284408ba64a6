// Stand-in for Minecraft 1.20.1: not the real MenuType; declares only what the mod uses.
package net.minecraft.world.inventory;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraftforge.network.IContainerFactory;

public class MenuType<T extends AbstractContainerMenu> {

    private final IContainerFactory<T> factory;

    public MenuType(IContainerFactory<T> factory) {
        this.factory = factory;
    }

    /** Makes the client's copy of the menu from the server's extra data. */
    public T create(int windowId, Inventory inventory, FriendlyByteBuf data) {
        if (factory == null) {
            throw new UnsupportedOperationException("No client factory for this menu type");
        }
        return factory.create(windowId, inventory, data);
    }

    /** GENERIC_9x1 (the stand-in cannot make this vanilla menu on the client). */
    public static final MenuType<AbstractContainerMenu> f_39957_ = new MenuType<>(null);

    /** GENERIC_9x6: the six-row chest menu; the client's copy holds an empty container of its own. */
    public static final MenuType<ChestMenu> f_39962_ = new MenuType<>((windowId, inventory, data) ->
            new ChestMenu(MenuType.f_39962_, windowId, inventory, new net.minecraft.world.SimpleContainer(54), 6));

    /** GENERIC_9x3: the three-row chest menu; the client's copy holds an empty container of its own. */
    public static final MenuType<ChestMenu> f_39959_ = new MenuType<>((windowId, inventory, data) ->
            new ChestMenu(MenuType.f_39959_, windowId, inventory, new net.minecraft.world.SimpleContainer(27), 3));
}
