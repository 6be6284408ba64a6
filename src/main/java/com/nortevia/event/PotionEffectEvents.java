/*
 * Tracks timed herb potion effects and their drawbacks as level-time deadlines in player
 * persistent data. Per-herb active windows and overdose severities are read and written through
 * the public helpers; an expired active window resets that herb's severity. The tick handler fires
 * the mandrake crash once, burns mana for moonflower every 20 ticks, and runs the wolfsbane repel
 * every 5 ticks. Hurt and heal handlers apply thorn skin reflection, blood nettle self-damage,
 * vervain damage reduction and the yarrow healing lock. Every handler and most helpers do nothing
 * while the potioncraft toggle is off.
 */
package com.nortevia.event;

import com.nortevia.config.IModeFeatures;
import com.nortevia.mana.ManaData;
import com.nortevia.potioncraft.PotioncraftingManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PotionEffectEvents {
    /**
     * Followed by herb.id(); the value is the level tick at which that herb's effect ends.
     */
    public static final String ACTIVE_PREFIX = "iModePotionActive_";
    /**
     * Followed by herb.id(); the value is an int severity from 1 to 8, missing when there is no
     * overdose.
     */
    public static final String OVERDOSE_SEVERITY_PREFIX = "iModePotionOverdoseSeverity_";
    /**
     * The UNTIL keys hold the tick at which an effect ends; isActive treats zero or a missing key
     * as inactive and deletes the key once that tick is reached. MANDRAKE_CRASH_AT holds the tick
     * at which the crash fires.
     */
    public static final String THORN_SKIN_UNTIL = "iModePotionThornSkinUntil";
    public static final String WOLFSBANE_REPELLENT_UNTIL = "iModePotionWolfsbaneRepellentUntil";
    public static final String WOLFSBANE_OVERDOSE_UNTIL = "iModePotionWolfsbaneOverdoseUntil";
    public static final String MANDRAKE_CRASH_AT = "iModePotionMandrakeCrashAt";
    public static final String MUGWORT_BLINDNESS_AT = "iModePotionMugwortBlindnessAt";
    public static final String BLOOD_NETTLE_SELF_HURT_UNTIL = "iModePotionBloodNettleSelfHurtUntil";
    public static final String MOONFLOWER_MANA_BURN_UNTIL = "iModePotionMoonflowerManaBurnUntil";
    public static final String YARROW_HEALING_LOCK_UNTIL = "iModePotionYarrowHealingLockUntil";
    public static final String VERVAIN_PACIFISM_UNTIL = "iModePotionVervainPacifismUntil";

    /**
     * Severity 1 burns 10% of max mana per second; each extra severity level adds 2, so severity 3
     * burns 14% and severity 8 burns 24%.
     */
    private static final int MANA_BURN_BASE_MAX_PERCENT_PER_SECOND = 10;
    private static final int MANA_BURN_EXTRA_MAX_PERCENT_PER_SEVERITY = 2;

    private PotionEffectEvents() {}

    public static boolean isPotionEffectActive(ServerPlayer player, PotioncraftingManager.Herb herb) {
        return getPotionEffectRemainingTicks(player, herb) > 0L;
    }

    /**
     * Returns 0 without touching data when the feature is off. Otherwise, whenever the effect is
     * not running, it removes any expired key and also clears the herb's severity, even if the
     * effect was never set. For example, until = 1500 and now = 1200 returns 300.
     */
    public static long getPotionEffectRemainingTicks(ServerPlayer player, PotioncraftingManager.Herb herb) {
        if (!IModeFeatures.potioncraftEnabled()) {
            return 0L;
        }
        String key = ACTIVE_PREFIX + herb.id();
        long now = player.m_9236_().m_46467_();
        long until = player.getPersistentData().m_128454_(key);
        if (until <= now) {
            if (until > 0L) {
                player.getPersistentData().m_128473_(key);
            }
            resetOverdoseSeverity(player, herb);
            return 0L;
        }
        return until - now;
    }

    /**
     * Only extends the window and never shortens it, with a minimum duration of 20 ticks. For
     * example, now = 1000 with a stored end of 1500 and a duration of 100 keeps 1500, while a
     * duration of 5 from an empty key stores 1020.
     */
    public static void markPotionEffectActive(ServerPlayer player, PotioncraftingManager.Herb herb, int durationTicks) {
        if (!IModeFeatures.potioncraftEnabled()) {
            return;
        }
        String key = ACTIVE_PREFIX + herb.id();
        long now = player.m_9236_().m_46467_();
        long requestedUntil = now + Math.max(20, durationTicks);
        long currentUntil = player.getPersistentData().m_128454_(key);
        player.getPersistentData().m_128356_(key, Math.max(currentUntil, requestedUntil));
    }

    /**
     * Calling getPotionEffectRemainingTicks first resets the severity if the previous window has
     * lapsed, so a new overdose starts again at 1 rather than continuing the old count. The
     * severity is capped at 8, and the active window is extended by recoveryTicks so the severity
     * persists until recovery.
     */
    public static int worsenOverdose(ServerPlayer player, PotioncraftingManager.Herb herb, int recoveryTicks) {
        getPotionEffectRemainingTicks(player, herb);
        String severityKey = OVERDOSE_SEVERITY_PREFIX + herb.id();
        int severity = Math.min(8, player.getPersistentData().m_128451_(severityKey) + 1);
        player.getPersistentData().m_128405_(severityKey, severity);
        markPotionEffectActive(player, herb, recoveryTicks);
        return severity;
    }

    public static int getOverdoseSeverity(ServerPlayer player, PotioncraftingManager.Herb herb) {
        // A missing key reads as 0, and any negative stored value is raised to 0.
        return Math.max(0, player.getPersistentData().m_128451_(OVERDOSE_SEVERITY_PREFIX + herb.id()));
    }

    public static void resetOverdoseSeverity(ServerPlayer player, PotioncraftingManager.Herb herb) {
        player.getPersistentData().m_128473_(OVERDOSE_SEVERITY_PREFIX + herb.id());
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (!IModeFeatures.potioncraftEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        long now = level.m_46467_();
        // The key is removed before damage is dealt, so the crash fires exactly once per scheduled
        // tick even if the damage call fails.
        if (player.getPersistentData().m_128454_(MANDRAKE_CRASH_AT) > 0L && now >= player.getPersistentData().m_128454_(MANDRAKE_CRASH_AT)) {
            player.getPersistentData().m_128473_(MANDRAKE_CRASH_AT);
            int severity = Math.max(1, player.getPersistentData().m_128451_(OVERDOSE_SEVERITY_PREFIX + PotioncraftingManager.Herb.MANDRAKE.id()));
            // Health above maximum is first cut down to the maximum, so the crash damage is taken
            // from a normal health bar.
            if (player.m_21223_() > player.m_21233_()) {
                player.m_21153_(player.m_21233_());
            }
            // The damage is 2 + 2 × severity, so severity 1 deals 4 and severity 3 deals 8.
            player.m_6469_(player.m_269291_().m_269425_(), 2.0f + severity * 2.0f);
        }

        // Runs once every 20 ticks of the player's own tick counter. For example, max mana 150 at
        // severity 2 burns 12%, which is ceil(18.0) = 18; any result below 1 is raised to 1.
        if (isActive(player, MOONFLOWER_MANA_BURN_UNTIL, now) && player.f_19797_ % 20 == 0) {
            int severity = Math.max(1, player.getPersistentData().m_128451_(OVERDOSE_SEVERITY_PREFIX + PotioncraftingManager.Herb.MOONFLOWER.id()));
            int burnPercent = MANA_BURN_BASE_MAX_PERCENT_PER_SECOND + Math.max(0, severity - 1) * MANA_BURN_EXTRA_MAX_PERCENT_PER_SEVERITY;
            int burnAmount = Math.max(1, (int) Math.ceil(ManaData.getMax(player) * (burnPercent / 100.0)));
            ManaData.drain(player, burnAmount);
        }

        // Runs every 5 ticks. The overdose flag makes the repel also turn the pushed mobs against
        // the player.
        if (isActive(player, WOLFSBANE_REPELLENT_UNTIL, now) && player.f_19797_ % 5 == 0) {
            repelNearbyBeasts(level, player, isActive(player, WOLFSBANE_OVERDOSE_UNTIL, now));
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!IModeFeatures.potioncraftEnabled()) {
            return;
        }
        // Time is read from the victim's level; every deadline check in this handler uses it.
        long now = event.getEntity().m_9236_().m_46467_();
        Entity directAttacker = event.getSource().m_7639_();

        if (event.getEntity() instanceof ServerPlayer victim) {
            if (isActive(victim, THORN_SKIN_UNTIL, now) && directAttacker instanceof LivingEntity attacker) {
                // Reflects 35% of the amount as it stands when this handler runs, with a minimum
                // of 1. For example, 10 damage reflects 3.5 to the attacker, with the source
                // attributed to the victim.
                attacker.m_6469_(victim.m_269291_().m_269374_(victim), Math.max(1.0f, event.getAmount() * 0.35f));
            }
        }

        // Self-hits are excluded, so a player hurting themselves triggers neither drawback.
        if (directAttacker instanceof ServerPlayer player && event.getEntity() != player) {
            if (isActive(player, BLOOD_NETTLE_SELF_HURT_UNTIL, now)) {
                int severity = Math.max(1, player.getPersistentData().m_128451_(OVERDOSE_SEVERITY_PREFIX + PotioncraftingManager.Herb.BLOOD_NETTLE.id()));
                // The self-damage fraction is 0.20 + 0.08 × severity, so severity 1 costs 28% and
                // severity 8 costs 84%. For example, a 10-damage hit at severity 1 costs the
                // attacker 2.8 health.
                player.m_6469_(player.m_269291_().m_269425_(), Math.max(1.0f, event.getAmount() * (0.20f + severity * 0.08f)));
            }
            if (isActive(player, VERVAIN_PACIFISM_UNTIL, now)) {
                int severity = Math.max(1, player.getPersistentData().m_128451_(OVERDOSE_SEVERITY_PREFIX + PotioncraftingManager.Herb.VERVAIN.id()));
                // The multiplier is 0.65 − 0.10 × severity, floored at 0.15: severity 1 keeps 55%
                // of the damage, and severity 5 or higher keeps 15%.
                event.setAmount(event.getAmount() * Math.max(0.15f, 0.65f - severity * 0.10f));
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHeal(LivingHealEvent event) {
        if (!IModeFeatures.potioncraftEnabled()) {
            return;
        }
        // Every heal is cancelled while the lock runs, whatever its source.
        if (event.getEntity() instanceof ServerPlayer player && isActive(player, YARROW_HEALING_LOCK_UNTIL, player.m_9236_().m_46467_())) {
            event.setCanceled(true);
        }
    }

    public static boolean hasWolfsbaneRepellent(ServerPlayer player) {
        return isActive(player, WOLFSBANE_REPELLENT_UNTIL, player.m_9236_().m_46467_());
    }

    public static boolean isManaOverdoseActive(ServerPlayer player) {
        return IModeFeatures.potioncraftEnabled() && isActive(player, MOONFLOWER_MANA_BURN_UNTIL, player.m_9236_().m_46467_());
    }

    /**
     * Checking also mutates data: an expired deadline is deleted, so later reads find it missing
     * rather than stale.
     */
    private static boolean isActive(Player player, String key, long now) {
        long until = player.getPersistentData().m_128454_(key);
        if (until <= 0L) {
            return false;
        }
        if (now >= until) {
            player.getPersistentData().m_128473_(key);
            return false;
        }
        return true;
    }

    private static void repelNearbyBeasts(ServerLevel level, ServerPlayer player, boolean overdose) {
        // The box spans 6 blocks horizontally and 3 vertically around the player's block. The
        // squared-distance test below then narrows it to a radius of 6, excluding the box corners.
        AABB box = new AABB(player.m_20183_()).m_82377_(6.0, 3.0, 6.0);
        for (LivingEntity entity : level.m_6443_(LivingEntity.class, box,
                e -> e.m_6084_() && e != player)) {
            double distSqr = entity.m_20280_(player);
            if (distSqr > 36.0) {
                continue;
            }
            if (shouldRepel(entity)) {
                Vec3 away = entity.m_20182_().m_82546_(player.m_20182_());
                // For an entity standing on the player's position, a random horizontal direction
                // is used so that normalizing never works on a near-zero vector.
                if (away.m_82556_() < 0.0001) {
                    away = new Vec3(level.f_46441_.m_188500_() - 0.5, 0.0, level.f_46441_.m_188500_() - 0.5);
                }
                // Each call adds a horizontal push of 0.22 plus a small upward lift of 0.06 to the
                // current motion. Because this repeats every 5 ticks, beasts keep drifting
                // outward.
                away = away.m_82541_().m_82490_(0.22);
                entity.m_20256_(entity.m_20184_().m_82520_(away.f_82479_, 0.06, away.f_82481_));
                entity.f_19812_ = true;
                if (overdose && entity instanceof Mob mob) {
                    mob.m_6710_(player);
                }
            } else if (distSqr < 2.25 && entity instanceof Monster) {
                entity.m_6469_(entity.m_269291_().m_269425_(), 1.0f);
            }
        }
    }

    /**
     * Animals are always repelled, and entities that are neither animals nor monsters never are.
     * For example, a monster 1.95 tall and 0.6 wide fails both size tests and is not pushed.
     */
    private static boolean shouldRepel(LivingEntity entity) {
        if (entity instanceof Animal) {
            return true;
        }
        if (!(entity instanceof Monster)) {
            return false;
        }
        // Only short or wide monsters of the monster category count as beasts.
        MobCategory category = entity.m_6095_().m_20674_();
        if (category != MobCategory.MONSTER) {
            return false;
        }
        return entity.m_20206_() < 1.55f || entity.m_20205_() > 0.95f;
    }
}
