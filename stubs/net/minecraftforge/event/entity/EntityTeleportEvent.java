// Stand-in for Forge: not the real EntityTeleportEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

public class EntityTeleportEvent extends EntityEvent {
    public static class EnderEntity extends EntityTeleportEvent {
    }

    public static class ChorusFruit extends EntityTeleportEvent {
    }
}
