// Stand-in for Minecraft 1.20.1: not the real RangedAttackMob; declares only what the mod uses.
package net.minecraft.world.entity.monster;

public interface RangedAttackMob {
}
