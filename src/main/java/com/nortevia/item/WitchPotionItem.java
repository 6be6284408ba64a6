/*
 * Drinkable witch potion whose herbs are read from the stack through PotioncraftingManager, with
 * the item's fallback herb passed along. When the drink starts, the server warns the player if any
 * of the potion's herbs still has an active recovery window. When the drink completes, each herb's
 * base effect is applied. A herb drunk again inside its window first gets an overdose, whose
 * severity is tracked by PotionEffectEvents. Both paths refresh the window through
 * markPotionEffectActive, so that shared state decides the next warning and overdose. The tooltip
 * uses the same restore-percent and overdose-name helpers, so the numbers it shows match what
 * drinking does.
 */
package com.nortevia.item;

import com.nortevia.config.IModeFeatures;
import com.nortevia.event.PotionEffectEvents;
import com.nortevia.mana.ManaData;
import com.nortevia.potioncraft.PotioncraftingManager;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellWorldEffectManager;

import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUtils;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

public class WitchPotionItem extends Item {
	/**
	 * MOONFLOWER recovery window in seconds; recoveryWindowTicks multiplies it by 20, giving 200
	 * ticks.
	 */
	public static final int MANA_POTION_SAFE_INTERVAL_SECONDS = 10;
	/**
	 * Restore percent grows by this much per unit of concentration before it is clamped to
	 * RESTORE_MIN_PERCENT..RESTORE_MAX_PERCENT; e.g. concentration 4 gives 20%, and 15 or more
	 * gives 75%.
	 */
	public static final int RESTORE_PERCENT_PER_CONCENTRATION = 5;
	public static final int RESTORE_MIN_PERCENT = 5;
	public static final int RESTORE_MAX_PERCENT = 75;

	/**
	 * Passed to PotioncraftingManager on every effect lookup: the use warning, drink completion
	 * and the tooltip.
	 */
	private final PotioncraftingManager.Herb fallbackEffect;
	/**
	 * When true, completion applies only the fixed ruined penalty, and the tooltip shows just the
	 * ingredients.
	 */
	private final boolean ruined;

	public WitchPotionItem(Properties properties, PotioncraftingManager.Herb fallbackEffect) {
		this(properties, fallbackEffect, false);
	}

	public WitchPotionItem(Properties properties, PotioncraftingManager.Herb fallbackEffect, boolean ruined) {
		super(properties.m_41487_(64));
		this.fallbackEffect = fallbackEffect;
		this.ruined = ruined;
	}

	/**
	 * A disabled potioncraft refuses use with a red message. Otherwise this only warns and still
	 * starts drinking, so any overdose happens at completion, not here.
	 */
	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (!IModeFeatures.potioncraftEnabled()) {
			if (!level.m_5776_()) {
				player.m_5661_(Component.m_237113_("Potioncraft is disabled in this world.").m_130940_(ChatFormatting.RED), true);
			}
			return InteractionResultHolder.m_19100_(stack);
		}

		// Any herb with remaining recovery ticks would overdose. The warning names the first such
		// herb, or gives the count when there are several, and the wait shown is the longest
		// remaining window.
		if (!level.m_5776_() && player instanceof ServerPlayer serverPlayer) {
			List<PotioncraftingManager.Herb> effects = PotioncraftingManager.effectsFromPotion(stack, fallbackEffect);
			PotioncraftingManager.Herb firstUnsafeEffect = null;
			long longestRemainingTicks = 0L;
			int unsafeEffectCount = 0;
			for (PotioncraftingManager.Herb effect : effects) {
				long remaining = PotionEffectEvents.getPotionEffectRemainingTicks(serverPlayer, effect);
				if (remaining <= 0L) {
					continue;
				}
				if (firstUnsafeEffect == null) {
					firstUnsafeEffect = effect;
				}
				longestRemainingTicks = Math.max(longestRemainingTicks, remaining);
				unsafeEffectCount++;
			}
			// Worked rounding: 41 remaining ticks gives (41 + 19) / 20 = 3 seconds; the max keeps
			// the shortest shown wait at 1 second.
			if (firstUnsafeEffect != null) {
				// Ticks rounded up to whole seconds
				long remainingSeconds = Math.max(1L, (longestRemainingTicks + 19L) / 20L);
				String warning = unsafeEffectCount == 1
					? "Drinking now causes " + overdoseName(firstUnsafeEffect) + ". Safe in " + remainingSeconds + "s."
					: "Drinking now causes " + unsafeEffectCount + " overdoses. Safe in " + remainingSeconds + "s.";
				serverPlayer.m_5661_(Component.m_237113_(warning).m_130940_(ChatFormatting.RED), true);
			}
		}
		// Drinking starts whether or not a warning was sent; the warning never blocks it.
		return ItemUtils.m_150959_(level, player, hand);
	}

	@Override
	public int m_8105_(ItemStack stack) {
		return 32;
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.DRINK;
	}

	/**
	 * Applies the herbs on the server, then consumes one potion and gives back an empty flask.
	 * With potioncraft off, the stack is returned untouched, so nothing is consumed.
	 */
	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
		if (!IModeFeatures.potioncraftEnabled()) {
			return stack;
		}

		if (!level.f_46443_ && entity instanceof ServerPlayer player) {
			// Ruined brew gives two fixed effects for 240 and 120 ticks at amplifier 0 plus a
			// sound. Recovery windows are neither checked nor marked.
			if (ruined) {
				player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 240, 0));
				player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 120, 0));
				level.m_5594_(null, player.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.5F, 0.8F);
			} else {
				List<PotioncraftingManager.Herb> effects = PotioncraftingManager.effectsFromPotion(stack, fallbackEffect);
				Map<PotioncraftingManager.Herb, Integer> concentrations = PotioncraftingManager.concentrationsFromPotion(stack);
				for (PotioncraftingManager.Herb effect : effects) {
					// A missing or non-positive concentration counts as 1.
					int concentration = Math.max(1, concentrations.getOrDefault(effect, 1));
					int recoveryTicks = recoveryWindowTicks(effect, concentration);
					// Read before this herb's window is re-marked below, so the first drink of a
					// herb never counts as repeated.
					boolean repeatedTooSoon = PotionEffectEvents.getPotionEffectRemainingTicks(player, effect) > 0L;
					if (repeatedTooSoon) {
						// The overdose comes before the base effect. Its mark uses the longer of
						// the recovery window and the overdose duration.
						int severity = PotionEffectEvents.worsenOverdose(player, effect, recoveryTicks);
						int overdoseDuration = applyOverdose(player, effect, severity);
						PotionEffectEvents.markPotionEffectActive(player, effect, Math.max(recoveryTicks, overdoseDuration));
						player.m_5661_(Component.m_237113_("Overdose: " + overdoseName(effect) + " (Severity " + severity + ")").m_130940_(ChatFormatting.DARK_RED), true);
					}
					int effectDuration = applyBaseEffect(player, effect, concentration);
					// Every herb gets its window refreshed, including one that just overdosed.
					PotionEffectEvents.markPotionEffectActive(player, effect, Math.max(recoveryTicks, effectDuration));
				}
				level.m_5594_(null, player.m_20183_(), SoundEvents.f_11970_, SoundSource.PLAYERS, 0.8F, 0.95F + level.f_46441_.m_188501_() * 0.2F);
			}
		}

		// Players whose m_150110_ flag is set keep the potion. Others lose one. The flask is
		// returned directly when the stack runs out; otherwise it goes into the inventory, or
		// through m_36176_ when it does not fit.
		if (entity instanceof Player player && !player.m_150110_().f_35937_) {
			stack.m_41774_(1);
			ItemStack flask = new ItemStack(ModItems.GLASS_FLASK_EMPTY.get());
			if (stack.m_41619_()) {
				return flask;
			}
			if (!player.m_150109_().m_36054_(flask)) {
				player.m_36176_(flask, false);
			}
		}

		return stack;
	}

	/**
	 * Applies one herb's normal effect and returns the window length in ticks to mark for it;
	 * concentration 6 or more raises the amplifier to 1. Example: NIGHTSHADE at concentration 2
	 * gives 20 * (35 + 10) = 900 ticks for both the effect and the window.
	 */
	private static int applyBaseEffect(ServerPlayer player, PotioncraftingManager.Herb effect, int concentration) {
		int amplifier = concentration >= 6 ? 1 : 0;
		switch (effect) {
			case NIGHTSHADE -> {
				player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 20 * (35 + concentration * 5), amplifier));
				return 20 * (35 + concentration * 5);
			}
			case MANDRAKE -> {
				// The amplifier here is 1 below concentration 6 and 2 from 6 up; the min never
				// lowers it.
				player.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 3600, Math.min(2, 1 + amplifier)));
				return 3600;
			}
			case MUGWORT -> {
				// Witch sight is added only when the player's level is a ServerLevel, but the
				// 60-second window is returned either way.
				if (player.m_9236_() instanceof ServerLevel level) {
					SpellWorldEffectManager.addWitchSight(level, player);
				}
				return 20 * 60;
			}
			case SILVER_SAGE -> {
				removeNegativeEffects(player);
				return 20 * 45;
			}
			case BLOOD_NETTLE -> {
				setTimedTag(player, "iModePotionThornSkinUntil", 20 * 180);
				return 20 * 180;
			}
			case WOLFSBANE -> {
				setTimedTag(player, "iModePotionWolfsbaneRepellentUntil", 20 * 180);
				return 20 * 180;
			}
			case MOONFLOWER -> {
				int restorePercent = manaRestorePercent(concentration);
				// Restores a percent of maximum mana, at least 1 point; e.g. a maximum of 200 at
				// concentration 3 gives 15%, which is 30.
				int restoreAmount = Math.max(1, Math.round(ManaData.getMax(player) * (restorePercent / 100.0F)));
				int restored = ManaData.add(player, restoreAmount);
				// A zero result on its own is not reported; the message appears only while mana
				// burn is active.
				if (restored <= 0 && PotionEffectEvents.isManaOverdoseActive(player)) {
					player.m_5661_(Component.m_237113_("Mana Burn prevents the potion from restoring mana.").m_130940_(ChatFormatting.DARK_RED), true);
				}
				return 20 * 10;
			}
			case YARROW -> {
				int restorePercent = healthRestorePercent(concentration);
				// Health works the same way with a 1.0 floor; a maximum of 20 at concentration 10
				// gives 50%, which is 10.
				float restoreAmount = Math.max(1.0F, player.m_21233_() * (restorePercent / 100.0F));
				player.m_5634_(restoreAmount);
				return 20 * 45;
			}
			case VERVAIN -> {
				player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 3600, amplifier));
				return 20 * 180;
			}
		}
		return 20 * 60;
	}

	/**
	 * Returns the same lengths that applyBaseEffect returns, so the use warning and the marks set
	 * at completion agree; concentration below 1 is treated as 1.
	 */
	public static int recoveryWindowTicks(PotioncraftingManager.Herb effect, int concentration) {
		int c = Math.max(1, concentration);
		return switch (effect) {
			case NIGHTSHADE -> 20 * (35 + c * 5);
			case MANDRAKE, BLOOD_NETTLE, WOLFSBANE, VERVAIN -> 20 * 180;
			case MUGWORT -> 20 * 60;
			case SILVER_SAGE, YARROW -> 20 * 45;
			case MOONFLOWER -> 20 * MANA_POTION_SAFE_INTERVAL_SECONDS;
		};
	}

	/**
	 * Mana and health share one formula, so the tooltip and the drink stay in step.
	 */
	public static int manaRestorePercent(int concentration) {
		return restorePercent(concentration);
	}

	public static int healthRestorePercent(int concentration) {
		return restorePercent(concentration);
	}

	/**
	 * Examples: concentration 0 or less clamps up to 5%, and 20 gives 100, which is clamped down
	 * to 75%.
	 */
	private static int restorePercent(int concentration) {
		int scaled = Math.max(1, concentration) * RESTORE_PERCENT_PER_CONCENTRATION;
		return Math.max(RESTORE_MIN_PERCENT, Math.min(RESTORE_MAX_PERCENT, scaled));
	}

	/**
	 * Applies a herb's overdose and returns its duration in ticks, which grows with severity;
	 * severity below 1 is treated as 1. Amplifiers are sev - 1, capped at 3 or 2. Example:
	 * NIGHTSHADE at severity 3 gives 20 * (10 + 24) = 680 ticks at amplifier 2.
	 */
	private static int applyOverdose(ServerPlayer player, PotioncraftingManager.Herb effect, int severity) {
		int sev = Math.max(1, severity);
		return switch (effect) {
			case NIGHTSHADE -> {
				int duration = 20 * (10 + sev * 8);
				player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, duration, Math.min(3, sev - 1)));
				yield duration;
			}
			case MANDRAKE -> {
				int duration = 20 * (20 + sev * 10);
				// Only the game-time mark 20 ticks ahead is written here; nothing in this class
				// reads it.
				player.getPersistentData().m_128356_("iModePotionMandrakeCrashAt", player.m_9236_().m_46467_() + 20L);
				player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, Math.min(3, sev - 1)));
				yield duration;
			}
			case MUGWORT -> {
				int duration = 20 * (8 + sev * 5);
				player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, Math.min(2, sev - 1)));
				yield duration;
			}
			case SILVER_SAGE -> {
				// Strips every effect, beneficial ones included, and returns a fixed 45-second
				// window regardless of severity.
				removeAllEffects(player);
				yield 20 * 45;
			}
			case BLOOD_NETTLE -> {
				int duration = 20 * (90 + sev * 30);
				setTimedTag(player, "iModePotionBloodNettleSelfHurtUntil", duration);
				yield duration;
			}
			case WOLFSBANE -> {
				int duration = 20 * (90 + sev * 30);
				setTimedTag(player, "iModePotionWolfsbaneOverdoseUntil", duration);
				yield duration;
			}
			case MOONFLOWER -> {
				int duration = 20 * (30 + sev * 20);
				setTimedTag(player, "iModePotionMoonflowerManaBurnUntil", duration);
				ManaData.syncHud(player);
				yield duration;
			}
			case YARROW -> {
				int duration = 20 * (25 + sev * 15);
				setTimedTag(player, "iModePotionYarrowHealingLockUntil", duration);
				yield duration;
			}
			case VERVAIN -> {
				int duration = 20 * (45 + sev * 20);
				setTimedTag(player, "iModePotionVervainPacifismUntil", duration);
				yield duration;
			}
		};
	}

	/**
	 * Names used by the use warning, the completion message and the tooltip.
	 */
	public static String overdoseName(PotioncraftingManager.Herb effect) {
		return switch (effect) {
			case NIGHTSHADE -> "Withering";
			case MANDRAKE -> "Mandrake Crash";
			case MUGWORT -> "Blinding Visions";
			case SILVER_SAGE -> "Purity Shock";
			case BLOOD_NETTLE -> "Thorn Backlash";
			case WOLFSBANE -> "Beast Frenzy";
			case MOONFLOWER -> "Mana Burn";
			case YARROW -> "Healing Lock";
			case VERVAIN -> "Pacifism";
		};
	}

	public static String overdoseDescription(PotioncraftingManager.Herb effect) {
		return switch (effect) {
			case NIGHTSHADE -> "Applies Wither; repeated overdoses make it stronger and longer.";
			case MANDRAKE -> "Applies Weakness, then causes a health crash and magic damage.";
			case MUGWORT -> "Blinds the drinker; repeated overdoses lengthen and strengthen the blindness.";
			case SILVER_SAGE -> "Immediately strips every active effect, including beneficial effects.";
			case BLOOD_NETTLE -> "Attacking another creature damages the drinker in return.";
			case WOLFSBANE -> "Repelled beasts become hostile toward the drinker.";
			case MOONFLOWER -> "Drains a percentage of maximum mana every second and blocks every mana-recovery source.";
			case YARROW -> "Blocks all healing, including the potion that triggered the overdose.";
			case VERVAIN -> "Greatly reduces outgoing damage.";
		};
	}

	/**
	 * Stores an absolute expiry, current game time plus the duration, under the key in the
	 * player's persistent data; this class only writes it.
	 */
	private static void setTimedTag(ServerPlayer player, String key, int durationTicks) {
		player.getPersistentData().m_128356_(key, player.m_9236_().m_46467_() + durationTicks);
	}

	private static void removeNegativeEffects(ServerPlayer player) {
		// Iterates a copy of the active-effect keys because removing entries while walking the
		// live map would change it mid-loop. Effects for which m_19486_ is true are kept.
		for (MobEffect effect : List.copyOf(player.m_21221_().keySet())) {
			if (!effect.m_19486_()) {
				player.m_21195_(effect);
			}
		}
	}

	private static void removeAllEffects(ServerPlayer player) {
		for (MobEffect effect : List.copyOf(player.m_21221_().keySet())) {
			player.m_21195_(effect);
		}
	}

	/**
	 * Ruined potions list only their ingredients. Otherwise each herb's share is its concentration
	 * over the summed concentrations, with the sum at least 1; e.g. concentrations 3 and 1 show
	 * 75% and 25%.
	 */
	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		List<String> ingredients = PotioncraftingManager.ingredientsFromPotion(stack);
		if (ruined) {
			tooltip.add(Component.m_237113_("Ruined brew").m_130940_(ChatFormatting.DARK_RED));
			if (!ingredients.isEmpty()) {
				tooltip.add(Component.m_237113_("Ingredients: " + String.join(", ", ingredients)).m_130940_(ChatFormatting.DARK_GRAY));
			}
			return;
		}
		List<PotioncraftingManager.Herb> effects = PotioncraftingManager.effectsFromPotion(stack, fallbackEffect);
		Map<PotioncraftingManager.Herb, Integer> concentrations = PotioncraftingManager.concentrationsFromPotion(stack);
		int total = Math.max(1, concentrations.values().stream().mapToInt(Integer::intValue).sum());
		if (effects.size() > 1) {
			tooltip.add(Component.m_237113_("Mixed witch potion").m_130940_(ChatFormatting.LIGHT_PURPLE));
		}
		tooltip.add(Component.m_237113_("Total concentration: " + total).m_130940_(ChatFormatting.DARK_AQUA));
		for (PotioncraftingManager.Herb effect : effects) {
			// A herb missing from the map counts as the whole total when it is the only herb, else
			// as 1. So a single-herb potion with no recorded concentrations shows 1 of 1, which is
			// 100%.
			int concentration = Math.max(1, concentrations.getOrDefault(effect, effects.size() == 1 ? total : 1));
			int percent = Math.round((concentration * 100.0F) / total);
			tooltip.add(Component.m_237113_("Effect: " + effect.label() + " (" + percent + "%)").m_130940_(ChatFormatting.GRAY));
			if (effect == PotioncraftingManager.Herb.MOONFLOWER) {
				tooltip.add(Component.m_237113_("Restores: " + manaRestorePercent(concentration) + "% of maximum mana").m_130940_(ChatFormatting.AQUA));
			} else if (effect == PotioncraftingManager.Herb.YARROW) {
				tooltip.add(Component.m_237113_("Restores: " + healthRestorePercent(concentration) + "% of maximum health").m_130940_(ChatFormatting.LIGHT_PURPLE));
			}
		}
		if (!ingredients.isEmpty()) {
			tooltip.add(Component.m_237113_("Ingredients: " + String.join(", ", ingredients)).m_130940_(ChatFormatting.DARK_GRAY));
		}
		// Overdose lines are added after all effect and ingredient lines, two per herb.
		for (PotioncraftingManager.Herb effect : effects) {
			tooltip.add(Component.m_237113_("Overdose: " + overdoseName(effect) + ".").m_130940_(ChatFormatting.RED));
			tooltip.add(Component.m_237113_(overdoseDescription(effect)).m_130940_(ChatFormatting.DARK_RED));
		}
	}
}
