// Stand-in for Minecraft 1.20.1: not the real SoundType; declares only what the mod uses.
package net.minecraft.world.level.block;

/** The sounds of a block; the stand-in plays no sound and keeps only volume and pitch. */
public class SoundType {
    private final float volume;
    private final float pitch;

    /**
     * Takes no sound events; the game's constructor also takes break, step, place, hit and fall
     * sounds.
     */
    public SoundType(float volume, float pitch) {
        this.volume = volume;
        this.pitch = pitch;
    }

    /** getVolume */
    public float m_56773_() {
        return volume;
    }

    /** getPitch */
    public float m_56774_() {
        return pitch;
    }

    /** a block sound */
    public static final SoundType f_154677_ = new SoundType(1.0F, 1.0F);

    /** a block sound */
    public static final SoundType f_56720_ = new SoundType(1.0F, 1.0F);

    /** a block sound */
    public static final SoundType f_56728_ = new SoundType(1.0F, 1.0F);

    /** WOOD */
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F);

    /** GRAVEL */
    public static final SoundType f_56739_ = new SoundType(1.0F, 1.0F);

    /** GRASS */
    public static final SoundType f_56740_ = new SoundType(1.0F, 1.0F);

    /** STONE */
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F);

    /** METAL */
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.0F);

    /** GLASS */
    public static final SoundType f_56744_ = new SoundType(1.0F, 1.0F);

    /** WOOL */
    public static final SoundType f_56745_ = new SoundType(1.0F, 1.0F);

    /** SAND */
    public static final SoundType f_56746_ = new SoundType(1.0F, 1.0F);

    /** CROP */
    public static final SoundType f_56758_ = new SoundType(1.0F, 1.0F);

    /** getPlaceSound: the stand-in's block sounds are all one silent sound */
    public net.minecraft.sounds.SoundEvent m_56777_() {
        return net.minecraft.sounds.SoundEvents.f_12334_;
    }
}
