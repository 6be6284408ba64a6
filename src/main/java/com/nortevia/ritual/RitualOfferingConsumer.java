/*
 * Removes offering items from trays once a ritual matches, and offers radius-based counting and
 * single-item consumption around a focus block. consumeMatchedOfferings walks the match's item
 * requirements and takes each requirement's tray from the match. It empties a tray when its stored
 * item passes the requirement's predicate, then plays a sound and spawns particles at the origin
 * brazier if anything was taken. The radius helpers scan a box from one block below to one block
 * above the focus and keep positions whose squared distance is within radius squared.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.ritual.matching.RitualItemRequirement;
import com.nortevia.ritual.matching.RitualMatchResult;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.entity.BlockEntity;

public class RitualOfferingConsumer {

	public static int consumeMatchedOfferings(ServerLevel level, RitualMatchResult match) {
		if (match == null || match.itemRequirements() == null || match.itemRequirements().isEmpty()) {
			return 0;
		}

		// Tracks tray positions already emptied, so two requirements resolving to the same tray
		// consume it only once.
		Set<BlockPos> consumedTrays = new HashSet<>();
		int consumed = 0;

		for (RitualItemRequirement requirement : match.itemRequirements()) {
			Optional<OfferingTrayBlockEntity> optionalTray = match.tray(level, requirement.point());
			if (optionalTray.isEmpty()) {
				continue;
			}

			OfferingTrayBlockEntity tray = optionalTray.get();
			if (!tray.hasStoredItem()) {
				continue;
			}

			if (!requirement.predicate().test(tray.getStoredItem())) {
				continue;
			}

			// add returns false for a position already in the set, which skips the requirement
			// without counting it.
			if (!consumedTrays.add(tray.m_58899_().m_7949_())) {
				continue;
			}

			tray.removeStoredItem();
			consumed++;
		}

		// Sound and particles fire once per call, not once per item.
		if (consumed > 0) {
			playOfferingPop(level, match.context().getOriginBrazierPos());
			spawnOfferingConsumedParticles(level, match.context().getOriginBrazierPos());
		}

		return consumed;
	}

	public static int countMatchingOfferingTrays(
			ServerLevel level,
			BlockPos focusPos,
			int radius,
			RitualOfferingRequirement requirement
	) {
		int count = 0;
		// Radius 3 gives 9, checked over a 7 × 3 × 7 box of positions.
		int radiusSquared = radius * radius;

		for (BlockPos checkPos : BlockPos.m_121940_(
				focusPos.m_7918_(-radius, -1, -radius),
				focusPos.m_7918_(radius, 1, radius)
		)) {
			if (checkPos.m_123331_(focusPos) > radiusSquared) {
				continue;
			}

			BlockEntity blockEntity = level.m_7702_(checkPos);
			if (!(blockEntity instanceof OfferingTrayBlockEntity tray)) {
				continue;
			}

			if (!tray.hasStoredItem()) {
				continue;
			}

			if (requirement.matches(tray.getStoredItem())) {
				count++;
			}
		}

		return count;
	}

	public static boolean hasRequiredOfferings(
			ServerLevel level,
			BlockPos focusPos,
			int radius,
			RitualOfferingRequirement requirement
	) {
		// Passes when at least requirement.getCount() trays in range hold a matching item.
		return countMatchingOfferingTrays(level, focusPos, radius, requirement) >= requirement.getCount();
	}

	public static boolean consumeOneOffering(
			ServerLevel level,
			BlockPos focusPos,
			int radius,
			RitualOfferingRequirement requirement
	) {
		int radiusSquared = radius * radius;

		// Only the nearest matching tray loses its item; returns false when no tray in range
		// matches.
		Optional<OfferingTrayBlockEntity> nearestTray = BlockPos.m_121990_(
						focusPos.m_7918_(-radius, -1, -radius),
						focusPos.m_7918_(radius, 1, radius)
				)
				.filter(pos -> pos.m_123331_(focusPos) <= radiusSquared)
				.map(level::m_7702_)
				.filter(blockEntity -> blockEntity instanceof OfferingTrayBlockEntity)
				.map(blockEntity -> (OfferingTrayBlockEntity) blockEntity)
				.filter(OfferingTrayBlockEntity::hasStoredItem)
				.filter(tray -> requirement.matches(tray.getStoredItem()))
				.min(Comparator.comparingDouble(tray ->
						tray.m_58899_().m_123331_(focusPos)));

		if (nearestTray.isEmpty()) {
			return false;
		}

		nearestTray.get().removeStoredItem();
		return true;
	}

	public static void playOfferingPop(ServerLevel level, BlockPos focusPos) {
		level.m_5594_(
				null,
				focusPos,
				SoundEvents.f_12019_,
				SoundSource.BLOCKS,
				0.8F,
				1.35F
		);
	}

	public static void spawnOfferingConsumedParticles(ServerLevel level, BlockPos focusPos) {
		level.m_8767_(
				ParticleTypes.f_123748_,
				focusPos.m_123341_() + 0.5,
				focusPos.m_123342_() + 0.85,
				focusPos.m_123343_() + 0.5,
				6,
				0.35,
				0.2,
				0.35,
				0.02
		);
	}
}
