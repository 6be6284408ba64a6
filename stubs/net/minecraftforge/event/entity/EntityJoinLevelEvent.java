// Stand-in for Forge: not the real EntityJoinLevelEvent; declares only what the mod uses.
package net.minecraftforge.event.entity;

public class EntityJoinLevelEvent extends EntityEvent {
}
