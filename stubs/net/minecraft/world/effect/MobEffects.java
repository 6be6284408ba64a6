// Stand-in for Minecraft 1.20.1: not the real MobEffects; declares only what the mod uses.
package net.minecraft.world.effect;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffects {
    /** UNLUCK */
    public static final MobEffect f_19590_ = register("unluck", MobEffectCategory.HARMFUL, false);

    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19597_ = register("slowness", MobEffectCategory.HARMFUL, false);

    /** DIG_SLOWDOWN */
    public static final MobEffect f_19599_ = register("mining_fatigue", MobEffectCategory.HARMFUL, false);

    /** JUMP */
    public static final MobEffect f_19603_ = register("jump_boost", MobEffectCategory.BENEFICIAL, false);

    /** CONFUSION */
    public static final MobEffect f_19604_ = register("nausea", MobEffectCategory.HARMFUL, false);

    /** REGENERATION */
    public static final MobEffect f_19605_ = register("regeneration", MobEffectCategory.BENEFICIAL, false);

    /** INVISIBILITY */
    public static final MobEffect f_19609_ = register("invisibility", MobEffectCategory.BENEFICIAL, false);

    /** BLINDNESS */
    public static final MobEffect f_19610_ = register("blindness", MobEffectCategory.HARMFUL, false);

    /** HUNGER */
    public static final MobEffect f_19612_ = register("hunger", MobEffectCategory.HARMFUL, false);

    /** WEAKNESS */
    public static final MobEffect f_19613_ = register("weakness", MobEffectCategory.HARMFUL, false);

    /** POISON */
    public static final MobEffect f_19614_ = register("poison", MobEffectCategory.HARMFUL, false);

    /** WITHER */
    public static final MobEffect f_19615_ = register("wither", MobEffectCategory.HARMFUL, false);

    /** GLOWING */
    public static final MobEffect f_19619_ = register("glowing", MobEffectCategory.NEUTRAL, false);

    /** DARKNESS */
    public static final MobEffect f_216964_ = register("darkness", MobEffectCategory.HARMFUL, false);

    // The vanilla effects the mod names, each registered under its vanilla id when this class loads.
    /** MOVEMENT_SPEED */
    public static final MobEffect f_19596_ = register("speed", MobEffectCategory.BENEFICIAL, false);

    /** DIG_SPEED */
    public static final MobEffect f_19598_ = register("haste", MobEffectCategory.BENEFICIAL, false);

    /** DAMAGE_BOOST */
    public static final MobEffect f_19600_ = register("strength", MobEffectCategory.BENEFICIAL, false);

    /** HEAL */
    public static final MobEffect f_19601_ = register("instant_health", MobEffectCategory.BENEFICIAL, true);

    /** HARM */
    public static final MobEffect f_19602_ = register("instant_damage", MobEffectCategory.HARMFUL, true);

    /** DAMAGE_RESISTANCE */
    public static final MobEffect f_19606_ = register("resistance", MobEffectCategory.BENEFICIAL, false);

    /** FIRE_RESISTANCE */
    public static final MobEffect f_19607_ = register("fire_resistance", MobEffectCategory.BENEFICIAL, false);

    /** WATER_BREATHING */
    public static final MobEffect f_19608_ = register("water_breathing", MobEffectCategory.BENEFICIAL, false);

    /** NIGHT_VISION */
    public static final MobEffect f_19611_ = register("night_vision", MobEffectCategory.BENEFICIAL, false);

    /** HEALTH_BOOST */
    public static final MobEffect f_19616_ = register("health_boost", MobEffectCategory.BENEFICIAL, false);

    /** ABSORPTION */
    public static final MobEffect f_19617_ = register("absorption", MobEffectCategory.BENEFICIAL, false);

    /** SATURATION */
    public static final MobEffect f_19618_ = register("saturation", MobEffectCategory.BENEFICIAL, true);

    /** LEVITATION */
    public static final MobEffect f_19620_ = register("levitation", MobEffectCategory.HARMFUL, false);

    /** LUCK */
    public static final MobEffect f_19621_ = register("luck", MobEffectCategory.BENEFICIAL, false);

    /** SLOW_FALLING */
    public static final MobEffect f_19591_ = register("slow_falling", MobEffectCategory.BENEFICIAL, false);

    /** DOLPHINS_GRACE */
    public static final MobEffect f_19593_ = register("dolphins_grace", MobEffectCategory.BENEFICIAL, false);

    /** HERO_OF_THE_VILLAGE */
    public static final MobEffect f_19595_ = register("hero_of_the_village", MobEffectCategory.BENEFICIAL, false);

    private static MobEffect register(String id, MobEffectCategory category, boolean instantaneous) {
        // Each effect made by this overload gets colour 0, while vanilla gives every effect its
        // own colour, and no attribute modifiers are attached here, while vanilla attaches some
        // (speed, for one, changes movement speed).
        MobEffect effect = new MobEffect(category, 0, instantaneous);
        ((MappedRegistry<MobEffect>) ForgeRegistries.MOB_EFFECTS).register(new ResourceLocation("minecraft", id), effect);
        return effect;
    }

    /** CONDUIT_POWER */
    public static final MobEffect f_19592_ = register("conduit_power", MobEffectCategory.BENEFICIAL, 0x1DC2D1);

    /** BAD_OMEN */
    public static final MobEffect f_19594_ = register("bad_omen", MobEffectCategory.NEUTRAL, 0x0B6138);

    private static MobEffect register(String name, MobEffectCategory category, int color) {
        return add(name, new MobEffect(category, color));
    }

    private static MobEffect instant(String name, MobEffectCategory category, int color) {
        return add(name, new MobEffect(category, color) {
            @Override
            public boolean m_8093_() {
                return true;
            }
        });
    }

    private static MobEffect add(String name, MobEffect effect) {
        ((MappedRegistry<MobEffect>) ForgeRegistries.MOB_EFFECTS).register(new ResourceLocation("minecraft", name), effect.named(name));
        return effect;
    }
}
