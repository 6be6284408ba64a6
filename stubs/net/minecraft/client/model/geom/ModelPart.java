// Stand-in for Minecraft 1.20.1: not the real ModelPart; declares only what the mod uses.
package net.minecraft.client.model.geom;

/** A baked model part; the stand-in keeps only the layer it was baked from. */
public final class ModelPart {
    private final ModelLayerLocation layer;

    public ModelPart(ModelLayerLocation layer) {
        this.layer = layer;
    }

    public ModelLayerLocation layer() {
        return layer;
    }
}
