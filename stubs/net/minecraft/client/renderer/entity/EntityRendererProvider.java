// Stand-in for Minecraft 1.20.1: not the real EntityRendererProvider; declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

public interface EntityRendererProvider<T extends Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    public static class Context {
        /** bakeLayer */
        public ModelPart m_174023_(ModelLayerLocation layer) {
            // Any layer yields a part here; Minecraft throws for a layer with no baked model.
            return new ModelPart(layer);
        }
    }
}
