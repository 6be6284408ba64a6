/*
 * Casts custom flux spells for server players by wrapping each definition in a temporary
 * lesser-grimoire stack that carries its fluxogram, mana override and presentation id, then
 * handing that stack to FluxSpellRuntime. Cooldowns live in the player's persistent data as
 * wall-clock ready times per spell id. A channeled cast records its id as the active channel and
 * starts its cooldown only when stopChannel runs, while an instant cast starts it at once.
 * migrateLegacyLesser converts an old grimoire fluxogram into a registered, learned and possibly
 * equipped custom spell.
 */
package com.nortevia.spell.unified;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SyncLearnedSpellsS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.v2.FluxSpellRuntime;
import com.nortevia.spell.v2.LesserGrimoireFluxData;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public final class UnifiedSpellCasting {
    /** Internal mana override for unified Flux custom spells only. */
    public static final String MANA_OVERRIDE = "iModeFluxManaOverride";
    /** Internal presentation id for conditionals that emulate built-in spells. */
    public static final String PRESENTATION_ID = "iModeFluxPresentationSpellId";

    private static final String COOLDOWNS_MILLIS = "iModeUnifiedSpellCooldownsMillis";
    private static final String ACTIVE_CHANNEL = "iModeUnifiedActiveChannel";
    private static final String LEGACY_CUSTOM_ID = "iModeLegacyFluxSpellId";

    private UnifiedSpellCasting() {}

    /**
     * A fresh stack is built on every call, and the mana override is at least 1 even when the
     * definition's cost is zero or negative.
     */
    public static ItemStack fluxCarrier(UnifiedSpellDefinition definition) {
        ItemStack carrier = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        carrier.m_41784_().m_128365_("iModeLesserGrimoireFluxV1", definition.fluxogram());
        carrier.m_41784_().m_128405_(MANA_OVERRIDE, Math.max(1, definition.manaCost()));
        carrier.m_41784_().m_128359_(PRESENTATION_ID, definition.id());
        return carrier;
    }

    public static boolean isComplete(UnifiedSpellDefinition definition) {
        return definition != null && definition.isCustom()
            && definition.isStructurallyValid()
            && FluxSpellRuntime.isComplete(fluxCarrier(definition));
    }

    public static boolean isChanneled(UnifiedSpellDefinition definition) {
        return isComplete(definition) && FluxSpellRuntime.hasChanneledForm(fluxCarrier(definition));
    }

    public static CastResult cast(ServerPlayer player, UnifiedSpellDefinition definition) {
        // Incomplete spells are rejected before the cooldown check, so they never report COOLDOWN.
        if (!isComplete(definition)) return CastResult.INVALID;
        long remaining = cooldownRemaining(player, definition);
        if (remaining > 0L) {
            // The message shows the remaining time in gray, for example "1.5s" for 1500 ms.
            player.m_5661_(Component.m_237113_(definition.displayName()
                + " is cooling down: " + formatCooldownMillis(remaining))
                .m_130940_(ChatFormatting.GRAY), true);
            return CastResult.COOLDOWN;
        }

        ItemStack carrier = fluxCarrier(definition);
        boolean channeled = FluxSpellRuntime.hasChanneledForm(carrier);
        boolean success = channeled
            ? FluxSpellRuntime.beginChannel(player, carrier)
            : FluxSpellRuntime.cast(player, carrier);
        // A failed cast or channel start records neither a cooldown nor an active channel.
        if (!success) return CastResult.NO_MANA;
        // The cooldown of a channeled spell is deferred until stopChannel.
        if (channeled) {
            player.getPersistentData().m_128359_(ACTIVE_CHANNEL, definition.id());
        } else {
            beginCooldown(player, definition);
        }
        return channeled ? CastResult.CHANNEL_STARTED : CastResult.CAST;
    }

    public static boolean channelTick(ServerPlayer player, ItemStack grimoire, int elapsedTicks) {
        Optional<UnifiedSpellDefinition> active = activeChannelDefinition(player, grimoire);
        // Returns false when no channel is recorded or the recorded spell no longer resolves as
        // channeled.
        return active.isPresent() && FluxSpellRuntime.channelTick(player, fluxCarrier(active.get()), elapsedTicks);
    }

    public static void stopChannel(ServerPlayer player, ItemStack grimoire) {
        // The cooldown starts only if the recorded spell still resolves as channeled, but the
        // record is cleared and the runtime channel stopped in every case.
        activeChannelDefinition(player, grimoire).ifPresent(definition -> beginCooldown(player, definition));
        player.getPersistentData().m_128473_(ACTIVE_CHANNEL);
        FluxSpellRuntime.stopChannel(player);
    }

    public static long cooldownRemaining(ServerPlayer player, UnifiedSpellDefinition definition) {
        CompoundTag values = player.getPersistentData().m_128469_(COOLDOWNS_MILLIS);
        // A spell with no stored entry reads as 0, so it is ready at once.
        long ready = values.m_128454_(definition.id());
        return Math.max(0L, ready - System.currentTimeMillis());
    }

    public static void beginCooldown(ServerPlayer player, UnifiedSpellDefinition definition) {
        long duration = definition.cooldownMillis();
        // Spells with no positive cooldown leave the stored times untouched.
        if (duration <= 0L) return;
        long now = System.currentTimeMillis();
        // Saturates instead of overflowing when the duration is near Long.MAX_VALUE.
        long ready = duration >= Long.MAX_VALUE - now ? Long.MAX_VALUE : now + duration;
        CompoundTag values = player.getPersistentData().m_128469_(COOLDOWNS_MILLIS);
        values.m_128356_(definition.id(), ready);
        // The compound is put back because a missing one is returned as a new, unattached tag.
        player.getPersistentData().m_128365_(COOLDOWNS_MILLIS, values);
    }

    /**
     * For example, 50 gives "0.05s", 250 gives "0.25s", 2000 gives "2s" and 2500 gives "2.5s".
     */
    public static String formatCooldownMillis(long millis) {
        if (millis <= 0L) return "none";
        double seconds = millis / 1000.0D;
        if (millis < 100L) return String.format(Locale.ROOT, "%.2fs", seconds);
        if (millis < 1000L) return String.format(Locale.ROOT, "%.2fs", seconds);
        if (millis % 1000L == 0L) return (millis / 1000L) + "s";
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }

    private static Optional<UnifiedSpellDefinition> activeChannelDefinition(ServerPlayer player, ItemStack grimoire) {
        String id = player.getPersistentData().m_128461_(ACTIVE_CHANNEL);
        // A missing key reads as an empty string, which means no active channel.
        if (id.isBlank()) return Optional.empty();
        return UnifiedSpellRegistry.resolve(player.f_8924_, grimoire, id).filter(UnifiedSpellCasting::isChanneled);
    }

    /**
     * Turns a complete legacy lesser-grimoire fluxogram into a registered custom spell, teaches it
     * to the player and equips it in the first slot when no slot is assigned yet.
     */
    public static Optional<UnifiedSpellDefinition> migrateLegacyLesser(ServerPlayer player, ItemStack grimoire) {
        CompoundTag tag = grimoire.m_41784_();
        // 10 = compound tag type
        if (!tag.m_128425_("iModeLesserGrimoireFluxV1", 10)
                || LesserGrimoireFluxData.program(grimoire).isEmpty()
                || !FluxSpellRuntime.isComplete(grimoire)) {
            return Optional.empty();
        }

        // The UUID is stored on the stack the first time, so later migrations of the same grimoire
        // map to the same spell id.
        UUID identity = tag.m_128403_(LEGACY_CUSTOM_ID)
            ? tag.m_128342_(LEGACY_CUSTOM_ID)
            : UUID.randomUUID();
        if (!tag.m_128403_(LEGACY_CUSTOM_ID)) tag.m_128362_(LEGACY_CUSTOM_ID, identity);

        String id = UnifiedSpellDefinition.customId(identity);
        // The default tradeoff of 500 gives balance 0, so the cost and cooldown equal the
        // carrier's base values.
        FluxSpellBalance.Values values = FluxSpellBalance.calculate(grimoire, FluxSpellBalance.DEFAULT_TRADEOFF);
        // Keep the item's custom name when it has one.
        String legacyName = grimoire.m_41788_()
            ? UnifiedSpellDefinition.sanitizeName(grimoire.m_41786_().getString())
            : "Legacy Fluxogram";
        if (legacyName.isBlank()) legacyName = "Legacy Fluxogram";
        UnifiedSpellDefinition candidate = UnifiedSpellDefinition.custom(
            id, legacyName,
            SpellIconRegistry.defaultIconId(), values.manaCost(), values.cooldownMillis(),
            SpellSlotType.ANY, tag.m_128469_("iModeLesserGrimoireFluxV1"));
        // If the registry already holds this id, its copy is used; the candidate serves only as a
        // fallback.
        UnifiedSpellDefinition definition = UnifiedSpellRegistry.registerCustom(player.f_8924_, candidate)
            .orElse(candidate);

        if (!GrimoireSpellData.knows(player, definition.id())) {
            // Learned spells are re-synced to the client only when learning succeeds.
            if (GrimoireSpellData.learn(player, definition)) {
                IModeNetworking.sendToPlayer(player, new SyncLearnedSpellsS2CPacket(
                    UnifiedSpellRegistry.learnedDefinitions(player)));
            }
        }
        GrimoireSpellData.storeCustomReference(grimoire, definition);
        // The spell is equipped in slot 0 only when no slot holds a non-blank id.
        if (GrimoireSpellData.equippedSlotIds(grimoire).stream().noneMatch(slot -> !slot.isBlank())) {
            GrimoireSpellData.setEquippedSlot(player, grimoire, 0, definition);
        }
        return Optional.of(definition);
    }

    public enum CastResult {
        CAST,
        CHANNEL_STARTED,
        INVALID,
        COOLDOWN,
        NO_MANA
    }
}
