/*
 * Keeps two soul-linked living entities on one shared health pool held in SoulLinkSavedData, and
 * mirrors that pool onto both bodies through a max-health attribute modifier and direct health
 * writes. establish creates the record; joins and every tenth tick reapply the shared maximum and
 * health; hurt lets a player partner's mana shield absorb damage; damage and heal change the pool
 * and copy it to the partner; death marks the record terminal and drives the partner's health to
 * zero. The static TERMINATING set holds a record id while a forced death runs, so the nested
 * death and damage events it causes are ignored. Every handler returns early when rituals are
 * disabled or the level is not a ServerLevel.
 */
package com.nortevia.ritual;

import com.nortevia.config.IModeFeatures;
import com.nortevia.mana.ManaData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SoulLinkEvents {
    /**
     * Fixed id so applySharedMax can find, compare and remove its own modifier on later passes
     * instead of stacking a new one each time.
     */
    private static final UUID SHARED_MAX_HEALTH_UUID =
            UUID.fromString("64f13c64-f236-48b7-8e6d-cf8cd18a32de");
    /**
     * Record ids whose termination is in progress; onLivingDeath and forceTerminalDeath add the id
     * before forcing a death and remove it in finally, and the death and damage handlers return
     * when they see it.
     */
    private static final Set<UUID> TERMINATING = new HashSet<>();

    private SoulLinkEvents() {
    }

    /**
     * Non-server levels always report unlinked; otherwise the lookup goes to the server-wide saved
     * data, which the ritual uses to refuse a second link.
     */
    public static boolean isLinked(final LivingEntity entity) {
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return false;
        }
        return SoulLinkSavedData.get(serverLevel.m_7654_()).isLinked(entity);
    }

    /**
     * Only the first entity's level is checked. Both applySharedMax calls run before any health
     * write, because setLinkedHealth clamps to m_21233_ and must see the modifier already in place
     * on each entity.
     */
    static void establish(final LivingEntity first, final LivingEntity second) {
        if (!(first.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        final SoulLinkSavedData.LinkRecord record = data.create(first, second);
        applySharedMax(data, record, first);
        applySharedMax(data, record, second);
        setLinkedHealth(first, record.sharedHealth());
        setLinkedHealth(second, record.sharedHealth());
    }

    /**
     * On load, a terminal record means the partner already died while this entity was absent: the
     * terminal target is forced to die, and any other entity only loses its link data. A live
     * record reapplies the shared maximum and pool health so a reloaded entity shows the shared
     * values.
     */
    @SubscribeEvent
    public static void onEntityJoin(final EntityJoinLevelEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living) ||
                !(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        data.recordFor(living).ifPresent(record -> {
            if (record.terminal()) {
                if (record.isTerminalTarget(living)) {
                    forceTerminalDeath(data, record, living);
                } else {
                    clearLinkState(living);
                }
                return;
            }
            applySharedMax(data, record, living);
            setLinkedHealth(living, record.sharedHealth());
        });
    }

    @SubscribeEvent
    public static void onLivingTick(final LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        // Work runs only when f_19797_ is a multiple of 10, so at most once every ten ticks per
        // entity.
        if (entity.m_9236_().m_5776_() || entity.f_19797_ % 10 != 0 ||
                !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        final SoulLinkSavedData.LinkRecord record = data.recordFor(entity).orElse(null);
        // An entity without a record loses any leftover shared-max modifier, which cleans up after
        // a removed link.
        if (record == null) {
            clearSharedMaxModifier(entity);
            return;
        }
        if (record.terminal()) {
            if (record.isTerminalTarget(entity)) {
                forceTerminalDeath(data, record, entity);
            } else {
                clearLinkState(entity);
            }
            return;
        }
        // Pool recovery comes first so a zero pool is rebuilt before it is written back as health;
        // the partner is then synced from this entity's tick as well.
        recoverSurvivedPool(data, record, serverLevel, entity);
        applySharedMax(data, record, entity);
        setLinkedHealth(entity, record.sharedHealth());
        final LivingEntity other = data.resolveOther(serverLevel.m_7654_(), record, entity);
        if (other != null && other.m_6084_()) {
            applySharedMax(data, record, other);
            setLinkedHealth(other, record.sharedHealth());
        }
    }

    /**
     * When the linked partner is a player with an active mana shield, the shield absorbs the
     * damage at 2 mana per point; only the overflow gets through once mana runs out.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(final LivingHurtEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getAmount() <= 0.0F ||
                !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        final SoulLinkSavedData.LinkRecord record = data.recordFor(entity).orElse(null);
        if (record == null || record.terminal()) {
            return;
        }
        final LivingEntity other = data.resolveOther(serverLevel.m_7654_(), record, entity);
        // Only a ServerPlayer partner whose iModeManaShieldActive flag is set can shield; the
        // damaged entity's own flag is not consulted here.
        if (!(other instanceof ServerPlayer shieldOwner) ||
                !shieldOwner.getPersistentData().m_128471_("iModeManaShieldActive")) {
            return;
        }
        float remaining = absorbWithPartnerShield(shieldOwner, event.getAmount());
        // Full absorption cancels the event so no damage reaches the pool; a partial block lowers
        // the amount, and that reduced value is what onLivingDamage later deducts.
        if (remaining <= 0.0F) {
            event.setCanceled(true);
        } else {
            event.setAmount(remaining);
        }
    }

    /**
     * Deducts the final damage from the shared health pool and mirrors the result onto the partner.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDamage(final LivingDamageEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getAmount() <= 0.0F ||
                !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        final SoulLinkSavedData.LinkRecord record = data.recordFor(entity).orElse(null);
        // The TERMINATING check keeps damage dealt by a forced death from touching the pool
        // mid-termination.
        if (record == null || record.terminal() || TERMINATING.contains(record.id())) {
            return;
        }
        // Recovering and re-syncing this entity first makes the deduction start from the pool
        // value, so the entity's own health after the hit lines up with the new pool.
        recoverSurvivedPool(data, record, serverLevel, entity);
        setLinkedHealth(entity, record.sharedHealth());
        // Example: pool 12 and a 5-point hit leave 7; a 20-point hit floors at 0.
        final float remaining = Math.max(0.0F, record.sharedHealth() - event.getAmount());
        data.updateSharedHealth(record, remaining);
        final LivingEntity other = data.resolveOther(serverLevel.m_7654_(), record, entity);
        // At zero the partner is not written, since setLinkedHealth would floor it at 0.01;
        // onLivingDeath handles the partner instead.
        if (other != null && other.m_6084_() && remaining > 0.0F) {
            setLinkedHealth(other, remaining);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHeal(final LivingHealEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || event.getAmount() <= 0.0F ||
                !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        final SoulLinkSavedData.LinkRecord record = data.recordFor(entity).orElse(null);
        if (record == null || record.terminal()) {
            return;
        }
        // Capped at the shared max: pool 18 of 20 healed by 4 gives 20, not 22.
        final float healed = Math.min(record.sharedMax(), record.sharedHealth() + event.getAmount());
        data.updateSharedHealth(record, healed);
        setLinkedHealth(entity, healed);
        final LivingEntity other = data.resolveOther(serverLevel.m_7654_(), record, entity);
        if (other != null && other.m_6084_()) {
            setLinkedHealth(other, healed);
        }
        // Cancelling stops the normal heal from adding the amount again on top of the value
        // already set from the pool.
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingDeath(final LivingDeathEvent event) {
        if (!IModeFeatures.ritualsEnabled()) {
            return;
        }
        final LivingEntity entity = event.getEntity();
        if (entity.m_9236_().m_5776_() || !(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        final SoulLinkSavedData data = SoulLinkSavedData.get(serverLevel.m_7654_());
        final SoulLinkSavedData.LinkRecord record = data.recordFor(entity).orElse(null);
        // A death caused by termination itself returns here, which stops the two partners from
        // re-triggering each other.
        if (record == null || TERMINATING.contains(record.id())) {
            return;
        }
        TERMINATING.add(record.id());
        try {
            // Marking terminal first means that if the partner cannot be reached now, its next
            // join or tick finds the terminal record and finishes the job.
            data.markTerminal(record, entity);
            clearLinkState(entity);
            final LivingEntity other = data.resolveOther(serverLevel.m_7654_(), record, entity);
            // An unresolved partner keeps the terminal record for later; a resolved partner that
            // fails m_6084_ only has its link data cleared, and the record is removed.
            if (other == null || !other.m_6084_()) {
                if (other != null) {
                    clearLinkState(other);
                    data.remove(record);
                }
                return;
            }
            clearLinkState(other);
            // The partner's mana shield and second heart flags are cleared before its health drops
            // to zero, so neither is active during the forced death.
            disableDeathPrevention(other);
            other.m_21153_(0.0F);
            other.m_6667_(event.getSource());
            data.remove(record);
        } finally {
            TERMINATING.remove(record.id());
        }
    }

    /**
     * Returns the damage left after the shield. When m_7500_ is true everything is absorbed and no
     * mana is spent. Otherwise the cost is the incoming damage doubled, rounded by Mth.m_14167_.
     * Example with incoming 3: cost 6; with 10 mana, 4 remains and 0 passes through; with 4 mana,
     * mana becomes 0, the shield turns off, 2 is blocked and 1 passes through.
     */
    private static float absorbWithPartnerShield(final ServerPlayer player, final float incoming) {
        if (player.m_7500_()) {
            shieldFeedback(player, incoming);
            return 0.0F;
        }
        final int available = ManaData.get(player);
        // Empty mana turns the shield off and lets the whole hit through.
        if (available <= 0) {
            disableManaShield(player);
            return incoming;
        }
        final int cost = Mth.m_14167_(incoming * 2.0F);
        if (available >= cost) {
            ManaData.set(player, available - cost);
            shieldFeedback(player, incoming);
            return 0.0F;
        }
        ManaData.set(player, 0);
        disableManaShield(player);
        final float blocked = available / 2.0F;
        shieldFeedback(player, blocked);
        return Math.max(0.0F, incoming - blocked);
    }

    private static void shieldFeedback(final ServerPlayer player, final float blocked) {
        // Feedback is skipped when nothing was blocked.
        if (!(player.m_9236_() instanceof ServerLevel level) || blocked <= 0.0F) {
            return;
        }
        level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(),
                18, 0.65D, 0.80D, 0.65D, 0.08D);
        level.m_8767_(ParticleTypes.f_175830_, player.m_20185_(), player.m_20186_() + 1.0D,
                player.m_20189_(), 12, 0.55D, 0.70D, 0.55D, 0.08D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_,
                SoundSource.PLAYERS, 0.65F, 1.45F);
    }

    /**
     * Both the active and toggled flags are cleared so the shield stays off.
     */
    private static void disableManaShield(final ServerPlayer player) {
        player.getPersistentData().m_128379_("iModeManaShieldActive", false);
        player.getPersistentData().m_128379_("iModeManaShieldToggled", false);
    }

    /**
     * Only players carry these flags; other entities pass through unchanged.
     */
    private static void disableDeathPrevention(final LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            disableManaShield(player);
            player.getPersistentData().m_128379_("iModeSecondHeartActive", false);
            player.getPersistentData().m_128379_("iModeSecondHeartToggled", false);
        }
    }

    /**
     * The natural max is the attribute's m_22135_ value minus this modifier's own amount, floored
     * at 1, and is reported to updateSharedMax. The modifier then adds whatever the record's
     * shared max exceeds that natural max by. Example: natural 20 and shared max 30 give +10;
     * natural 40 gives 0, so no modifier is left.
     */
    private static void applySharedMax(final SoulLinkSavedData data,
                                       final SoulLinkSavedData.LinkRecord record,
                                       final LivingEntity entity) {
        final AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        if (attribute == null) {
            return;
        }
        final AttributeModifier existing = attribute.m_22111_(SHARED_MAX_HEALTH_UUID);
        final double existingAmount = existing == null ? 0.0D : existing.m_22218_();
        final double naturalMax = Math.max(1.0D, attribute.m_22135_() - existingAmount);
        data.updateSharedMax(record, (float) naturalMax);
        final double wantedAmount = Math.max(0.0D, record.sharedMax() - naturalMax);
        // An unchanged amount, within 0.0001, is left alone, so the every-ten-tick pass does not
        // remove and re-add the modifier.
        if (existing != null && Math.abs(existingAmount - wantedAmount) < 0.0001D) {
            return;
        }
        // The old modifier is removed first so re-adding under the same id does not collide.
        attribute.m_22120_(SHARED_MAX_HEALTH_UUID);
        if (wantedAmount > 0.0001D) {
            attribute.m_22118_(new AttributeModifier(SHARED_MAX_HEALTH_UUID,
                    "Soul Link shared maximum health", wantedAmount, AttributeModifier.Operation.ADDITION));
        }
    }

    private static void clearSharedMaxModifier(final LivingEntity entity) {
        final AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        if (attribute != null) {
            attribute.m_22120_(SHARED_MAX_HEALTH_UUID);
        }
    }

    /**
     * Health is clamped to between 0.01 and m_21233_, so a zero pool never writes zero health
     * here, and a write that would change health by 0.001 or less is skipped.
     */
    private static void setLinkedHealth(final LivingEntity entity, final float health) {
        if (!entity.m_6084_()) {
            return;
        }
        final float target = Math.max(0.01F, Math.min(entity.m_21233_(), health));
        if (Math.abs(entity.m_21223_() - target) > 0.001F) {
            entity.m_21153_(target);
        }
    }

    /**
     * A zero pool on a live, non-terminal record means a lethal hit was survived through death
     * prevention; the pool is rebuilt from the lower health of the live entities.
     */
    private static void recoverSurvivedPool(final SoulLinkSavedData data,
                                            final SoulLinkSavedData.LinkRecord record,
                                            final ServerLevel serverLevel,
                                            final LivingEntity entity) {
        if (record.sharedHealth() > 0.0F || !entity.m_6084_()) {
            return;
        }
        float survived = entity.m_21223_();
        final LivingEntity other = data.resolveOther(serverLevel.m_7654_(), record, entity);
        if (other != null && other.m_6084_()) {
            // With both entities passing m_6084_, the lower health becomes the new pool.
            survived = Math.min(survived, other.m_21223_());
        }
        data.updateSharedHealth(record, survived);
    }

    /**
     * Only the entity-side state is cleared; the saved record stays for the caller to remove or
     * keep.
     */
    private static void clearLinkState(final LivingEntity entity) {
        entity.getPersistentData().m_128473_("iModeSoulLinkId");
        clearSharedMaxModifier(entity);
    }

    private static void forceTerminalDeath(final SoulLinkSavedData data,
                                           final SoulLinkSavedData.LinkRecord record,
                                           final LivingEntity entity) {
        // Re-checked here so a call for the wrong entity only strips its link data.
        if (!record.isTerminalTarget(entity)) {
            clearLinkState(entity);
            return;
        }
        // A failed add means a termination for this record is already running, so the call does
        // nothing.
        if (!TERMINATING.add(record.id())) {
            return;
        }
        try {
            clearLinkState(entity);
            disableDeathPrevention(entity);
            // The record is removed only after the forced death, so any join or tick that comes
            // later finds no record.
            entity.m_21153_(0.0F);
            entity.m_6667_(entity.m_269291_().m_287172_());
            data.remove(record);
        } finally {
            TERMINATING.remove(record.id());
        }
    }
}
