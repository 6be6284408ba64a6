// Stand-in for Minecraft 1.20.1: not the real EntityCollisionContext; declares only what the mod uses.
package net.minecraft.world.phys.shapes;

public class EntityCollisionContext implements CollisionContext {

    private final net.minecraft.world.entity.Entity entity;

    public EntityCollisionContext(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
    }

    /** getEntity: the entity colliding, or null */
    public net.minecraft.world.entity.Entity m_193113_() {
        return entity;
    }
}
