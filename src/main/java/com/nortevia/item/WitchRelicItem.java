/*
 * Carried relic item animated through GeckoLib. One controller loops an idle animation, and
 * triggerAbsorption lets server code fire a one-shot absorb animation on a specific stack. The
 * tooltip only lists the carried bonuses as text; nothing in this class applies them.
 */
package com.nortevia.item;

import com.nortevia.client.renderer.item.WitchRelicItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class WitchRelicItem extends Item implements GeoItem {
	/**
	 * IDLE loops continuously; ABSORB plays once and is reached only by name, as the triggerable
	 * "absorb" on controller "main".
	 */
	private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.witch_relic.idle");
	private static final RawAnimation ABSORB = RawAnimation.begin().thenPlay("animation.witch_relic.energy_absorption");

	private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

	public WitchRelicItem(Properties properties) {
		super(properties);
		// Registered as a synced animatable so that triggerAnim calls made on the server can play
		// on clients.
		SingletonGeoAnimatable.registerSyncedAnimatable(this);
	}

	/**
	 * Acts only when the entity is in a ServerLevel, where the stack gets, or is assigned, the id
	 * that targets this stack. The controller and animation names must match those registered in
	 * registerControllers.
	 */
	public void triggerAbsorption(LivingEntity entity, ItemStack stack) {
		if (entity.m_9236_() instanceof ServerLevel serverLevel) {
			triggerAnim(entity, GeoItem.getOrAssignId(stack, serverLevel), "main", "absorb");
		}
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237113_("While carried:").m_130940_(ChatFormatting.LIGHT_PURPLE));
		tooltip.add(Component.m_237113_("+5 max health, attack, armor, toughness, and luck").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237113_("+5% movement speed").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237113_("15% chance to absorb magic damage").m_130940_(ChatFormatting.DARK_PURPLE));
		// The custom lines are added before the base tooltip lines.
		super.m_7373_(stack, level, tooltip, flag);
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			private WitchRelicItemRenderer renderer;

			@Override
			public BlockEntityWithoutLevelRenderer getCustomRenderer() {
				// Built once on first request and reused by this extension instance afterwards.
				if (renderer == null) {
					renderer = new WitchRelicItemRenderer();
				}
				return renderer;
			}
		});
	}

	@Override
	public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
		controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(IDLE))
			.triggerableAnim("absorb", ABSORB));
	}

	@Override
	public AnimatableInstanceCache getAnimatableInstanceCache() {
		return cache;
	}
}
