// Stand-in for Minecraft 1.20.1: not the real Goal; declares only what the mod uses.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

/** One thing a mob may do; its selector starts, ticks and stops it. */
public abstract class Goal {
    public enum Flag {
        MOVE,
        LOOK,
        JUMP,
        TARGET
    }

    private final EnumSet<Flag> flags = EnumSet.noneOf(Flag.class);

    /** canUse */
    public abstract boolean m_8036_();

    /** canContinueToUse */
    public boolean m_8045_() {
        return m_8036_();
    }

    /** isInterruptable */
    public boolean m_6767_() {
        return true;
    }

    /** start */
    public void m_8056_() {
    }

    /** stop */
    public void m_8041_() {
    }

    /** requiresUpdateEveryTick */
    public boolean m_183429_() {
        return false;
    }

    /** tick */
    public void m_8037_() {
    }

    /** setFlags */
    public void m_7021_(EnumSet<Flag> value) {
        flags.clear();
        flags.addAll(value);
    }

    /** getFlags */
    public EnumSet<Flag> m_7684_() {
        return flags;
    }

    /** adjustedTickDelay: the stand-in ticks every goal each tick */
    protected int m_183277_(int ticks) {
        return ticks;
    }

    /** reducedTickDelay */
    protected static int m_186073_(int ticks) {
        // Unchanged here; Minecraft halves it, rounding up.
        return ticks;
    }
}
