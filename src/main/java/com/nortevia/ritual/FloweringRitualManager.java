/*
 * Runs a timed flowering rite on the server. start queues a pending entry for a level and focus,
 * and each END-phase tick of that ServerLevel advances the entry while rituals are enabled. At
 * creation each entry works out the protected columns around the focus and ritual parts, plus a
 * distance-sorted list of candidate columns within 40 blocks. Over 120 ticks it draws a growing
 * symbol, then an expanding wave that plants flowers behind its edge, then an afterglow, before
 * trying every remaining candidate and reporting the total to the caster. The static ACTIVE list
 * holds entries for all levels, and an entry leaves it ten ticks after its last stage.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "imode")
public final class FloweringRitualManager {
    /**
     * Pending rites for every level; start adds to it and onLevelTick advances and removes
     * entries, filtering by level.
     */
    private static final List<PendingFlowering> ACTIVE = new ArrayList<>();
    private static final DustParticleOptions PURE_WHITE = new DustParticleOptions(new Vector3f(0.95F, 1.00F, 0.95F), 1.25F);
    private static final DustParticleOptions SOFT_GREEN = new DustParticleOptions(new Vector3f(0.60F, 0.90F, 0.60F), 1.0F);

    /**
     * Stage lengths in ticks: the symbol covers ages 1–30, the wave 31–90 and the afterglow
     * 91–120, so TOTAL_TICKS is 120.
     */
    private static final int SYMBOL_TICKS = 30;
    private static final int WAVE_TICKS = 60;
    private static final int LINGER_TICKS = 30;
    private static final int TOTAL_TICKS = SYMBOL_TICKS + WAVE_TICKS + LINGER_TICKS;
    /**
     * Planting reach in blocks, measured as horizontal squared distance from the focus column.
     */
    private static final int FLOWER_RADIUS = 40;

    private FloweringRitualManager() {
    }

    public static void start(ServerLevel level, BlockPos focus, ServerPlayer player, List<BlockState> flowers) {
        // A second start at an equal focus in the same level replaces the earlier entry, so one
        // focus never has two entries at once.
        ACTIVE.removeIf(entry -> entry.level == level && entry.focus.equals(focus));
        // The caster is kept by UUID and resolved again at completion; List.copyOf keeps later
        // changes to the caller's list from reaching the entry.
        ACTIVE.add(new PendingFlowering(level, focus.m_7949_(), player.m_20148_(), List.copyOf(flowers)));
        RitualFeedback.started(player, "Flowering");
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        // With rituals disabled, entries are neither advanced nor removed; they stay queued and
        // resume from their current age.
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        // Runs once per tick, at the END phase, and only for server levels.
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }

        Iterator<PendingFlowering> iterator = ACTIVE.iterator();
        while (iterator.hasNext()) {
            PendingFlowering pending = iterator.next();
            // Entries of other levels wait for their own level's tick event.
            if (pending.level != level) {
                continue;
            }
            pending.tick();
            // Removal goes through the iterator so the list can shrink during the loop.
            if (pending.finished) {
                iterator.remove();
            }
        }
    }

    /**
     * One running rite: age counts its ticks, nextCandidateIndex marks progress through the sorted
     * candidates, and plantedCount counts successful plants and also picks the next flower.
     */
    private static final class PendingFlowering {
        private final ServerLevel level;
        private final BlockPos focus;
        private final UUID casterId;
        private final List<BlockState> flowers;
        private final List<BlockPos> candidatePositions;
        private final Set<Long> protectedColumns;
        private int age;
        private int plantedCount;
        private int nextCandidateIndex;
        private boolean finished;

        private PendingFlowering(ServerLevel level, BlockPos focus, UUID casterId, List<BlockState> flowers) {
            this.level = level;
            this.focus = focus;
            this.casterId = casterId;
            this.flowers = flowers;
            // Protected columns must exist first because buildCandidates drops them up front.
            this.protectedColumns = buildProtectedColumns(level, focus);
            this.candidatePositions = buildCandidates(level, focus, protectedColumns);
        }

        private void tick() {
            // age starts at 0, so the first call runs with age 1.
            age++;

            if (age <= SYMBOL_TICKS) {
                spawnSymbol();
            } else if (age <= SYMBOL_TICKS + WAVE_TICKS) {
                spawnWave();
                // During the wave at most 18 flowers are planted per tick, and only inside the
                // current wave radius; at age 60 that radius is 8, so only candidates up to 8
                // blocks out qualify.
                plantThroughRadius(currentWaveRadius(), 18);
            } else if (age <= TOTAL_TICKS) {
                spawnAfterglow();
                // The afterglow opens the full 40-block reach with a lower cap of 12 per tick.
                plantThroughRadius(FLOWER_RADIUS, 12);
            }

            if (age == TOTAL_TICKS) {
                // On the last stage tick, all remaining candidates are tried with no cap, so the
                // count reported below covers the whole disc.
                plantThroughRadius(FLOWER_RADIUS, Integer.MAX_VALUE);
                ServerPlayer player = level.m_7654_().m_6846_().m_11259_(casterId);
                RitualFeedback.succeeded(player, "The land flowers. " + plantedCount + " blossoms take root.");
            }

            // Ages 121–129 do nothing; at age 130 the entry is flagged and the manager removes it
            // in the same tick.
            if (age >= TOTAL_TICKS + 10) {
                finished = true;
            }
        }

        private void spawnSymbol() {
            // progress runs from 1/30 to 1, growing the square to a half-size of 4 and the circle
            // to radius 2.8; at age 15 these are 2 and 1.4.
            float progress = age / (float) SYMBOL_TICKS;
            double squareHalf = 4.0D * progress;
            double circleRadius = 2.8D * progress;

            spawnSquare(squareHalf, PURE_WHITE, 10);
            spawnCircle(circleRadius, PURE_WHITE, 20);

            if (age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_123748_,
                        focus.m_123341_() + 0.5D, focus.m_123342_() + 0.3D, focus.m_123343_() + 0.5D,
                        6, 1.8D, 0.1D, 1.8D, 0.01D);
            }
        }

        private void spawnWave() {
            double radius = currentWaveRadius();
            spawnCircle(radius, PURE_WHITE, 28);
            // Both extra bursts spread in proportion to the wave radius, a quarter of it here and
            // a fifth below, so they widen as the wave grows.
            if (age % 3 == 0) {
                level.m_8767_(ParticleTypes.f_276452_,
                        focus.m_123341_() + 0.5D, focus.m_123342_() + 0.4D, focus.m_123343_() + 0.5D,
                        18, radius / 4.0D, 0.2D, radius / 4.0D, 0.05D);
            }
            if (age % 5 == 0) {
                level.m_8767_(ParticleTypes.f_175833_,
                        focus.m_123341_() + 0.5D, focus.m_123342_() + 0.2D, focus.m_123343_() + 0.5D,
                        10, radius / 5.0D, 0.2D, radius / 5.0D, 0.02D);
                level.m_8767_(ParticleTypes.f_175827_,
                        focus.m_123341_() + 0.5D, focus.m_123342_() + 0.2D, focus.m_123343_() + 0.5D,
                        10, radius / 5.0D, 0.2D, radius / 5.0D, 0.02D);
            }
        }

        private void spawnAfterglow() {
            level.m_8767_(SOFT_GREEN,
                    focus.m_123341_() + 0.5D, focus.m_123342_() + 0.8D, focus.m_123343_() + 0.5D,
                    12, 6.0D, 0.9D, 6.0D, 0.01D);
            if (age % 4 == 0) {
                // The spread of 5 blocks is FLOWER_RADIUS / 8.
                level.m_8767_(ParticleTypes.f_123748_,
                        focus.m_123341_() + 0.5D, focus.m_123342_() + 0.8D, focus.m_123343_() + 0.5D,
                        6, FLOWER_RADIUS / 8.0D, 0.5D, FLOWER_RADIUS / 8.0D, 0.01D);
            }
        }

        private double currentWaveRadius() {
            // Clamped at zero so the radius is never negative; it grows linearly to 16 at age 90,
            // e.g. age 45 gives 15/60 × 16 = 4.
            int waveAge = Math.max(0, age - SYMBOL_TICKS);
            return (waveAge / (double) WAVE_TICKS) * 16.0D;
        }

        /**
         * Relies on candidates being sorted by distance: it stops at the first one beyond radius,
         * leaving it for a later tick with a larger radius. A candidate is consumed whether or not
         * planting succeeds, so each is tried once, and maxThisTick caps successful plants, not
         * attempts.
         */
        private void plantThroughRadius(double radius, int maxThisTick) {
            int plantedThisTick = 0;
            while (nextCandidateIndex < candidatePositions.size() && plantedThisTick < maxThisTick) {
                BlockPos candidate = candidatePositions.get(nextCandidateIndex);
                double dx = candidate.m_123341_() - focus.m_123341_();
                double dz = candidate.m_123343_() - focus.m_123343_();
                if (dx * dx + dz * dz > radius * radius) {
                    break;
                }

                nextCandidateIndex++;
                if (tryPlantAt(candidate)) {
                    plantedThisTick++;
                    plantedCount++;
                }
            }
        }

        private boolean tryPlantAt(BlockPos basePos) {
            // Candidates carry the focus height; the MOTION_BLOCKING_NO_LEAVES heightmap lookup
            // supplies the position actually used.
            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, basePos);
            if (!level.m_8055_(surface).m_247087_()) {
                return false;
            }
            // Protection is checked again on the looked-up position, as well as when candidates
            // were built.
            if (isProtected(surface.m_123341_(), surface.m_123343_())) {
                return false;
            }

            BlockPos below = surface.m_7495_();
            BlockState belowState = level.m_8055_(below);
            // The block beneath must pass both state checks, or the column is skipped.
            if (belowState.m_60795_() || belowState.m_204336_(BlockTags.f_13035_)) {
                return false;
            }

            // Flowers cycle by successful plants: with three states, plants 0, 1, 2 and 3 use
            // indexes 0, 1, 2 and 0. A rejected state is retried at the next candidate, since
            // plantedCount has not moved. An empty list makes this modulo throw
            // ArithmeticException.
            BlockState flower = flowers.get(plantedCount % flowers.size());
            if (!flower.m_60710_(level, surface)) {
                return false;
            }

            // The world changes only here, after every check passes; returning true counts toward
            // the per-tick cap and the total.
            level.m_7731_(surface, flower, 3);
            level.m_8767_(ParticleTypes.f_123748_,
                    surface.m_123341_() + 0.5D, surface.m_123342_() + 0.35D, surface.m_123343_() + 0.5D,
                    4, 0.2D, 0.15D, 0.2D, 0.01D);
            level.m_8767_(ParticleTypes.f_175833_,
                    surface.m_123341_() + 0.5D, surface.m_123342_() + 0.2D, surface.m_123343_() + 0.5D,
                    2, 0.12D, 0.04D, 0.12D, 0.0D);
            return true;
        }

        private boolean isProtected(int x, int z) {
            return protectedColumns.contains(columnKey(x, z));
        }

        /**
         * Traces four edges around the focus centre, each with perSide + 1 evenly spaced points
         * including both corners, so each corner gets two particles; perSide 10 gives 44
         * particles.
         */
        private void spawnSquare(double halfSize, DustParticleOptions particle, int perSide) {
            double cx = focus.m_123341_() + 0.5D;
            double y = focus.m_123342_() + 0.12D;
            double cz = focus.m_123343_() + 0.5D;
            for (int side = 0; side < 4; side++) {
                for (int i = 0; i <= perSide; i++) {
                    double t = i / (double) perSide;
                    double x;
                    double z;
                    // Edges run in turn along minimum z, maximum x, maximum z and minimum x,
                    // walking the perimeter in one direction.
                    switch (side) {
                        case 0 -> {
                            x = cx - halfSize + halfSize * 2.0D * t;
                            z = cz - halfSize;
                        }
                        case 1 -> {
                            x = cx + halfSize;
                            z = cz - halfSize + halfSize * 2.0D * t;
                        }
                        case 2 -> {
                            x = cx + halfSize - halfSize * 2.0D * t;
                            z = cz + halfSize;
                        }
                        default -> {
                            x = cx - halfSize;
                            z = cz + halfSize - halfSize * 2.0D * t;
                        }
                    }
                    level.m_8767_(particle, x, y, z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
                }
            }
        }

        /**
         * Places points at equal angles of 2π/segments around the focus centre, slightly above the
         * square; 28 segments sit about 12.9 degrees apart.
         */
        private void spawnCircle(double radius, DustParticleOptions particle, int segments) {
            double cx = focus.m_123341_() + 0.5D;
            double y = focus.m_123342_() + 0.15D;
            double cz = focus.m_123343_() + 0.5D;
            for (int i = 0; i < segments; i++) {
                double angle = (Math.PI * 2.0D * i) / segments;
                double x = cx + Math.cos(angle) * radius;
                double z = cz + Math.sin(angle) * radius;
                level.m_8767_(particle, x, y, z, 1, 0.01D, 0.01D, 0.01D, 0.0D);
            }
        }

        /**
         * Collects every unprotected column in the radius-40 disc, all at the focus height, then
         * sorts them by squared distance so planting can move outward and stop at the first column
         * out of reach. Squared offsets never exceed 1600, so int math cannot overflow.
         */
        private static List<BlockPos> buildCandidates(ServerLevel level, BlockPos focus, Set<Long> protectedColumns) {
            List<BlockPos> candidates = new ArrayList<>();
            for (int dx = -FLOWER_RADIUS; dx <= FLOWER_RADIUS; dx++) {
                for (int dz = -FLOWER_RADIUS; dz <= FLOWER_RADIUS; dz++) {
                    if (dx * dx + dz * dz <= FLOWER_RADIUS * FLOWER_RADIUS) {
                        int x = focus.m_123341_() + dx;
                        int z = focus.m_123343_() + dz;
                        if (protectedColumns.contains(columnKey(x, z))) {
                            continue;
                        }
                        candidates.add(new BlockPos(x, focus.m_123342_(), z));
                    }
                }
            }

            candidates.sort((a, b) -> {
                int da = sqr(a.m_123341_() - focus.m_123341_()) + sqr(a.m_123343_() - focus.m_123343_());
                int db = sqr(b.m_123341_() - focus.m_123341_()) + sqr(b.m_123343_() - focus.m_123343_());
                return Integer.compare(da, db);
            });
            return candidates;
        }

        /**
         * Marks a 3 by 3 block of columns around the focus and around each glyph, offering tray
         * and lit brazier that the 32-block scan finds, so no flower is planted on those columns.
         */
        private static Set<Long> buildProtectedColumns(ServerLevel level, BlockPos focus) {
            RitualContext context = RitualScanner.scan(level, focus, 32);
            Set<Long> protectedColumns = new HashSet<>();
            markProtected(protectedColumns, focus.m_123341_(), focus.m_123343_(), 1);
            for (var glyph : context.getGlyphs()) {
                markProtected(protectedColumns, glyph.getPos().m_123341_(), glyph.getPos().m_123343_(), 1);
            }
            for (BlockPos pos : context.getTrayPositions()) {
                markProtected(protectedColumns, pos.m_123341_(), pos.m_123343_(), 1);
            }
            for (BlockPos pos : context.getLitBrazierPositions()) {
                markProtected(protectedColumns, pos.m_123341_(), pos.m_123343_(), 1);
            }
            return protectedColumns;
        }

        /**
         * Adds every column within padding on both axes; padding 1 adds 9 keys.
         */
        private static void markProtected(Set<Long> protectedColumns, int x, int z, int padding) {
            for (int px = x - padding; px <= x + padding; px++) {
                for (int pz = z - padding; pz <= z + padding; pz++) {
                    protectedColumns.add(columnKey(px, pz));
                }
            }
        }

        /**
         * Packs x into the high 32 bits and z into the low 32; masking z stops a negative value
         * from sign-extending over x, e.g. x 1 and z -1 give 0x1FFFFFFFF.
         */
        private static long columnKey(int x, int z) {
            return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
        }

        private static int sqr(int v) {
            return v * v;
        }
    }
}
