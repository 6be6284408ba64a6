/*
 * Captures a living creature into the held cage stack, saving its data under
 * BlockEntityTag.CapturedEntity with its registry id and without its UUID, then removing the
 * creature from the world. Refusals for players, the dragon, riders or ridden mobs, an occupied
 * cage or an unregistered type each send a message and return CONSUME. The tooltip reads the same
 * CapturedEntity key to name the stored id.
 */
package com.nortevia.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.ForgeRegistries;

public class WitchCageItem extends IModeGeoBlockItem {
	public WitchCageItem(Block block, Item.Properties properties, String assetName, String idleAnimation) {
		super(block, properties, assetName, idleAnimation);
	}

	@Override
	public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
		Level level = player.m_9236_();
		// While f_46443_ is true it returns SUCCESS at once, with no checks and no change to the
		// stack.
		if (level.f_46443_) {
			return InteractionResult.SUCCESS;
		}

		// Refuses any player, the dragon, and anything riding or being ridden, so mounts and
		// passengers are never split apart.
		if (target instanceof Player || target instanceof EnderDragon || target.m_20159_() || target.m_20160_()) {
			player.m_5661_(Component.m_237113_("The cage refuses this creature.").m_130940_(ChatFormatting.RED), true);
			return InteractionResult.CONSUME;
		}

		// This call creates the sub-tag when absent, so the capture below writes straight into the
		// held stack.
		CompoundTag blockEntityTag = player.m_21120_(hand).m_41698_("BlockEntityTag");
		// A cage holds at most one creature; a second capture is refused rather than overwriting
		// the first.
		if (blockEntityTag.m_128441_("CapturedEntity")) {
			player.m_5661_(Component.m_237113_("This Witch Cage already holds a creature.").m_130940_(ChatFormatting.RED), true);
			return InteractionResult.CONSUME;
		}

		ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(target.m_6095_());
		if (entityId == null) {
			player.m_5661_(Component.m_237113_("This creature has no stable identity to bind.").m_130940_(ChatFormatting.RED), true);
			return InteractionResult.CONSUME;
		}

		CompoundTag capturedTag = new CompoundTag();
		target.m_20240_(capturedTag);
		// The registry id is written after the save call, so it is the value kept under id; UUID
		// is then removed from the stored copy.
		capturedTag.m_128359_("id", entityId.toString());
		capturedTag.m_128473_("UUID");
		blockEntityTag.m_128365_("CapturedEntity", capturedTag);

		level.m_5594_(null, player.m_20183_(), SoundEvents.f_12011_, SoundSource.PLAYERS, 1.0f, 0.75f);
		player.m_5661_(Component.m_237113_("Captured " + target.m_5446_().getString() + " inside the Witch Cage.").m_130940_(ChatFormatting.LIGHT_PURPLE), true);

		// The creature is removed only on the success path, after its data is already stored in
		// the stack.
		target.m_146870_();
		return InteractionResult.CONSUME;
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag isAdvanced) {
		super.m_7373_(stack, level, tooltip, isAdvanced);
		CompoundTag blockEntityTag = stack.m_41737_("BlockEntityTag");
		// A null tag, or one without CapturedEntity, shows the capture hint instead.
		if (blockEntityTag != null && blockEntityTag.m_128441_("CapturedEntity")) {
			CompoundTag capturedEntity = blockEntityTag.m_128469_("CapturedEntity");
			String entityId = capturedEntity.m_128461_("id");
			// A missing or blank id shows as Unknown.
			tooltip.add(Component.m_237113_("Captured: " + (entityId.isBlank() ? "Unknown" : entityId)).m_130940_(ChatFormatting.LIGHT_PURPLE));
		} else {
			tooltip.add(Component.m_237113_("Right-click a creature to capture it.").m_130940_(ChatFormatting.GRAY));
		}
	}
}
