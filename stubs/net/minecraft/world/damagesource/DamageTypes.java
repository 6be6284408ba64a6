// Stand-in for Minecraft 1.20.1: not the real DamageTypes; declares only what the mod uses.
package net.minecraft.world.damagesource;

public interface DamageTypes {
}
