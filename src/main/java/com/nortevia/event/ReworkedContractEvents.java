/*
 * Server-side Forge event handlers that run the reworked contract rules: they drop revival
 * contracts from deaths near rite anchors or from spiders, turn each player's signed contracts
 * into effects and persistent-data flags every tick, and steer contract-bound allies. Contracts
 * are gathered by allContractStacks, from the player's inventory plus the player's signed placed
 * contracts nearby in the same dimension, so every handler sees carried and placed contracts the
 * same way. Deaths of a signer or of a bound ally burn placed contracts first, while they are
 * still signed, and then break the carried ones. Every handler returns at once when IModeFeatures
 * reports contracts disabled.
 */
package com.nortevia.event;

import com.nortevia.block.ContractBlock;
import com.nortevia.block.entity.ContractBlockEntity;
import com.nortevia.config.IModeFeatures;
import com.nortevia.contract.ContractData;
import com.nortevia.contract.PlacedContractIndex;
import com.nortevia.contract.ReworkedContractData;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.registry.ModBlocks;
import com.nortevia.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ReworkedContractEvents {
    /**
     * Persistent-data keys on the player, rewritten every tick by onPlayerContractTick so that
     * other code can read the current contract state.
     */
    private static final String SILENCED_TAG = "iModeContractSilenced";
    private static final String WALL_CLIMB_TAG = "iModeContractWallClimb";
    private static final String WEB_IMMUNITY_TAG = "iModeContractWebImmunity";
    /**
     * Block radius searched for a rite anchor around any death when deciding whether a contract
     * may drop.
     */
    private static final int CONTRACT_DROP_RITUAL_RADIUS = 14;
    /**
     * Wider radius used only when the damage type matches the ritual type; isNearRiteAnchor still
     * limits the height to 6 blocks, so this scans 201 × 201 × 13 = 525,213 positions.
     */
    private static final int CONTRACT_DROP_RITUAL_KILL_RADIUS = 100;

    private ReworkedContractEvents() {
    }

    /**
     * Order matters: a player death breaks contracts, an ally death breaks its owner's contract,
     * and familiar kills, necromancy no-loot deaths and spirits all return before the Coward's
     * Gambit credit, so none of them counts as a sacrifice or drops a contract.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!IModeFeatures.contractsEnabled()) return;
        LivingEntity dead = event.getEntity();
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        if (dead instanceof ServerPlayer player) {
            breakPlayerContractsOnDeath(player);
            return;
        }
        if (dead.getPersistentData().m_128471_("iModeContractAlly")) {
            breakOwnerContractForAllyDeath(level, dead);
            return;
        }
        if (dead.getPersistentData().m_128471_("iModeKilledByFamiliar")) {
            return;
        }
        if (dead.getPersistentData().m_128471_("iModeNecromancyNoLoot")) {
            return;
        }
        if (SpiritInteractionHelper.isSpiritOrGhost(dead)) {
            return;
        }
        applyCowardsGambitSacrificeCredit(level, dead);
        event.getSource().m_7639_();
        // The cheap near-anchor test always runs; the costly wide scan runs only when the damage
        // type matches, because && stops early.
        boolean nearRitual = isNearRiteAnchor(level, dead.m_20183_(), CONTRACT_DROP_RITUAL_RADIUS);
        boolean killedByRitual = event.getSource().m_276093_(DamageTypes.f_268515_) && isNearRiteAnchor(level, dead.m_20183_(), CONTRACT_DROP_RITUAL_KILL_RADIUS);
        boolean spider = dead instanceof Spider || dead.m_6095_() == EntityType.f_20479_;
        if (!nearRitual && !killedByRitual && !spider) {
            return;
        }

        // Drop chance: spiders 5%, ritual kills 50%, other deaths near a rite anchor 35%.
        float chance = spider ? 0.05F : (killedByRitual ? 0.50F : 0.35F);
        // The roll is a float in [0, 1) and the drop happens when it is at most the chance; with
        // spider taking precedence, a spider killed by a ritual still gets only 5%.
        if (dead.m_217043_().m_188501_() > chance) return;

        // The spider flag is passed on so the dropped contract can differ for spider drops.
        ItemStack contract = ReworkedContractData.makeDroppedRevivalContract(dead, dead.m_217043_(), spider);
        ItemEntity item = new ItemEntity(level, dead.m_20185_(), dead.m_20186_() + 0.35D, dead.m_20189_(), contract);
        item.m_32060_();
        level.m_7967_(item);
        // 24 particles mark the drop, spread 0.35 blocks on each axis.
        level.m_8767_(ParticleTypes.f_123746_, dead.m_20185_(), dead.m_20186_() + 0.8D, dead.m_20189_(), 24, 0.35D, 0.35D, 0.35D, 0.04D);
    }

    /**
     * Recomputes every flag and bonus from scratch each tick and writes all of them at the end, so
     * a contract that is removed, breaks or expires stops having an effect on the next tick.
     */
    @SubscribeEvent
    public static void onPlayerContractTick(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.contractsEnabled()) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.m_9236_() instanceof ServerLevel level)) return;
        boolean hasSilence = false;
        boolean hasWallClimb = false;
        boolean hasWebImmunity = false;
        boolean fallVulnerable = false;
        boolean hasFactionSwap = false;
        boolean hasBadGeometry = false;
        int manaBonusPercent = 0;
        int ritualRangeBonus = 0;
        int altarRangeBonus = 0;
        int ritualPowerBonus = 0;
        // Includes signed placed contracts within 96 blocks, so a placed contract's buffs and
        // clauses apply while its owner stays near it.
        for (ItemStack stack : allContractStacks(player)) {
            if (!ReworkedContractData.isSigned(stack)) continue;
            long expiresAt = ReworkedContractData.getExpiresAt(stack);
            // An expiry of zero or less means no expiry. An expired contract first removes its
            // bound ally and then breaks, so the ally never outlives the contract. A placed one is
            // left to its wall, which does the same and burns it.
            if (expiresAt > 0L && System.currentTimeMillis() >= expiresAt) {
                // Only stacks held in the main, armor or offhand lists reach the break below; a
                // placed stack is skipped here.
                if (Stream.of(player.m_150109_().f_35974_, player.m_150109_().f_35975_, player.m_150109_().f_35976_).noneMatch(carried -> carried.contains(stack))) continue;
                discardBoundAllyForContract(level, stack);
                ReworkedContractData.breakContract(stack, "Contract expired");
                continue;
            }
            String kind = ReworkedContractData.getKind(stack);
            if ("faction_swap".equals(kind)) {
                hasFactionSwap = true;
            }
            if ("bad_geometry".equals(kind)) {
                hasBadGeometry = true;
            }
            if ("cowards_gambit".equals(kind)) {
                tickCowardsGambit(player, level, stack);
            }
            String clause = ReworkedContractData.getClause(stack);
            if ("clause_of_silence".equals(clause)) {
                hasSilence = true;
            }
            // The player's tick counter paces periodic clauses: hunger every 40 ticks, blood every
            // 200.
            if ("clause_of_hunger".equals(clause) && player.f_19797_ % 40 == 0) {
                player.m_36399_(0.35F);
            }
            if ("clause_of_blood".equals(clause) && player.f_19797_ % 200 == 0) {
                player.m_6469_(player.m_269291_().m_269425_(), 1.0F);
            }
            // Compares the stored expiry minus the current time with 60,000 ms and then, every 100
            // ticks, deals 2 damage and adds an effect for 160 ticks.
            if ("clause_of_debt".equals(clause) && ReworkedContractData.getExpiresAt(stack) - System.currentTimeMillis() < 60_000L && player.f_19797_ % 100 == 0) {
                player.m_6469_(player.m_269291_().m_269425_(), 2.0F);
                player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 160, 0, false, true, true));
            }
            // Every 200 ticks the contract breaks if no other living entity is within 16 blocks of
            // the player's box, and the rest of its effects are skipped for that tick.
            if ("clause_of_witness".equals(clause) && player.f_19797_ % 200 == 0 && player.m_9236_().m_6443_(LivingEntity.class, player.m_20191_().m_82400_(16.0D), e -> e != player && e.m_6084_()).isEmpty()) {
                ReworkedContractData.breakContract(stack, "Clause of Witness broken");
                continue;
            }
            // The hunger clause raises the amplifier of the strength, speed, defense and health
            // buffs by one level, and those four cases read it.
            int amplifier = "clause_of_hunger".equals(clause) ? 1 : 0;
            // Effects last 240 ticks and are reapplied every tick, so they stay while the contract
            // is held and run out about 12 seconds after it goes.
            for (String buff : ReworkedContractData.getBuffs(stack)) {
                switch (buff) {
                    case "night_vision" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19611_, 240, 0, false, false, true));
                    case "water_breathing" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19608_, 240, 0, false, false, true));
                    case "fire_resistance" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 240, 0, false, false, true));
                    case "strength" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 240, amplifier, false, false, true));
                    case "move_speed" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 240, amplifier, false, false, true));
                    case "defense" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 240, amplifier, false, false, true));
                    case "max_health" -> player.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 240, amplifier, false, false, true));
                    // Removes the same effect that the slower_mob debuff adds; within one stack
                    // the debuffs run after the buffs, so that stack's debuff re-adds it.
                    case "slowness_immunity" -> player.m_21195_(MobEffects.f_19597_);
                    case "wall_climb" -> hasWallClimb = true;
                    case "web_immunity" -> hasWebImmunity = true;
                    // Mana percentages add up across contracts, for example 80 + 80 + 80 = 240,
                    // and are capped at 200 when stored.
                    case "mana" -> manaBonusPercent += ReworkedContractData.getManaPercent(stack);
                    // Each ritual or altar range contract adds 8, so two such contracts give 16;
                    // ritual power adds 1 per contract.
                    case "ritual_range" -> ritualRangeBonus += 8;
                    case "altar_range" -> altarRangeBonus += 8;
                    case "ritual_power" -> ritualPowerBonus += 1;
                    default -> {}
                }
            }
            for (String debuff : ReworkedContractData.getDebuffs(stack)) {
                if ("fall_vulnerability".equals(debuff)) {
                    fallVulnerable = true;
                } else if ("hungry_owner".equals(debuff) && player.f_19797_ % 60 == 0) {
                    player.m_36399_(0.25F);
                } else if ("blood_price".equals(debuff) && player.f_19797_ % 240 == 0) {
                    player.m_6469_(player.m_269291_().m_269425_(), 1.0F);
                } else if ("weaker_mob".equals(debuff)) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 240, 0, false, false, true));
                } else if ("slower_mob".equals(debuff)) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 120, 0, false, false, true));
                } else if ("fragile_mob".equals(debuff)) {
                    player.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 120, 0, false, false, true));
                }
            }
        }
        player.getPersistentData().m_128379_(SILENCED_TAG, hasSilence);
        player.getPersistentData().m_128379_(WALL_CLIMB_TAG, hasWallClimb);
        player.getPersistentData().m_128379_(WEB_IMMUNITY_TAG, hasWebImmunity);
        player.getPersistentData().m_128379_("iModeContractFallVulnerability", fallVulnerable);
        player.getPersistentData().m_128379_("iModeFactionSwapContract", hasFactionSwap);
        player.getPersistentData().m_128379_("iModeBadGeometryContract", hasBadGeometry);
        // The flat mana bonus is always reset to 0; only the percentage carries a value.
        player.getPersistentData().m_128405_("iModeContractManaBonus", 0);
        player.getPersistentData().m_128405_("iModeContractManaBonusPercent", Math.min(200, manaBonusPercent));
        player.getPersistentData().m_128405_("iModeContractRitualRangeBonus", ritualRangeBonus);
        player.getPersistentData().m_128405_("iModeContractAltarRangeBonus", altarRangeBonus);
        player.getPersistentData().m_128405_("iModeContractRitualPowerBonus", ritualPowerBonus);
        // In a cobweb, horizontal motion is multiplied by 4 and the downward speed is held to
        // -0.01, or -0.05 when the player's m_6144_ check is true, so (0.05, -0.3, 0) becomes
        // (0.2, -0.01, 0).
        if (hasWebImmunity && isTouchingCobweb(player)) {
            Vec3 velocity = player.m_20184_();
            player.m_20334_(velocity.f_82479_ * 4.0D, Math.max(velocity.f_82480_, player.m_6144_() ? -0.05D : -0.01D), velocity.f_82481_ * 4.0D);
            player.m_183634_();
            // Sets the flag that makes the server send the changed motion to the client.
            player.f_19864_ = true;
        }
        // When touching a wall in the air, the upward speed is raised to at least 0.24, or 0.02
        // when m_6144_ is true, and horizontal speed is cut to 70%; a falling speed of -0.5
        // becomes 0.24.
        if (hasWallClimb && player.f_19862_ && !player.m_20096_()) {
            Vec3 velocity = player.m_20184_();
            double climbSpeed = player.m_6144_() ? 0.02D : 0.24D;
            player.m_20334_(velocity.f_82479_ * 0.7D, Math.max(velocity.f_82480_, climbSpeed), velocity.f_82481_ * 0.7D);
            player.m_183634_();
            player.f_19864_ = true;
        } else if (hasWallClimb) {
            player.m_183634_();
        }
        if (hasFactionSwap && player.f_19797_ % 40 == 0) {
            angerNeutralMobs(level, player);
        }
    }

    /**
     * Grows the player's box by 0.001 so that blocks merely touching its faces count, floors each
     * corner to a block coordinate and checks every cell in the inclusive range; it returns on the
     * first cobweb.
     */
    private static boolean isTouchingCobweb(ServerPlayer player) {
        AABB box = player.m_20191_().m_82400_(0.001D);
        int minX = Mth.m_14107_(box.f_82288_);
        int minY = Mth.m_14107_(box.f_82289_);
        int minZ = Mth.m_14107_(box.f_82290_);
        int maxX = Mth.m_14107_(box.f_82291_);
        int maxY = Mth.m_14107_(box.f_82292_);
        int maxZ = Mth.m_14107_(box.f_82293_);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    if (player.m_9236_().m_8055_(new BlockPos(x, y, z)).m_60713_(Blocks.f_50033_)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!IModeFeatures.contractsEnabled()) return;
        // Fall damage is multiplied by 1.5 when the fall vulnerability flag from the last tick is
        // set, so 6 becomes 9.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getSource().m_276093_(DamageTypes.f_268671_)
                && player.getPersistentData().m_128471_("iModeContractFallVulnerability")) {
            event.setAmount(event.getAmount() * 1.5F);
        }
        LivingEntity target = event.getEntity();
        // Any hit whose causing entity is a server player on a server level sends that player's
        // nearby allies after the target, unless the player hurt themselves or the target is
        // already dead.
        if (event.getSource().m_7639_() instanceof ServerPlayer owner
                && owner.m_9236_() instanceof ServerLevel level
                && target != owner
                && target.m_6084_()) {
            commandContractAlliesToAttack(level, owner, target);
        }
    }

    @SubscribeEvent
    public static void onContractAllyTick(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.contractsEnabled()) return;
        LivingEntity entity = event.getEntity();
        // Runs only for mobs tagged as contract allies; allies whose owner tag is missing or whose
        // owner is offline are left alone.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !(entity instanceof Mob mob) || !entity.getPersistentData().m_128471_("iModeContractAlly")) {
            return;
        }
        Optional<UUID> ownerId = getContractAllyOwner(entity);
        if (ownerId.isEmpty()) return;
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId.get());
        if (owner == null) return;

        // An ally never keeps its owner as a target, even if the owner hit it.
        if (mob.m_5448_() == owner) {
            mob.m_6710_(null);
        }
        // Every 40 ticks an idle ally takes the first evil living entity in query order within 24
        // blocks, not the nearest one, and never the owner.
        if (mob.m_5448_() == null && entity.f_19797_ % 40 == 0) {
            LivingEntity target = level.m_6443_(LivingEntity.class, entity.m_20191_().m_82400_(24.0D),
                            e -> e != entity && e != owner && e.m_6084_() && MobAlignment.isEvil(e))
                    .stream()
                    .findFirst()
                    .orElse(null);
            if (target != null) {
                mob.m_6710_(target);
            }
        }
        // 900 is 30 blocks squared; beyond that distance, in the same level, the ally teleports
        // onto the owner's exact position.
        if (owner.m_9236_() == level && entity.m_20280_(owner) > 900.0D) {
            entity.m_6021_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        }
    }

    /**
     * For each online player's Coward's Gambit with an active demand, a valid sacrifice within 30
     * blocks of that contract's anchor pays off the dead mob's m_21233_ value. With a demand of
     * 40, two sacrifices of 20 bring it to 0, clear the demand and tell the player.
     */
    private static void applyCowardsGambitSacrificeCredit(ServerLevel level, LivingEntity dead) {
        if (!MobAlignment.isValidRitualSacrifice(dead)) return;
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            // Stacks come from allContractStacks, so placed contracts near each player are
            // credited as well, and the tag writes go onto the same stack objects.
            for (ItemStack stack : allContractStacks(player)) {
                if (!ReworkedContractData.isSigned(stack)
                        || !"cowards_gambit".equals(ReworkedContractData.getKind(stack))
                        || !stack.m_41784_().m_128471_("iModeCowardDemandActive")) continue;
                Optional<BlockPos> anchor = ContractData.getAnchorPos(stack);
                if (anchor.isEmpty() || anchor.get().m_123331_(dead.m_20183_()) > 900.0D) continue;
                float remaining = stack.m_41784_().m_128457_("iModeCowardDemandHp") - dead.m_21233_();
                if (remaining <= 0.0F) {
                    stack.m_41784_().m_128379_("iModeCowardDemandActive", false);
                    stack.m_41784_().m_128350_("iModeCowardDemandHp", 0.0F);
                    player.m_5661_(Component.m_237113_("Coward's Gambit is satisfied.").m_130940_(ChatFormatting.LIGHT_PURPLE), false);
                } else {
                    stack.m_41784_().m_128350_("iModeCowardDemandHp", remaining);
                }
            }
        }
    }

    /**
     * Fires once per contract, guarded by iModeCowardTriggered, when health falls to at most
     * max(1, 10% of max): with max 20 the threshold is 2. It sets a demand of twice the max, 40,
     * with a 30-minute deadline and moves the player away.
     */
    private static void tickCowardsGambit(ServerPlayer player, ServerLevel level, ItemStack stack) {
        if (!ReworkedContractData.isSigned(stack)) return;
        if (!stack.m_41784_().m_128471_("iModeCowardTriggered") && player.m_21223_() <= Math.max(1.0F, player.m_21233_() * 0.10F)) {
            stack.m_41784_().m_128379_("iModeCowardTriggered", true);
            stack.m_41784_().m_128379_("iModeCowardDemandActive", true);
            stack.m_41784_().m_128350_("iModeCowardDemandHp", player.m_21233_() * 2.0F);
            stack.m_41784_().m_128356_("iModeCowardDemandExpiresAt", System.currentTimeMillis() + 30L * 60L * 1000L);
            Vec3 look = player.m_20154_();
            Vec3 horizontal = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            // When looking almost straight up or down, the horizontal look vector is near zero and
            // cannot be normalised, so a random direction is used instead.
            if (horizontal.m_82556_() < 0.001D) {
                horizontal = new Vec3(level.f_46441_.m_188500_() - 0.5D, 0.0D, level.f_46441_.m_188500_() - 0.5D);
            }
            // Normalised and scaled by -50, so the player lands 50 blocks behind their view on the
            // top motion-blocking, non-leaf surface, one block up.
            horizontal = horizontal.m_82541_().m_82490_(-50.0D);
            BlockPos targetPos = player.m_20183_().m_7918_((int) Math.round(horizontal.f_82479_), 0, (int) Math.round(horizontal.f_82481_));
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, targetPos.m_123341_(), targetPos.m_123343_());
            player.m_6021_(targetPos.m_123341_() + 0.5D, y + 1.0D, targetPos.m_123343_() + 0.5D);
            player.m_5661_(Component.m_237113_("Coward's Gambit saves you. It now demands sacrifices at its wall.").m_130940_(ChatFormatting.DARK_PURPLE), false);
        }
        // Checked on every tick the contract is processed; once the deadline passes while the
        // demand is still active, the contract breaks.
        if (stack.m_41784_().m_128471_("iModeCowardDemandActive") && System.currentTimeMillis() > stack.m_41784_().m_128454_("iModeCowardDemandExpiresAt")) {
            ReworkedContractData.breakContract(stack, "Coward's Gambit sacrifice deadline failed");
            player.m_5661_(Component.m_237113_("Coward's Gambit breaks: sacrifices were not paid.").m_130940_(ChatFormatting.DARK_RED), false);
        }
    }

    /**
     * Every 40 ticks under a faction swap contract, each living neutral mob within 24 blocks
     * targets the player.
     */
    private static void angerNeutralMobs(ServerLevel level, ServerPlayer player) {
        for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(24.0D), neutral -> neutral.m_6084_() && MobAlignment.isNeutral(neutral))) {
            mob.m_6710_(player);
        }
    }

    /**
     * Looks the ally up only in the given level and removes it only while it still carries the
     * ally tag, so an entity that reused the UUID or lost the tag is kept.
     */
    public static void discardBoundAllyForContract(ServerLevel level, ItemStack contract) {
        ReworkedContractData.getAllyId(contract).ifPresent(allyId -> {
            Entity entity = level.m_8791_(allyId);
            if (entity instanceof LivingEntity ally && ally.getPersistentData().m_128471_("iModeContractAlly")) {
                level.m_8767_(ParticleTypes.f_123755_, ally.m_20185_(), ally.m_20186_() + 0.6D, ally.m_20189_(), 18, 0.35D, 0.35D, 0.35D, 0.04D);
                ally.m_146870_();
            }
        });
    }

    /**
     * Only living allies within 48 blocks whose stored owner UUID matches and whose m_6779_ check
     * accepts the target are given it and sent after it at speed 1.15.
     */
    private static void commandContractAlliesToAttack(ServerLevel level, ServerPlayer owner, LivingEntity target) {
        AABB area = owner.m_20191_().m_82400_(48.0D);
        for (Mob ally : level.m_6443_(Mob.class, area, mob ->
                mob.m_6084_()
                        && mob.getPersistentData().m_128471_("iModeContractAlly")
                        && mob.getPersistentData().m_128403_("iModeContractAllyOwner")
                        && mob.getPersistentData().m_128342_("iModeContractAllyOwner").equals(owner.m_20148_())
                        && mob.m_6779_(target))) {
            ally.m_6710_(target);
            ally.m_21573_().m_5624_(target, 1.15D);
        }
    }

    /**
     * The anchor is stored on the ally as a packed long. When the ally knows its contract id, a
     * placed contract with a different id is left unburnt; with no id, any signed contract at the
     * anchor burns.
     */
    private static void burnPlacedContractForAllyDeath(ServerLevel level, LivingEntity ally, Optional<UUID> contractId) {
        if (!ally.getPersistentData().m_128441_("iModeContractAllyAnchorPos")) return;
        BlockPos anchor = BlockPos.m_122022_(ally.getPersistentData().m_128454_("iModeContractAllyAnchorPos"));
        if (!(level.m_7702_(anchor) instanceof ContractBlockEntity blockEntity) || !blockEntity.hasContract()) return;
        ItemStack stack = blockEntity.getContractStack();
        if (!ReworkedContractData.isSigned(stack)) return;
        if (contractId.isPresent() && ContractData.getContractId(stack).filter(contractId.get()::equals).isEmpty()) return;
        ContractBlock.burnPlacedReworkedContract(level, anchor, blockEntity, stack, "Bound ally died");
    }

    private static Optional<UUID> getContractAllyOwner(LivingEntity entity) {
        if (!entity.getPersistentData().m_128403_("iModeContractAllyOwner")) return Optional.empty();
        return Optional.of(entity.getPersistentData().m_128342_("iModeContractAllyOwner"));
    }

    /**
     * With the owner offline only the placed contract can be reached; otherwise carried and nearby
     * placed stacks that match the id, or every signed one when the ally has no id, are broken as
     * well.
     */
    private static void breakOwnerContractForAllyDeath(ServerLevel level, LivingEntity ally) {
        if (!ally.getPersistentData().m_128403_("iModeContractAllyOwner")) return;
        UUID ownerId = ally.getPersistentData().m_128342_("iModeContractAllyOwner");
        Optional<UUID> contractId = ally.getPersistentData().m_128403_("iModeContractAllyContractId")
                ? Optional.of(ally.getPersistentData().m_128342_("iModeContractAllyContractId"))
                : Optional.empty();
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId);
        if (owner == null) {
            burnPlacedContractForAllyDeath(level, ally, contractId);
            return;
        }
        // The placed contract at the ally's anchor burns first, while it is still signed.
        burnPlacedContractForAllyDeath(level, ally, contractId);
        for (ItemStack stack : allContractStacks(owner)) {
            if (!ReworkedContractData.isSigned(stack)) continue;
            if (contractId.isPresent() && ContractData.getContractId(stack).filter(contractId.get()::equals).isEmpty()) continue;
            ReworkedContractData.breakContract(stack, "Bound ally died");
        }
    }

    /**
     * Any contract item that is not already broken and is active, signed or reworked breaks, and
     * the count, with placed burns included, is reported to ContractCollectorEvents once.
     */
    private static void breakPlayerContractsOnDeath(ServerPlayer player) {
        // Placed contracts burn first, while still signed, in every dimension, with their bound
        // allies; the scan below then tears the carried ones.
        int broken = burnPlacedContractsForDeadOwner(player);
        for (ItemStack stack : allContractStacks(player)) {
            if (!stack.m_150930_(ModItems.CONTRACT.get()) || ReworkedContractData.isBroken(stack)) continue;
            if (ContractData.isActive(stack) || ReworkedContractData.isSigned(stack) || ReworkedContractData.isReworked(stack)) {
                ReworkedContractData.breakContract(stack, "Signer died");
                broken++;
            }
        }
        if (broken > 0) {
            ContractCollectorEvents.recordBrokenContract(player, broken, player.m_20183_());
            player.m_5661_(Component.m_237113_("Your contracts tear into Broken Contracts. The Collector is counting them.").m_130940_(ChatFormatting.DARK_RED), false);
        }
    }

    /**
     * Walks every dimension's index entries for this owner. Unloaded or missing levels are skipped
     * with their entries kept; entries whose block no longer holds the owner's signed contract are
     * removed. Each burn also discards its bound ally and adds one to the returned count.
     */
    private static int burnPlacedContractsForDeadOwner(ServerPlayer player) {
        PlacedContractIndex index = PlacedContractIndex.get(player.m_20194_());
        int broken = 0;
        for (PlacedContractIndex.IndexedContract entry : index.positionsForOwner(player.m_20148_())) {
            ServerLevel level = player.m_20194_().m_129880_(entry.dimensionKey());
            if (level == null || !level.m_46805_(entry.pos())) continue;
            if (!(level.m_7702_(entry.pos()) instanceof ContractBlockEntity blockEntity) || !blockEntity.hasContract()) {
                index.remove(level, entry.pos());
                continue;
            }
            ItemStack stack = blockEntity.getContractStack();
            if (!ReworkedContractData.isSigned(stack) || ReworkedContractData.getOwnerId(stack).filter(player.m_20148_()::equals).isEmpty()) {
                index.remove(level, entry.pos());
                continue;
            }
            discardBoundAllyForContract(level, stack);
            ContractBlock.burnPlacedReworkedContract(level, entry.pos(), blockEntity, stack, "Signer died");
            broken++;
        }
        return broken;
    }

    /**
     * Holds the inventory's main, armor and offhand lists plus the player's signed placed
     * contracts in the same dimension, in loaded chunks, within 96 blocks, compared by squared
     * distance with 9,216. Index entries found empty or owned by someone else are removed along
     * the way, so calling this changes the index.
     */
    private static List<ItemStack> allContractStacks(ServerPlayer player) {
        List<ItemStack> stacks = new ArrayList<>();
        Inventory inv = player.m_150109_();
        stacks.addAll(inv.f_35974_);
        stacks.addAll(inv.f_35975_);
        stacks.addAll(inv.f_35976_);
        if (player.m_9236_() instanceof ServerLevel level && player.m_20194_() != null) {
            PlacedContractIndex index = PlacedContractIndex.get(player.m_20194_());
            ResourceKey<Level> currentDimension = level.m_46472_();
            for (PlacedContractIndex.IndexedContract entry : index.positionsForOwner(player.m_20148_())) {
                if (!entry.dimensionKey().equals(currentDimension)) continue;
                BlockPos pos = entry.pos();
                if (pos.m_123331_(player.m_20183_()) > 96.0D * 96.0D || !level.m_46805_(pos)) continue;
                if (!(level.m_7702_(pos) instanceof ContractBlockEntity blockEntity) || !blockEntity.hasContract()) {
                    index.remove(level, pos);
                    continue;
                }
                ItemStack stack = blockEntity.getContractStack();
                if (!ReworkedContractData.isSigned(stack) || ReworkedContractData.getOwnerId(stack).filter(player.m_20148_()::equals).isEmpty()) {
                    index.remove(level, pos);
                    continue;
                }
                stacks.add(stack);
            }
        }
        return stacks;
    }

    /**
     * Scans a box of ±radius horizontally and ±6 vertically, keeping cells within the sphere of
     * that radius; with radius 14 that is 29 × 29 × 13 = 10,933 cells, and it returns on the first
     * rite anchor.
     */
    private static boolean isNearRiteAnchor(ServerLevel level, BlockPos center, int radius) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-radius, -6, -radius), center.m_7918_(radius, 6, radius))) {
            if (pos.m_123331_(center) > radius * radius) continue;
            if (level.m_8055_(pos).m_60713_(ModBlocks.RITE_ANCHOR.get())) {
                return true;
            }
        }
        return false;
    }
}
