// Stand-in for Minecraft 1.20.1: not the real EntityRenderDispatcher; declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.client.event.EntityRenderersEvent;

/** Holds a renderer for each entity type, made from the registered factories; draws nothing. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** Makes the renderer of every type the event registered, replacing any made before. */
    public void createRenderers(EntityRenderersEvent.RegisterRenderers event) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context();
        renderers.clear();
        event.entityRenderers().forEach((type, provider) -> renderers.put(type, provider.m_174009_(context)));
    }

    /** getRenderer: the renderer of the entity's type, or null when none is registered */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        return (EntityRenderer<? super T>) renderers.get(entity.m_6095_());
    }

    /** render: draws through the entity's renderer */
    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float yaw, float partialTick, PoseStack poseStack,
                                            MultiBufferSource bufferSource, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer != null) {
            // The pose is not moved to x, y, z here, and no shadow or fire is drawn, unlike
            // Minecraft's render.
            renderer.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
        }
    }
}
