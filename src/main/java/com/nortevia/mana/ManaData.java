/*
 * Keeps each server player's mana in persistent data and pushes changes to the HUD through
 * ManaHudS2CPacket. The cap is recomputed on every call from level, contract bonuses, owned
 * familiar charms in the inventory and a timed flux buff, and stored mana is clamped to it on
 * every read and write. Spending goes through consume or the altar variants, which draw on
 * AltarManaManager's nearest altar before the player; gains go through add or refund. A
 * once-per-second tick re-clamps the stored value and resends the HUD when something moved, and
 * login, respawn and dimension changes force a resend.
 */
package com.nortevia.mana;

import com.nortevia.config.IModeFeatures;
import com.nortevia.event.PotionEffectEvents;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.familiar.FamiliarProgress;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.ManaHudS2CPacket;
import com.nortevia.progression.PlayerProgressionApi;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ManaData {
    public static final int BASE_MAX_MANA = 100;

    /**
     * MANA holds the current value. The two LAST_ keys record the cap and overdose state seen on
     * the previous tick pass, so unchanged passes can skip the packet.
     */
    private static final String MANA = "iModeMana";
    private static final String LAST_MAX_MANA = "iModeLastSyncedMaxMana";
    private static final String LAST_MANA_OVERDOSE = "iModeLastSyncedManaOverdose";
    /**
     * Mana added per familiar level for each distinct owned charm being carried.
     */
    private static final int MANA_PER_FAMILIAR_LEVEL = 20;

    private ManaData() {}

    /** Calculated cap from level, contracts, carried familiars and the flux buff. */
    public static int getMax(ServerPlayer player) {
        // Contract bonuses count only while contracts are enabled, and negative stored values
        // count as 0.
        int contractFlat = IModeFeatures.contractsEnabled() ? Math.max(0, player.getPersistentData().m_128451_("iModeContractManaBonus")) : 0;
        int contractPercent = IModeFeatures.contractsEnabled() ? Math.max(0, player.getPersistentData().m_128451_("iModeContractManaBonusPercent")) : 0;
        int progression = Math.max(0, PlayerProgressionApi.getLevel(player)) * 10;
        int familiar = IModeFeatures.familiarsEnabled() ? carriedFamiliarManaBonus(player) : 0;
        // Flux adds 25 percent while the stored until-value is greater than the level's m_46467_()
        // value.
        int fluxPercent = player.getPersistentData().m_128454_("iModeFluxManaBuffUntil") > player.m_9236_().m_46467_() ? 25 : 0;

        // Percent bonuses scale BASE_MAX_MANA, not the running total. Level 5, a 30-point flat
        // contract, one level-2 familiar and active flux give 100 + 50 + 30 + 40 + round(100 ×
        // 0.25) = 245.
        return BASE_MAX_MANA + progression + contractFlat + familiar + Math.round(BASE_MAX_MANA * ((contractPercent + fluxPercent) / 100.0F));
    }

    /**
     * Walks every inventory slot and counts each charm UUID once, so copies of the same charm do
     * not stack the bonus. Blank, non-charm, foreign-owned and id-less stacks are skipped, and a
     * charm reporting level 0 still counts as level 1.
     */
    private static int carriedFamiliarManaBonus(ServerPlayer player) {
        int bonus = 0;
        Set<UUID> countedCharms = new HashSet<>();
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (stack.m_41619_() || FamiliarData.isBlankCharm(stack) || !FamiliarData.isCharm(stack) || !FamiliarData.isOwnedBy(stack, player)) continue;
            UUID charmId = FamiliarData.getCharmId(stack).orElse(null);
            if (charmId == null || !countedCharms.add(charmId)) continue;
            bonus += Math.max(1, FamiliarProgress.level(stack)) * MANA_PER_FAMILIAR_LEVEL;
        }
        return bonus;
    }

    /**
     * With mana enabled, a missing MANA entry is first written as the current max, so a new player
     * starts full. The value returned is clamped to 0..max, but an out-of-range stored value is
     * left as it is.
     */
    public static int get(ServerPlayer player) {
        if (!IModeFeatures.manaEnabled()) return getMax(player);

        CompoundTag tag = player.getPersistentData();
        int max = getMax(player);
        if (!tag.m_128441_(MANA)) tag.m_128405_(MANA, max);
        return Math.min(max, Math.max(0, tag.m_128451_(MANA)));
    }
    /**
     * Clamps the target to 0..max before storing, and sends a HUD packet with the signed delta
     * only when the result differs from the clamped old value. For example, set(160) with max 150
     * and 140 stored writes 150 and sends +10.
     */
    public static void set(ServerPlayer player, int mana) {
        if (!IModeFeatures.manaEnabled()) return;

        int oldMana = get(player);
        int max = getMax(player);
        int newMana = Math.min(max, Math.max(0, mana));
        player.getPersistentData().m_128405_(MANA, newMana);
        if (newMana != oldMana) {
            syncHud(player, newMana, max, newMana - oldMana, PotionEffectEvents.isManaOverdoseActive(player));
        }
    }

    /**
     * All-or-nothing: when current is below amount it fails without touching mana. Zero or
     * negative amounts and m_7500_() players succeed without paying.
     */
    public static boolean consume(ServerPlayer player, int amount) {
        if (!IModeFeatures.manaEnabled()) return true;

        if (amount <= 0 || player.m_7500_()) return true;
        int current = get(player);
        if (current < amount) return false;
        set(player, current - amount);
        return true;
    }

    /**
     * The player's own mana plus the mana stored in the nearest altar.
     * Unlimited when mana is disabled or the player is in creative mode.
     */
    public static int availableWithAltar(ServerPlayer player) {
        if (!IModeFeatures.manaEnabled()) return Integer.MAX_VALUE;
        if (player.m_7500_()) return Integer.MAX_VALUE;
        // The sum is held as a long, so a large altar store cannot overflow int before the final
        // clamp.
        long available = get(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            available += AltarManaManager.nearestStoredMana(level, player.m_20183_());
        }
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, available));
    }

    /**
     * All-or-nothing like consume, but pooling the nearest altar. The combined total is checked
     * first, as a long to avoid overflow, then the altar is drained and the player pays only what
     * the altar did not cover. Outside a ServerLevel it falls back to plain consume.
     */
    public static boolean consumeWithAltar(ServerPlayer player, int amount) {
        if (!IModeFeatures.manaEnabled()) return true;

        if (amount <= 0 || player.m_7500_()) return true;
        int playerMana = get(player);
        if (player.m_9236_() instanceof ServerLevel level) {
            int altarMana = AltarManaManager.nearestStoredMana(level, player.m_20183_());
            if ((long) altarMana + playerMana < amount) return false;

            // Example: amount 50 with the player at 40; if drainNearestAltar reports 30 paid, the
            // player is set from 40 to 20.
            int altarPaid = AltarManaManager.drainNearestAltar(level, player.m_20183_(), amount);
            int playerPaid = amount - altarPaid;
            if (playerPaid > 0) set(player, playerMana - playerPaid);
            return true;
        }

        return consume(player, amount);
    }

    /**
     * Drains up to amount mana, allowing partial transfers, and returns the amount drained.
     * The nearest altar is drained before the player's own mana.
     */
    public static int drainWithAltar(ServerPlayer player, int amount) {
        // Zero or negative amounts drain nothing, even with mana disabled. With mana disabled or
        // for m_7500_() players, the full amount is reported as drained and nothing changes.
        if (amount <= 0) return 0;
        if (!IModeFeatures.manaEnabled()) return amount;
        if (player.m_7500_()) return amount;
        int paid = 0;
        if (player.m_9236_() instanceof ServerLevel level) {
            paid = AltarManaManager.drainNearestAltar(level, player.m_20183_(), amount);
        }
        int remaining = amount - paid;
        // Whatever the altar did not cover comes from drain, which stops at 0, so the result can
        // be less than amount.
        if (remaining > 0) paid += drain(player, remaining);
        return paid;
    }

    /**
     * Adds mana up to the calculated maximum and returns the amount actually received.
     * Nothing is restored while Mana Overdose is active.
     */
    public static int add(ServerPlayer player, int amount) {
        if (!IModeFeatures.manaEnabled()) return 0;

        // Returns 0 during overdose. The amount received is measured after set clamps, so adding
        // 50 with 20 room left returns 20.
        if (amount <= 0 || PotionEffectEvents.isManaOverdoseActive(player)) return 0;
        int before = get(player);
        set(player, before + amount);
        return get(player) - before;
    }

    /**
     * Like add, but also works while Mana Overdose is active. Returns the amount actually received.
     */
    public static int refund(ServerPlayer player, int amount) {
        if (!IModeFeatures.manaEnabled()) return 0;

        // Measured the same way as add, but without the overdose check.
        if (amount <= 0) return 0;
        int before = get(player);
        set(player, before + amount);
        return get(player) - before;
    }

    /**
     * Drains up to amount mana, allowing partial transfers, and returns the amount drained.
     */
    public static int drain(ServerPlayer player, int amount) {
        if (!IModeFeatures.manaEnabled()) return 0;

        if (amount <= 0 || player.m_7500_()) return 0;
        int before = get(player);
        // Clamped at 0, so draining more than is stored returns only what was there: with 30
        // stored, drain(50) returns 30.
        int after = Math.max(0, before - amount);
        set(player, after);
        return before - after;
    }

    /** Re-sends the current mana state to the player's HUD. */
    public static void syncHud(ServerPlayer player) {
        // Sends a delta of 0, unlike set, which sends the actual change.
        syncHud(player, get(player), getMax(player), 0, PotionEffectEvents.isManaOverdoseActive(player));
    }

    private static void syncHud(ServerPlayer player, int mana, int maxMana, int delta, boolean manaOverdose) {
        IModeNetworking.sendToPlayer(player, new ManaHudS2CPacket(mana, maxMana, delta, manaOverdose));
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Runs server-side at the END phase, only when f_19797_ is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_() || event.player.f_19797_ % 20 != 0 || !(event.player instanceof ServerPlayer player)) return;
        CompoundTag tag = player.getPersistentData();
        int max = getMax(player);
        boolean manaOverdose = PotionEffectEvents.isManaOverdoseActive(player);
        boolean hadStoredMana = tag.m_128441_(MANA);
        int storedMana = hadStoredMana ? tag.m_128451_(MANA) : max;
        int current = Math.min(max, Math.max(0, storedMana));
        // Writes back only when the entry was missing or out of range, for example after the cap
        // dropped below the stored value.
        if (!hadStoredMana || storedMana != current) {
            tag.m_128405_(MANA, current);
        }

        // -1 stands for an unknown previous max, so the first pass after the markers are cleared
        // always counts as changed. An unknown overdose state does the same.
        int previousMax = tag.m_128441_(LAST_MAX_MANA) ? tag.m_128451_(LAST_MAX_MANA) : -1;
        boolean previousOverdose = tag.m_128441_(LAST_MANA_OVERDOSE) && tag.m_128471_(LAST_MANA_OVERDOSE);
        boolean overdoseStateKnown = tag.m_128441_(LAST_MANA_OVERDOSE);
        boolean stateChanged = previousMax != max || !overdoseStateKnown || previousOverdose != manaOverdose;
        // The markers are rewritten on every pass, before the early return, so the next pass
        // compares against this one.
        tag.m_128405_(LAST_MAX_MANA, max);
        tag.m_128379_(LAST_MANA_OVERDOSE, manaOverdose);

        // Sync only when the maximum, the overdose state or the stored mana changed.
        if (!stateChanged && hadStoredMana && storedMana == current) return;
        syncHud(player, current, max, 0, manaOverdose);
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // Clones that are not deaths, and non-server players, return here with stored mana
        // untouched.
        if (!event.isWasDeath() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // Death empties the mana pool; the sync markers are cleared so the HUD is resent.
        player.getPersistentData().m_128405_(MANA, 0);
        player.getPersistentData().m_128473_(LAST_MAX_MANA);
        player.getPersistentData().m_128473_(LAST_MANA_OVERDOSE);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Login, respawn and dimension change each send the full state with delta 0, whatever the
        // tick markers say.
        if (event.getEntity() instanceof ServerPlayer player) syncHud(player);
    }

    @SubscribeEvent
    public static void onPlayerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncHud(player);
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) syncHud(player);
    }
}
