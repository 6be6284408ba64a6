/*
 * Armor piece rendered through a GeckoLib model on the client, with both its asset name and its
 * texture paths built from one prefix. The constructor derives a per-piece asset name from the
 * armor type, and getArmorTexture builds the layered texture path. The client extension lazily
 * creates one renderer and prepares it for each entity and slot before returning it as the model.
 * No animation controllers are registered.
 */
package com.nortevia.item;

import com.nortevia.client.renderer.item.IModeArmorRenderer;

import java.util.function.Consumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class IModeArmorItem extends ArmorItem implements GeoItem {
    private final String texturePrefix;
    private final String armorAssetName;
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public IModeArmorItem(ArmorMaterial material, Type type, Properties properties, String texturePrefix) {
        super(material, type, properties);
        this.texturePrefix = texturePrefix;
        // The asset name is the prefix plus the piece name, e.g. prefix "x" with CHESTPLATE gives
        // "x_chestplate".
        this.armorAssetName = texturePrefix + "_" + switch (type) {
            case HELMET -> "helmet";
            case CHESTPLATE -> "chestplate";
            case LEGGINGS -> "leggings";
            case BOOTS -> "boots";
        };
    }

    public String getArmorAssetName() {
        return armorAssetName;
    }

    @Override
    public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
        // Only the legs slot uses layer 2, and a non-null type adds a suffix, e.g. prefix "x",
        // LEGS and type "overlay" give "imode:textures/models/armor/x_layer_2_overlay.png".
        int layer = slot == EquipmentSlot.LEGS ? 2 : 1;
        String suffix = type == null ? "" : "_" + type;
        return "imode:textures/models/armor/" + texturePrefix + "_layer_" + layer + suffix + ".png";
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private IModeArmorRenderer renderer;

            @Nullable
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack itemStack, EquipmentSlot armorSlot, HumanoidModel<?> original) {
                if (renderer == null) {
                    renderer = new IModeArmorRenderer();
                }
                // One renderer is shared across calls, so it must be prepared for the current
                // entity, stack and slot each time before being returned.
                renderer.prepForRender(livingEntity, itemStack, armorSlot, original);
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
