// Stand-in for Minecraft 1.20.1: not the real Stat; declares only what the mod uses.
package net.minecraft.stats;

/** One statistic: a stat type and the value it counts. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    /** getType */
    public StatType<T> m_12859_() {
        return type;
    }

    /** getValue */
    public T m_12867_() {
        return value;
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
