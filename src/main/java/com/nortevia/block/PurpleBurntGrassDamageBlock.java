package com.nortevia.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Grass that hurts living entities stepping on it for 1 damage, unless they step carefully or are exempted by the
 * enchantment check.
 */
public class PurpleBurntGrassDamageBlock extends Block {
	/**
	 * Behaviour comes entirely from the block properties passed in and from the step callback
	 * below.
	 */
	public PurpleBurntGrassDamageBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	public void m_141947_(Level level, BlockPos pos, BlockState state, Entity entity) {
		// Only living entities that fail the m_20161_ check take damage; any other entity passes
		// straight through to the parent step handling.
		if (!entity.m_20161_() && entity instanceof LivingEntity living) {
			if (!EnchantmentHelper.m_44938_(living)) {
				// Deals a flat 1.0 damage on each step callback, with no cooldown of its own.
				entity.m_6469_(level.m_269111_().m_269047_(), 1.0F);
			}
		}
		// Runs for every entity, damaged or not, so parent step behaviour is always kept.
		super.m_141947_(level, pos, state, entity);
	}
}
