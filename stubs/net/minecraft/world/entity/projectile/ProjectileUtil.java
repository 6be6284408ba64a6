// Stand-in for Minecraft 1.20.1: not the real ProjectileUtil; declares only what the mod uses.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
