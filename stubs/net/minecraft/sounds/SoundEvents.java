// Stand-in for Minecraft 1.20.1: not the real SoundEvents; declares only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_11736_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11736_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_11738_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11738_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_11739_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11739_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11913_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_11937_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11937_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_12018_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12018_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_12376_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12376_"));

    /** a vanilla sound the mod plays (its id here is its field name) */
    public static final SoundEvent f_144243_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144243_"));

    /** a vanilla sound the mod plays, held as a registry reference (its id here is its field name) */
    public static final Holder.Reference<SoundEvent> f_12377_ = new Holder.Reference<>(SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12377_")));
}
