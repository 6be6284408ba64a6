// Stand-in for Minecraft 1.20.1: not the real LazyLoadedValue; declares only what the mod uses.
package net.minecraft.util;

public class LazyLoadedValue<T> {
}
