/*
 * Runs a mirror puzzle inside the dungeon puzzle rooms tracked by DungeonAreaTracker, and seals
 * the storage blocks in each room until the puzzle is solved. While dungeons are enabled, the
 * level tick visits every puzzle room. Each living player inside gets one owned clone, placed at
 * the player's position reflected through the room's mirror center. The first clone that lands
 * close enough to the room's selected glyph solves the room. The glyph is picked the same way on
 * every tick, from the chalk glyph blocks in the room's lower layers or from a fixed fallback
 * list. Solving clears the door blocks, records the room as solved and removes the clones, after
 * which the break and right-click guards stop cancelling.
 */
package com.nortevia.worldgen;

import com.nortevia.IMode;
import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.registry.ModBlocks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * All members are static and are reached through the Forge event bus under mod id imode; the
 * private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DungeonPuzzleRoomEvents {
    // Block update flags used when clearing the door blocks.
    private static final int FLAGS = 50;
    /**
     * Applied as a modulo on the level's game time; at 1 every tick passes, and a larger value
     * would skip the ticks in between.
     */
    private static final int CHECK_INTERVAL_TICKS = 1;
    /**
     * The mirror center, clone height and clone bounds are offsets from the room's min corner; the
     * .5 values sit on block centers.
     */
    private static final double MIRROR_CENTER_LOCAL_X = 18.5;
    private static final double MIRROR_CENTER_LOCAL_Z = 18.5;
    private static final double CLONE_Y_LOCAL = 8.35;
    /**
     * Clamp box for the reflected clone: X spans 14.5 to 22.5 and Z spans 9.5 to 27.5 in local
     * coordinates.
     */
    private static final double CLONE_MIN_LOCAL_X = 14.5;
    private static final double CLONE_MAX_LOCAL_X = 22.5;
    private static final double CLONE_MIN_LOCAL_Z = 9.5;
    private static final double CLONE_MAX_LOCAL_Z = 27.5;
    /**
     * Glyph blocks more than 8 blocks above the room's minY are ignored as targets.
     */
    private static final int LOWER_GLYPH_MAX_LOCAL_Y = 8;
    /**
     * Compared against a squared distance so no square root is needed; 0.65 squared is 0.4225.
     */
    private static final double TARGET_RADIUS_SQR = 0.65D * 0.65D;
    /**
     * Used only when the room holds no recognised lower glyph; this list is not sorted, so its
     * index order is purple, red, cyan, golden, white.
     */
    private static final List<MirrorGlyphTarget> FALLBACK_TARGETS = List.of(
            new MirrorGlyphTarget("purple", 18.5D, 10.5D),
            new MirrorGlyphTarget("red", 18.5D, 12.5D),
            new MirrorGlyphTarget("cyan", 18.5D, 14.5D),
            new MirrorGlyphTarget("golden", 20.5D, 10.5D),
            new MirrorGlyphTarget("white", 16.5D, 10.5D)
    );

    private DungeonPuzzleRoomEvents() {}

    /**
     * HIGHEST priority lets the cancel happen before normal-priority listeners see the break. Only
     * storage blocks in an unsolved puzzle room are protected; other blocks in the room can still
     * be broken.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPuzzleRoomChestBreak(BlockEvent.BreakEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        Optional<DungeonAreaTracker.Area> area = DungeonAreaTracker.puzzleRoomContaining(level, event.getPos());

        if (area.isEmpty() || DungeonAreaTracker.isPuzzleRoomSolved(level, area.get())) {
            return;
        }

        BlockState state = level.m_8055_(event.getPos());

        if (isStorageBlock(state)) {
            event.setCanceled(true);
            warn(event.getPlayer(), "Solve the mirror puzzle before taking the chests.");
        }
    }

    /**
     * Same guard as the break handler, applied to clicks. Only main-hand clicks are checked, and
     * the cancelled click reports CONSUME as its result.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPuzzleRoomChestUse(PlayerInteractEvent.RightClickBlock event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Optional<DungeonAreaTracker.Area> area = DungeonAreaTracker.puzzleRoomContaining(level, event.getPos());

        if (area.isEmpty() || DungeonAreaTracker.isPuzzleRoomSolved(level, area.get())) {
            return;
        }

        BlockState state = level.m_8055_(event.getPos());

        if (isStorageBlock(state)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);
            warn(event.getEntity(), "The mirror seal keeps the chest closed until the puzzle is solved.");
        }
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (!IModeFeatures.dungeonsEnabled()) {
            return;
        }

        // Only the END phase continues, so each room is checked once per level tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (!(event.level instanceof ServerLevel level)) {
            return;
        }

        if (level.m_46467_() % CHECK_INTERVAL_TICKS != 0L) {
            return;
        }

        for (DungeonAreaTracker.Area area : DungeonAreaTracker.puzzleRooms(level)) {
            tickPuzzleRoom(level, area);
        }
    }

    /**
     * Handles one room per call. A solved room, or one with no living player inside, has its
     * clones removed. Otherwise each player's clone is mirrored and tested, and the first hit
     * solves the room and returns, so later players in the list are not processed.
     */
    private static void tickPuzzleRoom(ServerLevel level, DungeonAreaTracker.Area area) {
        if (DungeonAreaTracker.isPuzzleRoomSolved(level, area)) {
            discardPuzzleClones(level, area);
            return;
        }

        List<ServerPlayer> players = level.m_6907_().stream()
                .filter(player -> player.m_6084_())
                .filter(player -> area.contains(player.m_20183_()))
                .toList();

        if (players.isEmpty()) {
            discardPuzzleClones(level, area);
            return;
        }

        // The target is computed once per tick and shared by all players in the room.
        MirrorGlyphTarget target = selectedTarget(level, area);

        for (ServerPlayer player : players) {
            PlayerCloneEntity clone = findOrCreateClone(level, area, player, target);
            mirrorCloneFromPlayer(area, player, clone);

            if (isCloneOnTarget(area, clone, target)) {
                solvePuzzle(level, area, player, target);
                return;
            }
        }
    }

    /**
     * Searches the room box grown by 4 blocks for a living puzzle clone whose owner id matches
     * this player. If none exists, a new clone is spawned at the mirror center facing away from
     * the player's yaw, and only then does the player get the instruction message. The caller
     * moves the clone right afterwards, so the spawn position lasts only until the mirror step in
     * the same tick.
     */
    private static PlayerCloneEntity findOrCreateClone(ServerLevel level, DungeonAreaTracker.Area area, ServerPlayer player, MirrorGlyphTarget target) {
        Optional<PlayerCloneEntity> existing = level.m_6443_(
                PlayerCloneEntity.class,
                box(area).m_82400_(4.0D),
                candidate -> candidate.m_6084_()
                        && candidate.isPuzzleMirrorClone()
                        && candidate.getOwnerId().map(player.m_20148_()::equals).orElse(false)
        ).stream().findFirst();

        if (existing.isPresent()) {
            return existing.get();
        }

        PlayerCloneEntity clone = new PlayerCloneEntity(level, player.m_20148_());
        clone.makePuzzleMirrorClone(player);
        clone.m_7678_(
                area.minX() + MIRROR_CENTER_LOCAL_X,
                area.minY() + CLONE_Y_LOCAL,
                area.minZ() + MIRROR_CENTER_LOCAL_Z,
                player.m_146908_() + 180.0F,
                0.0F
        );
        level.m_7967_(clone);

        player.m_5661_(
                Component.m_237113_("Mirror puzzle: guide your inverted reflection onto the lower " + target.colorName() + " glyph.")
                        .m_130940_(ChatFormatting.LIGHT_PURPLE),
                true
        );

        return clone;
    }

    // Places the clone at the player's position reflected through the room's mirror center, clamped to the mirror area.
    private static void mirrorCloneFromPlayer(DungeonAreaTracker.Area area, ServerPlayer player, PlayerCloneEntity clone) {
        double centerX = area.minX() + MIRROR_CENTER_LOCAL_X;
        double centerZ = area.minZ() + MIRROR_CENTER_LOCAL_Z;

        // The reflection is center + (center - player). A player at local X 20 puts the clone at
        // 18.5 + (18.5 - 20) = 17, which lies inside 14.5 to 22.5 and is kept. A player at local Z
        // 30 gives 7, which is clamped up to 9.5.
        double targetX = Mth.m_14008_(
                centerX + (centerX - player.m_20185_()),
                area.minX() + CLONE_MIN_LOCAL_X,
                area.minX() + CLONE_MAX_LOCAL_X
        );

        double targetZ = Mth.m_14008_(
                centerZ + (centerZ - player.m_20189_()),
                area.minZ() + CLONE_MIN_LOCAL_Z,
                area.minZ() + CLONE_MAX_LOCAL_Z
        );

        // Height stays fixed relative to the room and does not follow the player.
        double targetY = area.minY() + CLONE_Y_LOCAL;

        // Offset from the clone's previous position, taken before the move and passed to m_20334_
        // with a Y of zero.
        double dx = targetX - clone.m_20185_();
        double dz = targetZ - clone.m_20189_();
        // The player's yaw turned by 180 degrees, so the reflection faces back toward the player.
        float mirroredYaw = Mth.m_14177_(player.m_146908_() + 180.0F);

        clone.m_21557_(true);
        clone.m_20242_(true);
        clone.m_20331_(true);
        clone.m_20334_(dx, 0.0D, dz);
        clone.m_7678_(targetX, targetY, targetZ, mirroredYaw, 0.0F);
        clone.m_5616_(mirroredYaw);
        clone.f_20883_ = mirroredYaw;
        clone.m_6853_(false);
    }

    /**
     * Horizontal check only; Y is ignored. For example, a clone 0.5 and 0.4 blocks from the glyph
     * center gives 0.25 + 0.16 = 0.41, which is within 0.4225 and counts as a hit.
     */
    private static boolean isCloneOnTarget(
            DungeonAreaTracker.Area area,
            PlayerCloneEntity clone,
            MirrorGlyphTarget target
    ) {
        double targetX = area.minX() + target.localX();
        double targetZ = area.minZ() + target.localZ();
        double dx = clone.m_20185_() - targetX;
        double dz = clone.m_20189_() - targetZ;

        return dx * dx + dz * dz <= TARGET_RADIUS_SQR;
    }

    private static void solvePuzzle(
            ServerLevel level,
            DungeonAreaTracker.Area area,
            Player solver,
            MirrorGlyphTarget target
    ) {
        // Counts the replaced door blocks for the log line.
        int opened = 0;

        // Scans every position in the box between the room's min and max corners.
        for (BlockPos pos : BlockPos.m_121976_(
                area.minX(), area.minY(), area.minZ(),
                area.maxX(), area.maxY(), area.maxZ()
        )) {
            BlockState state = level.m_8055_(pos);

            if (state.m_60713_(Blocks.f_50097_)) {
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), FLAGS);
                opened++;
            }
        }

        // Marked solved after the door is cleared, so later ticks and both chest guards take the
        // solved branch.
        DungeonAreaTracker.markPuzzleRoomSolved(level, area);
        discardPuzzleClones(level, area);

        level.m_5594_(
                null,
                area.center(),
                SoundEvents.f_11736_,
                SoundSource.BLOCKS,
                1.0F,
                1.35F
        );

        // Only players standing in the room get the opening message.
        for (ServerPlayer player : level.m_6907_()) {
            if (area.contains(player.m_20183_())) {
                player.m_5661_(
                        Component.m_237113_("The mirror door opens. The " + target.colorName() + " reflection accepts the path.")
                                .m_130940_(ChatFormatting.AQUA),
                        true
                );
            }
        }

        IMode.LOGGER.info(
                "Solved dungeon mirror puzzle room at {} by {}; target {}; removed {} light blue wool door blocks",
                area.center(),
                solver.m_6302_(),
                target.colorName(),
                opened
        );
    }

    /**
     * The index comes from a seed derived from the level and the room bounds. The same room
     * therefore picks the same target on every tick, as long as its glyph blocks stay unchanged.
     */
    private static MirrorGlyphTarget selectedTarget(ServerLevel level, DungeonAreaTracker.Area area) {
        List<MirrorGlyphTarget> targets = lowerGlyphTargets(level, area);

        if (targets.isEmpty()) {
            targets = FALLBACK_TARGETS;
        }

        // floorMod keeps the index within 0 to size-1 even for a negative seed; for example,
        // floorMod(-7, 5) = 3.
        int index = Math.floorMod(targetSeed(level, area), targets.size());
        return targets.get(index);
    }

    /**
     * Adds one target per matching block, so a color placed on several blocks appears several
     * times and is more likely to be picked.
     */
    private static List<MirrorGlyphTarget> lowerGlyphTargets(ServerLevel level, DungeonAreaTracker.Area area) {
        List<MirrorGlyphTarget> targets = new ArrayList<>();

        for (BlockPos pos : BlockPos.m_121976_(
                area.minX(), area.minY(), area.minZ(),
                area.maxX(), area.maxY(), area.maxZ()
        )) {
            int localY = pos.m_123342_() - area.minY();

            if (localY > LOWER_GLYPH_MAX_LOCAL_Y) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            ResourceLocation blockId = ForgeRegistries.BLOCKS.getKey(state.m_60734_());

            // Only blocks registered under the imode namespace are considered; a missing registry
            // key is skipped.
            if (blockId == null || !"imode".equals(blockId.m_135827_())) {
                continue;
            }

            String path = blockId.m_135815_();
            String colorName = glyphColorName(path);

            if (colorName == null) {
                continue;
            }

            targets.add(new MirrorGlyphTarget(
                    colorName,
                    pos.m_123341_() - area.minX() + 0.5D,
                    pos.m_123343_() - area.minZ() + 0.5D
            ));
        }

        // Sorting by color, then Z, then X makes the order independent of scan order, which keeps
        // the seeded index pointing at the same glyph.
        targets.sort(Comparator
                .comparing(MirrorGlyphTarget::colorName)
                .thenComparingDouble(MirrorGlyphTarget::localZ)
                .thenComparingDouble(MirrorGlyphTarget::localX)
        );

        return targets;
    }

    /**
     * Maps a block path prefix to the color name shown to players. Yellow glyphs are reported as
     * golden, and any other path returns null.
     */
    private static String glyphColorName(String blockPath) {
        if (blockPath.startsWith("red_chalk_glyph_")) {
            return "red";
        }

        if (blockPath.startsWith("cyan_chalk_glyph_")) {
            return "cyan";
        }

        if (blockPath.startsWith("yellow_chalk_glyph_")) {
            return "golden";
        }

        if (blockPath.startsWith("white_chalk_glyph_")) {
            return "white";
        }

        if (blockPath.startsWith("purple_chalk_glyph_")) {
            return "purple";
        }

        return null;
    }

    /**
     * Folds the value of level.m_7328_ and the six area bounds together with a multiply-by-31
     * hash; long overflow simply wraps. The XOR mixes the upper 32 bits into the lower half before
     * the int cast drops the upper half.
     */
    private static int targetSeed(ServerLevel level, DungeonAreaTracker.Area area) {
        long seed = level.m_7328_();
        seed = seed * 31L + area.minX();
        seed = seed * 31L + area.minY();
        seed = seed * 31L + area.minZ();
        seed = seed * 31L + area.maxX();
        seed = seed * 31L + area.maxY();
        seed = seed * 31L + area.maxZ();
        seed ^= seed >>> 32;
        return (int) seed;
    }

    /**
     * Removes every puzzle clone in the room box grown by 8 blocks, whatever its owner. This is a
     * wider margin than the 4-block search in findOrCreateClone.
     */
    private static void discardPuzzleClones(ServerLevel level, DungeonAreaTracker.Area area) {
        level.m_6443_(
                PlayerCloneEntity.class,
                box(area).m_82400_(8.0D),
                clone -> clone.isPuzzleMirrorClone()
        ).forEach(Entity::m_146870_);
    }

    /**
     * Area bounds are inclusive block coordinates, so 1 is added to each max to cover the last
     * block; minX 0 and maxX 36 give an X span of 0 to 37.
     */
    private static AABB box(DungeonAreaTracker.Area area) {
        return new AABB(
                area.minX(),
                area.minY(),
                area.minZ(),
                area.maxX() + 1.0D,
                area.maxY() + 1.0D,
                area.maxZ() + 1.0D
        );
    }

    /**
     * The three vanilla block constants plus the mod's witch chest are the blocks sealed until the
     * puzzle is solved.
     */
    private static boolean isStorageBlock(BlockState state) {
        return state.m_60713_(Blocks.f_50087_)
                || state.m_60713_(Blocks.f_50325_)
                || state.m_60713_(Blocks.f_50618_)
                || state.m_60713_(ModBlocks.WITCH_CHEST.get());
    }

    /**
     * Sends the message in red, with the same true second argument used for the puzzle hints.
     */
    private static void warn(Player player, String message) {
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Local coordinates are relative to the room's min corner; targets found by scanning add 0.5
     * so they land on the block center.
     */
    private record MirrorGlyphTarget(String colorName, double localX, double localZ) {
    }
}
