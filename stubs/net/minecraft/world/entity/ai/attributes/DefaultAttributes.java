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

    static {
        // A player fights with its fists (1 damage) and has the vanilla player's speeds and luck.
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20532_, AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22268_(Attributes.f_22279_, 0.1)
                .m_22266_(Attributes.f_22284_).m_22266_(Attributes.f_22285_).m_22268_(Attributes.f_22281_, 1.0)
                .m_22266_(Attributes.f_22283_).m_22266_(Attributes.f_22286_).m_22265_());
    }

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
        // A kind with none gets the living attributes here; Minecraft returns null.
        AttributeSupplier supplier = SUPPLIERS.get(type);
        return supplier != null ? supplier : LIVING;
    }

    static {
        // A zombie, as the host gives it: 20 health, 0.23 speed, 3 attack damage, 2 armour.
        SUPPLIERS.put(net.minecraft.world.entity.EntityType.f_20501_, AttributeSupplier.m_22244_()
                .m_22266_(Attributes.f_22276_).m_22266_(Attributes.f_22278_).m_22268_(Attributes.f_22279_, 0.23)
                .m_22268_(Attributes.f_22284_, 2.0).m_22266_(Attributes.f_22285_).m_22268_(Attributes.f_22281_, 3.0)
                .m_22265_());
    }
}
