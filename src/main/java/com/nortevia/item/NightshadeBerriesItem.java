/*
 * Applies a food item's extra effects once the player finishes eating it. The normal eating step
 * runs first. On the server, a player then gets five fixed effects, a 5% chance of a sixth and a
 * 10% chance of a random hostile sound, and is sent a heart HUD pulse packet. The stack returned
 * by the normal step is passed back unchanged.
 */
package com.nortevia.item;

import com.nortevia.network.IModeNetworking;
import com.nortevia.network.packet.HeartHudPulseS2CPacket;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class NightshadeBerriesItem extends Item {
    public NightshadeBerriesItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // The parent step handles the actual consumption, and its result is what the caller
        // receives.
        ItemStack result = super.m_5922_(stack, level, entity);
        // Runs only on the server and only for players, so other entities that finish eating get
        // no effects.
        if (!level.f_46443_ && entity instanceof ServerPlayer player) {
            // Durations are in ticks (20 * 20 = 400 ticks, which is 20 seconds). Amplifier 1 is
            // the second level of that effect, and the others use level one.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 20 * 20, 1));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 15 * 20, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 6 * 20, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 30 * 20, 0));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 20, 0));
            // The two chance rolls are separate, so both, one or neither may happen on the same
            // eat.
            if (level.f_46441_.m_188501_() < 0.05F) {
                player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 8 * 20, 0));
            }
            if (level.f_46441_.m_188501_() < 0.1F) {
                playHallucinationSound(level, player);
            }
            // Sent only to the player who ate.
            IModeNetworking.sendToPlayer(player, new HeartHudPulseS2CPacket(28));
        }
        return result;
    }

    private static void playHallucinationSound(Level level, ServerPlayer player) {
        // The bound of 6 gives 0 to 5, so each of the six sounds is equally likely, with the
        // default covering 5.
        SoundEvent sound = switch (level.f_46441_.m_188503_(6)) {
            case 0 -> SoundEvents.f_12598_;
            case 1 -> SoundEvents.f_12423_;
            case 2 -> SoundEvents.f_11837_;
            case 3 -> SoundEvents.f_11850_;
            case 4 -> SoundEvents.f_12432_;
            default -> SoundEvents.f_12548_;
        };
        // Passing no source player means the eater hears the sound too. The pitch ranges from 0.75
        // to 1.2.
        level.m_5594_(null, player.m_20183_(), sound, SoundSource.HOSTILE, 0.65F,
                0.75F + level.f_46441_.m_188501_() * 0.45F);
    }
}
