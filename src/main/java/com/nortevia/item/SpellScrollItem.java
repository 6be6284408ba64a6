/*
 * Turns a spell definition into a scroll item stack and lets a player learn that spell by using
 * the scroll on the server. Creating a scroll writes both the spell id and the full saved
 * definition into the stack tag. Reading a scroll prefers the saved definition and falls back to a
 * built-in lookup by id. Using a scroll validates the definition, registers custom Fluxogram
 * spells with the server registry and adds the result to the player's learned spells. It then
 * consumes one scroll outside creative building and resends the whole learned list to that client.
 */
package com.nortevia.item;

import com.nortevia.config.IModeFeatures;
import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.SyncLearnedSpellsS2CPacket;
import com.nortevia.registry.ModItems;
import com.nortevia.spell.GrimoireSpellData;
import com.nortevia.spell.SpellDefinition;
import com.nortevia.spell.unified.SpellIconRegistry;
import com.nortevia.spell.unified.UnifiedSpellDefinition;
import com.nortevia.spell.unified.UnifiedSpellRegistry;
import com.nortevia.spell.v2.FluxSpellRuntime;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Scroll item whose stacks carry their spell entirely in the stack tag; the item itself holds no
 * state.
 */
public class SpellScrollItem extends Item {
    /**
     * Tag key for the spell id, read only when the saved definition is missing or fails to load.
     */
    public static final String SPELL_ID = "iModeSpellId";
    /**
     * Tag key for the full saved definition compound, which is what lets custom spells travel on a
     * scroll.
     */
    public static final String UNIFIED_DEFINITION = "iModeUnifiedSpell";

    public SpellScrollItem(Properties properties) {
        super(properties);
    }

    /**
     * Wraps a built-in spell as a unified definition, so both overloads write the same tag layout.
     */
    public static ItemStack create(Item item, SpellDefinition spell) {
        return create(item, UnifiedSpellDefinition.builtIn(spell));
    }

    public static ItemStack create(Item item, UnifiedSpellDefinition definition) {
        ItemStack scroll = new ItemStack(item);
        CompoundTag tag = scroll.m_41784_();
        // Both keys are written so a reader can recover the spell from the full definition or,
        // failing that, from the built-in id.
        tag.m_128359_(SPELL_ID, definition.id());
        tag.m_128365_(UNIFIED_DEFINITION, definition.save());
        // Custom model data picks the scroll's look from the definition's icon id through the icon
        // registry.
        tag.m_128405_("CustomModelData", SpellIconRegistry.modelData(definition.iconId()));
        scroll.m_41714_(Component.m_237113_("Spell Scroll: ").m_7220_(definition.displayComponent()));
        return scroll;
    }

    /**
     * A definition with no legacy form, such as a custom spell, yields empty here even though the
     * scroll is not blank.
     */
    public static Optional<SpellDefinition> getSpell(ItemStack stack) {
        return getDefinition(stack).flatMap(UnifiedSpellDefinition::legacySpell);
    }

    public static Optional<UnifiedSpellDefinition> getDefinition(ItemStack stack) {
        // A stack of another item, or a scroll with no tag, reads as blank.
        if (!(stack.m_41720_() instanceof SpellScrollItem) || !stack.m_41782_()) {
            return Optional.empty();
        }
        CompoundTag tag = stack.m_41783_();
        // The type check (10 is the NBT compound type) skips loading when the key is absent or
        // holds another tag type.
        if (tag.m_128425_(UNIFIED_DEFINITION, 10)) {
            Optional<UnifiedSpellDefinition> definition = UnifiedSpellDefinition.load(
                    tag.m_128469_(UNIFIED_DEFINITION));
            if (definition.isPresent()) {
                return definition;
            }
        }
        return UnifiedSpellRegistry.builtIn(tag.m_128461_(SPELL_ID));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Learning happens only on the server; the client reports success without any checks.
        if (level.m_5776_()) {
            return InteractionResultHolder.m_19096_(stack);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        UnifiedSpellDefinition supplied = getDefinition(stack).orElse(null);
        // Malformed definitions are rejected before any config or registry check, and the scroll
        // is kept.
        if (supplied == null || !supplied.isStructurallyValid()) {
            player.m_5661_(Component.m_237113_("This scroll does not contain a complete spell.")
                    .m_130940_(ChatFormatting.RED), false);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Starts as the scroll's own copy; for custom spells it is replaced by what the registry
        // returns, and only that value is learned and announced.
        UnifiedSpellDefinition authoritative = supplied;
        boolean v1LearningAllowed = IModeFeatures.v1SpellSystemEnabled();
        // Custom spells bypass the V1 config switch; only built-in scrolls are blocked when V1
        // learning is off.
        if (supplied.isCustom()) {
            if (!hasValidFluxogram(supplied)) {
                player.m_5661_(Component.m_237113_("This custom spell Fluxogram is incomplete.")
                        .m_130940_(ChatFormatting.RED), false);
                return InteractionResultHolder.m_19100_(stack);
            }
            authoritative = UnifiedSpellRegistry.registerCustom(serverPlayer.f_8924_, supplied).orElse(null);
            if (authoritative == null) {
                player.m_5661_(Component.m_237113_("This custom spell could not be registered.")
                        .m_130940_(ChatFormatting.RED), false);
                return InteractionResultHolder.m_19100_(stack);
            }
        } else if (!v1LearningAllowed) {
            player.m_5661_(Component.m_237113_("V1 spell-scroll learning is disabled in config/imodeconfig.toml.")
                    .m_130940_(ChatFormatting.RED), false);
            return InteractionResultHolder.m_19100_(stack);
        }
        // A spell already known keeps the scroll and reports success rather than failure.
        if (GrimoireSpellData.knows(serverPlayer, authoritative.id())) {
            player.m_5661_(Component.m_237113_("You already know ")
                    .m_7220_(authoritative.displayComponent())
                    .m_130946_("."), false);
            return InteractionResultHolder.m_19096_(stack);
        }
        if (!GrimoireSpellData.learn(serverPlayer, authoritative)) {
            player.m_5661_(Component.m_237113_("Your learned-spell library is full.")
                    .m_130940_(ChatFormatting.RED), false);
            return InteractionResultHolder.m_19100_(stack);
        }
        // The scroll shrinks only after learning succeeds, and not for creative or instant-build
        // players.
        if (!serverPlayer.m_7500_() && !serverPlayer.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        player.m_5661_(Component.m_237113_("Learned spell: ").m_7220_(authoritative.displayComponent()), false);
        // Sends the complete learned list rather than only the new spell.
        IModeNetworking.sendToPlayer(serverPlayer, new SyncLearnedSpellsS2CPacket(
                UnifiedSpellRegistry.learnedDefinitions(serverPlayer)));
        return InteractionResultHolder.m_19096_(stack);
    }

    private static boolean hasValidFluxogram(UnifiedSpellDefinition definition) {
        // A throwaway lesser grimoire stack receives the fluxogram under the grimoire's own tag
        // key, so the runtime's completeness test reads it like a real grimoire; the stack never
        // leaves this method.
        ItemStack validator = new ItemStack(ModItems.LESSER_GRIMOIRE.get());
        validator.m_41784_().m_128365_("iModeLesserGrimoireFluxV1", definition.fluxogram());
        return FluxSpellRuntime.isComplete(validator);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // A blank or unreadable scroll gets a single "magically blank" line instead of the spell
        // summary.
        getDefinition(stack)
                .ifPresentOrElse(definition -> {
                    tooltip.add(Component.m_237113_("Stored spell: ").m_7220_(definition.displayComponent()));
                    tooltip.add(Component.m_237113_(definition.isCustom() ? "Custom Fluxogram" : "Built-in spell")
                            .m_130940_(definition.isCustom() ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
                    tooltip.add(Component.m_237113_("Mana: " + definition.manaCost())
                            .m_130940_(ChatFormatting.DARK_AQUA));
                    tooltip.add(Component.m_237113_("Cooldown: " + formatCooldown(definition.cooldownMillis()))
                            .m_130940_(ChatFormatting.GRAY));
                    definition.legacySpell().ifPresent(spell -> tooltip.add(Component.m_237113_(
                            spell.shortDescription()).m_130940_(ChatFormatting.DARK_GRAY)));
                    tooltip.add(Component.m_237113_("Right-click to learn")
                            .m_130940_(ChatFormatting.DARK_PURPLE));
                }, () -> tooltip.add(Component.m_237113_("The parchment is magically blank")
                        .m_130940_(ChatFormatting.DARK_GRAY)));
    }

    /**
     * Formats a cooldown in milliseconds: 0 or less gives "none", 500 gives "0.50s", 2000 gives
     * "2s" and 1500 gives "1.5s".
     */
    private static String formatCooldown(long milliseconds) {
        if (milliseconds <= 0) {
            return "none";
        }
        double seconds = milliseconds / 1000.0;
        // Sub-second values keep two decimals instead of the single decimal used above one second.
        if (milliseconds < 1000L) {
            return String.format(Locale.ROOT, "%.2fs", seconds);
        }
        if (milliseconds % 1000L == 0) {
            return (milliseconds / 1000L) + "s";
        }
        return String.format(Locale.ROOT, "%.1fs", seconds);
    }
}
