// Stand-in for Minecraft 1.20.1: not the real EntityDataAccessor; declares only what the mod uses.
package net.minecraft.network.syncher;

public class EntityDataAccessor<T> {
}
