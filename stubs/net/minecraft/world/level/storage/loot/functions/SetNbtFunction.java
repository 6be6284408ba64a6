// Stand-in for Minecraft 1.20.1: not the real SetNbtFunction; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.functions;

public class SetNbtFunction {
}
