/*
 * Sword whose model is animated through GeckoLib. A single controller keeps a looping idle
 * animation playing, the client extension supplies a custom renderer built on first use, and
 * animation state lives in the per-instance cache handed to GeckoLib.
 */
package com.nortevia.item;

import com.nortevia.client.renderer.item.WitchSwordItemRenderer;

import java.util.function.Consumer;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tier;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchSwordItem extends SwordItem implements GeoItem {
	private static final RawAnimation IDDLE = RawAnimation.begin().thenLoop("animation.witchy_sword.iddle");
	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public WitchSwordItem(Tier tier, int attackDamage, float attackSpeed, Properties properties) {
		super(tier, attackDamage, attackSpeed, properties);
		// Registers the item with GeckoLib's synced animatables, as the relic item does.
		SingletonGeoAnimatable.registerSyncedAnimatable(this);
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			private WitchSwordItemRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Built once on first request and reused by this extension instance afterwards.
				if (renderer == null) {
					renderer = new WitchSwordItemRenderer();
				}
				return renderer;
			}
		});
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		// The controller has a zero-tick transition and always sets IDDLE, so no other animation
		// state exists for this item.
		controllers.add(new AnimationController<>(this, "iddle_controller", 0, state -> state.setAndContinue(IDDLE)));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
