// Stand-in for Minecraft 1.20.1: not the real GameEvent; declares only what the mod uses.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
