/*
 * Implements the Curse rite: SIGNATURE describes the required shapes, trays and fires, and
 * tryStart uses it to find a matching layout around the focus block. Once the north tray and
 * preflight checks pass, the north item becomes a result stack through an ordered set of item
 * checks. The three offering trays are then emptied and broken, and the result is spawned above
 * the focus. The cooldown is set and feedback is sent after that.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.item.CursedItemData;
import com.nortevia.item.InfiniteHammerItem;
import com.nortevia.item.OccultHamItem;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Curse Rite.
 *
 * Place any item on the north tray, Cursed/Corrupted Ash on the east/west trays, and ignite the
 * two south cauldrons. The item is transformed before being launched from the Rite Anchor.
 */
public final class CurseRitual implements Ritual {
    private static final String ID = "curse";
    private static final int SCAN_RADIUS = 32;

    /**
     * Scans within SCAN_RADIUS for three red shapes: circles of 3 and 5 and a square of 7. The
     * north tray takes any stack that passes the negated m_41619_ test, while both the west and
     * east trays test only against ModItems.CORRUPTED_ASH. tryStart never consumes the two south
     * fires.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Curse")
            .bookEntry("Rite Book III")
            .priority(84)
            .shape("red", RitualShape.CIRCLE, 3)
            .shape("red", RitualShape.CIRCLE, 5)
            .shape("red", RitualShape.SQUARE, 7)
            .layoutShape(2)
            .choiceOffering(RitualLayoutPoint.NORTH, stack -> !stack.m_41619_(), "Any item north")
            .offering(RitualLayoutPoint.WEST,
                    stack -> stack.m_150930_(ModItems.CORRUPTED_ASH.get()),
                    "Cursed/Corrupted Ash west")
            .offering(RitualLayoutPoint.EAST,
                    stack -> stack.m_150930_(ModItems.CORRUPTED_ASH.get()),
                    "Cursed/Corrupted Ash east")
            .normalFire(RitualLayoutPoint.SOUTH_EAST)
            .normalFire(RitualLayoutPoint.SOUTH_WEST)
            .build();

    @Override
    public String getName() {
        return "Curse";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns false only when no layout matches; every later path, including rejections and a
        // failed preflight, returns true.
        Optional<RitualMatchResult> matchOpt = SIGNATURE.find(level, focusPos);
        if (matchOpt.isEmpty()) {
            return false;
        }

        RitualMatchResult match = matchOpt.get();
        OfferingTrayBlockEntity offering = match.tray(level, RitualLayoutPoint.NORTH).orElse(null);
        // A missing north tray entity, or a stored stack for which m_41619_ holds, is rejected
        // with its own message before preflight runs.
        if (offering == null || offering.getStoredItem().m_41619_()) {
            RitualSupport.reject(player, "Curse needs any item on the north tray.");
            return true;
        }
        if (!RitualSupport.preflight(level, focusPos, player, ID, match.context())) {
            return true;
        }

        // The result is derived from source before the trays are emptied below, while the north
        // tray still holds it.
        ItemStack source = offering.getStoredItem();
        // Both values are drawn from level.f_46441_, with intensity being 2 plus m_188503_(2).
        // Only the INFINITE_DIRT branch and the curseCopy fallback use random and intensity.
        Random random = new Random(level.f_46441_.m_188505_());
        int intensity = 2 + level.f_46441_.m_188503_(2);
        ItemStack result;
        String resultMessage;
        // Branches are tried in order and the first match wins: isAnvil, then two specific item
        // types, then any of the sixteen items mapped by carpetColor, and finally a cursed copy of
        // the source for everything else.
        if (isAnvil(source)) {
            result = InfiniteHammerItem.createFullStack(ModItems.INFINITE_HAMMER.get());
            resultMessage = "The anvil folds into an eternal hammer, untouched by the curse.";
        } else if (source.m_150930_(Items.f_42486_)) {
            result = OccultHamItem.createFullStack(ModItems.OCCULT_HAM.get());
            resultMessage = "The cooked flesh becomes an endless feast, chained to whoever carries it.";
        } else if (source.m_150930_(Items.f_42329_)) {
            result = CursedItemData.applyRandomCurse(new ItemStack(ModItems.INFINITE_DIRT.get()), random, intensity);
            resultMessage = "The dirt becomes inexhaustible, but something within it answers back.";
        } else {
            DyeColor carpetColor = carpetColor(source);
            if (carpetColor != null) {
                result = new ItemStack(ModItems.cursedManaCarpet(carpetColor).get());
                resultMessage = "The carpet drinks hunger and exhales mana.";
            } else {
                // Fallback for any item no earlier branch recognised; the copy is built by
                // CursedItemData.curseCopy from source.
                result = CursedItemData.curseCopy(source, random, intensity);
                resultMessage = "The item is cursed and thrown from the Rite Anchor.";
            }
        }

        // All three offering trays are emptied and their tray blocks broken, whichever branch
        // produced the result; the south fires are left in place.
        consumeAndBreakTray(level, match, RitualLayoutPoint.NORTH);
        consumeAndBreakTray(level, match, RitualLayoutPoint.WEST);
        consumeAndBreakTray(level, match, RitualLayoutPoint.EAST);

        // Spawned at the horizontal center of the focus block, one block above it, holding the
        // result stack.
        ItemEntity entity = new ItemEntity(level,
                focusPos.m_123341_() + 0.5,
                focusPos.m_123342_() + 1.0,
                focusPos.m_123343_() + 0.5,
                result);
        entity.m_32060_();
        level.m_7967_(entity);
        // The cooldown is set only on this success path, after the result entity has been added to
        // the level.
        RitualSupport.setCooldown(level, focusPos, ID, match.context());
        level.m_8767_(ParticleTypes.f_123745_,
                focusPos.m_123341_() + 0.5,
                focusPos.m_123342_() + 0.9,
                focusPos.m_123343_() + 0.5,
                140,
                1.2D, 0.9D, 1.2D, 0.08D);
        RitualFeedback.action(player, resultMessage, ChatFormatting.DARK_RED);
        return true;
    }

    /**
     * Matches three separate item constants; any of them yields the INFINITE_HAMMER result in
     * tryStart.
     */
    private static boolean isAnvil(ItemStack stack) {
        return stack.m_150930_(Items.f_42146_) || stack.m_150930_(Items.f_42147_) || stack.m_150930_(Items.f_42148_);
    }

    /**
     * Maps each of sixteen item constants to one DyeColor. Null means the stack is none of them,
     * and tryStart then falls through to curseCopy.
     */
    private static DyeColor carpetColor(ItemStack stack) {
        if (stack.m_150930_(Items.f_42130_)) return DyeColor.WHITE;
        if (stack.m_150930_(Items.f_42131_)) return DyeColor.ORANGE;
        if (stack.m_150930_(Items.f_42132_)) return DyeColor.MAGENTA;
        if (stack.m_150930_(Items.f_42133_)) return DyeColor.LIGHT_BLUE;
        if (stack.m_150930_(Items.f_42134_)) return DyeColor.YELLOW;
        if (stack.m_150930_(Items.f_42135_)) return DyeColor.LIME;
        if (stack.m_150930_(Items.f_42136_)) return DyeColor.PINK;
        if (stack.m_150930_(Items.f_42137_)) return DyeColor.GRAY;
        if (stack.m_150930_(Items.f_42138_)) return DyeColor.LIGHT_GRAY;
        if (stack.m_150930_(Items.f_42139_)) return DyeColor.CYAN;
        if (stack.m_150930_(Items.f_42140_)) return DyeColor.PURPLE;
        if (stack.m_150930_(Items.f_42141_)) return DyeColor.BLUE;
        if (stack.m_150930_(Items.f_42142_)) return DyeColor.BROWN;
        if (stack.m_150930_(Items.f_42143_)) return DyeColor.GREEN;
        if (stack.m_150930_(Items.f_42197_)) return DyeColor.RED;
        if (stack.m_150930_(Items.f_42198_)) return DyeColor.BLACK;
        return null;
    }

    /**
     * Empties the tray entity at point if one is found. It then checks the positions from one
     * below to one above the nominal component position for an OFFERING_TRAY block. The first
     * match is passed to m_46961_ with false and the search stops, so at most one tray block is
     * removed per point, and none if the column has no tray.
     */
    private static void consumeAndBreakTray(ServerLevel level, RitualMatchResult match, RitualLayoutPoint point) {
        match.tray(level, point).ifPresent(OfferingTrayBlockEntity::removeStoredItem);
        BlockPos nominal = match.componentPosition(point);
        for (BlockPos candidate : BlockPos.m_121940_(nominal.m_7918_(0, -1, 0), nominal.m_7918_(0, 1, 0))) {
            if (level.m_8055_(candidate).m_60713_(ModBlocks.OFFERING_TRAY.get())) {
                level.m_46961_(candidate, false);
                return;
            }
        }
    }
}
