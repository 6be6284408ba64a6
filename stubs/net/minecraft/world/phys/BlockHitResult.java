// Stand-in for Minecraft 1.20.1: not the real BlockHitResult; declares only what the mod uses.
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
