// Stand-in for Blaze3D: not the real BufferBuilder; declares only what the mod uses.
package com.mojang.blaze3d.vertex;

/** Counts the vertices between begin and end; nothing is drawn. */
public class BufferBuilder implements VertexConsumer {
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int vertices;
    private boolean building;

    /** begin */
    public void m_166779_(VertexFormat.Mode mode, VertexFormat format) {
        // Begin while already building just restarts here; the real builder throws
        // IllegalStateException.
        this.mode = mode;
        this.format = format;
        this.vertices = 0;
        this.building = true;
    }

    /** building */
    public boolean m_85732_() {
        return building;
    }

    /** the vertex count since begin */
    public int vertexCount() {
        return vertices;
    }

    /** ends the batch; the vertices are dropped */
    void end() {
        building = false;
        vertices = 0;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_5752_() {
        vertices++;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }
}
