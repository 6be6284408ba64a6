// Stand-in for Minecraft 1.20.1: not the real EntityTypeTest; declares only what the mod uses.
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    /** forClass: passes the objects that are instances of the class */
    static <B, T extends B> EntityTypeTest<B, T> m_156916_(Class<T> type) {
        return object -> type.isInstance(object) ? type.cast(object) : null;
    }

    /** tryCast: the object as T when it passes the test, else null */
    T m_141992_(B object);
}
