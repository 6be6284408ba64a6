/*
 * Implements a GeckoLib-animated item that sends player commands to NecromancyRitualManager. Each
 * of the three handlers picks one of two commands based on m_6144_(). Using it in the air cycles
 * the scope or opens the screen. Using it on a block issues a guard or rally order at a position
 * next to the block. Using it on an entity toggles selection or orders an attack. On the server,
 * every handler first checks the necromancy feature switch and the item's cooldown, then starts a
 * short cooldown after dispatching. triggerRing plays the one-shot "ring" animation on the "main"
 * controller set up in registerControllers.
 */
package com.nortevia.item;

import com.nortevia.client.renderer.item.DeathKnellItemRenderer;
import com.nortevia.config.IModeFeatures;
import com.nortevia.necromancy.NecromancyRitualManager;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class DeathKnellItem extends Item implements GeoItem {
    /**
     * IDLE loops as the default state, while RING plays once when it is triggered.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.death_knell.idle");
    private static final RawAnimation RING = RawAnimation.begin().thenPlay("animation.death_knell.ring");
    /**
     * All three handlers both check and set the cooldown on this item, so any one use blocks the
     * other two actions for this many ticks.
     */
    private static final int COOLDOWN_TICKS = 6;

    /**
     * There is one animation cache per item instance, and it is returned by
     * getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public DeathKnellItem(Properties properties) {
        super(properties);
        // Registering as a synced animatable lets the server-side triggerAnim call in triggerRing
        // reach clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Only server players reach the checks and the dispatch. On the client, the stack is
        // returned through m_19096_ without any checks.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!IModeFeatures.necromancyEnabled()) {
                serverPlayer.m_5661_(Component.m_237113_("Necromancy is disabled in this world.").m_130940_(ChatFormatting.RED), true);
                // Refused uses return m_19100_ and do not start a new cooldown.
                return InteractionResultHolder.m_19100_(stack);
            }
            if (player.m_36335_().m_41519_(this)) {
                serverPlayer.m_5661_(Component.m_237115_("message.imode.death_knell.cooldown").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19100_(stack);
            }
            if (player.m_6144_()) {
                NecromancyRitualManager.cycleDeathKnellScope(serverPlayer, stack);
            } else {
                NecromancyRitualManager.openDeathKnellScreen(serverPlayer, stack, hand);
            }
            // The cooldown starts only after a command was dispatched.
            player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
            return InteractionResultHolder.m_19096_(stack);
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        var player = context.m_43723_();
        if (player instanceof ServerPlayer serverPlayer) {
            if (!IModeFeatures.necromancyEnabled()) {
                serverPlayer.m_5661_(Component.m_237113_("Necromancy is disabled in this world.").m_130940_(ChatFormatting.RED), true);
                // A refused use returns FAIL. A dispatched command, or any client-side call,
                // returns CONSUME.
                return InteractionResult.FAIL;
            }
            if (player.m_36335_().m_41519_(this)) {
                serverPlayer.m_5661_(Component.m_237115_("message.imode.death_knell.cooldown").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.FAIL;
            }
            Level level = context.m_43725_();
            // The order targets an open spot next to the clicked block, not the block itself.
            BlockPos target = chooseCommandPosition(level, context.m_8083_(), context.m_43719_());
            ItemStack stack = context.m_43722_();
            if (player.m_6144_()) {
                NecromancyRitualManager.issueDeathKnellGuard(serverPlayer, target, stack);
            } else {
                NecromancyRitualManager.issueDeathKnellRally(serverPlayer, target, stack);
            }
            player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        // These are the same checks as in the other two handlers, and here they apply to the
        // clicked living entity.
        if (player instanceof ServerPlayer serverPlayer) {
            if (!IModeFeatures.necromancyEnabled()) {
                serverPlayer.m_5661_(Component.m_237113_("Necromancy is disabled in this world.").m_130940_(ChatFormatting.RED), true);
                return InteractionResult.FAIL;
            }
            if (player.m_36335_().m_41519_(this)) {
                serverPlayer.m_5661_(Component.m_237115_("message.imode.death_knell.cooldown").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResult.FAIL;
            }
            if (player.m_6144_()) {
                NecromancyRitualManager.toggleDeathKnellSelection(serverPlayer, target, stack);
            } else {
                NecromancyRitualManager.issueDeathKnellAttack(serverPlayer, target, stack);
            }
            player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
            return InteractionResult.CONSUME;
        }
        return InteractionResult.CONSUME;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 0;
    }

    /**
     * Prefers the neighbour on the clicked face, then the block above the clicked one, if its
     * state passes m_60795_(). If neither passes, it falls back to the neighbour on the clicked
     * face. When the top face is clicked, both candidates are the same position.
     */
    private static BlockPos chooseCommandPosition(Level level, BlockPos clicked, Direction face) {
        BlockPos adjacent = clicked.m_121945_(face);
        if (level.m_8055_(adjacent).m_60795_()) {
            return adjacent.m_7949_();
        }
        BlockPos above = clicked.m_7494_();
        if (level.m_8055_(above).m_60795_()) {
            return above.m_7949_();
        }
        return adjacent.m_7949_();
    }

    public static void triggerRing(ServerPlayer player, ItemStack stack) {
        // This is static, so it does nothing unless the player's level is a ServerLevel and the
        // stack holds a DeathKnellItem. It then uses that item instance.
        if (!(player.m_9236_() instanceof ServerLevel serverLevel) || !(stack.m_41720_() instanceof DeathKnellItem item)) {
            return;
        }
        // The id from getOrAssignId ties the animation to this stack. "main" and "ring" must match
        // the controller and trigger names registered below.
        item.triggerAnim(player, GeoItem.getOrAssignId(stack, serverLevel), "main", "ring");
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds seven translatable lines, keys 0 to 6, with the first in purple and the rest in
        // grey.
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.0").m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.1").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.2").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.3").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.4").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.5").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.imode.death_knell.6").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private DeathKnellItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is created on the first request and then reused by this extension.
                if (renderer == null) {
                    renderer = new DeathKnellItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Uses a transition length of 0 and keeps looping IDLE. RING runs only when triggered by
        // name.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(IDLE))
                .triggerableAnim("ring", RING));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
