// Stand-in for Minecraft 1.20.1: not the real LootContextParam; declares only what the mod uses.
package net.minecraft.world.level.storage.loot.parameters;

/** A named value a loot roll may be given. */
public class LootContextParam<T> {
    private final String name;

    public LootContextParam(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
