// Stand-in for Minecraft 1.20.1: not the real NonNullList; declares only what the mod uses.
package net.minecraft.core;

import java.util.ArrayList;

public class NonNullList<E> extends ArrayList<E> {
    /** withSize: a list of a fixed size, filled with a default */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        NonNullList<E> list = new NonNullList<>();
        for (int i = 0; i < size; i++) {
            list.add(defaultValue);
        }
        return list;
    }

    /** create */
    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>();
    }
}
