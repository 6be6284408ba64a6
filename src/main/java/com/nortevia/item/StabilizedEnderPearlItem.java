/*
 * Casts a ray MAX_THROW_DISTANCE long from player.m_146892_() along player.m_20252_(1.0F) and,
 * when it hits no block, returns a failing result with a hint. On a block hit, and only while
 * level.f_46443_ is false, it builds a StabilizedEnderPearlEntity given the hit point and face,
 * launches it toward that point, plays a sound, applies THROW_COOLDOWN_TICKS to the item and takes
 * one from the held stack.
 */
package com.nortevia.item;

import com.nortevia.entity.StabilizedEnderPearlEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Stabilized version of the ender pearl.
 * Locks onto the block the player is aiming at and flies straight toward it.
 */
public class StabilizedEnderPearlItem extends Item {
	private static final double MAX_THROW_DISTANCE = 256.0D;
	private static final int THROW_COOLDOWN_TICKS = 20;

	public StabilizedEnderPearlItem(Item.Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand handIn) {
		ItemStack itemInHand = player.m_21120_(handIn);

		BlockHitResult target = findAimedBlock(level, player);
		if (target.m_6662_() != HitResult.Type.BLOCK) {
			if (!level.f_46443_) {
				player.m_5661_(Component.m_237113_("The stabilized pearl needs a block to lock onto.").m_130940_(ChatFormatting.DARK_PURPLE), true);
			}
			return InteractionResultHolder.m_19100_(itemInHand);
		}

		if (!level.f_46443_) {
			Vec3 targetHitPos = target.m_82450_();
			Vec3 playerPos = player.m_146892_();
			Vec3 direction = targetHitPos.m_82546_(playerPos).m_82541_();
			StabilizedEnderPearlEntity stabilizedEnderpearl = new StabilizedEnderPearlEntity(level, player, targetHitPos, target.m_82434_());
			ItemStack itemCopy = itemInHand.m_41777_();
			itemCopy.m_41764_(1);
			stabilizedEnderpearl.m_37446_(itemCopy);
			// Starts the pearl 0.35 along the aim direction from the player and 0.12 below the
			// m_20188_ height; aiming straight along +Z shifts it 0.35 in Z only.
			stabilizedEnderpearl.m_6034_(player.m_20185_() + direction.f_82479_ * 0.35D, player.m_20188_() - 0.12D + direction.f_82480_ * 0.35D, player.m_20189_() + direction.f_82481_ * 0.35D);
			// Launch velocity is the aim direction scaled by 3.25.
			stabilizedEnderpearl.m_20256_(direction.m_82490_(3.25D));
			level.m_7967_(stabilizedEnderpearl);
			// Pitch is 0.4 divided by (random × 0.4 + 0.8); a random of 0.5 gives 0.4 / 1.0 = 0.4.
			level.m_6263_((Player) null, player.m_20185_(), player.m_20186_(), player.m_20189_(), SoundEvents.f_11857_,
					SoundSource.PLAYERS, 0.5F, 0.4F / (level.m_213780_().m_188501_() * 0.4F + 0.8F));
			player.m_36246_(Stats.f_12982_.m_12902_(this));
			player.m_36335_().m_41524_(this, THROW_COOLDOWN_TICKS);

			// A player that isn't a ServerPlayer always loses one; a ServerPlayer keeps the stack
			// only when its m_150110_().f_35937_ is true.
			if (!(player instanceof ServerPlayer) || !((ServerPlayer)player).m_150110_().f_35937_) {
				itemInHand.m_41774_(1);
			}
		}

		return InteractionResultHolder.m_19092_(itemInHand, level.f_46443_);
	}

	private static BlockHitResult findAimedBlock(Level level, Player player) {
		Vec3 start = player.m_146892_();
		Vec3 look = player.m_20252_(1.0F);
		// Fluid.NONE lets the ray pass through water and lava, so only block colliders within 256
		// blocks count as a target.
		Vec3 end = start.m_82549_(look.m_82490_(MAX_THROW_DISTANCE));
		return level.m_45547_(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
	}
}
