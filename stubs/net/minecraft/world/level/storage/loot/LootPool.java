// Stand-in for Minecraft 1.20.1: not the real LootPool; declares only what the mod uses.
package net.minecraft.world.level.storage.loot;

public class LootPool {
    public static class Builder {
    }
}
