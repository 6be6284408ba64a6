/*
 * Plays a level-up sound at the player's position when the level rises and the sound feature is
 * on. A jump that crosses level 50, 100 or 150 gets that milestone's sound instead of the plain
 * one.
 */
package com.nortevia.progression;

import com.nortevia.config.IModeFeatures;
import com.nortevia.registry.ModSounds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class PlayerProgressionSounds {
    private PlayerProgressionSounds() {
    }

    public static void playLevelUp(ServerPlayer player, int oldLevel, int newLevel) {
        // An equal or lower new level plays nothing, even if a caller reports it.
        if (!IModeFeatures.levelUpSoundsEnabled() || newLevel <= oldLevel) {
            return;
        }
        SoundEvent sound = milestoneSound(oldLevel, newLevel);
        // Plays on the players sound channel at volume 1.0 and pitch 1.0.
        player.m_284548_().m_5594_(null, player.m_20183_(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    // Picks the sound of the highest milestone crossed by this level-up
    private static SoundEvent milestoneSound(int oldLevel, int newLevel) {
        // Checks run from the highest milestone down, so a jump from 49 to 151 plays the 150 sound
        // rather than the 50 one.
        if (oldLevel < 150 && newLevel >= 150) {
            return ModSounds.PLAYER_LEVEL_150.get();
        }
        if (oldLevel < 100 && newLevel >= 100) {
            return ModSounds.PLAYER_LEVEL_100.get();
        }
        if (oldLevel < 50 && newLevel >= 50) {
            return ModSounds.PLAYER_LEVEL_50.get();
        }
        return ModSounds.PLAYER_LEVEL_UP.get();
    }
}
