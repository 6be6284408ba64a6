// Stand-in for Minecraft 1.20.1: not the real SoundEvents; declares only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.core.Holder;
public class SoundEvents {
    /** a vanilla sound */
    public static final SoundEvent f_11736_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11736_"));

    /** a vanilla sound */
    public static final SoundEvent f_11738_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11738_"));

    /** a vanilla sound */
    public static final SoundEvent f_11852_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11852_"));

    /** a vanilla sound */
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11913_"));

    /** a vanilla sound */
    public static final SoundEvent f_11937_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11937_"));

    /** a vanilla sound */
    public static final SoundEvent f_12019_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12019_"));

    /** a vanilla sound */
    public static final SoundEvent f_12287_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12287_"));

    /** a vanilla sound held by reference */
    public static final Holder.Reference<SoundEvent> f_12355_ = new Holder.Reference<>(SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12355_")));

    /** a vanilla sound */
    public static final SoundEvent f_12376_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12376_"));

    /** a vanilla sound held by reference */
    public static final Holder.Reference<SoundEvent> f_12377_ = new Holder.Reference<>(SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12377_")));

    /** a vanilla sound */
    public static final SoundEvent f_12404_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12404_"));

    /** a vanilla sound */
    public static final SoundEvent f_12513_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12513_"));

    /** a vanilla sound */
    public static final SoundEvent f_12563_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12563_"));

    /** a vanilla sound */
    public static final SoundEvent f_144243_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144243_"));
}
