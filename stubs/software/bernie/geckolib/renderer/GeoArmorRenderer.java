// Stand-in for GeckoLib: not the real GeoArmorRenderer; declares only what the mod uses.
package software.bernie.geckolib.renderer;

import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.cache.object.GeoBone;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;

public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel {
    protected final GeoModel<T> model;
    /** The model's bones that follow the wearer's head, body, arms, legs and boots; null where the model has none. */
    protected GeoBone head;
    protected GeoBone body;
    protected GeoBone rightArm;
    protected GeoBone leftArm;
    protected GeoBone rightLeg;
    protected GeoBone leftLeg;
    protected GeoBone rightBoot;
    protected GeoBone leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) {
        super();
        this.model = model;
    }

    /** The renderer's model. */
    public GeoModel<T> getGeoModel() {
        return model;
    }

    private net.minecraft.world.entity.Entity currentEntity;

    private net.minecraft.world.item.ItemStack currentStack;

    private net.minecraft.world.entity.EquipmentSlot currentSlot;

    private HumanoidModel<?> baseModel;

    private T animatable;

    /** Readies the renderer for one entity, stack and slot, over the model the armour replaces. */
    @SuppressWarnings("unchecked")
    public void prepForRender(net.minecraft.world.entity.Entity entity, net.minecraft.world.item.ItemStack stack, net.minecraft.world.entity.EquipmentSlot slot, HumanoidModel<?> baseModel) {
        // The bones stay null here; GeckoLib fills them from the model when drawing.
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;
        this.animatable = (T) stack.m_41720_();
    }
}
