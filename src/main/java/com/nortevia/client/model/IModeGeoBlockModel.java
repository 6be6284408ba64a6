/*
 * Resolves GeckoLib asset paths for any block entity from the registry path of its block, so one
 * model class serves many blocks whose files follow the geo/, textures/block/ and animations/
 * naming. For the witch cauldron, the entity may supply a different visual asset name for geometry
 * and texture. A ritual brazier with soul fire gets a fixed texture.
 */
package com.nortevia.client.model;

import com.nortevia.block.entity.IModeGeoBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.registries.ForgeRegistries;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.model.GeoModel;

public class IModeGeoBlockModel<T extends BlockEntity & GeoBlockEntity> extends GeoModel<T> {

    @Override
    public ResourceLocation getModelResource(T animatable) {
        String blockName = getVisualBlockName(animatable);
        return new ResourceLocation("imode", "geo/" + blockName + ".geo.json");
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        String blockName = getVisualBlockName(animatable);
        if (animatable instanceof RitualBrazierBlockEntity brazier && brazier.isSoulFire()) {
            return new ResourceLocation("imode", "textures/block/ritual_brazier_soul.png");
        }
        return new ResourceLocation("imode", "textures/block/" + blockName + ".png");
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        // Uses the plain block name rather than the visual one, so cauldron variants share the
        // witch_cauldron animation file and need no animation of their own.
        String blockName = getBlockName(animatable);
        return new ResourceLocation("imode", "animations/" + blockName + ".animation.json");
    }

    private String getVisualBlockName(T animatable) {
        String blockName = getBlockName(animatable);
        if ("witch_cauldron".equals(blockName) && animatable instanceof IModeGeoBlockEntity geoBlockEntity) {
            return geoBlockEntity.getCauldronVisualAssetName();
        }
        return blockName;
    }

    private String getBlockName(T animatable) {
        ResourceLocation key = ForgeRegistries.BLOCKS.getKey(animatable.m_58900_().m_60734_());
        // A block with no registry key falls back to the offering_tray assets.
        return key == null ? "offering_tray" : key.m_135815_();
    }
}
