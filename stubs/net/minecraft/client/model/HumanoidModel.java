// Stand-in for Minecraft 1.20.1: not the real HumanoidModel; declares only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
}
