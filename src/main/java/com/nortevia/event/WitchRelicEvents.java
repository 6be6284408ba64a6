/*
 * Gives a player who carries the witch relic six attribute bonuses and a chance to cancel magic
 * damage. At the end of each server tick, the code searches three inventory stack lists for the
 * relic. It then adds or removes six modifiers, each keyed by a fixed UUID, so they exist once
 * while the relic is carried and go away when it is not. Attack events use the same search, keep
 * only magic damage sources and roll the chance. On success they cancel the attack, pass the found
 * stack to the relic item and play effects.
 */
package com.nortevia.event;

import com.nortevia.item.WitchRelicItem;
import com.nortevia.registry.ModItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "imode")
public final class WitchRelicEvents
{
    /**
     * Each attribute has its own constant UUID so that setModifier adds and removes the same
     * modifier on every tick.
     */
    private static final UUID HEALTH_ID = UUID.fromString("00f97615-fd08-4d84-928a-576775467e01");
    private static final UUID DAMAGE_ID = UUID.fromString("87fab094-58fc-4ac8-b0b0-977dbb20dd18");
    private static final UUID ARMOR_ID = UUID.fromString("8689e327-c60e-4cd2-82c5-450a88b57efb");
    private static final UUID TOUGHNESS_ID = UUID.fromString("85958129-9a53-4e7a-9346-c85379736d68");
    private static final UUID LUCK_ID = UUID.fromString("edb5e29d-f751-402e-b7ad-00a509cc4305");
    private static final UUID SPEED_ID = UUID.fromString("e8cda64e-f7af-4392-847f-9022a57237d2");

    private WitchRelicEvents()
    {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event)
    {
        // Only the END phase is handled, so the modifiers are updated in a single pass each tick.
        if (event.phase != TickEvent.Phase.END || event.player.m_9236_().m_5776_())
        {
            return;
        }

        boolean active = findRelic(event.player) != null;
        // The five flat bonuses each add 5.0. Speed instead uses MULTIPLY_TOTAL with 0.05, so a
        // speed of 0.1 becomes 0.1 × 1.05 = 0.105.
        setModifier(event.player, Attributes.f_22276_, HEALTH_ID, 5.0D, AttributeModifier.Operation.ADDITION, active);
        setModifier(event.player, Attributes.f_22281_, DAMAGE_ID, 5.0D, AttributeModifier.Operation.ADDITION, active);
        setModifier(event.player, Attributes.f_22284_, ARMOR_ID, 5.0D, AttributeModifier.Operation.ADDITION, active);
        setModifier(event.player, Attributes.f_22285_, TOUGHNESS_ID, 5.0D, AttributeModifier.Operation.ADDITION, active);
        setModifier(event.player, Attributes.f_22286_, LUCK_ID, 5.0D, AttributeModifier.Operation.ADDITION, active);
        setModifier(event.player, Attributes.f_22279_, SPEED_ID, 0.05D, AttributeModifier.Operation.MULTIPLY_TOTAL, active);

        // The clamp runs on every tick without the relic, not only on the tick the bonus is
        // removed.
        if (!active)
        {
            // Clamp health back down once the max health bonus is gone
            event.player.m_21153_(Math.min(event.player.m_21223_(), event.player.m_21233_()));
        }
    }

    @SubscribeEvent
    public static void onMagicAttack(LivingAttackEvent event)
    {
        if (!(event.getEntity() instanceof Player player) || player.m_9236_().m_5776_())
        {
            return;
        }
        if (!isMagic(event.getSource()))
        {
            return;
        }

        // 15% chance to absorb the magic attack
        ItemStack relicStack = findRelic(player);
        if (relicStack == null || player.m_217043_().m_188501_() >= 0.15F)
        {
            return;
        }

        // Cancelling stops the attack. The cast assumes the registered relic item is a
        // WitchRelicItem.
        event.setCanceled(true);
        ((WitchRelicItem) ModItems.WITCH_RELIC.get()).triggerAbsorption(player, relicStack);

        // The pattern match provides the ServerLevel type needed for the calls below: 32 particles
        // with a spread of 0.5/0.8/0.5 and a speed of 0.15, and a sound at pitch 0.65.
        if (player.m_9236_() instanceof ServerLevel level)
        {
            level.m_8767_(ParticleTypes.f_123809_, player.m_20185_(), player.m_20227_(0.5D), player.m_20189_(), 32, 0.5D, 0.8D, 0.5D, 0.15D);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0F, 0.65F);
        }
    }

    private static boolean isMagic(DamageSource source)
    {
        // The source counts as magic if it has the tag or matches any one of the four listed
        // damage types.
        return source.m_269533_(DamageTypeTags.f_268731_)
            || source.m_276093_(DamageTypes.f_268515_)
            || source.m_276093_(DamageTypes.f_268530_)
            || source.m_276093_(DamageTypes.f_268482_)
            || source.m_276093_(DamageTypes.f_268679_);
    }

    /**
     * Returns the first matching stack, searching the three lists in order, or null if there is
     * none. This order decides which stack goes to triggerAbsorption when the player carries more
     * than one relic.
     */
    private static ItemStack findRelic(Player player)
    {
        for (List<ItemStack> section : List.of(player.m_150109_().f_35974_, player.m_150109_().f_35975_, player.m_150109_().f_35976_))
        {
            for (ItemStack stack : section)
            {
                if (stack.m_150930_(ModItems.WITCH_RELIC.get()))
                {
                    return stack;
                }
            }
        }
        return null;
    }

    private static void setModifier(Player player, Attribute attribute, UUID id, double value, AttributeModifier.Operation operation, boolean active)
    {
        // If the player has no instance for the attribute, the method returns without doing
        // anything.
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance == null)
        {
            return;
        }

        if (active)
        {
            // Without this check, every tick would try to add another modifier with the same UUID.
            if (instance.m_22111_(id) == null)
            {
                instance.m_22118_(new AttributeModifier(id, "Witch Relic", value, operation));
            }
        }
        else
        {
            instance.m_22120_(id);
        }
    }
}
