// Stand-in for Minecraft 1.20.1: not the real GameEvent; declares only what the mod uses.
package net.minecraft.world.level.gameevent;

public class GameEvent {

    private final String name;

    public GameEvent(String name) {
        this.name = name;
    }

    /** BLOCK_PLACE */
    public static final GameEvent f_157797_ = new GameEvent("block_place");

    @Override
    public String toString() {
        return name;
    }
}
