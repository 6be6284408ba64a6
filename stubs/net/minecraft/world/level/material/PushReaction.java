// Stand-in for Minecraft 1.20.1: not the real PushReaction; declares only what the mod uses.
package net.minecraft.world.level.material;

public enum PushReaction {
    /**
     * Minecraft also has NORMAL, DESTROY, IGNORE and PUSH_ONLY.
     */
    BLOCK
}
