// Stand-in for Minecraft 1.20.1: not the real LootContextParams; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParams {
}
