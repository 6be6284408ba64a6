/*
 * Runs server-side world rules for the "imode" mod's creatures. When a holy knight joins a level
 * it spawns its paired healer once and, if the knight is a necromancy servant, ties that healer to
 * the same expiry. Several hurt and targeting handlers keep angels, celestial healers and healer
 * gnomes out of combat. A once-per-second pass around each player spreads corruption from evil
 * spirits to animals, lets corrupted animals bite, steers idle evil mobs toward holy targets, and
 * turns cooked meat dropped near a barbarian into temporary loyalty that later expires. The
 * barbarian loyalty state lives only in these persistent-data keys, so the feeding and expiry
 * loops must agree on them.
 */
package com.nortevia.event;

import com.nortevia.entity.AngelEntity;
import com.nortevia.entity.BarbarianEntity;
import com.nortevia.entity.CelestialHealerEntity;
import com.nortevia.entity.CelestialKnightEntity;
import com.nortevia.entity.EvilSpiritEntity;
import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.PlayerCloneEntity;
import com.nortevia.entity.SacredHolyKnightEntity;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModEntities;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.SpellDamageScaling;

import java.util.Comparator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class IModeGameplayEvents {
    /**
     * Marks an animal as corrupted; it is set near evil spirits and is never cleared here, so a
     * corrupted animal stays hostile for good.
     */
    private static final String EVIL_ANIMAL = "iModeEvilAnimal";
    /**
     * UUID of the player a fed barbarian follows; its presence also stops further feeding and
     * picks out the barbarians checked for expiry.
     */
    private static final String BARBARIAN_TEMP_OWNER = "iModeTemporaryBarbarianOwner";
    /**
     * Game time at which the barbarian's loyalty ends, checked by the expiry loop.
     */
    private static final String BARBARIAN_TEMP_UNTIL = "iModeTemporaryBarbarianUntil";
    private static final String BARBARIAN_MEAT_COUNT = "iModeThrownMeatCount";
    private static final String BARBARIAN_MEAT_NEEDED = "iModeThrownMeatNeeded";

    private IModeGameplayEvents() {
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Only the two knight types go past the chain below; each is paired with its own healer
        // type and body-type label.
        Mob knight;
        Mob healer;
        String healerBodyType;
        if (event.getEntity() instanceof SacredHolyKnightEntity sacredKnight) {
            knight = sacredKnight;
            healer = ModEntities.ANGEL.get().m_20615_(level);
            healerBodyType = "angel";
        } else if (event.getEntity() instanceof CelestialKnightEntity celestialKnight) {
            knight = celestialKnight;
            healer = ModEntities.CELESTIAL_HEALER.get().m_20615_(level);
            healerBodyType = "celestial_healer";
        } else {
            return;
        }

        // A knight loaded again from a save keeps this flag, so its healer is spawned only the
        // first time it joins.
        if (knight.getPersistentData().m_128471_("iModeSpawnedAngel")) {
            return;
        }

        // The flag is set before the null check, so a knight whose healer could not be made is not
        // retried on a later join.
        knight.getPersistentData().m_128379_("iModeSpawnedAngel", true);
        if (knight instanceof CelestialKnightEntity) {
            knight.getPersistentData().m_128379_("iModeKnightAngelSupportSpawned", true);
        }
        if (healer == null) {
            return;
        }

        // Puts the healer 1.5 blocks off on both horizontal axes and half a block up, facing the
        // same way as the knight.
        healer.m_7678_(knight.m_20185_() + 1.5, knight.m_20186_() + 0.5, knight.m_20189_() + 1.5, knight.m_146908_(), 0.0f);
        // A knight raised as a necromancy servant brings its healer along under the same deadline.
        if (com.nortevia.necromancy.NecromancyServantData.isServantCombatant(knight)) {
            // The healer expires at the later of the knight's two stored times. For example,
            // deadline 1000, final march 1200 and now 1500 give 1200, which has passed, so the
            // fallback of 1900 is used.
            long now = level.m_46467_();
            long expiresAt = Math.max(
                    knight.getPersistentData().m_128454_("iModeNecromancyDeadline"),
                    knight.getPersistentData().m_128454_("iModeNecromancyFinalMarchUntil")
            );
            if (expiresAt <= now) {
                expiresAt = now + 400;
            }
            com.nortevia.necromancy.NecromancyServantData.markServantMinion(healer, knight, expiresAt);
            healer.getPersistentData().m_128359_("iModeNecromancyBodyType", healerBodyType);
        }
        level.m_7967_(healer);
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Off-hand events are ignored, so each click is handled once.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }
        Player player = event.getEntity();
        ItemStack held = player.m_21205_();

        // Any main-hand use on a barbarian is cancelled whatever is held; the held item only picks
        // which notice is shown.
        if (event.getTarget() instanceof BarbarianEntity) {
            if (!player.m_9236_().m_5776_()) {
                if (held.m_150930_(ModItems.CONTRACT.get())) {
                    player.m_5661_(Component.m_237113_("Barbarian contracts were removed. Use the current wall-contract system.")
                            .m_130940_(net.minecraft.ChatFormatting.RED), true);
                } else if (isCookedMeat(held)) {
                    player.m_5661_(Component.m_237113_("Drop cooked meat near the barbarian to earn temporary loyalty.")
                            .m_130940_(net.minecraft.ChatFormatting.YELLOW), true);
                }
            }
            event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().m_5776_()));
            event.setCanceled(true);
            return;
        }

        // For the two knight types, only a held contract is cancelled; other interactions go
        // through unchanged.
        if (!(event.getTarget() instanceof SacredHolyKnightEntity)
                && !(event.getTarget() instanceof CelestialKnightEntity)) {
            return;
        }
        if (!held.m_150930_(ModItems.CONTRACT.get())) {
            return;
        }
        if (!player.m_9236_().m_5776_()) {
            player.m_5661_(Component.m_237113_("Holy Knight contracts were removed. Use wall contracts now.")
                    .m_130940_(net.minecraft.ChatFormatting.RED), true);
        }
        event.setCancellationResult(InteractionResult.m_19078_(player.m_9236_().m_5776_()));
        event.setCanceled(true);
    }

    /**
     * Highest priority cancels a healer's attack before any other listener acts on it.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventNonCombatHealerAttack(LivingAttackEvent event) {
        LivingEntity attacker = resolveLivingAttacker(event.getSource());
        if (isNonCombatHealer(attacker)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventNonCombatHealerTarget(LivingChangeTargetEvent event) {
        // A change with no new target is let through, so clearing a healer's target still works.
        if (!isNonCombatHealer(event.getEntity()) || event.getNewTarget() == null) {
            return;
        }
        event.setCanceled(true);
        if (event.getEntity() instanceof Mob mob) {
            // Besides cancelling, the mob's current target is cleared and its aggressive flag is
            // set false, so a target it already had is also dropped.
            mob.m_6710_(null);
            mob.m_21561_(false);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity resolvedAttacker = resolveLivingAttacker(event.getSource());
        // Damage from a healer is cancelled and zeroed here, early, so later listeners see no
        // damage.
        if (isNonCombatHealer(resolvedAttacker)) {
            event.setCanceled(true);
            event.setAmount(0.0f);
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        LivingEntity damaged = event.getEntity();
        // A direct player hit counts first; otherwise the spell scaling helper may name the
        // casting player.
        ServerPlayer player = attacker instanceof ServerPlayer directPlayer
                ? directPlayer
                : com.nortevia.spell.SpellDamageScaling.playerSpellCaster(event.getSource());
        if (player != null) {
            // Stores the UUID of the entity the player last hurt, overwriting any earlier one.
            player.getPersistentData().m_128362_("iModeLastDamagedTarget", damaged.m_20148_());
        }
    }

    /**
     * Runs last and also receives cancelled events, so healer damage is cancelled and zeroed again
     * even if a listener in between undid the earlier cancel.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void finalizeNonCombatHealerDamage(LivingHurtEvent event) {
        if (isNonCombatHealer(resolveLivingAttacker(event.getSource()))) {
            event.setCanceled(true);
            event.setAmount(0.0f);
        }
    }

    private static boolean isNonCombatHealer(Entity entity) {
        return entity instanceof AngelEntity
                || entity instanceof CelestialHealerEntity
                || entity instanceof HealerGnomeEntity;
    }

    /**
     * Checks in order: the causing entity if it is living, then the owner of a projectile that
     * hit, then the direct entity if it is living; otherwise it returns null.
     */
    private static LivingEntity resolveLivingAttacker(DamageSource source) {
        if (source.m_7639_() instanceof LivingEntity living) {
            return living;
        }
        if (source.m_7640_() instanceof Projectile projectile && projectile.m_19749_() instanceof LivingEntity owner) {
            return owner;
        }
        return source.m_7640_() instanceof LivingEntity sourceLiving ? sourceLiving : null;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
    }

    @SubscribeEvent
    public static void onLevelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        // Runs once per second.
        if (level.m_46467_() % 20L != 0L) {
            return;
        }

        // Each player's 96-block box is handled in turn, so entities inside several boxes are
        // visited once per box on the same pass.
        for (ServerPlayer nearbyPlayer : level.m_6907_()) {
            AABB activeArea = nearbyPlayer.m_20191_().m_82400_(96.0);
            // Every living spirit marks all living animals within 30 blocks of it.
            for (EvilSpiritEntity spirit : level.m_6443_(EvilSpiritEntity.class, activeArea, LivingEntity::m_6084_)) {
                AABB corruptionArea = spirit.m_20191_().m_82400_(30.0);
                for (Animal animal : level.m_6443_(Animal.class, corruptionArea, LivingEntity::m_6084_)) {
                    animal.getPersistentData().m_128379_(EVIL_ANIMAL, true);
                }
            }

            for (Animal animal : level.m_6443_(Animal.class, activeArea, candidate -> candidate.getPersistentData().m_128471_(EVIL_ANIMAL))) {
                // The animal attacks on every other pass, counted by the seconds of its own age,
                // so roughly every other second if it stays in range.
                if (animal.f_19797_ / 20 % 2 != 0) {
                    continue;
                }
                // The bite picks the first living non-evil entity within 3 blocks in list order,
                // not the nearest, for 2 damage.
                LivingEntity target = level.m_6443_(LivingEntity.class, animal.m_20191_().m_82400_(3.0),
                                e -> e != animal && e.m_6084_() && !MobAlignment.isEvil(e))
                        .stream()
                        .findFirst()
                        .orElse(null);
                if (target != null) {
                    target.m_6469_(level.m_269111_().m_269425_(), 2.0f);
                }
            }

            for (Mob evilMob : level.m_6443_(Mob.class, activeArea, mob -> mob.m_6084_() && MobAlignment.isEvil(mob))) {
                // A mob that already has a living target keeps it.
                if (evilMob.m_5448_() != null && evilMob.m_5448_().m_6084_()) {
                    continue;
                }
                // Of the living angels, celestial healers and player clones within 18 blocks that
                // alignment allows it to target, the nearest one by squared distance is chosen.
                LivingEntity holyTarget = level.m_6443_(LivingEntity.class, evilMob.m_20191_().m_82400_(18.0),
                                holyCandidate -> holyCandidate.m_6084_()
                                        && (holyCandidate instanceof AngelEntity
                                                || holyCandidate instanceof CelestialHealerEntity
                                                || holyCandidate instanceof PlayerCloneEntity)
                                        && MobAlignment.canTarget(evilMob, holyCandidate))
                        .stream()
                        .min(Comparator.comparingDouble(evilMob::m_20280_))
                        .orElse(null);
                if (holyTarget != null) {
                    evilMob.m_6710_(holyTarget);
                }
            }

            // Cooked meat dropped near an untamed barbarian counts toward temporary loyalty.
            for (ItemEntity item : level.m_6443_(ItemEntity.class, activeArea, candidateItem -> isCookedMeat(candidateItem.m_32055_()))) {
                // Only a living, untamed barbarian within 5 blocks that has no temporary owner yet
                // can eat, so one under loyalty ignores further meat.
                BarbarianEntity barbarian = level.m_6443_(BarbarianEntity.class, item.m_20191_().m_82400_(5.0),
                                candidate -> candidate.m_6084_()
                                        && !candidate.isTamedAlly()
                                        && !candidate.getPersistentData().m_128403_(BARBARIAN_TEMP_OWNER))
                        .stream()
                        .findFirst()
                        .orElse(null);
                if (barbarian == null) {
                    continue;
                }
                // Loyalty goes to the nearest player within 12 blocks of the barbarian, not always
                // the player who threw the meat; with none in range the meat is left on the
                // ground.
                Player owner = level.m_45930_(barbarian, 12.0);
                if (owner == null) {
                    continue;
                }

                if (!barbarian.getPersistentData().m_128441_(BARBARIAN_MEAT_NEEDED)) {
                    // The goal is drawn once, 2 plus a random value, and stored so each later
                    // piece counts toward the same target.
                    barbarian.getPersistentData().m_128405_(BARBARIAN_MEAT_NEEDED, 2 + level.f_46441_.m_188503_(9));
                }
                int count = barbarian.getPersistentData().m_128451_(BARBARIAN_MEAT_COUNT) + 1;
                barbarian.getPersistentData().m_128405_(BARBARIAN_MEAT_COUNT, count);
                // Each pass eats one item from the stack and removes the entity once the stack is
                // empty, so a stack of five takes five passes.
                item.m_32055_().m_41774_(1);
                if (item.m_32055_().m_41619_()) {
                    item.m_146870_();
                }

                if (count >= barbarian.getPersistentData().m_128451_(BARBARIAN_MEAT_NEEDED)) {
                    barbarian.getPersistentData().m_128362_(BARBARIAN_TEMP_OWNER, owner.m_20148_());
                    // 24000 ticks at 20 ticks a second is 1200 seconds, the 20 minutes in the
                    // message.
                    barbarian.getPersistentData().m_128356_(BARBARIAN_TEMP_UNTIL, level.m_46467_() + 24000L);
                    barbarian.tameFor(owner);
                    owner.m_5661_(Component.m_237113_("The barbarian fights for you for 20 minutes.")
                            .m_130940_(ChatFormatting.GREEN), true);
                } else {
                    owner.m_5661_(Component.m_237113_("The barbarian eats the meat: " + count + "/"
                            + barbarian.getPersistentData().m_128451_(BARBARIAN_MEAT_NEEDED))
                            .m_130940_(ChatFormatting.YELLOW), true);
                }
            }

            for (BarbarianEntity barbarian : level.m_6443_(BarbarianEntity.class, activeArea,
                    candidate -> candidate.m_6084_() && candidate.getPersistentData().m_128403_(BARBARIAN_TEMP_OWNER))) {
                // When loyalty has run out, the owner, timing and meat keys are all removed, so
                // the barbarian can be fed again from zero with a freshly drawn goal.
                if (level.m_46467_() > barbarian.getPersistentData().m_128454_(BARBARIAN_TEMP_UNTIL)) {
                    barbarian.getPersistentData().m_128473_("iModeBarbarianAllyOwner");
                    barbarian.getPersistentData().m_128473_(BARBARIAN_TEMP_OWNER);
                    barbarian.getPersistentData().m_128473_(BARBARIAN_TEMP_UNTIL);
                    barbarian.getPersistentData().m_128473_(BARBARIAN_MEAT_COUNT);
                    barbarian.getPersistentData().m_128473_(BARBARIAN_MEAT_NEEDED);
                    barbarian.m_6710_(null);
                }
            }

            // Named rabbits whose name matches this exact string get the flag set true and, when
            // their age is a multiple of 10 on a pass, a few particles.
            for (Rabbit rabbit : level.m_6443_(Rabbit.class, activeArea,
                    candidateRabbit -> candidateRabbit.m_8077_()
                            && "Mahou".equals(candidateRabbit.m_7755_().getString()))) {
                rabbit.m_146915_(true);
                if (rabbit.f_19797_ % 10 == 0) {
                    level.m_8767_(ParticleTypes.f_123810_, rabbit.m_20185_(), rabbit.m_20186_() + 0.5,
                            rabbit.m_20189_(), 4, 0.25, 0.25, 0.25, 0.02);
                }
            }
        }
    }

    /**
     * True for any of seven fixed item types; used both for the interact notice and to pick the
     * dropped items the loyalty loop counts.
     */
    private static boolean isCookedMeat(ItemStack stack) {
        return stack.m_150930_(Items.f_42580_)
                || stack.m_150930_(Items.f_42486_)
                || stack.m_150930_(Items.f_42659_)
                || stack.m_150930_(Items.f_42582_)
                || stack.m_150930_(Items.f_42698_)
                || stack.m_150930_(Items.f_42530_)
                || stack.m_150930_(Items.f_42531_);
    }
}
