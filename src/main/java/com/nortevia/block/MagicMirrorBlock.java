/*
 * Defines a mirror block whose shape follows its facing, and which, on the server, plays a reveal
 * animation when used and moves players between ordinary dimensions and a dungeon dimension.
 * Outside a dungeon, main-hand clicks are counted in the player's persistent data under a key
 * built from the dimension and the mirror position. The eighth click resets the count and calls
 * enterDungeon, which asks the room generator for a fresh dungeon, saves the player's position and
 * rotation, and teleports them. Inside a dungeon, a click calls leaveDungeon, which reads those
 * saved values back through returnLevel and teleports the player home.
 */
package com.nortevia.block;

import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.registry.ModDimensions;
import com.nortevia.worldgen.DungeonDimensionRoomGenerator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import software.bernie.geckolib.animatable.GeoBlockEntity;

public class MagicMirrorBlock extends DirectionalGeoBlock {
    /**
     * Shapes are in sixteenths of a block: each is a panel 10 wide, 16 high and 5 deep set against
     * one side of the cell, e.g. NORTH_SHAPE spans z 10 to 15, the south edge.
     */
    private static final VoxelShape NORTH_SHAPE = m_49796_(3.0, 0.0, 10.0, 13.0, 16.0, 15.0);
    private static final VoxelShape SOUTH_SHAPE = m_49796_(3.0, 0.0, 1.0, 13.0, 16.0, 6.0);
    private static final VoxelShape EAST_SHAPE = m_49796_(1.0, 0.0, 3.0, 6.0, 16.0, 13.0);
    private static final VoxelShape WEST_SHAPE = m_49796_(10.0, 0.0, 3.0, 15.0, 16.0, 13.0);
    /**
     * The full counter key appends the dimension id, an underscore and the mirror position packed
     * as a long.
     */
    private static final String MIRROR_CLICKS_PREFIX = "iModeMirrorClicks_";
    private static final int DUNGEON_ENTRY_CLICKS = 8;
    /**
     * Return-point keys are written by storeReturnPoint and read by leaveDungeon and returnLevel;
     * they last between clicks because they live in the player's persistent data.
     */
    private static final String RETURN_DIMENSION_TAG = "iModeDungeonReturnDimension";
    private static final String RETURN_X_TAG = "iModeDungeonReturnX";
    private static final String RETURN_Y_TAG = "iModeDungeonReturnY";
    private static final String RETURN_Z_TAG = "iModeDungeonReturnZ";
    private static final String RETURN_Y_ROT_TAG = "iModeDungeonReturnYRot";
    private static final String RETURN_X_ROT_TAG = "iModeDungeonReturnXRot";

    public MagicMirrorBlock(BlockBehaviour.Properties properties) {
        // SOUTH_SHAPE is handed to the parent as a default, while both shape overrides below
        // choose by facing.
        super(properties, SOUTH_SHAPE);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeForFacing(state);
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return shapeForFacing(state);
    }

    private static VoxelShape shapeForFacing(BlockState state) {
        // States without FACING fall back to the south panel instead of failing on the property
        // lookup.
        if (!state.m_61138_(FACING)) {
            return SOUTH_SHAPE;
        }
        Direction direction = state.m_61143_(FACING);
        return switch (direction) {
            case NORTH -> NORTH_SHAPE;
            case EAST -> EAST_SHAPE;
            case WEST -> WEST_SHAPE;
            // Any facing other than north, east or west gets the south panel.
            default -> SOUTH_SHAPE;
        };
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The reveal animation runs on every server-side use from either hand, whether or not the
        // click goes on to count or teleport.
        if (!level.m_5776_() && level.m_7702_(pos) instanceof GeoBlockEntity geoBlockEntity) {
            geoBlockEntity.triggerAnim("main", "mirror_reveal");
        }
        // Teleporting needs the server-side level and player, and the main-hand check keeps one
        // right-click from counting twice when both hands are processed.
        if (!level.m_5776_() && level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer && hand == InteractionHand.MAIN_HAND) {
            if (ModDimensions.isDungeon(serverLevel)) {
                MagicMirrorBlock.leaveDungeon(serverLevel, serverPlayer, pos);
            } else {
                // Clicks are counted per player, per dimension and per mirror position
                String clickKey = MIRROR_CLICKS_PREFIX + serverLevel.m_46472_().m_135782_() + "_" + pos.m_121878_();
                // A missing key reads as 0, so the first click yields 1; clicks 1 to 7 are stored
                // and shown as progress, e.g. the seventh shows 7/8.
                int clicks = serverPlayer.getPersistentData().m_128451_(clickKey) + 1;
                if (clicks >= DUNGEON_ENTRY_CLICKS) {
                    // The counter is cleared before entry is attempted, so even a refused entry
                    // needs eight new clicks.
                    serverPlayer.getPersistentData().m_128405_(clickKey, 0);
                    MagicMirrorBlock.enterDungeon(serverLevel, serverPlayer, pos);
                } else {
                    serverPlayer.getPersistentData().m_128405_(clickKey, clicks);
                    // Passing true shows the progress text on the action bar rather than in chat.
                    serverPlayer.m_5661_(Component.m_237113_("The mirror opens: " + clicks + "/" + DUNGEON_ENTRY_CLICKS).m_130940_(ChatFormatting.DARK_PURPLE), true);
                }
            }
        }
        // The click counts as handled on both client and server.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    /**
     * A missing dungeon level or a refused generation only messages the player and returns before
     * anything is written, so any earlier return point stays intact.
     */
    private static void enterDungeon(ServerLevel originLevel, ServerPlayer player, BlockPos mirrorPos) {
        ServerLevel dungeon = originLevel.m_7654_().m_129880_(ModDimensions.DUNGEON);
        if (dungeon == null) {
            player.m_5661_(Component.m_237113_("The mirror has no dungeon to open.").m_130940_(ChatFormatting.RED), false);
            return;
        }
        if (!DungeonDimensionRoomGenerator.beginFreshDungeon(dungeon)) {
            player.m_5661_(Component.m_237113_("The dungeon refuses to form.").m_130940_(ChatFormatting.RED), false);
            return;
        }
        // The return point is saved only once the dungeon is ready, and before the teleport, so it
        // captures the player's spot in the origin level.
        MagicMirrorBlock.storeReturnPoint(originLevel, player);
        BlockPos entry = DungeonDimensionRoomGenerator.entryFeetPos();
        originLevel.m_5594_(null, mirrorPos, SoundEvents.f_11852_, SoundSource.BLOCKS, 1.0f, 0.55f);
        // Departure effects play at the mirror in the origin level, and arrival effects play at
        // the entry point in the dungeon.
        originLevel.m_8767_(ParticleTypes.f_123760_, (double)mirrorPos.m_123341_() + 0.5, (double)mirrorPos.m_123342_() + 1.0, (double)mirrorPos.m_123343_() + 0.5, 90, 0.45, 0.9, 0.45, 0.18);
        // Centres the player on the entry block in x and z and keeps their current rotation.
        player.m_8999_(dungeon, (double)entry.m_123341_() + 0.5, (double)entry.m_123342_(), (double)entry.m_123343_() + 0.5, player.m_146908_(), player.m_146909_());
        // Clearing fall distance after the move keeps height gathered before the teleport from
        // turning into fall damage on arrival.
        player.f_19789_ = 0.0f;
        dungeon.m_5594_(null, entry, SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.25f);
        dungeon.m_8767_(ParticleTypes.f_123789_, (double)entry.m_123341_() + 0.5, (double)entry.m_123342_() + 1.0, (double)entry.m_123343_() + 0.5, 90, 0.45, 0.9, 0.45, 0.08);
    }

    /**
     * Each saved value is read on its own: a missing position key falls back to the return level's
     * shared spawn, centred in x and z, and a missing rotation key keeps the player's current
     * facing.
     */
    private static void leaveDungeon(ServerLevel dungeon, ServerPlayer player, BlockPos mirrorPos) {
        ServerLevel returnLevel = MagicMirrorBlock.returnLevel(dungeon, player);
        double x = player.getPersistentData().m_128441_(RETURN_X_TAG) ? player.getPersistentData().m_128459_(RETURN_X_TAG) : (double)returnLevel.m_220360_().m_123341_() + 0.5;
        double y = player.getPersistentData().m_128441_(RETURN_Y_TAG) ? player.getPersistentData().m_128459_(RETURN_Y_TAG) : (double)returnLevel.m_220360_().m_123342_();
        double z = player.getPersistentData().m_128441_(RETURN_Z_TAG) ? player.getPersistentData().m_128459_(RETURN_Z_TAG) : (double)returnLevel.m_220360_().m_123343_() + 0.5;
        float yRot = player.getPersistentData().m_128441_(RETURN_Y_ROT_TAG) ? player.getPersistentData().m_128457_(RETURN_Y_ROT_TAG) : player.m_146908_();
        float xRot = player.getPersistentData().m_128441_("iModeDungeonReturnXRot") ? player.getPersistentData().m_128457_("iModeDungeonReturnXRot") : player.m_146909_();
        dungeon.m_5594_(null, mirrorPos, SoundEvents.f_11852_, SoundSource.BLOCKS, 1.0f, 0.8f);
        dungeon.m_8767_(ParticleTypes.f_123760_, (double)mirrorPos.m_123341_() + 0.5, (double)mirrorPos.m_123342_() + 1.0, (double)mirrorPos.m_123343_() + 0.5, 90, 0.45, 0.9, 0.45, 0.18);
        player.m_8999_(returnLevel, x, y, z, yRot, xRot);
        player.f_19789_ = 0.0f;
        // The arrival sound plays at the block that contains the return coordinates.
        returnLevel.m_5594_(null, BlockPos.m_274561_(x, y, z), SoundEvents.f_11852_, SoundSource.PLAYERS, 1.0f, 1.25f);
        returnLevel.m_8767_(ParticleTypes.f_123789_, x, y + 1.0, z, 70, 0.35, 0.75, 0.35, 0.08);
    }

    /**
     * Stores the dimension id as a string, the exact position as doubles and the rotation as
     * floats, overwriting the values from any earlier trip.
     */
    private static void storeReturnPoint(ServerLevel originLevel, ServerPlayer player) {
        player.getPersistentData().m_128359_(RETURN_DIMENSION_TAG, originLevel.m_46472_().m_135782_().toString());
        player.getPersistentData().m_128347_(RETURN_X_TAG, player.m_20185_());
        player.getPersistentData().m_128347_(RETURN_Y_TAG, player.m_20186_());
        player.getPersistentData().m_128347_(RETURN_Z_TAG, player.m_20189_());
        player.getPersistentData().m_128350_(RETURN_Y_ROT_TAG, player.m_146908_());
        player.getPersistentData().m_128350_(RETURN_X_ROT_TAG, player.m_146909_());
    }

    /**
     * Rejects a saved id that does not parse, that names no loaded level, or that names a dungeon
     * level.
     */
    private static ServerLevel returnLevel(ServerLevel dungeon, ServerPlayer player) {
        ResourceKey<Level> dimension;
        ServerLevel level;
        ResourceLocation id = ResourceLocation.m_135820_(player.getPersistentData().m_128461_(RETURN_DIMENSION_TAG));
        if (id != null && (level = dungeon.m_7654_().m_129880_(dimension = ResourceKey.m_135785_(Registries.f_256858_, id))) != null && !ModDimensions.isDungeon(level)) {
            return level;
        }
        // Falls back to the overworld, or to the dungeon itself only if the overworld is not
        // loaded, so the result is never null.
        ServerLevel fallback = dungeon.m_7654_().m_129880_(Level.f_46428_);
        return fallback == null ? dungeon : fallback;
    }

    /**
     * Places a clone tied to the player's UUID two blocks from the mirror, opposite the player's
     * horizontal facing, turned 180 degrees from the player's yaw; effects and the chat message
     * follow only if the level accepts the entity.
     */
    private static void spawnHostileMirrorClone(ServerLevel level, ServerPlayer player, BlockPos mirrorPos) {
        PlayerCloneEntity clone = new PlayerCloneEntity(level, player.m_20148_());
        Direction behind = player.m_6350_().m_122424_();
        BlockPos spawn = mirrorPos.m_5484_(behind, 2);
        clone.m_7678_((double)spawn.m_123341_() + 0.5, (double)spawn.m_123342_(), (double)spawn.m_123343_() + 0.5, player.m_146908_() + 180.0f, 0.0f);
        clone.makeHostileMirrorClone(player);
        if (level.m_7967_(clone)) {
            level.m_5594_(null, mirrorPos, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.8f, 0.65f);
            level.m_8767_(ParticleTypes.f_123760_, (double)mirrorPos.m_123341_() + 0.5, (double)mirrorPos.m_123342_() + 1.0, (double)mirrorPos.m_123343_() + 0.5, 80, 0.35, 0.8, 0.35, 0.12);
            player.m_5661_(Component.m_237113_("The mirror spits your reflection back at you.").m_130940_(ChatFormatting.DARK_RED), false);
        }
    }
}
