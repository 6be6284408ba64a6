// Stand-in for Minecraft 1.20.1: not the real AbstractTickableSoundInstance; declares only what the mod uses.
package net.minecraft.client.resources.sounds;

public abstract class AbstractTickableSoundInstance implements SoundInstance {
}
