// Stand-in for Minecraft 1.20.1: not the real SoundEvents; declares only what the mod uses.
package net.minecraft.sounds;

public class SoundEvents {
}
