/*
 * Runs a ritual that, once a layout of three white circles is found around a focus block, consumes
 * the Ritual Ash offering to the north and makes up to 1,800 random fire placements in a ring
 * around the focus. tryStart calls match, which turns the signature result and the north tray into
 * a Match record. validateAndExecute then re-checks the ash and the three lit braziers and runs
 * the shared preflight before it changes the world. The ritual ends by setting a cooldown,
 * spawning particles and reporting how many fires, scorched patches and glassed sand blocks
 * resulted.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.FireExpansionEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public final class FireExpansionRitual implements Ritual {
    private static final String ID = "fire_expansion";
    private static final int SCAN_RADIUS = 32;
    /**
     * Used as both the minimum and maximum distance in the brazier checks, so each brazier must
     * sit exactly this far from the focus along its axis; the 7 matches the outer circle size in
     * SIGNATURE.
     */
    private static final int COMPONENT_DISTANCE = RitualCirclePattern.componentDistanceAfterOneBlockGap(7);
    /**
     * Priority 190 and three concentric white circles of sizes 3, 5 and 7 define the match;
     * validateAndExecute re-checks the north Ritual Ash and the south, east and west fires before
     * anything is consumed.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
        .debugName("Fire Expansion")
        .bookEntry("Rite Book I")
        .priority(190)
        .shape("white", RitualShape.CIRCLE, 3)
        .shape("white", RitualShape.CIRCLE, 5)
        .shape("white", RitualShape.CIRCLE, 7)
        .layoutShape(2)
        .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash north")
        .normalFire(RitualLayoutPoint.SOUTH)
        .normalFire(RitualLayoutPoint.EAST)
        .normalFire(RitualLayoutPoint.WEST)
        .build();

    @Override
    public String getName() {
        return "Fire Expansion";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns true whenever the pattern matches, even if validateAndExecute then rejects for
        // missing ash or fire, so false only means the layout is absent.
        Optional<Match> match = match(level, focusPos);
        if (match.isEmpty()) {
            return false;
        }
        validateAndExecute(level, player, match.get());
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    /**
     * When the signature result has no north tray, the tray is stored as null rather than as an
     * Optional, so later code must null-check Match.northAshTray.
     */
    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
            .map(result -> new Match(focus, result.context(),
                result.tray(level, RitualLayoutPoint.NORTH).orElse(null)));
    }

    /**
     * Every rejection path returns before the ash is removed or any block changes, and no cooldown
     * is set on rejection; when preflight fails, this method returns without a message of its own.
     */
    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        if (match.northAshTray() == null || !match.northAshTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Fire Expansion needs Ritual Ash north of the outer circle.");
            return;
        }
        if (!hasDirectionalNormalFire(level, match.context(), match.focus(), Direction.SOUTH, COMPONENT_DISTANCE, COMPONENT_DISTANCE)
            || !hasDirectionalNormalFire(level, match.context(), match.focus(), Direction.EAST, COMPONENT_DISTANCE, COMPONENT_DISTANCE)
            || !hasDirectionalNormalFire(level, match.context(), match.focus(), Direction.WEST, COMPONENT_DISTANCE, COMPONENT_DISTANCE)) {
            reject(player, "Fire Expansion needs lit braziers west, south, and east of the outer circle.");
            return;
        }
        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        // The ash is consumed only after all checks and preflight pass, and the effect packet goes
        // to players within 128 blocks before any blocks change.
        match.northAshTray().removeStoredItem();
        IModeNetworking.sendToAllNear(level, match.focus(), 128.0D,
            new FireExpansionEffectS2CPacket(match.focus()));

        int fires = 0;
        int scorchedGrass = 0;
        int glassedSand = 0;
        // Each of the 1,800 attempts picks one random column, and attempts that miss the ring or
        // fail a placement check are skipped, so fires never exceeds 1,800.
        for (int i = 0; i < 1_800; i++) {
            int dx = level.f_46441_.m_188503_(141) - 70;
            int dz = level.f_46441_.m_188503_(141) - 70;
            // For example, dx 30 and dz 40 give 2,500, which is kept; dx 10 and dz 15 give 325,
            // which falls inside the inner 20-block radius and is skipped.
            int distanceSquared = dx * dx + dz * dz;
            // Only sample positions in a ring between 20 and 70 blocks from the focus.
            if (distanceSquared < 400 || distanceSquared > 4_900) {
                continue;
            }
            // top comes from the MOTION_BLOCKING_NO_LEAVES heightmap at the sampled column; ground
            // and firePos are derived from it, and firePos is where the fire block goes.
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, match.focus().m_7918_(dx, 0, dz));
            BlockPos ground = top.m_7495_();
            BlockPos firePos = ground.m_7494_();
            BlockState groundState = level.m_8055_(ground);
            BlockState fireSpotState = level.m_8055_(firePos);

            // The fire spot must either pass m_60795_ or be one of the states listed in
            // isBurnableGrassVariant; anything else in that spot skips the attempt.
            if (!fireSpotState.m_60795_() && !isBurnableGrassVariant(fireSpotState)) {
                continue;
            }
            // The plant in the fire spot is replaced before canBurnHere and the fire placement
            // check run, so it is removed even when no fire ends up placed there.
            if (isBurnableGrassVariant(fireSpotState)) {
                level.m_7731_(firePos, Blocks.f_50016_.m_49966_(), 3);
            }

            BlockState fireState = Blocks.f_50083_.m_49966_();
            // Besides the flammability and m_60783_ checks on the ground's upward face, a fixed
            // list of ground blocks is accepted; the list includes the two sand-like blocks that
            // can be glassed below.
            boolean canBurnHere = groundState.isFlammable(level, ground, Direction.UP)
                || groundState.m_60783_(level, ground, Direction.UP)
                || groundState.m_60713_(Blocks.f_50493_)
                || groundState.m_60713_(Blocks.f_50440_)
                || groundState.m_60713_(Blocks.f_50546_)
                || groundState.m_60713_(Blocks.f_50599_)
                || groundState.m_60713_(Blocks.f_152549_)
                || groundState.m_60713_(Blocks.f_152544_)
                || groundState.m_60713_(Blocks.f_50195_)
                || groundState.m_60713_(Blocks.f_49992_)
                || groundState.m_60713_(Blocks.f_49993_)
                || groundState.m_60713_(Blocks.f_50069_)
                || groundState.m_60713_(Blocks.f_50652_);
            if (!canBurnHere || !fireState.m_60710_(level, firePos)) {
                continue;
            }

            // Ground matching shouldScorchGround only increases scorchedGrass here, and that block
            // is left as it is; only ground of f_49992_ or f_49993_ is swapped for f_50058_ and
            // counted as glassed.
            if (shouldScorchGround(groundState)) {
                scorchedGrass++;
            } else if (groundState.m_60713_(Blocks.f_49992_) || groundState.m_60713_(Blocks.f_49993_)) {
                level.m_7731_(ground, Blocks.f_50058_.m_49966_(), 3);
                glassedSand++;
            }
            // fireState is placed with flag 3, like the other block changes in this loop, and each
            // placement counts as one fire.
            level.m_7731_(firePos, fireState, 3);
            fires++;
        }

        // The counts come straight from the loop, so a ritual where every attempt was skipped
        // still succeeds and reports zero of each.
        finish(level, match.focus(), player, ID, match.context(),
            "The fire spreads through the wilds: " + fires + " flames, scorches " + scorchedGrass
                + " patches of grass, and turns " + glassedSand + " sand into glass.",
            ParticleTypes.f_123744_);
    }

    private static Optional<OfferingTrayBlockEntity> findDirectionalTray(ServerLevel level, RitualContext context,
                                                                         BlockPos focus, Direction direction,
                                                                         int minDistance, int maxDistance) {
        for (BlockPos trayPos : context.getTrayPositions()) {
            int dx = trayPos.m_123341_() - focus.m_123341_();
            int dz = trayPos.m_123343_() - focus.m_123343_();
            if (matchesDirection(dx, dz, direction, minDistance, maxDistance)
                && Math.abs(trayPos.m_123342_() - focus.m_123342_()) <= 2
                && level.m_7702_(trayPos) instanceof OfferingTrayBlockEntity tray) {
                return Optional.of(tray);
            }
        }
        for (BlockPos scanPos : BlockPos.m_121940_(
            focus.m_7918_(-maxDistance, -2, -maxDistance),
            focus.m_7918_(maxDistance, 2, maxDistance))) {
            int dx = scanPos.m_123341_() - focus.m_123341_();
            int dz = scanPos.m_123343_() - focus.m_123343_();
            if (matchesDirection(dx, dz, direction, minDistance, maxDistance)
                && level.m_7702_(scanPos) instanceof OfferingTrayBlockEntity tray) {
                return Optional.of(tray);
            }
        }
        return Optional.empty();
    }

    /**
     * Checks the context's known lit braziers first, requiring a vertical offset of at most 2. If
     * none fits, it scans every position in a box reaching maxDistance sideways and 2 up and down.
     * For a distance d, that box holds (2d+1)*(2d+1)*5 positions.
     */
    private static boolean hasDirectionalNormalFire(ServerLevel level, RitualContext context, BlockPos focus,
                                                    Direction direction, int minDistance, int maxDistance) {
        for (BlockPos brazierPos : context.getLitBrazierPositions()) {
            int dx = brazierPos.m_123341_() - focus.m_123341_();
            int dz = brazierPos.m_123343_() - focus.m_123343_();
            if (matchesDirection(dx, dz, direction, minDistance, maxDistance)
                && Math.abs(brazierPos.m_123342_() - focus.m_123342_()) <= 2
                && level.m_7702_(brazierPos) instanceof RitualBrazierBlockEntity brazier
                && brazier.isBurning()) {
                return true;
            }
        }
        for (BlockPos scanPos : BlockPos.m_121940_(
            focus.m_7918_(-maxDistance, -2, -maxDistance),
            focus.m_7918_(maxDistance, 2, maxDistance))) {
            int dx = scanPos.m_123341_() - focus.m_123341_();
            int dz = scanPos.m_123343_() - focus.m_123343_();
            if (matchesDirection(dx, dz, direction, minDistance, maxDistance)
                && level.m_7702_(scanPos) instanceof RitualBrazierBlockEntity brazier
                && brazier.isBurning()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a point when its distance along the direction's axis lies between minDistance and
     * maxDistance and its sideways offset is at most 6. For SOUTH with both distances 9, dz 9 and
     * dx -4 match, while dz 8 does not. UP and DOWN fall to the default and return false.
     */
    private static boolean matchesDirection(int dx, int dz, Direction direction, int minDistance, int maxDistance) {
        return switch (direction) {
            case NORTH -> dz <= -minDistance && dz >= -maxDistance && Math.abs(dx) <= 6;
            case SOUTH -> dz >= minDistance && dz <= maxDistance && Math.abs(dx) <= 6;
            case EAST -> dx >= minDistance && dx <= maxDistance && Math.abs(dz) <= 6;
            case WEST -> dx <= -minDistance && dx >= -maxDistance && Math.abs(dz) <= 6;
            default -> false;
        };
    }

    private static boolean shouldScorchGround(BlockState state) {
        return state.m_60713_(Blocks.f_50440_) || state.m_60713_(Blocks.f_50195_);
    }

    private static boolean isBurnableGrassVariant(BlockState state) {
        return state.m_60713_(Blocks.f_50034_)
            || state.m_60713_(Blocks.f_50359_)
            || state.m_60713_(Blocks.f_50035_)
            || state.m_60713_(Blocks.f_50360_)
            || state.m_60713_(Blocks.f_50036_);
    }

    /**
     * Delegates to RitualSupport.preflight; a false result stops validateAndExecute after the
     * layout checks but before any ash is consumed.
     */
    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    private static void finish(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context,
                               String message, ParticleOptions particle) {
        // The cooldown is keyed by ritual id and focus and lasts RitualBalance.cooldownTicks(id);
        // the particles are centred on the top middle of the focus block.
        RitualCooldownManager.setCooldown(level, id, focus, RitualBalance.cooldownTicks(id));
        level.m_8767_(particle, focus.m_123341_() + 0.5D, focus.m_123342_() + 1.0D, focus.m_123343_() + 0.5D,
            30, 0.7D, 0.45D, 0.7D, 0.03D);
        RitualFeedback.succeeded(player, message);
    }

    /**
     * Sends the generic rejection feedback first, then the specific reason in red.
     */
    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }

    /**
     * Carries the matched focus, the signature's context and the north tray, which may be null.
     */
    public record Match(BlockPos focus, RitualContext context, OfferingTrayBlockEntity northAshTray) {
    }
}
