// Stand-in for Minecraft 1.20.1: not the real RegistryAccess; declares only what the mod uses.
package net.minecraft.core;

public interface RegistryAccess {

    /** The stand-in's one set of registries (BuiltInRegistries), shared by the server and every level. */
    RegistryAccess BUILTIN = new RegistryAccess() {
    };
}
