// Stand-in for Minecraft 1.20.1: not the real SoundInstance; declares only what the mod uses.
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
    enum Attenuation {
        NONE,
        LINEAR
    }
}
