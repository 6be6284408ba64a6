/*
 * Runs the server-side event handling for raised necromantic servants and the short-lived minions
 * they summon. Each tick a servant is kept out of possession, re-registered with
 * NecromancyRitualManager, timed out against its final-march and deadline tags, and driven through
 * scaling, command, identity and melee-fallback logic; minions follow their summoner's target
 * until their fixed lifetime runs out. Combat handlers find the living attacker behind any damage
 * source, then cancel targeting or attacks the manager forbids, scale damage both ways and call
 * owned servants to help their owner or each other. Death, explosion, drop and interaction
 * handlers turn a servant's death into a delayed return or a permanent loss, keep blocks and loot
 * from being lost, and add a two-click dismissal. Visual packets are sent on spawn, tracking and
 * expiry so clients can show or hide the necromancy look, and player sync runs on login, respawn
 * and dimension change.
 */
package com.nortevia.necromancy;

import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.NecromancyVisualS2CPacket;
import com.nortevia.registry.ModItems;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityMobGriefingEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ZombieEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NecromancyServantEvents {
    /**
     * Player-data keys for the pending dismissal: the UUID of the servant clicked first, and the
     * game time until which a second click still confirms it.
     */
    private static final String DISMISS_TARGET_TAG = "iModeNecromancyDismissTarget";
    private static final String DISMISS_UNTIL_TAG = "iModeNecromancyDismissUntil";
    /**
     * Per-mob game time before which the melee fallback may not strike again.
     */
    private static final String MELEE_FALLBACK_NEXT_ATTACK_TAG = "iModeNecromancyMeleeFallbackNextAttack";
    private static final int MELEE_FALLBACK_ATTACK_INTERVAL_TICKS = 20;
    private static final int MELEE_FALLBACK_REPATH_INTERVAL_TICKS = 8;
    /**
     * Game time taken off a servant's deadline each time it dies and returns: 20 * 60 = 1200
     * ticks.
     */
    private static final int TEMPORARY_DEATH_COST_TICKS = 20 * 60;
    /**
     * Margin used when deciding whether a dead servant can still return; with the extra 20 below,
     * at least 120 ticks of deadline must remain after the death cost.
     */
    private static final int RETURN_DELAY_TICKS = 100;
    /**
     * Lifetime of summoned minions (zombie reinforcements and vexes) before they are removed.
     */
    private static final int SERVANT_MINION_LIFETIME_TICKS = 400;
    /**
     * Set on a creeper servant only while its replacement explosion runs, so the Start handler
     * lets that explosion through instead of cancelling it again.
     */
    private static final String CREEPER_SAFE_EXPLOSION_GUARD_TAG = "iModeNecromancyCreeperSafeExplosion";

    private NecromancyServantEvents() {}

    @SubscribeEvent
    public static void onServantTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level)) return;

        if (NecromancyServantData.isServantMinion(entity)) {
            NecromancyServantIdentity.tickMinion(level, entity);
            tickServantMinion(level, entity);
            return;
        }

        if (!NecromancyServantData.isServant(entity)) return;
        // At f_19797_ == 2 the servant has been in the world long enough for tracking clients to
        // receive the visual packet carrying its stored body type.
        if (entity.f_19797_ == 2) {
            IModeNetworking.sendToTracking(entity, new NecromancyVisualS2CPacket(entity.m_19879_(), true, entity.getPersistentData().m_128461_("iModeNecromancyBodyType")));
        }
        // Re-set each tick rather than once, so the no-spirit flag holds even if something clears
        // the tag.
        entity.getPersistentData().m_128379_("iModeNoWanderingSpiritSpawn", true);
        if (EvilSpiritPossessionHooks.hasPossession(entity)) {
            EvilSpiritPossessionHooks.clearPossessionSilently(entity);
        }
        CompoundTag data = entity.getPersistentData();
        // If the owner has died, the servant is dismissed and nothing else runs this tick.
        if (NecromancyRitualManager.shouldDismissForOwnerDeath(level, entity)) {
            NecromancyRitualManager.dismissForOwnerDeath(level, entity);
            return;
        }
        if (!data.m_128471_("iModeNecromancyFeral")) {
            NecromancyRitualManager.applyRaisedName(entity);
        }
        // Non-feral servants re-register every 40 ticks, at ticks 1, 41, 81 and so on, rather than
        // every tick.
        if (!data.m_128471_("iModeNecromancyFeral") && entity.f_19797_ % 40 == 1) {
            NecromancyRitualManager.registerActive(level, entity);
        }
        if (entity instanceof Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
            // Drops any current target that fails isValidServantTarget, for example the owner, an
            // allied servant or a target that has moved to another level.
            if (mob.m_5448_() != null && !isValidServantTarget(mob, mob.m_5448_())) {
                mob.m_6710_(null);
            }
        }
        long now = level.m_46467_();
        long finalMarchUntil = data.m_128454_("iModeNecromancyFinalMarchUntil");
        // A positive final-march time marks the servant's last stretch; once game time reaches it,
        // the servant is marked destroyed and removed.
        if (finalMarchUntil > 0L && now >= finalMarchUntil) {
            NecromancyRitualManager.markDestroyed(level, entity);
            entity.m_146870_();
            return;
        }
        if (finalMarchUntil > 0L) {
            NecromancyRitualManager.applyFinalMarchModifiers(entity);
            if (entity.f_19797_ % 20 == 0) {
                // Every 20 ticks during the final march a small burst of particles is sent at
                // about mid-body height.
                level.m_8767_(ParticleTypes.f_123745_, entity.m_20185_(), entity.m_20227_(0.55D), entity.m_20189_(), 4, 0.18D, 0.25D, 0.18D, 0.01D);
            }
        }
        long deadline = data.m_128454_("iModeNecromancyDeadline");
        // A normal deadline only expires the servant when no final march is set; health is raised
        // to at least 1 first, so expiry is not treated as a death.
        if (deadline > 0L && now >= deadline && finalMarchUntil <= 0L) {
            entity.m_21153_(Math.max(1.0F, entity.m_21223_()));
            NecromancyRitualManager.expireServant(entity);
            return;
        }
        NecromancyServantScaling.tick(level, entity);
        // Feral servants get scaling but skip particles, commands, identity behaviour and the
        // melee fallback.
        if (entity instanceof Mob servantMob && !data.m_128471_("iModeNecromancyFeral")) {
            maybeSpawnAmbientServantParticles(level, entity, data);
            NecromancyRitualManager.tickCommandedServant(level, servantMob);
            NecromancyServantIdentity.tick(level, servantMob);
            tickServantMeleeFallback(level, servantMob, data);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (event.getEntity() instanceof LivingEntity living) {
            if (NecromancyServantData.isServant(living)) {
                living.getPersistentData().m_128379_("iModeNecromancyNoLoot", true);
                living.getPersistentData().m_128379_("iModeNoWanderingSpiritSpawn", true);
                NecromancyServantData.ensureServantId(living);
                if (living instanceof Mob mob) {
                    mob.m_21530_();
                    mob.m_21553_(false);
                }
                NecromancyRitualManager.registerActive(level, living);
            } else if (NecromancyServantData.isServantMinion(living) && living instanceof Mob mob) {
                mob.m_21530_();
                mob.m_21553_(false);
            }
        }
        if (event.getEntity() instanceof Vex vex) {
            Mob summoner = vex.m_19749_();
            if (summoner != null && NecromancyServantData.isServantCombatant(summoner)) {
                inheritServantMinionData(vex, summoner);
            }
        }
    }

    @SubscribeEvent
    public static void onRaisedZombieSummonAid(ZombieEvent.SummonAidEvent event) {
        Zombie summoner = event.getEntity();
        if (!NecromancyServantData.isServant(summoner)) return;
        Level level = event.getLevel();
        boolean maySummon = level.m_46791_() == Difficulty.HARD
                && level.m_46469_().m_46207_(GameRules.f_46134_)
                && summoner.m_217043_().m_188500_() < Math.max(0.0D, event.getSummonChance());
        if (!maySummon) {
            event.setResult(Event.Result.DENY);
            return;
        }
        Zombie reinforcement = EntityType.f_20501_.m_20615_(level);
        // m_20615_ can return null, and then no reinforcement is made.
        if (reinforcement == null) {
            event.setResult(Event.Result.DENY);
            return;
        }
        NecromancyServantData.markServantMinion(reinforcement, summoner, level.m_46467_() + SERVANT_MINION_LIFETIME_TICKS);
        reinforcement.getPersistentData().m_128359_("iModeNecromancyBodyType", "human");
        event.setCustomSummonedAid(reinforcement);
        event.setResult(Event.Result.ALLOW);
    }

    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        LivingEntity attacker = event.getEntity();
        LivingEntity target = event.getNewTarget();
        if (target == null) return;
        if (!NecromancyServantData.isServantCombatant(attacker)) return;
        if (NecromancyRitualManager.canServantAdoptTarget(attacker, target)) return;
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity livingAttacker = resolveLivingAttacker(event.getSource());
        if (livingAttacker == null || !NecromancyServantData.isServantCombatant(livingAttacker)) return;
        if (NecromancyRitualManager.canServantAdoptTarget(livingAttacker, event.getEntity())) return;
        event.setCanceled(true);
    }

    /**
     * Checks are tried in order: the causing entity if it is living, then the owner of a
     * projectile direct source, then a living direct source. Example: an arrow fired by a skeleton
     * servant resolves to the skeleton. Returns null for environmental damage or a non-living
     * owner.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        if (source.m_7639_() instanceof LivingEntity living) {
            return living;
        }
        if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        if (source.m_7640_() instanceof LivingEntity directAttacker) {
            return directAttacker;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onServantHurtsMob(LivingHurtEvent event) {
        LivingEntity victim = event.getEntity();
        LivingEntity resolvedAttacker = resolveLivingAttacker(event.getSource());
        if (resolvedAttacker != null && NecromancyServantData.isServantCombatant(resolvedAttacker)) {
            NecromancyServantScaling.recordCombat(resolvedAttacker);
            float scaled = NecromancyServantScaling.scaleOutgoingDamage(resolvedAttacker, event.getAmount());
            scaled = NecromancyServantIdentity.modifyOutgoingDamage(resolvedAttacker, victim, scaled);
            event.setAmount(scaled);
            // Follow-up effects fire only if the scaled hit still does damage.
            if (scaled > 0.0F) {
                NecromancyServantIdentity.afterSuccessfulHit(resolvedAttacker, victim);
            }
        }
        if (NecromancyServantData.isServant(victim)) {
            NecromancyServantScaling.recordCombat(victim);
            float reduced = NecromancyServantIdentity.modifyIncomingDamage(victim, event.getSource(), event.getAmount());
            // The identity reduction runs first, and capIncomingDamage then applies to the reduced
            // value.
            event.setAmount(NecromancyServantScaling.capIncomingDamage(victim, event.getSource(), reduced));
        }
        // This is the raw causing entity, not the resolved attacker, so the assist below fires
        // only for hits a player deals directly or through a projectile whose causing entity is
        // that player.
        Entity attacker = event.getSource().m_7639_();
        // When the hurt entity is a player, every servant that player owns within 48 blocks is
        // sent against the attacker.
        if (resolvedAttacker != null && victim instanceof ServerPlayer owner && event.getAmount() > 0.0F && resolvedAttacker.m_6084_()) {
            callOwnedServantsToAssist(owner.m_284548_(), owner.m_20148_(), owner, resolvedAttacker);
        }
        if (attacker instanceof ServerPlayer attackingPlayer && victim.m_6084_() && event.getAmount() > 0.0F) {
            callOwnedServantsToAssist(attackingPlayer.m_284548_(), attackingPlayer.m_20148_(), attackingPlayer, victim);
        }
        // A hurt servant first targets its attacker itself, then calls same-owner servants within
        // 32 blocks against it, but only if the manager allows that attacker as a commanded
        // target.
        if (victim instanceof Mob servantVictim && NecromancyServantData.isServant(servantVictim) && resolvedAttacker != null && event.getAmount() > 0.0F && resolvedAttacker.m_6084_() && servantVictim.m_9236_() instanceof ServerLevel level && NecromancyRitualManager.isCommandedAttackAllowedTarget(servantVictim, resolvedAttacker)) {
            NecromancyRitualManager.forceServantAssistTarget(level, servantVictim, resolvedAttacker);
            callNearbyServantsToDefend(level, servantVictim, resolvedAttacker);
        }
        // The provocation below applies only to a non-lethal hit from a servant on another living
        // mob. The check victim health <= amount means a hit that will kill does not change the
        // victim's target.
        if (resolvedAttacker == null || !NecromancyServantData.isServant(resolvedAttacker) || !(victim instanceof Mob victimMob) || victim == resolvedAttacker || !victim.m_6084_() || event.getAmount() <= 0.0F || victim.m_21223_() <= event.getAmount()) {
            return;
        }
        if (!NecromancyRitualManager.isCommandedAttackAllowedTarget(resolvedAttacker, victim)) {
            return;
        }
        // Only hostile mobs, or mobs MobAlignment marks as good or evil, are provoked to fight
        // back.
        if (!(victim instanceof Enemy) && !MobAlignment.isGood(victim) && !MobAlignment.isEvil(victim)) {
            return;
        }
        LivingEntity current = victimMob.m_5448_();
        // A victim already fighting a live servant keeps that target, so several servants do not
        // keep pulling it between them.
        if (current != null && current.m_6084_() && NecromancyServantData.isServant(current)) return;
        victim.m_6703_(resolvedAttacker);
        victimMob.m_6710_(resolvedAttacker);
    }

    @SubscribeEvent
    public static void onRaisedServantFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (!NecromancyServantData.isServant(entity)) return;
        event.setDamageMultiplier(NecromancyServantIdentity.modifyFallDamageMultiplier(entity, event.getDamageMultiplier()));
    }

    private static void callNearbyServantsToDefend(ServerLevel level, LivingEntity attackedServant, LivingEntity attacker) {
        // Servants without an owner tag rally no one.
        Optional<UUID> owner = ownerId(attackedServant);
        if (owner.isEmpty()) return;
        double range = 32.0D;
        for (Mob ally : level.m_45976_(Mob.class, attackedServant.m_20191_().m_82400_(range))) {
            if (ally == attackedServant || !NecromancyServantData.isServant(ally)) continue;
            if (!NecromancyServantData.isOwnedBy(ally, owner.get())) continue;
            NecromancyRitualManager.forceServantAssistTarget(level, ally, attacker);
        }
    }

    /**
     * Gathers every mob within 48 blocks of the center whose owner matches ownerId and forces it
     * onto the target. Returns at once when the target is null or no longer alive.
     */
    private static void callOwnedServantsToAssist(ServerLevel level, UUID ownerId, LivingEntity center, LivingEntity target) {
        if (target == null || !target.m_6084_()) return;
        double range = 48.0D;
        for (Mob servant : level.m_45976_(Mob.class, center.m_20191_().m_82400_(range))) {
            if (!NecromancyServantData.isServant(servant) || !NecromancyServantData.isOwnedBy(servant, ownerId)) continue;
            NecromancyRitualManager.forceServantAssistTarget(level, servant, target);
        }
    }

    /**
     * For body types that need it, a scripted melee attack replaces normal combat. Every tick the
     * mob looks at its target. When out of reach it repaths every 8 ticks, and when in reach it
     * strikes once the stored next-attack time has passed. The next time is stored before the
     * swing, so a strike that fails still uses up the cooldown.
     */
    private static void tickServantMeleeFallback(ServerLevel level, Mob mob, CompoundTag data) {
        NecromancyBodyType bodyType = NecromancyBodyType.byId(data.m_128461_("iModeNecromancyBodyType"));
        if (!bodyType.needsServantMeleeFallback()) return;
        LivingEntity target = mob.m_5448_();
        if (target == null || !target.m_6084_() || !NecromancyRitualManager.canServantAdoptTarget(mob, target)) return;
        mob.m_21563_().m_24960_(target, 30.0F, 30.0F);
        double reach = fallbackAttackReachSqr(mob, target);
        double distance = mob.m_20280_(target);
        // Both sides are squared distances, since the reach value is built from a squared radius.
        if (distance > reach && mob.f_19797_ % MELEE_FALLBACK_REPATH_INTERVAL_TICKS == 0) {
            moveFallbackAttackerToward(mob, target, bodyType);
        }
        long now = level.m_46467_();
        if (distance > reach || data.m_128454_(MELEE_FALLBACK_NEXT_ATTACK_TAG) > now) return;
        // The interval starts at 20 ticks and NecromancyServantIdentity may adjust it per mob.
        data.m_128356_(MELEE_FALLBACK_NEXT_ATTACK_TAG, now + NecromancyServantIdentity.fallbackAttackInterval(mob, MELEE_FALLBACK_ATTACK_INTERVAL_TICKS));
        mob.m_6674_(InteractionHand.MAIN_HAND);
        AttributeInstance damage = mob.m_21051_(Attributes.f_22281_);
        // Mobs with a real attack damage attribute use their own attack; the rest deal a fixed fallback hit.
        if (damage != null && damage.m_22135_() > 0.0D && mob.m_7327_(target)) return;
        // Damage is dealt as a mob-attack source from this mob, so the combat handlers in this
        // class see the mob as the attacker.
        target.m_6469_(mob.m_269291_().m_269333_(mob), fallbackDamage(mob, bodyType));
    }

    private static void moveFallbackAttackerToward(Mob mob, LivingEntity target, NecromancyBodyType bodyType) {
        // Flying and aquatic bodies are steered straight at a point on the target's body at speeds
        // 1.15 and 1.1; every other body uses pathfinding at 1.12.
        switch (bodyType.movementProfile()) {
            case FLYING -> mob.m_21566_().m_6849_(target.m_20185_(), target.m_20227_(0.55D), target.m_20189_(), 1.15D);
            case AQUATIC -> mob.m_21566_().m_6849_(target.m_20185_(), target.m_20227_(0.5D), target.m_20189_(), 1.1D);
            default -> mob.m_21573_().m_5624_(target, 1.12D);
        }
    }

    /**
     * Reach is 1.75 times the mob's width, with a floor of 1.5; it is squared and the target's
     * width is added as is. Example: width 0.6 gives 1.05, raised to 1.5, so 2.25 + 0.6 = 2.85 for
     * a target 0.6 wide.
     */
    private static double fallbackAttackReachSqr(Mob mob, LivingEntity target) {
        double reach = Math.max(1.5D, mob.m_20205_() * 1.75D);
        return reach * reach + target.m_20205_();
    }

    /**
     * Damage by combat profile: 1 for utility bodies, 2 for poison bodies, width * 2.5 clamped to
     * 2..6 for passive melee, otherwise width * 2 with a floor of 2. Example: a 1.4-wide passive
     * melee body deals 3.5.
     */
    private static float fallbackDamage(Mob mob, NecromancyBodyType bodyType) {
        return switch (bodyType.combatProfile()) {
            case PASSIVE_UTILITY -> 1.0F;
            case POISON_CONTACT, POISON_MELEE -> 2.0F;
            case PASSIVE_MELEE -> Math.max(2.0F, Math.min(6.0F, mob.m_20205_() * 2.5F));
            default -> Math.max(2.0F, mob.m_20205_() * 2.0F);
        };
    }

    /**
     * The vex expires 400 ticks after it joins and starts with its summoner's target only if it
     * may adopt that target; otherwise it starts with none. Clients are told to draw it with the
     * "vex" look.
     */
    private static void inheritServantMinionData(Vex vex, Mob summoner) {
        NecromancyServantData.markServantMinion(vex, summoner, summoner.m_9236_().m_46467_() + SERVANT_MINION_LIFETIME_TICKS);
        LivingEntity target = summoner.m_5448_();
        vex.m_6710_(target != null && NecromancyRitualManager.canServantAdoptTarget(vex, target) ? target : null);
        IModeNetworking.sendToTracking(vex, new NecromancyVisualS2CPacket(vex.m_19879_(), true, "vex"));
    }

    /**
     * Runs every tick for each minion, after NecromancyServantIdentity.tickMinion. It refreshes
     * the no-loot and no-spirit tags, sends the visual once, removes the minion when its lifetime
     * is up, and otherwise keeps its target in step with its summoner or clears it.
     */
    private static void tickServantMinion(ServerLevel level, LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        data.m_128379_("iModeNecromancyNoLoot", true);
        data.m_128379_("iModeNoWanderingSpiritSpawn", true);
        if (entity instanceof Mob mob) {
            mob.m_21553_(false);
        }
        if (entity.f_19797_ == 2) {
            String bodyType = data.m_128461_("iModeNecromancyBodyType");
            // Without a stored body type, the entity type's registry path is used, or
            // "servant_minion" when no key is found.
            if (bodyType.isBlank()) {
                ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
                bodyType = key == null ? "servant_minion" : key.m_135815_();
            }
            IModeNetworking.sendToTracking(entity, new NecromancyVisualS2CPacket(entity.m_19879_(), true, bodyType));
        }
        long expiresAt = data.m_128454_("iModeNecromancyServantMinionExpiresAt");
        // A minion with no expiry tag, for example one made some other way, gets 400 ticks from
        // the first tick this check runs.
        if (expiresAt <= 0L) {
            expiresAt = level.m_46467_() + SERVANT_MINION_LIFETIME_TICKS;
            data.m_128356_("iModeNecromancyServantMinionExpiresAt", expiresAt);
        }
        if (level.m_46467_() >= expiresAt) {
            // A hide packet goes to tracking clients before removal, so they drop the necromancy
            // visual.
            IModeNetworking.sendToTracking(entity, new NecromancyVisualS2CPacket(entity.m_19879_(), false, ""));
            entity.m_146870_();
            return;
        }

        if (entity instanceof Vex vex) {
            Mob summoner = vex.m_19749_();
            if (summoner != null && NecromancyServantData.isServant(summoner)) {
                // The owner UUID is copied from the summoner each tick, so the vex follows the
                // summoner's owner rules in targeting checks.
                if (summoner.getPersistentData().m_128403_("iModeNecromancyOwner")) {
                    data.m_128362_("iModeNecromancyOwner", summoner.getPersistentData().m_128342_("iModeNecromancyOwner"));
                }
                LivingEntity summonerTarget = summoner.m_5448_();
                if (summonerTarget != null && NecromancyRitualManager.canServantAdoptTarget(vex, summonerTarget)) {
                    if (vex.m_5448_() != summonerTarget) {
                        vex.m_6710_(summonerTarget);
                    }
                } else {
                    LivingEntity current = vex.m_5448_();
                    if (current != null) {
                        vex.m_6710_(null);
                        vex.m_21561_(false);
                        vex.m_21573_().m_26573_();
                    }
                }
                return;
            }
            // A vex whose summoner is gone or no longer a servant also stands down.
            LivingEntity current = vex.m_5448_();
            if (current != null) {
                vex.m_6710_(null);
                vex.m_21561_(false);
                vex.m_21573_().m_26573_();
            }
            return;
        }

        // Other minions keep their own targets unless the manager rejects one.
        if (entity instanceof Mob minionMob && minionMob.m_5448_() != null && !NecromancyRitualManager.canServantAdoptTarget(minionMob, minionMob.m_5448_())) {
            minionMob.m_6710_(null);
            minionMob.m_21561_(false);
            minionMob.m_21573_().m_26573_();
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRaisedCreeperExplosion(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity directSource = event.getExplosion().m_253049_();
        if (!(directSource instanceof Creeper creeper) || !NecromancyServantData.isServant(creeper)) return;
        CompoundTag data = creeper.getPersistentData();
        // Lets the replacement explosion below pass through this handler.
        if (data.m_128471_(CREEPER_SAFE_EXPLOSION_GUARD_TAG)) return;
        event.setCanceled(true);
        // The guard must be set before m_254849_, because that call starts a new explosion that
        // fires this same handler; it is cleared again right after.
        data.m_128379_(CREEPER_SAFE_EXPLOSION_GUARD_TAG, true);
        data.m_128379_("iModeNecromancyNoLoot", true);
        data.m_128379_("iModeNoWanderingSpiritSpawn", true);
        float radius = creeper.m_7090_() ? 6.0F : 3.0F;
        level.m_254849_(creeper, creeper.m_20185_(), creeper.m_20227_(0.5D), creeper.m_20189_(), radius, Level.ExplosionInteraction.NONE);
        data.m_128473_(CREEPER_SAFE_EXPLOSION_GUARD_TAG);
        NecromancyRitualManager.spawnTemporaryDeathEffect(level, creeper);
        // Unlike onLivingDeath, this path also needs an owner tag and no safe-dismiss flag, but it
        // does not check how much time is left after the death cost.
        boolean canReturn = data.m_128471_("iModeNecromancyResurrectionEnabled")
                && !data.m_128471_("iModeNecromancyFeral")
                && data.m_128454_("iModeNecromancyFinalMarchUntil") <= 0L
                && !data.m_128471_("iModeNecromancySafeDismiss")
                && data.m_128403_("iModeNecromancyOwner");
        if (canReturn) {
            long newDeadline = data.m_128454_("iModeNecromancyDeadline") - TEMPORARY_DEATH_COST_TICKS;
            NecromancyRitualManager.scheduleReturn(level, creeper, newDeadline);
        } else {
            NecromancyRitualManager.markDestroyed(level, creeper);
        }
        creeper.m_146870_();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRaisedServantExplosionDetonate(ExplosionEvent.Detonate event) {
        LivingEntity servantSource = resolveServantExplosionSource(event.getExplosion().m_253049_());
        if (servantSource != null) {
            event.getAffectedBlocks().clear();
        }
    }

    private static LivingEntity resolveServantExplosionSource(Entity directSource) {
        if (directSource instanceof LivingEntity living && NecromancyServantData.isServantCombatant(living)) {
            return living;
        }
        if (directSource instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner && NecromancyServantData.isServantCombatant(owner)) {
            return owner;
        }
        return null;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onRaisedServantMobGriefing(EntityMobGriefingEvent event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        if (NecromancyServantData.isServantCombatant(living)) {
            event.setResult(Event.Result.DENY);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        CompoundTag initialData = dead.getPersistentData();
        if (!NecromancyServantData.isServant(dead)) {
            // Feral-summoned slimes tagged no-reward are removed without a normal death.
            if (dead instanceof Slime && initialData.m_128471_("iModeNecromancyFeralNoReward")) {
                event.setCanceled(true);
                dead.m_21153_(Math.max(1.0F, dead.m_21223_()));
                dead.m_146870_();
            }
            return;
        }
        if (!(dead.m_9236_() instanceof ServerLevel level)) return;
        CompoundTag data = dead.getPersistentData();
        data.m_128379_("iModeNecromancyNoLoot", true);
        data.m_128379_("iModeNoWanderingSpiritSpawn", true);
        // A safely dismissed servant still dies normally here, but is marked destroyed so it never
        // returns.
        if (data.m_128471_("iModeNecromancySafeDismiss")) {
            NecromancyRitualManager.markDestroyed(level, dead);
            return;
        }
        if (data.m_128454_("iModeNecromancyFinalMarchUntil") > 0L) {
            event.setCanceled(true);
            NecromancyRitualManager.spawnTemporaryDeathEffect(level, dead);
            NecromancyRitualManager.markDestroyed(level, dead);
            dead.m_21153_(Math.max(1.0F, dead.m_21223_()));
            dead.m_146870_();
            return;
        }
        long now = level.m_46467_();
        long deadline = data.m_128454_("iModeNecromancyDeadline");
        long newDeadline = deadline - TEMPORARY_DEATH_COST_TICKS;
        // Return needs resurrection enabled, a non-feral servant, and more than 120 ticks of
        // deadline left after the 1200-tick cost. Example: with a deadline of now + 2000, the new
        // deadline is now + 800, which passes; with now + 1300, the new deadline is now + 100,
        // which fails and the servant expires.
        boolean canReturn = data.m_128471_("iModeNecromancyResurrectionEnabled")
                && !data.m_128471_("iModeNecromancyFeral")
                && newDeadline > now + RETURN_DELAY_TICKS + 20L;

        if (!canReturn) {
            event.setCanceled(true);
            NecromancyRitualManager.spawnTemporaryDeathEffect(level, dead);
            // Health is set to exactly 1 here and the servant is expired in place, not removed.
            dead.m_21153_(1.0F);
            NecromancyRitualManager.expireServant(dead);
            return;
        }

        event.setCanceled(true);
        NecromancyRitualManager.spawnTemporaryDeathEffect(level, dead);
        NecromancyRitualManager.scheduleReturn(level, dead, newDeadline);
        dead.m_21153_(Math.max(1.0F, dead.m_21223_()));
        dead.m_146870_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onNecromancerDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        NecromancyRitualManager.dismissOwnedServantsForOwnerDeath(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressServantDrops(LivingDropsEvent event) {
        if (NecromancyServantData.isServant(event.getEntity())
                || event.getEntity().getPersistentData().m_128471_("iModeNecromancyNoLoot")) {
            event.getDrops().clear();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressServantExperience(LivingExperienceDropEvent event) {
        if (NecromancyServantData.isServant(event.getEntity())
                || event.getEntity().getPersistentData().m_128471_("iModeNecromancyNoLoot")) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    public static void onServantInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(event.getTarget() instanceof LivingEntity servant) || !NecromancyServantData.isServant(servant)) return;
        if (!(event.getEntity() instanceof ServerPlayer player) || !player.m_6144_() || !player.m_21205_().m_41619_()) return;
        if (ownerId(servant).filter(player.m_20148_()::equals).isEmpty()) {
            player.m_5661_(Component.m_237115_("message.imode.necromancy.servant_unauthorized").m_130940_(ChatFormatting.RED), true);
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
            return;
        }
        CompoundTag playerData = player.getPersistentData();
        long now = player.m_9236_().m_46467_();
        // A second sneak-click on the same servant within the window confirms the dismissal.
        if (playerData.m_128403_(DISMISS_TARGET_TAG)
                && playerData.m_128342_(DISMISS_TARGET_TAG).equals(servant.m_20148_())
                && playerData.m_128454_(DISMISS_UNTIL_TAG) >= now) {
            // Safe-dismiss is set before removal so onLivingDeath and the creeper handler treat
            // this servant as gone for good.
            servant.getPersistentData().m_128379_("iModeNecromancySafeDismiss", true);
            servant.getPersistentData().m_128379_("iModeNecromancyNoLoot", true);
            NecromancyRitualManager.markDestroyed((ServerLevel) servant.m_9236_(), servant);
            servant.m_146870_();
            player.m_5661_(Component.m_237115_("message.imode.necromancy.servant_dismissed").m_130940_(ChatFormatting.DARK_PURPLE), true);
        } else {
            playerData.m_128362_(DISMISS_TARGET_TAG, servant.m_20148_());
            playerData.m_128356_(DISMISS_UNTIL_TAG, now + 100L);
            player.m_5661_(Component.m_237115_("message.imode.necromancy.servant_dismiss_confirm").m_130940_(ChatFormatting.GRAY), true);
        }
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void blockRaisedUtilityInteractions(PlayerInteractEvent.EntityInteract event) {
        if (event.isCanceled()) return;
        if (!(event.getTarget() instanceof LivingEntity target) || !NecromancyServantData.isNecromanticBody(target)) return;
        if (event.getItemStack().m_150930_(ModItems.DEATH_KNELL.get()) || event.getItemStack().m_150930_(ModItems.BINDING_NEEDLE.get())) {
            return;
        }
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.CONSUME);
        if (!event.getLevel().m_5776_() && event.getEntity() instanceof ServerPlayer player) {
            player.m_5661_(Component.m_237113_("A raised body cannot be used as livestock, storage, or a mount.").m_130940_(ChatFormatting.DARK_GRAY), true);
        }
    }

    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof LivingEntity target) || !NecromancyServantData.isServantCombatant(target)) return;
        CompoundTag data = target.getPersistentData();
        String bodyType = data.m_128461_("iModeNecromancyBodyType");
        if (bodyType.isBlank() && target instanceof Vex) {
            bodyType = "vex";
        }
        IModeNetworking.sendToPlayer(player, new NecromancyVisualS2CPacket(target.m_19879_(), true, bodyType));
    }

    @SubscribeEvent
    public static void onStopTracking(PlayerEvent.StopTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getTarget() instanceof LivingEntity target)) return;
        IModeNetworking.sendToPlayer(player, new NecromancyVisualS2CPacket(target.m_19879_(), false, ""));
    }

    @SubscribeEvent
    public static void syncOnLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NecromancyRitualManager.syncPlayer(player);
        }
    }

    @SubscribeEvent
    public static void syncOnRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NecromancyRitualManager.syncPlayer(player);
        }
    }

    @SubscribeEvent
    public static void syncOnDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            NecromancyRitualManager.syncPlayer(player);
        }
    }

    /**
     * Servants more than 48 blocks away (squared distance over 2304) teleport to the owner.
     * Otherwise the mob targets whatever threatens the owner (m_21188_) first, then what the owner
     * attacked (m_21214_), and only then walks back if more than 10 blocks away and its navigation
     * passes m_26571_.
     */
    private static void tickOwnedServant(ServerLevel level, Mob mob, ServerPlayer owner) {
        if (mob.m_20280_(owner) > 48.0D * 48.0D) {
            teleportNearOwner(level, mob, owner);
            return;
        }
        LivingEntity ownerTarget = owner.m_21214_();
        LivingEntity ownerThreat = owner.m_21188_();
        if (ownerThreat != null && ownerThreat.m_6084_() && isValidServantTarget(mob, ownerThreat)) {
            if (mob.m_5448_() != ownerThreat) {
                mob.m_6710_(ownerThreat);
            }
            return;
        }
        if (ownerTarget != null && ownerTarget.m_6084_() && isValidServantTarget(mob, ownerTarget)) {
            if (mob.m_5448_() != ownerTarget) {
                mob.m_6710_(ownerTarget);
            }
            return;
        }
        if (mob.m_20280_(owner) > 10.0D * 10.0D && mob.m_21573_().m_26571_()) {
            mob.m_21573_().m_5624_(owner, 1.08D);
        }
    }

    private static void maybeSpawnAmbientServantParticles(ServerLevel level, LivingEntity entity, CompoundTag data) {
        // The interval is 20 plus the absolute value of the UUID hash modulo 11, between 20 and 30
        // ticks, so servants do not all emit particles on the same tick.
        int interval = 20 + Math.abs(entity.m_20148_().hashCode() % 11);
        if (entity.f_19797_ % interval != 0) return;
        NecromancyServantData.Personality personality = NecromancyServantData.Personality.byId(data.m_128461_("iModeNecromancyPersonality"));
        ParticleOptions particle = switch (personality) {
            case DISCIPLINED -> ParticleTypes.f_123745_;
            case TIMID -> ParticleTypes.f_123762_;
            case CUNNING -> ParticleTypes.f_123771_;
            case BLOODTHIRSTY -> ParticleTypes.f_123798_;
            case NEUTRAL -> ParticleTypes.f_123746_;
        };
        level.m_8767_(particle, entity.m_20185_(), entity.m_20227_(0.65D), entity.m_20189_(), 1, 0.12D, 0.18D, 0.12D, 0.006D);
    }

    private static void teleportNearOwner(ServerLevel level, Mob mob, ServerPlayer owner) {
        // Tries up to 32 random columns within 4 blocks of the owner on each axis and, in each
        // column, heights from 3 above to 3 below. A spot needs a ground block whose top face is
        // sturdy, and both the spot and the block above it must pass m_60795_. If no spot is
        // found, the mob stays where it is.
        BlockPos origin = owner.m_20183_();
        for (int attempt = 0; attempt < 32; attempt++) {
            int dx = level.f_46441_.m_188503_(9) - 4;
            int dz = level.f_46441_.m_188503_(9) - 4;
            BlockPos pos = origin.m_7918_(dx, 0, dz);
            for (int dy = 3; dy >= -3; dy--) {
                BlockPos check = pos.m_7918_(0, dy, 0);
                BlockState ground = level.m_8055_(check.m_7495_());
                if (!ground.m_60783_(level, check.m_7495_(), Direction.UP)) continue;
                if (!level.m_8055_(check).m_60795_() || !level.m_8055_(check.m_7494_()).m_60795_()) continue;
                mob.m_7678_(check.m_123341_() + 0.5D, check.m_123342_(), check.m_123343_() + 0.5D, mob.m_146908_(), mob.m_146909_());
                mob.m_21573_().m_26573_();
                return;
            }
        }
    }

    /**
     * Both public checks use the same internal rules.
     */
    public static boolean isValidServantTarget(LivingEntity attacker, LivingEntity target) {
        return isValidServantTargetInternal(attacker, target);
    }

    public static boolean isValidCommandedServantTarget(LivingEntity attacker, LivingEntity target) {
        return isValidServantTargetInternal(attacker, target);
    }

    /**
     * The basic rules reject null, self, dead, other-level and spirit targets. With an owner, it
     * also rejects the owner player, the owner's servant combatants and familiars, and anything
     * the owner, if online, passes m_7307_ for. An ownerless servant may target anything that
     * passes the basic rules.
     */
    private static boolean isValidServantTargetInternal(LivingEntity attacker, LivingEntity target) {
        if (target == null || target == attacker || !target.m_6084_()) return false;
        if (target.m_9236_() != attacker.m_9236_()) return false;
        if (SpiritInteractionHelper.isSpiritOrGhost(target)) return false;
        Optional<UUID> owner = ownerId(attacker);
        if (owner.isPresent()) {
            UUID ownerUuid = owner.get();
            if (target instanceof Player && target.m_20148_().equals(ownerUuid)) return false;
            if (NecromancyServantData.isServantCombatant(target) && NecromancyServantData.isOwnedBy(target, ownerUuid)) return false;
            if (FamiliarData.isFamiliar(target) && FamiliarData.getEntityOwnerId(target).filter(ownerUuid::equals).isPresent()) return false;
            if (attacker.m_9236_() instanceof ServerLevel level) {
                ServerPlayer ownerPlayer = level.m_7654_().m_6846_().m_11259_(ownerUuid);
                if (ownerPlayer != null && ownerPlayer.m_7307_(target)) return false;
            }
        }
        return true;
    }

    /**
     * Empty when the owner tag is missing; the stored UUID otherwise.
     */
    private static Optional<UUID> ownerId(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_("iModeNecromancyOwner") ? Optional.of(data.m_128342_("iModeNecromancyOwner")) : Optional.empty();
    }
}
