// Stand-in for Minecraft 1.20.1: not the real MobEffectCategory; declares only what the mod uses.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    HARMFUL,
    BENEFICIAL,
    NEUTRAL
}
