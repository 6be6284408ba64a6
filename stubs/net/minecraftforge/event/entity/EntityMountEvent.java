// Stand-in for Forge: not the real EntityMountEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

public class EntityMountEvent extends EntityEvent {
}
