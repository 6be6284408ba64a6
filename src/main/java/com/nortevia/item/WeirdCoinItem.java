/*
 * Turns a WEIRD_COIN in one hand plus owner-marked PLAYER_BLOOD in the other into a
 * BLOODBOUND_COIN that carries the blood's tag and owner. The item's own action delegates to the
 * static tryCreateBloodboundCoin and wraps its result with whatever the hand holds afterwards.
 * Stacks change only while world.f_46443_ is false; the other side returns SUCCESS once the checks
 * pass.
 */
package com.nortevia.item;

import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

public class WeirdCoinItem extends Item {

	public WeirdCoinItem(Item.Properties props) {
		super(props);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level world, Player player, InteractionHand hand) {
		InteractionResult result = tryCreateBloodboundCoin(world, player, hand);
		// The stack is read after the call, so when the emptied coin hand was refilled the holder
		// carries the new coin.
		return new InteractionResultHolder<>(result, player.m_21120_(hand));
	}

	public static InteractionResult tryCreateBloodboundCoin(Level world, Player player, InteractionHand coinHand) {
		ItemStack coin = player.m_21120_(coinHand);
		// Blood is always looked for in the hand opposite the coin, so either hand may hold the
		// coin.
		InteractionHand bloodHand = coinHand == InteractionHand.MAIN_HAND ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		ItemStack blood = player.m_21120_(bloodHand);

		// A wrong item in either hand gives PASS, leaving the action to other handlers; unmarked
		// blood instead gives FAIL with a message.
		if (!coin.m_150930_(ModItems.WEIRD_COIN.get()) || !blood.m_150930_(ModItems.PLAYER_BLOOD.get())) {
			return InteractionResult.PASS;
		}

		if (!BloodIdentityData.hasOwner(blood)) {
			if (!world.f_46443_) {
				player.m_5661_(Component.m_237113_("The Mundane Blood must be marked before it can bind a coin.").m_130940_(ChatFormatting.RED), true);
			}
			return InteractionResult.FAIL;
		}

		if (world.f_46443_) {
			return InteractionResult.SUCCESS;
		}

		ItemStack bloodboundCoin = new ItemStack((ItemLike)ModItems.BLOODBOUND_COIN.get());
		if (blood.m_41782_() && blood.m_41783_() != null) {
			bloodboundCoin.m_41751_(blood.m_41783_().m_6426_());
		}
		// Owner data is copied after the whole blood tag, so its write lands last.
		BloodIdentityData.copyOwner(blood, bloodboundCoin);

		// With f_35937_ set neither input shrinks, and the new coin goes to the inventory, or is
		// dropped if that insert returns false.
		if (player.m_150110_().f_35937_) {
			if (!player.m_150109_().m_36054_(bloodboundCoin)) {
				player.m_36176_(bloodboundCoin, false);
			}
		} else {
			coin.m_41774_(1);
			blood.m_41774_(1);
			// The blood hand is cleared explicitly once its stack reaches zero, before the new coin
			// looks for a free slot (the emptied blood slot may be the one it takes).
			if (blood.m_41619_()) {
				player.m_21008_(bloodHand, ItemStack.f_41583_);
			}

			// When the last coin was used, the new coin takes its place in the coin hand;
			// otherwise it goes to the inventory or is dropped.
			if (coin.m_41619_()) {
				player.m_21008_(coinHand, bloodboundCoin);
			} else if (!player.m_150109_().m_36054_(bloodboundCoin)) {
				player.m_36176_(bloodboundCoin, false);
			}
		}

		world.m_5594_(null, player.m_20183_(), SoundEvents.f_11771_, SoundSource.PLAYERS, 0.9f, 0.75f);

		if (world instanceof ServerLevel serverWorld) {
			serverWorld.m_8767_(ParticleTypes.f_123784_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 18, 0.3D, 0.45D, 0.3D, 0.02D);
		}
		player.m_5661_(Component.m_237113_("The coin remembers the blood.").m_130940_(ChatFormatting.DARK_RED), true);
		return InteractionResult.CONSUME;
	}

	@Override
	public void m_7373_(ItemStack stack, Level world, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237113_("The only currency accepted by the Mysterious Merchant").m_130940_(ChatFormatting.DARK_PURPLE));
		tooltip.add(Component.m_237113_("Use beside marked Mundane Blood to create a Bloodbound Coin").m_130940_(ChatFormatting.GRAY));
	}
}
