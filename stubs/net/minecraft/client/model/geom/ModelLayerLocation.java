// Stand-in for Minecraft 1.20.1: not the real ModelLayerLocation; declares only what the mod uses.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

/** Names one layer of a baked entity model. */
public record ModelLayerLocation(ResourceLocation model, String layer) {
}
