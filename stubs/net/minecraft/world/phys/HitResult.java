// Stand-in for Minecraft 1.20.1: not the real HitResult; declares only what the mod uses.
package net.minecraft.world.phys;

public abstract class HitResult {
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }

    /** location */
    protected final Vec3 f_82445_;

    protected HitResult(Vec3 location) {
        this.f_82445_ = location;
    }

    /** getLocation */
    public Vec3 m_82450_() {
        return f_82445_;
    }

    /** getType */
    public abstract Type m_6662_();

    /** A hit whose place its subclass fills in later (kept for the stand-in's block hits). */
    protected HitResult() {
        this(Vec3.f_82478_);
    }
}
