/*
 * Enforces the server feature switches through Forge event handlers. At server start it empties
 * the ritual-side registries and managers when rituals are off, and it logs a warning when any
 * switch is off without the acknowledgement setting. Living entities are checked when they join a
 * level and again while they tick. All of these checks go through enforceLivingEntity, which reads
 * the switches anew on each call. Players who log in while level progression is off are set to the
 * fixed level.
 */
package com.nortevia.config;

import com.nortevia.IMode;
import com.nortevia.dome.ActiveDomeRegistry;
import com.nortevia.entity.ContractCollectorEntity;
import com.nortevia.entity.EvilSpiritEntity;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.WanderingSpiritEntity;
import com.nortevia.entity.WispEntity;
import com.nortevia.entity.WitchyGhostEntity;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.progression.PlayerProgressionAttributes;
import com.nortevia.progression.PlayerProgressionData;
import com.nortevia.ritual.ActiveRitualRegistry;
import com.nortevia.ritual.DefenseCoreRitual;
import com.nortevia.ritual.LightningPunishmentManager;
import com.nortevia.ritual.MiningRitualManager;
import com.nortevia.ritual.RitualCooldownManager;
import com.nortevia.ritual.RitualWorldEffectManager;
import com.nortevia.ritual.TeleportRitual;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Applies the feature switches at runtime: disabled systems have their entities removed,
 * their runtime state cleared and, for players, their contract data and level reset.
 *
 * Living-entity checks happen on join plus every 20th tick, not every tick for every mob.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ConfigEnforcementEvents {
    /**
     * Holds only static event handlers, so the class is never instantiated.
     */
    private ConfigEnforcementEvents() {
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Runs once for each server start. It acts only when rituals are off, and then empties
        // every ritual-related registry and manager. World effects are cleared through the running
        // server that the event passes in.
        if (!IModeFeatures.ritualsEnabled()) {
            ActiveRitualRegistry.clearAll();
            ActiveDomeRegistry.clearAll();
            DefenseCoreRitual.clearAll();
            TeleportRitual.clearAll();
            LightningPunishmentManager.clearAll();
            MiningRitualManager.clearAll();
            RitualCooldownManager.clearAll();
            RitualWorldEffectManager.clearAllRuntimeEffects(event.getServer());
        }

        // This only logs. Nothing is blocked or reverted, and the banner repeats at every start
        // until the acknowledgement setting is true.
        if (IModeFeatures.hasPotentiallyDestructiveChanges()
                && !IModeServerConfig.ACKNOWLEDGE_DESTRUCTIVE_CHANGES.get()) {
            IMode.LOGGER.warn("============================================================");
            IMode.LOGGER.warn("iMode 5.4 configuration warning: feature switches may be destructive.");
            IMode.LOGGER.warn("Back up the world before disabling systems. Re-enabling a feature may not restore data.");
            IMode.LOGGER.warn("Set [advanced].acknowledge_destructive_configuration_changes=true after reading the warning.");
            IMode.LOGGER.warn("============================================================");
        }
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Returns early when the level's m_5776_ check is true. onLivingTick applies the same
        // check, so enforcement runs only where it is false.
        if (event.getLevel().m_5776_()) {
            return;
        }
        // Non-living entities are skipped because every rule in enforceLivingEntity needs a
        // LivingEntity.
        if (!(event.getEntity() instanceof LivingEntity living)) {
            return;
        }

        enforceLivingEntity(living);
    }

    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity living = event.getEntity();
        // Throttles the checks by the entity's f_19797_ counter. At 40, 40 % 20 is 0, so the
        // checks run; at 41 the method returns. An entity is therefore rechecked once in every 20
        // counts.
        if (living.m_9236_().m_5776_() || (living.f_19797_ % 20) != 0) {
            return;
        }

        enforceLivingEntity(living);
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Unlike the tick path, this sets the level on every login without comparing first. The
        // attributes are applied after the level is set, so they match the fixed level.
        if (!IModeFeatures.levelProgressionEnabled()) {
            PlayerProgressionData.setLevel(player, IModeFeatures.fixedLevel());
            PlayerProgressionAttributes.apply(player);
        }
    }

    /**
     * The checks run in a fixed order. Each removal calls m_146870_ and returns, so a removed
     * entity skips the later steps. Clearing possession, clearing contract data and resetting the
     * level do not return, so one player can get all three in a single call.
     */
    private static void enforceLivingEntity(LivingEntity living) {
        if (!IModeFeatures.necromancyEnabled() && NecromancyServantData.isNecromanticBody(living)) {
            living.m_146870_();
            return;
        }

        if (!IModeFeatures.familiarsEnabled() && FamiliarData.isFamiliar(living)) {
            living.m_146870_();
            return;
        }

        if (!IModeFeatures.spiritsEnabled() && isPossessionSpirit(living)) {
            living.m_146870_();
            return;
        }

        // An entity counts as contract-related if it is a ContractCollectorEntity or if its
        // persistent boolean iModeContractAlly, read with m_128471_, is set.
        if (!IModeFeatures.contractsEnabled()
                && (living instanceof ContractCollectorEntity
                || living.getPersistentData().m_128471_("iModeContractAlly"))) {
            living.m_146870_();
            return;
        }

        // possessionEnabled is also false whenever spirits are off. Any spirit type listed in
        // isPossessionSpirit has already been removed above, but other possessed entities are
        // still cleared here.
        if (!IModeFeatures.possessionEnabled() && EvilSpiritPossessionHooks.hasPossession(living)) {
            EvilSpiritPossessionHooks.clearPossessionSilently(living);
        }

        if (living instanceof ServerPlayer player && !IModeFeatures.contractsEnabled()) {
            clearContractRuntimeData(player);
        }

        // The reset happens only when the state differs from the target, so a player who is
        // already at it is not reapplied every 20 ticks. With a fixed level of 5: level 5 with 0
        // experience does nothing, while level 5 with 12 experience, or level 7, triggers
        // setLevel(5) and apply.
        if (living instanceof ServerPlayer player && !IModeFeatures.levelProgressionEnabled()) {
            if (PlayerProgressionData.getLevel(player) != IModeFeatures.fixedLevel()
                    || PlayerProgressionData.getExperience(player) != 0) {
                PlayerProgressionData.setLevel(player, IModeFeatures.fixedLevel());
                PlayerProgressionAttributes.apply(player);
            }
        }
    }

    private static void clearContractRuntimeData(ServerPlayer player) {
        // Each key is removed from the player's persistent data with m_128473_. Any contract key
        // not listed in this array stays on the player when contracts are off.
        String[] keys = {
                "iModeContractSilenced",
                "iModeContractWallClimb",
                "iModeContractWebImmunity",
                "iModeContractFallVulnerability",
                "iModeFactionSwapContract",
                "iModeBadGeometryContract",
                "iModeContractManaBonus",
                "iModeContractManaBonusPercent",
                "iModeContractRitualRangeBonus",
                "iModeContractAltarRangeBonus",
                "iModeContractRitualPowerBonus"
        };
        for (String key : keys) {
            player.getPersistentData().m_128473_(key);
        }
    }

    /**
     * Only these four types are removed by the spirits switch. Other entities only have their
     * possession state handled by the possession check.
     */
    private static boolean isPossessionSpirit(LivingEntity living) {
        return living instanceof WanderingSpiritEntity
                || living instanceof EvilSpiritEntity
                || living instanceof WispEntity
                || living instanceof WitchyGhostEntity;
    }
}
