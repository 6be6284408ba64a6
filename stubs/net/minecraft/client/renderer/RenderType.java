// Stand-in for Minecraft 1.20.1: not the real RenderType; declares only what the mod uses.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;

public abstract class RenderType {

    /** cutout */
    private static final RenderType CUTOUT = new RenderType("cutout", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 131072, true, false, () -> { }, () -> { }) { };

    private final String name;
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.format = format;
        this.mode = mode;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    /** cutout */
    public static RenderType m_110463_() {
        // This cutout's state steps are empty, unlike Minecraft's, which set up its shader, block
        // atlas and lightmap.
        return CUTOUT;
    }

    /** setupRenderState */
    public void m_110185_() {
        setupState.run();
    }

    /** clearRenderState */
    public void m_110188_() {
        clearState.run();
    }

    @Override
    public String toString() {
        return name;
    }

    private ResourceLocation texture;

    private static RenderType textured(String name, ResourceLocation texture) {
        // Each call builds a new type whose setup and clear steps do nothing; Minecraft caches
        // these types per texture and binds the texture on setup, so equal textures here give
        // distinct objects.
        RenderType type = new RenderType(name, DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, true, true, () -> { }, () -> { }) { };
        type.texture = texture;
        return type;
    }

    /** The texture this type draws with, or null for an untextured type. */
    public ResourceLocation texture() {
        return texture;
    }

    /** itemEntityTranslucentCull */
    public static RenderType m_110467_(ResourceLocation texture) {
        return textured("item_entity_translucent_cull", texture);
    }

    /** entityTranslucent */
    public static RenderType m_110473_(ResourceLocation texture) {
        return textured("entity_translucent", texture);
    }

    /** outline */
    public static RenderType m_110491_(ResourceLocation texture) {
        return textured("outline", texture);
    }
}
