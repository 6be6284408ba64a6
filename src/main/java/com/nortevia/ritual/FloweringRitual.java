/*
 * Defines the Flowering ritual layout: a white circle of size 3 and a white square of size 5, with
 * choice offerings north and south of items in ItemTags.f_13149_. Once that layout is found, the
 * whole effect is handed to UtilityRituals.tryFlowering.
 */
package com.nortevia.ritual;

import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;

public final class FloweringRitual implements Ritual {
    public static final String ID = "flowering";
    private static final int SCAN_RADIUS = 32;
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
        .debugName("Flowering")
        .bookEntry("Rite Book I")
        .priority(135)
        .shape("white", RitualShape.CIRCLE, 3)
        .shape("white", RitualShape.SQUARE, 5)
        .layoutShape(1)
        .choiceOffering(RitualLayoutPoint.NORTH, stack -> stack.m_204117_(ItemTags.f_13149_), "Flower north")
        .choiceOffering(RitualLayoutPoint.SOUTH, stack -> stack.m_204117_(ItemTags.f_13149_), "Flower south")
        .build();

    @Override
    public String getName() {
        return "Flowering";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns true as soon as the layout matches, whatever tryFlowering then does, so false
        // only means the signature was not found.
        if (SIGNATURE.find(level, focusPos).isEmpty()) {
            return false;
        }
        UtilityRituals.tryFlowering(level, focusPos, player);
        return true;
    }
}
