// Stand-in for Forge: not the real ForgeCapabilities; declares only what the mod uses.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.items.IItemHandler;
public final class ForgeCapabilities {
    public static final Capability<IItemHandler> ITEM_HANDLER = new Capability<>("item_handler");
}
