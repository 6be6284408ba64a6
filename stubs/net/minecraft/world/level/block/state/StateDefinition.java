// Stand-in for Minecraft 1.20.1: not the real StateDefinition; declares only what the mod uses.
package net.minecraft.world.level.block.state;

public class StateDefinition<O, S> {
    public static class Builder<O, S> {
    }
}
