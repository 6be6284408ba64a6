/*
 * Makes a block item that is also a GeckoLib animatable, so its held and inventory form can play
 * an animation. It registers one controller that loops the idle animation named at construction,
 * or stops when none is given. Item rendering is handed to an IModeGeoBlockItemRenderer, and
 * GeckoLib keeps this item's animation state in the cache it asks for through
 * getAnimatableInstanceCache.
 */
package com.nortevia.item;

import com.nortevia.client.renderer.item.IModeGeoBlockItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

public class IModeGeoBlockItem extends BlockItem implements GeoItem {
    private final String assetName;
    private final String idleAnimation;
    /**
     * Created once per item instance and handed back to GeckoLib every time it asks for this
     * item's animation state.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public IModeGeoBlockItem(final Block block, final Item.Properties properties, final String assetName, final String idleAnimation) {
        super(block, properties);
        this.assetName = assetName;
        this.idleAnimation = idleAnimation;
    }

    public String getAssetName() {
        return this.assetName;
    }

    @Override
    public void initializeClient(final Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Each extensions object builds its renderer on the first request and then reuses it.
            private IModeGeoBlockItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (this.renderer == null) {
                    this.renderer = new IModeGeoBlockItemRenderer();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 means the controller switches to a new animation with no
        // blending ticks.
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            // A null, empty or whitespace-only name stops the controller, so no animation is
            // looked up under a blank name.
            if (this.idleAnimation == null || this.idleAnimation.isBlank()) {
                return PlayState.STOP;
            }
            // Sets the looping idle animation and keeps the controller running on each frame it is
            // polled.
            return state.setAndContinue(RawAnimation.begin().thenLoop(this.idleAnimation));
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
