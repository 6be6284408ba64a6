/*
 * Scans a ball of blocks around a dome core and adds up energy from lit ritual braziers, offering
 * trays holding powered items, mob skulls and trophy pedestals into a DomeEnergyData snapshot.
 * Consumption depends only on the radius, through calculateConsumption, which can also be called
 * on its own. Each call reads the level again and keeps no state between calls.
 */
package com.nortevia.dome;

import com.nortevia.block.OfferingTrayBlock;
import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.registry.ModBlocks;
import com.nortevia.ritual.RitualPowerCalculator;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.WallSkullBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Lightweight energy manager for domes.
 *
 * Provides a single calculate call that inspects the dome volume and returns a snapshot
 * of generation vs consumption.
 */
public class DomeEnergyManager {

    /**
     * Each scanned position adds at most one contribution, because the block checks form an
     * else-if chain. For example, three lit braziers, one skull and one pedestal give 3×2 + 3 + 4
     * = 13 generation.
     */
    public static DomeEnergyData calculate(Level level, BlockPos corePos, int radius) {
        int generation = 0;
        int litBraziers = 0;
        int offeringTrays = 0;
        int mobHeads = 0;
        int trophyPedestals = 0;
        int consumption = calculateConsumption(radius);

        if (radius <= 0) {
            return new DomeEnergyData(0, consumption, 0, 0, 0, 0);
        }

        // The scan is capped at 96 even when radius is larger, while consumption still uses the
        // full radius. At the cap the loop visits 193³ = 7,189,057 positions.
        int scanRadius = Math.min(radius, 96);
        int radiusSqr = scanRadius * scanRadius;
        for (BlockPos checkPos : BlockPos.m_121940_(corePos.m_7918_(-scanRadius, -scanRadius, -scanRadius),
                corePos.m_7918_(scanRadius, scanRadius, scanRadius))) {
            if (checkPos.m_123331_(corePos) > radiusSqr) {
                continue;
            }

            BlockState state = level.m_8055_(checkPos);
            if (state.m_60734_() instanceof RitualBrazierBlock) {
                if (state.m_61138_(RitualBrazierBlock.LIT) && state.m_61143_(RitualBrazierBlock.LIT)) {
                    litBraziers++;
                    generation += 2;
                }
            } else if (state.m_60734_() instanceof OfferingTrayBlock) {
                BlockEntity blockEntity = level.m_7702_(checkPos);
                if (blockEntity instanceof OfferingTrayBlockEntity tray) {
                    ItemStack storedItem = tray.getStoredItem();
                    // A tray counts only if its item is non-empty and RitualPowerCalculator rates
                    // it above zero. A zero or negative power neither adds energy nor counts the
                    // tray.
                    if (!storedItem.m_41619_()) {
                        int power = RitualPowerCalculator.getItemPower(storedItem);
                        if (power > 0) {
                            offeringTrays++;
                            generation += power;
                        }
                    }
                }
            } else if (state.m_60734_() instanceof SkullBlock
                    || state.m_60734_() instanceof WallSkullBlock) {
                mobHeads++;
                generation += 3;
            } else if (state.m_60713_(ModBlocks.TROPHY_PEDESTAL.get())) {
                trophyPedestals++;
                generation += 4;
            }
        }

        return new DomeEnergyData(generation, consumption, litBraziers, offeringTrays, mobHeads, trophyPedestals);
    }

    /**
     * Integer division rounds down and the floor is 1: radius 5 gives 1, radius 20 gives 2, and a
     * radius of 0 or below gives 1.
     */
    public static int calculateConsumption(int radius) {
        return Math.max(1, radius / 8);
    }
}
