// Stand-in for Minecraft 1.20.1: not the real ConstantValue; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.providers.number;

public class ConstantValue {
}
