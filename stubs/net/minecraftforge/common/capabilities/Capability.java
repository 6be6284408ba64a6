// Stand-in for Forge: not the real Capability; only what the mod uses.
package net.minecraftforge.common.capabilities;

/** A kind of data an object may expose, known by name. */
public final class Capability<T> {
    private final String name;

    public Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
