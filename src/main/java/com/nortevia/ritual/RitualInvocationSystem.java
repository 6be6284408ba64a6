/*
 * Runs each ritual attempt in timed stages on the server tick. begin gives an invocation an id and
 * broadcasts a start packet with shape layers. scheduleResolution queues a resolver, and
 * onServerTick runs it once its level's m_46467_ value reaches the due time. During that run,
 * thread-local state lets the resolver reject the attempt, queue feedback or punishment, or pause
 * with pauseUntilAfterGreen. A verdict packet is then broadcast and the queued actions run a fixed
 * delay later. If the resolver paused and the verdict is green, it runs again with
 * POST_GREEN_RITUAL set so that it continues past the pause. Unloading a level or stopping the
 * server drops queued work.
 */
package com.nortevia.ritual;

import com.nortevia.IMode;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.RitualInvocationStartS2CPacket;
import com.nortevia.network.packet.RitualInvocationVerdictS2CPacket;
import com.nortevia.ritual.matching.RitualMatchResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-authoritative ritual invocation lifecycle.
 *
 * <p>An invocation is announced when it begins and its verdict is resolved
 * {@link #VERDICT_DELAY_TICKS} ticks later. Feedback, punishment, and post-green
 * execution may be deferred until {@link #POST_VERDICT_DELAY_TICKS} ticks after the verdict.</p>
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class RitualInvocationSystem {
    /**
     * Ids start at 1 and are shared across all levels; the atomic counter keeps them unique even
     * if begin is called from several threads.
     */
    private static final AtomicLong NEXT_INVOCATION_ID = new AtomicLong(1L);
    /**
     * Set only inside resolveNow on the resolving thread; markRejected and the defer methods act
     * on it, so calling them anywhere else does nothing.
     */
    private static final ThreadLocal<Attempt> ACTIVE_ATTEMPT = new ThreadLocal<>();
    /**
     * True only while one queued after-verdict action runs in onServerTick, which includes the
     * post-green rerun.
     */
    private static final ThreadLocal<Boolean> POST_VERDICT_ACTION = ThreadLocal.withInitial(() -> false);
    /**
     * True only during the first resolver run, the one that decides the verdict;
     * pauseUntilAfterGreen throws only while it is set.
     */
    private static final ThreadLocal<Boolean> PREFLIGHT_ONLY = ThreadLocal.withInitial(() -> false);
    /**
     * Holds the ritual id, with null stored as "", for the duration of the post-green rerun.
     */
    private static final ThreadLocal<String> POST_GREEN_RITUAL = new ThreadLocal<>();
    /**
     * Both delays count against the m_46467_ value of the ticket's own level, so each level keeps
     * its own schedule.
     */
    public static final int VERDICT_DELAY_TICKS = 50;
    public static final int POST_VERDICT_DELAY_TICKS = 10;
    /**
     * Both queues are guarded by locking on the list itself; due entries are moved to a local list
     * before they run, so no lock is held while a resolver or action executes.
     */
    private static final List<PendingInvocation> PENDING = new ArrayList<>();
    private static final List<DeferredAction> AFTER_VERDICT = new ArrayList<>();

    private RitualInvocationSystem() {
    }

    /**
     * Announces the invocation only and does not queue it; the caller must pass the ticket to
     * scheduleResolution or finish, or no verdict is ever sent.
     */
    public static Ticket begin(ServerLevel level, BlockPos focusPos, RitualMatchResult match) {
        long id = NEXT_INVOCATION_ID.getAndIncrement();
        Ticket ticket = new Ticket(level, focusPos.m_7949_(), id);
        IModeNetworking.sendToAllNear(level, focusPos, 160.0,
                new RitualInvocationStartS2CPacket(focusPos, id, shapeLayers(match, focusPos)));
        return ticket;
    }

    /**
     * Marks the attempt currently being resolved as rejected.
     */
    public static void markRejected() {
        Attempt attempt = ACTIVE_ATTEMPT.get();
        if (attempt != null) {
            attempt.rejected = true;
        }
    }

    /**
     * True while an attempt is being resolved and while its deferred
     * post-verdict actions (including post-green execution) run.
     */
    public static boolean isPresentingCurrentAttempt() {
        return ACTIVE_ATTEMPT.get() != null || Boolean.TRUE.equals(POST_VERDICT_ACTION.get());
    }

    public static boolean isPostGreenExecution(String ritualId) {
        String active = POST_GREEN_RITUAL.get();
        // A null id is compared as "", matching how executeAfterGreen stores it, so a ritual
        // paused with null is recognised on its rerun.
        return active != null && active.equals(ritualId == null ? "" : ritualId);
    }

    /**
     * During preflight resolution, stops the resolver at this point; the resolver
     * runs again after a green verdict and then continues past it.
     */
    public static void pauseUntilAfterGreen(String ritualId) {
        // Outside resolveNow the flag is false, so the call is a no-op; during the rerun the flag
        // is also unset, so the resolver runs past this point.
        if (Boolean.TRUE.equals(PREFLIGHT_ONLY.get()) && !isPostGreenExecution(ritualId)) {
            throw new ReadyAfterGreen(ritualId == null ? "" : ritualId);
        }
    }

    public static void scheduleResolution(Ticket ticket, Supplier<Boolean> resolver) {
        // Null arguments are ignored silently and no verdict is ever produced for the ticket.
        if (ticket == null || resolver == null) {
            return;
        }
        synchronized (PENDING) {
            // For example, a ticket scheduled when its level reads 1000 resolves at the first tick
            // end where that level reads 1050 or more.
            PENDING.add(new PendingInvocation(ticket, ticket.level().m_46467_() + VERDICT_DELAY_TICKS,
                    resolver));
        }
    }

    /**
     * Matches the level by identity and the focus by equals, and only sees invocations still
     * waiting; once resolved, or when resolved through finish, they no longer count.
     */
    public static boolean hasPending(ServerLevel level, BlockPos focusPos) {
        synchronized (PENDING) {
            return PENDING.stream().anyMatch(pending -> pending.ticket.level() == level
                    && pending.ticket.focusPos().equals(focusPos));
        }
    }

    /**
     * Queues an action to run after the verdict of the attempt being resolved
     * has been broadcast. Returns false if no attempt is being resolved.
     */
    public static boolean deferAfterVerdict(Runnable action) {
        Attempt attempt = ACTIVE_ATTEMPT.get();
        if (attempt == null || action == null) {
            return false;
        }
        attempt.afterVerdict.add(action);
        return true;
    }

    public static boolean deferFeedback(Runnable action) {
        // Same queue and timing as deferAfterVerdict; feedback does not change the verdict.
        return deferAfterVerdict(action);
    }

    public static boolean deferPunishment(Runnable action) {
        Attempt attempt = ACTIVE_ATTEMPT.get();
        if (attempt == null || action == null) {
            return false;
        }
        // Queuing a punishment also forces a red verdict, even if the resolver then returns true.
        attempt.rejected = true;
        attempt.afterVerdict.add(action);
        return true;
    }

    /** True only while an attempt is being resolved, not during post-green execution. */
    public static boolean isResolvingCurrentAttempt() {
        return ACTIVE_ATTEMPT.get() != null;
    }

    /**
     * Resolves the attempt immediately with a fixed result.
     */
    public static void finish(Ticket ticket, boolean ritualAccepted) {
        // Runs on the calling thread at once, with the same verdict broadcast and deferral steps
        // as a scheduled resolution.
        resolveNow(ticket, () -> ritualAccepted);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled, so each queue is scanned once per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        List<PendingInvocation> ready = new ArrayList<>();
        synchronized (PENDING) {
            Iterator<PendingInvocation> iterator = PENDING.iterator();
            while (iterator.hasNext()) {
                PendingInvocation pending = iterator.next();
                if (pending.ticket.level().m_46467_() >= pending.resolveAt) {
                    ready.add(pending);
                    iterator.remove();
                }
            }
        }
        // Runs after the queue lock is released; an invocation that a resolver schedules here
        // waits for a later tick.
        for (PendingInvocation pending : ready) {
            resolveNow(pending.ticket, pending.resolver);
        }
        // Actions queued by the resolutions just above are due POST_VERDICT_DELAY_TICKS later, so
        // they do not run in this same pass.
        List<DeferredAction> actions = new ArrayList<>();
        synchronized (AFTER_VERDICT) {
            Iterator<DeferredAction> iterator = AFTER_VERDICT.iterator();
            while (iterator.hasNext()) {
                DeferredAction action = iterator.next();
                if (action.level().m_46467_() >= action.runAt()) {
                    actions.add(action);
                    iterator.remove();
                }
            }
        }
        for (DeferredAction deferred : actions) {
            POST_VERDICT_ACTION.set(true);
            try {
                // A failing action is logged and the rest still run; the flag is cleared in the
                // finally block either way.
                deferred.action().run();
            } catch (RuntimeException e) {
                IMode.LOGGER.error("Deferred ritual verdict action failed", e);
            } finally {
                POST_VERDICT_ACTION.remove();
            }
        }
    }

    private static void resolveNow(Ticket ticket, Supplier<Boolean> resolver) {
        Attempt attempt = new Attempt(ticket);
        ACTIVE_ATTEMPT.set(attempt);
        PREFLIGHT_ONLY.set(Boolean.TRUE);
        boolean accepted = false;
        ReadyAfterGreen readyAfterGreen = null;
        try {
            // A null or false result counts as a rejection.
            accepted = Boolean.TRUE.equals(resolver.get());
        } catch (ReadyAfterGreen ready) {
            // A pause counts as acceptance, but a rejection flagged before the pause still makes
            // the verdict red.
            accepted = true;
            readyAfterGreen = ready;
        } catch (RuntimeException e) {
            attempt.rejected = true;
            IMode.LOGGER.error("Ritual resolution failed at {}", ticket.focusPos(), e);
        } finally {
            PREFLIGHT_ONLY.remove();
        }

        // For example, a resolver that calls deferPunishment and then returns true yields success
        // false.
        boolean success = accepted && !attempt.rejected;
        // ACTIVE_ATTEMPT stays set until the verdict is sent and the deferred actions are queued.
        try {
            IModeNetworking.sendToAllNear(ticket.level(), ticket.focusPos(), 160.0,
                    new RitualInvocationVerdictS2CPacket(ticket.focusPos(), ticket.invocationId(),
                            success));
            // The rerun is added after any actions the resolver already deferred, and the queue
            // keeps insertion order, so it runs after them in the same pass.
            if (success && readyAfterGreen != null) {
                String ritualId = readyAfterGreen.ritualId();
                attempt.afterVerdict.add(() -> executeAfterGreen(ritualId, resolver, ticket));
            }
            if (!attempt.afterVerdict.isEmpty()) {
                synchronized (AFTER_VERDICT) {
                    // All actions of one attempt share a single due time; a verdict sent at 1050
                    // schedules them all for 1060.
                    long runAt = ticket.level().m_46467_() + POST_VERDICT_DELAY_TICKS;
                    for (Runnable action : attempt.afterVerdict) {
                        AFTER_VERDICT.add(new DeferredAction(ticket.level(), runAt, action));
                    }
                }
            }
        } finally {
            // Cleared even if sending or queueing throws, so a stale attempt never leaks into
            // later code on this thread.
            ACTIVE_ATTEMPT.remove();
        }
    }

    /**
     * ACTIVE_ATTEMPT is unset here, so defer calls return false and markRejected does nothing;
     * isPresentingCurrentAttempt is still true because this runs as a deferred action.
     */
    private static void executeAfterGreen(String ritualId, Supplier<Boolean> resolver,
            Ticket ticket) {
        POST_GREEN_RITUAL.set(ritualId == null ? "" : ritualId);
        try {
            // The green verdict was already broadcast, so a false result is only logged.
            if (!Boolean.TRUE.equals(resolver.get())) {
                IMode.LOGGER.warn("Ritual {} passed its verdict validation at {}, but post-green execution returned false.",
                        ritualId, ticket.focusPos());
            }
        } catch (ReadyAfterGreen impossible) {
            IMode.LOGGER.error("Ritual {} attempted to pause twice after a green verdict.", ritualId);
        } catch (RuntimeException e) {
            IMode.LOGGER.error("Post-green ritual execution failed at {}", ticket.focusPos(), e);
        } finally {
            POST_GREEN_RITUAL.remove();
        }
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Drops that level's waiting invocations and actions by identity, so no verdict is
        // broadcast for them.
        if (event.getLevel() instanceof ServerLevel level) {
            synchronized (PENDING) {
                PENDING.removeIf(pending -> pending.ticket.level() == level);
            }
            synchronized (AFTER_VERDICT) {
                AFTER_VERDICT.removeIf(action -> action.level() == level);
            }
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        synchronized (PENDING) {
            PENDING.clear();
        }
        synchronized (AFTER_VERDICT) {
            AFTER_VERDICT.clear();
        }
        // These removals only clear values on the thread that handles the stop event.
        ACTIVE_ATTEMPT.remove();
        PREFLIGHT_ONLY.remove();
        POST_GREEN_RITUAL.remove();
        POST_VERDICT_ACTION.remove();
    }

    private static List<RitualInvocationStartS2CPacket.ShapeLayer> shapeLayers(
            RitualMatchResult match, BlockPos focusPos) {
        List<RitualInvocationStartS2CPacket.ShapeLayer> layers = new ArrayList<>();
        // Layers are taken from the first source that gives any: the match's shapes, teleport
        // circles, glyphs grouped by chalk colour, and finally a synthetic circle.
        List<DetectedRitualShape> shapes = match == null || match.shapes() == null
                ? List.of() : match.shapes();
        if (shapes.isEmpty() && match != null && "teleport".equals(match.ritualId())
                && match.context() != null) {
            shapes = (List) TeleportRitualPattern.identify(match.context())
                    .map(TeleportRitualPattern.Match::circles).orElse(List.of());
        }
        if (!shapes.isEmpty()) {
            for (DetectedRitualShape shape : shapes) {
                addLayer(layers, focusPos, colorFor(shape.getColor()),
                        shape.getUsedGlyphPositions());
            }
        } else if (match != null && match.context() != null) {
            Map<String, Set<BlockPos>> byColor = new LinkedHashMap<>();
            for (RitualGlyphData glyph : match.context().getGlyphs()) {
                byColor.computeIfAbsent(glyph.getChalkColor(), ignored -> new LinkedHashSet<>())
                        .add(glyph.getPos().m_7949_());
            }
            for (Map.Entry<String, Set<BlockPos>> color : byColor.entrySet()) {
                addLayer(layers, focusPos, colorFor(color.getKey()), color.getValue());
            }
        }
        if (layers.isEmpty()) {
            List<BlockPos> fallbackCircle = new ArrayList<>();
            // 32 points at radius 3 around the focus, with each offset passed to m_7918_: i=0
            // gives (3,0,0) and i=8 gives (0,0,3); rounding makes i=3 and i=4 both (2,0,2), and
            // addLayer's set merges them.
            for (int i = 0; i < 32; i++) {
                double angle = (Math.PI * 2.0 * i) / 32.0;
                fallbackCircle.add(focusPos.m_7918_((int) Math.round(Math.cos(angle) * 3.0), 0,
                        (int) Math.round(Math.sin(angle) * 3.0)));
            }
            addLayer(layers, focusPos, colorFor("purple"), fallbackCircle);
        }
        return List.copyOf(layers);
    }

    private static void addLayer(List<RitualInvocationStartS2CPacket.ShapeLayer> layers,
            BlockPos focusPos, int rgb, Iterable<BlockPos> positions) {
        // At most eight layers are kept, and extra ones are dropped without notice.
        if (layers.size() >= 8) {
            return;
        }
        Set<RitualInvocationStartS2CPacket.GlyphOffset> offsets = new LinkedHashSet<>();
        for (BlockPos position : positions) {
            int dx = position.m_123341_() - focusPos.m_123341_();
            int dz = position.m_123343_() - focusPos.m_123343_();
            // Each offset is the m_123341_ and m_123343_ difference from the focus; positions more
            // than 64 away on either axis are skipped, and positions sharing both differences
            // collapse into one.
            if (Math.abs(dx) <= 64 && Math.abs(dz) <= 64) {
                offsets.add(new RitualInvocationStartS2CPacket.GlyphOffset(dx, dz));
            }
            // The cap is checked after adding, so a layer holds at most 512 offsets exactly.
            if (offsets.size() >= 512) {
                break;
            }
        }
        if (!offsets.isEmpty()) {
            layers.add(new RitualInvocationStartS2CPacket.ShapeLayer(rgb, List.copyOf(offsets)));
        }
    }

    private static int colorFor(String color) {
        // Matching ignores case; null, unknown names and "purple" all fall to the default colour.
        return switch (color == null ? "" : color.toLowerCase(Locale.ROOT)) {
            case "white" -> 0xF7F1FF;
            case "black" -> 0x7C32B8;
            case "red" -> 0xFF3159;
            case "green" -> 0x39F28A;
            case "yellow" -> 0xFFD84A;
            case "cyan" -> 0x35E8FF;
            default -> 0xB14CFF;
        };
    }

    public record Ticket(ServerLevel level, BlockPos focusPos, long invocationId) {
    }

    /**
     * Per-resolution state: the rejected flag and the actions queued to run after the verdict.
     */
    private static final class Attempt {
        private final Ticket ticket;
        private final List<Runnable> afterVerdict = new ArrayList<>();
        private boolean rejected;

        private Attempt(Ticket ticket) {
            this.ticket = ticket;
        }
    }

    private static final class ReadyAfterGreen extends RuntimeException {
        private final String ritualId;

        private ReadyAfterGreen(String ritualId) {
            // Suppression and the stack trace are disabled, so the pause signal is thrown and
            // caught without building a trace.
            super(null, null, false, false);
            this.ritualId = ritualId;
        }

        private String ritualId() {
            return ritualId;
        }
    }

    private record PendingInvocation(Ticket ticket, long resolveAt,
            Supplier<Boolean> resolver) {
    }

    private record DeferredAction(ServerLevel level, long runAt, Runnable action) {
    }
}
