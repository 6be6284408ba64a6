// Stand-in for Minecraft 1.20.1: not the real SynchedEntityData; declares only what the mod uses.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.world.entity.Entity;

/**
 * An entity's synched values. Client and server share the entity object in the stand-in, so a
 * value set is seen on both sides at once. The entity's defineSynchedData runs on first use.
 */
public class SynchedEntityData {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    private final Entity entity;
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> owner, EntityDataSerializer<T> serializer) {
        return new EntityDataAccessor<>(NEXT_ID.getAndIncrement(), serializer);
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> key, T value) {
        if (values.containsKey(key)) {
            throw new IllegalArgumentException("Duplicate id value for " + key.m_135015_());
        }
        values.put(key, value);
        entity.m_20088_();
    }

    /** get */
    @SuppressWarnings("unchecked")
    public <T> T m_135370_(EntityDataAccessor<T> key) {
        entity.m_20088_();
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown synched data key " + key.m_135015_() + " for " + entity);
        }
        return (T) values.get(key);
    }

    /** set: a changed value tells the entity (onSyncedDataUpdated) */
    public <T> void m_135381_(EntityDataAccessor<T> key, T value) {
        entity.m_20088_();
        if (!values.containsKey(key)) {
            throw new IllegalArgumentException("Unknown synched data key " + key.m_135015_() + " for " + entity);
        }
        if (!Objects.equals(values.put(key, value), value)) {
            entity.m_7350_(key);
        }
    }
}
