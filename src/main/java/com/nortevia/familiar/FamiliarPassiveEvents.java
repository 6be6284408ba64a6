/*
 * Gives each server player one passive bonus, chosen from the nearest living familiar within 32
 * blocks that they own and whose charm matches, and applies it from Forge event handlers. Each
 * handler first checks IModeFeatures.familiarsEnabled, then resolves the passive through
 * activePassive and switches on its FamiliarPassiveId to add effects, scale damage, cancel events,
 * add drops or change trade prices. State between ticks and events lives in persistent-data tags
 * on the player, the familiar, target mobs or arrows. Cooldowns are stored as absolute ticks (now
 * + N) and compared against now. onLivingHurt records the last-damage and last-attack ticks that
 * the sheep shield and tropical camouflage later read, and onEntityJoin marks bolts that
 * onLivingHurt reads when they hit.
 */
package com.nortevia.familiar;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.EvilFairyEntity;
import com.nortevia.entity.GoodFairyEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.mana.AltarManaManager;
import com.nortevia.mana.ManaData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.CaveWhisperXrayS2CPacket;
import com.nortevia.network.packet.EnemyHitboxRevealS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellDamageScaling;
import com.nortevia.spell.SpellDefinition;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.VanillaGameEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityTeleportEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.ItemFishedEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FamiliarPassiveEvents {
    /**
     * Inflates the owner's bounding box on every axis, so the search is a box and not a sphere: a
     * familiar near a corner can be nearly 32·√3 blocks away and still count.
     */
    private static final double PASSIVE_RANGE = 32.0D;
    /**
     * Base reveal radius for the bat passive. It is multiplied by power clamped to 1–1.5 and
     * capped at 96, so power 1 scans 64 and power 1.5 or more scans 96.
     */
    private static final double BAT_ECHOLOCATION_RANGE = 64.0D;
    /**
     * Boolean on the player. An absent tag is read as "never initialised", and refreshSheepShield
     * turns that into ready on the first tick.
     */
    private static final String SHEEP_SHIELD_READY_TAG = "iModeFamiliarSheepShieldReady";
    /**
     * Tick of the player's last hurt event, written in onLivingHurt and handleSheepShield. The
     * sheep shield and tropical camouflage each need 100 ticks since this value.
     */
    private static final String LAST_DAMAGE_TICK_TAG = "iModeFamiliarLastDamageTick";
    /**
     * Tick at which the player last dealt damage directly or through a spell, written in
     * onLivingHurt. It gates recharge the same way as LAST_DAMAGE_TICK_TAG.
     */
    private static final String LAST_ATTACK_TICK_TAG = "iModeFamiliarLastAttackTick";
    /**
     * Start tick of the current boosted horse sprint. The boost lasts while now minus this value
     * is at most 100.
     */
    private static final String HORSE_SPRINT_START_TAG = "iModeFamiliarHorseSprintStart";
    /**
     * Earliest tick at which a new sprint may restart the boost window. It is set 60 ticks ahead
     * whenever sprinting stops.
     */
    private static final String HORSE_SPRINT_COOLDOWN_TAG = "iModeFamiliarHorseSprintCooldown";
    /**
     * Sprint state from the previous tick, so applyHorseSprint can detect rising and falling
     * edges.
     */
    private static final String HORSE_WAS_SPRINTING_TAG = "iModeFamiliarHorseWasSprinting";
    private static final String ENDERMAN_DODGE_COOLDOWN_TAG = "iModeFamiliarEndermanDodgeCooldown";
    private static final String PARROT_WARNING_COOLDOWN_TAG = "iModeFamiliarParrotWarningCooldown";
    private static final String PIGLIN_SENSE_COOLDOWN_TAG = "iModeFamiliarPiglinSenseCooldown";
    private static final String HEAL_COOLDOWN_TAG = "iModeFamiliarHealCooldown";
    private static final String CREEPER_PULSE_COOLDOWN_TAG = "iModeFamiliarCreeperPulseCooldown";
    private static final String OWL_SPIRIT_WARNING_COOLDOWN_TAG = "iModeFamiliarOwlSpiritWarningCooldown";
    /**
     * Shared cooldown key for the flat trader-llama discount only. Percentage discounts build
     * their own key from the percent value.
     */
    private static final String TRADER_DISCOUNT_TICK_TAG = "iModeFamiliarTraderDiscountTick";
    private static final String BAT_ECHOLOCATION_TICK_TAG = "iModeFamiliarBatEcholocationTick";
    private static final String SNIFFER_HERB_COOLDOWN_TAG = "iModeFamiliarSnifferHerbCooldown";
    /**
     * Stored on the familiar, not the player, so each wandering trader familiar keeps its own gift
     * timer.
     */
    private static final String TRADER_GIFT_COOLDOWN_TAG = "iModeFamiliarTraderGiftCooldown";
    private static final String DOLPHIN_RESCUE_COOLDOWN_TAG = "iModeFamiliarDolphinRescueCooldown";
    private static final String AXOLOTL_PLAY_DEAD_COOLDOWN_TAG = "iModeFamiliarAxolotlPlayDeadCooldown";
    /**
     * Written on mobs by handleAxolotlPlayDead. It holds the UUID of the owner those mobs must not
     * retarget.
     */
    private static final String AXOLOTL_IGNORE_OWNER_UUID_TAG = "iModeFamiliarAxolotlIgnoreOwner";
    /**
     * End tick of that retarget ban. onLivingTargetChange cancels only while the value is still
     * above now.
     */
    private static final String AXOLOTL_IGNORE_UNTIL_TAG = "iModeFamiliarAxolotlIgnoreUntil";
    private static final String SALMON_WAS_IN_WATER_TAG = "iModeFamiliarSalmonWasInWater";
    private static final String SALMON_LEAP_COOLDOWN_TAG = "iModeFamiliarSalmonLeapCooldown";
    private static final String TROPICAL_CAMOUFLAGE_ACTIVE_TAG = "iModeFamiliarTropicalCamouflageActive";
    private static final String TROPICAL_CAMOUFLAGE_SCAN_TAG = "iModeFamiliarTropicalCamouflageScan";
    /**
     * Leftover fraction of a bonus charge tick, carried from one use tick to the next. It is
     * removed whenever the pillager passive or charging stops.
     */
    private static final String PILLAGER_CROSSBOW_CHARGE_FRACTION_TAG = "iModeFamiliarPillagerCrossbowChargeFraction";
    /**
     * UUID tag written on a bolt at spawn. Its presence is what applyMarkedPillagerBoltBonus looks
     * for.
     */
    private static final String PILLAGER_BOLT_OWNER_TAG = "iModeFamiliarPillagerBoltOwner";
    /**
     * Power snapshot taken when the bolt spawns, so the hit bonus reflects the familiar's power at
     * firing time.
     */
    private static final String PILLAGER_BOLT_POWER_TAG = "iModeFamiliarPillagerBoltPower";
    /**
     * Set on the first hit that grants a bolt bonus, so a bolt that hurts several entities adds
     * its bonus only once.
     */
    private static final String PILLAGER_BOLT_BONUS_USED_TAG = "iModeFamiliarPillagerBoltBonusUsed";
    private static final String ILLUSIONER_MIRAGE_COOLDOWN_TAG = "iModeFamiliarIllusionerMirageCooldown";
    /**
     * Target-side tags: the UUID of the player who anchored the mob, the tick until which
     * teleports are blocked, and the next tick at which blocking a teleport may hurt it again.
     */
    private static final String ENDERMITE_ANCHOR_OWNER_TAG = "iModeFamiliarEndermiteAnchorOwner";
    private static final String ENDERMITE_ANCHOR_UNTIL_TAG = "iModeFamiliarEndermiteAnchorUntil";
    private static final String ENDERMITE_ANCHOR_DAMAGE_TICK_TAG = "iModeFamiliarEndermiteAnchorDamageTick";
    private static final String SHULKER_REVERSAL_COOLDOWN_TAG = "iModeFamiliarShulkerReversalCooldown";

    private FamiliarPassiveEvents() {
    }

    /**
     * Reduces a spell's mana cost for EVOKER (base 10%) and DARK_FAIRY (base 15%), scaled by
     * familiar power through scaledCost. Example: a cost of 20 with a power-1 evoker becomes
     * round(18) = 18, and with a power-2 dark fairy becomes round(20 × 0.70) = 14. Every other
     * passive, or no passive, leaves the cost unchanged.
     */
    public static int adjustSpellManaCost(ServerPlayer player, SpellDefinition spell, int baseCost) {
        // Costs of 1 or less are returned at once, because scaledCost never returns below 1 and
        // would turn a 0 cost into 1.
        if (baseCost <= 1) {
            return baseCost;
        }
        Optional<ActivePassive> active = activePassive(player);
        if (active.isEmpty()) {
            return baseCost;
        }
        return switch (active.get().id()) {
            case EVOKER -> scaledCost(baseCost, 0.10F, active.get().power());
            case DARK_FAIRY -> scaledCost(baseCost, 0.15F, active.get().power());
            default -> baseCost;
        };
    }

    /**
     * Public lookup for other systems that only need to know which passive applies. It runs the
     * same nearest-familiar search as activePassive.
     */
    public static Optional<FamiliarPassiveId> activePassiveId(ServerPlayer owner) {
        return activePassive(owner).map(ActivePassive::id);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Every handler starts with this feature switch, so turning familiars off disables all
        // passives and their bookkeeping.
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        // PlayerTickEvent fires in both the START and END phases. Acting only on END applies each
        // tick passive once per tick, and only for server-side players.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Optional<ActivePassive> active = activePassive(player);
        // The legacy drop check runs every tick for each player, with or without a familiar
        // nearby. It is placed after the lookup but before the empty check.
        FamiliarExtraInventory.dropLegacyIfPresent(player);
        if (active.isEmpty()) {
            return;
        }
        applyTickPassive(player, active.get());
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        // The entity credited with the damage, as opposed to the direct projectile. It is resolved
        // once and reused for the attacker branch below.
        Entity sourceEntity = event.getSource().m_7639_();

        // Runs before any victim-side logic and for every victim, players or not. Because it sets
        // the bolt's bonus-used flag first, the PILLAGER case in applyOutgoingDamagePassive only
        // ever adds a bonus for bolts that carry no owner tag.
        applyMarkedPillagerBoltBonus(event);
        if (victim instanceof ServerPlayer owner) {
            Optional<ActivePassive> passive = activePassive(owner);
            if (passive.isPresent()) {
                // Sheep shield and ender dodge cancel the whole event. Returning here skips the
                // other victim passives, the last-damage write below and all attacker bookkeeping
                // for this hit. The shield writes its own last-damage tick, but the dodge does
                // not.
                if (handleSheepShield(owner, event, passive.get())) {
                    return;
                }
                if (handleEndermanDodge(owner, event, passive.get())) {
                    return;
                }
                // Only one passive id is active at a time, so at most one of these three calls
                // changes this hit. Axolotl and illusioner are handled apart from the switch in
                // applyIncomingDamagePassive because they also touch nearby mobs.
                handleAxolotlPlayDead(owner, event, passive.get());
                handleIllusionerMirage(owner, event, passive.get());
                applyIncomingDamagePassive(owner, event, passive.get());
            }
            // Written even when no familiar is near, so damage taken without a passive still
            // delays the sheep shield and camouflage once a familiar returns.
            owner.getPersistentData().m_128356_(LAST_DAMAGE_TICK_TAG, owner.m_284548_().m_46467_());
        }

        // Credits either a player who dealt the damage directly or the player found by
        // SpellDamageScaling as the caster of spell damage. If both are absent, null skips the
        // attacker branch.
        ServerPlayer attacker = sourceEntity instanceof ServerPlayer playerSource
                ? playerSource
                : SpellDamageScaling.playerSpellCaster(event.getSource());
        if (attacker != null) {
            attacker.getPersistentData().m_128356_(LAST_ATTACK_TICK_TAG, attacker.m_284548_().m_46467_());
            // Runs after the victim's own reductions, so when a player with a passive hurts
            // another player with one, the attacker's multiplier scales the already reduced
            // amount.
            activePassive(attacker).ifPresent(attackerPassive -> applyOutgoingDamagePassive(attacker, event, attackerPassive));
        }
    }

    @SubscribeEvent
    public static void onUseItemTick(LivingEntityUseItemEvent.Tick event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        // Only crossbow use by server players is sped up. Every other item use passes through
        // untouched.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getItem().m_41720_() instanceof CrossbowItem)) {
            return;
        }
        Optional<ActivePassive> active = activePassive(player);
        // Clears the carried fraction when the passive is gone or the stack already passes the
        // CrossbowItem.m_40932_ check. A later charge then starts from zero instead of from a
        // stale remainder.
        if (active.isEmpty()
                || active.get().id() != FamiliarPassiveId.PILLAGER
                || CrossbowItem.m_40932_(event.getItem())) {
            player.getPersistentData().m_128473_(PILLAGER_CROSSBOW_CHARGE_FRACTION_TAG);
            return;
        }
        // Charge-time reduction of 20% per power, capped at 45%. Power 1 gives 0.20, and power
        // 2.25 or more hits the 0.45 cap.
        double reduction = Math.min(0.45D, 0.20D * Math.max(1.0D, active.get().power()));
        // Fractional extra ticks carry over between ticks so the speed-up stays smooth.
        double bonusTicks = player.getPersistentData().m_128459_(PILLAGER_CROSSBOW_CHARGE_FRACTION_TAG)
                + (1.0D / (1.0D - reduction)) - 1.0D;
        // With a reduction of 0.20, each tick adds 1/0.8 − 1 = 0.25 to the carried value: 0.25,
        // 0.50, 0.75, then 1.00. On that fourth tick one extra tick is skipped and 0.00 is stored
        // back, so charging runs about 25% faster.
        int extraTicks = (int) Math.floor(bonusTicks);
        player.getPersistentData().m_128347_(PILLAGER_CROSSBOW_CHARGE_FRACTION_TAG, bonusTicks - extraTicks);
        if (extraTicks <= 0) {
            return;
        }
        // Floor on the remaining duration so skipped ticks never shorten the charge below the
        // reduced charge time (at least 5 ticks). Example: if m_41779_ gives 72000 and m_40939_
        // gives 25, a 0.20 reduction targets 20 ticks, so the duration cannot drop below 71980.
        int minimumRemaining = Math.max(0, event.getItem().m_41779_()
                - Math.max(5, Math.round(CrossbowItem.m_40939_(event.getItem()) * (float) (1.0D - reduction))));
        event.setDuration(Math.max(minimumRemaining, event.getDuration() - extraTicks));
    }

    @SubscribeEvent
    public static void onItemFished(ItemFishedEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Optional<ActivePassive> active = activePassive(player);
        if (active.isEmpty() || active.get().id() != FamiliarPassiveId.COD) {
            return;
        }
        // Only drops matching the four item types in isFishDrop can be duplicated. A catch of junk
        // or treasure alone gets nothing.
        List<ItemStack> fishDrops = event.getDrops().stream()
                .filter(FamiliarPassiveEvents::isFishDrop)
                .toList();
        if (fishDrops.isEmpty()) {
            return;
        }
        // Chance is 35% per power, capped at 75%: power 1 gives 0.35, and from power about 2.14 it
        // stays at 0.75. The roll below must come in under this value.
        float chance = Math.min(0.75F, (float) (0.35D * Math.max(1.0D, active.get().power())));
        if (player.m_217043_().m_188501_() >= chance) {
            return;
        }
        // Copies one randomly chosen fish drop and forces its count to 1, so the bonus is always a
        // single item whatever the size of the source stack.
        ItemStack extra = fishDrops.get(player.m_217043_().m_188503_(fishDrops.size())).m_41777_();
        extra.m_41764_(1);
        event.getDrops().add(extra);
        player.m_284548_().m_8767_(
                ParticleTypes.f_123816_,
                player.m_20185_(),
                player.m_20227_(0.6D),
                player.m_20189_(),
                6,
                0.35D,
                0.25D,
                0.35D,
                0.02D
        );
    }

    @SubscribeEvent
    public static void onLivingTargetChange(LivingChangeTargetEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getNewTarget() instanceof ServerPlayer owner)) {
            return;
        }
        long now = owner.m_284548_().m_46467_();
        var data = event.getEntity().getPersistentData();
        // Mobs flagged by handleAxolotlPlayDead cannot pick this owner as a target until the
        // stored tick passes. They can still target other players, because the stored UUID must
        // match.
        if (data.m_128454_(AXOLOTL_IGNORE_UNTIL_TAG) > now
                && data.m_128403_(AXOLOTL_IGNORE_OWNER_UUID_TAG)
                && data.m_128342_(AXOLOTL_IGNORE_OWNER_UUID_TAG).equals(owner.m_20148_())) {
            event.setCanceled(true);
            return;
        }
        activePassive(owner).ifPresent(active -> {
            // Tropical camouflage only blocks targeting from mobs whose m_20280_ to the owner
            // exceeds 16 and that are not boss-like. Mobs closer than that may still lock on.
            if (active.id() == FamiliarPassiveId.TROPICAL_FISH
                    && owner.getPersistentData().m_128471_(TROPICAL_CAMOUFLAGE_ACTIVE_TAG)
                    && event.getEntity() instanceof Mob mob
                    && mob.m_20280_(owner) > 16.0D
                    && !isBossLike(mob)) {
                event.setCanceled(true);
            }
        });
    }

    @SubscribeEvent
    public static void onEnderEntityTeleport(EntityTeleportEvent.EnderEntity event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        // Chorus-fruit and ender-entity teleports both go through the same anchor check, so an
        // anchored mob cannot escape by either route.
        handleEndermiteAnchoredTeleport(event.getEntityLiving(), event);
    }

    @SubscribeEvent
    public static void onChorusTeleport(EntityTeleportEvent.ChorusFruit event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        handleEndermiteAnchoredTeleport(event.getEntityLiving(), event);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        // Only arrows spawning on the server with m_36795_ true are considered, and the owner
        // check below further limits this to arrows fired by a server player.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof AbstractArrow arrow) || !arrow.m_36795_()) {
            return;
        }
        if (!(arrow.m_19749_() instanceof ServerPlayer owner)) {
            return;
        }
        Optional<ActivePassive> active = activePassive(owner);
        if (active.isPresent() && active.get().id() == FamiliarPassiveId.PILLAGER) {
            // Marks the bolt with the shooter's UUID and current power. The bonus is later applied
            // at hit time from these tags, even if the familiar has moved away by then.
            arrow.getPersistentData().m_128362_(PILLAGER_BOLT_OWNER_TAG, owner.m_20148_());
            arrow.getPersistentData().m_128350_(PILLAGER_BOLT_POWER_TAG, (float) active.get().power());
        }
    }

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getEntity().m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // Only kills credited to a player with the CROW passive on a valid target roll for extras,
        // and the two rolls are independent. Coin has a 25% chance, soul 8%, and both drop
        // together 2% of the time.
        activePassive(player).ifPresent(passive -> {
            if (passive.id() == FamiliarPassiveId.CROW && isCrowBonusTarget(event.getEntity())) {
                if (level.f_46441_.m_188501_() < 0.25F) {
                    event.getDrops().add(new ItemEntity(
                            level,
                            event.getEntity().m_20185_(),
                            event.getEntity().m_20227_(0.5D),
                            event.getEntity().m_20189_(),
                            new ItemStack(ModItems.WEIRD_COIN.get())
                    ));
                }
                if (level.f_46441_.m_188501_() < 0.08F) {
                    event.getDrops().add(new ItemEntity(
                            level,
                            event.getEntity().m_20185_(),
                            event.getEntity().m_20227_(0.5D),
                            event.getEntity().m_20189_(),
                            new ItemStack(ModItems.MOB_SOUL.get())
                    ));
                }
            }
        });
    }

    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        activePassive(player).ifPresent(passive -> {
            switch (passive.id()) {
                // CHICKEN, SPIDER and CAVE_SPIDER zero the multiplier, removing fall damage
                // entirely. SLIME and GOAT scale the current multiplier instead, so 1.0 becomes
                // 0.30 or 0.35 and any earlier change by other code is kept.
                case CHICKEN -> event.setDamageMultiplier(0.0F);
                case SPIDER, CAVE_SPIDER -> event.setDamageMultiplier(0.0F);
                case SLIME -> event.setDamageMultiplier(event.getDamageMultiplier() * 0.30F);
                case GOAT -> event.setDamageMultiplier(event.getDamageMultiplier() * 0.35F);
                default -> {
                }
            }
        });
    }

    @SubscribeEvent
    public static void onFoodFinished(LivingEntityUseItemEvent.Finish event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Only items passing the m_41472_ check count. For those, the COW passive adds 2 and 0.1F
        // to the player's m_36324_ data.
        if (!event.getItem().m_41720_().m_41472_()) {
            return;
        }
        activePassive(player).ifPresent(passive -> {
            if (passive.id() == FamiliarPassiveId.COW) {
                player.m_36324_().m_38707_(2, 0.1F);
                player.m_284548_().m_8767_(
                        ParticleTypes.f_123748_,
                        player.m_20185_(),
                        player.m_20227_(0.9D),
                        player.m_20189_(),
                        5,
                        0.25D,
                        0.25D,
                        0.25D,
                        0.02D
                );
            }
        });
    }

    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        activePassive(player).ifPresent(passive -> {
            if (passive.id() == FamiliarPassiveId.CREEPER) {
                Level currentLevel = player.m_9236_();
                if (currentLevel instanceof ServerLevel level) {
                    // The death explosion has no source entity, radius 2.2 and the NONE
                    // interaction, so it damages and pushes nearby entities without breaking
                    // blocks.
                    level.m_254849_(
                            null,
                            player.m_20185_(),
                            player.m_20227_(0.5D),
                            player.m_20189_(),
                            2.2F,
                            Level.ExplosionInteraction.NONE
                    );
                }
            }
        });
    }

    @SubscribeEvent
    public static void onVanillaGameEvent(VanillaGameEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getCause() instanceof ServerPlayer player)) {
            return;
        }
        Optional<FamiliarPassiveId> passive = activePassiveId(player);
        if (passive.isEmpty() || passive.get() != FamiliarPassiveId.OCELOT) {
            return;
        }
        // Matches on the event's string form by substring, so any event whose text contains one of
        // these six words is cancelled for an OCELOT owner, including compound names such as a
        // step-related event with a prefix.
        String vanillaEvent = String.valueOf(event.getVanillaEvent()).toLowerCase(Locale.ROOT);
        if (vanillaEvent.contains("step")
                || vanillaEvent.contains("hit_ground")
                || vanillaEvent.contains("flap")
                || vanillaEvent.contains("swim")
                || vanillaEvent.contains("sprint")
                || vanillaEvent.contains("jump")) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onTraderInteract(PlayerInteractEvent.EntityInteract event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        Optional<ActivePassive> active = activePassive(player);
        if (active.isEmpty()) {
            return;
        }
        ActivePassive passive = active.get();
        // Villager discounts apply for both VILLAGER and WEREWOLF_DAY_FORM. Wandering traders get
        // a 50% discount from their own familiar or a flat 2 from a trader llama. The interaction
        // itself is never cancelled here.
        if (event.getTarget() instanceof Villager villager
                && (passive.id() == FamiliarPassiveId.VILLAGER || passive.id() == FamiliarPassiveId.WEREWOLF_DAY_FORM)) {
            applyTradeDiscount(player, villager, villager.m_6616_(), 0.10F, "Your familiar smooths the trade.");
        } else if (event.getTarget() instanceof WanderingTrader trader) {
            if (passive.id() == FamiliarPassiveId.WANDERING_TRADER) {
                applyTradeDiscount(player, trader, trader.m_6616_(), 0.50F, "Your wandering trader familiar calls in a better price.");
            } else if (passive.id() == FamiliarPassiveId.TRADER_LLAMA) {
                applyFlatTradeDiscount(player, trader, trader.m_6616_(), 2, "Your trader llama nudges the price down.");
            }
        }
    }

    /**
     * Called once per server tick per player with an active passive. Most branches use addEffect
     * with short durations, such as 45 ticks, that are refreshed while their condition holds and
     * lapse within that time after it stops.
     */
    private static void applyTickPassive(ServerPlayer player, ActivePassive active) {
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        switch (active.id()) {
            case DARK_FAIRY -> {
                // The modulo on f_19797_ spaces out the mana gain, adding 1 only when that counter
                // is a multiple of 100.
                if (player.f_19797_ % 100 == 0) {
                    ManaData.add(player, 1);
                }
            }
            case BAT -> applyBatEcholocation(player, now, active.power());
            case CHICKEN -> {
                // Grants the effect only while not on the ground and with f_19789_ above 2. Short
                // hops that stay under that value do not trigger it.
                if (!player.m_20096_() && player.f_19789_ > 2.0F) {
                    addEffect(player, MobEffects.f_19591_, 120, 0);
                }
            }
            case PIG -> {
                if (isPigTravelGround(level.m_8055_(player.m_20183_().m_7495_()))) {
                    addEffect(player, MobEffects.f_19596_, 45, 0);
                }
            }
            case CAT -> scareSpiritsNearOwner(player, active.familiar());
            case RABBIT -> addEffect(player, MobEffects.f_19603_, 45, 2);
            case GOAT -> addEffect(player, MobEffects.f_19603_, 45, 1);
            case FROG -> {
                if (player.m_20069_()) {
                    addEffect(player, MobEffects.f_19593_, 45, 0);
                }
                // Checked only when f_19797_ is a multiple of 40, and poison is removed only when
                // its m_19557_ is under 120. Longer poisons stay until they drop below that.
                // MOOSHROOM, by contrast, strips any poison every tick.
                if (player.m_21023_(MobEffects.f_19614_) && player.f_19797_ % 40 == 0) {
                    MobEffectInstance poison = player.m_21124_(MobEffects.f_19614_);
                    if (poison != null && poison.m_19557_() < 120) {
                        removeEffect(player, MobEffects.f_19614_);
                    }
                }
            }
            case MOOSHROOM -> removeEffect(player, MobEffects.f_19614_);
            case DOLPHIN -> applyDolphinRescue(player, now, active.power());
            case CAMEL -> applyCamelTravel(player);
            case SHEEP -> refreshSheepShield(player, now);
            case PANDA -> {
                // horizontalSpeedSqr below 0.0025 means horizontal speed under 0.05 per tick. Once
                // the player moves, removeShortEffect drops only an amplifier-1 instance with at
                // most 50 ticks left, so a stronger or longer effect from elsewhere is kept.
                if (horizontalSpeedSqr(player) < 0.0025D) {
                    addEffect(player, MobEffects.f_19605_, 45, 1);
                } else {
                    removeShortEffect(player, MobEffects.f_19605_, 1);
                }
            }
            case POLAR_BEAR -> {
                // Triggers on any of the cold blocks in isColdGround, or when f_146808_ is set, or
                // when m_146888_ is above zero.
                if (isColdGround(level.m_8055_(player.m_20183_().m_7495_())) || player.f_146808_ || player.m_146888_() > 0) {
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                }
            }
            case MULE -> removeEffect(player, MobEffects.f_19597_);
            case HORSE -> applyHorseSprint(player, now);
            case PARROT -> warnAboutDanger(player, now);
            case SQUID -> applySquidWaterSafety(player);
            case GLOW_SQUID -> {
                applySquidWaterSafety(player);
                highlightNearbyHiddenEntities(player, now);
            }
            case SALMON -> applySalmonRush(player, now, active.power());
            case TROPICAL_FISH -> applyTropicalCamouflage(player, now);
            case TURTLE -> {
                addEffect(player, MobEffects.f_19608_, 80, 0);
                if (player.m_5842_()) {
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                }
            }
            case IRON_GOLEM -> {
                // The ratio of m_21223_ to m_21233_ must be below 0.30. With a value of 20 in
                // m_21233_, that means below 6.
                if (player.m_21223_() / player.m_21233_() < 0.30F) {
                    addEffect(player, MobEffects.f_19606_, 35, 1);
                }
            }
            case SNOW_GOLEM -> {
                if (player.m_6060_()) {
                    // Calls m_20095_, then grants a 100-tick effect and plays a sound. This
                    // repeats each tick while m_6060_ stays true.
                    player.m_20095_();
                    addEffect(player, MobEffects.f_19607_, 100, 0);
                    level.m_5594_(null, player.m_20183_(), SoundEvents.f_11937_, SoundSource.PLAYERS, 0.7F, 1.25F);
                }
            }
            case BEE -> growNearbyPlants(player, active.familiar());
            case SPIDER -> applySpiderClimb(player);
            case CAVE_SPIDER -> {
                applySpiderClimb(player);
                if (player.m_21023_(MobEffects.f_19614_) && player.f_19797_ % 30 == 0) {
                    removeEffect(player, MobEffects.f_19614_);
                }
            }
            case SNIFFER -> {
                addEffect(player, MobEffects.f_19616_, 80, 0);
                snifferDigHerb(player, active.familiar(), now);
            }
            case SLIME -> addEffect(player, MobEffects.f_19603_, 45, 0);
            case MAGMA_CUBE, BLAZE -> {
                if (player.m_6060_() || player.m_20077_()) {
                    addEffect(player, MobEffects.f_19607_, 100, 0);
                }
            }
            case GUARDIAN -> {
                if (player.m_20072_()) {
                    addEffect(player, MobEffects.f_19608_, 80, 0);
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                    detectUnderwaterEnemies(player, now);
                }
            }
            case SILVERFISH -> {
                if (isHoldingPickaxe(player) && isNearStone(level, player.m_20183_())) {
                    addEffect(player, MobEffects.f_19598_, 45, 1);
                }
            }
            case RAVAGER, HOGLIN -> addEffect(player, MobEffects.f_19606_, 45, 0);
            case PIGLIN -> senseGoldAndCoins(player, now);
            case STRIDER -> {
                // While the condition holds, the y component of motion is clamped to zero or above
                // and f_19789_ is reset. Downward motion is cancelled every tick, not just slowed.
                if (player.m_20077_() || level.m_8055_(player.m_20183_().m_7495_()).m_60713_(Blocks.f_49991_)) {
                    addEffect(player, MobEffects.f_19607_, 120, 0);
                    player.m_20334_(player.m_20184_().f_82479_, Math.max(player.m_20184_().f_82480_, 0.0D), player.m_20184_().f_82481_);
                    player.f_19789_ = 0.0F;
                }
            }
            case WITCH -> extendBeneficialPotionEffects(player);
            case WANDERING_TRADER -> traderGift(player, active.familiar(), now);
            case TINY_CUTE_OWL -> applyOwlSpiritAwareness(player, now);
            case WARRIOR_GNOME, BARBARIAN -> {
                // WARRIOR_GNOME and BARBARIAN need at least two counted enemies within 12 blocks,
                // while DARK_KNIGHT below needs just one.
                if (nearbyEnemyCount(player, 12.0D) >= 2) {
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                }
            }
            case ANGEL, HEALER_GNOME -> healOwnerIfNeeded(player, now, active.power());
            case DARK_KNIGHT -> {
                if (nearbyEnemyCount(player, 12.0D) > 0) {
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                }
            }
            case SACRED_HOLY_KNIGHT -> {
                if (nearbyDarkOrEvilCount(player, 14.0D) > 0) {
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                }
            }
            case GNOME_KING -> commandNearbyGnomes(player);
            case WEREWOLF_BEAST -> {
                if (!level.m_46461_()) {
                    // Amplifier 1 applies when m_46941_ returns 0, otherwise amplifier 0. The same
                    // rule also sets the damage bonus in applyOutgoingDamagePassive.
                    addEffect(player, MobEffects.f_19596_, 45, level.m_46941_() == 0 ? 1 : 0);
                    addEffect(player, MobEffects.f_19600_, 45, level.m_46941_() == 0 ? 1 : 0);
                }
            }
            case WEREWOLF_DAY_FORM -> {
                addEffect(player, MobEffects.f_19595_, 80, 0);
                highlightWerewolfInfections(player, now);
            }
            case WITCH_GOLEM -> {
                if (isNearAltar(level, player.m_20183_())) {
                    addEffect(player, MobEffects.f_19606_, 45, 0);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Skips when the player fails m_20072_, or passes m_21224_, m_5833_, the f_35935_ ability or
     * m_21255_. Rescue triggers when m_20146_ is at most 80 or health is at most 30% of m_21233_.
     * The cooldown is set before the effects so one crisis cannot fire twice.
     */
    private static void applyDolphinRescue(ServerPlayer player, long now, double power) {
        if (!player.m_20072_() || player.m_21224_() || player.m_5833_() || player.m_150110_().f_35935_ || player.m_21255_()) {
            return;
        }
        boolean endangered = player.m_20146_() <= 80 || player.m_21223_() <= player.m_21233_() * 0.30F;
        var data = player.getPersistentData();
        if (!endangered || data.m_128454_(DOLPHIN_RESCUE_COOLDOWN_TAG) > now) {
            return;
        }
        // Cooldown is 1200 ticks divided by power clamped to 1–2, with a 600 floor. Power 1 gives
        // 1200, power 1.5 gives 800, and power 2 or more gives 600.
        long cooldown = Math.max(600L, Math.round(1200.0D / Math.min(2.0D, Math.max(1.0D, power))));
        data.m_128356_(DOLPHIN_RESCUE_COOLDOWN_TAG, now + cooldown);

        addEffect(player, MobEffects.f_19608_, 300, 0);
        addEffect(player, MobEffects.f_19593_, 200, 0);
        // The upward push happens only when an open surface exists within 16 blocks. Otherwise
        // only the effects, particles and sound apply.
        if (hasReachableWaterSurfaceAbove(player.m_284548_(), player.m_20183_())) {
            Vec3 movement = player.m_20184_();
            // The y target is 0.24 plus min(0.12, 0.05 × power), kept at least as high as the
            // current y and capped at 0.45. Power 1 gives 0.29, and power 2.4 or more gives 0.36.
            double y = Math.min(0.45D, Math.max(movement.f_82480_, 0.24D + Math.min(0.12D, 0.05D * Math.max(1.0D, power))));
            player.m_20334_(movement.f_82479_, y, movement.f_82481_);
            player.f_19864_ = true;
            player.f_19812_ = true;
        }
        player.m_183634_();
        player.m_284548_().m_8767_(ParticleTypes.f_123795_, player.m_20185_(), player.m_20227_(0.8D), player.m_20189_(), 24, 0.45D, 0.45D, 0.45D, 0.07D);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11806_, SoundSource.PLAYERS, 0.65F, 1.35F);
    }

    /**
     * Walks up to 16 blocks above origin. Water blocks are passed through. The first non-water
     * block must pass m_247087_ and have water directly below it to count as the surface. An
     * unloaded block, a block failing m_247087_, or 16 water blocks in a row all return false.
     */
    private static boolean hasReachableWaterSurfaceAbove(ServerLevel level, BlockPos origin) {
        for (int i = 1; i <= 16; i++) {
            BlockPos pos = origin.m_6630_(i);
            if (!level.m_46805_(pos)) {
                return false;
            }
            BlockState state = level.m_8055_(pos);
            if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                continue;
            }
            if (state.m_247087_() && level.m_6425_(pos.m_7495_()).m_205070_(FluidTags.f_13131_)) {
                return true;
            }
            if (!state.m_247087_()) {
                return false;
            }
        }
        return false;
    }

    /**
     * The water flag is saved before the spectator and flying early return, so the enter and leave
     * edge stays correct across ticks where the rest is skipped.
     */
    private static void applySalmonRush(ServerPlayer player, long now, double power) {
        boolean inWater = player.m_20072_();
        var data = player.getPersistentData();
        boolean wasInWater = data.m_128471_(SALMON_WAS_IN_WATER_TAG);
        data.m_128379_(SALMON_WAS_IN_WATER_TAG, inWater);
        if (player.m_5833_() || player.m_150110_().f_35935_ || player.m_21255_()) {
            return;
        }

        // Swim assist applies when in water, not passing m_6144_, with a look y above 0.25 and
        // outside a downward bubble column. It also needs the block above to pass m_247087_ or be
        // water.
        if (inWater && !player.m_6144_() && player.m_20154_().f_82480_ > 0.25D && !isDownwardBubble(player)) {
            BlockPos above = player.m_20183_().m_7494_();
            if (player.m_284548_().m_8055_(above).m_247087_() || player.m_284548_().m_6425_(above).m_205070_(FluidTags.f_13131_)) {
                Vec3 motion = player.m_20184_();
                // Adds min(0.09, 0.035 × power) to the y component, with the result capped at
                // 0.28. At power 1, a y of 0.10 becomes 0.135.
                double assist = Math.min(0.09D, 0.035D * Math.max(1.0D, power));
                player.m_20334_(motion.f_82479_, Math.min(0.28D, motion.f_82480_ + assist), motion.f_82481_);
                player.f_19864_ = true;
                player.f_19812_ = true;
            }
        } else if (wasInWater && !inWater
                && data.m_128454_(SALMON_LEAP_COOLDOWN_TAG) <= now
                && player.f_20902_ > 0.01F) {
            // Leaving the water while moving forward turns into a short leap.
            Vec3 look = player.m_20154_().m_82542_(1.0D, 0.0D, 1.0D);
            // Looking almost straight up or down leaves almost no flattened vector, so no leap is
            // made and no cooldown is used.
            if (look.m_82556_() > 0.001D) {
                Vec3 motion = player.m_20184_();
                // The forward burst is min(0.35, 0.14 × power) along the flattened look direction,
                // added to the current motion, with y raised to at least 0.32. The leap cannot
                // repeat for 20 ticks.
                Vec3 burst = look.m_82541_().m_82490_(Math.min(0.35D, 0.14D * Math.max(1.0D, power)));
                player.m_20334_(motion.f_82479_ + burst.f_82479_, Math.max(motion.f_82480_, 0.32D), motion.f_82481_ + burst.f_82481_);
                player.m_183634_();
                player.f_19864_ = true;
                player.f_19812_ = true;
                data.m_128356_(SALMON_LEAP_COOLDOWN_TAG, now + 20L);
            }
        }
    }

    /**
     * True only inside a Blocks.f_50628_ block while y motion is below −0.05, so the swim assist
     * does not fight a column pulling the player down.
     */
    private static boolean isDownwardBubble(ServerPlayer player) {
        return player.m_9236_().m_8055_(player.m_20183_()).m_60713_(Blocks.f_50628_)
                && player.m_20184_().f_82480_ < -0.05D;
    }

    /**
     * Camouflage is active while m_5842_ holds and 100 ticks have passed since both the last
     * damage and the last attack. Any hit taken or dealt clears it through
     * clearTropicalCamouflage.
     */
    private static void applyTropicalCamouflage(ServerPlayer player, long now) {
        var data = player.getPersistentData();
        boolean calm = player.m_5842_()
                && now - data.m_128454_(LAST_DAMAGE_TICK_TAG) >= 100L
                && now - data.m_128454_(LAST_ATTACK_TICK_TAG) >= 100L;
        if (!calm) {
            clearTropicalCamouflage(player);
            return;
        }
        data.m_128379_(TROPICAL_CAMOUFLAGE_ACTIVE_TAG, true);
        MobEffectInstance current = player.m_21124_(MobEffects.f_19609_);
        // Refreshes only when the effect is absent, or is a level-0 instance with 45 ticks or
        // fewer left. This keeps it topped up without overwriting a stronger instance.
        if (current == null || (current.m_19564_() <= 0 && current.m_19557_() <= 45)) {
            player.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 80, 0, false, false, true));
        }
        // The mob scan below runs at most once every 20 ticks, while the effect refresh above runs
        // every tick.
        if (data.m_128454_(TROPICAL_CAMOUFLAGE_SCAN_TAG) > now) {
            return;
        }
        data.m_128356_(TROPICAL_CAMOUFLAGE_SCAN_TAG, now + 20L);
        // Makes mobs within a 16-block box that currently target the player and pass the same
        // distance and boss checks as onLivingTargetChange drop their target and stop pathing. The
        // cancelled target change then keeps them from locking back on.
        for (Mob mob : player.m_284548_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(16.0D),
                nearby -> nearby.m_5448_() == player
                        && nearby.m_20280_(player) > 16.0D
                        && !isBossLike(nearby)
                        && (nearby instanceof Enemy || MobAlignment.isEvil(nearby))
        )) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
    }

    /**
     * Removes only a level-0 instance with at most 85 ticks left, which is the only kind this
     * passive applies (80 ticks). A longer instance from another source is left in place.
     */
    private static void clearTropicalCamouflage(ServerPlayer player) {
        var data = player.getPersistentData();
        if (!data.m_128471_(TROPICAL_CAMOUFLAGE_ACTIVE_TAG)) {
            return;
        }
        data.m_128473_(TROPICAL_CAMOUFLAGE_ACTIVE_TAG);
        MobEffectInstance current = player.m_21124_(MobEffects.f_19609_);
        if (current != null && current.m_19564_() == 0 && current.m_19557_() <= 85) {
            player.m_21195_(MobEffects.f_19609_);
        }
    }

    /**
     * Triggers only on attacker-driven hits that would leave health at or below 30% of m_21233_.
     * The cooldown is written before any other change, so the next hit in the same tick cannot
     * trigger it again.
     */
    private static void handleAxolotlPlayDead(ServerPlayer owner, LivingHurtEvent event, ActivePassive active) {
        if (active.id() != FamiliarPassiveId.AXOLOTL || !isAttackerDrivenDanger(event.getSource())) {
            return;
        }
        float projected = owner.m_21223_() - event.getAmount();
        if (projected > owner.m_21233_() * 0.30F) {
            return;
        }
        long now = owner.m_284548_().m_46467_();
        var data = owner.getPersistentData();
        if (data.m_128454_(AXOLOTL_PLAY_DEAD_COOLDOWN_TAG) > now) {
            return;
        }
        // Cooldown is 1800 divided by power clamped to 1–2, with a 900 floor. Power 1 gives 1800,
        // and power 2 or more gives 900.
        long cooldown = Math.max(900L, Math.round(1800.0D / Math.min(2.0D, Math.max(1.0D, active.power()))));
        data.m_128356_(AXOLOTL_PLAY_DEAD_COOLDOWN_TAG, now + cooldown);
        // Reduction is 35% per power, capped at 55%. Power 1 cuts a 10-damage hit to 6.5, and
        // about 1.57 or more reaches the cap.
        float reduction = Math.min(0.55F, (float) (0.35D * Math.max(1.0D, active.power())));
        event.setAmount(event.getAmount() * (1.0F - reduction));
        // Effect duration is 160 ticks times power clamped to 1–1.5, at most 240. Power 1 gives
        // 160, and power 1.5 or more gives 240.
        int regenDuration = Math.min(240, (int) Math.round(160.0D * Math.min(1.5D, Math.max(1.0D, active.power()))));
        owner.m_7292_(new MobEffectInstance(MobEffects.f_19605_, regenDuration, 1, false, true, true));
        owner.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 100, 0, false, true, true));

        // Every mob within a 16-block box that currently targets the owner is cleared, stopped and
        // tagged to ignore this owner for 60 ticks. onLivingTargetChange enforces that tag.
        for (Mob mob : owner.m_284548_().m_6443_(
                Mob.class,
                owner.m_20191_().m_82400_(16.0D),
                nearby -> nearby.m_5448_() == owner
        )) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            mob.getPersistentData().m_128362_(AXOLOTL_IGNORE_OWNER_UUID_TAG, owner.m_20148_());
            mob.getPersistentData().m_128356_(AXOLOTL_IGNORE_UNTIL_TAG, now + 60L);
        }
        owner.m_284548_().m_8767_(ParticleTypes.f_123748_, owner.m_20185_(), owner.m_20227_(0.9D), owner.m_20189_(), 18, 0.45D, 0.40D, 0.45D, 0.03D);
        owner.m_284548_().m_5594_(null, owner.m_20183_(), SoundEvents.f_144065_, SoundSource.PLAYERS, 0.65F, 1.15F);
    }

    /**
     * Does not change the damage amount. It grants two 100-tick effects, clears non-boss mobs
     * targeting the owner within 16 blocks, and applies a 60-tick effect to a non-player living
     * attacker.
     */
    private static void handleIllusionerMirage(ServerPlayer owner, LivingHurtEvent event, ActivePassive active) {
        if (active.id() != FamiliarPassiveId.ILLUSIONER || !isAttackerDrivenDanger(event.getSource())) {
            return;
        }
        long now = owner.m_284548_().m_46467_();
        var data = owner.getPersistentData();
        if (data.m_128454_(ILLUSIONER_MIRAGE_COOLDOWN_TAG) > now) {
            return;
        }
        // Cooldown is 900 divided by power clamped to 1–2.25, with a 400 floor. Power 1 gives 900,
        // power 2 gives 450, and 2.25 or more gives 400.
        long cooldown = Math.max(400L, Math.round(900.0D / Math.min(2.25D, Math.max(1.0D, active.power()))));
        data.m_128356_(ILLUSIONER_MIRAGE_COOLDOWN_TAG, now + cooldown);
        owner.m_7292_(new MobEffectInstance(MobEffects.f_19609_, 100, 0, false, true, true));
        owner.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 100, 0, false, true, true));
        for (Mob mob : owner.m_284548_().m_6443_(
                Mob.class,
                owner.m_20191_().m_82400_(16.0D),
                nearby -> nearby.m_5448_() == owner && !isBossLike(nearby)
        )) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        if (event.getSource().m_7639_() instanceof LivingEntity attacker && !(attacker instanceof Player)) {
            attacker.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, true, true));
        }
        // Four particle bursts at random offsets within ±1.5 blocks of the owner on x and z.
        for (int i = 0; i < 4; i++) {
            double x = owner.m_20185_() + (owner.m_217043_().m_188500_() - 0.5D) * 3.0D;
            double z = owner.m_20189_() + (owner.m_217043_().m_188500_() - 0.5D) * 3.0D;
            owner.m_284548_().m_8767_(ParticleTypes.f_123759_, x, owner.m_20227_(0.8D), z, 10, 0.25D, 0.35D, 0.25D, 0.03D);
        }
        owner.m_284548_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 0.7F, 1.25F);
    }

    /**
     * Requires a living credited entity, rejects sources carrying the DamageTypeTags.f_268738_
     * tag, and rejects ids containing the four listed substrings. The substring test is
     * case-sensitive here, unlike the lowercase checks further down.
     */
    private static boolean isAttackerDrivenDanger(DamageSource source) {
        String id = source.m_19385_();
        return source.m_7639_() instanceof LivingEntity
                && !source.m_269533_(DamageTypeTags.f_268738_)
                && !id.contains("outOfWorld")
                && !id.contains("starve")
                && !id.contains("drown")
                && !id.contains("genericKill");
    }

    private static boolean isFishDrop(ItemStack stack) {
        return stack.m_150930_(Items.f_42526_)
                || stack.m_150930_(Items.f_42527_)
                || stack.m_150930_(Items.f_42529_)
                || stack.m_150930_(Items.f_42528_);
    }

    /**
     * Ender dragons, withers and the entity type EntityType.f_217015_ are never affected by
     * camouflage or illusioner target clearing.
     */
    private static boolean isBossLike(LivingEntity entity) {
        return entity instanceof EnderDragon
                || entity instanceof WitherBoss
                || entity.m_6095_() == EntityType.f_217015_;
    }

    private static void handleEndermiteAnchoredTeleport(LivingEntity entity, EntityTeleportEvent event) {
        if (entity instanceof EnderDragon || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        var data = entity.getPersistentData();
        long now = level.m_46467_();
        // Blocking applies while the stored end tick is at least now, so a mob with an end tick
        // equal to now is still anchored. Mobs never marked have no owner tag and pass through.
        if (!data.m_128403_(ENDERMITE_ANCHOR_OWNER_TAG) || data.m_128454_(ENDERMITE_ANCHOR_UNTIL_TAG) < now) {
            return;
        }
        // The stored UUID must resolve to a ServerPlayer on this server. If none is found, the
        // teleport is allowed and the tags are left as they are.
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(data.m_128342_(ENDERMITE_ANCHOR_OWNER_TAG));
        if (owner == null) {
            return;
        }
        event.setCanceled(true);
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 80, 1, false, true, true));
        level.m_8767_(ParticleTypes.f_123760_, entity.m_20185_(), entity.m_20227_(0.7D), entity.m_20189_(), 28, 0.45D, 0.55D, 0.45D, 0.08D);
        level.m_5594_(null, entity.m_20183_(), SoundEvents.f_11855_, SoundSource.HOSTILE, 0.65F, 0.75F);
        // Teleports are blocked every time, but damage is throttled to once per 20 ticks. Each
        // blocked attempt within that window only reapplies the effect, particles and sound.
        if (data.m_128454_(ENDERMITE_ANCHOR_DAMAGE_TICK_TAG) <= now) {
            data.m_128356_(ENDERMITE_ANCHOR_DAMAGE_TICK_TAG, now + 20L);
            // Deals 2.0 damage from a source built from the owner, so the hit is credited to the
            // anchoring player.
            entity.m_6469_(level.m_269111_().m_269104_(owner, owner), 2.0F);
        }
    }

    /**
     * Victim-side multipliers for the remaining passives. Examples: POLAR_BEAR cuts matching cold
     * damage to 45%, STRIDER cuts fire or lava to 20%, and SACRED_HOLY_KNIGHT cuts hits from dark
     * or evil attackers to 75%. Each case edits the event amount directly, and at most one case
     * runs per hit.
     */
    private static void applyIncomingDamagePassive(ServerPlayer owner, LivingHurtEvent event, ActivePassive active) {
        Entity attacker = event.getSource().m_7639_();
        switch (active.id()) {
            case POLAR_BEAR -> {
                if (isFreezeOrColdDamage(event)) {
                    event.setAmount(event.getAmount() * 0.45F);
                }
            }
            case FROG -> {
                if (isPoisonDamage(event)) {
                    event.setAmount(event.getAmount() * 0.60F);
                }
            }
            case BEE -> {
                // 35% chance per hit to poison the attacker for 80 ticks. poisonAttacker ignores
                // attackers that are not living or that fail m_6084_.
                if (owner.m_217043_().m_188501_() < 0.35F) {
                    poisonAttacker(attacker, 80, 0);
                }
            }
            case MAGMA_CUBE -> {
                if (isFireOrLavaDamage(event)) {
                    event.setAmount(event.getAmount() * 0.35F);
                    addEffect(owner, MobEffects.f_19607_, 80, 0);
                }
            }
            case STRIDER -> {
                if (isFireOrLavaDamage(event)) {
                    event.setAmount(event.getAmount() * 0.20F);
                    addEffect(owner, MobEffects.f_19607_, 120, 0);
                }
            }
            // Llamas deal 1.0 damage back to the attacker and push it with strength 1.3 on every
            // hit, with no cooldown.
            case LLAMA, TRADER_LLAMA -> retaliate(owner, attacker, 1.0F, 1.3D);
            case PUFFERFISH -> poisonAttacker(attacker, 100, 0);
            case CREEPER -> creeperDangerPulse(owner, event);
            case SHULKER -> handleShulkerShellReversal(owner, event, active.power());
            case DARK_KNIGHT -> {
                if (attacker instanceof LivingEntity living && living instanceof Enemy) {
                    event.setAmount(event.getAmount() * 0.85F);
                }
            }
            case SACRED_HOLY_KNIGHT -> {
                if (attacker instanceof LivingEntity living && isDarkOrEvil(living)) {
                    event.setAmount(event.getAmount() * 0.75F);
                }
            }
            default -> {
            }
        }
    }

    /**
     * The bonus is 15% per stored power, at least 1, capped at 40%. Power 2 turns 10 damage into
     * 13, and power 2.67 or more gives the full 14. The used flag is set before scaling, so later
     * victims of the same bolt get no bonus.
     */
    private static void applyMarkedPillagerBoltBonus(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof AbstractArrow arrow)
                || !arrow.m_36795_()
                || !arrow.getPersistentData().m_128403_(PILLAGER_BOLT_OWNER_TAG)
                || arrow.getPersistentData().m_128471_(PILLAGER_BOLT_BONUS_USED_TAG)) {
            return;
        }
        arrow.getPersistentData().m_128379_(PILLAGER_BOLT_BONUS_USED_TAG, true);
        float power = Math.max(1.0F, arrow.getPersistentData().m_128457_(PILLAGER_BOLT_POWER_TAG));
        float bonus = Math.min(0.40F, 0.15F * power);
        event.setAmount(event.getAmount() * (1.0F + bonus));
    }

    /**
     * Attacker-side bonuses are multiplied into one factor and written with a single setAmount.
     * Most use scaledBonus, so a WOLF at power 2 deals 1.30× damage, and at power 2.5 or more
     * deals 1.375×.
     */
    private static void applyOutgoingDamagePassive(ServerPlayer attacker, LivingHurtEvent event, ActivePassive active) {
        LivingEntity target = event.getEntity();
        float multiplier = 1.0F;
        switch (active.id()) {
            // CAVE_SPIDER poisons the target for 100 ticks on every hit. poisonAttacker is reused
            // here even though the entity is the victim.
            case CAVE_SPIDER -> poisonAttacker(target, 100, 0);
            case BLAZE -> {
                multiplier *= 1.0F + scaledBonus(0.15F, active.power());
                target.m_20254_(4);
            }
            case RAVAGER -> {
                // RAVAGER gives its bonus and a 1.15 knockback only while the attacker passes
                // m_20142_.
                if (attacker.m_20142_()) {
                    multiplier *= 1.0F + scaledBonus(0.15F, active.power());
                    pushAway(target, attacker, 1.15D);
                }
            }
            case WOLF -> multiplier *= 1.0F + scaledBonus(0.15F, active.power());
            case PIGLIN_BRUTE -> {
                if (hasGoldOrCoin(attacker)) {
                    multiplier *= 1.0F + scaledBonus(0.20F, active.power());
                }
            }
            case VINDICATOR -> {
                if (attacker.m_21205_().m_41720_() instanceof AxeItem) {
                    multiplier *= 1.0F + scaledBonus(0.25F, active.power());
                }
            }
            case WARRIOR_GNOME -> {
                if (nearbyEnemyCount(attacker, 10.0D) >= 2) {
                    multiplier *= 1.0F + scaledBonus(0.15F, active.power());
                }
            }
            case WITCH_GNOME -> {
                if (isMagicDamage(event)) {
                    multiplier *= 1.0F + scaledBonus(0.20F, active.power());
                }
            }
            case ALCHEMIST_GNOME -> {
                if (target.m_6095_().m_204039_(MobAlignment.GOOD)) {
                    multiplier *= 1.0F + scaledBonus(0.20F, active.power());
                }
            }
            case BARBARIAN -> {
                if (nearbyEnemyCount(attacker, 10.0D) >= 2) {
                    multiplier *= 1.0F + scaledBonus(0.20F, active.power());
                }
            }
            case DARK_KNIGHT -> {
                if (isHolyOrGood(target)) {
                    multiplier *= 1.0F + scaledBonus(0.10F, active.power());
                }
            }
            case SACRED_HOLY_KNIGHT -> {
                if (isDarkOrEvil(target)) {
                    multiplier *= 1.0F + scaledBonus(0.20F, active.power());
                }
            }
            case PILLAGER -> {
                // Only bolts without an owner tag reach this bonus with the flag still clear.
                // Marked bolts were already handled by applyMarkedPillagerBoltBonus, which uses
                // the power stored on the bolt instead of the live power.
                if (event.getSource().m_7640_() instanceof AbstractArrow arrow
                        && arrow.m_36795_()
                        && !arrow.getPersistentData().m_128471_(PILLAGER_BOLT_BONUS_USED_TAG)) {
                    arrow.getPersistentData().m_128379_(PILLAGER_BOLT_BONUS_USED_TAG, true);
                    multiplier *= 1.0F + Math.min(0.40F, (float) (0.15D * Math.max(1.0D, active.power())));
                }
            }
            case ENDERMITE -> {
                // Every hit refreshes the 160-tick teleport anchor, even on targets that get no
                // damage bonus.
                markEndermiteAnchor(attacker, target);
                if (isEndermiteBonusTarget(target)) {
                    // Against endermen, endermites and shulkers, the bonus is 20% per power,
                    // capped at 50%. Power 1 gives 1.20×, and power 2.5 or more gives 1.50×.
                    multiplier *= 1.0F + Math.min(0.50F, (float) (0.20D * Math.max(1.0D, active.power())));
                }
            }
            case WEREWOLF_BEAST -> {
                if (!attacker.m_284548_().m_46461_()) {
                    // Applies only when m_46461_ is false. The base bonus is 0.35 when m_46941_
                    // returns 0 and 0.22 otherwise, before power scaling.
                    multiplier *= 1.0F + scaledBonus(attacker.m_284548_().m_46941_() == 0 ? 0.35F : 0.22F, active.power());
                }
            }
            case WEREWOLF_DAY_FORM -> multiplier *= 1.0F + scaledBonus(0.15F, active.power());
            default -> {
            }
        }
        // Skipping the write when no bonus applied leaves the event untouched for passives that
        // only add side effects.
        if (multiplier != 1.0F) {
            event.setAmount(event.getAmount() * multiplier);
        }
    }

    private static void handleShulkerShellReversal(ServerPlayer owner, LivingHurtEvent event, double power) {
        // Any hit with a Projectile as the direct entity is reduced by 30% per power, capped at
        // 55%. The reduction applies even while the levitation retaliation is on cooldown.
        if (!(event.getSource().m_7640_() instanceof Projectile)) {
            return;
        }
        float reduction = Math.min(0.55F, (float) (0.30D * Math.max(1.0D, power)));
        event.setAmount(event.getAmount() * (1.0F - reduction));

        Entity shooter = event.getSource().m_7639_();
        if (!(shooter instanceof LivingEntity livingShooter) || !isValidShulkerRetaliationTarget(owner, livingShooter)) {
            return;
        }
        long now = owner.m_284548_().m_46467_();
        var data = owner.getPersistentData();
        if (data.m_128454_(SHULKER_REVERSAL_COOLDOWN_TAG) > now) {
            return;
        }
        // Retaliation cooldown is 240 divided by power clamped to 1–2.4, with a 100 floor. Power 1
        // gives 240, power 2 gives 120, and 2.4 or more gives 100.
        long cooldown = Math.max(100L, Math.round(240.0D / Math.min(2.4D, Math.max(1.0D, power))));
        data.m_128356_(SHULKER_REVERSAL_COOLDOWN_TAG, now + cooldown);

        // Player shooters get 30 ticks and all other shooters 60. The effect, particles and sound
        // apply only if m_7301_ accepts the instance, while the cooldown has already been used
        // either way.
        int duration = livingShooter instanceof Player ? 30 : 60;
        MobEffectInstance levitation = new MobEffectInstance(MobEffects.f_19620_, duration, 0, false, true, true);
        if (livingShooter.m_7301_(levitation)) {
            livingShooter.m_7292_(levitation);
            owner.m_284548_().m_8767_(
                    ParticleTypes.f_123760_,
                    livingShooter.m_20185_(),
                    livingShooter.m_20227_(0.8D),
                    livingShooter.m_20189_(),
                    18,
                    0.35D,
                    0.45D,
                    0.35D,
                    0.06D
            );
            owner.m_284548_().m_5594_(null, livingShooter.m_20183_(), SoundEvents.f_12415_, SoundSource.PLAYERS, 0.65F, 1.2F);
        }
    }

    /**
     * Excludes the owner, dragons, withers and the owner's own familiars, and finally requires
     * m_6084_ on the shooter.
     */
    private static boolean isValidShulkerRetaliationTarget(ServerPlayer owner, LivingEntity shooter) {
        if (shooter == owner || shooter instanceof EnderDragon || shooter instanceof WitherBoss) {
            return false;
        }
        if (FamiliarData.isFamiliar(shooter)
                && FamiliarData.getEntityOwnerId(shooter).filter(owner.m_20148_()::equals).isPresent()) {
            return false;
        }
        return shooter.m_6084_();
    }

    private static void markEndermiteAnchor(ServerPlayer owner, LivingEntity target) {
        // Players, the owner, ender dragons and entities failing m_6084_ are never anchored. Each
        // qualifying hit overwrites the owner UUID and extends the window to now + 160.
        if (target == owner || target instanceof Player || target instanceof EnderDragon || !target.m_6084_()) {
            return;
        }
        var data = target.getPersistentData();
        data.m_128362_(ENDERMITE_ANCHOR_OWNER_TAG, owner.m_20148_());
        data.m_128356_(ENDERMITE_ANCHOR_UNTIL_TAG, owner.m_284548_().m_46467_() + 160L);
    }

    private static boolean isEndermiteBonusTarget(LivingEntity target) {
        return target instanceof EnderMan || target instanceof Endermite || target instanceof Shulker;
    }

    /**
     * A ready shield absorbs one whole hit of any size or type. It clears the ready flag and
     * stamps the last-damage tick, so the recharge in refreshSheepShield restarts its 100-tick
     * wait from this hit.
     */
    private static boolean handleSheepShield(ServerPlayer owner, LivingHurtEvent event, ActivePassive active) {
        if (active.id() != FamiliarPassiveId.SHEEP || !owner.getPersistentData().m_128471_(SHEEP_SHIELD_READY_TAG)) {
            return false;
        }
        owner.getPersistentData().m_128379_(SHEEP_SHIELD_READY_TAG, false);
        owner.getPersistentData().m_128356_(LAST_DAMAGE_TICK_TAG, owner.m_284548_().m_46467_());
        event.setAmount(0.0F);
        event.setCanceled(true);
        owner.m_284548_().m_8767_(ParticleTypes.f_123759_, owner.m_20185_(), owner.m_20227_(1.0D), owner.m_20189_(), 24, 0.45D, 0.60D, 0.45D, 0.04D);
        owner.m_284548_().m_5594_(null, owner.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 1.0F, 0.75F);
        return true;
    }

    /**
     * Dodges a hit that is at least the current m_21223_ or at least 40% of m_21233_. With 20 in
     * m_21233_, any hit of 8 or more qualifies. The 6000-tick cooldown is set only after a
     * teleport succeeds, so a failed search lets the next hit try again.
     */
    private static boolean handleEndermanDodge(ServerPlayer owner, LivingHurtEvent event, ActivePassive active) {
        if (active.id() != FamiliarPassiveId.ENDERMAN) {
            return false;
        }
        long now = owner.m_284548_().m_46467_();
        if (owner.getPersistentData().m_128454_(ENDERMAN_DODGE_COOLDOWN_TAG) > now) {
            return false;
        }
        boolean lethal = event.getAmount() >= owner.m_21223_();
        boolean heavy = event.getAmount() >= owner.m_21233_() * 0.4F;
        if (!lethal && !heavy) {
            return false;
        }
        if (!teleportNearby(owner)) {
            return false;
        }
        owner.getPersistentData().m_128356_(ENDERMAN_DODGE_COOLDOWN_TAG, now + 6000L);
        event.setAmount(0.0F);
        event.setCanceled(true);
        owner.m_284548_().m_5594_(null, owner.m_20183_(), SoundEvents.f_11852_, SoundSource.PLAYERS, 0.9F, 1.15F);
        return true;
    }

    private static void refreshSheepShield(ServerPlayer player, long now) {
        var data = player.getPersistentData();
        // First tick with the sheep passive: the tag has never been written, so the shield starts
        // ready at once.
        if (!data.m_128441_(SHEEP_SHIELD_READY_TAG)) {
            data.m_128379_(SHEEP_SHIELD_READY_TAG, true);
            return;
        }
        long lastDamage = data.m_128454_(LAST_DAMAGE_TICK_TAG);
        long lastAttack = data.m_128454_(LAST_ATTACK_TICK_TAG);
        // After use, the shield recharges once 100 ticks have passed since both the last hurt and
        // the last attack. Fighting continuously keeps it down.
        if (!data.m_128471_(SHEEP_SHIELD_READY_TAG)
                && now - lastDamage >= 100L
                && now - lastAttack >= 100L) {
            data.m_128379_(SHEEP_SHIELD_READY_TAG, true);
        }
    }

    private static void applyHorseSprint(ServerPlayer player, long now) {
        var data = player.getPersistentData();
        boolean sprinting = player.m_20142_();
        boolean wasSprinting = data.m_128471_(HORSE_WAS_SPRINTING_TAG);
        // A rising edge starts a new boost window only if the restart cooldown has passed.
        // Otherwise the old start tick stays, and a sprint resumed within 60 ticks of stopping
        // usually gets no boost.
        if (sprinting && !wasSprinting) {
            if (data.m_128454_(HORSE_SPRINT_COOLDOWN_TAG) <= now) {
                data.m_128356_(HORSE_SPRINT_START_TAG, now);
            }
        } else if (!sprinting && wasSprinting) {
            data.m_128356_(HORSE_SPRINT_COOLDOWN_TAG, now + 60L);
        }
        data.m_128379_(HORSE_WAS_SPRINTING_TAG, sprinting);

        // The boost lasts for the first 100 ticks of a sprint. During it, whenever f_19797_ is a
        // multiple of 40, the m_38702_ value of m_36324_ drops by one without going below zero.
        if (sprinting && now - data.m_128454_(HORSE_SPRINT_START_TAG) <= 100L) {
            addEffect(player, MobEffects.f_19596_, 30, 1);
            if (player.f_19797_ % 40 == 0 && player.m_36324_().m_38702_() > 0) {
                player.m_36324_().m_38705_(player.m_36324_().m_38702_() - 1);
            }
        }
    }

    private static void applyCamelTravel(ServerPlayer player) {
        BlockState below = player.m_9236_().m_8055_(player.m_20183_().m_7495_());
        // The effect applies when standing on Blocks.f_49992_, Blocks.f_49993_ or any block in
        // BlockTags.f_13029_. Sprint upkeep costs one m_38702_ point every 80 counts of f_19797_.
        if (below.m_60713_(Blocks.f_49992_) || below.m_60713_(Blocks.f_49993_) || below.m_204336_(BlockTags.f_13029_)) {
            addEffect(player, MobEffects.f_19596_, 45, 0);
        }
        if (player.m_20142_() && player.f_19797_ % 80 == 0 && player.m_36324_().m_38702_() > 0) {
            player.m_36324_().m_38705_(player.m_36324_().m_38702_() - 1);
        }
    }

    private static void applySpiderClimb(ServerPlayer player) {
        // Suppressed while the player passes m_5833_, has the f_35935_ ability, passes m_21255_,
        // m_20159_ or m_20072_. When suppressed, even the cobweb easing below is skipped.
        if (isSpiderClimbSuppressed(player)) {
            return;
        }

        // Cobweb easing runs before the wall test, so it helps even when no wall is near.
        easeCobwebSlowdown(player);
        boolean touchingWall = player.f_19862_ || isTouchingClimbableWall(player);
        if (!touchingWall) {
            return;
        }

        Vec3 movement = player.m_20184_();
        boolean tryingToClimb = isTryingToSpiderClimb(player, movement);
        // Target y is −0.06 while m_6144_ holds, giving a slow controlled descent. It is 0.23 when
        // trying to climb and −0.02 otherwise, a slow slide. Taking the max with the current y
        // means the target only ever raises motion, and the 0.26 cap limits climbing speed.
        double targetY = player.m_6144_()
                ? -0.06D
                : tryingToClimb ? 0.23D : -0.02D;
        double yMotion = tryingToClimb
                ? Math.max(movement.f_82480_, targetY)
                : Math.max(movement.f_82480_, targetY);
        // Horizontal motion is damped to 78% each wall tick so the player stays against the wall
        // instead of sliding along it. m_183634_ is also called every wall tick.
        player.m_20334_(movement.f_82479_ * 0.78D, Math.min(yMotion, 0.26D), movement.f_82481_ * 0.78D);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
    }

    private static boolean isSpiderClimbSuppressed(ServerPlayer player) {
        return player.m_5833_()
                || player.m_150110_().f_35935_
                || player.m_21255_()
                || player.m_20159_()
                || player.m_20072_();
    }

    /**
     * Applies when the block at the feet or the one above is Blocks.f_50033_. Horizontal motion is
     * multiplied by 2.5 and y is held at −0.05 or higher.
     */
    private static void easeCobwebSlowdown(ServerPlayer player) {
        if (!player.m_9236_().m_8055_(player.m_20183_()).m_60713_(Blocks.f_50033_)
                && !player.m_9236_().m_8055_(player.m_20183_().m_7494_()).m_60713_(Blocks.f_50033_)) {
            return;
        }
        Vec3 movement = player.m_20184_();
        player.m_20334_(movement.f_82479_ * 2.5D, Math.max(movement.f_82480_, -0.05D), movement.f_82481_ * 2.5D);
        player.m_183634_();
        player.f_19864_ = true;
        player.f_19812_ = true;
    }

    /**
     * Counts as climbing when f_19862_ is set, either input field exceeds 0.01, or the player is
     * off the ground and rising faster than 0.02.
     */
    private static boolean isTryingToSpiderClimb(ServerPlayer player, Vec3 movement) {
        return player.f_19862_
                || Math.abs(player.f_20900_) > 0.01F
                || player.f_20902_ > 0.01F
                || (!player.m_20096_() && movement.f_82480_ > 0.02D);
    }

    private static boolean isTouchingClimbableWall(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Samples just beyond the edge of the player's hitbox: half of m_20205_ plus 0.08 in each
        // of the four horizontal directions.
        double sampleDistance = player.m_20205_() * 0.5D + 0.08D;
        double minY = player.m_20186_() + 0.10D;
        double maxY = player.m_20186_() + Math.max(0.30D, player.m_20206_() - 0.10D);
        Direction[] directions = {
                Direction.NORTH,
                Direction.SOUTH,
                Direction.EAST,
                Direction.WEST
        };

        for (Direction direction : directions) {
            double sampleX = player.m_20185_() + direction.m_122429_() * sampleDistance;
            double sampleZ = player.m_20189_() + direction.m_122431_() * sampleDistance;
            // Steps up in 0.65 increments from 0.10 above the feet. For an m_20206_ of 1.8, it
            // checks offsets 0.10, 0.75 and 1.40, and stops because 2.05 exceeds the 1.70 limit.
            for (double y = minY; y <= maxY; y += 0.65D) {
                BlockPos pos = BlockPos.m_274561_(sampleX, y, sampleZ);
                if (!level.m_46805_(pos)) {
                    continue;
                }
                BlockState state = level.m_8055_(pos);
                // A block counts only with an empty fluid state and a sturdy face toward the
                // player, which is the direction opposite the sampling direction. Unloaded
                // positions are skipped, not treated as walls.
                if (state.m_60819_().m_76178_() && state.m_60783_(level, pos, direction.m_122424_())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each spirit or ghost within 16 blocks: it drops the owner as its target and is sent 7
     * blocks further along the line from the owner to itself at speed 1.10. If the spirit sits
     * exactly on the owner, the familiar's position gives the direction, and if that also
     * coincides, it is not moved.
     */
    private static void scareSpiritsNearOwner(ServerPlayer owner, LivingEntity familiar) {
        ServerLevel level = owner.m_284548_();
        for (Mob spirit : level.m_6443_(
                Mob.class,
                owner.m_20191_().m_82400_(16.0D),
                SpiritInteractionHelper::isSpiritOrGhost
        )) {
            if (spirit.m_5448_() == owner) {
                spirit.m_6710_(null);
            }
            Vec3 away = spirit.m_20182_().m_82546_(owner.m_20182_());
            if (away.m_82556_() < 0.001D) {
                away = spirit.m_20182_().m_82546_(familiar.m_20182_());
            }
            if (away.m_82556_() > 0.001D) {
                Vec3 target = spirit.m_20182_().m_82549_(away.m_82541_().m_82490_(7.0D));
                spirit.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, 1.10D);
            }
        }
    }

    private static void warnAboutDanger(ServerPlayer player, long now) {
        var data = player.getPersistentData();
        if (data.m_128454_(PARROT_WARNING_COOLDOWN_TAG) > now) {
            return;
        }
        // Danger means any living, non-familiar Enemy or spirit within 24 blocks, other than the
        // player, that passes m_6084_. The 160-tick cooldown starts only when danger is found, so
        // quiet periods are scanned every tick.
        boolean danger = !player.m_284548_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(24.0D),
                entity -> entity != player
                        && entity.m_6084_()
                        && !FamiliarData.isFamiliar(entity)
                        && (entity instanceof Enemy || SpiritInteractionHelper.isSpiritOrGhost(entity))
        ).isEmpty();
        if (!danger) {
            return;
        }
        data.m_128356_(PARROT_WARNING_COOLDOWN_TAG, now + 160L);
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_12247_, SoundSource.PLAYERS, 0.35F, 1.65F);
        player.m_284548_().m_8767_(ParticleTypes.f_123758_, player.m_20185_(), player.m_20227_(1.6D), player.m_20189_(), 3, 0.25D, 0.15D, 0.25D, 0.0D);
    }

    private static void detectUnderwaterEnemies(ServerPlayer player, long now) {
        // The scan runs when f_19797_ is a multiple of 100. The sound also needs now to be a
        // multiple of 200 on that same tick, which depends on how the two counters line up.
        if (player.f_19797_ % 100 != 0) {
            return;
        }
        boolean found = !player.m_284548_().m_6443_(
                Mob.class,
                player.m_20191_().m_82400_(18.0D),
                mob -> mob.m_20072_() && mob instanceof Enemy
        ).isEmpty();
        if (found) {
            player.m_284548_().m_8767_(ParticleTypes.f_123795_, player.m_20185_(), player.m_20227_(1.0D), player.m_20189_(), 8, 0.5D, 0.4D, 0.5D, 0.02D);
            if (now % 200L == 0L) {
                player.m_6330_(SoundEvents.f_11999_, SoundSource.PLAYERS, 0.35F, 1.8F);
            }
        }
    }

    private static void growNearbyPlants(ServerPlayer player, LivingEntity familiar) {
        // Runs once every 80 counts of f_19797_. It tries up to four random spots within ±4 blocks
        // horizontally and ±1 vertically of the familiar, not the player.
        if (player.f_19797_ % 80 != 0 || !(player.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        BlockPos center = familiar.m_20183_();
        for (int i = 0; i < 4; i++) {
            BlockPos pos = center.m_7918_(level.f_46441_.m_188503_(9) - 4, level.f_46441_.m_188503_(3) - 1, level.f_46441_.m_188503_(9) - 4);
            if (!level.m_46805_(pos)) {
                continue;
            }
            BlockState state = level.m_8055_(pos);
            // A spot must be a bonemealable block that accepts growth, and then pass its own check
            // and a 35% roll. The first success grows it once and ends this pulse, so at most one
            // plant grows every 80 ticks.
            if (state.m_60734_() instanceof BonemealableBlock growable
                    && growable.m_7370_(level, pos, state, false)
                    && growable.m_214167_(level, level.f_46441_, pos, state)
                    && level.f_46441_.m_188501_() < 0.35F) {
                growable.m_214148_(level, level.f_46441_, pos, state);
                level.m_8767_(ParticleTypes.f_123748_, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.7D, pos.m_123343_() + 0.5D, 3, 0.25D, 0.25D, 0.25D, 0.01D);
                return;
            }
        }
    }

    private static void senseGoldAndCoins(ServerPlayer player, long now) {
        var data = player.getPersistentData();
        if (data.m_128454_(PIGLIN_SENSE_COOLDOWN_TAG) > now) {
            return;
        }
        // Finds the nearest weird coin or gold item within an 18-block box. The 120-tick cooldown
        // starts only when one is found, and the particles mark that item's position.
        Optional<ItemEntity> item = player.m_284548_().m_6443_(
                ItemEntity.class,
                player.m_20191_().m_82400_(18.0D),
                entity -> entity.m_32055_().m_150930_(ModItems.WEIRD_COIN.get()) || isGoldItem(entity.m_32055_())
        ).stream().min(Comparator.comparingDouble(player::m_20280_));
        if (item.isPresent()) {
            data.m_128356_(PIGLIN_SENSE_COOLDOWN_TAG, now + 120L);
            player.m_284548_().m_8767_(ParticleTypes.f_123810_, item.get().m_20185_(), item.get().m_20227_(0.6D), item.get().m_20189_(), 8, 0.2D, 0.25D, 0.2D, 0.02D);
            player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.35F, 1.6F);
        }
    }

    private static void extendBeneficialPotionEffects(ServerPlayer player) {
        if (player.f_19797_ % 100 != 0) {
            return;
        }
        for (MobEffectInstance effect : player.m_21220_()) {
            // Extends only effects whose type passes m_19486_ and whose m_19557_ is above 20 and
            // below 12000. Each pass adds 300, applied once every 100 counts of f_19797_. An
            // effect with 600 left becomes 900, then about 1100 at the next pass, and keeps
            // growing until it reaches 12000.
            if (!effect.m_19544_().m_19486_() || effect.m_19557_() <= 20 || effect.m_19557_() >= 12000) {
                continue;
            }
            player.m_7292_(new MobEffectInstance(effect.m_19544_(), effect.m_19557_() + 300, effect.m_19564_(), effect.m_19571_(), effect.m_19572_(), effect.m_19575_()));
        }
    }

    private static void healOwnerIfNeeded(ServerPlayer player, long now, double power) {
        var data = player.getPersistentData();
        // No cooldown is used while at full health, so the first tick below full heals
        // immediately.
        if (data.m_128454_(HEAL_COOLDOWN_TAG) > now || player.m_21223_() >= player.m_21233_()) {
            return;
        }
        // Cooldown is 140 divided by power clamped to 1–1.75, with a 60 floor. Power 1 gives 140,
        // and 1.75 or more gives 80. The heal is 4 per power, capped at 12.
        long cooldown = Math.max(60L, Math.round(140.0D / Math.min(1.75D, Math.max(1.0D, power))));
        data.m_128356_(HEAL_COOLDOWN_TAG, now + cooldown);
        player.m_5634_(Math.min(12.0F, (float) (4.0D * Math.max(1.0D, power))));
        player.m_284548_().m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20227_(1.2D), player.m_20189_(), 6, 0.35D, 0.35D, 0.35D, 0.02D);
    }

    private static void creeperDangerPulse(ServerPlayer owner, LivingHurtEvent event) {
        long now = owner.m_284548_().m_46467_();
        var data = owner.getPersistentData();
        // Fires only when at least three counted enemies are within 6 blocks. It cuts this hit by
        // 25% and starts a 240-tick cooldown.
        if (data.m_128454_(CREEPER_PULSE_COOLDOWN_TAG) > now || nearbyEnemyCount(owner, 6.0D) < 3) {
            return;
        }
        data.m_128356_(CREEPER_PULSE_COOLDOWN_TAG, now + 240L);
        event.setAmount(event.getAmount() * 0.75F);
        owner.m_284548_().m_8767_(ParticleTypes.f_123813_, owner.m_20185_(), owner.m_20227_(0.8D), owner.m_20189_(), 1, 0.1D, 0.1D, 0.1D, 0.0D);
        // Pushes every living non-familiar entity within 5 blocks except the owner with strength
        // 1.6, including other players and passive mobs, not just enemies.
        for (LivingEntity entity : owner.m_284548_().m_6443_(
                LivingEntity.class,
                owner.m_20191_().m_82400_(5.0D),
                nearby -> nearby != owner && nearby.m_6084_() && !FamiliarData.isFamiliar(nearby)
        )) {
            pushAway(entity, owner, 1.6D);
        }
    }

    private static void applyBatEcholocation(ServerPlayer player, long now, double power) {
        ServerLevel level = player.m_284548_();
        // The 260-tick effect is granted whenever the feet or head block is cave air, independent
        // of the 20-tick scan throttle below.
        if (isCaveAir(level, player.m_20183_()) || isCaveAir(level, player.m_20183_().m_7494_())) {
            addEffect(player, MobEffects.f_19611_, 260, 0);
        }
        var data = player.getPersistentData();
        if (data.m_128454_(BAT_ECHOLOCATION_TICK_TAG) > now) {
            return;
        }
        data.m_128356_(BAT_ECHOLOCATION_TICK_TAG, now + 20L);
        double range = Math.min(96.0D, BAT_ECHOLOCATION_RANGE * Math.max(1.0D, Math.min(1.5D, power)));
        // Collects up to 96 qualifying entities, nearest first, and sends their bounding boxes to
        // the owner alone with a value of 35. The next scan is 20 ticks later.
        List<EnemyHitboxRevealS2CPacket.Hitbox> hitboxes = level.m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(range),
                        entity -> isBatRevealEnemy(player, entity)
                ).stream()
                .sorted(Comparator.comparingDouble(player::m_20280_))
                .limit(96L)
                .map(entity -> {
                    AABB box = entity.m_20191_();
                    return new EnemyHitboxRevealS2CPacket.Hitbox(box.f_82288_, box.f_82289_, box.f_82290_, box.f_82291_, box.f_82292_, box.f_82293_);
                })
                .toList();
        IModeNetworking.sendToPlayer(player, new EnemyHitboxRevealS2CPacket(hitboxes, 35));
    }

    /**
     * Order matters. Fairies are always revealed, other spirits and ghosts never are, mobs
     * targeting the owner are always revealed, and anything else only when it is an Enemy or evil.
     * Players, the owner and familiars are excluded before all of this.
     */
    private static boolean isBatRevealEnemy(ServerPlayer owner, LivingEntity entity) {
        if (entity == owner || !entity.m_6084_() || entity instanceof Player || FamiliarData.isFamiliar(entity)) {
            return false;
        }
        if (entity instanceof GoodFairyEntity || entity instanceof EvilFairyEntity) {
            return true;
        }
        if (SpiritInteractionHelper.isSpiritOrGhost(entity)) {
            return false;
        }
        if (entity instanceof Mob mob && mob.m_5448_() == owner) {
            return true;
        }
        return entity instanceof Enemy || MobAlignment.isEvil(entity);
    }

    private static boolean isCaveAir(ServerLevel level, BlockPos pos) {
        // Cave air means the block passes m_60795_ and the position fails m_45527_, so open air
        // under the sky does not count.
        return level.m_8055_(pos).m_60795_() && !level.m_45527_(pos);
    }

    private static boolean touchesSolidCaveWall(ServerLevel level, BlockPos pos) {
        // True when any of the six neighbours is loaded, fails m_60795_ and has an empty fluid
        // state. Water or lava neighbours do not count as walls.
        for (Direction direction : Direction.values()) {
            BlockPos side = pos.m_121945_(direction);
            if (level.m_46805_(side) && !level.m_8055_(side).m_60795_() && level.m_8055_(side).m_60819_().m_76178_()) {
                return true;
            }
        }
        return false;
    }

    private static void fetchNearbyItems(ServerPlayer owner, LivingEntity familiar) {
        // Runs only for Mob familiars and only when the familiar's f_19797_ is a multiple of 10,
        // which keeps the path queries below infrequent.
        if (!(familiar instanceof Mob mob) || familiar.f_19797_ % 10 != 0) {
            return;
        }

        ServerLevel level = owner.m_284548_();
        // Candidates must pass isFetchableItem and have a path of accuracy 0 from the familiar.
        // The nearest such item is chosen.
        Optional<ItemEntity> target = level.m_6443_(
                        ItemEntity.class,
                        familiar.m_20191_().m_82400_(14.0D),
                        candidate -> isFetchableItem(owner, familiar, candidate) && mob.m_21573_().m_6570_(candidate, 0) != null
                ).stream()
                .min(Comparator.comparingDouble(familiar::m_20280_));
        if (target.isEmpty()) {
            return;
        }

        ItemEntity item = target.get();
        // Within an m_20280_ of 2.25, the item is moved to just above the owner and its motion
        // zeroed, but only if the owner's block is a safe drop spot. Otherwise the familiar keeps
        // walking toward it at speed 1.15.
        if (familiar.m_20280_(item) <= 2.25D) {
            if (isSafeItemDropSpot(level, owner.m_20183_())) {
                item.m_6021_(owner.m_20185_(), owner.m_20186_() + 0.15D, owner.m_20189_());
                item.m_20256_(Vec3.f_82478_);
            }
        } else {
            mob.m_21573_().m_5624_(item, 1.15D);
        }
    }

    private static boolean isFetchableItem(ServerPlayer owner, LivingEntity familiar, ItemEntity item) {
        // The item must pass m_6084_, have existed at least 40 ticks, be on the ground, not be in
        // lava or on fire, not belong to another player, rest on a safe spot and be in clear view
        // from the familiar's mid-height.
        return item.m_6084_()
                && item.f_19797_ >= 40
                && item.m_20096_()
                && !item.m_20077_()
                && !item.m_6060_()
                && !isItemOwnedByOtherPlayer(owner, item)
                && isSafeItemDropSpot(owner.m_284548_(), item.m_20183_())
                && hasClearLine(
                owner.m_284548_(),
                familiar.m_20182_().m_82520_(0.0D, familiar.m_20206_() * 0.5D, 0.0D),
                item.m_20182_().m_82520_(0.0D, 0.25D, 0.0D)
        );
    }

    private static boolean isItemOwnedByOtherPlayer(ServerPlayer player, ItemEntity item) {
        // Items whose m_19749_ is a different player are left alone. Items owned by this player,
        // or with no owner, may be fetched.
        Entity owner = item.m_19749_();
        return owner instanceof Player && owner != player;
    }

    private static boolean hasClearLine(ServerLevel level, Vec3 from, Vec3 to) {
        // The ray test uses block colliders and ignores fluids, so items under water can still be
        // seen. Any block hit makes the line unclear.
        return level.m_45547_(new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                null
        )).m_6662_() == HitResult.Type.MISS;
    }

    private static boolean isSafeItemDropSpot(ServerLevel level, BlockPos pos) {
        // Rejects unloaded positions and anything within 2 blocks above the level's m_141937_.
        // Then three block types are rejected at both the position and below, a fourth type below,
        // and the block below must have no fluid and a sturdy top face.
        if (!level.m_46805_(pos) || pos.m_123342_() <= level.m_141937_() + 2) {
            return false;
        }
        BlockState state = level.m_8055_(pos);
        BlockState below = level.m_8055_(pos.m_7495_());
        return !state.m_60713_(Blocks.f_49991_)
                && !state.m_60713_(Blocks.f_50083_)
                && !state.m_60713_(Blocks.f_50084_)
                && !below.m_60713_(Blocks.f_49991_)
                && !below.m_60713_(Blocks.f_50083_)
                && !below.m_60713_(Blocks.f_50084_)
                && !below.m_60713_(Blocks.f_50128_)
                && below.m_60819_().m_76178_()
                && below.m_60783_(level, pos.m_7495_(), Direction.UP);
    }

    private static void applySquidWaterSafety(ServerPlayer player) {
        if (player.m_20072_()) {
            // Applies both effects only while m_20072_ holds. GLOW_SQUID reuses this and then adds
            // the hidden-entity scan.
            addEffect(player, MobEffects.f_19608_, 100, 0);
            addEffect(player, MobEffects.f_19593_, 45, 0);
        }
    }

    private static void highlightNearbyHiddenEntities(ServerPlayer player, long now) {
        // Runs when now is a multiple of 40. Entities within 10 blocks that pass m_20145_ or are
        // spirits are reduced to distinct block positions, up to 48, and sent to the owner only if
        // any were found.
        if (now % 40L != 0L) {
            return;
        }
        List<BlockPos> warnings = player.m_284548_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(10.0D),
                        entity -> entity != player && entity.m_6084_() && (entity.m_20145_() || SpiritInteractionHelper.isSpiritOrGhost(entity))
                ).stream()
                .map(Entity::m_20183_)
                .distinct()
                .limit(48L)
                .toList();
        if (!warnings.isEmpty()) {
            IModeNetworking.sendToPlayer(player, new CaveWhisperXrayS2CPacket(List.of(), warnings, 60, 50));
        }
    }

    private static void snifferDigHerb(ServerPlayer player, LivingEntity familiar, long now) {
        var data = familiar.getPersistentData();
        // The timer lives on the familiar. An absent or zero value starts a first 12000-tick wait
        // without a drop, so a fresh familiar gives its first herb only after a full cycle.
        long next = data.m_128454_(SNIFFER_HERB_COOLDOWN_TAG);
        if (next <= 0L) {
            data.m_128356_(SNIFFER_HERB_COOLDOWN_TAG, now + 12000L);
            return;
        }
        if (next > now) {
            return;
        }
        data.m_128356_(SNIFFER_HERB_COOLDOWN_TAG, now + 12000L);
        ItemStack herb = randomSnifferHerb(player.m_284548_());
        // The herb drops at the familiar's block if that spot is safe, otherwise at the owner's
        // block. No safety check is made on the fallback.
        dropStackNear(player.m_284548_(), familiar.m_20183_(), player.m_20183_(), herb);
        player.m_284548_().m_8767_(ParticleTypes.f_123748_, familiar.m_20185_(), familiar.m_20227_(0.5D), familiar.m_20189_(), 12, 0.35D, 0.25D, 0.35D, 0.03D);
    }

    private static void traderGift(ServerPlayer player, LivingEntity familiar, long now) {
        var data = familiar.getPersistentData();
        // Same first-cycle rule as the sniffer: the first call only schedules the gift 12000 ticks
        // ahead. Each later gift resets the timer and sends the owner a gold action-bar message.
        long next = data.m_128454_(TRADER_GIFT_COOLDOWN_TAG);
        if (next <= 0L) {
            data.m_128356_(TRADER_GIFT_COOLDOWN_TAG, now + 12000L);
            return;
        }
        if (next > now) {
            return;
        }
        data.m_128356_(TRADER_GIFT_COOLDOWN_TAG, now + 12000L);
        ItemStack gift = randomTraderGift(player.m_284548_());
        dropStackNear(player.m_284548_(), familiar.m_20183_(), player.m_20183_(), gift);
        player.m_5661_(Component.m_237113_("Your wandering trader familiar found a small gift.").m_130940_(ChatFormatting.GOLD), true);
    }

    private static ItemStack randomSnifferHerb(ServerLevel level) {
        // Builds nine single herbs and picks one uniformly. The pick is copied so the returned
        // stack is not shared with the list.
        List<ItemStack> gifts = List.of(
                new ItemStack(ModItems.NIGHTSHADE_HERB.get()),
                new ItemStack(ModItems.MANDRAKE_ROOT.get()),
                new ItemStack(ModItems.MUGWORT_HERB.get()),
                new ItemStack(ModItems.BLOOD_NETTLE_HERB.get()),
                new ItemStack(ModItems.SILVER_SAGE_HERB.get()),
                new ItemStack(ModItems.MOONFLOWER_HERB.get()),
                new ItemStack(ModItems.VERVAIN_HERB.get()),
                new ItemStack(ModItems.YARROW_HERB.get()),
                new ItemStack(ModItems.WOLFSBANE_HERB.get())
        );
        return gifts.get(level.f_46441_.m_188503_(gifts.size())).m_41777_();
    }

    private static ItemStack randomTraderGift(ServerLevel level) {
        // Fifteen fixed stacks with set counts, chosen uniformly and copied before returning.
        List<ItemStack> gifts = List.of(
                new ItemStack(Items.f_42410_),
                new ItemStack(Items.f_42406_),
                new ItemStack(Items.f_42530_),
                new ItemStack(Items.f_42000_, 8),
                new ItemStack(Items.f_42412_, 8),
                new ItemStack(Items.f_42401_, 3),
                new ItemStack(Items.f_42454_, 2),
                new ItemStack(Items.f_42749_, 6),
                new ItemStack(Items.f_42587_, 4),
                new ItemStack(Items.f_42616_),
                new ItemStack(Items.f_42799_),
                new ItemStack(Items.f_42404_, 4),
                new ItemStack(Items.f_42499_, 3),
                new ItemStack(Items.f_151079_, 2),
                new ItemStack(Items.f_151049_)
        );
        return gifts.get(level.f_46441_.m_188503_(gifts.size())).m_41777_();
    }

    private static void dropStackNear(ServerLevel level, BlockPos preferred, BlockPos fallback, ItemStack stack) {
        // The preferred spot must pass isSafeItemDropSpot. The stack is spawned at the chosen
        // block's centre, 0.35 above its base.
        BlockPos drop = isSafeItemDropSpot(level, preferred) ? preferred : fallback;
        Containers.m_18992_(level, drop.m_123341_() + 0.5D, drop.m_123342_() + 0.35D, drop.m_123343_() + 0.5D, stack);
    }

    private static void highlightWerewolfInfections(ServerPlayer player, long now) {
        if (now % 40L != 0L) {
            return;
        }
        // Scans a 3-block box every 40 ticks of now for entities carrying either werewolf flag,
        // and sends their positions through the same packet type as the glow squid.
        List<BlockPos> warnings = player.m_284548_().m_6443_(
                        LivingEntity.class,
                        player.m_20191_().m_82400_(3.0D),
                        entity -> entity.getPersistentData().m_128471_("iModeWerewolfVillager")
                                || entity.getPersistentData().m_128471_("iModeWildWerewolfWolf")
                ).stream()
                .map(Entity::m_20183_)
                .distinct()
                .toList();
        if (!warnings.isEmpty()) {
            IModeNetworking.sendToPlayer(player, new CaveWhisperXrayS2CPacket(List.of(), warnings, 60, 50));
        }
    }

    private static void commandNearbyGnomes(ServerPlayer owner) {
        // Runs once every 20 counts of f_19797_. The assist target is the owner's m_21188_ if
        // valid, otherwise m_21214_, which may itself be invalid, and then no new target is
        // assigned.
        if (owner.f_19797_ % 20 != 0) {
            return;
        }
        LivingEntity target = owner.m_21188_();
        if (!isValidGnomeAssistTarget(owner, target)) {
            target = owner.m_21214_();
        }
        for (Mob gnome : owner.m_284548_().m_6443_(Mob.class, owner.m_20191_().m_82400_(40.0D), FamiliarPassiveEvents::isTemporaryGnomeAlly)) {
            LivingEntity current = gnome.m_5448_();
            // Gnomes targeting the owner or one of the owner's familiars have that target cleared
            // first, so they can then pick up the assist target in the same pass.
            if (current == owner || (current != null && FamiliarData.isFamiliar(current)
                    && FamiliarData.getEntityOwnerId(current).filter(owner.m_20148_()::equals).isPresent())) {
                gnome.m_6710_(null);
                current = null;
            }
            // Idle gnomes attack the assist target at speed 1.08. With no valid target, they walk
            // to the owner at 0.95 once their m_20280_ to the owner exceeds 100.
            if (current == null && isValidGnomeAssistTarget(owner, target)) {
                gnome.m_6710_(target);
                gnome.m_21573_().m_5624_(target, 1.08D);
            } else if (current == null && gnome.m_20280_(owner) > 100.0D) {
                gnome.m_21573_().m_5624_(owner, 0.95D);
            }
        }
    }

    private static boolean isTemporaryGnomeAlly(Mob mob) {
        // Matches only the registry path, ignoring the namespace, so any entity type with one of
        // these four paths counts. A type with no registry key gets an empty path and never
        // matches.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(mob.m_6095_());
        String path = key == null ? "" : key.m_135815_();
        return path.equals("warrior_gnome")
                || path.equals("witch_gnome")
                || path.equals("healer_gnome")
                || path.equals("king_gnome");
    }

    private static boolean isValidGnomeAssistTarget(ServerPlayer owner, LivingEntity target) {
        // Players are valid targets only when they fail both m_7500_ and m_5833_. Familiars, the
        // owner, null and entities failing m_6084_ never are.
        return target != null
                && target != owner
                && target.m_6084_()
                && !FamiliarData.isFamiliar(target)
                && (!(target instanceof Player player) || (!player.m_7500_() && !player.m_5833_()));
    }

    private static void applyTradeDiscount(ServerPlayer player, Entity merchant, Iterable<MerchantOffer> offers, float percent, String message) {
        long now = player.m_284548_().m_46467_();
        // The cooldown key includes the rounded percent, for example
        // "iModeFamiliarTradeDiscount10" or "iModeFamiliarTradeDiscount50", so each discount size
        // keeps its own 6000-tick cooldown per merchant, shared by all players.
        String key = "iModeFamiliarTradeDiscount" + Math.round(percent * 100.0F);
        if (merchant.getPersistentData().m_128454_(key) > now) {
            return;
        }
        merchant.getPersistentData().m_128356_(key, now + 6000L);
        for (MerchantOffer offer : offers) {
            // Each offer gets round(m_41613_ of its m_45352_ stack × percent), at least 1, passed
            // negated to m_45359_. A count of 12 gets 1 at 10% and 6 at 50%. Small counts always
            // get at least 1.
            int discount = Math.max(1, Math.round(offer.m_45352_().m_41613_() * percent));
            offer.m_45359_(-discount);
        }
        player.m_6756_(1);
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.GOLD), true);
    }

    private static void applyFlatTradeDiscount(ServerPlayer player, Entity merchant, Iterable<MerchantOffer> offers, int amount, String message) {
        long now = player.m_284548_().m_46467_();
        // The flat discount subtracts the same amount from every offer, with a 6000-tick cooldown
        // stored on the merchant under the shared trader tag.
        if (merchant.getPersistentData().m_128454_(TRADER_DISCOUNT_TICK_TAG) > now) {
            return;
        }
        merchant.getPersistentData().m_128356_(TRADER_DISCOUNT_TICK_TAG, now + 6000L);
        for (MerchantOffer offer : offers) {
            offer.m_45359_(-amount);
        }
        player.m_5661_(Component.m_237113_(message).m_130940_(ChatFormatting.GOLD), true);
    }

    private static void applyOwlSpiritAwareness(ServerPlayer player, long now) {
        // Every tick, each spirit within 20 blocks is revealed until now + 45. The sound and
        // particles are throttled separately to once per 160 ticks and only when spirits are
        // present.
        List<LivingEntity> spirits = player.m_284548_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(20.0D),
                entity -> entity != player && entity.m_6084_() && SpiritInteractionHelper.isSpiritOrGhost(entity)
        );
        if (spirits.isEmpty()) {
            return;
        }

        for (LivingEntity spirit : spirits) {
            SpiritInteractionHelper.revealSpirit(spirit, now + 45L);
        }

        var data = player.getPersistentData();
        if (data.m_128454_(OWL_SPIRIT_WARNING_COOLDOWN_TAG) > now) {
            return;
        }
        data.m_128356_(OWL_SPIRIT_WARNING_COOLDOWN_TAG, now + 160L);
        player.m_6330_(SoundEvents.f_144243_, SoundSource.PLAYERS, 0.25F, 1.85F);
        player.m_284548_().m_8767_(ParticleTypes.f_123746_, player.m_20185_(), player.m_20227_(1.4D), player.m_20189_(), 4, 0.35D, 0.20D, 0.35D, 0.01D);
    }

    private static boolean isCrowBonusTarget(LivingEntity entity) {
        // Excludes entities with either necromancy no-reward flag, familiars and players. What
        // remains must be an Enemy or evil to earn crow drops.
        return entity != null
                && !entity.getPersistentData().m_128471_("iModeNecromancyNoLoot")
                && !entity.getPersistentData().m_128471_("iModeNecromancyFeralNoReward")
                && !FamiliarData.isFamiliar(entity)
                && !(entity instanceof Player)
                && (entity instanceof Enemy || MobAlignment.isEvil(entity));
    }

    private static int nearbyDarkOrEvilCount(ServerPlayer player, double radius) {
        // Counts living, non-familiar entities other than the player that pass isDarkOrEvil within
        // the given radius. SACRED_HOLY_KNIGHT needs a count of at least one.
        return player.m_284548_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                entity -> entity != player
                        && entity.m_6084_()
                        && !FamiliarData.isFamiliar(entity)
                        && isDarkOrEvil(entity)
        ).size();
    }

    private static boolean isDarkOrEvil(LivingEntity entity) {
        // An entity counts as dark when its m_6336_ is MobType.f_21641_, when MobAlignment says it
        // is evil, or when its lowercase registry path contains one of five words. Any mod's
        // entity with "dark" in its path counts.
        if (entity.m_6336_() == MobType.f_21641_ || MobAlignment.isEvil(entity)) {
            return true;
        }
        String path = entityRegistryPath(entity);
        return path.contains("dark")
                || path.contains("evil")
                || path.contains("corrupt")
                || path.contains("demon")
                || path.contains("undead");
    }

    private static boolean isHolyOrGood(LivingEntity entity) {
        // Alignment checks come first. Otherwise any path containing holy, sacred, angel or light
        // counts, so the word "light" also matches any path that merely contains it.
        if (MobAlignment.isGood(entity) || MobAlignment.isHoly(entity)) {
            return true;
        }
        String path = entityRegistryPath(entity);
        return path.contains("holy")
                || path.contains("sacred")
                || path.contains("angel")
                || path.contains("light");
    }

    private static String entityRegistryPath(LivingEntity entity) {
        // Returns the lowercase path part of the entity type's registry key, or an empty string
        // when the type has no key, which matches none of the substring checks.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return key == null ? "" : key.m_135815_().toLowerCase(Locale.ROOT);
    }

    private static Optional<ActivePassive> activePassive(ServerPlayer owner) {
        // Entities not in a ServerLevel and owners passing m_5833_ never get a passive.
        if (!(owner.m_9236_() instanceof ServerLevel level) || owner.m_5833_()) {
            return Optional.empty();
        }
        // The closest owned familiar whose charm is active provides the passive.
        return level.m_6443_(
                        LivingEntity.class,
                        owner.m_20191_().m_82400_(PASSIVE_RANGE),
                        familiar -> familiar != owner
                                && familiar.m_6084_()
                                && FamiliarData.isFamiliar(familiar)
                                && FamiliarData.getEntityOwnerId(familiar).filter(owner.m_20148_()::equals).isPresent()
                                && FamiliarData.hasMatchingActiveCharm(owner, familiar)
                ).stream()
                .sorted(Comparator.comparingDouble(owner::m_20280_))
                .map(familiar -> FamiliarPassiveId.fromEntity(familiar).map(id -> new ActivePassive(id, familiar)))
                .flatMap(Optional::stream)
                .findFirst();
    }

    /**
     * Reapplies when the effect is missing, when its m_19564_ is below the requested amplifier, or
     * when its m_19557_ falls under ticks / 2. For 45 ticks that is below 22, so the effect is
     * refreshed roughly every 23 ticks, not every tick.
     */
    private static void addEffect(ServerPlayer player, MobEffect effect, int ticks, int amplifier) {
        MobEffectInstance current = player.m_21124_(effect);
        if (current == null || current.m_19564_() < amplifier || current.m_19557_() < ticks / 2) {
            player.m_7292_(new MobEffectInstance(effect, ticks, amplifier, false, false, true));
        }
    }

    /**
     * Reduction is baseReduction × power, power floored at 1 and the reduction capped at 55%. The
     * rounded result is at least 1.
     */
    private static int scaledCost(int baseCost, float baseReduction, double power) {
        float reduction = Math.min(0.55F, (float) (baseReduction * Math.max(1.0D, power)));
        return Math.max(1, Math.round(baseCost * (1.0F - reduction)));
    }

    /**
     * Power is clamped to 1–2.5 before scaling. A base of 0.15 gives 0.15 at power 1 and 0.375 at
     * power 3.
     */
    private static float scaledBonus(float baseBonus, double power) {
        return (float) (baseBonus * Math.max(1.0D, Math.min(2.5D, power)));
    }

    private static void removeEffect(ServerPlayer player, MobEffect effect) {
        if (player.m_21023_(effect)) {
            player.m_21195_(effect);
        }
    }

    /**
     * Removes only an instance with exactly this amplifier and at most 50 ticks left, so instances
     * that addEffect did not apply are likely to survive.
     */
    private static void removeShortEffect(ServerPlayer player, MobEffect effect, int amplifier) {
        MobEffectInstance current = player.m_21124_(effect);
        if (current != null && current.m_19564_() == amplifier && current.m_19557_() <= 50) {
            player.m_21195_(effect);
        }
    }

    private static void retaliate(ServerPlayer owner, Entity attacker, float damage, double knockback) {
        // Hurts the attacker with a source built from the owner, then pushes it. Non-living
        // attackers, the owner and entities failing m_6084_ are ignored.
        if (attacker instanceof LivingEntity living && living != owner && living.m_6084_()) {
            living.m_6469_(owner.m_269291_().m_269374_(owner), damage);
            pushAway(living, owner, knockback);
        }
    }

    private static void poisonAttacker(Entity attacker, int ticks, int amplifier) {
        // Applies visible poison to any living entity passing m_6084_, whether it attacked or was
        // attacked. Callers use it both ways.
        if (attacker instanceof LivingEntity living && living.m_6084_()) {
            living.m_7292_(new MobEffectInstance(MobEffects.f_19614_, ticks, amplifier, false, true, true));
        }
    }

    private static void pushAway(LivingEntity target, LivingEntity source, double strength) {
        // The offsets are measured from source to target and passed negated to m_147240_. A target
        // 3 blocks east of the source passes (−3, −0). Strength comes from the caller.
        double dx = target.m_20185_() - source.m_20185_();
        double dz = target.m_20189_() - source.m_20189_();
        target.m_147240_(strength, -dx, -dz);
    }

    private static boolean teleportNearby(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        // Up to 20 random spots are tried within ±8 blocks horizontally and −3 to +3 vertically.
        // The first safe one gets particles at both ends, the player centred on the block and
        // f_19789_ reset. After 20 failures the player stays put and false is returned.
        for (int i = 0; i < 20; i++) {
            BlockPos pos = player.m_20183_().m_7918_(
                    level.f_46441_.m_188503_(17) - 8,
                    level.f_46441_.m_188503_(7) - 3,
                    level.f_46441_.m_188503_(17) - 8
            );
            if (isSafeStand(level, pos)) {
                level.m_8767_(
                        ParticleTypes.f_123760_,
                        player.m_20185_(),
                        player.m_20227_(0.6D),
                        player.m_20189_(),
                        36,
                        0.5D,
                        0.7D,
                        0.5D,
                        0.08D
                );
                player.m_6021_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                player.f_19789_ = 0.0F;
                player.f_19864_ = true;
                level.m_8767_(
                        ParticleTypes.f_123760_,
                        player.m_20185_(),
                        player.m_20227_(0.6D),
                        player.m_20189_(),
                        36,
                        0.5D,
                        0.7D,
                        0.5D,
                        0.08D
                );
                return true;
            }
        }
        return false;
    }

    private static boolean isSafeStand(ServerLevel level, BlockPos pos) {
        // A stand is safe when loaded, the block below has a sturdy top face, and both the feet
        // and head blocks pass m_247087_.
        return level.m_46805_(pos)
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                && level.m_8055_(pos).m_247087_()
                && level.m_8055_(pos.m_7494_()).m_247087_();
    }

    private static int nearbyEnemyCount(ServerPlayer player, double radius) {
        // Counts only Enemy entities, excluding the player and all familiars, that pass m_6084_.
        return player.m_284548_().m_6443_(
                LivingEntity.class,
                player.m_20191_().m_82400_(radius),
                entity -> entity != player
                        && entity.m_6084_()
                        && !FamiliarData.isFamiliar(entity)
                        && entity instanceof Enemy
        ).size();
    }

    private static boolean isNearAltar(ServerLevel level, BlockPos center) {
        int radius = 25;
        // Delegates to AltarManaManager with a 25-block radius, so only altars it has registered
        // count.
        return AltarManaManager.hasRegisteredAltarWithin(level, center, radius);
    }

    private static boolean isPigTravelGround(BlockState state) {
        return state.m_60713_(Blocks.f_50440_)
                || state.m_60713_(Blocks.f_152481_)
                || state.m_60713_(Blocks.f_50093_)
                || state.m_60713_(Blocks.f_50493_)
                || state.m_60713_(Blocks.f_50546_)
                || state.m_60713_(Blocks.f_50599_)
                || state.m_60713_(Blocks.f_152549_)
                || state.m_60713_(Blocks.f_220864_);
    }

    private static boolean isColdGround(BlockState state) {
        return state.m_60713_(Blocks.f_50127_)
                || state.m_60713_(Blocks.f_152499_)
                || state.m_60713_(Blocks.f_50126_)
                || state.m_60713_(Blocks.f_50354_)
                || state.m_60713_(Blocks.f_50568_)
                || state.m_60713_(Blocks.f_50449_);
    }

    private static boolean isNearStone(ServerLevel level, BlockPos center) {
        // Checks every block in a 5×5×5 cube (125 positions) around the player and returns on the
        // first stone-type match or block in BlockTags.f_13061_.
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-2, -2, -2), center.m_7918_(2, 2, 2))) {
            BlockState state = level.m_8055_(pos);
            if (state.m_60713_(Blocks.f_50069_)
                    || state.m_60713_(Blocks.f_152550_)
                    || state.m_60713_(Blocks.f_50122_)
                    || state.m_60713_(Blocks.f_50334_)
                    || state.m_60713_(Blocks.f_50228_)
                    || state.m_204336_(BlockTags.f_13061_)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isHoldingPickaxe(ServerPlayer player) {
        // A pickaxe in either the m_21205_ or m_21206_ hand counts.
        return player.m_21205_().m_41720_() instanceof PickaxeItem
                || player.m_21206_().m_41720_() instanceof PickaxeItem;
    }

    private static boolean hasGoldOrCoin(Player player) {
        // Scans only the f_35974_ list of the inventory for a weird coin or gold item.
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (stack.m_150930_(ModItems.WEIRD_COIN.get()) || isGoldItem(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isGoldItem(ItemStack stack) {
        return stack.m_150930_(Items.f_42417_)
                || stack.m_150930_(Items.f_42587_)
                || stack.m_150930_(Items.f_151053_)
                || stack.m_150930_(Items.f_41912_)
                || stack.m_150930_(Items.f_42436_)
                || stack.m_150930_(Items.f_42437_);
    }

    private static boolean isFireOrLavaDamage(LivingHurtEvent event) {
        // Lowercases the m_19385_ id and matches by substring, so any id containing "fire", "lava"
        // or "hot_floor" counts, including modded damage ids.
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        return id.contains("fire") || id.contains("lava") || id.contains("hot_floor");
    }

    private static boolean isFreezeOrColdDamage(LivingHurtEvent event) {
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        return id.contains("freeze") || id.contains("cold");
    }

    private static boolean isPoisonDamage(LivingHurtEvent event) {
        return event.getSource().m_19385_().toLowerCase(Locale.ROOT).contains("poison");
    }

    private static boolean isMagicDamage(LivingHurtEvent event) {
        String id = event.getSource().m_19385_().toLowerCase(Locale.ROOT);
        // Matches by id substring or, failing that, by SpellDamageScaling's own check for player
        // spell damage.
        return id.contains("magic")
                || id.contains("spell")
                || id.contains("indirect")
                || SpellDamageScaling.isPlayerSpellDamage(event.getSource());
    }

    private static double horizontalSpeedSqr(LivingEntity entity) {
        Vec3 movement = entity.m_20184_();
        // Sum of the squared first and third components of m_20184_. Values are squared speeds, so
        // 0.0025 corresponds to 0.05.
        return movement.f_82479_ * movement.f_82479_ + movement.f_82481_ * movement.f_82481_;
    }

    /**
     * Pairs the passive id with the familiar that provides it. power() is recomputed through
     * FamiliarProgress on every call, not cached, so it follows the familiar's current progress.
     */
    private record ActivePassive(FamiliarPassiveId id, LivingEntity familiar) {
        private double power() {
            return FamiliarProgress.passivePower(familiar);
        }
    }
}
