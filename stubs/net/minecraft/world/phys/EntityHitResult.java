// Stand-in for Minecraft 1.20.1: not the real EntityHitResult; declares only what the mod uses.
package net.minecraft.world.phys;

public class EntityHitResult extends HitResult {
}
