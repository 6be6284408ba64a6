// Stand-in for Minecraft 1.20.1: not the real MobEffects; declares only what the mod uses.
package net.minecraft.world.effect;

public class MobEffects {
    /** UNLUCK */
    public static final MobEffect f_19590_ = new MobEffect();

    /** MOVEMENT_SLOWDOWN */
    public static final MobEffect f_19597_ = new MobEffect();

    /** DIG_SLOWDOWN */
    public static final MobEffect f_19599_ = new MobEffect();

    /** JUMP */
    public static final MobEffect f_19603_ = new MobEffect();

    /** CONFUSION */
    public static final MobEffect f_19604_ = new MobEffect();

    /** REGENERATION */
    public static final MobEffect f_19605_ = new MobEffect();

    /** INVISIBILITY */
    public static final MobEffect f_19609_ = new MobEffect();

    /** BLINDNESS */
    public static final MobEffect f_19610_ = new MobEffect();

    /** HUNGER */
    public static final MobEffect f_19612_ = new MobEffect();

    /** WEAKNESS */
    public static final MobEffect f_19613_ = new MobEffect();

    /** POISON */
    public static final MobEffect f_19614_ = new MobEffect();

    /** WITHER */
    public static final MobEffect f_19615_ = new MobEffect();

    /** GLOWING */
    public static final MobEffect f_19619_ = new MobEffect();

    /** DARKNESS */
    public static final MobEffect f_216964_ = new MobEffect();
}
