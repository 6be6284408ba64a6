// Stand-in for Minecraft 1.20.1: not the real Property; declares only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;

/**
 * Identity equality; Minecraft compares name and class.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;

    /** getName */
    public String m_61708_() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    /** getValueClass */
    public Class<T> getValueClass() {
        return valueClass;
    }

    /** getPossibleValues */
    public abstract Collection<T> m_6908_();
}
