/*
 * Runs a coffin block that a player opens or closes by sneak-using it and lies in by using it
 * while it is open, which closes the lid and holds the player in a sleeping pose. Each rest is
 * queued in a static list shared by the use handler, the occupancy check and the server tick
 * handler. For 100 ticks the tick handler keeps putting the player back in the pose. After that,
 * if the player is still lying at the spot, it skips daytime to nightfall and wakes the player.
 * Outline and collision shapes are chosen by the axis of the facing.
 */
package com.nortevia.block;

import com.nortevia.block.entity.IModeGeoBlockEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class WitchCoffinBlock extends DirectionalGeoBlock {

    /**
     * Lid state. It is false in the default state and on placement, sneak-use flips it, and lying
     * down or a pending rest forces it back to false.
     */
    public static final BooleanProperty OPEN = BooleanProperty.m_61465_("open");
    /**
     * Coordinates are in sixteenths of a block and run far past the 0–16 cell along the long axis
     * (-19.2 to 35.2), so one block position covers the whole coffin. The north/south outline is
     * also handed to the parent constructor.
     */
    private static final VoxelShape NORTH_SOUTH_OUTLINE = Block.m_49796_(-3.5D, 0.0D, -19.2D, 19.5D, 13.4D, 35.2D);
    private static final VoxelShape EAST_WEST_OUTLINE = Block.m_49796_(-19.2D, 0.0D, -3.5D, 35.2D, 13.4D, 19.5D);
    /**
     * Union of a 2.5-high floor and four 3-thick walls 10.5 high, leaving a hollow inside (x
     * -0.5..16.5, z -16.2..32.2) where the player lies.
     */
    private static final VoxelShape NORTH_SOUTH_COLLISION = Shapes.m_83124_(
            Block.m_49796_(-3.5D, 0.0D, -19.2D, 19.5D, 2.5D, 35.2D),
            Block.m_49796_(-3.5D, 0.0D, -19.2D, -0.5D, 10.5D, 35.2D),
            Block.m_49796_(16.5D, 0.0D, -19.2D, 19.5D, 10.5D, 35.2D),
            Block.m_49796_(-0.5D, 0.0D, -19.2D, 16.5D, 10.5D, -16.2D),
            Block.m_49796_(-0.5D, 0.0D, 32.2D, 16.5D, 10.5D, 35.2D)
    );
    /**
     * The same five boxes with x and z swapped, for coffins facing east or west.
     */
    private static final VoxelShape EAST_WEST_COLLISION = Shapes.m_83124_(
            Block.m_49796_(-19.2D, 0.0D, -3.5D, 35.2D, 2.5D, 19.5D),
            Block.m_49796_(-19.2D, 0.0D, -3.5D, 35.2D, 10.5D, -0.5D),
            Block.m_49796_(-19.2D, 0.0D, 16.5D, 35.2D, 10.5D, 19.5D),
            Block.m_49796_(-19.2D, 0.0D, -0.5D, -16.2D, 10.5D, 16.5D),
            Block.m_49796_(32.2D, 0.0D, -0.5D, 35.2D, 10.5D, 16.5D)
    );
    /**
     * Both offsets must match between forceCoffinSleepPose and the distance check in onServerTick,
     * or a player who never moved would fail the stayed-in-coffin test.
     */
    private static final double SLEEP_VERTICAL_OFFSET = 0.19D;
    private static final double SLEEP_HEAD_OFFSET = 0.15D;
    /**
     * With the usual 20 ticks per second this is 5 seconds in the coffin before waking.
     */
    private static final int REST_DELAY_TICKS = 100;
    /**
     * Pending rests for every dimension and coffin. layPlayerInCoffin appends to it,
     * hasSleepingPlayerInCoffin reads it, and only onServerTick removes entries.
     */
    private static final List<PendingCoffinRest> PENDING_RESTS = new ArrayList<>();

    public WitchCoffinBlock(BlockBehaviour.Properties properties) {
        super(properties, NORTH_SOUTH_OUTLINE);
        this.m_49959_(this.m_49966_().m_61124_(OPEN, false));
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // A null from the parent means placement is refused, so it is passed through untouched.
        BlockState state = super.m_5573_(context);

        return state == null ? null : state.m_61124_(OPEN, false);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Falls back to SOUTH if the state lacks FACING. EAST and WEST lie on the X axis and get
        // the rotated shape.
        Direction facing = state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.SOUTH;

        return facing.m_122434_() == Direction.Axis.X ? EAST_WEST_OUTLINE : NORTH_SOUTH_OUTLINE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.SOUTH;

        return facing.m_122434_() == Direction.Axis.X ? EAST_WEST_COLLISION : NORTH_SOUTH_COLLISION;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // The off-hand call returns PASS so a single click cannot toggle the lid twice.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        // The client only reports success. Every state change happens in the server-side pass
        // below.
        if (level.m_5776_()) {
            return InteractionResult.SUCCESS;
        }

        boolean open = state.m_61143_(OPEN);

        if (player.m_6144_()) {
            boolean nextOpen = !open;

            // Closing is refused, with no change, while a queued rest in this coffin still has its
            // player in the sleeping pose.
            if (!nextOpen && level instanceof ServerLevel serverLevel && hasSleepingPlayerInCoffin(serverLevel, pos)) {
                return InteractionResult.CONSUME;
            }

            level.m_7731_(pos, state.m_61124_(OPEN, nextOpen), Block.UPDATE_ALL);

            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity coffin) {
                coffin.triggerAnim("main", nextOpen ? "coffin_open" : "coffin_close");
            }

            return InteractionResult.CONSUME;
        }

        // A use without sneaking on a closed coffin, or outside a server level, is consumed and
        // does nothing.
        if (open && player instanceof ServerPlayer serverPlayer && level instanceof ServerLevel serverLevel) {
            layPlayerInCoffin(serverLevel, pos, state, serverPlayer);
            return InteractionResult.CONSUME;
        }

        return InteractionResult.CONSUME;
    }

    /**
     * Matches entries by both dimension and position and looks the player up by UUID. A player who
     * is offline or no longer in the sleeping pose does not count as occupying the coffin.
     */
    private static boolean hasSleepingPlayerInCoffin(ServerLevel level, BlockPos pos) {
        for (PendingCoffinRest rest : PENDING_RESTS) {
            if (!rest.dimension().equals(level.m_46472_()) || !rest.coffinPos().equals(pos)) {
                continue;
            }

            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(rest.playerId());

            if (player != null && player.m_20089_() == Pose.SLEEPING) {
                return true;
            }
        }

        return false;
    }

    private static void layPlayerInCoffin(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer player) {
        Direction facing = state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.SOUTH;

        player.m_7720_(pos);
        forceCoffinSleepPose(player, pos, facing);

        // Reads the level's current state rather than the state passed in, and checks that OPEN
        // exists before reading it.
        if (level.m_8055_(pos).m_61138_(OPEN) && level.m_8055_(pos).m_61143_(OPEN)) {
            level.m_7731_(pos, level.m_8055_(pos).m_61124_(OPEN, false), Block.UPDATE_ALL);

            if (level.m_7702_(pos) instanceof IModeGeoBlockEntity coffin) {
                coffin.triggerAnim("main", "coffin_close");
            }
        }

        // The wake time is absolute game time. Lying down at tick 5000 queues a wake at 5100.
        PENDING_RESTS.add(new PendingCoffinRest(
                level.m_46472_(),
                player.m_20148_(),
                pos.m_7949_(),
                facing,
                level.m_46467_() + REST_DELAY_TICKS
        ));
    }

    /**
     * The head points opposite the facing. For a coffin facing SOUTH at (10, 64, 20), the head is
     * NORTH, giving x 10.5, y 64.19 and z 20.35. The player is moved there, turned toward the
     * head, made to sleep and given zero velocity.
     */
    private static void forceCoffinSleepPose(ServerPlayer player, BlockPos pos, Direction facing) {
        Direction headDirection = facing.m_122424_();

        double x = pos.m_123341_() + 0.5D + headDirection.m_122429_() * SLEEP_HEAD_OFFSET;
        double z = pos.m_123343_() + 0.5D + headDirection.m_122431_() * SLEEP_HEAD_OFFSET;

        player.f_8906_.m_9774_(x, pos.m_123342_() + SLEEP_VERTICAL_OFFSET, z, headDirection.m_122435_(), 0.0F);
        player.m_20124_(Pose.SLEEPING);
        player.m_20256_(Vec3.f_82478_);
    }

    @Override
    public boolean isBed(BlockState state, BlockGetter level, BlockPos pos, @Nullable LivingEntity sleeper) {
        // Returns true for any state and any sleeper, including a null one.
        return true;
    }

    @Override
    public Direction getBedDirection(BlockState state, BlockGetter level, BlockPos pos) {
        // Matches the head direction used by forceCoffinSleepPose.
        Direction facing = state.m_61138_(FACING) ? state.m_61143_(FACING) : Direction.SOUTH;

        return facing.m_122424_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase, and skips all work when nothing is queued.
        if (event.phase != TickEvent.Phase.END || PENDING_RESTS.isEmpty()) {
            return;
        }

        Iterator<PendingCoffinRest> iterator = PENDING_RESTS.iterator();

        while (iterator.hasNext()) {
            PendingCoffinRest rest = iterator.next();
            ServerLevel level = event.getServer().m_129880_(rest.dimension());

            // An entry is dropped through the iterator if its dimension is gone, its player is
            // offline or the block is no longer a coffin, so the loop keeps going.
            if (level == null) {
                iterator.remove();
                continue;
            }

            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(rest.playerId());

            if (player == null) {
                iterator.remove();
                continue;
            }

            BlockState coffinState = level.m_8055_(rest.coffinPos());

            if (!(coffinState.m_60734_() instanceof WitchCoffinBlock)) {
                iterator.remove();
                continue;
            }

            // Before the wake time, the pose and the closed lid are applied again on every tick.
            // The lid is set directly here with no close animation.
            if (level.m_46467_() < rest.wakeGameTime()) {
                forceCoffinSleepPose(player, rest.coffinPos(), rest.facing());

                if (coffinState.m_61138_(OPEN) && coffinState.m_61143_(OPEN)) {
                    level.m_7731_(rest.coffinPos(), coffinState.m_61124_(OPEN, false), Block.UPDATE_ALL);
                }

                continue;
            }

            Direction headDirection = rest.facing().m_122424_();
            double centerX = rest.coffinPos().m_123341_() + 0.5D + headDirection.m_122429_() * SLEEP_HEAD_OFFSET;
            double centerZ = rest.coffinPos().m_123343_() + 0.5D + headDirection.m_122431_() * SLEEP_HEAD_OFFSET;
            // Squared distance below 4 means the player is within 2 blocks of the sleep point and
            // still in the sleeping pose.
            boolean stayedInCoffin = player.m_20089_() == Pose.SLEEPING
                    && player.m_20275_(centerX, rest.coffinPos().m_123342_() + SLEEP_VERTICAL_OFFSET, centerZ) < 4.0D;

            if (stayedInCoffin) {
                long dayTime = level.m_46468_();

                // During the day, skip ahead to the next nightfall (tick 13000 of the day cycle).
                if (level.m_46461_()) {
                    // If the day-time value is 23500 while it still counts as day, dayStart is 0
                    // and 13000 is already past, so the target becomes 37000.
                    long dayStart = dayTime - dayTime % 24000L;
                    long targetNight = dayStart + 13000L;

                    if (targetNight <= dayTime) {
                        targetNight += 24000L;
                    }

                    level.m_8615_(targetNight);
                }

                player.m_6145_(true, true);
            }

            // The entry is removed after the wake time whether or not the player stayed, so each
            // rest is handled once.
            iterator.remove();
        }
    }

    private record PendingCoffinRest(ResourceKey<Level> dimension, UUID playerId, BlockPos coffinPos,
                                     Direction facing, long wakeGameTime) {
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        super.m_7926_(builder);
        // OPEN is added after the parent's properties. Without it, every setValue call on OPEN in
        // this class would fail.
        builder.m_61104_(OPEN);
    }
}
