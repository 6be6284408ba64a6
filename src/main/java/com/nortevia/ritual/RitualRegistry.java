package com.nortevia.ritual;

import com.nortevia.IMode;
import com.nortevia.ritual.matching.RitualConflictResolver;
import com.nortevia.ritual.matching.RitualMatchResult;
import com.nortevia.ritual.matching.RitualSignature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Every ritual of the mod, and the one way a ritual starts: a player uses a Rite Focus or Rite
 * Anchor, every ritual's signature is matched at that block, the most specific complete match wins
 * (RitualConflictResolver), its invocation begins (RitualInvocationSystem) and, once the verdict
 * is due, the winning ritual runs. A layout whose form is recognised but whose components are
 * missing goes to the failure system instead.
 */
public final class RitualRegistry {
    /**
     * Insertion-ordered, so rituals() and signatures() list rituals in registration order. Keyed
     * by signature id, or by name for a ritual without one.
     */
    private static final Map<String, Ritual> RITUALS = new LinkedHashMap<>();

    static {
        // Registration order is kept in every list handed out, and of two rituals sharing an id
        // only the first is kept.
        register(new RainRitual());
        register(new DaylightRitual());
        register(new FogRitual());
        register(new LightRitual());
        register(new HarvestRitual());
        register(new FloweringRitual());
        register(new GreenPlainsRitual());
        register(new RottingGrowthRitual());
        register(new DegrassRitual());
        register(new ForestingRitual());
        register(new DeforestingRitual());
        register(new DehydrationRitual());
        register(new FireExpansionRitual());
        register(new MeteorRitual());
        register(new LightningPunishmentRitual());
        register(new CoalMiningRitual());
        register(new IronMiningRitual());
        register(new DiamondMiningRitual());
        register(new PurificationRitual());
        register(new ExorcismRitual());
        register(new CurseRitual());
        register(new SoulLinkRitual());
        register(new SoulMillRitual());
        register(new FamiliarBindingRitual());
        register(new FamiliarRevivalRitual());
        register(new RaiseDeadRitual());
        register(new BoneDomeRitual());
        register(new ZoneClaimRitual());
        register(new ZoneProvocationRitual());
        register(new ZoneBeaconRitual());
        register(new MirrorExchangeRitual());
        register(new CaveWhisperRitual());
        register(new MemoryOfDeathRitual());
        register(new BabasDoorRitual());
        register(new DoubledRitual());
        // The two long rites that keep their own state run through static entry points.
        register(new StaticRitual("Teleport", TeleportRitual.SIGNATURE) {
            @Override
            public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
                return TeleportRitual.tryStart(level, focus, player);
            }
        });
        register(new StaticRitual("Defense Dome", DefenseCoreRitual.SIGNATURE) {
            @Override
            public boolean tryStart(ServerLevel level, BlockPos focus, Player player) {
                return DefenseCoreRitual.tryStart(level, focus, player);
            }
        });
        // Runs once, when the class initialises, over the full list just registered.
        RitualSignatureAudit.audit(rituals());
    }

    private RitualRegistry() {
    }

    private static void register(Ritual ritual) {
        // A ritual without a signature is keyed by its name, so that name must not clash with any
        // signature id.
        String id = ritual.signature().map(RitualSignature::id).orElse(ritual.getName());
        // A duplicate is not an error: the earlier ritual stays and the later one is never
        // reachable by id.
        if (RITUALS.putIfAbsent(id, ritual) != null) {
            IMode.LOGGER.warn("[RitualRegistry] Ritual id {} registered twice; keeping the first.", id);
        }
    }

    public static List<Ritual> rituals() {
        // A snapshot copy, so callers cannot change the registry through it.
        return List.copyOf(RITUALS.values());
    }

    public static List<RitualSignature> signatures() {
        List<RitualSignature> signatures = new ArrayList<>();
        for (Ritual ritual : RITUALS.values()) {
            ritual.signature().ifPresent(signatures::add);
        }
        return List.copyOf(signatures);
    }

    public static Optional<Ritual> ritualById(String id) {
        // A null id gives empty without reaching the map.
        return Optional.ofNullable(id == null ? null : RITUALS.get(id));
    }

    /**
     * Returns true when a ritual was recognised and its invocation began; false when nothing
     * answered, the form was incomplete, or an invocation is already pending at this focus.
     */
    public static boolean tryStartAny(ServerLevel level, BlockPos pos, Player player) {
        BlockPos focus = pos.m_7949_();
        // One invocation at a time per focus: a second use while the verdict is pending does
        // nothing.
        if (RitualInvocationSystem.hasPending(level, focus)) {
            return false;
        }

        // Only complete matches are listed here. An empty list means not even the form matched
        // completely, which refuse() sorts out.
        List<RitualMatchResult> matches = RitualConflictResolver.completeRitualMatches(level, focus, RITUALS.values());
        if (matches.isEmpty()) {
            refuse(level, focus, player);
            return false;
        }

        RitualConflictResolver.logConflicts(level, focus, matches);
        // Index 0 is taken as the winner, so the resolver's ordering decides which ritual runs.
        RitualMatchResult winner = matches.get(0);
        Optional<Ritual> ritual = ritualById(winner.ritualId());
        // A match whose id is not registered is dropped without feedback and without a failure.
        if (ritual.isEmpty()) {
            return false;
        }

        // A true return below only means the invocation began. The ritual's own result arrives
        // later through this callback.
        RitualInvocationSystem.Ticket ticket = RitualInvocationSystem.begin(level, focus, winner);
        RitualInvocationSystem.scheduleResolution(ticket, () -> {
            // The layout may have been changed while the invocation was building up; a ritual
            // that no longer finds its layout answers false and the verdict is red.
            boolean handled = ritual.get().tryStart(level, focus, player);
            if (!handled) {
                RitualFeedback.componentMismatch(player);
            }
            return handled;
        });
        return true;
    }

    /**
     * Nothing matched completely. When a ritual's form is drawn but components are missing, the
     * player is told which, and the failure system applies its consequences; otherwise the rite
     * stays silent.
     */
    private static void refuse(ServerLevel level, BlockPos focus, Player player) {
        // Structural matches recognise the form only; the first one is taken as the ritual the
        // player meant.
        List<RitualMatchResult> structural = RitualConflictResolver.structuralRitualMatches(level, focus, RITUALS.values());
        if (structural.isEmpty()) {
            RitualFeedback.unresponsive(player);
            return;
        }

        RitualMatchResult candidate = structural.get(0);
        // An unknown id or a ritual without a signature yields no descriptions, and the failure
        // message falls back to the debug name.
        List<String> missing = ritualById(candidate.ritualId())
                .flatMap(Ritual::signature)
                .map(signature -> signature.failedComponentDescriptions(level, candidate))
                .orElse(List.of());
        // The mismatch message is sent even when no missing component can be named.
        RitualFeedback.componentMismatch(player);
        for (String description : missing) {
            RitualFeedback.action(player, "Missing: " + description, ChatFormatting.GRAY);
        }
        // Every structural-only failure is MINOR, whichever ritual it is.
        RitualFailureSystem.fail(level, focus, player, candidate.ritualId(), RitualFailureType.MISSING_COMPONENT,
                RitualFailureSeverity.MINOR,
                missing.isEmpty() ? candidate.debugName() + " is incomplete." : "Missing: " + String.join(", ", missing));
    }

    /**
     * A rite with a signature whose start is a static method of its own class.
     */
    private abstract static class StaticRitual implements Ritual {
        /**
         * Holds only the name and signature; each anonymous subclass supplies tryStart.
         */
        private final String name;
        private final RitualSignature signature;

        StaticRitual(String name, RitualSignature signature) {
            this.name = name;
            this.signature = signature;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Optional<RitualSignature> signature() {
            // Optional.of throws on null, so TeleportRitual.SIGNATURE and
            // DefenseCoreRitual.SIGNATURE must be set before this registry initialises. Because it
            // is never empty, a static rite is keyed by its signature id.
            return Optional.of(signature);
        }
    }
}
