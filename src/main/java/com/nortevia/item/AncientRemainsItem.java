/*
 * Creates and reads "ancient remains" item stacks whose tag carries a body type id, a preservation
 * tier id and an original lifetime in ticks. The static accessors fall back to defaults when a
 * stack has no tag. Those values drive the stack's display name and its tooltip, which also adds a
 * role, an ability and, when present, an aura looked up for the body type.
 */
package com.nortevia.item;

import com.nortevia.necromancy.NecromancyBodyType;
import com.nortevia.necromancy.NecromancyPreservationTier;
import com.nortevia.necromancy.NecromancyServantIdentity;
import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class AncientRemainsItem extends Item {
	public static final String BODY_TYPE_TAG = "iModeNecromancyBodyType";
	public static final String PRESERVATION_TIER_TAG = "iModeNecromancyPreservationTier";
	public static final String ORIGINAL_DURATION_TICKS_TAG = "iModeNecromancyOriginalDurationTicks";

	public AncientRemainsItem(Properties properties) {
		super(properties);
	}

	public static ItemStack create(
			NecromancyBodyType bodyType,
			NecromancyPreservationTier tier,
			RandomSource random
	) {
		// The tier decides the lifetime through its own roll, and the other overload then stores
		// it.
		int duration = tier.rollDurationTicks(random);
		return create(bodyType, tier, duration);
	}

	public static ItemStack create(NecromancyBodyType bodyType, NecromancyPreservationTier tier, int durationTicks) {
		ItemStack stack = new ItemStack(ModItems.ANCIENT_REMAINS.get());
		CompoundTag tag = stack.m_41784_();
		tag.m_128359_(BODY_TYPE_TAG, bodyType.m_7912_());
		tag.m_128359_(PRESERVATION_TIER_TAG, tier.m_7912_());
		// Lifetimes are floored at 20 ticks, so a requested 5 is stored as 20.
		tag.m_128405_(ORIGINAL_DURATION_TICKS_TAG, Math.max(20, durationTicks));
		return stack;
	}

	public static boolean isValid(ItemStack stack) {
		// A stack passes only if it is this item and has a tag.
		if (!stack.m_150930_(ModItems.ANCIENT_REMAINS.get()) || !stack.m_41782_()) {
			return false;
		}

		// The duration key only has to exist; its value is not range-checked here, since
		// originalDurationTicks clamps it on read.
		if (
				!stack.m_41784_().m_128441_(BODY_TYPE_TAG)
				|| !stack.m_41784_().m_128441_(PRESERVATION_TIER_TAG)
				|| !stack.m_41784_().m_128441_(ORIGINAL_DURATION_TICKS_TAG)
		) {
			return false;
		}

		CompoundTag tag = stack.m_41783_();
		// Both stored ids must resolve through optionalById, so a stack carrying an unknown body
		// or tier id is rejected.
		return tag != null
				&& NecromancyBodyType.optionalById(tag.m_128461_(BODY_TYPE_TAG)).isPresent()
				&& NecromancyPreservationTier.optionalById(tag.m_128461_(PRESERVATION_TIER_TAG)).isPresent();
	}

	public static NecromancyBodyType bodyType(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// A stack without a tag reads as HUMAN; otherwise the stored string goes straight to byId.
		return tag == null
				? NecromancyBodyType.HUMAN
				: NecromancyBodyType.byId(tag.m_128461_(BODY_TYPE_TAG));
	}

	public static NecromancyPreservationTier tier(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		return tag == null
				? NecromancyPreservationTier.FRAGMENTED
				: NecromancyPreservationTier.byId(tag.m_128461_(PRESERVATION_TIER_TAG));
	}

	public static int originalDurationTicks(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// With no tag this gives 2,400 ticks, which formatDuration shows as "2:00". Stored values
		// below 20 read as 20.
		return tag == null ? 2_400 : Math.max(20, tag.m_128451_(ORIGINAL_DURATION_TICKS_TAG));
	}

	@Override
	public Component m_7626_(ItemStack stack) {
		NecromancyPreservationTier tier = tier(stack);
		NecromancyBodyType bodyType = bodyType(stack);
		// The translation key receives the tier's display name first and the body's remains name
		// second.
		return Component.m_237110_("item.imode.ancient_remains.named", tier.displayNameComponent(), bodyType.remainsNameComponent());
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(
				Component.m_237110_("tooltip.imode.ancient_remains.body", bodyType(stack).displayNameComponent())
						.m_130940_(ChatFormatting.GRAY)
		);
		tooltip.add(
				Component.m_237110_("tooltip.imode.ancient_remains.preservation", tier(stack).displayNameComponent())
						.m_130940_(ChatFormatting.DARK_AQUA)
		);
		tooltip.add(
				Component.m_237110_("tooltip.imode.ancient_remains.lifetime", formatDuration(originalDurationTicks(stack)))
						.m_130940_(ChatFormatting.DARK_GREEN)
		);
		NecromancyServantIdentity.Identity identity = NecromancyServantIdentity.identity(bodyType(stack));
		tooltip.add(Component.m_237110_("tooltip.imode.ancient_remains.role", identity.role().display())
				.m_130940_(ChatFormatting.GOLD));
		tooltip.add(Component.m_237110_("tooltip.imode.ancient_remains.ability", identity.ability())
				.m_130940_(ChatFormatting.GRAY));
		// The aura line appears only for identities that report one, so tooltips have five or six
		// added lines.
		if (identity.hasAura()) {
			tooltip.add(Component.m_237110_("tooltip.imode.ancient_remains.aura", identity.aura())
					.m_130940_(ChatFormatting.AQUA));
		}
		super.m_7373_(stack, level, tooltip, flag);
	}

	public static String formatDuration(int ticks) {
		// Whole seconds are floored at 1. For example, 10 ticks shows "0:01", 2,400 ticks is 120 s
		// and shows "2:00", and 72,000 ticks is 3,600 s and shows "1:00:00". The hours field is
		// printed only when nonzero.
		int seconds = Math.max(1, ticks / 20);
		int hours = seconds / 3_600;
		int minutes = (seconds % 3_600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}
}
