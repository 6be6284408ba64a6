// Stand-in for Minecraft 1.20.1: not the real EntityModel; declares only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.Entity;

public abstract class EntityModel<T extends Entity> {
}
