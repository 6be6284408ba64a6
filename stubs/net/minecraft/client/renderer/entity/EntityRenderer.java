// Stand-in for Minecraft 1.20.1: not the real EntityRenderer; declares only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
}
