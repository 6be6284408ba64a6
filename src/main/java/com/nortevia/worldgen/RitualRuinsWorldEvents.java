/*
 * Places broken ritual ruins and lone candles in Overworld chunks as they load, spreading the work
 * over server ticks. onChunkLoad enqueues each chunk once, using QUEUED to drop repeats and
 * PENDING for order. At the end of each server tick up to twelve entries go through
 * processPendingChunk. It rolls a seeded chance for a ruin and for a candle, then records the
 * chunk in AmbienceData so later loads skip it. A ruin comes from a cached RuinTemplate:
 * sharedFloorY picks a floor, isTerraformableRuinSite vets the footprint, terraformRuinSite levels
 * it and placeBrokenRitual writes a partial glyph set and props. A permission-level-2 command
 * places the same structures near a player.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.block.ChalkGlyphBlock;
import com.nortevia.block.RitualBrazierBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModBlocks;
import com.nortevia.ritual.RitualCirclePattern;
import com.nortevia.ritual.RitualCrossPattern;
import com.nortevia.ritual.RitualLayoutPoint;
import com.nortevia.ritual.RitualRegistry;
import com.nortevia.ritual.RitualShape;
import com.nortevia.ritual.RitualSquarePattern;
import com.nortevia.ritual.matching.RitualComponentRequirement;
import com.nortevia.ritual.matching.RitualFireRequirement;
import com.nortevia.ritual.matching.RitualItemRequirement;
import com.nortevia.ritual.matching.RitualShapeRequirement;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RitualRuinsWorldEvents {
    /**
     * Read once from a JVM system property when the class loads, so turning debug logging on takes
     * a restart with the property set.
     */
    private static final boolean DEBUG_AMBIENCE = Boolean.getBoolean("imode.debug.ambience");

    /**
     * With an interval of 1, the modulo test in onServerTick passes on every tick that has pending
     * work.
     */
    private static final int PROCESS_INTERVAL_TICKS = 1;
    /**
     * Bounds the world edits done in one tick; a re-queued unready chunk still uses up one of
     * these slots.
     */
    private static final int CHUNKS_PER_PROCESS_TICK = 12;
    /**
     * Counts polls, not ticks: an unready chunk goes back to the tail of PENDING, so one retry is
     * used each time it reaches the head again.
     */
    private static final int MAX_READY_RETRIES = 120;

    /**
     * A ruin is attempted only when nextInt(160) returns 0, so about 1 chunk in 160.
     */
    private static final int RUIN_CHANCE_DENOMINATOR = 160;
    /**
     * Horizontal radius only; hasRuinWithin ignores Y and rejects only distances strictly below
     * this value.
     */
    private static final int RUIN_MIN_DISTANCE_BLOCKS = 50;
    /**
     * Largest allowed gap between the highest and lowest surface heights across a ruin's expanded
     * footprint.
     */
    private static final int MAX_TERRAIN_RELIEF = 8;
    /**
     * Height above the floor that is both checked and cleared for each footprint column; it also
     * keeps ruins away from the build-height ceiling.
     */
    private static final int TREE_CLEARANCE_HEIGHT = 18;

    /**
     * A candle is attempted only when nextInt(20) returns 0.
     */
    private static final int LIT_CANDLE_CHANCE_DENOMINATOR = 20;
    /**
     * Flag value passed with every block write in this class, whether glyph, prop, candle or
     * terraform block.
     */
    private static final int PLACE_FLAGS = 50;

    /**
     * FIFO of chunks waiting for work; retries go back on the tail with an incremented attempt
     * count.
     */
    private static final Queue<PendingRuinChunk> PENDING = new ArrayDeque<>();
    /**
     * Packed chunk longs for every entry in PENDING or being processed. Load events for a chunk
     * already here are dropped. A key leaves the set only when its chunk finishes or is given up,
     * after which a later load may enqueue it again.
     */
    private static final Set<Long> QUEUED = new HashSet<>();
    /**
     * Incremented only on END-phase ticks with pending work, and reset when the server stops.
     */
    private static int tickCounter;
    /**
     * Null until the first ritualTemplates() call, then an unmodifiable list. onServerStopped
     * leaves it alone, so it outlives a server restart in the same JVM.
     */
    private static List<RuinTemplate> ritualTemplates;

    /**
     * Holds only static handlers and helpers, so it is never instantiated.
     */
    private RitualRuinsWorldEvents() {
    }

    /**
     * Does no world work, only enqueues. Whether the chunk was already handled in an earlier
     * session is checked later in processPendingChunk, against AmbienceData.
     */
    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        // When both features are off, nothing is queued at all.
        if (!IModeFeatures.ritualRuinsEnabled() && !IModeFeatures.worldCandlesEnabled()) {
            return;
        }
        // Only server-side levels whose dimension key is the Overworld key qualify, the same test
        // the manual commands use.
        if (!(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
            return;
        }
        // Other ChunkAccess kinds raised by the load event are ignored; only full LevelChunk
        // instances are queued.
        if (!(event.getChunk() instanceof LevelChunk chunk)) {
            return;
        }
        ChunkPos chunkPos = chunk.m_7697_();
        // Set.add returns false for a chunk already queued, so repeated load events do not create
        // duplicate entries.
        if (QUEUED.add(chunkPos.m_45588_())) {
            PENDING.add(new PendingRuinChunk(chunkPos, 0));
        }
    }

    /**
     * Drains the queue in bounded batches so chunk loading never triggers ruin generation within
     * the load event itself.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.ritualRuinsEnabled() && !IModeFeatures.worldCandlesEnabled()) {
            return;
        }
        // Returning on an empty queue before incrementing keeps tickCounter still while there is
        // nothing to do.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) {
            return;
        }
        tickCounter++;
        if (tickCounter % PROCESS_INTERVAL_TICKS != 0) {
            return;
        }

        // If neither the server nor its Overworld level can be obtained, all queued work is
        // dropped instead of being kept for later.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerLevel level = server == null ? null : server.m_129880_(Level.f_46428_);
        if (level == null) {
            PENDING.clear();
            QUEUED.clear();
            return;
        }

        // Each call polls exactly one entry, so at most twelve chunks are visited per tick even
        // when some are re-queued.
        for (int processed = 0; !PENDING.isEmpty() && processed < CHUNKS_PER_PROCESS_TICK; processed++) {
            processPendingChunk(level);
        }
    }

    /**
     * Called only while PENDING is non-empty, because poll would otherwise return null and
     * pending.chunkPos() would fail.
     */
    private static void processPendingChunk(ServerLevel level) {
        PendingRuinChunk pending = PENDING.poll();
        ChunkPos chunkPos = pending.chunkPos();

        // Chunks that are not fully loaded yet are re-queued a limited number of times.
        LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
        // A chunk that is still missing after 120 retries (121 polls counting the first) is
        // dropped from QUEUED without being marked processed, so a later load event can queue it
        // again.
        if (chunk == null) {
            if (pending.attempts() < MAX_READY_RETRIES) {
                PENDING.add(new PendingRuinChunk(chunkPos, pending.attempts() + 1));
            } else {
                QUEUED.remove(chunkPos.m_45588_());
                debugLog("gave up waiting for chunk {}", chunkPos);
            }
            return;
        }

        // The saved data is persistent across sessions; a chunk recorded here by an earlier run is
        // skipped entirely.
        AmbienceData data = AmbienceData.get(level);
        if (data.isProcessed(chunkPos)) {
            QUEUED.remove(chunkPos.m_45588_());
            return;
        }

        // Each feature is decided independently. The ruin runs first, so the candle search
        // afterward already sees any blocks the ruin wrote into this chunk.
        PlacementResult ruin = IModeFeatures.ritualRuinsEnabled()
                ? tryPlaceRuin(level, chunkPos)
                : PlacementResult.skipped("ritual ruins disabled by config");
        PlacementResult candle = IModeFeatures.worldCandlesEnabled()
                ? tryPlaceAmbientLitCandle(level, chunkPos)
                : PlacementResult.skipped("world candles disabled by config");
        // Marked processed whatever the outcome, so a chunk that was skipped, failed, or had a
        // feature disabled by config is not revisited if the config changes later.
        data.markProcessed(chunkPos);

        if (ruin.placed()) {
            debugLog("placed ritual ruin at {}", ruin.pos());
        } else {
            debugLog("ritual ruin skipped in {}: {}", chunkPos, ruin.reason());
        }
        if (candle.placed()) {
            debugLog("placed lit candle at {}", candle.pos());
        } else {
            debugLog("lit candle skipped in {}: {}", chunkPos, candle.reason());
        }
        // Removed from QUEUED only after all writes, so load events arriving mid-processing cannot
        // queue it twice.
        QUEUED.remove(chunkPos.m_45588_());
    }

    /**
     * Clears only the in-memory queue state. Processed chunks and ruin centers survive through
     * AmbienceData, and the template cache is kept.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        PENDING.clear();
        QUEUED.clear();
        tickCounter = 0;
    }

    /**
     * Registers /imode ambience place ruin and /imode ambience place candle. The permission check
     * sits on the ambience node, so both subcommands need permission level 2, and each reports
     * through the player taken from the command source.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("imode")
                .then(Commands.m_82127_("ambience")
                        .requires(source -> source.m_6761_(2))
                        .then(Commands.m_82127_("place")
                                .then(Commands.m_82127_("ruin")
                                        .executes(context -> placeManualRuin(context.getSource().m_81375_())))
                                .then(Commands.m_82127_("candle")
                                        .executes(context -> placeManualCandle(context.getSource().m_81375_())))))
        );
    }

    /**
     * Same chunk and world seed give the same roll, template and candidate positions. The result
     * can still differ between runs if nearby ruins or loaded neighbours differ, since those feed
     * the distance and terrain checks.
     */
    private static PlacementResult tryPlaceRuin(ServerLevel level, ChunkPos chunkPos) {
        if (!IModeFeatures.ritualRuinsEnabled()) {
            return PlacementResult.skipped("ritual ruins disabled by config");
        }
        // Seeded per chunk and world so the outcome is deterministic for a given world.
        RandomSource random = RandomSource.m_216335_(chunkPos.f_45578_ * 341873128712L
                ^ chunkPos.f_45579_ * 132897987541L
                ^ level.m_7328_()
                ^ 0x57c4a1b9d0eeL);
        // nextInt(160) leaves 159 of every 160 chunks without a ruin attempt.
        if (random.m_188503_(RUIN_CHANCE_DENOMINATOR) != 0) {
            return PlacementResult.skipped("chance roll skipped ritual ruin");
        }

        // The template is chosen once per chunk, so all 36 attempts try the same design. Its index
        // depends on the list order built in ritualTemplates().
        List<RuinTemplate> templates = ritualTemplates();
        if (templates.isEmpty()) {
            return PlacementResult.failed("no recognizable ritual templates are available");
        }
        RuinTemplate template = templates.get(random.m_188503_(templates.size()));
        // Centers fall in the chunk's inner 8x8 block area. For example, chunk (2,-1) gives x from
        // 36 to 43 and z from -12 to -5, which keeps most of the footprint near this chunk.
        for (int attempt = 0; attempt < 36; attempt++) {
            int x = chunkPos.m_45604_() + 4 + random.m_188503_(8);
            int z = chunkPos.m_45605_() + 4 + random.m_188503_(8);
            int y = sharedFloorY(level, x, z, template);
            BlockPos center = new BlockPos(x, y, z);
            AmbienceData data = AmbienceData.get(level);
            // The distance check runs before the costlier terrain scan. Because recordRuin runs
            // only on success, failed attempts leave no mark.
            if (data.hasRuinWithin(center, RUIN_MIN_DISTANCE_BLOCKS)) {
                continue;
            }
            if (!isTerraformableRuinSite(level, center, template)) {
                continue;
            }

            // Terraforming must come before the ritual, since placeBrokenRitual places at the
            // floor Y and needs cleared cells above solid fill.
            terraformRuinSite(level, center, template);
            placeBrokenRitual(level, center, random, template);
            data.recordRuin(center);
            return PlacementResult.placed(center);
        }
        // This failure still ends with the chunk marked processed by the caller.
        return PlacementResult.failed("no valid surface for " + template.ritualId());
    }

    /**
     * The seed mixes the same inputs as the ruin seed but with swapped multipliers and a different
     * constant, so the candle roll is not tied to the ruin roll's value.
     */
    private static PlacementResult tryPlaceAmbientLitCandle(ServerLevel level, ChunkPos chunkPos) {
        if (!IModeFeatures.worldCandlesEnabled()) {
            return PlacementResult.skipped("world candles disabled by config");
        }
        RandomSource random = RandomSource.m_216335_(chunkPos.f_45578_ * 132897987541L
                ^ chunkPos.f_45579_ * 341873128712L
                ^ level.m_7328_()
                ^ 0xc4ade57a11L);
        if (random.m_188503_(LIT_CANDLE_CHANCE_DENOMINATOR) != 0) {
            return PlacementResult.skipped("chance roll skipped lit candle");
        }

        for (int attempt = 0; attempt < 24; attempt++) {
            // Positions 1 to 14 inside the chunk keep the candle off the chunk's outer block ring;
            // the Y is the heightmap top of that column.
            int x = chunkPos.m_45604_() + 1 + random.m_188503_(14);
            int z = chunkPos.m_45605_() + 1 + random.m_188503_(14);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (!canPlaceCandle(level, pos)) {
                continue;
            }

            BlockState candle = randomCandle(random).m_49966_();
            // setValue throws on a state without the property, so the property is set only when
            // the chosen candle's default state has it.
            if (candle.m_61138_(CandleBlock.f_152791_)) {
                candle = candle.m_61124_(CandleBlock.f_152791_, true);
            }
            level.m_7731_(pos, candle, PLACE_FLAGS);
            return PlacementResult.placed(pos);
        }
        return PlacementResult.failed("no valid lit candle surface in chunk");
    }

    /**
     * Returns 1 on success and 0 otherwise, as the command result. The seed comes from
     * level.m_46467_() and the player's UUID, not the chunk seed, so the result does not match
     * what natural generation would place there.
     */
    private static int placeManualRuin(ServerPlayer player) {
        if (!IModeFeatures.ritualRuinsEnabled()) {
            player.m_213846_(Component.m_237113_("Ritual ruins are disabled in config/imodeconfig.toml.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237113_("Ritual ruins only generate in the Overworld.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        // No chance roll applies and no chunk is marked processed, but the 50-block spacing is
        // still enforced and the new center is recorded.
        ServerLevel level = player.m_284548_();
        RandomSource random = RandomSource.m_216335_(level.m_46467_() ^ player.m_20148_().getLeastSignificantBits());
        BlockPos placed = findAndPlaceRuinNear(level, player.m_20183_(), random);
        if (placed == null) {
            player.m_213846_(Component.m_237113_("No valid surface nearby for a ritual ruin.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        player.m_213846_(Component.m_237113_("Placed test ritual ruin at " + placed.m_123344_() + ".").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Same shape as placeManualRuin, except the seed uses the other half of the player's UUID and
     * no spacing between candles is enforced.
     */
    private static int placeManualCandle(ServerPlayer player) {
        if (!IModeFeatures.worldCandlesEnabled()) {
            player.m_213846_(Component.m_237113_("World candles are disabled in config/imodeconfig.toml.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        if (player.m_9236_().m_46472_() != Level.f_46428_) {
            player.m_213846_(Component.m_237113_("Lit candles only generate in the Overworld.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        RandomSource random = RandomSource.m_216335_(level.m_46467_() ^ player.m_20148_().getMostSignificantBits());
        BlockPos placed = findAndPlaceCandleNear(level, player.m_20183_(), random);
        if (placed == null) {
            player.m_213846_(Component.m_237113_("No valid surface nearby for a lit candle.").m_130940_(ChatFormatting.RED));
            return 0;
        }
        player.m_213846_(Component.m_237113_("Placed test lit candle at " + placed.m_123344_() + ".").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Tries up to 128 random columns within 48 blocks on each axis: nextInt(97) yields 0..96, and
     * subtracting 48 gives -48..48. Unlike tryPlaceRuin, each attempt draws a fresh template.
     */
    private static BlockPos findAndPlaceRuinNear(ServerLevel level, BlockPos origin, RandomSource random) {
        for (int attempt = 0; attempt < 128; attempt++) {
            int x = origin.m_123341_() - 48 + random.m_188503_(97);
            int z = origin.m_123343_() - 48 + random.m_188503_(97);
            List<RuinTemplate> templates = ritualTemplates();
            // An empty template list can never succeed, so the search stops at once instead of
            // burning all attempts.
            if (templates.isEmpty()) {
                return null;
            }
            RuinTemplate template = templates.get(random.m_188503_(templates.size()));
            int y = sharedFloorY(level, x, z, template);
            BlockPos center = new BlockPos(x, y, z);
            AmbienceData data = AmbienceData.get(level);
            if (!data.hasRuinWithin(center, RUIN_MIN_DISTANCE_BLOCKS)
                    && isTerraformableRuinSite(level, center, template)) {
                terraformRuinSite(level, center, template);
                placeBrokenRitual(level, center, random, template);
                data.recordRuin(center);
                return center;
            }
        }
        return null;
    }

    /**
     * Tries up to 96 columns within 32 blocks per axis (nextInt(65) minus 32 gives -32..32) and
     * places one candle at the first spot canPlaceCandle accepts.
     */
    private static BlockPos findAndPlaceCandleNear(ServerLevel level, BlockPos origin, RandomSource random) {
        for (int attempt = 0; attempt < 96; attempt++) {
            int x = origin.m_123341_() - 32 + random.m_188503_(65);
            int z = origin.m_123343_() - 32 + random.m_188503_(65);
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (!canPlaceCandle(level, pos)) {
                continue;
            }

            BlockState candle = randomCandle(random).m_49966_();
            if (candle.m_61138_(CandleBlock.f_152791_)) {
                candle = candle.m_61124_(CandleBlock.f_152791_, true);
            }
            level.m_7731_(pos, candle, PLACE_FLAGS);
            return pos;
        }
        return null;
    }

    // Median surface height over the loaded columns of the ruin footprint.
    private static int sharedFloorY(ServerLevel level, int centerX, int centerZ, RuinTemplate template) {
        // Uses the expanded footprint from terraformOffsets, so neighbours of every glyph and prop
        // cell are counted. With an even count the upper median is taken: sorted heights [64, 65,
        // 65, 70] give index 2, which is 65.
        List<Integer> heights = new ArrayList<>();
        for (Offset offset : terraformOffsets(template)) {
            int x = centerX + offset.x();
            int z = centerZ + offset.z();
            // Only x and z matter for the loaded test; the probe Y is the bottom of the build
            // range.
            BlockPos probe = new BlockPos(x, level.m_141937_(), z);
            if (level.m_46805_(probe)) {
                heights.add(level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z));
            }
        }
        // If no footprint column is loaded, the center column's own height is used.
        if (heights.isEmpty()) {
            return level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, centerX, centerZ);
        }
        heights.sort(Integer::compareTo);
        return heights.get(heights.size() / 2);
    }

    /**
     * Accepts a center only when every footprint column is loaded, the relief stays within 8, and
     * every block from just under the lower of surface and floor up to 18 above the higher one
     * passes isNaturalRuinReplaceable with no block entity or fluid. That range covers every block
     * terraformRuinSite later writes in the column.
     */
    private static boolean isTerraformableRuinSite(ServerLevel level, BlockPos center, RuinTemplate template) {
        // Keeps the floor more than 3 above the bottom of the world and leaves room for the
        // 18-block clearance below the ceiling.
        if (center.m_123342_() <= level.m_141937_() + 3 || center.m_123342_() >= level.m_151558_() - TREE_CLEARANCE_HEIGHT - 2) {
            return false;
        }

        int minSurface = Integer.MAX_VALUE;
        int maxSurface = Integer.MIN_VALUE;
        for (Offset offset : terraformOffsets(template)) {
            int x = center.m_123341_() + offset.x();
            int z = center.m_123343_() + offset.z();
            BlockPos column = new BlockPos(x, center.m_123342_(), z);
            if (!level.m_46805_(column)) {
                return false;
            }

            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            minSurface = Math.min(minSurface, surfaceY);
            maxSurface = Math.max(maxSurface, surfaceY);
            // Relief is checked as soon as each column is read. For example, surfaces ranging from
            // 62 to 70 (a gap of 8) pass, and a 71 anywhere rejects the site.
            if (maxSurface - minSurface > MAX_TERRAIN_RELIEF) {
                return false;
            }

            // Starts one block under the lower of surface and floor, because terraformRuinSite
            // overwrites that block with fill.
            int fromY = Math.max(level.m_141937_(), Math.min(surfaceY, center.m_123342_()) - 1);
            int toY = Math.min(level.m_151558_() - 1, Math.max(surfaceY, center.m_123342_()) + TREE_CLEARANCE_HEIGHT);
            for (int y = fromY; y <= toY; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (level.m_7702_(pos) != null) {
                    return false;
                }
                BlockState state = level.m_8055_(pos);
                // Any fluid fails the check, including waterlogged blocks, even if the block
                // itself would be replaceable.
                if (!state.m_60819_().m_76178_() || !isNaturalRuinReplaceable(state)) {
                    return false;
                }
            }
        }
        // The footprint always contains the center cell, so by this point at least one column was
        // checked; the comparison only guards against an empty footprint.
        return minSurface != Integer.MAX_VALUE;
    }

    /**
     * Grows every required cell into its 3x3 neighbourhood, and the LinkedHashSet removes
     * overlaps. Cells (0,0) and (1,0) expand to 12 unique columns covering x from -1 to 2 and z
     * from -1 to 1. Every call rebuilds the glyph list, so one attempt recomputes this three
     * times.
     */
    private static Set<Offset> terraformOffsets(RuinTemplate template) {
        Set<Offset> expanded = new LinkedHashSet<>();
        for (Offset offset : template.requiredOffsets()) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    expanded.add(new Offset(offset.x() + dx, offset.z() + dz));
                }
            }
        }
        return expanded;
    }

    /**
     * Air, states reporting themselves replaceable, and the listed block tags and blocks all count
     * as natural ground cover. Anything passing here may be cleared or buried by
     * terraformRuinSite, so widening the list widens what ruins destroy.
     */
    private static boolean isNaturalRuinReplaceable(BlockState state) {
        return state.m_60795_()
                || state.m_247087_()
                || state.m_204336_(BlockTags.f_13106_)
                || state.m_204336_(BlockTags.f_13035_)
                || state.m_204336_(BlockTags.f_144274_)
                || state.m_204336_(BlockTags.f_13061_)
                || state.m_204336_(BlockTags.f_13029_)
                || state.m_204336_(BlockTags.f_13041_)
                || state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_50195_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_152544_)
                || state.m_60713_(Blocks.f_50125_)
                || state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_220864_)
                || state.m_60713_(Blocks.f_49994_)
                || state.m_60713_(Blocks.f_50129_)
                || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_152543_)
                || state.m_60713_(Blocks.f_50191_)
                || state.m_60713_(Blocks.f_50571_)
                || state.m_60713_(Blocks.f_50570_)
                || state.m_60713_(Blocks.f_50072_)
                || state.m_60713_(Blocks.f_50073_);
    }

    /**
     * Levels each footprint column to the floor Y, using the surface height read before any edits
     * in that column. Floor 64 with surface 61 fills 60 to 63 and clears 64 to 82. Floor 64 with
     * surface 67 fills 63 and clears 64 to 85.
     */
    private static void terraformRuinSite(ServerLevel level, BlockPos center, RuinTemplate template) {
        for (Offset offset : terraformOffsets(template)) {
            int x = center.m_123341_() + offset.x();
            int z = center.m_123343_() + offset.z();
            int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            // Reads the block just below the heightmap surface, clamped to the bottom of the
            // world, to pick the fill material.
            BlockState originalTop = level.m_8055_(new BlockPos(x, Math.max(level.m_141937_(), surfaceY - 1), z));
            BlockState fill = suitableFoundation(originalTop);

            int clearTop = Math.min(level.m_151558_() - 1, Math.max(surfaceY, center.m_123342_()) + TREE_CLEARANCE_HEIGHT);
            // Only non-air blocks are written, which saves block updates in open columns.
            for (int y = center.m_123342_(); y <= clearTop; y++) {
                BlockPos pos = new BlockPos(x, y, z);
                if (!level.m_8055_(pos).m_60795_()) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), PLACE_FLAGS);
                }
            }

            // The fill replaces the original top block as well as the gap up to the floor, so the
            // column ends with the foundation block directly under the ruin.
            int fillFrom = Math.max(level.m_141937_() + 1, Math.min(surfaceY, center.m_123342_()) - 1);
            for (int y = fillFrom; y < center.m_123342_(); y++) {
                level.m_7731_(new BlockPos(x, y, z), fill, PLACE_FLAGS);
            }
            level.m_7731_(new BlockPos(x, center.m_123342_() - 1, z), fill, PLACE_FLAGS);
        }
    }

    /**
     * Keeps the original top block when it carries BlockTags.f_13061_, maps two other cases to
     * fixed blocks, and falls back to Blocks.f_50493_. The fill therefore depends on what the
     * column was topped with.
     */
    private static BlockState suitableFoundation(BlockState originalTop) {
        if (originalTop.m_204336_(BlockTags.f_13061_)) {
            return originalTop;
        }
        if (originalTop.m_204336_(BlockTags.f_13029_)) {
            return Blocks.f_50062_.m_49966_();
        }
        if (originalTop.m_60713_(Blocks.f_220864_)) {
            return Blocks.f_220843_.m_49966_();
        }
        return Blocks.f_50493_.m_49966_();
    }

    /**
     * Keeps round(glyphCount × ritualRuinCompletion) glyphs, clamped to the glyph count; 40 glyphs
     * at 0.6 keep 24 and drop 16 chosen at random. Props are placed after the glyphs, so a prop
     * cell already holding a glyph gets the prop only if canPlaceDecoration accepts that glyph as
     * replaceable.
     */
    private static void placeBrokenRitual(ServerLevel level, BlockPos center, RandomSource random, RuinTemplate template) {
        List<RuinGlyph> glyphs = template.glyphs();
        int retainedCount = Math.max(0, Math.min(glyphs.size(), (int) Math.round(glyphs.size() * IModeFeatures.ritualRuinCompletion())));
        int missingCount = glyphs.size() - retainedCount;
        Set<Integer> missing = forcedMissingIndexes(random, glyphs.size(), missingCount);
        for (int i = 0; i < glyphs.size(); i++) {
            if (missing.contains(i)) {
                continue;
            }
            RuinGlyph glyphData = glyphs.get(i);
            Offset offset = glyphData.offset();
            BlockPos pos = center.m_7918_(offset.x(), 0, offset.z());
            // A glyph cell that fails the placement test is skipped rather than forced, so a ruin
            // can show fewer glyphs than the retained count.
            if (!canPlaceDecoration(level, pos)) {
                continue;
            }

            // The variant cycles 1 to 5 by glyph index, so neighbouring glyphs from one shape
            // alternate their look. The rotation follows the glyph's dominant direction from the
            // center.
            BlockState glyph = glyph(glyphData.colorIndex(), 1 + (i % 5)).get().m_49966_()
                    .m_61124_(ChalkGlyphBlock.FACING, Direction.UP)
                    .m_61124_(ChalkGlyphBlock.ROTATION, rotationForOffset(offset));
            level.m_7731_(pos, glyph, PLACE_FLAGS);
        }

        placeDecoration(level, center, new Offset(0, 0), ModBlocks.RITE_ANCHOR.get().m_49966_());
        for (RitualLayoutPoint point : template.trayPoints()) {
            Offset offset = componentOffset(template.layoutShape(), point);
            placeDecoration(level, center, offset, ModBlocks.OFFERING_TRAY.get().m_49966_());
        }
        for (RitualLayoutPoint point : template.brazierPoints()) {
            Offset offset = componentOffset(template.layoutShape(), point);
            // Braziers are placed with LIT set to false.
            placeDecoration(level, center, offset, ModBlocks.RITUAL_BRAZIER.get().m_49966_().m_61124_(RitualBrazierBlock.LIT, false));
        }
        if (template.emptySpiritJarNorth()) {
            Offset offset = componentOffset(template.layoutShape(), RitualLayoutPoint.NORTH);
            placeDecoration(level, center, offset, ModBlocks.SPIRIT_JAR.get().m_49966_());
        }
    }

    /**
     * Places at the floor Y, the same layer as the glyphs, and silently skips cells that fail
     * canPlaceDecoration.
     */
    private static void placeDecoration(ServerLevel level, BlockPos center, Offset offset, BlockState state) {
        BlockPos pos = center.m_7918_(offset.x(), 0, offset.z());
        if (canPlaceDecoration(level, pos)) {
            level.m_7731_(pos, state, PLACE_FLAGS);
        }
    }

    /**
     * Built on first use, then cached for the life of the class, so later registry changes are not
     * picked up. Registry signatures come first, skipping the four IDs with hand-made layouts,
     * then the manual templates are appended. Changing this order changes which template a seeded
     * chunk picks.
     */
    private static List<RuinTemplate> ritualTemplates() {
        if (ritualTemplates != null) {
            return ritualTemplates;
        }
        List<RuinTemplate> templates = new ArrayList<>();
        for (RitualSignature signature : RitualRegistry.signatures()) {
            if (hasManualTemplate(signature.id())) {
                continue;
            }
            RuinTemplate template = standardTemplate(signature);
            if (template != null) {
                templates.add(template);
            }
        }
        templates.add(exorcismTemplate());
        templates.add(familiarRevivalTemplate());
        templates.add(memoryOfDeathTemplate());
        templates.addAll(teleportTemplates());
        ritualTemplates = List.copyOf(templates);
        return ritualTemplates;
    }

    /**
     * Returns null when a signature uses a custom matcher, has no shapes, has a shape with no
     * sizes, or has a shape kind shapeOffsets cannot draw. Only the first listed size of each
     * shape is drawn.
     */
    private static RuinTemplate standardTemplate(RitualSignature signature) {
        if (signature.usesCustomMatcher() || signature.shapes().isEmpty()) {
            return null;
        }
        List<RuinShape> shapes = new ArrayList<>();
        for (RitualShapeRequirement requirement : signature.shapes()) {
            if (requirement.sizes().length == 0) {
                return null;
            }
            int size = requirement.sizes()[0];
            if (shapeOffsets(requirement.shape(), size).isEmpty()) {
                return null;
            }
            shapes.add(new RuinShape(colorIndex(requirement.color()), requirement.shape(), size));
        }

        Set<RitualLayoutPoint> trays = new LinkedHashSet<>();
        Set<RitualLayoutPoint> braziers = new LinkedHashSet<>();
        // Item requirements become offering trays and fire requirements become braziers; the sets
        // merge repeats at the same point, and other component kinds add nothing.
        for (RitualComponentRequirement component : signature.components()) {
            if (component instanceof RitualItemRequirement item) {
                trays.add(item.point());
            } else if (component instanceof RitualFireRequirement fire) {
                braziers.add(fire.point());
            }
        }

        // Clamps the signature's layout index into the shape list; for example, index 5 with two
        // shapes uses shape 1.
        int layoutIndex = Math.max(0, Math.min(signature.layoutShapeIndex(), shapes.size() - 1));
        return new RuinTemplate(signature.id(), List.copyOf(shapes), layoutIndex, Set.copyOf(trays), Set.copyOf(braziers), false);
    }

    /**
     * These IDs are skipped from the registry pass because ritualTemplates appends hand-built
     * templates for them; the teleport ID is replaced by four teleport_* variants.
     */
    private static boolean hasManualTemplate(String ritualId) {
        return "exorcism".equals(ritualId)
                || "familiar_revival".equals(ritualId)
                || "memory_of_death".equals(ritualId)
                || "teleport".equals(ritualId);
    }

    /**
     * Layout index 2 selects the size-9 circle, so the outer distance is 11. Trays sit at (0,11),
     * (-11,0) and (11,0), braziers at (±11,±11), and the spirit jar at (0,-11).
     */
    private static RuinTemplate exorcismTemplate() {
        return new RuinTemplate("exorcism",
                List.of(
                        new RuinShape(colorIndex("black"), RitualShape.CROSS, 3),
                        new RuinShape(colorIndex("yellow"), RitualShape.CIRCLE, 7),
                        new RuinShape(colorIndex("red"), RitualShape.CIRCLE, 9)
                ),
                2,
                Set.of(RitualLayoutPoint.SOUTH, RitualLayoutPoint.WEST, RitualLayoutPoint.EAST),
                Set.of(RitualLayoutPoint.NORTH_WEST, RitualLayoutPoint.NORTH_EAST, RitualLayoutPoint.SOUTH_WEST, RitualLayoutPoint.SOUTH_EAST),
                true);
    }

    /**
     * Layout index 0 is the size-7 circle, giving an outer distance of 9: trays at the four points
     * 9 blocks out, braziers at (-9,-9) and (9,-9).
     */
    private static RuinTemplate familiarRevivalTemplate() {
        return new RuinTemplate("familiar_revival",
                List.of(
                        new RuinShape(colorIndex("yellow"), RitualShape.CIRCLE, 7),
                        new RuinShape(colorIndex("yellow"), RitualShape.CROSS, 3)
                ),
                0,
                Set.of(RitualLayoutPoint.NORTH, RitualLayoutPoint.SOUTH, RitualLayoutPoint.WEST, RitualLayoutPoint.EAST),
                Set.of(RitualLayoutPoint.NORTH_WEST, RitualLayoutPoint.NORTH_EAST),
                false);
    }

    /**
     * Uses the same circle and cross as familiarRevivalTemplate, but in white, with trays only and
     * no braziers.
     */
    private static RuinTemplate memoryOfDeathTemplate() {
        return new RuinTemplate("memory_of_death",
                List.of(
                        new RuinShape(colorIndex("white"), RitualShape.CIRCLE, 7),
                        new RuinShape(colorIndex("white"), RitualShape.CROSS, 3)
                ),
                0,
                Set.of(RitualLayoutPoint.NORTH, RitualLayoutPoint.SOUTH, RitualLayoutPoint.EAST, RitualLayoutPoint.WEST),
                Set.of(),
                false);
    }

    private static List<RuinTemplate> teleportTemplates() {
        return List.of(
                teleportTemplate("teleport_coordinate", "cyan", "purple"),
                teleportTemplate("teleport_land", "purple", "cyan", "purple"),
                teleportTemplate("teleport_summon", "red", "purple"),
                teleportTemplate("teleport_resurrection", "red", "purple", "black")
        );
    }

    /**
     * Builds concentric circles of size 3, 5, 7 and so on, one per color from the inside out. The
     * largest is the layout shape, and with no trays or braziers only the anchor is added.
     */
    private static RuinTemplate teleportTemplate(String ritualId, String... colors) {
        List<RuinShape> shapes = new ArrayList<>();
        for (int i = 0; i < colors.length; i++) {
            shapes.add(new RuinShape(colorIndex(colors[i]), RitualShape.CIRCLE, 3 + i * 2));
        }
        return new RuinTemplate(ritualId, List.copyOf(shapes), Math.max(0, shapes.size() - 1), Set.of(), Set.of(), false);
    }

    /**
     * Shapes other than circle, square and cross yield no offsets, which standardTemplate treats
     * as unsupported.
     */
    private static List<Offset> shapeOffsets(RitualShape shape, int size) {
        List<BlockPos> positions = switch (shape) {
            case CIRCLE -> RitualCirclePattern.offsets(size);
            case SQUARE -> RitualSquarePattern.offsets(size);
            case CROSS -> RitualCrossPattern.offsets(size);
            default -> List.of();
        };
        return convertOffsets(positions);
    }

    /**
     * Keeps only the x and z of each pattern position, because ruins are flat on one floor Y.
     */
    private static List<Offset> convertOffsets(List<BlockPos> positions) {
        List<Offset> offsets = new ArrayList<>();
        for (BlockPos pos : positions) {
            offsets.add(new Offset(pos.m_123341_(), pos.m_123343_()));
        }
        return offsets;
    }

    /**
     * Draws random indexes until enough distinct ones are collected. The count is clamped to 0 and
     * the list size, so a size of 0 never reaches nextInt(0).
     */
    private static Set<Integer> forcedMissingIndexes(RandomSource random, int size, int requestedCount) {
        Set<Integer> missing = new HashSet<>();
        int count = Math.min(size, Math.max(0, requestedCount));
        while (missing.size() < count) {
            missing.add(random.m_188503_(size));
        }
        return missing;
    }

    /**
     * A cross layout uses fixed distances whatever its size (north 4, south 7, sides 5, with
     * negative z meaning north), and its inner points sit 1 or 2 blocks out.
     */
    private static Offset componentOffset(RuinShape layout, RitualLayoutPoint point) {
        if (layout.shape() == RitualShape.CROSS) {
            int north = 4;
            int south = 7;
            int side = 5;
            return switch (point) {
                case CENTER -> new Offset(0, 0);
                case NORTH -> new Offset(0, -north);
                case SOUTH -> new Offset(0, south);
                case EAST -> new Offset(side, 0);
                case WEST -> new Offset(-side, 0);
                case NORTH_EAST -> new Offset(side, -north);
                case NORTH_WEST -> new Offset(-side, -north);
                case SOUTH_EAST -> new Offset(side, south);
                case SOUTH_WEST -> new Offset(-side, south);
                case INNER_NORTH -> new Offset(0, -Math.max(1, 1));
                case INNER_SOUTH -> new Offset(0, Math.max(1, 2));
                case INNER_EAST -> new Offset(Math.max(1, 1), 0);
                case INNER_WEST -> new Offset(-Math.max(1, 1), 0);
            };
        }

        // Other shapes scale with size: a size 7 gives outer 9 and inner 3, and the max(1, …)
        // guards keep size 0 or 1 from collapsing points onto the center.
        int outer = Math.max(1, layout.size()) + 2;
        int inner = Math.max(1, layout.size() / 2);
        return switch (point) {
            case CENTER -> new Offset(0, 0);
            case NORTH -> new Offset(0, -outer);
            case SOUTH -> new Offset(0, outer);
            case EAST -> new Offset(outer, 0);
            case WEST -> new Offset(-outer, 0);
            case NORTH_EAST -> new Offset(outer, -outer);
            case NORTH_WEST -> new Offset(-outer, -outer);
            case SOUTH_EAST -> new Offset(outer, outer);
            case SOUTH_WEST -> new Offset(-outer, outer);
            case INNER_NORTH -> new Offset(0, -inner);
            case INNER_SOUTH -> new Offset(0, inner);
            case INNER_EAST -> new Offset(inner, 0);
            case INNER_WEST -> new Offset(-inner, 0);
        };
    }

    /**
     * The indexes must match the color order in glyph(); unknown names fall back to 0 and draw as
     * white.
     */
    private static int colorIndex(String color) {
        return switch (color) {
            case "white" -> 0;
            case "purple" -> 1;
            case "red" -> 2;
            case "yellow" -> 3;
            case "cyan" -> 4;
            case "black" -> 5;
            default -> 0;
        };
    }

    /**
     * Picks the axis with the larger distance from the center. Ties, including the center itself,
     * use the z branch: (4,4) gives 2 and (3,-5) gives 0.
     */
    private static int rotationForOffset(Offset offset) {
        if (Math.abs(offset.x()) > Math.abs(offset.z())) {
            return offset.x() > 0 ? 1 : 3;
        }
        return offset.z() > 0 ? 2 : 0;
    }

    private static BlockPos surfacePos(ServerLevel level, BlockPos column) {
        if (!level.m_46805_(column)) {
            return null;
        }
        return new BlockPos(
                column.m_123341_(),
                level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column.m_123341_(), column.m_123343_()),
                column.m_123343_());
    }

    /**
     * Requires a loaded position with no block entity, a replaceable fluid-free target, and a
     * fluid-free support whose top face passes m_60783_. The support must also be outside two
     * block tags and not hold water- or lava-tagged fluid.
     */
    private static boolean canPlaceDecoration(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        if (level.m_7702_(pos) != null) {
            return false;
        }
        BlockState target = level.m_8055_(pos);
        BlockState support = level.m_8055_(pos.m_7495_());
        return target.m_247087_()
                && target.m_60819_().m_76178_()
                && support.m_60819_().m_76178_()
                && !support.m_204336_(BlockTags.f_13106_)
                && !support.m_204336_(BlockTags.f_13035_)
                && !support.m_60819_().m_205070_(FluidTags.f_13131_)
                && !support.m_60819_().m_205070_(FluidTags.f_13132_)
                && support.m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    /**
     * Applies the same tests as canPlaceDecoration to a candle spot at the column's heightmap top.
     */
    private static boolean canPlaceCandle(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        if (level.m_7702_(pos) != null) {
            return false;
        }
        BlockState target = level.m_8055_(pos);
        BlockState support = level.m_8055_(pos.m_7495_());
        return target.m_247087_()
                && target.m_60819_().m_76178_()
                && support.m_60819_().m_76178_()
                && !support.m_204336_(BlockTags.f_13106_)
                && !support.m_204336_(BlockTags.f_13035_)
                && !support.m_60819_().m_205070_(FluidTags.f_13131_)
                && !support.m_60819_().m_205070_(FluidTags.f_13132_)
                && support.m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    /**
     * Four equally likely outcomes from nextInt(4).
     */
    private static Block randomCandle(RandomSource random) {
        return switch (random.m_188503_(4)) {
            case 0 -> Blocks.f_152483_;
            case 1 -> Blocks.f_152523_;
            case 2 -> Blocks.f_152524_;
            default -> Blocks.f_152482_;
        };
    }

    /**
     * Colors 0 to 4 map explicitly and anything else draws as black. Variants 1 to 4 map
     * explicitly and any other value gets variant 5.
     */
    private static RegistryObject<ChalkGlyphBlock> glyph(int color, int variant) {
        return switch (color) {
            case 0 -> switch (variant) {
                case 1 -> ModBlocks.WHITE_CHALK_GLYPH_1;
                case 2 -> ModBlocks.WHITE_CHALK_GLYPH_2;
                case 3 -> ModBlocks.WHITE_CHALK_GLYPH_3;
                case 4 -> ModBlocks.WHITE_CHALK_GLYPH_4;
                default -> ModBlocks.WHITE_CHALK_GLYPH_5;
            };
            case 1 -> switch (variant) {
                case 1 -> ModBlocks.PURPLE_CHALK_GLYPH_1;
                case 2 -> ModBlocks.PURPLE_CHALK_GLYPH_2;
                case 3 -> ModBlocks.PURPLE_CHALK_GLYPH_3;
                case 4 -> ModBlocks.PURPLE_CHALK_GLYPH_4;
                default -> ModBlocks.PURPLE_CHALK_GLYPH_5;
            };
            case 2 -> switch (variant) {
                case 1 -> ModBlocks.RED_CHALK_GLYPH_1;
                case 2 -> ModBlocks.RED_CHALK_GLYPH_2;
                case 3 -> ModBlocks.RED_CHALK_GLYPH_3;
                case 4 -> ModBlocks.RED_CHALK_GLYPH_4;
                default -> ModBlocks.RED_CHALK_GLYPH_5;
            };
            case 3 -> switch (variant) {
                case 1 -> ModBlocks.YELLOW_CHALK_GLYPH_1;
                case 2 -> ModBlocks.YELLOW_CHALK_GLYPH_2;
                case 3 -> ModBlocks.YELLOW_CHALK_GLYPH_3;
                case 4 -> ModBlocks.YELLOW_CHALK_GLYPH_4;
                default -> ModBlocks.YELLOW_CHALK_GLYPH_5;
            };
            case 4 -> switch (variant) {
                case 1 -> ModBlocks.CYAN_CHALK_GLYPH_1;
                case 2 -> ModBlocks.CYAN_CHALK_GLYPH_2;
                case 3 -> ModBlocks.CYAN_CHALK_GLYPH_3;
                case 4 -> ModBlocks.CYAN_CHALK_GLYPH_4;
                default -> ModBlocks.CYAN_CHALK_GLYPH_5;
            };
            default -> switch (variant) {
                case 1 -> ModBlocks.BLACK_CHALK_GLYPH_1;
                case 2 -> ModBlocks.BLACK_CHALK_GLYPH_2;
                case 3 -> ModBlocks.BLACK_CHALK_GLYPH_3;
                case 4 -> ModBlocks.BLACK_CHALK_GLYPH_4;
                default -> ModBlocks.BLACK_CHALK_GLYPH_5;
            };
        };
    }

    /**
     * Prefixes the message for the logger, whose {} placeholders take args; nothing is logged
     * unless the debug property was set at startup.
     */
    private static void debugLog(String message, Object... args) {
        if (DEBUG_AMBIENCE) {
            IMode.LOGGER.info("[iMode ambience] " + message, args);
        }
    }

    /**
     * Horizontal position relative to the ruin center; record equality lets the LinkedHashSets
     * merge repeated cells.
     */
    private record Offset(int x, int z) {
    }

    /**
     * Recomputes its pattern on every call rather than caching it.
     */
    private record RuinShape(int colorIndex, RitualShape shape, int size) {
        private List<Offset> offsets() {
            return shapeOffsets(shape, size);
        }
    }

    /**
     * Holds the glyph shapes, the index of the shape that sets prop distances, the tray and
     * brazier points, and whether a spirit jar goes at the north point.
     */
    private record RuinTemplate(
            String ritualId,
            List<RuinShape> shapes,
            int layoutShapeIndex,
            Set<RitualLayoutPoint> trayPoints,
            Set<RitualLayoutPoint> brazierPoints,
            boolean emptySpiritJarNorth
    ) {
        /**
         * Relies on at least one shape; every template built here has one, since standardTemplate
         * rejects empty lists.
         */
        private RuinShape layoutShape() {
            return shapes.get(Math.max(0, Math.min(layoutShapeIndex, shapes.size() - 1)));
        }

        /**
         * Order is shape by shape, then each pattern's order. Glyph indexes in placeBrokenRitual
         * depend on it for both variant choice and random removal.
         */
        private List<RuinGlyph> glyphs() {
            List<RuinGlyph> glyphs = new ArrayList<>();
            for (RuinShape shape : shapes) {
                for (Offset offset : shape.offsets()) {
                    glyphs.add(new RuinGlyph(shape.colorIndex(), offset));
                }
            }
            return glyphs;
        }

        /**
         * Union of every cell the ruin can write (center, glyphs, trays, braziers and jar), which
         * terraformOffsets expands for site checks.
         */
        private Set<Offset> requiredOffsets() {
            Set<Offset> offsets = new LinkedHashSet<>();
            offsets.add(new Offset(0, 0));
            for (RuinGlyph glyph : glyphs()) {
                offsets.add(glyph.offset());
            }
            for (RitualLayoutPoint point : trayPoints) {
                offsets.add(componentOffset(layoutShape(), point));
            }
            for (RitualLayoutPoint point : brazierPoints) {
                offsets.add(componentOffset(layoutShape(), point));
            }
            if (emptySpiritJarNorth) {
                offsets.add(componentOffset(layoutShape(), RitualLayoutPoint.NORTH));
            }
            return offsets;
        }
    }

    private record RuinGlyph(int colorIndex, Offset offset) {
    }

    /**
     * attempts counts how many times the chunk was found not ready.
     */
    private record PendingRuinChunk(ChunkPos chunkPos, int attempts) {
    }

    /**
     * skipped and failed build the same kind of record; only the reason text differs, and callers
     * only log it.
     */
    private record PlacementResult(boolean placed, BlockPos pos, String reason) {
        private static PlacementResult placed(BlockPos pos) {
            return new PlacementResult(true, pos, "placed");
        }

        private static PlacementResult skipped(String reason) {
            return new PlacementResult(false, null, reason);
        }

        private static PlacementResult failed(String reason) {
            return new PlacementResult(false, null, reason);
        }
    }

    // Persists which chunks were already processed and where ruins were placed.
    private static final class AmbienceData extends SavedData {
        /**
         * Name of the saved-data entry in the level's data storage.
         */
        private static final String DATA_NAME = "imode_overworld_ambience_chunks";
        private static final String CHUNKS = "Chunks";
        private static final String RUIN_CENTERS = "RuinCenters";

        /**
         * processedChunks holds packed ChunkPos longs, while ruinCenters holds packed BlockPos
         * longs decoded again in hasRuinWithin.
         */
        private final Set<Long> processedChunks = new HashSet<>();
        private final Set<Long> ruinCenters = new HashSet<>();

        /**
         * Loads the entry from storage, or creates an empty one if none exists.
         */
        private static AmbienceData get(ServerLevel level) {
            return level.m_8895_().m_164861_(AmbienceData::load, AmbienceData::new, DATA_NAME);
        }

        /**
         * A missing key reads as an empty long array, so data lacking either list loads with that
         * set empty.
         */
        private static AmbienceData load(CompoundTag tag) {
            AmbienceData data = new AmbienceData();
            for (long chunkKey : tag.m_128467_(CHUNKS)) {
                data.processedChunks.add(chunkKey);
            }
            for (long center : tag.m_128467_(RUIN_CENTERS)) {
                data.ruinCenters.add(center);
            }
            return data;
        }

        /**
         * Writes both sets as long arrays. HashSet iteration order is unspecified, so array order
         * can change between saves without changing the content.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            long[] chunks = new long[processedChunks.size()];
            int index = 0;
            for (long chunkKey : processedChunks) {
                chunks[index++] = chunkKey;
            }
            tag.m_128388_(CHUNKS, chunks);

            long[] centers = new long[ruinCenters.size()];
            index = 0;
            for (long center : ruinCenters) {
                centers[index++] = center;
            }
            tag.m_128388_(RUIN_CENTERS, centers);
            return tag;
        }

        private boolean isProcessed(ChunkPos chunkPos) {
            return processedChunks.contains(chunkPos.m_45588_());
        }

        /**
         * Flags the data dirty only when the chunk is new, avoiding needless saves.
         */
        private void markProcessed(ChunkPos chunkPos) {
            if (processedChunks.add(chunkPos.m_45588_())) {
                m_77762_();
            }
        }

        /**
         * Linear scan over every recorded center, comparing squared horizontal distance in long. A
         * center at (0,70,0) and pos (30,64,40) give 900 + 1600 = 2500, not under 50², so the site
         * is allowed.
         */
        private boolean hasRuinWithin(BlockPos pos, int radius) {
            long radiusSqr = (long) radius * radius;
            for (long packed : ruinCenters) {
                BlockPos other = BlockPos.m_122022_(packed);
                long dx = (long) other.m_123341_() - pos.m_123341_();
                long dz = (long) other.m_123343_() - pos.m_123343_();
                if (dx * dx + dz * dz < radiusSqr) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Stores the full packed position; two ruins share an entry only when their centers match
         * exactly.
         */
        private void recordRuin(BlockPos pos) {
            if (ruinCenters.add(pos.m_121878_())) {
                m_77762_();
            }
        }
    }
}
