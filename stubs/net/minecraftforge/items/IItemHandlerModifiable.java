// Stand-in for Forge: not the real IItemHandlerModifiable; declares only what the mod uses.
package net.minecraftforge.items;

public interface IItemHandlerModifiable extends IItemHandler {
}
