package com.nortevia.progression;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Activity gate for iMode character leveling.
 *
 * <p>
 * The tracker listens for actions that already exist in the game: movement,
 * combat, building, and breaking blocks. A successful walk interval can also
 * count as activity, so exploration matters without hard-gating the
 * player's ability to move.</p>
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerActivityTracker {
    // Prevent accidental instantiation of this shared utility class.
    private PlayerActivityTracker() {
    }

    /**
     * Minimum horizontal movement distance required per accepted activity window.
     *
     * <p>
     * This value is in Minecraft blocks.
     */
    private static final double MOVEMENT_REQUIRED_PER_INTERVAL = 0.75D;

    /**
     * Threshold used to ignore teleports when calculating movement distance.
     *
     * <p>
     * iMode ignores movement spikes, greater than this, to prevent commands and
     * teleports from being counted as player progress.
     */
    private static final double TELEPORT_DISTANCE = 32.0D;

    /**
     * Tracked activity records for every currently logged in player.
     */
    private static final Map<UUID, ActivityState> STATES = new HashMap<>();

    /**
     * Updates a player's movement activity based on recent travel distance.
     *
     * @param player server player to update
     */
    public static void trackMovement(ServerPlayer player) {
        // Creates a state on first use if the login event has not. The new state is anchored at
        // the current position, so this first sample measures zero distance.
        ActivityState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> ActivityState.inactive(player));
        double dx = player.m_20185_() - state.lastX;
        double dz = player.m_20189_() - state.lastZ;
        // Only x and z feed the distance, so falling or climbing adds nothing. Example: dx 3 and
        // dz 4 give 5 blocks.
        double horizontalDistance = Math.sqrt(dx * dx + dz * dz);

        // Store the latest position before interpreting the movement so future
        // samples measure from the current location.
        state.lastX = player.m_20185_();
        state.lastZ = player.m_20189_();

        // Large movements are treated as teleports/commands rather than meaningful
        // player activity.
        if (horizontalDistance > TELEPORT_DISTANCE) {
            // The position was already updated, so the next sample measures from the landing point
            // and the jump is never counted later. A move of exactly 32 blocks still counts.
            return;
        }

        // Accumulate movement up to two progression intervals' worth of distance.
        state.accumulatedMovement = Math.min(
                MOVEMENT_REQUIRED_PER_INTERVAL * 2.0D,
                state.accumulatedMovement + horizontalDistance);
    }

    /**
     * Marks direct interaction as meaningful player activity.
     *
     * @param player player that performed the action
     */
    public static void markActive(Player player) {
        // Players that are not ServerPlayer are ignored, so only server players can open the gate.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }

        ActivityState state = STATES.computeIfAbsent(
                serverPlayer.m_20148_(),
                ignored -> ActivityState.inactive(serverPlayer));

        // A single action of any length opens the gate for the next XP check.
        state.meaningfulAction = true;
        // Re-anchoring here drops any distance walked since the last movement sample, so that
        // distance is never added to accumulatedMovement.
        state.lastX = serverPlayer.m_20185_();
        state.lastZ = serverPlayer.m_20189_();
    }

    /**
     * Consumes the activity gate when XP progression ticks.
     *
     * @param player player being checked for XP gain
     * @return {@code true} when meaningful activity occurred since the last XP tick
     */
    public static boolean consumeActivityForXp(ServerPlayer player) {
        // Uses get rather than computeIfAbsent, so a player with no state earns nothing and no
        // entry is created.
        ActivityState state = STATES.get(player.m_20148_());
        if (state == null) {
            return false;
        }

        // Movement alone is enough for a reward interval, but enemy contact and
        // other direct actions still count as activity even from a standstill.
        boolean active = state.meaningfulAction
                || state.accumulatedMovement >= MOVEMENT_REQUIRED_PER_INTERVAL;

        // Consume the collected activity so one interval of movement cannot slowly drip out
        // indefinitely between reward ticks.
        state.meaningfulAction = false;
        // Resetting to zero means movement counts only within one interval. For example, 0.5
        // blocks in one interval and 0.5 in the next never add up to 0.75.
        state.accumulatedMovement = 0.0D;

        // Keep position synchronized after the reward decision so the next accumulation starts
        // from the player's current location.
        state.lastX = player.m_20185_();
        state.lastZ = player.m_20189_();

        return active;
    }

    /**
     * Listens for block placement.
     *
     * @param event block place event
     */
    @SubscribeEvent
    public static void onBlockPlaced(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof Player player
                && !player.m_9236_().m_5776_()) {
            // markActive also ignores any player that is not a ServerPlayer.
            markActive(player);
        }
    }

    /**
     * Listens for block breaking.
     *
     * @param event block break event
     */
    @SubscribeEvent
    public static void onBlockBroken(BlockEvent.BreakEvent event) {
        if (!event.getPlayer().m_9236_().m_5776_()) {
            markActive(event.getPlayer());
        }
    }

    /**
     * Listens for combat.
     *
     * @param event living hurt event
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (event.getEntity() instanceof Player victim) {
            // Both sides of a hit count, so being hurt by a mob keeps a standing player active.
            markActive(victim);
        }

        // A null or non-player source fails the instanceof check and is skipped. A player hurting
        // themselves is marked twice, which has the same effect as once.
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof Player player) {
            markActive(player);
        }
    }

    /**
     * Starts tracking the player.
     *
     * @param event login event fired by forge
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // put replaces any leftover state, so activity and the movement anchor always start
            // fresh at login.
            STATES.put(player.m_20148_(), ActivityState.inactive(player));
        }
    }

    /**
     * Cleans up the activity state after player logouts, in order to save memory.
     *
     * @param event logout event fired by forge
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // After removal, consumeActivityForXp returns false until a new state is created.
        STATES.remove(event.getEntity().m_20148_());
    }

    /**
     * Clears previous activity state on server shutdown.
     *
     * @param event server stopped event fired by forge
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The map is static, so without this it would keep entries across a server restart within
        // the same process.
        STATES.clear();
    }

    /**
     * Mutable state stored for a currently online player.
     */
    private static final class ActivityState {
        /**
         * Last recorded x coordinate for movement-distance calculations.
         */
        private double lastX;

        /**
         * Last recorded z coordinate for horizontal movement-distance calculations.
         */
        private double lastZ;

        /**
         * Accumulated horizontal movement waiting for a progression tick.
         */
        private double accumulatedMovement;

        /**
         * Whether the player performed a direct activity such as combat or block changes.
         */
        private boolean meaningfulAction;

        // Private constructor keeps state creation routed through inactive(...), which
        // documents the normal starting position and resets every activity counter.
        private ActivityState(double lastX, double lastZ) {
            // accumulatedMovement starts at 0.0 and meaningfulAction at false by field default.
            this.lastX = lastX;
            this.lastZ = lastZ;
        }

        /**
         * Creates a blank activity record anchored at the player's current position.
         *
         * @param player player whose current location should become the initial
         *               movement baseline
         * @return a new inactive activity state for that player
         */
        private static ActivityState inactive(ServerPlayer player) {
            return new ActivityState(player.m_20185_(), player.m_20189_());
        }
    }
}
