// Stand-in for Minecraft 1.20.1: not the real UseAnim; declares only what the mod uses.
package net.minecraft.world.item;

public enum UseAnim {
    NONE,
    EAT,
    DRINK,
    /**
     * BOW's ordinal differs; Minecraft declares BLOCK before it.
     */
    BOW
}
