/*
 * Implements the meteor rite. It matches a black circle with trays and braziers, then checks each
 * offering in turn and gives the player a reason when one is missing. It then schedules a delayed
 * impact in the dimension stored on the coordinate stone. On success it sends the effect packet to
 * both ends, queues a MeteorDeletionJob due 100 ticks later in the target level, empties both
 * trays and starts the cooldown. A server tick handler works through the queue in order: each job
 * damages living entities and explodes once, then carves an ellipsoidal crater at up to 768
 * positions per tick.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.item.CoordinateStoneItem;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.MeteorEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Queue;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class MeteorRitual implements Ritual {
    /**
     * Added to targetLevel.m_46467_() when queuing and compared against the same level in tick, so
     * the delay follows the target level's clock.
     */
    private static final int METEOR_SERVER_IMPACT_DELAY = 100;
    /**
     * Caps the sweep per job per tick; the 73 x 73 x 37 box of 197,173 positions needs 257 ticks
     * at this rate.
     */
    private static final int CRATER_BLOCKS_PER_TICK = 768;
    /**
     * Only the head job is ticked until it finishes, so a later impact never starts before an
     * earlier crater is done.
     */
    private static final Queue<MeteorDeletionJob> DELETION_JOBS = new ArrayDeque<>();
    private static final String ID = "meteor";
    private static final int SCAN_RADIUS = 32;
    private static final int CIRCLE_SIZE = 3;

    /**
     * layoutShape(0) measures the four points from the single black circle; the south offering
     * uses choiceOffering with isMetalIngot, and both side points need soulFire braziers.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Meteor")
            .bookEntry("Rite Book III")
            .priority(710)
            .shape("black", RitualShape.CIRCLE, CIRCLE_SIZE)
            .layoutShape(0)
            .offering(RitualLayoutPoint.NORTH, s -> s.m_150930_(ModItems.COORDINATE_STONE.get()), "Coordinate Stone north")
            .choiceOffering(RitualLayoutPoint.SOUTH, MeteorRitual::isMetalIngot, "Metal ingot south")
            .soulFire(RitualLayoutPoint.EAST)
            .soulFire(RitualLayoutPoint.WEST)
            .build();

    @Override
    public String getName() {
        return "Meteor";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns true once the pattern matches, even if validateAndExecute then rejects, since
        // that rejection is reported to the player there.
        Optional<Match> match = match(level, focusPos);
        if (match.isEmpty()) return false;
        validateAndExecute(level, player, match.get());
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus).isPresent();
    }

    /**
     * Resolves the four layout positions from the detected circle and captures the north and south
     * trays; a tray that trayAt cannot find is stored as null, so a present Match does not mean
     * the offerings are valid.
     */
    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        Optional<RitualMatchResult> signatureMatch = SIGNATURE.find(level, focus);
        if (signatureMatch.isEmpty()) return Optional.empty();

        RitualContext context = signatureMatch.get().context();
        DetectedRitualShape circle = signatureMatch.get().layoutShape();
        BlockPos northTrayPos = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.NORTH);
        BlockPos southTrayPos = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.SOUTH);
        BlockPos eastBrazier = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.EAST);
        BlockPos westBrazier = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.WEST);

        return Optional.of(new Match(
                focus,
                context,
                circle,
                northTrayPos,
                southTrayPos,
                eastBrazier,
                westBrazier,
                trayAt(level, northTrayPos).orElse(null),
                trayAt(level, southTrayPos).orElse(null)
        ));
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        // Checks run in a fixed order, and each rejection returns before anything is sent, queued
        // or consumed.
        if (match.northTray() == null || !match.northTray().getStoredItem().m_150930_(ModItems.COORDINATE_STONE.get())) {
            reject(player, "Meteor needs a coordinate stone on the north tray.");
            return;
        }
        if (match.southTray() == null || !isMetalIngot(match.southTray().getStoredItem())) {
            reject(player, "Meteor needs a metal ingot on the south tray.");
            return;
        }
        if (!hasSoulFireAt(level, match.eastBrazier())) {
            reject(player, "Meteor needs a lit brazier east of the circle.");
            return;
        }
        if (!hasSoulFireAt(level, match.westBrazier())) {
            reject(player, "Meteor needs a lit brazier west of the circle.");
            return;
        }
        // The target is read only after the tray item is confirmed as a coordinate stone; a stone
        // with no purple target is rejected.
        Optional<CoordinateStoneTarget> targetOpt = CoordinateStoneItem.getPurpleTarget(match.northTray().getStoredItem());
        if (targetOpt.isEmpty()) {
            reject(player, "Meteor needs the north coordinate stone to hold a purple target.");
            return;
        }
        CoordinateStoneTarget target = targetOpt.get();
        // The dimension must resolve to a ServerLevel, because the impact job keeps this level for
        // all of its work.
        ServerLevel targetLevel = level.m_7654_().m_129880_(target.dimension());
        if (targetLevel == null) {
            reject(player, "Meteor target dimension is not loaded.");
            return;
        }
        // preflight is the last gate; once it passes, packets are sent and offerings consumed with
        // no further checks.
        if (!preflight(level, match.focus(), player, ID, match.context())) return;

        BlockPos center = target.targetPos();
        MeteorEffectS2CPacket packet = new MeteorEffectS2CPacket(match.focus(), center);
        IModeNetworking.sendToAllNear(level, match.focus(), 160.0, packet);
        IModeNetworking.sendToAllNear(targetLevel, center, 192.0, packet);
        // Impact time is the target level's m_46467_() plus 100, and the center goes through
        // m_7949_ before it is stored.
        DELETION_JOBS.add(new MeteorDeletionJob(targetLevel, center.m_7949_(), targetLevel.m_46467_() + METEOR_SERVER_IMPACT_DELAY));
        // Offerings are removed only after the job is queued; both trays were confirmed non-null
        // above.
        match.northTray().removeStoredItem();
        match.southTray().removeStoredItem();
        RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));
        level.m_8767_(ParticleTypes.f_123756_, match.focus().m_123341_() + 0.5, match.focus().m_123342_() + 1.0, match.focus().m_123343_() + 0.5, 45, 1.5, 1.0, 1.5, 0.08);
        RitualFeedback.succeeded(player, "A meteor tears the marked sky.");
    }

    /**
     * Empty when the m_46805_ check fails or the block entity is not an offering tray, which
     * leaves that Match field null.
     */
    private static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return Optional.empty();
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray ? Optional.of(tray) : Optional.empty();
    }

    /**
     * Requires only a RitualBrazierBlockEntity that reports isBurning, and gives false when the
     * m_46805_ check fails.
     */
    private static boolean hasSoulFireAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) return false;
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning();
    }

    /**
     * Accepts any of four item constants; used both by the signature's south offering and by the
     * south-tray check.
     */
    private static boolean isMetalIngot(ItemStack stack) {
        return stack.m_150930_(Items.f_42416_)
                || stack.m_150930_(Items.f_42417_)
                || stack.m_150930_(Items.f_151052_)
                || stack.m_150930_(Items.f_42418_);
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }

    /**
     * A false result stops validateAndExecute here, with no message added by this class.
     */
    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    /**
     * Snapshot built by match: all four positions are always set, while the tray fields are null
     * when no tray was found.
     */
    public record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape circle,
            BlockPos northTrayPos,
            BlockPos southTrayPos,
            BlockPos eastBrazier,
            BlockPos westBrazier,
            OfferingTrayBlockEntity northTray,
            OfferingTrayBlockEntity southTray
    ) {
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Disabling rituals pauses queued impacts instead of discarding them.
        if (!IModeFeatures.ritualsEnabled()) { return; }
        if (event.phase != TickEvent.Phase.END || DELETION_JOBS.isEmpty()) return;
        // At most two jobs per tick, and the second only if the first finished this tick; break
        // stops at an unfinished head so the queue order holds.
        int jobsThisTick = Math.min(2, DELETION_JOBS.size());
        for (int i = 0; i < jobsThisTick; i++) {
            MeteorDeletionJob job = DELETION_JOBS.peek();
            if (job == null) return;
            if (!job.tick()) break;
            DELETION_JOBS.remove();
        }
    }

    /**
     * One impact: a one-time damage pass and explosion, then a sweep across ticks of the box
     * around center that removes blocks inside an ellipsoid with radii 36, 18 and 36.
     */
    private static final class MeteorDeletionJob {
        private static final int HORIZONTAL_RADIUS = 36;
        private static final int VERTICAL_RADIUS = 18;
        private static final double DAMAGE_RADIUS = 42.0;
        private static final double DAMAGE_VERTICAL_RADIUS = 24.0;
        private static final float CENTER_DAMAGE = 160.0F;
        private static final float EDGE_DAMAGE = 60.0F;
        private final ServerLevel level;
        private final BlockPos center;
        private final long startGameTime;
        private final int minX;
        private final int minY;
        private final int minZ;
        private final int width;
        private final int height;
        /**
         * Linear index into the box; keeping it between calls is how the sweep resumes on the next
         * tick.
         */
        private long cursor;
        /**
         * Makes the damage pass and explosion happen only once, on the first tick at or after
         * startGameTime.
         */
        private boolean exploded;

        private MeteorDeletionJob(ServerLevel level, BlockPos center, long startGameTime) {
            this.level = level;
            this.center = center;
            this.startGameTime = startGameTime;
            this.minX = center.m_123341_() - HORIZONTAL_RADIUS;
            this.minY = center.m_123342_() - VERTICAL_RADIUS;
            this.minZ = center.m_123343_() - HORIZONTAL_RADIUS;
            this.width = HORIZONTAL_RADIUS * 2 + 1;
            this.height = VERTICAL_RADIUS * 2 + 1;
        }

        private boolean tick() {
            // Not yet due: returning false keeps this job at the head of the queue.
            if (level.m_46467_() < startGameTime) return false;
            if (!exploded) {
                damageImpactArea();
                // The explosion sits 12 blocks above the impact with power 14 and
                // ExplosionInteraction.NONE; the crater comes from the sweep below.
                level.m_254849_(null, center.m_123341_() + 0.5, center.m_123342_() + 12.0, center.m_123343_() + 0.5, 14.0F, Level.ExplosionInteraction.NONE);
                exploded = true;
            }
            // width 73 and height 37 give 73 x 73 x 37 = 197,173 positions.
            long total = (long) width * width * height;
            for (int processed = 0; cursor < total && processed < CRATER_BLOCKS_PER_TICK; processed++) {
                long index = cursor++;
                // x varies fastest, then z, then y; for example index 5400 with a 5329-position
                // layer gives yIndex 1, remainder 71, zIndex 0 and xIndex 71.
                int yIndex = (int) (index / (width * width));
                long layerRemainder = index % (width * width);
                int zIndex = (int) (layerRemainder / width);
                int xIndex = (int) (layerRemainder % width);
                BlockPos pos = new BlockPos(minX + xIndex, minY + yIndex, minZ + zIndex);
                double dx = (pos.m_123341_() - center.m_123341_()) / (double) HORIZONTAL_RADIUS;
                double dz = (pos.m_123343_() - center.m_123343_()) / (double) HORIZONTAL_RADIUS;
                double dy = (pos.m_123342_() - center.m_123342_()) / (double) VERTICAL_RADIUS;
                // Normalized ellipsoid test: a block 30 out horizontally and 10 up gives 0.694 +
                // 0.309 = 1.003 and is kept, while one 36 out along a single axis at center height
                // gives exactly 1.0 and is removed.
                double geodesic = dx * dx + dz * dz + dy * dy;
                // A position that fails the m_46805_ check is not retried, because the cursor has
                // already moved past it.
                if (geodesic <= 1.0 && level.m_46805_(pos)) {
                    BlockState state = level.m_8055_(pos);
                    // Skips states where m_60795_ is true or m_60800_ returns a negative value.
                    if (!state.m_60795_() && state.m_60800_(level, pos) >= 0.0F) {
                        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
                    }
                }
            }
            // True once the whole box has been walked, which lets the handler dequeue the job.
            return cursor >= total;
        }

        private void damageImpactArea() {
            double impactX = center.m_123341_() + 0.5;
            double impactY = center.m_123342_() + 0.5;
            double impactZ = center.m_123343_() + 0.5;
            // The query box uses DAMAGE_RADIUS and DAMAGE_VERTICAL_RADIUS around center; entities
            // in its corners are dropped by the ellipsoid check below.
            AABB area = new AABB(center).m_82377_(DAMAGE_RADIUS, DAMAGE_VERTICAL_RADIUS, DAMAGE_RADIUS);
            for (LivingEntity entity : level.m_6443_(LivingEntity.class, area, LivingEntity::m_6084_)) {
                double dx = (entity.m_20185_() - impactX) / DAMAGE_RADIUS;
                double dy = (entity.m_20227_(0.5) - impactY) / DAMAGE_VERTICAL_RADIUS;
                double dz = (entity.m_20189_() - impactZ) / DAMAGE_RADIUS;
                double normalizedDistance = Math.sqrt(dx * dx + dy * dy + dz * dz);
                if (normalizedDistance > 1.0) continue;
                // Linear falloff from 160 at the center to 60 at the ellipsoid edge; a normalized
                // distance of 0.5 gives 60 + 100 * 0.5 = 110.
                float damage = (float) (EDGE_DAMAGE + (CENTER_DAMAGE - EDGE_DAMAGE) * (1.0 - normalizedDistance));
                entity.m_6469_(level.m_269111_().m_269036_(null, null), damage);
                entity.m_20254_(10);
            }
        }
    }
}
