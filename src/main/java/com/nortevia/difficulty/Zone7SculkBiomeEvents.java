/*
 * Converts terrain in chunks that fall inside zone ZONE of DifficultyZoneManager, spreading the
 * work over server ticks so each level converts at most a fixed number of columns per tick. Chunk
 * positions enter WAITING_CHUNKS either from onChunkLoad or from a ring scan around players
 * standing in the zone. promoteWaitingChunks turns them into SculkChunkJob entries in ACTIVE_JOBS,
 * and processActiveJobs walks each job's 16x16 columns through sculkColumn. The string from
 * createKey ties the stages together: QUEUED_OR_ACTIVE blocks duplicates while a chunk is waiting
 * or active, and PROCESSED_THIS_SESSION blocks a finished chunk until onServerStopped clears all
 * state.
 */
package com.nortevia.difficulty;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Budgeted sculk conversion of overworld terrain in Zone 7 (zone index 6).
 *
 * - Zone 7 chunks are queued when they load.
 * - Loaded chunks around players standing in Zone 7 are queued as a fallback.
 * - Each tick a limited number of columns is converted.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Zone7SculkBiomeEvents {
	private static final boolean ENABLE_ZONE_7_SCULK = true;
	/**
	 * Zone index compared with DifficultyZoneManager.getZone and passed to its zone distance
	 * lookups.
	 */
	private static final int ZONE = 6;
	/**
	 * Work starts on the 20th counted tick: after 19 ticks the counter is 19 and the method
	 * returns, and on the next tick it reaches 20 and proceeds.
	 */
	private static final int START_DELAY_TICKS = 20;
	/**
	 * Chebyshev radius of the ring scan; 10 covers a 21x21 square of chunks around each player.
	 */
	private static final int PLAYER_SCAN_RADIUS_CHUNKS = 10;
	/**
	 * Cap on newly queued chunks per level per tick, shared by all players of that level in one
	 * scan.
	 */
	private static final int MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK = 48;
	/**
	 * Chunks beyond this many jobs stay in WAITING_CHUNKS until a slot frees.
	 */
	private static final int MAX_ACTIVE_JOBS_PER_LEVEL = 24;
	/**
	 * 768 columns equals three full chunks of 256 columns per level per tick.
	 */
	private static final int COLUMN_BUDGET_PER_LEVEL = 768;
	private static final int REPLACE_FLAGS = 50;

	/**
	 * Per-level FIFO of chunk positions waiting for a job slot, created lazily through
	 * computeIfAbsent.
	 */
	private static final Map<ResourceKey<Level>, Queue<ChunkPos>> WAITING_CHUNKS = new HashMap<>();
	private static final Map<ResourceKey<Level>, Queue<SculkChunkJob>> ACTIVE_JOBS = new HashMap<>();
	/**
	 * A key is removed whenever its chunk leaves both the waiting queue and the active jobs, which
	 * lets a dropped chunk be queued again.
	 */
	private static final Set<String> QUEUED_OR_ACTIVE = new HashSet<>();
	/**
	 * queueChunk refuses these keys until the server stops.
	 */
	private static final Set<String> PROCESSED_THIS_SESSION = new HashSet<>();
	private static int serverTickCounter;

	private Zone7SculkBiomeEvents() {
	}

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event) {
		// Only the END phase counts, so each server tick advances the counter once.
		if (!ENABLE_ZONE_7_SCULK || event.phase != TickEvent.Phase.END) {
			return;
		}

		serverTickCounter++;
		if (serverTickCounter < START_DELAY_TICKS) {
			return;
		}

		MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
		if (server == null) {
			return;
		}

		// The three stages run in this order, so a chunk found this tick can be promoted and start
		// converting in the same tick.
		for (ServerLevel level : server.m_129785_()) {
			if (level.m_46472_() != Level.f_46428_) {
				continue;
			}
			enqueueLoadedZone7PlayerChunks(level);
			promoteWaitingChunks(level);
			processActiveJobs(level);
		}
	}

	@SubscribeEvent
	public static void onChunkLoad(ChunkEvent.Load event) {
		if (!ENABLE_ZONE_7_SCULK || !(event.getLevel() instanceof ServerLevel level) || level.m_46472_() != Level.f_46428_) {
			return;
		}
		// Only LevelChunk instances are queued; any other chunk type from the event is ignored.
		if (event.getChunk() instanceof LevelChunk chunk) {
			ChunkPos chunkPos = chunk.m_7697_();
			if (!isZone7Chunk(level, chunkPos)) {
				return;
			}
			// Main path: capture Zone 7 chunks as they load, even if no player is currently standing there.
			queueChunk(level, WAITING_CHUNKS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>()), chunkPos);
		}
	}

	private static void enqueueLoadedZone7PlayerChunks(ServerLevel level) {
		Queue<ChunkPos> waiting = WAITING_CHUNKS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
		int added = 0;

		// Fallback: queue already loaded Zone 7 chunks in rings around players standing in Zone 7.
		for (ServerPlayer player : level.m_6907_()) {
			if (DifficultyZoneManager.getZone(level, player.m_20183_()) != ZONE) {
				continue;
			}
			ChunkPos center = player.m_146902_();
			// The added check in every loop stops the scan the moment the cap is reached; rings
			// grow outward so the nearest chunks are taken first.
			for (int radius = 0; radius <= PLAYER_SCAN_RADIUS_CHUNKS && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; radius++) {
				for (int dx = -radius; dx <= radius && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dx++) {
					for (int dz = -radius; dz <= radius && added < MAX_NEW_QUEUE_ENTRIES_PER_LEVEL_TICK; dz++) {
						// Only the border of each ring is visited; for radius 2, cells with both
						// dx and dz within -1..1 were already handled at smaller radii.
						if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
							continue;
						}
						ChunkPos chunkPos = new ChunkPos(center.f_45578_ + dx, center.f_45579_ + dz);
						// A null result means no loaded chunk at that position, and the position
						// is skipped.
						LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
						if (chunk == null || !isZone7Chunk(level, chunkPos)) {
							continue;
						}
						if (queueChunk(level, waiting, chunkPos)) {
							added++;
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true only for a newly queued chunk; the add on QUEUED_OR_ACTIVE doubles as the
	 * duplicate check, so a chunk already waiting or active returns false.
	 */
	private static boolean queueChunk(ServerLevel level, Queue<ChunkPos> waiting, ChunkPos chunkPos) {
		String key = createKey(level, chunkPos);
		if (PROCESSED_THIS_SESSION.contains(key) || !QUEUED_OR_ACTIVE.add(key)) {
			return false;
		}
		waiting.add(chunkPos);
		return true;
	}

	private static boolean isZone7Chunk(ServerLevel level, ChunkPos chunkPos) {
		return chunkIntersectsExactZone(level, chunkPos, ZONE);
	}

	/**
	 * Each polled chunk is checked again because it may have unloaded since it was queued; a
	 * failing chunk is dropped and its key released so a later load can queue it again.
	 */
	private static void promoteWaitingChunks(ServerLevel level) {
		Queue<SculkChunkJob> active = ACTIVE_JOBS.computeIfAbsent(level.m_46472_(), ignored -> new ArrayDeque<>());
		Queue<ChunkPos> waiting = WAITING_CHUNKS.get(level.m_46472_());
		if (waiting == null) {
			return;
		}
		while (active.size() < MAX_ACTIVE_JOBS_PER_LEVEL && !waiting.isEmpty()) {
			ChunkPos chunkPos = waiting.poll();
			LevelChunk chunk = level.m_7726_().m_7131_(chunkPos.f_45578_, chunkPos.f_45579_);
			if (chunk != null && isZone7Chunk(level, chunkPos)) {
				active.add(new SculkChunkJob(createKey(level, chunkPos), chunkPos));
			} else {
				QUEUED_OR_ACTIVE.remove(createKey(level, chunkPos));
			}
		}
	}

	/**
	 * Spends the column budget on jobs in FIFO order. With 768 columns, three fresh loaded jobs
	 * each use 256 and all finish; a job that uses up the budget mid-chunk stays at the head and
	 * resumes from its saved column next tick.
	 */
	private static void processActiveJobs(ServerLevel level) {
		Queue<SculkChunkJob> active = ACTIVE_JOBS.get(level.m_46472_());
		if (active == null || active.isEmpty()) {
			return;
		}
		int remainingBudget = COLUMN_BUDGET_PER_LEVEL;
		while (remainingBudget > 0 && !active.isEmpty()) {
			SculkChunkJob job = active.peek();
			// A job whose chunk has unloaded is dropped without being marked as processed, so the
			// chunk can be queued again when it loads.
			if (level.m_7726_().m_7131_(job.chunkPos.f_45578_, job.chunkPos.f_45579_) == null) {
				active.poll();
				QUEUED_OR_ACTIVE.remove(job.key());
				continue;
			}
			remainingBudget = job.process(level, remainingBudget);
			// An unfinished job means the budget ran out, so the loop stops here.
			if (!job.isDone()) {
				break;
			}
			active.poll();
			QUEUED_OR_ACTIVE.remove(job.key());
			// Only finished jobs are recorded, so an unloaded chunk dropped above can still be
			// redone later.
			PROCESSED_THIS_SESSION.add(job.key());
		}
	}

	/**
	 * The maps and sets are static, so without this reset a later server in the same process would
	 * inherit queued and processed keys.
	 */
	@SubscribeEvent
	public static void onServerStopped(ServerStoppedEvent event) {
		WAITING_CHUNKS.clear();
		ACTIVE_JOBS.clear();
		QUEUED_OR_ACTIVE.clear();
		PROCESSED_THIS_SESSION.clear();
		serverTickCounter = 0;
	}

	/**
	 * The level id prefix keeps equal chunk coordinates in different levels from sharing a key.
	 */
	private static String createKey(ServerLevel level, ChunkPos chunkPos) {
		return level.m_46472_().m_135782_() + "|" + chunkPos.m_45588_();
	}

	/**
	 * Cursor over one chunk's columns; localX advances fastest, then localZ, covering all 256
	 * columns before done is set.
	 */
	private static final class SculkChunkJob {
		private final String key;
		private final ChunkPos chunkPos;
		private int localX;
		private int localZ;
		private boolean done;

		private SculkChunkJob(String key, ChunkPos chunkPos) {
			this.key = key;
			this.chunkPos = chunkPos;
		}

		/**
		 * Returns the budget left, which processActiveJobs hands to the next job.
		 */
		private int process(ServerLevel level, int remainingBudget) {
			while (remainingBudget > 0 && !done) {
				int worldX = chunkPos.m_45604_() + localX;
				int worldZ = chunkPos.m_45605_() + localZ;
				Zone7SculkBiomeEvents.sculkColumn(level, worldX, worldZ);
				remainingBudget--;
				advance();
			}
			return remainingBudget;
		}

		/**
		 * After column (15, 15), localX wraps to 0 and localZ becomes 16, which sets done.
		 */
		private void advance() {
			localX++;
			if (localX >= 16) {
				localX = 0;
				localZ++;
			}
			if (localZ >= 16) {
				done = true;
			}
		}

		private boolean isDone() {
			return done;
		}

		private String key() {
			return key;
		}
	}

	/**
	 * Converts one column: the zone is checked at the column's x and z with Y from m_5736_, then
	 * blocks are scanned from 48 below surfaceY to 8 above the higher heightmap top, clamped to
	 * the level's height range.
	 */
	private static void sculkColumn(ServerLevel level, int x, int z) {
		BlockPos sample = new BlockPos(x, level.m_5736_(), z);
		if (DifficultyZoneManager.getZone(level, sample) != ZONE) {
			return;
		}

		// Both heightmaps give the Y just above the top block, so subtracting 1 yields the top
		// block; taking the higher one keeps blocks above surfaceY in range.
		int surfaceY = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
		int worldTopY = level.m_6924_(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
		int topY = Math.max(surfaceY, worldTopY);
		// A column with nothing at or above the minimum build height is skipped.
		if (topY < level.m_141937_()) {
			return;
		}

		// Example: surfaceY 70 and topY 90 give minY 22 and maxY 98, if both lie within the
		// level's height range.
		int minY = Math.max(level.m_141937_(), surfaceY - 48);
		int maxY = Math.min(topY + 8, level.m_151558_() - 1);
		boolean decorated = false;
		for (int y = minY; y <= maxY; y++) {
			BlockPos pos = new BlockPos(x, y, z);
			// Positions holding a block entity are never changed.
			if (level.m_7702_(pos) != null) {
				continue;
			}
			BlockState replacement = chooseSculkReplacement(level, pos, level.m_8055_(pos), surfaceY);
			if (replacement != null) {
				setIfDifferent(level, pos, replacement);
				// Decoration is tried once per column, above the first replaced block at or above
				// surfaceY.
				if (y >= surfaceY && !decorated) {
					decorateSurface(level, pos.m_7494_(), x, z, surfaceY);
					decorated = true;
				}
			}
		}
	}

	/**
	 * Returns the new state, or null to keep the block. Checks run in order, so air and blocks
	 * whose m_60800_ value is negative are excluded before any list is consulted.
	 */
	private static BlockState chooseSculkReplacement(ServerLevel level, BlockPos pos, BlockState state, int surfaceY) {
		Block block = state.m_60734_();
		FluidState fluid = state.m_60819_();

		if (state.m_60795_() || state.m_60800_(level, pos) < 0.0F) {
			return null;
		}

		// Blocks holding any fluid, as well as water and lava blocks, are turned into sculk too.
		if (!fluid.m_76178_() || block == Blocks.f_49990_ || block == Blocks.f_49991_) {
			return Blocks.f_220855_.m_49966_();
		}

		// Matches every block registered under namespace imode whose path starts with
		// purple_burnt_.
		if (isPurpleBurntBiomeBlock(block)) {
			return Blocks.f_220855_.m_49966_();
		}

		// Listed terrain blocks become sculk.
		if (block == Blocks.f_50440_
				|| block == Blocks.f_50493_
				|| block == Blocks.f_50546_
				|| block == Blocks.f_152549_
				|| block == Blocks.f_50599_
				|| block == Blocks.f_50195_
				|| block == Blocks.f_152544_
				|| block == Blocks.f_220864_
				|| block == Blocks.f_220843_
				|| block == Blocks.f_50093_) {
			return Blocks.f_220855_.m_49966_();
		}

		if (block == Blocks.f_50069_ || block == Blocks.f_50334_ || block == Blocks.f_50228_
				|| block == Blocks.f_50122_ || block == Blocks.f_152550_ || block == Blocks.f_152551_
				|| block == Blocks.f_152496_ || block == Blocks.f_152497_ || block == Blocks.f_152537_
				|| block == Blocks.f_50129_ || block == Blocks.f_49992_ || block == Blocks.f_49993_
				|| block == Blocks.f_49994_ || block == Blocks.f_50062_ || block == Blocks.f_50394_) {
			return Blocks.f_220855_.m_49966_();
		}

		// Leaves, logs and wood become sculk.
		if (block instanceof LeavesBlock
				|| block == Blocks.f_49999_ || block == Blocks.f_50000_ || block == Blocks.f_50001_
				|| block == Blocks.f_50002_ || block == Blocks.f_50003_ || block == Blocks.f_50004_
				|| block == Blocks.f_220832_ || block == Blocks.f_271170_ || block == Blocks.f_50011_
				|| block == Blocks.f_50012_ || block == Blocks.f_50013_ || block == Blocks.f_50014_
				|| block == Blocks.f_50015_ || block == Blocks.f_50043_ || block == Blocks.f_220836_
				|| block == Blocks.f_271348_) {
			return Blocks.f_220855_.m_49966_();
		}

		// Listed plants are cleared to air.
		if (block == Blocks.f_50034_ || block == Blocks.f_50359_ || block == Blocks.f_50035_
				|| block == Blocks.f_50360_ || block == Blocks.f_50036_ || block == Blocks.f_50191_
				|| block == Blocks.f_50037_ || block == Blocks.f_50038_ || block == Blocks.f_50575_
				|| block == Blocks.f_50576_ || block == Blocks.f_50567_) {
			return Blocks.f_50016_.m_49966_();
		}

		// Any block not listed is kept.
		return null;
	}

	private static boolean isPurpleBurntBiomeBlock(Block block) {
		ResourceLocation key = ForgeRegistries.BLOCKS.getKey(block);
		// A null registry key makes the check false.
		return key != null && "imode".equals(key.m_135827_()) && key.m_135815_().startsWith("purple_burnt_");
	}

	/**
	 * Places at most one block on the air position above the replaced block; an occupied position
	 * gets nothing.
	 */
	private static void decorateSurface(ServerLevel level, BlockPos airPos, int x, int z, int surfaceY) {
		if (!level.m_8055_(airPos).m_60795_()) {
			return;
		}
		int roll = decorationRoll(level, x, z, surfaceY);
		BlockState decoration = null;
		// The roll lies in [0, 100000): 0..449 gives f_152500_, 450..504 gives f_220858_, 505..559
		// gives f_220857_, and the rest gives nothing, which is 0.45%, 0.055% and 0.055% of
		// columns.
		if (roll < 450) {
			decoration = Blocks.f_152500_.m_49966_();
		} else if (roll < 505) {
			decoration = Blocks.f_220858_.m_49966_();
		} else if (roll < 560) {
			decoration = Blocks.f_220857_.m_49966_();
		}

		if (decoration != null) {
			setIfDifferent(level, airPos, decoration);
		}
	}

	// Deterministic per-column roll in [0, 100000) derived from the world seed and position.
	private static int decorationRoll(ServerLevel level, int x, int z, int surfaceY) {
		long hash = level.m_7328_();
		hash ^= (long) x * -7046029254386353131L;
		hash ^= Long.rotateLeft((long) z * -4417276706812531889L, 21);
		// Because surfaceY is mixed in, a column whose surface height changes gets a different
		// roll; equal seed, x, z and surfaceY always give the same roll.
		hash ^= Long.rotateLeft((long) surfaceY * 1609587929392839161L, 42);
		hash ^= hash >>> 33;
		hash *= -49064778989728563L;
		hash ^= hash >>> 33;
		hash *= -4265267296055464877L;
		hash ^= hash >>> 33;
		// floorMod keeps the result non-negative even when the hash is negative.
		return Math.floorMod(hash, 100_000);
	}

	/**
	 * True when the chunk's square overlaps the ring between zoneStartDistance and zoneEndDistance
	 * around the position from m_220360_: the nearest point must lie within the outer radius and
	 * the farthest corner beyond the inner one. Example: spawn (0, 0), chunk 0..15 gives max 450,
	 * so a zone starting at 1000 (1000000 squared) is not hit.
	 */
	private static boolean chunkIntersectsExactZone(ServerLevel level, ChunkPos chunkPos, int zone) {
		BlockPos spawn = level.m_220360_();
		int minX = chunkPos.m_45604_();
		int minZ = chunkPos.m_45605_();
		int maxX = chunkPos.m_45608_();
		int maxZ = chunkPos.m_45609_();

		double minDistanceSquared = distanceSquaredToRectangle(spawn.m_123341_(), spawn.m_123343_(), minX, minZ, maxX, maxZ);
		double maxDistanceSquared = Math.max(
				Math.max(distanceSquared(spawn.m_123341_(), spawn.m_123343_(), minX, minZ), distanceSquared(spawn.m_123341_(), spawn.m_123343_(), maxX, minZ)),
				Math.max(distanceSquared(spawn.m_123341_(), spawn.m_123343_(), minX, maxZ), distanceSquared(spawn.m_123341_(), spawn.m_123343_(), maxX, maxZ))
		);

		double zoneStart = DifficultyZoneManager.zoneStartDistance(zone);
		double zoneEnd = DifficultyZoneManager.zoneEndDistance(zone);
		return maxDistanceSquared >= zoneStart * zoneStart && minDistanceSquared <= zoneEnd * zoneEnd;
	}

	/**
	 * Each axis contributes only the gap outside its range, so a point inside the rectangle gives
	 * 0.
	 */
	private static double distanceSquaredToRectangle(int x, int z, int minX, int minZ, int maxX, int maxZ) {
		double dx = 0.0;
		if (x < minX) {
			dx = minX - x;
		} else if (x > maxX) {
			dx = x - maxX;
		}
		double dz = 0.0;
		if (z < minZ) {
			dz = minZ - z;
		} else if (z > maxZ) {
			dz = z - maxZ;
		}
		return dx * dx + dz * dz;
	}

	private static double distanceSquared(int x0, int z0, int x1, int z1) {
		double dx = x1 - x0;
		double dz = z1 - z0;
		return dx * dx + dz * dz;
	}

	private static long mix64(long value) {
		value ^= value >>> 30;
		value *= -4658895280553007687L;
		value ^= value >>> 27;
		value *= -7723592293110705685L;
		value ^= value >>> 31;
		return value;
	}

	/**
	 * Compares blocks only, not full states, so a position already holding the replacement's block
	 * is not rewritten on a repeat pass.
	 */
	private static void setIfDifferent(ServerLevel level, BlockPos pos, BlockState replacement) {
		BlockState oldState = level.m_8055_(pos);
		if (!oldState.m_60713_(replacement.m_60734_())) {
			level.m_7731_(pos, replacement, REPLACE_FLAGS);
		}
	}
}
