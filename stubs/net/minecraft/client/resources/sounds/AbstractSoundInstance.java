// Stand-in for Minecraft 1.20.1: not the real AbstractSoundInstance; declares only what the mod uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: what, in which category, where, how loud and at what pitch. */
public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    /** volume */
    protected float f_119573_ = 1.0F;
    /** pitch */
    protected float f_119574_ = 1.0F;
    /** x */
    protected double f_119575_;
    /** y */
    protected double f_119576_;
    /** z */
    protected double f_119577_;
    /** looping */
    protected boolean f_119578_;
    /** delay */
    protected int f_119579_;
    /** attenuation */
    protected SoundInstance.Attenuation f_119580_ = SoundInstance.Attenuation.LINEAR;
    /** relative */
    protected boolean f_119582_;
    /** random */
    protected final RandomSource f_119581_;

    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
        this.f_119581_ = random;
    }

    public SoundEvent sound() {
        return sound;
    }

    /** getVolume */
    public float m_7769_() {
        // Raw field here; Minecraft scales it by the chosen sound's own volume.
        return f_119573_;
    }

    /** getPitch */
    public float m_7783_() {
        // Likewise unscaled here, unlike Minecraft.
        return f_119574_;
    }

    /** isLooping */
    public boolean m_7775_() {
        return f_119578_;
    }
}
