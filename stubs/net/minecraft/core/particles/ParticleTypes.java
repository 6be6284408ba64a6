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
}
