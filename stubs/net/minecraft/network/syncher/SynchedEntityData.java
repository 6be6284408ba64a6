// Stand-in for Minecraft 1.20.1: not the real SynchedEntityData; declares only what the mod uses.
package net.minecraft.network.syncher;

public class SynchedEntityData {
}
