// Stand-in for Minecraft 1.20.1: not the real StringRepresentable; declares only what the mod uses.
package net.minecraft.util;

public interface StringRepresentable {
    /** getSerializedName */
    String m_7912_();
}
