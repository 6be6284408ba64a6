/*
 * Runs the server-side rules for familiar mobs, which are bound to a player through a charm item.
 * It limits each player to one charm, handles the owner's clicks (stay toggle, storage), turns the
 * charm into a dead charm when the familiar dies, filters damage and targeting, and awards
 * familiar XP. A per-tick handler drives movement: aquatic swimming, shulker relocation, fox item
 * fetching, steering away from danger, and follow or stay behaviour. State lives in each entity's
 * persistent NBT (stay flag and position, carried fox item, shulker retry time, loot flags) and in
 * the player's persistent data for the message cooldown. Every subscribed handler returns at once
 * when familiars are disabled in the mode features.
 */
package com.nortevia.familiar;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.MobAlignment;
import com.nortevia.entity.SpiritInteractionHelper;

import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Dolphin;
import net.minecraft.world.entity.animal.Pufferfish;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.animal.TropicalFish;
import net.minecraft.world.entity.animal.Turtle;
import net.minecraft.world.entity.animal.frog.Tadpole;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingExperienceDropEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class FamiliarEvents {
    /**
     * Persistent-data key on a fox familiar holding the saved stack it carries. The key's presence
     * alone switches the fox from searching to delivering.
     */
    private static final String FOX_CARRIED_ITEM_TAG = "iModeFamiliarFoxCarriedItem";
    /**
     * Player persistent-data key holding the game time until which the one-charm warning stays
     * suppressed.
     */
    private static final String CHARM_LIMIT_MESSAGE_UNTIL_TAG = "iModeFamiliarCharmLimitMessageUntil";
    /**
     * Distance from the owner, in blocks, beyond which a following familiar teleports back. It is
     * compared squared (48² = 2304).
     */
    private static final double FOLLOW_TELEPORT_DISTANCE = 48.0;
    /**
     * Distance from the saved stay block beyond which a staying familiar teleports back. It is
     * compared squared (26² = 676).
     */
    private static final double STAY_TELEPORT_DISTANCE = 26.0;
    /**
     * Shulker persistent-data key holding the earliest game time of its next relocation attempt.
     */
    private static final String SHULKER_MOVE_RETRY_TAG = "iModeFamiliarShulkerMoveRetry";

    private FamiliarEvents() {
    }

    /**
     * Cancelling the fall event means a familiar never takes fall damage, however far it drops.
     */
    @SubscribeEvent
    public static void preventFamiliarFallDamage(LivingFallEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (FamiliarData.isFamiliar(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs once a second on the server, at the end of the player tick. It scans the inventory in
     * slot order. The first charm stack found is kept but trimmed to one, and every later charm
     * stack is dropped at the player's feet. Example: a stack of 3 in slot 2 plus a single charm
     * in slot 7 leaves 1 in slot 2, drops a stack of 2, and drops the slot-7 charm.
     */
    @SubscribeEvent
    public static void enforceOneFamiliarCharm(TickEvent.PlayerTickEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END
                || event.player.m_9236_().m_5776_()
                || event.player.f_19797_ % 20 != 0
                || !(event.player instanceof ServerPlayer player)
                || mayCarryMultipleFamiliarCharms(player)) {
            return;
        }

        boolean keptOne = false;
        boolean droppedAny = false;
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!FamiliarData.isCharm(stack)) {
                continue;
            }
            if (!keptOne) {
                keptOne = true;
                if (stack.m_41613_() > 1) {
                    // The copy is taken before the original is shrunk, so it can receive count
                    // minus one. Shrinking first would lose the surplus.
                    ItemStack extra = stack.m_41777_();
                    extra.m_41764_(stack.m_41613_() - 1);
                    stack.m_41764_(1);
                    dropExtraCharm(player, extra);
                    droppedAny = true;
                }
                // The kept stack must not fall through to the removal below.
                continue;
            }

            // A copy is dropped because the slot is then overwritten with the empty stack.
            dropExtraCharm(player, stack.m_41777_());
            player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            droppedAny = true;
        }

        // The inventory is marked changed and the rate-limited message is sent only when something
        // was actually dropped.
        if (droppedAny) {
            player.m_150109_().m_6596_();
            sendCharmLimitMessage(player);
        }
    }

    /**
     * Only main-hand clicks count, because the interact event fires once per hand. The order of
     * checks matters. Non-owners are stopped only when sneaking or when the familiar has storage.
     * An owner who sneaks toggles stay mode. An owner clicking a familiar with storage opens it,
     * but only with the matching bound charm in the inventory.
     */
    @SubscribeEvent
    public static void onFamiliarInteract(PlayerInteractEvent.EntityInteract event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND || !(event.getTarget() instanceof LivingEntity familiar)) {
            return;
        }
        if (!FamiliarData.isFamiliar(familiar)) {
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The check is true when the familiar has no owner id or a different one, so an unowned
        // familiar is also treated as not the player's.
        if (FamiliarData.getEntityOwnerId(familiar).filter(player.m_20148_()::equals).isEmpty()) {
            // A plain click by a non-owner on a familiar without storage returns without
            // cancelling, so the normal vanilla interaction still runs.
            if (event.getEntity().m_6144_() || FamiliarStorageData.storageSlots(familiar) > 0) {
                player.m_5661_(Component.m_237113_("This familiar is not bound to you.").m_130940_(ChatFormatting.RED), true);
                event.setCancellationResult(InteractionResult.CONSUME);
                event.setCanceled(true);
            }
            return;
        }

        if (event.getEntity().m_6144_()) {
            toggleStayMode(player, familiar);
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
            return;
        }

        int slots = FamiliarStorageData.storageSlots(familiar);
        // Familiars with no storage slots fall through to the vanilla interaction.
        if (slots <= 0) {
            return;
        }
        // The charm id stored on the entity is used to find the same charm in the player's
        // inventory.
        Optional<ItemStack> charm = FamiliarData.getEntityCharmId(familiar)
                .flatMap(id -> FamiliarData.findMatchingCharm(player, id));
        if (charm.isEmpty() || !FamiliarData.isBoundCharm(charm.get())) {
            player.m_5661_(Component.m_237113_("The matching familiar charm must be in your inventory.").m_130940_(ChatFormatting.RED), true);
            event.setCancellationResult(InteractionResult.CONSUME);
            event.setCanceled(true);
            return;
        }

        // The entity's storage is copied onto the charm first. The storage then opens with both
        // the familiar and that charm.
        FamiliarStorageData.copyEntityStorageToCharm(charm.get(), familiar);
        FamiliarStorageData.openStorage(player, familiar, charm.get());
        event.setCancellationResult(InteractionResult.CONSUME);
        event.setCanceled(true);
    }

    /**
     * When a familiar enters a server level and its owner is online but no longer holds a matching
     * active charm, any fox item is dropped at the owner and the familiar is removed. Otherwise
     * progress data and scaling are applied and particles are shown. A familiar whose owner is
     * offline is kept.
     */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof LivingEntity familiar) || !FamiliarData.isFamiliar(familiar)) {
            return;
        }

        if (familiar.m_9236_() instanceof ServerLevel level) {
            ServerPlayer owner = FamiliarData.getOnlineOwner(familiar);
            // A null owner (offline) skips the charm check, so familiars of offline owners survive
            // loading.
            if (owner != null && !FamiliarData.hasMatchingActiveCharm(owner, familiar)) {
                dropCarriedFetchItem(familiar, owner);
                FamiliarData.safeDiscard(familiar);
                return;
            }

            FamiliarProgress.ensureEntityProgress(familiar);
            FamiliarProgress.applyActiveScaling(familiar);
            level.m_8767_(ParticleTypes.f_123809_, familiar.m_20185_(), familiar.m_20227_(0.5), familiar.m_20189_(), 12, 0.25, 0.25, 0.25, 0.02);
        }
        // This sits outside the server-level check, so persistence is requested on both the client
        // and the server copies of the mob.
        if (familiar instanceof Mob mob) {
            mob.m_21530_();
        }
    }

    /**
     * HIGHEST priority sets the flags before other death listeners run. A non-familiar death
     * awards familiar XP. A familiar's death drops its fox item, flags it for no loot, and swaps
     * the owner's matching charm for a dead charm. The dead charm falls at the body instead when
     * there is no charm id, the owner is offline, or the swap fails.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        LivingEntity dead = event.getEntity();
        if (FamiliarData.isFamiliar(dead)) {
            // The flag is set first, so it is present even on the paths that return early below.
            dead.getPersistentData().m_128379_("iModeNoWanderingSpiritSpawn", true);
        }
        Entity killer = event.getSource().m_7639_();
        if (killer instanceof LivingEntity livingKiller && FamiliarData.isFamiliar(livingKiller)) {
            // suppressFamiliarDrops and suppressFamiliarExperience read this flag, so anything
            // killed by a familiar drops no loot and no experience.
            dead.getPersistentData().m_128379_("iModeKilledByFamiliar", true);
        }
        if (!FamiliarData.isFamiliar(dead) && dead.m_9236_() instanceof ServerLevel level) {
            // Only deaths of non-familiars feed familiar XP. A familiar killing another familiar
            // gains nothing here.
            awardFamiliarDeathXp(level, dead, killer);
        }
        if (!FamiliarData.isFamiliar(dead) || !(dead.m_9236_() instanceof ServerLevel level)) {
            return;
        }

        ServerPlayer onlineOwner = FamiliarData.getOnlineOwner(dead);
        dropCarriedFetchItem(dead, onlineOwner);
        dead.getPersistentData().m_128379_("iModeFamiliarNoLoot", true);
        // This default dead charm is built from the entity alone and is used when the owner's
        // charm cannot be found.
        ItemStack deadCharm = FamiliarData.makeDeadCharmFromEntity(dead);
        Optional<UUID> maybeCharmId = FamiliarData.getEntityCharmId(dead);
        if (maybeCharmId.isPresent()) {
            UUID charmId = maybeCharmId.get();
            ServerPlayer owner = FamiliarData.getEntityOwnerId(dead)
                    .map(id -> level.m_7654_().m_6846_().m_11259_(id))
                    .orElse(null);
            if (owner != null) {
                // If the owner still holds the source charm, the entity's state is written into it
                // first and the dead charm is built from it. This carries the charm's own data
                // over.
                ItemStack sourceCharm = FamiliarData.findMatchingCharm(owner, charmId).orElse(ItemStack.f_41583_);
                if (!sourceCharm.m_41619_()) {
                    FamiliarData.updateStoredEntityFromEntity(sourceCharm, dead);
                    deadCharm = FamiliarData.makeDeadCharmFromBound(sourceCharm);
                }
                // The summoned marker is cleared on whichever dead charm was chosen.
                FamiliarData.clearSummoned(deadCharm);
                if (FamiliarData.replaceMatchingCharm(owner, charmId, deadCharm)) {
                    owner.m_5661_(Component.m_237113_("Your familiar fell. The charm went cold.").m_130940_(ChatFormatting.DARK_PURPLE), false);
                    // A successful swap returns, so no second charm is spawned on the ground.
                    return;
                }
            }
        }

        // Fallback: the dead charm pops out as an item at the body's block position.
        Block.m_49840_(level, dead.m_20183_(), deadCharm);
    }

    /**
     * LOWEST priority clears the list after other listeners have added their drops.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressFamiliarDrops(LivingDropsEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (event.getEntity().getPersistentData().m_128471_("iModeFamiliarNoLoot")
                || event.getEntity().getPersistentData().m_128471_("iModeKilledByFamiliar")) {
            event.getDrops().clear();
        }
    }

    /**
     * LOWEST priority zeroes the experience after other listeners have changed it.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suppressFamiliarExperience(LivingExperienceDropEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (event.getEntity().getPersistentData().m_128471_("iModeFamiliarNoLoot")
                || event.getEntity().getPersistentData().m_128471_("iModeKilledByFamiliar")) {
            event.setDroppedExperience(0);
        }
    }

    /**
     * Cancelling the attack stops the hit before damage is computed. onLivingHurt repeats the same
     * check for hurt events.
     */
    @SubscribeEvent
    public static void preventFriendlyFamiliarDamage(LivingAttackEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        if (attacker instanceof LivingEntity livingAttacker && shouldBlockDamage(livingAttacker, event.getEntity())) {
            event.setCanceled(true);
        }
    }

    /**
     * The order of steps matters. Blocked friendly damage returns at once. A familiar victim gets
     * its incoming damage reduced. A familiar attacker earns XP. A hurt owner rallies nearby
     * familiars and returns. A hurt familiar either flees or strikes back. Finally, an owner
     * hitting something alive rallies familiars against it.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        Entity attacker = event.getSource().m_7639_();
        LivingEntity victim = event.getEntity();

        if (attacker instanceof LivingEntity livingAttacker && shouldBlockDamage(livingAttacker, victim)) {
            event.setCanceled(true);
            // The amount is zeroed as well as cancelled, so a listener that ignores cancellation
            // still applies no damage.
            event.setAmount(0.0F);
            return;
        }

        if (FamiliarData.isFamiliar(victim)) {
            event.setAmount(FamiliarProgress.reduceIncomingDamage(victim, event.getSource(), event.getAmount()));
        }

        if (attacker instanceof LivingEntity familiarAttacker
                && FamiliarData.isFamiliar(familiarAttacker)
                && victim.m_6084_()
                && !FamiliarData.isFamiliar(victim)
                && familiarAttacker.f_19797_ % 20 == 0) {
            addXpAndSync(familiarAttacker, 1);
        }

        if (victim instanceof ServerPlayer owner && attacker instanceof LivingEntity threat) {
            commandNearbyFamiliars(owner, threat);
            // Returning here keeps the hurt-owner case out of the familiar and attacking-owner
            // branches below.
            return;
        }

        if (victim.m_9236_() instanceof ServerLevel && FamiliarData.isFamiliar(victim) && attacker instanceof LivingEntity attackerThreat && victim instanceof Mob familiarMob && isValidFamiliarTarget(familiarMob, attackerThreat)) {
            // Combat-avoiding familiars run about 5 blocks away from the attacker. The others take
            // it as their target.
            if (shouldAvoidCombat(familiarMob)) {
                moveAwayFrom(familiarMob, attackerThreat.m_20182_(), 1.12);
            } else {
                familiarMob.m_6710_(attackerThreat);
            }
            return;
        }

        if (attacker instanceof ServerPlayer attackingOwner && victim.m_6084_()) {
            commandNearbyFamiliars(attackingOwner, victim);
        }
    }

    /**
     * Cancels a familiar's switch to a target that isValidFamiliarTarget rejects: its owner, a
     * same-family familiar, a spirit, a spectator, a dead entity or itself. A null new target,
     * meaning the target is being cleared, is always allowed.
     */
    @SubscribeEvent
    public static void onTargetChange(LivingChangeTargetEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        LivingEntity attacker = event.getEntity();
        LivingEntity target = event.getNewTarget();
        if (target == null) {
            return;
        }
        if (FamiliarData.isFamiliar(attacker) && !isValidFamiliarTarget(attacker, target)) {
            event.setCanceled(true);
        }
    }

    /**
     * Runs each tick for every familiar mob on the server. Persistence, aquatic movement, tadpole
     * ageing and dropping invalid targets run even without the owner present. The rest needs the
     * owner online in the same level. It grants 12 XP every 600 ticks within 32 blocks (1024 =
     * 32²). Shulkers then branch off, and foxes fetch every tick. Every 10th tick, combat
     * avoidance, danger steering and then stay or follow logic run.
     */
    @SubscribeEvent
    public static void onFamiliarTick(LivingEvent.LivingTickEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        LivingEntity entity = event.getEntity();
        if (!(entity.m_9236_() instanceof ServerLevel level) || !FamiliarData.isFamiliar(entity) || !(entity instanceof Mob mob)) {
            return;
        }

        mob.m_21530_();
        boolean shulkerFamiliar = mob instanceof Shulker;
        // Shulkers are never treated as aquatic, even if the registry name matched.
        boolean aquatic = !shulkerFamiliar && isAquaticFamiliar(entity);
        if (aquatic) {
            tickAquaticMovement(level, mob);
        }
        if (entity instanceof Tadpole) {
            keepFamiliarTadpoleYoung(entity);
        }
        if (mob.m_5448_() != null && !isValidFamiliarTarget(mob, mob.m_5448_())) {
            mob.m_6710_(null);
        }

        ServerPlayer owner = FamiliarData.getOnlineOwner(entity);
        // An offline owner, or one in another dimension, skips all owner-relative behaviour.
        if (owner == null || owner.m_9236_() != level) {
            return;
        }
        FamiliarProgress.ensureEntityProgress(entity);
        FamiliarProgress.applyActiveScaling(entity);
        if (entity.f_19797_ % 600 == 0 && entity.m_20280_(owner) <= 1024.0) {
            addXpAndSync(entity, 12);
        }
        FamiliarExtraInventory.dropLegacyIfPresent(owner);
        if (shulkerFamiliar) {
            tickShulkerMovement(level, owner, (Shulker) mob);
            // Shulkers use their own relocation logic and skip danger steering and stay/follow.
            return;
        }
        Optional<FamiliarPassiveId> passive = FamiliarPassiveId.fromEntity(entity);
        if (passive.filter(id -> id == FamiliarPassiveId.FOX).isPresent()) {
            tickFoxFetch(level, owner, mob);
        }
        // The logic below runs only on every 10th tick.
        if (entity.f_19797_ % 10 != 0) {
            return;
        }

        // A combat-avoiding familiar with a target backs away from it and drops the target once it
        // is farther than 4 blocks (16 = 4²).
        boolean avoidCombat = passive.map(FamiliarEvents::shouldAvoidCombat).orElse(false);
        if (avoidCombat && mob.m_5448_() != null) {
            moveAwayFrom(mob, mob.m_5448_().m_20182_(), 1.05);
            if (mob.m_20280_(mob.m_5448_()) > 16.0) {
                mob.m_6710_(null);
            }
        }

        // Danger steering takes priority, so stay or follow logic is skipped on any tick where
        // danger is nearby.
        if (steerAwayFromDanger(level, mob, aquatic)) {
            return;
        }

        if (isStayMode(entity)) {
            tickStayMode(level, owner, mob, aquatic);
        } else {
            tickFollowMode(level, owner, mob, aquatic, passive.orElse(null));
        }
    }

    /**
     * The tag is removed before the empty check, so a stale empty entry never lingers. The stack
     * lands at the owner when one is given, otherwise at the familiar.
     */
    public static void dropCarriedFetchItem(LivingEntity familiar, ServerPlayer owner) {
        CompoundTag data = familiar.getPersistentData();
        if (!data.m_128441_(FOX_CARRIED_ITEM_TAG)) {
            return;
        }
        ItemStack carried = ItemStack.m_41712_(data.m_128469_(FOX_CARRIED_ITEM_TAG));
        data.m_128473_(FOX_CARRIED_ITEM_TAG);
        if (carried.m_41619_()) {
            return;
        }
        Entity dropAt = owner != null ? owner : familiar;
        Containers.m_18992_(dropAt.m_9236_(), dropAt.m_20185_(), dropAt.m_20186_(), dropAt.m_20189_(), carried);
    }

    /**
     * Flips the stay flag. Entering stay mode saves the current block as the stay point; leaving
     * removes all four keys. Navigation is stopped so the old path is not continued. If the owner
     * holds the matching charm, the entity is written back into it so the charm's stored copy
     * reflects the new mode.
     */
    private static void toggleStayMode(ServerPlayer owner, LivingEntity familiar) {
        CompoundTag data = familiar.getPersistentData();
        boolean staying = !data.m_128471_("iModeFamiliarStayMode");
        if (staying) {
            BlockPos stay = familiar.m_20183_();
            data.m_128379_("iModeFamiliarStayMode", true);
            data.m_128405_("iModeFamiliarStayX", stay.m_123341_());
            data.m_128405_("iModeFamiliarStayY", stay.m_123342_());
            data.m_128405_("iModeFamiliarStayZ", stay.m_123343_());
            owner.m_5661_(Component.m_237113_("Familiar will stay here.").m_130940_(ChatFormatting.AQUA), true);
        } else {
            data.m_128473_("iModeFamiliarStayMode");
            data.m_128473_("iModeFamiliarStayX");
            data.m_128473_("iModeFamiliarStayY");
            data.m_128473_("iModeFamiliarStayZ");
            owner.m_5661_(Component.m_237113_("Familiar will follow.").m_130940_(ChatFormatting.AQUA), true);
        }
        if (familiar instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        FamiliarData.getEntityCharmId(familiar)
                .flatMap(id -> FamiliarData.findMatchingCharm(owner, id))
                .ifPresent(charm -> FamiliarData.updateStoredEntityFromEntity(charm, familiar));
    }

    private static boolean mayCarryMultipleFamiliarCharms(ServerPlayer player) {
        return false;
    }

    /**
     * Cancels picking up a charm item whenever the player already has any charm, so the item stays
     * on the ground. The warning is rate-limited.
     */
    @SubscribeEvent
    public static void preventSecondFamiliarCharmPickup(EntityItemPickupEvent event) {
        if (!IModeFeatures.familiarsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)
                || player.m_9236_().m_5776_()
                || !FamiliarData.isCharm(event.getItem().m_32055_())
                || !hasAnyFamiliarCharm(player)) {
            return;
        }

        sendCharmLimitMessage(player);
        event.setCanceled(true);
    }

    private static boolean hasAnyFamiliarCharm(ServerPlayer player) {
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            if (FamiliarData.isCharm(player.m_150109_().m_8020_(slot))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Empty stacks are skipped, so nothing is spawned for a count of zero.
     */
    private static void dropExtraCharm(ServerPlayer player, ItemStack stack) {
        if (!stack.m_41619_()) {
            Containers.m_18992_(player.m_9236_(), player.m_20185_(), player.m_20186_(), player.m_20189_(), stack);
        }
    }

    /**
     * Rate-limits the warning to once per 60 game ticks. A missing key reads as 0, so the first
     * call always sends. Example: a send at time 1000 stores 1060. Calls up to 1059 are silent,
     * and the call at 1060 sends again.
     */
    private static void sendCharmLimitMessage(ServerPlayer player) {
        long now = player.m_284548_().m_46467_();
        CompoundTag data = player.getPersistentData();
        if (data.m_128454_(CHARM_LIMIT_MESSAGE_UNTIL_TAG) > now) {
            return;
        }
        data.m_128356_(CHARM_LIMIT_MESSAGE_UNTIL_TAG, now + 60L);
        player.m_5661_(Component.m_237113_("Only one Familiar Charm can be carried.").m_130940_(ChatFormatting.RED), true);
    }

    /**
     * A familiar killer gets the full XP. When a player made the kill, the XP goes to the closest
     * of that player's living familiars inside the player's box grown by 32 blocks that still has
     * a matching active charm. Any other killer, or none, gives no XP.
     */
    private static void awardFamiliarDeathXp(ServerLevel level, LivingEntity dead, Entity killer) {
        int xp = xpForDefeatedEntity(dead);
        if (killer instanceof LivingEntity familiarKiller && FamiliarData.isFamiliar(familiarKiller)) {
            addXpAndSync(familiarKiller, xp);
            return;
        }

        if (killer instanceof ServerPlayer owner) {
            level.m_6443_(LivingEntity.class, owner.m_20191_().m_82400_(32.0), familiar -> familiar.m_6084_()
                            && FamiliarData.isFamiliar(familiar)
                            && FamiliarData.getEntityOwnerId(familiar).filter(owner.m_20148_()::equals).isPresent()
                            && FamiliarData.hasMatchingActiveCharm(owner, familiar))
                    .stream()
                    .min(Comparator.comparingDouble(owner::m_20280_))
                    .ifPresent(familiar -> addXpAndSync(familiar, xp));
        }
    }

    /**
     * XP is 8 plus half the max health (rounded), plus 8 for enemies or evil mobs, clamped to
     * 8..80. Example: a hostile with max health 20 gives 8 + 10 + 8 = 26. Max health 200 gives 8 +
     * 100 = 108, capped to 80.
     */
    private static int xpForDefeatedEntity(LivingEntity dead) {
        float maxHealth = Math.max(1.0F, dead.m_21233_());
        int xp = 8 + Math.round(maxHealth * 0.5F);
        if (dead instanceof Enemy || MobAlignment.isEvil(dead)) {
            xp += 8;
        }
        return Math.max(8, Math.min(80, xp));
    }

    /**
     * Progress is copied into the owner's matching charm only when addXp reports a change and the
     * owner is online with that charm.
     */
    private static void addXpAndSync(LivingEntity familiar, int amount) {
        if (!FamiliarProgress.addXp(familiar, amount)) {
            return;
        }
        ServerPlayer owner = FamiliarData.getOnlineOwner(familiar);
        if (owner == null) {
            return;
        }
        FamiliarData.getEntityCharmId(familiar)
                .flatMap(id -> FamiliarData.findMatchingCharm(owner, id))
                .ifPresent(charm -> FamiliarProgress.copyEntityProgressToCharm(charm, familiar));
    }

    /**
     * Every 200 ticks, the full entity NBT is saved and checked. A positive Age is reset to 0,
     * which restarts the growth counter, and the entity is reloaded from the edited tag. The
     * familiar flag is set again after the reload.
     */
    private static void keepFamiliarTadpoleYoung(LivingEntity entity) {
        if (entity.f_19797_ % 200 != 0) {
            return;
        }
        CompoundTag tag = entity.m_20240_(new CompoundTag());
        if (tag.m_128451_("Age") > 0) {
            tag.m_128405_("Age", 0);
            entity.m_20258_(tag);
            entity.getPersistentData().m_128379_("iModeFamiliarEntity", true);
        }
    }

    /**
     * The shulker never walks or falls. It stays put while its target is within 18 blocks (324),
     * or while it is within the soft limit (8 blocks in stay mode, 10 when following) on a safe
     * attachment. Otherwise it relocates after a cooldown. Example: following 30 blocks away gives
     * 900, which is above 100 but within 2304, so it waits for the cooldown. At 50 blocks (2500),
     * the cooldown is skipped and the wider search is used.
     */
    private static void tickShulkerMovement(ServerLevel level, ServerPlayer owner, Shulker shulker) {
        shulker.m_21573_().m_26573_();
        shulker.m_20242_(true);
        shulker.f_19789_ = 0.0F;
        if (shulker.m_5448_() != null && shulker.m_20280_(shulker.m_5448_()) <= 324.0) {
            return;
        }

        long now = level.m_46467_();
        boolean stay = isStayMode(shulker);
        BlockPos center = stayPosition(shulker).orElse(owner.m_20183_());
        // In stay mode the distance is measured from the stay block, otherwise from the owner,
        // always squared.
        double desiredDistance = stay ? shulker.m_20183_().m_123331_(center) : shulker.m_20280_(owner);
        double softLimit = stay ? 8.0 : 10.0;
        double hardLimit = stay ? STAY_TELEPORT_DISTANCE : FOLLOW_TELEPORT_DISTANCE;
        if (desiredDistance <= softLimit * softLimit && isSafeShulkerAttachment(level, shulker.m_20183_(), shulker, owner)) {
            return;
        }

        // Relocation attempts wait for a cooldown unless the shulker is beyond the hard limit.
        CompoundTag data = shulker.getPersistentData();
        if (desiredDistance <= hardLimit * hardLimit && data.m_128454_(FamiliarEvents.SHULKER_MOVE_RETRY_TAG) > now) {
            return;
        }
        // The cooldown is set before searching, so a failed search also waits. nextInt(8) gives
        // 0..7, making the delay 18 to 25 ticks.
        data.m_128356_(FamiliarEvents.SHULKER_MOVE_RETRY_TAG, now + 18L + level.f_46441_.m_188503_(8));

        // The hard flag widens the search radius from 3..8 to 2..12 blocks.
        Optional<BlockPos> target = findShulkerAttachmentNear(level, center, shulker, owner, desiredDistance > hardLimit * hardLimit);
        if (target.isEmpty()) {
            return;
        }

        BlockPos pos = target.get();
        level.m_8767_(ParticleTypes.f_123760_, shulker.m_20185_(), shulker.m_20227_(0.5), shulker.m_20189_(), 18, 0.35, 0.35, 0.35, 0.08);
        // Particles appear at both the old and the new spot. Navigation is stopped again after the
        // teleport so no stale path resumes.
        shulker.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        shulker.m_21573_().m_26573_();
        level.m_8767_(ParticleTypes.f_123760_, shulker.m_20185_(), shulker.m_20227_(0.5), shulker.m_20189_(), 18, 0.35, 0.35, 0.35, 0.08);
        level.m_5594_(null, shulker.m_20183_(), SoundEvents.f_12418_, SoundSource.HOSTILE, 0.75F, 1.05F);
    }

    /**
     * Makes 44 random tries. Each picks a radius between min and max inclusive, then independent
     * horizontal offsets within ±radius (a square, not a circle) and a vertical offset of ±3. It
     * returns the first safe spot outside the owner's gaze. Otherwise it returns the last safe
     * spot that was in view, or empty.
     */
    private static Optional<BlockPos> findShulkerAttachmentNear(ServerLevel level, BlockPos center, Shulker shulker, ServerPlayer owner, boolean hard) {
        int min = hard ? 2 : 3;
        int max = hard ? 12 : 8;
        Optional<BlockPos> fallback = Optional.empty();
        for (int attempt = 0; attempt < 44; attempt++) {
            int radius = min + level.f_46441_.m_188503_(max - min + 1);
            BlockPos pos = center.m_7918_(
                    level.f_46441_.m_188503_(radius * 2 + 1) - radius,
                    level.f_46441_.m_188503_(7) - 3,
                    level.f_46441_.m_188503_(radius * 2 + 1) - radius);
            if (!isSafeShulkerAttachment(level, pos, shulker, owner)) {
                continue;
            }
            if (!isInOwnerEyeLine(level, owner, pos)) {
                return Optional.of(pos);
            }
            fallback = Optional.of(pos);
        }
        return fallback;
    }

    /**
     * A spot qualifies when it is loaded, more than 2 blocks above the build floor, free of danger
     * and fluid, and replaceable. It also needs at least one of its six neighbours to be loaded,
     * fluid-free, danger-free, and sturdy on the face pointing back at the spot.
     */
    private static boolean isSafeShulkerAttachment(ServerLevel level, BlockPos pos, Shulker shulker, ServerPlayer owner) {
        if (!level.m_46805_(pos) || pos.m_123342_() <= level.m_141937_() + 2 || isDangerAt(level, pos)) {
            return false;
        }
        if (!level.m_6425_(pos).m_76178_() || !level.m_8055_(pos).m_247087_()) {
            return false;
        }
        // The block box is shrunk slightly, so merely touching neighbouring blocks does not count
        // as a collision. The owner's box is grown by 0.35 to keep the shulker off the player.
        AABB box = new AABB(pos).m_82406_(0.00001);
        if (!level.m_45756_(shulker, box) || box.m_82381_(owner.m_20191_().m_82400_(0.35))) {
            return false;
        }
        for (Direction direction : Direction.values()) {
            BlockPos support = pos.m_121945_(direction);
            if (!level.m_46805_(support)
                    || !level.m_6425_(support).m_76178_()
                    || isDangerAt(level, support)
                    || !level.m_8055_(support).m_60783_(level, support, direction.m_122424_())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Spots more than 8 blocks from the eye (64 = 8²) never count as in view. Otherwise the spot
     * is in view when the cosine between the look direction and the direction to the block centre
     * exceeds 0.92, which is within about 23 degrees.
     */
    private static boolean isInOwnerEyeLine(ServerLevel level, ServerPlayer owner, BlockPos pos) {
        Vec3 eye = owner.m_146892_();
        Vec3 target = Vec3.m_82512_(pos);
        Vec3 look = owner.m_20154_().m_82541_();
        Vec3 delta = target.m_82546_(eye);
        if (delta.m_82556_() > 64.0) {
            return false;
        }
        return delta.m_82541_().m_82526_(look) > 0.92;
    }

    /**
     * Beyond 48 blocks the familiar teleports near the owner. Otherwise it moves only when it has
     * no target or avoids combat. A null passive counts as neither support nor avoider.
     */
    private static void tickFollowMode(ServerLevel level, ServerPlayer owner, Mob familiar, boolean aquatic, FamiliarPassiveId passive) {
        double distance = familiar.m_20280_(owner);
        if (distance > FOLLOW_TELEPORT_DISTANCE * FOLLOW_TELEPORT_DISTANCE) {
            teleportNear(level, familiar, owner.m_20183_(), aquatic);
            return;
        }

        if (familiar.m_5448_() == null || shouldAvoidCombat(passive)) {
            if (aquatic) {
                // Aquatic followers are pushed out to the repel point inside 4 blocks and pulled
                // to the companion point beyond 8. Between those distances this method issues no
                // move.
                if (distance < 16.0) {
                    moveFamiliarToward(familiar, aquaticRepelTarget(familiar, owner), true, 0.95);
                } else if (distance > 64.0) {
                    moveFamiliarToward(familiar, aquaticCompanionTarget(familiar, owner), true, 1.05);
                }
                return;
            }

            // Support and combat-avoiding familiars keep within 4 blocks, others within 8. Support
            // familiars closer than 1.5 blocks (2.25) step back from the owner.
            double desired = isSupport(passive) || shouldAvoidCombat(passive) ? 4.0 : 8.0;
            if (distance > desired * desired) {
                moveFamiliarToward(familiar, owner.m_20182_(), aquatic, isSupport(passive) ? 0.95 : 1.12);
            } else if (isSupport(passive) && distance < 2.25) {
                moveAwayFrom(familiar, owner.m_20182_(), 0.75);
            }
        }
    }

    /**
     * Without a saved stay block, the familiar's own position is used, so distance is zero. Beyond
     * 26 blocks it teleports back. With no target it walks back once farther than 4.5 blocks
     * (20.25). A familiar with a target is sent at it only while the owner is within 16 blocks
     * (256).
     */
    private static void tickStayMode(ServerLevel level, ServerPlayer owner, Mob familiar, boolean aquatic) {
        BlockPos stay = stayPosition(familiar).orElse(familiar.m_20183_());
        double stayDistance = familiar.m_20183_().m_123331_(stay);
        if (stayDistance > STAY_TELEPORT_DISTANCE * STAY_TELEPORT_DISTANCE) {
            teleportNear(level, familiar, stay, aquatic);
            return;
        }

        if (familiar.m_5448_() == null && stayDistance > 20.25) {
            moveFamiliarToward(familiar, Vec3.m_82512_(stay), aquatic, 0.95);
        }
        if (owner.m_20280_(familiar) <= 256.0 && familiar.m_5448_() != null) {
            familiar.m_21573_().m_5624_(familiar.m_5448_(), 1.0);
        }
    }

    /**
     * Steers aquatic familiars every tick by setting their velocity directly. Air is refilled and
     * gravity and fall distance are removed, so they can hover out of water. Inside 1.4 blocks of
     * the goal the velocity only decays.
     */
    private static void tickAquaticMovement(ServerLevel level, Mob familiar) {
        familiar.m_20301_(familiar.m_6062_());
        familiar.m_20242_(true);
        familiar.f_19789_ = 0.0F;

        ServerPlayer owner = FamiliarData.getOnlineOwner(familiar);
        if (owner == null) {
            familiar.m_20256_(familiar.m_20184_().m_82490_(0.82));
            return;
        }

        Vec3 target = aquaticTarget(familiar, owner);
        if (target == null) {
            familiar.m_20256_(familiar.m_20184_().m_82542_(0.82, 0.7, 0.82));
            return;
        }
        // A following familiar with no target and within 4 blocks of the owner aims at the repel
        // point instead, to keep some room.
        if (!isStayMode(familiar) && familiar.m_5448_() == null && familiar.m_20280_(owner) < 16.0) {
            target = aquaticRepelTarget(familiar, owner);
        }

        Vec3 delta = target.m_82546_(familiar.m_20182_());
        double distance = delta.m_82553_();
        if (distance < 1.4) {
            familiar.m_20256_(familiar.m_20184_().m_82542_(0.7, 0.55, 0.7));
            return;
        }

        // The new velocity keeps 55% of the current horizontal and 45% of the current vertical
        // motion, then adds direction times speed (0.16 with a target, 0.12 without). The vertical
        // push is clamped to -0.10..0.11. Example: heading straight up at 0.12 gives 0.11.
        Vec3 direction = delta.m_82541_();
        double speed = familiar.m_5448_() != null ? 0.16 : 0.12;
        double y = Math.max(-0.10, Math.min(0.11, direction.f_82480_ * speed));
        // Upward push is cancelled when the block above is not replaceable, so the familiar does
        // not press into a ceiling.
        if (y > 0.0 && !level.m_8055_(familiar.m_20183_().m_7494_()).m_247087_()) {
            y = 0.0;
        }
        Vec3 current = familiar.m_20184_();
        familiar.m_20334_(
                current.f_82479_ * 0.55 + direction.f_82479_ * speed,
                current.f_82480_ * 0.45 + y,
                current.f_82481_ * 0.55 + direction.f_82481_ * speed);
    }

    /**
     * Goal priority: the target's mid-height when the familiar fights, then 0.8 above the stay
     * block's centre, then the companion point.
     */
    private static Vec3 aquaticTarget(Mob familiar, ServerPlayer owner) {
        if (familiar.m_5448_() != null && !shouldAvoidCombat(familiar)) {
            return familiar.m_5448_().m_20182_().m_82520_(0.0, familiar.m_5448_().m_20206_() * 0.5, 0.0);
        }
        if (isStayMode(familiar)) {
            return stayPosition(familiar)
                    .map(pos -> Vec3.m_82512_(pos).m_82520_(0.0, 0.8, 0.0))
                    .orElse(null);
        }
        return aquaticCompanionTarget(familiar, owner);
    }

    /**
     * The point is 5.5 blocks behind the owner's horizontal facing and 3 blocks to one side,
     * lifted 0.8 in water and 1.35 otherwise. Looking straight up or down falls back to +Z. The
     * side vector (-z, 0, x) is the facing turned 90 degrees horizontally.
     */
    private static Vec3 aquaticCompanionTarget(Mob familiar, ServerPlayer owner) {
        Vec3 look = owner.m_20154_().m_82542_(1.0, 0.0, 1.0);
        if (look.m_82556_() < 0.001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.m_82541_();
        Vec3 behind = look.m_82490_(-5.5);
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82490_(aquaticSideSign(familiar) * 3.0);
        double yOffset = owner.m_20072_() ? 0.8 : 1.35;
        return owner.m_20182_().m_82549_(behind).m_82549_(side).m_82520_(0.0, yOffset, 0.0);
    }

    /**
     * The point is 8 blocks from the owner, horizontally along the owner-to-familiar direction.
     * When the two overlap, a direction behind the owner and slightly to the familiar's side is
     * used instead.
     */
    private static Vec3 aquaticRepelTarget(Mob familiar, ServerPlayer owner) {
        Vec3 away = familiar.m_20182_().m_82546_(owner.m_20182_()).m_82542_(1.0, 0.0, 1.0);
        if (away.m_82556_() < 0.001) {
            Vec3 look = owner.m_20154_().m_82542_(1.0, 0.0, 1.0);
            if (look.m_82556_() < 0.001) {
                look = new Vec3(0.0, 0.0, 1.0);
            }
            look = look.m_82541_();
            away = look.m_82490_(-1.0).m_82549_(new Vec3(-look.f_82481_, 0.0, look.f_82479_).m_82490_(aquaticSideSign(familiar) * 0.65));
        }
        Vec3 spaced = away.m_82541_().m_82490_(8.0);
        return owner.m_20182_().m_82549_(spaced).m_82520_(0.0, owner.m_20072_() ? 0.8 : 1.35, 0.0);
    }

    /**
     * The low bit of the UUID fixes the side, so each familiar keeps the same side across ticks.
     */
    private static double aquaticSideSign(Mob familiar) {
        return (familiar.m_20148_().getLeastSignificantBits() & 1L) == 0L ? 1.0 : -1.0;
    }

    /**
     * A fox carrying an item delivers it every tick. Otherwise, every 12 ticks, it looks for the
     * nearest fetchable item with a path within 16 blocks of itself, or of the stay block in stay
     * mode. A staying fox fetches only while the owner is within 32 blocks of the stay block
     * (1024).
     */
    private static void tickFoxFetch(ServerLevel level, ServerPlayer owner, Mob fox) {
        if (!fox.m_6084_()) {
            return;
        }
        if (fox.getPersistentData().m_128441_(FOX_CARRIED_ITEM_TAG)) {
            deliverCarriedItem(level, owner, fox);
            return;
        }

        boolean stay = isStayMode(fox);
        Optional<BlockPos> stayPos = stayPosition(fox);
        if (stay && (stayPos.isEmpty() || owner.m_20183_().m_123331_(stayPos.get()) > 1024.0)) {
            return;
        }
        if (fox.f_19797_ % 12 != 0) {
            return;
        }

        AABB search = (stay && stayPos.isPresent() ? new AABB(stayPos.get()) : fox.m_20191_()).m_82400_(16.0);
        Optional<ItemEntity> target = level.m_6443_(ItemEntity.class, search, item -> isFetchableItem(owner, fox, item)
                        && fox.m_21573_().m_6570_(item, 0) != null)
                .stream()
                .min(Comparator.comparingDouble(fox::m_20280_));
        if (target.isEmpty()) {
            return;
        }

        ItemEntity item = target.get();
        // Within 1.5 blocks (2.25) the stack moves into the fox's data and the ground item is
        // removed in the same step. Otherwise the fox paths to the item at speed 1.18.
        if (fox.m_20280_(item) <= 2.25) {
            ItemStack carried = item.m_32055_().m_41777_();
            if (!carried.m_41619_()) {
                fox.getPersistentData().m_128365_(FOX_CARRIED_ITEM_TAG, carried.m_41739_(new CompoundTag()));
                item.m_146870_();
                level.m_8767_(ParticleTypes.f_123748_, fox.m_20185_(), fox.m_20227_(0.6), fox.m_20189_(), 3, 0.2, 0.2, 0.2, 0.01);
            }
            return;
        }
        fox.m_21573_().m_5624_(item, 1.18);
    }

    /**
     * An empty saved stack just clears the tag. Delivery goes to the stay block only when the fox
     * is staying and the owner is farther than 32 blocks, otherwise to the owner. The fox walks
     * until within 2.5 blocks (6.25) of that point before handing over.
     */
    private static void deliverCarriedItem(ServerLevel level, ServerPlayer owner, Mob fox) {
        CompoundTag data = fox.getPersistentData();
        ItemStack carried = ItemStack.m_41712_(data.m_128469_(FOX_CARRIED_ITEM_TAG));
        if (carried.m_41619_()) {
            data.m_128473_(FOX_CARRIED_ITEM_TAG);
            return;
        }

        boolean stay = isStayMode(fox);
        Optional<BlockPos> stayPos = stayPosition(fox);
        boolean ownerNearby = owner.m_20280_(fox) <= 1024.0;
        Vec3 delivery = stay && !ownerNearby && stayPos.isPresent() ? Vec3.m_82512_(stayPos.get()) : owner.m_20182_();
        if (fox.m_20238_(delivery) > 6.25) {
            fox.m_21573_().m_26519_(delivery.f_82479_, delivery.f_82480_, delivery.f_82481_, 1.18);
            return;
        }

        if (stay && !ownerNearby) {
            dropStackSafely(level, stayPos.orElse(fox.m_20183_()), carried.m_41777_());
        } else {
            ItemStack remaining = carried.m_41777_();
            // Adding to the inventory shrinks the passed stack by the amount that fit, so any
            // remainder is dropped near the owner.
            owner.m_150109_().m_36054_(remaining);
            owner.m_150109_().m_6596_();
            if (!remaining.m_41619_()) {
                dropStackSafely(level, owner.m_20183_(), remaining);
            }
        }
        // The tag is cleared only after the hand-over, so an interrupted trip resumes on the next
        // tick.
        data.m_128473_(FOX_CARRIED_ITEM_TAG);
        level.m_8767_(ParticleTypes.f_123748_, fox.m_20185_(), fox.m_20227_(0.6), fox.m_20189_(), 5, 0.25, 0.25, 0.25, 0.01);
    }

    /**
     * An item qualifies when it is alive, at least 40 ticks old, on the ground, nearly still
     * (squared speed under 0.025), not in lava or burning, not thrown by another player, on a safe
     * spot, and with no danger or deep drop around it.
     */
    private static boolean isFetchableItem(ServerPlayer owner, Mob fox, ItemEntity item) {
        return item.m_6084_()
                && item.f_19797_ >= 40
                && item.m_20096_()
                && item.m_20184_().m_82556_() < 0.025
                && !item.m_20077_()
                && !item.m_6060_()
                && !isItemOwnedByOtherPlayer(owner, item)
                && isSafeItemSpot(owner.m_284548_(), item.m_20183_())
                && !isDangerNear(owner.m_284548_(), item.m_20183_(), false);
    }

    /**
     * Items with no owner, or owned by this player, pass this check.
     */
    private static boolean isItemOwnedByOtherPlayer(ServerPlayer player, ItemEntity item) {
        Entity owner = item.m_19749_();
        return owner instanceof Player && owner != player;
    }

    /**
     * Returns true whenever danger surrounds the familiar, even if no safe spot is found, so the
     * caller skips stay and follow logic for that tick.
     */
    private static boolean steerAwayFromDanger(ServerLevel level, Mob familiar, boolean aquatic) {
        if (!isDangerNear(level, familiar.m_20183_(), aquatic)) {
            return false;
        }
        Optional<BlockPos> safe = findSafeNearby(level, familiar.m_20183_(), aquatic);
        if (safe.isPresent()) {
            moveFamiliarToward(familiar, Vec3.m_82512_(safe.get()), aquatic, 1.15);
            if (familiar.m_20183_().m_123331_(safe.get()) > 324.0) {
                familiar.m_6021_(safe.get().m_123341_() + 0.5, safe.get().m_123342_(), safe.get().m_123343_() + 0.5);
            }
        }
        return true;
    }

    /**
     * Searches outward from radius 1 to 8, with 18 random samples per radius (up to 144 checks),
     * and returns the first hit. Land searches use ±1 vertically and need a standing spot. Aquatic
     * searches use ±2 and need only open, safe air.
     */
    private static Optional<BlockPos> findSafeNearby(ServerLevel level, BlockPos center, boolean aquatic) {
        for (int radius = 1; radius <= 8; radius++) {
            for (int attempt = 0; attempt < 18; attempt++) {
                BlockPos pos = center.m_7918_(
                        level.f_46441_.m_188503_(radius * 2 + 1) - radius,
                        aquatic ? level.f_46441_.m_188503_(5) - 2 : level.f_46441_.m_188503_(3) - 1,
                        level.f_46441_.m_188503_(radius * 2 + 1) - radius);
                if (aquatic ? isSafeAir(level, pos) : isSafeStand(level, pos)) {
                    return Optional.of(pos);
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Aquatic movement sets velocity directly, with speed capped at min(0.18, speed × 0.12).
     * Example: 1.15 gives 0.138. Vertical speed is clamped to -0.10..0.12. Goals closer than 0.1
     * blocks are ignored. Land movement uses navigation.
     */
    private static void moveFamiliarToward(Mob familiar, Vec3 target, boolean aquatic, double speed) {
        if (aquatic) {
            Vec3 delta = target.m_82546_(familiar.m_20182_());
            if (delta.m_82556_() > 0.01) {
                Vec3 direction = delta.m_82541_();
                familiar.m_20334_(direction.f_82479_ * Math.min(0.18, speed * 0.12), Math.max(-0.10, Math.min(0.12, direction.f_82480_ * Math.min(0.18, speed * 0.12))), direction.f_82481_ * Math.min(0.18, speed * 0.12));
            }
        } else {
            familiar.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
        }
    }

    /**
     * Targets a point 5 blocks straight away from the threat. When standing on the threat's
     * position, a random horizontal direction is used instead. This always uses navigation, even
     * for aquatic familiars.
     */
    private static void moveAwayFrom(Mob familiar, Vec3 threat, double speed) {
        Vec3 away = familiar.m_20182_().m_82546_(threat);
        if (away.m_82556_() < 0.01) {
            away = new Vec3(familiar.m_217043_().m_188500_() - 0.5, 0.0, familiar.m_217043_().m_188500_() - 0.5);
        }
        away = away.m_82541_().m_82490_(5.0);
        Vec3 target = familiar.m_20182_().m_82549_(away);
        familiar.m_21573_().m_26519_(target.f_82479_, target.f_82480_, target.f_82481_, speed);
    }

    /**
     * Falls back to the centre itself when no safe spot is found. Navigation is stopped and fall
     * distance is reset, so the jump does not carry a stale path or fall damage.
     */
    private static void teleportNear(ServerLevel level, Mob familiar, BlockPos center, boolean aquatic) {
        Optional<BlockPos> safe = findSafeNearby(level, center, aquatic);
        BlockPos pos = safe.orElse(center);
        familiar.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
        familiar.m_21573_().m_26573_();
        familiar.f_19789_ = 0.0F;
        level.m_8767_(ParticleTypes.f_123809_, familiar.m_20185_(), familiar.m_20227_(0.5), familiar.m_20189_(), 10, 0.25, 0.25, 0.25, 0.02);
    }

    /**
     * A standing spot needs a sturdy top face below, replaceable blocks at feet and head, no
     * danger at or under the feet, a height more than 2 above the floor, and ground within 5
     * blocks.
     */
    private static boolean isSafeStand(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos)
                && pos.m_123342_() > level.m_141937_() + 2
                && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                && level.m_8055_(pos).m_247087_()
                && level.m_8055_(pos.m_7494_()).m_247087_()
                && !isDangerAt(level, pos)
                && !isDangerAt(level, pos.m_7495_())
                && !hasDeepDrop(level, pos);
    }

    /**
     * A spot in open air needs no floor, only two replaceable blocks, no danger at or below, and a
     * height more than 3 above the floor.
     */
    private static boolean isSafeAir(ServerLevel level, BlockPos pos) {
        return level.m_46805_(pos)
                && pos.m_123342_() > level.m_141937_() + 3
                && level.m_8055_(pos).m_247087_()
                && level.m_8055_(pos.m_7494_()).m_247087_()
                && !isDangerAt(level, pos)
                && !isDangerAt(level, pos.m_7495_());
    }

    /**
     * Accepts a full standing spot, or a looser one: loaded, no danger at or below, and ground
     * within 5 blocks.
     */
    private static boolean isSafeItemSpot(ServerLevel level, BlockPos pos) {
        return isSafeStand(level, pos) || level.m_46805_(pos) && !isDangerAt(level, pos) && !isDangerAt(level, pos.m_7495_()) && !hasDeepDrop(level, pos);
    }

    /**
     * Checks the 27 blocks around the centre. Land familiars also treat a deep drop under the
     * centre as danger.
     */
    private static boolean isDangerNear(ServerLevel level, BlockPos center, boolean aquatic) {
        for (BlockPos pos : BlockPos.m_121940_(center.m_7918_(-1, -1, -1), center.m_7918_(1, 1, 1))) {
            if (isDangerAt(level, pos)) {
                return true;
            }
        }
        return !aquatic && hasDeepDrop(level, center);
    }

    private static boolean isDangerAt(ServerLevel level, BlockPos pos) {
        // Unloaded blocks and blocks within one of the build floor count as danger, so no search
        // ever picks them.
        if (!level.m_46805_(pos) || pos.m_123342_() <= level.m_141937_() + 1) {
            return true;
        }
        BlockState state = level.m_8055_(pos);
        return state.m_60713_(Blocks.f_49991_)
                || state.m_60713_(Blocks.f_50083_)
                || state.m_60713_(Blocks.f_50084_)
                || state.m_60713_(Blocks.f_50683_)
                || state.m_60713_(Blocks.f_50684_)
                || state.m_60713_(Blocks.f_50128_)
                || state.m_60713_(Blocks.f_50450_)
                || state.m_60819_().m_205070_(FluidTags.f_13132_);
    }

    /**
     * Walks 1 to 5 blocks down and stops at the first sturdy top face. Example: a floor 3 blocks
     * down returns false. Five blocks of air, or an unloaded block, returns true.
     */
    private static boolean hasDeepDrop(ServerLevel level, BlockPos pos) {
        for (int i = 1; i <= 5; i++) {
            BlockPos below = pos.m_6625_(i);
            if (!level.m_46805_(below)) {
                return true;
            }
            if (level.m_8055_(below).m_60783_(level, below, Direction.UP)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The stack drops at a safe standing spot near the centre, or at the centre itself, 0.15 above
     * the block's base.
     */
    private static void dropStackSafely(ServerLevel level, BlockPos center, ItemStack stack) {
        Optional<BlockPos> safe = findSafeNearby(level, center, false);
        BlockPos pos = safe.orElse(center);
        Containers.m_18992_(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.15, pos.m_123343_() + 0.5, stack);
    }

    /**
     * Only familiar attackers are affected. Their hits on their own owner or on same-family
     * familiars are blocked.
     */
    private static boolean shouldBlockDamage(LivingEntity attacker, LivingEntity victim) {
        if (!FamiliarData.isFamiliar(attacker)) {
            return false;
        }
        return FamiliarData.isOwner(attacker, victim)
                || FamiliarData.isFamiliar(victim) && FamiliarData.isSameFamiliarFamily(attacker, victim);
    }

    /**
     * Every familiar of this owner inside the owner's box grown by 32 blocks that fights and
     * accepts the target gets it as a target. Stay-mode familiars farther than 16 blocks (256)
     * keep the target but are not sent toward it.
     */
    private static void commandNearbyFamiliars(ServerPlayer owner, LivingEntity target) {
        if (!(owner.m_9236_() instanceof ServerLevel level) || target == owner || !target.m_6084_()) {
            return;
        }

        for (Mob familiar : level.m_6443_(Mob.class, owner.m_20191_().m_82400_(32.0), mob ->
                FamiliarData.isFamiliar(mob)
                        && FamiliarData.getEntityOwnerId(mob).filter(owner.m_20148_()::equals).isPresent()
                        && !shouldAvoidCombat(mob)
                        && isValidFamiliarTarget(mob, target))) {
            familiar.m_6710_(target);
            if (isStayMode(familiar) && familiar.m_20280_(owner) > 256.0) {
                continue;
            }
            familiar.m_21573_().m_5624_(target, 1.18);
        }
    }

    /**
     * Rejects null, self, dead entities, the familiar's owner, same-family familiars, spirits or
     * ghosts, and spectators. Everything else is a valid target.
     */
    private static boolean isValidFamiliarTarget(LivingEntity familiar, LivingEntity target) {
        if (target == null || target == familiar || !target.m_6084_()) {
            return false;
        }
        if (FamiliarData.isOwner(familiar, target)) {
            return false;
        }
        if (FamiliarData.isFamiliar(target) && FamiliarData.isSameFamiliarFamily(familiar, target)) {
            return false;
        }
        if (SpiritInteractionHelper.isSpiritOrGhost(target)) {
            return false;
        }
        if (target instanceof Player player && player.m_5833_()) {
            return false;
        }
        return true;
    }

    /**
     * A familiar without a passive id never avoids combat.
     */
    private static boolean shouldAvoidCombat(Mob familiar) {
        return FamiliarPassiveId.fromEntity(familiar).map(FamiliarEvents::shouldAvoidCombat).orElse(false);
    }

    /**
     * Support familiars always avoid combat too, so one passive check covers both groups.
     */
    private static boolean shouldAvoidCombat(FamiliarPassiveId passive) {
        return passive == FamiliarPassiveId.DONKEY
                || passive == FamiliarPassiveId.MULE
                || passive == FamiliarPassiveId.BAT
                || passive == FamiliarPassiveId.FOX
                || passive == FamiliarPassiveId.COD
                || passive == FamiliarPassiveId.SALMON
                || passive == FamiliarPassiveId.TROPICAL_FISH
                || passive == FamiliarPassiveId.TADPOLE
                || isSupport(passive);
    }

    private static boolean isSupport(FamiliarPassiveId passive) {
        return passive == FamiliarPassiveId.HEALER_GNOME || passive == FamiliarPassiveId.ANGEL;
    }

    private static boolean isStayMode(LivingEntity familiar) {
        return familiar.getPersistentData().m_128471_("iModeFamiliarStayMode");
    }

    /**
     * Returns empty when the stay flag is off. Missing coordinate keys read as 0.
     */
    private static Optional<BlockPos> stayPosition(LivingEntity familiar) {
        CompoundTag data = familiar.getPersistentData();
        if (!data.m_128471_("iModeFamiliarStayMode")) {
            return Optional.empty();
        }
        return Optional.of(new BlockPos(
                data.m_128451_("iModeFamiliarStayX"),
                data.m_128451_("iModeFamiliarStayY"),
                data.m_128451_("iModeFamiliarStayZ")));
    }

    /**
     * Known aquatic classes match first. Other entity types match by substring of their registry
     * path, so any path containing "guardian", for example, counts. A type with no registry key
     * gives an empty path and is not aquatic.
     */
    private static boolean isAquaticFamiliar(LivingEntity entity) {
        if (entity instanceof Cod
                || entity instanceof Salmon
                || entity instanceof TropicalFish
                || entity instanceof Pufferfish
                || entity instanceof Squid
                || entity instanceof Dolphin
                || entity instanceof Guardian
                || entity instanceof ElderGuardian
                || entity instanceof Tadpole
                || entity instanceof Turtle) {
            return true;
        }
        String path = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()) == null
                ? ""
                : ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).m_135815_().toLowerCase(Locale.ROOT);
        return path.contains("cod")
                || path.contains("salmon")
                || path.contains("tropical_fish")
                || path.contains("pufferfish")
                || path.contains("squid")
                || path.contains("dolphin")
                || path.contains("axolotl")
                || path.contains("guardian")
                || path.contains("tadpole");
    }
}
