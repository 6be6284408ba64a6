/*
 * Defines the familiar charm item, whose state (blank, bound or dead) is fixed per item instance
 * and decides what using it does and what its tooltip shows. On use, the server checks in a fixed
 * order: feature switch, ownership, death, whether the familiar is already out, banishment, and
 * the one-familiar limit. Only then does it recall or summon. Summoning builds an entity from the
 * charm's stored data and marks the charm as summoned. Recalling writes the entity's current state
 * back into the charm, clears the mark and removes the entity. FamiliarData, FamiliarProgress and
 * FamiliarStorageData read and write the charm's tag between these steps.
 */
package com.nortevia.item;

import com.nortevia.config.IModeFeatures;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.familiar.FamiliarEvents;
import com.nortevia.familiar.FamiliarPassiveId;
import com.nortevia.familiar.FamiliarProgress;
import com.nortevia.familiar.FamiliarStorageData;

import java.util.List;
import java.util.Optional;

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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

public class FamiliarCharmItem extends Item {
    /**
     * Fixed per registered item, so a charm changes state by being swapped for a different item
     * rather than by editing its tag.
     */
    private final FamiliarData.CharmState state;

    public FamiliarCharmItem(FamiliarData.CharmState state, Properties properties) {
        super(properties);
        this.state = state;
    }

    /**
     * Runs when a player uses the charm from a hand; every rejection shows its reason on the
     * action bar and leaves the stack unchanged.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The disabled check comes before the side check so both sides stop here, but only the
        // server sends the message, which avoids showing it twice.
        if (!IModeFeatures.familiarsEnabled()) {
            if (!level.m_5776_()) {
                player.m_5661_(Component.m_237113_("Familiars are disabled in this world.").m_130940_(ChatFormatting.RED), true);
            }
            return InteractionResultHolder.m_19100_(stack);
        }

        // Past this point all work is server-side; the client returns early.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(stack);
        }

        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19098_(stack);
        }

        if (state == FamiliarData.CharmState.BLANK) {
            serverPlayer.m_5661_(Component.m_237113_("No familiar bound.").m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        // Progress data is filled in before any later check reads the charm, so older or fresh
        // charms have level and rarity fields from here on.
        FamiliarProgress.ensureCharmProgress(stack);

        if (!FamiliarData.isOwnedBy(stack, serverPlayer)) {
            serverPlayer.m_5661_(Component.m_237113_("This familiar charm is not bound to you.").m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        // A dead charm is still owner-checked first, so a stranger sees the ownership message
        // rather than the revival hint.
        if (state == FamiliarData.CharmState.DEAD) {
            serverPlayer.m_5661_(Component.m_237113_("This familiar needs the revival ritual.").m_130940_(ChatFormatting.DARK_PURPLE), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        // A summoned familiar found through the server counts as out, so using the charm again
        // recalls it.
        Optional<LivingEntity> summoned = FamiliarData.findSummonedEntity(serverPlayer.m_20194_(), stack);
        if (summoned.isPresent()) {
            recall(serverLevel, serverPlayer, stack, summoned.get());
            return InteractionResultHolder.m_19096_(stack);
        }

        // A banished stored spirit can no longer be summoned.
        if (FamiliarData.isBanishedStoredFamiliar(stack)) {
            FamiliarData.clearSummoned(stack);
            serverPlayer.m_5661_(Component.m_237113_("This spirit cannot be summoned as a familiar anymore.").m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        // The charm says it is summoned (flag plus UUID), but the entity was not found above, so
        // summoning again is refused to avoid a second copy.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128471_("iModeFamiliarSummoned") && tag.m_128403_("iModeFamiliarSummonedUUID")) {
            serverPlayer.m_5661_(Component.m_237113_("That familiar is already summoned, but it is not loaded nearby.").m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        // The one-at-a-time rule only blocks when both charms have ids and they differ; if either
        // id is missing, or the found charm has this charm's id, the summon goes ahead.
        Optional<ItemStack> summonedCharm = FamiliarData.findSummonedCharm(serverPlayer);
        if (summonedCharm.isPresent()
                && FamiliarData.getCharmId(summonedCharm.get()).isPresent()
                && FamiliarData.getCharmId(stack).isPresent()
                && !FamiliarData.getCharmId(summonedCharm.get()).get().equals(FamiliarData.getCharmId(stack).get())) {
            serverPlayer.m_5661_(Component.m_237113_("You can only have one familiar summoned at a time.").m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19096_(stack);
        }

        summon(serverLevel, serverPlayer, stack);
        return InteractionResultHolder.m_19096_(stack);
    }

    /**
     * Only bound charms return true here; blank and dead charms return false.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return state == FamiliarData.CharmState.BOUND;
    }

    /**
     * Builds the tooltip lines: blank charms get a single line, and banished charms stop after the
     * progress lines without passive or status.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        if (state == FamiliarData.CharmState.BLANK) {
            tooltip.add(Component.m_237113_("No familiar bound").m_130940_(ChatFormatting.GRAY));
            return;
        }

        String familiarName = FamiliarData.displayNameFromTags(stack);
        String familiarType = FamiliarData.displayTypeName(stack);
        FamiliarProgress.ensureCharmProgress(stack);
        FamiliarProgress.Rarity rarity = FamiliarProgress.rarity(stack);
        int familiarLevel = FamiliarProgress.level(stack);
        tooltip.add(Component.m_237113_("Familiar: " + familiarName).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237113_("Type: " + familiarType).m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Rarity: " + rarity.displayName()).m_130940_(rarity.color()));
        tooltip.add(Component.m_237113_("Level: " + familiarLevel).m_130940_(ChatFormatting.GREEN));
        // XP is listed only for bound charms; an xpNeeded of 0 or less is shown as "Max" instead
        // of a ratio.
        if (state == FamiliarData.CharmState.BOUND) {
            int needed = FamiliarProgress.xpNeeded(stack);
            String xpText = needed <= 0 ? "Max" : FamiliarProgress.xp(stack) + " / " + needed;
            tooltip.add(Component.m_237113_("XP: " + xpText).m_130940_(ChatFormatting.DARK_GREEN));
        }

        if (FamiliarData.isBanishedStoredFamiliar(stack)) {
            tooltip.add(Component.m_237113_("Banished: this spirit cannot be summoned as a familiar.").m_130940_(ChatFormatting.RED));
            if (state == FamiliarData.CharmState.DEAD) {
                tooltip.add(Component.m_237113_("Requires revival ritual").m_130940_(ChatFormatting.DARK_PURPLE));
            }
            return;
        }

        CompoundTag tag = stack.m_41783_();
        // The passive is looked up from the stored entity type id and entity data, so the same
        // type can map to different passives depending on its data.
        Optional<FamiliarPassiveId> passive = tag == null
                ? Optional.empty()
                : FamiliarPassiveId.fromStoredTypeId(tag.m_128461_("iModeFamiliarEntityType"), tag.m_128469_("iModeFamiliarEntityData"));
        if (passive.isPresent()) {
            tooltip.add(Component.m_237113_("Passive: " + passive.get().displayName()).m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237113_("Power: " + FamiliarProgress.powerText(stack)).m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237113_("Effect: " + passive.get().effectDescription()).m_130940_(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.m_237113_("Passive: Unknown").m_130940_(ChatFormatting.DARK_AQUA));
            tooltip.add(Component.m_237113_("Power: " + FamiliarProgress.powerText(stack)).m_130940_(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.m_237113_("Effect: No passive description registered.").m_130940_(ChatFormatting.GRAY));
        }

        // The stored-items line appears only for familiars with at least one storage slot.
        if (FamiliarStorageData.storageSlots(stack) > 0) {
            tooltip.add(Component.m_237113_("Stored items: " + (FamiliarStorageData.hasStoredItems(stack) ? "Yes" : "No")).m_130940_(ChatFormatting.GOLD));
        }

        // Dead takes precedence over the summoned flag, so a dead charm never shows "summoned".
        if (state == FamiliarData.CharmState.DEAD) {
            tooltip.add(Component.m_237113_("Requires revival ritual").m_130940_(ChatFormatting.DARK_PURPLE));
        } else if (stack.m_41784_().m_128471_("iModeFamiliarSummoned")) {
            tooltip.add(Component.m_237113_("Status: summoned").m_130940_(ChatFormatting.GREEN));
        } else {
            tooltip.add(Component.m_237113_("Status: resting").m_130940_(ChatFormatting.DARK_GREEN));
        }
    }

    /**
     * The carried fetch item is dropped and the entity state is saved into the charm before the
     * entity is discarded, because after discard there is nothing left to read them from.
     */
    private static void recall(ServerLevel level, ServerPlayer player, ItemStack charm, LivingEntity familiar) {
        FamiliarEvents.dropCarriedFetchItem(familiar, player);
        FamiliarData.updateStoredEntityFromEntity(charm, familiar);
        FamiliarData.clearSummoned(charm);
        // Particles and sound use the familiar's position, so they are played before the familiar
        // is discarded.
        level.m_8767_(ParticleTypes.f_123809_, familiar.m_20185_(), familiar.m_20227_(0.5D), familiar.m_20189_(), 34, 0.35D, 0.45D, 0.35D, 0.03D);
        level.m_5594_(null, familiar.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.7F, 1.25F);
        FamiliarData.safeDiscard(familiar);
        player.m_5661_(Component.m_237113_("Familiar recalled.").m_130940_(ChatFormatting.AQUA), true);
    }

    /**
     * Creates the familiar from charm data, places it near the player, tags it, and only then adds
     * it to the world.
     */
    private static void summon(ServerLevel level, ServerPlayer player, ItemStack charm) {
        Optional<LivingEntity> created = FamiliarData.createEntityFromCharm(charm, level);
        if (created.isEmpty()) {
            player.m_5661_(Component.m_237113_("The familiar data is missing or invalid.").m_130940_(ChatFormatting.RED), true);
            return;
        }

        LivingEntity familiar = created.get();
        // The spawn spot is searched around the player's block in the direction the player faces;
        // the entity is then centred on that block (x + 0.5, z + 0.5) with yaw from that direction
        // and pitch 0.
        BlockPos spawnPos = FamiliarData.findSafeSpawnNear(level, player.m_20183_(), player.m_6350_());
        Direction facing = player.m_6350_();
        familiar.m_7678_(spawnPos.m_123341_() + 0.5D, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5D, facing.m_122435_(), 0.0F);

        // The entity is tied to the charm and player before it joins the world, so it is already a
        // familiar when first added.
        FamiliarData.markEntityAsFamiliar(familiar, charm, player);
        if (familiar instanceof Mob mob) {
            mob.m_6710_(null);
            mob.m_21530_();
        }

        // The charm is marked summoned before the spawn attempt; if the level rejects the entity,
        // the mark is cleared so the charm does not claim a familiar that never appeared.
        FamiliarData.markSummoned(charm, familiar, level);
        if (!level.m_7967_(familiar)) {
            FamiliarData.clearSummoned(charm);
            player.m_5661_(Component.m_237113_("The familiar could not be summoned here.").m_130940_(ChatFormatting.RED), true);
            return;
        }

        level.m_8767_(ParticleTypes.f_123809_, familiar.m_20185_(), familiar.m_20227_(0.5D), familiar.m_20189_(), 46, 0.45D, 0.55D, 0.45D, 0.04D);
        level.m_5594_(null, familiar.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 0.8F, 0.9F);
        player.m_5661_(Component.m_237113_("Familiar summoned.").m_130940_(ChatFormatting.AQUA), true);
    }
}
