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

    /** a vanilla sound */
    public static final SoundEvent f_11668_ = sound("f_11668_");

    /** a vanilla sound */
    public static final SoundEvent f_11671_ = sound("f_11671_");

    /** a vanilla sound */
    public static final SoundEvent f_11673_ = sound("f_11673_");

    /** a vanilla sound */
    public static final SoundEvent f_11679_ = sound("f_11679_");

    /** a vanilla sound */
    public static final SoundEvent f_11699_ = sound("f_11699_");

    /** a vanilla sound */
    public static final SoundEvent f_11705_ = sound("f_11705_");

    /** a vanilla sound */
    public static final SoundEvent f_11713_ = sound("f_11713_");

    /** a vanilla sound */
    public static final SoundEvent f_11739_ = sound("f_11739_");

    /** a vanilla sound */
    public static final SoundEvent f_11747_ = sound("f_11747_");

    /** a vanilla sound */
    public static final SoundEvent f_11749_ = sound("f_11749_");

    /** a vanilla sound */
    public static final SoundEvent f_11770_ = sound("f_11770_");

    /** a vanilla sound */
    public static final SoundEvent f_11771_ = sound("f_11771_");

    /** a vanilla sound */
    public static final SoundEvent f_11772_ = sound("f_11772_");

    /** a vanilla sound */
    public static final SoundEvent f_11778_ = sound("f_11778_");

    /** a vanilla sound */
    public static final SoundEvent f_11779_ = sound("f_11779_");

    /** a vanilla sound */
    public static final SoundEvent f_11781_ = sound("f_11781_");

    /** a vanilla sound */
    public static final SoundEvent f_11806_ = sound("f_11806_");

    /** a vanilla sound */
    public static final SoundEvent f_11837_ = sound("f_11837_");

    /** a vanilla sound */
    public static final SoundEvent f_11849_ = sound("f_11849_");

    /** a vanilla sound */
    public static final SoundEvent f_11850_ = sound("f_11850_");

    /** a vanilla sound */
    public static final SoundEvent f_11855_ = sound("f_11855_");

    /** a vanilla sound */
    public static final SoundEvent f_11857_ = sound("f_11857_");

    /** a vanilla sound */
    public static final SoundEvent f_11874_ = sound("f_11874_");

    /** a vanilla sound */
    public static final SoundEvent f_11878_ = sound("f_11878_");

    /** a vanilla sound */
    public static final SoundEvent f_11881_ = sound("f_11881_");

    /** a vanilla sound */
    public static final SoundEvent f_11884_ = sound("f_11884_");

    /** a vanilla sound */
    public static final SoundEvent f_11887_ = sound("f_11887_");

    /** a vanilla sound */
    public static final SoundEvent f_11894_ = sound("f_11894_");

    /** a vanilla sound */
    public static final SoundEvent f_11896_ = sound("f_11896_");

    /** a vanilla sound */
    public static final SoundEvent f_11899_ = sound("f_11899_");

    /** a vanilla sound */
    public static final SoundEvent f_11900_ = sound("f_11900_");

    /** a vanilla sound */
    public static final SoundEvent f_11936_ = sound("f_11936_");

    /** a vanilla sound */
    public static final SoundEvent f_11970_ = sound("f_11970_");

    /** a vanilla sound */
    public static final SoundEvent f_11983_ = sound("f_11983_");

    /** a vanilla sound */
    public static final SoundEvent f_11985_ = sound("f_11985_");

    /** a vanilla sound */
    public static final SoundEvent f_11999_ = sound("f_11999_");

    /** a vanilla sound */
    public static final SoundEvent f_12008_ = sound("f_12008_");

    /** a vanilla sound */
    public static final SoundEvent f_12009_ = sound("f_12009_");

    /** a vanilla sound */
    public static final SoundEvent f_12011_ = sound("f_12011_");

    /** a vanilla sound */
    public static final SoundEvent f_12013_ = sound("f_12013_");

    /** a vanilla sound */
    public static final SoundEvent f_12016_ = sound("f_12016_");

    /** a vanilla sound */
    public static final SoundEvent f_12018_ = sound("f_12018_");

    /** a vanilla sound */
    public static final SoundEvent f_12049_ = sound("f_12049_");

    /** a vanilla sound */
    public static final SoundEvent f_12059_ = sound("f_12059_");

    /** a vanilla sound */
    public static final SoundEvent f_12188_ = sound("f_12188_");

    /** a vanilla sound */
    public static final SoundEvent f_12189_ = sound("f_12189_");

    /** a vanilla sound */
    public static final SoundEvent f_12192_ = sound("f_12192_");

    /** a vanilla sound */
    public static final SoundEvent f_12231_ = sound("f_12231_");

    /** a vanilla sound */
    public static final SoundEvent f_12247_ = sound("f_12247_");

    /** a vanilla sound */
    public static final SoundEvent f_12307_ = sound("f_12307_");

    /** a vanilla sound */
    public static final SoundEvent f_12309_ = sound("f_12309_");

    /** a vanilla sound */
    public static final SoundEvent f_12310_ = sound("f_12310_");

    /** a vanilla sound */
    public static final SoundEvent f_12322_ = sound("f_12322_");

    /** a vanilla sound */
    public static final SoundEvent f_12323_ = sound("f_12323_");

    /** a vanilla sound */
    public static final SoundEvent f_12334_ = sound("f_12334_");

    /** a vanilla sound */
    public static final SoundEvent f_12346_ = sound("f_12346_");

    /** a vanilla sound */
    public static final SoundEvent f_12356_ = sound("f_12356_");

    /** a vanilla sound */
    public static final SoundEvent f_12359_ = sound("f_12359_");

    /** a vanilla sound */
    public static final SoundEvent f_12360_ = sound("f_12360_");

    /** a vanilla sound */
    public static final SoundEvent f_12363_ = sound("f_12363_");

    /** a vanilla sound */
    public static final SoundEvent f_12394_ = sound("f_12394_");

    /** a vanilla sound */
    public static final SoundEvent f_12396_ = sound("f_12396_");

    /** a vanilla sound */
    public static final SoundEvent f_12415_ = sound("f_12415_");

    /** a vanilla sound */
    public static final SoundEvent f_12418_ = sound("f_12418_");

    /** a vanilla sound */
    public static final SoundEvent f_12423_ = sound("f_12423_");

    /** a vanilla sound */
    public static final SoundEvent f_12432_ = sound("f_12432_");

    /** a vanilla sound */
    public static final SoundEvent f_12499_ = sound("f_12499_");

    /** a vanilla sound */
    public static final SoundEvent f_12502_ = sound("f_12502_");

    /** a vanilla sound */
    public static final SoundEvent f_12548_ = sound("f_12548_");

    /** a vanilla sound */
    public static final SoundEvent f_12582_ = sound("f_12582_");

    /** a vanilla sound */
    public static final SoundEvent f_12583_ = sound("f_12583_");

    /** a vanilla sound */
    public static final SoundEvent f_12587_ = sound("f_12587_");

    /** a vanilla sound */
    public static final SoundEvent f_12598_ = sound("f_12598_");

    /** a vanilla sound */
    public static final SoundEvent f_12619_ = sound("f_12619_");

    /** a vanilla sound */
    public static final SoundEvent f_12626_ = sound("f_12626_");

    /** a vanilla sound */
    public static final SoundEvent f_12627_ = sound("f_12627_");

    /** a vanilla sound */
    public static final SoundEvent f_12642_ = sound("f_12642_");

    /** a vanilla sound */
    public static final SoundEvent f_144065_ = sound("f_144065_");

    /** a vanilla sound */
    public static final SoundEvent f_144101_ = sound("f_144101_");

    /** a vanilla sound */
    public static final SoundEvent f_144171_ = sound("f_144171_");

    /**
     * Makes the event without adding it to any registry, unlike Minecraft, which registers every
     * vanilla sound. The id's path is the field name, where Minecraft uses the sound's own dotted
     * name.
     */
    private static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", name));
    }
}
