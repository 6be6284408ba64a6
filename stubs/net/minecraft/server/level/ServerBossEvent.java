// Stand-in for Minecraft 1.20.1: not the real ServerBossEvent; declares only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
}
