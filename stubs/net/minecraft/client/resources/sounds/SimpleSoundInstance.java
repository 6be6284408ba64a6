// Stand-in for Minecraft 1.20.1: not the real SimpleSoundInstance; declares only what the mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A one-shot sound. */
public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch, RandomSource random, boolean relative) {
        super(sound, source, random);
        this.f_119573_ = volume;
        this.f_119574_ = pitch;
        this.f_119582_ = relative;
    }

    /** forUI: a sound not placed in the world */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        SimpleSoundInstance instance = new SimpleSoundInstance(sound, SoundSource.MASTER, 0.25F, pitch, RandomSource.m_216327_(), true);
        instance.f_119580_ = SoundInstance.Attenuation.NONE;
        return instance;
    }
}
