// Stand-in for Forge: not the real ChunkEvent; declares only what the mod uses.
package net.minecraftforge.event.level;

public class ChunkEvent extends LevelEvent {
    public static class Load extends ChunkEvent {
    }

    public static class Unload extends ChunkEvent {
    }
}
