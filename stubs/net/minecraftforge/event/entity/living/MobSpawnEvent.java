// Stand-in for Forge: not the real MobSpawnEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;

public abstract class MobSpawnEvent extends EntityEvent {
    public static class FinalizeSpawn extends MobSpawnEvent {
    }
}
