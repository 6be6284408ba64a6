// Stand-in for Forge: not the real ItemStackHandler; declares only what the mod uses.
package net.minecraftforge.items;

public class ItemStackHandler implements IItemHandler, IItemHandlerModifiable {
}
