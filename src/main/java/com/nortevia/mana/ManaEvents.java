/*
 * Runs the server side of the mana passives. Each player tick charges mana upkeep for toggled
 * spells, adds mana from absorption tiers, and drops a spell's toggle when ManaData cannot pay.
 * The result of each upkeep is stored as an active flag in the player's persistent data under the
 * tag constants below. The hurt and death handlers read those flags at any tick to cancel damage,
 * spend mana per hit or save the player from death. A game-event handler mutes some movement
 * events while a stored deadline lasts, and the remaining helpers draw particles, with colours
 * picked from nearby blocks.
 */
package com.nortevia.mana;

import com.nortevia.event.PotionEffectEvents;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.ColdFeetStateS2CPacket;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;
import com.nortevia.spell.SpellWorldEffectManager;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ManaEvents {
    /**
     * Each spell uses two flags: the TOGGLED tag records that the player switched the spell on,
     * and the ACTIVE tag records that the last upkeep was paid. Only the ACTIVE tags gate the
     * effects in onLivingHurt and onLivingDeath.
     */
    public static final String MANA_SHIELD_ACTIVE_TAG = "iModeManaShieldActive";
    public static final String MANA_SHIELD_TOGGLED_TAG = "iModeManaShieldToggled";
    public static final String INVISIBILITY_ACTIVE_TAG = "iModeInvisibilityActive";
    public static final String INVISIBILITY_TOGGLED_TAG = "iModeInvisibilityToggled";
    public static final String SECOND_HEART_ACTIVE_TAG = "iModeSecondHeartActive";
    public static final String SECOND_HEART_TOGGLED_TAG = "iModeSecondHeartToggled";
    public static final String COLD_FEET_ACTIVE_TAG = "iModeColdFeetActive";
    public static final String COLD_FEET_TOGGLED_TAG = "iModeColdFeetToggled";
    public static final String WITCH_SIGHT_ACTIVE_TAG = "iModeWitchSightActive";
    public static final String WITCH_SIGHT_TOGGLED_TAG = "iModeWitchSightToggled";
    /**
     * Dust colours as RGB components from 0 to 1, with a particle scale; manaColorFor maps nearby
     * blocks to one of these six.
     */
    private static final DustParticleOptions WATER_MANA = new DustParticleOptions(new Vector3f(0.15F, 0.55F, 1.00F), 1.05F);
    private static final DustParticleOptions PLANT_MANA = new DustParticleOptions(new Vector3f(0.18F, 0.85F, 0.28F), 1.00F);
    private static final DustParticleOptions WOOD_MANA = new DustParticleOptions(new Vector3f(0.55F, 0.34F, 0.16F), 0.95F);
    private static final DustParticleOptions STONE_MANA = new DustParticleOptions(new Vector3f(0.48F, 0.48F, 0.54F), 0.85F);
    private static final DustParticleOptions FIRE_MANA = new DustParticleOptions(new Vector3f(1.00F, 0.35F, 0.08F), 1.00F);
    private static final DustParticleOptions CRYSTAL_MANA = new DustParticleOptions(new Vector3f(0.70F, 0.35F, 1.00F), 1.05F);

    private ManaEvents() {
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of a ServerPlayer in a ServerLevel is handled, so each player is
        // processed once per tick and never on the client.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        // Checks run from the highest tier down, so the strongest equipped tier wins; with both
        // MANA_ABSORPTION_II and MANA_ABSORPTION_IV equipped the tier is 4, and with none it stays
        // 0.
        int manaAbsorptionTier = 0;
        if (GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.MANA_ABSORPTION_IV)) {
            manaAbsorptionTier = 4;
        } else if (GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.MANA_ABSORPTION_III)) {
            manaAbsorptionTier = 3;
        } else if (GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.MANA_ABSORPTION_II)) {
            manaAbsorptionTier = 2;
        } else if (GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.MANA_ABSORPTION)) {
            manaAbsorptionTier = 1;
        }

        // Absorption mana is added here, before any toggle below charges upkeep, so mana gained on
        // a tick that is a multiple of 40 can already pay that same tick's costs. The tier number
        // is the amount added, so tier 3 adds 3 mana.
        if (player.f_19797_ % 40 == 0) {
            AltarManaManager.rechargeLoadedAltars(level);
            if (manaAbsorptionTier > 0 && !PotionEffectEvents.isManaOverdoseActive(player)) {
                ManaData.add(player, manaAbsorptionTier);
            }
        }

        // Between multiples of 20 neither branch below runs while the shield is equipped and
        // toggled, so the active flag keeps its last paid value and onLivingHurt keeps blocking
        // until the next charge.
        boolean manaShieldEquipped = GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.MANA_SHIELD);
        boolean manaShieldToggled = player.getPersistentData().m_128471_(MANA_SHIELD_TOGGLED_TAG);
        if (manaShieldEquipped && manaShieldToggled && player.f_19797_ % 20 == 0) {
            // When player.m_7500_() is true no mana is taken; otherwise 4 is taken through
            // ManaData.consumeWithAltar, and a false result turns the shield off.
            boolean active = player.m_7500_() || ManaData.consumeWithAltar(player, 4);
            player.getPersistentData().m_128379_(MANA_SHIELD_ACTIVE_TAG, active);
            if (!active) {
                player.getPersistentData().m_128379_(MANA_SHIELD_TOGGLED_TAG, false);
            } else if (player.f_19797_ % 60 == 0) {
                spawnManaShieldParticles(level, player);
            }
        } else if (!manaShieldEquipped || !manaShieldToggled) {
            player.getPersistentData().m_128379_(MANA_SHIELD_ACTIVE_TAG, false);
            if (!manaShieldEquipped) {
                player.getPersistentData().m_128379_(MANA_SHIELD_TOGGLED_TAG, false);
            }
        }

        handleInvisibilityToggle(level, player);
        handleSecondHeartToggle(level, player);
        handleColdFeetToggle(level, player);
        // Sends the Cold Feet active flag to the client every 20 ticks, whether or not it changed,
        // right after handleColdFeetToggle has updated it.
        if (player.f_19797_ % 20 == 0) {
            syncColdFeetState(player);
        }
        handleWitchSightToggle(level, player);

        if (manaAbsorptionTier > 0 && player.f_19797_ % 40 == 0 && !PotionEffectEvents.isManaOverdoseActive(player)) {
            spawnManaAbsorptionParticles(level, player, manaAbsorptionTier);
        }

    }

    /**
     * Costs 20 mana at each multiple of 20. Once payment fails, the toggle is cleared, the effect
     * is removed and the player gets a short gray message.
     */
    private static void handleInvisibilityToggle(ServerLevel level, ServerPlayer player) {
        boolean equipped = GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.INVISIBILITY);
        boolean toggled = player.getPersistentData().m_128471_(INVISIBILITY_TOGGLED_TAG);
        if (equipped && toggled && player.f_19797_ % 20 == 0) {
            boolean active = player.m_7500_() || ManaData.consumeWithAltar(player, 20);
            player.getPersistentData().m_128379_(INVISIBILITY_ACTIVE_TAG, active);
            if (!active) {
                player.getPersistentData().m_128379_(INVISIBILITY_TOGGLED_TAG, false);
                player.m_21195_(MobEffects.f_19609_);
                player.m_5661_(Component.m_237113_("Invisibility fades: not enough mana.").m_130940_(ChatFormatting.GRAY), true);
            } else {
                // The effect instance is given 45 as its duration, longer than the 20-tick gap
                // between renewals, so it does not lapse while upkeep keeps being paid.
                player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 45, 0, true, false, true));
                if (player.f_19797_ % 60 == 0) {
                    level.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 12, 0.35D, 0.55D, 0.35D, 0.01D);
                    level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 8, 0.4D, 0.7D, 0.4D, 0.04D);
                }
            }
        } else {
            player.getPersistentData().m_128379_(INVISIBILITY_ACTIVE_TAG, false);
            if (!equipped) {
                player.getPersistentData().m_128379_(INVISIBILITY_TOGGLED_TAG, false);
                player.m_21195_(MobEffects.f_19609_);
            }
        }
    }

    /**
     * Second Heart uses the generic toggle at 20 mana per charge. Its active flag is what
     * onLivingDeath checks.
     */
    private static void handleSecondHeartToggle(ServerLevel level, ServerPlayer player) {
        handleSimpleManaToggle(level, player, SpellDefinition.SECOND_HEART, SECOND_HEART_TOGGLED_TAG, SECOND_HEART_ACTIVE_TAG, 20, ParticleTypes.f_123750_);
    }

    /**
     * Cold Feet uses the generic toggle at 20 mana per charge. onLivingHurt reads its active flag
     * and syncColdFeetState sends it to the client.
     */
    private static void handleColdFeetToggle(ServerLevel level, ServerPlayer player) {
        handleSimpleManaToggle(level, player, SpellDefinition.COLD_FEET, COLD_FEET_TOGGLED_TAG, COLD_FEET_ACTIVE_TAG, 20, ParticleTypes.f_175821_);
    }

    /**
     * Public so it can also be called outside the periodic sync in playerTick; it sends the stored
     * Cold Feet active flag in a ColdFeetStateS2CPacket.
     */
    public static void syncColdFeetState(ServerPlayer player) {
        IModeNetworking.sendToPlayer(player, new ColdFeetStateS2CPacket(player.getPersistentData().m_128471_(COLD_FEET_ACTIVE_TAG)));
    }

    /**
     * Costs 10 mana at each multiple of 20. The world effect is started or refreshed through
     * SpellWorldEffectManager on each paid charge and is stopped there when payment fails or the
     * spell is turned off.
     */
    private static void handleWitchSightToggle(ServerLevel level, ServerPlayer player) {
        boolean equipped = GrimoireSpellData.hasPassiveEquipped(player, SpellDefinition.WITCH_SIGHT);
        boolean toggled = player.getPersistentData().m_128471_(WITCH_SIGHT_TOGGLED_TAG);
        if (equipped && toggled && player.f_19797_ % 20 == 0) {
            boolean active = player.m_7500_() || ManaData.consumeWithAltar(player, 10);
            player.getPersistentData().m_128379_(WITCH_SIGHT_ACTIVE_TAG, active);
            if (!active) {
                player.getPersistentData().m_128379_(WITCH_SIGHT_TOGGLED_TAG, false);
                SpellWorldEffectManager.deactivateToggledWitchSight(player);
                player.m_5661_(Component.m_237113_("Witch Sight fades: not enough mana.").m_130940_(ChatFormatting.GRAY), true);
            } else {
                SpellWorldEffectManager.activateToggledWitchSight(level, player);
            }
        } else {
            // Between charges, an equipped and toggled Witch Sight is left untouched; without this
            // return the code below would clear the active flag and stop the effect on 19 of every
            // 20 ticks.
            if (equipped && toggled) {
                return;
            }
            // deactivateToggledWitchSight is only called when the active flag was set, so it is
            // not called again on every tick after the spell is already off.
            if (player.getPersistentData().m_128471_(WITCH_SIGHT_ACTIVE_TAG)) {
                SpellWorldEffectManager.deactivateToggledWitchSight(player);
            }
            player.getPersistentData().m_128379_(WITCH_SIGHT_ACTIVE_TAG, false);
            if (!equipped) {
                player.getPersistentData().m_128379_(WITCH_SIGHT_TOGGLED_TAG, false);
            }
        }
    }

    /**
     * Shared upkeep for spells whose only per-tick work is a flag, a cost and a particle puff. The
     * manaPerSecond argument is charged once at each multiple of 20; failing to pay clears the
     * toggle and sends a message built from spell.displayName().
     */
    private static void handleSimpleManaToggle(ServerLevel level, ServerPlayer player, SpellDefinition spell, String toggleTag, String activeTag, int manaPerSecond, ParticleOptions particle) {
        boolean equipped = GrimoireSpellData.hasPassiveEquipped(player, spell);
        boolean toggled = player.getPersistentData().m_128471_(toggleTag);
        if (equipped && toggled) {
            // Returning early between charges keeps the active flag set, so the hurt and death
            // handlers still see the spell as active on those ticks.
            if (player.f_19797_ % 20 != 0) {
                return;
            }
            boolean active = player.m_7500_() || ManaData.consumeWithAltar(player, manaPerSecond);
            player.getPersistentData().m_128379_(activeTag, active);
            if (!active) {
                player.getPersistentData().m_128379_(toggleTag, false);
                player.m_5661_(Component.m_237113_(spell.displayName() + " fades: not enough mana.").m_130940_(ChatFormatting.GRAY), true);
            } else if (player.f_19797_ % 60 == 0) {
                // The puff is spawned at 0.15 above the player's base position, with a flat spread
                // of 0.45 by 0.08 by 0.45.
                level.m_8767_(particle, player.m_20185_(), player.m_20186_() + 0.15D, player.m_20189_(), 10, 0.45D, 0.08D, 0.45D, 0.02D);
            }
        } else {
            player.getPersistentData().m_128379_(activeTag, false);
            if (!equipped) {
                player.getPersistentData().m_128379_(toggleTag, false);
            }
        }
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        // Skips non-players and hits of zero or less, so a zero-damage hit never costs shield
        // mana.
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getAmount() <= 0.0F) {
            return;
        }

        // Cold Feet is checked before the shield. Hot-floor or lava-surface damage is cancelled
        // outright, then player.m_20095_() is called, and no mana is spent.
        if (player.getPersistentData().m_128471_(COLD_FEET_ACTIVE_TAG) && (isHotFloorDamage(event, player) || isLavaSurfaceDamage(event, player))) {
            event.setCanceled(true);
            player.m_20095_();
            return;
        }

        if (!player.getPersistentData().m_128471_(MANA_SHIELD_ACTIVE_TAG)) {
            return;
        }

        // When player.m_7500_() is true the shield blocks the whole hit for free, the same rule
        // the upkeep in playerTick follows.
        if (player.m_7500_()) {
            event.setCanceled(true);
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnManaShieldHitParticles(level, player, event.getAmount());
            }
            return;
        }

        // An empty pool turns the shield fully off and lets the hit through unchanged.
        int available = ManaData.availableWithAltar(player);
        if (available <= 0) {
            player.getPersistentData().m_128379_(MANA_SHIELD_ACTIVE_TAG, false);
            player.getPersistentData().m_128379_(MANA_SHIELD_TOGGLED_TAG, false);
            return;
        }

        // Each point of damage costs two mana.
        int manaDamage = Mth.m_14167_(event.getAmount() * 2.0F);
        // Asks ManaData to drain at most what is available, and trusts the amount it reports as
        // paid. For example, a hit of 3 gives manaDamage 6; with only 4 available, 4 is drained,
        // so the hit becomes 3 - 4/2 = 1 and the shield switches off. With 6 or more paid, the
        // whole hit is cancelled below.
        int manaPaid = ManaData.drainWithAltar(player, Math.min(available, manaDamage));
        if (manaPaid < manaDamage) {
            // Math.max keeps the reduced hit from going negative. The particles below are sized
            // from the reduced amount, not from the original hit.
            event.setAmount(Math.max(0.0F, event.getAmount() - (manaPaid / 2.0F)));
            player.getPersistentData().m_128379_(MANA_SHIELD_ACTIVE_TAG, false);
            player.getPersistentData().m_128379_(MANA_SHIELD_TOGGLED_TAG, false);
            if (player.m_9236_() instanceof ServerLevel level) {
                spawnManaShieldHitParticles(level, player, event.getAmount());
            }
            return;
        }

        event.setCanceled(true);
        if (player.m_9236_() instanceof ServerLevel level) {
            spawnManaShieldHitParticles(level, player, event.getAmount());
        }
    }

    private static boolean isLavaSurfaceDamage(LivingHurtEvent event, ServerPlayer player) {
        // Only three damage types count as lava damage here; any other source returns false before
        // any position is checked.
        if (!event.getSource().m_276093_(DamageTypes.f_268546_) && !event.getSource().m_276093_(DamageTypes.f_268631_) && !event.getSource().m_276093_(DamageTypes.f_268468_)) {
            return false;
        }
        if (player.m_20077_()) {
            return true;
        }
        // The lookup point is 0.05 below the player's base position, so standing exactly on a
        // fluid surface reads the fluid cell, not the air above. The block below that point is
        // checked too.
        BlockPos feet = BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.05D, player.m_20189_());
        return player.m_9236_().m_6425_(feet).m_205070_(FluidTags.f_13132_) || player.m_9236_().m_6425_(feet.m_7495_()).m_205070_(FluidTags.f_13132_);
    }

    private static boolean isHotFloorDamage(LivingHurtEvent event, ServerPlayer player) {
        // A single damage type counts, and only while the block directly under the player's block
        // position is the one tested in the return statement.
        if (!event.getSource().m_276093_(DamageTypes.f_268434_)) {
            return false;
        }
        BlockState below = player.m_9236_().m_8055_(player.m_20183_().m_7495_());
        return below.m_60713_(Blocks.f_50450_);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only a paid (active) Second Heart prevents death; a toggled spell whose last upkeep
        // failed does not.
        if (!player.getPersistentData().m_128471_(SECOND_HEART_ACTIVE_TAG)) {
            return;
        }
        event.setCanceled(true);
        // Health is set to half of player.m_21233_(), with a floor of 1. For example, 20 gives 10,
        // and 1 gives 0.5, which is raised to 1.
        player.m_21153_(Math.max(1.0F, player.m_21233_() * 0.5F));
        player.f_19802_ = 40;
        // Both flags are cleared, so Second Heart is used up after one save and must be toggled on
        // again.
        player.getPersistentData().m_128379_(SECOND_HEART_ACTIVE_TAG, false);
        player.getPersistentData().m_128379_(SECOND_HEART_TOGGLED_TAG, false);
        if (player.m_9236_() instanceof ServerLevel level) {
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12513_, SoundSource.PLAYERS, 0.9F, 1.1F);
            level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 24, 0.6D, 0.7D, 0.6D, 0.05D);
            level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20186_() + 1.0D, player.m_20189_(), 32, 0.7D, 0.8D, 0.7D, 0.08D);
        }
    }

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Applies while the stored iModeFeatherStepsUntil value is at or after level.m_46467_(). A
        // missing key reads as 0, so only a value that has been set can mute events.
        if (event.getCause() instanceof ServerPlayer player
                && player.getPersistentData().m_128454_("iModeFeatherStepsUntil") >= level.m_46467_()) {
            // The game event is matched by the lowercase text of its string form. Any event whose
            // name contains step, hit_ground, flap or swim is cancelled, including any name that
            // merely contains those words.
            String vanillaEvent = String.valueOf(event.getVanillaEvent()).toLowerCase(Locale.ROOT);
            if (vanillaEvent.contains("step") || vanillaEvent.contains("hit_ground") || vanillaEvent.contains("flap") || vanillaEvent.contains("swim")) {
                event.setCanceled(true);
            }
        }
    }

    private static void spawnManaShieldHitParticles(ServerLevel level, ServerPlayer player, float blockedDamage) {
        spawnManaShieldParticles(level, player);
        double x = player.m_20185_();
        double y = player.m_20186_() + 1.0D;
        double z = player.m_20189_();
        // Scales the burst with the damage passed in, capped at 80 extra. For example, 5 damage
        // gives 28 + 10 = 38 particles and 19 for the second type, while 40 or more damage gives
        // the maximum of 108.
        int count = 28 + Math.min(80, Math.round(blockedDamage * 2.0F));
        level.m_8767_(ParticleTypes.f_175830_, x, y, z, count, 0.7D, 0.9D, 0.7D, 0.10D);
        level.m_8767_(ParticleTypes.f_123810_, x, y, z, count / 2, 0.55D, 0.8D, 0.55D, 0.08D);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7F, 1.55F);
    }

    private static void spawnManaShieldParticles(ServerLevel level, ServerPlayer player) {
        double x = player.m_20185_();
        double y = player.m_20186_() + 1.0D;
        double z = player.m_20189_();
        for (int i = 0; i < 14; i++) {
            // Places 14 points evenly on a circle of radius 0.85 at chest height. Adding f_19797_
            // * 0.08 rotates the ring each time it is drawn, so successive calls appear to spin.
            double angle = Math.PI * 2.0D * i / 14.0D + player.f_19797_ * 0.08D;
            double px = x + Mth.m_14089_((float) angle) * 0.85D;
            double pz = z + Mth.m_14031_((float) angle) * 0.85D;
            // With a count of 0, the server particle call treats the offsets (0, 0.02, 0) as one
            // particle's direction, scaled by the last argument, so each point drifts upward.
            level.m_8767_(ParticleTypes.f_123809_, px, y, pz, 0, 0.0D, 0.02D, 0.0D, 1.0D);
        }
    }

    private static void spawnManaAbsorptionParticles(ServerLevel level, ServerPlayer player, int tier) {
        double bodyX = player.m_20185_();
        double bodyY = player.m_20186_() + 1.05D;
        double bodyZ = player.m_20189_();
        // Higher tiers search wider and spawn more. For example, tier 2 gives a radius of 11, 34
        // samples and a cap of 32 particles, while tier 4 gives a radius of 15, 50 samples and a
        // cap of 44.
        int radius = 7 + (tier * 2);
        int samples = 18 + (tier * 8);
        int spawned = 0;

        for (int i = 0; i < samples && spawned < 20 + (tier * 6); i++) {
            // Each sample is a random block offset, ±radius horizontally and −3 to +3 vertically
            // around the player's block position.
            int ox = level.f_46441_.m_188503_((radius * 2) + 1) - radius;
            int oy = level.f_46441_.m_188503_(7) - 3;
            int oz = level.f_46441_.m_188503_((radius * 2) + 1) - radius;
            BlockPos pos = player.m_20183_().m_7918_(ox, oy, oz);
            // Positions that fail level.m_46805_ are skipped before their block state is read.
            if (!level.m_46805_(pos)) {
                continue;
            }

            BlockState state = level.m_8055_(pos);
            DustParticleOptions color = manaColorFor(state);
            // A null colour means the block belongs to no mana group, so the sample is used up
            // without spawning anything.
            if (color == null) {
                continue;
            }

            double px = pos.m_123341_() + 0.25D + level.f_46441_.m_188500_() * 0.5D;
            double py = pos.m_123342_() + 0.25D + level.f_46441_.m_188500_() * 0.75D;
            double pz = pos.m_123343_() + 0.25D + level.f_46441_.m_188500_() * 0.5D;
            // The velocity aims the particle at the chest point: 1.8% of the gap on each axis,
            // plus 0.012 of upward lift.
            double vx = (bodyX - px) * 0.018D;
            double vy = ((bodyY - py) * 0.018D) + 0.012D;
            double vz = (bodyZ - pz) * 0.018D;
            level.m_8767_(color, px, py, pz, 1, vx, vy, vz, 0.35D);
            spawned++;
        }

        // A small central puff, one to three particles by tier, appears only when at least one
        // block particle spawned.
        if (spawned > 0) {
            level.m_8767_(ParticleTypes.f_123809_, bodyX, bodyY, bodyZ, Math.min(3, tier), 0.18D, 0.25D, 0.18D, 0.01D);
        }
    }

    /**
     * Checks run in the order water, fire, crystal, wood, plant, stone, and the first match wins.
     * Some groups compare the BlockState and others compare the Block, but each returns one shared
     * colour instance.
     */
    private static DustParticleOptions manaColorFor(BlockState state) {
        Block block = state.m_60734_();
        if (state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_50628_) || state.m_60713_(Blocks.f_50126_)
                || state.m_60713_(Blocks.f_50354_) || state.m_60713_(Blocks.f_50568_)) {
            return WATER_MANA;
        }
        if (state.m_60713_(Blocks.f_49991_) || state.m_60713_(Blocks.f_50083_) || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50450_) || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)) {
            return FIRE_MANA;
        }
        if (block == Blocks.f_152490_ || block == Blocks.f_152491_ || block == Blocks.f_152492_
                || block == Blocks.f_152493_ || block == Blocks.f_152494_
                || block == Blocks.f_152495_) {
            return CRYSTAL_MANA;
        }
        if (isWoodBlock(block)) {
            return WOOD_MANA;
        }
        if (isPlantBlock(block)) {
            return PLANT_MANA;
        }
        if (state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_152497_) || state.m_60713_(Blocks.f_152537_)
                || state.m_60713_(Blocks.f_50730_)) {
            return STONE_MANA;
        }
        return null;
    }

    /**
     * Returns true only when the block is one of the Block constants listed here, compared by
     * identity.
     */
    private static boolean isWoodBlock(Block block) {
        return block == Blocks.f_49999_ || block == Blocks.f_50000_ || block == Blocks.f_50001_
                || block == Blocks.f_50002_ || block == Blocks.f_50003_ || block == Blocks.f_50004_
                || block == Blocks.f_220832_ || block == Blocks.f_271170_ || block == Blocks.f_50011_
                || block == Blocks.f_50012_ || block == Blocks.f_50013_ || block == Blocks.f_50014_
                || block == Blocks.f_50015_ || block == Blocks.f_50043_ || block == Blocks.f_220836_
                || block == Blocks.f_271348_ || block == Blocks.f_50705_ || block == Blocks.f_50741_
                || block == Blocks.f_50742_ || block == Blocks.f_50743_ || block == Blocks.f_50744_
                || block == Blocks.f_50745_ || block == Blocks.f_220865_ || block == Blocks.f_271304_;
    }

    /**
     * Uses the same identity test as isWoodBlock. manaColorFor checks wood first, so a block
     * listed in both helpers would count as wood.
     */
    private static boolean isPlantBlock(Block block) {
        return block == Blocks.f_50034_
                || block == Blocks.f_50035_
                || block == Blocks.f_50359_
                || block == Blocks.f_50360_
                || block == Blocks.f_50111_
                || block == Blocks.f_50112_
                || block == Blocks.f_50092_
                || block == Blocks.f_50249_
                || block == Blocks.f_50250_
                || block == Blocks.f_50444_
                || block == Blocks.f_50190_
                || block == Blocks.f_50189_
                || block == Blocks.f_50130_
                || block == Blocks.f_50128_
                || block == Blocks.f_50072_
                || block == Blocks.f_50073_
                || block == Blocks.f_50050_
                || block == Blocks.f_50051_
                || block == Blocks.f_50052_
                || block == Blocks.f_50053_
                || block == Blocks.f_50054_
                || block == Blocks.f_50055_
                || block == Blocks.f_220838_
                || block == Blocks.f_271115_;
    }

    private record LavaSurface(double surfaceY) {
    }
}
