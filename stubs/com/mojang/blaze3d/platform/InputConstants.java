// Stand-in for Blaze3D: not the real InputConstants; declares only what the mod uses.
package com.mojang.blaze3d.platform;

public class InputConstants {
    public enum Type {
        KEYSYM
    }
}
