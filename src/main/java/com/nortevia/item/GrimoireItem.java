/*
 * Grimoire item that stores assigned spells on its stack and casts the selected one when used, or
 * opens a spell menu when the holder makes the menu gesture. On the server, use first migrates
 * legacy spell data. It then sends the selected spell to one of several paths: the unified casting
 * path for custom spells, or, for legacy spells, toggle handling, a puppet channel, a passive
 * notice, or a direct cast with mana charge and refund. Channeled spells keep the item in use, so
 * the per-tick and release callbacks drive either the unified channel or the puppet channel.
 * Animations are triggered on the server by name through the single "main" controller.
 */
package com.nortevia.item;

import com.nortevia.client.renderer.item.GrimoireItemRenderer;
import com.nortevia.familiar.FamiliarPassiveEvents;
import com.nortevia.mana.ManaData;
import com.nortevia.mana.ManaEvents;
import com.nortevia.menu.GrimoireMenu;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SyncLearnedSpellsS2CPacket;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellCasting;
import com.nortevia.spell.SpellDefinition;
import com.nortevia.spell.SpellWorldEffectManager;
import com.nortevia.spell.unified.SpellSlotType;
import com.nortevia.spell.unified.UnifiedSpellCasting;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellRegistry;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.network.NetworkHooks;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.SingletonGeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class GrimoireItem extends Item implements GeoItem {
    /**
     * The "main" controller loops IDLE by default, while PAGE_FLIP and CAST play once and are
     * registered as triggerable under the names "page_flip" and "cast".
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.imode.open_grimoire.idle");
    private static final RawAnimation PAGE_FLIP = RawAnimation.begin()
            .thenPlay("animation.imode.open_grimoire.page_swap");
    private static final RawAnimation CAST = RawAnimation.begin().thenPlay("animation.imode.open_grimoire.cast");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final String assetName;
    /**
     * Number of assignable spell slots, kept within 1..11 by the constructor; the tooltip loops
     * over exactly this many slots.
     */
    private final int spellSlots;

    public GrimoireItem(Properties properties) {
        // Default grimoire uses the "grimoire" asset name and the full 11 slots.
        this(properties, "grimoire", 11);
    }

    public GrimoireItem(Properties properties, String assetName, int spellSlots) {
        super(properties);
        this.assetName = assetName;
        // Clamps into 1..11, e.g. 0 becomes 1, 20 becomes 11 and 7 stays 7.
        this.spellSlots = Math.max(1, Math.min(11, spellSlots));
        // Registered as a synced animatable so the triggerAnim calls made on the server reach
        // clients.
        SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    public String getAssetName() {
        return assetName;
    }

    public int getSpellSlots() {
        return spellSlots;
    }

    /**
     * The lesser variant is detected only by its asset name, and that result drives legacy
     * migration, the menu title and the legacy tooltip hint.
     */
    public boolean isLesserGrimoireV2() {
        return "lesser_grimoire".equals(assetName);
    }

    public void triggerPageFlip(ServerPlayer player, ItemStack stack) {
        // The stack's animation id is assigned against a server level, so on any other level
        // nothing is triggered.
        if (player.m_9236_() instanceof net.minecraft.server.level.ServerLevel level) {
            this.triggerAnim(player, GeoItem.getOrAssignId(stack, level), "main", "page_flip");
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (player instanceof ServerPlayer serverPlayer && level instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            // Migration runs before both the menu path and the cast path, so either sees updated
            // slot data; the learned list is resent only when migrateAssignedSpells reports a
            // change.
            if (this.isLesserGrimoireV2()) {
                UnifiedSpellCasting.migrateLegacyLesser(serverPlayer, stack);
            }
            if (GrimoireSpellData.migrateAssignedSpells(serverPlayer, stack)) {
                IModeNetworking.sendToPlayer(serverPlayer, new SyncLearnedSpellsS2CPacket(UnifiedSpellRegistry.learnedDefinitions(serverPlayer)));
            }

            if (isMenuOpenGesture(player)) {
                openSpellMenu(serverPlayer, hand);
                return InteractionResultHolder.m_19096_(stack);
            }

            // A default is equipped before the selection is read, so a grimoire with nothing
            // chosen can still cast if a default exists.
            GrimoireSpellData.ensureDefaultEquipped(serverPlayer, stack);
            UnifiedSpellDefinition selected = GrimoireSpellData.selectedDefinition(serverPlayer, stack).orElse(null);
            if (selected == null) {
                player.m_5661_(Component.m_237113_("No spell selected.").m_130940_(ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            // The silence flag in persistent data blocks every cast path below, toggles included;
            // opening the menu above is not affected.
            if (player.getPersistentData().m_128471_("iModeContractSilenced")) {
                player.m_5661_(Component.m_237113_("Clause of Silence blocks spellcasting while the contract is active.").m_130940_(ChatFormatting.DARK_RED), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            // Custom spells go entirely through UnifiedSpellCasting; only NO_MANA gets a message
            // here, while INVALID and COOLDOWN fail silently.
            if (selected.isCustom()) {
                UnifiedSpellCasting.CastResult result = UnifiedSpellCasting.cast(serverPlayer, selected);
                if (result == UnifiedSpellCasting.CastResult.NO_MANA) {
                    player.m_5661_(Component.m_237113_("Not enough mana. Required: " + selected.manaCost() + ".").m_130940_(ChatFormatting.DARK_AQUA), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                if (result == UnifiedSpellCasting.CastResult.INVALID || result == UnifiedSpellCasting.CastResult.COOLDOWN) {
                    return InteractionResultHolder.m_19100_(stack);
                }
                // Starting item use keeps the per-tick callback calling channelTick until the
                // channel ends or the item is released.
                if (result == UnifiedSpellCasting.CastResult.CHANNEL_STARTED) {
                    player.m_6672_(hand);
                }
                this.triggerAnim(serverPlayer, GeoItem.getOrAssignId(stack, serverLevel), "main", "cast");
                return InteractionResultHolder.m_19096_(stack);
            }

            SpellDefinition spell = selected.legacySpell().orElse(null);
            if (spell == null) {
                player.m_5661_(Component.m_237113_("The selected spell is unavailable.").m_130940_(ChatFormatting.RED), true);
                return InteractionResultHolder.m_19100_(stack);
            }

            // Cooldown is checked only for non-passive spells, so passive toggles can be flipped
            // at any time.
            if (!spell.isPassive()) {
                long remaining = UnifiedSpellCasting.cooldownRemaining(serverPlayer, selected);
                if (remaining > 0) {
                    player.m_5661_(Component.m_237113_(spell.displayName() + " is cooling down: " + UnifiedSpellCasting.formatCooldownMillis(remaining)).m_130940_(ChatFormatting.GRAY), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
            }

            // Each of the five toggles has a toggled tag holding the player's choice and an active
            // tag; mana here is only a threshold for turning on and is not consumed.
            if (spell == SpellDefinition.MANA_SHIELD || spell == SpellDefinition.INVISIBILITY
                    || spell == SpellDefinition.SECOND_HEART || spell == SpellDefinition.COLD_FEET
                    || spell == SpellDefinition.WITCH_SIGHT) {
                String toggleTag;
                String activeTag;
                int minimumMana;
                if (spell == SpellDefinition.MANA_SHIELD) {
                    toggleTag = "iModeManaShieldToggled";
                    activeTag = "iModeManaShieldActive";
                    minimumMana = 1;
                } else if (spell == SpellDefinition.WITCH_SIGHT) {
                    toggleTag = "iModeWitchSightToggled";
                    activeTag = "iModeWitchSightActive";
                    minimumMana = 5;
                } else if (spell == SpellDefinition.INVISIBILITY) {
                    toggleTag = "iModeInvisibilityToggled";
                    activeTag = "iModeInvisibilityActive";
                    minimumMana = 10;
                } else if (spell == SpellDefinition.SECOND_HEART) {
                    toggleTag = "iModeSecondHeartToggled";
                    activeTag = "iModeSecondHeartActive";
                    minimumMana = 10;
                } else {
                    toggleTag = "iModeColdFeetToggled";
                    activeTag = "iModeColdFeetActive";
                    minimumMana = 10;
                }
                // The stored toggle is flipped, so a missing or false tag means this use turns the
                // spell on.
                boolean enabled = !player.getPersistentData().m_128471_(toggleTag);
                // The threshold applies only when turning on and outside m_7500_; e.g.
                // Invisibility with 9 mana available fails, while turning any toggle off never
                // checks mana.
                if (enabled && !serverPlayer.m_7500_() && ManaData.availableWithAltar(serverPlayer) < minimumMana) {
                    player.m_5661_(Component.m_237113_(spell.displayName() + " cannot awaken without enough mana.").m_130940_(ChatFormatting.DARK_AQUA), true);
                    return InteractionResultHolder.m_19100_(stack);
                }

                player.getPersistentData().m_128379_(toggleTag, enabled);
                if (!enabled) {
                    // Turning off clears the active flag for all five spells; turning on sets it
                    // here only for Witch Sight and Cold Feet, and leaves the other three
                    // unchanged.
                    player.getPersistentData().m_128379_(activeTag, false);
                    if (spell == SpellDefinition.WITCH_SIGHT) {
                        SpellWorldEffectManager.deactivateToggledWitchSight(serverPlayer);
                    }
                } else if (spell == SpellDefinition.WITCH_SIGHT) {
                    player.getPersistentData().m_128379_(activeTag, true);
                    SpellWorldEffectManager.activateToggledWitchSight(serverLevel, serverPlayer);
                } else if (spell == SpellDefinition.COLD_FEET) {
                    player.getPersistentData().m_128379_(activeTag, true);
                }
                // Cold Feet state is synced both when turning on and when turning off.
                if (spell == SpellDefinition.COLD_FEET) {
                    ManaEvents.syncColdFeetState(serverPlayer);
                }
                player.m_5661_(Component.m_237113_(spell.displayName() + ": " + (enabled ? "ON" : "OFF"))
                        .m_130940_(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY), true);
                return InteractionResultHolder.m_19096_(stack);
            } else if (spell == SpellDefinition.PUPPET_CURSE) {
                // The cost may be adjusted by familiar passives before it is charged.
                int costAmount = FamiliarPassiveEvents.adjustSpellManaCost(serverPlayer, spell, spell.manaCost());
                // The snapshot limits any refund to the drop in ManaData.get, e.g. 50 before and
                // 42 after refunds 8, and an unchanged value refunds 0 because Math.max keeps it
                // non-negative.
                int beforeMana = ManaData.get(serverPlayer);
                if (!ManaData.consumeWithAltar(serverPlayer, costAmount)) {
                    player.m_5661_(Component.m_237113_("Not enough mana: " + ManaData.get(serverPlayer) + "/" + ManaData.getMax(serverPlayer)).m_130940_(ChatFormatting.DARK_AQUA), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                // Mana is charged before a target is sought, so a missing target refunds the
                // charge.
                if (!SpellWorldEffectManager.startPuppetChannel(serverLevel, serverPlayer)) {
                    ManaData.refund(serverPlayer, Math.max(0, beforeMana - ManaData.get(serverPlayer)));
                    player.m_5661_(Component.m_237113_("No puppet target in sight.").m_130940_(ChatFormatting.DARK_PURPLE), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                // Cooldown starts only once the channel has started; item use then lets the tick
                // callback update the puppet channel and lets release stop it.
                UnifiedSpellCasting.beginCooldown(serverPlayer, selected);
                player.m_6672_(hand);
                this.triggerAnim(serverPlayer, GeoItem.getOrAssignId(stack, serverLevel), "main", "cast");
                return InteractionResultHolder.m_19096_(stack);
            } else if (spell.isPassive()) {
                // Passive spells without a toggle do nothing on use except show this message.
                player.m_5661_(spell.displayComponent().m_6881_().m_7220_(Component.m_237113_(" is passive while prepared.")).m_130940_(ChatFormatting.AQUA), true);
                return InteractionResultHolder.m_19090_(stack);
            } else {
                int costAmount = FamiliarPassiveEvents.adjustSpellManaCost(serverPlayer, spell, spell.manaCost());
                int beforeMana = ManaData.get(serverPlayer);
                if (!ManaData.consumeWithAltar(serverPlayer, costAmount)) {
                    player.m_5661_(Component.m_237113_("Not enough mana: " + ManaData.get(serverPlayer) + "/" + ManaData.getMax(serverPlayer)).m_130940_(ChatFormatting.DARK_AQUA), true);
                    return InteractionResultHolder.m_19100_(stack);
                }
                // Cooldown, animation and the mana readout happen only on a successful cast; a
                // failed cast refunds and returns without a message.
                if (SpellCasting.cast(serverLevel, serverPlayer, spell)) {
                    UnifiedSpellCasting.beginCooldown(serverPlayer, selected);
                    this.triggerAnim(serverPlayer, GeoItem.getOrAssignId(stack, serverLevel), "main", "cast");
                    player.m_5661_(Component.m_237113_(serverPlayer.m_7500_() ? "Mana: infinite" : "Mana: " + ManaData.get(serverPlayer) + "/" + ManaData.getMax(serverPlayer)).m_130940_(ChatFormatting.AQUA), true);
                    return InteractionResultHolder.m_19096_(stack);
                }
                ManaData.refund(serverPlayer, Math.max(0, beforeMana - ManaData.get(serverPlayer)));
                return InteractionResultHolder.m_19100_(stack);
            }
        }

        if (!isMenuOpenGesture(player)) {
            // Client-side mirror of item use for channeled spells, skipped during the menu
            // gesture.
            GrimoireSpellData.selectedSnapshot(stack)
                    .filter(UnifiedSpellCasting::isChanneled)
                    .ifPresent(ignored -> player.m_6672_(hand));
        }
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // Only the menu gesture is handled when used on a block; otherwise PASS lets the game fall
        // through to the hand-use handler.
        if (player != null && isMenuOpenGesture(player)) {
            if (!context.m_43725_().m_5776_() && player instanceof ServerPlayer serverPlayer) {
                openSpellMenu(serverPlayer, context.m_43724_());
            }
            // The result depends on whether the level is client-side; the menu itself opens only
            // on the server.
            return InteractionResult.m_19078_(context.m_43725_().m_5776_());
        }
        return InteractionResult.PASS;
    }

    /**
     * Returns false only when the hand holds no grimoire, and true both when a GrimoireMenu is
     * already open, without reopening it, and after opening.
     */
    public static boolean openSpellMenu(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof GrimoireItem grimoire)) {
            return false;
        }
        if (player.f_36096_ instanceof GrimoireMenu) {
            return true;
        }

        if (grimoire.isLesserGrimoireV2()) {
            UnifiedSpellCasting.migrateLegacyLesser(player, stack);
        }
        if (GrimoireSpellData.migrateAssignedSpells(player, stack)) {
            IModeNetworking.sendToPlayer(player, new SyncLearnedSpellsS2CPacket(UnifiedSpellRegistry.learnedDefinitions(player)));
        }

        // The learned list is read after migration and written with the hand into the opening
        // buffer, so the client menu is built from the same data.
        List<UnifiedSpellDefinition> learnedSpells = UnifiedSpellRegistry.learnedDefinitions(player);
        NetworkHooks.openScreen(player, new SimpleMenuProvider(
                        (containerId, playerInventory, p) -> new GrimoireMenu(containerId, playerInventory, hand),
                        Component.m_237113_(grimoire.isLesserGrimoireV2() ? "Lesser Grimoire" : "Grimoire")),
                buffer -> GrimoireMenu.writeOpeningData(buffer, hand, learnedSpells));
        return true;
    }

    /**
     * Either of the two player state checks counts as the menu gesture, which the tooltip calls
     * shift-right-click.
     */
    private static boolean isMenuOpenGesture(Player player) {
        return player.m_6144_() || player.m_6047_();
    }

    @Override
    public int m_8105_(ItemStack stack) {
        // Maximum use length in ticks, and the base from which elapsed channel time is computed.
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // The bow-style use animation appears only when the selected snapshot is a channeled
        // spell.
        return GrimoireSpellData.selectedSnapshot(stack)
                .filter(UnifiedSpellCasting::isChanneled)
                .map(ignored -> UseAnim.BOW)
                .orElse(UseAnim.NONE);
    }

    @Override
    public void m_5929_(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
        if (level.m_5776_() || !(livingEntity instanceof ServerPlayer player)) {
            return;
        }

        if (GrimoireSpellData.selectedDefinition(player, stack).filter(UnifiedSpellCasting::isChanneled).isPresent()) {
            // Elapsed ticks, e.g. 72000 minus 71980 remaining gives 20; Math.max keeps the value
            // from going negative.
            int elapsed = Math.max(0, m_8105_(stack) - remainingUseDuration);
            // When channelTick returns false, the channel and item use both end; the message is
            // suppressed under m_7500_ or the f_35937_ ability flag.
            if (!UnifiedSpellCasting.channelTick(player, stack, elapsed)) {
                UnifiedSpellCasting.stopChannel(player, stack);
                player.m_5810_();
                if (!player.m_7500_() && !player.m_150110_().f_35937_) {
                    player.m_5661_(Component.m_237113_("The spell ended: not enough mana.").m_130940_(ChatFormatting.DARK_AQUA), true);
                }
            }
            return;
        }

        // Without a channeled selection, the tick updates the puppet channel that Puppet Curse
        // starts.
        SpellWorldEffectManager.updatePuppetChannel(player);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity livingEntity, int timeCharged) {
        if (level.m_5776_() || !(livingEntity instanceof ServerPlayer player)) {
            return;
        }

        // On release, whichever channel matches the selection is stopped.
        if (GrimoireSpellData.selectedDefinition(player, stack).filter(UnifiedSpellCasting::isChanneled).isPresent()) {
            UnifiedSpellCasting.stopChannel(player, stack);
        } else {
            SpellWorldEffectManager.stopPuppetChannel(player, true);
        }
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237113_("Assign up to " + getSpellSlots() + " learned spells.").m_130940_(ChatFormatting.DARK_PURPLE));
        tooltip.add(Component.m_237113_("Shift-right-click to open spell UI.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237113_("Use < and > to select an assigned spell.").m_130940_(ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.m_237113_("Right-click with toggle passives selected to turn them on/off.").m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237113_("Right-click Spell Scrolls to learn them.").m_130940_(ChatFormatting.GRAY));
        // Only filled slots are listed, numbered from 1, showing either passive or their mana
        // cost.
        for (int slot = 0; slot < getSpellSlots(); slot++) {
            UnifiedSpellDefinition spell = GrimoireSpellData.equippedSnapshotAt(stack, slot).orElse(null);
            if (spell != null) {
                tooltip.add(Component.m_237113_("Slot " + (slot + 1) + ": ")
                        .m_7220_(spell.displayComponent())
                        .m_7220_(Component.m_237113_(spell.slotType() == SpellSlotType.PASSIVE ? " | passive" : " | mana " + spell.manaCost()))
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        // The legacy hint shows only for the lesser grimoire when it carries the legacy flux tag
        // and every equipped slot id is blank.
        if (this.isLesserGrimoireV2()
                && stack.m_41782_()
                && stack.m_41783_().m_128441_("iModeLesserGrimoireFluxV1")
                && GrimoireSpellData.equippedSlotIds(stack).stream().allMatch(String::isBlank)) {
            tooltip.add(Component.m_237113_("Legacy Fluxogram will migrate when used.").m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            // Created lazily on first request and then reused for every later render.
            private GrimoireItemRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new GrimoireItemRenderer();
                }
                return renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The zero transition length switches between idle and triggered animations without
        // blending.
        controllers.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(IDLE))
                .triggerableAnim("page_flip", PAGE_FLIP).triggerableAnim("cast", CAST));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
