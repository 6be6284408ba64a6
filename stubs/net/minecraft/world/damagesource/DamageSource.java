// Stand-in for Minecraft 1.20.1: not the real DamageSource; declares only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.Vec3;

/** What hurt an entity: a damage type's id, the entity that dealt it and the one behind it. */
public class DamageSource {
    private final Entity directEntity;
    private final Entity causingEntity;

    /** getMsgId: the damage type's name */
    public String m_19385_() {
        // Gives the key's path, such as on_fire, where Minecraft gives the type's msgId, such as
        // onFire.
        return type.m_135782_().m_135815_();
    }

    /** getEntity: the entity responsible */
    public Entity m_7639_() {
        return causingEntity;
    }

    /** getDirectEntity */
    public Entity m_7640_() {
        return directEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }

    private final ResourceKey<DamageType> type;

    private final Vec3 position;

    private boolean projectile;

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 position) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.position = position;
    }

    public DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(ResourceKey<DamageType> type) {
        this(type, null, null, null);
    }

    /** Marks the hit as a projectile's (the stand-in's is_projectile tag). */
    public DamageSource asProjectile() {
        projectile = true;
        return this;
    }

    /** is, a damage type */
    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type == key;
    }

    /** is, a tag */
    public boolean m_269533_(TagKey<DamageType> tag) {
        if (tag == DamageTypeTags.f_268524_) {
            return projectile;
        }
        return DamageTypeTags.contains(tag, type);
    }

    /** getSourcePosition */
    public Vec3 m_7270_() {
        if (position != null) {
            return position;
        }
        return directEntity != null ? directEntity.m_20182_() : null;
    }
}
