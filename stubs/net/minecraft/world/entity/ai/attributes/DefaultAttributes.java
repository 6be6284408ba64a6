// Stand-in for Minecraft 1.20.1: not the real DefaultAttributes; declares only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * The attributes of each kind of living entity, filled by Forge's EntityAttributeCreationEvent.
 * A kind without any gets the plain living attributes (health, speed, armour).
 */
public final class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();
    private static final AttributeSupplier LIVING = AttributeSupplier.m_22244_()
            .m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22266_(Attributes.f_22279_)
            .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_).m_22265_();

    private DefaultAttributes() {
    }

    /** Records a kind's attributes (done by the attribute creation event). */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    /** hasSupplier */
    public static boolean m_22301_(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }

    /** getSupplier: the kind's attributes, or the plain living ones */
    public static AttributeSupplier m_22297_(EntityType<?> type) {
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LIVING;
    }
}
