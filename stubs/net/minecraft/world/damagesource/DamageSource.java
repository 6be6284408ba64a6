// Stand-in for Minecraft 1.20.1: not the real DamageSource; declares only what the mod uses.
package net.minecraft.world.damagesource;

public class DamageSource {
}
