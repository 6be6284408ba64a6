/*
 * Defines the memory of death pattern and starts the rite through UtilityRituals.tryMemoryOfDeath
 * once that pattern is found at the focus.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class MemoryOfDeathRitual implements Ritual {
    public static final String ID = "memory_of_death";

    /**
     * Besides the white circle of size 7, a white cross of size 3 must sit exactly at the focus.
     * Blood and ash go on the north, east and west layout points. The last component looks at
     * every tray position in the context, not one layout point, and passes if any of them holds an
     * OfferingTrayBlockEntity whose stored item is the weird coin.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, 32)
            .debugName("Memory of Death")
            .bookEntry("Rite Book II")
            .priority(460)
            .shape("white", RitualShape.CIRCLE, 7)
            .customComponent((level, context, layout) -> RitualExactShapeMatcher.atFocus(context, "white", RitualShape.CROSS, 3).isPresent())
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(ModItems.PLAYER_BLOOD.get()), "Mundane Blood north")
            .offering(RitualLayoutPoint.EAST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash east")
            .offering(RitualLayoutPoint.WEST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .customComponent((level, context, layout) -> context.getTrayPositions().stream()
                    .map(level::m_7702_)
                    .anyMatch(be -> be instanceof OfferingTrayBlockEntity tray && tray.getStoredItem().m_150930_(ModItems.WEIRD_COIN.get())))
            .build();

    @Override
    public String getName() {
        return "Memory of Death";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    /**
     * Runs the full signature search on every call; tryStart uses it and so can any caller that
     * only needs a yes or no.
     */
    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus).isPresent();
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        // Reports true once matched; what the rite then does is left to tryMemoryOfDeath.
        if (!hasPattern(level, focus)) return false;
        UtilityRituals.tryMemoryOfDeath(level, focus, player);
        return true;
    }
}
