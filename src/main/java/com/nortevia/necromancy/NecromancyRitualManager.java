/*
 * Runs the server side of raising undead servants. Fields at a focus block collect bodies and soul
 * charges and pair them into spawned servants. Each level keeps a saved store of fields, servant
 * records, pending returns and owner death serials, and one fixed level's store also holds the
 * owner command profiles. Death Knell handlers resolve servants by scope, write new command states
 * onto their records and queue them, and each level tick applies at most 32 queued commands before
 * it advances fields and due returns. Each servant entity's ForgeData tags mirror its record:
 * registerActive reconciles the two when an entity appears, and tickCommandedServant steers a
 * loaded servant from its tags.
 */
package com.nortevia.necromancy;

import com.nortevia.block.RiteAnchorBlock;
import com.nortevia.block.RiteFocusBlock;
import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.AngelEntity;
import com.nortevia.entity.CelestialHealerEntity;
import com.nortevia.entity.EvilSpiritPossessionHooks;
import com.nortevia.entity.HealerGnomeEntity;
import com.nortevia.entity.MobAlignment;
import com.nortevia.item.DeathKnellItem;
import com.nortevia.item.NecromancyBodyOffering;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.NecromancyCountS2CPacket;
import com.nortevia.network.packet.OpenDeathKnellScreenS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.spirit.SpiritJarData;
import com.nortevia.spirit.SpiritLevelData;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NecromancyRitualManager {
    /**
     * Key under which each level's data storage keeps its NecromancySavedData; data(level) creates
     * the entry on first use.
     */
    private static final String DATA_NAME = "imode_necromancy";
    /**
     * A field with nothing queued is removed once this many ticks pass after its last touch, and
     * its leftover physical inputs are dropped first.
     */
    private static final int FIELD_GRACE_TICKS = 300;
    /**
     * Ticks between spawns from one field. tick counts the cooldown down each tick, so a stocked
     * field raises at most one servant every five ticks.
     */
    private static final int SPAWN_INTERVAL_TICKS = 5;
    private static final int DROP_ABSORB_INTERVAL_TICKS = 20;
    /**
     * Delay between scheduleReturn and the first attempt to recreate the servant next to its
     * owner.
     */
    private static final int RETURN_DELAY_TICKS = 100;
    private static final int TEMPORARY_DEATH_COST_TICKS = 1_200;
    /**
     * Wait before retrying a return whose owner is offline or dead, or which found no safe spawn
     * spot.
     */
    private static final int RETURN_RETRY_TICKS = 40;
    /**
     * Period of the repair pass in onServerTick that resends the count to every online owner whose
     * number drifted.
     */
    private static final int OWNER_COUNT_REPAIR_SYNC_TICKS = 200;
    private static final int FINAL_MARCH_TICKS = 600;
    /**
     * Upper bound on queued command applications handled per level per tick, so an order to a
     * large army is spread over several ticks.
     */
    private static final int COMMAND_APPLY_BATCH_SIZE = 32;
    /**
     * Window in ticks in which a second DESTROY press confirms the first one.
     */
    private static final int DESTROY_CONFIRM_TICKS = 100;
    /**
     * The distances below are in blocks; the code compares them squared against squared distances.
     */
    private static final double NEARBY_COMMAND_RADIUS = 32.0D;
    private static final double FORCED_TARGET_MAX_RANGE = 128.0D;
    private static final double DEFENSIVE_TARGET_MAX_RANGE = 48.0D;
    /**
     * An assist target set through the defensive stance lapses this many ticks after it was
     * issued; direct attack orders have no timeout.
     */
    private static final int DEFENSIVE_TARGET_TIMEOUT_TICKS = 240;
    /**
     * The owner's latest attacker or victim is only assisted if it was recorded within this many
     * ticks of the owner's own tick count.
     */
    private static final int OWNER_COMBAT_MEMORY_TICKS = 100;
    /**
     * Follow rules: teleport beyond 48 blocks, or beyond 14 when stuck; walk when beyond 9 and
     * stop inside 4.5. The gap between 4.5 and 9 keeps servants from switching between walking and
     * stopping every tick.
     */
    private static final double FOLLOW_TELEPORT_DISTANCE = 48.0D;
    private static final double FOLLOW_STUCK_TELEPORT_DISTANCE = 14.0D;
    private static final double FOLLOW_START_DISTANCE = 9.0D;
    private static final double FOLLOW_STOP_DISTANCE = 4.5D;
    private static final double RALLY_TELEPORT_DISTANCE = 72.0D;
    private static final int FOLLOW_REPATH_INTERVAL_TICKS = 8;
    private static final int RALLY_REPATH_INTERVAL_TICKS = 6;
    private static final int GUARD_REPATH_INTERVAL_TICKS = 10;
    private static final int COMMAND_PROGRESS_CHECK_INTERVAL_TICKS = 20;
    /**
     * Five seconds: a servant whose distance to its destination has not dropped for this many
     * ticks counts as stuck.
     */
    private static final int COMMAND_STUCK_TELEPORT_TICKS = 5 * 20;
    /**
     * An improvement smaller than this, in squared distance, does not reset the stuck counter.
     */
    private static final double COMMAND_PROGRESS_EPSILON_SQR = 1.0D;
    /**
     * A guard may wander up to the guard radius plus this margin before it is walked back.
     */
    private static final double GUARD_RETURN_DISTANCE_EXTRA = 6.0D;
    /**
     * Applied with MULTIPLY_TOTAL, so movement speed and attack damage become 1.2 times their
     * value during the final march.
     */
    private static final double FINAL_MARCH_BONUS = 0.20D;
    /**
     * Player tag that remembers which hand opened the Death Knell screen; preferredHeldDeathKnell
     * reads it back.
     */
    private static final String DEATH_KNELL_SCREEN_HAND_TAG = "iModeDeathKnellScreenHand";
    /**
     * This tag and the next two hold the stuck tracker in the servant's persistent data: last
     * squared distance, accumulated stuck ticks and the packed destination being tracked.
     */
    private static final String COMMAND_LAST_DISTANCE_TAG = "iModeNecromancyCommandLastDistance";
    private static final String COMMAND_STUCK_TICKS_TAG = "iModeNecromancyCommandStuckTicks";
    private static final String COMMAND_TRACKED_DESTINATION_TAG = "iModeNecromancyCommandTrackedDestination";

    /**
     * Fixed modifier ids let applyFinalMarchModifiers find an existing modifier and avoid stacking
     * a second one.
     */
    private static final UUID FINAL_MARCH_SPEED_MODIFIER_ID = UUID.fromString("23241b2a-b5be-463e-889f-0ca054b7f5c2");
    private static final UUID FINAL_MARCH_DAMAGE_MODIFIER_ID = UUID.fromString("b46e3a9b-f925-432a-ae9c-8e807ac04147");
    /**
     * Last count sent to each online owner, so syncOwnerCount only sends a packet when the number
     * changes. The map is trimmed on logout and emptied when the server stops.
     */
    private static final Map<UUID, Integer> LAST_SENT_COUNTS = new HashMap<>();
    /**
     * Per dimension, the servant ids whose record command changed and still has to be written onto
     * the loaded entity. The linked set drops duplicates and keeps queue order.
     */
    private static final Map<ResourceKey<Level>, LinkedHashSet<UUID>> COMMAND_APPLY_QUEUE = new HashMap<>();

    private NecromancyRitualManager() {
    }

    /**
     * Creates the field at focus, or reclaims an existing one, which keeps its queued bodies and
     * souls but takes the new owner. lastTouched is refreshed so the idle timer restarts. This
     * uses the canRaiseDead check rather than the necromancyEnabled check used elsewhere, and it
     * tells the player when the feature is disabled.
     */
    public static boolean startField(ServerLevel level, BlockPos focus, Player player) {
        if (!IModeFeatures.canRaiseDead()) {
            player.m_5661_(Component.m_237113_("Necromancy is disabled in this world.").m_130940_(ChatFormatting.RED), true);
            return false;
        }
        NecromancySavedData data = data(level);
        FieldState field = data.fieldAt(focus);
        if (field == null) {
            field = new FieldState(focus.m_7949_(), player.m_20148_(), level.m_46467_());
            data.fields.add(field);
        } else {
            field.owner = player.m_20148_();
        }
        field.lastTouched = level.m_46467_();
        data.m_77762_();
        player.m_5661_(Component.m_237115_("message.imode.necromancy.field_start").m_130940_(ChatFormatting.DARK_PURPLE), true);
        return true;
    }

    /**
     * Feeds one item from the player's hand into an existing field at focus. A copy of size one
     * goes through acceptItem, so the hand only shrinks after the field has taken the item.
     * Returns false when the feature is off, when no field sits at focus, or when the item is not
     * an accepted input.
     */
    public static boolean acceptHeldItem(ServerLevel level, BlockPos focus, Player player, InteractionHand hand) {
        if (!IModeFeatures.necromancyEnabled()) {
            return false;
        }

        FieldState field = data(level).fieldAt(focus);
        if (field == null) {
            return false;
        }

        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41619_() || !isAcceptedInput(stack)) {
            return false;
        }

        ItemStack one = stack.m_41777_();
        one.m_41764_(1);
        if (!acceptItem(level, focus, field, one, player)) {
            return false;
        }

        // One item is consumed unless this player check holds.
        if (!player.m_7500_()) {
            stack.m_41774_(1);
        }
        data(level).m_77762_();
        return true;
    }

    /**
     * Forge skips a block's use when a sneaking player holds an item, so the sneak-use with which
     * the Rite Anchor and Rite Focus take an offering for the field is let through to the block.
     */
    @SubscribeEvent
    public static void onSneakUseRiteFocus(PlayerInteractEvent.RightClickBlock event) {
        Block block = event.getLevel().m_8055_(event.getPos()).m_60734_();
        if (event.getEntity().m_6144_() && isAcceptedInput(event.getItemStack())
                && (block instanceof RiteAnchorBlock || block instanceof RiteFocusBlock)) {
            event.setUseBlock(Event.Result.ALLOW);
        }
    }

    /**
     * Accepts valid body offerings, mob souls, and filled spirit jars that still hold a spirit; a
     * filled jar without a stored spirit is refused. Always false while necromancy is disabled.
     */
    public static boolean isAcceptedInput(ItemStack stack) {
        return IModeFeatures.necromancyEnabled()
            && (NecromancyBodyOffering.isValid(stack)
            || stack.m_150930_(ModItems.MOB_SOUL.get())
            || stack.m_150930_(ModItems.FILLED_SPIRIT_JAR.get()) && SpiritJarData.hasStoredSpirit(stack));
    }

    public static int commandApplyBatchSize() {
        return COMMAND_APPLY_BATCH_SIZE;
    }

    /**
     * Stores the hand in the player's persistent data before opening, so later screen commands act
     * on this same knell. Does nothing if the stack is not a Death Knell.
     */
    public static void openDeathKnellScreen(ServerPlayer player, ItemStack stack, InteractionHand hand) {
        if (!isDeathKnell(stack)) {
            return;
        }
        player.getPersistentData().m_128359_(DEATH_KNELL_SCREEN_HAND_TAG, hand.name());
        DeathKnellItem.triggerRing(player, stack);
        IModeNetworking.sendToPlayer(player, new OpenDeathKnellScreenS2CPacket(buildDeathKnellScreenState(player)));
    }

    /**
     * Dispatches one screen button. The player must still hold a Death Knell, with the remembered
     * hand tried first, and each branch marks the profile store dirty before sending its message.
     * Rally, guard and attack are issued through the separate methods below.
     */
    public static void handleDeathKnellScreenCommand(ServerPlayer player, DeathKnellCommandType command, int value) {
        ItemStack stack = heldDeathKnell(player);
        if (stack.m_41619_()) {
            return;
        }
        OwnerCommandProfile profile = ownerProfile(player.m_20194_(), player.m_20148_());
        switch (command) {
            case SET_MOVEMENT -> {
                NecromancyMovementOrder order = NecromancyMovementOrder.byOrdinal(value);
                // Only FOLLOW is acted on here; any other movement value from the screen leaves
                // the servants and the profile unchanged.
                if (order == NecromancyMovementOrder.FOLLOW) {
                    List<ServantRef> refs = resolveAffectedServants(player, profile.scope);
                    int affected = updateCommandState(refs, state -> state.withMovement(NecromancyMovementOrder.FOLLOW));
                    // The order and the count are stored before the zero check, so the screen
                    // reflects the attempt even when no servant was affected.
                    profile.lastMovementOrder = NecromancyMovementOrder.FOLLOW;
                    profile.lastAffectedCount = affected;
                    profileStore(player.m_20194_()).m_77762_();
                    if (affected <= 0) {
                        showNoServants(player, profile.scope);
                        return;
                    }
                    acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.follow", affected).m_130940_(ChatFormatting.DARK_AQUA));
                    refreshDeathKnellScreen(player);
                }
            }
            case SET_STANCE -> {
                NecromancyCombatStance stance = NecromancyCombatStance.byOrdinal(value);
                List<ServantRef> refs = resolveAffectedServants(player, profile.scope);
                int affected = updateCommandState(refs, state -> state.withStance(stance));
                profile.lastCombatStance = stance;
                profile.lastAffectedCount = affected;
                profileStore(player.m_20194_()).m_77762_();
                if (affected <= 0) {
                    showNoServants(player, profile.scope);
                    return;
                }
                acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.stance", affected, stance.display()).m_130940_(ChatFormatting.DARK_AQUA));
                refreshDeathKnellScreen(player);
            }
            case SET_SCOPE -> {
                // Changing the scope only edits the profile; servants are not touched until the
                // next order.
                profile.scope = NecromancyCommandScope.byOrdinal(value);
                profileStore(player.m_20194_()).m_77762_();
                acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.scope_set", profile.scope.display()).m_130940_(ChatFormatting.GRAY));
                refreshDeathKnellScreen(player);
            }
            case CYCLE_RADIUS -> {
                // nextGuardRadius cycles 6, 12, 20, 32 and back to 6. The new radius is used by
                // later guard and rally orders, not by orders already given.
                profile.guardRadius = nextGuardRadius(profile.guardRadius);
                profileStore(player.m_20194_()).m_77762_();
                acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.radius", profile.guardRadius).m_130940_(ChatFormatting.GRAY));
                refreshDeathKnellScreen(player);
            }
            case CLEAR_SELECTION -> {
                // Empties the selection set that the SELECTED scope resolves from.
                profile.selected.clear();
                profileStore(player.m_20194_()).m_77762_();
                acceptedKnell(player, stack, Component.m_237115_("message.imode.death_knell.clear_selection").m_130940_(ChatFormatting.GRAY));
                refreshDeathKnellScreen(player);
            }
            // Destroy needs two presses; handleDeathKnellDestroy keeps the confirmation window.
            case DESTROY -> handleDeathKnellDestroy(player, stack, profile);
        }
    }

    /**
     * Advances the scope with the enum's next(), triggered from the item itself, and does not
     * refresh an open screen.
     */
    public static void cycleDeathKnellScope(ServerPlayer player, ItemStack stack) {
        if (!isDeathKnell(stack)) {
            return;
        }
        OwnerCommandProfile profile = ownerProfile(player.m_20194_(), player.m_20148_());
        profile.scope = profile.scope.next();
        profileStore(player.m_20194_()).m_77762_();
        acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.scope_changed", profile.scope.display()).m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Sends every servant in the current scope toward destination, passing the clicked position
     * twice to withRally together with the profile's guard radius. tickCommandMovement clears the
     * rally once a servant is within three blocks of its spread slot. The profile records GUARD as
     * the last movement order.
     */
    public static void issueDeathKnellRally(ServerPlayer player, BlockPos destination, ItemStack stack) {
        if (!isDeathKnell(stack)) {
            return;
        }
        OwnerCommandProfile profile = ownerProfile(player.m_20194_(), player.m_20148_());
        List<ServantRef> refs = resolveAffectedServants(player, profile.scope);
        int affected = updateCommandState(refs, state -> state.withRally(
            player.m_9236_().m_46472_(),
            destination,
            destination,
            profile.guardRadius));
        profile.lastMovementOrder = NecromancyMovementOrder.GUARD;
        profile.lastAffectedCount = affected;
        profileStore(player.m_20194_()).m_77762_();
        if (affected <= 0) {
            showNoServants(player, profile.scope);
            return;
        }
        acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.rally", affected).m_130940_(ChatFormatting.DARK_AQUA));
    }

    /**
     * Sets a guard area directly, with no rally step. Servants are walked back only when they
     * stray beyond the radius plus six blocks from the center.
     */
    public static void issueDeathKnellGuard(ServerPlayer player, BlockPos destination, ItemStack stack) {
        if (!isDeathKnell(stack)) {
            return;
        }
        OwnerCommandProfile profile = ownerProfile(player.m_20194_(), player.m_20148_());
        List<ServantRef> refs = resolveAffectedServants(player, profile.scope);
        int affected = updateCommandState(refs, state -> state.withGuard(
            player.m_9236_().m_46472_(),
            destination,
            profile.guardRadius));
        profile.lastMovementOrder = NecromancyMovementOrder.GUARD;
        profile.lastAffectedCount = affected;
        profileStore(player.m_20194_()).m_77762_();
        if (affected <= 0) {
            showNoServants(player, profile.scope);
            return;
        }
        acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.guard", affected).m_130940_(ChatFormatting.DARK_AQUA));
    }

    /**
     * Attacking yourself is ignored. The refs are narrowed to servants loaded in the target's
     * level, within 128 blocks and allowed to hit it; if none remain, the player is told the
     * target is invalid. Survivors store it as a direct forced target stamped with the current
     * game time.
     */
    public static void issueDeathKnellAttack(ServerPlayer player, LivingEntity target, ItemStack stack) {
        if (!isDeathKnell(stack) || target == player) {
            return;
        }
        OwnerCommandProfile profile = ownerProfile(player.m_20194_(), player.m_20148_());
        List<ServantRef> refs = resolveAffectedServants(player, profile.scope);
        refs.removeIf(ref -> !canServantAttackTarget(ref, target));
        if (refs.isEmpty()) {
            player.m_5661_(Component.m_237115_("message.imode.death_knell.invalid_target").m_130940_(ChatFormatting.RED), true);
            return;
        }
        int affected = updateCommandState(refs, state -> state.withForcedTarget(
            target.m_9236_().m_46472_(),
            target.m_20148_(),
            player.m_9236_().m_46467_(),
            true));
        profile.lastAffectedCount = affected;
        profileStore(player.m_20194_()).m_77762_();
        acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.attack", affected).m_130940_(ChatFormatting.DARK_RED));
    }

    public static void toggleDeathKnellSelection(ServerPlayer player, LivingEntity target, ItemStack stack) {
        if (!isDeathKnell(stack)) {
            return;
        }
        // Only the player's own servants that carry a servant id tag can be selected. Clicking a
        // selected servant removes it, so the call toggles.
        if (!NecromancyServantData.isServant(target)
            || !NecromancyServantData.isOwnedBy(target, player.m_20148_())
            || !target.getPersistentData().m_128403_("iModeNecromancyServantId")) {
            player.m_5661_(Component.m_237115_("message.imode.death_knell.selection_unauthorized").m_130940_(ChatFormatting.RED), true);
            return;
        }
        UUID servantId = target.getPersistentData().m_128342_("iModeNecromancyServantId");
        OwnerCommandProfile profile = ownerProfile(player.m_20194_(), player.m_20148_());
        Component message;
        if (profile.selected.remove(servantId)) {
            message = Component.m_237115_("message.imode.death_knell.selection_deselected").m_130940_(ChatFormatting.GRAY);
        } else {
            profile.selected.add(servantId);
            message = Component.m_237115_("message.imode.death_knell.selection_selected").m_130940_(ChatFormatting.DARK_AQUA);
        }
        profileStore(player.m_20194_()).m_77762_();
        acceptedKnell(player, stack, message);
    }

    /**
     * Snapshots a dying servant so it can be recreated near its owner. The entity tag is saved
     * with its type id but without its UUID, so the new entity gets a fresh one, and without a
     * creeper's ignited flag. The deadline is written both into ForgeData and at the top level of
     * the snapshot. Nothing is queued if the snapshot has no owner.
     */
    public static void scheduleReturn(ServerLevel level, LivingEntity entity, long newDeadline) {
        CompoundTag saved = new CompoundTag();
        entity.m_20240_(saved);
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        if (id != null) {
            saved.m_128359_("id", id.toString());
        }
        saved.m_128473_("UUID");
        if (entity instanceof Creeper) {
            saved.m_128473_("ignited");
        }
        setPersistentLong(saved, "iModeNecromancyDeadline", newDeadline);
        saved.m_128356_("iModeNecromancyDeadline", newDeadline);
        CompoundTag servantData = persistentData(saved);
        Optional<UUID> ownerId = servantData.m_128403_("iModeNecromancyOwner")
            ? Optional.of(servantData.m_128342_("iModeNecromancyOwner"))
            : Optional.empty();
        if (ownerId.isEmpty()) {
            return;
        }
        // Gives the snapshot a servant id if it had none, so the return entry and the record share
        // one key.
        UUID servantId = ensureSavedServantId(saved);
        NecromancySavedData store = data(level);
        // Any earlier return for the same servant is replaced. The first attempt waits 100 ticks,
        // and the record becomes pending and inactive, so it stops counting as alive.
        store.returns.removeIf(entry -> entry.servantId.equals(servantId));
        store.returns.add(new ReturnState(saved, level.m_46467_() + RETURN_DELAY_TICKS, ownerId.get(), servantId));
        store.m_77762_();
        // As with every countedBefore comparison in this file, the count packet is only resent
        // when the alive status actually flips.
        boolean countedBefore = store.countsAsAlive(servantId);
        if (store.upsert(servantId, ownerId.get(), entity.m_20148_(), newDeadline, false, true, false, false)) {
            store.m_77762_();
            if (countedBefore != store.countsAsAlive(servantId)) {
                syncOwnerCount(level.m_7654_(), ownerId.get());
            }
        }
    }

    /**
     * Decides what happens when a servant's time runs out, from its stored personality, soul
     * source, clamped spirit level and a roll from 0 to 99. A final march starts only once: if the
     * march tag already exists, the servant falls through to destruction. A servant that is
     * already feral is also destroyed rather than converted again.
     */
    public static void expireServant(LivingEntity servant) {
        if (!(servant.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        CompoundTag data = servant.getPersistentData();
        NecromancyServantData.Personality personality = NecromancyServantData.Personality.byId(
            data.m_128461_("iModeNecromancyPersonality"));
        NecromancyServantData.SoulSource source = soulSource(data);
        int spiritLevel = SpiritLevelData.clamp(data.m_128451_("iModeNecromancySpiritLevel"));
        int roll = expirationRoll(servant);
        Outcome outcome = outcome(source, personality, spiritLevel, roll);

        if (outcome == Outcome.FINAL_MARCH && !data.m_128441_("iModeNecromancyFinalMarchUntil")) {
            beginFinalMarch(level, servant, data);
            // registerActive upserts the record again, so its finalMarch flag becomes true.
            registerActive(level, servant);
            return;
        }
        if (outcome == Outcome.FERAL && !data.m_128471_("iModeNecromancyFeral")) {
            convertToFeral(level, servant, data);
            return;
        }

        // Dissolution and every repeated outcome end here: the record is removed from all level
        // stores before the entity is discarded.
        markDestroyed(level, servant);
        servant.m_146870_();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per server tick in the END phase, for every level, and is skipped while
        // necromancy is disabled or no server exists.
        if (!IModeFeatures.necromancyEnabled()) {
            return;
        }
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }

        for (ServerLevel level : server.m_129785_()) {
            tick(level, data(level));
        }

        // The repair sync reads one fixed level's game time, so it fires every 200 ticks of that
        // level no matter how many levels exist.
        if (server.m_129783_().m_46467_() % OWNER_COUNT_REPAIR_SYNC_TICKS == 0L) {
            syncOnlineCounts(server);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Forgetting the last sent value makes the first sync after the next login always send a
        // packet.
        LAST_SENT_COUNTS.remove(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Both static maps outlive a single server instance, so they are emptied when it stops.
        // Queued applications that were not yet applied are dropped, while the records keep their
        // commands.
        LAST_SENT_COUNTS.clear();
        COMMAND_APPLY_QUEUE.clear();
    }

    /**
     * Per-level work in a fixed order. First the queued command applications. Then each field:
     * absorb drops every 20 ticks, count down the cooldown, raise one servant from the oldest body
     * and oldest soul, and remove the field once idle. Last, the due returns. Any step that
     * changes the store sets dirty, so the store is marked once at the end.
     */
    private static void tick(ServerLevel level, NecromancySavedData data) {
        boolean dirty = false;
        long now = level.m_46467_();
        dirty |= processCommandApplications(level, data);

        Iterator<FieldState> fields = data.fields.iterator();
        while (fields.hasNext()) {
            FieldState field = fields.next();

            // Uses this level's time, so every field in the level absorbs on the same tick.
            if (now % DROP_ABSORB_INTERVAL_TICKS == 0L) {
                dirty |= absorbDroppedInputs(level, field);
            }

            // Example: after a spawn the cooldown is 5. The next five ticks bring it to 0, and the
            // fifth of them also spawns, so a stocked field raises one servant every five ticks.
            if (field.spawnCooldown > 0) {
                field.spawnCooldown--;
                dirty = true;
            }

            // A body and a soul leave the front of their queues together, so the first body
            // offered pairs with the first soul offered. Both are removed before spawnServant
            // runs, so a failed spawn does not give them back.
            if (field.spawnCooldown <= 0 && !field.bodies.isEmpty() && !field.souls.isEmpty()) {
                ItemStack body = ItemStack.m_41712_(field.bodies.removeFirst());
                SoulCharge soul = SoulCharge.load(field.souls.removeFirst());
                spawnServant(level, field.focus, field.owner, body, soul);
                field.spawnCooldown = SPAWN_INTERVAL_TICKS;
                field.lastTouched = now;
                dirty = true;
            }

            // Only an empty field expires. A field holding bodies without souls, or souls without
            // bodies, stays, and lastTouched is refreshed only by new inputs and spawns.
            if (field.bodies.isEmpty() && field.souls.isEmpty() && now - field.lastTouched > FIELD_GRACE_TICKS) {
                returnUnusedPhysicalInputs(level, field);
                fields.remove();
                dirty = true;
            }
        }

        Iterator<ReturnState> returns = data.returns.iterator();
        while (returns.hasNext()) {
            ReturnState entry = returns.next();
            // Entries not yet due are kept; spawnAt is measured in this level's game time.
            if (entry.spawnAt > now) {
                continue;
            }

            // A return whose deadline has passed is abandoned: the record is removed, and the
            // owner's count is resynced only if that removal changed the alive status. A deadline
            // of 0 or less is never treated as passed.
            long deadline = persistentData(entry.entityData).m_128454_("iModeNecromancyDeadline");
            if (deadline > 0L && now >= deadline) {
                boolean countedBefore = data.countsAsAlive(entry.servantId);
                boolean removed = data.remove(entry.servantId);
                if (removed && countedBefore != data.countsAsAlive(entry.servantId)) {
                    syncOwnerCount(level.m_7654_(), entry.owner);
                }
                returns.remove();
                dirty = true;
                continue;
            }

            // False means the owner is offline or dead, or no safe spot was found. The entry stays
            // and is retried 40 ticks later.
            if (!recreateReturnedServant(level, entry)) {
                entry.spawnAt = now + RETURN_RETRY_TICKS;
                dirty = true;
                continue;
            }

            // When the recreated entity joined its level, registerActive already made the record
            // active and not pending. So the record is removed here only while it is still
            // pending: the type was unknown, the entity was not living, or the level refused it.
            boolean countedBefore = data.countsAsAlive(entry.servantId);
            ServantRecord returnedRecord = data.servants.get(entry.servantId);
            boolean removed = returnedRecord != null && returnedRecord.pending && data.remove(entry.servantId);
            if (removed && countedBefore != data.countsAsAlive(entry.servantId)) {
                syncOwnerCount(level.m_7654_(), entry.owner);
            }
            returns.remove();
            dirty = true;
        }

        if (dirty) {
            data.m_77762_();
        }
    }

    /**
     * Pulls dropped inputs lying within 4.5 blocks horizontally and 2 vertically of the focus.
     * Each item entity gives up one item per pass. The entity is discarded when its stack runs
     * out; otherwise the shrunk stack is written back to it.
     */
    private static boolean absorbDroppedInputs(ServerLevel level, FieldState field) {
        boolean changed = false;
        AABB area = new AABB(field.focus).m_82377_(4.5D, 2.0D, 4.5D);
        for (ItemEntity item : level.m_6443_(ItemEntity.class, area, entity -> entity.m_6084_() && isAcceptedInput(entity.m_32055_()))) {
            ItemStack stack = item.m_32055_();
            ItemStack one = stack.m_41777_();
            one.m_41764_(1);
            // The null player means absorbed drops produce no chat messages.
            if (!acceptItem(level, field.focus, field, one, null)) {
                continue;
            }
            stack.m_41774_(1);
            if (stack.m_41619_()) {
                item.m_146870_();
            } else {
                item.m_32045_(stack);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Turns one accepted item into field inputs. A body offering is queued as its saved item tag
     * and a mob soul as one fixed charge. A filled jar holding a spirit becomes several identical
     * charges, with a sound and a block effect at the focus. Returns false for anything else,
     * leaving the caller's stack untouched. Every accepted input refreshes lastTouched.
     */
    private static boolean acceptItem(ServerLevel level, BlockPos focus, FieldState field, ItemStack stack, Player player) {
        if (NecromancyBodyOffering.isValid(stack)) {
            field.bodies.addLast(stack.m_41739_(new CompoundTag()));
            field.lastTouched = level.m_46467_();
            if (player != null) {
                player.m_5661_(Component.m_237115_("message.imode.necromancy.body_added").m_130940_(ChatFormatting.DARK_GREEN), true);
            }
            return true;
        }
        if (stack.m_150930_(ModItems.MOB_SOUL.get())) {
            field.souls.addLast(SoulCharge.mobSoul().save());
            field.lastTouched = level.m_46467_();
            if (player != null) {
                player.m_5661_(Component.m_237115_("message.imode.necromancy.mob_soul_added").m_130940_(ChatFormatting.AQUA), true);
            }
            return true;
        }
        if (stack.m_150930_(ModItems.FILLED_SPIRIT_JAR.get()) && SpiritJarData.hasStoredSpirit(stack)) {
            CompoundTag stored = SpiritJarData.storedSpirit(stack);
            // Each spirit level yields two soul charges.
            int charges = Math.max(1, SpiritLevelData.clamp(stored.m_128451_("SpiritLevel")) * 2);
            SoulCharge charge = SoulCharge.fromJar(stored);
            for (int i = 0; i < charges; i++) {
                field.souls.addLast(charge.save());
            }
            field.lastTouched = level.m_46467_();
            level.m_5594_(null, focus, SoundEvents.f_11983_, SoundSource.BLOCKS, 0.8F, 1.1F);
            level.m_46796_(2001, focus.m_7494_(), Block.m_49956_(Blocks.f_50058_.m_49966_()));
            if (player != null) {
                player.m_5661_(Component.m_237115_("message.imode.necromancy.spirit_jar_shattered").m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            }
            return true;
        }
        return false;
    }

    /**
     * Creates an entity of the body's raised type near the focus; a result that is not living is
     * dropped without a message. If no ring cell fits, the servant appears one block above the
     * focus. Registration and the visual effect only follow when the level accepts the new entity.
     */
    private static void spawnServant(ServerLevel level, BlockPos focus, UUID owner, ItemStack remains, SoulCharge soul) {
        NecromancyBodyType bodyType = NecromancyBodyOffering.bodyType(remains);
        NecromancyPreservationTier tier = NecromancyBodyOffering.tier(remains);
        Entity entity = bodyType.raisedEntityType().m_20615_(level);
        if (!(entity instanceof LivingEntity living)) {
            return;
        }

        BlockPos spawn = findSafeSpawn(level, focus, living).orElse(focus.m_7494_());
        living.m_7678_(spawn.m_123341_() + 0.5D, spawn.m_123342_(), spawn.m_123343_() + 0.5D, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // The duration comes from the body offering and the level's random source;
        // applyServantData turns it into an absolute deadline.
        applyServantData(level, living, owner, bodyType, tier, NecromancyBodyOffering.durationTicks(remains, level.f_46441_), soul);
        if (level.m_7967_(living)) {
            registerActive(level, living);
            spawnReturnEffect(level, living);
        }
    }

    /**
     * Writes every servant tag onto a fresh entity before it joins the level. The deadline is the
     * current time plus the duration, and the expiration roll is fixed here in 0 to 99. The
     * owner's current death serial is stored so a later owner death can be detected by comparing
     * serials. Scaling, the servant id and the raised name are set before health is adjusted.
     */
    private static void applyServantData(
        ServerLevel level,
        LivingEntity living,
        UUID owner,
        NecromancyBodyType bodyType,
        NecromancyPreservationTier tier,
        int durationTicks,
        SoulCharge soul
    ) {
        CompoundTag data = living.getPersistentData();
        data.m_128379_("iModeNecromancyServant", true);
        EvilSpiritPossessionHooks.clearPossessionSilently(living);
        data.m_128362_("iModeNecromancyOwner", owner);
        data.m_128359_("iModeNecromancyBodyType", bodyType.m_7912_());
        data.m_128359_("iModeNecromancyPreservationTier", tier.m_7912_());
        data.m_128405_("iModeNecromancyOriginalDurationTicks", durationTicks);
        data.m_128356_("iModeNecromancyDeadline", level.m_46467_() + durationTicks);
        data.m_128359_("iModeNecromancySoulSource", soul.source.name());
        data.m_128359_("iModeNecromancySpiritIdentity", soul.spiritIdentity);
        data.m_128405_("iModeNecromancySpiritLevel", soul.spiritLevel);
        data.m_128359_("iModeNecromancyPersonality", soul.personality.name());
        data.m_128379_("iModeNecromancyNoLoot", true);
        data.m_128379_("iModeNecromancyResurrectionEnabled", true);
        data.m_128405_("iModeNecromancyExpirationRoll", level.f_46441_.m_188503_(100));
        data.m_128405_("iModeNecromancyOwnerDeathSerial", ownerDeathSerial(level.m_7654_(), owner));
        if (bodyType == NecromancyBodyType.PIGLIN_BRUTE) {
            data.m_128379_("iModeNecromancyPiglinBruteOrigin", true);
        }

        if (living instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
        }
        equipRaisedDefaults(living, bodyType);
        NecromancyServantData.ensureServantId(living);
        NecromancyServantScaling.initializeNewServant(level, living, owner, bodyType);
        applyRaisedName(living);
        // Health is set last, so the fraction applies to the max health after scaling: full for a
        // mob soul, 50% plus 4% per level up to 90% for a jar spirit, and never below 1.
        living.m_21153_((float) Math.max(1.0D, living.m_21233_() * resurrectionHealth(soul.source, soul.spiritLevel)));
    }

    /**
     * Gives skeleton-type bodies a weapon only when their main hand is empty, so gear the body
     * already carries is kept; other body types get nothing.
     */
    private static void equipRaisedDefaults(LivingEntity living, NecromancyBodyType bodyType) {
        if (!living.m_6844_(net.minecraft.world.entity.EquipmentSlot.MAINHAND).m_41619_()) {
            return;
        }
        switch (bodyType) {
            case SKELETON, STRAY -> living.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42411_));
            case WITHER_SKELETON -> living.m_8061_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, new ItemStack(Items.f_42425_));
            default -> {
            }
        }
        if (living instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_21409_(net.minecraft.world.entity.EquipmentSlot.MAINHAND, 0.0F);
        }
    }

    /**
     * Searches square rings of radius 7 to 13 around the focus at the focus height, testing only
     * each ring's outer edge, so servants appear away from the focus block. Example: radius 7
     * tries the 56 cells where |dx| or |dz| equals 7. After the block checks, the entity is moved
     * onto the cell so its box can be tested; spawnServant sets the final position afterwards.
     */
    private static Optional<BlockPos> findSafeSpawn(ServerLevel level, BlockPos focus, LivingEntity entity) {
        for (int radius = 7; radius <= 13; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    BlockPos pos = focus.m_7918_(dx, 0, dz);
                    if (!level.m_46805_(pos) || !hasSafeSpawnSpace(level, pos, entity)) {
                        continue;
                    }
                    entity.m_6027_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
                    if (level.m_45772_(entity.m_20191_())) {
                        return Optional.of(pos.m_7949_());
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * A water-capable entity may spawn with its feet and head in water. Otherwise the block below
     * needs a sturdy top face and the feet and head blocks must be air.
     */
    private static boolean hasSafeSpawnSpace(ServerLevel level, BlockPos pos, LivingEntity entity) {
        BlockState ground = level.m_8055_(pos.m_7495_());
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        if (canUseWaterSpawn(entity) && feet.m_60819_().m_205070_(FluidTags.f_13131_) && head.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return true;
        }
        return ground.m_60783_(level, pos.m_7495_(), Direction.UP)
            && feet.m_60795_()
            && head.m_60795_();
    }

    /**
     * Health fraction used on raising and on return. Example: a clamped level 5 gives 0.50 + 0.20
     * = 0.70, and level 10 reaches the 0.90 cap.
     */
    private static double resurrectionHealth(NecromancyServantData.SoulSource source, int spiritLevel) {
        if (source == NecromancyServantData.SoulSource.MOB_SOUL) {
            return 1.0D;
        }
        return Math.min(0.90D, 0.50D + 0.04D * SpiritLevelData.clamp(spiritLevel));
    }

    /**
     * Rebuilds a returned servant in the owner's current level, which may differ from the level
     * holding the entry. Returns false to retry later when the owner is unavailable or no safe
     * spot exists. Returns true to drop the entry, including when the saved type id is unknown or
     * not a living entity.
     */
    private static boolean recreateReturnedServant(ServerLevel holdingLevel, ReturnState entry) {
        ServerPlayer owner = holdingLevel.m_7654_().m_6846_().m_11259_(entry.owner);
        if (owner == null || !owner.m_6084_() || !(owner.m_9236_() instanceof ServerLevel ownerLevel)) {
            return false;
        }

        String id = entry.entityData.m_128461_("id");
        Optional<EntityType<?>> type = EntityType.m_20632_(id);
        if (type.isEmpty()) {
            return true;
        }
        Entity entity = type.get().m_20615_(ownerLevel);
        if (!(entity instanceof LivingEntity living)) {
            return true;
        }
        // Working on a copy leaves the saved snapshot unchanged for a retry. The UUID is stripped
        // again so the recreated entity gets a new one.
        CompoundTag load = entry.entityData.m_6426_();
        load.m_128473_("UUID");
        entity.m_20258_(load);

        // The spot is chosen after loading, because the safety check uses the loaded entity's
        // bounding box.
        Optional<BlockPos> spawn = findSafeSpawnNearOwner(ownerLevel, owner, living);
        if (spawn.isEmpty()) {
            return false;
        }
        BlockPos pos = spawn.get();
        living.m_7678_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D, ownerLevel.f_46441_.m_188501_() * 360.0F, 0.0F);

        CompoundTag servantData = living.getPersistentData();
        NecromancyServantData.SoulSource source = soulSource(servantData);
        int spiritLevel = SpiritLevelData.clamp(servantData.m_128451_("iModeNecromancySpiritLevel"));
        living.m_21153_((float) Math.max(1.0D, living.m_21233_() * resurrectionHealth(source, spiritLevel)));
        if (living instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_21530_();
            mob.m_21553_(false);
        }

        // Ownership, servant id, no-loot and resurrection tags are rewritten, and the owner's
        // current death serial is stored, so the return is not dismissed for an earlier death.
        servantData.m_128379_("iModeNecromancyServant", true);
        EvilSpiritPossessionHooks.clearPossessionSilently(living);
        servantData.m_128362_("iModeNecromancyOwner", entry.owner);
        servantData.m_128362_("iModeNecromancyServantId", entry.servantId);
        servantData.m_128379_("iModeNecromancyNoLoot", true);
        servantData.m_128379_("iModeNecromancyResurrectionEnabled", true);
        servantData.m_128405_("iModeNecromancyOwnerDeathSerial", ownerDeathSerial(ownerLevel.m_7654_(), entry.owner));
        applyRaisedName(living);
        if (ownerLevel.m_7967_(living)) {
            registerActive(ownerLevel, living);
            spawnReturnEffect(ownerLevel, living);
        }
        return true;
    }

    /**
     * Makes this level's store hold the authoritative record for a servant entity present here.
     * Non-servants, servants without an owner and feral ones are ignored. The record's command
     * comes from this level's existing record, else from a migrated one, else from the entity's
     * tags. It is written back onto the entity at the end, so a command set while the entity was
     * unloaded, such as a pending destroy, reaches it now.
     */
    public static void registerActive(ServerLevel level, LivingEntity servant) {
        if (!NecromancyServantData.isServant(servant)) {
            return;
        }
        CompoundTag servantData = servant.getPersistentData();
        if (!servantData.m_128403_("iModeNecromancyOwner") || servantData.m_128471_("iModeNecromancyFeral")) {
            return;
        }

        UUID owner = servantData.m_128342_("iModeNecromancyOwner");
        UUID servantId = NecromancyServantData.ensureServantId(servant);
        NecromancyCommandState entityCommand = NecromancyCommandState.fromEntity(servant);
        MinecraftServer server = level.m_7654_();
        ServantRecord migratedRecord = null;
        // Owners whose counts may have changed; each one is synced once after all stores are
        // updated.
        Set<UUID> ownersNeedingCountSync = new HashSet<>();
        // A servant that changed dimension moves its record from the old level's store into this one.
        for (ServerLevel otherLevel : server.m_129785_()) {
            if (otherLevel == level) {
                continue;
            }
            NecromancySavedData otherStore = data(otherLevel);
            ServantRecord duplicate = otherStore.servants.get(servantId);
            if (duplicate == null) {
                continue;
            }
            // When several other stores hold a copy, shouldReplace picks the one to carry over.
            // All copies are removed.
            if (migratedRecord == null || NecromancySavedData.shouldReplace(migratedRecord, duplicate)) {
                migratedRecord = duplicate;
            }
            ownersNeedingCountSync.add(duplicate.owner);
            if (otherStore.servants.remove(servantId) != null) {
                otherStore.m_77762_();
            }
        }

        NecromancySavedData store = data(level);
        ServantRecord existing = store.servants.get(servantId);
        NecromancyCommandState authoritativeCommand = existing != null
            ? existing.command
            : migratedRecord != null ? migratedRecord.command : entityCommand;
        boolean countedBefore = store.countsAsAlive(servantId);
        // The upsert marks the record active and not pending, and sets finalMarch while the
        // final-march tag holds a positive tick.
        boolean changed = store.upsert(
            servantId,
            owner,
            servant.m_20148_(),
            servantData.m_128454_("iModeNecromancyDeadline"),
            true,
            false,
            servantData.m_128454_("iModeNecromancyFinalMarchUntil") > 0L,
            false
        );
        ServantRecord record = store.servants.get(servantId);
        if (record != null && !record.command.equals(authoritativeCommand)) {
            record.command = authoritativeCommand;
            changed = true;
        }
        if (changed) {
            store.m_77762_();
        }
        if (countedBefore != store.countsAsAlive(servantId)) {
            ownersNeedingCountSync.add(owner);
        }
        for (UUID ownerToSync : ownersNeedingCountSync) {
            syncOwnerCount(server, ownerToSync);
        }
        if (record != null) {
            record.command.applyToEntity(servant);
        }
    }

    /**
     * Both markDestroyed and markFeral delegate to markGone: destroy removes the record from every
     * store, while feral keeps it but flags it.
     */
    public static void markDestroyed(ServerLevel level, LivingEntity servant) {
        markGone(level.m_7654_(), servant, false);
    }

    public static void markFeral(ServerLevel level, LivingEntity servant) {
        markGone(level.m_7654_(), servant, true);
    }

    /**
     * True when the owner has died since this servant's serial was stored.
     * dismissOwnedServantsForOwnerDeath raises the owner's serial, so a servant that was not
     * loaded at that moment still lags behind and can be caught once it loads. Feral servants and
     * servants without an owner never qualify.
     */
    public static boolean shouldDismissForOwnerDeath(ServerLevel level, LivingEntity servant) {
        CompoundTag servantData = servant.getPersistentData();
        if (!servantData.m_128403_("iModeNecromancyOwner") || servantData.m_128471_("iModeNecromancyFeral")) {
            return false;
        }
        int ownerSerial = ownerDeathSerial(level.m_7654_(), servantData.m_128342_("iModeNecromancyOwner"));
        return ownerSerial > servantData.m_128451_("iModeNecromancyOwnerDeathSerial");
    }

    /**
     * Brings the servant's serial up to date first, so a second check returns false. It then plays
     * the death effect, lifts health to at least 1, and runs the normal expiration outcome.
     */
    public static void dismissForOwnerDeath(ServerLevel level, LivingEntity servant) {
        CompoundTag servantData = servant.getPersistentData();
        if (!servantData.m_128403_("iModeNecromancyOwner")) {
            return;
        }
        int ownerSerial = ownerDeathSerial(level.m_7654_(), servantData.m_128342_("iModeNecromancyOwner"));
        servantData.m_128405_("iModeNecromancyOwnerDeathSerial", ownerSerial);
        spawnTemporaryDeathEffect(level, servant);
        servant.m_21153_(Math.max(1.0F, servant.m_21223_()));
        expireServant(servant);
    }

    /**
     * Handles the owner's death across all levels. It raises the death serial everywhere, deletes
     * the owner's queued returns and pending records, and dismisses each loaded, live servant
     * owned by this player whose record is neither pending nor feral. Servants are gathered first
     * and dismissed only after every store has been scanned, because expiring them edits records
     * in all stores. The owner's count is synced at the end.
     */
    public static void dismissOwnedServantsForOwnerDeath(ServerPlayer owner) {
        MinecraftServer server = owner.m_20194_();
        UUID ownerId = owner.m_20148_();
        int serial = incrementOwnerDeathSerial(server, ownerId);
        List<LivingEntity> loadedServants = new ArrayList<>();
        for (ServerLevel level : server.m_129785_()) {
            NecromancySavedData store = data(level);
            boolean dirty = store.removePendingReturnsForOwner(ownerId);
            for (ServantRecord record : new ArrayList<>(store.servants.values())) {
                if (!record.owner.equals(ownerId) || record.pending || record.feral) {
                    continue;
                }
                Entity entity = level.m_8791_(record.entityUuid);
                if (entity instanceof LivingEntity living && living.m_6084_() && NecromancyServantData.isServant(living)
                    && living.getPersistentData().m_128403_("iModeNecromancyOwner")
                    && living.getPersistentData().m_128342_("iModeNecromancyOwner").equals(ownerId)) {
                    loadedServants.add(living);
                }
            }
            if (dirty) {
                store.m_77762_();
            }
        }

        for (LivingEntity servant : loadedServants) {
            if (servant.m_9236_() instanceof ServerLevel level) {
                servant.getPersistentData().m_128405_("iModeNecromancyOwnerDeathSerial", serial);
                dismissForOwnerDeath(level, servant);
            }
        }
        syncOwnerCount(server, ownerId);
    }

    /**
     * Per-tick steering of a commanded servant. Returns false for non-servants and feral ones, and
     * true once it has handled the tick. Priority order: a pending destroy, dropping a target that
     * is no longer allowed, a live forced target, the passive stance, keeping a still-valid
     * target, the defensive assist of the owner, the aggressive scan, and finally movement orders.
     */
    public static boolean tickCommandedServant(ServerLevel level, net.minecraft.world.entity.Mob mob) {
        if (!NecromancyServantData.isServant(mob) || mob.getPersistentData().m_128471_("iModeNecromancyFeral")) {
            return false;
        }
        NecromancyCommandState state = NecromancyCommandState.fromEntity(mob);
        if (state.destroyPending()) {
            mob.getPersistentData().m_128379_("iModeNecromancySafeDismiss", true);
            mob.getPersistentData().m_128379_("iModeNecromancyNoLoot", true);
            spawnTemporaryDeathEffect(level, mob);
            markDestroyed(level, mob);
            mob.m_146870_();
            return true;
        }
        LivingEntity currentTarget = mob.m_5448_();
        // A target picked up by other AI is dropped when the servant's stance and command would
        // not allow it.
        if (currentTarget != null && !canServantAdoptTarget(mob, currentTarget)) {
            mob.m_6710_(null);
            mob.m_21561_(false);
            currentTarget = null;
        }
        LivingEntity forcedTarget = forcedTarget(level, mob, state);
        if (forcedTarget != null) {
            if (mob.m_5448_() != forcedTarget) {
                mob.m_6710_(forcedTarget);
            }
            mob.m_21561_(true);
            return true;
        } else if (state.forcedTarget().isPresent()) {
            updateEntityCommand(level, mob, NecromancyCommandState::withoutForcedTarget);
            state = NecromancyCommandState.fromEntity(mob);
        }
        // Passive servants hold no target but still follow, guard or rally.
        if (state.combatStance() == NecromancyCombatStance.PASSIVE) {
            enforcePassiveState(mob);
            tickCommandMovement(level, mob, state);
            return true;
        }

        LivingEntity activeTarget = mob.m_5448_();
        if (activeTarget != null && canServantAdoptTarget(mob, activeTarget)) {
            return true;
        }

        Optional<UUID> ownerId = ownerId(mob);
        ServerPlayer owner = ownerId.flatMap(id -> Optional.ofNullable(level.m_7654_().m_6846_().m_11259_(id))).orElse(null);
        // The defensive assist only applies while the owner is online in this same level; the
        // owner's latest attacker is tried before the owner's latest victim.
        if (owner != null && owner.m_9236_() == level && state.combatStance() == NecromancyCombatStance.DEFENSIVE) {
            int currentTick = owner.f_19797_;
            LivingEntity ownerThreat = owner.m_21188_();
            LivingEntity ownerTarget = owner.m_21214_();
            // Example: with the owner's tick count at 5000, an attacker recorded at tick 4920 is
            // 80 ticks old and is assisted, while one recorded at 4890 is 110 ticks old and
            // ignored.
            if (ownerThreat != null && ownerThreat.m_6084_() && currentTick - owner.m_21213_() <= OWNER_COMBAT_MEMORY_TICKS
                && forceServantAssistTarget(level, mob, ownerThreat)) {
                return true;
            }
            if (ownerTarget != null && ownerTarget.m_6084_() && currentTick - owner.m_21215_() <= OWNER_COMBAT_MEMORY_TICKS
                && forceServantAssistTarget(level, mob, ownerTarget)) {
                return true;
            }
        }

        // The scan runs only on ticks divisible by 15 to spread its cost; on the ticks between,
        // the servant falls through to movement.
        if (state.combatStance() == NecromancyCombatStance.AGGRESSIVE && mob.f_19797_ % 15 == 0) {
            LivingEntity target = findAggressiveTarget(level, mob);
            if (target != null) {
                mob.m_6710_(target);
                mob.m_21561_(true);
                return true;
            }
        }

        tickCommandMovement(level, mob, state);
        return true;
    }

    /**
     * A servant's current command target is judged by the commanded-target rule, and any other
     * entity by the general servant-target rule.
     */
    public static boolean isCommandAllowedTarget(LivingEntity attacker, LivingEntity target) {
        if (isCurrentCommandTarget(attacker, target)) {
            return NecromancyServantEvents.isValidCommandedServantTarget(attacker, target);
        }
        return NecromancyServantEvents.isValidServantTarget(attacker, target);
    }

    public static boolean isCommandedAttackAllowedTarget(LivingEntity attacker, LivingEntity target) {
        return NecromancyServantEvents.isValidCommandedServantTarget(attacker, target);
    }

    /**
     * The three healer-type entities never take targets. Non-servant minions only need
     * isCommandAllowedTarget. A servant keeps its command target unless it is passive and the
     * command is indirect. Any other target is allowed only in the aggressive stance, and only if
     * it is an Enemy or counted as evil.
     */
    public static boolean canServantAdoptTarget(LivingEntity servant, LivingEntity target) {
        if (servant instanceof AngelEntity || servant instanceof CelestialHealerEntity || servant instanceof HealerGnomeEntity) {
            return false;
        }
        if (!NecromancyServantData.isServant(servant)) {
            return NecromancyServantData.isServantMinion(servant) && isCommandAllowedTarget(servant, target);
        }
        if (target == null || !target.m_6084_() || !isCommandAllowedTarget(servant, target)) {
            return false;
        }
        NecromancyCommandState state = NecromancyCommandState.fromEntity(servant);
        if (isCurrentCommandTarget(servant, target)) {
            return state.combatStance() != NecromancyCombatStance.PASSIVE || state.forcedTargetDirect();
        }
        if (state.combatStance() != NecromancyCombatStance.AGGRESSIVE) {
            return false;
        }
        return isAggressiveCandidate(target);
    }

    public static boolean forceServantAttackTarget(ServerLevel level, net.minecraft.world.entity.Mob servant, LivingEntity target) {
        return forceServantAttackTarget(level, servant, target, true);
    }

    /**
     * Shared by direct orders, with direct true, and defensive assists, with direct false. Needs a
     * live target in the same level within 128 blocks that the commanded-target rule allows. The
     * target is stored with the current game time, which forcedTarget later uses for its range and
     * timeout checks.
     */
    private static boolean forceServantAttackTarget(ServerLevel level, net.minecraft.world.entity.Mob servant, LivingEntity target, boolean direct) {
        if (servant instanceof AngelEntity || servant instanceof CelestialHealerEntity || servant instanceof HealerGnomeEntity) {
            return false;
        }
        if (!NecromancyServantData.isServant(servant) || target == null || !target.m_6084_() || target.m_9236_() != level
            || servant.m_20280_(target) > FORCED_TARGET_MAX_RANGE * FORCED_TARGET_MAX_RANGE) {
            return false;
        }
        if (!isCommandedAttackAllowedTarget(servant, target)) {
            return false;
        }
        updateEntityCommand(level, servant, state -> state.withForcedTarget(
            target.m_9236_().m_46472_(),
            target.m_20148_(),
            level.m_46467_(),
            direct));
        if (servant.m_5448_() != target) {
            servant.m_6710_(target);
        }
        servant.m_21561_(true);
        return true;
    }

    /**
     * Passive servants never assist. A direct forced target that is still valid wins: the call
     * only reports success if the owner's foe is that same entity, and it overwrites nothing.
     * Otherwise an indirect forced target is stored, which lapses after 240 ticks or beyond 48
     * blocks.
     */
    public static boolean forceServantAssistTarget(ServerLevel level, net.minecraft.world.entity.Mob servant, LivingEntity target) {
        NecromancyCommandState state = NecromancyCommandState.fromEntity(servant);
        if (state.combatStance() == NecromancyCombatStance.PASSIVE) {
            return false;
        }
        LivingEntity existing = forcedTarget(level, servant, state);
        if (existing != null && state.forcedTargetDirect()) {
            return existing == target;
        }
        return forceServantAttackTarget(level, servant, target, false);
    }

    private static void handleDeathKnellDestroy(ServerPlayer player, ItemStack stack, OwnerCommandProfile profile) {
        // Example: a first press at tick 1000 opens the window until 1100. A press up to and
        // including tick 1100 destroys, and one at 1101 only arms the command again. The window is
        // cleared after a confirmed press, even when no servant was in scope.
        long now = player.m_9236_().m_46467_();
        // The first press only arms the destroy command; a second press within the window confirms it.
        if (profile.destroyConfirmUntil < now) {
            profile.destroyConfirmUntil = now + DESTROY_CONFIRM_TICKS;
            profileStore(player.m_20194_()).m_77762_();
            acceptedKnell(player, stack, Component.m_237115_("message.imode.death_knell.destroy_confirm").m_130940_(ChatFormatting.RED));
            refreshDeathKnellScreen(player);
            return;
        }

        List<ServantRef> refs = resolveAffectedServants(player, profile.scope);
        if (refs.isEmpty()) {
            profile.destroyConfirmUntil = 0L;
            profileStore(player.m_20194_()).m_77762_();
            showNoServants(player, profile.scope);
            refreshDeathKnellScreen(player);
            return;
        }

        int destroyed = destroyServants(player.m_20194_(), refs);
        profile.destroyConfirmUntil = 0L;
        profile.lastAffectedCount = destroyed;
        profileStore(player.m_20194_()).m_77762_();
        acceptedKnell(player, stack, Component.m_237110_("message.imode.death_knell.destroy_complete", destroyed).m_130940_(ChatFormatting.DARK_RED));
        refreshDeathKnellScreen(player);
    }

    /**
     * Loaded servants whose tag matches the record are removed on the spot. For the others, any
     * queued return is deleted; a servant waiting to return loses its record, and one in an
     * unloaded chunk keeps it, inactive, with the destroy order that registerActive hands to the
     * entity when it loads. Both paths count toward the total reported.
     */
    private static int destroyServants(MinecraftServer server, List<ServantRef> refs) {
        int destroyed = 0;
        Set<UUID> owners = new HashSet<>();
        Set<ServerLevel> dirtyLevels = new HashSet<>();
        for (ServantRef ref : refs) {
            // Every ref's owner is resynced afterwards, whichever path the servant took.
            ServantRecord record = ref.record();
            owners.add(record.owner);
            Entity entity = ref.level().m_8791_(record.entityUuid);
            // Only the entity carrying this record's servant id is removed on the spot.
            if (entity instanceof LivingEntity living && living.m_6084_() && NecromancyServantData.isServant(living)
                && living.getPersistentData().m_128403_("iModeNecromancyServantId")
                && living.getPersistentData().m_128342_("iModeNecromancyServantId").equals(record.servantId)) {
                living.getPersistentData().m_128379_("iModeNecromancySafeDismiss", true);
                living.getPersistentData().m_128379_("iModeNecromancyNoLoot", true);
                spawnTemporaryDeathEffect(ref.level(), living);
                markDestroyed(ref.level(), living);
                living.m_146870_();
                destroyed++;
                continue;
            }
            NecromancySavedData store = data(ref.level());
            boolean changed = store.removeReturn(record.servantId);
            if (record.pending) {
                changed |= store.remove(record.servantId);
            } else {
                record.active = false;
                record.command = record.command.withDestroyPending(true);
                changed = true;
            }
            // A servant whose store saw no change is not counted as destroyed.
            if (changed) {
                dirtyLevels.add(ref.level());
                destroyed++;
            }
        }
        for (ServerLevel level : dirtyLevels) {
            data(level).m_77762_();
        }
        // Selections are cleared for every owner in the profile store, not only for the owner
        // giving the order.
        NecromancySavedData profileStore = data(server.m_129783_());
        for (ServantRef ref : refs) {
            for (OwnerCommandProfile profile : profileStore.ownerProfiles.values()) {
                profile.selected.remove(ref.record().servantId);
            }
        }
        if (!refs.isEmpty()) {
            profileStore.m_77762_();
        }
        for (UUID owner : owners) {
            syncOwnerCount(server, owner);
        }
        return destroyed;
    }

    /**
     * Builds the screen snapshot. The alive figure uses the deduplicated live count, while the
     * pending and final-march totals are tallied from each store's records. The affected figure is
     * the size of the current scope's resolution, which can also prune stale selections.
     */
    private static DeathKnellScreenState buildDeathKnellScreenState(ServerPlayer player) {
        MinecraftServer server = player.m_20194_();
        UUID owner = player.m_20148_();
        OwnerCommandProfile profile = ownerProfile(server, owner);
        int alive = ownedAliveCount(server, owner);
        int pending = 0;
        int finalMarch = 0;
        for (ServerLevel level : server.m_129785_()) {
            for (ServantRecord record : data(level).servants.values()) {
                if (!record.owner.equals(owner)) {
                    continue;
                }
                if (record.pending) {
                    pending++;
                }
                if (record.finalMarch) {
                    finalMarch++;
                }
            }
        }
        int affected = resolveAffectedServants(player, profile.scope).size();
        return new DeathKnellScreenState(
            alive,
            pending,
            finalMarch,
            profile.selected.size(),
            profile.scope,
            profile.guardRadius,
            profile.lastMovementOrder,
            profile.lastCombatStance,
            affected
        );
    }

    private static void refreshDeathKnellScreen(ServerPlayer player) {
        IModeNetworking.sendToPlayer(player, new OpenDeathKnellScreenS2CPacket(buildDeathKnellScreenState(player)));
    }

    /**
     * Resolves a scope into pairs of level and record. ALL takes commandable records from every
     * level, pending ones included. NEARBY only looks in the player's level and needs a loaded
     * entity within 32 blocks, so pending servants are left out. SELECTED takes the selected ids
     * from every level; an empty selection returns no servants.
     */
    private static List<ServantRef> resolveAffectedServants(ServerPlayer player, NecromancyCommandScope scope) {
        MinecraftServer server = player.m_20194_();
        UUID owner = player.m_20148_();
        OwnerCommandProfile profile = ownerProfile(server, owner);
        List<ServantRef> refs = new ArrayList<>();
        switch (scope) {
            case ALL -> {
                for (ServerLevel level : server.m_129785_()) {
                    for (ServantRecord record : data(level).servants.values()) {
                        if (isCommandable(record, owner)) {
                            refs.add(new ServantRef(level, record));
                        }
                    }
                }
            }
            case NEARBY -> {
                ServerLevel level = (ServerLevel) player.m_9236_();
                double radiusSqr = NEARBY_COMMAND_RADIUS * NEARBY_COMMAND_RADIUS;
                for (ServantRecord record : data(level).servants.values()) {
                    if (!isCommandable(record, owner) || record.pending) {
                        continue;
                    }
                    Entity entity = level.m_8791_(record.entityUuid);
                    if (entity instanceof LivingEntity living && living.m_20280_(player) <= radiusSqr) {
                        refs.add(new ServantRef(level, record));
                    }
                }
            }
            case SELECTED -> {
                if (profile.selected.isEmpty()) {
                    return refs;
                }
                Set<UUID> found = new HashSet<>();
                for (ServerLevel level : server.m_129785_()) {
                    for (ServantRecord record : data(level).servants.values()) {
                        if (!profile.selected.contains(record.servantId) || !isCommandable(record, owner)) {
                            continue;
                        }
                        refs.add(new ServantRef(level, record));
                        found.add(record.servantId);
                    }
                }
                // Drop selections that no longer resolve to a commandable servant.
                if (profile.selected.removeIf(id -> !found.contains(id))) {
                    profileStore(server).m_77762_();
                }
            }
        }
        return refs;
    }

    /**
     * Commandable means owned by this player, not feral, not already marked for destruction, and
     * either active or waiting to return.
     */
    private static boolean isCommandable(ServantRecord record, UUID owner) {
        return record.owner.equals(owner)
            && !record.feral
            && !record.command.destroyPending()
            && (record.active || record.pending);
    }

    /**
     * Applies updater to each record's command; changed records are queued for their entity, and
     * each store is marked dirty once. Returns the number of refs, which includes servants whose
     * command was already equal, so repeating an order still reports them.
     */
    private static int updateCommandState(List<ServantRef> refs, java.util.function.UnaryOperator<NecromancyCommandState> updater) {
        Set<ServerLevel> dirtyLevels = new HashSet<>();
        for (ServantRef ref : refs) {
            NecromancyCommandState next = updater.apply(ref.record().command);
            if (next.equals(ref.record().command)) {
                continue;
            }
            ref.record().command = next;
            queueCommandApplication(ref.level(), ref.record().servantId);
            dirtyLevels.add(ref.level());
        }
        for (ServerLevel level : dirtyLevels) {
            data(level).m_77762_();
        }
        return refs.size();
    }

    /**
     * Only servants whose entity is loaded in the target's level can be ordered to attack. The
     * 128-block range is compared squared.
     */
    private static boolean canServantAttackTarget(ServantRef ref, LivingEntity target) {
        if (target.m_9236_() != ref.level()) {
            return false;
        }
        Entity entity = ref.level().m_8791_(ref.record().entityUuid);
        return entity instanceof LivingEntity servant
            && servant.m_20280_(target) <= FORCED_TARGET_MAX_RANGE * FORCED_TARGET_MAX_RANGE
            && isCommandedAttackAllowedTarget(servant, target);
    }

    /**
     * Rings the knell, plays a sound at the player with pitch between 0.75 and 1.0, and shows the
     * message.
     */
    private static void acceptedKnell(ServerPlayer player, ItemStack stack, Component message) {
        DeathKnellItem.triggerRing(player, stack);
        player.m_9236_().m_5594_(
            null,
            player.m_20183_(),
            SoundEvents.f_11699_,
            SoundSource.PLAYERS,
            0.85F,
            0.75F + player.m_217043_().m_188501_() * 0.25F
        );
        player.m_5661_(message, true);
    }

    private static void showNoServants(ServerPlayer player, NecromancyCommandScope scope) {
        Component key = scope == NecromancyCommandScope.SELECTED
            ? Component.m_237115_("message.imode.death_knell.no_selected_servants")
            : Component.m_237115_("message.imode.death_knell.no_valid_servants");
        player.m_5661_(key.m_6881_().m_130940_(ChatFormatting.RED), true);
    }

    /**
     * Both the registry item check and the item class check must pass.
     */
    private static boolean isDeathKnell(ItemStack stack) {
        return !stack.m_41619_()
            && stack.m_150930_(ModItems.DEATH_KNELL.get())
            && stack.m_41720_() instanceof DeathKnellItem;
    }

    /**
     * Prefers the hand remembered when the screen opened, then the main hand, then the off hand;
     * returns the empty stack when none of them holds a Death Knell.
     */
    private static ItemStack heldDeathKnell(ServerPlayer player) {
        ItemStack preferred = preferredHeldDeathKnell(player);
        if (!preferred.m_41619_()) {
            return preferred;
        }
        ItemStack main = player.m_21205_();
        if (isDeathKnell(main)) {
            return main;
        }
        ItemStack off = player.m_21206_();
        return isDeathKnell(off) ? off : ItemStack.f_41583_;
    }

    private static ItemStack preferredHeldDeathKnell(ServerPlayer player) {
        // An empty or unknown hand name, or a remembered hand that no longer holds a knell, gives
        // the empty stack.
        String handName = player.getPersistentData().m_128461_(DEATH_KNELL_SCREEN_HAND_TAG);
        if (handName.isEmpty()) {
            return ItemStack.f_41583_;
        }
        try {
            ItemStack stack = player.m_21120_(InteractionHand.valueOf(handName));
            return isDeathKnell(stack) ? stack : ItemStack.f_41583_;
        } catch (IllegalArgumentException ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Command profiles live in one fixed level's store for the whole server, so they are shared
     * across dimensions.
     */
    private static NecromancySavedData profileStore(MinecraftServer server) {
        return data(server.m_129783_());
    }

    /**
     * A default profile is created on first access and is saved only once the store is marked
     * dirty.
     */
    private static OwnerCommandProfile ownerProfile(MinecraftServer server, UUID owner) {
        return profileStore(server).profile(owner);
    }

    private static int nextGuardRadius(int radius) {
        // The radius is normalized before the switch. Any value other than 6, 12 or 20 goes to 6,
        // so 32 wraps around.
        return switch (NecromancyCommandState.normalizeRadius(radius)) {
            case 6 -> 12;
            case 12 -> 20;
            case 20 -> 32;
            default -> 6;
        };
    }

    private static void queueCommandApplication(ServerLevel level, UUID servantId) {
        COMMAND_APPLY_QUEUE.computeIfAbsent(level.m_46472_(), ignored -> new LinkedHashSet<>()).add(servantId);
    }

    /**
     * Drains up to 32 queued ids for this level, removing each before it is handled. An id whose
     * record is gone, whose entity is not loaded, or whose entity carries another servant id is
     * simply dropped; its record keeps the command, and registerActive applies it when the entity
     * loads. A pending destroy is carried out at once. The level's queue entry is deleted when it
     * is empty.
     */
    private static boolean processCommandApplications(ServerLevel level, NecromancySavedData data) {
        LinkedHashSet<UUID> queue = COMMAND_APPLY_QUEUE.get(level.m_46472_());
        if (queue == null || queue.isEmpty()) {
            return false;
        }

        boolean dirty = false;
        Iterator<UUID> iterator = queue.iterator();
        int processed = 0;
        while (iterator.hasNext() && processed < COMMAND_APPLY_BATCH_SIZE) {
            UUID servantId = iterator.next();
            iterator.remove();
            processed++;
            ServantRecord record = data.servants.get(servantId);
            if (record == null) {
                continue;
            }
            Entity entity = level.m_8791_(record.entityUuid);
            if (!(entity instanceof LivingEntity servant) || !NecromancyServantData.isServant(servant)
                || !servant.getPersistentData().m_128403_("iModeNecromancyServantId")
                || !servant.getPersistentData().m_128342_("iModeNecromancyServantId").equals(servantId)) {
                continue;
            }

            record.command.applyToEntity(servant);
            if (record.command.destroyPending()) {
                servant.getPersistentData().m_128379_("iModeNecromancySafeDismiss", true);
                servant.getPersistentData().m_128379_("iModeNecromancyNoLoot", true);
                spawnTemporaryDeathEffect(level, servant);
                markDestroyed(level, servant);
                servant.m_146870_();
                dirty = true;
            }
        }
        if (queue.isEmpty()) {
            COMMAND_APPLY_QUEUE.remove(level.m_46472_());
        }
        return dirty;
    }

    /**
     * Clears the target and the aggressive flag. Neutral mobs and creepers have further state
     * reset through their own setters.
     */
    private static void enforcePassiveState(net.minecraft.world.entity.Mob mob) {
        if (mob.m_5448_() != null) {
            mob.m_6710_(null);
        }
        mob.m_21561_(false);
        if (mob instanceof NeutralMob neutralMob) {
            neutralMob.m_7870_(0);
            neutralMob.m_6925_(null);
        }
        if (mob instanceof Creeper creeper) {
            creeper.m_32283_(-1);
        }
    }

    /**
     * Returns the live forced target, or null. The command is ignored in another dimension, and
     * when it is indirect while the stance is passive. The target must be alive, allowed, and
     * within 128 blocks for direct orders or 48 for indirect ones. Indirect orders older than 240
     * ticks are dropped: one issued at tick 1000 stops counting from tick 1241.
     */
    private static LivingEntity forcedTarget(ServerLevel level, net.minecraft.world.entity.Mob mob, NecromancyCommandState state) {
        if (state.forcedTarget().isEmpty() || !state.forcedTargetDimensionMatches(level.m_46472_())) {
            return null;
        }
        if (state.combatStance() == NecromancyCombatStance.PASSIVE && !state.forcedTargetDirect()) {
            return null;
        }
        Entity entity = level.m_8791_(state.forcedTarget().get());
        if (!(entity instanceof LivingEntity target) || !target.m_6084_() || !isCommandedAttackAllowedTarget(mob, target)) {
            return null;
        }
        double allowedRange = state.forcedTargetDirect() ? FORCED_TARGET_MAX_RANGE : DEFENSIVE_TARGET_MAX_RANGE;
        if (mob.m_20280_(target) > allowedRange * allowedRange) {
            return null;
        }
        if (!state.forcedTargetDirect() && level.m_46467_() - state.forcedTargetIssuedAt() > DEFENSIVE_TARGET_TIMEOUT_TICKS) {
            return null;
        }
        return target;
    }

    /**
     * True only when target is this servant's live forced target and the command's dimension
     * matches the servant's level.
     */
    private static boolean isCurrentCommandTarget(LivingEntity servant, LivingEntity target) {
        if (!NecromancyServantData.isServant(servant) || target == null || !target.m_6084_()) {
            return false;
        }
        NecromancyCommandState state = NecromancyCommandState.fromEntity(servant);
        return state.forcedTarget()
            .filter(target.m_20148_()::equals)
            .isPresent()
            && state.forcedTargetDimensionMatches(servant.m_9236_().m_46472_());
    }

    private static boolean isAggressiveCandidate(LivingEntity candidate) {
        return candidate instanceof Enemy || MobAlignment.isEvil(candidate);
    }

    /**
     * Scans a box of the identity's range, 16 by default here, horizontally and max(6, 0.4 times
     * the range) vertically, so 16 gives 6.4. Candidates must be an Enemy or evil and must be
     * allowed. The highest targetScore wins, and a tie keeps the earlier candidate.
     */
    private static LivingEntity findAggressiveTarget(ServerLevel level, net.minecraft.world.entity.Mob mob) {
        double range = NecromancyServantIdentity.aggressiveTargetRange(mob, 16.0D);
        AABB area = mob.m_20191_().m_82377_(range, Math.max(6.0D, range * 0.4D), range);
        LivingEntity best = null;
        double bestScore = -Double.MAX_VALUE;
        for (LivingEntity candidate : level.m_6443_(LivingEntity.class, area, entity -> entity != mob && entity.m_6084_())) {
            if (!isAggressiveCandidate(candidate) || !isCommandAllowedTarget(mob, candidate)) {
                continue;
            }
            double distance = mob.m_20280_(candidate);
            double score = NecromancyServantIdentity.targetScore(mob, candidate, distance);
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Chooses movement by command, first match wins: a pending rally in this dimension, a guard
     * order in this dimension, then following the owner while the owner is online in the same
     * level. Each servant aims at its own spread slot so a group does not stack on one block.
     */
    private static void tickCommandMovement(ServerLevel level, net.minecraft.world.entity.Mob mob, NecromancyCommandState state) {
        NecromancyBodyType bodyType = NecromancyBodyType.byId(
            mob.getPersistentData().m_128461_("iModeNecromancyBodyType"));
        UUID spreadId = mob.getPersistentData().m_128403_("iModeNecromancyServantId")
            ? mob.getPersistentData().m_128342_("iModeNecromancyServantId")
            : mob.m_20148_();

        if (state.rallyPending() && state.guardDimensionMatches(level.m_46472_())) {
            // The spread radius grows with the mob's width and is at least 1.75 blocks.
            BlockPos destination = spreadPosition(state.rallyDestination(), spreadId, Math.max(1.75D, mob.m_20205_() + 0.75D));
            BlockPos slot = resolveCommandDestination(level, mob, destination, bodyType);
            double distance = mob.m_20238_(Vec3.m_82512_(slot));
            // This distance is squared, as the comparison with 72 squared below shows, so 9.0
            // means arrival within 3 blocks. The rally is then cleared from both the entity and
            // the record.
            if (distance <= FOLLOW_START_DISTANCE) {
                updateEntityCommand(level, mob, NecromancyCommandState::withoutRally);
                stopCommandNavigation(mob, bodyType);
                return;
            }
            boolean stuck = updateCommandProgress(mob, slot, distance);
            // Teleports when more than 72 blocks away, or when stuck and more than 12 blocks away
            // (144 squared), and only into a loaded slot. If the teleport fails, the servant walks
            // instead.
            if ((distance > RALLY_TELEPORT_DISTANCE * RALLY_TELEPORT_DISTANCE
                || (stuck && distance > 144.0D))
                && level.m_46805_(slot)) {
                if (teleportNear(level, mob, slot, bodyType)) {
                    resetCommandProgress(mob);
                    return;
                }
            }
            moveToward(level, mob, slot, 1.15D, RALLY_REPATH_INTERVAL_TICKS, bodyType);
            return;
        }

        if (state.movementOrder() == NecromancyMovementOrder.GUARD && state.guardDimensionMatches(level.m_46472_())) {
            // The guard slot sits at 35% of the guard radius and at least 2 blocks out: radius 12
            // gives 4.2, a slot about 4 blocks from the center.
            BlockPos guard = spreadPosition(state.guardCenter(), spreadId, Math.max(2.0D, state.guardRadius() * 0.35D));
            double allowed = state.guardRadius() + GUARD_RETURN_DISTANCE_EXTRA;
            // Example: radius 12 allows 18 blocks from the center before the servant is walked
            // back. Inside that range, a servant without a target is halted every 20 ticks, so it
            // can stand its ground.
            if (mob.m_20238_(Vec3.m_82512_(state.guardCenter())) > allowed * allowed) {
                BlockPos safeGuard = resolveCommandDestination(level, mob, guard, bodyType);
                moveToward(level, mob, safeGuard, 1.08D, GUARD_REPATH_INTERVAL_TICKS, bodyType);
            } else if (mob.f_19797_ % 20 == 0 && mob.m_5448_() == null) {
                stopCommandNavigation(mob, bodyType);
                resetCommandProgress(mob);
            }
            return;
        }

        Optional<UUID> ownerId = ownerId(mob);
        if (ownerId.isEmpty()) {
            return;
        }
        ServerPlayer owner = level.m_7654_().m_6846_().m_11259_(ownerId.get());
        if (owner == null || owner.m_9236_() != level) {
            return;
        }

        if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AQUATIC) {
            // Aquatic servants follow to water near the owner, or hold position in water when none is reachable.
            Optional<BlockPos> ownerWater = findWaterDestination(level, owner.m_20183_(), 8, 5);
            // With no water near the owner, the servant switches to a guard order on water near
            // itself, or on its own position, and keeps its guard radius.
            if (ownerWater.isEmpty()) {
                BlockPos finalWater = findWaterDestination(level, mob.m_20183_(), 6, 4).orElse(mob.m_20183_());
                updateEntityCommand(level, mob, current -> current.withGuard(level.m_46472_(), finalWater, current.guardRadius()));
                stopCommandNavigation(mob, bodyType);
                resetCommandProgress(mob);
                return;
            }
            BlockPos waterTarget = ownerWater.get();
            double waterDistance = mob.m_20238_(Vec3.m_82512_(waterTarget));
            boolean waterStuck = updateCommandProgress(mob, waterTarget, waterDistance);
            // Uses the same thresholds as following on land. If the teleport also fails, the
            // servant falls back to guarding nearby water.
            if (waterDistance > FOLLOW_TELEPORT_DISTANCE * FOLLOW_TELEPORT_DISTANCE
                || (waterStuck && waterDistance > FOLLOW_STUCK_TELEPORT_DISTANCE * FOLLOW_STUCK_TELEPORT_DISTANCE)) {
                if (teleportNear(level, mob, waterTarget, bodyType)) {
                    resetCommandProgress(mob);
                    return;
                }
                BlockPos finalWater = findWaterDestination(level, mob.m_20183_(), 6, 4).orElse(mob.m_20183_());
                updateEntityCommand(level, mob, current -> current.withGuard(level.m_46472_(), finalWater, current.guardRadius()));
                stopCommandNavigation(mob, bodyType);
                resetCommandProgress(mob);
                return;
            }
            if (waterDistance > FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE) {
                moveToward(level, mob, waterTarget, 1.12D, FOLLOW_REPATH_INTERVAL_TICKS, bodyType);
            } else if (waterDistance <= FOLLOW_STOP_DISTANCE * FOLLOW_STOP_DISTANCE && mob.f_19797_ % 10 == 0 && mob.m_5448_() == null) {
                stopCommandNavigation(mob, bodyType);
                resetCommandProgress(mob);
            }
            return;
        }

        // Following on land compares the squared distance to the owner: teleport beyond 48 blocks,
        // or beyond 14 when stuck; walk beyond 9; stop within 4.5 every 10 ticks when the servant
        // has no target.
        double distance = mob.m_20280_(owner);
        boolean stuck = updateCommandProgress(mob, owner.m_20183_(), distance);
        if (distance > FOLLOW_TELEPORT_DISTANCE * FOLLOW_TELEPORT_DISTANCE
            || (stuck && distance > FOLLOW_STUCK_TELEPORT_DISTANCE * FOLLOW_STUCK_TELEPORT_DISTANCE)) {
            teleportNearOwner(level, mob, owner, bodyType);
            resetCommandProgress(mob);
        } else if (distance > FOLLOW_START_DISTANCE * FOLLOW_START_DISTANCE) {
            moveToward(level, mob, owner, 1.12D, FOLLOW_REPATH_INTERVAL_TICKS, bodyType);
        } else if (distance <= FOLLOW_STOP_DISTANCE * FOLLOW_STOP_DISTANCE && mob.f_19797_ % 10 == 0 && mob.m_5448_() == null) {
            stopCommandNavigation(mob, bodyType);
            resetCommandProgress(mob);
        }
    }

    /**
     * Samples stuck progress every 20 ticks; on other ticks it only reports the stored counter. A
     * new destination resets the tracker. Otherwise a drop in squared distance of more than 1
     * clears the counter, and anything less adds 20, capped at 100. Example: five samples in a row
     * without progress reach 100, about five seconds, and report stuck.
     */
    private static boolean updateCommandProgress(net.minecraft.world.entity.Mob mob, BlockPos destination, double distanceSqr) {
        if (mob.f_19797_ % COMMAND_PROGRESS_CHECK_INTERVAL_TICKS != 0) {
            return mob.getPersistentData().m_128451_(COMMAND_STUCK_TICKS_TAG) >= COMMAND_STUCK_TELEPORT_TICKS;
        }
        CompoundTag tag = mob.getPersistentData();
        long destinationKey = destination.m_121878_();
        if (tag.m_128454_(COMMAND_TRACKED_DESTINATION_TAG) != destinationKey) {
            tag.m_128356_(COMMAND_TRACKED_DESTINATION_TAG, destinationKey);
            tag.m_128347_(COMMAND_LAST_DISTANCE_TAG, distanceSqr);
            tag.m_128405_(COMMAND_STUCK_TICKS_TAG, 0);
            return false;
        }
        // Tag type 6 is double. A missing value counts as infinitely far, so the first sample
        // after it always shows progress.
        double previous = tag.m_128425_(COMMAND_LAST_DISTANCE_TAG, 6)
            ? tag.m_128459_(COMMAND_LAST_DISTANCE_TAG)
            : Double.MAX_VALUE;
        if (distanceSqr + COMMAND_PROGRESS_EPSILON_SQR < previous) {
            tag.m_128405_(COMMAND_STUCK_TICKS_TAG, 0);
        } else {
            tag.m_128405_(COMMAND_STUCK_TICKS_TAG, Math.min(COMMAND_STUCK_TELEPORT_TICKS,
                tag.m_128451_(COMMAND_STUCK_TICKS_TAG) + COMMAND_PROGRESS_CHECK_INTERVAL_TICKS));
        }
        tag.m_128347_(COMMAND_LAST_DISTANCE_TAG, distanceSqr);
        return tag.m_128451_(COMMAND_STUCK_TICKS_TAG) >= COMMAND_STUCK_TELEPORT_TICKS;
    }

    /**
     * Called after teleports, arrivals and stops, so the next sample starts fresh.
     */
    private static void resetCommandProgress(net.minecraft.world.entity.Mob mob) {
        CompoundTag tag = mob.getPersistentData();
        tag.m_128473_(COMMAND_TRACKED_DESTINATION_TAG);
        tag.m_128473_(COMMAND_LAST_DISTANCE_TAG);
        tag.m_128473_(COMMAND_STUCK_TICKS_TAG);
    }

    /**
     * Adjusts a desired point to one the body can stand or float at; points in unloaded areas are
     * returned unchanged. Flyers take the first of the six blocks above that has two air blocks,
     * else the block two above. Aquatic bodies, and amphibious ones already in water, take nearby
     * water; aquatic ones stay put if none is found. Walkers scan from five above to six below for
     * a sturdy floor with two air blocks, else keep the point.
     */
    private static BlockPos resolveCommandDestination(ServerLevel level, net.minecraft.world.entity.Mob mob, BlockPos desired, NecromancyBodyType bodyType) {
        if (!level.m_46805_(desired)) {
            return desired;
        }
        if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.FLYING) {
            for (int dy = 1; dy <= 6; dy++) {
                BlockPos candidate = desired.m_6630_(dy);
                if (level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_()) {
                    return candidate;
                }
            }
            return desired.m_6630_(2);
        }
        if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AQUATIC
            || bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AMPHIBIOUS && mob.m_20072_()) {
            return findWaterDestination(level, desired, 5, 4)
                .orElse(bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AQUATIC ? mob.m_20183_() : desired);
        }
        for (int dy = 5; dy >= -6; dy--) {
            BlockPos candidate = desired.m_7918_(0, dy, 0);
            BlockState ground = level.m_8055_(candidate.m_7495_());
            if (!ground.m_60783_(level, candidate.m_7495_(), Direction.UP)) {
                continue;
            }
            if (level.m_8055_(candidate).m_60795_() && level.m_8055_(candidate.m_7494_()).m_60795_()) {
                return candidate;
            }
        }
        return desired;
    }

    /**
     * Searches square rings outward from radius 0 and, in each column, from the top down. Returns
     * the first loaded block whose fluid has the water tag, so the result is nearest by ring and
     * highest within its column.
     */
    private static Optional<BlockPos> findWaterDestination(ServerLevel level, BlockPos desired, int horizontalRadius, int verticalRadius) {
        for (int radius = 0; radius <= horizontalRadius; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int dy = verticalRadius; dy >= -verticalRadius; dy--) {
                        BlockPos candidate = desired.m_7918_(dx, dy, dz);
                        if (!level.m_46805_(candidate)) {
                            continue;
                        }
                        if (level.m_6425_(candidate).m_205070_(FluidTags.f_13131_)) {
                            return Optional.of(candidate.m_7949_());
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Re-issued only on ticks divisible by repathInterval. Flyers, aquatic bodies and amphibious
     * bodies in water are steered straight at the block center through one mob controller, flyers
     * 0.75 higher. Walkers, and amphibious bodies on land, go through the mob's navigation and aim
     * at the block's floor height.
     */
    private static void moveToward(
        ServerLevel level,
        net.minecraft.world.entity.Mob mob,
        BlockPos target,
        double speed,
        int repathInterval,
        NecromancyBodyType bodyType
    ) {
        if (mob.f_19797_ % repathInterval != 0) {
            return;
        }
        double x = target.m_123341_() + 0.5D;
        double y = target.m_123342_() + 0.5D;
        double z = target.m_123343_() + 0.5D;
        switch (bodyType.movementProfile()) {
            case FLYING -> mob.m_21566_().m_6849_(x, y + 0.75D, z, speed);
            case AQUATIC -> mob.m_21566_().m_6849_(x, y, z, speed);
            case AMPHIBIOUS -> {
                if (mob.m_20072_()) {
                    mob.m_21566_().m_6849_(x, y, z, speed);
                } else {
                    mob.m_21573_().m_26519_(x, target.m_123342_(), z, speed);
                }
            }
            default -> mob.m_21573_().m_26519_(x, target.m_123342_(), z, speed);
        }
    }

    /**
     * Variant that follows an entity: flyers aim at 65% of the target's height and swimmers at
     * half, while walkers path to the entity itself.
     */
    private static void moveToward(
        ServerLevel level,
        net.minecraft.world.entity.Mob mob,
        LivingEntity target,
        double speed,
        int repathInterval,
        NecromancyBodyType bodyType
    ) {
        if (mob.f_19797_ % repathInterval != 0) {
            return;
        }
        switch (bodyType.movementProfile()) {
            case FLYING -> mob.m_21566_().m_6849_(target.m_20185_(), target.m_20227_(0.65D), target.m_20189_(), speed);
            case AQUATIC -> mob.m_21566_().m_6849_(target.m_20185_(), target.m_20227_(0.5D), target.m_20189_(), speed);
            case AMPHIBIOUS -> {
                if (mob.m_20072_()) {
                    mob.m_21566_().m_6849_(target.m_20185_(), target.m_20227_(0.5D), target.m_20189_(), speed);
                } else {
                    mob.m_21573_().m_5624_(target, speed);
                }
            }
            default -> mob.m_21573_().m_5624_(target, speed);
        }
    }

    /**
     * Stops path navigation. For bodies steered directly, the steering target is also set to the
     * mob's own position at speed 0 so it stops drifting.
     */
    private static void stopCommandNavigation(net.minecraft.world.entity.Mob mob, NecromancyBodyType bodyType) {
        mob.m_21573_().m_26573_();
        if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.FLYING
            || bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AQUATIC
            || bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AMPHIBIOUS) {
            mob.m_21566_().m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0D);
        }
    }

    /**
     * If the body-specific teleport fails, non-aquatic bodies get one more try one block higher
     * under ground rules.
     */
    private static void teleportNearOwner(ServerLevel level, net.minecraft.world.entity.Mob mob, ServerPlayer owner, NecromancyBodyType bodyType) {
        BlockPos origin = owner.m_20183_();
        if (teleportNear(level, mob, origin, bodyType)) {
            return;
        }
        if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AQUATIC) {
            return;
        }
        teleportNear(level, mob, origin.m_7494_(), NecromancyBodyType.HUMAN);
    }

    /**
     * Makes up to 40 random tries within 5 blocks on each horizontal axis of origin, in loaded
     * columns only. Flyers need two air blocks 1 to 5 above, swimmers need water from 3 above to 5
     * below, and walkers need a sturdy floor with two air blocks from 4 above to 4 below. On
     * success the mob keeps its rotation and its navigation is stopped.
     */
    private static boolean teleportNear(ServerLevel level, net.minecraft.world.entity.Mob mob, BlockPos origin, NecromancyBodyType bodyType) {
        for (int attempt = 0; attempt < 40; attempt++) {
            int dx = level.f_46441_.m_188503_(11) - 5;
            int dz = level.f_46441_.m_188503_(11) - 5;
            BlockPos horizontal = origin.m_7918_(dx, 0, dz);
            if (!level.m_46805_(horizontal)) {
                continue;
            }
            if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.FLYING) {
                int dy = 1 + level.f_46441_.m_188503_(5);
                BlockPos check = horizontal.m_6630_(dy);
                if (level.m_8055_(check).m_60795_() && level.m_8055_(check.m_7494_()).m_60795_()) {
                    mob.m_7678_(check.m_123341_() + 0.5D, check.m_123342_() + 0.25D, check.m_123343_() + 0.5D, mob.m_146908_(), mob.m_146909_());
                    mob.m_21573_().m_26573_();
                    return true;
                }
                continue;
            }
            if (bodyType.movementProfile() == NecromancyBodyType.MovementProfile.AQUATIC) {
                for (int dy = 3; dy >= -5; dy--) {
                    BlockPos check = horizontal.m_7918_(0, dy, 0);
                    if (level.m_6425_(check).m_205070_(FluidTags.f_13131_)) {
                        mob.m_7678_(check.m_123341_() + 0.5D, check.m_123342_() + 0.25D, check.m_123343_() + 0.5D, mob.m_146908_(), mob.m_146909_());
                        mob.m_21573_().m_26573_();
                        return true;
                    }
                }
                continue;
            }
            for (int dy = 4; dy >= -4; dy--) {
                BlockPos check = horizontal.m_7918_(0, dy, 0);
                BlockState ground = level.m_8055_(check.m_7495_());
                if (!ground.m_60783_(level, check.m_7495_(), Direction.UP)) {
                    continue;
                }
                if (level.m_8055_(check).m_60795_() && level.m_8055_(check.m_7494_()).m_60795_()) {
                    mob.m_7678_(check.m_123341_() + 0.5D, check.m_123342_(), check.m_123343_() + 0.5D, mob.m_146908_(), mob.m_146909_());
                    mob.m_21573_().m_26573_();
                    return true;
                }
            }
        }
        return false;
    }

    private static Optional<UUID> ownerId(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        return data.m_128403_("iModeNecromancyOwner")
            ? Optional.of(data.m_128342_("iModeNecromancyOwner"))
            : Optional.empty();
    }

    private static void moveToward(net.minecraft.world.entity.Mob mob, BlockPos target, double speed) {
        if (mob.m_21573_().m_26571_() || mob.f_19797_ % 20 == 0) {
            mob.m_21573_().m_26519_(target.m_123341_() + 0.5D, target.m_123342_(), target.m_123343_() + 0.5D, speed);
        }
    }

    // Places each servant at a stable angle around the center, derived from its id.
    private static BlockPos spreadPosition(BlockPos center, UUID id, double radius) {
        int hash = id.hashCode();
        // Example: a hash whose floorMod is 90 gives an angle of π/2, so a radius of 4.2 puts the
        // slot at dx 0, dz 4.
        double angle = Math.floorMod(hash, 360) * Math.PI / 180.0D;
        int dx = (int) Math.round(Math.cos(angle) * radius);
        int dz = (int) Math.round(Math.sin(angle) * radius);
        return center.m_7918_(dx, 0, dz).m_7949_();
    }

    /**
     * Writes the new command onto the entity first, then onto the record in this level's store if
     * one exists. Does nothing without a servant id or when the command is unchanged.
     */
    private static void updateEntityCommand(ServerLevel level, LivingEntity servant, java.util.function.UnaryOperator<NecromancyCommandState> updater) {
        CompoundTag dataTag = servant.getPersistentData();
        if (!dataTag.m_128403_("iModeNecromancyServantId")) {
            return;
        }
        UUID servantId = dataTag.m_128342_("iModeNecromancyServantId");
        NecromancyCommandState current = NecromancyCommandState.fromEntity(servant);
        NecromancyCommandState next = updater.apply(current);
        if (next.equals(current)) {
            return;
        }
        next.applyToEntity(servant);
        ServantRecord record = data(level).servants.get(servantId);
        if (record != null) {
            record.command = next;
            data(level).m_77762_();
        }
    }

    /**
     * Searches every level's store for the servant id, since the record may sit in another
     * dimension's store. If anything changed, the owner read from the entity tag is resynced and
     * the id is removed from every selection in the profile store.
     */
    private static void markGone(MinecraftServer server, LivingEntity servant, boolean feral) {
        CompoundTag servantData = servant.getPersistentData();
        if (!servantData.m_128403_("iModeNecromancyServantId")) {
            return;
        }

        UUID owner = servantData.m_128403_("iModeNecromancyOwner")
            ? servantData.m_128342_("iModeNecromancyOwner")
            : null;
        UUID servantId = servantData.m_128342_("iModeNecromancyServantId");
        boolean anyChanged = false;
        for (ServerLevel level : server.m_129785_()) {
            NecromancySavedData store = data(level);
            boolean changed;
            if (feral) {
                changed = store.markFeral(servantId);
            } else {
                changed = store.remove(servantId);
            }
            if (changed) {
                store.m_77762_();
                anyChanged = true;
            }
        }
        if (owner != null && anyChanged) {
            syncOwnerCount(server, owner);
        }
        if (anyChanged) {
            NecromancySavedData profileStore = data(server.m_129783_());
            boolean selectionChanged = false;
            for (OwnerCommandProfile profile : profileStore.ownerProfiles.values()) {
                selectionChanged |= profile.selected.remove(servantId);
            }
            if (selectionChanged) {
                profileStore.m_77762_();
            }
        }
    }

    /**
     * Starts a 600-tick march. Resurrection is switched off so this death is final, loot stays
     * off, and the speed and damage modifiers are applied.
     */
    private static void beginFinalMarch(ServerLevel level, LivingEntity servant, CompoundTag data) {
        data.m_128356_("iModeNecromancyFinalMarchUntil", level.m_46467_() + FINAL_MARCH_TICKS);
        data.m_128379_("iModeNecromancyResurrectionEnabled", false);
        data.m_128379_("iModeNecromancyNoLoot", true);
        applyFinalMarchModifiers(servant);
        level.m_8767_(ParticleTypes.f_123745_, servant.m_20185_(), servant.m_20227_(0.55D), servant.m_20189_(),
            12, 0.25D, 0.35D, 0.25D, 0.02D);
    }

    /**
     * The id checks mean repeated calls add each modifier only once.
     */
    public static void applyFinalMarchModifiers(LivingEntity servant) {
        AttributeInstance movement = servant.m_21051_(Attributes.f_22279_);
        if (movement != null && movement.m_22111_(FINAL_MARCH_SPEED_MODIFIER_ID) == null) {
            movement.m_22118_(new AttributeModifier(FINAL_MARCH_SPEED_MODIFIER_ID, "iMode final march speed", FINAL_MARCH_BONUS,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        AttributeInstance damage = servant.m_21051_(Attributes.f_22281_);
        if (damage != null && damage.m_22111_(FINAL_MARCH_DAMAGE_MODIFIER_ID) == null) {
            damage.m_22118_(new AttributeModifier(FINAL_MARCH_DAMAGE_MODIFIER_ID, "iMode final march damage", FINAL_MARCH_BONUS,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    /**
     * Releases the servant as a free feral mob. markFeral runs while the owner tag is still
     * present, so markGone can resync the owner's count; the owner and servant tags are removed
     * only afterwards. The deadline and march tags are removed so the mob never expires again, and
     * its health is kept at least 1.
     */
    private static void convertToFeral(ServerLevel level, LivingEntity servant, CompoundTag data) {
        EvilSpiritPossessionHooks.clearPossessionSilently(servant);
        data.m_128379_("iModeNecromancyFeral", true);
        data.m_128379_("iModeNecromancyFeralNoReward", true);
        data.m_128379_("iModeNecromancyNoLoot", true);
        data.m_128379_("iModeNoWanderingSpiritSpawn", true);
        data.m_128379_("iModeNecromancyResurrectionEnabled", false);
        data.m_128473_("iModeNecromancyDeadline");
        data.m_128473_("iModeNecromancyFinalMarchUntil");
        markFeral(level, servant);
        NecromancyServantIdentity.clearAuraModifiers(servant);
        removeRaisedName(servant);
        if (servant instanceof net.minecraft.world.entity.Mob mob) {
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
        }
        data.m_128473_("iModeNecromancyOwner");
        data.m_128473_("iModeNecromancyServant");
        servant.m_21153_(Math.max(1.0F, servant.m_21223_()));
    }

    public static void spawnTemporaryDeathEffect(ServerLevel level, LivingEntity servant) {
        double x = servant.m_20185_();
        double y = servant.m_20227_(0.55D);
        double z = servant.m_20189_();
        // The particle spread scales with the entity's size, 45% of its width and 35% of its
        // height, and is never below 0.25.
        double width = Math.max(0.25D, servant.m_20205_() * 0.45D);
        double height = Math.max(0.25D, servant.m_20206_() * 0.35D);
        level.m_8767_(ParticleTypes.f_123745_, x, y, z, 14, width, height, width, 0.035D);
        level.m_8767_(ParticleTypes.f_123746_, x, y, z, 10, width, height, width, 0.025D);
        level.m_8767_(ParticleTypes.f_123755_, x, y, z, 9, width, height, width, 0.018D);
        level.m_8767_(ParticleTypes.f_123789_, x, y, z, 12, width, height, width, 0.020D);
        level.m_5594_(null, servant.m_20183_(), SoundEvents.f_12394_, SoundSource.HOSTILE, 0.85F,
            0.75F + level.f_46441_.m_188501_() * 0.18F);
        level.m_5594_(null, servant.m_20183_(), SoundEvents.f_11937_, SoundSource.HOSTILE, 0.55F, 0.90F);
    }

    private static void spawnReturnEffect(ServerLevel level, LivingEntity servant) {
        double x = servant.m_20185_();
        double y = servant.m_20227_(0.55D);
        double z = servant.m_20189_();
        double width = Math.max(0.25D, servant.m_20205_() * 0.45D);
        double height = Math.max(0.35D, servant.m_20206_() * 0.45D);
        level.m_8767_(ParticleTypes.f_123746_, x, y, z, 16, width, height, width, 0.018D);
        level.m_8767_(ParticleTypes.f_123762_, x, y, z, 10, width, height, width, 0.020D);
        level.m_5594_(null, servant.m_20183_(), SoundEvents.f_12396_, SoundSource.HOSTILE, 0.7F,
            0.85F + level.f_46441_.m_188501_() * 0.18F);
    }

    /**
     * Runs once per servant, guarded by a tag. An existing custom name is saved as plain text and
     * wrapped; otherwise the entity type name is used. Elite servants get the prefix and a
     * different colour.
     */
    public static void applyRaisedName(LivingEntity servant) {
        CompoundTag data = servant.getPersistentData();
        if (data.m_128471_("iModeNecromancyRaisedNameApplied")) {
            return;
        }
        Component raisedName;
        if (servant.m_8077_() && servant.m_7770_() != null) {
            data.m_128359_("iModeNecromancyOriginalCustomName", servant.m_7770_().getString());
            raisedName = Component.m_237110_("entity.imode.raised_custom", servant.m_7770_());
        } else {
            raisedName = Component.m_237110_("entity.imode.raised_servant", servant.m_6095_().m_20676_());
        }
        if (NecromancyServantScaling.isElite(servant)) {
            servant.m_6593_(Component.m_237113_("Elite ").m_7220_(raisedName).m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            servant.m_6593_(raisedName.m_6881_().m_130940_(ChatFormatting.DARK_AQUA));
        }
        data.m_128379_("iModeNecromancyRaisedNameApplied", true);
    }

    public static void removeRaisedName(LivingEntity servant) {
        CompoundTag data = servant.getPersistentData();
        if (!data.m_128471_("iModeNecromancyRaisedNameApplied")) {
            return;
        }
        // Tag type 8 is string. A saved custom name is restored as literal text; otherwise the
        // name is cleared.
        if (data.m_128425_("iModeNecromancyOriginalCustomName", 8)) {
            servant.m_6593_(Component.m_237113_(data.m_128461_("iModeNecromancyOriginalCustomName")));
        } else {
            servant.m_6593_(null);
        }
        data.m_128473_("iModeNecromancyRaisedNameApplied");
        data.m_128473_("iModeNecromancyOriginalCustomName");
    }

    /**
     * Tries rings of radius 2 to 8 around the owner, outer edge only, checking each column from 2
     * above to 5 below; the first safe position wins.
     */
    private static Optional<BlockPos> findSafeSpawnNearOwner(ServerLevel level, ServerPlayer owner, LivingEntity entity) {
        BlockPos origin = owner.m_20183_();
        for (int radius = 2; radius <= 8; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    for (int dy = 2; dy >= -5; dy--) {
                        BlockPos pos = origin.m_7918_(dx, dy, dz);
                        if (isSafeReturnSpawn(level, pos, entity)) {
                            return Optional.of(pos.m_7949_());
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Both level checks on the position must pass. A water-capable body may stand with feet and
     * head in water. A dry spawn needs a sturdy floor, air at feet and head, and no fluid there.
     * Five specific ground blocks are refused outright. Finally the entity is moved to the spot so
     * its box can be checked for collisions.
     */
    private static boolean isSafeReturnSpawn(ServerLevel level, BlockPos pos, LivingEntity entity) {
        if (!level.m_46805_(pos) || !level.m_6857_().m_61937_(pos)) {
            return false;
        }
        BlockState ground = level.m_8055_(pos.m_7495_());
        BlockState feet = level.m_8055_(pos);
        BlockState head = level.m_8055_(pos.m_7494_());
        boolean waterSpawn = canUseWaterSpawn(entity)
            && feet.m_60819_().m_205070_(FluidTags.f_13131_)
            && head.m_60819_().m_205070_(FluidTags.f_13131_);
        boolean drySpawn = ground.m_60783_(level, pos.m_7495_(), Direction.UP)
            && feet.m_60795_()
            && head.m_60795_()
            && feet.m_60819_().m_76178_()
            && head.m_60819_().m_76178_();
        if (!waterSpawn && !drySpawn) {
            return false;
        }
        if (ground.m_60713_(Blocks.f_49991_)
            || ground.m_60713_(Blocks.f_50083_)
            || ground.m_60713_(Blocks.f_50084_)
            || ground.m_60713_(Blocks.f_50128_)
            || ground.m_60713_(Blocks.f_50450_)) {
            return false;
        }
        entity.m_6027_(pos.m_123341_() + 0.5D, pos.m_123342_(), pos.m_123343_() + 0.5D);
        return level.m_45772_(entity.m_20191_());
    }

    /**
     * True for body types flagged for water spawns, or for any of the listed entity types.
     */
    private static boolean canUseWaterSpawn(LivingEntity entity) {
        CompoundTag data = entity.getPersistentData();
        if (data.m_128441_("iModeNecromancyBodyType")) {
            NecromancyBodyType bodyType = NecromancyBodyType.byId(data.m_128461_("iModeNecromancyBodyType"));
            if (bodyType.canUseWaterSpawn()) {
                return true;
            }
        }
        var type = entity.m_6095_();
        return type == net.minecraft.world.entity.EntityType.f_20562_
            || type == net.minecraft.world.entity.EntityType.f_20556_
            || type == net.minecraft.world.entity.EntityType.f_20519_
            || type == net.minecraft.world.entity.EntityType.f_20489_
            || type == net.minecraft.world.entity.EntityType.f_20516_
            || type == net.minecraft.world.entity.EntityType.f_20480_
            || type == net.minecraft.world.entity.EntityType.f_147034_
            || type == net.minecraft.world.entity.EntityType.f_20559_
            || type == net.minecraft.world.entity.EntityType.f_20455_
            || type == net.minecraft.world.entity.EntityType.f_20563_
            || type == net.minecraft.world.entity.EntityType.f_217013_
            || type == net.minecraft.world.entity.EntityType.f_147039_
            || type == net.minecraft.world.entity.EntityType.f_20490_
            || type == net.minecraft.world.entity.EntityType.f_217012_;
    }

    /**
     * Unlike syncOwnerCount, this always sends the count and records it.
     */
    public static void syncPlayer(ServerPlayer player) {
        int count = ownedAliveCount(player.m_20194_(), player.m_20148_());
        LAST_SENT_COUNTS.put(player.m_20148_(), count);
        IModeNetworking.sendToPlayer(player, new NecromancyCountS2CPacket(count));
    }

    private static void syncOnlineCounts(MinecraftServer server) {
        for (ServerPlayer player : server.m_6846_().m_11314_()) {
            syncOwnerCount(server, player.m_20148_());
        }
    }

    /**
     * Sends only when the count differs from the last value sent. For an offline owner the cached
     * value is forgotten instead.
     */
    private static void syncOwnerCount(MinecraftServer server, UUID owner) {
        ServerPlayer player = server.m_6846_().m_11259_(owner);
        if (player == null) {
            LAST_SENT_COUNTS.remove(owner);
            return;
        }
        int count = ownedAliveCount(server, owner);
        Integer previous = LAST_SENT_COUNTS.get(owner);
        if (previous == null || previous != count) {
            LAST_SENT_COUNTS.put(owner, count);
            IModeNetworking.sendToPlayer(player, new NecromancyCountS2CPacket(count));
        }
    }

    /**
     * Counts distinct servant ids across all stores, so a record found in two stores counts once.
     */
    private static int ownedAliveCount(MinecraftServer server, UUID owner) {
        Set<UUID> counted = new HashSet<>();
        for (ServerLevel level : server.m_129785_()) {
            for (ServantRecord record : data(level).servants.values()) {
                if (record.owner.equals(owner) && record.countsAsAlive()) {
                    counted.add(record.servantId);
                }
            }
        }
        return counted.size();
    }

    /**
     * The highest serial recorded in any store is taken as the owner's serial.
     */
    private static int ownerDeathSerial(MinecraftServer server, UUID owner) {
        int serial = 0;
        for (ServerLevel level : server.m_129785_()) {
            serial = Math.max(serial, data(level).ownerDeathSerial(owner));
        }
        return serial;
    }

    /**
     * Writes the new serial into every store so they all agree, and returns it.
     */
    private static int incrementOwnerDeathSerial(MinecraftServer server, UUID owner) {
        int serial = ownerDeathSerial(server, owner) + 1;
        for (ServerLevel level : server.m_129785_()) {
            NecromancySavedData store = data(level);
            store.ownerDeathSerials.put(owner, serial);
            store.m_77762_();
        }
        return serial;
    }

    // Forge keeps entity persistent data under the "ForgeData" compound of the saved entity tag.
    private static CompoundTag persistentData(CompoundTag entityData) {
        // Tag type 10 is compound. A missing or differently typed entry is replaced with an empty
        // compound before it is returned.
        if (!entityData.m_128425_("ForgeData", 10)) {
            entityData.m_128365_("ForgeData", new CompoundTag());
        }
        return entityData.m_128469_("ForgeData");
    }

    /**
     * Writes the long into ForgeData and stores that compound back under its key.
     */
    private static void setPersistentLong(CompoundTag entityData, String key, long value) {
        CompoundTag forgeData = persistentData(entityData);
        forgeData.m_128356_(key, value);
        entityData.m_128365_("ForgeData", forgeData);
    }

    /**
     * Gives a snapshot a random servant id when it has none, and returns the id it holds.
     */
    private static UUID ensureSavedServantId(CompoundTag entityData) {
        CompoundTag forgeData = persistentData(entityData);
        if (!forgeData.m_128403_("iModeNecromancyServantId")) {
            forgeData.m_128362_("iModeNecromancyServantId", UUID.randomUUID());
            entityData.m_128365_("ForgeData", forgeData);
        }
        return forgeData.m_128342_("iModeNecromancyServantId");
    }

    /**
     * Runs when an idle field expires. Each queued body is dropped as its saved item above the
     * focus, and each mob soul charge as a new mob soul item; jar charges are not turned back into
     * items.
     */
    private static void returnUnusedPhysicalInputs(ServerLevel level, FieldState field) {
        for (CompoundTag body : field.bodies) {
            net.minecraft.world.level.block.Block.m_49840_(level, field.focus.m_7494_(), ItemStack.m_41712_(body));
        }
        for (CompoundTag chargeTag : field.souls) {
            SoulCharge charge = SoulCharge.load(chargeTag);
            if (charge.source == NecromancyServantData.SoulSource.MOB_SOUL) {
                net.minecraft.world.level.block.Block.m_49840_(level, field.focus.m_7494_(),
                    new ItemStack(ModItems.MOB_SOUL.get()));
            }
        }
        field.bodies.clear();
        field.souls.clear();
    }

    /**
     * One store per level, loaded or created through that level's data storage.
     */
    private static NecromancySavedData data(ServerLevel level) {
        return level.m_8895_()
            .m_164861_(NecromancySavedData::load, NecromancySavedData::new, DATA_NAME);
    }

    private static int expirationRoll(LivingEntity servant) {
        CompoundTag data = servant.getPersistentData();
        // Tag type 99 matches any numeric tag. floorMod folds the stored roll into 0 to 99, so a
        // negative value still lands in range.
        if (data.m_128425_("iModeNecromancyExpirationRoll", 99)) {
            return Math.floorMod(data.m_128451_("iModeNecromancyExpirationRoll"), 100);
        }

        // No stored roll: derive a stable one from the servant's identity and cache it.
        UUID servantId = NecromancyServantData.ensureServantId(servant);
        // Mixes both halves of the UUID, the duration shifted left 17 bits and the hash of the
        // soul source, then folds the high word into the low one. The same servant always yields
        // the same roll, which is stored for later calls.
        long seed = servantId.getMostSignificantBits()
            ^ servantId.getLeastSignificantBits()
            ^ ((long) data.m_128451_("iModeNecromancyOriginalDurationTicks") << 17)
            ^ data.m_128461_("iModeNecromancySoulSource").hashCode();
        int roll = Math.floorMod((int) (seed ^ (seed >>> 32)), 100);
        data.m_128405_("iModeNecromancyExpirationRoll", roll);
        return roll;
    }

    /**
     * A missing or unknown source is treated as a jar spirit.
     */
    private static NecromancyServantData.SoulSource soulSource(CompoundTag data) {
        try {
            return NecromancyServantData.SoulSource.valueOf(data.m_128461_("iModeNecromancySoulSource"));
        } catch (IllegalArgumentException ex) {
            return NecromancyServantData.SoulSource.SPIRIT_JAR;
        }
    }

    /**
     * Compares the roll with cumulative bands. Example with DISCIPLINED (70, 2, 28): rolls 0 to 69
     * dissolve, 70 and 71 go feral, and 72 to 99 start a final march.
     */
    private static Outcome outcome(NecromancyServantData.SoulSource source, NecromancyServantData.Personality personality, int spiritLevel, int roll) {
        ExpirationTable table = expirationTable(source, personality, spiritLevel);
        if (roll < table.dissolution) {
            return Outcome.DISSOLVE;
        }
        if (roll < table.dissolution + table.feral) {
            return Outcome.FERAL;
        }
        return Outcome.FINAL_MARCH;
    }

    /**
     * Base percentages per personality; only jar spirits are adjusted, moving part or all of the
     * feral share into dissolution. Example: NEUTRAL at a clamped level 10 shifts round(9 × 5 / 9)
     * = 5, giving 65, 3 and 32, while level 1 shifts nothing.
     */
    private static ExpirationTable expirationTable(NecromancyServantData.SoulSource source, NecromancyServantData.Personality personality, int spiritLevel) {
        ExpirationTable base = switch (personality) {
            case BLOODTHIRSTY -> new ExpirationTable(50, 15, 35);
            case DISCIPLINED -> new ExpirationTable(70, 2, 28);
            case TIMID -> new ExpirationTable(65, 5, 30);
            case CUNNING -> new ExpirationTable(60, 8, 32);
            case NEUTRAL -> new ExpirationTable(60, 8, 32);
        };
        if (source != NecromancyServantData.SoulSource.SPIRIT_JAR) {
            return base;
        }
        // Stronger jar spirits shift feral chance toward dissolution.
        int shift = Math.min(base.feral, Math.round((SpiritLevelData.clamp(spiritLevel) - 1) * 5.0F / 9.0F));
        return new ExpirationTable(base.dissolution + shift, base.feral - shift, base.finalMarch);
    }

    private enum Outcome {
        DISSOLVE,
        FERAL,
        FINAL_MARCH
    }

    /**
     * The constructor rejects any table whose three parts do not add up to 100.
     */
    private record ExpirationTable(int dissolution, int feral, int finalMarch) {
        private ExpirationTable {
            int total = dissolution + feral + finalMarch;
            if (total != 100) {
                throw new IllegalArgumentException("Necromancy expiration table must total 100, got " + total);
            }
        }
    }

    /**
     * One soul input, kept as a tag in the field's soul queue; applyServantData copies its values
     * onto the servant.
     */
    private record SoulCharge(
        NecromancyServantData.SoulSource source,
        int spiritLevel,
        String spiritIdentity,
        NecromancyServantData.Personality personality
    ) {
        /**
         * Mob souls are fixed at level 10 with the disciplined personality.
         */
        private static SoulCharge mobSoul() {
            return new SoulCharge(NecromancyServantData.SoulSource.MOB_SOUL, 10, "mob_soul", NecromancyServantData.Personality.DISCIPLINED);
        }

        /**
         * The personality comes from substrings of the stored spirit's entity id; any other id is
         * neutral.
         */
        private static SoulCharge fromJar(CompoundTag storedSpirit) {
            CompoundTag normalized = SpiritJarData.normalizeStoredSpirit(storedSpirit);
            String entityId = normalized.m_128461_("id");
            NecromancyServantData.Personality personality;
            if (entityId.contains("evil_spirit")) {
                personality = NecromancyServantData.Personality.BLOODTHIRSTY;
            } else if (entityId.contains("witchy_ghost")) {
                personality = NecromancyServantData.Personality.CUNNING;
            } else if (entityId.contains("wandering_spirit")) {
                personality = NecromancyServantData.Personality.TIMID;
            } else {
                personality = NecromancyServantData.Personality.NEUTRAL;
            }
            return new SoulCharge(
                NecromancyServantData.SoulSource.SPIRIT_JAR,
                SpiritLevelData.clamp(normalized.m_128451_("SpiritLevel")),
                normalized.m_128461_("SpiritIdentity"),
                personality
            );
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("source", source.name());
            tag.m_128405_("spiritLevel", spiritLevel);
            tag.m_128359_("spiritIdentity", spiritIdentity);
            tag.m_128359_("personality", personality.name());
            return tag;
        }

        /**
         * A null tag, a missing source string or an unknown source gives a level 1 neutral jar
         * spirit.
         */
        private static SoulCharge load(CompoundTag tag) {
            if (tag == null || !tag.m_128425_("source", 8)) {
                return neutralJarFallback();
            }
            NecromancyServantData.SoulSource source;
            try {
                source = NecromancyServantData.SoulSource.valueOf(tag.m_128461_("source"));
            } catch (IllegalArgumentException ex) {
                return neutralJarFallback();
            }
            return new SoulCharge(
                source,
                SpiritLevelData.clamp(tag.m_128451_("spiritLevel")),
                tag.m_128461_("spiritIdentity"),
                NecromancyServantData.Personality.byId(tag.m_128461_("personality"))
            );
        }

        private static SoulCharge neutralJarFallback() {
            return new SoulCharge(NecromancyServantData.SoulSource.SPIRIT_JAR, 1, "generic_spirit", NecromancyServantData.Personality.NEUTRAL);
        }
    }

    /**
     * A ritual field at one focus position: FIFO queues of body item tags and soul charge tags,
     * the owner, the last activity tick and the spawn cooldown.
     */
    private static final class FieldState {
        private final BlockPos focus;
        private final Deque<CompoundTag> bodies = new ArrayDeque<>();
        private final Deque<CompoundTag> souls = new ArrayDeque<>();
        private UUID owner;
        private long lastTouched;
        private int spawnCooldown;

        private FieldState(BlockPos focus, UUID owner, long lastTouched) {
            this.focus = focus;
            this.owner = owner;
            this.lastTouched = lastTouched;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("focus", focus.m_121878_());
            tag.m_128362_("owner", owner);
            tag.m_128356_("lastTouched", lastTouched);
            tag.m_128405_("spawnCooldown", spawnCooldown);
            ListTag bodyList = new ListTag();
            bodyList.addAll(bodies);
            tag.m_128365_("bodies", bodyList);
            ListTag soulList = new ListTag();
            soulList.addAll(souls);
            tag.m_128365_("souls", soulList);
            return tag;
        }

        private static FieldState load(CompoundTag tag) {
            // Tag type 4 is long. A field without a focus or an owner is skipped on load.
            if (!tag.m_128425_("focus", 4) || !tag.m_128403_("owner")) {
                return null;
            }
            UUID owner = tag.m_128342_("owner");
            FieldState field = new FieldState(BlockPos.m_122022_(tag.m_128454_("focus")), owner, tag.m_128454_("lastTouched"));
            field.spawnCooldown = tag.m_128451_("spawnCooldown");
            ListTag bodyList = tag.m_128437_("bodies", 10);
            for (int i = 0; i < bodyList.size(); i++) {
                field.bodies.addLast(bodyList.m_128728_(i));
            }
            ListTag soulList = tag.m_128437_("souls", 10);
            for (int i = 0; i < soulList.size(); i++) {
                field.souls.addLast(soulList.m_128728_(i));
            }
            return field;
        }
    }

    /**
     * A servant waiting to be recreated: the entity snapshot, the tick of the next attempt, and
     * its owner and servant id.
     */
    private static final class ReturnState {
        private final CompoundTag entityData;
        private final UUID owner;
        private final UUID servantId;
        private long spawnAt;

        private ReturnState(CompoundTag entityData, long spawnAt, UUID owner, UUID servantId) {
            this.entityData = entityData;
            this.spawnAt = spawnAt;
            this.owner = owner;
            this.servantId = servantId;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("entity", entityData);
            tag.m_128356_("spawnAt", spawnAt);
            tag.m_128362_("owner", owner);
            tag.m_128362_("servantId", servantId);
            return tag;
        }

        /**
         * The owner and servant id fall back to the snapshot's ForgeData when the outer tag lacks
         * them. Without both, or with an empty snapshot, the entry is skipped.
         */
        private static ReturnState load(CompoundTag tag) {
            if (!tag.m_128425_("entity", 10)) {
                return null;
            }
            CompoundTag entity = tag.m_128469_("entity");
            CompoundTag forgeData = persistentData(entity);
            UUID owner = tag.m_128403_("owner")
                ? tag.m_128342_("owner")
                : forgeData.m_128403_("iModeNecromancyOwner")
                    ? forgeData.m_128342_("iModeNecromancyOwner")
                    : null;
            UUID servantId = tag.m_128403_("servantId")
                ? tag.m_128342_("servantId")
                : forgeData.m_128403_("iModeNecromancyServantId")
                    ? forgeData.m_128342_("iModeNecromancyServantId")
                    : null;
            if (owner == null || servantId == null || entity.m_128456_()) {
                return null;
            }
            return new ReturnState(entity, tag.m_128454_("spawnAt"), owner, servantId);
        }
    }

    /**
     * Per-level saved state: fields, returns, servant records keyed by servant id, owner death
     * serials and owner profiles. Profiles are read through profileStore from one fixed level.
     */
    private static final class NecromancySavedData extends SavedData {
        private final List<FieldState> fields = new ArrayList<>();
        private final List<ReturnState> returns = new ArrayList<>();
        private final java.util.Map<UUID, ServantRecord> servants = new java.util.HashMap<>();
        private final java.util.Map<UUID, Integer> ownerDeathSerials = new java.util.HashMap<>();
        private final java.util.Map<UUID, OwnerCommandProfile> ownerProfiles = new java.util.HashMap<>();

        private static NecromancySavedData load(CompoundTag tag) {
            NecromancySavedData data = new NecromancySavedData();
            ListTag fieldList = tag.m_128437_("fields", 10);
            for (int i = 0; i < fieldList.size(); i++) {
                FieldState field = FieldState.load(fieldList.m_128728_(i));
                if (field != null) {
                    data.fields.add(field);
                }
            }

            ListTag returnList = tag.m_128437_("returns", 10);
            for (int i = 0; i < returnList.size(); i++) {
                ReturnState entry = ReturnState.load(returnList.m_128728_(i));
                if (entry != null) {
                    data.returns.add(entry);
                }
            }

            // putPreferred keeps one record per servant id when the saved list holds more than
            // one.
            ListTag servantList = tag.m_128437_("servants", 10);
            for (int i = 0; i < servantList.size(); i++) {
                ServantRecord record = ServantRecord.load(servantList.m_128728_(i));
                if (record != null) {
                    data.putPreferred(record);
                }
            }

            ListTag ownerDeathList = tag.m_128437_("ownerDeathSerials", 10);
            for (int i = 0; i < ownerDeathList.size(); i++) {
                CompoundTag entry = ownerDeathList.m_128728_(i);
                if (entry.m_128403_("owner")) {
                    data.ownerDeathSerials.put(entry.m_128342_("owner"), entry.m_128451_("serial"));
                }
            }

            ListTag profileList = tag.m_128437_("ownerCommandProfiles", 10);
            for (int i = 0; i < profileList.size(); i++) {
                OwnerCommandProfile profile = OwnerCommandProfile.load(profileList.m_128728_(i));
                if (profile != null) {
                    data.ownerProfiles.put(profile.owner, profile);
                }
            }
            return data;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag fieldList = new ListTag();
            for (FieldState field : fields) {
                fieldList.add(field.save());
            }
            tag.m_128365_("fields", fieldList);

            ListTag returnList = new ListTag();
            for (ReturnState entry : returns) {
                returnList.add(entry.save());
            }
            tag.m_128365_("returns", returnList);

            ListTag servantList = new ListTag();
            for (ServantRecord servant : servants.values()) {
                servantList.add(servant.save());
            }
            tag.m_128365_("servants", servantList);

            ListTag ownerDeathList = new ListTag();
            for (java.util.Map.Entry<UUID, Integer> entry : ownerDeathSerials.entrySet()) {
                CompoundTag serialTag = new CompoundTag();
                serialTag.m_128362_("owner", entry.getKey());
                serialTag.m_128405_("serial", entry.getValue());
                ownerDeathList.add(serialTag);
            }
            tag.m_128365_("ownerDeathSerials", ownerDeathList);

            ListTag profileList = new ListTag();
            for (OwnerCommandProfile profile : ownerProfiles.values()) {
                profileList.add(profile.save());
            }
            tag.m_128365_("ownerCommandProfiles", profileList);
            return tag;
        }

        private OwnerCommandProfile profile(UUID owner) {
            return ownerProfiles.computeIfAbsent(owner, OwnerCommandProfile::new);
        }

        private FieldState fieldAt(BlockPos focus) {
            for (FieldState field : fields) {
                if (field.focus.equals(focus)) {
                    return field;
                }
            }
            return null;
        }

        /**
         * Returns false when all seven values already match, so callers can skip marking dirty and
         * syncing counts; the record's command is never touched here.
         */
        private boolean upsert(UUID servantId, UUID owner, UUID entityUuid, long deadline, boolean active, boolean pending, boolean finalMarch, boolean feral) {
            ServantRecord record = servants.get(servantId);
            if (record != null) {
                if (record.sameAs(owner, entityUuid, deadline, active, pending, finalMarch, feral)) {
                    return false;
                }
                record.update(owner, entityUuid, deadline, active, pending, finalMarch, feral);
                return true;
            }
            servants.put(servantId, new ServantRecord(servantId, owner, entityUuid, deadline, active, pending, finalMarch, feral));
            return true;
        }

        /**
         * A removed id is also dropped from every profile's selection in this store.
         */
        private boolean remove(UUID servantId) {
            boolean removed = servants.remove(servantId) != null;
            if (removed) {
                for (OwnerCommandProfile profile : ownerProfiles.values()) {
                    profile.selected.remove(servantId);
                }
            }
            return removed;
        }

        /**
         * No change for a record that is already feral, inactive and not pending. Otherwise it is
         * made feral and deselected, which takes it out of the alive count.
         */
        private boolean markFeral(UUID servantId) {
            ServantRecord record = servants.get(servantId);
            if (record == null) {
                return false;
            }
            if (!record.active && !record.pending && record.feral) {
                return false;
            }
            record.active = false;
            record.pending = false;
            record.feral = true;
            for (OwnerCommandProfile profile : ownerProfiles.values()) {
                profile.selected.remove(servantId);
            }
            return true;
        }

        private boolean countsAsAlive(UUID servantId) {
            ServantRecord record = servants.get(servantId);
            return record != null && record.countsAsAlive();
        }

        private int ownerDeathSerial(UUID owner) {
            return ownerDeathSerials.getOrDefault(owner, 0);
        }

        /**
         * Drops every return entry and every pending record of the owner; true if either list
         * changed.
         */
        private boolean removePendingReturnsForOwner(UUID owner) {
            boolean removed = returns.removeIf(entry -> entry.owner.equals(owner));
            int before = servants.size();
            servants.values().removeIf(record -> record.owner.equals(owner) && record.pending);
            return removed || before != servants.size();
        }

        private boolean removeReturn(UUID servantId) {
            return returns.removeIf(entry -> entry.servantId.equals(servantId));
        }

        private void putPreferred(ServantRecord candidate) {
            ServantRecord existing = servants.get(candidate.servantId);
            if (existing == null || shouldReplace(existing, candidate)) {
                servants.put(candidate.servantId, candidate);
            }
        }

        /**
         * Preference order: a record that counts as alive, then an active one, then a non-pending
         * one, then the later deadline. With equal deadlines the existing record stays.
         */
        private static boolean shouldReplace(ServantRecord existing, ServantRecord candidate) {
            if (candidate.countsAsAlive() != existing.countsAsAlive()) {
                return candidate.countsAsAlive();
            }
            if (candidate.active != existing.active) {
                return candidate.active;
            }
            if (candidate.pending != existing.pending) {
                return !candidate.pending;
            }
            return candidate.deadline > existing.deadline;
        }
    }

    /**
     * The store's view of one servant, kept even while its entity is unloaded or waiting to
     * return; command holds the last order given to it.
     */
    private static final class ServantRecord {
        private final UUID servantId;
        private UUID owner;
        private UUID entityUuid;
        private long deadline;
        private boolean active;
        private boolean pending;
        private boolean finalMarch;
        private boolean feral;
        private NecromancyCommandState command;

        private ServantRecord(UUID servantId, UUID owner, UUID entityUuid, long deadline, boolean active, boolean pending, boolean finalMarch, boolean feral) {
            this.servantId = servantId;
            this.owner = owner;
            this.entityUuid = entityUuid;
            this.deadline = deadline;
            this.active = active;
            this.pending = pending;
            this.finalMarch = finalMarch;
            this.feral = feral;
            this.command = NecromancyCommandState.defaultState();
        }

        /**
         * Only active, non-pending, non-feral records count toward the owner's number.
         */
        private boolean countsAsAlive() {
            return active && !pending && !feral;
        }

        private void update(UUID owner, UUID entityUuid, long deadline, boolean active, boolean pending, boolean finalMarch, boolean feral) {
            this.owner = owner;
            this.entityUuid = entityUuid;
            this.deadline = deadline;
            this.active = active;
            this.pending = pending;
            this.finalMarch = finalMarch;
            this.feral = feral;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("servantId", servantId);
            tag.m_128362_("owner", owner);
            tag.m_128362_("entityUuid", entityUuid);
            tag.m_128356_("deadline", deadline);
            tag.m_128379_("active", active);
            tag.m_128379_("pending", pending);
            tag.m_128379_("finalMarch", finalMarch);
            tag.m_128379_("feral", feral);
            tag.m_128365_("command", command.save());
            return tag;
        }

        private boolean sameAs(UUID owner, UUID entityUuid, long deadline, boolean active, boolean pending, boolean finalMarch, boolean feral) {
            return this.owner.equals(owner)
                && this.entityUuid.equals(entityUuid)
                && this.deadline == deadline
                && this.active == active
                && this.pending == pending
                && this.finalMarch == finalMarch
                && this.feral == feral;
        }

        /**
         * Records missing any of the three ids are skipped. The command is read from a nested
         * compound when present, otherwise from the record tag itself.
         */
        private static ServantRecord load(CompoundTag tag) {
            if (!tag.m_128403_("servantId") || !tag.m_128403_("owner") || !tag.m_128403_("entityUuid")) {
                return null;
            }
            UUID servantId = tag.m_128342_("servantId");
            UUID owner = tag.m_128342_("owner");
            UUID entityUuid = tag.m_128342_("entityUuid");
            ServantRecord record = new ServantRecord(
                servantId,
                owner,
                entityUuid,
                tag.m_128454_("deadline"),
                tag.m_128471_("active"),
                tag.m_128471_("pending"),
                tag.m_128471_("finalMarch"),
                tag.m_128471_("feral")
            );
            record.command = tag.m_128425_("command", 10)
                ? NecromancyCommandState.load(tag.m_128469_("command"))
                : NecromancyCommandState.load(tag);
            return record;
        }
    }

    /**
     * Pairs a record with the level whose store holds it, which is also the level where its entity
     * is looked up.
     */
    private record ServantRef(ServerLevel level, ServantRecord record) {
    }

    /**
     * One owner's Death Knell settings. New profiles start with the ALL scope, radius 12, FOLLOW
     * and DEFENSIVE.
     */
    private static final class OwnerCommandProfile {
        private final UUID owner;
        private final Set<UUID> selected = new HashSet<>();
        private NecromancyCommandScope scope = NecromancyCommandScope.ALL;
        private int guardRadius = 12;
        private NecromancyMovementOrder lastMovementOrder = NecromancyMovementOrder.FOLLOW;
        private NecromancyCombatStance lastCombatStance = NecromancyCombatStance.DEFENSIVE;
        private int lastAffectedCount;
        private long destroyConfirmUntil;

        private OwnerCommandProfile(UUID owner) {
            this.owner = owner;
        }

        private CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("owner", owner);
            tag.m_128359_("scope", scope.id());
            tag.m_128405_("guardRadius", guardRadius);
            tag.m_128359_("lastMovementOrder", lastMovementOrder.id());
            tag.m_128359_("lastCombatStance", lastCombatStance.id());
            tag.m_128405_("lastAffectedCount", lastAffectedCount);
            tag.m_128356_("destroyConfirmUntil", destroyConfirmUntil);
            ListTag selectedList = new ListTag();
            for (UUID id : selected) {
                CompoundTag selectedTag = new CompoundTag();
                selectedTag.m_128362_("id", id);
                selectedList.add(selectedTag);
            }
            tag.m_128365_("selected", selectedList);
            return tag;
        }

        private static OwnerCommandProfile load(CompoundTag tag) {
            if (!tag.m_128403_("owner")) {
                return null;
            }
            OwnerCommandProfile profile = new OwnerCommandProfile(tag.m_128342_("owner"));
            profile.scope = NecromancyCommandScope.byId(tag.m_128461_("scope"));
            // The saved radius passes through normalizeRadius on load, as in nextGuardRadius.
            profile.guardRadius = NecromancyCommandState.normalizeRadius(tag.m_128451_("guardRadius"));
            profile.lastMovementOrder = NecromancyMovementOrder.byId(tag.m_128461_("lastMovementOrder"));
            profile.lastCombatStance = NecromancyCombatStance.byId(tag.m_128461_("lastCombatStance"));
            profile.lastAffectedCount = tag.m_128451_("lastAffectedCount");
            profile.destroyConfirmUntil = tag.m_128454_("destroyConfirmUntil");
            ListTag selectedList = tag.m_128437_("selected", 10);
            for (int i = 0; i < selectedList.size(); i++) {
                CompoundTag selectedTag = selectedList.m_128728_(i);
                if (selectedTag.m_128403_("id")) {
                    profile.selected.add(selectedTag.m_128342_("id"));
                }
            }
            return profile;
        }
    }
}
