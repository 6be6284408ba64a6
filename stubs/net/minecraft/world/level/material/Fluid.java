// Stand-in for Minecraft 1.20.1: not the real Fluid; only what the mod uses.
package net.minecraft.world.level.material;

/** A kind of fluid (water, lava). */
public class Fluid {
    private final String name;

    public Fluid(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
