// Stand-in for GeckoLib: not the real GeoArmorRenderer; declares only what the mod uses.
package software.bernie.geckolib.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;

public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel {

    private net.minecraft.world.entity.Entity currentEntity;
    private net.minecraft.world.item.ItemStack currentStack;
    private net.minecraft.world.entity.EquipmentSlot currentSlot;
    private HumanoidModel<?> baseModel;
    private T animatable;

    /** Readies the renderer for one entity, stack and slot, over the model the armour replaces. */
    @SuppressWarnings("unchecked")
    public void prepForRender(net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;
        this.animatable = (T) stack.m_41720_();
    }
}
