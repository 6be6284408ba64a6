// Stand-in for Minecraft 1.20.1: not the real StatType; declares only what the mod uses.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

/** A kind of statistic counted per value (an item used, a block mined): one Stat per value. */
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    /** get: the stat of a value, made on first use */
    public Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
    }

    /** get, by its plain name */
    public Stat<T> get(T value) {
        return m_12902_(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
