/*
 * Runs a ritual that, once its circle, offerings and lit braziers match, clears log and leaf
 * blocks around the focus over later server ticks. match reads the signature result and looks up
 * the tray and brazier positions. tryStart hands a match to validateAndExecute, which checks each
 * requirement, gathers targets over a radius set by the axe tier, consumes both offerings, sends
 * the effect packet and queues a DeforestingJob. The static JOBS queue is shared by the start path
 * and the Forge server-tick handler, which advances every job each tick and drops finished ones.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.block.entity.RitualBrazierBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.DeforestingEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static onServerTick handler on the Forge event bus, so queued jobs advance without
 * any ritual instance being held.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DeforestingRitual implements Ritual {
    private static final String ID = "deforesting";
    private static final int SCAN_RADIUS = 32;
    private static final int SHAPE_SIZE = 3;
    private static final int ACTIVATION_TICKS = 40;
    private static final int TARGETING_TICKS = 40;
    private static final int CHOPPING_TICKS = 80;
    private static final int FALL_DELAY_TICKS = 20;
    /**
     * Counts only blocks actually replaced; skipped positions do not use up this per-tick budget.
     */
    private static final int BLOCKS_REMOVED_PER_TICK = 256;
    /**
     * Caps the target list, so one job holds at most 20000 positions and needs at most 79 removal
     * ticks (20000 / 256, rounded up).
     */
    private static final int MAX_BLOCKS = 20000;
    /**
     * Limits how many tree base positions go into the effect packet, not how many blocks are
     * removed.
     */
    private static final int MAX_TREE_TARGETS = 192;
    /**
     * Pending jobs, appended by validateAndExecute and removed by onServerTick once their tick
     * reports completion.
     */
    private static final ArrayDeque<DeforestingJob> JOBS = new ArrayDeque<>();

    /**
     * Layout: a size-3 circle, Ritual Ash on the north tray, an axe on the south tray, and normal
     * fire east and west; validateAndExecute re-checks each of these and gives a specific message
     * on failure.
     */
    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Deforesting")
            .bookEntry("Rite Book I")
            .priority(180)
            .shape("red", RitualShape.CIRCLE, SHAPE_SIZE)
            .layoutShape(0)
            .offering(RitualLayoutPoint.NORTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash north")
            .choiceOffering(RitualLayoutPoint.SOUTH, stack -> stack.m_41720_() instanceof AxeItem, "Axe south")
            .normalFire(RitualLayoutPoint.EAST)
            .normalFire(RitualLayoutPoint.WEST)
            .build();
    private static final RitualInstabilityProfile INSTABILITY = RitualInstabilityProfile.builder()
            .requiredMana(RitualManaCosts.requiredMana(ID))
            .baseInstability(RitualBalance.baseInstability(ID))
            .powerTier(RitualManaCosts.powerTier(ID))
            .tag(RitualInstabilityTag.NATURE)
            .tag(RitualInstabilityTag.DESTRUCTION)
            .gradeInput(RitualLayoutPoint.SOUTH, RitualItemGradeInput.TOOL)
            .brazierPreference(RitualBrazierPreference.normal(RitualLayoutPoint.EAST))
            .brazierPreference(RitualBrazierPreference.normal(RitualLayoutPoint.WEST))
            .build();

    @Override
    public String getName() {
        return "Deforesting";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    @Override
    public RitualInstabilityProfile instabilityProfile() {
        return INSTABILITY;
    }

    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        // Returns true whenever the pattern matches, even if validateAndExecute then rejects, so a
        // match with bad offerings still counts as handled.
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

    public static Optional<Match> match(ServerLevel level, BlockPos focus) {
        Optional<RitualMatchResult> signatureMatch = SIGNATURE.find(level, focus);
        if (signatureMatch.isEmpty()) {
            return Optional.empty();
        }

        RitualContext context = signatureMatch.get().context();
        DetectedRitualShape circle = signatureMatch.get().layoutShape();
        BlockPos northTrayPos = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.NORTH);
        BlockPos southTrayPos = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.SOUTH);
        BlockPos eastBrazier = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.EAST);
        BlockPos westBrazier = RitualLayoutValidator.getTargetPosition(context, circle, RitualLayoutPoint.WEST);
        // The trays are stored as null when no tray block entity sits at the position;
        // validateAndExecute treats null as a missing offering.
        return Optional.of(new Match(focus, context, circle, northTrayPos, southTrayPos, eastBrazier, westBrazier,
                trayAt(level, northTrayPos).orElse(null), trayAt(level, southTrayPos).orElse(null)));
    }

    private static void validateAndExecute(ServerLevel level, Player player, Match match) {
        if (match.northTray() == null || !match.northTray().getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            reject(player, "Deforesting needs Ritual Ash on the north tray.");
            return;
        }
        if (match.southTray() == null || !(match.southTray().getStoredItem().m_41720_() instanceof AxeItem)) {
            reject(player, "Deforesting needs an axe on the south tray.");
            return;
        }
        if (!hasNormalFireAt(level, match.eastBrazier())) {
            reject(player, "Deforesting needs a lit brazier east of the circle.");
            return;
        }
        if (!hasNormalFireAt(level, match.westBrazier())) {
            reject(player, "Deforesting needs a lit brazier west of the circle.");
            return;
        }

        // The axe is read before the trays are emptied further down, since its tier sets the
        // radius.
        ItemStack axe = match.southTray().getStoredItem().m_41777_();
        // Radius is 25 plus a quarter of the tier bonus: netherite 30/4=7 gives 32, iron 16/4=4
        // gives 29, any other axe 4/4=1 gives 26.
        int radius = Math.max(25, Math.min(50, 25 + axeRadiusBonus(axe) / 4));
        DeforestingTargets targets = collectTargets(level, match.focus(), radius);

        // Rejecting here, before preflight and tray removal, means a ritual with nothing to chop
        // keeps its offerings and sets no cooldown.
        if (targets.blocks().isEmpty()) {
            reject(player, "Deforesting found no logs or leaves in range.");
            return;
        }
        // On preflight failure no message is added here; the offerings stay and no job is queued.
        if (!preflight(level, match.focus(), player, ID, match.context())) {
            return;
        }

        match.northTray().removeStoredItem();
        match.southTray().removeStoredItem();
        // Clients within 128 blocks get the tree base list for the visual effect, separate from
        // the server-side removal.
        IModeNetworking.sendToAllNear(level, match.focus(), 128.0,
                new DeforestingEffectS2CPacket(match.focus(), targets.treePositions()));
        // The job starts its countdown on the next server tick; blocks are not removed now.
        JOBS.addLast(new DeforestingJob(level, targets.blocks()));
        RitualCooldownManager.setCooldown(level, ID, match.focus(), RitualBalance.cooldownTicks(ID));

        level.m_8767_(ParticleTypes.f_123762_, match.focus().m_123341_() + 0.5, match.focus().m_123342_() + 1.0,
                match.focus().m_123343_() + 0.5, 40, 2.0, 1.0, 2.0, 0.05);
        RitualFeedback.started(player, "Deforesting");
        RitualFeedback.action(player, "The trees will be chopped during the axe-slash phase.", ChatFormatting.DARK_AQUA);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        // Running only in the END phase advances each job once per server tick; while rituals are
        // disabled, jobs neither age nor remove blocks.
        if (event.phase != TickEvent.Phase.END || JOBS.isEmpty()) {
            return;
        }

        // The explicit iterator lets finished jobs be removed while the queue is being walked.
        var iterator = JOBS.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().tick()) {
                iterator.remove();
            }
        }
    }

    /**
     * Collects matching blocks in a box around the focus, plus the lowest log in each x/z column
     * as a tree base for the client effect.
     */
    private static DeforestingTargets collectTargets(ServerLevel level, BlockPos focus, int radius) {
        List<BlockPos> blocks = new ArrayList<>();
        Map<Long, BlockPos> lowestLogByColumn = new HashMap<>();
        Set<Long> seenBlocks = new HashSet<>();
        // The box spans 32 below to 64 above the focus; at radius 32 that is 65 × 65 × 97 = 409825
        // positions checked.
        for (BlockPos mutable : BlockPos.m_121940_(
                focus.m_7918_(-radius, -32, -radius),
                focus.m_7918_(radius, 64, radius))) {
            BlockPos pos = mutable.m_7949_();
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            boolean log = state.m_204336_(BlockTags.f_13106_);
            boolean leaves = state.m_204336_(BlockTags.f_13035_);
            if (!log && !leaves) {
                continue;
            }
            long blockKey = pos.m_121878_();
            // The set keyed by packed position keeps any position from entering the list twice.
            if (seenBlocks.add(blockKey)) {
                blocks.add(pos);
            }
            // Keeps the lowest log per column: logs at y 64 then y 61 in one column leave y 61
            // stored.
            if (log) {
                long columnKey = columnKey(pos.m_123341_(), pos.m_123343_());
                BlockPos previous = lowestLogByColumn.get(columnKey);
                if (previous == null || pos.m_123342_() < previous.m_123342_()) {
                    lowestLogByColumn.put(columnKey, pos);
                }
            }
            // The scan stops once 20000 blocks are collected, so in a dense forest parts of the
            // box can go unscanned.
            if (blocks.size() >= MAX_BLOCKS) {
                break;
            }
        }
        // Sorts nearest first by horizontal distance, and top-down within equal distance, so
        // removal spreads outward and each column clears from its top.
        blocks.sort(Comparator.comparingInt((BlockPos pos) -> distance2D(pos, focus))
                .thenComparing((a, b) -> Integer.compare(b.m_123342_(), a.m_123342_())));
        // Only the 192 closest column bases are sent; the rest are still chopped if their blocks
        // were collected.
        List<BlockPos> treePositions = lowestLogByColumn.values().stream()
                .sorted(Comparator.comparingInt(pos -> distance2D(pos, focus)))
                .limit(MAX_TREE_TARGETS)
                .map(BlockPos::m_7949_)
                .toList();
        return new DeforestingTargets(List.copyOf(blocks), List.copyOf(treePositions));
    }

    /**
     * Squared horizontal distance with height ignored: dx 3, dz 4 gives 25.
     */
    private static int distance2D(BlockPos a, BlockPos b) {
        int dx = a.m_123341_() - b.m_123341_();
        int dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /**
     * Packs x into the high 32 bits and z into the low 32, masking z so a negative value cannot
     * spill into x: x 1, z -1 gives 0x00000001FFFFFFFF.
     */
    private static long columnKey(int x, int z) {
        return ((long) x << 32) ^ ((long) z & 0xFFFFFFFFL);
    }

    private static Optional<OfferingTrayBlockEntity> trayAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return Optional.empty();
        }
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray ? Optional.of(tray) : Optional.empty();
    }

    /**
     * A brazier counts only if its block entity is a RitualBrazierBlockEntity reporting that it is
     * burning; unloaded positions fail.
     */
    private static boolean hasNormalFireAt(ServerLevel level, BlockPos pos) {
        if (!level.m_46805_(pos)) {
            return false;
        }
        return level.m_7702_(pos) instanceof RitualBrazierBlockEntity brazier && brazier.isBurning();
    }

    private static void reject(Player player, String message) {
        RitualFeedback.rejected(player);
        RitualFeedback.action(player, message, ChatFormatting.RED);
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, String id, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, id, context);
    }

    /**
     * Returns the tier bonus used for the radius; tiers not listed, including wood and gold, fall
     * to the default 4.
     */
    private static int axeRadiusBonus(ItemStack stack) {
        if (!(stack.m_41720_() instanceof AxeItem axe)) {
            return 0;
        }
        var tier = axe.m_43314_();
        if (tier == Tiers.NETHERITE) {
            return 30;
        }
        if (tier == Tiers.DIAMOND) {
            return 24;
        }
        if (tier == Tiers.IRON) {
            return 16;
        }
        if (tier == Tiers.STONE) {
            return 8;
        }
        return 4;
    }

    public record Match(
            BlockPos focus,
            RitualContext context,
            DetectedRitualShape circle,
            BlockPos northTrayPos,
            BlockPos southTrayPos,
            BlockPos eastBrazier,
            BlockPos westBrazier,
            OfferingTrayBlockEntity northTray,
            OfferingTrayBlockEntity southTray) {
    }

    /**
     * Holds one ritual's sorted target list and walks it with index across ticks; age counts the
     * ticks this job has been advanced.
     */
    private static final class DeforestingJob {
        private final ServerLevel level;
        private final List<BlockPos> blocks;
        private int age;
        private int index;

        private DeforestingJob(ServerLevel level, List<BlockPos> blocks) {
            this.level = level;
            this.blocks = blocks;
        }

        private boolean tick() {
            age++;
            // Waits 100 ticks before any removal, so the first blocks go on the job's 101st tick.
            if (age <= 100) {
                return false;
            }
            int removed = 0;
            while (removed < BLOCKS_REMOVED_PER_TICK && index < blocks.size()) {
                BlockPos pos = blocks.get(index++);
                // Unloaded positions are skipped without retry, since index has already moved past
                // them.
                if (!level.m_46805_(pos)) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                // Re-checks the tags because the block may have changed since targets were
                // collected.
                if (!state.m_204336_(BlockTags.f_13106_) && !state.m_204336_(BlockTags.f_13035_)) {
                    continue;
                }
                // Notify clients without shape updates or drops
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 50);
                removed++;
            }
            // Finishes when the list is exhausted or at age 220; the 20000-block cap means the
            // list is done by age 179, so the age limit does not cut it short.
            return index >= blocks.size() || age >= 220;
        }
    }

    private record DeforestingTargets(List<BlockPos> blocks, List<BlockPos> treePositions) {
    }
}
