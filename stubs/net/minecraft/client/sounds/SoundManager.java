// Stand-in for Minecraft 1.20.1: not the real SoundManager; declares only what the mod uses.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing; keeps the sounds it was asked to play. */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        played.add(sound);
    }

    /** The sounds asked for so far. */
    public List<SoundInstance> played() {
        return List.copyOf(played);
    }
}
