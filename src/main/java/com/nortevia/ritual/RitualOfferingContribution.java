package com.nortevia.ritual;

import com.nortevia.ritual.matching.RitualItemRequirement;

import net.minecraft.core.BlockPos;

/**
 * Records one requirement's tray, offering mode and tier, whether the tray was occupied, and its
 * instability modifier.
 */
public record RitualOfferingContribution(
		RitualItemRequirement requirement,
		BlockPos trayPos,
		RitualOfferingMode mode,
		OfferingTier tier,
		boolean occupied,
		double instabilityModifier
) {
}
