// Stand-in for Forge: not the real IClientItemExtensions; declares only what the mod uses.
package net.minecraftforge.client.extensions.common;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public interface IClientItemExtensions {

    /** The renderer that draws the item in place of its baked model; the default has none. */
    default BlockEntityWithoutLevelRenderer getCustomRenderer() {
        // Null here; Forge's default returns the item renderer's shared renderer.
        return null;
    }

    /** The model drawn for the item worn as armour; the default keeps the original. */
    default HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot armorSlot, HumanoidModel<?> original) {
        return original;
    }
}
