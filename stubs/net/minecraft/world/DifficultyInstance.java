// Stand-in for Minecraft 1.20.1: not the real DifficultyInstance; only what the mod uses.
package net.minecraft.world;

/** How hard the game is at a place; the stand-in keeps the level's base difficulty only. */
public class DifficultyInstance {
    private final Difficulty base;
    private final long dayTime;

    public DifficultyInstance(Difficulty base, long dayTime) {
        this.base = base;
        this.dayTime = dayTime;
    }

    /** getEffectiveDifficulty: the base difficulty's step, peaceful 0 to hard 3, with no local scaling */
    public float m_19056_() {
        return base == null ? 0.0F : base.ordinal();
    }

    /** getDifficulty */
    public Difficulty m_19048_() {
        return base;
    }
}
