// Stand-in for Minecraft 1.20.1: not the real Property; declares only what the mod uses.
package net.minecraft.world.level.block.state.properties;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property() {
        this("");
    }

    protected Property(String name) {
        this.name = name;
    }

    /** getName */
    public String m_61708_() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
