// Stand-in for Minecraft 1.20.1: not the real ModelLayers; declares only what the mod uses.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
