/*
 * Runs a rain rite at two white chalk circles of sizes 3 and 5, with a water bottle offered north
 * and ritual ash south. start refuses when level.m_46471_() is already true, runs preflight, then
 * consumes both offerings and spawns a new item stack above the focus. It then broadcasts a client
 * effect and queues a PendingRain due 150 game ticks later. One static queue shared by every level
 * holds those entries. The server tick handler drains the entries that are due, and the queue is
 * emptied when the server stops.
 */
package com.nortevia.ritual;

import com.nortevia.block.entity.OfferingTrayBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.RainRitualEffectS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Queue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RainRitual implements Ritual {
    private static final String ID = "rain";

    private static final int SCAN_RADIUS = 32;

    /**
     * Static and not tied to any level, so entries from every level share this one queue.
     * queueWeather appends to it, and onServerTick removes entries once they are due.
     */
    private static final Queue<PendingRain> PENDING_RAIN = new ArrayDeque<>();

    public static final RitualSignature SIGNATURE = RitualSignature.builder(ID, SCAN_RADIUS)
            .debugName("Rain")
            .bookEntry("Rite Book I")
            .priority(145)
            .shape("white", RitualShape.CIRCLE, 3)
            .shape("white", RitualShape.CIRCLE, 5)
            .layoutShape(1)
            .offering(RitualLayoutPoint.NORTH, RainRitual::isWaterBottle, "Water Bottle north")
            .offering(RitualLayoutPoint.SOUTH, stack -> stack.m_150930_(ModItems.RITUAL_ASH.get()), "Ritual Ash south")
            .build();

    @Override
    public String getName() {
        return "Rain";
    }

    @Override
    public Optional<RitualSignature> signature() {
        return Optional.of(SIGNATURE);
    }

    /**
     * Returns true once the circles match, even when start later refuses because of the weather,
     * preflight or the trays.
     */
    @Override
    public boolean tryStart(ServerLevel level, BlockPos focusPos, Player player) {
        Match match = match(level, focusPos);
        if (match == null) {
            return false;
        }
        start(level, focusPos, player, match);
        return true;
    }

    public static boolean hasPattern(ServerLevel level, BlockPos focus) {
        return match(level, focus) != null;
    }

    /**
     * Returns null rather than empty when the signature does not match. Missing trays become null
     * fields instead of failing the match, so start must check them.
     */
    private static Match match(ServerLevel level, BlockPos focus) {
        return SIGNATURE.find(level, focus)
                .map(result -> new Match(
                        result.context(),
                        result.layoutShape(),
                        result.tray(level, RitualLayoutPoint.NORTH).orElse(null),
                        result.tray(level, RitualLayoutPoint.SOUTH).orElse(null)
                ))
                .orElse(null);
    }

    /**
     * Public entry point that matches the layout again itself and does nothing, with no feedback,
     * when it no longer matches.
     */
    public static void start(ServerLevel level, BlockPos focus, Player player) {
        Match match = match(level, focus);
        if (match == null) {
            return;
        }
        start(level, focus, player, match);
    }

    /**
     * Weather is checked before preflight, and preflight runs before the tray contents are
     * checked, so a bad offering is reported only after preflight has passed.
     */
    private static void start(ServerLevel level, BlockPos focus, Player player, Match match) {
        RitualContext context = match.context();
        if (level.m_46471_()) {
            RitualInvocationSystem.markRejected();
            RitualFeedback.action(player, "The sky is already open.", net.minecraft.ChatFormatting.GRAY);
            return;
        }
        if (!preflight(level, focus, player, context)) {
            return;
        }

        OfferingTrayBlockEntity north = match.northTray();
        OfferingTrayBlockEntity south = match.southTray();
        if (north == null || south == null
                || !isWaterBottle(north.getStoredItem())
                || !south.getStoredItem().m_150930_(ModItems.RITUAL_ASH.get())) {
            RitualFeedback.rejected(player);
            return;
        }
        // Both items are removed only after both have passed the check, so a wrong south item
        // leaves the water bottle on its tray.
        north.removeStoredItem();
        south.removeStoredItem();
        // A new stack of Items.f_42590_ is spawned at the block above the focus once the bottle
        // has been consumed.
        net.minecraft.world.level.block.Block.m_49840_(level, focus.m_7494_(), new ItemStack(Items.f_42590_));
        IModeNetworking.sendToAllNear(level, focus, 96.0, new RainRitualEffectS2CPacket(focus));
        queueWeather(level, focus);
        finishStart(level, focus, player, context);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Does nothing while rituals are disabled and leaves the queue untouched, so pending
        // entries fire once rituals are enabled again.
        if (!IModeFeatures.ritualsEnabled()) return;
        if (event.phase != TickEvent.Phase.END || PENDING_RAIN.isEmpty()) return;

        // Entries are queued in trigger order, so processing stops at the first one not yet due.
        long gameTime = -1L;
        // gameTime is read once from the head entry's level and reused for later entries in the
        // same pass. For example, an entry queued at tick 1000 is due at 1150 and is polled on the
        // first END tick whose time is at least 1150.
        while (!PENDING_RAIN.isEmpty()) {
            PendingRain pending = PENDING_RAIN.peek();
            if (gameTime < 0L) {
                gameTime = pending.level().m_46467_();
            }
            if (pending.triggerGameTime() > gameTime) {
                return;
            }
            PENDING_RAIN.poll();
            // A due entry is always removed, but the weather call and particles happen only if
            // m_46471_ is still false for that level at that moment.
            if (!pending.level().m_46471_()) {
                pending.level().m_8606_(0, 2400, true, false);
                pending.level().m_8767_(
                        ParticleTypes.f_123769_,
                        pending.focus().m_123341_() + 0.5,
                        pending.focus().m_123342_() + 1.0,
                        pending.focus().m_123343_() + 0.5,
                        50,
                        2.0,
                        1.0,
                        2.0,
                        0.05
                );
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clearing the queue on stop keeps ServerLevel references from a stopped server out of the
        // queue.
        PENDING_RAIN.clear();
    }

    private static ShapePair findRainPair(RitualContext context) {
        List<DetectedRitualShape> circles = RitualShapeValidator.detectAllShapes(
                context,
                "white",
                RitualShape.CIRCLE
        );
        DetectedRitualShape inner = circles.stream()
                .filter(shape -> shape.getSize() == 3)
                .findFirst()
                .orElse(null);
        DetectedRitualShape outer = circles.stream()
                .filter(shape -> shape.getSize() == 5)
                .max(Comparator.comparingInt(DetectedRitualShape::getSize))
                .orElse(null);
        if (inner == null || outer == null) {
            return null;
        }
        return new ShapePair(inner, outer);
    }

    private static OfferingTrayBlockEntity tray(
            ServerLevel level,
            RitualContext context,
            DetectedRitualShape shape,
            RitualLayoutPoint point
    ) {
        BlockPos pos = RitualLayoutValidator.getTargetPosition(context, shape, point);
        return level.m_7702_(pos) instanceof OfferingTrayBlockEntity tray ? tray : null;
    }

    private static void queueWeather(ServerLevel level, BlockPos focus) {
        // The due time is the current game time plus 30 x 5 = 150 ticks, and the focus is stored
        // after passing through m_7949_.
        PENDING_RAIN.add(new PendingRain(level, focus.m_7949_(), level.m_46467_() + 30L * 5L));
    }

    private static boolean preflight(ServerLevel level, BlockPos focus, Player player, RitualContext context) {
        return RitualSupport.preflight(level, focus, player, ID, context);
    }

    /**
     * Runs only after the offerings have been consumed. The cooldown is keyed by the rite id and
     * the focus position.
     */
    private static void finishStart(ServerLevel level, BlockPos focus, Player player, RitualContext context) {
        RitualCooldownManager.setCooldown(level, ID, focus, RitualBalance.cooldownTicks(ID));

        level.m_8767_(
                ParticleTypes.f_123796_,
                focus.m_123341_() + 0.5,
                focus.m_123342_() + 1.0,
                focus.m_123343_() + 0.5,
                35,
                2.0,
                1.0,
                2.0,
                0.05
        );

        RitualFeedback.succeeded(player, "The sky begins to listen.");
        RitualFeedback.action(player, "Rain will start 1.5 seconds before the ritual effect ends.", net.minecraft.ChatFormatting.BLUE);
    }

    /**
     * Requires both an Items.f_42589_ stack and a PotionUtils.m_43579_ result that is exactly
     * Potions.f_43599_, compared by reference, so other potions on the same item are refused.
     */
    private static boolean isWaterBottle(ItemStack stack) {
        return stack.m_150930_(Items.f_42589_) && PotionUtils.m_43579_(stack) == Potions.f_43599_;
    }

    private record ShapePair(DetectedRitualShape inner, DetectedRitualShape outer) {
    }

    private record Match(
            RitualContext context,
            DetectedRitualShape outer,
            OfferingTrayBlockEntity northTray,
            OfferingTrayBlockEntity southTray
    ) {
    }

    /**
     * triggerGameTime is an absolute game time, and the tick handler compares it against the
     * gameTime it reads at the start of each pass.
     */
    private record PendingRain(ServerLevel level, BlockPos focus, long triggerGameTime) {
    }
}
