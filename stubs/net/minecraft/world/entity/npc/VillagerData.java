// Stand-in for Minecraft 1.20.1: not the real VillagerData; declares only what the mod uses.
package net.minecraft.world.entity.npc;

/** A villager's type, profession and level, carried whole from a zombie villager to the villager it becomes. */
public class VillagerData {
}
