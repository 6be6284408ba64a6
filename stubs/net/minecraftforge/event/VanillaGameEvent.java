// Stand-in for Forge: not the real VanillaGameEvent; declares only what the mod uses.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A vanilla game event (a step, a block placed, ...) at a point, caused by an entity or none. */
@Cancelable
public class VanillaGameEvent extends Event {
    private final Level level;
    private final GameEvent vanillaEvent;
    private final Vec3 position;
    private final Entity cause;

    public VanillaGameEvent(Level level, GameEvent vanillaEvent, Vec3 position, Entity cause) {
        this.level = level;
        this.vanillaEvent = vanillaEvent;
        this.position = position;
        this.cause = cause;
    }

    public Level getLevel() {
        return level;
    }

    public GameEvent getVanillaEvent() {
        return vanillaEvent;
    }

    public Vec3 getEventPosition() {
        return position;
    }

    public Entity getCause() {
        return cause;
    }
}
