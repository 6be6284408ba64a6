// Stand-in for Blaze3D: not the real VertexFormat; declares only what the mod uses.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        DEBUG_LINES,
        TRIANGLES,
        TRIANGLE_STRIP,
        QUADS
    }
}
