// Stand-in for Minecraft 1.20.1: not the real EntityType; declares only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;

public class EntityType<T extends Entity> implements EntityTypeTest<Entity, T> {
    public static class Builder<T extends Entity> {
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
