// Stand-in for Minecraft 1.20.1: not the real SoundEvents; declares only what the mod uses.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/**
 * The vanilla sounds the mod plays (sound does nothing in the stand-in; each is named by its
 * field, as the stand-in does not know the vanilla sound ids).
 */
public class SoundEvents {
    /** a sound the mod plays */
    public static final SoundEvent f_11668_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11668_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11671_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11671_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11673_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11673_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11679_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11679_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11699_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11699_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11705_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11705_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11713_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11713_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11736_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11736_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11738_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11738_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11739_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11739_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11747_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11747_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11749_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11749_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11770_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11770_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11771_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11771_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11772_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11772_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11778_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11778_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11779_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11779_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11781_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11781_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11806_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11806_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11837_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11837_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11849_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11849_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11850_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11850_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11852_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11852_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11855_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11855_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11857_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11857_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11874_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11874_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11878_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11878_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11881_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11881_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11884_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11884_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11887_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11887_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11894_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11894_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11896_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11896_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11899_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11899_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11900_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11900_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11913_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11913_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11936_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11936_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11937_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11937_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11970_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11970_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11983_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11983_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11985_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11985_"));
    /** a sound the mod plays */
    public static final SoundEvent f_11999_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_11999_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12008_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12008_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12009_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12009_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12011_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12011_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12013_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12013_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12016_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12016_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12018_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12018_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12019_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12019_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12049_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12049_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12059_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12059_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12188_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12188_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12189_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12189_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12192_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12192_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12231_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12231_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12247_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12247_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12287_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12287_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12307_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12307_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12309_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12309_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12310_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12310_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12322_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12322_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12323_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12323_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12334_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12334_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12346_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12346_"));
    /** a sound the mod plays, held through the registry */
    public static final Holder.Reference<SoundEvent> f_12355_ = new Holder.Reference<>(null, SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12355_")));
    /** a sound the mod plays */
    public static final SoundEvent f_12356_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12356_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12359_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12359_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12360_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12360_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12363_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12363_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12376_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12376_"));
    /** a sound the mod plays, held through the registry */
    public static final Holder.Reference<SoundEvent> f_12377_ = new Holder.Reference<>(null, SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12377_")));
    /** a sound the mod plays */
    public static final SoundEvent f_12394_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12394_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12396_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12396_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12404_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12404_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12415_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12415_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12418_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12418_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12423_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12423_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12432_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12432_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12499_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12499_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12502_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12502_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12513_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12513_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12548_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12548_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12563_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12563_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12582_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12582_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12583_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12583_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12587_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12587_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12598_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12598_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12619_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12619_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12626_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12626_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12627_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12627_"));
    /** a sound the mod plays */
    public static final SoundEvent f_12642_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_12642_"));
    /** a sound the mod plays */
    public static final SoundEvent f_144065_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144065_"));
    /** a sound the mod plays */
    public static final SoundEvent f_144101_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144101_"));
    /** a sound the mod plays */
    public static final SoundEvent f_144171_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144171_"));
    /** a sound the mod plays */
    public static final SoundEvent f_144243_ = SoundEvent.m_262824_(new ResourceLocation("minecraft", "f_144243_"));
}
