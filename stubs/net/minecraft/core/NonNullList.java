// Stand-in for Minecraft 1.20.1: not the real NonNullList; declares only what the mod uses.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Objects;

/** A list that refuses nulls; a list made with a size is filled with its default. */
public class NonNullList<E> extends ArrayList<E> {
    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E defaultValue) {
        Objects.requireNonNull(defaultValue);
        NonNullList<E> list = new NonNullList<>();
        list.defaultValue = defaultValue;
        for (int i = 0; i < size; i++) {
            list.add(defaultValue);
        }
        return list;
    }

    @Override
    public E set(int index, E element) {
        return super.set(index, Objects.requireNonNull(element));
    }

    /**
     * A list made with a size can still grow here; Minecraft's has a fixed size and refuses add.
     */
    @Override
    public boolean add(E element) {
        return super.add(Objects.requireNonNull(element));
    }

    /** create */
    public static <E> NonNullList<E> m_122779_() {
        return new NonNullList<>();
    }

    /** The default a list made with a size was filled with; null for a list made empty. */
    private E defaultValue;

    /** clear: a list made with a size keeps its size, each element back to the default; another list empties. */
    @Override
    public void clear() {
        if (defaultValue == null) {
            super.clear();
        } else {
            replaceAll(element -> defaultValue);
        }
    }
}
