// Stand-in for Minecraft 1.20.1: not the real MobEffectInstance; declares only what the mod uses.
package net.minecraft.world.effect;

public class MobEffectInstance {
}
