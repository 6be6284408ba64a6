/*
 * Declares the offering pattern and instability profile for the lightning punishment rite, and
 * passes a matched focus to UtilityRituals.tryLightningPunishment.
 */
package com.nortevia.ritual;

import com.nortevia.item.BloodboundCoinItem;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

public final class LightningPunishmentRitual implements Ritual {
    public static final String ID = "lightning_punishment";

    private static final int SCAN_RADIUS = 32;

    /**
     * Matches a purple circle of size 3 and a white circle of size 5 within 32 blocks;
     * layoutShape(1) picks which detected shape the four layout points are measured from. The
     * north coin must pass BloodboundCoinItem.isBound, both side trays need Ritual Ash, and the
     * south point takes a normal-fire brazier.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Lightning Punishment")
            .bookEntry("Rite Book II")
            .priority(620)
            .shape("purple", RitualShape.CIRCLE, 3)
            .shape("white", RitualShape.CIRCLE, 5)
            .layoutShape(1)
            .offering(RitualLayoutPoint.NORTH, BloodboundCoinItem::isBound, "Bloodbound Coin north")
            .offering(RitualLayoutPoint.EAST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash east")
            .offering(RitualLayoutPoint.WEST, s -> s.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash west")
            .normalFire(RitualLayoutPoint.SOUTH)
            .build();

    /**
     * Mana comes from the shared RitualManaCosts table under this ritual's ID.
     */
    private static final RitualInstabilityProfile INSTABILITY = RitualInstabilityProfile.builder()
            .requiredMana(RitualManaCosts.requiredMana(ID))
            .powerTier(RitualPowerTier.HIGH)
            .tag(RitualInstabilityTag.WEATHER)
            .tag(RitualInstabilityTag.DESTRUCTION)
            .brazierPreference(RitualBrazierPreference.normal(RitualLayoutPoint.SOUTH))
            .build();

    @Override
    public String getName() {
        return "Lightning Punishment";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public RitualInstabilityProfile instabilityProfile() {
        return INSTABILITY;
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns true as soon as the pattern matches, whatever tryLightningPunishment then does.
        if (SIGNATURE.find(level, focusPos).isEmpty()) return false;
        UtilityRituals.tryLightningPunishment(level, focusPos, player);
        return true;
    }
}
