/*
 * Defines the Cave Whisper rite: two glyph shapes, a candle offering and Ritual Ash. The shape
 * returned as the signature's layoutShape is kept as outer and supplies the tray positions.
 * tryStart runs preflight, consumes both trays, reveals caves around the focus, sets the cooldown,
 * and reports the count that revealCaves returns.
 */
package com.nortevia.ritual;

import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class CaveWhisperRitual implements Ritual {
    private static final String ID = "cave_whisper";
    private static final int SCAN_RADIUS = 32;

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Cave Whisper")
            .bookEntry("Rite Book II")
            .priority(350)
            .shape("white", RitualShape.CIRCLE, 3)
            .shape("purple", RitualShape.SQUARE, 5)
            .layoutShape(1)
            .choiceOffering(RitualLayoutPoint.NORTH, CaveWhisperRitual::isCandle, "any candle north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash south")
            .build();

    @Override
    public String getName() {
        return "Cave Whisper";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    /**
     * Returns false only when nothing matches. After a match it returns true whether or not
     * preflight lets the rite run. The trays are consumed only after preflight passes.
     */
    @Override
    public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
        Optional<Match> match = match(level, focus);
        if (match.isEmpty()) {
            return false;
        }
        Match m = match.get();
        if (!RitualSupport.preflight(level, focus, player, ID, m.context)) {
            return true;
        }
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.NORTH);
        RitualSupport.consumeTray(level, m.context, m.outer, RitualLayoutPoint.SOUTH);
        int marks = RitualWorldEffectManager.revealCaves(level, focus);
        RitualSupport.setCooldown(level, focus, ID, m.context);
        RitualFeedback.succeeded(player, "The caves whisper back: " + marks + " signs revealed.");
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(result.context(), result.layoutShape()));
    }

    /**
     * Accepts any item whose registry key's m_135815_ string ends in "candle": "red_candle" passes
     * and "candle_holder" fails. Stacks for which m_41619_ is true, and items with no registry
     * key, return false.
     */
    private static boolean isCandle(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key != null && key.m_135815_().endsWith("candle");
    }

    public record Match(
            RitualContext context,
            DetectedRitualShape outer
    ) {
    }
}
