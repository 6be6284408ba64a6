// Stand-in for Minecraft 1.20.1: not the real SoundManager; declares only what the mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing; keeps the sounds it was asked to play. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        // Kept even after stopping; Minecraft drops finished sounds.
        played.add(sound);
    }

    /** tick: each playing tickable sound ticks until it stops itself */
    public void m_120389_(boolean paused) {
        if (paused) {
            return;
        }
        for (SoundInstance sound : List.copyOf(played)) {
            if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.m_7801_()) {
                tickable.m_7788_();
            }
        }
    }

    /** The tickable sounds still playing. */
    public List<AbstractTickableSoundInstance> playing() {
        return played.stream().filter(AbstractTickableSoundInstance.class::isInstance).map(AbstractTickableSoundInstance.class::cast)
                .filter(sound -> !sound.m_7801_()).toList();
    }

    /** The sounds asked for so far. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
