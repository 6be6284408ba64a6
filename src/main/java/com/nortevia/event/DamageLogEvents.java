/*
 * Keeps the last ten damage hits taken by each server player, in memory only, for display in chat.
 * onCriticalHit notes, per attacker, which server player a vanilla critical swing was aimed at;
 * onLivingDamage consumes that note when the attacker's damage lands and marks the hit critical if
 * the target matches. Both static HashMaps are keyed by player UUID and are emptied on logout and
 * on server stop, so nothing survives a restart. chatLines renders a player's log oldest first.
 */
package com.nortevia.event;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class DamageLogEvents {

    /**
     * When an eleventh hit is recorded the oldest is dropped, keeping at most 10.
     */
    private static final int MAX_ENTRIES = 10;
    /**
     * Each deque holds entries in arrival order, oldest at the front.
     */
    private static final Map<UUID, Deque<DamageEntry>> DAMAGE_LOGS = new HashMap<>();
    /**
     * Attacker UUID to target UUID for the latest vanilla critical swing, taken by the next hit.
     */
    private static final Map<UUID, UUID> PENDING_CRITS = new HashMap<>();

    private DamageLogEvents() {
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        // Only server players are logged, and zero or negative damage is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
            return;
        }

        Entity attackerEntity = event.getSource().m_7639_();
        Entity directEntity = event.getSource().m_7640_();
        // The m_7639_ entity is preferred, then the m_7640_ entity, and with neither the m_19385_
        // string is used as the name.
        String attacker = attackerName(attackerEntity != null ? attackerEntity : directEntity, event.getSource().m_19385_());
        // Runs for every logged hit and consumes the attacker's pending critical even when it
        // targeted someone else, so a stale note never marks a later hit.
        boolean critical = isLikelyCriticalHit(attackerEntity, player);

        record(player, attacker, event.getAmount(), critical);
    }

    @SubscribeEvent
    public static void onCriticalHit(CriticalHitEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer attacker)) {
            return;
        }
        // A non-critical swing, or one at a non-player, clears the note so an earlier critical
        // cannot attach to this hit.
        if (event.isVanillaCritical() && event.getTarget() instanceof ServerPlayer target) {
            PENDING_CRITS.put(attacker.m_20148_(), target.m_20148_());
        } else {
            PENDING_CRITS.remove(attacker.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        DAMAGE_LOGS.remove(event.getEntity().m_20148_());
        PENDING_CRITS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        DAMAGE_LOGS.clear();
        PENDING_CRITS.clear();
    }

    /**
     * Critical lines are red with a " (critical)" suffix, others gray; a player with no log gets a
     * single gray placeholder.
     */
    public static List<Component> chatLines(ServerPlayer player) {
        Deque<DamageEntry> entries = DAMAGE_LOGS.get(player.m_20148_());
        if (entries == null || entries.isEmpty()) {
            return List.of(Component.m_237113_("No damage taken yet.").m_130940_(ChatFormatting.GRAY));
        }

        List<Component> lines = new ArrayList<>();
        for (DamageEntry entry : entries) {
            lines.add(Component.m_237113_(entry.attacker() + ": -" + formatDamage(entry.amount())
                            + (entry.critical() ? " (critical)" : ""))
                    .m_130940_(entry.critical() ? ChatFormatting.RED : ChatFormatting.GRAY));
        }
        return lines;
    }

    private static void record(ServerPlayer player, String attacker, float amount, boolean critical) {
        Deque<DamageEntry> entries = DAMAGE_LOGS.computeIfAbsent(player.m_20148_(), ignored -> new ArrayDeque<>());
        entries.addLast(new DamageEntry(attacker, amount, critical));
        while (entries.size() > MAX_ENTRIES) {
            entries.removeFirst();
        }
    }

    /**
     * A blank entity name falls through to the damage-type string, and a null or blank one gives
     * "Unknown"; for example "magic_burn" becomes "Magic burn".
     */
    private static String attackerName(Entity entity, String fallbackDamageType) {
        if (entity != null) {
            String name = entity.m_5446_().getString();
            if (name != null && !name.isBlank()) {
                return name;
            }
        }

        if (fallbackDamageType != null && !fallbackDamageType.isBlank()) {
            String readable = fallbackDamageType.replace('_', ' ');
            // The blank check above guarantees at least one character for substring(0, 1).
            return readable.substring(0, 1).toUpperCase(Locale.ROOT) + readable.substring(1);
        }

        return "Unknown";
    }

    /**
     * A hit is critical when the attacker's last swing was a vanilla critical at this target, as
     * CriticalHitEvent told; the event already applies the fall, ground, climb, water, blindness,
     * riding and sprint rules.
     */
    private static boolean isLikelyCriticalHit(Entity attacker, ServerPlayer target) {
        if (!(attacker instanceof Player player)) {
            return false;
        }
        // Removing rather than reading means each critical note can mark at most one hit.
        UUID critTarget = PENDING_CRITS.remove(player.m_20148_());

        return target != null
                && target.m_20148_().equals(critTarget);
    }

    private static String formatDamage(float amount) {
        // Values within 0.05 of a whole number print as integers: 4.97 rounds to 5 with a gap of
        // 0.03 and prints "5", while 4.5 rounds to 5 with a gap of 0.5 and prints "4.5".
        int rounded = Math.round(amount);
        if (Math.abs(amount - rounded) < 0.05F) {
            return Integer.toString(rounded);
        }
        return String.format(Locale.ROOT, "%.1f", amount);
    }

    /**
     * One logged hit: display name, damage amount and critical flag.
     */
    private record DamageEntry(String attacker, float amount, boolean critical) {
    }
}
