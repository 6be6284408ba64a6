// Stand-in for Forge: not the real IItemHandler; declares only what the mod uses.
package net.minecraftforge.items;

public interface IItemHandler {
}
