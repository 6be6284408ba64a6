// Stand-in for Forge: not the real ZombieEvent; declares only what the mod uses.
package net.minecraftforge.event.entity.living;

import net.minecraftforge.event.entity.EntityEvent;

public class ZombieEvent extends EntityEvent {
    public static class SummonAidEvent extends ZombieEvent {
    }
}
