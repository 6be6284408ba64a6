package com.nortevia.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Remains dug from a fossil deposit without the tool that keeps them intact. They carry no body
 * type or preservation yet: the Ossuary Workbench identifies them into Ancient Remains.
 */
public class UnidentifiedAncientRemainsItem extends Item {
	public UnidentifiedAncientRemainsItem(Properties properties) {
		super(properties);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		// The gray line comes before whatever the base class adds.
		tooltip.add(Component.m_237115_("tooltip.imode.unidentified_ancient_remains")
				.m_130940_(ChatFormatting.GRAY));
		super.m_7373_(stack, level, tooltip, flag);
	}
}
