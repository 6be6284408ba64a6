// Stand-in for Forge: not the real IClientItemExtensions; declares only what the mod uses.
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
