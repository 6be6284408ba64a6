// Stand-in for Forge: not the real EntityMobGriefingEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

public class EntityMobGriefingEvent extends EntityEvent {
}
