/*
 * Keeps two one-way flags in an entity's persistent data: one lets the spawn presentation be
 * claimed once, the other silences the spawn sound once set; nothing here clears either flag.
 */
package com.nortevia.entity;

import net.minecraft.world.entity.LivingEntity;

final class GnomeSoundSupport {
    private static final String SPAWN_PRESENTED_TAG = "iModeGnomeSpawnPresented";
    private static final String SPAWN_SOUND_SUPPRESSED_TAG = "iModeGnomeSpawnSoundSuppressed";

    private GnomeSoundSupport() {
    }

    static boolean claimSpawnPresentation(LivingEntity gnome) {
        // Refuses when m_5776_ or m_21224_ is true or the flag is already set; otherwise the call
        // sets the flag, so only the first qualifying call returns true.
        if (gnome.m_9236_().m_5776_() || gnome.m_21224_() || gnome.getPersistentData().m_128471_(SPAWN_PRESENTED_TAG)) {
            return false;
        }

        gnome.getPersistentData().m_128379_(SPAWN_PRESENTED_TAG, true);
        return true;
    }

    static boolean shouldPlaySpawnSound(LivingEntity gnome) {
        // Stays true until suppressSpawnSound has run on this entity.
        return !gnome.getPersistentData().m_128471_(SPAWN_SOUND_SUPPRESSED_TAG);
    }

    static void suppressSpawnSound(LivingEntity gnome) {
        gnome.getPersistentData().m_128379_(SPAWN_SOUND_SUPPRESSED_TAG, true);
    }
}
