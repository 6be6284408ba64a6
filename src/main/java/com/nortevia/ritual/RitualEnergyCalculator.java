/*
 * Turns a RitualContext into four capped energy components plus readable lines for the shapes that
 * counted. Glyph energy comes from detected shapes that pass isLinkedToRitualFocus, ranked by size
 * and then by RitualBalance.shapeEnergy, with only the top three weighted at 100%, 50% and 25%.
 * Offerings, brazier fuel and anchors are summed separately. The caps are 90, 60, 30 and 40, so a
 * RitualEnergyData built here totals at most 220.
 */
package com.nortevia.ritual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class RitualEnergyCalculator {

    public static RitualEnergyData calculate(RitualContext context) {
        // This defaults to per-item offering values, and callers wanting tier energy use the
        // two-argument form.
        return calculate(context, OfferingEnergyMode.ITEM_VALUES);
    }

    public static RitualEnergyData calculate(RitualContext context, OfferingEnergyMode offeringMode) {
        List<ShapeContribution> shapeContributions = calculateShapeContributions(context);
        // The 90 cap applies to the weighted sum after per-shape rounding, not to each shape.
        int glyphEnergy = Math.min(90,
                shapeContributions.stream().mapToInt(ShapeContribution::appliedEnergy).sum());
        int offeringEnergy = calculateOfferingEnergy(context, offeringMode);
        int brazierEnergy = calculateBrazierEnergy(context);
        int anchorEnergy = calculateAnchorEnergy(context);

        List<String> detectedShapeDescriptions = describeShapeContributions(shapeContributions);

        return new RitualEnergyData(
                glyphEnergy,
                offeringEnergy,
                brazierEnergy,
                anchorEnergy,
                detectedShapeDescriptions
        );
    }

    private static List<ShapeContribution> calculateShapeContributions(RitualContext context) {
        List<DetectedRitualShape> detected =
                new ArrayList<>(RitualShapeValidator.detectAllLargestEnergyShapes(context));

        // Unlinked shapes are dropped before ranking, so a large stray shape cannot take the
        // primary slot from a smaller linked one.
        detected.removeIf(shape -> !isLinkedToRitualFocus(context, shape));

        // The largest size comes first and equal sizes are broken by higher shape energy; shapes
        // tied on both keep their detection order, because List.sort is stable.
        detected.sort(Comparator.comparingInt(DetectedRitualShape::getSize).reversed()
                .thenComparing(Comparator.comparingInt(RitualBalance::shapeEnergy).reversed()));

        List<ShapeContribution> contributions = new ArrayList<>();
        int count = Math.min(3, detected.size());

        for (int index = 0; index < count; index++) {
            DetectedRitualShape shape = detected.get(index);
            int rawEnergy = RitualBalance.shapeEnergy(shape);
            // The index picks the weight (first 100%, second 50%, third 25%), and since count is
            // capped at 3 the default branch covers only index 2.
            double multiplier = switch (index) {
                case 0 -> 1.0D;
                case 1 -> 0.50D;
                default -> 0.25D;
            };

            // Energy is rounded up per shape: raw values 30, 20 and 10 give 30, 10 and
            // ceil(2.5)=3, which is 43 before the 90 cap, so a positive raw value never rounds to
            // zero.
            int appliedEnergy = (int) Math.ceil(rawEnergy * multiplier);
            // The role text feeds only the description strings and does not affect energy.
            String role = switch (index) {
                case 0 -> "primary";
                case 1 -> "support 50%";
                default -> "inner support 25%";
            };

            contributions.add(new ShapeContribution(shape, rawEnergy, appliedEnergy, role));
        }

        return contributions;
    }

    /**
     * A free-floating shape in the world should not power or stabilize random rituals.
     * All glyphs must lie at the origin brazier's height. Pentagrams must resolve to a
     * layout around the origin brazier. Other shapes must be centered on the brazier.
     */
    private static boolean isLinkedToRitualFocus(RitualContext context, DetectedRitualShape shape) {
        BlockPos focus = context.getOriginBrazierPos();
        List<BlockPos> glyphs = shape.getUsedGlyphPositions();
        if (glyphs.isEmpty()) {
            return false;
        }

        for (BlockPos glyph : glyphs) {
            if (glyph.m_123342_() != focus.m_123342_()) {
                return false;
            }
        }

        if (shape.getShape() == RitualShape.PENTAGRAM) {
            // Pentagrams skip the centering test below, and PentagramPattern alone decides whether
            // these glyphs fit a layout around the focus.
            return PentagramPattern.resolveLayout(focus, glyphs).isPresent();
        }

        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos glyph : glyphs) {
            minX = Math.min(minX, glyph.m_123341_());
            maxX = Math.max(maxX, glyph.m_123341_());
            minZ = Math.min(minZ, glyph.m_123343_());
            maxZ = Math.max(maxZ, glyph.m_123343_());
        }

        // Doubled coordinates are compared so that the bounding-box midpoint needs no division:
        // glyphs spanning X 3 to 7 around focus X 5 give 3+7=10=5*2. A box with an even number of
        // columns, such as 3 to 6, sums to an odd number and can never match.
        return (minX + maxX == focus.m_123341_() * 2) && (minZ + maxZ == focus.m_123343_() * 2);
    }

    private static int calculateOfferingEnergy(RitualContext context, OfferingEnergyMode offeringMode) {
        int energy = 0;

        for (ItemStack stack : context.getOfferingItems()) {
            // The mode is fixed for the whole call, so every stack is valued the same way.
            energy += offeringMode == OfferingEnergyMode.TIERED
                    ? RitualOfferingTierRegistry.getTierEnergy(stack)
                    : RitualPowerCalculator.getItemPower(stack);
        }

        // The cap comes after summing, so a single valuable item can fill the whole 60 by itself.
        return Math.min(60, energy);
    }

    private static int calculateBrazierEnergy(RitualContext context) {
        // Fuel power is taken as the context reports it and is only capped at 30.
        return Math.min(30, context.getBrazierFuelPower());
    }

    private static int calculateAnchorEnergy(RitualContext context) {
        int energy = 0;

        for (RitualAnchorData anchor : context.getAnchors()) {
            energy += anchor.getPower();
        }

        // Power is summed over all anchors and then capped at 40.
        return Math.min(40, energy);
    }

    private static List<String> describeShapeContributions(List<ShapeContribution> contributions) {
        List<String> descriptions = new ArrayList<>();
        for (ShapeContribution contribution : contributions) {
            DetectedRitualShape shape = contribution.shape();
            // Each line gives color, lowercase shape name, size, role, raw and applied energy
            // separated by " | ", and the lines follow the ranking with the primary shape first.
            descriptions.add(shape.getColor()
                    + " " + shape.getShape().name().toLowerCase()
                    + " size " + shape.getSize()
                    + " | " + contribution.role()
                    + " | raw " + contribution.rawEnergy()
                    + " | applied " + contribution.appliedEnergy());
        }
        return descriptions;
    }

    /**
     * Both tier lookups delegate to RitualBalance, the same source that scores shapes above.
     */
    public static int getColorTier(String color) {
        return RitualBalance.colorWeight(color);
    }

    public static int getShapeTier(RitualShape shape) {
        return RitualBalance.shapeWeight(shape);
    }

    /**
     * Raw and applied energy are kept side by side so the descriptions can show the 50% and 25%
     * reductions.
     */
    private record ShapeContribution(DetectedRitualShape shape,
                                     int rawEnergy,
                                     int appliedEnergy,
                                     String role) {
    }
}
