/*
 * Detects a stack of three white chalk shapes around a focus block, then builds trees directly
 * from log and leaf blocks on a coarse grid around it. start rescans the area and runs preflight.
 * It then looks for offering trays at FOREST_COMPONENT_DISTANCE in each cardinal direction,
 * requires a sapling on the north tray, and turns every sapling-holding tray into a rotation of
 * sapling types. After planting, it empties those trays, sends the planted sites to nearby clients
 * and sets the cooldown. Separately, a static queue of ForestGrowthJob objects is advanced at the
 * end of each server tick; each job turns saplings still standing at its positions into trees one
 * batch at a time.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.ForestingEffectS2CPacket;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge event bus so the static onServerTick handler runs without an instance of
 * the rite.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ForestingRitual implements Ritual {
    /**
     * Used both for signature matching and for RitualScanner.scan in start, so glyphs, trays and
     * braziers farther away than this are never seen.
     */
    private static final int SCAN_RADIUS = 40;
    private static final int FOREST_CIRCLE_SIZE = 3;
    private static final int FOREST_MIDDLE_SQUARE_SIZE = 5;
    private static final int FOREST_OUTER_SQUARE_SIZE = 7;
    /**
     * Serves as both the minimum and the maximum tray distance in start, so each directional tray
     * must sit at exactly this distance along its axis.
     */
    private static final int FOREST_COMPONENT_DISTANCE =
            RitualSquarePattern.componentDistanceAfterOneBlockGap(FOREST_OUTER_SQUARE_SIZE);
    /**
     * Matching definition behind the public hasPattern: a white circle of size 3 and white squares
     * of 5 and 7, plus a north offering choice that accepts whatever isSaplingStack accepts.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder("foresting", SCAN_RADIUS)
            .debugName("Foresting")
            .bookEntry("Rite Book I")
            .priority(170)
            .shape("white", RitualShape.CIRCLE, FOREST_CIRCLE_SIZE)
            .shape("white", RitualShape.SQUARE, FOREST_MIDDLE_SQUARE_SIZE)
            .shape("white", RitualShape.SQUARE, FOREST_OUTER_SQUARE_SIZE)
            .layoutShape(2)
            .choiceOffering(RitualLayoutPoint.NORTH, ForestingRitual::isSaplingStack, "Sapling north")
            .build();

    /**
     * Grid offsets run from -18 in steps of 5: -18, -13, -8, -3, 2, 7, 12 and 17 on each axis.
     * That gives 64 candidate columns before the MAX_PLANT_SITES cap of 36 applies.
     */
    private static final int PLANT_RADIUS = 18;
    private static final int PLANT_STEP = 5;
    private static final int MAX_PLANT_SITES = 36;
    private static final int GROWTHS_PER_BATCH = 1;
    private static final int GROWTH_BATCH_INTERVAL_TICKS = 1;
    private static final int GROWTH_ATTEMPTS_PER_SITE = 4;
    private static final int SAPLING_SET_FLAGS = 18;

    /**
     * Shared by every level. Only the server tick handler walks it, and it removes a job once
     * processTick reports completion.
     */
    private static final Deque<ForestGrowthJob> GROWTH_JOBS = new ArrayDeque<>();

    @Override
    public String getName() {
        return "Foresting";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        if (!hasPattern(level, focusPos)) {
            return false;
        }
        start(level, focusPos, player);
        return true;
    }

    /**
     * Checks only against SIGNATURE; start then does its own scan-based check, so passing here
     * does not ensure that start plants anything.
     */
    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus).isPresent();
    }

    /**
     * Gives RitualExactShapeMatcher the same three white shape requirements as SIGNATURE, but
     * checks them against the scanned context.
     */
    private static boolean hasPattern(RitualContext context) {
        return RitualExactShapeMatcher.hasExactStackAtFocus(
                context,
                RitualExactShapeMatcher.Requirement.of("white", RitualShape.CIRCLE, FOREST_CIRCLE_SIZE),
                RitualExactShapeMatcher.Requirement.of("white", RitualShape.SQUARE, FOREST_MIDDLE_SQUARE_SIZE),
                RitualExactShapeMatcher.Requirement.of("white", RitualShape.SQUARE, FOREST_OUTER_SQUARE_SIZE)
        );
    }

    private static boolean hasWhiteGlyphsAt(RitualContext context, List<BlockPos> offsets) {
        Set<Long> glyphColumns = new HashSet<>();
        BlockPos origin = context.getOriginBrazierPos();
        for (RitualGlyphData glyph : context.getGlyphs()) {
            if (!"white".equals(glyph.getChalkColor())) {
                continue;
            }
            BlockPos pos = glyph.getPos();
            glyphColumns.add(columnKey(pos.m_123341_() - origin.m_123341_(), pos.m_123343_() - origin.m_123343_()));
        }
        for (BlockPos offset : offsets) {
            if (!glyphColumns.contains(columnKey(offset.m_123341_(), offset.m_123343_()))) {
                return false;
            }
        }
        return true;
    }

    private static DetectedRitualShape outerForestSquare(RitualContext context) {
        List<BlockPos> glyphPositions = new ArrayList<>();
        BlockPos origin = context.getOriginBrazierPos();
        for (BlockPos offset : RitualSquarePattern.offsets(FOREST_OUTER_SQUARE_SIZE)) {
            glyphPositions.add(origin.m_7918_(offset.m_123341_(), 0, offset.m_123343_()));
        }
        return new DetectedRitualShape("white", RitualShape.SQUARE, FOREST_OUTER_SQUARE_SIZE, glyphPositions);
    }

    /**
     * Returns silently when the scanned shape check or preflight fails. It sends rejection
     * feedback for a missing north sapling, an empty sapling list or no plantable site. Trays are
     * emptied only after at least one tree has been built.
     */
    public static void start(ServerLevel level, BlockPos focus, Player player) {
        RitualContext context = RitualScanner.scan(level, focus, SCAN_RADIUS);
        if (!hasPattern(context)) {
            return;
        }
        outerForestSquare(context);
        if (!preflight(level, focus, player, "foresting", context)) {
            return;
        }

        OfferingTrayBlockEntity northTray = findDirectionalTray(level, context, focus, Direction.NORTH,
                FOREST_COMPONENT_DISTANCE, FOREST_COMPONENT_DISTANCE);
        OfferingTrayBlockEntity southTray = findDirectionalTray(level, context, focus, Direction.SOUTH,
                FOREST_COMPONENT_DISTANCE, FOREST_COMPONENT_DISTANCE);
        OfferingTrayBlockEntity westTray = findDirectionalTray(level, context, focus, Direction.WEST,
                FOREST_COMPONENT_DISTANCE, FOREST_COMPONENT_DISTANCE);
        OfferingTrayBlockEntity eastTray = findDirectionalTray(level, context, focus, Direction.EAST,
                FOREST_COMPONENT_DISTANCE, FOREST_COMPONENT_DISTANCE);
        // The north tray is mandatory and must hold a BlockItem whose block is a SaplingBlock; the
        // other three trays are optional extras.
        if (northTray == null
                || !(northTray.getStoredItem().m_41720_() instanceof BlockItem northBlockItem)
                || !(northBlockItem.m_40614_() instanceof SaplingBlock)) {
            RitualFeedback.rejected(player);
            RitualFeedback.action(player,
                    "Foresting needs one sapling on the north offering tray, exactly one empty block after the outer square.",
                    ChatFormatting.RED);
            return;
        }

        // North always comes first in the list. Duplicates are kept, so two trays holding the same
        // sapling give that type two slots in the rotation.
        List<Block> saplingTypes = collectSaplings(northTray, southTray, westTray, eastTray);

        if (saplingTypes.isEmpty()) {
            RitualFeedback.rejected(player);
            return;
        }

        // Columns within 8 of the focus (a 17 by 17 square) are never planted, nor are those
        // within 1 of each tray, lit brazier and glyph. On the grid, offsets -8, -3, 2 and 7 fall
        // inside the focus square, which removes 16 of the 64 columns.
        Set<Long> protectedColumns = buildProtectedColumns(context, focus);
        List<BlockPos> plantedPositions = new ArrayList<>();
        int saplingIndex = 0;
        for (int dx = -PLANT_RADIUS; dx <= PLANT_RADIUS; dx += PLANT_STEP) {
            // The cap appears only in the inner condition. Once 36 sites exist, each remaining
            // inner loop ends at once, so the outer loop runs out without planting more.
            for (int dz = -PLANT_RADIUS; dz <= PLANT_RADIUS && plantedPositions.size() < MAX_PLANT_SITES; dz += PLANT_STEP) {
                int x = focus.m_123341_() + dx;
                int z = focus.m_123343_() + dz;
                if (protectedColumns.contains(columnKey(x, z))) {
                    continue;
                }
                // Only x and z come from the grid; the focus height is carried along, and the
                // heightmap lookup below picks the actual position.
                BlockPos column = new BlockPos(x, focus.m_123342_(), z);
                if (!level.m_46805_(column)) {
                    continue;
                }
                // MOTION_BLOCKING_NO_LEAVES ignores leaves, so a column under foliage still
                // resolves below the canopy.
                BlockPos groundPos = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
                BlockState ground = level.m_8055_(groundPos);
                // The state at the heightmap position must pass m_247087_, the same test used when
                // clearing tree space; otherwise the column is skipped.
                if (!ground.m_247087_()) {
                    continue;
                }

                // Round robin over the sapling list. The index advances before the survival check,
                // so a site that fails still uses up its turn. With types [A, B], sites 0, 1 and 2
                // take A, B and A, even if site 1 is then skipped.
                Block saplingBlock = saplingTypes.get(saplingIndex++ % saplingTypes.size());
                BlockState sapling = saplingBlock.m_49966_();
                // The sapling's default state must survive at this position, but only as a gate:
                // no sapling block is placed, and forceTreeAt builds the tree outright.
                if (!sapling.m_60710_(level, groundPos)) {
                    continue;
                }
                forceTreeAt(level, groundPos, saplingBlock);
                plantedPositions.add(groundPos.m_7949_());
            }
        }

        if (plantedPositions.isEmpty()) {
            RitualFeedback.rejected(player);
            return;
        }

        // Empties only trays that still hold a sapling item; a tray holding anything else keeps
        // it. The north tray always qualifies, because it was checked above.
        for (OfferingTrayBlockEntity tray : Arrays.asList(northTray, southTray, westTray, eastTray)) {
            if (tray != null && tray.getStoredItem().m_41720_() instanceof BlockItem blockItem
                    && blockItem.m_40614_() instanceof SaplingBlock) {
                tray.removeStoredItem();
            }
        }

        // Sends the planted base positions to clients within 128 blocks for the visual.
        // List.copyOf gives the packet its own immutable list.
        IModeNetworking.sendToAllNear(level, focus, 128.0D,
                new ForestingEffectS2CPacket(focus, List.copyOf(plantedPositions)));
        finish(level, focus, player, "foresting", context,
                "The rite creates " + plantedPositions.size() + " full-grown tree sites immediately.");
    }

    /**
     * TreePalette picks the log and leaf blocks, and the trunk height is 4 plus a random draw with
     * bound 3. Logs are set over whatever clearTreeSpace left behind, while leaves go only where
     * canReplaceForTree allows.
     */
    private static void forceTreeAt(ServerLevel level, BlockPos basePos, Block saplingBlock) {
        TreePalette palette = TreePalette.forSapling(saplingBlock);
        int trunkHeight = 4 + level.f_46441_.m_188503_(3);
        clearTreeSpace(level, basePos, trunkHeight);

        for (int i = 0; i < trunkHeight; i++) {
            level.m_7731_(basePos.m_6630_(i), palette.log().m_49966_(), 3);
        }

        // crownCenter is one block above the top log. Layers -2 to 0 span 5 by 5 and layer 1 spans
        // 3 by 3. With trunkHeight 5, logs fill y 0 to 4 and leaves y 3 to 6 relative to the base.
        BlockPos crownCenter = basePos.m_6630_(trunkHeight);
        for (int layer = -2; layer <= 1; layer++) {
            int radius = layer == 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    // Each corner of a layer is skipped on a random boolean draw, which rounds off
                    // the crown.
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && level.f_46441_.m_188499_()) {
                        continue;
                    }
                    BlockPos leafPos = crownCenter.m_7918_(dx, layer, dz);
                    if (!canReplaceForTree(level, leafPos)) {
                        continue;
                    }
                    // Leaves are placed with LeavesBlock.f_54419_ set to false.
                    level.m_7731_(leafPos, palette.leaves().m_49966_()
                            .m_61124_(LeavesBlock.f_54419_, Boolean.FALSE), 3);
                }
            }
        }
    }

    /**
     * Clears only the trunk column at y 0 and 1, then a 5 by 5 area from y 2 up to trunkHeight +
     * 1. It removes only blocks that pass m_60795_ or m_247087_, or are saplings or leaves. Other
     * blocks stay; on the trunk column the logs are later set over them.
     */
    private static void clearTreeSpace(ServerLevel level, BlockPos basePos, int trunkHeight) {
        for (int y = 0; y <= trunkHeight + 1; y++) {
            int radius = y < 2 ? 0 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos pos = basePos.m_7918_(dx, y, dz);
                    if (!level.m_46805_(pos)) {
                        continue;
                    }
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60795_()
                            || state.m_247087_()
                            || state.m_60734_() instanceof SaplingBlock
                            || state.m_60734_() instanceof LeavesBlock) {
                        level.m_7471_(pos, false);
                    }
                }
            }
        }
    }

    /**
     * Refuses any position that m_46805_ rejects or that holds a block entity. Otherwise it
     * accepts the same states as clearing, plus blocks in the BlockTags.f_13106_ tag.
     */
    private static boolean canReplaceForTree(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos) || level.m_7702_(pos) != null) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        return state.m_60795_()
                || state.m_247087_()
                || state.m_60734_() instanceof SaplingBlock
                || state.m_60734_() instanceof LeavesBlock
                || state.m_204336_(BlockTags.f_13106_);
    }

    /**
     * Acts only in the END phase, and does nothing while rituals are disabled in IModeFeatures, so
     * queued jobs wait until they are enabled again.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || GROWTH_JOBS.isEmpty()) {
            return;
        }

        // Advance every queued growth job once per tick and drop the finished ones.
        Iterator<ForestGrowthJob> iterator = GROWTH_JOBS.iterator();
        while (iterator.hasNext()) {
            ForestGrowthJob job = iterator.next();
            if (job.processTick()) {
                iterator.remove();
            }
        }
    }

    private static void queueGrowth(ServerLevel level, List<BlockPos> positions) {
        int growTicks = Math.max(1, 210);
        int intervalTicks = Math.max(1, growTicks / Math.max(1, positions.size()));
        GROWTH_JOBS.addLast(new ForestGrowthJob(level, List.copyOf(positions),
                ForestingRitualTiming.SERVER_GROWTH_START, intervalTicks));
    }

    /**
     * Predicate given to the signature's north offering choice; it is the same
     * BlockItem-to-SaplingBlock test that start applies to the trays.
     */
    private static boolean isSaplingStack(ItemStack stack) {
        return stack.m_41720_() instanceof BlockItem blockItem && blockItem.m_40614_() instanceof SaplingBlock;
    }

    /**
     * Skips null trays, because findDirectionalTray returns null when no tray matches a direction.
     */
    private static List<Block> collectSaplings(OfferingTrayBlockEntity... trays) {
        List<Block> saplingTypes = new ArrayList<>();
        for (OfferingTrayBlockEntity tray : trays) {
            if (tray == null) {
                continue;
            }
            if (tray.getStoredItem().m_41720_() instanceof BlockItem blockItem
                    && blockItem.m_40614_() instanceof SaplingBlock) {
                saplingTypes.add(blockItem.m_40614_());
            }
        }
        return saplingTypes;
    }

    private static Set<Long> buildProtectedColumns(RitualContext context, BlockPos focus) {
        Set<Long> protectedColumns = new HashSet<>();
        markProtectedColumn(protectedColumns, focus.m_123341_(), focus.m_123343_(), 8);
        for (BlockPos tray : context.getTrayPositions()) {
            markProtectedColumn(protectedColumns, tray.m_123341_(), tray.m_123343_(), 1);
        }
        for (BlockPos brazier : context.getLitBrazierPositions()) {
            markProtectedColumn(protectedColumns, brazier.m_123341_(), brazier.m_123343_(), 1);
        }
        for (RitualGlyphData glyph : context.getGlyphs()) {
            BlockPos pos = glyph.getPos();
            markProtectedColumn(protectedColumns, pos.m_123341_(), pos.m_123343_(), 1);
        }
        return protectedColumns;
    }

    /**
     * Searches the trays RitualScanner found first, requiring the direction to match and at most 2
     * blocks of height difference. If none fits, it walks every position in a box reaching
     * maxDistance sideways and 2 up and down. With both limits at d that box is (2d+1) by (2d+1)
     * by 5. Returns the first match from either pass, or null.
     */
    private static OfferingTrayBlockEntity findDirectionalTray(ServerLevel level, RitualContext context, BlockPos focus,
                                                               Direction direction, int minDistance, int maxDistance) {
        for (BlockPos tray : context.getTrayPositions()) {
            int dx = tray.m_123341_() - focus.m_123341_();
            int dz = tray.m_123343_() - focus.m_123343_();
            if (matchesDirection(dx, dz, direction, minDistance, maxDistance)
                    && Math.abs(tray.m_123342_() - focus.m_123342_()) <= 2
                    && level.m_7702_(tray) instanceof OfferingTrayBlockEntity offeringTray) {
                return offeringTray;
            }
        }
        for (BlockPos candidate : BlockPos.m_121940_(
                focus.m_7918_(-maxDistance, -2, -maxDistance),
                focus.m_7918_(maxDistance, 2, maxDistance))) {
            if (!level.m_46805_(candidate)) {
                continue;
            }
            int dx = candidate.m_123341_() - focus.m_123341_();
            int dz = candidate.m_123343_() - focus.m_123343_();
            if (!matchesDirection(dx, dz, direction, minDistance, maxDistance)) {
                continue;
            }
            if (level.m_7702_(candidate) instanceof OfferingTrayBlockEntity offeringTray) {
                return offeringTray;
            }
        }
        return null;
    }

    /**
     * The offset along the axis must lie between min and max, and the sideways offset must be at
     * most 6. Example: NORTH with both limits at 10 needs dz equal to -10 and dx between -6 and 6.
     */
    private static boolean matchesDirection(int dx, int dz, Direction direction, int minDistance, int maxDistance) {
        return switch (direction) {
            case NORTH -> dz <= -minDistance && dz >= -maxDistance && Math.abs(dx) <= 6;
            case SOUTH -> dz >= minDistance && dz <= maxDistance && Math.abs(dx) <= 6;
            case WEST -> dx <= -minDistance && dx >= -maxDistance && Math.abs(dz) <= 6;
            case EAST -> dx >= minDistance && dx <= maxDistance && Math.abs(dz) <= 6;
            default -> false;
        };
    }

    /**
     * Adds (2 * radius + 1) squared keys: radius 1 gives 9 columns, radius 8 gives 289.
     */
    private static void markProtectedColumn(Set<Long> protectedColumns, int x, int z, int radius) {
        for (int dx = x - radius; dx <= x + radius; dx++) {
            for (int dz = z - radius; dz <= z + radius; dz++) {
                protectedColumns.add(columnKey(dx, dz));
            }
        }
    }

    /**
     * Puts x in the high 32 bits and z, masked to unsigned, in the low 32 bits. The shifted x has
     * zero low bits, so the XOR acts as OR and each (x, z) pair gets its own key. Example: x = 1,
     * z = -1 gives 0x1FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    /**
     * Takes the cooldown length from RitualBalance by rite id and keys it on level, id and focus,
     * then spawns a particle burst above the focus centre and sends the success messages.
     */
    private static void finish(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context, String message) {
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
        level.m_8767_(ParticleTypes.f_123748_, focus.m_123341_() + 0.5D, focus.m_123342_() + 1.0D, focus.m_123343_() + 0.5D, 35, 2.0D, 1.0D, 2.0D, 0.05D);
        RitualFeedback.succeeded(player, message);
        RitualFeedback.action(player, "Trees are force-grown immediately; the visual effect marks the forest rising.", ChatFormatting.DARK_GREEN);
    }

    /**
     * Holds a fixed list of positions and a cursor. processTick waits out the start delay, then
     * handles GROWTHS_PER_BATCH positions per round with intervalTicks between rounds, and reports
     * true once the cursor passes the end.
     */
    private static final class ForestGrowthJob {
        private final ServerLevel level;
        private final List<BlockPos> positions;
        private int index;
        private int cooldownTicks;
        private final int intervalTicks;

        private ForestGrowthJob(ServerLevel level, List<BlockPos> positions, int startDelayTicks, int intervalTicks) {
            this.level = level;
            this.positions = positions;
            this.cooldownTicks = Math.max(0, startDelayTicks);
            this.intervalTicks = Math.max(1, intervalTicks);
        }

        private void growAllImmediately() {
            // Grows every remaining site at once, ignoring the interval.
            while (index < positions.size()) {
                BlockPos pos = positions.get(index++);
                if (!level.m_46805_(pos)) {
                    continue;
                }
                growOnce(pos);
            }
        }

        /**
         * Because cooldownTicks is post-decremented, a delay of n returns false n times and grows
         * on call n + 1. With a start delay of 100 and an interval of 5, the first site grows on
         * call 101 and the next on call 107.
         */
        private boolean processTick() {
            if (index >= positions.size()) {
                return true;
            }
            if (cooldownTicks-- > 0) {
                return false;
            }
            cooldownTicks = intervalTicks;
            // Positions that m_46805_ rejects still advance the cursor and count toward the batch,
            // so they are dropped rather than retried.
            for (int processed = 0; index < positions.size() && processed < GROWTHS_PER_BATCH; processed++) {
                BlockPos pos = positions.get(index++);
                if (!level.m_46805_(pos)) {
                    continue;
                }
                growOnce(pos);
            }
            return index >= positions.size();
        }

        /**
         * Acts only if a SaplingBlock still stands at the position, so sites that were broken or
         * already grown are skipped. The sapling found there picks the palette.
         */
        private void growOnce(BlockPos pos) {
            Block originalSapling = level.m_8055_(pos).m_60734_();
            if (!(originalSapling instanceof SaplingBlock)) {
                return;
            }
            forceSimpleTree(pos, originalSapling);
        }

        /**
         * Builds the same tree shape as forceTreeAt, but uses the job's own level and this class's
         * canReplaceForTree.
         */
        private void forceSimpleTree(BlockPos saplingPos, Block originalSapling) {
            if (!level.m_46805_(saplingPos)) {
                return;
            }
            TreePalette palette = TreePalette.forSapling(originalSapling);
            int trunkHeight = 4 + level.f_46441_.m_188503_(3);
            clearSimpleTreeSpace(saplingPos, trunkHeight);

            BlockState log = palette.log().m_49966_();
            for (int i = 0; i < trunkHeight; i++) {
                level.m_7731_(saplingPos.m_6630_(i), log, 3);
            }

            BlockPos crownCenter = saplingPos.m_6630_(trunkHeight);
            for (int layer = -2; layer <= 1; layer++) {
                int radius = layer == 1 ? 1 : 2;
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        if (Math.abs(dx) == radius && Math.abs(dz) == radius && level.f_46441_.m_188499_()) {
                            continue;
                        }
                        BlockPos leafPos = crownCenter.m_7918_(dx, layer, dz);
                        if (!canReplaceForTree(leafPos)) {
                            continue;
                        }
                        level.m_7731_(leafPos, palette.leaves().m_49966_()
                                .m_61124_(LeavesBlock.f_54419_, Boolean.FALSE), 3);
                    }
                }
            }
        }

        private void clearSimpleTreeSpace(BlockPos saplingPos, int trunkHeight) {
            for (int y = 0; y <= trunkHeight + 1; y++) {
                int radius = y < 2 ? 0 : 2;
                for (int dx = -radius; dx <= radius; dx++) {
                    for (int dz = -radius; dz <= radius; dz++) {
                        BlockPos pos = saplingPos.m_7918_(dx, y, dz);
                        if (!level.m_46805_(pos)) {
                            continue;
                        }
                        BlockState state = level.m_8055_(pos);
                        if (state.m_60795_()
                                || state.m_247087_()
                                || state.m_60734_() instanceof SaplingBlock
                                || state.m_60734_() instanceof LeavesBlock) {
                            level.m_7471_(pos, false);
                        }
                    }
                }
            }
        }

        /**
         * Applies the same tests as the outer canReplaceForTree, with the block entity check
         * folded into the returned expression.
         */
        private boolean canReplaceForTree(BlockPos pos) {
            if (!level.m_46805_(pos)) {
                return false;
            }
            BlockState state = level.m_8055_(pos);
            return level.m_7702_(pos) == null
                    && (state.m_60795_()
                    || state.m_247087_()
                    || state.m_60734_() instanceof SaplingBlock
                    || state.m_60734_() instanceof LeavesBlock
                    || state.m_204336_(BlockTags.f_13106_));
        }
    }

    /**
     * Maps seven specific sapling blocks to a log and leaves pair by identity; any other sapling
     * falls back to the final pair.
     */
    private record TreePalette(Block log, Block leaves) {
        private static TreePalette forSapling(Block saplingBlock) {
            if (saplingBlock == Blocks.f_50747_) {
                return new TreePalette(Blocks.f_50000_, Blocks.f_50051_);
            }
            if (saplingBlock == Blocks.f_50748_) {
                return new TreePalette(Blocks.f_50001_, Blocks.f_50052_);
            }
            if (saplingBlock == Blocks.f_50749_) {
                return new TreePalette(Blocks.f_50002_, Blocks.f_50053_);
            }
            if (saplingBlock == Blocks.f_50750_) {
                return new TreePalette(Blocks.f_50003_, Blocks.f_50054_);
            }
            if (saplingBlock == Blocks.f_50751_) {
                return new TreePalette(Blocks.f_50004_, Blocks.f_50055_);
            }
            if (saplingBlock == Blocks.f_271334_) {
                return new TreePalette(Blocks.f_271170_, Blocks.f_271115_);
            }
            if (saplingBlock == Blocks.f_220831_) {
                return new TreePalette(Blocks.f_220832_, Blocks.f_220838_);
            }
            return new TreePalette(Blocks.f_49999_, Blocks.f_50050_);
        }
    }
}
