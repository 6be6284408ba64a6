// Stand-in for Minecraft 1.20.1: not the real DifficultyInstance; only what the mod uses.
package net.minecraft.world;

/** How hard the game is at a place; the stand-in keeps the level's base difficulty only. */
public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }

    /** getEffectiveDifficulty */
    public float m_19056_() {
        return effectiveDifficulty;
    }

    private final Difficulty base;

    private final long dayTime;

    public DifficultyInstance(Difficulty base, long dayTime) {
        this.base = base;
        this.dayTime = dayTime;
    }

    /** getDifficulty */
    public Difficulty m_19048_() {
        return base;
    }
}
