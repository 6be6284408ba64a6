// Stand-in for Minecraft 1.20.1: not the real ParticleTypes; declares only what the mod uses.
package net.minecraft.core.particles;

public class ParticleTypes {
    /** a vanilla particle */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("f_123744_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("f_123745_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123746_ = new SimpleParticleType("f_123746_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("f_123747_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("f_123748_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType("f_123756_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("f_123760_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("f_123762_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("f_123769_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123771_ = new SimpleParticleType("f_123771_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123792_ = new SimpleParticleType("f_123792_");

    /** BLOCK */
    public static final ParticleType<BlockParticleOption> f_123794_ = new ParticleType<>("block");

    /** a vanilla particle */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("f_123796_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("f_123797_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("f_123809_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("f_123810_");

    /** a vanilla particle */
    public static final SimpleParticleType f_175827_ = new SimpleParticleType("f_175827_");

    /** a vanilla particle */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("f_175830_");

    /** a vanilla particle */
    public static final SimpleParticleType f_175833_ = new SimpleParticleType("f_175833_");

    /** a vanilla particle */
    public static final SimpleParticleType f_276452_ = new SimpleParticleType("f_276452_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123749_ = new SimpleParticleType("f_123749_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("f_123750_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("f_123755_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("f_123758_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("f_123759_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123761_ = new SimpleParticleType("f_123761_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123765_ = new SimpleParticleType("f_123765_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("f_123777_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123783_ = new SimpleParticleType("f_123783_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123784_ = new SimpleParticleType("f_123784_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("f_123789_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123795_ = new SimpleParticleType("f_123795_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123798_ = new SimpleParticleType("f_123798_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123799_ = new SimpleParticleType("f_123799_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123800_ = new SimpleParticleType("f_123800_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123803_ = new SimpleParticleType("f_123803_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("f_123812_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("f_123813_");

    /** a vanilla particle */
    public static final SimpleParticleType f_123816_ = new SimpleParticleType("f_123816_");

    /** a vanilla particle */
    public static final SimpleParticleType f_175821_ = new SimpleParticleType("f_175821_");

    /** a vanilla particle */
    public static final SimpleParticleType f_175828_ = new SimpleParticleType("f_175828_");

    /** a vanilla particle */
    public static final SimpleParticleType f_235898_ = new SimpleParticleType("f_235898_");

    /** a vanilla particle */
    public static final SimpleParticleType f_235902_ = new SimpleParticleType("f_235902_");
}
