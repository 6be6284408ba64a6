// Stand-in for Minecraft 1.20.1: not the real RegistryAccess; declares only what the mod uses.
package net.minecraft.core;

public interface RegistryAccess {
}
