// Stand-in for GeckoLib: not the real GeoArmorRenderer; declares only what the mod uses.
package software.bernie.geckolib.renderer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.item.Item;
import software.bernie.geckolib.animatable.GeoItem;

public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel {
}
