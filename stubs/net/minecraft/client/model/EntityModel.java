// Stand-in for Minecraft 1.20.1: not the real EntityModel; declares only what the mod uses.
package net.minecraft.client.model;

import java.util.function.Function;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {

    private final Function<ResourceLocation, RenderType> renderType;

    protected EntityModel() {
        // Defaults to entityTranslucent here, where Minecraft's default is entityCutoutNoCull.
        this(RenderType::m_110473_);
    }

    protected EntityModel(Function<ResourceLocation, RenderType> renderType) {
        this.renderType = renderType;
    }

    /** renderType: the type this model draws the texture with */
    public final RenderType m_103119_(ResourceLocation texture) {
        return renderType.apply(texture);
    }
}
