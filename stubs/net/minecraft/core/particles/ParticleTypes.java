// Stand-in for Minecraft 1.20.1: not the real ParticleTypes; declares only what the mod uses.
package net.minecraft.core.particles;

/** The particle types the mod names (the stand-in draws none; each is known by its field). */
public class ParticleTypes {
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123744_ = new SimpleParticleType("f_123744_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123745_ = new SimpleParticleType("f_123745_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123746_ = new SimpleParticleType("f_123746_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123747_ = new SimpleParticleType("f_123747_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123748_ = new SimpleParticleType("f_123748_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123749_ = new SimpleParticleType("f_123749_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123750_ = new SimpleParticleType("f_123750_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123755_ = new SimpleParticleType("f_123755_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123756_ = new SimpleParticleType("f_123756_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123758_ = new SimpleParticleType("f_123758_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123759_ = new SimpleParticleType("f_123759_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123760_ = new SimpleParticleType("f_123760_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123761_ = new SimpleParticleType("f_123761_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123762_ = new SimpleParticleType("f_123762_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123765_ = new SimpleParticleType("f_123765_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123769_ = new SimpleParticleType("f_123769_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123771_ = new SimpleParticleType("f_123771_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123777_ = new SimpleParticleType("f_123777_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123783_ = new SimpleParticleType("f_123783_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123784_ = new SimpleParticleType("f_123784_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123789_ = new SimpleParticleType("f_123789_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123792_ = new SimpleParticleType("f_123792_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123794_ = new SimpleParticleType("f_123794_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123795_ = new SimpleParticleType("f_123795_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123796_ = new SimpleParticleType("f_123796_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123797_ = new SimpleParticleType("f_123797_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123798_ = new SimpleParticleType("f_123798_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123799_ = new SimpleParticleType("f_123799_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123800_ = new SimpleParticleType("f_123800_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123803_ = new SimpleParticleType("f_123803_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123809_ = new SimpleParticleType("f_123809_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123810_ = new SimpleParticleType("f_123810_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123812_ = new SimpleParticleType("f_123812_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123813_ = new SimpleParticleType("f_123813_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_123816_ = new SimpleParticleType("f_123816_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_175821_ = new SimpleParticleType("f_175821_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_175827_ = new SimpleParticleType("f_175827_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_175828_ = new SimpleParticleType("f_175828_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_175830_ = new SimpleParticleType("f_175830_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_175833_ = new SimpleParticleType("f_175833_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_235898_ = new SimpleParticleType("f_235898_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_235902_ = new SimpleParticleType("f_235902_");
    /** a particle the mod spawns */
    public static final SimpleParticleType f_276452_ = new SimpleParticleType("f_276452_");
}
