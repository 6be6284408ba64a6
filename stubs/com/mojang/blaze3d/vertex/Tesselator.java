// Stand-in for Blaze3D: not the real Tesselator; declares only what the mod uses.
package com.mojang.blaze3d.vertex;

/** Holds one shared buffer; end() draws nothing, counts the vertices it held and clears it. */
public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final BufferBuilder builder = new BufferBuilder();

    /** getInstance */
    public static Tesselator m_85913_() {
        return INSTANCE;
    }

    /** getBuilder */
    public BufferBuilder m_85915_() {
        return builder;
    }

    /** end */
    public void m_85914_() {
        drawnVertices += builder.vertexCount();
        builder.end();
    }

    private long drawnVertices;

    /** the vertices ended so far, all batches together */
    public long drawnVertices() {
        return drawnVertices;
    }
}
