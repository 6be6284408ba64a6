/*
 * Implements a needle that fills a blood vial either from its user, at a health cost of
 * HEALTH_COST, or from a shift-clicked living entity, and tags each vial with its source's
 * identity through BloodIdentityData. Entity draws arrive by two routes, the item's own entity-use
 * override and a Forge EntityInteract listener, and both go through drawEntityBlood, so the checks
 * and results are the same either way. Durability comes from a per-stack NBT copy of the
 * configured duration. normalizeDamage resyncs that copy to IModeFeatures before each draw and
 * whenever m_6883_ runs server-side, so a config change clamps or clears damage on needles players
 * already have.
 */
package com.nortevia.item;

import com.nortevia.config.IModeFeatures;
import com.nortevia.entity.MysteriousMerchantEntity;
import com.nortevia.entity.SpiritInteractionHelper;
import com.nortevia.familiar.FamiliarData;
import com.nortevia.necromancy.NecromancyServantData;
import com.nortevia.registry.ModItems;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the static onEntityInteract listener on the Forge bus under the mod id imode, so
 * entity draws are caught at event level as well as through the item override.
 */
@Mod.EventBusSubscriber(modid = "imode", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class BindingNeedleItem extends Item {
    /**
     * Health taken by a self draw, and also the threshold: a player at or below 4.0 health is
     * refused.
     */
    private static final float HEALTH_COST = 4.0F;
    /**
     * Applied after every successful draw, from either path.
     */
    private static final int USE_COOLDOWN_TICKS = 20;
    /**
     * NBT key for the duration the stack was last synced to; configuredDuration prefers it over
     * the live config value.
     */
    private static final String CONFIGURED_DURATION_TAG = "IModeConfiguredDuration";

    public BindingNeedleItem(Properties properties) {
        super(properties);
    }

    /**
     * Passes unless player.m_6144_() holds, answers SUCCESS without drawing when level.m_5776_()
     * holds, and otherwise hands a ServerPlayer to drawEntityBlood; any other Player just consumes
     * the use.
     */
    @Override
    public InteractionResult m_6880_(ItemStack needleStack, Player player, LivingEntity target, InteractionHand hand) {
        if (!player.m_6144_()) return InteractionResult.PASS;

        Level level = player.m_9236_();
        if (level.m_5776_()) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer serverPlayer) {
            return drawEntityBlood(needleStack, serverPlayer, target, hand);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * HIGHEST priority lets the needle claim a matching interaction before other listeners; once
     * the conditions match, the event is always cancelled and carries the draw's own result.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Needs a living target, the binding needle as the event's stack, and player.m_6144_();
        // any other interaction is left alone and uncancelled.
        if (!(event.getTarget() instanceof LivingEntity target)
                || !event.getItemStack().m_150930_(ModItems.BINDING_NEEDLE.get())
                || !player.m_6144_()) return;

        if (event.getLevel().m_5776_()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            return;
        }

        // Refusals also return CONSUME, so a refused draw still cancels the event and spends the
        // click.
        InteractionResult result = drawEntityBlood(event.getItemStack(), player, target, event.getHand());
        event.setCanceled(true);
        event.setCancellationResult(result);
    }

    /**
     * Refuses merchants, spirits, necromantic bodies, undead targets and anything FamiliarData
     * rejects, in that order, each with its own red message. Otherwise it makes a vial, binds it,
     * delivers it, wears the needle and sets the cooldown. Every path returns CONSUME, so callers
     * cannot tell success from refusal by the result.
     */
    private static InteractionResult drawEntityBlood(ItemStack needleStack, ServerPlayer serverPlayer,
                                                     LivingEntity target, InteractionHand hand) {
        Level level = serverPlayer.m_9236_();

        if (target instanceof MysteriousMerchantEntity) {
            serverPlayer.m_5661_(Component.m_237113_("The needle cannot draw blood from this merchant.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        if (SpiritInteractionHelper.isSpiritOrGhost(target)) {
            serverPlayer.m_5661_(Component.m_237113_("The needle cannot catch blood from spirits.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        if (NecromancyServantData.isNecromanticBody(target)) {
            serverPlayer.m_5661_(Component.m_237113_("The needle finds no living blood in a raised body.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        if (FamiliarData.isUndead(target)) {
            serverPlayer.m_5661_(Component.m_237113_("The needle finds no living blood there.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        if (!FamiliarData.isValidFamiliarSource(target)) {
            serverPlayer.m_5661_(Component.m_237113_("The needle cannot draw useful blood from this entity.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // A werewolf-like target yields CURSED_BLOOD and every other valid target PLAYER_BLOOD;
        // the same flag picks the name shown in the final message.
        boolean werewolfBlood = BloodIdentityData.isWerewolfLike(target);
        ItemStack bloodStack = new ItemStack(werewolfBlood ? (ItemLike) ModItems.CURSED_BLOOD.get()
                : (ItemLike) ModItems.PLAYER_BLOOD.get());
        BloodIdentityData.bindToEntity(bloodStack, target);
        // A vial with no owner UUID is never handed out, and this refusal comes before any wear or
        // cooldown.
        if (!BloodIdentityData.hasOwner(bloodStack)) {
            serverPlayer.m_5661_(Component.m_237113_("The blood identity could not be marked.")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }

        // When m_36054_ does not accept the vial, m_36176_ is used instead, so the draw still
        // produces the vial.
        if (!serverPlayer.m_150109_().m_36054_(bloodStack)) {
            serverPlayer.m_36176_(bloodStack, false);
        }

        // Wear is skipped when f_35937_ is set. normalizeDamage runs first so damage sits below
        // the stored duration; with a duration of 0 no damage is applied. If the needle breaks,
        // m_21190_ is called for the hand that held it.
        if (!serverPlayer.m_150110_().f_35937_) {
            normalizeDamage(needleStack);
            if (configuredDuration(needleStack) > 0) {
                needleStack.m_41622_(1, serverPlayer, brokenPlayer -> brokenPlayer.m_21190_(hand));
            }
        }
        // The cooldown is set on the registered needle item, not on this stack alone.
        serverPlayer.m_36335_().m_41524_(ModItems.BINDING_NEEDLE.get(), USE_COOLDOWN_TICKS);
        level.m_5594_(null, target.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 0.8F, 0.9F);
        // 'the entity' appears only if the stored name is missing or blank; bindToEntity already
        // replaces a blank name with Unknown Entity.
        String targetName = BloodIdentityData.getOwnerName(bloodStack).orElse("the entity");
        String bloodName = werewolfBlood ? "Cursed Blood" : "Mundane Blood";
        serverPlayer.m_5661_(Component.m_237113_("You collected " + bloodName + " from " + targetName + ".")
                .m_130940_(ChatFormatting.DARK_RED), true);
        return InteractionResult.CONSUME;
    }

    /**
     * Self draw: refuses at or below the health threshold, applies HEALTH_COST damage, and only if
     * that hit lands creates a PLAYER_BLOOD vial bound to the user. Wear and cooldown then follow
     * the same rules as an entity draw.
     */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack needleStack = player.m_21120_(hand);

        if (level.m_5776_()) {
            return InteractionResultHolder.m_19090_(needleStack);
        }

        if (player instanceof ServerPlayer serverPlayer) {
            // Uses <= so a player at exactly 4.0 health is refused, while one at 4.5 may draw.
            if (serverPlayer.m_21223_() <= HEALTH_COST) {
                serverPlayer.m_5661_(Component.m_237113_("You are too weak to draw more blood.")
                        .m_130940_(ChatFormatting.RED), true);
                level.m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_11985_, SoundSource.PLAYERS, 0.6F, 0.65F);
                return InteractionResultHolder.m_19100_(needleStack);
            }

            // No vial is made unless m_6469_ reports that the damage was applied, so blood is only
            // given for health actually taken.
            boolean damaged = serverPlayer.m_6469_(level.m_269111_().m_269425_(), HEALTH_COST);
            if (!damaged) {
                serverPlayer.m_5661_(Component.m_237113_("The needle could not draw blood.")
                        .m_130940_(ChatFormatting.RED), true);
                return InteractionResultHolder.m_19100_(needleStack);
            }

            ItemStack bloodStack = new ItemStack((ItemLike) ModItems.PLAYER_BLOOD.get());
            BloodIdentityData.bindToPlayer(bloodStack, serverPlayer);
            if (!serverPlayer.m_150109_().m_36054_(bloodStack)) {
                serverPlayer.m_36176_(bloodStack, false);
            }

            if (!serverPlayer.m_150110_().f_35937_) {
                normalizeDamage(needleStack);
                if (configuredDuration(needleStack) > 0) {
                    needleStack.m_41622_(1, serverPlayer, brokenPlayer -> brokenPlayer.m_21190_(hand));
                }
            }
            serverPlayer.m_36335_().m_41524_(this, USE_COOLDOWN_TICKS);

            level.m_5594_(null, serverPlayer.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 0.8F, 0.85F);
            serverPlayer.m_5661_(Component.m_237113_("You collected a vial of " + serverPlayer.m_36316_().getName() + "'s blood.")
                    .m_130940_(ChatFormatting.DARK_RED), true);
            return InteractionResultHolder.m_19096_(needleStack);
        }

        return InteractionResultHolder.m_19098_(needleStack);
    }

    /**
     * Max damage equals the stored duration, or the config when none is stored; a duration of 0
     * makes the stack undamageable.
     */
    @Override
    public int getMaxDamage(ItemStack stack) {
        return configuredDuration(stack);
    }

    @Override
    public boolean isDamageable(ItemStack stack) {
        return configuredDuration(stack) > 0;
    }

    /**
     * The durability bar appears only when a duration is set and stack.m_41768_() holds.
     */
    @Override
    public boolean m_142522_(ItemStack stack) {
        return configuredDuration(stack) > 0 && stack.m_41768_();
    }

    /**
     * This keeps needles that just sit in an inventory in step with the config, so no draw is
     * needed for a change to take effect.
     */
    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        if (!level.m_5776_()) {
            normalizeDamage(stack);
        }
    }

    /**
     * The stored tag wins over the live config, so a stored 0 keeps a needle unlimited until
     * normalizeDamage rewrites it. The null check covers stacks that have no tag.
     */
    private static int configuredDuration(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128441_(CONFIGURED_DURATION_TAG)
                ? tag.m_128451_(CONFIGURED_DURATION_TAG)
                : IModeFeatures.bindingNeedleDuration();
    }

    /**
     * Writes the config duration into the stack tag when it is missing or differs; m_41784_
     * creates the tag if absent. Damage is then kept valid for that duration. For example, damage
     * 9 with the duration lowered to 5 becomes 4, leaving one use, while damage 3 stays as it is.
     */
    private static void normalizeDamage(ItemStack stack) {
        int duration = IModeFeatures.bindingNeedleDuration();
        if (!stack.m_41784_().m_128441_(CONFIGURED_DURATION_TAG)
                || stack.m_41784_().m_128451_(CONFIGURED_DURATION_TAG) != duration) {
            stack.m_41784_().m_128405_(CONFIGURED_DURATION_TAG, duration);
        }

        // Unlimited uses clear any earlier damage.
        if (duration == 0) {
            if (stack.m_41773_() != 0) {
                stack.m_41721_(0);
            }
            return;
        }

        // Clamping to duration - 1 keeps a needle usable after its limit is lowered instead of
        // breaking it; Math.max holds the value at 0 for a negative duration.
        if (stack.m_41773_() >= duration) {
            stack.m_41721_(Math.max(0, duration - 1));
        }
    }

    /**
     * Only the last line depends on the stack, and it shows 0 as unlimited. The 2 hearts line
     * matches HEALTH_COST's 4.0 health but is written as fixed text.
     */
    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Right-click air to draw your own Mundane Blood")
                .m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237113_("Shift-right-click an entity to collect its blood identity")
                .m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237113_("Health cost for self draw: 2 hearts")
                .m_130940_(ChatFormatting.RED));
        int duration = configuredDuration(stack);
        tooltip.add(Component.m_237113_(duration == 0 ? "Uses: unlimited" : "Maximum uses: " + duration)
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
