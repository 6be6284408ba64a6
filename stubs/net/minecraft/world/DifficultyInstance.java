// Stand-in for Minecraft 1.20.1: not the real DifficultyInstance; declares only what the mod uses.
package net.minecraft.world;

/** The difficulty at a place and time. */
public class DifficultyInstance {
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
