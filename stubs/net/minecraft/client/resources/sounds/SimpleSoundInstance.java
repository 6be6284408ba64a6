// Stand-in for Minecraft 1.20.1: not the real SimpleSoundInstance; declares only what the mod uses.
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements SoundInstance {
}
