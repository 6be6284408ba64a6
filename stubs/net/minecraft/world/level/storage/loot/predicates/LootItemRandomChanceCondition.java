// Stand-in for Minecraft 1.20.1: not the real LootItemRandomChanceCondition; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

public class LootItemRandomChanceCondition {
}
