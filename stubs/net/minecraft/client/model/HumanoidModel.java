// Stand-in for Minecraft 1.20.1: not the real HumanoidModel; declares only what the mod uses.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {

    protected final ModelPart root;

    /** For models that bake no part of their own (GeckoLib's armour renderer). */
    protected HumanoidModel() {
        this.root = null;
    }

    public HumanoidModel(ModelPart root) {
        // Only root is kept here. Minecraft's constructor reads the head, body, arm and leg parts
        // from root.
        this.root = root;
    }
}
